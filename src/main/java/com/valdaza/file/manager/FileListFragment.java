/*
 * Creates each pager page from two arguments, the start directory and the page position, kept in
 * the fragment's Bundle so they survive the fragment being recreated. onCreateView inflates the
 * layout and builds a FileList on it, set up as a tabbed page with an outside toolbar. It then
 * registers the list in the shared sFileLists and only then loads the listing.
 */
package com.valdaza.file.manager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valdaza.file.manager.filelist.FileList;
import com.jrummyapps.rootbrowser.R;

/**
 * One page of RootBrowser's pager: a {@link FileList} that starts at its page's home directory
 * and is registered in {@link RootBrowser#sFileLists} under the page's position.
 */
public class FileListFragment extends Fragment {

	private static final String KEY_START_DIR = "start_dir";
	private static final String KEY_POSITION = "position";

	/**
	 * Arguments go through setArguments rather than fields, because the system recreates fragments
	 * with the no-argument constructor and restores only the Bundle.
	 */
	public static FileListFragment newInstance(String startDir, int position) {
		FileListFragment fragment = new FileListFragment();
		Bundle args = new Bundle();
		args.putString(KEY_START_DIR, startDir);
		args.putInt(KEY_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fb_filelist, container, false);
		String startDir = requireArguments().getString(KEY_START_DIR);
		int position = requireArguments().getInt(KEY_POSITION);

		FileList fileList = new FileList(requireActivity(), view);
		fileList.setIsTabbedView(true);
		fileList.setIsUsingOutsideToolbar(true);
		// The page's home is its start directory, so home and a granted permission return there.
		fileList.mHomeDirectory = startDir;
		RootBrowser.sFileLists.put(position, fileList);
		// The listing is loaded last, after the list is configured and registered under its
		// position.
		fileList.loadDefaultList();
		return view;
	}
}
