package com.sohu.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import com.cyvolio.downloadplatforms.XLDownloadService;
import com.sohu.store.cache.CacheProvider;
import com.sohu.store.download.DownloadProvider;
import com.sohu.store.log.DownloadLogProvider;
import com.sohu.store.provider.PackageInfoProvider;
import com.sohu.store.util.IconCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import server.StoreServer;

/** Shared by the screen tests: the store server stand-in, fresh singletons, waiting for answers. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the store server stand-in and gives this test's application fresh singletons (they
     * are static, so they would keep an earlier test's application), as a new process would have.
     */
    public static SohuApplication start() throws Exception {
        StoreServer.start();
        finish();
        freshProviders();
        SohuApplication app = (SohuApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        // the download SDK's service, bound in-process as on a device
        IBinder binder = Robolectric.setupService(XLDownloadService.class)
                .onBind(new Intent(app, XLDownloadService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XLDownloadService.class), binder);
        return app;
    }

    /** Leaves no singleton of this test's application behind (call it after the test). */
    public static void finish() throws Exception {
        settleBackgroundTasks();
        clear("com.sohu.store.cache.CacheManager", "INSTANCE");
        clear("com.sohu.store.util.IconCache", "cacheManager");
        clear("com.sohu.store.ui.util.SettingManager", "sInstance");
        clear("com.sohu.store.download.DownloadManager", "sInstance");
        clear("com.sohu.store.util.RecommendAppInfoList", "mInstance");
        IconCache.release();
        Constants.APP_IS_LAUNCHED = false;
    }

    /**
     * Gives this test's application its own content providers. Robolectric makes a provider on its
     * first use and attaches it to whatever application is current then: a cache worker left from
     * an earlier test that asks between two tests gets one with no context, and this test would
     * keep it.
     */
    public static void freshProviders() {
        Robolectric.setupContentProvider(CacheProvider.class);
        Robolectric.setupContentProvider(DownloadProvider.class);
        Robolectric.setupContentProvider(PackageInfoProvider.class);
        Robolectric.setupContentProvider(DownloadLogProvider.class);
    }

    /**
     * Lets the background tasks still running (icon loads, cache requests) end and hands their
     * results to this test, whose singletons are still there; otherwise they reach the next test
     * while it starts. A result may start another task, so it waits until a round of the main
     * looper leaves none.
     */
    private static void settleBackgroundTasks() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || cacheBusy()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether the cache layer holds requests not answered yet. It drops a request's notes and
     * posts their answers under its own lock, so an answer is queued once this says false.
     */
    private static boolean cacheBusy() throws Exception {
        Object cache = field("com.sohu.store.cache.CacheManager", "INSTANCE").get(null);
        if (cache == null) {
            return false;
        }
        synchronized (cache) {
            return !((Map<?, ?>) field("com.sohu.store.cache.CacheManager", "mCacheNotes").get(cache)).isEmpty();
        }
    }

    private static void clear(String className, String field) throws Exception {
        field(className, field).set(null, null);
    }

    private static Field field(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Runs the main looper, its clock 50 ms ahead each round, until done holds (the cache layer
     * answers from its own threads); fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the screen that the activity asked for, from the intent it started. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts a tab's screen from the intent that its TabSpec holds. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startTab(TabActivity host, String tag) throws Exception {
        Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
