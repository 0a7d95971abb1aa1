/*
 * Checks the device's BusyBox binary on a background thread and, back on the UI thread, may show a
 * dialog offering to install or update it. The background step runs the bare "busybox" command
 * through a root-capable shell and maps its first output line to one of four status codes. Only
 * the not-installed and outdated codes lead to a dialog. A shared preference,
 * "show_busybox_update_dialog", is read both before a check and before the dialog, and the
 * dialog's checkbox writes it.
 */
package com.valdaza.file.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CompoundButton;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.shell.Shell;
import com.jrummyapps.android.shell.superuser.check.SuCheck;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Reusable class that checks for the BusyBox binary on the device and verifies
 * its version.  It uses an AsyncTask to do it off the UI thread.  If more
 * grain control is desired implement the logic yourself.
 */
public class BusyBoxCheck extends AsyncTask<Void, Void, Integer> {

    /* Constants */
    public static final int BUSYBOX_STATUS_NOT_INSTALLED = 1;
    public static final int BUSYBOX_STATUS_OUTDATED = 2;
    public static final int BUSYBOX_STATUS_CURRENT = 3;
    public static final int BUSYBOX_STATUS_UNKNOWN = 4;

    /**
     * Compared against the version string with every non-digit removed, so "v1.26.2" becomes 1262
     * and "v1.25.1" becomes 1251.
     */
    public static final int CURRENT_BUSYBOX_VERSION = 1262;

    private static final String TAG = "BusyBoxCheck";

    /* Members */
    private final WeakReference<Activity> weakActivity;

    /**
     * The activity is used to show the BusyBox dialog once the check
     * has completed.
     */
    public BusyBoxCheck(Activity activity) {
        // Holding the activity only weakly lets it be garbage-collected while the check runs;
        // onPostExecute then sees null and skips the dialog.
        weakActivity = new WeakReference<Activity>(activity);
    }

    /* Static Methods */

