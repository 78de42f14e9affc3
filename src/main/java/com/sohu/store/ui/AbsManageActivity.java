/*
 * Shared base for screens that list and manage downloaded packages. In onCreate it builds three
 * ascending comparators (name, size and time) for subclasses to sort with. Icon-load callbacks are
 * merged into one pending list refresh on a handler, and while a scroll listener reports movement
 * that refresh is pushed back. The delete helpers show a confirmation dialog, remove the package
 * record or file on confirm, and then call the caller's listener. Subclasses fill the anchored
 * operation popup by overriding innitPopupContent.
 */
package com.sohu.store.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.download.Downloads;
import com.sohu.store.model.App;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.ui.util.ComparatorFactory;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;

import java.io.File;
import java.util.Comparator;

public abstract class AbsManageActivity extends AbsEnhanceActivity {

	protected final int MSG_APK_COMPARATOR = 1002;
	/**
	 * Flags accepted by getComparator; any other value falls back to the name comparator.
	 */
	protected final int COMPARATOR_NAME = 1;
	protected final int COMPARATOR_SIZE = 2;
	protected final int COMPARATOR_TIME = 3;

	protected Comparator<App> mCurrentComparator;
	private Comparator<App> mNameComparator;
	private Comparator<App> mSizeComparator;
	private Comparator<App> mTimeComparator;
	
