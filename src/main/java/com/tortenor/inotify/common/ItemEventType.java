/*
 * The item and notification actions that an ItemChangeEvent reports to its observers.
 */
package com.tortenor.inotify.common;

import com.tortenor.inotify.common.event.EventType;

public enum ItemEventType implements EventType {
	ITEM_ADDED,
	ITEM_UPDATED,
	ITEM_DELETED,
	NOTIFICATION_ADDED,
	ALL_NOTIFICATIONS_DISMISSED,
	NOTIFICATIONS_DISMISSED
}
