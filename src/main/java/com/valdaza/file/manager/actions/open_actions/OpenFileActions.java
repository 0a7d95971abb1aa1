/*
 * Opens a FileInfo in an external app by one of three routes: a saved default, a chooser of
 * matching activities, or an "open as" type picker. openFile first tries openFromDatabase, which
 * launches a package and class saved for the file's extension. If that fails, it shows
 * openFileDialog, which lists activities that handle ACTION_VIEW for the file's content URI and a
 * MIME type. When the dialog's checkbox is ticked, the app the user picks is written to
 * FileActivitiesDatabase, so later openFile calls skip the chooser. The positive button leads to
 * openAsDialog: its generic types feed back into openFileDialog, and its APK and script entries go
 * to their own handlers.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MimeType;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenFileActions
{
	private final static String TAG = "FileActions";

	private Context mContext;
	/**
	 * Cached for the many icon lookups in openAsDialog.
	 */
	private Resources res;
	private int mDialogTheme;
	/**
	 * Shared by the checkbox listener and the item listener of the dialog openFileDialog builds.
	 * It is reset to false each time that method runs, and there is one flag per instance.
	 */
	private boolean mSaveAsDefaultApp;
	
	public OpenFileActions(Context context)
	{
		mContext = context;
		res = mContext.getResources();
		mDialogTheme = EasyDialog.THEME_DEFAULT;
	}
	
	public Dialog openAsDialog(final FileInfo info)
	{
		final List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		EasyDialog.ListItem text_item = new EasyDialog.ListItem();
		text_item.label = mContext.getString(R.string.text_file);
		text_item.icon = res.getDrawable(R.drawable.fb_txt);
		text_item.data = "text/*";
		items.add(text_item);
		EasyDialog.ListItem image_item = new EasyDialog.ListItem();
		image_item.label = mContext.getString(R.string.image_file);
		image_item.icon = res.getDrawable(R.drawable.fb_image);
		image_item.data = "image/*";
		items.add(image_item);
		EasyDialog.ListItem music_item = new EasyDialog.ListItem();
		music_item.label = mContext.getString(R.string.music_file);
		music_item.icon = res.getDrawable(R.drawable.fb_audio);
		music_item.data = "audio/*";
		items.add(music_item);
		EasyDialog.ListItem video_item = new EasyDialog.ListItem();
		video_item.label = mContext.getString(R.string.video_file);
		video_item.icon = res.getDrawable(R.drawable.fb_video);
		video_item.data = "video/*";
		items.add(video_item);
		EasyDialog.ListItem zip_item = new EasyDialog.ListItem();
		zip_item.label = mContext.getString(R.string.zip_file);
		zip_item.icon = res.getDrawable(R.drawable.fb_zip);
		zip_item.data = "application/*";
		items.add(zip_item);
		EasyDialog.ListItem apk_item = new EasyDialog.ListItem();
		apk_item.label = mContext.getString(R.string.apk_file);
		apk_item.icon = res.getDrawable(R.drawable.sym_def_app_icon);
		apk_item.data = "application/*";
		items.add(apk_item);
		EasyDialog.ListItem scripts_item = new EasyDialog.ListItem();
		scripts_item.label = mContext.getString(R.string.script_file);
		scripts_item.icon = res.getDrawable(R.drawable.fb_script);
		scripts_item.data = "application/*";
		items.add(scripts_item);
		
		return new EasyDialog.Builder(mContext, mDialogTheme)
		.setIcon(info.getFileIcon())
		.setTitle(R.string.tb_open_as)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// For APKs, APKhandler is preferred when RootBrowser has a FileList for its
				// current item. Otherwise a system chooser gets an ACTION_VIEW intent with the
				// content URI, no type and a read grant.
				if (which == 5) {
					RootBrowser rootBrowser = RootBrowser.getRootBrowser();
					if (rootBrowser != null) {
						FileList fileList = rootBrowser.getFileList(rootBrowser.getCurrentItem());
						if (fileList != null) {
							new APKhandler(fileList, info, mContext).showDialog();
							return;
						}
					}
					File f = info.getFile();
					if (f != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(FileUtils.getContentUriForFile(mContext, f));
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// A null title leaves the chooser with its default heading.
						mContext.startActivity(Intent.createChooser(intent, null));
					}
					return;
				}
				if (which == 6) {
					new ScriptHandler(mContext, info).showDialog();
					return;
				}
				String data = (String) items.get(which).data;
				openFileDialog(info, data).show();
			}
		})
		.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
	}
	
	/**
	 * The chooser appears only when no saved activity could be started.
	 */
	public void openFile(FileInfo info)
	{
		if (!openFromDatabase(info)) {
			openFileDialog(info).show();
		}
	}
	
	/**
	 * The MIME type is derived from the filename. If it is null, the dialog shows a message and no
	 * apps.
	 */
	public Dialog openFileDialog(FileInfo info) {
		return openFileDialog(info, MimeType.getMimeType(info.getFilename()));
	}
	
	/**
	 * Returns true only when the saved activity was actually started. Any lookup or launch failure
	 * is logged and reported as false, so the caller falls back to the chooser. The cursor and the
	 * database are closed either way.
	 */
	public boolean openFromDatabase(FileInfo file)
	{
		boolean opened = false;
		FileActivitiesDatabase fadb = new FileActivitiesDatabase(mContext);
		Cursor c = null;
		try {
			fadb.open(false);
			// Looks up by extension; columns 1 and 2 of the first row are read as package name and
			// class name.
			c = fadb.fetch(file.getExtension());
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				String packagename = c.getString(1);
				String classname = c.getString(2);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				File f = file.getFile();
				// With no backing File, nothing is started and opened stays false, so openFile
				// falls back to the chooser.
				if (f != null) {
					intent.setData(FileUtils.getContentUriForFile(mContext, f));
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// An explicit component skips intent resolution and goes straight to the saved
					// activity.
					intent.setClassName(packagename, classname);
					mContext.startActivity(intent);
					opened = true;
				}
			}
		} catch (SQLException sqle) {
			Log.e(TAG, "Failed to fetch " + file.getExtension() + " from database", sqle);
		} catch (ActivityNotFoundException anf) {
			Log.e(TAG, "Activity for " + file.getExtension() + " was not found", anf);
		} catch (Exception e) {
			Log.e(TAG, "Failed launching saved activity for " + file.getExtension(), e);
		} finally {
			if (c != null) {
				c.close();
			}
			fadb.close();
		}
		return opened;
	}
	
	public void showOpenAsDialog(FileInfo info)
	{
		openAsDialog(info).show();
	}
	
	/**
	 * Lists every activity that resolves ACTION_VIEW for the content URI and given type. If the
	 * type or the File is null, the dialog has no items and shows a message instead. Each item
	 * stores the shared intent and its activity's package and class names.
	 */
	public Dialog openFileDialog(final FileInfo info, String mime_type)
	{
		final List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		mSaveAsDefaultApp = false;
		String msg = null;
		String cb_msg = null;
		final File file = info.getFile();
		// The intent carries the content URI and the MIME type, so "Open as" finds the apps for
		// the kind picked.
		if (mime_type != null && file != null) {
			// Add ability to set this activity as default
			cb_msg = mContext.getString(R.string.cb_set_default_app);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileUtils.getContentUriForFile(mContext, file), mime_type);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			PackageManager pm = mContext.getPackageManager();
			// Flags 0 means no filtering; every matching activity is listed, and the list may be
			// empty.
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			for (final ResolveInfo ri : list) {
				String title = ri.loadLabel(pm).toString();
				Drawable icon = ri.loadIcon(pm);
				EasyDialog.ListItem item = new EasyDialog.ListItem(icon, title);
				// Every item holds the same Intent object; a click sets that item's component on
				// it just before starting.
				item.data = new Object[] { intent, ri.activityInfo.packageName, ri.activityInfo.name };
				items.add(item);
			}
		} else {
			msg = mContext.getString(R.string.dm_no_activity_for_file);
		}
		return new EasyDialog.Builder(mContext, mDialogTheme)
		.setIcon(info.getFileIcon())
		.setTitle(info.getFilename())
		.setMessage(msg)
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Object[] data = (Object[]) items.get(which).data;
				Intent intent = (Intent) data[0];
				String pkg = (String) data[1];
				String cls = (String) data[2];
				boolean started = false;
				try
				{
					intent.setClassName(pkg, cls);
					mContext.startActivity(intent);
					started = true;
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "Failed to start activity", e);
				}
				// When the checkbox was ticked, the extension and the picked component are stored,
				// so openFromDatabase launches them next time.
				if (mSaveAsDefaultApp) {
					FileActivitiesDatabase fadb = new FileActivitiesDatabase(mContext);
					fadb.open(false);
					fadb.insert(FileUtils.getExtension(info.getFilename()), pkg, cls);
					fadb.close();
				}
				// On failure the dialog stays open with a toast, so another app can be picked.
				if (started) {
					dialog.dismiss();
				} else {
					Toast.makeText(mContext, mContext.getString(R.string.tst_failed_load_activity), Toast.LENGTH_LONG).show();
				}
			}
		})
		.setCheckBox(cb_msg, false, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Read only when an item is clicked, so ticking the box after the pick has no
				// effect on that pick.
				mSaveAsDefaultApp = checked;
			}
		})
		.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(R.string.tb_open_as, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Switches to the type picker so the file can be opened under a different MIME
				// type.
				openAsDialog(info).show();
			}
			
		})
		.create();
	}

}
