/*
 * Runs the shared UI widgets inside a real activity under Robolectric. It checks how BaseListView
 * switches between its list, progress and center-message states, the starting state of
 * AnimationUtils' fade-in, and the pixels LinearColorBar paints. Each test builds its own
 * activity, so the tests share no state.
 */
package com.valdaza.apps.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.jrummyapps.ui.R;
import com.torverel.billing.util.AnimationUtils;
import com.valdaza.apps.linearcolorbar.LinearColorBar;

/**
 * Native graphics mode makes Canvas calls write real pixels into a Bitmap, and the color bar test
 * reads those pixels back with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiLibraryTest {

	@Test
	public void baseListViewShowsAndHidesListProgressAndEmptyMessage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The layout is set on the activity first, and the BaseListView is built on that activity
		// afterwards.
		activity.setContentView(R.layout.base_list_view);
		BaseListView view = new BaseListView(activity);
		assertTrue(view.isListVisible());

		view.showProgress();
		assertTrue(view.isShowingProgress());
		assertEquals(View.VISIBLE, view.getProgressBar().getVisibility());
		assertEquals(activity.getString(R.string.loading), view.getCenterText().getText().toString());

		// Showing the empty message also takes down the progress bar and hides the list.
		view.showEmptyList("Empty folder");
		assertFalse(view.isListVisible());
		assertEquals(View.GONE, view.getProgressBar().getVisibility());
		assertEquals("Empty folder", view.getCenterText().getText().toString());
		view.setSmallMessage("Permission denied");
		assertEquals(View.VISIBLE, view.getSmallMessage().getVisibility());

		// One call clears both the empty layout and the small message, and it brings the list
		// back.
		view.hideCenterMessage();
		assertFalse(view.isShowingEmptyLayout());
		assertTrue(view.isListVisible());
		assertEquals(View.GONE, view.getSmallMessage().getVisibility());

		// In grid style the ListView itself is gone but isListVisible still reports true, so it
		// follows whichever of list or grid is current.
		view.setListStyle(BaseListView.ListStyle.GridView);
		assertEquals(View.GONE, view.getListView().getVisibility());
		assertTrue(view.isListVisible());
		// A message or the empty layout hides the grid too.
		view.setCenterMessage("Loading");
		assertFalse(view.isListVisible());
		view.hideCenterMessage();
		view.showEmptyList("Empty folder");
		assertFalse(view.isListVisible());
		view.hideCenterMessage();
		assertTrue(view.isListVisible());
		// hideList hides the grid without any center message being shown.
		view.hideList();
		assertFalse(view.isListVisible());
	}

	@Test
	public void fadeInShowsAHiddenViewAtOnceAndFadesItFromClear() {
		View view = new View(Robolectric.buildActivity(Activity.class).setup().get());
		view.setVisibility(View.INVISIBLE);
		AnimationUtils.fadeInView(view);
		assertEquals(View.VISIBLE, view.getVisibility());
		// The view turns visible straight away, and alpha still reads 0 because the looper has not
		// been advanced to run the fade.
		assertEquals(0f, view.getAlpha(), 0f);
	}

	/** FileList's storage bar: other used space, listed entries and free space, left to right. */
	@Test
	public void linearColorBarDrawsThreeSegmentsInTheirRatios() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(com.jrummyapps.rootbrowser.R.layout.fb_filelist);
		LinearColorBar bar = (LinearColorBar) activity.findViewById(com.jrummyapps.rootbrowser.R.id.storage_color_bar);
		// An exact 100×10 size lets each ratio map to pixel columns one for one.
		bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 100, 10);
		// With a width of 100 the segments fall at 0–50 (left, 0.5), 50–60 (middle, 0.1) and 60–90
		// (right, 0.3), and 90–100 is left undrawn. Each sample column sits inside one of these
		// ranges.
		bar.setRatios(0.5f, 0.1f, 0.3f);
		Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(bitmap));
		assertEquals(activity.getResources().getColor(R.color.linear_colorbar_left), bitmap.getPixel(25, 5));
		assertEquals(activity.getResources().getColor(R.color.linear_colorbar_middle), bitmap.getPixel(55, 5));
		assertEquals(activity.getResources().getColor(R.color.linear_colorbar_right), bitmap.getPixel(75, 5));
		// A fresh ARGB_8888 bitmap is all zeros, so 0 means nothing was drawn there.
		assertEquals("the rest stays background", 0, bitmap.getPixel(95, 5));
	}
}
