/*
 * Builds an error overlay as a vertically stacked, centred LinearLayout holding a title, a
 * subtitle and an image, all inflated from one layout resource. Each constructor runs buildLayout,
 * which finds the child views and prepares a shared stream of subtitle clicks. Callers then set
 * text, visibility and drawables through the setters, and subscribe to the stream to react to
 * taps.
 */
package uk.co.beldanor.lib.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;

import rx.Observable;

import uk.co.beldanor.lib.R;

public class OverlayErrorLayout extends LinearLayout {

    //---- Instance members
    private TextView mTvErrorTitle;
    private TextView mTvErrorSubtitle;
    private ImageView mIvError;
    private Observable<Void> mSubtitleClicksObservable;

    //---- Constructors
    public OverlayErrorLayout(Context context) {
        super(context);
        buildLayout();
    }

    public OverlayErrorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public OverlayErrorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildLayout();
    }

    //---- Private Methods
    private void buildLayout() {
        // Attaching to this view makes the inflated children its direct children, so the
        // orientation and gravity set below apply to them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_overlay_error, this, true);
        // In the editor preview, the child lookups and click stream are skipped, so these fields
        // stay unset there.
        if (!isInEditMode()) {
            mTvErrorTitle = (TextView) findViewById(R.id.tvErrorTitle);
            mTvErrorSubtitle = (TextView) findViewById(R.id.tvErrorSubtitle);
            mIvError = (ImageView) findViewById(R.id.ivError);
            // RxView.clicks holds a single click listener; share() lets several subscribers use
            // that one listener instead of replacing each other.
            mSubtitleClicksObservable = RxView.clicks(mTvErrorSubtitle).share();
        }
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    //---- Public Methods

    public void setTitleMessage(@StringRes int message) {
        mTvErrorTitle.setText(message);
    }

    public void setTitleMessage(String message) {
        mTvErrorTitle.setText(message);
    }

    public void setTitleVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden title frees its space and the remaining views
        // re-centre.
        mTvErrorTitle.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSubtitleVisible(boolean visible) {
        mTvErrorSubtitle.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setErrorImage(@DrawableRes int drawable) {
        mIvError.setImageDrawable(ContextCompat.getDrawable(getContext(), drawable));
    }

    public Observable<Void> getSubtitleClicksObservable() {
        // Every caller gets the same shared stream built during construction.
        return mSubtitleClicksObservable;
    }

    public void setBackGroundDrawable(@DrawableRes int drawable) {
        setBackground(ContextCompat.getDrawable(getContext(), drawable));
    }
}
