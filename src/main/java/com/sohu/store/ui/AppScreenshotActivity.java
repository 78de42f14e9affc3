/*
 * Shows a set of screenshot URLs full screen in a Gallery that scrolls around without end, with
 * one dot indicator per screenshot. The adapter reports Integer.MAX_VALUE items and maps each
 * position back with a modulo of the real count, and the first selection starts far into that
 * range so the user can move both ways. The selected index lives in mPosition and is saved with
 * the URLs, so a recreated activity opens at the same screenshot. Pausing removes the screenshots
 * from IconCache, and tapping an image closes the activity.
 */
package com.sohu.store.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sohu.store.R;
import com.sohu.store.util.IconCache;

import java.util.HashMap;

/**
 * Application screenshot activity.
 *
 */
public final class AppScreenshotActivity extends AbsEnhanceActivity {

    /**
     * These keys serve both the intent and the saved bundle, so onCreate reads either source the
     * same way.
     */
    public static final String EXTRA_SCREENSHOT_URLS = "extra_screenshot_urls";

    public static final String EXTRA_POS = "extra_pos";

    public static final String EXTRA_SHOWED_URLS = "extra_showed_urls";

    private String[] mScreenshotUrls;

    private int mPosition;

    private LinearLayout mIndicatorView;

    private Gallery mScreenshotGallery;

    private HashMap<String, Boolean> mShowedUrlMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why the window is set up
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_screenshot);
        // A fresh start reads the intent; a recreation reads the bundle written in
        // onSaveInstanceState, so the last selected index comes back.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mScreenshotUrls = intent.getStringArrayExtra(EXTRA_SCREENSHOT_URLS);
            mPosition = intent.getIntExtra(EXTRA_POS, 0);
            mShowedUrlMap = (HashMap<String, Boolean>) intent
                    .getSerializableExtra(EXTRA_SHOWED_URLS);
        } else {
            mScreenshotUrls = savedInstanceState.getStringArray(EXTRA_SCREENSHOT_URLS);
            mPosition = savedInstanceState.getInt(EXTRA_POS, 0);
            mShowedUrlMap = (HashMap<String, Boolean>) savedInstanceState
                    .getSerializable(EXTRA_SHOWED_URLS);
        }
        // Without URLs there is nothing to show, so the activity closes before any view is set up.
        if (mScreenshotUrls == null) {
            finish();
            return;
        }
        setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArray(EXTRA_SCREENSHOT_URLS, mScreenshotUrls);
        outState.putInt(EXTRA_POS, mPosition);
        outState.putSerializable(EXTRA_SHOWED_URLS, mShowedUrlMap);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setupIndicatorView();
        mScreenshotGallery = (Gallery) findViewById(R.id.screenshot_gallery);
        mScreenshotGallery.setAdapter(new ScreenshotAdapter(this, mScreenshotUrls));
        // Starts a hundred full rounds into the endless range plus the wanted index. Example: 4
        // URLs and mPosition 2 select 402, which maps back to 402 % 4 = 2.
        mScreenshotGallery.setSelection(mScreenshotUrls.length * 100 + mPosition);
        mScreenshotGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Maps the gallery position to the real index, keeps it for saving, and marks only
                // that dot as checked; clearing each callback drops the drawable's reference to
                // the dot's ImageView.
                int targetIndex = pos
                        % ((ScreenshotAdapter) mScreenshotGallery.getAdapter()).getItemCount();
                mPosition = targetIndex;
                int count = mIndicatorView.getChildCount();
                for (int i = 0; i < count; i++) {
                    ImageView indexImageView = (ImageView) mIndicatorView.getChildAt(i);
                    if (i == targetIndex) {
                        indexImageView.setImageResource(R.drawable.ic_point_checked);
                    } else {
                        indexImageView.setImageResource(R.drawable.ic_point_normal);
                    }
                    indexImageView.getDrawable().setCallback(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        
        // Any tap on a screenshot closes the screen.
        mScreenshotGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                finish();
            }
        });
    }

    /**
     * Adds one empty dot per URL, all sharing the same margin layout params; the dots get their
     * images in onItemSelected.
     */
    private void setupIndicatorView() {
        mIndicatorView = (LinearLayout) findViewById(R.id.screenshot_indicator);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        l.leftMargin = (int) getResources().getDimension(R.dimen.screenshot_indicator_padding);
        l.rightMargin = (int) getResources().getDimension(R.dimen.screenshot_indicator_padding);
        int count = mScreenshotUrls.length;
        for (int i = 0; i < count; i++) {
            ImageView indicatorImageView = new ImageView(this);
            mIndicatorView.addView(indicatorImageView, l);
        }
    }

    @Override
    protected void onPause() {
        // Removes every screenshot URL from IconCache when the screen is left; getView fetches
        // them again if the user returns.
        if (mScreenshotUrls != null) {
            for (String url : mScreenshotUrls) {
                IconCache.delete(this, url);
            }
        }
        super.onPause();
    }

    private static class ViewHolder {
        ImageView defaultImageView;

        ImageView screenshotImageView;
    }

    private class ScreenshotAdapter extends ArrayAdapter<String> {

        private LayoutInflater mInflater;

        private String[] mItems;

        public ScreenshotAdapter(Context context, String[] items) {
            super(context, 0, items);
            mInflater = LayoutInflater.from(context);
            mItems = items;
        }

        public int getItemCount() {
            return mItems.length;
        }

        /**
         * Reports Integer.MAX_VALUE items so the gallery never reaches an end, while getItemCount
         * gives the real count used in every modulo.
         */
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_screenshot, null);
                vHolder = new ViewHolder();
                vHolder.defaultImageView = (ImageView) convertView
                        .findViewById(R.id.screenshot_default_image);
                vHolder.screenshotImageView = (ImageView) convertView
                        .findViewById(R.id.screenshot_image);
                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }

            // Wraps the position into the real range; a missing image shows the placeholder view
            // until the load listener redraws the gallery.
            String url = getItem(position % getItemCount());
            Drawable image = IconCache.get(getContext(), url, mOnIconLoadCompleteListener, false);
            if (image == null) {
                vHolder.defaultImageView.setVisibility(View.VISIBLE);
                vHolder.screenshotImageView.setVisibility(View.GONE);
            } else {
                vHolder.defaultImageView.setVisibility(View.GONE);
                vHolder.screenshotImageView.setVisibility(View.VISIBLE);
                vHolder.screenshotImageView.setImageDrawable(image);
                image.setCallback(null);
            }

            return convertView;
        };

        /**
         * Redraws only after a successful load, so the next getView finds the image in the cache;
         * a failed load leaves the placeholder.
         */
        private IconCache.OnIconLoadCompleteListener mOnIconLoadCompleteListener = new IconCache.OnIconLoadCompleteListener() {

            @Override
            public void onLoadComplete(String url, boolean res, Drawable icon) {
                if (res) {
                    notifyDataSetChanged();
                }
            }
        };

    };

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected View getContentView() {
        return null;
    }

}
