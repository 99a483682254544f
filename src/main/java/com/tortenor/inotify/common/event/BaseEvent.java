/*
 * An EventObject that carries any number of payload values in an array, which subclasses set and
 * read by position.
 */
package com.tortenor.inotify.common.event;

import java.util.EventObject;

public class BaseEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private Object[] data;

	/**
	 * This constructor leaves data null, unlike the varargs one, which gives an empty array when
	 * no values are passed.
	 */
	protected BaseEvent(Object source) {
		super(source);
	}

	protected BaseEvent(Object source, Object... data) {
		super(source);
		this.data = data;
	}

	public Object[] getData() {
		return data;
	}

	protected void setData(Object... data) {
		this.data = data;
	}
}
