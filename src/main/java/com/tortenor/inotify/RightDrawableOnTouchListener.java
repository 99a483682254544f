/*
 * Watches touches on a TextView and reacts to ACTION_DOWN events that land within a margin of its
 * right compound drawable. Matching events are handed to the abstract onDrawableTouch, and that
 * method's return value becomes the listener's result. Any other event returns false. The drawable
 * is captured once, in the constructor.
 */
package com.tortenor.inotify;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {

    Drawable drawable;
    /**
     * Pixel slack added on every side of the hit area.
     */
    private int fuzz = 10;

    public RightDrawableOnTouchListener(TextView keywordEditText) {
        super();

        final Drawable[] drawables = keywordEditText.getCompoundDrawables();
        // getCompoundDrawables orders drawables as left, top, right, bottom, so index 2 is the
        // right drawable. If it is null, no touch ever matches.
        if (drawables != null && drawables.length == 4)
            this.drawable = drawables[2];

    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final Rect bounds = drawable.getBounds();
            // For example, with a view 300 wide and a drawable 40 wide, x must be at least 300 -
            // 40 - 10 = 250. Vertically, the padded content height is widened by 10 at the top and
            // bottom.
            if (x >= (view.getRight() - view.getLeft() - bounds.width() - fuzz)
                    && x <= (view.getRight() - view.getPaddingRight() + fuzz)
                    && y >= (view.getPaddingTop() - fuzz)
                    && y <= (view.getHeight() - view.getPaddingBottom() + fuzz)) {
                return onDrawableTouch(event);
            }
        }
        return false;
    }

    abstract boolean onDrawableTouch(final MotionEvent event);
}
