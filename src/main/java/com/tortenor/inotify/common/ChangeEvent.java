/*
 * Abstract base for the app's change events: it adds a ChangeEventType tag, telling
 * feed-configuration changes from item changes, on top of BaseEvent, and passes any optional data
 * arguments on to BaseEvent.
 */
package com.tortenor.inotify.common;

import com.tortenor.inotify.common.event.BaseEvent;

public abstract class ChangeEvent extends BaseEvent {
	private static final long serialVersionUID = 1L;
	private ChangeEventType eventType;

	public enum ChangeEventType {
		FEED_CONFIG_CHANGE_EVENT, ITEM_CHANGE_EVENT
	}

	protected ChangeEvent(Object source, ChangeEventType eventType) {
		super(source);
		this.eventType = eventType;
	}

	protected ChangeEvent(Object source, ChangeEventType eventType,
			Object... data) {
		super(source, data);
		this.eventType = eventType;
	}

	public ChangeEventType getEventType() {
		return eventType;
	}
}
