/*
 * Builds an icon address from the file's FileType by lowercasing the enum name, so Image gives
 * image.png and Other gives other.png.
 */
package com.valdaza.apps.util.file;

import java.io.File;
import java.util.Locale;

/**
 * Icons for files.
 */
public class FileIcon {

	/**
	 * Icons served from the web, one PNG per type of file.
	 */
	public static class RemoteIcon {

		public static final String BASE_URL = "https://files.example/icons/";

		/**
		 * @return the address of the icon for the file's type, e.g. ".../icons/image.png"
		 */
		public static String getUrl(File file) {
			return BASE_URL + FileType.getType(file.getName()).name().toLowerCase(Locale.ENGLISH) + ".png";
		}

	}

}
