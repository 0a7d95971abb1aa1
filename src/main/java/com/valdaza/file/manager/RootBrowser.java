/*
 * Hosts a two-page file browser whose FileList objects are found in the static sFileLists map by
 * pager position; this activity walks that map to add, remove, restart and destroy entries across
 * both panels. An action starts when setActionButtons stores the target file, the list it came
 * from and a FileAction tag, then slides in a confirm bar. The positive button runs a copy, move,
 * extract or shortcut into the directory of the page now shown and feeds the results back into the
 * lists. Storage access is requested during creation, through the all-files settings screen on
 * Android 11 and later, and checked again on resume after that screen.
 */
package com.valdaza.file.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.valdaza.apps.root.Root;
import com.valdaza.file.manager.actions.CopyFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.MoveFile;
import com.valdaza.file.manager.actions.Shortcut;
import com.valdaza.file.manager.actions.extract.ExtractRar;
import com.valdaza.file.manager.actions.extract.ExtractTar;
import com.valdaza.file.manager.actions.extract.ExtractZip;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.permissions.PermissionUtils;
import com.valdaza.file.manager.toolbar.MainToolbar;
import com.valdaza.file.manager.toolbar.ToolbarListener;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.IvoryHelper;
import com.valdaza.file.manager.util.Prefs;
import com.jrummyapps.android.io.IOHelper;
import com.jrummyapps.rootbrowser.R;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RootBrowser extends AppCompatActivity {
    private static final String TAG = "FileLists";
    protected UnderlinePageIndicator pageIndicator;
    protected CustomViewPager pager;
    /**
     * True while the confirm bar is wanted. setActionButtons sets it and hideActionButtons clears
     * it. The slide-out end callback reads it, so a bar reopened during the animation is not
     * hidden.
     */
    public static boolean mIsActionButtonsVisible;
    // The files that are selected for the current action
    public static FileInfo sActionFile;
    /**
     * Only read in this class. It must be non-null before the positive button fires Copy_Multiple
     * or Move_Multiple, because the click handler calls size() on it.
     */
    public static List<FileInfo> sSelFiles;
    /**
     * The FileList that the current action is initiated from (for handling
     * delete after move).
     */
    private FileList mFromList;

    /**
     * Maps pager position to its FileList and is recreated empty in onCreate. The loops here read
     * keys 0 to size()-1 with get(i), so entries are expected under consecutive positions starting
     * at 0.
     */
    public static HashMap<Integer, FileList> sFileLists;

    protected FileListerAdapter pagerAdapter;
    
    /**
     * The home directories that are initially loaded for each pager item
     */
    private String[] mHomeDirectories;

    /**
     * Horizontal scroll views handed to the pager through setScrollViewIds in onCreate.
     */
    final int[] scrollViewIds = {
            R.id.hsv_btm_toolbar, R.id.hsv_top_toolbar, R.id.navigation_bar_hsv
    };
    
    private LinearLayout mButtonLayout;
    private Button mPositiveButton;
    private Button mNegativeButton;

    private Dialog mStoragePermissionDialog;
    /**
     * Set just before opening the all-files settings screen, so onResume checks access once on
     * return and then clears it.
     */
    private boolean mCheckStorageAccessPermissionOnResume = false;

    /**
     * The instance whose onCreate ran last, returned by getRootBrowser.
     */
    private static RootBrowser sActivity;

    // Listen for when action buttons are pushed
    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mPositiveButton) {
                Object tag = v.getTag();
                // With no tag, or a tag that is not a FileAction, the click ends here and the bar
                // stays on screen.
                if (tag == null || !(tag instanceof FileAction))
                    return;
                FileAction action = (FileAction) tag;

                // The bar is hidden before the list lookup, so it closes even when the current
                // page has no FileList.
                hideActionButtons();
                final FileList list = getFileList(getCurrentItem());
                if (list == null)
                    return;

                if (action == FileAction.Copy) {
                    File source = sActionFile.getFile();
                    // The destination keeps the source's name inside the current page's path. For
                    // example, copying /sdcard/a.txt while the page shows /data gives /data/a.txt.
                    File destination = new File(list.mPath,sActionFile.getFilename());
                    CopyFile copyFile = new CopyFile(RootBrowser.this,source,destination);
                    copyFile.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
                        @Override
                        public void OnCopiedFile(boolean success, File copiedTo) {
                            // Only successful copies are added to the target list. The source list
                            // is left unchanged.
                            if (success)
                                list.addFileToList(copiedTo.getAbsolutePath());
                        }
                    });
                    copyFile.copy();
                } else if (action == FileAction.Move) {
                    File source = sActionFile.getFile();
                    File destination = new File(list.mPath,sActionFile.getFilename());
                    MoveFile moveFile = new MoveFile(RootBrowser.this,source,destination);
                    moveFile.setOnMovedListener(new MoveFile.OnMovedListener() {
                        @Override
                        public void OnMoved(MoveFile moveFile,boolean success,File movedFrom,File movedTo) {
                            if (success) {
                                // An overwrite replaces a name that is already listed, so the
                                // entry is added only for a new name, which keeps duplicates out.
                                if (!moveFile.isOverwrite())
                                    list.addFileToList(movedTo.getAbsolutePath());
                                // The old path is removed from the list the action began in. It is
                                // also removed from the target list when that is a different
                                // object; when both are the same list, the second removal is
                                // skipped.
                                if (mFromList != null)
                                    mFromList.deleteFileFromList(movedFrom.getAbsolutePath());
                                if (mFromList != list)
                                    list.deleteFileFromList(movedFrom.getAbsolutePath());
                            }
                        }
                    });
                    // A single move checks for an existing destination and goes through
                    // askOverwrite. The multi-file move below calls move directly.
                    if (destination.exists())
                        moveFile.askOverwrite();
                    else
                        moveFile.move();

                } else if (action == FileAction.Extract) {
                    // The output folder is named by FileUtils.getNameWithNoExtension of the
                    // archive's name, inside the current page's path.
                    File output = new File(list.mPath,FileUtils.getNameWithNoExtension(
                            sActionFile.getFilename()));
                    // APK files use the zip extractor, as ZIP files do. Any type other than ZIP,
                    // APK, TAR or RAR does nothing.
                    if (sActionFile.getFileType() == FileType.FileTypes.ZIP ||
                            sActionFile.getFileType() == FileType.FileTypes.APK) {
                        new ExtractZip(list,sActionFile.getFile(), output).execute();
                    } else if (sActionFile.getFileType() == FileType.FileTypes.TAR) {
                        new ExtractTar(list,sActionFile.getFile(),output).execute();
                    } else if (sActionFile.getFileType() == FileType.FileTypes.RAR) {
                        new ExtractRar(list,sActionFile.getFile(), output).execute();
                    }

                } else if (action == FileAction.Create_Shortcut) {
                    // The shortcut takes the target's file name in the current directory.
                    File shortcut = new File(list.mPath,sActionFile.getFilename());
                    new Shortcut(list,sActionFile.getFile(),shortcut).create();

                } else if (action == FileAction.Copy_Multiple) {
                    // Builds the source array in the same order as the selection.
                    File[] sources = new File[sSelFiles.size()];

                    for (int i=0; i<sSelFiles.size(); i++)
                        sources[i] = sSelFiles.get(i).getFile();

                    // This copy is given the destination directory itself, not a path for each
                    // file. The listener adds whatever path each callback reports.
                    CopyFile copyFile = new CopyFile(RootBrowser.this,sources,new File(list.mPath));
                    copyFile.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
                        @Override
                        public void OnCopiedFile(boolean success,File copiedTo) {
                            if (success)
                                list.addFileToList(copiedTo.getAbsolutePath());
                        }
                    });
                    copyFile.copy();

                } else if (action == FileAction.Move_Multiple) {
                    File destination = new File(list.mPath);
                    // The FileInfo list is passed as it is. The callback does the same list
                    // bookkeeping as the single move.
                    MoveFile moveFile = new MoveFile(RootBrowser.this,sSelFiles,destination);
                    moveFile.setOnMovedListener(new MoveFile.OnMovedListener() {
                        @Override
                        public void OnMoved(MoveFile moveFile,boolean success,File movedFrom,File movedTo) {
                            if (success) {
                                if (!moveFile.isOverwrite())
                                    list.addFileToList(movedTo.getAbsolutePath());
                                if (mFromList != null)
                                    mFromList.deleteFileFromList(movedFrom.getAbsolutePath());
                                if (mFromList != list)
                                    list.deleteFileFromList(movedFrom.getAbsolutePath());
                            }
                        }
                    });
                    moveFile.move();
                }
            } else if (v == mNegativeButton) {
                hideActionButtons();
            }
        }
    };

    /**
     * Returns early when the activity is finishing, when access is already held, or when the
     * dialog is already showing, so repeated calls from onCreate and onResume show at most one
     * prompt. The dialog cannot be cancelled, so OK is the only way to dismiss it.
     */
    private void askForStoragePermissionIfNecessary() {
        if (isFinishing())
            return;
        if (PermissionUtils.hasStoragePermissions(this))
            return;
        if (mStoragePermissionDialog != null && mStoragePermissionDialog.isShowing())
            return;
        mStoragePermissionDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.warning_text)
                .setMessage(R.string.prepermission_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Android 11 and later opens the all-files access settings screen. Older
                        // versions use the runtime permission request.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            launchFilesAccessPermissionSettings();
                        } else {
                            PermissionUtils.requestStoragePermissions(RootBrowser.this);
                        }
                    }
                })
                .create();
        mStoragePermissionDialog.show();
    }

    public static void deleteTempStorage() {
        // Deletes the temp directory on a new background thread, so the caller in onDestroy does
        // not wait for the deletion.
        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();
                File tmp = new File(Constants.TEMP_STORAGE);
                if (tmp.exists())
                    FileUtils.deleteDirectory(tmp);
            }
        };
        thread.start();
    }

    /**
     * @return an instance of the {@link RootBrowser} activity
     */
    public static RootBrowser getRootBrowser() {
        return sActivity;
    }

    /**
     * Adds a file to all proper lists
     */
    public void addFileToList(String fileToAdd) {
        // Find proper list
        for (int i=0; i<sFileLists.size(); i++) {
            // Each list resolves the path through its own lister. A list gains the entry only when
            // the file's parent equals the path it shows, so the file appears in both panels when
            // both show that directory.
            FileList list = sFileLists.get(i);
            if (list == null)
                continue;

            FileInfo info = list.mFileLister.getFileInfo(fileToAdd);
            if (info == null)
                continue;

            String path = info.getFile().getParent();
            // A file at the root has a null parent, so "/" is used to match a list that shows the
            // root.
            if (path == null)
                path = "/";
            // Found the proper list
            if (path.equals(list.mPath)) {
                // Paths already shown are skipped, so repeated calls do not duplicate an entry.
                // The shown items are re-sorted with the list's own sorter.
                boolean doAdd = true;
                for (FileInfo file : list.mAdapter.getListItems()) {
                    if (file.getPath().equals(fileToAdd)) {
                        doAdd = false;
                        break;
                    }
                }
                if (doAdd) {
                    list.mAdapter.getListItems().add(info);
                    list.mSorter.sort(list.mAdapter.getListItems());
                    // The full listing that the filter reads gets it too.
                    list.mAllFiles.add(info);
                    list.mSorter.sort(list.mAllFiles);
                    list.mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Deletes a file from all proper file lists
     */
    public void deleteFileFromList(String fileToDelete) {
        // Every list is checked, whatever directory it shows, using an exact path match.
        for (int i=0; i<sFileLists.size();i++) {
            FileList list = sFileLists.get(i);
            if (list == null)
                continue;
            Iterator<FileInfo> iter = list.mAdapter.getListItems().iterator();
            while (iter.hasNext()) {
                // Only the first matching entry per list is removed, and the adapter is notified
                // only for lists that changed. The filter's full listing loses it too.
                FileInfo file = iter.next();
                if (file.getPath().equals(fileToDelete)) {
                    iter.remove();
                    list.mAllFiles.remove(file);
                    list.mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * @return the current displayed page item
     */
    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    /**
     * @return a FileList by ID
     */
    public FileList getFileList(int id) {
        return sFileLists.get(id);
    }
    
    /**
     * Hides the action buttons
     */
    public void hideActionButtons() {
        // Cleared first, so the end callback below and any later setActionButtons call both see
        // the bar as not wanted.
        mIsActionButtonsVisible = false;
        
        // The layout is set to GONE only when the slide-out ends, so the animation stays visible,
        // and only if no new action has asked for the bar meanwhile. The labels are cleared at once.
        Animation slideOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_out);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mIsActionButtonsVisible)
                    mButtonLayout.setVisibility(View.GONE);
            }
        });
        
        mButtonLayout.startAnimation(slideOut);
        mPositiveButton.setText("");
        mNegativeButton.setText("");
    }

    /**
     * Initializes the main toolbar
     */
    public void initToolbar(boolean withViewPager) {
        // Builds the toolbar on the window's root view, with the item list from Constants and a
        // new ToolbarListener.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();

        MainToolbar toolbar = new MainToolbar(this, root, withViewPager);

        toolbar.setToolbarItems(Constants.MAIN_TOOLBAR_ITEMS);

        toolbar.setOnToolbarItemClickListener(new ToolbarListener());
    }

  /**
   * Loads the setting preferences
   */
  public void loadPreferences() {
    Prefs prefs = new Prefs(this);
    
    // Holds exactly two home paths, one per panel, each read with its own key and default. The
    // array's length becomes the adapter's first page count, so this must run before the adapter
    // is built in onCreate.
    mHomeDirectories = new String[2];

    mHomeDirectories[0] = prefs.getString("fb_home_directory_p1",
        Constants.DEFAULT_HOME_DIRECTORY_PANEL1);
    
    mHomeDirectories[1] = prefs.getString("fb_home_directory_p2",
        Constants.DEFAULT_HOME_DIRECTORY_PANEL2);
  }
    
    @Override
    public void onBackPressed() {

        // Back goes only to the current page's list and never to the superclass, so Back by itself
        // does not finish the activity here. When the page has no list, nothing happens.
        FileList list = sFileLists.get(pager.getCurrentItem());
        if (list != null)
            list.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and preferences load before super.onCreate. mHomeDirectories must exist before
        // FileListerAdapter is built, because its count field reads the array's length.
        setTheme();
        loadPreferences(); // load some preferences
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fb_main);

        IOHelper.init(getApplication());

        sActivity = this;
        // A new map is made on each creation, so entries from an earlier instance are dropped.
        sFileLists = new HashMap<>();

        // Initialize ViewPager
        pager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        pagerAdapter = new FileListerAdapter(getSupportFragmentManager());
        
        // Important components
        mButtonLayout = (LinearLayout) findViewById(R.id.btns);
        mPositiveButton = (Button) findViewById(R.id.positive_button);
        mNegativeButton = (Button) findViewById(R.id.negative_button);

        // Make the first panel initially show the specified home directory
        Intent startingIntent = getIntent();
        String startingAction = startingIntent == null ? null : startingIntent.getAction();
        if (startingAction != null && startingAction.equals(Constants.BROWSE_TO_ACTION)) {
            // A browse-to intent replaces panel 1's start directory. Its extras are read without a
            // null check, so such intents must carry them.
            mHomeDirectories[0] = startingIntent.getExtras().getString(Constants.KEY_BROWSE_TO_PATH);
        }

        pager.setScrollViewIds(scrollViewIds);
        pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);
        pageIndicator.setFades(false);
        
        mPositiveButton.setOnClickListener(mOnButtonClickListener);
        mNegativeButton.setOnClickListener(mOnButtonClickListener);
        new DownloadUtils(this).getUtils();

        askForStoragePermissionIfNecessary();

        if (BusyBoxCheck.shouldCheckBusyBox(this))
            new BusyBoxCheck(this).execute();

        // Only show the toolbar in the Root Browser package
        if (getPackageName().equals("com.jrummyapps.rootbrowser")) {
            initToolbar(false);
        }

        IvoryHelper.requestConsentAndInitializeModules(() -> {
            // The callback may run late, so it first checks that the activity is neither destroyed
            // nor finishing before it requests the notification permission.
            if (isDestroyed() || isFinishing())
                return;
            PermissionUtils.maybeRequestNotificationsPermissions(this);
        });
    }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "onDestory()");
    // Temp cleanup runs in the background, then Root.destroy runs, then onDestroy for each page's
    // list.
    deleteTempStorage();
      
      Root.destroy();
        
      for (int i=0; i<sFileLists.size(); i++) {
        FileList list = sFileLists.get(i);
        if (list != null)
          list.onDestroy();
      }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes every key event straight to the superclass.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the storage request, only the first grant result is checked. A grant reloads the
        // home directory of the page now shown.
        if (requestCode == PermissionUtils.REQUEST_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted();
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart()");
        // Each list's onRestart runs before both reload flags in RootBrowserPrefs are reset to
        // false.
        for (int i=0; i<sFileLists.size(); i++) {
            FileList list = sFileLists.get(i);
            if (list != null)
                list.onRestart();
        }
        RootBrowserPrefs.sReloadPreferences = false;
        RootBrowserPrefs.sReloadFiles = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only on Android 11 and later after the settings screen was opened. The flag is
        // cleared first so later resumes skip this check, and access still not granted shows the
        // dialog again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                mCheckStorageAccessPermissionOnResume
        ) {
            mCheckStorageAccessPermissionOnResume = false;
            if (Environment.isExternalStorageManager()) {
                onStoragePermissionGranted();
            } else {
                askForStoragePermissionIfNecessary();
            }
        }
    }

    /**
     * Creates the file list adapter (ViewPager)
     */
    class FileListerAdapter extends FragmentPagerAdapter {
        /**
         * Starts at the number of home directories, 2, read when the adapter is created, so
         * loadPreferences must run first.
         */
        private int mCount = mHomeDirectories.length;

        public FileListerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Fragment getItem(int position) {
            String defaultStartDir = Constants.DEFAULT_HOME_DIRECTORY;
            // Positions past the array use the default home directory. With the count capped at 2
            // and two entries, this case is not reached.
            String startDir = position < mHomeDirectories.length ? mHomeDirectories[position] : defaultStartDir;
            return FileListFragment.newInstance(startDir, position);
        }

        /**
         * Sets the number of fragments to show
         */
        public void setCount(int count) {
            // Accepts only 1 or 2 and ignores any other value. It notifies the adapter before
            // moving to the last page, so the pager sees the new count.
            if (count <= 0 || count > 2)
                return;
            
            mCount = count;
            
            notifyDataSetChanged();
            
            // For example, setCount(1) selects position 0 and setCount(2) selects position 1.
            pager.setCurrentItem(count - 1);
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private void launchFilesAccessPermissionSettings() {
        // The flag is set before leaving, so onResume checks again on return. If no activity
        // handles the intent, the runtime permission request is used instead.
        mCheckStorageAccessPermissionOnResume = true;
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PermissionUtils.requestStoragePermissions(this);
        }
    }

    private void onStoragePermissionGranted() {
        // Only the page now shown reloads, at its home directory. The other page keeps its
        // listing.
        int position = getCurrentItem();
        FileList list = sFileLists.get(position);
        if (list != null)
            list.listFiles(list.mHomeDirectory);
    }

    /**
     * Prompts the user to confirm the command by pressing 1 of 2 buttons.
     */
    public void setActionButtons(String[] labels, FileInfo file, FileAction action) {
        // labels needs at least two entries: [0] labels the positive button and [1] the negative
        // one. The current page's list is stored as mFromList; the move callbacks remove the old
        // path from it.
        boolean wasVisible = mIsActionButtonsVisible;
        mIsActionButtonsVisible = true;
        sActionFile = file;
        mFromList = getFileList(getCurrentItem());
        
        mPositiveButton.setText(labels[0]);
        mNegativeButton.setText(labels[1]);
        mPositiveButton.setTag(action);
        
        // The slide-in plays only when the bar is not yet up (or is sliding out), so repeated calls
        // just update the labels and the action.
        if (!wasVisible || mButtonLayout.getVisibility() != View.VISIBLE) {
            mButtonLayout.setVisibility(View.VISIBLE);
            Animation slideIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_in);
            mButtonLayout.startAnimation(slideIn);
        }
    }
    
    public void setTheme() {
        // Runs before super.onCreate in onCreate, so the theme is in place when fb_main is
        // inflated.
        setTheme(R.style.ValdaZaAppsTheme_NoActionBar);
    }
    
}
