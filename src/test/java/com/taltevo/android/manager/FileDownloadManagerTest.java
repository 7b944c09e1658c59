/*
 * Tests FileDownloadManager on a ConversationActivity, with external storage mounted and legacy
 * storage on. One test checks where downloads are enqueued and what title and description they
 * carry. Another checks that the completion broadcast announces each download once, with a toast
 * and a media scan. The last checks how the system downloads app is detected, and the dialog shown
 * when it is disabled.
 */
package com.taltevo.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.taltevo.android.R;
import com.taltevo.android.message.conversation.ui.ConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The shadow below replaces Robolectric's handling of setDestinationInExternalPublicDir for every
 * test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileDownloadManagerTest.FrameworkPublicDirRequest.class)
public class FileDownloadManagerTest {

    /**
     * Robolectric's request refuses a folder that is not a standard one whatever the app targets;
     * this hands the call to Android's own code, which allows it to an app on legacy storage.
     */
    @Implements(DownloadManager.Request.class)
    public static class FrameworkPublicDirRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The real Request this shadow stands over, which the reflector calls into.
         */
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The @Direct reflector runs the framework's own method on the real request, skipping
            // the shadow, so the folder checks follow the legacy-storage setting from setUp.
            return reflector(RequestReflector.class, request).setDestinationInExternalPublicDir(dirType, subPath);
        }

        @ForType(DownloadManager.Request.class)
        interface RequestReflector {
            @Direct
            DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath);
        }
    }

    /**
     * Package whose presence and enabled state decide whether the system downloader counts as
     * available.
     */
    private static final String DOWNLOADS_PACKAGE = "com.android.providers.downloads";

    private Activity activity;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() {
        // Mounted, legacy external storage, so public folders outside the standard list are
        // allowed as destinations.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // setup takes the activity to resumed, so the dialogs and broadcasts under test can run on
        // it.
        activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE));
    }

    private ShadowDownloadManager.ShadowRequest request(int index) {
        // Index follows the order of the download calls.
        return shadowOf(downloads.getRequest(index));
    }

    private void completeBroadcast() {
        // An ACTION_DOWNLOAD_COMPLETE with no id, so the manager has to check the status of every
        // request it holds. Idling then runs the toasts it posts.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Uri> scannedFiles() {
        // The media-scan broadcasts sent so far, as their file URIs.
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()))
                .map(Intent::getData).collect(Collectors.toList());
    }

    @Test
    public void downloadEnqueuesMediaToDcimAndOtherFilesToPathFiles() {
        FileDownloadManager manager = new FileDownloadManager(activity);
        manager.download("http://localhost/media/clip.mp4");
        manager.download("http://localhost/docs/report.pdf");
        // Idles so the posted start toasts are shown before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, downloads.getRequestCount());
        // The title comes from R.string.flavor_vi; the description is a fixed prefix plus the file
        // name taken from the URL.
        assertEquals(activity.getString(R.string.flavor_vi), request(0).getTitle().toString());
        assertEquals("正在下载clip.mp4", request(0).getDescription().toString());
        // A .mp4 file goes to DCIM. The .pdf goes under FileManager.PATH_FILES, each keeping its
        // URL file name.
        assertTrue(request(0).getDestination().getPath().endsWith(Environment.DIRECTORY_DCIM + "/clip.mp4"));
        assertEquals("正在下载report.pdf", request(1).getDescription().toString());
        assertTrue(request(1).getDestination().getPath().endsWith(FileManager.PATH_FILES + "/report.pdf"));
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFinishedDownloadIsAnnouncedOnceWhileAnotherStillRuns() {
        FileDownloadManager manager = new FileDownloadManager(activity);
        manager.download("http://localhost/media/clip.mp4");
        manager.download("http://localhost/docs/report.pdf");
        // One download succeeds while the other is still running, so only the first is announced.
        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request(1).setStatus(DownloadManager.STATUS_RUNNING);
        completeBroadcast();

        String clipPath = request(0).getDestination().getPath();
        String clipFolder = new File(clipPath).getParent();
        // The success toast names the folder holding the file, the parent of its destination path.
        assertEquals("视频下载完成，已保存至" + clipFolder, ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(Uri.parse("file://" + clipPath)), scannedFiles());

        request(1).setStatus(DownloadManager.STATUS_FAILED);
        completeBroadcast();
        // On the second broadcast the failed download gets the failure toast.
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // The count of 4 fixes how many toasts the two downloads and two broadcasts produced
        // together, so repeating the finished clip or announcing the running one would change it.
        assertEquals(4, ShadowToast.shownToastCount());
        // Still one scan: the clip finished earlier is not scanned again.
        assertEquals(1, scannedFiles().size());
    }

    @Test
    public void theSystemDownloadsAppMustBeInstalledAndEnabled() {
        PackageManager packageManager = activity.getPackageManager();
        // With the package absent, hasDownloadManager is false; installing it makes it true.
        assertFalse(FileDownloadManager.hasDownloadManager(activity));
        PackageInfo info = new PackageInfo();
        info.packageName = DOWNLOADS_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = DOWNLOADS_PACKAGE;
        shadowOf(packageManager).installPackage(info);
        assertTrue(FileDownloadManager.hasDownloadManager(activity));

        packageManager.setApplicationEnabledSetting(DOWNLOADS_PACKAGE, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // Installed and enabled: available, and no dialog is shown.
        assertTrue(FileDownloadManager.isDownloadManagerAvailable(activity));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        packageManager.setApplicationEnabledSetting(DOWNLOADS_PACKAGE, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        // Disabled by the user: not available, and a dialog is shown.
        assertFalse(FileDownloadManager.isDownloadManagerAvailable(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Its positive button opens the system's app details screen for the downloads package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + DOWNLOADS_PACKAGE, settings.getDataString());
    }
}
