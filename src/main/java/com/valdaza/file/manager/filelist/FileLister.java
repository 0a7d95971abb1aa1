/*
 * Builds FileInfo entries from three sources: a filesystem directory, a single path, and the
 * contents of zip, rar and tar archives. Directory listings try File.listFiles first; if that
 * returns null they run LS as root and convert its entries through the private overload of
 * getFileInfo. A single path goes the same way when File.exists is false. Archive listings walk
 * every entry and keep only those in the requested folder through addArchiveEntry, which also
 * creates folder entries the archive leaves implied. The date format and the add-parent flag are
 * shared state, set before listing, and results come back unsorted.
 */
package com.valdaza.file.manager.filelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import com.valdaza.apps.root.file.LS;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;
import com.valdaza.file.manager.archives.util.RarUtil;

/**
 * Turns directories and files into {@link FileInfo} entries. A directory that Java cannot list
 * (no read access for the app) is listed through the root shell with {@link LS}.
 */
public class FileLister {

	private static final String TAG = "FileLister";

	private Context mContext;
	/**
	 * SimpleDateFormat is not thread-safe, so one lister should not format from several threads at
	 * once.
	 */
	private SimpleDateFormat mDateFormat;
	/**
	 * True to put a ".." entry for the parent folder at the top of every listing but the root's.
	 */
	private boolean mAddParent;

	public FileLister(Context context, String dateFormat) {
		mContext = context;
		// An invalid pattern throws IllegalArgumentException here, at construction, rather than
		// later during listing.
		mDateFormat = new SimpleDateFormat(dateFormat);
	}

	/**
	 * The number of separators in the path: "/" and "/a" give 1, "/a/" and "/a/b" give 2.
	 */
	public static int getFileDepth(String path) {
		int depth = 0;
		for (int i = 0; i < path.length(); i++) {
			// Counts every separator, including a trailing one and doubled ones ("//a" gives 2).
			if (path.charAt(i) == File.separatorChar) {
				depth++;
			}
		}
		return depth;
	}

	public void setAddParent(boolean addParent) {
		mAddParent = addParent;
	}

	/**
	 * Lists a directory, unsorted, with the ".." entry first when enabled. Falls back to LS as
	 * root when Java cannot list it.
	 */
	public List<FileInfo> listFiles(String path) {
		File dir = new File(path);
		List<FileInfo> list = new ArrayList<FileInfo>();
		File[] files = listDirectory(dir);
		// Null means Java could not list the path (no access, or not a directory). An empty array
		// is a readable empty directory and does not fall back to LS.
		if (files != null) {
			for (File file : files) {
				list.add(getFileInfo(file));
			}
		} else {
			Log.i(TAG, "Listing " + path + " as root");
			// LS entry names are relative to path, so the private overload joins each one to dir.
			for (com.valdaza.apps.root.file.FileInfo info : new LS().path(path).asRoot(true).list()) {
				list.add(getFileInfo(dir, info));
			}
		}
		// getParent is null at the root, so "/" gets no ".." entry.
		if (mAddParent && dir.getParent() != null) {
			// Inserted after the listing so it sits at index 0; the comparators keep it there once
			// sorted.
			list.add(0, getParentFolder(dir));
		}
		return list;
	}

	/**
	 * The directory's entries as Java sees them, or null when Java may not list it.
	 */
	protected File[] listDirectory(File dir) {
		// Overridable; a subclass that returns null routes listFiles to the LS path.
		return dir.listFiles();
	}

	/**
	 * @return the entry for a path, through LS as root when Java cannot see it; null when the
	 *         path does not exist
	 */
	public FileInfo getFileInfo(String path) {
		File file = new File(path);
		// exists() is false both for missing paths and for paths the app cannot see, so the root
		// LS query decides between them.
		if (file.exists()) {
			return getFileInfo(file);
		}
		List<com.valdaza.apps.root.file.FileInfo> infos = new LS().path(path).listSingle(true)
				.asRoot(true).list();
		// The result must be exactly one entry; null, no entries or several all count as not
		// existing.
		if (infos == null || infos.size() != 1) {
			return null;
		}
		return getFileInfo(file.getParentFile(), infos.get(0));
	}

	public FileInfo getFileInfo(File file) {
		FileInfo info = newFileInfo(file, file.isDirectory());
		// Directories get size 0 and an empty size string, so they tie with each other in the size
		// sort.
		long size = info.isDirectory() ? 0 : file.length();
		info.setFileSize(size);
		info.setSizeStr(info.isDirectory() ? "" : Formatter.formatFileSize(mContext, size));
		// lastModified is 0 when the time is unknown, which the date then formats as the epoch.
		info.setLastModified(file.lastModified());
		info.setDate(mDateFormat.format(new Date(file.lastModified())));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// java.nio.file needs API 26. On older releases, and on any failure such as an
			// unsupported attribute view, permissions, owner and group stay null and the entry is
			// still returned.
			try {
				Path path = file.toPath();
				PosixFileAttributes attrs = Files.readAttributes(path,
						PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
				info.setPermissions(PosixFilePermissions.toString(attrs.permissions()));
				info.setUid(attrs.owner().getName());
				info.setGid(attrs.group().getName());
				if (attrs.isSymbolicLink()) {
					info.setSymlink(true);
					info.setSymlink(Files.readSymbolicLink(path).toString());
				}
			} catch (Exception e) {
				Log.i(TAG, "No attributes for " + file, e);
			}
		}
		// Called last because the thumbnail depends on the type and path set above.
		info.setFileIcon(getIcon(info));
		return info;
	}

