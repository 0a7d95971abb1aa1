/*
 * Offers two actions for a single entry inside a ZIP, APK, JAR, TAR or RAR archive. It can extract
 * the entry to a temporary folder and open it, or extract it to the shared extraction folder. The
 * archive type is fixed in the constructor from the archive path's extension. Each action shows a
 * non-cancelable progress dialog, runs the extraction on a new thread, and reports back by sending
 * message codes to mHandler. mHandler shows the result and dismisses the dialog. In each run the
 * result message is sent before DISMISS_PROGRESS, so the two are handled in that order.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.actions.extract.ExtractTar;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.archives.util.RarUtil;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class ArchiveActions {
	private static final String KEY_PATH = "path";

	/**
	 * Message codes understood by mHandler: each worker thread sends one of OPEN_FILE, EXTRACTED
	 * or OPERATION_FAILED, then DISMISS_PROGRESS.
	 */
	private static final int DISMISS_PROGRESS = 1;
	private static final int EXTRACTED = 2;
	private static final int OPEN_FILE = 0;
	private static final int OPERATION_FAILED = 3;

	private Context mContext;
	private EasyDialog mPbarDialog;

	/**
	 * Built without a Looper argument, so it is bound to the Looper of the thread that constructs
	 * ArchiveActions; the worker threads only post to it, and all dialog and toast work happens in
	 * handleMessage.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPEN_FILE:
				// Rebuilds a FileInfo for the extracted file, with extension, type and thumbnail,
				// so OpenFileActions can treat it like any file in the list.
				String filePath = msg.getData().getString(KEY_PATH);
				File file = new File(filePath);
				FileInfo fileInfo = new FileInfo();
				fileInfo.setFile(file);
				fileInfo.setPath(file.getAbsolutePath());
				fileInfo.setFilename(file.getName());
				fileInfo.setExtension(FileUtils.getExtension(file.getName()));
				fileInfo.setFileType(FileType.getFileType(fileInfo.getExtension()));
				fileInfo.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));

				new OpenFileActions(mContext).openFile(fileInfo);
				break;
			case DISMISS_PROGRESS:
				// Both actions share this field, and it holds the progress dialog shown for the
				// latest choice.
				if (mPbarDialog != null) {
					mPbarDialog.dismiss();
				}
				break;
			case EXTRACTED:
				// Reports only the folder: the message names Constants.EXTRACTED_DIR, not the
				// entry's own path inside it.
				new EasyDialog.Builder(mContext, mThemeId).setTitle(R.string.dt_extracted_to)
						.setMessage(mContext.getString(R.string.dm_extracted_to, Constants.EXTRACTED_DIR))
						.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				break;
			case OPERATION_FAILED:
				Toast.makeText(mContext, R.string.tst_operation_failed, Toast.LENGTH_LONG).show();
			}
		}
	};

	private int mThemeId;
	private String mArchivePath;
	private String mFilePath;
	/**
	 * Derived once from the archive path's extension; any type other than ZIP, APK, JAR, TAR or
	 * RAR leaves success false, so both actions report failure.
	 */
	private FileType.FileTypes mFileType;

	public ArchiveActions(Context context, String archivePath, String filePath) {
		this(context, archivePath, filePath, MainUtil.getDialogTheme());
	}

	public ArchiveActions(Context context, String archivePath, String filePath, int themeId) {
		mContext = context;
		mThemeId = themeId;
		mArchivePath = archivePath;
		mFilePath = filePath;
		mFileType = FileType.getFileType(FileUtils.getExtension(archivePath));
	}

	/**
	 * Both paths are made canonical, so ".." parts and symlinks are resolved before comparing. The
	 * base gets a trailing separator so that a sibling such as /tmp/xyz does not pass as inside
	 * /tmp/x. For dir /tmp/x, entry "a/b.txt" gives /tmp/x/a/b.txt and passes, while "../y" gives
	 * /tmp/y and fails. An empty entry name resolves to the base itself and fails, and any
	 * IOException counts as outside.
	 */
	private static boolean isWithinDirectory(File dir, String entryName) {
		try {
			String base = dir.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String target = new File(dir, entryName).getCanonicalPath();
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public void showDialog() {
		String[] items = {mContext.getString(R.string.open), mContext.getString(R.string.extract)};

		Drawable[] icons = {mContext.getResources().getDrawable(R.drawable.fb_file),
				mContext.getResources().getDrawable(R.drawable.tb_extract)};

		// Shows only the entry's last path component, so "docs/readme.txt" becomes "readme.txt".
		new EasyDialog.Builder(mContext, mThemeId).setTitle(new File("/" + mFilePath).getName())
				.setItems(icons, items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Index 0 is Open and 1 is Extract, matching the order of the items and
						// icons arrays.
						if (which == 0) {
							// Open file
							mPbarDialog = new EasyDialog.Builder(mContext, mThemeId).setTitle(R.string.please_wait)
									.setIndeterminateProgress(
											mContext.getString(R.string.dt_extracting, mFilePath))
									.setCancelable(false).setCanceledOnTouchOutside(false).show();

							(new Thread() {
								@Override
								public void run() {
									Looper.prepare();
									File destDir = new File(Constants.TEMP_STORAGE);
									boolean success = false;
									// For ZIP, APK, JAR and TAR the extracted copy is looked for
									// directly under the temporary folder by its base name; the
									// RAR branch below replaces this with the full entry path.
									File extractedFile = new File(destDir, new File("/" + mFilePath).getName());
									// The folder is created before any extractor writes into it.
									destDir.mkdirs();
									// An entry that would land outside the temporary folder is
									// rejected and reported as a failed operation.
									if (!isWithinDirectory(destDir, mFilePath)) {
										success = false;
									} else if (mFileType == FileType.FileTypes.ZIP || mFileType == FileType.FileTypes.APK
											|| mFileType == FileType.FileTypes.JAR) {
										// Any exception from unzipping is printed and leaves
										// success false, so the user sees the failure toast.
										try {
											ArchiveUtil.unzipSingleFile(mArchivePath, Constants.TEMP_STORAGE,
													mFilePath);
											success = true;
										} catch (ZipException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if (mFileType == FileType.FileTypes.TAR) {
										// Compression is chosen only by a ".gz" suffix on the
										// archive path: "a.tar.gz" is read as gzip, and anything
										// else as uncompressed tar.
										ExtractTar.CompressionType type = mArchivePath.endsWith(".gz")
												? ExtractTar.CompressionType.GZIP : ExtractTar.CompressionType.NONE;
										success = ArchiveUtil.untarSingleFile(new File(mArchivePath), destDir,
												mFilePath, type);
									} else if (mFileType == FileType.FileTypes.RAR) {
										extractedFile = new File(Constants.TEMP_STORAGE + "/" + mFilePath);
										success = RarUtil
												.unrarSingleFile(new File(mArchivePath), destDir, mFilePath);
									}
									if (success) {
										// The extracted file's absolute path travels in the
										// message bundle, and mHandler turns it into a FileInfo
										// and opens it.
										Message msg = mHandler.obtainMessage(OPEN_FILE);
										Bundle data = new Bundle();
										data.putString(KEY_PATH, extractedFile.getAbsolutePath());
										msg.setData(data);
										msg.setTarget(mHandler);
										msg.sendToTarget();
									} else {
										mHandler.sendEmptyMessage(OPERATION_FAILED);
									}
									// Sent last, so the dialog is dismissed only after the result
									// message has been queued.
									mHandler.sendEmptyMessage(DISMISS_PROGRESS);
								}
							}).start();
						} else if (which == 1) {
							// Extract file
							mPbarDialog = new EasyDialog.Builder(mContext, mThemeId).setTitle(R.string.please_wait)
									.setIndeterminateProgress(
											mContext.getString(R.string.dt_extracting, mFilePath))
									.setCancelable(false).setCanceledOnTouchOutside(false).show();

							(new Thread() {
								@Override
								public void run() {
									Looper.prepare();
									boolean success = false;
									// The same containment check, here against the shared
									// extraction folder.
									if (!isWithinDirectory(new File(Constants.EXTRACTED_DIR), mFilePath)) {
										success = false;
									} else if (mFileType == FileType.FileTypes.ZIP || mFileType == FileType.FileTypes.APK
											|| mFileType == FileType.FileTypes.JAR) {
										try {
											// Only the ZIP branch creates the folder itself; the
											// TAR and RAR branches pass it to their extractors as
											// is.
											new File(Constants.EXTRACTED_DIR).mkdirs();
											ArchiveUtil.unzipSingleFile(mArchivePath, Constants.EXTRACTED_DIR, mFilePath);
											success = true;
										} catch (ZipException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if (mFileType == FileType.FileTypes.TAR) {
										ExtractTar.CompressionType type = mArchivePath.endsWith(".gz")
												? ExtractTar.CompressionType.GZIP : ExtractTar.CompressionType.NONE;
										success = ArchiveUtil.untarSingleFile(new File(mArchivePath), new File(
												Constants.EXTRACTED_DIR), mFilePath, type);
									} else if (mFileType == FileType.FileTypes.RAR) {
										success = RarUtil.unrarSingleFile(new File(mArchivePath), new File(
												Constants.EXTRACTED_DIR), mFilePath);
									}
									if (success) {
										// The user is told which folder received the entry, and
										// the next message then dismisses the progress dialog.
										mHandler.sendEmptyMessage(EXTRACTED);
									} else {
										mHandler.sendEmptyMessage(OPERATION_FAILED);
									}
									mHandler.sendEmptyMessage(DISMISS_PROGRESS);
								}
							}).start();
						}
					}
				}).setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
