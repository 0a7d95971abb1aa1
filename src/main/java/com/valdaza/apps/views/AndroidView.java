/*
 * Wraps a context and a root view group so that a helper object can look up views, resources,
 * strings and system services the way an activity would. Most lookups go through the application
 * context, which is reached by casting the wrapped context to an activity, so those calls need an
 * activity context. getAppCompatActivity checks the type instead of casting. Static helpers
 * convert between dp and pixels using the display density, and one static handler is shared with
 * callers.
 */
package com.valdaza.apps.views;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

@SuppressWarnings("deprecation")
public class AndroidView {

	/**
	 * The no-argument constructor binds this handler to the looper of the thread that first loads
	 * the class, and every instance shares it.
	 */
	protected static final Handler handler = new Handler();
	protected Context context;
	protected ViewGroup rootView;

	public AndroidView(Activity activity) {
		// The activity's content view must already exist, since getRootView calls methods on the
		// view that findViewById returns.
		this(activity, getRootView(activity));
	}

	public AndroidView(Context context, ViewGroup rootView) {
		this.context = context;
		this.rootView = rootView;
	}

	public static int convertDpToPx(Context context, float dp) {
		// The cast truncates toward zero, e.g. 10.5 dp at 240 dpi gives 15.75 px and returns 15.
		return (int) convertDpToPixel(dp, context);
	}

	/**
	 * Converts DP to pixels used to correctly depict the DP on a larger or
	 * smaller screen for setting programmatic dimensions of a View.
	 * 
	 * @param dp
	 * @param context
	 * @return pixels
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales against the 160 dpi baseline, e.g. 10 dp at 480 dpi gives 10 * 3 = 30 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Converts PX to DP used to correctly depict the pixels on a larger or
	 * smaller screen for setting programmatic dimensions of a View.
	 * 
	 * @param px
	 * @param context
	 * @return DP
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel, e.g. 30 px at 480 dpi gives 30 / 3 = 10 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static int convertPxToDp(Context context, float px) {
		return (int) convertPixelsToDp(px, context);
	}

	public static Handler getHandler() {
		return handler;
	}

	public static ViewGroup getRootView(Activity activity) {
		View view = activity.findViewById(android.R.id.content);
		// Returns the topmost view of the window hierarchy that holds the content frame, not the
		// content frame itself.
		return (ViewGroup) view.getRootView();
	}

	public int convertDpToPx(float dp) {
		return convertDpToPx(getContext(), dp);
	}

	public int convertPxToDp(float px) {
		return convertPxToDp(getContext(), px);
	}

	public View findViewById(int id) {
		// Searches the whole stored root, so ids outside the content frame can also be found.
		return getRootView().findViewById(id);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ActionBar getActionBar() {
		Activity activity = getActivity();
		if (activity != null) return activity.getActionBar();
		return null;
	}

	public Activity getActivity() {
		// Unchecked cast, so a context that is not an activity throws ClassCastException here; the
		// null checks in callers only cover a null context.
		return (Activity) context;
	}

	public ActivityManager getActivityManager() {
		return (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	}

	public AppCompatActivity getAppCompatActivity() {
		if (context instanceof AppCompatActivity) {
			return (AppCompatActivity) context;
		}
		return null;
	}

	public Context getApplicationContext() {
		// Every method that goes through the application context depends on this cast succeeding.
		return getActivity().getApplicationContext();
	}

	public AssetManager getAssets() {
		return getApplicationContext().getAssets();
	}

	public Context getBaseContext() {
		return getActivity().getBaseContext();
	}

	public int getColor(int id) {
		return getResources().getColor(id);
	}

	public Context getContext() {
		return context;
	}

	public Drawable getDrawable(int id) {
		return getResources().getDrawable(id);
	}

	public File getFilesDir() {
		return getApplicationContext().getFilesDir();
	}

	public MenuInflater getMenuInflater() {
		Activity activity = getActivity();
		if (activity != null) return activity.getMenuInflater();
		else return null;
	}

	public PackageManager getPackageManager() {
		return getApplicationContext().getPackageManager();
	}

	public Resources getResources() {
		return getApplicationContext().getResources();
	}

	public ViewGroup getRootView() {
		return rootView;
	}

	public String getString(int resId) {
		return getApplicationContext().getString(resId);
	}

	public String getString(int resId, Object... formatArguments) {
		return getApplicationContext().getString(resId, formatArguments);
	}

	public void startActivity(Intent intent) {
		getContext().startActivity(intent);
	}

}
