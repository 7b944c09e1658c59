/*
 * Defines the app's folder layout as relative paths under one root folder and returns Files inside
 * it. Most getters resolve a relative path through FileUtils.getDir, while createRootFile and
 * createImagePath build paths on the external storage root directly. ClearCache empties each of
 * these folders, clears the app's internal and external cache folders and resets two stored
 * preference values. It reports true only if every step finished without an exception.
 */
package com.taltevo.android.manager;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.taltevo.android.browser.BrowserPerferences;
import com.taltevo.android.developer.ELog;
import com.taltevo.android.preferences.LocalPreferences;
import com.taltevo.android.tools.FileUtils;

import java.io.File;

public class   FileManager {
	private static final String TAG = FileManager.class.getSimpleName();

    /**
     * Every other path constant appends to this root. Unlike the others, PATH_FILES has no
     * trailing slash, and FileDownloadManager also uses it as a public download folder.
     */
    public static final String PATH_ROOT = "taltevo/Android_YunGu/";
    private static final String PATH_LOG = PATH_ROOT + "log/";
    private static final String PATH_AVATAR = PATH_ROOT + "avatar/";
    private static final String PATH_VOICE_FILE = PATH_ROOT + "voice/";
    public static final String PATH_CRASH_FILE = PATH_ROOT + "crash/";
    private static final String PATH_TEMP_FILE = PATH_ROOT + "temp/";
    private static final String PATH_CACHE_PICTURE = PATH_ROOT + "cache_pictures/";
    private static final String PATH_DEVELOPER_FILE = PATH_ROOT + "developer/";
    private static final String PATH_WEB_FILE = PATH_ROOT + "web/";
    private static final String PATH_RESOURCES = PATH_ROOT + "resources/";
    public static final String PATH_FILES = PATH_ROOT + "files";
    
    /**
     * 调用时候，初始化
     */
    public static void createRootFile() {
        // Folders are created only while external storage is mounted. Otherwise nothing is made
        // and nothing is reported.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcardPath = Environment.getExternalStorageDirectory();
            FileUtils.mkdirs(sdcardPath, PATH_ROOT);
            FileUtils.mkdirs(sdcardPath, PATH_FILES);
        }
    }


    /**
	 * 保存用户的头像路径
	 * @param name
	 * @return
	 */
	public static File getAvatarFile(Context mContext ,String name) {
		return new File(FileUtils.getDir(mContext,PATH_AVATAR), name);
	}

	public static File getCachePicFile(Context mContext, String dirName) {
	    // The file name is the decimal hash code of the given string, e.g. "abc" gives "96354".
	    // Equal strings map to the same cached file, and the name can start with a minus sign.
	    String name = String.valueOf(dirName.hashCode());
		return new File(FileUtils.getDir(mContext,PATH_CACHE_PICTURE), name);
	}
	/**
	 * 临时文件路径
	 * @param mContext
	 * @param name
	 * @return
	 */
	public static File getTempFile(Context mContext,String name){
		return new File(getTempFileDir(mContext),name);
	}

    public static File getTempFileDir(Context mContext) {
        return FileUtils.getDir(mContext, PATH_TEMP_FILE);
    }

    public static File getCrashFileDir(Context mContext) {
        return FileUtils.getDir(mContext, PATH_CRASH_FILE);
    }

	public static File getVoiceFileDir(Context mContext) {
	    return FileUtils.getDir(mContext, PATH_VOICE_FILE);
	}

    public static File getFilesDir(Context mContext) {
        return FileUtils.getDir(mContext, PATH_FILES);
    }

    public static File getDeveloperFileDir(Context context){
        return FileUtils.getDir(context, PATH_DEVELOPER_FILE);
    }
    
    public static File getWebFileDir(Context context) {
    	return FileUtils.getDir(context, PATH_WEB_FILE);
    }

	public static File getResourceFile(Context context, String name){
		return new File(getResourceFileDir(context), name);
	}

	public static File getResourceFileDir(Context context){
		return FileUtils.getDir(context, PATH_RESOURCES);
	}

	/**
	 * app运行过程中出错日志
	 * @param mContext
	 */
	public static String getLogFolder(Context mContext){
		return FileUtils.getDir(mContext, PATH_LOG).getAbsolutePath();
	}

	private static void clearAppCache(Context context) {
		// Each call passes the current time, so any entry last modified before that moment is
		// deleted. In effect this empties the folder.
		clearCacheFolder(context.getFilesDir(),System.currentTimeMillis());
		clearCacheFolder(context.getCacheDir(),System.currentTimeMillis());
		// getExternalCacheDir is only read on Froyo or later. clearCacheFolder also skips a null
		// directory.
		if (isMethodsCompat(android.os.Build.VERSION_CODES.FROYO)) {
			clearCacheFolder(context.getExternalCacheDir(), System.currentTimeMillis());
		}
	}

	/**
	 * Recurses depth-first, clearing a child directory's contents before trying to delete the
	 * directory itself, because File.delete removes only empty directories. Returns the number of
	 * deleted entries. An exception stops the walk, and the count reached so far is returned.
	 */
	private static int clearCacheFolder(File dir, long curTime) {
		int deletedFiles = 0;
		if (dir!= null && dir.isDirectory()) {
			try {
				for (File child:dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, curTime);
					}
					if (child.lastModified() < curTime) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}

	/**
	 *  判断当前版本是否兼容目标版本的方法
	 * @param versionCode
	 * @return
	 */
	private static boolean isMethodsCompat(int versionCode) {
		int currentVersion = android.os.Build.VERSION.SDK_INT;
		return currentVersion >= versionCode;
	}
    public static String createImagePath(Context mContext){
        // Builds the path directly on the external storage root, e.g.
        // ".../taltevo/Android_YunGu/cache_pictures/picture_<millis>.jpg". Only the parent
        // directory is created, not the file.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + PATH_CACHE_PICTURE + "picture_" +System.currentTimeMillis() + ".jpg";
        File file = new File(path);
        if (!file.exists()) {//创建图片路径
            File vDirPath = file.getParentFile();
            vDirPath.mkdirs();
        }
        ELog.i(TAG, "createImagePath() -- picture path = "+path);
        return path;
    }
    
	public static boolean ClearCache(Context context){
		boolean flag = false;
		try {
			// clearChildFile receives the relative path constants, not resolved Files. The calls
			// run in order, and the first one that throws skips the rest and leaves the result
			// false.
			FileUtils.clearChildFile(PATH_AVATAR);
			FileUtils.clearChildFile(PATH_TEMP_FILE);
			FileUtils.clearChildFile(PATH_CACHE_PICTURE);
			FileUtils.clearChildFile(PATH_CRASH_FILE);
			FileUtils.clearChildFile(PATH_VOICE_FILE);
			FileUtils.clearChildFile(PATH_DEVELOPER_FILE);
			FileUtils.clearChildFile(PATH_RESOURCES);
            FileUtils.clearChildFile(PATH_FILES);
            // Besides the files, the stored JS cache version and the browser disclaimer preference
            // are reset.
            SharedPreferenceManager.saveJsCacheVersion(context, "");
            clearAppCache(context);
            // Runs on the external cache folder after clearAppCache has already deleted its
            // entries by age.
            FileUtils.delFiles(context.getExternalCacheDir());
            LocalPreferences.saveString(context, BrowserPerferences.KEY_DISCLAIMER_ACCEPTED, "");

            flag = true;
		} catch (Exception e) {
		}
		return flag;
	}

}
