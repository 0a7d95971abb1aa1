/*
 * Provides app-wide constants: storage paths resolved once at class load, string keys and values
 * for preferences, and defaults for sorting, list views, toolbars, date formats and browsing
 * flags. Static fields are set in textual order, so each storage path is ready before the paths
 * built from it and before the static block that picks the home directories. Several string keys
 * mirror an enum default beside them, so the string and the enum must be kept in step by hand.
 */
package com.valdaza.file.manager;

import android.os.Environment;

import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.jrummyapps.android.shell.superuser.check.SuCheck;

import java.io.File;

@SuppressWarnings("unused")
public class Constants {

    public static final String SYMLINK_NAME = "Shortcut";
    public static final String COPY_NAME = "Copy";

    /**
     * Checks in a fixed order. The environment variable is returned as-is without testing the
     * path. Only the two fixed paths are checked for existence before the last fallback. For
     * example, if EXTERNAL_STORAGE is unset and only /storage/emulated/legacy exists, that path is
     * returned.
     */
    public static final String getSdcard() {
        String sdcard = System.getenv("EXTERNAL_STORAGE");
        if (sdcard != null) {
            return sdcard;
        } else if (new File("/storage/sdcard0").exists()) {
            return "/storage/sdcard0";
        } else if (new File("/storage/emulated/legacy").exists()) {
            return "/storage/emulated/legacy";
        } else {
            return "/sdcard";
        }
    }

    /**
     * SECONDARY_STORAGE is a colon-separated list, and the first entry that is an existing
     * directory wins. For example, "/storage/a:/storage/b" with only b present gives "/storage/b".
     * When no entry qualifies or the variable is unset, the fixed path at the end is returned in
     * every case.
     */
    public static final String getRemovableSdcard() {
        String ext_sdcard = System.getenv("SECONDARY_STORAGE");

        if (ext_sdcard != null) {
            for (String dir : ext_sdcard.split(":")) {
                if (new File(dir).isDirectory()) {
                    return dir;
                }
            }
        }

        new File("/mnt/sdcard-ext").isDirectory();
        return "/mnt/sdcard-ext";
    }

    /**
     * Evaluated once, when the class is first used, so storage mounted or changed later is not
     * seen until the process restarts.
     */
    public static final String EXTERNAL_STORAGE = getSdcard();
    public static final String SDCARD_EXTENSION = getRemovableSdcard();
    public static final String ROMTOOLBOX_EXTERNAL_STORAGE = EXTERNAL_STORAGE + File.separator + "romtoolbox";
    public static final String EXTRACTED_DIR = EXTERNAL_STORAGE + "/Extracted";
    public static final String APP_FILES_DIR = EXTERNAL_STORAGE + "/.RootBrowser";
    public static final String TEMP_STORAGE = APP_FILES_DIR + "/.tmp";
    /**
     * Comes from the platform API rather than getSdcard(), so it can differ from EXTERNAL_STORAGE.
     * It must be set before the static block below, which copies it.
     */
    public static final String DEFAULT_HOME_DIRECTORY_PANEL2 = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String BASE_URL = "https://files.example/app/";

    /**
     * Not final and public: the static block sets them once, but other code may reassign them.
     */
    public static String DEFAULT_HOME_DIRECTORY, DEFAULT_HOME_DIRECTORY_PANEL1;

    static {
        // When the su check reports an executable binary, both panels start at the filesystem
        // root. Otherwise they start in the external storage directory. The check runs only once,
        // at class load.
        if (SuCheck.get().isExecutable) {
            DEFAULT_HOME_DIRECTORY_PANEL1 = DEFAULT_HOME_DIRECTORY = "/";
        } else {
            DEFAULT_HOME_DIRECTORY_PANEL1 = DEFAULT_HOME_DIRECTORY = DEFAULT_HOME_DIRECTORY_PANEL2;
        }
    }

    /* File exploring keys */
    public static final String KEY_BROWSE_TO_PATH = "browse_to_path";

    /* Filesystem directories */
    public static final String ANDROID_SYSTEM_DIRECTORY = "/system";
    public static final String DATA_DIRECTORY = "/data";

    /* Toolbar configurations */
    public static final String TOOLBAR_TOP = "toolbar_top";
    public static final String TOOLBAR_BTM = "toolbar_btm";
    public static final String TOOLBAR_GONE = "toolbar_gone";

    public static final String EXIT_ON_FIRST_ATTEMPT = "exit_on_first_attempt";
    public static final String EXIT_ON_SECOND_ATTEMPT = "exit_on_second_attempt";
    public static final String NEVER_EXIT = "never_exit";

    /**
     * Holds the same string as EXIT_ON_SECOND_ATTEMPT, so the default is one of the three values
     * above.
     */
    public static final String BACK_PRESSED_BEHAVIOR = "exit_on_second_attempt";

    public static final String MAPLE_MEDIA_HOME_PAGE = "https://publisher.example/";
    public static final String SUPPORT_EMAIL = "contact@publisher.example";

