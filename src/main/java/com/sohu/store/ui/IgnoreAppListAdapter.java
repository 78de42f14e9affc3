/*
 * Shows the ignored-app rows of a cursor as list items, each with an icon, a title, a size, a
 * version, a status button and a cancel button. The constructor resolves every column index once.
 * For each row, bindView reads the stored package state and the installed version code to choose
 * the status button's label and icon. It stores the row position in the button tags, so the shared
 * click listener can move mCursor back to that row and then un-ignore, install, resume or start a
 * download. A ContentObserver, which the caller attaches and detaches through
 * registerContentObserver and unregisterContentObserver, requeries the cursor whenever package
 * info changes.
 */
package com.sohu.store.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.download.Downloads;
import com.sohu.store.download.Ignores;
import com.sohu.store.model.App;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.ui.view.StatusButton;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;

import java.io.File;

/**
 * Several casts assume mContext is an AbsEnhanceActivity: the downloads, the empty-list text and
 * the update-list sync.
 */
public class IgnoreAppListAdapter extends CursorAdapter {

	private Context mContext;
	private Resources mResources;
	/**
	 * Passed to IconCache.get so that an icon which is not ready yet can be reported back once it
	 * loads.
	 */
	private IconCache.OnIconLoadCompleteListener mIconListener;
	private Drawable mIconDefaultDrawable;
	private Cursor mCursor;
	private DownloadManager mDownloadManager;

	private IgnoreAppListAdapter.ChangeObserver mChangeObserver;

	/**
	 * These two fields hold color resource ids, not resolved color values, and bindView passes
	 * them as ids to StatusButton.setTextColor.
	 */
	private int TEXT_COLOR_NORMAL;
	private int TEXT_COLOR_FOCUS;

	/**
	 * Chooses which IconCache lookup bindView uses for icons, and is flipped through
	 * setScrollState.
	 */
	private boolean SCROLLING = false;

	public IgnoreAppListAdapter(Context context, Cursor c,
			IconCache.OnIconLoadCompleteListener listener) {
		super(context, c);
		mContext = context;
		mCursor = c;
		mIconListener = listener;
		mResources = mContext.getResources();
		mDownloadManager = DownloadManager.getInstance(mContext);

		mIconDefaultDrawable = mResources.getDrawable(R.drawable.ic_default);

		mChangeObserver = new IgnoreAppListAdapter.ChangeObserver();

		// getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so the
		// cursor must project all ten of these columns.
		mColumnIdIndex = c.getColumnIndexOrThrow("_id");
		mColumnUriIndex = c.getColumnIndexOrThrow("uri");
		mColumnTitleIndex = c.getColumnIndexOrThrow("title");
		mColumnIconUriIndex = c.getColumnIndexOrThrow("icon_uri");
		mColumnPackageNameIndex = c.getColumnIndexOrThrow("package_name");
		mColumnVersionNameIndex = c.getColumnIndexOrThrow("version_name");
		mColumnVersionCodeIndex = c.getColumnIndexOrThrow("version_code");
		mColumnStarIndex = c.getColumnIndexOrThrow("star");
		mColumnSizeNameIndex = c.getColumnIndexOrThrow("size_name");
		mColumnTotalSizeIndex = c.getColumnIndexOrThrow("total_bytes");

		TEXT_COLOR_NORMAL = R.color.app_item_status_text_selector;
		TEXT_COLOR_FOCUS = R.color.app_list_item_text_focus;
	}

	public void setScrollState(boolean scrolling) {
		SCROLLING = scrolling;
	}

	/**
	 * notifyForDescendants is true, so a change on any URI under PackageInfo.CONTENT_URI triggers
	 * refreshData.
	 */
	public void registerContentObserver() {
		mContext.getContentResolver().registerContentObserver(
				PackageInfo.CONTENT_URI, true, mChangeObserver);
	}

