package com.valdaza.apps.root;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.valdaza.apps.root.shell.Shell.CommandResult;
import com.valdaza.apps.util.file.Paths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads mount entries from /proc/mounts and remounts partitions read-only or read-write. The
 * remount commands run as root through Root.
 */
public class Remounter {

    private static final String TAG = "Remounter";
    /** Mount the filesystem read-only */
    public static final String READ_ONLY = "ro";
    /** Mount the filesystem read-write */
    public static final String READ_WRITE = "rw";
    /** Contains file system mount information */
    public static final String PROC_MOUNTS = "/proc/mounts";

    /**
     * Model class for a mount entry
     */
    public static class Mount {
        /** Mount device. An example: /dev/block/mtdblock3 */
        public String device;
        /** Path to mounted location. An example: /system */
        public String mountPoint;
        /** Mounted file system type. An example: yaffs2 */
        public String fileSystemType;
        /**
         * The mounted file system's options. An example: rw,relatime,nodiratime
         */
        public String mountOption;
        public Mount(String device, String mountPoint, String fileSystemType, String mountOption) {
            this.device = device;
            this.mountPoint = mountPoint;
            this.fileSystemType = fileSystemType;
            this.mountOption = mountOption;
        }
        /**
         * Expects at least four fields, in /proc/mounts order: device, mount point, type, options.
         * Callers here only pass lines that split into exactly six fields.
         */
        public Mount(String[] fsEntry) {
            this.device = fsEntry[0];
            this.mountPoint = fsEntry[1];
            this.fileSystemType = fsEntry[2];
            this.mountOption = fsEntry[3];
        }

        /**
         * Returns the first comma-separated option. For example, "rw,relatime,nodiratime" gives
         * "rw". A null option string gives "".
         */
        public String getCurrentMount() {
            if (mountOption != null) {
                return mountOption.split(",")[0];
            }
            return "";
        }
    }

    /**
     * Gets a list of {@link Mount} objects representing lines in the /proc/mounts file
     * 
     * @return A list of mounts
     */
    public static List<Mount> getMounts() {
        // The same list collects entries from the shell fallback. It is returned empty, never
        // null, when both reads yield nothing.
        List<Mount> mounts = new ArrayList<Mount>();

        // First, if not root then try to read
        if (new File(PROC_MOUNTS).canRead()) {
            try {
                BufferedReader mountsReader = new BufferedReader(new FileReader(PROC_MOUNTS));
                String fsLine;
                try {
                    while ((fsLine = mountsReader.readLine()) != null) {
                        // Splits on runs of whitespace. Any line that does not give exactly six
                        // fields is skipped.
                        String[] fsEntry = fsLine.split("\\s+");
                        if (fsEntry.length == 6) { // standard line entry
                            mounts.add(new Mount(fsEntry));
                        }
                    }
                }
                finally {
                    mountsReader.close();
                }
                // A readable file that yields no six-field lines still falls through to the shell
                // read.
                if (!mounts.isEmpty()) {
                    return mounts;
                }
            }
            catch (IOException e) {
                Log.e(TAG, "Failed reading /proc/mounts", e);
                // Drops entries read before the failure, so the shell read below does not add them
                // a second time.
                mounts.clear();
            }
        }

        // Otherwise, try reading it through a shell
        CommandResult result = Root.execute("cat \"" + PROC_MOUNTS + "\"");
        if (result.success() && !TextUtils.isEmpty(result.stdout)) {
            String[] lines = result.stdout.split("\n");
            for (String line : lines) {
                String[] entry = line.split("\\s+");
                if (entry.length == 6) { // standard line entry
                    mounts.add(new Mount(entry));
                }
            }
        }
        return mounts;
    }

    /**
     * Retrieves the current mount information for the partition containing the given path
     * 
     * @param path The path to find a mount
     * @return The current mount for given path. "" if cannot be determined
     */
    public static String getCurrentMount(String path) {
        // Tries an exact mount point match first. Only if that fails does it walk up from the
        // resolved path.
        Mount mount = getMount(path);
        if (mount == null) {
            // Perhaps it was a symbolic link
            mount = getMountFromPath(path);
        }
        if (mount != null) {
            return mount.getCurrentMount();
        }
        // Return empty string so methods expecting a String dont receive null
        return "";
    }

