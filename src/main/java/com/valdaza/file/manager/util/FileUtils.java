package com.valdaza.file.manager.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.valdaza.apps.root.Root;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * FileUtils provides basic file util functions
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Interface to for on file copied
     *
     */
    public interface OnCopiedFileListener {
        /**
         * Called after a file is fully written and both of its streams are closed.
         */
        void OnCopied(File srcFile, File destFile);
    }

    /**
     * Check if a file is readable.
     *
     * @param file the file
     * @return true if the file is readable, false otherwise
     */
    public static boolean canRead(String file) {
        File fileObj = new File(file);
        // A missing file counts as unreadable.
        return (fileObj.exists() && fileObj.canRead());
    }

    /**
     * Check if a file is writable.
     *
     * @param file the file
     * @return true if the file is writable, false otherwise
     */
    public static boolean canWrite(File file) {
        return canWrite(file.getAbsolutePath());
    }

    /**
     * Copy a file or directory.
     *
     * @param src  source file
     * @param dest destination file
     * @return true if copy was successful, false otherwise
     */
    public static boolean copy(File src, File dest) {
        // Directory failures surface as false. A single file goes through copyFile, which also
        // reports failure as false.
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
     * Recursively copy a source file to a destination file.
     *
     * @param src  the source file
     * @param dest the destination
     * @throws IOException
     */
    public static void copyDirectory(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                // mkdir creates one level only, so the parent of dest must already exist.
                dest.mkdir();
            }
            String[] children = src.list();
            // A folder that cannot be listed fails the copy, so copy() reports false.
            if (children == null) {
                throw new IOException("Cannot list " + src);
            }
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(src, children[i]), new File(dest, children[i]));
            }
        } else {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[1024];
                int length;

                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
        }
    }

    /**
     * Copy a file from source to destination.
     *
     * @param src  the source file
     * @param dest the destination
     * @return true if successful, false otherwise
     */
    public static boolean copyFile(File src, File dest) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static void copyDirectory(File src, File dest, OnCopiedFileListener listener) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
            }
            String[] list = src.list();
            // An unlistable source directory still leaves an empty dest behind.
            if (list == null){
                return;
            }
            for (String file : list) {
                copyDirectory(new File(src, file), new File(dest, file), listener);
            }
        } else {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[1024];
                int length;

                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
            // Called once per regular file, after both streams are closed, and never for
            // directories. The listener must be non-null whenever a file is copied.
            listener.OnCopied(src, dest);
        }
    }

    /**
     * Copy an inputStream to a destination.
     *
     * @param in   the input stream
     * @param dest the destination
     * @return true if successful, false otherwise
     */
    public static boolean copyInputStream(InputStream in, File dest) {
        // This closes the caller's stream, on success or failure, so the caller must not reuse it.
        try (in; OutputStream out = new FileOutputStream(dest)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Create a new file with the desired text.
     *
     * @param file the file location
     * @param text the text to write
     * @return true if successful, false otherwise
     */
    public static boolean createNewFile(File file, String text) {
        // Check if file can be written
        if (!canWrite(file.getAbsolutePath())) {
            Log.d(TAG, "cannot write to " + file);
            return false;
        }

        // Delete existing file
        if (file.exists()) {
            // The old file is deleted before writing, so a failed write leaves no file at the
            // path.
            file.delete();
        }

        // Create new file, wrapped with a buffered writer that is closed even when writing fails
        try (BufferedWriter bWriter = new BufferedWriter(new FileWriter(file))) {
            // Write text to file
            bWriter.write(text);
            return true;
        } catch (Exception e) {
        }
        // Any exception while writing, including one from null text, ends here with false.
        return false;
    }

    /**
     * Delete a directory.
     *
     * @param dirPath the path to the directory
     * @return true for successful deletion, false otherwise
     */
    public static boolean deleteDirectory(String dirPath) {
        return deleteDirectory(new File(dirPath));
    }

    /**
     * Delete an directory.
     *
     * @param dir the file object for the directory.
     * @return true for successful deletion, false otherwise
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        // A plain file skips this block and is deleted directly below, so this also removes single
        // files.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children == null) {
                // An unlistable directory is still tried as is, and deleting it succeeds only if
                // it is empty.
                return dir.delete();
            }
            for (File file : children) {
                if (file.isDirectory()) {
                    // Results of child deletions are ignored. The final delete then reports false
                    // if anything remained.
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Recursively delete empty directories.
     *
     * @param path the directory path
     */
    public static void deleteEmptyDirectories(String path) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // Only directories that are empty at the time of the visit are removed. A parent is
            // checked before its children, so for an empty chain a/b only b goes, and a second
            // call removes a.
            if (files == null || files.length <= 0) {
                dir.delete();
            } else {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteEmptyDirectories(file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Check if a file or directory exists.
     *
     * @param file the file object
     * @return true if the file or directory exists, false otherwise
     */
    public static boolean fileExists(File file) {
        return Root.fileExists(file);
    }

    /**
     * Check if a file or directory exists.
     *
     * @param path the path to the file or directory
     * @return true if the file or directory exists, false otherwise
     */
    public static boolean fileExists(String path) {
        return fileExists(new File(path));
    }

    /**
     * Recursively get all files in a directory and sorts them.
     * <p>
     * Note: Ignores folders.
     *
     * @param dir       the directory to search
     * @param extension the file extension to match
     * @return a list of all file names in the directory, if any.
     */
    public static List<String> getAllFileNamesInDir(String dir, String extension) {
        List<String> files = new ArrayList<>();
        File[] childFiles = new File(dir).listFiles();
        if (childFiles != null) {
            for (File file : childFiles) {
                if (file.isDirectory()) {
                    files.addAll(getAllFileNamesInDir(file.getAbsolutePath(), extension));
                } else {
                    // A plain suffix test: "txt" also matches "notatxt", so pass ".txt" to require
                    // the dot. An empty extension matches every file.
                    if (file.getName().endsWith(extension)) {
                        // Only names are kept, not paths, so files with the same name in different
                        // subfolders appear more than once.
                        files.add(file.getName());
                    }
                }
            }
        }
        // Each recursive call sorts its own list, and the outer call sorts the merged list again.
        Collections.sort(files);
        return files;
    }

    /**
     * Get content URI for our FileProvider.
     *
     * @return File uri
     */
    public static Uri getContentUriForFile(@NonNull Context context, @NonNull File file) {
        // The authority is the package name plus ".contentprovider". It must equal the authority
        // of the FileProvider declared in the manifest, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".contentprovider", file);
    }

    /**
     * Get copy file name. Ex. file.txt becomes file - Copy.txt
     *
     * @return the new file name
     */
    public static File getCopyName(String path, String copyString) {
        File file = new File(path);
        String noExtension = file.getName();
        if (copyString == null) {
            copyString = "Copy";
        }
        // When path does not exist, the original file is returned unchanged.
        if (fileExists(path)) {
            String fileExtension = getExtension(noExtension);
            if (!fileExtension.equals("")) {
                fileExtension = "." + fileExtension;
                // Only the last dot splits, so "b.tar.gz" becomes "b.tar - Copy.gz".
                noExtension = noExtension.substring(0, noExtension.lastIndexOf("."));
            }
            int i = 1;
            // "a.txt" gives "a - Copy.txt", then "a - Copy (2).txt", then "a - Copy (3).txt",
            // stopping at the first name not yet taken. Numbering starts at 2 because the first
            // copy carries no number.
            do {
                String copy = noExtension + " - " + copyString;
                if (i > 1) {
                    copy += " (" + i + ")";
                }
                String newName = copy + fileExtension;
                file = new File(file.getParent(), newName);
                i++;
            } while (fileExists(file.getAbsolutePath()));
        }
        return file;
    }

    /**
     * Get the extension for a file.
     *
     * @return The extension for the file.
     */
    public static String getExtension(String file) {
        if (!file.contains(".")) {
            return "";
        }

        try {
            // Takes the text after the last dot: "a.b.c" gives "c" and "name." gives "". A dot in
            // a folder name also counts, so pass a bare name.
            return file.substring(file.lastIndexOf(".") + 1);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return "";
        }
    }

    /**
     * Get the file name from a path.
     *
     * @param filePath the file path
     * @return the file name
     */
    public static String getFilename(String filePath) {
        // A path that ends in the separator yields "", e.g. "a/b/" gives "".
        int index = filePath.lastIndexOf(File.separator);
        if (index != -1) {
            return filePath.substring(index + 1);
        } else {
            return new File(filePath).getName();
        }
    }

    /**
     * Get the file name without it's extension.
     * <p>
     * Get the name from a file path without the file extension. Ex. returns
     * file for file.txt
     *
     * @return the file name without its extension.
     */
    public static String getNameWithNoExtension(String file) {
        if (!file.contains(".")) {
            return file;
        }

        try {
            // Cuts at the last dot: "a.tar.gz" gives "a.tar" and ".bashrc" gives "".
            file = file.substring(0, file.lastIndexOf("."));
        } catch (IndexOutOfBoundsException | NullPointerException e) {
        }
        return file;
    }

    /**
     * Check if the file is located on the external storage.
     *
     * @param file the file object
     * @return true if the file is located on external storage, false otherwise
     */
    public static boolean isFileOnExternalStorage(File file) {
        // Check if its possible that the file is on the sd card
        try {
            String path = file.getCanonicalPath();
            // When the canonical path is known and lies outside Root.getSdcardPath(), the result
            // is false and the common paths below are not tried.
            if (path.startsWith(Root.getSdcardPath())) {
                return true;
            }
        } catch (IOException e) {
            // Could not get cannonical file
            String[] commonSdcardPaths = new String[]{
                    "/sdcard",
                    "/mnt/sdcard",
                    "/storage/sdcard0",
                    "/storage/emulated",
                    Environment.getExternalStorageDirectory().getAbsolutePath()
            };
            // The common paths are used only when the canonical path cannot be resolved. They are
            // matched against the unresolved absolute path.
            String filePath = file.getAbsolutePath();
            for (String sdcardPath : commonSdcardPaths) {
                if (filePath.startsWith(sdcardPath)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if a file is a gzip file.
     *
     * @param filePath the path to the file
     * @return true if the file is a gzip file, false otherwise
     */
    public static boolean isGzip(String filePath) {
        return isGzip(new File(filePath));
    }

    /**
     * Check if a file is a gzip file.
     *
     * @param file the file
     * @return true if the file is a gzip file, false otherwise
     */
    public static boolean isGzip(File file) {
        FileInputStream in = null;
        GZIPInputStream gzipStream = null;

        try {
            in = new FileInputStream(file);
            // The GZIPInputStream constructor reads and checks the gzip header, so a file without
            // one throws here. Nothing past the header is read.
            gzipStream = new GZIPInputStream(new BufferedInputStream(in));

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
                gzipStream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Check if a file is a tar file.
     *
     * @param filePath the file path
     * @return true if the file is a gzipped tar file, false otherwise
     */
    public static boolean isTar(String filePath) {
        return isTar(new File(filePath));
    }

    /**
     * Check if a file is a tar file.
     *
     * @param file the file
     * @return true if the file is a gzipped tar file, false otherwise
     */
    public static boolean isTar(File file) {
        FileInputStream in = null;
        GZIPInputStream gzipIn = null;
        TarArchiveInputStream tarIn = null;
        try {
            in = new FileInputStream(file);
            // Only gzip-wrapped archives can pass. A plain .tar fails at the gzip header and
            // returns false.
            gzipIn = new GZIPInputStream(new BufferedInputStream(in));
            tarIn = new TarArchiveInputStream(gzipIn);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
                gzipIn.close();
                tarIn.close();
            } catch (Exception ex) {
            }
        }
        return true;
    }

    /**
     * Check the file read is for a zip file.
     *
     * @param filePath the file path
     * @return true for success, false otherwise
     */
    public static boolean isZipFile(String filePath) {
        try {
            // Opening a ZipFile reads its central directory, which fails for anything that is not
            // a readable zip.
            new ZipFile(filePath).close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Search a zip file for the specified directory and create a list of all
     * the files in the directory.
     *
     * @param zipPath   the zip file path
     * @param directory the directory to search
     * @return a list of all the files and sub-directories in the zip directory.
     */
    public static List<String> listFilesInZip(String zipPath, String directory) {
        List<String> files = new ArrayList<>();
        try {
            ZipFile zipFile = new ZipFile(zipPath);
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();

                boolean isDirectory = false;
                if (entry.isDirectory() || entryName.endsWith(File.separator)) {
                    isDirectory = true;
                }
                // Keeps file entries at any depth below directory, nested folders included, and
                // drops directory entries. Zip entry names use "/", which is File.separator on
                // Android.
                if (!isDirectory && entryName.startsWith(directory + File.separator)) {
                    files.add(entryName);
                }
            }
            zipFile.close();
        } catch (IOException e) {
            Log.i(TAG, "Error opening zip file" + e);
        }
        Collections.sort(files);
        return files;
    }

    /**
     * Look at the root directory file names for a zip file and create a list of
     * them.
     * <p>
     * Note: Not yet fully implemented as files at the root directory should be
     * accounted for
     *
     * @param zipPath the zip file path
     * @return a list of the zip root directories, if any.
     */
    public static List<String> listRootDirsInZip(String zipPath) {
        List<String> rootDirs = new ArrayList<>();
        try {
            ZipFile zipFile = new ZipFile(zipPath);
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                // Takes the first segment, e.g. "a" for "a/b/c.txt". A file entry counts only when
                // it lies inside a folder, so root-level files add nothing.
                String directory = entryName.split(File.separator)[0];
                boolean isDirectory = false;
                if (entry.isDirectory() || entryName.endsWith(File.separator)) {
                    isDirectory = true;
                } else if (entryName.split(File.separator).length >= 2) {
                    isDirectory = true;
                }
                // Many entries share a root, and contains keeps each root name once.
                if (isDirectory && !rootDirs.contains(directory)) {
                    rootDirs.add(directory);
                }
            }
            zipFile.close();
        } catch (IOException e) {
            Log.e(TAG, "Error opening zip file", e);
        }
        Collections.sort(rootDirs);
        return rootDirs;
    }

    /**
     * Read the text of a file, lines joined with newlines.
     *
     * @param file the file location
     * @return the text read, or an empty string if the file can't be read
     */
    public static String readFile(File file) {
        String text = "";

        if (!file.exists() || !file.canRead()) {
            return text;
        }

        BufferedReader bReader = null;
        try {
            String line;
            bReader = new BufferedReader(new FileReader(file), 256);
            // An empty file makes readLine return null here, which gives "". Line breaks come back
            // as "\n", and a final line break is dropped.
            text = bReader.readLine();
            if (text == null) {
                text = "";
            }

            while ((line = bReader.readLine()) != null) {
                text += "\n" + line;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error reading " + file);
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                }
            }
        }

        return text;
    }

    /**
     * Read the first numLines from a text file.
     *
     * @param file     the file location
     * @param numLines the number of lines to read
     * @return the file read if successful, otherwise returns null
     */
    public static String readFile(File file, int numLines) {
        try (FileReader reader = new FileReader(file);
             LineNumberReader lineReader = new LineNumberReader(reader, 256)) {
            String text = "";
            // getLineNumber starts at 0 and rises after each readLine, and the test is <. So
            // numLines = 2 reads up to two lines (numbers 0 and 1).
            while (lineReader.getLineNumber() < numLines) {
                String line = lineReader.readLine();
                // Stop at the end of the file
                if (line == null) {
                    break;
                }
                // Lines are joined with no separator, so "a\nb" comes back as "ab".
                text += line;
            }
            return text;
        } catch (FileNotFoundException e) {
            // A missing file is logged and then falls through to return null. Other read errors
            // return null without logging.
            Log.e(TAG, file + " not found", e);
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Check if a file is writable.
     *
     * @param filePath the path to the file
     * @return true for success, false otherwise
     */
    public static boolean canWrite(String filePath) {
        if (filePath == null) {
            // A null path is judged as the root directory "/", which has no parent.
            filePath = "/";
        }
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            if (!file.getParentFile().canWrite()) {
                return false;
            }
        }

        // A path that does not exist yet counts as writable once its parent is. "/x/new.txt" is
        // true when /x is writable.
        return !file.exists() || file.canWrite();
    }

}
