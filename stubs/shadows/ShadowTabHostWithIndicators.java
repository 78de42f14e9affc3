package shadows;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Stand-in for the framework's TabHost, which puts each tab's indicator into its TabWidget:
 * Robolectric's TabHost leaves the indicators out of the TabWidget. Like the framework's, this one
 * puts each there, a click selecting its tab.
 */
@Implements(TabHost.class)
public class ShadowTabHostWithIndicators extends ShadowTabHost {
    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec spec) {
        View indicator = shadowOf(spec).getIndicatorAsView();
        // Robolectric's adds the indicator to the TabHost, which gives it a FrameLayout's params
        ViewGroup.LayoutParams params = indicator.getLayoutParams();
        super.addTab(spec);
        TabWidget widget = getTabWidget();
        final int index = widget.getChildCount();
        ((ViewGroup) indicator.getParent()).removeView(indicator);
        indicator.setLayoutParams(params != null ? params
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        widget.addView(indicator);
        indicator.setOnClickListener(v -> setCurrentTab(index));
    }
}
