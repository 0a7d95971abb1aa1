/*
 * Each call asks Typeface.create for a named system family in normal style, so the weight, light
 * or regular, comes from the family name alone.
 */
package com.valdaza.apps.util.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * The Roboto typefaces. Roboto is the system's sans-serif family, so no font file is bundled and
 * the assets are not read.
 */
public class Font {

	public static Typeface getRobotoLight(AssetManager assets) {
		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	public static Typeface getRobotoRegular(AssetManager assets) {
		return Typeface.create("sans-serif", Typeface.NORMAL);
	}

}
