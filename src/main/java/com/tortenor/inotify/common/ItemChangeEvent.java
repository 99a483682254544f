/*
 * A change event for a news item, tagged ITEM_CHANGE_EVENT, that carries an ItemEventType and
 * optionally the affected RssItemBean.
 */
package com.tortenor.inotify.common;

import com.tortenor.inotify.bean.RssItemBean;

public class ItemChangeEvent extends ChangeEvent {

	private static final long serialVersionUID = 1L;

	protected ItemChangeEvent(Object source, ItemEventType type) {
		super(source, ChangeEventType.ITEM_CHANGE_EVENT, type);
	}

	public ItemChangeEvent(Object source, ItemEventType type, RssItemBean rssItemBean) {
		super(source, ChangeEventType.ITEM_CHANGE_EVENT, type, rssItemBean);
	}

	public RssItemBean getRssItemBean() {
		// The protected constructor supplies no bean, so this getter returns null whenever data
		// has fewer than two entries.
		return getData().length > 1 ? (RssItemBean) getData()[1] : null;
	}

	public ItemEventType getItemEventType() {
		return getData().length > 0 ? (ItemEventType) getData()[0] : null;
	}
}
