/*
 * Forwards each scroll-position change of this ScrollView to one optional listener, after the
 * framework has handled it, passing the view itself with the new and old offsets; with no listener
 * set it scrolls as usual.
 */
package com.tortenor.inotify.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling to an {@link OnScrollChangedListener}.
 */
public class ObservableScrollView extends ScrollView {

	private OnScrollChangedListener onScrollChangedListener;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
		this.onScrollChangedListener = onScrollChangedListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged(this, x, y, oldX, oldY);
		}
	}
}
