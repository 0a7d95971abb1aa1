package com.valdaza.apps.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jrummyapps.ui.R;

/**
 * All child views are looked up by id under the root view. A layout without one of these ids
 * leaves that field null, and any method that uses it then throws.
 */
public class BaseListView extends AndroidView {

	public enum ListStyle {
		ListView, GridView
	};

	protected ListView listView;
	protected GridView gridView;
	protected LinearLayout emptyListLayout;
	protected ProgressBar progressBar;
	protected TextView centerText;
	protected TextView smallMessage;
	protected ListStyle listStyle;

	public BaseListView(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}

	public BaseListView(Context context, ViewGroup rootView) {
		super(context, rootView);
		listView = (ListView) rootView.findViewById(R.id.listview);
		gridView = (GridView) rootView.findViewById(R.id.gridview);
		emptyListLayout = (LinearLayout) rootView.findViewById(R.id.empty_listview_layout);
		progressBar = (ProgressBar) rootView.findViewById(R.id.listview_progress);
		centerText = (TextView) rootView.findViewById(R.id.listview_emptytext);
		smallMessage = (TextView) rootView.findViewById(R.id.small_message);
		// Only sets the default style. Visibility of the two lists stays as the layout declares it
		// until setListStyle is called.
		listStyle = ListStyle.ListView;
	}

	/**
	 * @return center text message
	 */
	public TextView getCenterText() {
		return centerText;
	}

	/**
	 * @return empty list layout
	 */
	public LinearLayout getEmptyListLayout() {
		return emptyListLayout;
	}

	/**
	 * @return gridview
	 */
	public GridView getGridView() {
		return gridView;
	}

	/**
	 * @return list style (listview or gridview)
	 */
	public ListStyle getListStyle() {
		return listStyle;
	}

	/**
	 * @return listview
	 */
	public ListView getListView() {
		return listView;
	}

	/**
	 * @return progress bar
	 */
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * @return small message
	 */
	public TextView getSmallMessage() {
		return smallMessage;
	}

	/**
	 * Hide center message (list view)
	 */
	public void hideCenterMessage() {
		// Hides the shared progress/empty layout first, then brings the list back in.
		showProgress(false);
		showList();
	}

