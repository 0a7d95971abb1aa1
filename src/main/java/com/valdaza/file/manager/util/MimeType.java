/*
 * Finds the MIME type of a file from the extension of its name. The lookup asks the platform's
 * MimeTypeMap first. When that returns null, it uses a static table of common extensions filled
 * once when the class loads. Extensions are lowercased with an English locale before either
 * lookup, so the table's keys must stay lowercase.
 */
package com.valdaza.file.manager.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME types from file names. The platform's table is asked first; a few common extensions are
 * known here as well, for platforms whose table lacks them.
 */
public class MimeType {

	/**
	 * Filled only by the static block below; keys are lowercase extensions without the dot.
	 */
	private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		String[][] types = {
				{ "txt", "text/plain" }, { "log", "text/plain" }, { "prop", "text/plain" },
				{ "conf", "text/plain" }, { "cfg", "text/plain" }, { "ini", "text/plain" },
				{ "sh", "text/x-sh" }, { "rc", "text/plain" }, { "html", "text/html" },
				{ "htm", "text/html" }, { "xml", "text/xml" }, { "css", "text/css" },
				{ "js", "application/javascript" }, { "pdf", "application/pdf" },
				{ "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
				{ "gif", "image/gif" }, { "bmp", "image/bmp" }, { "mp3", "audio/mpeg" },
				{ "ogg", "audio/ogg" }, { "wav", "audio/x-wav" }, { "flac", "audio/flac" },
				{ "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "avi", "video/x-msvideo" },
				{ "zip", "application/zip" }, { "jar", "application/java-archive" },
				{ "rar", "application/x-rar-compressed" }, { "tar", "application/x-tar" },
				{ "gz", "application/gzip" }, { "db", "application/x-sqlite3" },
				{ "apk", "application/vnd.android.package-archive" }
		};
		for (String[] type : types) {
			// A repeated extension would keep its last pair.
			MIME_TYPES.put(type[0], type[1]);
		}
	}

	/**
	 * Returns the MIME type for the extension of fileName, or null when it has none or the
	 * extension is unknown.
	 */
	public static String getMimeType(String fileName) {
		// Locale.ENGLISH keeps the lowering the same on every device; in a Turkish locale, for
		// example, "I" would not lower to "i". "Photo.JPG" gives "jpg".
		String extension = FileUtils.getExtension(fileName).toLowerCase(Locale.ENGLISH);
		// A name with no extension gets null, and neither table is asked.
		if (extension.equals("")) {
			return null;
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mimeType == null) {
			// Only used when the platform has no answer: for "run.sh", if MimeTypeMap returns
			// null, "text/x-sh" comes from this table.
			mimeType = MIME_TYPES.get(extension);
		}
		return mimeType;
	}
}
