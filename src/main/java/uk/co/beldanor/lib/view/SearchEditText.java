/*
 * Checks each touch before normal EditText handling. A finger lifted over the right compound
 * drawable goes to the listener and is consumed. Other touches, and all touches while no listener
 * or no right drawable is set, fall through to the usual editing behaviour.
 */
package uk.co.beldanor.lib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An EditText that reports taps on its right compound drawable (the clearing cross).
 */
public class SearchEditText extends AppCompatEditText {

    public interface DrawableClickListener {

        enum DrawablePosition { LEFT, TOP, RIGHT, BOTTOM }

        void onClick(DrawablePosition target);
    }

    private DrawableClickListener mClickListener;

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditText(Context context) {
        super(context);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right drawable, in left, top, right, bottom
        // order.
        Drawable right = getCompoundDrawables()[2];
        // Only x is checked: width 300, right padding 10 and drawable width 24 make touches at x
        // of 266 or more count.
        if (mClickListener != null && right != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            mClickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
