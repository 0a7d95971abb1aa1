/*
 * Installs bundled command-line tools. Each name in UTILS is copied from the app's assets under
 * "utils/" into the app's private files directory, made executable through a root command, and
 * then an optional listener is notified. Call setOnFinishedListener before getUtils, because
 * getUtils runs synchronously on the calling thread and fires the callback once, at the end. The
 * Context must be non-null, since the constructor reads its files directory right away.
 */
package com.valdaza.file.manager;

import android.content.Context;
import android.util.Log;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.file.manager.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class DownloadUtils {

    /**
     * Each name is both the asset file name under "utils/" and the installed file name, so a new
     * entry needs a matching asset.
     */
    public static final String[] UTILS = {"busybox", "sqlite3", "unrar", "zip"};

    private static final String TAG = "DownloadUtils";

    private static final int MSG_RESET_PROGRESS = 0;
    private static final int MSG_FINISHED = 1;

    private static final File SAVED_ASSETS_DIR = new File(Constants.EXTERNAL_STORAGE, "romtoolbox/assets");

    private static final String BASE_URL = Constants.BASE_URL + "rootbrowser/assets/";

    private Context mContext;

    /**
     * Read once in the constructor, and every copy lands here.
     */
    private File mFilesDir;

    private EasyDialog mPbarDialog;

    private int mIndex;

    private boolean mNeverDownload;

    /**
     * Optional. When it is null, getUtils finishes without a callback.
     */
    private OnFinishedListener mOnFinishedListener;

    public DownloadUtils(Context context) {
        mContext = context;
        mFilesDir = mContext.getFilesDir();
        mIndex = 0;
    }

    /**
     * Only missing files are copied. A copy that fails is deleted, so it is copied again next time,
     * and only a whole copy is made executable as root. An IOException skips just that tool.
     */
    private void copyUtilsFromAssets() {
        for (String util : UTILS) {
            File f = new File(mFilesDir, util);
            // Existence is the only test, so a file already present is never replaced, even if it
            // differs from the bundled asset.
            if (!f.exists()) {
                try {
                    boolean copied = FileUtils.copyInputStream(mContext.getAssets().open("utils/" + util), f);
                    Log.d(TAG, "copyUtils: " + util + ", success? " + copied);
                    if (!copied) {
                        f.delete();
                        continue;
                    }
                    // The path comes from File.toString(). Mode 0755 lets the owner read, write
                    // and execute, and everyone else read and execute.
                    Root.executeAsRoot(new String[]{"chmod 0755 " + f});
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The listener fires after the whole loop, whether or not any tool failed to copy.
     */
    public void getUtils() {
        copyUtilsFromAssets();
        if (mOnFinishedListener != null) {
            mOnFinishedListener.OnFinished();
        }
    }

    /**
     * Replaces any earlier listener. Passing null turns the callback off.
     */
    public void setOnFinishedListener(OnFinishedListener listener) {
        mOnFinishedListener = listener;
    }

    public interface OnFinishedListener {
        void OnFinished();
    }

}
