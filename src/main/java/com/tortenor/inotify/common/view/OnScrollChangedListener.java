/*
 * A callback that receives the new and old scroll offsets of an ObservableScrollView.
 */
package com.tortenor.inotify.common.view;

public interface OnScrollChangedListener {
	public void onScrollChanged(
			ObservableScrollView view, int x, int y, int oldX, int oldY);
}
