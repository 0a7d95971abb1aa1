/*
 * Lets chosen child views keep horizontal drags by checking the ids set by the host during
 * ViewPager's own scroll test, before falling back to the default test.
 */
package com.valdaza.file.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that leaves horizontal swipes inside the given scroll views (toolbars, navigation
 * bar) to those views, so scrolling them never turns the page.
 */
public class CustomViewPager extends ViewPager {

	private int[] mScrollViewIds;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param ids the ids of the horizontal scroll views whose swipes the pager ignores
	 */
	public void setScrollViewIds(int[] ids) {
		mScrollViewIds = ids;
	}

	/**
	 * ViewPager asks this for every view under the touch point before it takes a drag; a view with
	 * one of the ids counts as scrolling, so the drag stays with it.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// ViewPager passes checkV as false for the pager itself, so only descendants are matched.
		// When no ids are set, the default test decides alone.
		if (checkV && mScrollViewIds != null) {
			for (int id : mScrollViewIds) {
				if (v.getId() == id) {
					return true;
				}
			}
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