	public void unregisterContentObserver() {
		mContext.getContentResolver().unregisterContentObserver(mChangeObserver);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The holder is built lazily on the first bind of each inflated view, so the click
		// listener is attached only once per view, not on every bind.
		IgnoreAppListAdapter.ViewHolder holder = (IgnoreAppListAdapter.ViewHolder) view
				.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.iconImageView = (ImageView) view.findViewById(R.id.icon);
			holder.titleTextView = (TextView) view.findViewById(R.id.title);
			holder.sizeTextView = (TextView) view.findViewById(R.id.size);
			holder.versionName = (TextView) view.findViewById(R.id.version);
			holder.operateButton = (StatusButton) view
					.findViewById(R.id.operation_button);
			holder.operateButton.setOnClickListener(mOperateButtonClickListener);
			holder.cancelButton = (Button) view
					.findViewById(R.id.operation_button2);
			holder.cancelButton.setOnClickListener(mOperateButtonClickListener);
			view.setTag(holder);
		}

		/** 向HOLDER中填充具体数据 **/
		Drawable icon = null;
		String iconUrl = cursor.getString(mColumnIconUriIndex);
		// While scrolling, the icon comes from IconCache.getIcon without a listener; otherwise
		// getIconCachedDrawable passes mIconListener so a late icon can be reported.
		if (SCROLLING) {
			icon = IconCache.getIcon(mContext.getApplicationContext(), iconUrl,
					true);
		} else {
			icon = getIconCachedDrawable(iconUrl);
		}

		if (icon == null) {
			icon = mIconDefaultDrawable;
		}

		holder.iconImageView.setImageDrawable(icon);
		// ImageView.setImageDrawable makes the view the drawable's callback, and this clears it
		// again, so a cached or default drawable shared across rows keeps no reference to this
		// view.
		icon.setCallback(null);

		// The text columns come from mCursor rather than the cursor parameter, so they are correct
		// only while both refer to the same cursor at the row being bound.
		holder.titleTextView.setText(mCursor.getString(mColumnTitleIndex));
		holder.sizeTextView.setText(mCursor.getString(mColumnSizeNameIndex));
		holder.versionName.setText(mCursor.getString(mColumnVersionNameIndex));

		/** 向按钮中填充数据 **/
		String packageName = mCursor.getString(mColumnPackageNameIndex);
		int versioncode = mCursor.getInt(mColumnVersionCodeIndex);

		// The position goes into both button tags, letting onClick reposition the cursor on this
		// row.
		int position = mCursor.getPosition();

		holder.cancelButton.setTag(position);

		// load status from db
		PackageState packageState = com.sohu.store.provider.PackageInfo
				.getPackageState(mContext, packageName, versioncode);

		// if a new application not download, package state should be UNKNOW
		if (packageState == null) {
			packageState = PackageState.UNKNOW;
		}

		// Recycled views keep the color and enabled state of their previous row, so both are reset
		// before the branches below apply.
		holder.operateButton.setTextColor(TEXT_COLOR_NORMAL);
		holder.operateButton.setEnabled(true);

