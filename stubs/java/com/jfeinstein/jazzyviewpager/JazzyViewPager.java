/*
 * Stand-in for the JazzyViewPager library (com.jfeinstein.jazzyviewpager), which is not served:
 * a ViewPager that animates its pages while paging. The adapter records each page's object by
 * position so the pager can find the page views; the Tablet effect turns the two pages in view
 * around their vertical axis, and they are set straight again when paging stops.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard, Tablet
	}

	private static final float TABLET_MAX_ANGLE = 30f;

	private TransitionEffect effect = TransitionEffect.Standard;
	private final Map<Integer, Object> objects = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		this.effect = effect == null ? TransitionEffect.Standard : effect;
		resetPages();
	}

	/** Records the object (page) the adapter made for a position. */
	public void setObjectForPosition(Object object, int position) {
		objects.put(position, object);
	}

	/** Returns the view of the object recorded for a position, or null when there is none. */
	public View findViewFromObject(int position) {
		Object object = objects.get(position);
		if (object instanceof View) {
			return (View) object;
		}
		if (object != null && getAdapter() != null) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (getAdapter().isViewFromObject(child, object)) {
					return child;
				}
			}
		}
		return null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		if (effect == TransitionEffect.Tablet) {
			if (offset < 0.0001f) {
				resetPages();
			} else {
				rotate(findViewFromObject(position), TABLET_MAX_ANGLE * offset);
				rotate(findViewFromObject(position + 1), -TABLET_MAX_ANGLE * (1 - offset));
			}
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}

	private static void rotate(View view, float angle) {
		if (view != null) {
			view.setPivotX(view.getWidth() * 0.5f);
			view.setPivotY(view.getHeight() * 0.5f);
			view.setRotationY(angle);
		}
	}

	private void resetPages() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setRotationY(0);
		}
	}
}
