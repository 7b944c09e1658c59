/*
 * Robolectric tests for FileManager on a shadowed external storage that setUp marks as mounted
 * before each test. The first test checks that the folder getters resolve to, and create, named
 * folders under PATH_ROOT on external storage, and that the temp folder moves to the app's
 * internal files directory once storage is removed. The second test fills several folders and two
 * preference keys, runs ClearCache, and checks what it deletes, what it keeps and what it blanks.
 */
package com.taltevo.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.taltevo.android.browser.BrowserPerferences;
import com.taltevo.android.preferences.LocalPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    private Application context;
    private File root;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The state must be set before root is built, because the tests expect external-storage
        // paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = new File(Environment.getExternalStorageDirectory(), FileManager.PATH_ROOT);
    }

    /** A file in the folder, dated before now so that the app's cache clearing counts it as old. */
    private static File oldFile(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        file.setLastModified(System.currentTimeMillis() - 60000);
        return file;
    }

    @Test
    public void foldersAreMadeUnderTheRootOnExternalStorage() {
        FileManager.createRootFile();
        assertTrue(root.isDirectory());
        assertTrue(new File(Environment.getExternalStorageDirectory(), FileManager.PATH_FILES).isDirectory());

        // Each directory comes either from a folder getter or from the parent of a file getter's
        // result, so its order must match names below one for one.
        File[] dirs = {
                FileManager.getAvatarFile(context, "me.png").getParentFile(),
                FileManager.getCachePicFile(context, "abc").getParentFile(),
                FileManager.getTempFile(context, "t").getParentFile(),
                FileManager.getCrashFileDir(context), FileManager.getVoiceFileDir(context),
                FileManager.getFilesDir(context), FileManager.getDeveloperFileDir(context),
                FileManager.getWebFileDir(context), FileManager.getResourceFile(context, "r").getParentFile(),
                new File(FileManager.getLogFolder(context))};
        String[] names = {"avatar", "cache_pictures", "temp", "crash", "voice", "files", "developer", "web",
                "resources", "log"};
        for (int i = 0; i < dirs.length; i++) {
            // Each folder must equal root plus its name, for example getTempFile(context, "t") has
            // parent root/temp. The isDirectory check shows that calling the getter also creates
            // the folder.
            assertEquals(new File(root, names[i]), dirs[i]);
            assertTrue(dirs[i].isDirectory());
        }
        // The cache picture file is not named after its key "abc" but gets a name derived from it.
        assertEquals("96354", FileManager.getCachePicFile(context, "abc").getName());

        String imagePath = FileManager.createImagePath(context);
        // The pattern joins PATH_ROOT directly to "cache_pictures", so it only matches if
        // PATH_ROOT ends with a separator.
        assertTrue(imagePath, imagePath.matches(".*/" + FileManager.PATH_ROOT + "cache_pictures/picture_\\d+\\.jpg"));
        assertTrue(new File(imagePath).getParentFile().isDirectory());

        // Once external storage reads as removed, the temp folder must come from
        // context.getFilesDir() instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(new File(context.getFilesDir(), FileManager.PATH_ROOT + "temp"), FileManager.getTempFileDir(context));
    }

    @Test
    public void clearCacheEmptiesTheCacheFoldersAndSettings() throws IOException {
        // Files are placed under root folders, a nested subfolder, and both app cache directories,
        // so one call can be checked against every location.
        File avatar = oldFile(new File(root, "avatar"), "me.png");
        File nested = oldFile(new File(root, "files/docs"), "report.pdf");
        File cached = oldFile(context.getCacheDir(), "c");
        File externalCached = oldFile(context.getExternalCacheDir(), "e");
        File web = oldFile(new File(root, "web"), "page.html");
        SharedPreferenceManager.saveJsCacheVersion(context, "12");
        LocalPreferences.saveString(context, BrowserPerferences.KEY_DISCLAIMER_ACCEPTED, "true");

        assertTrue(FileManager.ClearCache(context));

        assertFalse(avatar.exists());
        assertFalse(nested.exists());
        // The nested file goes, but the files folder itself must remain.
        assertTrue(new File(root, "files").isDirectory());
        assertFalse(cached.exists());
        assertFalse(externalCached.exists());
        // The web folder is not among those ClearCache empties.
        assertTrue(web.exists());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With a null default, getString would return null for a removed key, so "" shows the
        // values are overwritten with an empty string, not removed.
        assertEquals("", preferences.getString(SharedPreferenceManager.KEY_JS_CACHE_VERSION, null));
        assertEquals("", preferences.getString(BrowserPerferences.KEY_DISCLAIMER_ACCEPTED, null));
    }
}
