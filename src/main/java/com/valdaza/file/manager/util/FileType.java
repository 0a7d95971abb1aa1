/*
 * Maps file extensions and directory paths to category enums through parallel tables, where a
 * table's position in FILE_EXTENSIONS or DIRECTORIES is the ordinal of the enum constant it
 * yields. getFileType and getDirectoryType scan those tables in order and return the first hit, or
 * a fallback constant that has no table of its own. isFileOnExternalStorage tests whether a file's
 * resolved path starts with an external storage root. All state is static, final and shared.
 */
package com.valdaza.file.manager.util;

import com.valdaza.file.manager.Constants;

import java.io.File;
import java.io.IOException;

public class FileType {

    /**
     * Also lists "doc" and "docx", so those extensions resolve to TEXT and never reach
     * WORD_DOC_EXTENSIONS, because the scan stops at the first match.
     */
    public static final String[] TEXT_EXTENSIONS = new String[] {
            "doc", "docx", "log", "msg", "odt", "pages", "rtf", "tex", "txt", "wpd", "wps"
    };

    public static final String[] IMAGE_EXTENSIONS = new String[] {
            "png", "jpg", "jpeg", "bmp", "gif", "jfif", "tif", "tiff", "ico", "yuv", "thm", "dds"
    };

    public static final String[] VIDEO_EXTENSIONS = new String[] {
            "3g2", "3gp", "asf", "asx", "avi", "flv", "mov", "mp4", "mpg", "mpeg", "mpeg-4", "rm",
            "srt", "swf", "vob", "wmv"
    };

    public static final String[] AUDIO_EXTENSIONS = new String[] {
            "aif", "iff", "flac", "m3u", "m4a", "mid", "mp2", "mp3", "mpa", "ogg", "ra", "wv", "wav", "wma"
    };

    /**
     * Shares "bz2" with TAR_EXTENSIONS. ZIP sits earlier in FILE_EXTENSIONS, so "bz2" yields ZIP.
     */
    public static final String[] ZIP_EXTENSIONS = new String[] {
            "7z", "bz2", "zip", "zipx"};

    public static final String[] FONT_EXTENSIONS = new String[] {
            "ttf", "otf", "fon", "fnt"};

    public static final String[] WEB_EXTENSIONS = new String[] {
            "css", "html", "js", "php", "rss", "xhtml", "xml"};

    public static final String[] WORD_DOC_EXTENSIONS = new String[] {"doc", "docx" };

    public static final String[] SPREADSHEET_EXTENSIONS = new String[] {
            "xltx", "fcs", "ots", "xlr", "xls", "xlsb", "xlshtml", "xlsm", "xlsmhtml", "xlsx" };

    public static final String[] SYSTEM_EXTENSIONS = new String[] {
            "cfg", "conf", "ini", "inf", "prf", "sys", "prop"};

    public static final String[] TAR_EXTENSIONS = new String[] {
            "tar", "gz", "bz2", "lz", "tgz", "tbz", "taz", "tlz", "txz", "lzma"};

    public static final String[] SCRIPT_EXTENSIONS = new String[] { "bsh", "sh", "ash", "rc" };

    public static final String[] DATABASE_EXTENSIONS = new String[] { "db", "sql", "sqlite" };

    public static final String[] PDF_EXTENSIONS = new String[] { "pdf" };

    public static final String[] APK_EXTENSIONS = new String[] { "apk" };

    public static final String[] JAR_EXTENSIONS = new String[] { "jar" };

    public static final String[] RAR_EXTENSIONS = new String[] { "rar" };

    /**
     * The order here must match the FileTypes constants one to one, since getFileType returns
     * FileTypes.values()[i] for row i. Inserting or reordering a row without changing the enum to
     * match shifts every later result.
     */
    public static final String[][] FILE_EXTENSIONS = new String[][] {
            TEXT_EXTENSIONS,
            IMAGE_EXTENSIONS,
            VIDEO_EXTENSIONS,
            AUDIO_EXTENSIONS,
            ZIP_EXTENSIONS,
            FONT_EXTENSIONS,
            WEB_EXTENSIONS,
            WORD_DOC_EXTENSIONS,
            SPREADSHEET_EXTENSIONS,
            SYSTEM_EXTENSIONS,
            TAR_EXTENSIONS,
            SCRIPT_EXTENSIONS,
            DATABASE_EXTENSIONS,
            PDF_EXTENSIONS,
            APK_EXTENSIONS,
            JAR_EXTENSIONS,
            RAR_EXTENSIONS,
    };

