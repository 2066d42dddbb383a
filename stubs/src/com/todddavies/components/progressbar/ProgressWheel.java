// Stand-in for Todd Davies' com.todddavies.components.progressbar.ProgressWheel (not served by any
// registry): a ring whose arc shows the progress in degrees (0-360) with a text in the middle.
// incrementProgress adds one degree and wraps to 0 after 360. It reads no custom XML attributes.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a light grey rim and a dark arc with fixed 20-pixel strokes and black 20sp text. It has no
 * spinning mode and no setters for colours, widths or text size, all of which the library offers.
 */
public class ProgressWheel extends View {

    private static final int BAR_WIDTH = 20;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    private int mProgress;
    private String mText = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(BAR_WIDTH);
        mRimPaint.setColor(0xAADDDDDD);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(BAR_WIDTH);
        mBarPaint.setColor(0xAA000000);
        mTextPaint.setColor(0xFF000000);
        mTextPaint.setTextSize(20 * context.getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        postInvalidate();
    }

    public void incrementProgress() {
        mProgress++;
        if (mProgress > 360) {
            mProgress = 0;
        }
        postInvalidate();
    }

    public void setText(String text) {
        mText = text;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - BAR_WIDTH;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mBounds.set(left, top, left + size, top + size);
        canvas.drawArc(mBounds, 360, 360, false, mRimPaint);
        canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
        float baseline = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, mBounds.centerX(), baseline, mTextPaint);
    }
}
