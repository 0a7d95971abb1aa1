/*
 * Finds an su binary by probing a fixed list of directories, and starts a command whose
 * environment is the current one plus extra entries; the two methods share no state.
 */
package com.valdaza.apps.root.shell;

import com.valdaza.apps.util.main.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ShellUtils {

	/**
	 * Probed in this order, so the first directory holding an su file wins.
	 */
	static final String suSearchPaths[] = { "/data/bin/", "/system/bin/", "/system/xbin/", "/sbin/", "/data/local/xbin/", "/data/local/bin/",
		"/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };

	public static String getSuPath() {
		for (String path : suSearchPaths) {
			File f = new File(path + "su");
			if (f.exists()) {
				Log.d("OpenShell", "su found at: " + path);
				return f.getAbsolutePath();
			} else {
				Log.v("OpenShell", "No su in: " + path);
			}
		}
		Log.d("OpenShell", "No su found in a well-known location, will just use \"su\".");
		// Bare name is left for the system to resolve when no listed path exists.
		return "su";
	}

	/*
	 * Runs the command with the current environment plus the given extra
	 * "KEY=value" entries, optionally in the given working directory.
	 */
	public static Process runWithEnv(String command, ArrayList<String> env, String dir) throws IOException {
		Process proc;

		Map<String, String> environment = System.getenv();
		// Sized exactly: 20 inherited variables and 2 extras give 22 slots.
		String[] envlist = new String[environment.size() + (env != null ? env.size() : 0)];

		int i = 0;

		for (Map.Entry<String, String> e : environment.entrySet()) {
			envlist[i] = e.getKey() + "=" + e.getValue();
			i++;
		}

		if (env != null)
			for (String extra : env) {
				envlist[i] = extra;
				i++;
			}

		// A null directory makes the child inherit this process's working directory.
		if (dir == null)
			proc = Runtime.getRuntime().exec(command, envlist, null);
		else
			proc = Runtime.getRuntime().exec(command, envlist, new File(dir));

		return proc;

	}

}
