/*
 * Makes one toolbar outside the pager whose buttons act on the list of the page shown at the
 * moment of each press. The constructor searches the layout for the top and bottom toolbar scroll
 * views and skips the pager's subtree. It then chooses the bottom one if it exists. getFileList
 * asks the activity for its current page on every call, so a page change needs no update here.
 */
package com.valdaza.file.manager.toolbar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.filelist.FileList;
import com.jrummyapps.rootbrowser.R;

/**
 * The activity's toolbar, outside the pager. Its buttons act on the file list of the page that
 * is shown. It uses the bottom toolbar of the activity's layout, or the top one when there is no
 * bottom one; the toolbars inside the pager's pages belong to their lists.
 */
public class MainToolbar extends FileListToolbar {

	private RootBrowser mRootBrowser;

	/**
	 * @param withViewPager
	 *            kept as given; the buttons always act on the pager's current page
	 */
	public MainToolbar(RootBrowser rootBrowser, ViewGroup root, boolean withViewPager) {
		super(rootBrowser, findOutsidePager(root, R.id.hsv_top_toolbar),
				findOutsidePager(root, R.id.hsv_btm_toolbar));
		mRootBrowser = rootBrowser;
		// The search from the super call runs again here; if both toolbars exist outside the
		// pager, the bottom one wins.
		if (findOutsidePager(root, R.id.hsv_btm_toolbar) != null)
			setView(ToolbarView.BTM_TOOLBAR);
		else
			setView(ToolbarView.TOP_TOOLBAR);
	}

	@Override
	public FileList getFileList() {
		// Resolved per call, so after a swipe the same buttons act on the newly shown page.
		return mRootBrowser.getFileList(mRootBrowser.getCurrentItem());
	}

	/**
	 * The first view with the id that is not inside the pager (R.id.pager).
	 */
	private static HorizontalScrollView findOutsidePager(View view, int id) {
		// Returning before the children are visited prunes the whole pager, so toolbars inside
		// pages that reuse these ids are never matched.
		if (view.getId() == R.id.pager)
			return null;
		// A view with the id that is not a HorizontalScrollView is not returned, but its children
		// are still searched, depth first and in child order.
		if (view.getId() == id && view instanceof HorizontalScrollView)
			return (HorizontalScrollView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				HorizontalScrollView found = findOutsidePager(group.getChildAt(i), id);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
