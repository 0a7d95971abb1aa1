/*
 * Exercises the root helpers on real files in a per-test temporary folder, running commands
 * through the host's shell and su. It therefore needs su, busybox, sqlite3 and the nobody and
 * nogroup accounts on the host. Results are checked with java.nio reads of contents, POSIX
 * attributes and links rather than through the library under test. Root keeps shells between
 * tests, and closeShells ends them once after the last test.
 */
package com.valdaza.apps.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.valdaza.apps.root.exceptions.BrokenBusyboxException;
import com.valdaza.apps.root.exceptions.InvalidPermissionException;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.main.Util;
import com.valdaza.file.manager.util.FileUtils;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Root, RootCommands, Remounter, Busybox, Permission, SqliteHelper and the file helpers on files
 * made here; a toast from a worker.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellLibraryRootTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@AfterClass
	public static void closeShells() {
		// Runs once after every test in the class, so shells held by Root are not left open for
		// the classes that follow.
		Root.destroy();
	}

	private static String read(File file) throws Exception {
		// Decodes as UTF-8 so contents compare exactly with the strings that write stored.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static File write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * NOFOLLOW_LINKS reads the attributes of the path itself; POSIX attributes need a POSIX file
	 * system, which ties these checks to a Unix-like host.
	 */
	private static PosixFileAttributes attrs(File file) throws Exception {
		return Files.readAttributes(file.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
	}

	@Test
	public void copyAndFileExists() throws Exception {
		// The apostrophe and spaces in both names go through the shell, so Root.copy must keep
		// each path one argument.
		File src = write(tmp.newFile("it's here.txt"), "content");
		File dest = new File(tmp.getRoot(), "copy of it.txt");
		assertTrue(Root.copy(src, dest));
		assertEquals("content", read(dest));
		assertTrue(Root.fileExists(dest));
		assertFalse(Root.fileExists(new File(tmp.getRoot(), "missing")));
		// The rooted and busybox checks use the test application and pass only where su and
		// busybox exist on the host.
		assertTrue(Root.isRooted(RuntimeEnvironment.getApplication()));
		assertTrue(Root.hasBusybox(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void rootCommands() throws Exception {
		File dir = tmp.newFolder("d ir");
		// A space in the folder and quotes, a dollar sign and spaces in the name would split or
		// expand in any command that left them unquoted.
		File file = write(new File(dir, "a \"b\" $c.txt"), "line1\nline2\nline3\n");

		// Octal 640 is owner 6 = rw-, group 4 = r--, others 0 = ---, hence rw-r-----.
		assertTrue(RootCommands.chmod(file.getPath(), "640"));
		assertEquals("rw-r-----", PosixFilePermissions.toString(attrs(file).permissions()));
		// Symbolic modes pass through as well: u+x adds only the owner's execute bit to 640,
		// giving rwxr-----.
		assertTrue(RootCommands.chmod(file, "u+x"));
		assertEquals("rwxr-----", PosixFilePermissions.toString(attrs(file).permissions()));
		// Giving the file to another owner needs root, so this also shows the command runs through
		// su.
		assertTrue(RootCommands.chown(file.getPath(), "nobody", "nogroup"));
		assertEquals("nobody", attrs(file).owner().getName());
		assertEquals("nogroup", attrs(file).group().getName());
		assertTrue(RootCommands.chown(file.getPath(), "root"));
		assertTrue(RootCommands.chgrp(file.getPath(), "root"));
		assertEquals("root", attrs(file).owner().getName());
		assertEquals("root", attrs(file).group().getName());
		// A missing file makes chmod fail, and the failure comes back as false rather than as an
		// exception.
		assertFalse(RootCommands.chmod(new File(dir, "missing"), "644"));

		// cat drops the final line break the file ends with, and head returns the first two of its
		// three lines.
		assertEquals("line1\nline2\nline3", RootCommands.cat(file));
		assertEquals("line1\nline2", RootCommands.head(file, 2));

		File nested = new File(dir, "x/y/z");
		// mkdir creates all three missing levels x, y and z in one call.
		assertTrue(RootCommands.mkdir(nested));
		assertTrue(nested.isDirectory());

		File moved = new File(nested, "moved.txt");
		// mv is checked at both ends: the source is gone and the target holds the same bytes, last
		// line break included.
		assertTrue(RootCommands.mv(file, moved));
		assertFalse(file.exists());
		assertEquals("line1\nline2\nline3\n", read(moved));

		File copied = new File(dir, "copied.txt");
		assertTrue(RootCommands.cp(moved, copied));
		assertEquals("line1\nline2\nline3\n", read(copied));
		File treeCopy = new File(tmp.getRoot(), "tree");
		// Copying the folder x copies its whole tree, so the moved file turns up under tree/y/z.
		assertTrue(RootCommands.cp(new File(dir, "x"), treeCopy));
		assertTrue(new File(treeCopy, "y/z/moved.txt").isFile());

		File link = new File(dir, "links/to moved");
		// The folder links does not exist yet, so the call must create it; the link then holds the
		// absolute path of moved.
		assertTrue(RootCommands.symlink(moved, link));
		assertTrue(Files.isSymbolicLink(link.toPath()));
		assertEquals(moved.getPath(), Files.readSymbolicLink(link.toPath()).toString());

		HashSet<String> found = new HashSet<String>();
		// The pattern carries its own single quotes so the shell hands *.txt to find unexpanded.
		// The link's name has no .txt, so only moved and copied match.
		for (File f : RootCommands.find(dir.getPath(), "'*.txt'"))
			found.add(f.getPath());
		assertEquals(new HashSet<String>(Arrays.asList(moved.getPath(), copied.getPath())), found);
		// Searching for the exact name through the busybox RootUtils finds gives a single hit.
		assertEquals(1, RootCommands.find(RootUtils.getBusyboxUtil(), true, dir.getPath(), "copied.txt").size());

		File tar = new File(tmp.getRoot(), "out.tar.gz");
		// Quoting dir keeps its space inside one argument for -C, so the entries are stored
		// relative to dir.
		assertTrue(RootCommands.tar(tar, "-C", "'" + dir + "'", "x", "copied.txt"));
		// Listing the archive with the plain shell's tar checks it apart from RootCommands.
		String entries = Shell.sh.run("tar tzf '" + tar + "'").stdout;
		assertTrue(entries, entries.contains("x/y/z/moved.txt") && entries.contains("copied.txt"));

		assertTrue(RootCommands.rm(copied));
		assertFalse(copied.exists());
		// rm also removes a folder that is not empty: x still holds y/z/moved.txt here.
		assertTrue(RootCommands.rm(new File(dir, "x")));
		assertFalse(new File(dir, "x").exists());
	}

	@Test
	public void remounterReadsMounts() {
		// The /proc entry is expected with type proc, as on any Linux host.
		List<Remounter.Mount> mounts = Remounter.getMounts();
		assertFalse(mounts.isEmpty());
		Remounter.Mount proc = Remounter.getMount("/proc");
		assertNotNull(proc);
		assertEquals("proc", proc.fileSystemType);

		File root = tmp.getRoot();
		// The mount found for a file is one whose mount point begins its path.
		Remounter.Mount mount = Remounter.getMountFromFile(root);
		assertNotNull(mount);
		assertTrue(root.getPath().startsWith(mount.mountPoint));
		String current = Remounter.getCurrentMount(root.getPath());
		assertTrue(current, current.equals("rw") || current.equals("ro"));
		// Exactly one of the two mode checks holds for a mount.
		assertTrue(Remounter.isMountedRw(mount) != Remounter.isMountedRo(mount));
		// remounting to the current mode needs no command
		assertTrue(Remounter.remount(mount, current));
		// The command gives remount and the new mode in one -o option, then the device, then the
		// mount point.
		assertEquals("mount -o remount,ro " + mount.device + " " + mount.mountPoint,
				Remounter.getMountCommand(mount, "ro"));
	}

	@Test
	public void busyboxVersionAndApplets() throws Exception {
		// The busybox path must be an executable file, and findUtility for busybox resolves to
		// that same path.
		String busybox = RootUtils.getBusyboxUtil();
		assertTrue(busybox, new File(busybox).canExecute());
		assertEquals(busybox, RootUtils.findUtility("busybox"));
		// For an unknown name findUtilityInPath gives null while findUtility falls back to the
		// bare name.
		assertNull(RootUtils.findUtilityInPath("no-such-utility"));
		assertEquals("no-such-utility", RootUtils.findUtility("no-such-utility"));

		String version = Busybox.getVersion(busybox);
		// The version starts with v and two dot-separated numbers; the Busybox and Root lookups
		// agree.
		assertTrue(version, version.matches("v\\d+\\.\\d+.*"));
		assertEquals(version, Root.getBusyboxVersion(busybox));
		List<String> applets = Busybox.getApplets(busybox);
		assertTrue(applets.contains("tar") && applets.contains("ls"));
		assertTrue(Root.getBusyboxApplets(busybox).contains("tar"));
		assertTrue(Busybox.isExecutable(busybox));

		Busybox bb = new Busybox(busybox);
		assertEquals(version, bb.version);
		assertTrue(bb.hasApplet("find"));
		assertFalse(bb.hasApplet("no-such-applet"));
		assertTrue(bb.isExecutable);
		assertEquals("busybox", bb.fileInfo.name);
		try {
			// A path with no file behind it makes the constructor throw BrokenBusyboxException.
			new Busybox(new File(tmp.getRoot(), "busybox").getPath());
			fail("missing busybox accepted");
		} catch (BrokenBusyboxException expected) {
		}

		File links = tmp.newFolder("links");
		// Links are made in the folder for each applet, ls among them.
		assertTrue(Busybox.symlinkBusybox(busybox, links.getPath()));
		assertTrue(Files.isSymbolicLink(new File(links, "ls").toPath()));
		// a busybox without --install, whose per-applet links cannot be made either
		File noInstall = write(tmp.newFile("busybox-no-install"),
				"#!/bin/sh\n[ \"$1\" = --install ] && exit 1\nexec busybox \"$@\"\n");
		assertTrue(noInstall.setExecutable(true));
		// The script exits 1 for --install and hands other arguments to busybox on the PATH; the
		// target folder missing does not exist, so no link can be made and the call returns false.
		assertFalse(Busybox.symlinkBusybox(noInstall.getPath(), new File(links, "missing").getPath()));
	}

	@Test
	public void copyFileIsANameNotYetTaken() throws Exception {
		File file = new File(tmp.getRoot(), "report.txt");
		// While report.txt does not exist, getCopyFile returns it unchanged.
		assertEquals(file, FileUtil.getCopyFile(file));
		assertTrue(file.createNewFile());
		assertTrue(new File(tmp.getRoot(), "report - Copy.txt").createNewFile());
		// With report.txt and report - Copy.txt both taken, another " - Copy" goes before the
		// extension of the taken copy, giving report - Copy - Copy.txt.
		assertEquals(new File(tmp.getRoot(), "report - Copy - Copy.txt"), FileUtil.getCopyFile(file));
	}

	@Test
	public void fileHelpersReadLinesAndAToastFromAWorkerReachesTheMainThread() throws Exception {
		File empty = tmp.newFile("empty.txt");
		// An empty file reads as an empty string from both helpers.
		assertEquals("", FileUtil.readFile(empty));
		assertEquals("", FileUtils.readFile(empty));
		File lines = write(tmp.newFile("lines.txt"), "a\nb\nc\n");
		// Reading two lines of a, b and c gives ab: the lines are joined without their breaks.
		assertEquals("ab", FileUtil.readFile(lines, 2));
		assertEquals("ab", FileUtils.readFile(lines, 2));

		// The handler is bound to the main looper, so the toast requested on the worker is shown
		// there.
		Thread worker = new Thread(() -> Util.showShortToast(new Handler(Looper.getMainLooper()),
				RuntimeEnvironment.getApplication(), "from a worker"));
		worker.start();
		worker.join();
		// join only waits for the post; idle runs the posted toast on Robolectric's paused main
		// looper before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("from a worker", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void permissionParsesModes() throws Exception {
		// Without a leading type character the nine characters are read directly; each group adds
		// r=4, w=2, x=1, so rwx=7 and r-x=5.
		assertEquals("0755", Permission.parsePermissionMode("rwxr-xr-x"));
		assertEquals("0640", Permission.parsePermissionMode("-rw-r-----"));
		// Lowercase s and t mean the special bit plus execute: setuid 4 + setgid 2 + sticky 1 = 7
		// in front, and each s or t still counts as x, giving 7755.
		assertEquals("7755", Permission.parsePermissionMode("-rwsr-sr-t"));
		assertEquals("4755", Permission.parsePermissionMode("-rwsr-xr-x"));
		assertEquals("1777", Permission.parsePermissionMode("drwxrwxrwt"));
		assertEquals("0644", Permission.parsePermissionMode("-rw-r--r--"));
		// Uppercase S sets the special bit without execute: setuid 4 + setgid 2 = 6.
		assertEquals(6, Permission.parseSpecialPermissions("rwSr-Sr--"));
		try {
			// Fewer than nine mode characters throw InvalidPermissionException.
			Permission.parsePermissionMode("rwx");
			fail("short mode accepted");
		} catch (InvalidPermissionException expected) {
		}

		// rwxr----- gives the owner all three rights, the group read only and others none.
		Permission.PermissionInfo info = new Permission.PermissionInfo("rwxr-----");
		assertTrue(info.canExecute(Permission.OWNER));
		assertTrue(info.canRead(Permission.GROUP));
		assertFalse(info.canWrite(Permission.GROUP));
		assertFalse(info.canRead(Permission.OTHER));

		File file = tmp.newFile("mode");
		// 0604 is rw- for the owner, --- for the group and r-- for others; getPermissionLine puts
		// - in front for a regular file.
		assertTrue(RootCommands.chmod(file, "0604"));
		assertEquals("-rw----r--", Permission.getPermissionLine(file.getPath()));
	}

	@Test
	public void sqliteHelperReadsDatabase() throws Exception {
		File db = new File(tmp.getRoot(), "test.db");
		// The database is built with the sqlite3 tool through the plain shell; the doubled single
		// quote is SQL's escape for one apostrophe.
		Shell.CommandResult made = Shell.sh.run("sqlite3 '" + db + "' \""
				+ "CREATE TABLE people(id INTEGER PRIMARY KEY, name TEXT, note TEXT);"
				+ "CREATE TABLE pets(name TEXT);"
				+ "INSERT INTO people VALUES(1, 'Ann', 'first');"
				+ "INSERT INTO people VALUES(2, 'Bob''s', NULL);\"");
		assertTrue(made.stderr, made.success());

		SqliteHelper helper = new SqliteHelper(db);
		assertEquals(new HashSet<String>(Arrays.asList("people", "pets")),
				new HashSet<String>(helper.getTables()));
		assertEquals(Arrays.asList("id", "name", "note"), helper.getColumns("people"));
		List<String[]> rows = helper.getRows("people");
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList("1", "Ann", "first"), Arrays.asList(rows.get(0)));
		// A SQL NULL reads back as the string null.
		assertEquals(Arrays.asList("2", "Bob's", "null"), Arrays.asList(rows.get(1)));
		// getRow finds the row by one column's value and returns all its values as a list.
		assertEquals(Arrays.asList("1", "Ann", "first"), helper.getRow("people", "name", "Ann"));
		assertEquals(Arrays.asList("Ann", "Bob's"), helper.getColumnValues("people", "name"));

		// Quotes and a dollar sign in the value must reach sqlite unchanged through the shell, as
		// the read-back shows.
		assertTrue(helper.insertValues("pets", new String[] { "Rex \"the\" $dog" }));
		assertEquals(Arrays.asList("Rex \"the\" $dog"), helper.getColumnValues("pets", "name"));
		// Deleting by id 1 leaves one row of the two.
		assertTrue(helper.deleteRow("people", "id", "1"));
		assertEquals(1, helper.getRows("people").size());
		assertEquals(1, helper.getRows("people", 1).size());
	}
}
