/*
 * Shows the user's collected apps from the Collects content URI in a list backed by
 * CollectAppListAdapter, with a back button in the title bar and a custom menu overlay. onCreate
 * inflates the layout and the menu, then runs setupViews and then setupData. onResume requeries
 * the adapter so that changes made elsewhere appear. A scroll listener keeps the adapter's scroll
 * flag current and posts an icon refresh once scrolling stops. A tap opens the detail screen, a
 * long press offers removal or detail, the menu key toggles the overlay, and back or a touch
 * outside the menu closes it.
 */
package com.sohu.store.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.download.Collects;
import com.sohu.store.model.App;
import com.sohu.store.ui.dialog.SingleChoiceDialog;
import com.sohu.store.ui.util.MenuHandler;
import com.sohu.store.ui.util.NewMenuHandler;
import com.sohu.store.util.GlobalUtil;

/**
 * mListAdapter, mListView, mListHandler and mInScroll are not declared here and come from
 * AbsEnhanceListActivity.
 */
public class CollectedAppListActivity extends AbsEnhanceListActivity {
    
    private FrameLayout mMenu;
    private NewMenuHandler mMenuHandler;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to run before setContentView; called afterwards,
		// it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list);
		mMenu = (FrameLayout) findViewById(R.id.menu_container);
	    // The menu handler must exist before setupViews and setupData, and it is created here from
	    // the menu container.
	    mMenuHandler = NewMenuHandler.getInstance(this, mMenu);
	    mMenuHandler.onCreateOptionsMenu();
		setupViews();
		setupData();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		// The requery shows collections added or removed on other screens, and it shows the empty
		// message if none remain.
		if (mListAdapter != null) {
		    ((CollectAppListAdapter)mListAdapter).refreshData();
		}
	}
	
	protected void onPause() {
	    // Hides an open menu overlay before the screen leaves the foreground.
	    if (mMenuHandler.getVisibility() == View.VISIBLE) {
	        mMenuHandler.setVisibility(View.GONE);
	    }
    	super.onPause();
    };
	
	@Override
	protected void setupViews() {
	    super.setupViews();
	    // Inflates the title bar stub so that the title and back button looked up below exist.
	    ViewStub stub = (ViewStub) findViewById(R.id.title_bar_viewstub);
        stub.inflate();
        final TextView title = (TextView) findViewById(android.R.id.title);
        title.setText(R.string.local_manage_my_collect);
        View backButton = findViewById(R.id.title_left_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });

	}
	
	@Override
	protected void setupData() {
	    super.setupData();
	    // A null projection returns every column, which the adapter's constructor requires.
	    Cursor cursor = getContentResolver().query(Collects.CONTENT_URI, null, null, null, null);
		mListAdapter = new CollectAppListAdapter(this,cursor,this.mIconLoadCompleteListener);
		// The empty message is set up front, and after this only refreshData updates it.
		if (cursor.getCount() == 0) {
		    showFullText(true);
		    setFullText(R.string.local_manage_group_no_collect);
		}
		
		mListView.onLoadFinish();
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(mItemLongClickListener);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any non-idle state marks the list as scrolling. On idle, a pending
                // MSG_ICON_READY is removed before one is sent, so exactly one icon refresh stays
                // queued.
                if (scrollState != SCROLL_STATE_IDLE) {
            		((CollectAppListAdapter) mListAdapter).setScrollState(true);
                    mInScroll = true;
                } else {
                	((CollectAppListAdapter) mListAdapter).setScrollState(false);
                    mInScroll = false;
                    mListHandler.removeMessages(Constants.MSG_ICON_READY);
                    mListHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
                }
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                
            }
        });
	}
	@Override
	public void onBackPressed() {
	    if (mMenuHandler.getVisibility() == View.VISIBLE) {
	        mMenuHandler.menuExit();
	    } else {
	        super.onBackPressed();
	    }
	}
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                break;
            case KeyEvent.ACTION_UP:
                // The menu key toggles the overlay only on key release, and every event still
                // reaches super.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        if (mMenuHandler.getVisibility() == View.VISIBLE) { // 若已显示则退出menu.
                            mMenuHandler.menuExit();
                        } else { // 若未显示.. 显示menu
                            mMenuHandler.showMenu();
                        }
                        break;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
	public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            // Releasing a touch outside the menu bounds closes the menu, and the touch is still
            // dispatched normally.
            if(mMenuHandler.getVisibility() == View.VISIBLE && !isTouchMenu(event)) {
                mMenuHandler.menuExit();
            }
            break;
        }
        return super.dispatchTouchEvent(event);
    }
	
	/**
	 * The bounds are inclusive, so a point on an edge counts as inside. For example, with left 0
	 * and right 100, x = 100 is a hit.
	 */
	public boolean isTouchMenu(MotionEvent event) {
	    Rect rect = mMenuHandler.getMenuRectPos();
	    int x = (int) event.getX();
	    int y = (int) event.getY();
	    return !(x < rect.left || x > rect.right || y < rect.top || y > rect.bottom);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return MenuHandler.onOptionsItemSelected(this, item);
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View vie, int position, long id) {
		// getItem returns null when the cursor cannot reach the row, and then the tap does
		// nothing.
		App items = (App) parent.getAdapter().getItem(position);
		if (items != null) {
		    GlobalUtil.startAppDetailActivity(this, items,Constants.TABID_MANAGE,getString(R.string.menu_manager),Constants.TABID_MANAGE_LOCAL,
		    		getString(R.string.menu_local_manage),110,getString(R.string.local_manage_my_collect),Constants.QUERY_CHANNEL_NORMAL,true);
		}
	}
	
	private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			final App app = (App)parent.getAdapter().getItem(position);
			if (app != null) {
		        // Dialog rows map by index to cmds, so the string array's order must match this
		        // array's order.
		        final String[] itemsId = getResources().getStringArray(R.array.dialog_collect);
		        // delete from collection, open app detail
		        final int[] cmds = { 2130706449, Constants.CMD_DETAIL};
		        final Activity activity = CollectedAppListActivity.this;
		        
		        SingleChoiceDialog Dialog = new SingleChoiceDialog(activity);
		        Dialog.setTitle(app.mName);
		        Dialog.setItems(itemsId, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    int cmd = cmds[which];
	                    // The collection row is found by package name and deleted only when
	                    // exactly one row matches. With zero or several matches, nothing is
	                    // deleted and no toast appears, but the list is still refreshed.
	                    if (cmd == 2130706449) {
	                        String where = "package_name = ?";
	                        String[] projection = {
	                                "_id"
	                        };
	                        Cursor cursor = getContentResolver().query(Collects.CONTENT_URI, projection, where, new String[] {app.mPackageName}, null);
	                        if (cursor != null && cursor.getCount() == 1) {
	                            cursor.moveToFirst();
	                            long collectId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	                            getContentResolver().delete(ContentUris.withAppendedId(Collects.CONTENT_URI, collectId), null, null);
	                            GlobalUtil.shortToast(CollectedAppListActivity.this, R.string.toast_collect_cancel,getResources().getDrawable(R.drawable.ic_dialog_yes));
	                        }
	                        if (cursor != null) {
	                            cursor.close();
	                        }
	                        
	                        ((CollectAppListAdapter)mListAdapter).refreshData();
	                        // Removing pending 1000 messages first means at most one from this
	                        // path stays queued.
	                        mListHandler.removeMessages(1000);
	                        mListHandler.sendEmptyMessage(1000);
	                    }
	                    if (cmd == Constants.CMD_DETAIL) {
	                        GlobalUtil.startAppDetailActivity(CollectedAppListActivity.this, app,Constants.TABID_MANAGE,getString(R.string.menu_manager),Constants.TABID_MANAGE_LOCAL,
	                        		getString(R.string.menu_local_manage),110,getString(R.string.local_manage_my_collect),Constants.QUERY_CHANNEL_NORMAL,true);
	                    }
	                }
	            });
		        Dialog.show();
		        // Returning true consumes the long press, so the item click does not also fire;
		        // with no item, false lets it through.
		        return true;
			}
			return false;
		}
	};

	@Override
	public void onCacheSuccess(int notifyID, RequestInfo requestInfo,
			Object response) {
		super.onCacheSuccess(notifyID, requestInfo, response);
	}

	@Override
	public void onCacheFailed(int notifyID, RequestInfo requestInfo,
			CacheException error) {
		super.onCacheFailed(notifyID, requestInfo, error);
	}
}