	/**
	 * Turns an entry of an LS listing of the directory parent into a list entry.
	 */
	private FileInfo getFileInfo(File parent, com.valdaza.apps.root.file.FileInfo entry) {
		// The directory flag comes from LS rather than from the File, which Java cannot see here.
		FileInfo info = newFileInfo(new File(parent, entry.name), entry.isDirectory());
		// Unlike the File overload, directories keep the size LS reports; only their size string
		// is blanked.
		info.setFileSize(entry.size);
		info.setSizeStr(info.isDirectory() ? "" : Formatter.formatFileSize(mContext, entry.size));
		// LS supplies the date already formatted, so mDateFormat is skipped and mLastModified
		// stays 0; the date sort treats these entries as oldest.
		info.setDate(entry.date);
		// substring(1) drops the type character, e.g. "drwxr-xr-x" becomes "rwxr-xr-x", so the
		// string needs at least one character.
		info.setPermissions(entry.permissions.substring(1));
		info.setUid(entry.owner);
		info.setGid(entry.group);
		// The flag first, then the target through the other overload.
		info.setSymlink(entry.isSymlink());
		info.setSymlink(entry.linkTarget);
		info.setFileIcon(getIcon(info));
		return info;
	}

	/**
	 * Shared start of both local conversions. Directories get an empty extension and MISC, so they
	 * never match a file type.
	 */
	private FileInfo newFileInfo(File file, boolean isDirectory) {
		FileInfo info = new FileInfo();
		String name = file.getName();
		info.setFile(file);
		info.setPath(file.getAbsolutePath());
		info.setFilename(name);
		info.setDirectory(isDirectory);
		if (isDirectory) {
			info.setExtension("");
			info.setFileType(FileType.FileTypes.MISC);
		} else {
			info.setExtension(FileUtils.getExtension(name));
			info.setFileType(FileType.getFileType(info.getExtension()));
		}
		return info;
	}

	/**
	 * The type icon, with an app badge for the special folders that have one.
	 */
	private Drawable getIcon(FileInfo info) {
		// Stored on info first because getSpecialIcon receives info and the fallback returns this
		// value; the caller then stores the returned icon again.
		info.setFileIcon(ThumbnailUtil.getThumbnail(mContext, info));
		if (info.isDirectory()) {
			Drawable special = ThumbnailUtil.getSpecialIcon(mContext,
					mContext.getPackageManager(), info);
			// Only directories can take a special icon, and it replaces the thumbnail.
			if (special != null) {
				return special;
			}
		}
		return info.getFileIcon();
	}

	/**
	 * The ".." entry: a folder whose file and path are the parent of dir.
	 */
	private FileInfo getParentFolder(File dir) {
		// Non-null here, because listFiles adds this entry only when getParent is non-null.
		File parent = dir.getParentFile();
		FileInfo info = new FileInfo();
		info.setFile(parent);
		info.setPath(parent.getAbsolutePath());
		info.setFilename("..");
		info.setExtension("");
		info.setDirectory(true);
		info.setSizeStr("");
		info.setDate("");
		// It carries no size, time or permissions; the comparators keep it first anyway.
		info.setFileIcon(mContext.getResources().getDrawable(R.drawable.fb_folder));
		return info;
	}

