/*
 * Drives a file browser panel inside a given root view. It reads settings, binds a list view and a
 * grid view to one adapter, and fills the displayed list mFiles and the unfiltered copy mAllFiles
 * from either a filesystem directory or a folder inside a zip, rar or tar archive. Filesystem
 * directories are listed on a worker thread and the result is posted back through a Handler, while
 * the archive loaders list folders synchronously. Each navigation step updates shared state: the
 * current path fields, per-path scroll positions, the back and next history stacks, the navigation
 * bar buttons and the storage bar. The constructor's call order matters because each setup step
 * reads fields filled by the one before.
 */
package com.valdaza.file.manager.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.linearcolorbar.LinearColorBar;
import com.valdaza.apps.root.Remounter;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.file.manager.actions.CopyFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.MoveFile;
import com.valdaza.file.manager.actions.Shortcut;
import com.valdaza.file.manager.actions.extract.ExtractRar;
import com.valdaza.file.manager.actions.extract.ExtractTar;
import com.valdaza.file.manager.actions.extract.ExtractZip;
import com.valdaza.file.manager.actions.open_actions.APKhandler;
import com.valdaza.file.manager.actions.open_actions.ArchiveActions;
import com.valdaza.file.manager.actions.open_actions.LongClickDialog;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.actions.open_actions.ScriptHandler;
import com.valdaza.file.manager.adapter.FileListAdapter;
import com.valdaza.file.manager.ads.AdsEngine;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.sqlite.TableListActivity;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.toolbar.ToolbarHelper;
import com.valdaza.file.manager.toolbar.ToolbarListener;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.Prefs;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FileList {

	/**
	 * Keys of the two stacks in mBrowsingHistory: KEY_BACK holds visited directories ending with
	 * the current one, and KEY_NEXT holds directories left by going back.
	 */
	public static final String KEY_BACK = "back";
	public static final String KEY_NEXT = "next";

	private static Prefs mPrefs;
	protected String dateFormat;
	/**
	 * Archive loaders expect entry paths without a leading slash, so exactly one leading slash is
	 * removed: "/lib/x/" becomes "lib/x/", while "lib/" and "" pass through unchanged.
	 */
	public static final String getArchivePath(String p) {
		return (p.startsWith("/")) ? p.replaceFirst("/", "") : p;
	}
	/**
	 * Loaded from preferences. The explore flags decide whether a click opens a directory, archive
	 * or database in place or hands the file to the click listener; showHiddenFiles is checked on
	 * the worker thread after each directory listing.
	 */
	protected boolean exploreDirectories, exploreFiles, exploreZipFiles,
	exploreRarFiles, exploreTarFiles, exploreDatabaseFiles,
	showNavigationBar, showStorageBar, fastScrollEnabled,
	showImageThumbnails, showHiddenFiles;
	/**
	 * mListFoldersFirst is handed to each new FileSorter. While mMultiSelMode is on, a click
	 * toggles an item's selection instead of opening it.
	 */
	public boolean mListFoldersFirst, mMultiSelMode;
	/**
	 * When true and a RootBrowser instance exists, that instance shows and hides the action
	 * buttons instead of this panel's own button layout.
	 */
	public boolean mIsUsingOutsideToolbar;
	/**
	 * True, to add a ".." folder at the beginning of each directory listing.
	 * False, otherwise.
	 */
	protected boolean addParentFolder,
	/**
	 * True, to allow clicking on navigation bar folder buttons to navigate to
	 * the selected folder. False, otherwise.
	 */
	navigationBarClickable,
	/**
	 * True, if the warning toast has been shown to the user and they're about to exit
	 * FileBrowser. False, otherwise.
	 */
	backPressWarningShown, isTabbedView;

	/**
	 * The setting that determines the File List's behavior on back button pressed.
	 */
	protected String onBackPressedBehavior;

	/**
	 * The path at which pressing back no longer goes to the parent folder.
	 */
	protected String startPath;

	/**
	 * The last shown used storage size, or -1 when cleared.
	 */
	private long mLastUsedStorage,
	/**
	 * The last shown free storage size, or -1 when cleared.
	 */
	mLastFreeStorage;

	/**
	 * Maps a path to the first visible item index last saved for it; saveListViewLocation writes
	 * it and scrollToLastLocation reads it when that path is shown again.
	 */
	private HashMap<String, Integer> mListPositions;
	/**
	 * mFiles is the list handed to the adapter in setupViews. mAllFiles keeps the full last
	 * listing so the name filter can rebuild the view from it. mSelFiles supplies the sources for
	 * the multiple copy and move actions.
	 */
	public List<FileInfo> mFiles, mAllFiles, mSelFiles;
	public FileSorter.SortTypes mSortType;
	/**
	 * The filesystem directory last loaded by FileLoader. It keeps that value while an archive is
	 * open, so the copy, move and extract targets still resolve against it.
	 */
	public String mPath;
	/**
	 * The file the positive action button works on; it is set together with the button tag in
	 * setActionButtons.
	 */
	public FileInfo mActionFile;
	public boolean mIsViewingZipArchive,
	mIsViewingRarArchive,
	mIsViewingTarArchive;
	/**
	 * Each archive is described by its file path (mZipFile and so on) and the entry folder inside
	 * it (mZipPath and so on). As onBackPressed and openPath build it, the entry folder is "" at
	 * the archive root and otherwise has no leading slash and ends in a slash, such as "res/raw/".
	 */
	public String mZipFile, mZipPath, mRarFile, mRarPath, mTarFile, mTarPath;
	private static Handler mHandler;

	public FileListAdapter mAdapter;

	/**
	 * Created on the home directory, then pointed at each directory's mount point by restat in
	 * updateStorageUsage.
	 */
	private StatFs mStatFs;

	public ViewGroup mRootView;
	private ListView mListView;
	private GridView mGridView;

	/**
	 * Holds the two maps put in setupViews under KEY_BACK and KEY_NEXT. Each map is used as a
	 * stack whose keys run from 0 to size minus one, so its top entry is at size - 1.
	 */
	public HashMap<String, HashMap<Integer, String>> mBrowsingHistory;

	public EditText mFilter;
	public RelativeLayout mFilterLayout;
	private LinearLayout mButtonLayout, mStorageLayout;
	private HorizontalScrollView mNavBarScroller;
	public FileSorter mSorter;
	public String mHomeDirectory;
	public Context mContext;
	public FileListToolbar.ToolbarItem[] mMainToolbarItems, mActionToolbarItems;
	public FileList.FileView mFileView;
	public FileListToolbar.ToolbarView mToolbarView;
	private Button mPositiveButton, mNegativeButton;
	private LinearLayout mNavigatorBar;
	private LinearColorBar mColorBar;
	private TextView mStorageChartLabel, mUsedStorageText, mFreeStorageText;
	private FileListToolbar mToolbar;
	public ToolbarHelper mActionMenuHelper;
	private FileListToolbar.OnToolbarItemClickListener mOnToolbarListener;
	public Theme mTheme;
	private OnFileClickListener mOnFileClickListener;
	private OnFileLongClickListener mOnFileLongClickListener;
	private OnFileListExitListener mOnFileListExitListener;
	public FileLister mFileLister;

	/**
	 * SIMPLE_GRIDVIEW shows the grid view. Both list modes show the list view, which shares the
	 * same adapter.
	 */
	public enum FileView {
		DETAILED_LISTVIEW, SIMPLE_LISTVIEW, SIMPLE_GRIDVIEW
	}
	public enum Theme {
		Light_Theme, Dark_Theme
	};

	private static final String TAG = "FileList";

	/**
	 * Uses the root of the activity's content view, which must contain the widget ids that
	 * loadWidgets looks up.
	 */
	@SuppressWarnings("deprecation")
	public FileList(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView());
	}

	/**
	 * loadPreferences supplies the home directory, date format and sort type that
	 * initializeVariables needs. setupViews needs both the widgets and the adapter, sorter and
	 * lister created before it.
	 */
	public FileList(Context context, ViewGroup view) {
		mHandler = new Handler();
		mContext = context;
		mRootView = view;
		loadPreferences();
		loadWidgets();
		initializeVariables();
		setupViews();
	}

	private void initializeVariables() {
		mAdapter = new FileListAdapter(this);
		mSorter = new FileSorter(mSortType, mListFoldersFirst);
		mListPositions = new HashMap<String, Integer>();
		mFiles = new ArrayList<FileInfo>();
		mAllFiles = new ArrayList<FileInfo>();
		mSelFiles = new ArrayList<FileInfo>();
		mFileLister = new FileLister(mContext, dateFormat);
		mToolbar = new FileListToolbar(this);
		// Android's StatFs throws IllegalArgumentException when the home directory from
		// preferences cannot be stat'ed, which would abort construction.
		mStatFs = new StatFs(mHomeDirectory);
		mActionMenuHelper = new ToolbarHelper(this);
		mOnToolbarListener = new ToolbarListener();
		// These maps stay empty until setupViews puts the two stacks into them, so no navigation
		// may run before the constructor finishes.
		mBrowsingHistory = new HashMap<String, HashMap<Integer, String>>();
	}

	/**
	 * Every id must exist in the root view. A missing id leaves the field null, and the first call
	 * that touches that field fails.
	 */
	private void loadWidgets() {
		mNavBarScroller = (HorizontalScrollView) mRootView
				.findViewById(R.id.navigation_bar_hsv);
		mNavigatorBar = (LinearLayout) mRootView
				.findViewById(R.id.navigation_bar);
		mListView = (ListView) mRootView.findViewById(R.id.listview);
		mGridView = (GridView) mRootView.findViewById(R.id.gridview);
		mColorBar = (LinearColorBar) mRootView
				.findViewById(R.id.storage_color_bar);
		mStorageLayout = (LinearLayout) mRootView
				.findViewById(R.id.linear_colorbar);
		mStorageChartLabel = (TextView) mRootView
				.findViewById(R.id.storageChartLabel);
		mUsedStorageText = (TextView) mRootView
				.findViewById(R.id.usedStorageText);
		mFreeStorageText = (TextView) mRootView
				.findViewById(R.id.freeStorageText);
		mFilterLayout = (RelativeLayout) mRootView.findViewById(R.id.filter);
		mFilter = (EditText) mRootView.findViewById(R.id.et_filter);
		mButtonLayout = (LinearLayout) mRootView.findViewById(R.id.btns);
		mPositiveButton = (Button) mRootView.findViewById(R.id.positive_button);
		mNegativeButton = (Button) mRootView.findViewById(R.id.negative_button);
	}

	/**
	 * In tabbed view, RootBrowser handles the add and true is returned without checking its
	 * result. Otherwise the entry is added only when its parent is the current directory and no
	 * displayed item has the same path. For example, with mPath "/sdcard", "/sdcard/a.txt" is
	 * inserted and both lists are resorted, while "/data/a.txt" is only logged and returns false.
	 */
	public boolean addFileToList(String filePath) {
		if (isTabbedView) {
			RootBrowser rb = RootBrowser.getRootBrowser();
			if (rb != null) {
				rb.addFileToList(filePath);
				return true;
			}
		}
		FileInfo info = mFileLister.getFileInfo(filePath);
		if (info != null) {
			String parent = info.getFile().getParent();
			// File.getParent returns null for "/" itself, so the root path is compared as "/".
			if (parent == null) {
				parent = "/";
			}
			if (parent.equals(mPath)) {
				boolean fileExists = false;
				// The duplicate check looks only at the displayed items, which can be a filtered
				// subset of mAllFiles.
				for (FileInfo file : mAdapter.getListItems()) {
					if (file.getPath().equals(filePath)) {
						fileExists = true;
						break;
					}
				}
				if (!fileExists) {
					mAdapter.getListItems().add(info);
					mSorter.sort(mAdapter.getListItems());
					// The full listing that the filter reads gets it too.
					mAllFiles.add(info);
					mSorter.sort(mAllFiles);
					mAdapter.notifyDataSetChanged();
				} else {
					return false;
				}
				return true;
			} else {
				Log.i(TAG, parent + " != " + mPath);
			}
		} else {
			Log.i(TAG, "Failed getting file info for " + filePath);
		}
		return false;
	}

	/**
	 * Removes the first displayed item with this path and removes it from mAllFiles with
	 * List.remove, which matches by equals. Returns false when no displayed item matches, for
	 * example when the filter is hiding it.
	 */
	public boolean deleteFileFromList(String filePath) {
		if (isTabbedView) {
			RootBrowser rb = RootBrowser.getRootBrowser();
			if (rb != null) {
				rb.deleteFileFromList(filePath);
				return true;
			}
		}
		Iterator<FileInfo> iterator = mAdapter.getListItems().iterator();
		while (iterator.hasNext()) {
			FileInfo file = iterator.next();
			if (file.getPath().equals(filePath)) {
				iterator.remove();
				mAllFiles.remove(file);
				mAdapter.notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * Archive views report the entry folder inside the archive instead of mPath, checking zip
	 * first, then rar, then tar.
	 */
	public String getCurrentPath() {
		if (mIsViewingZipArchive) {
			return mZipPath;
		} else if (mIsViewingRarArchive) {
			return mRarPath;
		} else if (mIsViewingTarArchive) {
			return mTarPath;
		} else {
			return mPath;
		}
	}

	public HashMap<Integer, String> getHistory(String key) {
		return mBrowsingHistory.get(key);
	}
	/**
	 * Same order as the displayed list.
	 */
	public File[] getSelFiles(){
		List<FileInfo> selectedFiles = getSelectedFiles();
		File[] selFiles = new File[selectedFiles.size()];
		for (int i = 0; i < selFiles.length; i++) {
			selFiles[i] = selectedFiles.get(i).getFile();
		}
		return selFiles;
	}
	/**
	 * Only displayed items are scanned, so selected items hidden by the name filter are not
	 * returned.
	 */
	public List<FileInfo> getSelectedFiles() {
		List<FileInfo> files = mAdapter.getListItems();
		List<FileInfo> selFiles = new ArrayList<FileInfo>();
		for (FileInfo file : files) {
			if (file.isSelected()) {
				selFiles.add(file);
			}
		}
		return selFiles;
	}

	/**
	 * A history-saving FileLoader pushes each loaded path, so the top of the back stack is the
	 * current directory and the entry below it is the previous one. With back {0:"/", 1:"/sdcard",
	 * 2:"/sdcard/Music"}, backPath is "/sdcard". saveToHistory moves "/sdcard/Music" to the next
	 * stack and pops it from back. The loader runs with history off, so "/sdcard" stays on top,
	 * and it restores the saved scroll position. With only one back entry, key -1 yields null and
	 * nothing happens.
	 */
	public void goBackFromHistory() {
		if (isBrowsingRegularFiles()) {
			HashMap<Integer, String> backHistory = getHistory(KEY_BACK);
			String backPath = backHistory.get(backHistory.size() - 2);
			if (backPath != null) {
				saveToHistory(KEY_NEXT, mPath);
				FileLoader loader = new FileLoader(false, true);
				loader.setSaveHistory(false);
				loader.execute(backPath);
			}
		}
	}

	/**
	 * Takes the top of the next stack and loads it with a default FileLoader. Its history push
	 * finds that path on top of the next stack and pops it, so the entry moves back to the back
	 * stack. An empty next stack gives null and nothing happens.
	 */
	public void goForwardFromHistory() {
		if (isBrowsingRegularFiles()) {
			HashMap<Integer, String> nextHistory = getHistory(KEY_NEXT);
			String nextPath = nextHistory.get(nextHistory.size() - 1);
			if (nextPath != null) {
				listFiles(nextPath);
			}
		}
	}

	/**
	 * Delegated to RootBrowser when an outside toolbar is in use. Otherwise the layout slides out
	 * and is set GONE only when the animation ends, while the button texts are cleared at once.
	 */
	public void hideActionButtons() {
		if (mIsUsingOutsideToolbar) {
			RootBrowser rb = RootBrowser.getRootBrowser();
			if (rb != null) {
				rb.hideActionButtons();
				return;
			}
		}
		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation anim) {
				mButtonLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationStart(Animation anim) {
			}
		});
		mButtonLayout.startAnimation(animation);
		mPositiveButton.setText("");
		mNegativeButton.setText("");
	}

	/**
	 * True when none of the three archive flags is set.
	 */
	public boolean isBrowsingRegularFiles() {
		return !(mIsViewingZipArchive || mIsViewingRarArchive || mIsViewingTarArchive);
	}

	/**
	 * A default FileLoader saves the scroll position under the new directory's parent, records
	 * history and shows the new listing from the top.
	 */
	public void listFiles(String directory) {
		new FileLoader().execute(directory);
	}

	/**
	 * Installs the main toolbar and the default handlers: APK and script files get their own
	 * dialogs, and other files go to OpenFileActions. Then it lists the home directory.
	 */
	public void loadDefaultList() {
		setToolbar(mToolbarView, mMainToolbarItems);
		setOnFileClickListener(new OnFileClickListener() {
			@Override
			public void onFileClicked(View v, FileInfo file) {
				if (file.getFileType() == FileType.FileTypes.APK) {
					new APKhandler(FileList.this, file).showDialog();
				} else if (file.getFileType() == FileType.FileTypes.SCRIPT) {
					new ScriptHandler(mContext, file).showDialog();
				} else {
					new OpenFileActions(mContext).openFile(file);
				}
			}
		});
		setOnFileLongClickListener(new OnFileLongClickListener() {
			@Override
			public void onFileLongClick(View v, FileInfo file) {
				new LongClickDialog(FileList.this, file).create().show();
			}
		});

		listFiles();
	}

	/**
	 * Each setting has a default for when it is missing. The toolbar items, the theme and the
	 * clickable navigation bar are fixed here rather than read. mPrefs is static, so every
	 * instance shares the Prefs of the last instance that loaded preferences.
	 */
	public void loadPreferences() {
		mPrefs = new Prefs(mContext);
		dateFormat = mPrefs.getDateFormat();
		mFileView = mPrefs.getFileView();
		mSortType = mPrefs.getSortType();
		mToolbarView = mPrefs.getToolbarView();
		onBackPressedBehavior = mPrefs.getString(
				"fb_on_back_pressed_behavior", Constants.BACK_PRESSED_BEHAVIOR);
		addParentFolder = mPrefs.getBoolean("fb_add_parent_folder", true);
		exploreDirectories = mPrefs.getBoolean("fb_explore_directories", true);
		exploreFiles = mPrefs.getBoolean("fb_explore_files", true);
		exploreDatabaseFiles = mPrefs.getBoolean("fb_explore_database_files",
				true);
		exploreZipFiles = mPrefs.getBoolean("fb_explore_zip_files", true);
		exploreRarFiles = mPrefs.getBoolean("fb_explore_rar_files", true);
		exploreTarFiles = mPrefs.getBoolean("fb_explore_tar_files", true);
		showStorageBar = mPrefs.getBoolean("fb_show_storage_bar", false);
		showNavigationBar = mPrefs.getBoolean("fb_show_navigation_bar", true);
		fastScrollEnabled = mPrefs.getBoolean("fb_enable_fast_scroll", true);
		showImageThumbnails = mPrefs.getBoolean("fb_show_image_thumbnails", true);
		mHomeDirectory = mPrefs.getString("fb_home_directory",
				Constants.DEFAULT_HOME_DIRECTORY);
		mListFoldersFirst = mPrefs.getBoolean("fb_list_folders_first", true);
		showHiddenFiles = mPrefs.getBoolean("fb_show_hidden_files", true);
		navigationBarClickable = true;
		mMainToolbarItems = Constants.MAIN_TOOLBAR_ITEMS;
		mActionToolbarItems = Constants.ACTION_TOOLBAR_ITEMS;
		mTheme = Theme.Dark_Theme;
	}

	/**
	 * In an archive, back moves one entry folder up and leaves the archive from its root. In a
	 * filesystem directory, it goes to the parent unless the current path is "/" or startPath.
	 * There, the first press only shows a warning toast, unless the behavior is to exit on the
	 * first attempt, and the next press calls onExit.
	 */
	public void onBackPressed() {
		String newPath = new File(mPath).getParent();
		if (mIsViewingZipArchive) {
			// The "/" prefix lets File.getParent walk the entry folder. "a/b/" gives "/a", which
			// becomes "a/". "a/" gives "/", which becomes "". At "", File("/").getParent() is
			// null, so archive mode ends and the directory holding the archive is loaded with its
			// saved position.
			mZipPath = new File("/" + mZipPath).getParent();
			if (mZipPath == null) {
				mIsViewingZipArchive = false;
				new FileLoader(false, true).execute(new File(mZipFile)
						.getParent());
			} else {
				mZipPath = mZipPath.replaceFirst("/", "");
				if (!mZipPath.equals("")) {
					mZipPath += "/";
				}
				new ZipFileLoader(mZipFile, mZipPath).execute();
			}
		} else if (mIsViewingRarArchive) {
			mRarPath = new File("/" + mRarPath).getParent();
			if (mRarPath == null) {
				mIsViewingRarArchive = false;
				new FileLoader(false, true).execute(new File(mRarFile)
						.getParent());
			} else {
				mRarPath = mRarPath.replaceFirst("/", "");
				if (!mRarPath.equals("")) {
					mRarPath += "/";
				}
				new RarFileLoader(mRarFile, mRarPath).execute();
			}
		} else if (mIsViewingTarArchive) {
			mTarPath = new File("/" + mTarPath).getParent();
			if (mTarPath == null) {
				mIsViewingTarArchive = false;
				new FileLoader(false, true).execute(new File(mTarFile)
						.getParent());
			} else {
				mTarPath = mTarPath.replaceFirst("/", "");
				if (!mTarPath.equals("")) {
					mTarPath += "/";
				}
				new TarFileLoader(mTarFile, mTarPath).execute();
			}
		} else {
			// newPath is null at "/". startPath stops back navigation at a chosen directory even
			// when it has a parent.
			if (newPath != null
					&& (startPath == null || !startPath.equals(mPath))) {
				new FileLoader(false, true).execute(newPath);
			} else {
				// backPressWarningShown is reset when a click or openZip opens a folder, archive
				// or database, so the warning appears again after further navigation.
				if (!onBackPressedBehavior.equals(Constants.EXIT_ON_FIRST_ATTEMPT)
						&& !backPressWarningShown) {
					Toast.makeText(mContext,
							mContext.getString(R.string.tst_on_back_pressed),
							Toast.LENGTH_LONG).show();
					backPressWarningShown = true;
				} else {
					onExit(false);
				}
			}
		}
	}

	public void onDestroy() {
	}

	/**
	 * An exit listener takes precedence over finishing. Without one, the activity is finished
	 * unless the behavior is NEVER_EXIT, which only a true shouldFinish overrides. Nothing happens
	 * when the context is not an Activity.
	 */
	public void onExit(boolean shouldFinish) {
		if (mOnFileListExitListener != null) {
			mOnFileListExitListener.onFileListExit();
		} else if (!onBackPressedBehavior.equals(Constants.NEVER_EXIT) || shouldFinish) {
			if (mContext instanceof Activity) {
				((Activity) mContext).finish();
			}
		}
	}

	/**
	 * Clears the static reload flags that onRestart checks, so a later restart does not reload
	 * again.
	 */
	public void onPreferencesReloaded() {
		RootBrowserPrefs.sReloadPreferences = false;
		RootBrowserPrefs.sReloadFiles = false;
	}

	/**
	 * Reloads only when RootBrowserPrefs.sReloadPreferences is set; sReloadFiles decides whether
	 * the current listing is rebuilt as well.
	 */
	public void onRestart() {
		if (RootBrowserPrefs.sReloadPreferences)
			reloadPreferences(RootBrowserPrefs.sReloadFiles);
	}

	/**
	 * Paths come from navigation bar tags such as "/lib/x/" or from getCurrentPath. Inside an
	 * archive, the leading slash is dropped to form the entry folder. Outside one, the directory
	 * is loaded without saving a position, and the position stored for it is restored.
	 */
	public void openPath(String path) {
		if (mIsViewingZipArchive) {
			mZipPath = getArchivePath(path);
			new ZipFileLoader(mZipFile, mZipPath).execute();
		} else if (mIsViewingRarArchive) {
			mRarPath = getArchivePath(path);
			new RarFileLoader(mRarFile, mRarPath).execute();
		} else if (mIsViewingTarArchive) {
			mTarPath = getArchivePath(path);
			new TarFileLoader(mTarFile, mTarPath).execute();
		} else {
			// File drops the tag's trailing slash, so mPath keeps the form of the other listings.
			new FileLoader(false, true).execute(new File(path).getAbsolutePath());
		}
	}

	/**
	 * Icon of the zip file opened by openZip or a click, shown on the root button of the
	 * navigation bar; rar and tar use fixed icons.
	 */
	private Drawable mZipIcon;

	/**
	 * Does nothing when zip browsing is off or the file fails FileUtils.isZipFile. The scroll
	 * position is saved under the directory holding the archive, so leaving the archive through
	 * onBackPressed returns to the same spot.
	 */
	public void openZip(FileInfo zip) {
		if (exploreZipFiles && FileUtils.isZipFile(zip.getPath())) {
			mZipIcon = zip.getFileIcon();
			mIsViewingZipArchive = true;
			mZipFile = zip.getPath();
			mZipPath = "";
			saveListViewLocation(new File(mZipFile).getParent());
			new ZipFileLoader(mZipFile, mZipPath).execute();
			backPressWarningShown = false;
		}
	}

	/**
	 * A new FileLister is built so a changed date format takes effect. Then the view mode,
	 * sorting, navigation bar, fast scroll and storage bar are reapplied. With reloadCurrentList,
	 * the current directory or archive folder is loaded again through openPath.
	 */
	public void reloadPreferences(boolean reloadCurrentList) {
		loadPreferences();
		mFileLister = new FileLister(mContext, dateFormat);
		mFileLister.setAddParent(addParentFolder);
		setFileView(mFileView);
		setSortType(mSortType);
		setNavigationBar(showNavigationBar);
		mListView.setFastScrollEnabled(fastScrollEnabled);
		if (showStorageBar) {
			updateStorageUsage();
		} else {
			mStorageLayout.startAnimation(AnimationUtils.loadAnimation(
					mContext, R.anim.slide_down));
			mStorageLayout.setVisibility(View.GONE);
		}
		if (reloadCurrentList) {
			openPath(getCurrentPath());
		}
	}

	/**
	 * Saves the first visible item position of the current view. The value is
	 * assigned to the hash key indicated as the parameter.
	 * 
	 * @param key
	 *            The hash key to use for saving the first visible item position.
	 */
	public void saveListViewLocation(String key) {
		// The grid and the list keep separate positions, so the one shown in the current mode is
		// read.
		int firstVisibleItem;
		switch (mFileView) {
		case SIMPLE_GRIDVIEW:
			firstVisibleItem = mGridView.getFirstVisiblePosition();
			break;
		default:
			firstVisibleItem = mListView.getFirstVisiblePosition();
			break;
		}
		mListPositions.put(key, firstVisibleItem);
	}

	/**
	 * The ".." entry is never selected, and only displayed items are changed.
	 */
	public void selectAll() {
		for (FileInfo file : mAdapter.getListItems()) {
			if (!file.getFilename().equals("..")) {
				file.setSelected(true);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * buttonTitles needs at least two entries, one for the positive and one for the negative
	 * button. The action is stored as the positive button's tag, where mOnButtonClickListener
	 * reads it. The slide-in animation plays only if the layout was not visible.
	 */
	public void setActionButtons(String[] buttonTitles, FileInfo actionFile,
			FileAction action) {
		if (mIsUsingOutsideToolbar) {
			RootBrowser rb = RootBrowser.getRootBrowser();
			if (rb != null) {
				rb.setActionButtons(buttonTitles, actionFile, action);
				return;
			}
		}
		mActionFile = actionFile;
		mPositiveButton.setText(buttonTitles[0]);
		mNegativeButton.setText(buttonTitles[1]);
		mPositiveButton.setTag(action);

		if (mButtonLayout.getVisibility() != View.VISIBLE) {
			mButtonLayout.setVisibility(View.VISIBLE);
			mButtonLayout.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_left_in));
		}
	}

	/**
	 * Both views share one adapter, so switching only changes which view is visible; the adapter
	 * is notified so its views are redrawn.
	 */
	public void setFileView(FileView mode) {
		mFileView = mode;
		mAdapter.notifyDataSetChanged();
		switch (mode) {
		case DETAILED_LISTVIEW:
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			break;
		case SIMPLE_LISTVIEW:
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			break;
		case SIMPLE_GRIDVIEW:
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void setIsTabbedView(boolean isTabbedView) {
		this.isTabbedView = isTabbedView;
	}

	public void setIsUsingOutsideToolbar(boolean isUsingOutsideToolbar) {
		mIsUsingOutsideToolbar = isUsingOutsideToolbar;
	}

	public boolean isShowingImageThumbnails() {
		return showImageThumbnails;
	}

	/**
	 * Ignored inside archives. Enabling swaps in the action toolbar items. Disabling restores the
	 * main items and clears the selection flags of the displayed items. With an outside toolbar,
	 * the bottom toolbar is also shown or hidden.
	 */
	public void setMultiSelMode(boolean enable) {
		if (isBrowsingRegularFiles()) {
			mMultiSelMode = enable;
			if (mMultiSelMode) {
				if (mIsUsingOutsideToolbar) {
					mToolbar.setView(FileListToolbar.ToolbarView.BTM_TOOLBAR);
					mToolbar.slideToolbarUp();
				}
				mToolbar.setToolbarItems(Constants.ACTION_TOOLBAR_ITEMS);
			} else {
				if (mIsUsingOutsideToolbar) {
					mToolbar.setView(FileListToolbar.ToolbarView.GONE);
				}
				mToolbar.setToolbarItems(Constants.MAIN_TOOLBAR_ITEMS);
				for (FileInfo d : mAdapter.getListItems()) {
					d.setSelected(false);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only the scroll container is hidden. The loaders still rebuild the buttons inside it
	 * whenever showNavigationBar is set.
	 */
	public void setNavigationBar(boolean show) {
		int visibility = (show) ? View.VISIBLE : View.GONE;
		mNavBarScroller.setVisibility(visibility);
	}

	public void setOnFileClickListener(OnFileClickListener listener) {
		mOnFileClickListener = listener;
	}

	public void setOnFileListExitListener(OnFileListExitListener listener) {
		mOnFileListExitListener = listener;
	}

	public void setOnFileLongClickListener(OnFileLongClickListener listener) {
		mOnFileLongClickListener = listener;
	}

	/**
	 * A new sorter is built so later loads use the new order. Here only the displayed items are
	 * resorted; mAllFiles keeps its order until the next load.
	 */
	public void setSortType(FileSorter.SortTypes sortType) {
		mSortType = sortType;
		mSorter = new FileSorter(mSortType, mListFoldersFirst);
		mSorter.sort(mAdapter.getListItems());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Items are set only when the toolbar is not GONE. The listener from setToolbarListener, or
	 * the default ToolbarListener, is attached on each call.
	 */
	public void setToolbar(FileListToolbar.ToolbarView toolbarView,
			FileListToolbar.ToolbarItem[] toolbarItems) {
		mToolbar.setView(toolbarView);
		if (toolbarView != FileListToolbar.ToolbarView.GONE) {
			mToolbar.setToolbarItems(toolbarItems);
		}
		if (mOnToolbarListener != null) {
			mToolbar.setOnToolbarItemClickListener(mOnToolbarListener);
		}
	}

	public void setToolbarListener(FileListToolbar.OnToolbarItemClickListener listener) {
		mOnToolbarListener = listener;
	}

	/**
	 * Mirror of selectAll, again skipping the ".." entry.
	 */
	public void unSelectAll() {
		for (FileInfo file : mAdapter.getListItems()) {
			if (!file.getFilename().equals("..")) {
				file.setSelected(false);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	public void listFiles() {
		listFiles(mHomeDirectory);
	}

	/**
	 * Entries whose getFile returns null are kept. Removing through the iterator avoids a
	 * ConcurrentModificationException while filtering in place.
	 */
	private void removeHiddenFiles(List<FileInfo> files) {
		Iterator<FileInfo> fileItr = files.iterator();
		while (fileItr.hasNext()) {
			FileInfo info = fileItr.next();
			File file = info.getFile();
			if (file != null && file.isHidden()) {
				fileItr.remove();
			}
		}
	}

	/**
	 * A KEY_BACK push appends the path. If the top of the next stack is that same path, the user
	 * is moving forward and that entry is popped; any other navigation clears forward history. A
	 * KEY_NEXT push appends to the next stack and pops the back stack's top. Example: with next
	 * {0:"/b"}, pushing "/b" to back pops it, while pushing "/c" clears next. On an empty next
	 * stack, key -1 yields null, so it is left alone.
	 */
	private void saveToHistory(String key, String value) {
		HashMap<Integer, String> backHistory = getHistory(KEY_BACK);
		HashMap<Integer, String> nextHistory = getHistory(KEY_NEXT);
		if (key.equals(KEY_BACK)) {
			backHistory.put(backHistory.size(), value);
			String lastNext = nextHistory.get(nextHistory.size() - 1);
			if (lastNext != null) {
				if (lastNext.equals(value)) {
					nextHistory.remove(nextHistory.size() - 1);
				} else {
					nextHistory.clear();
				}
			}
		} else if (key.equals(KEY_NEXT)) {
			nextHistory.put(nextHistory.size(), value);
			backHistory.remove(backHistory.size() - 1);
		}
	}

	/**
	 * Returns true when a saved position existed; otherwise the view scrolls to the top.
	 */
	private boolean scrollToLastLocation(String currentPath) {
		Integer lastPos = mListPositions.get(currentPath);
		if (lastPos != null) {
			scrollToPosition(lastPos);
			return true;
		} else {
			scrollToPosition(0);
			return false;
		}
	}

	/**
	 * The list applies the selection at once and again 100 ms later through its message queue,
	 * while the grid applies it only after the delay. This makes the position hold after the
	 * adapter change has been laid out.
	 */
	private void scrollToPosition(final int pos) {
		switch (mFileView) {
		case SIMPLE_GRIDVIEW:
			mGridView.clearFocus();
			mGridView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mGridView.setSelection(pos);
				}
			}, 100);
			break;
		default:
			mListView.clearFocus();
			mListView.setSelectionFromTop(pos, 0);
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(pos);
				}
			}, 100);
			break;
		}
	}

	/**
	 * Builds one button per path segment. "/sdcard/Music" splits into "", "sdcard" and "Music",
	 * giving tags "/", "/sdcard/" and "/sdcard/Music/" that openPath later opens. "/" splits into
	 * nothing and is treated as one empty segment. The empty first segment becomes the root
	 * button, which shows the home icon or the open archive's icon and no name.
	 */
	private void setDirectoryButtons(String rootPath) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNavigatorBar.removeAllViews();
		// Archive loaders pass "/" plus the entry folder, so a doubled leading slash is reduced to
		// one before splitting.
		rootPath = (rootPath.startsWith("//")) ? rootPath.replaceFirst("/", "")
				: rootPath;
		String[] dirs = rootPath.split(File.separator);
		if (dirs.length == 0) {
			dirs = new String[] { "" };
		}
		String cPath = "";
		for (String dir : dirs) {
			View folder = inflater.inflate(R.layout.fb_folder_path,
					mNavigatorBar, false);
			TextView folderName = (TextView) folder
					.findViewById(R.id.folder_name);
			ImageView folderIcon = (ImageView) folder.findViewById(R.id.fb_home);
			cPath += dir + "/";
			if (dir.equals("")) {
				if (mIsViewingZipArchive) {
					if (mZipIcon != null) {
						folderIcon.setImageDrawable(mZipIcon);
					} else {
						folderIcon.setImageResource(R.drawable.fb_zip);
					}
				} else if (mIsViewingRarArchive) {
					folderIcon.setImageResource(R.drawable.fb_rar);
				} else if (mIsViewingTarArchive) {
					folderIcon.setImageResource(R.drawable.fb_tar);
				} else {
					folderIcon.setImageResource(R.drawable.fb_home);
				}
				folderName.setVisibility(View.GONE);
			} else {
				int ico = -1;
				// Each segment is typed by its accumulated path, such as "/sdcard/". A type with
				// no icon case hides the icon and shows only the name.
				switch (FileType.getDirectoryType(cPath)) {
				case EXTERNAL_STORAGE_DIR:
					ico = R.drawable.fb_sdcard;
					break;
				case DOWNLOAD_DIR:
					ico = R.drawable.fb_download_folder;
					break;
				case MUSIC_DIR:
					ico = R.drawable.fb_audio_folder;
					break;
				case PICTURE_DIR:
					ico = R.drawable.fb_pic_folder;
					break;
				case VIDEO_DIR:
					ico = R.drawable.fb_video_folder;
					break;
				case SYSTEM_DIR:
					ico = R.drawable.fb_system_folder;
					break;
				case FONT_DIR:
					ico = R.drawable.fb_font_folder;
					break;
				default:
					break;
				}
				if (ico != -1) {
					folderIcon.setImageResource(ico);
				} else {
					folderIcon.setVisibility(View.GONE);
				}
				folderName.setText(dir);
			}
			folder.setTag(cPath);
			folder.setClickable(true);
			if (navigationBarClickable) {
				folder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view.isSoundEffectsEnabled()) {
							view.playSoundEffect(SoundEffectConstants.CLICK);
						}
						String path = (String) view.getTag();
						openPath(path);
					}
				});
			}
			mNavigatorBar.addView(folder);
		}
		// Scrolls to the right end after the new buttons are laid out, so the deepest folder is
		// visible.
		mNavBarScroller.postDelayed(new Runnable() {
			@Override
			public void run() {
				mNavBarScroller.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}

	/**
	 * Both history stacks must exist before any load, because saveToHistory reads them without
	 * null checks. The list and the grid share the adapter and the listeners, and the adapter is
	 * given mFiles.
	 */
	private void setupViews() {
		mBrowsingHistory.put(KEY_NEXT, new HashMap<Integer, String>());
		mBrowsingHistory.put(KEY_BACK, new HashMap<Integer, String>());
		mFileLister.setAddParent(addParentFolder);
		mAdapter.setListItems(mFiles);
		mListView.setAdapter(mAdapter);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
		mGridView.setOnItemLongClickListener(mOnItemLongClickListener);
		mListView.setFastScrollEnabled(fastScrollEnabled);
		mGridView.setFastScrollEnabled(fastScrollEnabled);
		mFilter.addTextChangedListener(mFilterTextWatcher);
		mPositiveButton.setOnClickListener(mOnButtonClickListener);
		mNegativeButton.setOnClickListener(mOnButtonClickListener);
		setNavigationBar(showNavigationBar);
		setFileView(mFileView);
	}

	/**
	 * The canonical path resolves symbolic links before the mount lookup; if that fails, mPath is
	 * used as is. If restat throws, the bar is left as it was. The bar splits the total into other
	 * used space, the sizes of the listed entries and free space. With 100 GB total, 40 GB free
	 * and 10 GB listed, the ratios are 0.5, 0.1 and 0.4.
	 */
	private void updateStorageUsage() {
		String path = mPath;
		try {
			path = new File(this.mPath).getCanonicalPath();
		} catch (IOException e) {
		}
		Remounter.Mount mount = Remounter.getMountFromPath(path);
		String mountPoint = null;
		if (mount != null) {
			mountPoint = mount.mountPoint;
		}
		long currentStorage, totalStorage, totalUsedStorage;
		String actuallyMounted = null;
		if (mountPoint != null) {
			try {
				mStatFs.restat(mountPoint);
				totalUsedStorage = 0;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, e.getLocalizedMessage());
				return;
			}
			try {
				// StatFs block counts and sizes are ints here, so one is cast to long before
				// multiplying to avoid overflow on large volumes.
				totalStorage = (long) mStatFs.getBlockCount()
						* mStatFs.getBlockSize();
			} catch (IllegalArgumentException e) {
				totalStorage = 0;
			}
			try {
				currentStorage = (long) mStatFs.getAvailableBlocks()
						* mStatFs.getBlockSize();
			} catch (IllegalArgumentException e) {
				currentStorage = 0;
			}
			// Known mount points get a translated label, and any other mount point is shown as its
			// path.
			if (mountPoint.equals(Constants.EXTERNAL_STORAGE)
					|| mountPoint.equals("/mnt/sdcard-ext")
					|| mountPoint.equals("/storage/sdcard0")) {
				actuallyMounted = mContext
						.getString(R.string.tv_storage_label_sd);
			} else if (mountPoint.equals(Constants.ANDROID_SYSTEM_DIRECTORY)) {
				actuallyMounted = mContext
						.getString(R.string.tv_storage_label_system);
			} else if (mountPoint.equals(Constants.DATA_DIRECTORY)) {
				actuallyMounted = mContext
						.getString(R.string.tv_storage_label_internal);
			} else {
				actuallyMounted = mountPoint;
			}
			// Sums getFileSize over the current listing; this gives the middle segment of the bar.
			for (FileInfo file : mFiles) {
				totalUsedStorage += file.getFileSize();
			}
		} else {
			totalStorage = 0;
			totalUsedStorage = 0;
			currentStorage = 0;
		}

		if (totalStorage > 0) {
			if (actuallyMounted != null) {
				mStorageChartLabel.setText(actuallyMounted);
			}
			mColorBar.setRatios(
					((float) (totalStorage - currentStorage - totalUsedStorage))
							/ totalStorage,
							((float) totalUsedStorage) / totalStorage,
							((float) currentStorage) / totalStorage);
			long currentUsedStorage = (totalStorage - currentStorage);
			// Texts are rewritten only when the value changed. After a hidden state the cached
			// values are -1, so the next real value always redraws.
			if (mLastUsedStorage != currentUsedStorage) {
				mLastUsedStorage = currentUsedStorage;
				String usedStorage = Formatter.formatShortFileSize(mContext,
						currentUsedStorage);
				mUsedStorageText.setText(mContext.getString(R.string.tv_used,
						usedStorage));
			}
			if (mLastFreeStorage != currentStorage) {
				mLastFreeStorage = currentStorage;
				String freeStorage = Formatter.formatShortFileSize(mContext,
						currentStorage);
				mFreeStorageText.setText(mContext.getString(R.string.tv_free,
						freeStorage));
			}
			if (mStorageLayout.getVisibility() != View.VISIBLE) {
				mStorageLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.slide_up));
				mStorageLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// With no mount point or a zero total, the bar slides away, all ratios are zero, and
			// the texts are cleared once, marking the caches with -1.
			if (mStorageLayout.getVisibility() != View.GONE) {
				mStorageLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.slide_down));
				mStorageLayout.setVisibility(View.GONE);
			}
			mColorBar.setRatios(0f, 0f, 0f);
			if (mLastUsedStorage != -1) {
				mLastUsedStorage = -1;
				mUsedStorageText.setText("");
			}
			if (mLastFreeStorage != -1) {
				mLastFreeStorage = -1;
				mFreeStorageText.setText("");
			}
		}
	}

	/**
	 * Loads a filesystem directory. execute must run on a thread with a Looper, because the
	 * Handler it creates posts the result back to that thread. There, both lists, the scroll
	 * position, the navigation bar and the storage bar are updated.
	 */
	public class FileLoader {
		private boolean mSaveLvPos, mScrollToLastPos;
		private boolean mSaveHistory;

		/**
		 * Used when entering a directory: the current position is saved for its parent, and the
		 * new listing starts at the top.
		 */
		public FileLoader() {
			this(true, false);
		}

		/**
		 * The back and navigation callers pass false and true: nothing is saved, and the position
		 * stored for the target is restored.
		 */
		public FileLoader(boolean saveLvPos, boolean scrollToLastPos) {
			mSaveLvPos = saveLvPos;
			mScrollToLastPos = scrollToLastPos;
			mSaveHistory = true;
		}

		public void execute(final String dir) {
			// Clearing the archive flags first makes any filesystem load end archive browsing.
			mIsViewingZipArchive = false;
			mIsViewingTarArchive = false;
			mIsViewingRarArchive = false;
			// The path, the position and the history change here, on the calling thread that
			// reads them, not on the worker.
			mPath = dir;
			if (mSaveLvPos) {
				// The key is the parent of the new directory. Going from "/sdcard", scrolled to
				// item 12, into "/sdcard/Music" stores 12 under "/sdcard", and backing out to
				// "/sdcard" restores it.
				saveListViewLocation(new File(mPath).getParent());
			}
			if (mSaveHistory) {
				saveToHistory(KEY_BACK, mPath);
			}
			final Handler handler = new Handler();
			Thread worker = new Thread() {
				@Override
				public void run() {
					// If listing throws, the exception is logged and an empty list is still
					// published, so the view shows no entries instead of the old ones.
					final List<FileInfo> files = new ArrayList<FileInfo>();
					try {
						files.addAll(mFileLister.listFiles(dir));
						mSorter.sort(files);
					} catch (Exception e) {
						Log.i(TAG, "Exception while listing files in " + dir,
								e);
					}
					// Hidden files are removed on the worker thread before the result is
					// published.
					if (!showHiddenFiles) {
						removeHiddenFiles(files);
					}

					// The runnable reads mPath when it runs, so it uses whatever path the latest
					// execute set.
					handler.post(new Runnable() {
						@Override
						public void run() {
							mFiles.clear();
							mAllFiles.clear();
							mFiles.addAll(files);
							mAllFiles.addAll(files);
							mAdapter.notifyDataSetChanged();
							if (mScrollToLastPos) {
								scrollToLastLocation(mPath);
							} else {
								scrollToPosition(0);
							}
							if (showNavigationBar) {
								setDirectoryButtons(mPath);
							}
							if (showStorageBar) {
								updateStorageUsage();
							}
						}
					});
				}
			};
			worker.start();
		}

		/**
		 * Must be set before execute. goBackFromHistory turns it off because it edits the stacks
		 * itself.
		 */
		public void setSaveHistory(boolean saveHistory) {
			mSaveHistory = saveHistory;
		}
	}

	/**
	 * Lists a folder inside a rar archive synchronously on the calling thread, unlike FileLoader,
	 * and touches neither the history nor the storage bar. Its fields shadow the outer mRarFile
	 * and mRarPath with the values given at construction.
	 */
	public class RarFileLoader {
		private String mRarFile, mRarPath;

		public RarFileLoader(String rarFile, String rarPath) {
			mRarFile = rarFile;
			mRarPath = rarPath;
		}

		public void execute() {
			List<FileInfo> files = new ArrayList<FileInfo>();
			try {
				files.addAll(mFileLister.getRarFiles(mRarFile, mRarPath));
				mSorter.sort(files);
			} catch (Exception e) {
				Log.e(TAG,
						"Exception while listing files in " + mRarFile + "/"
								+ mRarPath, e);
			}
			// At the archive root nothing is saved here, because the opener saved the position
			// under the archive's directory. With the archive at "/sdcard/a.rar" and folder
			// "x/y/", File normalizes the path to "/sdcard/a.rar/x/y". The position is therefore
			// stored under "/sdcard/a.rar/x", the key restored when "x/" is shown again.
			if (mRarPath != null && !mRarPath.equals("")) {
				saveListViewLocation(new File("/" + mRarFile, mRarPath)
						.getParent());
			}
			mFiles.clear();
			mAllFiles.clear();
			mFiles.addAll(files);
			mAllFiles.addAll(files);
			mAdapter.notifyDataSetChanged();
			// Restores the position by the same absolute key, or scrolls to the top when nothing
			// was saved.
			scrollToLastLocation(new File("/" + mRarFile, mRarPath)
					.getAbsolutePath());
			if (showNavigationBar) {
				// The "/" prefix gives the navigation bar a root segment for the archive: "x/y/"
				// becomes buttons tagged "/", "/x/" and "/x/y/".
				setDirectoryButtons("/" + mRarPath);
			}
		}
	}

	/**
	 * Follows the same steps as RarFileLoader, using the tar listing and the tar fields.
	 */
	public class TarFileLoader {
		private String mTarFile, mTarPath;

		public TarFileLoader(String tarFile, String tarPath) {
			mTarFile = tarFile;
			mTarPath = tarPath;
		}

		public void execute() {
			List<FileInfo> files = new ArrayList<FileInfo>();
			try {
				files.addAll(mFileLister.getTarFiles(mTarFile, mTarPath));
				mSorter.sort(files);
			} catch (Exception e) {
				Log.e(TAG,
						"Exception while listing files in " + mTarFile + "/"
								+ mTarPath, e);
			}
			if (mTarPath != null && !mTarPath.equals("")) {
				saveListViewLocation(new File("/" + mTarFile, mTarPath)
						.getParent());
			}
			mFiles.clear();
			mAllFiles.clear();
			mFiles.addAll(files);
			mAllFiles.addAll(files);
			mAdapter.notifyDataSetChanged();
			scrollToLastLocation(new File("/" + mTarFile, mTarPath)
					.getAbsolutePath());
			if (showNavigationBar) {
				setDirectoryButtons("/" + mTarPath);
			}
		}
	}

	/**
	 * Follows the same steps as RarFileLoader, using the zip listing and the zip fields.
	 */
	public class ZipFileLoader {
		private String mZipFile, mZipPath;

		public ZipFileLoader(String zip, String zipPath) {
			mZipFile = zip;
			mZipPath = zipPath;
		}

		public void execute() {
			List<FileInfo> files = new ArrayList<FileInfo>();
			try {
				files.addAll(mFileLister.getZipFiles(mZipFile, mZipPath));
				mSorter.sort(files);
			} catch (Exception e) {
				Log.e(TAG,
						"Exception while listing files in " + mZipFile + "/"
								+ mZipPath, e);
			}
			if (mZipPath != null && !mZipPath.equals("")) {
				saveListViewLocation(new File("/" + mZipFile, mZipPath)
						.getParent());
			}
			mFiles.clear();
			mAllFiles.clear();
			mFiles.addAll(files);
			mAllFiles.addAll(files);
			mAdapter.notifyDataSetChanged();
			scrollToLastLocation(new File("/" + mZipFile, mZipPath)
					.getAbsolutePath());
			if (showNavigationBar) {
				setDirectoryButtons("/" + mZipPath);
			}
		}
	}

	/**
	 * A ".." entry behaves like the back key, and in multi-select mode a click only toggles
	 * selection. Any other click builds a completion listener and passes it to AdsEngine, through
	 * separate calls for directories and files. The actual opening runs whenever AdsEngine invokes
	 * that listener.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, final View view,
				final int position, long id) {
			final FileInfo f = mAdapter.getItem(position);
			if (f.getFilename().equals("..")) {
				onBackPressed();
			} else if (mMultiSelMode) {
				f.setSelected(!f.isSelected());
				mAdapter.notifyDataSetChanged();
			} else {
				AdsEngine.InterstitialCompletionListener completionListener = () -> {
					// The listener can run after the view is gone, so it stops when the view or
					// its context is null.
					if (view == null || view.getContext() == null) {
						return;
					}

					// Inside an archive, folders are opened by their entry path and files get the
					// archive action dialog.
					if (mIsViewingZipArchive) {
						if (f.isDirectory()) {
							mZipPath = f.getPath();
							new ZipFileLoader(mZipFile, mZipPath).execute();
						} else {
							new ArchiveActions(mContext, mZipFile, f.getPath())
									.showDialog();
						}
					} else if (mIsViewingRarArchive) {
						if (f.isDirectory()) {
							mRarPath = f.getPath();
							new RarFileLoader(mRarFile, mRarPath).execute();
						} else {
							new ArchiveActions(mContext, mRarFile, f.getPath())
									.showDialog();
						}
					} else if (mIsViewingTarArchive) {
						if (f.isDirectory()) {
							mTarPath = f.getPath();
							new TarFileLoader(mTarFile, mTarPath).execute();
						} else {
							new ArchiveActions(mContext, mTarFile, f.getPath())
									.showDialog();
						}
					} else if (exploreDirectories && f.isDirectory()) {
						// A directory is entered with a default FileLoader, which saves the
						// current position under the parent key, and the back warning is reset.
						backPressWarningShown = false;
						new FileLoader().execute(f.getPath());
					} else {
						// Files are explored in place only when the action buttons are not
						// showing. ZIP and JAR share the zip path. A disabled explore setting, or
						// a zip that fails the content check, falls through to the click listener.
						if (exploreFiles
								&& !RootBrowser.mIsActionButtonsVisible) {
							switch (f.getFileType()) {
							case ZIP:
							case JAR:
								if (exploreZipFiles
										&& FileUtils.isZipFile(f.getPath())) {
									mZipIcon = f.getFileIcon();
									mIsViewingZipArchive = true;
									mZipFile = f.getPath();
									mZipPath = "";
									saveListViewLocation(new File(mZipFile)
											.getParent());
									new ZipFileLoader(mZipFile, mZipPath).execute();
									backPressWarningShown = false;
									return;
								}
								break;
							case TAR:
								if (exploreTarFiles) {
									mIsViewingTarArchive = true;
									mTarFile = f.getPath();
									mTarPath = "";
									saveListViewLocation(new File(mTarFile)
											.getParent());
									new TarFileLoader(mTarFile, mTarPath).execute();
									backPressWarningShown = false;
									return;
								}
								break;
							case RAR:
								if (exploreRarFiles) {
									mIsViewingRarArchive = true;
									mRarFile = f.getPath();
									mRarPath = "";
									saveListViewLocation(new File(mRarFile)
											.getParent());
									new RarFileLoader(mRarFile, mRarPath).execute();
									backPressWarningShown = false;
									return;
								}
								break;
							case DATABASE:
								if (exploreDatabaseFiles) {
									// Databases open in TableListActivity, with the file path
									// passed as an extra.
									Intent intent = new Intent(mContext,
											TableListActivity.class);
									intent.putExtra(TableListActivity.EXTRA_DATABASE, f.getPath());
									mContext.startActivity(intent);
									backPressWarningShown = false;
									return;
								}
								break;
							default:
								break;
							}
						}
						// Every file not handled above reaches the click listener, if one is set.
						if (mOnFileClickListener != null) {
							mOnFileClickListener.onFileClicked(view, f);
						}
					}
				};

				if (f.isDirectory()) {
					AdsEngine.directoryClicked(completionListener);
				} else {
					AdsEngine.fileClicked(completionListener);
				}
			}
		}
	};

	/**
	 * Reads mFiles by position. Returns true, consuming the long click, for any entry but ".."
	 * outside archives, even when no listener is set; otherwise it returns false.
	 */
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				int position, long id) {
			FileInfo info = mFiles.get(position);
			if (!info.getFilename().equals("..")) {
				if (isBrowsingRegularFiles()) {
					if (mOnFileLongClickListener != null) {
						mOnFileLongClickListener.onFileLongClick(view, info);
					}
					return true;
				}
			}
			return false;
		}
	};
	/**
	 * The positive button runs the FileAction stored in its tag against mActionFile or mSelFiles,
	 * always targeting the directory mPath, and each branch hides the buttons before starting. The
	 * negative button only hides them.
	 */
	private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == mPositiveButton) {
				Object obj = view.getTag();
				if (obj != null && obj instanceof FileAction) {
					FileAction action = (FileAction) obj;
					if (action == FileAction.Copy) {
						hideActionButtons();
						File src = mActionFile.getFile();
						// The copy keeps the source name in the current directory. On success,
						// addFileToList shows it if it lies in the current directory.
						File dst = new File(mPath, mActionFile.getFilename());
						CopyFile copy = new CopyFile(mContext, src, dst);
						copy.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
							@Override
							public void OnCopiedFile(boolean copied, File file) {
								if (copied) {
									addFileToList(file.getAbsolutePath());
								}
							}
						});
						copy.copy();
					} else if (action == FileAction.Move) {
						hideActionButtons();
						File src = mActionFile.getFile();
						File dst = new File(mPath, mActionFile.getFilename());
						MoveFile move = new MoveFile(mContext, src, dst);
						move.setOnMovedListener(new MoveFile.OnMovedListener() {
							@Override
							public void OnMoved(MoveFile task, boolean moved,
									File src, File dst) {
								// An overwrite replaced an entry already listed, so only a new
								// name is added. The source is removed from the listing in either
								// case.
								if (moved) {
									if (!task.isOverwrite()) {
										addFileToList(dst.getAbsolutePath());
									}
									deleteFileFromList(src.getAbsolutePath());
								}
							}
						});
						// An existing target first asks about overwriting instead of moving
						// directly.
						if (FileUtils.fileExists(dst.getAbsolutePath())) {
							move.askOverwrite();
						} else {
							move.move();
						}
					} else if (action == FileAction.Extract) {
						hideActionButtons();
						// Extraction goes to a folder named after the archive without its
						// extension. APK files are extracted as zip, and types other than zip,
						// APK, tar and rar start nothing.
						File dst = new File(mPath, FileUtils
								.getNameWithNoExtension(mActionFile
										.getFilename()));
						if (mActionFile.getFileType() == FileType.FileTypes.ZIP
								|| mActionFile.getFileType() == FileType.FileTypes.APK) {
							new ExtractZip(FileList.this,
									mActionFile.getFile(), dst).execute();
						} else if (mActionFile.getFileType() == FileType.FileTypes.TAR) {
							new ExtractTar(FileList.this,
									mActionFile.getFile(), dst).execute();
						} else if (mActionFile.getFileType() == FileType.FileTypes.RAR) {
							new ExtractRar(FileList.this,
									mActionFile.getFile(), dst).execute();
						}
					} else if (action == FileAction.Create_Shortcut) {
						hideActionButtons();
						File dst = new File(mPath, mActionFile.getFilename());
						new Shortcut(FileList.this, mActionFile.getFile(), dst)
						.create();
					} else if (action == FileAction.Copy_Multiple) {
						hideActionButtons();
						// mSelFiles is converted to File objects, which are copied into the
						// current directory.
						File[] srcFiles = new File[mSelFiles.size()];
						for (int i = 0; i < mSelFiles.size(); i++) {
							srcFiles[i] = mSelFiles.get(i).getFile();
						}
						CopyFile copy = new CopyFile(mContext, srcFiles,
								new File(mPath));
						copy.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
							@Override
							public void OnCopiedFile(boolean copied, File file) {
								if (copied) {
									addFileToList(file.getAbsolutePath());
								}
							}
						});
						copy.copy();
					} else if (action == FileAction.Move_Multiple) {
						hideActionButtons();
						File dst = new File(mPath);
						// The multiple move has no existence check and calls move directly.
						MoveFile move = new MoveFile(mContext, mSelFiles, dst);
						move.setOnMovedListener(new MoveFile.OnMovedListener() {
							@Override
							public void OnMoved(MoveFile task, boolean moved,
									File src, File dst) {
								if (moved) {
									if (!task.isOverwrite()) {
										addFileToList(dst.getAbsolutePath());
									}
									deleteFileFromList(src.getAbsolutePath());
								}
							}
						});
						move.move();
					}
				}
			} else if (view == mNegativeButton) {
				hideActionButtons();
			}
		}
	};

	/**
	 * Only onTextChanged does work: it rebuilds the displayed items from mAllFiles.
	 */
	private TextWatcher mFilterTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Ignored while the filter bar is hidden, so text changes made then leave the list
			// alone.
			if (mFilterLayout.getVisibility() == View.VISIBLE) {
				// Matching is a case-insensitive substring test, so an empty filter matches every
				// name and restores the full listing. For "mus", "Music" and "Amusement.mp3" stay.
				String filter = mFilter.getText().toString().toLowerCase();
				int filterLen = filter.length();
				List<FileInfo> listItems = mAdapter.getListItems();
				listItems.clear();
				for (FileInfo file : mAllFiles) {
					String name = file.getFilename();
					if (filterLen <= name.length()
							&& name.toLowerCase().contains(filter)) {
						listItems.add(file);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	};
}
