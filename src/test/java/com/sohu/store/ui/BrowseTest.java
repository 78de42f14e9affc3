/*
 * Exercises the welcome, home and list screens through MainActivity and its tab activities against
 * the test store server. It checks what each list shows, how loading more ends and which screen
 * each tap opens. Helpers find a tab page's list through the tab widget, count only App rows, and
 * read the footer's load text to tell whether a list has ended. tapTab drives tab scrolling by
 * drawing frames until the page layout arrives. tearDown puts the server back online and calls
 * TestSupport.finish, so a test that takes the server offline does not affect the next. Most
 * checks use waitFor because lists fill from background requests.
 */
package com.sohu.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.TestSupport;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.cache.OnCacheListener;
import com.sohu.store.model.App;
import com.sohu.store.ui.dialog.AboutDialog;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.ui.util.NewMenuHandler;
import com.sohu.store.ui.view.HorizonScrollLayout;
import com.sohu.store.ui.view.HorizonScrollTabWidget;
import com.sohu.store.ui.view.LowSpeedGallery;
import com.sohu.store.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.StoreServer;

/** The start, home and browse screens, as MainActivity joins them, on the store server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private SohuApplication mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the offline flag even when a test fails partway through.
        StoreServer.offline(false);
        TestSupport.finish();
    }

    private MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView page(Activity screen, int tab) {
        HorizonScrollTabWidget widget = screen.findViewById(R.id.horizon_scroll_tab_widget);
        // Each tab page holds a view with the platform list id, and the cast requires it to be a
        // ListView.
        return (ListView) widget.getTabContentByIndex(tab).findViewById(android.R.id.list);
    }

    /** The apps that the list shows (its own count, which only a notified change moves). */
    private static int apps(ListView list) {
        // Header, footer and other rows are skipped, so a list with 15 apps and a footer counts
        // 15.
        int n = 0;
        for (int i = 0; i < list.getCount(); i++) {
            n += list.getItemAtPosition(i) instanceof App ? 1 : 0;
        }
        return n;
    }

    private static View footer(ListView list) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // The footer is taken as the last adapter position, which HeaderViewListAdapter places
        // after every data row; each call builds a fresh view from it.
        return adapter.getView(adapter.getCount() - 1, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean ended(ListView list) {
        // A list has ended when its footer shows the no-more text.
        return text(footer(list), R.id.load_txt).equals(mApp.getString(R.string.load_no_more));
    }

    /** Taps a tab title and lets the pages scroll there (the screen draws a frame each round). */
    private static void tapTab(Activity screen, int index) throws InterruptedException {
        HorizonScrollTabWidget widget = screen.findViewById(R.id.horizon_scroll_tab_widget);
        HorizonScrollLayout pages = widget.findViewById(R.id.scroll_content_container);
        widget.getTabTextByIndex(index).performClick();
        View decor = screen.getWindow().getDecorView();
        // The decor must already be laid out, because Bitmap.createBitmap throws for a zero width
        // or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888));
        TestSupport.waitFor(() -> {
            decor.draw(canvas);
            // Each poll draws the whole window once before checking whether the page layout has
            // reached the tapped index.
            return pages.getCurrentIndex() == index;
        });
    }

    private static Activity splash() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen finishes itself; waiting for that leaves the activity it started
        // queued for the caller.
        TestSupport.waitFor(splash::isFinishing);
        return splash;
    }

    private int shortcuts() {
        int n = 0;
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            // Counts every broadcast the application has sent so far, not only those since the
            // last call.
            n += "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void splashAddsTheShortcutAndChecksForANewClientOnceADay() throws Exception {
        Activity splash = splash();
        // The progress bar is full by the time the splash finishes.
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progressbar)).getProgress());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, shortcuts());
        // checkupSelf.php: the server has version 11 of this client (10)
        PreferenceUtil prefs = PreferenceUtil.getInstance(mApp);
        // The stored update version is 11, one above the client's own 10.
        assertEquals(11, prefs.getSharedInt("client_update_version_code", -1));

        // The stored version is removed, so a second check would have to write it again.
        prefs.removeShare("client_update_version_code");
        splash();
        // A second splash adds no shortcut and leaves the version unset, so neither job ran again.
        assertEquals(1, shortcuts());
        assertEquals(-1, prefs.getSharedInt("client_update_version_code", -1));
    }

    @Test
    public void splashOpenedWhileTheStoreRunsOnlyLeaves() throws Exception {
        home();
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With the home screen already running, the splash finishes during setup.
        assertTrue(splash.isFinishing());
        // 200 rounds of 50 ms give 10 s of looper time, and the 20 ms real sleeps give background
        // threads about 4 s; the splash must still start nothing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void homeCountsUpdatesOffersTheNewClientAndExitsOnBackTwice() throws Exception {
        PackageInfo weather = new PackageInfo();
        weather.packageName = "com.example.weather";
        weather.versionCode = 20;
        weather.versionName = "2.0";
        weather.applicationInfo = new ApplicationInfo();
        weather.applicationInfo.packageName = weather.packageName;
        // Installed at version 20 so that the update check can report a newer weather app.
        shadowOf(mApp.getPackageManager()).installPackage(weather);

        MainActivity main = TestSupport.startNext(splash());
        // The newer client reported by the update check is offered in a WarnDialog with the
        // update-available title.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof WarnDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.dialog_check_update_available_title),
                text(update.getWindow().getDecorView(), R.id.title));
        // checkup.php: the server has a newer weather app; the manage tab shows the count
        ViewGroup manageTab = (ViewGroup) shadowOf(shadowOf(main.getTabHost()).getSpecByTag("manage"))
                .getIndicatorAsView();
        // The count sits in the second child of the manage tab's indicator, which stays hidden
        // until a count arrives.
        TextView badge = (TextView) manageTab.getChildAt(1);
        TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        update.dismiss();

        // the menu key opens the menu panel; its settings and feedback open their screens
        View menu = main.findViewById(R.id.menu_container);
        // Only an ACTION_UP of the menu key is dispatched.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.findViewById(NewMenuHandler.MI_SETTING).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(NewMenuHandler.MI_FEEDBACK).performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // back closes the panel first, then warns once and exits on the second press
        main.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() throws Exception {
        MainActivity main = home();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        main.findViewById(NewMenuHandler.MI_ABOUT).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        View v = about.getWindow().getDecorView();
        assertEquals("应用商店", text(v, R.id.name));
        // Name and version are read from the about dialog's own text views.
        assertEquals("版本：V1.0_1", text(v, R.id.version));
    }

    @Test
    public void recommendedListsLoadMoreToTheEnd() throws Exception {
        Activity recommend = TestSupport.startTab(home(), "recommend");
        ListView editor = page(recommend, 0);
        // The editor's page holds 9 apps and ends without a load-more.
        TestSupport.waitFor(() -> apps(editor) == 9);
        assertTrue(ended(editor));

        // The latest list is on the second page, which has to be scrolled to before it is read.
        tapTab(recommend, 1);
        ListView latest = page(recommend, 1);
        TestSupport.waitFor(() -> apps(latest) == 15);
        assertFalse(ended(latest));
        // Clicking the footer asks for the next page: the list grows from 15 to 29 apps and then
        // shows no more.
        footer(latest).performClick();
        TestSupport.waitFor(() -> ended(latest));
        assertEquals(29, apps(latest));
    }

    @Test
    public void bannersAdvanceAndOpenADetailOrATopicList() throws Exception {
        Activity recommend = TestSupport.startTab(home(), "recommend");
        LowSpeedGallery banner = page(recommend, 0).findViewById(R.id.banner_gallery);
        TestSupport.waitFor(() -> banner.getAdapter() != null);
        BannerListAdapter banners = (BannerListAdapter) banner.getAdapter();
        int first = banner.getSelectedItemPosition();
        // The selected position is taken modulo the adapter's item count because the gallery's
        // selected position can exceed it.
        assertEquals("周末必玩小游戏", banners.getItem(first % banners.getItemCount()).mName);
        // Five seconds of looper time move the banner on by exactly one position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(first + 1, banner.getSelectedItemPosition());

        // 天气预报 (topic type 0) opens that app's detail
        banner.performItemClick(banner.getSelectedView(), first + 1, first + 1);
        Intent detail = shadowOf(recommend).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1012", ((App) detail.getSerializableExtra("extra_app")).mId);

        // 周末必玩小游戏 (type 1) opens its list of apps
        banner.performItemClick(banner.getSelectedView(), first, first);
        Activity topic = TestSupport.startNext(recommend);
        // The topic list is titled with the topic name and must hold 5 apps, with 水果消消乐 first.
        assertEquals("周末必玩小游戏", text(topic.getWindow().getDecorView(), android.R.id.title));
        ListView list = topic.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> apps(list) == 5);
        assertEquals("水果消消乐", ((App) list.getItemAtPosition(0)).mName);
    }

    @Test
    public void rankingsOfAllAppsAndGames() throws Exception {
        Activity rank = TestSupport.startTab(home(), "rank");
        ListView all = page(rank, 0);
        // The all-apps ranking shows 15 apps, with 万能播放器 first.
        TestSupport.waitFor(() -> apps(all) == 15);
        assertEquals("万能播放器", ((App) all.getItemAtPosition(0)).mName);

        tapTab(rank, 1);
        ListView apps = page(rank, 1);
        TestSupport.waitFor(() -> apps(apps) == 15);
        // The app ranking grows from 15 to 19 after one load-more and then ends.
        footer(apps).performClick();
        TestSupport.waitFor(() -> ended(apps));
        assertEquals(19, apps(apps));

        tapTab(rank, 2);
        ListView games = page(rank, 2);
        // The game ranking fits in one page of 10 and ends without a load-more.
        TestSupport.waitFor(() -> apps(games) == 10 && ended(games));
        assertEquals("水果消消乐", ((App) games.getItemAtPosition(0)).mName);
    }

    @Test
    public void categoriesOpenTheirAppList() throws Exception {
        Activity category = TestSupport.startTab(home(), "category");
        ListView list = page(category, 0);
        TestSupport.waitFor(() -> list.getCount() == 6);
        // The row is built from the adapter rather than taken from the list's children, then
        // passed to performItemClick.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("系统工具", text(row, R.id.title));
        assertEquals("清理大师、手电筒、文件管家", text(row, R.id.description));

        list.performItemClick(row, 0, 0);
        Activity apps = TestSupport.startNext(category);
        assertEquals("系统工具", text(apps.getWindow().getDecorView(), android.R.id.title));
        ListView appList = apps.findViewById(android.R.id.list);
        // Clicking 系统工具 opens an app list titled with the category name and holding 4 apps.
        TestSupport.waitFor(() -> apps(appList) == 4);
        assertEquals("清理大师", ((App) appList.getItemAtPosition(0)).mName);
    }

    @Test
    public void withoutNetworkTheErrorAreaShowsAndItsRetryLoadsTheList() throws Exception {
        // The server refuses requests until it is set back online below or in tearDown.
        StoreServer.offline(true);
        Activity rank = TestSupport.startTab(home(), "rank");
        // The error area is looked up from the root view because it sits outside the list.
        View error = page(rank, 0).getRootView().findViewById(R.id.fullscreen_error_area);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);

        StoreServer.offline(false);
        // Tapping the error area retries; once the list holds 15 apps, the area must be gone.
        error.performClick();
        ListView all = page(rank, 0);
        TestSupport.waitFor(() -> apps(all) == 15);
        assertEquals(View.GONE, error.getVisibility());
    }

    // ---- rules ---------------------------------------------------------------------------------

    @Test
    public void categoryListKeepsItsCategoryWhenRecreated() throws Exception {
        Activity category = TestSupport.startTab(home(), "category");
        ListView list = page(category, 0);
        TestSupport.waitFor(() -> list.getCount() == 6);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The list screen is built from the intent that the category tab started, so recreation
        // keeps the same extras.
        ActivityController<AppListActivity> apps = Robolectric.buildActivity(AppListActivity.class,
                shadowOf(category).getNextStartedActivity()).setup();
        TestSupport.waitFor(() -> apps((ListView) apps.get().findViewById(android.R.id.list)) == 4);

        // After recreation the list must load the same category again, with 4 apps, and end.
        apps.recreate();
        ListView again = apps.get().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> ended(again));
        assertEquals(4, apps(again));
    }

    @Test
    public void topicListKeepsItsTopicWhenRecreated() throws Exception {
        Activity recommend = TestSupport.startTab(home(), "recommend");
        LowSpeedGallery banner = page(recommend, 0).findViewById(R.id.banner_gallery);
        TestSupport.waitFor(() -> banner.getAdapter() != null);
        int first = banner.getSelectedItemPosition();
        banner.performItemClick(banner.getSelectedView(), first, first);
        ActivityController<AppListActivity> topic = Robolectric.buildActivity(AppListActivity.class,
                shadowOf(recommend).getNextStartedActivity()).setup();

        // Recreated straight after setup, the topic list must still show its title and its 5 apps.
        topic.recreate();
        ListView again = topic.get().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> apps(again) == 5);
        assertEquals("周末必玩小游戏", text(topic.get().getWindow().getDecorView(), android.R.id.title));
        assertEquals("水果消消乐", ((App) again.getItemAtPosition(0)).mName);
    }

    @Test
    public void appListLoadsMoreAndItsBannerOpensTheTopicTab() throws Exception {
        // Extras as a caller would pass them, showing the latest list with its banner and header.
        Intent latest = new Intent(mApp, AppListActivity.class).putExtra("extra_onetabid", 1)
                .putExtra("extra_onetabname", "推荐").putExtra("extra_twotabid", 102)
                .putExtra("extra_twotabname", "最新").putExtra("extra_show_banner", true)
                .putExtra("extra_show_header", true).putExtra("extra_title", "最新");
        Activity screen = Robolectric.buildActivity(AppListActivity.class, latest).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> apps(list) == 15);
        footer(list).performClick();
        TestSupport.waitFor(() -> ended(list));
        assertEquals(29, apps(list));

        // The banner sits inside the list's header, so it is found through the list.
        LowSpeedGallery banner = list.findViewById(R.id.banner_gallery);
        TestSupport.waitFor(() -> banner.getAdapter() != null);
        int position = banner.getSelectedItemPosition();
        assertEquals("本月新上架", ((BannerListAdapter) banner.getAdapter()).getItem(0).mName);
        banner.performItemClick(banner.getSelectedView(), position, position);
        Intent topic = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), topic.getComponent().getClassName());
        // Its first banner, 本月新上架, opens another app list for second tab id 3.
        assertEquals(3, topic.getIntExtra("extra_twotabid", -1));
    }

    @Test
    public void tabPagesJumpStraightToTheChosenTab() throws Exception {
        Activity rank = TestSupport.startTab(home(), "rank");
        HorizonScrollTabWidget widget = rank.findViewById(R.id.horizon_scroll_tab_widget);
        HorizonScrollLayout pages = widget.findViewById(R.id.scroll_content_container);
        // Two direct tab changes, with no frame drawn.
        widget.setCurrentTab(1);
        widget.setCurrentTab(2);
        // The page layout must already be scrolled by two page widths (960 px for a 480 px page),
        // and the third page must fill the layout's height.
        assertEquals(2 * pages.getWidth(), pages.getScrollX());
        assertEquals(pages.getHeight(), pages.getChildAt(2).getHeight());
    }

    @Test
    public void categoryReplyLandsOnTheTabThatAskedForIt() throws Exception {
        MainActivity main = home();
        // The category tab's own intent is used so the activity can be built on its own and, at
        // first, only created.
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("category")).getContentAsIntent();
        ActivityController<NewCategoryMainActivity> category = Robolectric.buildActivity(
                NewCategoryMainActivity.class, intent).create();
        // the user moves to the games tab before the apps tab's categories arrive
        HorizonScrollTabWidget widget = category.get().findViewById(R.id.horizon_scroll_tab_widget);
        // The switch to the games tab happens after create but before start, while the apps tab's
        // request is still outstanding.
        widget.setCurrentTab(1);
        category.start().resume().visible();
        ListView apps = page(category.get(), 0);
        // Both pages must get their own counts, 6 and 4, and the first page must still end.
        TestSupport.waitFor(() -> apps.getCount() == 6 && page(category.get(), 1).getCount() == 4);
        assertTrue(ended(apps));
    }

    @Test
    public void noDataReplyEndsOnlyTheTabItCameFor() throws Exception {
        // One no-data failure object is reused, and each call carries a request built for a page
        // other than the one on screen.
        CacheException noData = new CacheException(30002, "no data", null);
        Activity rank = TestSupport.startTab(home(), "rank");
        TestSupport.waitFor(() -> apps(page(rank, 0)) == 15);
        ((OnCacheListener) rank).onCacheFailed(1000,
                RequestInfoFactory.getAppListRequest(mApp, 2, "", 105, "", 0, "", 0, 30), noData);
        // The failure ends the second ranking page only and leaves it visible.
        assertTrue(ended(page(rank, 1)));
        assertEquals(View.VISIBLE, page(rank, 1).getVisibility());

        Activity recommend = TestSupport.startTab(home(), "recommend");
        tapTab(recommend, 1);
        TestSupport.waitFor(() -> apps(page(recommend, 1)) == 15);
        ((OnCacheListener) recommend).onCacheFailed(1000,
                RequestInfoFactory.getAppListRequest(mApp, 1, "", 103, "", 0, "", 0, 30), noData);
        // On the recommend tab the failure ends the third page, although the second page was on
        // screen.
        assertTrue(ended(page(recommend, 2)));
        assertEquals(View.VISIBLE, page(recommend, 2).getVisibility());

        Activity category = TestSupport.startTab(home(), "category");
        ((OnCacheListener) category).onCacheFailed(1,
                RequestInfoFactory.getAppListRequest(mApp, 3, "", 109, "", 0, "", 0, 30), noData);
        // Likewise, the category tab's failure ends its third page and leaves it visible.
        assertTrue(ended(page(category, 2)));
        assertEquals(View.VISIBLE, page(category, 2).getVisibility());
    }

    @Test
    public void downloadsFromRankingsAreCountedUnderRankings() throws Exception {
        Activity rank = TestSupport.startTab(home(), "rank");
        ListView all = page(rank, 0);
        TestSupport.waitFor(() -> apps(all) == 15);
        // Tapping the first row's operation button opens a dialog that asks which download engine
        // to use.
        all.getChildAt(0).findViewById(R.id.operation_button).performClick();
        // the download engine is asked for each time: the app's own
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_default).performClick();
        App app = (App) all.getItemAtPosition(0);
        com.sohu.store.provider.PackageInfo info = com.sohu.store.provider.PackageInfo.getPackageInfo(
                mApp.getContentResolver(), app.mPackageName);
        // The download record stores the ranking tab's first tab id, "2".
        assertEquals("2", info.getOneTabId());
    }
}