		// Stored state wins over version comparison, checked in this order: downloading,
		// installable, paused. Then the versions are compared. For example, with a row code of 12,
		// a local code of 10 gives update, 12 gives a disabled installed button, 15 gives
		// download, and 0 or less also gives download.
		if (PackageInfo.isStatusDownloading(packageState)) {
			// DOWNLOADING
			holder.operateButton.setEnabled(false);
			holder.operateButton.setTextColor(TEXT_COLOR_FOCUS);
			setIconStatus(holder.operateButton,
					R.drawable.app_item_status_downloading,
					R.string.btn_downloading, position);
		} else if (PackageInfo.isStatusCanInstall(packageState)) {
			// CAN INSTALL
			setIconStatus(holder.operateButton,
					R.drawable.app_item_status_install_selector,
					R.string.btn_install, position);
		} else if (PackageInfo.isStatusDownloadPaused(packageState)) {
			// CAN CONTINUE
			setIconStatus(holder.operateButton,
					R.drawable.app_item_status_continue_selector,
					R.string.btn_continue, position);
		} else {
			// check version to update
			int localVersionCode = GlobalUtil.getVersionCode(mContext,
					packageName);
			if (localVersionCode > 0) {
				if (versioncode > localVersionCode) {
					// CAN UPDATE
					setIconStatus(holder.operateButton,
							R.drawable.app_item_status_update_selector,
							R.string.btn_can_update, position);
				} else {
					// DOWNLOAD
					if (versioncode < localVersionCode) {
						setIconStatus(holder.operateButton,
								R.drawable.app_item_status_download_selector,
								R.string.btn_download, position);
					} else {
						// INSTALLED
						holder.operateButton.setEnabled(false);
						holder.operateButton.setTextColor(TEXT_COLOR_FOCUS);
						setIconStatus(holder.operateButton,
								R.drawable.app_item_status_installed_pressed,
								R.string.btn_installed, position);

					}
				}
			} else {
				// DOWNLOAD
				setIconStatus(holder.operateButton,
						R.drawable.app_item_status_download_selector,
						R.string.btn_download, position);
			}
		}
	}

	/**
	 * A null or empty URL returns null, which bindView replaces with the default icon.
	 */
	public Drawable getIconCachedDrawable(String iconUrl) {
		return TextUtils.isEmpty(iconUrl) ? null : IconCache.get(
				mContext.getApplicationContext(), iconUrl, mIconListener, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	/**
	 * This sets the button's tag to the row position, the same value onClick later reads back.
	 */
	private void setIconStatus(StatusButton button, int bg, int textId,
			int position) {
		button.setImageIcon(bg);
		button.setText(textId);
		button.setTag(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with a null parent means the layout's root layout_ attributes are not applied.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.list_item_ignore_app, null);
		return view;
	}

	/* 数据库查询字段顺序 */
	private int mColumnIdIndex;
	private int mColumnUriIndex;
	private int mColumnTitleIndex;
	private int mColumnIconUriIndex;
	private int mColumnPackageNameIndex;
	private int mColumnVersionNameIndex;
	private int mColumnVersionCodeIndex;
	private int mColumnStarIndex;
	private int mColumnSizeNameIndex;
	private int mColumnTotalSizeIndex;

	private static class ViewHolder {
		ImageView iconImageView;
		TextView titleTextView;
		TextView sizeTextView;
		TextView versionName;
		StatusButton operateButton;
		Button cancelButton;
	}

	/**
	 * Returns false, leaving the cursor where it was, for a closed cursor or a position at or
	 * beyond the count. A negative position makes moveToPosition return false, and an
	 * out-of-bounds exception is swallowed.
	 */
	public boolean moveCursorToPosition(int childPosition) {
		boolean value = false;
		if (!mCursor.isClosed()) {
			if (childPosition < mCursor.getCount()) {
				try {
					value = mCursor.moveToPosition(childPosition);
				} catch (CursorIndexOutOfBoundsException e) {
				}
			}
		}
		return value;
	}

	/**
	 * Builds an App from the row, or returns null if the cursor cannot reach it. It leaves the
	 * shared mCursor on that row.
	 */
	@Override
	public Object getItem(int position) {
		if (moveCursorToPosition(position)) {
			App item = new App();
			item.mPackageName = mCursor.getString(mColumnPackageNameIndex);
			item.mVersionCode = mCursor.getInt(mColumnVersionCodeIndex);
			item.mVersionName = mCursor.getString(mColumnVersionNameIndex);
			item.mSize = mCursor.getLong(mColumnTotalSizeIndex);
			item.mSizeText = mCursor.getString(mColumnSizeNameIndex);
			item.mFileUrl = mCursor.getString(mColumnUriIndex);
			item.mName = mCursor.getString(mColumnTitleIndex);
			return item;
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}


	/**
	 * Has no count check, relying on moveToPosition returning false for positions outside the
	 * cursor.
	 */
	boolean moveCursorToChildPosition(int childPosition) {
		if (mCursor.isClosed()) {
			return false;
		} else {
			return mCursor.moveToPosition(childPosition);
		}
	}

	/**
	 * Goes through the PackageInfo record when there is one, otherwise straight to DownloadManager
	 * by id.
	 */
	private void pauseDownload(long downloadId, PackageInfo packageInfo) {
		if (packageInfo == null) {
			mDownloadManager.pauseDownload(downloadId);
		} else {
			packageInfo.pauseDownload(mContext, downloadId);
		}
	}

	private void resumeDownload(long downloadId, PackageInfo packageInfo) {
		if (packageInfo == null) {
			mDownloadManager.resumeDownload(downloadId);
		} else {
			packageInfo.resumeDownload(mContext, downloadId);
		}
	}

	/* OnClickListener to handle widget click */
	private View.OnClickListener mOperateButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {
			final View closureView = view;
			Object object = view.getTag();
			// The tag is the row position that bindView stored, or null if this button has not
			// been bound yet.
			final Integer childPosition = (Integer) object;
			if (childPosition != null
					&& moveCursorToChildPosition(childPosition)) {

				ContentResolver c = view.getContext().getContentResolver();
				final String pakcageName = mCursor
						.getString(mColumnPackageNameIndex);
				final int versionCode = mCursor.getInt(mColumnVersionCodeIndex);

				final App app = new App();
				app.mPackageName = pakcageName;
				app.mVersionCode = versionCode;
				app.mFileUrl = mCursor.getString(mColumnUriIndex);
				app.mName = mCursor.getString(mColumnTitleIndex);
				app.mIconUrl = mCursor.getString(mColumnIconUriIndex);

				/* 如果是取消按钮 */
				if (view.getId() == R.id.operation_button2) {
					app.mVersionName = mCursor
							.getString(mColumnVersionNameIndex);
					app.mSize = mCursor.getLong(mColumnTotalSizeIndex);
					app.mSizeText = mCursor.getString(mColumnSizeNameIndex);
					app.mRating = mCursor.getLong(mColumnStarIndex);

					int id = mCursor.getInt(mColumnIdIndex);

					/* OK DELETE IT */
					c.delete(ContentUris.withAppendedId(
							Ignores.CONTENT_URI, id), null, null);
					/* 同步可更新列表并通知变化 */
					if (mContext instanceof AbsEnhanceActivity) {
						AbsEnhanceActivity activity = (AbsEnhanceActivity) mContext;
						activity.getSohuApplication().addUpdateApp(app);
						activity.getSohuApplication().notifyUpdateAppChanged();
					}
					refreshData();

				} else {
					// A package with no stored record is treated as UNKNOW, the same rule bindView
					// follows.
					PackageInfo pkg = PackageInfo
							.getPackageInfo(c, pakcageName, versionCode);

					PackageState packageState = null;
					if (pkg != null) {
						packageState = pkg.getState();
					} else {
						packageState = PackageState.UNKNOW;
					}

					if (PackageInfo.isStatusDownloading(packageState)) {
						// already downloading, nothing to do
					} else {
						if (PackageInfo.isStatusCanInstall(packageState)) {
							File fileToInstall = pkg
									.getDownloadedFile(c);
							GlobalUtil.startApkInstallActivity(mContext,
									pakcageName, versionCode,
									Uri.fromFile(fileToInstall));
						} else {
							if (PackageInfo.isStatusDownloadPaused(packageState)) {
								Uri downloadUri = pkg.getDownloadUri();
								resumeDownload(ContentUris.parseId(downloadUri),
										pkg);
								notifyDataSetChanged();
							} else {
								// The version comparison here mirrors bindView, so the click acts
								// as the label promised. Update calls the activity directly.
								// Download goes through downloadFile, which enforces the
								// concurrent-download limit. Equal versions do nothing.
								int localVersionCode = GlobalUtil.getVersionCode(mContext,
										pakcageName);
								if (localVersionCode > 0) {
									if (versionCode > localVersionCode) {
										((AbsEnhanceActivity) mContext).downloadFile(
												app,
												new AbsEnhanceActivity.OnDownloadFileListener() {

													@Override
													public void onDownload(long downloadId,
															int mErrorCode) {
														// The queued toast appears only for error code 0
														// with a non-negative id, but the list is redrawn
														// either way.
														if (mErrorCode == 0
																&& downloadId >= 0) {
															GlobalUtil.shortToast(
																	mContext,
																	R.string.toast_download_queue,
																	mContext.getResources()
																			.getDrawable(
																					R.drawable.ic_yes));
														}
														notifyDataSetChanged();
													}
												}, String.valueOf(Constants.TABID_MANAGE), mContext
														.getString(R.string.menu_manager),
												String.valueOf(Constants.TABID_MANAGE_LOCAL), mContext
														.getString(R.string.menu_local_manage),
												"0", "", Constants.QUERY_CHANNEL_NORMAL);
									} else {
										if (versionCode < localVersionCode) {
											downloadFile(closureView, app);
										}
									}
								} else {
									// DOWNLOAD
									downloadFile(closureView, app);
									notifyDataSetChanged();
								}
							}
						}
					}
				}
			}
		}
	};

	private void downloadFile(final View view, final App item) {
		// Counts the downloads whose status is one of the two values in this selection, then
		// compares that count with DOWNLOAD_APP_MAX.
		String donwloadingSelection = "status = '192' OR status = '198'";
		Cursor c = mContext.getContentResolver().query(Downloads.CONTENT_URI,
				new String[] { "title" },
				donwloadingSelection, null, null);
		// At or above the limit, a warning dialog is shown instead of downloading. The cursor is
		// closed in both branches.
		if (c.getCount() >= Constants.DOWNLOAD_APP_MAX) {
			c.close();
			/** 弹出窗口 **/
			final WarnDialog warnDialog = new WarnDialog(mContext);
			warnDialog.setIcon(R.drawable.ic_dialog_exclamation);
			warnDialog.setTitle(R.string.dialog_download_title);
			warnDialog.setMessage(R.string.toast_download_max_number);
			warnDialog.setPositiveButton(R.string.btn_ok,	new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							warnDialog.dismiss();
						}
					});
			warnDialog.show();
		} else {
			c.close();
			((AbsEnhanceActivity) mContext).downloadFile(item, new AbsEnhanceActivity.OnDownloadFileListener() {

				@Override
				public void onDownload(long downloadId, int mErrorCode) {
					if (mErrorCode == 0
							&& downloadId >= 0) {
						GlobalUtil.shortToast(
								mContext,
								R.string.toast_download_queue,
								view.getContext().getResources().getDrawable(
										R.drawable.ic_yes));
					}
					notifyDataSetChanged();
				}
			}, String.valueOf(Constants.TABID_MANAGE),
			mContext.getString(R.string.menu_manager),
			String.valueOf(Constants.TABID_MANAGE_LOCAL),
			mContext.getString(R.string.menu_local_manage),
			String.valueOf(110),
			mContext.getString(R.string.local_manage_my_collect), Constants.QUERY_CHANNEL_NORMAL);
		}
	}

	/* inner used class */
	private class ChangeObserver extends ContentObserver {
		/**
		 * A Handler created with no arguments binds to the constructing thread's Looper, so
		 * onChange runs on that thread, and the adapter must be built on a thread that has one.
		 */
		public ChangeObserver() {
			super(new Handler());
		}

		/**
		 * Returning true means changes made through this same observer also trigger a refresh.
		 */
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			// refresh data
			refreshData();
		}

	}

	/** 刷新数据 */
	public void refreshData() {
		// requery refreshes the cursor in place, and CursorAdapter's own observer on it then
		// redraws the list. When no rows remain, the activity's full-screen empty text is shown.
		if (!mCursor.isClosed()) {
			mCursor.requery();
			// show the empty text when no ignored app remains
			if (mCursor.getCount() == 0) {
				((AbsEnhanceActivity) mContext).showFullText(true);
				((AbsEnhanceActivity) mContext).setFullText(R.string.full_text_no_ignored_app);
			}
		}
	}

}
