package com.tortenor.inotify.common;

import java.util.Comparator;

public abstract class UpdatableItem<T> implements Comparable<T>{

	public UpdatableItem() {
		super();
	}

	public abstract void update(T element);
	public abstract Comparator<T> getComparator();
	//Returns the class of the element type T, which is not available at runtime due to type erasure
	public abstract Class<T> getTClass();
}
