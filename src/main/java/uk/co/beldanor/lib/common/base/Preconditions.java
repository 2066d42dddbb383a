package uk.co.beldanor.lib.common.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * This class provide test for casual pre-condition checks.
 */
public final class Preconditions {
    /**
     * Throwing here also stops instantiation through reflection, not only through normal
     * construction.
     */
    private Preconditions() {
        throw new AssertionError("Instantiating utility class.");
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference      an object reference
     * @param referenceName  reference name
     * @param <T>            reference type
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(final @Nullable T reference, final @NonNull String referenceName) {
        if (reference == null) {
            final NullPointerException exception = new NullPointerException(referenceName + "must be not null.");
            final StackTraceElement[] sourceStack = exception.getStackTrace();
            // Drops frame 0, which is this method, so the trace starts at the caller. For example,
            // 5 frames become 4, with the caller's line on top.
            final StackTraceElement[] updatedStack = new StackTraceElement[sourceStack.length - 1];
            System.arraycopy(sourceStack, 1, updatedStack, 0, updatedStack.length);
            exception.setStackTrace(updatedStack);
            throw exception;
        } else {
            // The same reference is returned so a caller can check and assign in one expression.
            return reference;
        }
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     */
    public static void checkArgument(final boolean expression) {
        if (!expression) {
            final IllegalArgumentException exception = new IllegalArgumentException();
            final StackTraceElement[] sourceStack = exception.getStackTrace();
            // Same frame trimming as in checkNotNull, so the trace points at the caller.
            final StackTraceElement[] updatedStack = new StackTraceElement[sourceStack.length - 1];
            System.arraycopy(sourceStack, 1, updatedStack, 0, updatedStack.length);
            exception.setStackTrace(updatedStack);
            throw exception;
        }
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression   a boolean expression
     * @param errorMessage the exception message to use if the check fails
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(final boolean expression, final @Nullable Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            final IllegalArgumentException exception = new IllegalArgumentException(String.valueOf(errorMessage));
            final StackTraceElement[] sourceStack = exception.getStackTrace();
            // Same frame trimming as in checkNotNull.
            final StackTraceElement[] updatedStack = new StackTraceElement[sourceStack.length - 1];
            System.arraycopy(sourceStack, 1, updatedStack, 0, updatedStack.length);
            exception.setStackTrace(updatedStack);
            throw exception;
        }
    }

    /**
     * ^(?!\s*$).+
     * include : "test", "  test", "\r\n test", "test  "
     * exclude : "", " ", "   "
     *
     * @param reference      an object reference
     * @param referenceName  reference name
     * @param <T>            reference type
     * @return The reference presented.
     * @throws IllegalArgumentException if {@code reference} is blank.
     */
    public static <T extends CharSequence> T nonBlank(final @Nullable T reference, final @NonNull String referenceName) {
        if (Strings.isBlank(reference)) {
            final IllegalArgumentException exception = new IllegalArgumentException(referenceName + " must not be blank.");
            final StackTraceElement[] sourceStack = exception.getStackTrace();
            // Same frame trimming as in checkNotNull.
            final StackTraceElement[] updatedStack = new StackTraceElement[sourceStack.length - 1];
            System.arraycopy(sourceStack, 1, updatedStack, 0, updatedStack.length);
            exception.setStackTrace(updatedStack);
            throw exception;
        } else {
            return reference;
        }
    }
}
