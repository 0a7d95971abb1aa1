/*
 * Lists a folder holding a plain file, a subfolder, a hidden file, a relative link to the
 * subfolder and a link to nothing, once as the user and once as root, and checks each parsed
 * FileInfo. The file's owner and setuid mode are set through su first so those fields have
 * something to parse. Single-path listings of a file, the folder and a missing path follow.
 */
package com.valdaza.apps.root.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdaza.apps.root.Root;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** LS reads "ls -l" of a directory and of a single file into FileInfo. */
@RunWith(RobolectricTestRunner.class)
public class ShellLibraryLsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@AfterClass
	public static void closeShells() {
		Root.destroy();
	}

	@Test
	public void listsDirectoryAndSingleFile() throws Exception {
		File dir = tmp.newFolder("dir");
		File file = new File(dir, "a file.txt");
		FileOutputStream out = new FileOutputStream(file);
		// 1234 zero bytes give a size the listing must report exactly.
		out.write(new byte[1234]);
		out.close();
		new File(dir, "sub").mkdir();
		new File(dir, ".hidden").createNewFile();
		// Both targets are relative, so link resolves to dir/sub and dangling resolves to nothing.
		Files.createSymbolicLink(new File(dir, "link").toPath(), new File("sub").toPath());
		Files.createSymbolicLink(new File(dir, "dangling").toPath(), new File("nowhere").toPath());
		// Mode 4751 is setuid 4, owner 7 shown as rws, group 5 = r-x and others 1 = --x, hence
		// -rwsr-x--x.
		Root.executeAsRoot("chown nobody:nogroup '" + file + "'", "chmod 4751 '" + file + "'");

		for (boolean asRoot : new boolean[] { false, true }) {
			List<FileInfo> list = new LS().path(dir.getPath()).asRoot(asRoot).list();
			Map<String, FileInfo> byName = new HashMap<String, FileInfo>();
			for (FileInfo info : list)
				byName.put(info.name, info);
			// Five entries: the hidden file counts, while . and .. do not appear.
			assertEquals(byName.keySet().toString(), 5, list.size());

			FileInfo f = byName.get("a file.txt");
			assertEquals(file.getPath(), f.path);
			assertEquals("-rwsr-x--x", f.permissions);
			assertEquals("nobody", f.owner);
			assertEquals("nogroup", f.group);
			assertEquals(1234, f.size);
			assertTrue(f.date, f.date.matches(".*\\d.*"));
			assertFalse(f.isDirectory());
			assertFalse(f.isSymlink());
			assertNull(f.linkTarget);

			FileInfo sub = byName.get("sub");
			assertTrue(sub.isDirectory());
			assertEquals('d', sub.permissions.charAt(0));

			FileInfo link = byName.get("link");
			assertTrue(link.isSymlink());
			assertEquals("sub", link.linkTarget);
			assertTrue("a link to a directory counts as one", link.isDirectory());
			assertFalse(byName.get("dangling").isDirectory());
			assertTrue(byName.containsKey(".hidden"));
		}

		// listSingle lists the path itself, so a file yields one entry with its own name and full
		// path.
		List<FileInfo> single = new LS().path(file.getPath()).listSingle(true).list();
		assertEquals(1, single.size());
		assertEquals("a file.txt", single.get(0).name);
		assertEquals(file.getPath(), single.get(0).path);
		assertEquals(1234, single.get(0).size);

		// For a folder listSingle reports the folder, not its contents.
		single = new LS().path(dir.getPath()).listSingle(true).asRoot(true).list();
		assertEquals(1, single.size());
		assertTrue(single.get(0).isDirectory());

		// A missing path gives an empty list, and executing the same listing reports failure.
		assertTrue(new LS().path(new File(dir, "missing").getPath()).listSingle(true).list().isEmpty());
		assertFalse(new LS().path(new File(dir, "missing").getPath()).execute().success());
	}
}