    /**
     * Retrieves the current mount option of the given mount
     * 
     * @param mount The mount entry, may be null
     * @return The current mount, or "" if the mount is null
     */
    public static String getCurrentMount(Mount mount) {
        if (mount != null) {
            return mount.getCurrentMount();
        }
        return "";
    }

    /**
     * Retrieves the mount object for the partition containing the given path
     * <p>
     * Note: This only returns the exact matching entry in /proc/mounts. If your path is a child of a
     * parent entry e.g. /system/lib, you will get a null result. Use {@link #getMountFromPath(String)} instead
     * </p>
     * 
     * @param path The path to find a mount
     * @return The Mount entry for given path, or null
     */
    public static Mount getMount(String path) {
        String fsLine;
        try {
            // Reads the file directly with no shell fallback, so an unreadable file gives null.
            // The first line whose mount point matches is returned.
            BufferedReader mountsReader = new BufferedReader(new FileReader(PROC_MOUNTS), 256);
            try {
                while ((fsLine = mountsReader.readLine()) != null) {
                    String[] fsEntry = fsLine.split("\\s+");
                    if (fsEntry.length == 6) {
                        // Compares against the path exactly as given, without resolving it. So
                        // "/system/" does not match "/system".
                        if (fsEntry[1].equals(path)) { // The first is device, second is mount point
                            mountsReader.close();
                            return new Mount(fsEntry);
                        }
                    }
                }
            }
            finally {
                mountsReader.close();
            }
        }
        catch (FileNotFoundException fnfe) {
            Log.d(TAG, PROC_MOUNTS + " does not exist");
        }
        catch (IOException ioe) {
            Log.d(TAG, "Error reading " + PROC_MOUNTS);
        }
        return null;
    }

    public static Mount getMountFromFile(File file) {
        return getMountFromPath(file.getAbsolutePath());
    }

    /**
     * Resolves symbolic links and relative parts first. If that throws, the path is used as given.
     * Among entries on the same mount point, the earliest in the list wins.
     */
    public static Mount getMountFromPath(String path) {
        try {
            // In case if was a symbolic link
            path = new File(path).getCanonicalPath();
        }
        catch (IOException e) {}
        List<Mount> mounts = getMounts();
        // Walk up the parent directories until a mount point matches
        while (path != null && mounts != null) {
            for (Mount mount : mounts) {
                if (mount.mountPoint.equals(path)) {
                    return mount;
                }
            }
            // "/" has no parent, so without this stop the loop would keep setting the path back to
            // "/" and never end.
            if (path.equals("/")) {
                break;
            }
            // For example, /system/lib/libc.so is tried as /system/lib/libc.so, then /system/lib,
            // then /system.
            path = new File(path).getParent();
            // A relative path with no parent, such as "foo", continues at "/".
            if (path == null) {
                path = "/";
            }
        }
        return null;
    }

    /**
     * Generates the command for remounting the given mount with the given
     * option (eg "mount -o remount,rw /dev/block/mtdblock3 /system")
     * 
     * @param mount The mount to generate remount string for
     * @param option The permissions string to use for mounting ro or rw
     * @return The command to mount the file
     */
    public static String getMountCommand(Mount mount, String option) {
        // For example, device /dev/block/mtdblock3, mount point /system and option "rw" give
        // "mount -o remount,rw /dev/block/mtdblock3 /system". The values are inserted unquoted.
        return String.format("mount -o remount,%s %s %s", option, mount.device, mount.mountPoint);
    }

    /**
     * Generates the command for remounting the partition containing the given
     * path with the given option (eg "mount -o remount,rw /dev/block/mtdblock3 /system")
     * 
     * @param path Path to file to mount
     * @param option The permissions string to use for mounting ro or rw
     * @return The command to mount the file
     */
    public static String getMountCommand(String path, String option) {
        return getMountCommand(getMountFromPath(path), option);
    }

    /**
     * Determines whether the given file is currently mounted as read-only
     * 
     * @param mount
     * @return true if given mount is read-only
     */
    public static boolean isMountedRo(Mount mount) {
        // A null mount gives "", so both this check and isMountedRw are false. Both are also false
        // when the first option is neither "ro" nor "rw".
        return getCurrentMount(mount).equals(READ_ONLY);
    }

