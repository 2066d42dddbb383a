// Stand-in for android-wheel's kankan.wheel.widget.OnWheelScrollListener (not served by any
// registry).
package kankan.wheel.widget;

public interface OnWheelScrollListener {

    /** Called when a drag on the wheel starts moving items. */
    void onScrollingStarted(WheelView wheel);

    /** Called when that drag ends. */
    void onScrollingFinished(WheelView wheel);
}
