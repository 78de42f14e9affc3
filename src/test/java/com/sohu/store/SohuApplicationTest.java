/*
 * Robolectric tests that a device id set on SohuApplication survives a simulated process restart.
 * It comes back from preferences, and once they are wiped, from a backup file on external storage.
 * restart builds a second application attached to the first one's base context, so both share the
 * same storage. setUp marks external storage as mounted before each test.
 */
package com.sohu.store;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class SohuApplicationTest {

    /**
     * Twenty-eight digits, the form the second test shows a backup file must have.
     */
    private static final String DEV_ID = "1234567890123456789012345678";

    private SohuApplication mApp;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp = (SohuApplication) RuntimeEnvironment.getApplication();
    }

    /** A new application object over the same storage, as after a restart of the process. */
    private SohuApplication restart() throws Exception {
        // attachBaseContext is protected on ContextWrapper, hence the reflection. onCreate is
        // never called on the new object.
        SohuApplication app = new SohuApplication();
        Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext",
                Context.class);
        attach.setAccessible(true);
        attach.invoke(app, mApp.getBaseContext());
        return app;
    }

    private void clearPreferences() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().clear().commit();
    }

    private File backupFile() {
        return new File(Environment.getExternalStorageDirectory(), "system/dev.txt");
    }

    @Test
    public void devIdSurvivesRestartAndComesBackFromTheBackupFile() throws Exception {
        mApp.setDevId(DEV_ID);
        assertEquals(DEV_ID, restart().getDevId());

        // With preferences cleared, the id can come only from the backup file. Reading it also
        // writes it back under dev_id, as the next assert checks.
        clearPreferences();
        assertEquals(DEV_ID, restart().getDevId());
        assertEquals(DEV_ID,
                PreferenceManager.getDefaultSharedPreferences(mApp).getString("dev_id", ""));
    }

    @Test
    public void backupFileThatIsNotTwentyEightDigitsIsRefused() throws Exception {
        backupFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(backupFile());
        out.write("12345abc".getBytes());
        out.close();
        clearPreferences();
        // A malformed backup with empty preferences gives an empty id.
        assertEquals("", restart().getDevId());
    }
}
