// Stand-in for woxingxiao's com.xw.repo.BubbleSeekBar (3.4 API; not served by any registry): a
// small horizontal seek bar holding a progress between min and max, split into sections. Dragging
// the thumb sets the progress (snapped to a section mark with seekBySection) and fires
// onProgressChanged; lifting the finger fires getProgressOnActionUp and getProgressOnFinally.
// It reads no custom XML attributes.
package com.xw.repo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws only a grey track, the blue part up to the thumb, a small thumb dot and, optionally, the
 * section values. It never draws the floating bubble with the current value that the library shows
 * while the thumb is dragged.
 */
public class BubbleSeekBar extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress, float progressFloat);

        void getProgressOnActionUp(int progress, float progressFloat);

        void getProgressOnFinally(int progress, float progressFloat);
    }

    private static final int THUMB_RADIUS = 24;

    private float mMin = 0;
    private float mMax = 100;
    private float mProgress = 0;
    private int mSectionCount = 10;
    private boolean mSeekBySection;
    private boolean mShowSectionText;
    private OnProgressChangedListener mProgressListener;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSecondTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setColor(0xFFBDBDBD);
        mTrackPaint.setStrokeWidth(4);
        mSecondTrackPaint.setColor(0xFF3F51B5);
        mSecondTrackPaint.setStrokeWidth(8);
        mTextPaint.setColor(0xFF212121);
        mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public BubbleConfigBuilder getConfigBuilder() {
        BubbleConfigBuilder builder = new BubbleConfigBuilder(this);
        builder.min = mMin;
        builder.max = mMax;
        builder.progress = mProgress;
        builder.sectionCount = mSectionCount;
        builder.seekBySection = mSeekBySection;
        builder.showSectionText = mShowSectionText;
        return builder;
    }

    void config(BubbleConfigBuilder builder) {
        mMin = builder.min;
        mMax = builder.max;
        mSectionCount = Math.max(1, builder.sectionCount);
        mSeekBySection = builder.seekBySection;
        mShowSectionText = builder.showSectionText;
        mProgress = Math.max(mMin, Math.min(mMax, builder.progress));
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mProgressListener = listener;
    }

    public int getProgress() {
        return Math.round(mProgress);
    }

    public float getProgressFloat() {
        return mProgress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            // A touch anywhere on the bar jumps the thumb to the finger. Unless touchToSeek is
            // set, the library starts a drag only when the thumb itself is pressed.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float progress = progressAt(event.getX());
                if (progress != mProgress) {
                    mProgress = progress;
                    if (mProgressListener != null) {
                        mProgressListener.onProgressChanged(getProgress(), getProgressFloat());
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mProgressListener != null) {
                    mProgressListener.getProgressOnActionUp(getProgress(), getProgressFloat());
                    // Both callbacks fire at once with the same value. The library calls
                    // getProgressOnFinally only after its thumb has finished settling onto a
                    // section mark.
                    mProgressListener.getProgressOnFinally(getProgress(), getProgressFloat());
                }
                break;
        }
        return true;
    }

    private float left() {
        return getPaddingLeft() + THUMB_RADIUS;
    }

    private float right() {
        return getWidth() - getPaddingRight() - THUMB_RADIUS;
    }

    private float progressAt(float x) {
        float fraction = right() > left() ? Math.max(0, Math.min(1, (x - left()) / (right() - left()))) : 0;
        if (mSeekBySection) {
            fraction = Math.round(fraction * mSectionCount) / (float) mSectionCount;
        }
        return mMin + fraction * (mMax - mMin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 2 * THUMB_RADIUS + getPaddingTop() + getPaddingBottom()
                + (int) (2 * mTextPaint.getTextSize());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + THUMB_RADIUS;
        float range = mMax > mMin ? mMax - mMin : 1;
        float thumbX = left() + (mProgress - mMin) / range * (right() - left());
        canvas.drawLine(left(), y, right(), y, mTrackPaint);
        canvas.drawLine(left(), y, thumbX, y, mSecondTrackPaint);
        if (mShowSectionText) {
            for (int i = 0; i <= mSectionCount; i++) {
                float x = left() + i * (right() - left()) / mSectionCount;
                String text = String.valueOf(Math.round(mMin + i * (mMax - mMin) / mSectionCount));
                canvas.drawText(text, x, y + THUMB_RADIUS + mTextPaint.getTextSize(), mTextPaint);
            }
        }
        canvas.drawCircle(thumbX, y, THUMB_RADIUS / 2f, mSecondTrackPaint);
    }
}
