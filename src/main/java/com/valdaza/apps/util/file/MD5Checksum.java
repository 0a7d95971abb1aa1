/*
 * Reads a file in 8 KiB chunks into an MD5 MessageDigest and formats the 16 digest bytes as hex.
 */
package com.valdaza.apps.util.file;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 sums of files, as lowercase hex like the output of md5sum.
 */
public class MD5Checksum {

	public static byte[] createChecksum(String filename) throws Exception {
		InputStream fis = new FileInputStream(filename);
		try {
			byte[] buffer = new byte[8192];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;
			while ((numRead = fis.read(buffer)) != -1) {
				complete.update(buffer, 0, numRead);
			}
			return complete.digest();
		} finally {
			fis.close();
		}
	}

	/**
	 * @return the 32 character lowercase hex MD5 sum of the file
	 */
	public static String getMD5Checksum(String filename) throws Exception {
		byte[] b = createChecksum(filename);
		StringBuilder result = new StringBuilder();
		for (byte value : b) {
			// Adding 0x100 always yields three hex digits, and substring(1) drops the leading 1 so
			// each byte keeps its leading zero. For example, 0x0a gives "10a" and then "0a".
			result.append(Integer.toString((value & 0xff) + 0x100, 16).substring(1));
		}
		return result.toString();
	}

}
