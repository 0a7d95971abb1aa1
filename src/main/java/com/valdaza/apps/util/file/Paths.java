/*
 * Resolves well-known storage directories once at class load, from environment variables with
 * fixed fallback paths, and defines the standard folder names under shared storage. getDirectory
 * fills most of the static File fields, and any of them can be null. The secondary storage methods
 * split the SECONDARY_STORAGE variable on colons and keep only existing directories.
 */
package com.valdaza.apps.util.file;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Paths {

    private static final String ENV_EMULATED_STORAGE_SOURCE = "EMULATED_STORAGE_SOURCE";
    private static final String ENV_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    private static final String ENV_MEDIA_STORAGE = "MEDIA_STORAGE";
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";

    /**
     * Holds the primary shared storage directory from Environment; FileUtil treats paths under it
     * as needing mounted media.
     */
    public static final File INTERNAL_STORAGE = Environment.getExternalStorageDirectory();
    public static final File MEDIA_STORAGE = getDirectory(ENV_MEDIA_STORAGE, "/data/media");
    public static final File EMULATED_STORAGE = getDirectory(ENV_EMULATED_STORAGE_SOURCE,
            "/mnt/shell/emulated");
    public static final File LEGACY_EXTERNAL_STORAGE = getDirectory(ENV_EXTERNAL_STORAGE,
            "/storage/sdcard0", "/storage/emulated/legacy");
    public static final File ANDROID_ROOT = getDirectory("ANDROID_ROOT", "/system");
    public static final File DATA_DIRECTORY = getDirectory("ANDROID_DATA", "/data");

    public static final String EXTERNAL_STORAGE_PATH = INTERNAL_STORAGE.getAbsolutePath();

    public static String DIRECTORY_MUSIC = "Music";
    public static String DIRECTORY_PODCASTS = "Podcasts";
    public static String DIRECTORY_RINGTONES = "Ringtones";
    public static String DIRECTORY_ALARMS = "Alarms";
    public static String DIRECTORY_NOTIFICATIONS = "Notifications";
    public static String DIRECTORY_PICTURES = "Pictures";
    public static String DIRECTORY_MOVIES = "Movies";
    public static String DIRECTORY_DOWNLOADS = "Download";
    public static String DIRECTORY_DCIM = "DCIM";
    /**
     * Built from DIRECTORY_PICTURES once at class load, so reassigning DIRECTORY_PICTURES later
     * leaves this as "Pictures/Screenshots" on a "/" separator.
     */
    public static String DIRECTORY_SCREENSHOTS = DIRECTORY_PICTURES + File.separator +
            "Screenshots";
    public static String DIRECTORY_DOCUMENTS = "Documents";

    /**
     * A non-empty variable is returned as a File without checking that it exists. Otherwise the
     * first fallback that exists as a directory wins, for example /system when ANDROID_ROOT is
     * unset. When none exists and the variable is unset, null is returned.
     */
    public static File getDirectory(String variableName, String... secondaryOptions) {
        String dirName = System.getenv(variableName);
        if (TextUtils.isEmpty(dirName) && secondaryOptions != null) {
            for (String option : secondaryOptions) {
                File d = new File(option);
                if (d.exists() && d.isDirectory()) {
                    return d;
                }
            }
        }
        return dirName == null ? null : new File(dirName);
    }

    /**
     * Prefers the EXTERNAL_STORAGE variable when it is non-empty and otherwise asks Environment.
     */
    public static final String getEmulatedStorageDirectory() {
        String primaryStorage = System.getenv(ENV_EXTERNAL_STORAGE);
        if (!TextUtils.isEmpty(primaryStorage)) {
            return primaryStorage;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Creates the app's cache folder on shared storage when missing; null from the Context, when
     * shared storage is unavailable, is passed through.
     */
    public static final File getExternalCacheDir(Context context) {
        File cacheRoot = context.getExternalCacheDir();
        if (cacheRoot != null && !cacheRoot.isDirectory()) {
            cacheRoot.mkdirs();
        }
        return cacheRoot;
    }

    public static File getInternalStorageSubDirectory(String subDir) {
        // Only builds the path; the folder is neither checked nor created.
        return new File(INTERNAL_STORAGE, subDir);
    }

    /**
     * Gets the existing directories listed in the SECONDARY_STORAGE environment variable.
     *
     * @return the secondary storage directories, or null if there are none
     */
    public static final File[] getSecondaryStorageDirectories() {
        final String pathVar = System.getenv(ENV_SECONDARY_STORAGE);
        if (TextUtils.isEmpty(pathVar)) {
            return null;
        }
        List<File> result = new ArrayList<>();
        // Order is kept and entries that are not directories are dropped:
        // "/storage/sdcard1:/storage/usbdisk" with only sdcard1 present yields just sdcard1.
        for (String split : pathVar.split(":")) {
            File dir = new File(split);
            if (dir.isDirectory()) {
                result.add(dir);
            }
        }
        return result.isEmpty() ? null : result.toArray(new File[0]);
    }

    public static final File getSecondaryStorageDirectory() {
        File[] result = getSecondaryStorageDirectories();
        // Takes the first existing entry in the variable's order.
        return result != null ? result[0] : null;
    }
}
