package uk.co.beldanor.lib.utils;

/**
 * Time units with conversion between them, as used by Settings.
 */
public enum TimeUnit {
    MILLISECONDS(1L),
    MINUTES(60L * 1000L);

    private final long mMillis;

    TimeUnit(long millis) {
        mMillis = millis;
    }

    /**
     * Converts the duration given in sourceUnit into this unit, truncating:
     * MILLISECONDS.convert(1, MINUTES) is 60000.
     */
    public long convert(long sourceDuration, TimeUnit sourceUnit) {
        return sourceDuration * sourceUnit.mMillis / mMillis;
    }
}
