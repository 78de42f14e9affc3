/*
 * Binds each row of a collected-apps cursor to a list item showing icon, title, rating, size,
 * category, download count and a status button. The button's label and action follow the package's
 * download or install state. The constructor resolves all column indexes once. bindView, getItem
 * and the button's click listener then read through the shared mCursor after moving it to a row.
 * bindView stores each row's position in the button tag, and the listener moves the cursor back to
 * that row before it installs, resumes, updates or downloads. A scroll flag set by the host list
 * chooses how icons are loaded.
 */
package com.sohu.store.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.download.Downloads;
import com.sohu.store.model.App;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.ui.view.StatusButton;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;

import java.io.File;

/**
 * The Context must be an AbsEnhanceActivity, because the download and empty-list handlers cast
 * mContext to that type.
 */
public class CollectAppListAdapter extends CursorAdapter {
    
	private Context mContext;
	private Cursor mCursor;
	private Resources mResources;
	private int mColumnUriIndex;
	private int mColumnTitleIndex;
	private int mColumnIconUriIndex;
	private int mColumnPackageNameIndex;
	private int mColumnStarIndex;
	private int mColumnTotalSizeIndex;
	
	private int mColumnCategory;
	private int mColumnDownloadcount;
	
	private int mColumnVersionCodeIndex;
	private int mColumnVersionNameIndex;
	private DownloadManager mDownloadManager;
	/**
	 * These hold color resource ids set in the constructor, which bindView passes to the status
	 * button as it switches between the normal and the disabled look.
	 */
	private int TEXT_COLOR_NORMAL;
	private int TEXT_COLOR_FOCUS;
	private boolean SCROLLING = false;//当前列表是否正在滚动
	private Drawable mIconDefaultDrawable;
	private IconCache.OnIconLoadCompleteListener mIconListener;
	
	/**
	 * getColumnIndexOrThrow throws if any of the ten columns is absent, so the cursor must come
	 * from a query that returns all of them. The same cursor is kept in mCursor for the move, read
	 * and requery calls elsewhere.
	 */
	public CollectAppListAdapter(Context context, Cursor c,IconCache.OnIconLoadCompleteListener listener) {
		super(context, c);
		this.mContext = context;
		this.mCursor = c;
		this.mIconListener = listener;
		mResources = mContext.getResources();
		mDownloadManager = DownloadManager.getInstance(mContext);
		mIconDefaultDrawable = mResources.getDrawable(R.drawable.ic_default);
		
		this.mColumnUriIndex = c.getColumnIndexOrThrow("uri");
		this.mColumnTitleIndex = c.getColumnIndexOrThrow("title");
		this.mColumnIconUriIndex = c.getColumnIndexOrThrow("icon_uri");
		this.mColumnPackageNameIndex = c.getColumnIndexOrThrow("package_name");
		this.mColumnCategory = c.getColumnIndexOrThrow("category");
		this.mColumnDownloadcount = c.getColumnIndexOrThrow("download_count");
		this.mColumnStarIndex = c.getColumnIndexOrThrow("star");
		this.mColumnTotalSizeIndex = c.getColumnIndexOrThrow("total_bytes");
		this.mColumnVersionCodeIndex = c.getColumnIndexOrThrow("version_code");
		this.mColumnVersionNameIndex = c.getColumnIndexOrThrow("version_name");

		TEXT_COLOR_NORMAL = R.color.app_item_status_text_selector;
		TEXT_COLOR_FOCUS = R.color.app_list_item_text_focus;
	}
	
