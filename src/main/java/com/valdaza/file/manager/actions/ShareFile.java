/*
 * share() builds one intent from mFiles, gives it a single type from getType, and starts the
 * system chooser around it. FileUtils.getContentUriForFile turns each file into a URI.
 * FLAG_GRANT_READ_URI_PERMISSION lets the app that receives the intent open those URIs.
 */
package com.valdaza.file.manager.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MimeType;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Sends files to another app through the share chooser: one file with ACTION_SEND, several with
 * ACTION_SEND_MULTIPLE, each as a content URI of the app's FileProvider.
 */
public class ShareFile {

	private Context mContext;
	private File[] mFiles;

	public ShareFile(Context context, File file) {
		this(context, new File[] { file });
	}

	public ShareFile(Context context, File[] files) {
		mContext = context;
		mFiles = files;
	}

	/**
	 * The MIME type that all the files share, or "* /*" (without the space) when they differ or
	 * one is unknown.
	 */
	private String getType() {
		String type = null;
		for (File file : mFiles) {
			String mime = MimeType.getMimeType(file.getName());
			if (mime == null || (type != null && !type.equals(mime))) {
				return "*/*";
			}
			type = mime;
		}
		return type;
	}

	public void share() {
		Intent intent;
		// Exactly one file uses ACTION_SEND with one URI; any other count, zero included, uses
		// ACTION_SEND_MULTIPLE with a list.
		if (mFiles.length == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getContentUriForFile(mContext, mFiles[0]));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (File file : mFiles) {
				uris.add(FileUtils.getContentUriForFile(mContext, file));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setType(getType());
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, mContext.getString(R.string.tb_send));
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(mContext instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(chooser);
	}
}
