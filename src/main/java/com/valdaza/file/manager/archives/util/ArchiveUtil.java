/*
 * Static helpers shared by the zip, tar and rar extractors: normalizing entry names, checking that
 * a name stays inside the target folder, copying a stream to a file, and opening tar or tar.gz
 * input. The single-entry extractors check the name with getSafeFile first, then find the entry
 * and copy it to the target folder under its base name only.
 */
package com.valdaza.file.manager.archives.util;

import com.valdaza.file.manager.actions.extract.ExtractTar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extracts single entries of zip and tar archives, and the checks and copying the extractors share.
 */
public class ArchiveUtil {

	/**
	 * An entry name in the form the listings use: "/" separators, no leading "./" or "/".
	 */
	public static String normalizeEntryName(String name) {
		String s = name.replace('\\', '/');
		// The loop also strips repeated prefixes: ".//./a/b" becomes "/./a/b", then "./a/b", then
		// "a/b". Backslashes are replaced first, so ".\a" is stripped too.
		while (s.startsWith("./") || s.startsWith("/")) {
			s = s.substring(s.startsWith("./") ? 2 : 1);
		}
		return s;
	}

	/**
	 * The file for entry name under dir, or null when the name climbs out of dir ("../x").
	 */
	public static File getSafeFile(File dir, String name) {
		try {
			String base = dir.getCanonicalPath();
			File file = new File(dir, normalizeEntryName(name));
			String target = file.getCanonicalPath();
			// Comparing canonical paths resolves ".." and symlinks. The separator check keeps a
			// sibling such as /data/out2 from passing for /data/out. A name that normalizes to
			// empty resolves to dir itself and is accepted.
			return target.equals(base) || target.startsWith(base + File.separator) ? file : null;
		} catch (IOException e) {
			// A path that can't be resolved is treated as outside dir.
			return null;
		}
	}

	/**
	 * Copies in to file, making its parent folders. The streams are not closed.
	 */
	public static void copy(InputStream in, File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// An existing file is overwritten; without REPLACE_EXISTING, Files.copy would throw for
		// it.
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Opens a tar archive, decompressing it as type says.
	 */
	public static TarArchiveInputStream openTar(File tar, ExtractTar.CompressionType type) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(tar));
		if (type == ExtractTar.CompressionType.GZIP) {
			in = new GzipCompressorInputStream(in);
		}
		return new TarArchiveInputStream(in);
	}

	/**
	 * Writes the zip entry entryPath to destDir under its base name, e.g. "a/b.txt" to destDir/b.txt.
	 */
	public static void unzipSingleFile(String zipPath, String destDir, String entryPath)
			throws ZipException, IOException {
		// The check runs on the full entry path, even though only the base name is written.
		if (getSafeFile(new File(destDir), entryPath) == null) {
			throw new ZipException("Entry is outside of the target dir: " + entryPath);
		}
		ZipFile zipFile = new ZipFile(zipPath);
		try {
			ZipEntry entry = zipFile.getEntry(entryPath);
			// Both a folder entry and a missing entry end as a ZipException.
			if (entry == null || entry.isDirectory()) {
				throw new ZipException("No file " + entryPath + " in " + zipPath);
			}
			InputStream in = zipFile.getInputStream(entry);
			try {
				// Only the last part of the entry path is kept: "a/b.txt" is written as
				// destDir/b.txt.
				copy(in, new File(destDir, new File("/" + entryPath).getName()));
			} finally {
				in.close();
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Writes the tar entry entryPath ("/a/b.txt" or "a/b.txt") to destDir under its base name.
	 * Returns false when the entry is missing, climbs out of destDir or can't be read.
	 */
	public static boolean untarSingleFile(File tar, File destDir, String entryPath,
			ExtractTar.CompressionType type) {
		String name = normalizeEntryName(entryPath);
		if (getSafeFile(destDir, name) == null) {
			return false;
		}
		TarArchiveInputStream in = null;
		try {
			in = openTar(tar, type);
			TarArchiveEntry entry;
			// Entries are read in order from the start, so finding one means a pass through every
			// entry before it; copy reads only the current entry's data.
			while ((entry = in.getNextEntry()) != null) {
				// Both names are normalized, so an archive entry "./a/b.txt" matches a request for
				// "/a/b.txt".
				if (!entry.isDirectory() && normalizeEntryName(entry.getName()).equals(name)) {
					copy(in, new File(destDir, new File("/" + name).getName()));
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return false;
	}
}
