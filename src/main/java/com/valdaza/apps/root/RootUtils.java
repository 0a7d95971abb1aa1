/*
 * Resolves a utility name to a path. PATH entries are probed with File checks first, then the
 * app's files directory, taken from IOHelper or from a given Context. When both fail, the bare
 * name comes back, so the command still works through the shell's own lookup.
 * getAssetFromPackageWithSuAccess instead walks Root's package list and asks Root whether each
 * candidate file exists.
 */
package com.valdaza.apps.root;

import android.content.Context;

import com.jrummyapps.android.io.IOHelper;

import java.io.File;

/**
 * Finds the command line utilities (busybox, sqlite3, zip, reboot...) the library runs: on PATH,
 * or in the app's files directory, where the app keeps the ones it brings along.
 */
public class RootUtils {

	/**
	 * Returns the utility's path, from PATH first and then from the app's files directory (known
	 * once {@link IOHelper#init} has run). When it is in neither, the bare name is returned, so
	 * the shell running the command still looks it up.
	 */
	public static String findUtility(String name) {
		return findUtility(IOHelper.getContext(), name);
	}

	private static String findUtility(Context context, String name) {
		String path = findUtilityInPath(name);
		if (path != null)
			return path;
		if (context != null) {
			File file = new File(context.getFilesDir(), name);
			if (file.isFile())
				return file.getAbsolutePath();
		}
		return name;
	}

	/**
	 * Returns the first executable file of that name in the directories of PATH, or null.
	 */
	public static String findUtilityInPath(String name) {
		String pathVar = System.getenv("PATH");
		if (pathVar == null)
			return null;
		for (String dir : pathVar.split(":")) {
			// An empty entry, such as the one between the colons of "/sbin::/system/bin", is
			// skipped rather than resolved to a file under the root directory.
			if (dir.length() == 0)
				continue;
			File file = new File(dir, name);
			if (file.isFile() && file.canExecute())
				return file.getAbsolutePath();
		}
		return null;
	}

	/** The busybox to run: see {@link #findUtility(String)}. */
	public static String getBusyboxUtil() {
		return findUtility("busybox");
	}

	/** The busybox to run, looking in the given context's files directory after PATH. */
	public static String getBusyboxUtil(Context context) {
		return findUtility(context, "busybox");
	}

	/**
	 * Returns the path of a binary that one of the apps in {@link Root#PACKAGES_WITH_SU_ACCESS}
	 * keeps in its files directory (such as "reboot" or "busybox"), checked as root since other
	 * apps' data cannot be seen otherwise; null when none has it.
	 */
	public static String getAssetFromPackageWithSuAccess(String name) {
		// Packages are tried in the list's order, and the first one holding the file wins.
		for (String packageName : Root.PACKAGES_WITH_SU_ACCESS) {
			File file = new File("/data/data/" + packageName + "/files/" + name);
			if (Root.fileExists(file))
				return file.getAbsolutePath();
		}
		return null;
	}
}
