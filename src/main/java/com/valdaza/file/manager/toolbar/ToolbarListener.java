/*
 * Sends each toolbar press to the action for that item on the list it was pressed for. List-level
 * actions go straight to the FileList; the rest go to the helper that the list owns. For several
 * items the helper method is passed as a method reference to an AdsEngine hook instead of being
 * called here. When that action runs is then up to the hook.
 */
package com.valdaza.file.manager.toolbar;

import android.view.View;

import com.valdaza.file.manager.ads.AdsEngine;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

/**
 * Runs a toolbar item on the list it was pressed for, through the list's {@link ToolbarHelper}.
 * The items AdsEngine has a hook for go through that hook first.
 */
public class ToolbarListener implements FileListToolbar.OnToolbarItemClickListener {

	@Override
	public void onToolbarItemClick(FileList fileList, ToolbarItem item, View view) {
		// A press with no list does nothing.
		if (fileList == null)
			return;
		// Each list has its own helper, so actions never reach another page's list.
		final ToolbarHelper helper = fileList.mActionMenuHelper;
		switch (item) {
		case GO_HOME:
			// Only a reference is passed; goHome runs only if the hook calls it.
			AdsEngine.toolbarButtonHomeClicked(helper::goHome);
			break;
		case UP_DIR:
			helper.upDir();
			break;
		case GO_BACK:
			// History moves go to the list itself, with no helper step.
			fileList.goBackFromHistory();
			break;
		case GO_FRWD:
			fileList.goForwardFromHistory();
			break;
		case REFRESH:
			helper.refresh();
			break;
		case EXIT:
			fileList.onExit(true);
			break;
		case SORT_TYPE:
			AdsEngine.toolbarButtonSortClicked(helper::showSortDialog);
			break;
		case FILE_VIEW:
			helper.showFileViewDialog();
			break;
		case FILTER:
			AdsEngine.toolbarButtonFilterClicked(helper::toggleFilter);
			break;
		case SEARCH:
			AdsEngine.toolbarButtonSearchClicked(helper::showSearchDialog);
			break;
		case JUMP_TO_DIR:
			helper.showJumpToDialog();
			break;
		case BOOKMARKS:
			AdsEngine.toolbarButtonBookmarksClicked(helper::showBookmarks);
			break;
		case PREFERENCES:
			AdsEngine.toolbarButtonPreferencesClicked(helper::openPreferences);
			break;
		case NEW_FILE:
			AdsEngine.toolbarButtonNewClicked(helper::showNewFileDialog);
			break;
		case UPGRADE:
			helper.showUpgrade();
			break;
		case MORE_GAMES:
			helper.openMoreGames();
			break;
		case MULTI_SEL:
			// The multi-select entries only toggle or change the selection on the list; the helper
			// is not involved.
			fileList.setMultiSelMode(true);
			break;
		case CANCEL_MULTI_SEL:
			fileList.setMultiSelMode(false);
			break;
		case SELECT_ALL:
			fileList.selectAll();
			break;
		case UNSELECT_ALL:
			fileList.unSelectAll();
			break;
		case COPY_FILES:
			// Copy and move share one method; the flag chooses the FileAction of the paste bar.
			helper.pasteSelected(false);
			break;
		case MOVE_FILES:
			helper.pasteSelected(true);
			break;
		case DELETE_FILES:
			helper.deleteSelected();
			break;
		case COMPRESS_FILES:
			helper.compressSelected();
			break;
		case SHARE_FILES:
			helper.shareSelected();
			// The switch has no default, so an item without a case does nothing.
			break;
		}
	}
}
