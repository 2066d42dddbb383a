package uk.co.beldanor.lib.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The zone info reply for a pickup: success, zone, wait time in minutes (-1 when unknown) and the
 * fully booked intervals.
 */
public class ZoneInfo {

    private boolean mSuccess;
    private String mZone;
    private int mWaitTime = -1;
    /**
     * Each entry is {from, to} in epoch milliseconds; from is inside the interval, to is not.
     */
    private final List<long[]> mFBIntervals = new ArrayList<>();

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    /**
     * "-1" means the pickup is outside the served area.
     */
    public String getZone() {
        return mZone;
    }

    public void setZone(String zone) {
        mZone = zone;
    }

    public int getWaitTime() {
        return mWaitTime;
    }

    public void setWaitTime(int waitTime) {
        mWaitTime = waitTime;
    }

    /**
     * Parses comma separated "from-to" intervals in epoch milliseconds, e.g.
     * "1765000000000-1765003600000,1765010000000-1765012000000". "" means none.
     */
    public void setFBIntervals(String fullyBookedTimes) {
        mFBIntervals.clear();
        for (String interval : fullyBookedTimes.split(",")) {
            String[] ends = interval.trim().split("-");
            if (ends.length == 2) {
                mFBIntervals.add(new long[]{Long.parseLong(ends[0].trim()), Long.parseLong(ends[1].trim())});
            }
        }
    }

    public boolean isInFullyBookedZone(long timeMillis) {
        return getNearestFBBTimeInterval(timeMillis) > 0;
    }

    /**
     * The first time from timeMillis on that is not fully booked: timeMillis itself, or the end of
     * the fully booked interval(s) it falls in, following intervals that join or overlap.
     */
    public long getNearestAvailableBookTime(long timeMillis) {
        long time = timeMillis;
        boolean moved = true;
        while (moved) {
            moved = false;
            for (long[] interval : mFBIntervals) {
                if (interval[0] <= time && time < interval[1]) {
                    time = interval[1];
                    moved = true;
                }
            }
        }
        return time;
    }

    /**
     * Milliseconds from timeMillis until the nearest bookable time; 0 when it is bookable.
     */
    public long getNearestFBBTimeInterval(long timeMillis) {
        return getNearestAvailableBookTime(timeMillis) - timeMillis;
    }
}
