/*
 * Launches the app through its launch intent, as the launcher does, then follows the splash into
 * MainActivity and its first tab, printing what it finds. Each stage waits through TestSupport for
 * the previous one: first the splash finishing, then the recommend tab's list and banner filling
 * with server data. The asserts check the splash class and its full progress, five home tabs, and
 * nine editor picks headed by a known app.
 */
package com.sohu.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.sohu.store.model.App;
import com.sohu.store.ui.BannerListAdapter;
import com.sohu.store.ui.MainActivity;
import com.sohu.store.ui.view.HorizonScrollTabWidget;
import com.sohu.store.ui.view.LowSpeedGallery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way the launcher does, against the store server stand-in (stubs/server):
 * the manifest's MAIN/LAUNCHER activity (the splash), which moves on to the home screen; prints
 * the home screen's five tabs and the first recommended apps that came from the server.
 * Run alone: mvn -q -B test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void start() throws Exception {
        // The returned application supplies the package manager and package name for the launch
        // intent.
        SohuApplication app = TestSupport.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the intent's component, so whatever the manifest names is
        // run. setup takes it through create, start and resume.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("launcher activity: " + splash.getClass().getName());
        // the splash stays at least two seconds, then leaves for the home screen
        TestSupport.waitFor(splash::isFinishing);
        // Read once the splash is finishing; the assert below expects 100.
        int progress = ((ProgressBar) splash.findViewById(R.id.progressbar)).getProgress();
        MainActivity main = TestSupport.startNext(splash);
        System.out.println("splash: progress " + progress + "%, then " + main.getClass().getSimpleName());
        assertEquals("com.sohu.store.ui.WelcomeActivity", splash.getClass().getName());
        assertEquals(100, progress);

        System.out.println("home screen tabs:");
        // The TabHost shadow keeps its specs in a private field, read by reflection.
        List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(main.getTabHost()), "tabSpecs");
        for (int i = 0; i < tabs.size(); i++) {
            System.out.println("  " + (i + 1) + ". " + tabs.get(i).getTag() + " -> "
                    + shadowOf(tabs.get(i)).getContentAsIntent().getComponent().getShortClassName());
        }
        assertEquals(5, tabs.size());

        // Tag 0 is the recommend tab, whose first inner page holds the editor list with the banner
        // gallery inside it.
        Activity recommend = TestSupport.startTab(main, tabs.get(0).getTag());
        HorizonScrollTabWidget widget = recommend.findViewById(R.id.horizon_scroll_tab_widget);
        ListView editor = (ListView) widget.getTabContentByIndex(0).findViewById(android.R.id.list);
        LowSpeedGallery banner = editor.findViewById(R.id.banner_gallery);
        // Waits until the list has more than two rows and the gallery has an adapter.
        TestSupport.waitFor(() -> editor.getAdapter().getCount() > 2 && banner.getAdapter() != null);

        List<String> titles = new ArrayList<String>();
        // Reads tab texts until the widget returns null for an index. Index 0 is the tab on show.
        for (int i = 0; widget.getTabTextByIndex(i) != null; i++) {
            titles.add(((TextView) widget.getTabTextByIndex(i)).getText().toString());
        }
        System.out.println("recommended: " + String.join(" | ", titles) + " (showing " + titles.get(0) + ")");
        BannerListAdapter banners = (BannerListAdapter) banner.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < banners.getItemCount(); i++) {
            names.add(banners.getItem(i).mName);
        }
        System.out.println("banners: " + String.join(", ", names));

        ListAdapter rows = editor.getAdapter();
        List<App> apps = new ArrayList<App>();
        for (int i = 0; i < rows.getCount(); i++) {
            // The adapter mixes other row kinds with App items. Only App rows are counted and
            // printed, each built by getView with no recycled view.
            if (rows.getItem(i) instanceof App) {
                View row = rows.getView(i, null, editor);
                apps.add((App) rows.getItem(i));
                // %2d pads the rank to two columns. The columns are the title, size, category,
                // download count and the status button's text.
                System.out.printf("  %2d. %s  %s  %s  %s  [%s]%n", apps.size(), text(row, R.id.title),
                        text(row, R.id.size), text(row, R.id.category), text(row, R.id.downloadcount),
                        text(row, R.id.operation_status_text));
            }
        }
        // the server's editor picks, most downloaded first
        assertEquals(9, apps.size());
        assertEquals("万能播放器", apps.get(0).mName);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.finish();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