	/**
	 * The host's scroll listener sets this to true while the list moves and to false once it is
	 * idle; the next bindView uses it to pick the icon path.
	 */
	public void setScrollState(boolean scroll){
		SCROLLING = scroll;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is built and the click listener attached only on a view's first bind. A
		// recycled view keeps both, and only the button tag changes per row.
		ViewHolder vHolder = (ViewHolder) view.getTag();
		if (vHolder == null) {
			vHolder = new ViewHolder();
			vHolder.iconImageView = (ImageView) view
					.findViewById(R.id.icon);
			vHolder.titleTextView = (TextView) view.findViewById(R.id.title);
			vHolder.sizeTextView = (TextView) view.findViewById(R.id.size);
			vHolder.scoreRatingBar = (RatingBar) view.findViewById(R.id.rating);
			vHolder.categoryTextView = (TextView) view.findViewById(R.id.category);
			vHolder.downloadcountTextView = (TextView) view.findViewById(R.id.downloadcount);
			vHolder.operateButton = (StatusButton) view
					.findViewById(R.id.operation_button);
			vHolder.operateButton.setOnClickListener(mOperateButtonClickListener);
			view.setTag(vHolder);
		}
		String iconUrl = cursor.getString(mColumnIconUriIndex);
		Drawable icon = null;
		// While scrolling, IconCache.getIcon is called without a listener. When idle,
		// getIconCachedDrawable passes mIconListener, and an empty URL returns null.
		if(SCROLLING){
			icon = IconCache.getIcon(mContext.getApplicationContext(), iconUrl, true);
		}else{
			icon = getIconCachedDrawable(iconUrl);
		}
		
		// Any icon the cache could not supply falls back to the single shared default drawable.
		if (icon == null) {
			icon = this.mIconDefaultDrawable;
		}
		vHolder.iconImageView.setImageDrawable(icon);
		icon.setCallback(null);
		vHolder.titleTextView.setText(mCursor.getString(mColumnTitleIndex));
		vHolder.scoreRatingBar.setRating(mCursor.getFloat(mColumnStarIndex));
		vHolder.sizeTextView.setText(mCursor
				.getString(mColumnTotalSizeIndex));
		
		vHolder.categoryTextView.setText(mCursor.getString(mColumnCategory));
        // The raw count column is joined by a space to the download button label, for example
        // "350" plus that label.
        vHolder.downloadcountTextView.setText(mCursor.getString(mColumnDownloadcount) + " " +mContext.getString(R.string.btn_download));
		
		String packageName = mCursor.getString(mColumnPackageNameIndex);
		int versioncode = mCursor.getInt(mColumnVersionCodeIndex);
		int position = mCursor.getPosition();
		
		// The state is looked up by package name only, and a null result is treated as UNKNOW so
		// that it falls through to the version comparison below.
		PackageState packageState = PackageInfo.getPackageState(mContext, packageName);
		if (packageState == null) {
			packageState = PackageState.UNKNOW;
		}
		// The enabled state and normal color are reset on every bind, because a recycled view may
		// still carry the disabled look from a downloading or installed row.
		vHolder.operateButton.setTextColor(TEXT_COLOR_NORMAL);
		vHolder.operateButton.setEnabled(true);

		if (PackageInfo.isStatusDownloading(packageState)) {
			vHolder.operateButton.setEnabled(false);
			vHolder.operateButton.setTextColor(TEXT_COLOR_FOCUS);
			setIconStatus(vHolder.operateButton, R.drawable.app_item_status_downloading, R.string.btn_downloading, position);
		} else if (PackageInfo.isStatusCanInstall(packageState)) {
			setIconStatus(vHolder.operateButton, R.drawable.app_item_status_install_selector, R.string.btn_install, position);
		} else if (PackageInfo.isStatusDownloadPaused(packageState)) {
			setIconStatus(vHolder.operateButton, R.drawable.app_item_status_continue_selector, R.string.btn_continue, position);
		} else {
			// A local code of 0 or less means the package is not installed, so the button offers a
			// download. For example, remote 12 against local 10 offers an update, remote 9 offers
			// a download, and remote 10 shows installed and disabled.
			int localVersionCode = GlobalUtil.getVersionCode(mContext, packageName);
			if (localVersionCode > 0) {
				if (versioncode > localVersionCode) {
					setIconStatus(vHolder.operateButton, R.drawable.app_item_status_update_selector, R.string.btn_can_update, position);
				} else if (versioncode < localVersionCode) {
					setIconStatus(vHolder.operateButton, R.drawable.app_item_status_download_selector, R.string.btn_download, position);
				} else if (versioncode == localVersionCode) {
					vHolder.operateButton.setEnabled(false);
					vHolder.operateButton.setTextColor(TEXT_COLOR_FOCUS);
					setIconStatus(vHolder.operateButton, R.drawable.app_item_status_installed_pressed, R.string.btn_installed, position);
				}
			} else {
				setIconStatus(vHolder.operateButton, R.drawable.app_item_status_download_selector, R.string.btn_download, position);
				
			}
		}
	}
	/**
	 * A null or empty id returns null without touching the cache. Otherwise the cache is asked
	 * with the listener, so an icon that finishes loading later can notify the host.
	 */
	public Drawable getIconCachedDrawable(String id) {
		return TextUtils.isEmpty(id) ? null : IconCache.get(
				mContext.getApplicationContext(), id, mIconListener, true);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
	
	/**
	 * The listener is shared by every row's button and finds its row only through the Integer tag
	 * that setIconStatus writes. A button with no tag is ignored.
	 */
	private View.OnClickListener mOperateButtonClickListener = new View.OnClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View button) {
			Integer position = (Integer) (button).getTag();
			if (position == null) {
				return;
			}
			// A successful move leaves the shared cursor on the clicked row, and every read below
			// depends on that.
			if(moveCursorToChildPosition(position)){
				String packageName = mCursor.getString(mColumnPackageNameIndex);
				int versionCode = mCursor.getInt(mColumnVersionCodeIndex);
	            
	            App app = new App();
	            app.mPackageName = packageName;
	            app.mVersionCode =versionCode;
	            app.mFileUrl = mCursor.getString(mColumnUriIndex);
	            app.mName = mCursor.getString(mColumnTitleIndex);
	            
	            ContentResolver resolver = button.getContext().getContentResolver();
				// Unlike bindView, the state here is looked up by package and version code through
				// the content resolver.
				PackageInfo packageInfo = PackageInfo.getPackageInfo(
						resolver, packageName, versionCode);
				PackageState packageState;
				if(packageInfo!=null){
					packageState = packageInfo.getState();
				}else{
					packageState = PackageState.UNKNOW;
				}
				
				if(PackageInfo.isStatusDownloading(packageState)){
					return;
				}else if(PackageInfo.isStatusCanInstall(packageState)){
					File apkfile = packageInfo.getDownloadedFile(resolver);
					// The downloaded APK file is handed to GlobalUtil as a file Uri to start the
					// install screen.
					GlobalUtil.startApkInstallActivity(mContext, packageName, versionCode,Uri.fromFile(apkfile));
				}else if(PackageInfo.isStatusDownloadPaused(packageState)){
					// The download id is parsed from the last path segment of the download Uri.
					// After resuming, the list is refreshed so the button shows the new state.
					Uri uri = packageInfo.getDownloadUri();
					resumeDownload(ContentUris.parseId(uri),packageInfo);
					notifyDataSetChanged();
				}else{
				    
				    // This uses the same version comparison as bindView. A newer remote version
				    // downloads straight through the activity without the concurrent-download
				    // limit check. An older one goes through downloadFile, which applies the
				    // limit. An equal version does nothing.
				    int localVersionCode = GlobalUtil.getVersionCode(mContext, packageName);
		            if(localVersionCode > 0){
		                if(versionCode > localVersionCode){
		                    //可更新
		                    ((AbsEnhanceActivity)mContext).downloadFile(app, new AbsEnhanceActivity.OnDownloadFileListener() {
		                        @Override
		                        public void onDownload(long downloadId, int downloadTpye) {
		                            // The toast appears only for type 0 with a non-negative id,
		                            // but the list is refreshed in every case.
		                            if (downloadTpye == 0 && downloadId >= 0) {
		                                GlobalUtil.shortToast(mContext, R.string.toast_download_queue,mContext.getResources().getDrawable(R.drawable.ic_yes));
		                            }
		                            notifyDataSetChanged();
		                        }
		                    },String.valueOf(Constants.TABID_MANAGE),mContext.getString(R.string.menu_manager),String.valueOf(Constants.TABID_MANAGE_LOCAL),mContext.getString(R.string.menu_local_manage),"0","",Constants.QUERY_CHANNEL_NORMAL);
		                }else if(versionCode < localVersionCode){
		                    downloadFile(button, app);
		                }
		            }else{
		                downloadFile(button, app);
		               notifyDataSetChanged();
		            }
		            return;
					
				}
				
			}
			
		}
	};
	
	
	
	/**
	 * Each status branch in bindView goes through this method, so every bound button gets its row
	 * position as its tag.
	 */
	private void setIconStatus(StatusButton button, int resId, int textId,
			int position) {
		button.setImageIcon(resId);
		button.setText(textId);
		button.setTag(Integer.valueOf(position));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The view is inflated with no parent, so the row layout's own layout parameters are not
		// applied from a parent.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.list_item_collect_app, null);
		return view;
	}

	/**
	 * Returns false for a closed cursor, for a position at or past the count, or when the move
	 * throws. Negative positions are left to moveToPosition, which returns false for them.
	 */
	public boolean moveCursorToPosition(int position) {
		if (mCursor.isClosed()) {
			return false;
		}
		if (position >= mCursor.getCount()) {
			return false;
		}
		boolean isMoveSuccess = false;
		try {
			isMoveSuccess = mCursor.moveToPosition(position);
		} catch (CursorIndexOutOfBoundsException e) {
			isMoveSuccess = false;
		}
		return isMoveSuccess;
	}
	/**
	 * Builds a new App from the row each time, or returns null when the cursor cannot move.
	 * Category, download count and icon URI are not copied.
	 */
	@Override
	public Object getItem(int position) {
		App item = null;
		boolean moveToPosition = moveCursorToPosition(position);
		if (moveToPosition) {
			item = new App();
			item.mPackageName = mCursor.getString(mColumnPackageNameIndex);
			item.mVersionCode = mCursor.getInt(mColumnVersionCodeIndex);
			item.mVersionName = mCursor.getString(mColumnVersionNameIndex);
			item.mSizeText = mCursor.getString(mColumnTotalSizeIndex);
			item.mRating = mCursor.getFloat(mColumnStarIndex);
			item.mFileUrl = mCursor.getString(mColumnUriIndex);
			item.mName = mCursor.getString(mColumnTitleIndex);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	
	/**
	 * Unlike moveCursorToPosition, this has no count check and does not catch the exception; it
	 * relies on moveToPosition's own result.
	 */
	boolean moveCursorToChildPosition(int position){
		if (mCursor.isClosed()){
			return false;
		}
		return mCursor.moveToPosition(position);
	}
	
	
	/**
	 * When a PackageInfo is available, the pause is routed through it; otherwise the download
	 * manager pauses by id alone.
	 */
	private void pauseDownload(long downloadId, PackageInfo item) {
		if (item == null) {
			mDownloadManager.pauseDownload(downloadId);
		} else {
			item.pauseDownload(mContext, downloadId);
		}
	}
	
	private void resumeDownload(long downloadId, PackageInfo item) {
		if (item == null) {
			mDownloadManager.resumeDownload(downloadId);
		} else {
			item.resumeDownload(mContext, downloadId);
		}
	}
	/**
	 * Counts the download rows that match the status filter. If the count is at or above
	 * DOWNLOAD_APP_MAX, a warning dialog is shown and nothing is queued. Otherwise the activity
	 * queues the app with tab and page labels for the collect screen. The count cursor is closed
	 * in both branches.
	 */
	private void downloadFile(final View view, App item) {
        String WHERE = "status = '192' OR status = '198'";
        Cursor cursor = mContext.getContentResolver().query(Downloads.CONTENT_URI, new String[] {
            "title"}, WHERE, null, null);
        if (cursor.getCount() >= Constants.DOWNLOAD_APP_MAX) {
            cursor.close();
            final WarnDialog dialog = new WarnDialog(mContext);
            dialog.setIcon(R.drawable.ic_dialog_exclamation);
            dialog.setTitle(R.string.dialog_download_title);
            dialog.setMessage(R.string.toast_download_max_number);
            dialog.setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return;
        } else {
            cursor.close();
            ((AbsEnhanceActivity)mContext).downloadFile(item, new AbsEnhanceActivity.OnDownloadFileListener() {
                @Override
                public void onDownload(long downloadId, int downloadTpye) {
                    if (downloadTpye == 0 && downloadId >= 0) {
                        GlobalUtil.shortToast(mContext, R.string.toast_download_queue,view.getContext().getResources().getDrawable(R.drawable.ic_yes));
                    }
                    notifyDataSetChanged();
                }
            }, String.valueOf(Constants.TABID_MANAGE),mContext.getString(R.string.menu_manager),String.valueOf(Constants.TABID_MANAGE_LOCAL),mContext.getString(R.string.menu_local_manage),
            String.valueOf(110),mContext.getString(R.string.local_manage_my_collect),Constants.QUERY_CHANNEL_NORMAL);
            
        }
	}
	
	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only on the first bind.
	 */
	private static class ViewHolder {
	    ImageView iconImageView;
	    TextView titleTextView;
	    TextView sizeTextView;
	    
	    RatingBar scoreRatingBar;
	    TextView categoryTextView;
	    TextView downloadcountTextView;
	    
	    StatusButton operateButton;
	}

    /**
     * Requeries only when the cursor is open. An empty result asks the activity to show the
     * no-collection message, but nothing here hides that message when rows come back.
     */
    public void refreshData() {
        if (!mCursor.isClosed()) {
            mCursor.requery();
            if (mCursor.getCount() == 0) {
                ((AbsEnhanceActivity)mContext).showFullText(true);
                ((AbsEnhanceActivity)mContext).setFullText(R.string.local_manage_group_no_collect);
            }
        }
    }
}
