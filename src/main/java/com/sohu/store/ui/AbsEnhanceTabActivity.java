/*
 * Base for tab screens hosting one activity per tab. onCreate prepares the inflater, the indicator
 * list and the two label colours. setupViews, called after the content view is set, gets the
 * TabHost and its widget. addTab inflates an indicator, records it in mTabViews in insertion
 * order, and adds the tab with an intent as its content. setCurrentTab restyles every indicator by
 * position and selection but does not switch the host's tab itself.
 */
package com.sohu.store.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.SohuApplication;

import java.util.ArrayList;

/**
 * TabActivity基类
 * 
 */
public abstract class AbsEnhanceTabActivity extends TabActivity {
    protected TabHost                       mTabHost;
    protected TabWidget                     mTabWidget;
    protected LayoutInflater                mLayoutInflater;
    protected ArrayList<View>               mTabViews;

    private int tabTextColorFocused;
    private int tabTextColorNormal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, which is why this comes
        // before any subclass sets its layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLayoutInflater = LayoutInflater.from(this);
        // Indicators are stored in the order tabs are added, so the index in setCurrentTab matches
        // the tab's position.
        mTabViews = new ArrayList<View>();
        tabTextColorFocused = getResources().getColor(R.color.tab_title_focused_text);
        tabTextColorNormal = getResources().getColor(R.color.tab_title_normal_text);
    }

    protected void setupViews() {
        mTabHost = getTabHost();
        mTabWidget = mTabHost.getTabWidget();
    }

    protected void addTab(String tag, String label, Intent intent) {
        View tabView = mLayoutInflater.inflate(R.layout.tab_indicator, null);
        TextView tabLabel = (TextView) tabView.findViewById(R.id.tab_label);
        tabLabel.setText(label);
        
        mTabViews.add(tabView);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        tabSpec.setIndicator(tabView);
        tabSpec.setContent(intent);
        mTabHost.addTab(tabSpec);
    }
    
    protected void setCurrentTab(int index) {
        int count = mTabViews.size();
        for (int i = 0; i < count; i++) {
            View tabView = mTabViews.get(i);
            // Backgrounds depend only on position: with three tabs, index 0 gets the left shape, 1
            // the middle one and 2 the right one. A single tab gets only the left shape.
            if (i == 0) {
                tabView.setBackgroundResource(R.drawable.title_bar_left);
            } else if (i == mTabViews.size() - 1) {
                tabView.setBackgroundResource(R.drawable.title_bar_right);
            } else {
                tabView.setBackgroundResource(R.drawable.title_bar_middle);
            }
            TextView label = (TextView) tabView.findViewById(R.id.tab_label);
            if (i == index) {
                label.setTextColor(this.tabTextColorFocused);
                // Besides the focused text colour, the selected indicator's background drawable
                // has its callback cleared.
                tabView.getBackground().setCallback(null);
            } else {
                label.setTextColor(this.tabTextColorNormal);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When nested inside another activity, back presses go to that parent.
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
    
    protected SohuApplication getSohuApplication() {
        return (SohuApplication) getApplication();
    }
}
