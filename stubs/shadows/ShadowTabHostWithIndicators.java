package shadows;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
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
        super.addTab(spec);
        TabWidget widget = getTabWidget();
        final int index = widget.getChildCount();
        View indicator = shadowOf(spec).getIndicatorAsView();
        ((ViewGroup) indicator.getParent()).removeView(indicator);
        widget.addView(indicator);
        indicator.setOnClickListener(v -> setCurrentTab(index));
    }
}