    /**
     * Determine if the busybox version installed is current
     *
     * @return A status that should be displayed to the user
     */
    private static int getBusyboxStatus() {
        // Any exception inside, such as a failed integer parse or a missing second token, falls
        // through to BUSYBOX_STATUS_UNKNOWN.
        try {
            String output = null;
            // Without an executable su the check is not attempted and the status is UNKNOWN, which
            // never produces a dialog.
            if (SuCheck.get().isExecutable) {
                // Run with no arguments, busybox prints its usage banner; a failed run leaves
                // output null and is reported as NOT_INSTALLED.
                Shell.CommandResult result = Shell.sh.run("busybox");
                if (result.success())
                    output = result.stdout;
            } else {
                return BUSYBOX_STATUS_UNKNOWN;
            }

            if (output != null) {
                String[] outputLines = output.split("\n");
                // The second whitespace-separated token of the first line is taken as the version,
                // e.g. "BusyBox v1.26.2-valdaza (...)" gives "v1.26.2-valdaza". A first line with a
                // single token throws, and the catch below turns that into BUSYBOX_STATUS_UNKNOWN.
                String version = outputLines[0].split("\\s+")[1];

                Log.i(TAG, "found busybox " + version);

                String rom = null;
                // Everything after the first dash is the suffix, e.g. "v1.26.2-foo" gives "foo";
                // with no dash the suffix stays null.
                int dashIndex = version.indexOf("-");
                if(dashIndex != -1 && dashIndex < version.length()) {
                    rom = version.substring(dashIndex + 1);
                }

                // A suffix ending in "valdaza" counts as current whatever the numeric version is.
                if(rom != null && rom.endsWith("valdaza")) {
                    return BUSYBOX_STATUS_CURRENT;
                } else {
                    // Non-digits are stripped from the whole token, suffix included, before
                    // parsing.
                    int versionCode = Integer
                            .parseInt(version.replaceAll("[^0-9]*", ""));
                    boolean upToDate = true;

                    // An exact version match with a foreign suffix is OUTDATED, while a higher
                    // version code is CURRENT whatever its suffix.
                    if (versionCode == CURRENT_BUSYBOX_VERSION) {
                        if (rom != null && !rom.equalsIgnoreCase("valdaza")) {
                            Log.i(TAG, "busybox version is up-to-date but not ours");
                            upToDate = false;
                        }
                    } else if (versionCode < CURRENT_BUSYBOX_VERSION) {
                        Log.i(TAG, "busybox is not up-to-date");
                        upToDate = false;
                    }

                    if (!upToDate) {
                        return BUSYBOX_STATUS_OUTDATED;

                    } else {
                        Log.i(TAG, "busybox is up-to-date");
                    }

                    return BUSYBOX_STATUS_CURRENT;
                }
            } else {
                Log.i(TAG, "busybox isn't installed on the device.");
                return BUSYBOX_STATUS_NOT_INSTALLED;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error while checking for busybox", ex);
        }

        return BUSYBOX_STATUS_UNKNOWN;
    }

    /**
     * Decides whether a check should run at all. A disabled dialog preference stops it before the
     * counter changes.
     */
    public static boolean shouldCheckBusyBox(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("show_busybox_update_dialog", true)) {
            return false;
        }

        // Increase the amount of times we have checked
        int checkCount = prefs.getInt("prompt_install_busybox_count", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Each call that gets this far stores the incremented count, so the count grows even when
        // false is returned.
        editor.putInt("prompt_install_busybox_count", ++checkCount);
        editor.commit();

        File assetsFile = new File(
                Environment.getExternalStorageDirectory(), "romtoolbox/assets");

        // On the first counted call the count is 1, so this returns true only if the external
        // "romtoolbox/assets" directory exists; from the second call on it returns true.
        return assetsFile.isDirectory() || checkCount > 1;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return getBusyboxStatus();
    }

    @Override
    protected void onPostExecute(Integer status) {
        // Runs on the UI thread once doInBackground returns, so the activity is checked for being
        // gone or finishing before a dialog is built on it.
        Activity activity = weakActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        new ShowBusyboxDialog(activity, status).run();
    }

    /**
     * Holds a strong reference to the activity only for the moment the dialog is built.
     */
    private static class ShowBusyboxDialog implements Runnable {
        private final Activity activity;
        private final int status;

        ShowBusyboxDialog(Activity activity, int status) {
            this.activity = activity;
            this.status = status;
        }

        @Override
        public void run() {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);

            // The preference is read again here because it may have been turned off after
            // shouldCheckBusyBox was called.
            if(!prefs.getBoolean("show_busybox_update_dialog", true)) {
                return;
            }

            String msg;

            // CURRENT, UNKNOWN and any unexpected code return without a dialog; only NOT_INSTALLED
            // and OUTDATED set a message.
            switch (status) {
                case BUSYBOX_STATUS_CURRENT:
                case BUSYBOX_STATUS_UNKNOWN:
                    return;

                case BUSYBOX_STATUS_NOT_INSTALLED:
                    msg = "Please install BusyBox to enable full functionality.";
                    break;

                case BUSYBOX_STATUS_OUTDATED:
                    msg = "There is an update available for BusyBox.";
                    break;

                default:
                    return;
            }

            new EasyDialog.Builder(activity)
                    .setTitle("BusyBox for Android")
                    .setMessage(msg)
                    .setCheckBox("Don't show again", false, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // A checked box stores false, which makes both shouldCheckBusyBox and
                            // run return early from then on; unchecking stores true again.
                            editor.putBoolean("show_busybox_update_dialog", !isChecked);
                            editor.commit();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            PackageManager pm = activity.getPackageManager();

                            String[] packages = new String[] {
                                    "com.valdaza.busybox.installer",
                                    "com.valdaza.busybox.installer.pro"
                            };

                            // Tries the two installer packages in order. A package that is not
                            // installed gives a null launch intent, and a failed start moves on to
                            // the next package. The first successful start ends the handler.
                            for(String packageName : packages) {
                                Intent intent = pm.getLaunchIntentForPackage(packageName);
                                if (intent == null) {
                                    continue;
                                }

                                try {
                                    activity.startActivity(intent);
                                    return;
                                } catch (Exception e) {
                                    // Skip
                                }
                            }

                            // Reached only when neither installer could be launched: the store
                            // app's market URI is tried first, then the web store page if no
                            // activity handles it. Any other failure is swallowed, so pressing OK
                            // may do nothing.
                            try {
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.valdaza.busybox.installer")));
                                } catch (ActivityNotFoundException anf) {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("https://play.google.com/store/apps/details?id=com.valdaza.busybox.installer")));
                                }
                            } catch (Exception ex) {
                                // Just ignore it!
                            }
                        }
                    }).show();
        }
    }

};