	/**
	 * Written only by ListViewOnScrollListener and read by mManageHandler to decide whether to
	 * defer a refresh.
	 */
	protected boolean mInScroll = false;
	protected ExpandableListView mListView;
	/**
	 * Both adapters are refreshed on each icon update, and either one may be null.
	 */
	protected BaseExpandableListAdapter mAdapter;
	protected BaseAdapter mBaseAdapter;
	protected PopupWindow mOperateWindow;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Until this runs, getComparator returns null for every flag.
		mNameComparator = ComparatorFactory.createNameComparator(ComparatorFactory.ORDER_ASC);
		mSizeComparator = ComparatorFactory.createSizeComparator(ComparatorFactory.ORDER_ASC);
		mTimeComparator = ComparatorFactory.createTimeComparator(ComparatorFactory.ORDER_ASC);
		
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity.
	 */
	protected Handler mManageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == Constants.MSG_ICON_READY) {
				// Postpone list refreshes while the list is scrolling
				if (mInScroll) {
					// Removing first keeps at most one refresh pending, and each check made during
					// scrolling pushes it back by LIST_REFRESH_DELAY. The list therefore redraws
					// once, at the first check after scrolling has stopped.
					removeMessages(Constants.MSG_ICON_READY);
					sendEmptyMessageDelayed(Constants.MSG_ICON_READY, Constants.LIST_REFRESH_DELAY);
				} 
				else {

					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					if(null != mBaseAdapter){
						mBaseAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	
	/**
	 * Passed to IconCache loads. Removing before sending merges a burst of completed icons into a
	 * single refresh message.
	 */
	protected final IconCache.OnIconLoadCompleteListener mIconLoadCompleteListener = new IconCache.OnIconLoadCompleteListener() {
		@Override
		public void onLoadComplete(String imgUrl, boolean success, Drawable drawable) {
			if (success) {
				mManageHandler.removeMessages(Constants.MSG_ICON_READY);
				mManageHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
			} else {
				// A failed load is only logged and triggers no refresh.
				GlobalUtil.logV("icon drawable load failure: " + imgUrl);
			}
		}
	};
	
	/**
	 * Shows a plain string list in which only the row at mCurrentPosition, initially 0, shows the
	 * check image.
	 */
	protected class SingleChoiceAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private String[] mList;
		private int mCurrentPosition = 0;

		public SingleChoiceAdapter(Context context, String[] list) {
			this.mContext = context;
			mList = list;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mList.length;
		}

		@Override
		public Object getItem(int position) {
			return mList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * This does not notify the list, so the caller must call notifyDataSetChanged for the
		 * check to move.
		 */
		public void setCurrentPosition(int cp) {
			this.mCurrentPosition = cp;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_apk_manager_popup, null);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.single_text);
			textView.setText(mList[position]);

			ImageView imageView = (ImageView) convertView.findViewById(R.id.single_checked);

			// Recycled rows may carry the previous visibility, so both branches set it explicitly.
			if (mCurrentPosition != position) {
				imageView.setVisibility(View.INVISIBLE);
			} else {
				imageView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	@Override
	protected View getContentView() {
		return null;
	}
	
	public Comparator<App> getComparator(int flag) {
		Comparator<App> comparator;
		switch (flag) {
		case COMPARATOR_NAME:
			comparator = mNameComparator;
			break;
		case COMPARATOR_SIZE:
			comparator = mSizeComparator;
			break;
		case COMPARATOR_TIME:
			comparator = mTimeComparator;
			break;
		default:
			comparator = mNameComparator;
			break;
		}
		return comparator;
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		// If the layout has no android.R.id.list, no scroll listener is attached, mInScroll stays
		// false, and refreshes are never deferred.
		mListView = (ExpandableListView) findViewById(android.R.id.list);
		if (null != mListView) {
			mListView.setOnScrollListener(new ListViewOnScrollListener());
		}
	}
	
	protected void deleteApkFile(final App item, int position, final OnDeleteApkFileListener listener) {
		Activity activity;
		// When the activity is hosted inside a parent activity, the parent is used as the dialog's
		// window context.
		if (getParent() == null) {
			activity = getActivity();
		} else {
			activity = getParent();
		}
		final WarnDialog dialog = new WarnDialog(activity);
		dialog.setIcon(R.drawable.ic_dialog_question);
		dialog.setTitle(R.string.dialog_delete_title);
		dialog.setMessage(getString(R.string.dialog_delete_message, item.mName));
		dialog.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					boolean isOnDatabase = false;
					ContentResolver resolver = getContentResolver();
					// The record is looked up by package name and version code. It is deleted only
					// when its downloaded file path equals item.mFilePath. Otherwise the file at
					// item.mFilePath is deleted directly.
					PackageInfo pi = PackageInfo.getPackageInfo(resolver, item.mPackageName, item.mVersionCode);
					if (pi != null) {
						File file = pi.getDownloadedFile(resolver);
						if (file != null) {
							if (TextUtils.equals(file.getAbsolutePath(), item.mFilePath)) {
								isOnDatabase = true;
								pi.deletePackageInfo(resolver);
							}
						}
					}
					
					if (!isOnDatabase) {
						new File(item.mFilePath).delete();
					}
					
					if (listener != null) {
						listener.onComplete();
					}
				}
				catch(Exception e){
					// Any exception is logged, and the listener is then not called.
					GlobalUtil.logE(e.getMessage(), e);
				}
			}

		});
		dialog.setNegativeButton(R.string.btn_cancel, null);
		dialog.show();
	}
	
	protected void deleteDownloadingApkFile(final String name,final long item, final OnDeleteApkFileListener listener) {
		Activity activity;
		if (getParent() == null) {
			activity = getActivity();
		} else {
			activity = getParent();
		}
		final WarnDialog dialog = new WarnDialog(activity);
		dialog.setIcon(R.drawable.ic_dialog_question);
		dialog.setTitle(R.string.dialog_delete_title);
		dialog.setMessage(getString(R.string.dialog_delete_message, name));
		dialog.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// item is a download row id that is appended to Downloads.CONTENT_URI to find the
				// matching package record.
				Uri currentUri = ContentUris.withAppendedId(
		                Downloads.CONTENT_URI, item);
				PackageInfo packageInfo = PackageInfo.getPackageInfoByDownload(getContentResolver(), currentUri);
				packageInfo.deletePackageInfo(getContentResolver());
				
				if (listener != null) {
					listener.onComplete();
				}
			}

		});
		dialog.setNegativeButton(R.string.btn_cancel, null);
		dialog.show();
	}
	
	protected void showOperateWindow(Context context, View parent) {
		// Every call builds a new window and replaces the reference held in mOperateWindow.
		mOperateWindow = new PopupWindow(this);
		mOperateWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.apk_manager_popup_bk));
		mOperateWindow.setWidth(context.getResources().getDimensionPixelSize(R.dimen.popupwindow_width));
		mOperateWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		innitPopupContent(context, mOperateWindow);
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		mOperateWindow.setOutsideTouchable(true);
		mOperateWindow.setTouchable(true);
		mOperateWindow.setFocusable(true);
		// Together with setOutsideTouchable, a touch outside the popup arrives as ACTION_OUTSIDE
		// and dismisses it.
		mOperateWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mOperateWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		// The popup sits one anchor-width to the left of the anchor, just below it. For example,
		// an anchor at (600, 200) that is 100 by 50 pixels puts the popup at (500, 250).
		mOperateWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0]
				- parent.getWidth(), location[1] + parent.getHeight());
	}
	
	/**
	 * Hook called before the popup is shown, so subclasses can set its content view. It does
	 * nothing by default.
	 */
	protected void innitPopupContent(Context context, PopupWindow popupWindow){
		
	}
	
	/**
	 * Called after a confirmed deletion succeeds, typically so the caller can reload its list.
	 */
	protected interface OnDeleteApkFileListener {
		void onComplete();
	}

	class ListViewOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any non-idle state, whether touch scrolling or flinging, counts as scrolling.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mInScroll = true;
			} else {
				mInScroll = false;
			}
		}

	}
}
