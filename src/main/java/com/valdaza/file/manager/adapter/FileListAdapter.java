/*
 * Adapts the FileList's items to rows whose layout follows the list's current file view, with one
 * view type per FileView value. getView always fills the icon and name, and fills the date and
 * info only when the layout has those views. Icons come from getIcon, which decodes thumbnails of
 * local images and APKs once per path and caches them in a map for the adapter's life.
 */
package com.valdaza.file.manager.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.jrummyapps.rootbrowser.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of a {@link FileList}, shared by its ListView and GridView. The row layout follows the
 * list's file view; in multi-select mode selected rows are highlighted. Images and APKs on disk
 * show a thumbnail instead of their type icon when the list shows image thumbnails.
 */
public class FileListAdapter extends BaseAdapter {

	private final FileList mFileList;
	private final LayoutInflater mInflater;
	private List<FileInfo> mListItems = new ArrayList<FileInfo>();
	/**
	 * Thumbnails by path, so each one is decoded once.
	 */
	private final HashMap<String, Drawable> mThumbnails = new HashMap<String, Drawable>();

	public FileListAdapter(FileList fileList) {
		mFileList = fileList;
		mInflater = LayoutInflater.from(fileList.mContext);
	}

	/**
	 * The adapter shows this list itself (not a copy), so changes to it show after
	 * notifyDataSetChanged.
	 */
	public void setListItems(List<FileInfo> listItems) {
		mListItems = listItems;
	}

	public List<FileInfo> getListItems() {
		return mListItems;
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public FileInfo getItem(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items before it are added or removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return FileList.FileView.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row gets the current view's ordinal, so after the view changes, recycled rows of
		// the old layout are not handed back for the new one.
		return mFileList.mFileView.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Only a new row is inflated; a recycled row already has the layout for its view type.
		if (row == null) {
			int layout;
			switch (mFileList.mFileView) {
			case SIMPLE_LISTVIEW:
				layout = R.layout.fb_filelist_row_simple;
				break;
			case SIMPLE_GRIDVIEW:
				layout = R.layout.fb_filelist_grid_item;
				break;
			default:
				layout = R.layout.fb_filelist_row_detailed;
				break;
			}
			row = mInflater.inflate(layout, parent, false);
		}
		FileInfo file = getItem(position);

		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		TextView filename = (TextView) row.findViewById(R.id.filename);
		icon.setImageDrawable(getIcon(file));
		filename.setText(file.getFilename());

		TextView date = (TextView) row.findViewById(R.id.date);
		TextView info = (TextView) row.findViewById(R.id.info);
		// A layout without a date or info view gives null here, and that field is skipped.
		if (date != null) {
			date.setText(file.getDate());
		}
		if (info != null) {
			// Size and permissions are joined with two spaces, and either is dropped when missing:
			// "4 KB" with "rwxr-xr-x" gives "4 KB  rwxr-xr-x", and a missing size gives
			// "rwxr-xr-x" alone.
			String text = file.getSizeStr() == null ? "" : file.getSizeStr();
			if (file.getPermissions() != null && !file.getPermissions().equals("")) {
				text = text.equals("") ? file.getPermissions() : text + "  " + file.getPermissions();
			}
			info.setText(text);
		}

		// Outside multi-select mode no row is highlighted, even if its item is still marked
		// selected; the background is set in both cases because a recycled row may keep its old
		// one.
		boolean selected = mFileList.mMultiSelMode && file.isSelected();
		row.setBackgroundResource(selected ? R.color.fb_selected_row : android.R.color.transparent);
		return row;
	}

	private Drawable getIcon(FileInfo file) {
		// Lists that show no thumbnails, entries without a File and entries whose source is not
		// Local all keep their type icon.
		if (!mFileList.isShowingImageThumbnails() || file.getFile() == null
				|| file.fileSource != FileInfo.FileSource.Local) {
			return file.getFileIcon();
		}
		FileType.FileTypes type = file.getFileType();
		if (type != FileType.FileTypes.IMAGE && type != FileType.FileTypes.APK) {
			return file.getFileIcon();
		}
		String path = file.getPath();
		// A failed decode stores null under the path; containsKey still finds that entry, so the
		// decode is not tried again and the type icon is used.
		if (!mThumbnails.containsKey(path)) {
			Drawable thumbnail;
			if (type == FileType.FileTypes.IMAGE) {
				thumbnail = ThumbnailUtil.decodeToDrawable(path);
			} else {
				thumbnail = ThumbnailUtil.getAppIcon(mFileList.mContext.getPackageManager(), path);
			}
			mThumbnails.put(path, thumbnail);
		}
		Drawable thumbnail = mThumbnails.get(path);
		return thumbnail != null ? thumbnail : file.getFileIcon();
	}
}
