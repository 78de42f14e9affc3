/*
 * Feeds a Gallery with banner images for a list of apps, and presents the list as endlessly long
 * so the Gallery can keep scrolling. Each position wraps back onto the real list. Each image is
 * sized to the screen's shorter side, and the default drawable stands in until IconCache supplies
 * the real one. A successful load then refreshes the views.
 */
package com.sohu.store.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sohu.store.R;
import com.sohu.store.model.App;
import com.sohu.store.util.DeviceUtil;
import com.sohu.store.util.IconCache;

import java.util.ArrayList;

public final class BannerListAdapter extends ArrayAdapter<App> implements
        IconCache.OnIconLoadCompleteListener {

    private ArrayList<App> mItems;
    private Drawable mDefaultDrawable;
    private int mScreenWidth;

    public BannerListAdapter(Context context, ArrayList<App> items) {
        super(context, 0, items);
        mItems = items;
        mDefaultDrawable = IconCache.getDrawableByResource(context,
                R.drawable.ic_banner_default);
        Rect screenRect = DeviceUtil.getScreenRect(context);
        // Takes the shorter of the screen rect's right and bottom, so the banner width stays the
        // same in portrait and landscape.
        mScreenWidth = Math.min(screenRect.right, screenRect.bottom);
    }

    /**
     * Return the real count of items
     */
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Return an unbounded count of items, in order to let Gallery control roll
     */
    @Override
    public int getCount() {
        // Positions beyond the real item count are mapped back onto the list in getView.
        return Integer.MAX_VALUE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Wraps the virtual position onto the real list, e.g. position 7 with 3 items shows item
        // 1; this needs at least one item.
        App app = getItem(position % getItemCount());

        ImageView imageView = null;
        if (convertView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            imageView = (ImageView) convertView;
        }

        Drawable image = IconCache.get(getContext(), app.mIconUrl, this);
        if (image == null) {
            image = getDefaultDrawable();
        }
        // Keeps the aspect ratio at screen width: a 240x100 image on a 480-wide screen gives
        // 480/240*100 = 200.
        int imageHeight = (int) ((mScreenWidth / (float) image
                .getIntrinsicWidth()) * image.getIntrinsicHeight());
        Gallery.LayoutParams params = new Gallery.LayoutParams(mScreenWidth,
                imageHeight);
        imageView.setLayoutParams(params);
        imageView.setImageDrawable(image);
        // Runs after setImageDrawable, which sets the drawable's callback to this view, and clears
        // that callback again.
        image.setCallback(null);
        return imageView;
    }

    public Drawable getDefaultDrawable() {
        return mDefaultDrawable;
    }

    @Override
    public void onLoadComplete(String imageUrl, boolean success,
            Drawable drawable) {
        if (success) {
            // Rebuilds the visible views, which ask IconCache for their icons again; a failed load
            // leaves the default in place.
            notifyDataSetChanged();
        }
    }
}
