/*
 * extract() opens the archive with junrar and walks its file headers in order. Each entry is
 * placed under mOutput through ArchiveUtil.getSafeFile: folders are made, and files are written
 * with RarUtil.extract. The archive is closed in finally even when an entry fails.
 */
package com.valdaza.file.manager.actions.extract;

import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.archives.util.RarUtil;
import com.valdaza.file.manager.filelist.FileList;

import java.io.File;
import java.util.List;

/**
 * Extracts a rar archive with junrar.
 */
public class ExtractRar extends ExtractArchive {

	public ExtractRar(FileList fileList, File archive, File output) {
		super(fileList, archive, output);
	}

	@Override
	protected void extract() throws Exception {
		Archive archive = new Archive(mArchive);
		try {
			List<FileHeader> headers = archive.getFileHeaders();
			int done = 0;
			for (FileHeader header : headers) {
				String name = RarUtil.getName(header);
				File file = ArchiveUtil.getSafeFile(mOutput, name);
				// A null from getSafeFile marks a name that would land outside mOutput; it is
				// logged and left out.
				if (file == null) {
					Log.w("ExtractRar", "Skipped " + name + ": outside of " + mOutput);
				} else if (header.isDirectory()) {
					file.mkdirs();
				} else {
					RarUtil.extract(archive, header, file);
				}
				// Skipped entries are counted too, so done reaches headers.size() at the end.
				publishProgress(++done, headers.size(), name);
			}
		} finally {
			archive.close();
		}
	}
}
