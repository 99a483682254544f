/*
 * Stand-in for the JazzyViewPager library (com.jfeinstein.jazzyviewpager), which is not served:
 * the frame that can wrap a page of the pager. This one is a plain FrameLayout; the pager here
 * doesn't wrap its pages.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OutlineContainer extends FrameLayout {

	public OutlineContainer(Context context) {
		super(context);
	}

	public OutlineContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
