/*
 * Reads and interprets ls-style permission strings. getPermissionLine takes the first field of a
 * single-file LS listing. PermissionInfo answers read, write and execute questions for owner,
 * group or other by fixed character positions. The parse methods turn the same string into a
 * four-digit octal mode. A 9-character string gets a "-" type prefix, so index 0 is the file type
 * and indexes 1–9 hold the three rwx triplets.
 */
package com.valdaza.apps.root;

import com.valdaza.apps.root.exceptions.InvalidPermissionException;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.Shell;

public class Permission {
	
	public static final int OWNER = 1;
	public static final int GROUP = 2;
	public static final int OTHER = 3;

	public static final int READ_PERMISSION = 1;
	public static final int WRITE_PERMISSION = 2;
	public static final int EXECUTE_PERMISSION = 3;

	/**
	 * Returns the first whitespace-separated token of the listing, such as "-rw-r--r--", or null
	 * if the command failed or printed nothing.
	 */
	public static String getPermissionLine(String file) {
		Shell.CommandResult result = new LS().path(file).listSingle(true).execute();
		if (result.success() && result.stdout != null)
			return result.stdout.split("\\s+")[0];
		return null;
	}

	public static class PermissionInfo {

		private String permissionLine;

		public PermissionInfo(String permissionLine) {
			if (permissionLine == null)
				throw new IllegalArgumentException("");

			// Brings the string to 10 characters so the fixed indexes in the can* methods line up:
			// 1–3 owner, 4–6 group, 7–9 other.
			if (permissionLine.length() == 9) {
				permissionLine = "-" + permissionLine;
			} else {
				if (permissionLine.length() != 10)
					throw new IllegalArgumentException("Permission line must be 9 or 10 characters long.");
			}

			this.permissionLine = permissionLine;
		}

		/**
		 * Any character other than '-' counts as execute here, so 's', 'S', 't' and 'T' all return
		 * true. parsePermissions adds execute only for lowercase 'x', 's' or 't'.
		 */
		public boolean canExecute(int whom) {
			switch (whom) {
			case OWNER:
				return (this.permissionLine.charAt(3) != '-');

			case GROUP:
				return (this.permissionLine.charAt(6) != '-');

			case OTHER:
				return (this.permissionLine.charAt(9) != '-');
			}
			// Reached only for a whom value other than OWNER, GROUP or OTHER (1–3).
			throw new IllegalArgumentException("Unknown ownership flag: " + whom);
		}

		public boolean canRead(int whom) {
			switch (whom) {
			case OWNER:
				return (this.permissionLine.charAt(1) != '-');

			case GROUP:
				return (this.permissionLine.charAt(4) != '-');

			case OTHER:
				return (this.permissionLine.charAt(7) != '-');
			}
			throw new IllegalArgumentException("Unknown ownership flag: " + whom);
		}

		public boolean canWrite(int whom) {
			switch (whom) {
			case OWNER:
				return (this.permissionLine.charAt(2) != '-');

			case GROUP:
				return (this.permissionLine.charAt(5) != '-');

			case OTHER:
				return (this.permissionLine.charAt(8) != '-');
			}
			throw new IllegalArgumentException("Unknown ownership flag: " + whom);
		}
	}

	/**
	 * Parse the string mode into standard mode (e.g. 0644 instead of rw-r--r--)
	 * 
	 * @throws InvalidPermissionException
	 */
	public static String parsePermissionMode(String permMode) throws InvalidPermissionException {
		int permLength = permMode.length();
		if (permLength == 9)
			permMode = "-" + permMode;
		else if (permLength != 10)
			throw new InvalidPermissionException("Expecting 9 or 10 characters in this String");

		// "rw-r--r--" gives "0644".
		int special = parseSpecialPermissions(permMode);
		// Each substring is one triplet: [1,4) owner, [4,7) group, [7,10) other.
		int owner = parsePermissions(permMode.substring(1, 4));
		int group = parsePermissions(permMode.substring(4, 7));
		int other = parsePermissions(permMode.substring(7, 10));

		// Every part is in 0–7, so the result always has exactly four digits.
		return String.format("%d%d%d%d", special, owner, group, other);
	}

	/**
	 * 
	 * @param permissions
	 *            the rwx part of the permission String.
	 * @return an integer element 0...7
	 * @throws InvalidPermissionException
	 */
	public static int parsePermissions(String permissions)
			throws InvalidPermissionException {
		// An 'x', or an 's' or 't' (set-id or sticky with execute), adds the execute value: "rws"
		// gives 7. 'S' and 'T' (without execute) do not, so it is read before lower-casing.
		String given = permissions;
		permissions = permissions.toLowerCase();
		if (permissions.length() != 3)
			throw new InvalidPermissionException(
					"Expecting 9 or 10 characters in this String");

		// The bits add up as r=4, w=2, execute=1, so "r-x" gives 4+0+1=5.
		int value = 0;
		if (permissions.charAt(0) == 'r')
			value += 4;

		if (permissions.charAt(1) == 'w')
			value += 2;

		if ("xst".indexOf(given.charAt(2)) >= 0)
			value++;

		return value;
	}

	/**
	 * 
	 * @param fullPerm
	 *            a full permission string
	 * @return an integer in the range 0...7.
	 * @throws InvalidPermissionException
	 */
	public static int parseSpecialPermissions(String fullPerm)
			throws InvalidPermissionException {
		int permLength = fullPerm.length();
		if (permLength == 9)
			fullPerm = "-" + fullPerm;
		else if (permLength != 10)
			throw new InvalidPermissionException(
					"Expecting 9 or 10 characters in this String");

		// Lowercasing lets 'S' and 'T' count the same as 's' and 't'. Setuid at index 3 adds 4,
		// setgid at 6 adds 2, sticky at 9 adds 1. For example, "rwsr-sr-t" gives 7, and
		// parsePermissionMode returns "7755" for it.
		fullPerm = fullPerm.toLowerCase();
		int value = 0;
		if (fullPerm.charAt(3) == 's')
			value += 4;

		if (fullPerm.charAt(6) == 's')
			value += 2;

		if (fullPerm.charAt(9) == 't')
			value += 1;

		return value;
	}

}