    /* Sort types */
    public static final FileSorter.SortTypes DEFAULT_SORT_TYPE_ENUM = FileSorter.SortTypes.NAME_ASC;
    /**
     * Preference values for the sort order. DEFAULT_SORT_TYPE below must name the same order as
     * DEFAULT_SORT_TYPE_ENUM; both are currently ascending by name.
     */
    public static final String NAME_ASC = "s_name_asc";
    public static final String NAME_DESC = "s_name_desc";
    public static final String SIZE_ASC = "s_size_asc";
    public static final String SIZE_DESC = "s_size_desc";
    public static final String DATE_ASC = "s_date_asc";
    public static final String DATE_DESC = "s_date_desc";
    public static final String TYPE_ASC = "s_type_asc";
    public static final String TYPE_DESC = "s_type_desc";
    public static final String DEFAULT_SORT_TYPE = NAME_ASC;

    /* File list views */
    public static final FileList.FileView DEFAULT_FILE_LIST_VIEW_ENUM = FileList.FileView.DETAILED_LISTVIEW;
    /**
     * String forms of the list views. DEFAULT_FILE_LIST_VIEW matches DEFAULT_FILE_LIST_VIEW_ENUM,
     * the detailed list.
     */
    public static final String DETAILED_LISTVIEW = "detailed_listview";
    public static final String SIMPLE_GRIDVIEW = "simple_gridview";
    public static final String SIMPLE_LISTVIEW = "simple_listview";
    public static final String DEFAULT_FILE_LIST_VIEW = DETAILED_LISTVIEW;

    /**
     * Null means no last directory is stored.
     */
    public static final String LAST_DIRECTORY = null;

    /**
     * The enum counterpart of TOOLBAR_GONE.
     */
    public static final FileListToolbar.ToolbarView TOOLBAR_VIEW = FileListToolbar.ToolbarView.GONE;

    /* Main action bar menu */
    public static final FileListToolbar.ToolbarItem[] MAIN_TOOLBAR_ITEMS = {
            FileListToolbar.ToolbarItem.GO_HOME, FileListToolbar.ToolbarItem.UP_DIR,
            FileListToolbar.ToolbarItem.MULTI_SEL, FileListToolbar.ToolbarItem.JUMP_TO_DIR,
            FileListToolbar.ToolbarItem.NEW_FILE, FileListToolbar.ToolbarItem.FILE_VIEW,
            FileListToolbar.ToolbarItem.GO_BACK, FileListToolbar.ToolbarItem.GO_FRWD,
            FileListToolbar.ToolbarItem.SORT_TYPE, FileListToolbar.ToolbarItem.SEARCH,
            FileListToolbar.ToolbarItem.FILTER, FileListToolbar.ToolbarItem.BOOKMARKS,
            FileListToolbar.ToolbarItem.REFRESH, FileListToolbar.ToolbarItem.PREFERENCES,
            FileListToolbar.ToolbarItem.UPGRADE, FileListToolbar.ToolbarItem.MORE_GAMES,
            FileListToolbar.ToolbarItem.EXIT
    };

    /* When multiple selection mode is on */
    public static final FileListToolbar.ToolbarItem[] ACTION_TOOLBAR_ITEMS = {
            FileListToolbar.ToolbarItem.CANCEL_MULTI_SEL, FileListToolbar.ToolbarItem.SELECT_ALL,
            FileListToolbar.ToolbarItem.UNSELECT_ALL, FileListToolbar.ToolbarItem.COPY_FILES,
            FileListToolbar.ToolbarItem.MOVE_FILES, FileListToolbar.ToolbarItem.DELETE_FILES,
            FileListToolbar.ToolbarItem.COMPRESS_FILES, FileListToolbar.ToolbarItem.SHARE_FILES
    };

    /* File browsing and opening */
    public static final boolean ENABLE_FAST_SCROLL = true;
    /**
     * These are compile-time constants, so code that reads them is compiled with their values
     * inlined. Changing one needs a rebuild of every class that uses it.
     */
    public static final boolean SHOW_NAVIGATION_BAR = true;
    public static final boolean SHOW_STORAGE_BAR = false;
    public static final boolean NAVIGATION_BAR_BROWSING = true;
    public static final boolean EXPLORE_FILES = true;
    public static final boolean EXPLORE_DIRECTORIES = true;
    public static final boolean EXPLORE_DATABASE_FILES = true;
    public static final boolean EXPLORE_RAR_FILES = true;
    public static final boolean EXPLORE_ZIP_FILES = true;
    public static final boolean EXPLORE_TAR_FILES = true;
    public static final boolean SAVE_BACKUP_ON_FILE_EDIT = false;
    public static final boolean SHOW_SPECIAL_FILE_ICONS = true;
    public static final boolean SHOW_IMAGE_THUMBNAILS = true;
    public static final boolean SHOW_HIDDEN_FILES = true;
    public static final boolean LIST_FOLDERS_FIRST = true;

    public static final boolean ADD_PARENT_FOLDER = true;

    /* Misc */
    public static final String DATE_FORMAT = "MMM dd, yyyy KK:mm:ss a";
    /**
     * DATE_FORMAT is these two patterns joined by a space. "KK" is the hour 00 to 11 with the
     * marker "a", so 15:07:09 prints as 03:07:09 PM.
     */
    public static final String DEFAULT_DATE_FORMAT = "MMM dd, yyyy";
    public static final String DEFAULT_TIME_FORMAT = "KK:mm:ss a";

    public static final String BROWSE_TO_ACTION = "com.valdaza.root.browser.action.BROWSE_TO";
    /**
     * The standard launcher action for installing a home-screen shortcut.
     */
    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

}
