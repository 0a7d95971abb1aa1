/*
 * Writes archives into the list's folder, all holding the same ENTRIES: zip (also saved as .jar),
 * tar, gzip tar, and a hand-built RAR 4 with stored entries. It then drives the app to browse into
 * them, open or extract single entries through ArchiveActions, unpack whole archives with Extract
 * and paste, and compress a folder. setUp deletes earlier results in Constants.EXTRACTED_DIR and
 * TEMP_STORAGE, so an existence check cannot pass on a file left behind by another test. Since the
 * app works asynchronously, every step is awaited with waitFor polls on list names, dialog titles,
 * toasts or files.
 */
package com.valdaza.file.manager.archives;

import static com.valdaza.file.manager.StartedApp.button;
import static com.valdaza.file.manager.StartedApp.clickRow;
import static com.valdaza.file.manager.StartedApp.dialog;
import static com.valdaza.file.manager.StartedApp.read;
import static com.valdaza.file.manager.StartedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.StartedApp;
import com.valdaza.file.manager.actions.open_actions.ArchiveActions;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Archives from the program's list: browsing inside zip, jar, tar, tar.gz and rar, opening and
 * extracting an entry, refusing "../" entries, Extract + paste, and Compress.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

	/** Each archive holds top.txt, sub/inner.txt, sub/raw/frame 01.dat and ../evil.txt. */
	private static final String[][] ENTRIES = { { "top.txt", "top" }, { "sub/inner.txt", "inner" },
			{ "sub/raw/frame 01.dat", "frame" }, { "../evil.txt", "evil" } };

	private StartedApp t;

	@Before
	public void setUp() throws Exception {
		t = new StartedApp("archives");
		new File(Constants.EXTRACTED_DIR, "top.txt").delete();
		new File(Constants.EXTRACTED_DIR, "inner.txt").delete();
		new File(Constants.EXTRACTED_DIR, "sub/inner.txt").delete();
		new File(Constants.TEMP_STORAGE, "top.txt").delete();
	}

	/**
	 * Writes all ENTRIES in order, ../evil.txt included; ZipEntry stores the name as given, so the
	 * zip really carries the climbing path.
	 */
	private File zip(String name) throws Exception {
		File file = new File(t.dir, name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (String[] entry : ENTRIES) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		return file;
	}

	/**
	 * Both tar variants share one writer; gzip only wraps the file stream, so closing the tar
	 * stream also finishes the gzip trailer.
	 */
	private File tar(String name, boolean gzip) throws Exception {
		File file = new File(t.dir, name);
		OutputStream out = new FileOutputStream(file);
		if (gzip) {
			out = new GzipCompressorOutputStream(out);
		}
		TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
		// Only sub/ gets a directory entry. sub/raw exists only through the path of "frame
		// 01.dat", so browsing has to derive that folder from the file names.
		tar.putArchiveEntry(new TarArchiveEntry("sub/"));
		tar.closeArchiveEntry();
		for (String[] entry : ENTRIES) {
			if (entry[0].startsWith("..")) {
				continue; // commons-compress drops the "../"
			}
			byte[] data = entry[1].getBytes(StandardCharsets.UTF_8);
			TarArchiveEntry e = new TarArchiveEntry(entry[0]);
			// The size must be set before putArchiveEntry, because the entry header that records
			// it is written at that call.
			e.setSize(data.length);
			tar.putArchiveEntry(e);
			tar.write(data);
			tar.closeArchiveEntry();
		}
		tar.close();
		return file;
	}

	/**
	 * A RAR 4 archive with stored (uncompressed) entries: marker, main header, one file header
	 * plus data per entry, end block. Names use "\" like RAR made on Windows.
	 */
	private File rar(String name) throws Exception {
		// The whole archive is built in memory and written to disk once at the end.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
		// The main header is 13 bytes with its size stored at offset 5; block() fills in the CRC
		// at offset 0 only after the other fields are set.
		out.write(block(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).put(2, (byte) 0x73)
				.putShort(5, (short) 13)));
		for (String[] entry : ENTRIES) {
			byte[] fileName = entry[0].replace('/', '\\').getBytes(StandardCharsets.US_ASCII);
			byte[] data = entry[1].getBytes(StandardCharsets.UTF_8);
			CRC32 crc = new CRC32();
			crc.update(data);
			// Each file header is 32 fixed bytes plus the name, and the size at offset 5 is the
			// buffer's capacity so that it covers the name. Packed and unpacked sizes are both
			// data.length because the data is stored uncompressed.
			ByteBuffer h = ByteBuffer.allocate(32 + fileName.length).order(ByteOrder.LITTLE_ENDIAN);
			h.put(2, (byte) 0x74).putShort(3, (short) 0x8000).putShort(5, (short) h.capacity());
			h.putInt(7, data.length).putInt(11, data.length).put(15, (byte) 2).putInt(16, (int) crc.getValue());
			h.putInt(20, (50 << 25) | (1 << 21) | (1 << 16)).put(24, (byte) 20).put(25, (byte) 0x30);
			h.putShort(26, (short) fileName.length).putInt(28, 0x20);
			// The name goes in before block() runs, because block() hashes the whole array and
			// would miss a name written afterwards.
			h.position(32);
			h.put(fileName);
			out.write(block(h));
			// The entry's raw bytes follow its header directly, with nothing in between.
			out.write(data);
		}
		out.write(new byte[] { (byte) 0xc4, 0x3d, 0x7b, 0x00, 0x40, 0x07, 0x00 });
		File file = new File(t.dir, name);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(out.toByteArray());
		fos.close();
		return file;
	}

	/** The header's bytes with its CRC (low 16 bits of CRC32 over all but the CRC field). */
	private static byte[] block(ByteBuffer header) {
		byte[] bytes = header.array();
		CRC32 crc = new CRC32();
		crc.update(bytes, 2, bytes.length - 2);
		header.putShort(0, (short) crc.getValue());
		return bytes;
	}

	@Test
	public void tappingArchivesListsFoldersAndBackOrThePathBarClimbsAndLeavesAtRoot() throws Exception {
		// Every archive kind is walked the same way: into sub and raw, back, into raw again, up
		// through the path bar, then back twice.
		String[] names = { "a.zip", "b.jar", "c.tar", "d.tar.gz", "e.rar" };
		zip(names[0]);
		zip(names[1]);
		tar(names[2], false);
		tar(names[3], true);
		rar(names[4]);
		t.browse();
		for (String name : names) {
			t.tap(name);
			t.waitForNames("..", "sub", "top.txt");
			t.tap("sub");
			t.waitForNames("..", "raw", "inner.txt");
			t.tap("raw");
			t.waitForNames("..", "frame 01.dat");
			// Back inside an archive climbs one folder within it rather than leaving it.
			t.activity.onBackPressed();
			t.waitForNames("..", "raw", "inner.txt");
			t.tap("raw");
			t.waitForNames("..", "frame 01.dat");
			// The path bar's view tagged "/sub/" jumps straight to that folder inside the archive.
			t.list.mRootView.findViewWithTag("/sub/").performClick();
			t.waitForNames("..", "raw", "inner.txt");
			t.activity.onBackPressed();
			t.waitForNames("..", "sub", "top.txt");
			// Back at the archive's root leaves it, returning to t.dir as regular files with the
			// archive listed among them.
			t.activity.onBackPressed();
			waitFor("leaving " + name, () -> t.list.isBrowsingRegularFiles()
					&& t.dir.getAbsolutePath().equals(t.list.mPath) && t.names().contains(name));
		}
	}

	@Test
	public void tarListsItsEmptyFoldersAndNamesWithARepeatedWord() throws Exception {
		TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(new File(t.dir, "f.tar")));
		tar.putArchiveEntry(new TarArchiveEntry("empty/"));
		tar.closeArchiveEntry();
		TarArchiveEntry file = new TarArchiveEntry("my file my.txt");
		file.setSize(1);
		tar.putArchiveEntry(file);
		tar.write('x');
		tar.closeArchiveEntry();
		tar.close();
		t.browse();
		t.tap("f.tar");
		t.waitForNames("..", "empty", "my file my.txt");
	}

	@Test
	public void entryOpensFromTempFolderOrExtractsToExtractedFolder() throws Exception {
		zip("a.zip");
		tar("b.tar.gz", true);
		rar("c.rar");
		t.browse();
		t.tap("a.zip");
		t.waitForNames("..", "sub", "top.txt");
		// Opening an entry copies it into TEMP_STORAGE first; the chooser then opens with the
		// entry name as its title.
		t.tap("top.txt");
		clickRow(dialog(), t.app.getString(R.string.open));
		waitFor("the chooser of top.txt", () -> "top.txt".equals(title(ShadowDialog.getLatestDialog())));
		assertEquals("top", read(new File(Constants.TEMP_STORAGE, "top.txt")));

		// Each case gives the archive, the entry path passed to ArchiveActions and the expected
		// result under EXTRACTED_DIR. For example, b.tar.gz with "/sub/inner.txt" yields
		// EXTRACTED_DIR/inner.txt, while c.rar with "sub/inner.txt" keeps the folder and yields
		// EXTRACTED_DIR/sub/inner.txt.
		String[][] cases = { { "a.zip", "top.txt", "top.txt" }, { "b.tar.gz", "/sub/inner.txt", "inner.txt" },
				{ "c.rar", "sub/inner.txt", "sub/inner.txt" } };
		for (String[] c : cases) {
			new ArchiveActions(t.activity, new File(t.dir, c[0]).getPath(), c[1]).showDialog();
			clickRow(dialog(), t.app.getString(R.string.extract));
			final File extracted = new File(Constants.EXTRACTED_DIR, c[2]);
			waitFor(c[2] + " extracted", () -> extracted.exists()
					&& t.app.getString(R.string.dt_extracted_to).equals(title(ShadowDialog.getLatestDialog())));
			// The expected content follows from the name: only inner.txt entries hold "inner".
			assertEquals(c[2].contains("inner") ? "inner" : "top", read(extracted));
		}
	}

	@Test
	public void entryClimbingOutIsRefused() throws Exception {
		// Only zip and rar are checked, because the tar writer above skips the ../ entry.
		zip("a.zip");
		rar("c.rar");
		for (String archive : new String[] { "a.zip", "c.rar" }) {
			// Clearing toasts makes sure the failure toast being awaited comes from this archive,
			// not the previous one.
			ShadowToast.reset();
			new ArchiveActions(t.activity, new File(t.dir, archive).getPath(), "../evil.txt").showDialog();
			clickRow(dialog(), t.app.getString(R.string.extract));
			waitFor("the failure toast", () -> t.app.getString(R.string.tst_operation_failed)
					.equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(new File(Constants.EXTERNAL_STORAGE, "evil.txt").exists());
		}
	}

	@Test
	public void extractAndPasteUnpacksWholeArchive() throws Exception {
		zip("a.zip");
		tar("b.tar.gz", true);
		rar("c.rar");
		t.browse();
		for (String archive : new String[] { "a.zip", "b.tar.gz", "c.rar" }) {
			t.longPress(archive, R.string.extract);
			t.paste();
			// The output folder is the archive name minus its last extension: "a.zip" gives "a",
			// while "b.tar.gz" gives "b.tar".
			final File out = new File(t.dir, archive.substring(0, archive.lastIndexOf('.')));
			waitFor(out + " listed", () -> t.names().contains(out.getName()));
			assertEquals("top", read(new File(out, "top.txt")));
			assertEquals("inner", read(new File(out, "sub/inner.txt")));
			// Unpacking ../evil.txt relative to the output folder would put it in t.dir, so its
			// absence there shows the entry was refused.
			assertFalse(new File(t.dir, "evil.txt").exists());
		}
	}

	@Test
	public void compressMakesZipAndTarGzHoldingTheFiles() throws Exception {
		t.write("docs/a.txt", "alpha");
		t.write("docs/deep/b.txt", "beta");
		t.browse();
		compress("docs", "packed", R.id.open_archive_zip);
		waitFor("packed.zip listed", () -> t.names().contains("packed.zip"));
		// Zip entries keep the compressed folder's name as a prefix, including nested folders such
		// as docs/deep/.
		ZipFile zip = new ZipFile(new File(t.dir, "packed.zip"));
		assertEquals("beta", new String(zip.getInputStream(zip.getEntry("docs/deep/b.txt")).readAllBytes(),
				StandardCharsets.UTF_8));
		assertTrue(zip.getEntry("docs/a.txt") != null);
		zip.close();

		compress("docs", "packed", R.id.open_archive_tar_gz);
		waitFor("packed.tar.gz listed", () -> t.names().contains("packed.tar.gz"));
		TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
				new FileInputStream(new File(t.dir, "packed.tar.gz"))));
		List<String> names = new ArrayList<String>();
		for (TarArchiveEntry e; (e = tar.getNextEntry()) != null;) {
			names.add(e.getName());
		}
		tar.close();
		// containsAll allows extra entries such as docs/deep/, but the tar must have a directory
		// entry for docs/ as well as the files.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("docs/", "docs/a.txt", "docs/deep/b.txt")));
	}

	/**
	 * Long-presses the file to pick the Archive action, types the name without any extension and
	 * selects the format; the awaited name then has .zip or .tar.gz added by the app.
	 */
	private void compress(String file, String name, int type) throws Exception {
		t.longPress(file, R.string.tb_archive);
		EasyDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.open_archive_name)).setText(name);
		dialog.findViewById(type).performClick();
		button(dialog, R.id.easy_dialog_positive).performClick();
	}

	/**
	 * Returns null when there is no dialog or it has no title view, so waitFor conditions can call
	 * it before any dialog exists.
	 */
	private static String title(Dialog dialog) {
		android.widget.TextView title = dialog == null ? null
				: (android.widget.TextView) dialog.findViewById(R.id.easy_dialog_title);
		return title == null ? null : title.getText().toString();
	}
}
