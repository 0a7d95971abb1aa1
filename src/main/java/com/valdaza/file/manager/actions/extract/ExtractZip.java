/*
 * extract() opens the archive as a ZipFile, which reads its directory, so the entry count for
 * progress is known before the first entry. Each entry is checked with ArchiveUtil.getSafeFile,
 * and folders are made. Files are copied from their own input stream, which is closed after each
 * copy.
 */
package com.valdaza.file.manager.actions.extract;

import android.util.Log;

import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.filelist.FileList;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip (or apk, jar) archive.
 */
public class ExtractZip extends ExtractArchive {

	public ExtractZip(FileList fileList, File archive, File output) {
		super(fileList, archive, output);
	}

	@Override
	protected void extract() throws Exception {
		ZipFile zipFile = new ZipFile(mArchive);
		try {
			// size() is the number of entries, folders included, the same ones the loop counts.
			int total = zipFile.size(), done = 0;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = ArchiveUtil.getSafeFile(mOutput, entry.getName());
				// A null means the name would land outside mOutput; the entry is logged, left out
				// and still counted.
				if (file == null) {
					Log.w("ExtractZip", "Skipped " + entry.getName() + ": outside of " + mOutput);
				} else if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Each entry has its own stream, closed in finally even when the copy fails.
					InputStream in = zipFile.getInputStream(entry);
					try {
						ArchiveUtil.copy(in, file);
					} finally {
						in.close();
					}
				}
				publishProgress(++done, total, entry.getName());
			}
		} finally {
			zipFile.close();
		}
	}
}
