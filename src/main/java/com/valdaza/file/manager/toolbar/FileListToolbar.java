/*
 * Builds a row of labelled icon buttons inside one of two horizontal scroll views and forwards
 * their clicks. Its state is the chosen view, the item array and the listener. setView and
 * setToolbarItems both rebuild through fillToolbar, so they can be called in either order. The
 * listener is read at click time, so it can be set after the buttons exist. While the view is GONE
 * both scroll views are hidden and nothing is built.
 */
package com.valdaza.file.manager.toolbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.file.manager.filelist.FileList;
import com.jrummyapps.rootbrowser.R;

/**
 * The row of toolbar buttons of a {@link FileList}. Its layout holds a top and a bottom
 * horizontal scroll view (hsv_top_toolbar, hsv_btm_toolbar); the buttons are put in the one that
 * {@link #setView} shows.
 */
public class FileListToolbar {

	/**
	 * Chooses which scroll view holds the buttons; GONE hides both.
	 */
	public enum ToolbarView {
		TOP_TOOLBAR, BTM_TOOLBAR, GONE
	}

	/**
	 * A toolbar button: its icon and label.
	 */
	public enum ToolbarItem {
		GO_HOME(R.drawable.fb_home, R.string.tbi_home),
		UP_DIR(android.R.drawable.arrow_up_float, R.string.tbi_up),
		GO_BACK(android.R.drawable.ic_media_previous, R.string.tbi_back),
		GO_FRWD(android.R.drawable.ic_media_next, R.string.tbi_forward),
		REFRESH(android.R.drawable.ic_popup_sync, R.string.tbi_refresh),
		MULTI_SEL(android.R.drawable.checkbox_on_background, R.string.tbi_multi_sel),
		JUMP_TO_DIR(android.R.drawable.ic_menu_directions, R.string.tbi_jump),
		NEW_FILE(android.R.drawable.ic_menu_add, R.string.tbi_new),
		FILE_VIEW(android.R.drawable.ic_menu_view, R.string.tbi_view),
		SORT_TYPE(android.R.drawable.ic_menu_sort_by_size, R.string.tbi_sort),
		SEARCH(android.R.drawable.ic_menu_search, R.string.tbi_search),
		FILTER(android.R.drawable.ic_menu_zoom, R.string.tbi_filter),
		BOOKMARKS(R.drawable.tb_bookmark, R.string.tb_bookmark),
		PREFERENCES(android.R.drawable.ic_menu_preferences, R.string.tbi_preferences),
		UPGRADE(android.R.drawable.btn_star_big_on, R.string.tbi_upgrade),
		MORE_GAMES(android.R.drawable.ic_menu_more, R.string.tbi_more_games),
		EXIT(android.R.drawable.ic_lock_power_off, R.string.tbi_exit),
		CANCEL_MULTI_SEL(android.R.drawable.ic_menu_close_clear_cancel, R.string.db_cancel),
		SELECT_ALL(android.R.drawable.checkbox_on_background, R.string.tbi_select_all),
		UNSELECT_ALL(R.drawable.tb_deselect, R.string.tbi_unselect_all),
		COPY_FILES(R.drawable.tb_copy, R.string.tb_copy),
		MOVE_FILES(R.drawable.tb_move, R.string.tb_move),
		DELETE_FILES(R.drawable.tb_delete, R.string.tb_delete),
		COMPRESS_FILES(R.drawable.tb_compress, R.string.tb_archive),
		SHARE_FILES(R.drawable.tb_send, R.string.tb_send);

		/**
		 * Resource ids: icon is a drawable shown above the text, label is a string.
		 */
		public final int icon, label;

		ToolbarItem(int icon, int label) {
			this.icon = icon;
			this.label = label;
		}
	}

	/**
	 * Called with the list the toolbar acts on when one of its buttons is pressed.
	 */
	public interface OnToolbarItemClickListener {
		void onToolbarItemClick(FileList fileList, ToolbarItem item, View view);
	}

	protected Context mContext;
	private FileList mFileList;
	private HorizontalScrollView mTopToolbar, mBtmToolbar;
	/**
	 * GONE until setView, so no buttons are built before then.
	 */
	private ToolbarView mView = ToolbarView.GONE;
	private ToolbarItem[] mItems;
	private OnToolbarItemClickListener mListener;

	public FileListToolbar(FileList fileList) {
		// Reads the list's context and root view, so that view must already be inflated. A missing
		// id gives a null scroll view, which setView and fillToolbar tolerate.
		this(fileList.mContext,
				(HorizontalScrollView) fileList.mRootView.findViewById(R.id.hsv_top_toolbar),
				(HorizontalScrollView) fileList.mRootView.findViewById(R.id.hsv_btm_toolbar));
		mFileList = fileList;
	}

	/**
	 * The list stays null here, so listeners get a null FileList from toolbars built this way.
	 */
	protected FileListToolbar(Context context, HorizontalScrollView top,
			HorizontalScrollView btm) {
		mContext = context;
		mTopToolbar = top;
		mBtmToolbar = btm;
	}

	/**
	 * @return the list the buttons act on
	 */
	public FileList getFileList() {
		return mFileList;
	}

	/**
	 * @return the scroll view that is shown, or null when the toolbar is gone
	 */
	private HorizontalScrollView getShownToolbar() {
		switch (mView) {
		case TOP_TOOLBAR:
			return mTopToolbar;
		case BTM_TOOLBAR:
			return mBtmToolbar;
		default:
			return null;
		}
	}

	public void setOnToolbarItemClickListener(OnToolbarItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Replaces the buttons; they are shown in the current toolbar view.
	 */
	public void setToolbarItems(ToolbarItem[] items) {
		// Null clears the shown toolbar in fillToolbar.
		mItems = items;
		fillToolbar();
	}

	public void setView(ToolbarView view) {
		mView = view;
		if (mTopToolbar != null)
			mTopToolbar.setVisibility(view == ToolbarView.TOP_TOOLBAR ? View.VISIBLE : View.GONE);
		if (mBtmToolbar != null)
			mBtmToolbar.setVisibility(view == ToolbarView.BTM_TOOLBAR ? View.VISIBLE : View.GONE);
		// The previously shown view keeps its old buttons but stays hidden; only the newly shown
		// one is rebuilt.
		fillToolbar();
	}

	public void slideToolbarUp() {
		HorizontalScrollView toolbar = getShownToolbar();
		// Does nothing while the toolbar is GONE.
		if (toolbar != null)
			toolbar.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_up));
	}

	/**
	 * One button per item, tagged with its item, in a row inside the shown scroll view.
	 */
	private void fillToolbar() {
		HorizontalScrollView toolbar = getShownToolbar();
		if (toolbar == null)
			return;
		// Cleared before the null check, so null items leave the toolbar empty.
		toolbar.removeAllViews();
		if (mItems == null)
			return;
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (final ToolbarItem item : mItems) {
			// The row is passed as parent only for layout params; the button is attached by
			// addView below.
			TextView button = (TextView) inflater.inflate(R.layout.fb_toolbar_item, row, false);
			button.setText(item.label);
			// The icon goes in the top slot, above the label.
			button.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
			// The tag lets code holding only the view find its item.
			button.setTag(item);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A missing listener drops the click silently.
					if (mListener != null)
						mListener.onToolbarItemClick(getFileList(), item, v);
				}
			});
			row.addView(button);
		}
		// WRAP_CONTENT lets the row grow wider than the scroll view so it can scroll.
		toolbar.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
