/*
 * Wraps one busybox binary at a given path. The constructor checks the file with LS, runs it with
 * no arguments (first normally, then as root after a chmod), and parses both the applet list and
 * the version from that one usage output. The static helpers do the same queries for any path
 * through a Bourne shell. symlinkBusybox switches the target mount to read-write, installs applet
 * links, and then puts the mount back in its earlier mode.
 */
package com.valdaza.apps.root;

import android.text.TextUtils;

import com.valdaza.apps.root.exceptions.BrokenBusyboxException;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.Shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Busybox {
	private static final String BUSYBOX_URL = "http://downloads.example/app_assets/busybox";
	public String path;
	public List<String> applets;
	public String version;
	public FileInfo fileInfo;
	public boolean isExecutable;

	/**
	 * Steps run in order: LS must return exactly one entry, then the binary must run. Each failure
	 * throws BrokenBusyboxException, so a built instance always has fileInfo set.
	 */
	public Busybox(String path) throws BrokenBusyboxException {
		List<FileInfo> info = new LS().path(path).listSingle(true).list();
		if (info == null || info.size() != 1) {
			throw new BrokenBusyboxException("Error getting information about busybox");
		}
		// The output of this run feeds both parsers below. If the run fails or prints nothing, it
		// is retried as root after chmod 0755, and only a failed root run throws.
		Shell.CommandResult result = Root.execute(new String[]{path});
		if (!result.success() || result.stdout == null) {
			Root.executeAsRoot(new String[]{"chmod 0755 \"" + path + "\""});
			result = Root.executeAsRoot(new String[]{path});
			if (!result.success()) {
				throw new BrokenBusyboxException("Busybox is not executable");
			}
		}
		this.path = path;
		applets = parseAppletsFromResult(result);
		version = parseVersionFromResult(result);
		fileInfo = info.get(0);
		// Recorded from the exit value of whichever run was kept: the plain run, or the root
		// retry.
		isExecutable = (result.exitValue == 0);
	}

	/**
	 * Prefers "--list" output, which has one applet per line. If that fails or prints nothing, it
	 * falls back to parsing the plain usage text, which can give an empty list.
	 */
	public static List<String> getApplets(String busybox) {
		List<String> applets = new ArrayList<String>();
		Shell shell = new Shell.BourneShell();
		Shell.CommandResult result = shell.run(busybox + " --list");
		String stdout = result.stdout;
		if (result.success() && stdout != null) {
			// Splitting on runs of CR/LF drops blank lines, so no empty names are added here.
			applets.addAll(Arrays.asList(stdout.split("[\r\n]+")));
		} else {
			result = shell.run(busybox);
			applets.addAll(parseAppletsFromResult(result));
		}
		return applets;
	}

	public static String getVersion(String busybox) {
		Shell.CommandResult result = Shell.BourneShell.execute(busybox);
		String stdout = result.stdout;
		if (result.success() && stdout != null) {
			try {
				return parseVersionFromResult(result);
			} catch (IndexOutOfBoundsException e) {}
		}
		return null;
	}
	
	public static boolean isExecutable(String busybox) {
		return Shell.BourneShell.execute(busybox).success();
	}

	/**
	 * Skips lines until one ending in "functions:". After that, every line is split on whitespace,
	 * commas are removed and empty tokens dropped, so "  cat, chmod," adds "cat" and "chmod". The
	 * list is empty if the command failed or no marker line appeared.
	 */
	private static List<String> parseAppletsFromResult(Shell.CommandResult result) {
		List<String> applets = new ArrayList<String>();
		String stdout = "";
		boolean appletsStarted = false;
		if (result.success() && (stdout = result.stdout) != null) {
			String[] lines = stdout.split("[\r\n]+");
			for (String line : lines) {
				if (appletsStarted) {
					String[] appletsArray = line.split("\\s+");
					for (String applet : appletsArray) {
						applet = applet.replace(",", "");
						if (!applet.trim().equals(""))
							applets.add(applet);
					}
				} else if (line.trim().endsWith("functions:")) {
					appletsStarted = true;
				}
			}
		}
		return applets;
	}

	private static String parseVersionFromResult(Shell.CommandResult result) {
		try {
			// Takes the second whitespace token of the first line and cuts it at ".git.": a first
			// line "X v1.2.3.git.abc y" gives "v1.2.3". Null stdout or a one-token line returns
			// null.
			String version = result.stdout.split("[\r\n]+")[0].split("\\s+")[1];
			if (version.contains(".git.")) {
				version = version.substring(0, version.indexOf(".git."));
			}
			return version;
		} catch (NullPointerException e) {
		} catch (IndexOutOfBoundsException e) {}
		return null;
	}
	
	/**
	 * Uses the list filled in the constructor.
	 */
	public boolean hasApplet(String applet) {
		return applets.contains(applet);
	}

	public static boolean symlinkBusybox(String busybox, String symlinkPath) {
		
		// Saves the current mount mode so it can be restored on every return path below.
		Remounter.Mount symMount = Remounter.getMountFromPath(symlinkPath);
		String old = symMount.getCurrentMount();
		if (!TextUtils.equals(old, Remounter.READ_WRITE))
			Remounter.remount(symMount, Remounter.READ_WRITE);
		// Tries busybox's own installer first. It writes symlinks into the directory, which is
		// passed with a trailing slash.
		Shell.CommandResult result = Root.executeAsRoot(new String[]{"\"" + busybox + "\" --install -s \"" + symlinkPath + "/" + "\""});
		if(!result.success()) {
			// If the installer fails, every applet is linked one by one. With no applets it
			// restores the mount and gives up.
			List<String> applets = getApplets(busybox);
			if(applets.isEmpty()) {
				Remounter.remount(symMount, old);
				return false;
			}
			// Tries "toolbox ln" before "busybox ln". The first utility whose whole batch succeeds
			// ends the loop. If neither is found, result still holds the failed install.
			String[] utils = { "toolbox", "busybox" };
			for (String utilName : utils) {
				String util = RootUtils.findUtilityInPath(utilName);
				if (util != null) {
					List<String> cmd = new ArrayList<String>();
					for (String applet : applets) {
						cmd.add(util + " ln -s \"" + busybox + "\" \"" + symlinkPath + "/" + applet + "\"");
					}
					result = Root.executeAsRoot(cmd.toArray(new String[0]));
					if (result.success()) {
						break;
					}
				}
			}
		}
		Remounter.remount(symMount, old);
		// True when the install, or one of the per-applet fallbacks, succeeded.
		return result.success();
	}
	
	/**
	 * Checks only that a binary named busybox can be run by name through the shell's search path.
	 */
	public static boolean isExecutable() {
		return Shell.BourneShell.execute("busybox").success();
	}
}
