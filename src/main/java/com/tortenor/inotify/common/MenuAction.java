/*
 * A fixed set of menu entries, each pairing a display label and an icon resource with a numeric
 * id. The ids run from 1 to 19 in declaration order.
 */
package com.tortenor.inotify.common;

import com.tortenor.inotify.R;

public enum MenuAction {
	/**
	 * A -1 in the middle slot marks an entry that names no drawable, so callers must check it
	 * before using it as a resource.
	 */
	ADD_EDIT_SOURCES("Add/Edit Sources", -1, 1),
	SHOW_HIDE_SOURCES("Show/Hide Sources", -1, 2),
	SETTINGS("Settings", -1, 3),
	ABOUT("About", -1, 4),

	ADD("Add", R.drawable.ic_menu_add, 5),
	HOME("Home", R.drawable.ic_menu_home, 6),
	REFRESH("Refresh", R.drawable.ic_refresh, 7),

	OPEN_ITEM("Open Item", -1, 8),
	SHARE_ITEM("Share Item", -1, 9),
	COPY_TITLE("Copy Title", -1, 10),
	COPY_ARTICLE("Copy Article", -1, 11),
	COPY_LINK("Copy Link", -1, 12),
	OPEN_LINK("Open Link in Browser", -1, 13),
	EDIT_SOURCE("Edit Source", -1, 14),
	DELETE_SOURCE("Delete Source", -1, 15),
	DISMISS_ALL_NOTIFICATIONS("Dismiss all notifications", -1, 16),

	SEARCH("Search", R.drawable.ic_action_search, 17),
	SELECT_SOURCES("Select Sources", -1, 18),

	ARROW("Done", R.drawable.arrow, 19);

	private int id;
	private String name;
	private int icon;

	/**
	 * The arguments run label, icon, id, which is not the order the fields are declared in.
	 */
	private MenuAction(String name, int icon, int id) {
		this.name = name;
		this.icon = icon;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}

	/**
	 * Returning the label means string conversions show it, so REFRESH prints as "Refresh".
	 */
	@Override
	public String toString() {
		return name;
	}

	public int getId() {
		return id;
	}
}
