/*
 * Drives CacheManager with requests built by RequestInfoFactory and lets its worker threads answer
 * from the local StoreServer. The answers come back through OnCacheListener callbacks on the main
 * looper, which the local waitFor keeps turning until they arrive. Each test first calls
 * TestSupport.start, so it gets a fresh application, fresh singletons and fresh providers.
 */
package com.sohu.store.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.sohu.store.SohuApplication;
import com.sohu.store.TestSupport;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.model.App;
import com.sohu.store.model.IDataItem;
import com.sohu.store.util.IconCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Fetching through the cache layer from the store server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private SohuApplication mApp;

    /** Keeps what the cache layer answers. */
    static class Answers implements OnCacheListener {
        /**
         * Successes and failures go into one list in the order they arrive, so the first answer is
         * at index 0 whether it succeeded or failed.
         */
        final List<Object> list = new ArrayList<Object>();

        public void onCacheSuccess(int code, RequestInfo task, Object object) {
            list.add(object);
        }

        public void onCacheFailed(int code, RequestInfo task, CacheException ex) {
            list.add(ex);
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.start();
    }

    /**
     * Unlike TestSupport.waitFor, this only runs what is already due on the main looper and never
     * moves its clock. 500 rounds of 20 ms give the cache threads about ten seconds before the
     * assertion fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Each call registers a new listener under id 1. The first answer may be a String body, a
     * Drawable for an image, or a CacheException, and the caller casts it to the type it expects.
     */
    private Object fetch(RequestInfo info) throws InterruptedException {
        Answers answers = new Answers();
        CacheManager.getInstance(mApp).register(1, info, answers);
        waitFor(() -> answers.list.size() > 0);
        return answers.list.get(0);
    }

    private static RequestInfo icon(String appId) {
        return new RequestInfo(ResType.image, "http://127.0.0.1:17080/img/app/" + appId + ".png", 0);
    }

    @Test
    public void appListSearchAndDetailComeFromTheStoreServer() throws Exception {
        // Installing version code 20 before the fetches lets the parsers fill mCurVersionCode and
        // mCurVersionName from the package manager. The detail checks below compare these with the
        // store's version 27.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.weather";
        installed.versionCode = 20;
        installed.versionName = "2.0";
        shadowOf(mApp.getPackageManager()).installPackage(installed);

        ArrayList<IDataItem> games = ApiParser.getAppList((String) fetch(
                RequestInfoFactory.getAppListRequest(mApp, 2, "排行", 106, "游戏", 0, "", 0, 15)), mApp);
        assertEquals(10, games.size());
        assertEquals("水果消消乐", ((App) games.get(0)).mName);

        Object[] found = ApiParser.getSearchAppList((String) fetch(
                RequestInfoFactory.getSearchAppList(mApp, 4, "搜索", "天气", 1, 0, 15)), mApp);
        App weather = (App) ((ArrayList<?>) found[0]).get(0);
        // found[0] holds the result list and found[1] is asserted as 1 for this search.
        assertEquals(1, found[1]);
        assertEquals(20, weather.mCurVersionCode);

        App detail = ApiParser.getAppDetail((String) fetch(RequestInfoFactory.getAppDetailRequest(mApp, 4, "搜索",
                0, "", 0, "", weather.mId, weather.mPackageName, weather.mName, 3, weather.mVersionCode,
                weather.mVersionName)), mApp);
        assertEquals(27, detail.mVersionCode);
        assertEquals("晴空科技", detail.mAuthor);
        assertEquals(3, detail.mScreenshotUrls.length);
        assertEquals(20, detail.mCurVersionCode);
        assertEquals("2.0", detail.mCurVersionName);

        final Drawable[] icon = new Drawable[1];
        // IconCache hands over its drawable through a callback rather than returning it, so the
        // drawable is awaited like the fetches above.
        IconCache.get(mApp, detail.mIconUrl, (url, isSuccess, drawable) -> icon[0] = drawable);
        waitFor(() -> icon[0] != null);
        assertEquals(72, icon[0].getIntrinsicWidth());
    }

    @Test
    public void pagePastTheEndEndsTheList() throws Exception {
        Object answer = fetch(RequestInfoFactory.getAppListRequest(mApp, 2, "排行", 106, "游戏", 0, "", 15, 15));

        // With 15 and 15 as the last two arguments, instead of 0 and 15, the answer comes back
        // through onCacheFailed, so fetch returns the CacheException.
        assertEquals(30002, ((CacheException) answer).getErrorCode());
    }

    @Test
    public void equalRequestRegisteredTwiceIsAnsweredToBothListeners() throws Exception {
        Answers first = new Answers();
        Answers second = new Answers();
        // Both registrations happen before the main looper runs. The wait needs one answer for
        // each listener, so if one listener is never answered, the test times out.
        CacheManager.getInstance(mApp).register(1, icon("1001"), first);
        CacheManager.getInstance(mApp).register(1, icon("1001"), second);

        waitFor(() -> first.list.size() + second.list.size() == 2);
        assertTrue(first.list.get(0) instanceof Drawable);
        assertTrue(second.list.get(0) instanceof Drawable);
    }

    @Test
    public void cachedImageIsFoundAgainOnASecondRequest() throws Exception {
        // The first fetch stores icon 1002. Equal requests built later must still give Drawables,
        // and CacheFiles must find the stored file.
        assertTrue(fetch(icon("1002")) instanceof Drawable);

        // answered from the disk cache, twice
        assertTrue(fetch(icon("1002")) instanceof Drawable);
        assertTrue(fetch(icon("1002")) instanceof Drawable);
        CacheManager manager = CacheManager.getInstance(mApp);
        assertNotNull(CacheFiles.getCacheFile(mApp, manager, icon("1002")));
        assertNotNull(CacheFiles.getCacheFile(mApp, manager, icon("1002")));
    }
}
