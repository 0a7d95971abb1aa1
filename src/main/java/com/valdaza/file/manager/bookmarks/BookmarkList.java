/*
 * Loads the bookmark paths into a list it owns and shows them through an inner adapter in the
 * ListView found in the given view. The static helpers read and write the preference string
 * directly each time, so an addBookmark made elsewhere does not refresh a list that is already
 * built. A long press updates both the in-memory list and the stored string. The click listeners
 * are read at event time, so they can be set after construction or left null.
 */
package com.valdaza.file.manager.bookmarks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.file.manager.filelist.FileInfo;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bookmarked folders, in the fb_bookmarks layout. Bookmarks are paths kept in the app's
 * "bookmarks" preferences, one a line, in the order they were added. A tap hands the path to the
 * click listener; a long press removes the bookmark.
 */
public class BookmarkList {

	private static final String PREFS_NAME = "bookmarks";
	private static final String KEY_PATHS = "paths";

	private Context mContext;
	private List<String> mBookmarks;
	private BookmarkAdapter mAdapter;
	private OnBookmarkClickListener mOnBookmarkClickListener;
	private OnBookmarkLongClickListener mOnBookmarkLongClickListener;

	public BookmarkList(Context context, ViewGroup view) {
		mContext = context;
		mBookmarks = getBookmarks(context);
		mAdapter = new BookmarkAdapter();
		ListView listView = (ListView) view.findViewById(R.id.bookmarks_listview);
		// The empty view shows in place of the list when there are no bookmarks.
		listView.setEmptyView(view.findViewById(R.id.bookmarks_empty));
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (mOnBookmarkClickListener != null)
					mOnBookmarkClickListener.onBookmarkClick(v, mBookmarks.get(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// The row is removed from the in-memory list and the adapter is notified, so it
				// goes at once; the stored list is then read again and the path is removed from
				// it.
				String path = mBookmarks.remove(position);
				removeBookmark(mContext, path);
				mAdapter.notifyDataSetChanged();
				if (mOnBookmarkLongClickListener != null)
					mOnBookmarkLongClickListener.onBookmarkLongClick(v, path);
				return true;
			}
		});
	}

	/**
	 * Adds the entry's path, unless it is bookmarked already.
	 */
	public static void addBookmark(Context context, FileInfo file) {
		List<String> bookmarks = getBookmarks(context);
		// Matching is by exact string, so "/sdcard" and "/sdcard/" count as two bookmarks.
		if (!bookmarks.contains(file.getPath())) {
			bookmarks.add(file.getPath());
			saveBookmarks(context, bookmarks);
		}
	}

	private static void removeBookmark(Context context, String path) {
		List<String> bookmarks = getBookmarks(context);
		// remove drops only the first match, and the list is saved only when the path was found.
		if (bookmarks.remove(path))
			saveBookmarks(context, bookmarks);
	}

	public static List<String> getBookmarks(Context context) {
		String paths = getPrefs(context).getString(KEY_PATHS, "");
		List<String> bookmarks = new ArrayList<String>();
		// An empty string would split into one empty path, so it is checked first; "a\nb" gives
		// ["a", "b"].
		if (paths.length() > 0)
			bookmarks.addAll(Arrays.asList(paths.split("\n")));
		return bookmarks;
	}

	private static void saveBookmarks(Context context, List<String> bookmarks) {
		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// a following getBookmarks sees the new list.
		getPrefs(context).edit().putString(KEY_PATHS, TextUtils.join("\n", bookmarks)).apply();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void setOnBookmarkClickListener(OnBookmarkClickListener listener) {
		mOnBookmarkClickListener = listener;
	}

	public void setOnBookmarkLongClickListener(OnBookmarkLongClickListener listener) {
		mOnBookmarkLongClickListener = listener;
	}

	/**
	 * Rows of folder name and path.
	 */
	private class BookmarkAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mBookmarks.size();
		}

		@Override
		public String getItem(int position) {
			return mBookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a new row is inflated; a recycled row is refilled with the new path.
			if (convertView == null)
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fb_bookmark_item,
						parent, false);
			String path = getItem(position);
			// The root "/" has an empty name, so its row shows the path as its name.
			String name = new File(path).getName();
			((TextView) convertView.findViewById(R.id.bookmark_name))
					.setText(name.length() == 0 ? path : name);
			((TextView) convertView.findViewById(R.id.bookmark_path)).setText(path);
			return convertView;
		}
	}
}