	/**
	 * Hide empty list view
	 */
	public void hideEmptyLayout() {
		// The progress bar and the empty message share emptyListLayout, so this also hides any
		// progress shown.
		if (!isShowingEmptyLayout()) return;
		emptyListLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.disappear));
		emptyListLayout.setVisibility(View.GONE);
	}

	public void hideList() {
		if (listStyle == ListStyle.ListView) {
			showListView(false);
		} else if (listStyle == ListStyle.GridView) {
			showGridView(false);
		}
	}

	/**
	 * Hide progress bar (list view)
	 */
	public void hideProgress() {
		setSmallMessage(false);
		// The same visibility check as isShowingEmptyLayout, because both states use one layout.
		// The small message is hidden even when the layout is already gone.
		if (!isShowingProgress()) return;
		emptyListLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.disappear));
		emptyListLayout.setVisibility(View.GONE);
	}

	/**
	 * Hide small message
	 */
	public void hideSmallMessage() {
		smallMessage.setVisibility(View.GONE);
	}

	/**
	 * @return is list view currently visible
	 */
	public boolean isListVisible() {
		boolean show = true;
		// Any style other than GridView reads the list view.
		switch (listStyle) {
		case GridView:
			show = gridView.getVisibility() == View.VISIBLE;
			break;
		default:
			show = listView.getVisibility() == View.VISIBLE;
			break;
		}
		return show;
	}

	/**
	 * @return true if showing empty list view layout
	 */
	public boolean isShowingEmptyLayout() {
		return emptyListLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * @return true if showing progress bar layout
	 */
	public boolean isShowingProgress() {
		return emptyListLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides the list and shows the message in the center of the empty list
	 * layout
	 * 
	 * @param message
	 */
	public void setCenterMessage(String message) {
		centerText.setText(message);
		hideList();
		setSmallMessage(false);
		// The progress bar is hidden so the layout shows only the message.
		if (progressBar.getVisibility() != View.GONE) progressBar.setVisibility(View.GONE);
		if (emptyListLayout.getVisibility() != View.VISIBLE) {
			emptyListLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.appear));
			emptyListLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set enables fast scrolling on both listview and gridview
	 */
	public void setFastScrollEnabled(boolean enabled) {
		listView.setFastScrollEnabled(enabled);
		gridView.setFastScrollEnabled(enabled);
	}

	public void setListStyle(ListStyle listStyle) {
		this.listStyle = listStyle;
		// Switches at once, with no animation, unlike showList.
		switch (listStyle) {
		case GridView:
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;
		case ListView:
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			break;
		}
	}

	public void setNumColumns(int columns) {
		gridView.setNumColumns(columns);
	}

	/**
	 * Sets the on item click listener on both listview and gridview
	 * 
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
		gridView.setOnItemClickListener(listener);
	}

	/**
	 * Sets the on item long click listener on both listview and gridview
	 * 
	 * @param listener
	 */
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		listView.setOnItemLongClickListener(listener);
		gridView.setOnItemLongClickListener(listener);
	}

	/**
	 * Sets the progress text
	 * 
	 * @param resId
	 */
	public void setProgressText(int resId) {
		// Only changes the text; this does not show the progress layout.
		centerText.setText(resId);
	}

	public void setSelector(int resId) {
		listView.setSelector(resId);
		gridView.setSelector(resId);
	}

	/**
	 * Sets the small message text
	 * 
	 * @param resId
	 */
	public void setSmallMessage(int resId) {
		setSmallMessage(true);
		smallMessage.setText(context.getString(resId));
	}

	/**
	 * One adapter backs both views, so switching style needs no new adapter.
	 */
	public void setUniversalAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
		gridView.setAdapter(adapter);
	}

	/**
	 * Displays empty list view layout with message included
	 * 
	 * @param resId
	 */
	public void showEmptyList(boolean show, int resId) {
		// The boolean decides whether the empty layout is shown, as in showEmptyList(boolean,
		// String).
		showEmptyList(show, context.getString(resId));
	}

	/**
	 * Shows the empty list view layout with the message if show is true,
	 * otherwise hides it and shows the list
	 * 
	 * @param show
	 *            - if true, the empty list layout appears
	 * @param message
	 */
	public void showEmptyList(boolean show, String message) {
		if (show) {
			centerText.setText(message);
			hideList();
			setSmallMessage(false);
			if (progressBar.getVisibility() != View.GONE) progressBar.setVisibility(View.GONE);
			if (emptyListLayout.getVisibility() != View.VISIBLE) {
				emptyListLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.appear));
				emptyListLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// false hides the layout and brings the list back.
			showProgress(false);
			showList();
		}
	}

	public void showGridView(boolean show) {
		// The flag chooses between showing and hiding: true fades the view in, false fades it out.
		// Each branch returns early when the view is already in that state.
		if (show) {
			if (gridView.getVisibility() != View.VISIBLE) {
				gridView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.appear));
				gridView.setVisibility(View.VISIBLE);
			}
		} else {
			if (gridView.getVisibility() != View.GONE) {
				gridView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.disappear));
				gridView.setVisibility(View.GONE);
			}
		}
	}

	public void showList(boolean show) {
		// The flag means show (true) or hide (false) for the view of the current style.
		if (listStyle == ListStyle.ListView) {
			showListView(show);
		} else if (listStyle == ListStyle.GridView) {
			showGridView(show);
		}
	}

	/**
	 * Shows the view matching the current list style
	 */
	public void showList() {
		if (listStyle == ListStyle.ListView) {
			showListView(true);
		} else if (listStyle == ListStyle.GridView) {
			showGridView(true);
		}
	}

	public void showListView(boolean show) {
		// true fades the list in, false fades it out. Nothing happens when the view is already in
		// that state.
		if (show) {
			if (listView.getVisibility() != View.VISIBLE) {
				listView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.appear));
				listView.setVisibility(View.VISIBLE);
			}
		} else {
			if (listView.getVisibility() != View.GONE) {
				listView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.disappear));
				listView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the progress bar layout with the loading text
	 */
	public void showProgress() {
		showProgress(R.string.loading);
	}

	public void setProgressText(String message) {
		centerText.setText(message);
	}

	/**
	 * Show empty list view layout with appear animation
	 * 
	 * @param message
	 */
	public void showEmptyList(String message) {
		showEmptyList(true, message);
	}

	/**
	 * Shows the progress bar layout with the given text
	 * 
	 * @param resId
	 */
	public void showProgress(int resId) {
		showProgress(context.getString(resId));
	}

	/**
	 * Shows the progress bar layout with appear animation if show is true,
	 * otherwise hides it
	 * 
	 * @param show
	 *            - if true, the progress layout appears
	 */
	public void showProgress(boolean show) {
		// The flag means show (true) or hide (false). On false, hideProgress hides the whole
		// shared layout, including any empty message.
		if (show) {
			if (progressBar.getVisibility() != View.VISIBLE) progressBar.setVisibility(View.VISIBLE);
			if (emptyListLayout.getVisibility() != View.VISIBLE) {
				emptyListLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.appear));
				emptyListLayout.setVisibility(View.VISIBLE);
			}
		} else {
			hideProgress();
		}
	}

	/**
	 * Shows the small message with the given text
	 * 
	 * @param message
	 */
	public void setSmallMessage(String message) {
		setSmallMessage(true);
		smallMessage.setText(message);
	}

	/**
	 * Small message shown at the bottom of the screen, often used to show an
	 * error message.
	 * 
	 * @param show
	 *            - true or false
	 */
	public void setSmallMessage(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		// Set only on change to avoid redundant visibility updates.
		if (smallMessage.getVisibility() != visibility) smallMessage.setVisibility(visibility);
	}

	/**
	 * Show empty list view layout with appear animation
	 * 
	 * @param resId
	 */
	public void showEmptyList(int resId) {
		showEmptyList(true, resId);
	}

	/**
	 * Shows the progress bar layout with the given text
	 * 
	 * @param message
	 */
	public void showProgress(String message) {
		// The text is set before the layout appears, so the old message is never shown.
		centerText.setText(message);
		showProgress(true);
	}

}
