package uk.co.beldanor.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * View, validation and formatting helpers. The view helpers look the view up under the given root
 * by id.
 */
public class UiUtils {

    /**
     * Thrown by the getValid* methods when a field is invalid and they are not silent.
     */
    public static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }

    /**
     * Returns a tinted copy; the shared drawable of the resource is left untouched.
     */
    public static Drawable getTintedDrawable(Context context, Resources res, int drawableRes, int colorRes) {
        Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(res, drawableRes, context.getTheme()).mutate());
        DrawableCompat.setTint(drawable, ResourcesCompat.getColor(res, colorRes, context.getTheme()));
        return drawable;
    }

    public static void setText(View root, int viewId, String text) {
        ((TextView) root.findViewById(viewId)).setText(text);
    }

    public static void setText(View root, int viewId, int stringRes) {
        ((TextView) root.findViewById(viewId)).setText(stringRes);
    }

    public static void setTextColor(View root, int viewId, int color) {
        ((TextView) root.findViewById(viewId)).setTextColor(color);
    }

    public static void setViewEnabled(View root, int viewId, boolean enabled) {
        root.findViewById(viewId).setEnabled(enabled);
    }

    public static String getText(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /**
     * Any non-blank text is valid.
     */
    public static String getValidValue(View root, int viewId, String errorMessage, boolean silent)
            throws ValidationException {
        EditText editText = (EditText) root.findViewById(viewId);
        String value = editText.getText().toString().trim();
        return value.isEmpty() ? invalid(editText, errorMessage, silent) : value;
    }

    /**
     * Valid: 7 to 15 digits, optionally after a "+", with spaces or dashes allowed between them.
     */
    public static String getValidMobileNumber(View root, int viewId, String errorMessage, boolean silent)
            throws ValidationException {
        EditText editText = (EditText) root.findViewById(viewId);
        String value = editText.getText().toString().trim();
        return value.replaceAll("[\\s-]", "").matches("\\+?\\d{7,15}") ? value : invalid(editText, errorMessage, silent);
    }

    public static String getValidName(View root, int viewId, String errorMessage, boolean silent)
            throws ValidationException {
        return getValidValue(root, viewId, errorMessage, silent);
    }

    /**
     * An empty field gives "" when canBeEmpty is true or the field is not shown; otherwise the
     * text must be an e-mail address.
     */
    public static String getValidEmail(View root, int viewId, String errorMessage, boolean canBeEmpty, boolean silent)
            throws ValidationException {
        EditText editText = (EditText) root.findViewById(viewId);
        String value = editText.getText().toString().trim();
        if (value.isEmpty() && (canBeEmpty || editText.getVisibility() != View.VISIBLE)) {
            return value;
        }
        return Patterns.EMAIL_ADDRESS.matcher(value).matches() ? value : invalid(editText, errorMessage, silent);
    }

    /**
     * Silent checks return "-1"; the others show the error on the field and throw.
     */
    private static String invalid(EditText editText, String errorMessage, boolean silent) throws ValidationException {
        if (silent) {
            return "-1";
        }
        editText.setError(errorMessage);
        throw new ValidationException(errorMessage);
    }

    /**
     * The booking time as the server takes it, e.g. "25/12/2024 14:35".
     */
    public static String convertTimeToString(Calendar calendar) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK).format(calendar.getTime());
    }

    /**
     * Date and time in the device's short formats, following its 12/24-hour setting.
     */
    public static String convertDate(long millis, Context context) {
        Date date = new Date(millis);
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Two decimals with a dot, without currency symbol: 12.5 gives "12.50".
     */
    public static String formatAmount(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    public static int dipToPixels(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the activity was started again from the recent-apps list.
     */
    public static boolean isIntentFromHistory(Intent intent) {
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * E.g. "Wednesday, 25 December 2024 14:35".
     */
    public static String getDateWithDayOfWeek(Date date) {
        return new SimpleDateFormat("EEEE, d MMMM yyyy HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * Only the time for a message received today, otherwise the date and time.
     */
    public static String formatMessageTime(long millis) {
        String pattern = android.text.format.DateUtils.isToday(millis) ? "HH:mm" : "dd/MM/yyyy HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * E.g. "Wed 25 Dec, 14:35".
     */
    public static String formatBookingTime(long millis) {
        return new SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * True for a time later than now.
     */
    public static boolean isFutureTime(long millis) {
        return millis > System.currentTimeMillis();
    }

    /**
     * Upper-cases the first letter of every word: "10 high st, leeds" gives "10 High St, Leeds".
     */
    public static String capitalize(String text) {
        return Analytics.uppercaseFirstLetters(text);
    }
}
