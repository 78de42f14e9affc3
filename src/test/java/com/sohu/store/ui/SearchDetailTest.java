/*
 * Drives the store's Android screens under Robolectric through search, app detail, screenshots,
 * comments, sharing, collecting and the download, install, update and uninstall flows. Each test
 * checks the visible text, toasts, started intents and the package records behind them. Each test
 * starts from setUp, which empties the related-app list and gives the device mounted storage with
 * free space. The helpers then do the work: search and detail reach a detail page through a real
 * result row, deliverServiceStarts hands queued startService intents to one DownloadService, and
 * install plus toSohuReceiver play the system's part when a package is added. Started activities
 * and broadcasts are read from the application's shadow queues in the order the app produced them,
 * so a test drains those it does not want.
 */
package com.sohu.store.ui;

import static com.sohu.store.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.TestSupport;
import com.sohu.store.download.Collects;
import com.sohu.store.download.DownloadService;
import com.sohu.store.model.App;
import com.sohu.store.model.IDataItem;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.receiver.SohuReceiver;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.ui.view.FlatGallery;
import com.sohu.store.ui.view.HorizonScrollTabWidget;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.RecommendAppInfoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Search, app detail, screenshots, comments, share, collect and downloads, against the store server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailTest {
    /**
     * The application TestSupport.start returns; its shadow holds the queues of started
     * activities, services and broadcasts that the helpers read.
     */
    private SohuApplication mApp;
    /**
     * Built from the first DownloadService intent deliverServiceStarts meets and reused for every
     * later one, so the service keeps its state across commands within a test.
     */
    private ServiceController<DownloadService> mService;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.start();
        // The related-app list is emptied so each test starts without one;
        // detailOpenedWithNoAppListFetchesRelatedApps relies on this to see the detail page fetch
        // its own.
        RecommendAppInfoList.getInstance(mApp).setAppList(new ArrayList<IDataItem>());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the storage directory with 100000 blocks, 50000 of them free and available, so
        // the download checks find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        SettingManager.getInstance(mApp).setDownloadTool(1);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time, running posted and delayed tasks
        // that fall due, such as the screenshot layout or the related-app change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View root, int id) {
        // A view that is not a TextView gives a ClassCastException, and an id absent under root
        // gives a NullPointerException at getText.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String toast() {
        // Reads the message view inside the latest toast's own layout, so it only works for toasts
        // built with that layout.
        return text(ShadowToast.getLatestToast().getView(), R.id.message);
    }

    /** A tab's screen (TestSupport.startTab), with the tab screen as its parent, as on a device. */
    private static <T extends Activity> T tab(TabActivity host, String tag) throws Exception {
        T child = TestSupport.startTab(host, tag);
        // Without the parent set, the child's getParent would return null, unlike on a device
        // where tab screens run inside their host.
        shadowOf(child).setParent(host);
        return child;
    }

    private SearchAppListActivity search(SearchMainActivity main, String word) throws Exception {
        // The result tab is looked up before the click so the wait below can watch its count text;
        // the wait only ends on a found count, so a word with no match would make this helper time
        // out.
        SearchAppListActivity result = tab(main, "result");
        ((EditText) main.findViewById(R.id.search_edit)).setText(word);
        main.findViewById(R.id.search_btn).performClick();
        waitFor(() -> text(result, R.id.search_result_txt).startsWith("共找到"));
        return result;
    }

    /** Opens the detail page the app asked for. */
    private ActivityController<AppDetailActivity> detail(Intent intent) throws Exception {
        // Fails at once when the app asked for some other screen, so a test never drives the wrong
        // page.
        assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AppDetailActivity> c = Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
        // The version text starts with a label and grows past three characters only once the
        // details have arrived, so this waits for the load rather than the layout.
        waitFor(() -> text(c.get(), R.id.version_txt).length() > 3);
        return c;
    }

    private ActivityController<AppDetailActivity> detail(String word) throws Exception {
        SearchMainActivity main = Robolectric.buildActivity(SearchMainActivity.class).setup().get();
        ListView list = (ListView) search(main, word).findViewById(android.R.id.list);
        // Child and position 1 are the first result, since position 0 is the list header.
        list.performItemClick(list.getChildAt(1), 1, 1);
        return detail(shadowOf(mApp).getNextStartedActivity());
    }

    /** Hands the app's startService calls to DownloadService, as the system does. */
    private void deliverServiceStarts() {
        Intent intent;
        // Drains the queue until empty; each intent is consumed once, so a later call only sees
        // starts made after this one.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (!DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                continue; // the update check that a network event starts
            }
            if (mService == null) {
                mService = Robolectric.buildService(DownloadService.class, intent).create();
            }
            // Each intent is delivered through startCommand with flags 0 and start id 1.
            mService.withIntent(intent).startCommand(0, 1);
        }
    }

    private PackageState state(String pkg, int versionCode) {
        PackageInfo pi = PackageInfo.getPackageInfo(mApp.getContentResolver(), pkg, versionCode);
        // Null means the content provider holds no record for that package and version, as after a
        // delete.
        return pi == null ? null : pi.getState();
    }

    /**
     * Robolectric gives manifest receivers filters of actions alone, so a broadcast with data
     * misses SohuReceiver: it is handed to it by name, as the system would.
     */
    private void toSohuReceiver(Intent broadcast) {
        // The copy keeps the action and data of the original and only adds the explicit class, so
        // the broadcast reaches SohuReceiver whatever its filter; the idle then runs onReceive
        // before the test goes on.
        mApp.sendBroadcast(new Intent(broadcast).setClass(mApp, SohuReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast the app sent with this action. */
    private Intent sent(String action) {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Walks from the newest broadcast back, so the latest of several with the same action
        // wins; null when none matches.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** Installs a package on the device, as the system installer does, and tells the app. */
    private void install(String pkg, int versionCode) {
        android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.versionName = "v" + versionCode;
        // The package is registered before the broadcast so the receiver, when it runs, already
        // sees the installed version, e.g. 27 for the weather app.
        shadowOf(mApp.getPackageManager()).installPackage(pi);
        toSohuReceiver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    private static String names(ViewGroup row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Each child must be an AppIconItem; the comma after every name makes a row of one app
            // give "手电筒,".
            sb.append(((AppIconItem) row.getChildAt(i)).getApp().mName).append(',');
        }
        return sb.toString();
    }

    @Test
    public void searchesByHotWordAndTypedWordToTheLastPage() throws Exception {
        // from the launcher: the splash, then the home screen, whose bar holds the five tabs
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // The launcher's intent opens the splash, which finishes by itself after starting the home
        // screen that startNext picks up.
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        waitFor(splash::isFinishing);
        MainActivity home = TestSupport.startNext(splash);
        TabWidget bar = home.getTabWidget();
        assertEquals(5, bar.getTabCount());
        // Tab 3 of the five is the search tab; clicking its icon switches the host to it.
        bar.getChildTabViewAt(3).findViewById(R.id.tab_icon).performClick();
        assertEquals("search", home.getTabHost().getCurrentTabTag());
        SearchMainActivity main = tab(home, "search");
        SearchHotActivity hot = tab(main, "hot");
        SearchAppListActivity result = tab(main, "result");
        // Waits until the eighth word slot has text, taken as the sign that the hot words have
        // loaded.
        waitFor(() -> text(hot, R.id.text_view8).length() > 0);
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Reads the eight slots by adding i to the first id, which relies on the eight ids
            // being consecutive.
            words.append(text(hot, R.id.text_view1 + i)).append(',');
        }
        hot.findViewById(R.id.hot_word_area).performClick();
        StringBuilder changed = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            changed.append(text(hot, R.id.text_view1 + i)).append(',');
        }
        // Tapping the hot-word area must swap in a different set of words.
        assertNotEquals(words.toString(), changed.toString());

        // a hot word: the result tab with the word's count
        String word = text(hot, R.id.text_view1);
        // Tapping the first icon searches its word, fills the search box with it and switches to
        // the result tab.
        hot.findViewById(R.id.image_view1).performClick();
        assertEquals("result", main.getTabHost().getCurrentTabTag());
        waitFor(() -> text(result, R.id.search_result_txt).length() > 0);
        assertEquals(word, text(main, R.id.search_edit));
        // Any positive count passes, written without a leading zero.
        assertTrue(text(result, R.id.search_result_txt).matches("共找到[1-9]\\d*个结果"));
        // Back from the result tab returns to the hot tab rather than leaving the screen.
        main.onBackPressed();
        assertEquals("hot", main.getTabHost().getCurrentTabTag());

        // a typed word matching every app: 15 a page, the footer loads the rest
        ((EditText) main.findViewById(R.id.search_edit)).setText("com.example");
        main.findViewById(R.id.search_btn).performClick();
        assertEquals("result", main.getTabHost().getCurrentTabTag());
        waitFor(() -> text(result, R.id.search_result_txt).equals("共找到29个结果"));
        ListView list = (ListView) result.findViewById(android.R.id.list);
        // 15 rows of the first page plus two entries for the list's header and load footer.
        assertEquals(15 + 2, list.getAdapter().getCount());
        // The footer is found as the parent of its marker view inside the list.
        View footer = (View) list.findViewById(R.id.load_item_hack).getParent();
        footer.performClick();
        // The second page brings the remaining 14, giving 29 rows plus the same two.
        waitFor(() -> list.getAdapter().getCount() == 29 + 2);
        assertEquals("已全部加载", text(footer, R.id.load_txt));

        ((EditText) main.findViewById(R.id.search_edit)).setText("不存在的应用");
        main.findViewById(R.id.search_btn).performClick();
        waitFor(() -> text(result, R.id.search_result_txt).equals("没有找到相关应用"));
        // With no match the header stays shown, and its return link goes back to the hot tab.
        assertEquals(View.VISIBLE, result.findViewById(R.id.header_item).getVisibility());
        result.findViewById(R.id.return_txt).performClick();
        assertEquals("hot", main.getTabHost().getCurrentTabTag());
    }

    @Test
    public void showsDetailFromBannerWithScreenshotsAndRelatedApps() throws Exception {
        NewRecommendMainActivity home = Robolectric.buildActivity(NewRecommendMainActivity.class).setup().get();
        Gallery banner = (Gallery) home.findViewById(R.id.banner_gallery);
        // the banners, and the related apps that the store session report brought
        waitFor(() -> banner.getAdapter() != null && RecommendAppInfoList.getInstance(mApp).getAppList().size() > 0);
        // the editor's banners: a list, the weather app, a list, the player
        banner.performItemClick(null, 4 * 100 + 1, 0);
        ActivityController<AppDetailActivity> c = detail(shadowOf(mApp).getNextStartedActivity());
        AppDetailActivity detail = c.get();
        assertEquals("天气预报", text(detail, R.id.name_txt));
        assertEquals("版本：2.7", text(detail, R.id.version_txt));
        assertEquals("分类：生活服务", text(detail, R.id.category_txt));
        assertEquals("作者：晴空科技", text(detail, R.id.author_text));
        assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.score_ratingbar)).getRating(), 0f);
        // the description folds at 100 characters
        assertEquals(103, text(detail, R.id.desc_txt).length());
        detail.findViewById(R.id.desc_more_button).performClick();
        // Expanding shows the whole 130-character text and turns the button into the fold label; a
        // tap on the text itself folds it back to 103.
        assertEquals(130, text(detail, R.id.desc_txt).length());
        assertEquals("收起", text(detail, R.id.desc_more_button));
        detail.findViewById(R.id.desc_txt).performClick();
        assertEquals(103, text(detail, R.id.desc_txt).length());

        // three screenshots, built once and kept by later layout passes; a tap opens them full
        // screen, a tap there closes
        FlatGallery flat = (FlatGallery) detail.findViewById(R.id.screenshot_gallery);
        // The screenshot views come from a posted layout, hence the idle before reading them.
        idleFor(200);
        ViewGroup shots = (ViewGroup) flat.getChildAt(0);
        assertEquals(3, shots.getChildCount());
        View shot = shots.getChildAt(1);
        flat.requestLayout();
        idleFor(100);
        // After requestLayout the same child instance must stay, so layout passes do not rebuild
        // the screenshots.
        assertSame(shot, shots.getChildAt(1));
        // taken out of its window and put back, the gallery still follows its adapter
        ViewGroup holder = (ViewGroup) flat.getParent();
        int at = holder.indexOfChild(flat);
        holder.removeView(flat);
        holder.addView(flat, at);
        flat.getAdapter().notifyDataSetChanged();
        idleFor(100);
        // After being detached and put back, a data change must still rebuild the children, giving
        // a new instance at index 1.
        assertNotSame(shot, shots.getChildAt(1));
        shots.getChildAt(1).performClick();
        Intent full = shadowOf(mApp).getNextStartedActivity();
        // The tapped index 1 travels to the full-screen page as extra_pos.
        assertEquals(1, full.getIntExtra("extra_pos", -1));
        AppScreenshotActivity screenshots = Robolectric.buildActivity(AppScreenshotActivity.class, full).setup().get();
        assertEquals(3, ((ViewGroup) screenshots.findViewById(R.id.screenshot_indicator)).getChildCount());
        Gallery gallery = (Gallery) screenshots.findViewById(R.id.screenshot_gallery);
        // The full-screen gallery also uses count times 100 plus index, so three shots and index 1
        // start it at 301.
        assertEquals(3 * 100 + 1, gallery.getSelectedItemPosition());
        gallery.performItemClick(null, gallery.getSelectedItemPosition(), 0);
        // Tapping the current shot finishes the full-screen page.
        assertTrue(screenshots.isFinishing());

        // four related apps, "change" shows the next four; one opens in this page
        ViewGroup related = (ViewGroup) detail.findViewById(R.id.app_list);
        waitFor(() -> related.getChildCount() == 4);
        String first = names(related);
        detail.findViewById(R.id.bt_detail_app_change).performClick();
        // The change runs after a delay, so half a second of looper time passes before the new
        // four are read.
        idleFor(500);
        assertEquals(4, related.getChildCount());
        assertNotEquals(first, names(related));
        App other = ((AppIconItem) related.getChildAt(0)).getApp();
        related.getChildAt(0).performClick();
        // The related app opens through newIntent on the same controller, so the page is reused
        // and must reload with the other app's name.
        c.newIntent(shadowOf(mApp).getNextStartedActivity());
        waitFor(() -> text(detail, R.id.name_txt).equals(other.mName));
    }

    private static String label(View statusButton) {
        return text(statusButton, R.id.app_status_button_text);
    }

    @Test
    public void commentsListPostOnlyWhenInstalledAndSupport() throws Exception {
        AppDetailActivity detail = detail("天气预报").get();
        ((HorizonScrollTabWidget) detail.findViewById(R.id.horizon_scroll_tab_widget)).setCurrentTab(1);
        ListView list = (ListView) detail.findViewById(R.id.listview_area).findViewById(android.R.id.list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // the catalog's two comments, newest first, and the footer
        Adapter comments = list.getAdapter();
        // Three entries: the two comments and the footer.
        assertEquals(3, comments.getCount());
        View newest = comments.getView(0, null, list);
        assertEquals("小部件很好用，希望加上穿衣指数", text(newest, R.id.content));
        assertEquals("2012-06-17", text(newest, R.id.date));
        assertEquals("匿名用户", text(newest, R.id.name));
        EditText edit = (EditText) detail.findViewById(R.id.discuss_edit);
        View send = detail.findViewById(R.id.discuss_send);
        edit.setText("温度很准，出门前必看");
        send.performClick();
        // Posting is refused while the app is not installed.
        assertEquals("安装后才能评论", toast());

        // Once the weather app is installed, the checks move on to the content, and a blank text
        // is refused.
        install("com.example.weather", 27);
        edit.setText(" ");
        send.performClick();
        assertEquals("请填写评论内容", toast());
        // no more than 140 characters go in
        edit.setText(new String(new char[140]).replace('\0', '好'));
        edit.append("好");
        assertEquals(140, edit.length());
        assertEquals("评论最多140个字", toast());

        edit.setText("温度很准，出门前必看");
        ((RatingBar) detail.findViewById(R.id.discuss_ratingbar)).setRating(4);
        send.performClick();
        waitFor(() -> toast().equals("发送成功，谢谢您的反馈"));
        // The list is refreshed after a delay, so a second of looper time passes before waiting
        // for four entries.
        idleFor(1000);
        waitFor(() -> comments.getCount() == 4);
        View row = comments.getView(0, null, list);
        assertEquals("温度很准，出门前必看", text(row, R.id.content));
        // The rating of 4 set above comes back as the new row's progress, with no supports yet.
        assertEquals(4, ((RatingBar) row.findViewById(R.id.rating)).getProgress());
        assertEquals("0", text(row, R.id.support));

        // Supporting the new comment raises its count from 0 to 1 once the reply arrives.
        row.findViewById(R.id.support_area).performClick();
        waitFor(() -> toast().equals("支持成功"));
        assertEquals("1", text(comments.getView(0, null, list), R.id.support));
    }

    @Test
    public void detailReusedForAnAppWithoutCommentsShowsNoneOfTheOldOnes() throws Exception {
        ActivityController<AppDetailActivity> c = detail("天气预报");
        AppDetailActivity detail = c.get();
        ((HorizonScrollTabWidget) detail.findViewById(R.id.horizon_scroll_tab_widget)).setCurrentTab(1);
        ListView list = (ListView) detail.findViewById(R.id.listview_area).findViewById(android.R.id.list);
        // Three entries, the weather app's two comments and the footer, before switching apps.
        waitFor(() -> list.getAdapter().getCount() == 3);

        App food = new App();
        food.mId = "1014";
        food.mPackageName = "com.example.food";
        // The food app's page is requested from the detail page itself, and the next started
        // intent is handed to the same controller.
        GlobalUtil.startAppDetailActivity(detail, food, 3, "分类", 107, "应用", 14, "生活服务", 2);
        c.newIntent(shadowOf(mApp).getNextStartedActivity());
        waitFor(() -> text(detail, R.id.name_txt).equals("美食点评")
                && detail.findViewById(R.id.no_discuss_area).getVisibility() == View.VISIBLE);
        // Only the footer remains, so none of the weather app's comments carried over.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void sharesCollectsAndUncollects() throws Exception {
        AppDetailActivity detail = detail("播放器").get();
        detail.findViewById(R.id.button_share).performClick();
        // Sharing goes through a chooser wrapping an ACTION_SEND intent whose text names the
        // player and its download address.
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("我在应用商店发现了一个好应用“万能播放器”，下载地址：http://127.0.0.1:17080/apk/1008.apk",
                share.getStringExtra(Intent.EXTRA_TEXT));

        View collect = detail.findViewById(R.id.button_collect);
        collect.performClick();
        // Collecting flips the button label and adds one row for the package in the Collects
        // provider; a second click removes it again.
        assertEquals("已收藏", label(collect));
        assertEquals("收藏成功", toast());
        String[] player = {"com.example.player"};
        try (Cursor cursor = mApp.getContentResolver().query(Collects.CONTENT_URI, null, "package_name = ?", player, null)) {
            assertEquals(1, cursor.getCount());
        }
        collect.performClick();
        assertEquals("收藏", label(collect));
        assertEquals("已取消收藏", toast());
        try (Cursor cursor = mApp.getContentResolver().query(Collects.CONTENT_URI, null, "package_name = ?", player, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void downloadsPausesContinuesInstallsAndUninstallsFromDetail() throws Exception {
        ActivityController<AppDetailActivity> c = detail("清理");
        AppDetailActivity detail = c.get();
        View operate = detail.findViewById(R.id.button_operate);
        View left = detail.findViewById(R.id.downloading_left_operate);
        assertEquals("下载", label(operate));
        // The first tap queues the download, and the bottom row switches to the downloading state
        // with a pause button on the left.
        operate.performClick();
        assertEquals("已加入下载队列", toast());
        assertEquals("下载中", label(operate));
        assertEquals("暂停", label(left));
        left.performClick();
        // Pause and continue toggle the left button; the status text shows the paused state in
        // between.
        assertEquals("已暂停", text(detail, R.id.button_downloading_status_text));
        assertEquals("继续", label(left));
        left.performClick();
        assertEquals("暂停", label(left));

        // Only now is the download service run, so the download completes and the operate button
        // offers install.
        deliverServiceStarts();
        waitFor(() -> label(operate).equals("安装"));
        // Drains every queued started activity, the installer the finished download opened among
        // them, so the next read sees only what the click below starts.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // the installer that the finished download opened by itself
        }
        operate.performClick();
        // Tapping install sends a SYNC_INSTALL broadcast; routing it to SohuReceiver makes that
        // receiver start the package installer view.
        toSohuReceiver(sent("sohu.intent.action.SYNC_INSTALL"));
        Intent installer = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        install("com.example.cleaner", 33);
        // Pausing and resuming the page refreshes the button from the package manager, which now
        // has version 33 installed, so it offers uninstall.
        c.pause().resume();
        assertEquals("卸载", label(operate));
        operate.performClick();
        Intent uninstaller = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstaller.getAction());
        assertEquals("package:com.example.cleaner", uninstaller.getDataString());
    }

    @Test
    public void updatesAndDeletesFromDetail() throws Exception {
        // Version 20 installed makes the catalog's version 21 an update, so the button offers
        // upgrade and the record is kept under version 21.
        install("com.example.files", 20);
        AppDetailActivity detail = detail("文件管家").get();
        View operate = detail.findViewById(R.id.button_operate);
        assertEquals("升级", label(operate));
        operate.performClick();
        assertEquals("已加入下载队列", toast());
        assertEquals(PackageState.UPDATE_DOWNLOADING, state("com.example.files", 21));

        detail.findViewById(R.id.downloading_delete).performClick();
        // button1 of the confirmation dialog confirms the delete; the idle lets it finish before
        // the toast and record are checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("“文件管家”已删除", toast());
        // The record for version 21 is gone and the button goes back to offering the upgrade.
        assertEquals(null, state("com.example.files", 21));
        assertEquals("升级", label(operate));
    }

    @Test
    public void downloadsContinuesInstallsAndUpdatesFromListRow() throws Exception {
        // Version 7 installed makes the row for the catalog's version 8 offer an update, while the
        // other row, not installed, offers download.
        install("com.example.go", 7);
        SearchMainActivity main = Robolectric.buildActivity(SearchMainActivity.class).setup().get();
        ListView list = (ListView) search(main, "com.example.go").findViewById(android.R.id.list);
        // 五子棋, 围棋 (an older version installed)
        assertEquals("下载", text(list.getChildAt(1), R.id.operation_status_text));
        assertEquals("可升级", text(list.getChildAt(2), R.id.operation_status_text));

        list.getChildAt(1).findViewById(R.id.operation_button).performClick();
        assertEquals("已加入下载队列", toast());
        waitFor(() -> text(list.getChildAt(1), R.id.operation_status_focus_text).equals("下载中"));
        // paused elsewhere (the download list), the row offers to continue
        PackageInfo.getPackageInfo(mApp.getContentResolver(), "com.example.gomoku", 4).pauseDownload(mApp);
        ((android.widget.BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        // Pausing the record directly and notifying the adapter inside the header adapter makes
        // the row redraw from the record, offering continue.
        waitFor(() -> text(list.getChildAt(1), R.id.operation_status_text).equals("继续"));
        list.getChildAt(1).findViewById(R.id.operation_button).performClick();
        // After continue is tapped the service runs and the download finishes, so the row offers
        // install.
        deliverServiceStarts();
        waitFor(() -> text(list.getChildAt(1), R.id.operation_status_text).equals("安装"));
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // the installer that the finished download opened by itself
        }
        list.getChildAt(1).findViewById(R.id.operation_button).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(mApp).getNextStartedActivity().getAction());

        list.getChildAt(2).findViewById(R.id.operation_button).performClick();
        assertEquals("已加入下载队列", toast());
        // The update is recorded under version 8, the catalog's version, not the installed 7.
        assertEquals(PackageState.UPDATE_DOWNLOADING, state("com.example.go", 8));
    }

    @Test
    public void detailOpenedWithNoAppListFetchesRelatedApps() throws Exception {
        AppDetailActivity detail = detail("天气预报").get();
        ViewGroup related = (ViewGroup) detail.findViewById(R.id.app_list);
        waitFor(() -> related.getChildCount() == 4);
        // setUp left the list empty, so the detail page fetched related apps itself: 12 of them,
        // of which four are shown.
        assertEquals(12, RecommendAppInfoList.getInstance(mApp).getAppList().size());
    }

    @Test
    public void relatedRowHoldsTheOnlyRelatedApp() throws Exception {
        App torch = new App();
        torch.mId = "1001";
        torch.mName = "手电筒";
        torch.mPackageName = "com.example.torch";
        ArrayList<IDataItem> related = new ArrayList<IDataItem>();
        related.add(torch);
        RecommendAppInfoList.getInstance(mApp).setAppList(related);
        AppDetailActivity detail = detail("天气预报").get();
        idleFor(500);
        // With a one-app list, the row shows just that app rather than four.
        assertEquals("手电筒,", names((ViewGroup) detail.findViewById(R.id.app_list)));
    }

    @Test
    public void continueIsRefusedWithoutNetwork() throws Exception {
        AppDetailActivity detail = detail("公交").get();
        detail.findViewById(R.id.button_operate).performClick();
        View left = detail.findViewById(R.id.downloading_left_operate);
        left.performClick();
        assertEquals("继续", label(left));
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, continue is refused with the waiting-queue toast, the button
        // still offers continue and the record stays paused under version 15.
        shadowOf(cm).setActiveNetworkInfo(null);
        left.performClick();
        assertEquals("网络不可用，已加入等待队列", toast());
        assertEquals("继续", label(left));
        assertEquals(PackageState.INSTALL_DOWNLOADING_PAUSED, state("com.example.bus", 15));
    }

    @Test
    public void recreatedDetailKeepsItsMenuId() throws Exception {
        App food = new App();
        food.mId = "1014";
        food.mPackageName = "com.example.food";
        // as a category's list opens it
        Activity list = Robolectric.buildActivity(AboutActivity.class).setup().get();
        GlobalUtil.startAppDetailActivity(list, food, 3, "分类", 107, "应用", 14, "生活服务", 2);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        Bundle saved = new Bundle();
        // The page goes through pause, stop, state saving and destroy, leaving its state in the
        // saved bundle.
        detail(intent).pause().stop().saveInstanceState(saved).destroy();
        // the system brings the page back from its saved state
        ActivityController<AppDetailActivity> c = Robolectric.buildActivity(AppDetailActivity.class, intent)
                .create(saved).start().postCreate(saved).resume();
        waitFor(() -> text(c.get(), R.id.version_txt).length() > 3);
        c.get().findViewById(R.id.button_operate).performClick();
        // Downloading after the page is rebuilt still records the 14 passed to
        // startAppDetailActivity as the menu id for version 22, so the saved state kept it.
        assertEquals("14", PackageInfo.getPackageInfo(mApp.getContentResolver(), "com.example.food", 22).getMenuId());
    }
}
