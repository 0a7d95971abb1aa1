/*
 * Maps a file name to a category by comparing its lowercased extension with each constant's list
 * in declaration order and returning the first match.
 */
package com.valdaza.apps.util.file;

import java.util.Locale;

/**
 * The kind of a file, told by its extension.
 */
public enum FileType {

	AndroidApp("apk"),
	Archive("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "jar"),
	Audio("mp3", "m4a", "aac", "flac", "ogg", "wav", "wma", "mid"),
	Image("png", "jpg", "jpeg", "gif", "bmp", "webp", "ico"),
	Text("txt", "log", "xml", "html", "sh", "prop", "json"),
	Video("mp4", "3gp", "mkv", "avi", "mov", "webm", "flv", "wmv"),
	/**
	 * Other lists no extensions, so the loop never matches it and only the fallback returns it.
	 */
	Other;

	private final String[] extensions;

	FileType(String... extensions) {
		this.extensions = extensions;
	}

	/**
	 * @param path a file name or path; the case of its extension is ignored.
	 * @return the type of the file, {@link #Other} when the extension is not known.
	 */
	public static FileType getType(String path) {
		// A fixed locale makes PHOTO.JPG match jpg on any device, including those with Turkish
		// case rules.
		String extension = FileUtil.getExtension(path).toLowerCase(Locale.ENGLISH);
		for (FileType type : values()) {
			for (String ext : type.extensions) {
				if (ext.equals(extension)) {
					return type;
				}
			}
		}
		return Other;
	}

}
