/*
 * Decides once whether an executable su exists, by probing PATH and then a fixed list of
 * directories with plain File checks, and caches the answer in a single instance. get() is
 * synchronized so that concurrent first calls build only one instance. Only whether a path was
 * found is kept, not the path itself.
 */
package com.jrummyapps.android.shell.superuser.check;

import java.io.File;

/**
 * Looks for an su binary the app can execute, in the directories of PATH and then in the
 * well-known su locations. The check is made once, by the first {@link #get()}; it runs no
 * process.
 */
public class SuCheck {

	private static final String[] SU_PATHS = { "/data/bin", "/system/bin", "/system/xbin", "/sbin",
			"/data/local/xbin", "/data/local/bin", "/system/sd/xbin", "/system/bin/failsafe", "/data/local" };

	private static SuCheck sInstance;

	/** Whether an executable su was found. */
	public final boolean isExecutable;

	private SuCheck(String path) {
		this.isExecutable = path != null;
	}

	public static synchronized SuCheck get() {
		if (sInstance == null)
			sInstance = new SuCheck(findSu());
		return sInstance;
	}

	private static String findSu() {
		String pathVar = System.getenv("PATH");
		if (pathVar != null) {
			// PATH entries are tried before the fixed list, and the first directory holding a
			// regular, executable file named su ends the search.
			for (String dir : pathVar.split(":")) {
				File su = new File(dir, "su");
				if (su.isFile() && su.canExecute())
					return su.getAbsolutePath();
			}
		}
		for (String dir : SU_PATHS) {
			File su = new File(dir, "su");
			if (su.isFile() && su.canExecute())
				return su.getAbsolutePath();
		}
		return null;
	}
}
