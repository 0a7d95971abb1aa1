/*
 * Reads an APK file's label, icon and package name through the PackageManager, then offers to
 * install it, uninstall the matching installed app, or browse it as an archive. Work happens in
 * two steps. loadAppInfo fills the cached fields from getApplicationInfo. showDialog runs
 * loadAppInfo first if it has not run yet, then builds the dialog from those fields. The install
 * or uninstall choice comes from mIsInstalled, so it reflects the state at load time, not the
 * moment the button is pressed.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.rootbrowser.R;

import java.io.File;

public class APKhandler {
	private static final String TAG = APKhandler.class.getSimpleName();

	private FileInfo mFile;
	private PackageManager mPm;
	private Context mContext;

	private ApplicationInfo mAppInfo;
	private Drawable mAppIcon;
	private String mPackageName;
	private String mAppName;
	private FileList mFileList;

	/**
	 * mLoaded marks that loadAppInfo has run, even if it found no package data; mIsInstalled stays
	 * false unless the installed copy is this very file.
	 */
	private boolean mIsInstalled, mLoaded;

	private int mThemeId;

	public APKhandler(FileList fileList, FileInfo selectedFile) {
		this(fileList, selectedFile, MainUtil.getDialogTheme());
	}

	/**
	 * mContext is replaced after the chained constructor runs, but mPm stays the PackageManager of
	 * the file list's context.
	 */
	public APKhandler(FileList fileList, FileInfo selectedFile, Context context) {
		this(fileList, selectedFile);
		mContext = context;
	}

	public APKhandler(FileList fileList, FileInfo selectedFile, int themeId) {
		mFileList = fileList;
		mContext = mFileList.mContext;
		mFile = selectedFile;
		mThemeId = themeId;
		mPm = mContext.getPackageManager();
	}

	/**
	 * Parses the archive at mFile's path with no extra flags and returns null when the file cannot
	 * be parsed as a package, so callers must check the result.
	 */
	public ApplicationInfo getApplicationInfo() {
		String apkPath = mFile.getPath();
		PackageInfo packageInfo = mPm.getPackageArchiveInfo(apkPath, 0);

		if (packageInfo != null) {
			// This is needed to make retrieving app label and app icon
			// successful
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			appInfo.sourceDir = apkPath;
			appInfo.publicSourceDir = apkPath;
			return appInfo;
		}
		return null;
	}

	public void loadAppInfo() {
		mAppInfo = getApplicationInfo();
		if (mAppInfo != null) {
			// An OutOfMemoryError while decoding the icon is logged and leaves mAppIcon null, so
			// the dialog shows no icon; the label and package name are still read.
			try {
				mAppIcon = mAppInfo.loadIcon(mPm);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Error getting icon for " + mFile);
			}
			mAppName = mAppInfo.loadLabel(mPm).toString();
			mPackageName = mAppInfo.packageName;
			try {
				// Marks the file as installed only if the system has a package of the same name
				// whose source APK is this exact path. For example, browsing an installed app's
				// own base APK counts, while a copy of it on external storage does not. A missing
				// package leaves mIsInstalled false.
				PackageInfo packageInfo = mPm.getPackageInfo(mPackageName, 0);
				if (packageInfo.applicationInfo.sourceDir.equals(mAppInfo.sourceDir)) {
					mIsInstalled = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		// Set even when parsing failed, so showDialog will not retry and the message is then
		// formatted with a null app name.
		mLoaded = true;
	}

	public void showDialog() {
		// Parses the package only on the first call; later calls reuse the cached fields.
		if (!mLoaded) {
			loadAppInfo();
		}

		new EasyDialog.Builder(mContext, mThemeId).setTitle(R.string.dt_apk_handler).setIcon(mAppIcon)
				.setMessage(mContext.getString(R.string.dm_apk_handler, mAppName)).setNegativeButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setNeutralButton(R.string.db_view, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Lets the user browse the APK's contents as a ZIP archive through the
						// file list.
						mFileList.openZip(mFile);
					}
				})
				.setPositiveButton(mIsInstalled ? R.string.db_uninstall : R.string.db_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mIsInstalled) {
							Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", mPackageName,
									null));

							// The uninstall screen starts only if some activity handles the
							// intent; otherwise the button just closes the dialog.
							if (uninstall.resolveActivity(mContext.getPackageManager()) != null) {
								mContext.startActivity(uninstall);
							}
						} else {
							if (mFile != null) {
								File file = mFile.getFile();
								// Falls back to building a File from the stored path when the
								// FileInfo holds no File object.
								if (file == null && mFile.getPath() != null) {
									file = new File(mFile.getPath());
								}

								if (file != null) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
										intent.setData(FileUtils.getContentUriForFile(mContext, file));
										intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										if (intent.resolveActivity(mContext.getPackageManager()) != null) {
											mContext.startActivity(intent);
										}
									} else {
										Intent install = new Intent(Intent.ACTION_VIEW);
										install.setDataAndType(Uri.fromFile(file),
												"application/vnd.android.package-archive");
										if (install.resolveActivity(mContext.getPackageManager()) != null) {
											mContext.startActivity(install);
										}
									}
								}
							}
						}
					}
				}).show();
	}
}
