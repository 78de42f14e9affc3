/*
 * Hosts three category tabs, each running CategoryListActivity with its own tab id (107, 108 or
 * 109) passed as EXTRA_ONETABID. setupViews adds the tabs in a fixed order, attaches the change
 * listener and selects the first tab. onTabChanged maps a tab tag back to its position and passes
 * it to setCurrentTab.
 */
package com.sohu.store.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.sohu.store.R;

public final class CategoryMainActivity extends AbsEnhanceTabActivity
        implements TabHost.OnTabChangeListener {

    private static final String TAB_APP = "app";
    private static final String TAB_GAME = "game";
    private static final String TAB_NECESSARY = "necessary";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        setupViews();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setupAppTab();
        setupGameTab();
        setupNecessaryTab();
        mTabHost.setOnTabChangedListener(this);
        // Called after the listener is set; positions follow the order the tabs were added: app 0,
        // game 1, necessary 2.
        setCurrentTab(0);
    }

    private void setupAppTab() {
        Intent intent = new Intent();
        intent.setClassName(this, CategoryListActivity.class.getName());
        intent.putExtra(CategoryListActivity.EXTRA_ONETABID, 107);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        addTab(TAB_APP, getString(R.string.menu_cat_app), intent);
    }

    private void setupGameTab() {
        Intent intent = new Intent();
        intent.setClassName(this, CategoryListActivity.class.getName());
        intent.putExtra(CategoryListActivity.EXTRA_ONETABID, 108);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        addTab(TAB_GAME, getString(R.string.menu_cat_game), intent);
    }

    private void setupNecessaryTab() {
        Intent intent = new Intent();
        intent.setClassName(this, CategoryListActivity.class.getName());
        intent.putExtra(CategoryListActivity.EXTRA_ONETABID, 109);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        addTab(TAB_NECESSARY, getString(R.string.menu_cat_necessary), intent);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Any tag other than app or game, an unknown one included, maps to position 2.
        int tabPos = 0;
        if (TAB_APP.equals(tabId)) {
            tabPos = 0;
        } else if (TAB_GAME.equals(tabId)) {
            tabPos = 1;
        } else {
            tabPos = 2;
        }

        setCurrentTab(tabPos);
    }
}
