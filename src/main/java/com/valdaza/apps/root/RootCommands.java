/*
 * Wraps common file, process and property operations as shell commands, mostly run through
 * Root.executeAsRoot and reduced to a success flag or the captured stdout. Every path or file
 * argument goes through escape and sits inside double quotes, so each command is built as tool
 * name, options, then quoted operands. Several operations (cp, mv, mkdir, symlink) hold an ordered
 * list of alternative commands and stop at the first that succeeds, trying busybox before toolbox
 * or plain commands. Reading operations (cat, head) and symlink check Java-side file access first
 * and only switch to a root shell when the app itself cannot read or write the path. Overloads
 * taking File or Context convert their arguments and delegate to the String-based variants.
 */
package com.valdaza.apps.root;

import android.content.Context;
import android.text.TextUtils;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This class provides easy methods calling root level commands available on an
 * Android OS.
 * <p>
 * Each method returns a boolean value except these methods:
 * <li>{@link #find(String, String...)}</li>
 * <li>{@link #pidof(String)}</li>
 * <li>{@link #cat(File)}</li>
 * <li>{@link #head(File, int)}</li>
 * <li>{@link #getprop(String, String)}</li>
 */
public class RootCommands {

	@SuppressWarnings("unused")
	private static final String TAG = RootCommands.class.getName();

	/**
	 * Escapes a value so it can be placed between double quotes in a shell
	 * command and is passed on literally.
	 */
	private static String escape(Object arg) {
		// String.valueOf lets a File or any other object be passed directly through its toString
		// form; a null argument becomes the text null rather than throwing.
		String s = String.valueOf(arg);
		// The 16 extra characters of capacity leave room for a few backslashes before the builder
		// has to grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Inside double quotes the shell still treats backslash, double quote, dollar and
			// backtick specially, so each gets a backslash in front; for example a"b$c is emitted
			// as a\"b\$c. Spaces, single quotes and all other characters are copied unchanged
			// because double quotes already keep them literal.
			if (c == '\\' || c == '"' || c == '$' || c == '`') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Cat a specified file and get the output (if any).
	 * 
	 * @param file
	 * @return The output of running "cat <file>"
	 */
	public static String cat(File file) {
		// Uses the absolute path so the command does not depend on the working directory of the
		// shell it runs in.
		return cat(file.getAbsolutePath());
	}

	/**
	 * Change the group of a file or folder.
	 * 
	 * @param path
	 *            File or folder you want to change the group of
	 * @param group
	 *            String: group to assign the path to
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean chgrp(String path, String group) {
		// Only the path is escaped and quoted; group is inserted as given, so it must be a single
		// shell word.
		return Root.executeAsRoot("chgrp " + group + " \"" + escape(path) + "\"")
				.success();
	}

	/**
	 * Change the permissions on a file or folder
	 * 
	 * @param path
	 *            File or folder you want to change permissions for
	 * @param permissions
	 *            String: standard linux style (ie 755, 777, 654)
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean chmod(String path, String permissions) {
		// permissions is inserted unquoted, so it must be one word such as 755 or a+x.
		return Root.executeAsRoot("chmod " + permissions + " \"" + escape(path) + "\"")
				.success();
	}

	/**
	 * Change the ownership of a file or folder
	 * 
	 * @param path
	 *            File or folder you want to change permissions for
	 * @param owner
	 *            owner to assign the path to can be either <code>owner</code>
	 *            or <code>owner:group</code>
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean chown(String path, String... owner) {
		// Exactly two values are joined as owner:group; any other count uses only owner[0], so
		// values past the first are ignored for three or more, and an empty array throws
		// ArrayIndexOutOfBoundsException.
		if (owner.length == 2) {
			return Root.executeAsRoot(
					"chown " + owner[0] + ":" + owner[1] + " \"" + escape(path) + "\"")
					.success();
		} else {
			return Root.executeAsRoot("chown " + owner[0] + " \"" + escape(path) + "\"")
					.success();
		}
	}

	/**
	 * Recursively copies files and directories from a source to a destination
	 * 
	 * @param source
	 *            Source file or directory
	 * @param dest
	 *            Destination
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean cp(File source, File dest) {
		// The busybox location is looked up on every call and prefixed to the first command of
		// each fallback list.
		String busybox = RootUtils.findUtility("busybox");
		String[] commands = null;
		// Directories need a recursive copy, tried with busybox and then toolbox; plain files can
		// also be copied by cat redirection or dd, which need neither tool.
		if (source.isDirectory()) {
			commands = new String[] {
					busybox + " cp -R \"" + escape(source) + "\" \"" + escape(dest) + "\"",
					"toolbox cp -R \"" + escape(source) + "\" \"" + escape(dest) + "\"" };
		} else {
			commands = new String[] {
					busybox + " cp -f \"" + escape(source) + "\" \"" + escape(dest) + "\"",
					"cat \"" + escape(source) + "\" > \"" + escape(dest) + "\"",
					"dd if=\"" + escape(source) + "\" of=\"" + escape(dest) + "\"", };
		}
		// Commands run in order and the loop returns on the first success, so later alternatives
		// only run when earlier ones fail; false means every alternative failed.
		for (String cmd : commands) {
			if (Root.executeAsRoot(cmd).success())
				return true;
		}
		return false;
	}

	/**
	 * Deletes a file, or recursively deletes a directory tree.
	 * 
	 * @param dir
	 *            File or directory
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean rm(File dir) {
		String busybox = RootUtils.findUtility("busybox");
		String cmd = null;
		// A directory always goes through the root shell with rm -rf. A plain file is first
		// deleted with File.delete in the app's own process, avoiding a root call when the app has
		// permission; only when that returns false is rm -f run as root.
		if (dir.isDirectory()) {
			cmd = busybox + " rm -rf \"" + escape(dir) + "\"";
		} else if (dir.delete()) {
			return true;
		} else {
			cmd = busybox + " rm -f \"" + escape(dir) + "\"";
		}
		return Root.executeAsRoot(cmd).success();
	}

	/**
	 * Executes a find as root<br>
	 * 
	 * @param busybox
	 *            The BusyBox location
	 * @param insensitive
	 *            Whether to find files with names that match regardless of case
	 * @param checkExists
	 *            Check every file found to see if it exists
	 * @param path
	 *            File/folder to search
	 * @param names
	 *            The list of file/directory names to find
	 * @return List of found files
	 */
	public static List<File> find(final String busybox,
			final boolean insensitive, boolean checkExists, final String path,
			final String... names) {
		// Always returns a list; it stays empty when the command fails or stdout is null.
		List<File> files = new ArrayList<File>();
		String nameStr = insensitive ? "-iname" : "-name";
		String findCmd = busybox + " find \"" + escape(path) + "\" -type f";
		// Each name becomes a -name or -iname test joined by -o; for names a and b the command
		// ends in -type f -name a -o -name b. With no names every regular file under path is
		// listed.
		if (names != null && names.length != 0) {
			findCmd += " " + nameStr + " " + names[0];
			for (int i = 1; i < names.length; i++) {
				findCmd += " -o " + nameStr + " " + names[i];
			}
		}
		Shell.CommandResult r = Root.executeAsRoot(findCmd);
		if (r.success() && r.stdout != null) {
			// Output is split on any run of CR and LF characters, so blank lines produce no
			// entries and each remaining line becomes one File.
			String[] fileList = r.stdout.split("[\r\n]+");
			for (String s : fileList) {
				File file = new File(s);
				// checkExists costs one Root.fileExists call per result; the path-only and context
				// overloads pass false, so their results are not rechecked.
				if (checkExists) {
					if (Root.fileExists(file))
						files.add(file);
				} else {
					files.add(file);
				}
			}
		}
		return files;
	}

	/**
	 * Returns a list of file paths in the specified locations found with the
	 * specified names. This method does NOT check for the existence of the
	 * files.
	 * <p>
	 * Note that {@code path} cannot contain wildcards.
	 * <p>
	 * Find is used like this:
	 * <li>This will find every file in the given path:</li>
	 * 
	 * <pre>
	 * find(context, &quot;/path&quot;);
	 * </pre>
	 * 
	 * <li>This will find a file called happy.txt in the given path:</li>
	 * 
	 * <pre>
	 * find(context, &quot;/path&quot;, &quot;happy.txt);
	 * </pre>
	 * 
	 * <li>This will find any files that start with happy in the given
	 * path:</li>
	 * 
	 * <pre>
	 * find(context, &quot;/path&quot;, &quot;happy*);
	 * </pre>
	 * 
	 * @param context
	 *            Application context
	 * @param path
	 *            The path to search
	 * @param names
	 *            List of file/directory names to find. You can use wildcards
	 *            such as * and ?
	 * @return List of found files
	 */
	public static List<File> find(Context context, String path,
			String... names) {
		// Uses case-sensitive matching and no existence check, taking the busybox location from
		// RootUtils with the given context.
		return find(RootUtils.getBusyboxUtil(context), false, false, path,
				names);
	}

	/**
	 * Returns a list of file paths in the specified locations found with the
	 * specified names. This method does NOT check for the existence of the
	 * files.
	 * <p>
	 * Note that {@code path} cannot contain wildcards.
	 * <p>
	 * Find is used like this:
	 * <li>This will find every file in the given path:</li>
	 * 
	 * <pre>
	 * find(&quot;/path&quot;);
	 * </pre>
	 * 
	 * <li>This will find a file called happy.txt in the given path:</li>
	 * 
	 * <pre>
	 * find(&quot;/path&quot;, &quot;happy.txt);
	 * </pre>
	 * 
	 * <li>This will find any files that start with happy in the given
	 * path:</li>
	 * 
	 * <pre>
	 * find(&quot;/path&quot;, &quot;happy*);
	 * </pre>
	 * 
	 * @param path
	 *            The path to search
	 * @param names
	 *            List of file/directory names to find. You can use wildcards
	 *            such as * and ?
	 * @return List of found files
	 */
	public static List<File> find(String path, String... names) {
		// Same defaults as the context overload, but the busybox location is looked up without a
		// context.
		return find(RootUtils.getBusyboxUtil(), false, false, path, names);
	}

	/**
	 * Searches the specified path for the file names given.
	 * 
	 * @param busybox
	 *            The BusyBox location
	 * @param checkExists
	 *            Check every file found to see if it exists
	 * @param path
	 *            The path to search
	 * @param names
	 *            List of file/directory names to find. You can use wildcards
	 *            such as * and ?
	 * @return List of found files
	 */
	public static List<File> find(String busybox, boolean checkExists,
			String path, String... names) {
		// Keeps case-sensitive matching while letting the caller choose the busybox location and
		// the existence check.
		return find(busybox, false, checkExists, path, names);
	}

	/**
	 * This will make a directory
	 * 
	 * @param path
	 *            Path to directory
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean mkdir(String path) {
		// -p creates missing parent directories and succeeds when the directory already exists, so
		// repeated calls return true.
		String mkdir = "mkdir -p \"" + escape(path) + "\"";
		Shell.CommandResult r = Root.executeAsRoot(mkdir);
		if (r.success()) {
			return true;
		} else {
			// The same command string is retried with a busybox and then a toolbox prefix in case
			// plain mkdir is missing or fails; false means all three attempts failed.
			r = Root.executeAsRoot(RootUtils.getBusyboxUtil() + " " + mkdir);
			if (r.success()) {
				return true;
			} else {
				// Maybe busybox isn't installed, try toolbox
				r = Root.executeAsRoot("toolbox " + mkdir);
				if (r.success()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This will make a directory
	 * 
	 * @param dir
	 *            <code>File</code> directory
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean mkdir(File dir) {
		return mkdir(dir.getAbsolutePath());
	}

	/**
	 * Move (rename) files or directories using the shell. The underlying
	 * implementation first tries to use busybox <code>mv</code> if that fails,
	 * the middle tier is to use <code>mv -f</code> which "force" moves the
	 * file. If that fails, toolbox <code>mv</code> is used.
	 * 
	 * @param srcPath
	 *            String: Source path
	 * @param dstPath
	 *            String: Destination path
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean mv(String srcPath, String dstPath) {
		String busybox = RootUtils.findUtility("busybox");
		String[] commands = new String[] {
				busybox + " mv \"" + escape(srcPath) + "\" \"" + escape(dstPath) + "\"",
				busybox + " mv -f \"" + escape(srcPath) + "\" \"" + escape(dstPath) + "\"",
				"toolbox mv \"" + escape(srcPath) + "\" \"" + escape(dstPath) + "\"" };

		for (String cmd : commands) {
			if (Root.executeAsRoot(cmd).success())
				return true;
		}
		return false;
	}

	/**
	 * Move (rename) files or directories using the shell.
	 * 
	 * @param src
	 *            File: Source path
	 * @param dst
	 *            File: Destination path
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean mv(File src, File dst) {
		return mv(src.getAbsolutePath(), dst.getAbsolutePath());
	}

	/**
	 * Deletes a file using the shell
	 * 
	 * @param path
	 *            Path of file being deleted
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean rm(String path) {
		// Wraps the path so the File-based rm decides between File.delete and the root rm
		// commands.
		return rm(new File(path));
	}

	/**
	 * Outputs the first part of a file.
	 * 
	 * @param path
	 *            File path
	 * @param nlines
	 *            Number of lines to output
	 * @return The result of running "head -n <nlines> <path>"
	 */
	public static String head(String path, int nlines) {
		// The app's own shell is used when Java can read the file and a root shell otherwise, so
		// root is only requested for files the app cannot read.
		Shell shell = null;
		if (new File(path).canRead()) {
			shell = new Shell.BourneShell();
		} else {
			shell = new Shell.RootShell();
		}
		// For nlines 10 the command is the busybox path followed by head -n 10 and the quoted
		// path; the exit status is not inspected, so the caller gets whatever stdout holds.
		Shell.CommandResult result = shell.run(RootUtils.getBusyboxUtil()
				+ " head -n " + nlines + " \"" + escape(path) + "\"");
		return result.stdout;
	}

	/**
	 * Outputs the first part of a file.
	 * 
	 * @param file
	 *            {@code File} to cat
	 * @param nlines
	 *            Number of lines to output
	 * @return The result of running "head -n <nlines> <file>"
	 */
	public static String head(File file, int nlines) {
		return head(file.getAbsolutePath(), nlines);
	}

	/**
	 * Cats a specified file and get the output (if any). This method cats the
	 * file in the app's user space if the file is readable, otherwise it uses
	 * root.
	 * 
	 * @param path
	 *            File path
	 * @return The output of running "cat <file>"
	 */
	public static String cat(String path) {
		// Root.execute is used for readable files and Root.executeAsRoot otherwise; in both cases
		// only stdout is returned and the exit status is not inspected.
		if (new File(path).canRead()) {
			return Root.execute("cat \"" + escape(path) + "\"").stdout;
		} else {
			return Root.executeAsRoot("cat \"" + escape(path) + "\"").stdout;
		}
	}

	/**
	 * Change the permissions on a file or folder
	 * 
	 * @param file
	 *            File or folder you want to change permissions for
	 * @param permissions
	 *            String: Linux-style permissions in numeric notation (ie 755,
	 *            777, 654) or symbolic (ie a+x)
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean chmod(File file, String permissions) {
		// Builds the same command as the String overload from the file's absolute path.
		return Root.executeAsRoot(
				"chmod " + permissions + " \"" + escape(file.getAbsolutePath()) + "\"")
				.success();
	}

	/**
	 * Kill a process by name
	 * 
	 * @param proc
	 *            Name
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean kill(String proc) {
		String busybox = RootUtils.findUtility("busybox");
		// killall by name is tried first; only if it fails is the pid looked up and killed with
		// busybox kill -9.
		Shell.CommandResult result = Root.executeAsRoot("killall " + proc);
		if (result.success()) {
			return true;
		} else {
			// pidof returns stdout unchanged, which may hold several space-separated pids, and all
			// of them are passed on to kill -9; a null pid ends the method with false.
			String pid = pidof(proc);
			if (pid == null) {
				return false;
			} else {
				result = Root.executeAsRoot(busybox + " kill -9 " + pid);
				if (result.success()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * <p>
	 * Finds the pid of the given process name.
	 * <p>
	 * This method requires root access.
	 * 
	 * @param proc
	 *            The process to get the pid of
	 * @return The pid of the process or {@code null}
	 */
	public static String pidof(String proc) {
		// The exit status is not inspected; the result is whatever stdout the root shell captured
		// for busybox pidof with the given name.
		return Root.executeAsRoot(RootUtils.findUtility("busybox") + " pidof "
				+ proc).stdout;
	}

	/**
	 * Retrieves the specified system property value, first through
	 * {@code android.os.SystemProperties} and, if that gives nothing, with the
	 * "getprop" command line utility.
	 * 
	 * @param property
	 *            The system property to retrieve
	 * @param def
	 *            The default value to return
	 * @return The system property, or {@code def} if it is empty
	 */
	public static String getprop(String property, String def) {
		String value = null;
		try {
			// android.os.SystemProperties is a hidden platform class, so it is reached by
			// reflection; its get method reads the value in-process without starting a shell, and
			// any reflection failure leaves value null.
			value = (String) Class.forName("android.os.SystemProperties")
					.getMethod("get", String.class).invoke(null, property);
		} catch (Exception e1) {
			// Ignore
		}
		// Only null triggers the getprop command; an empty string from SystemProperties skips it
		// and falls through to def.
		if (value == null) {
			Shell.CommandResult result = Root.execute("getprop " + property);
			if (result != null) {
				value = result.stdout;
			}
		}
		// TextUtils.isEmpty treats both null and empty as missing, so an unset property returns
		// def whichever path produced the value.
		return TextUtils.isEmpty(value) ? def : value;
	}

	/**
	 * This will symlink a file or folder
	 * 
	 * @param source
	 *            Source from where the symlink's pointing to
	 * @param target
	 *            Target destination for symlink
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean symlink(String source, String target) {
		// ln -s creates target as a link pointing at source.
		String link = "ln -s " + "\"" + escape(source) + "\" \"" + escape(target) + "\"";
		Shell shell = null;
		File targetFile = new File(target);
		File targetParent = targetFile.getParentFile();
		// Missing parents of the link are created first through mkdir, which runs as root, so the
		// writability check below sees the new directory.
		if (targetParent != null && !targetParent.exists()) {
			mkdir(targetParent);
		}
		File sourceFile = new File(source);
		// The unprivileged shell is chosen only when the app can read the source and write the
		// link's parent; a target without a parent, such as a bare file name, always leads to the
		// root shell.
		if (sourceFile.canRead()
				&& (targetParent != null && targetParent.canWrite())) {
			shell = new Shell.BourneShell();
		} else {
			shell = new Shell.RootShell();
		}
		// The same shell is reused for the plain, busybox and toolbox attempts, so all three run
		// with the same privilege.
		Shell.CommandResult r = shell.run(link);
		if (r.success()) {
			return true;
		} else {
			r = shell.run(RootUtils.getBusyboxUtil() + " " + link);
			if (r.success()) {
				return true;
			} else {
				// Maybe busybox isn't installed, try toolbox
				r = shell.run("toolbox " + link);
				if (r.success()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This will symlink a file or folder
	 * 
	 * @param source
	 *            File from where the symlink's pointing to
	 * @param target
	 *            File destination for symlink
	 * @return Whether or not the operation completed successfully
	 */
	public static boolean symlink(File source, File target) {
		return symlink(source.getAbsolutePath(), target.getAbsolutePath());
	}

	/**
	 * This will tar (compress) multiple files/folders together
	 * 
	 * @param tarFile
	 *            Full path to tarFile with extension
	 * @param entries
	 *            Full path to entries, one or more separated by spaces
	 * @return Whether or not the operation completed successfully
	 */
	public static final boolean tar(File tarFile, String... entries) {
		// Looks up the busybox location without a context and delegates to the String-based tar.
		return tar(RootUtils.getBusyboxUtil(), tarFile, entries);
	}

	/**
	 * This will tar (compress) multiple files/folders together
	 * 
	 * @param context
	 *            App context
	 * @param tarFile
	 *            Full path to tarFile with extension
	 * @param entries
	 *            Full path to entries, one or more separated by spaces
	 * @return Whether or not the operation completed successfully
	 */
	public static final boolean tar(Context context, File tarFile,
			String... entries) {
		return tar(RootUtils.getBusyboxUtil(context), tarFile, entries);
	}

	/**
	 * Builds busybox tar -czf with the archive path followed by each entry after a space, where -z
	 * gzips the archive. Neither the archive path nor the entries are quoted, so each must be a
	 * single shell word.
	 */
	public static final boolean tar(String busybox, File tarFile,
			String... entries) {
		StringBuilder cmd = new StringBuilder();
		cmd.append(busybox + " tar -czf " + tarFile.getAbsolutePath());
		for (String f : entries) {
			cmd.append(" " + f);
		}
		return Root.executeAsRoot(cmd.toString()).success();
	}

	/**
	 * Same command as the varargs form, with each File appended through its toString path.
	 */
	public static final boolean tar(String busybox, File tarFile,
			List<File> entries) {
		StringBuilder cmd = new StringBuilder();
		cmd.append(busybox + " tar -czf " + tarFile.getAbsolutePath());
		for (File f : entries) {
			cmd.append(" " + f);
		}
		return Root.executeAsRoot(cmd.toString()).success();
	}

	/**
	 * Converts both strings to File so cp can test whether the source is a directory.
	 */
	public static boolean cp(String source, String target) {
		return cp(new File(source), new File(target));
	}
}
