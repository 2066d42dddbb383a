package uk.co.beldanor.lib.common.base;

import android.support.annotation.Nullable;

/**
 * String helpers used by the precondition checks.
 */
public final class Strings {
    private Strings() {
        throw new AssertionError("Instantiating utility class.");
    }

    /**
     * True for null, empty, or whitespace only.
     */
    public static boolean isBlank(@Nullable CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
