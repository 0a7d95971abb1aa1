/*
 * Runs shell commands through two persistent shells, one plain and one root, each started on first
 * use and cached in a static field. When the persistent path throws, it falls back to the one-shot
 * Shell runners. On top of that it copies files as root, temporarily remounting the destination
 * read-write through Remounter. It also probes busybox for its applets and version, detects root
 * access with a positive result cached in memory and in preferences, and finds an installed
 * superuser app. destroy closes both shells, and the next call that needs one starts a fresh
 * shell.
 */
package com.valdaza.apps.root;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valdaza.apps.root.exceptions.RootAccessDeniedException;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.OpenShell;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.Shell.CommandResult;
import com.valdaza.apps.root.shell.SimpleCommand;
import com.valdaza.apps.util.main.Log;
import com.valdaza.apps.util.main.Prefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class Root {
	
	public static final String TAG = "RootUtils";

	public static final String SUPERUSER_PNAME = "com.noshufou.android.su";
	public static final String SUPERDOUCHE_PNAME = "com.koushikdutta.superuser";
	public static final String SUPERSU_PNAME = "eu.chainfire.supersu";
	
	public static final String PREF_IS_ROOTED = "is_rooted";
	public static final String PREF_HAS_BUSYBOX = "has_busybox";
	
	public static final String[] PACKAGES_WITH_SU_ACCESS = {
		"com.valdaza.liberty.toolboxpro",
		"com.valdaza.liberty.toolbox",
		"com.valdaza.app.managerfree",
		"com.valdaza.app.manager",
		"com.valdaza.root.browser",
		"com.koushikdutta.rommanager",
		"com.keramidas.TitaniumBackup"
	};
	
	/**
	 * Set lazily by getBourneShell and getRootShell and reset to null by the close methods, so the
	 * next getter call starts a new shell.
	 */
	public static OpenShell sBourneShell;
	public static OpenShell sRootShell;
	
	/**
	 * Caches only a positive answer for the process; a false value does not stop isRooted from
	 * probing again.
	 */
	private static boolean sIsRooted;

	/**
	 * Timeout handed to SimpleCommand by the runCommands and runRootCommands overloads that take
	 * no timeout.
	 */
	public static int DEFAULT_TIMEOUT = 15000;
	
	private Context mContext;
	
	public Root(Context context) {
	    this.mContext = context;
	}
	
	public static boolean checkRootAccess() {
		// Shell.canSu(true) is tried only when OpenShell.canSu returns false.
		return OpenShell.canSu() || Shell.canSu(true);
	}
	
	public static void closeRootShell() {
		if (null != sRootShell) {
			// A failing close is only printed; the field is still cleared below so a broken shell
			// is not reused.
			try {
				sRootShell.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sRootShell = null;
		}
	}
	
	public static void closeBourneShell() {
		if (null != sBourneShell) {
			try {
				sBourneShell.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sBourneShell = null;
		}
	}

	// Single-quotes a path for the shell so that no character in it is interpreted
	private static String shellQuote(File file) {
		// Each embedded single quote closes the quoted string, adds an escaped quote and reopens
		// it, e.g. a'b becomes 'a'\''b'.
		return "'" + file.getPath().replace("'", "'\\''") + "'";
	}
	
	public static boolean copy(File src, File dest) {
	    // Ensure we will have a writable path
	    Remounter.Mount destMount = Remounter.getMountFromFile(dest);
	    boolean didRemount = false;
	    if (destMount != null) {
	        if (!destMount.getCurrentMount().equals(Remounter.READ_WRITE)) {
	            Remounter.remount(destMount, Remounter.READ_WRITE);
	            didRemount = true;
	        }
	    }
	    
	    String busybox = RootUtils.findUtility("busybox");
	    // The redirection in the cat fallback is done by the root shell, so it can write where
	    // this process cannot.
	    boolean success = executeAsRoot(busybox + " cp -f " + shellQuote(src) + " " + shellQuote(dest)).success();

	    // Maybe the file didn't exist, try another way
	    if (!success) {
	        success = executeAsRoot(busybox + " cat " + shellQuote(src) + " > " + shellQuote(dest)).success();
	    }
	    
	    // Cleanup if applicable
        if (didRemount) {
            // Restores read-only rather than the mount's earlier first option, and only when this
            // call did the remount.
            Remounter.remount(destMount, Remounter.READ_ONLY);
        }
        
        return success;
	}
	
	public static void destroy() {
		closeRootShell();
		closeBourneShell();
	}

	/**
	 * Queues the commands on the persistent shell and blocks until they finish. Any exception,
	 * such as denied access, I/O failure or timeout, falls back to a one-shot Bourne shell run of
	 * the same commands.
	 */
	public static CommandResult execute(String... cmds) {
		CommandResult cr;
		try {
	        SimpleCommand command = new SimpleCommand(cmds);
	        getBourneShell().add(command).waitForFinish();
	        cr = new CommandResult(command);
		}
		catch (Exception ex) {
    		cr = Shell.BourneShell.execute(cmds);
        }
        return cr;
	}

	/**
	 * The fallback path does not pass the timeout on.
	 */
	public static CommandResult execute(int timeout, String... cmds) {
		CommandResult cr;
		try {
	        SimpleCommand command = new SimpleCommand(timeout, cmds);
	        getBourneShell().add(command).waitForFinish();
	        cr = new CommandResult(command);
		}
		catch (Exception ex) {
    		cr = Shell.BourneShell.execute(cmds);
        }
        return cr;
	}

	/**
	 * Same flow as execute, but on the cached root shell with a one-shot root shell as the
	 * fallback.
	 */
	public static CommandResult executeAsRoot(String... cmds) {
		CommandResult cr;
		try {
	        SimpleCommand command = new SimpleCommand(cmds);
	        getRootShell().add(command).waitForFinish();
	        cr = new CommandResult(command);
		}
		catch (Exception ex) {
    		cr = Shell.RootShell.execute(cmds);
        }
        return cr;
	}

	public static CommandResult executeAsRoot(int timeout, String... cmds) {
		CommandResult cr;
		try {
	        SimpleCommand command = new SimpleCommand(timeout, cmds);
	        getRootShell().add(command).waitForFinish();
	        cr = new CommandResult(command);
		}
		catch (Exception ex) {
    		cr = Shell.RootShell.execute(cmds);
        }
        return cr;
	}

	public static boolean fileExists(File filePath) {
	    if (filePath.exists()) {
	        return true;
	    }
	    
	    try {
	        // File.exists can be false when this process lacks permission, so a root listing is
	        // tried; exactly one entry means the path exists, and any exception gives false.
	        return new LS().path(filePath.getAbsolutePath()).listSingle(true).list().size() == 1;
	    }
	    catch (Exception e) {}
	    
        return false;
	}

	public static OpenShell getBourneShell() throws RootAccessDeniedException, IOException {
		if (null == sBourneShell)
			sBourneShell = OpenShell.startShell();
		return sBourneShell;
	}
	
	public static List<String> getBusyboxApplets(String path) {
		List<String> applets = new ArrayList<String>();
		
		// Try using --list argument
		Shell shell = new Shell.BourneShell();
		// With --list, busybox prints one applet name per line, and blank lines are dropped by the
		// split.
		CommandResult cr = shell.run(path + " --list");
		if (cr.success() && cr.stdout != null) {
			applets.addAll(Arrays.asList(cr.stdout.split("[\r\n]+")));
		}
		
		// Otherwise fall back to parsing output of busybox
		else {
		    List<String> lines = new ArrayList<String>();
		    // Without --list, plain busybox output is parsed: every token after the line ending in
		    // "functions:" is an applet. For example, "cat, cp, ls," yields cat, cp and ls once
		    // the commas are stripped.
		    cr = shell.run(path);
		    if (cr.success() && cr.stdout != null) {
		        lines.addAll(Arrays.asList(cr.stdout.split("[\r\n]+")));
		        boolean start = false;
		        for (String line : lines) {
		            if (start) {
		                String[] parts = line.split("\\s+");
		                for (String part : parts) {
		                    part = part.replace(",", "");
		                    if (!part.trim().equals("")) {
		                        applets.add(part);
		                    }
		                }
		            }
		            else if (line.trim().endsWith("functions:")) {
		                start = true;
		            }
		        }
		    }
		}
		
		return applets;
	}
	
	public static String getBusyboxVersion(String path) {
		CommandResult cr = Shell.BourneShell.execute(path);
		String result = null;
		if (cr.success() && cr.stdout != null) {
			try {
				// Takes the second whitespace token of the first output line, e.g. "BusyBox vX.Y"
				// gives "vX.Y"; when that token is missing the result stays null.
				result = cr.stdout.split("[\r\n]+")[0].split("\\s+")[1];
			}
			catch (IndexOutOfBoundsException e) {}
		}
		return result;
	}

	public static String getBusyboxVersion() {
		return getBusyboxVersion("busybox");
	}

	public static OpenShell getRootShell() throws RootAccessDeniedException, IOException {
		if (null == sRootShell)
			sRootShell = OpenShell.startRootShell();
		return sRootShell;
	}

	public static final String getSdcardPath() {
		// Order: the EXTERNAL_STORAGE variable, then two known storage directories if they exist,
		// then /sdcard as the last default.
		final String ext = System.getenv("EXTERNAL_STORAGE");
        if (ext != null) {
            return ext;
        }
        
        File sdFile = new File("/storage/sdcard0");
        if (sdFile.exists()) {
        	return "/storage/sdcard0";
        }
        sdFile = new File("/storage/emulated/legacy");
        if (sdFile.exists()) {
        	return "/storage/emulated/legacy";
        }
        
        return "/sdcard";
	}

	public static String getSuVersion() {
		// Returns stdout as given, which may be null when su prints nothing.
		return Shell.BourneShell.execute("su -v").stdout;
	}

	public static boolean hasBusybox(Context context) {
		Prefs prefs = new Prefs(context);
		// Only a positive result is stored, so a missing busybox is probed again on each call.
		if (prefs.getBoolean(PREF_HAS_BUSYBOX, false))
			return true;
		else if (checkBusybox(context)) {
			prefs.setBoolean(PREF_HAS_BUSYBOX, true);
			return true;
		}
		return false;
	}
	
	public static boolean checkBusybox(Context context) {
		// context is unused; success only means the shell could run the busybox command.
		return Shell.BourneShell.execute("busybox").success();
	}

	public PackageInfo getSuperuserApplication(PackageManager packageManager) {
	    PackageInfo info;
	    try {
	        // Packages are tried in this order: SUPERUSER_PNAME, then SUPERSU_PNAME, then
	        // SUPERDOUCHE_PNAME; null when none is installed.
	        info = packageManager.getPackageInfo(SUPERUSER_PNAME, 0);
	    }
	    catch (PackageManager.NameNotFoundException nnfe) {
	        try {
	            info = packageManager.getPackageInfo(SUPERSU_PNAME, 0);
	        }
	        catch (PackageManager.NameNotFoundException nnfe2) {
	            try {
	                info = packageManager.getPackageInfo(SUPERDOUCHE_PNAME, 0);
	            }
	            catch (PackageManager.NameNotFoundException ignored) {
	                info = null;
	            }
	        }
	    }
	    return info;
	}

	public boolean isRooted() {
	    return isRooted(mContext);
	}

	public static boolean isRooted(Context context) {
		Prefs prefs = new Prefs(context);
		if (sIsRooted)
			return true;
		else if (prefs.getBoolean(PREF_IS_ROOTED, false)) {
			sIsRooted = true;
			return true;
		}
		
		// Both true and false are saved, but the saved false is not read back as a result, so
		// later calls probe again.
		sIsRooted = checkRootAccess();
		prefs.setBoolean(PREF_IS_ROOTED, sIsRooted);
		return sIsRooted;
	}

	public static SimpleCommand runCommands(String... cmds) {
	    return runCommands(DEFAULT_TIMEOUT, cmds);
	}

	/**
	 * Errors are only logged; the command object is returned either way so the caller can inspect
	 * its state.
	 */
	public static SimpleCommand runCommands(int timeout, String... cmds) {
	    SimpleCommand command = new SimpleCommand(timeout, cmds);
	    try {
	        getBourneShell().add(command).waitForFinish();
	    } catch (RootAccessDeniedException e) {
	        Log.e(TAG, "Failed running commands", e);
	    } catch (IOException e) {
            Log.e(TAG, "Failed running commands", e);
	    } catch (TimeoutException e) {
            Log.e(TAG, "Failed running commands", e);
	    } catch (Exception e) {
            Log.e(TAG, "Failed running commands", e);
	    }
	    return command;
	}

	public static SimpleCommand runRootCommands(String... cmds) {
	    return runRootCommands(DEFAULT_TIMEOUT, cmds);
	}

	/**
	 * Same as runCommands, but the commands run in the cached root shell.
	 */
	public static SimpleCommand runRootCommands(int timeout, String... cmds) {
        SimpleCommand command = new SimpleCommand(timeout, cmds);
        try {
            getRootShell().add(command).waitForFinish();
        } catch (RootAccessDeniedException e) {
            Log.e(TAG, "Failed running privledged commands", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed running privledged commands", e);
        } catch (TimeoutException e) {
            Log.e(TAG, "Failed running privledged commands", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed running privledged commands", e);
        }
        return command;
	}

}
