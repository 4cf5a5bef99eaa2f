/*
 * Package-private enum naming the two events a folder-content listing can report.
 */
package com.mg.p2pmaster;

enum eFolderContentEvent {
	eFolderContentEvent_EmptyContent,
	eFolderContentEvent_NewItemReady,
}
