package com.valdaza.apps.ui.helper;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageHelper {

	/**
	 * -1 means not read yet; after the first call the size is cached for the process lifetime.
	 */
	private static int sAppIconSize = -1;
	private static Drawable sDefaultAppIcon;

	public static int getAppIconSize(Resources resources) {
		if (sAppIconSize == -1) {
			sAppIconSize = (int) resources.getDimension(android.R.dimen.app_icon_size);
		}
		return sAppIconSize;
	}
	
	public static Drawable getDefaultAppIcon(Resources resources) {
		if (sDefaultAppIcon == null) {
			sDefaultAppIcon = resources.getDrawable(android.R.drawable.sym_def_app_icon);
		}
		return sDefaultAppIcon;
	}
	
	public static Drawable loadAppIcon(Resources resources, PackageManager pm, ApplicationInfo info) {
		try {
			return resizeAppIcon(resources, info.loadIcon(pm));
		} catch (OutOfMemoryError e) {
			return getDefaultAppIcon(resources);
		}
	}

	public static Drawable resizeAppIcon(Resources resources, Drawable d) {
		if (d == null) {
			return getDefaultAppIcon(resources);
		} else {
			Bitmap bitmap = drawableToBitmap(d);
			// A drawable with no intrinsic size cannot be rasterized, so it is returned unscaled.
			if (bitmap == null) {
				return d;
			}
			int w = getAppIconSize(resources);
			// Scales to a square of the icon size whatever the aspect ratio, e.g. 96x48 becomes
			// 48x48 at size 48, without filtering.
			bitmap = Bitmap.createScaledBitmap(bitmap, w, w, false);
			return new BitmapDrawable(resources, bitmap);
		}
	}

	/**
	 * Converts a Drawable to a Bitmap.
	 * 
	 * @param d the Drawable to convert
	 * 
	 * @return the Bitmap, or null if the Drawable is null or has no intrinsic size
	 */
	public static Bitmap drawableToBitmap(Drawable d) {
		if (d == null) {
			return null;
		}
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}

		Bitmap bitmap = null;
		int h = d.getIntrinsicHeight();
		if (d.getIntrinsicWidth() > 0 && h > 0) {
			bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// A drawable paints only inside its bounds, so they must be set before draw; this
			// changes the caller's drawable.
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Creates a grayscale version of a bitmap.
	 * 
	 * @param bitmap The Bitmap to convert
	 * @return the converted Bitmap
	 */
	public static Bitmap toGrayscale(Bitmap bitmap) {
		Bitmap bmpGrayscale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation 0 turns every pixel gray and keeps alpha unchanged.
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
		paint.setColorFilter(colorMatrixColorFilter);
		Canvas c = new Canvas(bmpGrayscale);
		c.drawBitmap(bitmap, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * Creates a grayscale version of a bitmap.
	 * 
	 * @param bitmap The Bitmap to convert
	 * @return the converted bitmap as a drawable
	 */
	public static Drawable toGrayscale(Resources res, Bitmap bitmap) {
		return new BitmapDrawable(res, toGrayscale(bitmap));
	}

	/**
	 * Creates a grayscale version of a drawable.
	 * 
	 * @param drawable The Drawable to convert
	 * @return the converted Drawable
	 */
	public static Drawable toGrayscale(Resources res, Drawable drawable) {
		Bitmap bitmap = drawableToBitmap(drawable);
		// With no intrinsic size the result wraps a null bitmap instead of being null.
		return new BitmapDrawable(res, bitmap == null ? null : toGrayscale(bitmap));
	}

}
