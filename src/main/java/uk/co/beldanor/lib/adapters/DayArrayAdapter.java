package uk.co.beldanor.lib.adapters;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import uk.co.beldanor.lib.R;

/**
 * Day wheel of the booking screen: item n is the start day plus n days, and item 0 reads "Today".
 */
public class DayArrayAdapter extends AbstractWheelTextAdapter {

    // How many days ahead can be chosen, today included
    private static final int DAYS_COUNT = 14;

    private final Calendar start;

    public DayArrayAdapter(Context context, Calendar start) {
        super(context, R.layout.wheel_text_item, R.id.text);
        this.start = (Calendar) start.clone();
    }

    @Override
    protected CharSequence getItemText(int index) {
        if (index == 0) {
            return context.getString(R.string.day_today);
        }
        Calendar day = (Calendar) start.clone();
        day.add(Calendar.DATE, index);
        return new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(day.getTime());
    }

    @Override
    public int getItemsCount() {
        return DAYS_COUNT;
    }
}
