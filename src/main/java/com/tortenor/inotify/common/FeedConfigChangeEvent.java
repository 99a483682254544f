/*
 * A change event for a feed source, tagged FEED_CONFIG_CHANGE_EVENT, that carries a
 * SourceEventType and optionally the affected FeedConfigBean as its data.
 */
package com.tortenor.inotify.common;

import com.tortenor.inotify.bean.FeedConfigBean;

public class FeedConfigChangeEvent extends ChangeEvent {

	private static final long serialVersionUID = 1L;

	protected FeedConfigChangeEvent(Object source, SourceEventType type) {
		super(source, ChangeEventType.FEED_CONFIG_CHANGE_EVENT, type);
	}

	public FeedConfigChangeEvent(Object source, SourceEventType type, FeedConfigBean feedConfigBean) {
		super(source, ChangeEventType.FEED_CONFIG_CHANGE_EVENT, type, feedConfigBean);
	}

	public FeedConfigBean getFeedConfigBean() {
		// Reads the bean from slot 1 and the type from slot 0 of the data array; each getter
		// returns null when the array is too short.
		return getData().length > 1 ? (FeedConfigBean) getData()[1] : null;
	}

	public SourceEventType getSourceEventType() {
		return getData().length > 0 ? (SourceEventType) getData()[0] : null;
	}
}
