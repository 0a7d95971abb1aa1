/*
 * extract() reads the tar twice. A first pass only counts entries, since a tar stream has no
 * index, and a second pass writes them, so publishProgress can show done out of total. Both passes
 * open the stream with ArchiveUtil.openTar and the same compression type.
 */
package com.valdaza.file.manager.actions.extract;

import android.util.Log;

import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.File;

/**
 * Extracts a tar archive, plain or gzipped.
 */
public class ExtractTar extends ExtractArchive {

	public enum CompressionType {
		NONE, GZIP
	}

	private CompressionType mType;

	/**
	 * The compression is read from the file: gzip when it has a gzip header.
	 */
	public ExtractTar(FileList fileList, File archive, File output) {
		// The compression type is decided when the object is made, before execute() runs.
		this(fileList, archive, output, FileUtils.isGzip(archive) ? CompressionType.GZIP : CompressionType.NONE);
	}

	public ExtractTar(FileList fileList, File archive, File output, CompressionType type) {
		super(fileList, archive, output);
		mType = type;
	}

	@Override
	protected void extract() throws Exception {
		int total = 0, done = 0;
		TarArchiveInputStream in = ArchiveUtil.openTar(mArchive, mType);
		try {
			// Counting pass: getNextEntry skips each entry's data, and nothing is written.
			while (in.getNextEntry() != null) {
				total++;
			}
		} finally {
			in.close();
		}
		in = ArchiveUtil.openTar(mArchive, mType);
		try {
			TarArchiveEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = ArchiveUtil.getSafeFile(mOutput, entry.getName());
				// A null means the name would land outside mOutput; such an entry is logged and
				// left out.
				if (file == null) {
					Log.w("ExtractTar", "Skipped " + entry.getName() + ": outside of " + mOutput);
				} else if (entry.isDirectory()) {
					file.mkdirs();
				} else if (entry.isFile()) {
					// in is positioned at this entry's data, so copying from it reads only this
					// entry.
					ArchiveUtil.copy(in, file);
				}
				publishProgress(++done, total, entry.getName());
			}
		} finally {
			in.close();
		}
	}
}
