/*
 * Helpers that create and empty folders. They prefer external storage when it is mounted, and
 * getDir falls back to the app's internal files folder.
 */
package com.taltevo.android.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or missing storage does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the folder path under parent, with its missing parents.
     */
    public static File mkdirs(File parent, String path) {
        File dir = new File(parent, path);
        // The result of mkdirs is ignored, so the returned File may not exist if creation failed.
        dir.mkdirs();
        return dir;
    }

    /**
     * The folder path under external storage when it is mounted, else under the app's files
     * folder; created when missing.
     */
    public static File getDir(Context context, String path) {
        // Example: with storage mounted, getDir(ctx, "a/b") is <external>/a/b; otherwise it is
        // <filesDir>/a/b.
        File root = isExternalStorageMounted() ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        return mkdirs(root, path);
    }

    /**
     * Empties the folder path under external storage, when it is mounted.
     */
    public static void clearChildFile(String path) {
        // When storage is not mounted nothing is deleted, and the internal fallback of getDir is
        // not touched.
        if (isExternalStorageMounted()) {
            delFiles(new File(Environment.getExternalStorageDirectory(), path));
        }
    }

    /**
     * Deletes everything inside dir, and leaves dir itself.
     */
    public static void delFiles(File dir) {
        // A null dir, a plain file or an unreadable folder lists as null, and nothing happens.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Children go first because File.delete refuses a folder that still has entries.
                delFiles(child);
            }
            child.delete();
        }
    }
}