    /**
     * Determines whether the given file is currently mounted as read-write
     * 
     * @param mount
     * @return true if the given mount is read-write
     */
    public static boolean isMountedRw(Mount mount) {
        return getCurrentMount(mount).equals(READ_WRITE);
    }

    /**
     * Determines whether a path is currently mounted as read-only
     * <p>
     * Only an exact mount point in /proc/mounts is matched.
     * </p>
     * 
     * @param path Path to the mount point to check
     * @return true if the mount point is currently read-only
     */
    public static boolean isMountedRo(String path) {
        return isMountedRo(getMount(path));
    }

    /**
     * Determines whether a path is currently mounted as read-write
     * <p>
     * Only an exact mount point in /proc/mounts is matched.
     * </p>
     * 
     * @param path Path to the mount point to check
     * @return true if the mount point is currently read-write
     */
    public static boolean isMountedRw(String path) {
        return isMountedRw(getMount(path));
    }

    /**
     * Remounts the given mount in the given mode
     * <p>
     * This method only remounts the filesystem type with the given permissions
     * i.e.<br>
     * filesystem type: yaffs2<br>
     * permissions: rw or ro
     * <p>
     * 
     * @param mount Mount to resolve filesystem type for
     * @param option The permissions string to use for mounting rw or ro
     * @return true if successful
     */
    public static boolean remount(Mount mount, String option) {
        // No need to remount if already mounted in requested mount
        // Caller of this method should catch if null Mount was returned
        if (getCurrentMount(mount).equals(option)) {
            // Only the first mount option is compared with the requested one.
            Log.i(TAG, mount.mountPoint + " is already mounted " + option);
            return true;
        }
        // This command names both the device and the mount point. It is used by the busybox
        // attempts below.
        String remountCommand = getMountCommand(mount, option);
        String busybox = RootUtils.findUtility("busybox");

        // First try using toolbox
        if (mount.mountPoint.equals("/system")) {
            remountCommand = "mount -o remount," + option + " /system";
            CommandResult cr = Root.executeAsRoot(remountCommand);
            if (cr.success()) {
                return true;
            }
            else {
                cr = Root.executeAsRoot(busybox + " mount -o remount," + option + " " + mount.mountPoint);
                if (cr.success()) {
                    return true;
                }
            }
        }

        // Lastly try busybox
        CommandResult cr = Root.executeAsRoot(busybox + " " + remountCommand);
        if (!cr.success()) {
            cr = Root.executeAsRoot(busybox + " mount -o remount," + option + " " + mount.mountPoint);
        }
        return cr.success();
    }

    /**
     * Null arguments give false. Because the mount is found by walking up parent directories, any
     * file or directory path inside a partition works.
     */
    public static boolean remount(String path, String mountMode) {
        if (path == null || mountMode == null) {
            return false;
        }
        Mount m = getMountFromPath(path);
        if (m != null) {
            return remount(m, mountMode);
        }
        return false;
    }

    public static boolean remount(File file, String mountMode) {
        return remount(file.getAbsolutePath(), mountMode);
    }

    public static boolean ro(File file) {
        return remount(file, Remounter.READ_ONLY);
    }

    public static boolean ro(String path) {
        return remount(path, Remounter.READ_ONLY);
    }

    public static boolean rw(File file) {
        return remount(file, Remounter.READ_WRITE);
    }

    public static boolean rw(String path) {
        return remount(path, Remounter.READ_WRITE);
    }

    /**
     * Remounts the root mount point as read-only
     * 
     * @return True if successful
     */
    public static boolean mountRootRo() {
        // Environment.getRootDirectory() is the Android system directory, not "/". So this
        // remounts the partition that holds it.
        return remount(Environment.getRootDirectory(), Remounter.READ_ONLY);
    }

    /**
     * Remounts the root mount point as read-write
     * 
     * @return True if successful
     */
    public static boolean mountRootRw() {
        return remount(Environment.getRootDirectory(), Remounter.READ_WRITE);
    }

    /**
     * Remounts the system mount point as read-only
     * 
     * @return True if successful
     */
    public static boolean mountSystemRo() {
        return remount(Paths.ANDROID_ROOT, Remounter.READ_ONLY);
    }

    /**
     * Remounts the system mount point as read-write
     * 
     * @return True if successful
     */
    public static boolean mountSystemRw() {
        return remount(Paths.ANDROID_ROOT, Remounter.READ_WRITE);
    }
}
