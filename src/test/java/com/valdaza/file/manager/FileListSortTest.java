/*
 * Builds a folder of three files with known sizes and dates plus one subfolder, then, for each
 * sort type, lists it afresh through FileLister with a parent row, sorts that listing with
 * FileSorter and compares the resulting names with the expected order. setUp runs before the test,
 * so the sizes and dates are in place whenever a listing is made.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;

import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.comparators.FileSorter.SortTypes;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileLister;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sort types over a listing made by FileLister: ".." stays on top, folders first when asked.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListSortTest {

	private File mDir;

	@Before
	public void setUp() throws Exception {
		mDir = new File(Constants.EXTERNAL_STORAGE, "sort");
		// Removes the files before writing them again; the subfolder is kept, and mkdirs leaves it
		// as it is when it already exists.
		for (String name : new String[] { "b.zip", "c.apk", "A.txt" }) {
			new File(mDir, name).delete();
		}
		new File(mDir, "dir").mkdirs();
		// Sizes 5, 1 and 3 bytes and dates 3000, 1000 and 2000 ms give each sort a distinct order:
		// by size descending b.zip, A.txt, c.apk; by date ascending c.apk, A.txt, b.zip.
		write("b.zip", "12345", 3000);
		write("c.apk", "1", 1000);
		write("A.txt", "123", 2000);
		// At 4000 ms the folder is the newest entry, so in DATE_DESC it leads even when folders
		// are not put first.
		new File(mDir, "dir").setLastModified(4000);
	}

	@Test
	public void sortTypesKeepParentOnTopAndFoldersFirst() {
		// ".." leads in every case, the descending ones included.
		assertEquals(Arrays.asList("..", "dir", "A.txt", "b.zip", "c.apk"), sorted(SortTypes.NAME_ASC, true));
		assertEquals(Arrays.asList("..", "dir", "c.apk", "b.zip", "A.txt"), sorted(SortTypes.NAME_DESC, true));
		assertEquals(Arrays.asList("..", "A.txt", "b.zip", "c.apk", "dir"), sorted(SortTypes.NAME_ASC, false));
		assertEquals(Arrays.asList("..", "dir", "b.zip", "A.txt", "c.apk"), sorted(SortTypes.SIZE_DESC, true));
		assertEquals(Arrays.asList("..", "dir", "c.apk", "A.txt", "b.zip"), sorted(SortTypes.DATE_ASC, true));
		assertEquals(Arrays.asList("..", "dir", "b.zip", "A.txt", "c.apk"), sorted(SortTypes.DATE_DESC, false));
		assertEquals(Arrays.asList("..", "dir", "c.apk", "A.txt", "b.zip"), sorted(SortTypes.TYPE_ASC, true));
		assertEquals(Arrays.asList("..", "dir", "b.zip", "A.txt", "c.apk"), sorted(SortTypes.TYPE_DESC, false));
	}

	/**
	 * The names are read back from the same list after sort, so the test relies on FileSorter
	 * reordering the list it is given.
	 */
	private List<String> sorted(SortTypes type, boolean foldersFirst) {
		FileLister lister = new FileLister(RuntimeEnvironment.getApplication(), Constants.DATE_FORMAT);
		lister.setAddParent(true);
		List<FileInfo> files = lister.listFiles(mDir.getPath());
		new FileSorter(type, foldersFirst).sort(files);
		List<String> names = new ArrayList<String>();
		for (FileInfo file : files) {
			names.add(file.getFilename());
		}
		return names;
	}

	private void write(String name, String text, long modified) throws Exception {
		File file = new File(mDir, name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		// The date is set after close, because the write itself changes the modification time.
		file.setLastModified(modified);
	}
}
