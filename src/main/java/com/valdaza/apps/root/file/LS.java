/*
 * execute builds one ls command, quoting the path and choosing the shell, and runs it through
 * Root. list splits the standard output into lines, and parse turns each matching line into a
 * FileInfo. parse takes the path from the configured path, not from ls. path must be called before
 * execute or list, and the same LS can be run again with the same settings.
 */
package com.valdaza.apps.root.file;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists a path with "ls -l" in a shell, as root when asked or when the app cannot read the path,
 * and reads the listing into {@link FileInfo}s. Set up with the builder calls:
 * 
 * <pre>
 * new LS().path("/data").asRoot(true).list();       // the directory's entries
 * new LS().path("/data").listSingle(true).list();   // the directory itself
 * </pre>
 */
public class LS {

	/**
	 * A line of "ls -l": mode, link count (missing in old toolbox), owner, group, size (or the
	 * device numbers), date, name. The date takes the forms of busybox and GNU ("Dec 15 15:56",
	 * "May 20  2025"), of toybox and GNU's iso styles ("2024-01-31 10:02", with seconds and zone)
	 * and of busybox -e ("Tue Dec 15 15:56:02 2026").
	 */
	private static final Pattern LINE = Pattern.compile("^([-bcdlps][-rwxsStT]{9})\\S*\\s+(?:\\d+\\s+)?"
			+ "(\\S+)\\s+(\\S+)\\s+(\\d+,\\s*\\d+|\\d+)\\s+"
			+ "([A-Z][a-z]{2}\\s+[A-Z][a-z]{2}\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2}\\s+\\d{4}"
			+ "|[A-Z][a-z]{2}\\s+\\d{1,2}\\s+(?:\\d{1,2}:\\d{2}|\\d{4})"
			+ "|\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?(?:\\s+[-+]\\d{4})?)"
			+ " (.+)$");

	/**
	 * Separates a symbolic link's name from its target in ls output.
	 */
	private static final String LINK_ARROW = " -> ";

	private String mPath;
	private boolean mListSingle;
	/**
	 * Boxed so that null can mean unset, which lets execute fall back to the readability check.
	 */
	private Boolean mAsRoot;

	/** The directory to list, or with {@link #listSingle(boolean)} the file. */
	public LS path(String path) {
		mPath = path;
		return this;
	}

	/** True to list the path itself ("ls -ld") rather than a directory's entries. */
	public LS listSingle(boolean listSingle) {
		mListSingle = listSingle;
		return this;
	}

	/**
	 * True to list through the root shell, false through the user's shell. Unset, root is used
	 * when the app cannot read the path.
	 */
	public LS asRoot(boolean asRoot) {
		mAsRoot = asRoot;
		return this;
	}

	/** Runs ls and returns its output as it is. */
	public Shell.CommandResult execute() {
		String path = mPath;
		if (!mListSingle && !path.endsWith("/")) {
			// The slash lists the entries of a directory that a symbolic link leads to
			path += "/";
		}
		// Single quotes keep the shell from expanding the path, and an embedded quote becomes
		// '\''. For example, /sdcard/it's is sent as '/sdcard/it'\''s/'.
		String command = "ls " + (mListSingle ? "-ld " : "-la ") + "'" + path.replace("'", "'\\''") + "'";
		// The readability check uses the path as given, without the added slash, and runs as the
		// app's user.
		boolean asRoot = mAsRoot != null ? mAsRoot : !new File(mPath).canRead();
		return asRoot ? Root.executeAsRoot(command) : Root.execute(command);
	}

	/**
	 * Runs ls and reads its lines; "." and ".." are left out. Lines it cannot read (errors, the
	 * "total" line) are skipped, so a path that cannot be listed gives an empty list.
	 */
	public List<FileInfo> list() {
		List<FileInfo> files = new ArrayList<FileInfo>();
		Shell.CommandResult result = execute();
		if (result.stdout == null) {
			return files;
		}
		for (String line : result.stdout.split("\n")) {
			FileInfo info = parse(line);
			if (info != null) {
				files.add(info);
			}
		}
		return files;
	}

	private FileInfo parse(String line) {
		Matcher m = LINE.matcher(line);
		if (!m.matches()) {
			return null;
		}
		FileInfo info = new FileInfo();
		info.permissions = m.group(1);
		info.owner = m.group(2);
		info.group = m.group(3);
		String size = m.group(4);
		// Device files show "major, minor" in the size column, as in "8,   0", which is why a
		// comma means size 0.
		info.size = size.contains(",") ? 0 : Long.parseLong(size);
		// Runs of spaces are collapsed, so "May 20  2025" is stored as "May 20 2025".
		info.date = m.group(5).replaceAll("\\s+", " ");
		String name = m.group(6);
		if (info.isSymlink()) {
			// The text is split at the first " -> ", so "lib -> /system/lib" gives the name lib
			// and the target /system/lib; a name that contains its own arrow is split at that
			// earlier point.
			int arrow = name.indexOf(LINK_ARROW);
			if (arrow != -1) {
				info.linkTarget = name.substring(arrow + LINK_ARROW.length());
				name = name.substring(0, arrow);
			}
		}
		if (mListSingle) {
			// For a single listing the name comes from the configured path, not from ls, so
			// "/data/" gives the name "data".
			info.path = mPath;
			info.name = new File(mPath).getName();
		} else {
			if (name.equals(".") || name.equals("..")) {
				return null;
			}
			info.name = name;
			info.path = new File(mPath, name).getPath();
		}
		if (info.isSymlink()) {
			// For a link, File.isDirectory follows the target using the app's own rights.
			info.directory = new File(info.path).isDirectory();
		} else {
			info.directory = info.permissions.charAt(0) == 'd';
		}
		return info;
	}
}
