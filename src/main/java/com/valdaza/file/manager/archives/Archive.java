/*
 * Writes a zip, a tar or a gzip-compressed tar from a list of files and folders, recursing into
 * folders so that each entry's name is its path below the chosen top-level item. create builds the
 * stream chain for the type and hands each item to addToZip or addToTar. Both write a folder entry
 * ending in "/" before the folder's children, and both copy a file's bytes between opening and
 * closing its entry.
 */
package com.valdaza.file.manager.archives;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An archive made from files and folders: each goes in under its own name, folders with all they
 * hold.
 */
public class Archive {

	public enum Type {
		ZIP(".zip"), TAR(".tar"), TAR_GZ(".tar.gz");

		public final String extension;

		Type(String extension) {
			this.extension = extension;
		}
	}

	public interface OnArchiveCreatedListener {
		void OnArchiveCreated(boolean successful, File archive_file);
	}

	private File mArchive;
	private File[] mFiles;
	private Type mType;

	public Archive(File archive, File[] files, Type type) {
		mArchive = archive;
		mFiles = files;
		mType = type;
	}

	public File getFile() {
		return mArchive;
	}

	/**
	 * Writes the archive; an incomplete one is deleted on failure.
	 */
	public void create() throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(mArchive));
		try {
			if (mType == Type.ZIP) {
				ZipOutputStream zip = new ZipOutputStream(out);
				for (File file : mFiles) {
					// The top-level name is only the item's own name, so /sdcard/docs/a.txt goes
					// in as "a.txt" and the folder /sdcard/docs goes in as "docs/".
					addToZip(zip, file, file.getName());
				}
				zip.close();
			} else {
				if (mType == Type.TAR_GZ) {
					// For TAR_GZ the tar stream writes into a gzip stream that wraps the buffered
					// file stream; closing the tar closes the whole chain.
					out = new GzipCompressorOutputStream(out);
				}
				TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
				// POSIX mode stores names longer than the classic 100-character tar field in PAX
				// headers instead of failing.
				tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
				for (File file : mFiles) {
					addToTar(tar, file, file.getName());
				}
				tar.close();
			}
		} catch (IOException e) {
			// The stream is closed before the delete so that the partly written file is released;
			// the exception is then rethrown to the caller.
			out.close();
			mArchive.delete();
			throw e;
		}
	}

	private static void addToZip(ZipOutputStream zip, File file, String name) throws IOException {
		if (file.isDirectory()) {
			zip.putNextEntry(new ZipEntry(name + "/"));
			zip.closeEntry();
			File[] children = file.listFiles();
			// listFiles returns null for a folder that can't be read, and such a folder is stored
			// as an empty entry.
			if (children != null) {
				for (File child : children) {
					addToZip(zip, child, name + "/" + child.getName());
				}
			}
		} else {
			ZipEntry entry = new ZipEntry(name);
			// Zip file entries keep the file's modification time.
			entry.setTime(file.lastModified());
			zip.putNextEntry(entry);
			copy(file, zip);
			zip.closeEntry();
		}
	}

	private static void addToTar(TarArchiveOutputStream tar, File file, String name) throws IOException {
		// A TarArchiveEntry built from the File takes its size, mode and modification time from
		// that file; the size must be known before the data is written.
		tar.putArchiveEntry(new TarArchiveEntry(file, file.isDirectory() ? name + "/" : name));
		if (file.isDirectory()) {
			tar.closeArchiveEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					addToTar(tar, child, name + "/" + child.getName());
				}
			}
		} else {
			copy(file, tar);
			tar.closeArchiveEntry();
		}
	}

	private static void copy(File file, OutputStream out) throws IOException {
		Files.copy(file.toPath(), out);
	}
}
