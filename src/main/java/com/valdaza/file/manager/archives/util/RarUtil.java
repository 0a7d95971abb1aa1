/*
 * Helpers over junrar's Archive and FileHeader for reading entry names and extracting entries.
 * unrarSingleFile checks the path with getSafeFile, then scans the headers for a non-folder entry
 * with the same normalized name and writes it with extract. Unlike the zip and tar helpers, it
 * keeps the entry's folders below destDir.
 */
package com.valdaza.file.manager.archives.util;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Reads rar archives with junrar.
 */
public class RarUtil {

	/**
	 * The entry's name with "/" separators (rar stores "\").
	 */
	public static String getName(FileHeader header) {
		return ArchiveUtil.normalizeEntryName(header.getFileName());
	}

	/**
	 * Writes the entry to file, making its parent folders.
	 */
	public static void extract(Archive archive, FileHeader header, File file) throws Exception {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			archive.extractFile(header, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the entry entryPath, such as "a/b.txt", to destDir keeping its path: destDir/a/b.txt.
	 * Returns false when the entry is missing, climbs out of destDir or can't be read.
	 */
	public static boolean unrarSingleFile(File rar, File destDir, String entryPath) {
		String name = ArchiveUtil.normalizeEntryName(entryPath);
		// The checked file is also the destination, so the path is resolved only once.
		File file = ArchiveUtil.getSafeFile(destDir, name);
		if (file == null) {
			return false;
		}
		Archive archive = null;
		try {
			archive = new Archive(rar);
			for (FileHeader header : archive.getFileHeaders()) {
				// The first non-folder header whose normalized name matches is the one written.
				if (!header.isDirectory() && getName(header).equals(name)) {
					extract(archive, header, file);
					return true;
				}
			}
		} catch (Exception e) {
			// Any failure, such as a corrupt archive or a failed write, ends as false after the
			// stack trace is printed.
			e.printStackTrace();
		} finally {
			try {
				if (archive != null) {
					archive.close();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}
}
