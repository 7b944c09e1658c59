/*
 * Queues file downloads with the system DownloadManager and reports their outcome through toasts.
 * Each download call takes a file name from the URL, picks a public destination folder by
 * extension and records the returned download id in a shared list. A receiver registered in the
 * constructor for download-complete broadcasts walks that list, queries each id's status, shows
 * the result and drops ids that reached a final state. The owner must call onDestroy to unregister
 * that receiver. Static helpers check whether the system downloads provider is installed and
 * enabled, and classify names as photo or video by their ending.
 */
package com.taltevo.android.manager;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.taltevo.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class FileDownloadManager {
    private Context context;
    private DownloadManager downloadManager;
    /**
     * Holds the ids returned by enqueue that have not yet been seen as successful or failed. The
     * receiver removes an id once checkStatus reports a final state for it.
     */
    private List<Long> downloadIds = new ArrayList<Long>();

    public FileDownloadManager(Context context) {
        this.context = context;
        // The receiver stays registered until onDestroy, which must be called to release it.
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public void download(String url) {
        Uri uri = Uri.parse(url);
        // The last path segment becomes the file name, e.g. a path of /a/clip.mp4 gives clip.mp4.
        // A URL with no path segments falls back to the current time in milliseconds. That name
        // has no extension, so the file goes to the files folder.
        List<String> paths = uri.getPathSegments();
        String name;
        if (!CollectionUtils.isEmpty(paths)) {
            name = paths.get(paths.size() - 1);
        } else {
            name = System.currentTimeMillis() + "";
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setTitle(context.getString(R.string.flavor_vi));
        request.setDescription("正在下载" + name);

        request.setVisibleInDownloadsUi(true);
        request.allowScanningByMediaScanner();
        // A destination is set only while external storage is mounted; otherwise DownloadManager
        // uses its default location. Photos and videos go to DCIM, and everything else goes to
        // PATH_FILES under the public storage root.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (FileDownloadManager.isPhotoFile(name) || FileDownloadManager.isVideoFile(name)) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, name);
            } else {
                request.setDestinationInExternalPublicDir(FileManager.PATH_FILES, name);
            }
        }
        // The manager is kept in a field because checkStatus queries it later. It is only set
        // here, so status checks depend on download having run first.
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadIds.add(downloadManager.enqueue(request));
        ToastManager.show(context, "开始下载");
    }

    /**
     * Returns the id once the download has succeeded or failed, so the receiver can drop it.
     * Returns null while the download is pending, running or paused, or when the query finds no
     * row.
     */
    private Long checkStatus(long id) {
        //查询下载状态
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    String downloadFilePath = null;
                    //下载完成
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                        String downloadFileLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if(downloadFileLocalUri != null){
                            File file = new File(Uri.parse(downloadFileLocalUri).getPath());
                            downloadFilePath = file.getAbsolutePath();
                        }
                    }else{
                        downloadFilePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    c.close();
                    downloadComplete(downloadFilePath);
                    return id;
                // A failed download only shows a toast, but its id is still returned so it leaves
                // the list.
                case DownloadManager.STATUS_FAILED:
                    c.close();
                    ToastManager.show(context, "下载失败");
                    return id;
            }
        }
        c.close();
        return null;
    }

    private void downloadComplete(String path) {
        if (!TextUtils.isEmpty(path)) {

            // For videos, the toast names the folder the file was saved in: everything before the
            // last separator, e.g. /storage/x/DCIM/clip.mp4 gives /storage/x/DCIM. With no
            // separator, lastIndexOf returns -1 and substring throws. The plain completion toast
            // is then shown instead.
            if (isVideoFile(path)) {
                try {
                    String parentPath = path.substring(0, path.lastIndexOf(File.separator));
                    ToastManager.showToastLong(context, "视频下载完成，已保存至" + parentPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.show(context, "下载完成");
                }
            } else {
                ToastManager.show(context, "下载完成");
            }

            // The media scanner broadcast is sent for every non-empty path, not only for photos
            // and videos.
            Uri localUri = Uri.parse("file://" + path);
            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            //调用系统图库扫描
            localIntent.setData(localUri);
            context.sendBroadcast(localIntent);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finished ids are collected first and removed after the loop. Removing them from
            // downloadIds while iterating would throw ConcurrentModificationException. Each
            // broadcast checks every tracked id, not only the one the broadcast is about.
            List<Long> delIds = new ArrayList<Long>();
            //检测下载状态
            for (Long id : downloadIds) {
                if (id != null) {
                    Long delId = checkStatus(id);
                    if (delId != null) {
                        delIds.add(delId);
                    }
                }
            }
            //下载完成则移除下载任务
            downloadIds.removeAll(delIds);
        }
    };

    public void onDestroy() {
        context.unregisterReceiver(receiver);
    }


    /**
     * 判断系统下载服务是否可用
     */
    public static boolean isDownloadManagerAvailable(final Context context) {
        // Returns false and shows a dialog when the downloads provider is in any of the three
        // disabled states; any other state returns true. The dialog's confirm button opens that
        // package's details screen. If that screen cannot be started, it opens the general app
        // list instead.
        boolean flag = true;
        int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("温馨提示")
                    .setMessage("系统下载管理器被禁止，需手动打开")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            try {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:com.android.providers.downloads"));
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                context.startActivity(intent);
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            flag = false;
        }
        return flag;
    }

    /**
     * 判断系统是否有DownloadManager
     */
    public static boolean hasDownloadManager(Context context) {
        // Returns true only on Gingerbread or later with the downloads provider package installed.
        // A missing package is caught and reported as false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            PackageInfo packageInfo;
            try {
                PackageManager packageManager = context.getPackageManager();
                packageInfo = packageManager.getPackageInfo("com.android.providers.downloads", 0);
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo = null;
                e.printStackTrace();
            }
            if (packageInfo == null) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据文件扩展名 判断是否是视频文件
     */
    public static boolean isVideoFile(String name) {
        // Matches only the lowercased ending, without checking for a dot, so a name such as
        // clipmp4 also counts as a video.
        name = name.toLowerCase();
        if (name.endsWith("mp4") || name.endsWith("mpeg4") || name.endsWith("3gp")) {
            return true;
        }
        return false;
    }

    /**
     * 根据文件扩展名 判断是否是图片文件
     */
    public static boolean isPhotoFile(String name) {
        // As with isVideoFile, only the lowercased ending is checked. download uses this result to
        // send images to DCIM.
        name = name.toLowerCase();
        if (name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png") || name.endsWith("gif")) {
            return true;
        }
        return false;
    }

}
