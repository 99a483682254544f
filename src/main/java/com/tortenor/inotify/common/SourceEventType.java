/*
 * The feed-source actions that a FeedConfigChangeEvent reports.
 */
package com.tortenor.inotify.common;

import com.tortenor.inotify.common.event.EventType;

public enum SourceEventType implements EventType {
	SOURCE_ADDED,
	SOURCE_UPDATED,
	SOURCE_DELETED,
	SOURCE_CATEGORY_UPDATED
}
