package uk.co.beldanor.lib.view.dateslider;

import java.util.Calendar;

/**
 * Holds the callback a screen implements to hear of a newly chosen date and time.
 */
public class SliderContainer {

    public interface OnTimeChangeListener {
        void onTimeChange(Calendar time);
    }
}