    /**
     * MISC is last and has no row in FILE_EXTENSIONS, so a scan can never return it by index. It
     * is only the fallback.
     */
    public enum FileTypes {
        TEXT,
        IMAGE,
        VIDEO,
        AUDIO,
        ZIP,
        FONT,
        WEB,
        WORD_DOC,
        SPREADSHEET,
        SYSTEM,
        TAR,
        SCRIPT,
        DATABASE,
        PDF,
        APK,
        JAR,
        RAR,
        MISC,
    }

    public static final String[] EXTERNAL_STORAGE_DIRECTORIES = new String[] {
            Constants.EXTERNAL_STORAGE };

    public static final String[] DOWNLOAD_DIRECTORIES = new String[] {
            Constants.EXTERNAL_STORAGE + "/download" };

    public static final String[] PICTURE_DIRECTORIES = new String[] {
            Constants.EXTERNAL_STORAGE + "/dcim",
            Constants.EXTERNAL_STORAGE + "/pictures"
    };

    public static final String[] MUSIC_DIRECTORIES = new String[] {
            Constants.EXTERNAL_STORAGE + "/music",
            Constants.EXTERNAL_STORAGE + "/ringtones",
            Constants.EXTERNAL_STORAGE + "/podcasts"
    };

    public static final String[] VIDEO_DIRECTORIES = new String[] {
            Constants.EXTERNAL_STORAGE + "/video",
            Constants.EXTERNAL_STORAGE + "/movies"
    };

    public static final String[] DOCUMENT_DIRECTORIES = new String[] {
            Constants.EXTERNAL_STORAGE + "/documents"
    };

    public static final String[] FONT_DIRECTORIES = new String[] {
            "/system/fonts"
    };

    public static final String[] SYSTEM_DIRECTORIES = new String[] {
            "/system"
    };

    /**
     * Row i maps to Directories.values()[i] in getDirectoryType, so this order must track the
     * enum. NORMAL_DIR has no row.
     */
    public static final String[][] DIRECTORIES = new String[][] {
            EXTERNAL_STORAGE_DIRECTORIES,
            DOWNLOAD_DIRECTORIES,
            PICTURE_DIRECTORIES,
            MUSIC_DIRECTORIES,
            VIDEO_DIRECTORIES,
            DOCUMENT_DIRECTORIES,
            FONT_DIRECTORIES,
            SYSTEM_DIRECTORIES,
    };

    public enum Directories {
        EXTERNAL_STORAGE_DIR,
        DOWNLOAD_DIR,
        PICTURE_DIR,
        MUSIC_DIR,
        VIDEO_DIR,
        DOCUMENTS_DIR,
        FONT_DIR,
        SYSTEM_DIR,
        NORMAL_DIR,
    }

    public static Directories getDirectoryType(String directory) {
        String canonicalPath;
        File canFile = new File(directory);
        try {
            // Resolves "." and ".." segments and symbolic links before the comparison. If that
            // fails, the raw argument is compared instead.
            canonicalPath = canFile.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = directory;
        }

        for (int i = 0; i < DIRECTORIES.length; i++) {
            for (String directoryLoc : DIRECTORIES[i]) {
                // Only the resolved path is lowercased, and it must equal an entry exactly. For
                // example, "/system/fonts/../fonts" resolves to "/system/fonts" and gives
                // FONT_DIR, but "/system/fonts/extra" gives NORMAL_DIR.
                if (directoryLoc.equals(canonicalPath.toLowerCase())){
                    return Directories.values()[i];
                }
            }
        }
        return Directories.NORMAL_DIR;
    }

    public static FileTypes getFileType(String extension) {
        // Null or empty input returns MISC before toLowerCase, which would throw on null.
        if (extension == null || extension.equals("")) {
            return FileTypes.MISC;
        }
        // Lowercasing makes matching case-insensitive. "JPG" becomes "jpg", is found in row 1
        // (IMAGE_EXTENSIONS), and yields FileTypes.values()[1], which is IMAGE.
        extension = extension.toLowerCase();
        for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
            for (String fileExtension : FILE_EXTENSIONS[i]) {
                if (fileExtension.equals(extension)) {
                    return FileTypes.values()[i];
                }
            }
        }
        return FileTypes.MISC;
    }

    public static boolean isFileOnExternalStorage(File file) {
        if (file == null) {
            return false;
        }

        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the absolute path, which keeps any ".." segments and links unresolved.
            canonicalPath = file.getAbsolutePath();
        }

        for (String directory : EXTERNAL_STORAGE_DIRECTORIES) {
            // This is a case-sensitive prefix test on the raw string, unlike the lowercased exact
            // match in getDirectoryType. A path passes when it begins with the configured root's
            // text.
            if (canonicalPath.startsWith(directory)) {
                return true;
            }
        }
        return false;
    }

}
