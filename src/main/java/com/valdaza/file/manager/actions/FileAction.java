/*
 * Plain constants with no fields; ordinal() and values() follow the declaration order.
 */
package com.valdaza.file.manager.actions;

/**
 * The actions of the long-press menu and of the paste bar. Copy, Move, Extract, Create_Shortcut
 * and the two multiple actions wait on the paste bar's positive button for a destination; the
 * others run at once.
 */
public enum FileAction {
	Open_With, Open_Dir, Copy, Delete, Move, Rename, Bookmark, Send, Extract, Archive, Properties,
	Set_Permissions, Set_Ownership, Create_Shortcut, Copy_Multiple, Move_Multiple
}
