/*
 * Static helpers that copy, delete, read and write files, format byte counts, build non-clashing
 * copy names, and test whether a file is a gzip/tar archive, a zip or an APK. copy picks
 * copyDirectory for folders and copyFile for single files, and turns failures into false.
 * getCopyFile splits a name with getNameWithNoExtension and getExtension, then adds tags until the
 * name is free. isTarArchive first tries to open the file as gzip, then falls back to listing it
 * with busybox tar in a shell. isStorageWritable relies on isPathOnInternalStorage, which checks
 * canonical paths against Paths.INTERNAL_STORAGE.
 */
package com.valdaza.apps.util.file;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.OpenShell;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.SimpleCommand;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

public class FileUtil {

    private static final String TAG = FileUtil.class.getCanonicalName();

    public static final String COPY_TAG = "Copy";

    public static final String DEFAULT_DATE_FORMAT = "MMMMMMM dd, yyyy KK:mm:ss a";

    public static final String[] DATE_FORMATS = {
            "MM-dd-yyyy",
            "dd-MM-yyyy",
            "yyyy-dd-MM",
            "yyyy-MM-dd",
            "dd MMMMMMM, yyyy",
            "dd MMM, yyyy",
            "MMMMMMM dd, yyyy",
            "MMM dd, yyyy",
            "E dd MMM, yyyy",
            "E MMM dd, yyyy"
    };

    public static final String[] TIME_FORMATS = {
            "KK:mm:ss a",
            "HH:mm:ss"
    };

    public static final String[] SHORT_MONTHS = {
            "Jan",
            "Feb",
            "Mar",
            "Apr",
            "May",
            "Jun",
            "Jul",
            "Aug",
            "Sep",
            "Oct",
            "Nov",
            "Dec"
    };

    /**
     * Failures from copyDirectory arrive as IOException and become false; copyFile already reports
     * false itself.
     */
    public static boolean copy(File src, File dest) {
        if (src.isDirectory()) {
            try {
                copyDirectory(src, dest);
                return true;
            } catch (IOException e) {
                return false;
            }
        } else {
            return copyFile(src, dest);
        }
    }