	/**
	 * The entries of a zip (or jar, apk) directly in its folder zipPath: "" for the root, "a/" and
	 * "a/b/" below it. Entry paths are the names in the archive; folders end in "/".
	 */
	public List<FileInfo> getZipFiles(String zipFile, String zipPath) throws java.io.IOException {
		List<FileInfo> list = new ArrayList<FileInfo>();
		// Opening may throw IOException, which propagates; once open, finally closes the zip even
		// if iterating fails.
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// ZipEntry gives -1 for an unknown size or time, and addArchiveEntry turns these
				// into 0 and an empty date.
				addArchiveEntry(list, zipPath, entry.getName(), entry.isDirectory(), entry.getSize(),
						entry.getTime(), FileInfo.FileSource.Zip);
			}
		} finally {
			zip.close();
		}
		return addArchiveParent(list);
	}

	/**
	 * The entries of a tar directly in its folder tarPath ("" for the root, then "a/" or "/a"),
	 * listed by {@link TarLister} with busybox tar, which matches the form "/a".
	 */
	public List<FileInfo> getTarFiles(String tarFile, String tarPath) {
		// Null when the tar cannot be listed, and then the result holds only the ".." entry if one
		// is enabled.
		List<FileInfo> files = TarLister.getTarFiles(mContext, tarFile);
		// Prefixing "/" and passing through File.getPath normalises "", "a/" and "/a" to "/", "/a"
		// and "/a", the form TarLister matches.
		return addArchiveParent(files == null ? new ArrayList<FileInfo>()
				: TarLister.getFilesInDirectory(mContext, files, new File("/" + tarPath).getPath()));
	}

	/**
	 * The entries of a rar directly in its folder rarPath, with the same paths as in a zip.
	 */
	public List<FileInfo> getRarFiles(String rarFile, String rarPath) throws Exception {
		List<FileInfo> list = new ArrayList<FileInfo>();
		// Opening may throw and the exception propagates; finally closes the archive after a
		// failed walk.
		Archive rar = new Archive(new File(rarFile));
		try {
			for (FileHeader header : rar.getFileHeaders()) {
				// A null MTime becomes -1, marking the time unknown, the same as for a zip.
				Date date = header.getMTime();
				addArchiveEntry(list, rarPath, RarUtil.getName(header), header.isDirectory(),
						header.getFullUnpackSize(), date == null ? -1 : date.getTime(), FileInfo.FileSource.Rar);
			}
		} finally {
			rar.close();
		}
		return addArchiveParent(list);
	}

	/**
	 * Adds the entry name to list when it lies in folder dir: a file directly in it, or the folder
	 * of dir that holds it, added once (also when the archive lists no entry for that folder).
	 */
	private void addArchiveEntry(List<FileInfo> list, String dir, String name, boolean isDirectory,
			long size, long time, FileInfo.FileSource source) {
		// Null means the archive root.
		if (dir == null) {
			dir = "";
		}
		// Adding the trailing "/" lets the tests below treat explicit folder entries the same way
		// as folders implied by deeper names.
		if (isDirectory && !name.endsWith("/")) {
			name += "/";
		}
		// An entry whose name climbs out of the archive ("../x") is not listed.
		if (!name.startsWith(dir) || name.equals(dir) || Arrays.asList(name.split("/")).contains("..")) {
			// Also skipped: names outside dir, and dir's own folder entry, e.g. "a/" itself when
			// listing "a/".
			return;
		}
		// E.g. dir "a/" and name "a/b/c.txt" give rest "b/c.txt".
		String rest = name.substring(dir.length());
		int slash = rest.indexOf('/');
		FileInfo info = new FileInfo();
		// A slash means the entry is a subfolder or lies inside one; only its first level, "b", is
		// listed.
		if (slash != -1) {
			String folder = rest.substring(0, slash);
			// Keeps each folder once when several entries share it; a file with the same name does
			// not count because only directories match.
			for (FileInfo f : list) {
				if (f.isDirectory() && f.getFilename().equals(folder)) {
					return;
				}
			}
			// Only an explicit folder entry ("b/", with the slash last) keeps its own time. A
			// folder implied by "b/c.txt" gets -1 and so shows no date instead of the file's date.
			if (slash != rest.length() - 1) {
				time = -1;
			}
			info.setFilename(folder);
			// The path stays relative to the archive and ends in "/", e.g. "a/b/".
			info.setPath(dir + folder + "/");
			info.setDirectory(true);
			info.setExtension("");
			info.setSizeStr("");
		} else {
			info.setFilename(rest);
			info.setPath(name);
			info.setExtension(FileUtils.getExtension(rest));
			info.setFileType(FileType.getFileType(info.getExtension()));
			// A negative (unknown) size is shown as 0.
			info.setFileSize(size < 0 ? 0 : size);
			info.setSizeStr(Formatter.formatFileSize(mContext, info.getFileSize()));
		}
		// Archive entries have empty permissions and no owner or group.
		info.setPermissions("");
		// -1 gives 0 and an empty date, so these entries sort as oldest.
		info.setLastModified(time < 0 ? 0 : time);
		info.setDate(time < 0 ? "" : mDateFormat.format(new Date(time)));
		info.fileSource = source;
		// Only the thumbnail is used; archive folders never get a special icon.
		info.setFileIcon(ThumbnailUtil.getThumbnail(mContext, info));
		list.add(info);
	}

	/**
	 * Puts the ".." entry, which leaves the folder, at the top of an archive listing when enabled.
	 */
	private List<FileInfo> addArchiveParent(List<FileInfo> list) {
		// Added even at the archive root, unlike listFiles, which omits it at "/".
		if (mAddParent) {
			FileInfo info = new FileInfo();
			// The path is the literal "..", not a resolved folder, and the entry has no File.
			info.setPath("..");
			info.setFilename("..");
			info.setExtension("");
			info.setDirectory(true);
			info.setSizeStr("");
			info.setDate("");
			info.setPermissions("");
			info.setFileIcon(mContext.getResources().getDrawable(R.drawable.fb_folder));
			list.add(0, info);
		}
		return list;
	}
}