    /**
     * Walks depth-first: each directory level creates the target folder if it is missing, then
     * recurses per child name, and each non-directory is streamed in 1 KB chunks over any existing
     * target. mkdir creates only the last path element, so the top-level target's parent must
     * already exist.
     */
    public static void copyDirectory(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.exists())
                target.mkdir();
            String[] children = source.list();
            // A folder that cannot be listed fails the copy, so copy() reports false.
            if (children == null)
                throw new IOException("Cannot list " + source);
            for (String child : children) {
                copyDirectory(new File(source, child), new File(target, child));
            }
        } else {
            // Both streams are closed even if a write fails, and the exception propagates up so
            // copy() returns false.
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop.
                while ((length = in.read(buffer)) > 0){
                    out.write(buffer, 0, length);
                }
            }
        }
    }

    /**
     * Returns true only when every byte was copied and both streams closed without an IOException;
     * a missing src raises FileNotFoundException and gives false.
     */
    public static boolean copyFile(File src, File dest) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The result is only whether dir itself was deleted; child results are ignored, so a child
     * that survives leaves dir non-empty and the final delete returns false. A plain file skips
     * straight to dir.delete().
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null) {
            return false;
        }

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return dir.delete();
            }

            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Only one pass is made: a parent is checked before its children are removed, so for a/b with
     * b empty, b is deleted and a stays. A folder whose listing fails is treated as empty and
     * deletion is attempted.
     */
    public static void deleteEmptyDirectories(String dir) {
        File path = new File(dir);
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteEmptyDirectories(f.getAbsolutePath());
                    }
                }
            } else {
                path.delete();
            }
        }
    }

    public static String formatFileSize(long bytes) {
        return formatFileSize(bytes, true);
    }

    /**
     * Example: 1536 bytes with si false gives unit 1024, exp 1, prefix "Ki", 1536/1024 = 1.5, so
     * "1.5 KiB"; with si true it gives "1.5 kB". Values below the unit, such as 999, come back as
     * "999 B". String.format uses the default locale, so the decimal separator can differ.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of unit not above bytes, and exp - 1 indexes the prefix string,
        // so exp 1 maps to k/K.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Falls back to the absolute path, which keeps symlinks and ".." segments unresolved.
     */
    public static String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static String getCanonicalPath(String path) {
        return getCanonicalPath(new File(path));
    }

    public static File getCopyFile(File file) {
        return getCopyFile(file, COPY_TAG);
    }

    public static File getCopyFile(String path) {
        return getCopyFile(new File(path), COPY_TAG);
    }

    /**
     * A file that does not exist is returned unchanged. Otherwise "report.txt" becomes "report -
     * Copy.txt" in the same directory, "report - Copy - Copy.txt" when that is taken, and so on.
     * A null parent maps to the root and a null tag to "Copy".
     */
    public static File getCopyFile(File file, String copyTag) {
        if (file.exists()) {
            // Only the last extension is split off, so "archive.tar.gz" yields base "archive.tar"
            // and extension "gz", giving "archive.tar - Copy.gz".
            String nameNoExt = getNameWithNoExtension(file.getName());
            String ext = getExtension(file.getName());
            String dir = file.getParent();

            // The dot is restored only when there was an extension, so "README" becomes "README -
            // Copy" with no trailing dot.
            ext = ext.equals("") ? "" : "." + ext;
            dir = dir == null ? File.separator : dir;
            copyTag = copyTag == null ? COPY_TAG : copyTag;

            do {
                file = new File(dir, (nameNoExt += " - " + copyTag) + ext);
            } while (file.exists());
        }
        return file;
    }

    public static File getCopyFile(String path, String copyTag) {
        return getCopyFile(new File(path), copyTag);
    }

    /**
     * Returns the text after the last dot: "photo.jpg" gives "jpg", ".bashrc" gives "bashrc", and
     * "name." gives "".
     */
    public static String getExtension(String filename) {
        if (!filename.contains(".")) {
            return "";
        }
        try {
            return filename.substring(filename.lastIndexOf(".") + 1);
        } catch (IndexOutOfBoundsException e) {
            return "";
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * lastIndexOf returns -1 when there is no separator, so +1 makes the substring start at 0 and
     * the whole string is returned.
     */
    public static String getFilename(String filePath) {
        String filename;
        try {
            filename = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
        } catch (Exception e) {
            filename = new File(filePath).getName();
        }
        return filename;
    }

    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar", and ".bashrc" gives "".
     */
    public static String getNameWithNoExtension(String filename) {
        if (!filename.contains(".")) {
            return filename;
        }
        try {
            filename = filename.substring(0, filename.lastIndexOf("."));
        } catch (IndexOutOfBoundsException e) {
        } catch (NullPointerException e) {
        }
        return filename;
    }

    /**
     * StatFs is queried on the parent directory, so the target file need not exist yet. Available
     * space is available blocks times block size, and the request must be strictly smaller. When
     * anything fails, such as a path with no parent, the error is logged and true is returned,
     * treating unknown space as enough.
     */
    public static boolean hasEnoughSpaceOnPartition(String path, long bytes) {
        try {
            String parent = new File(path).getParent().toString();
            StatFs stat = new StatFs(parent);
            long blockSize = stat.getBlockSize();
            if (bytes < stat.getAvailableBlocks() * blockSize) {
                return true;
            } else {
                Log.e(TAG, "Not enough space on partition");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem while getting available space on partition", e);
            return true;
        }
    }

    public static boolean isPathOnInternalStorage(String path) {
        // The path is canonicalized first, so a symlink into shared storage still counts as on it.
        return getCanonicalPath(path).startsWith(Paths.INTERNAL_STORAGE.getAbsolutePath());
    }

    public static boolean isSdAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates missing parent directories as a side effect and returns false if that fails. Paths
     * on primary shared storage also require mounted media; any other path returns true without
     * further checks.
     */
    public static boolean isStorageWritable(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.isDirectory()) {
            if (!parent.mkdirs()) {
                return false;
            }
        }
        if (isPathOnInternalStorage(path)) {
            return isSdAvailable();
        }
        return true;
    }

    public static boolean isSymbolicLink(File file) throws IOException {
        // Any symlink along the path, or a ".." segment, makes the canonical form differ from the
        // absolute one, so either gives true.
        return !file.getAbsolutePath().equals(file.getCanonicalPath());
    }

    /**
     * A file that opens as a gzip stream counts as tar without its contents being read. Otherwise
     * busybox tar lists it, and the output decides.
     */
    public static boolean isTarArchive(File file) {
        boolean isTar = false;

        GZIPInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            in = new GZIPInputStream(new BufferedInputStream(fis));
            isTar = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Any exception here is ignored, including a null stream left behind when opening
            // failed.
            try {
                fis.close();
                in.close();
            } catch (Exception e) {
            }
        }
        if (!isTar) {
            // The path is quoted so that spaces or quotes in it reach tar as a single argument.
            String command = RootUtils.getBusyboxUtil() + " tar tf " + quoteForShell(file.getPath());
            SimpleCommand sc = new SimpleCommand(500, new String[]{command});
            OpenShell shell;
            // Files the app cannot read are listed through a root shell.
            boolean readable = file.canRead();
            try {
                shell = readable ? OpenShell.startShell() : OpenShell.startRootShell();
            } catch (IOException e) {
                Log.i(TAG, "Error while opening the shell", e);
                return false;
            }
            Log.i(TAG, "Checking " + file + " readable?" + file.canRead());
            try {
                shell.add(sc).waitForFinish();
            } catch (TimeoutException e) {
                // a command that times out is treated as a tar archive
                isTar = true;
            } catch (Exception e) {
                Log.i(TAG, "Error while running " + command, e);
                return false;
            }
            if (!isTar) {
                // Only a successful run with output can set isTar; a failed run leaves it false.
                Shell.CommandResult result = new Shell.CommandResult(sc);
                if (result.success() && result.stdout != null) {
                    // Output of one line counts as tar unless it contains "tar:", so a single
                    // entry such as "notes.txt" passes and "tar: short read" fails. Output of
                    // several lines counts unless it contains "invalid tar magic".
                    isTar = !(result.stdout.split("[\r\n]+").length == 1 ? result.stdout
                            .contains("tar:") : result.stdout.contains("invalid tar magic"));
                }
            }
        }
        return isTar;
    }

    /**
     * Wraps the argument in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so it's becomes 'it'\''s'.
     */
    private static String quoteForShell(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public static boolean isValidApkFile(PackageManager packageManager, File file) {
        return isValidApkFile(packageManager, file.getAbsolutePath());
    }

    /**
     * The cheap zip check runs first; a non-null result from getPackageArchiveInfo with flags 0
     * means the package manager could parse the archive.
     */
    public static boolean isValidApkFile(PackageManager packageManager, String path) {
        if (!isValidZip(path)) {
            return false;
        }
        return packageManager.getPackageArchiveInfo(path, 0) != null;
    }

    public static boolean isValidZip(String filename) {
        try {
            // Opening reads the zip's central directory, so a missing, truncated or non-zip file
            // throws and gives false.
            new ZipFile(filename).close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static String readFile(String filePath) {
        return readFile(new File(filePath));
    }

    /**
     * Lines are joined with no separator. The loop runs while fewer than maxLines lines have been
     * read, so up to maxLines lines are returned. A missing file or a read error gives null.
     */
    public static String readFile(File file, int maxLines) {
        String text = "";
        try (FileReader fr = new FileReader(file);
             LineNumberReader ln = new LineNumberReader(fr, 256)) {
            String line;
            // getLineNumber counts the lines already consumed and is checked before each read, so
            // maxLines of 0 or less returns "" once the file is open, while a missing file still
            // gives null.
            while (ln.getLineNumber() < maxLines && (line = ln.readLine()) != null) {
                text += line;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, file + " not found", e);
            return null;
        } catch (IOException e) {
            return null;
        }
        return text;
    }

    /**
     * A missing, unreadable or empty file gives "". Lines are joined with "\n" and the final line
     * break is dropped. On a read error, the text read so far is returned.
     */
    public static String readFile(File file) {
        String text = "";
        if (file.exists() && file.canRead()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file), 256);
                // The first line is read on its own so that "\n" goes only between lines.
                text = reader.readLine();
                if (text == null) {
                    text = "";
                }
                String line;
                while ((line = reader.readLine()) != null) {
                    text += "\n" + line;
                }
            } catch (IOException e) {
                Log.e(TAG, "Error reading " + file);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return text;
    }

    public static boolean writeNewFile(String path, String contents) {
        return writeNewFile(new File(path), contents);
    }

    /**
     * Text is written with the platform default charset, and the parent directory must already
     * exist, or FileWriter fails and false is returned.
     */
    public static boolean writeNewFile(File file, String contents) {
        if (file.exists()) {
            file.delete();
        }
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write(contents);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
