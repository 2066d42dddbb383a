/*
 * Checks UiUtils' getValid* helpers on one EditText, found by id inside a LinearLayout, under
 * Robolectric. A valid entry comes back trimmed. An invalid one gives "-1" and leaves the field's
 * error unset when the silent flag is true. Otherwise it sets the given message as the field's
 * error and throws UiUtils.ValidationException. For email, an empty entry also passes when empty
 * is allowed or the field is hidden.
 */
package uk.co.beldanor.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.beldanor.lib.R;

/** The getValid* contract that RegistrationActivity and MyDetailsActivity rely on. */
@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    @Test
    public void invalidFieldIsMinusOneWhenSilentElseShowsItsErrorAndThrows() throws Exception {
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setId(R.id.etxt_number);
        root.addView(field);

        // Only the surrounding spaces are trimmed; the plus sign, inner space and hyphen stay in
        // the result.
        field.setText(" +44 7700-900123 ");
        assertEquals("+44 7700-900123", UiUtils.getValidMobileNumber(root, R.id.etxt_number, "Bad number", false));
        field.setText("0770 12");
        assertEquals("-1", UiUtils.getValidMobileNumber(root, R.id.etxt_number, "Bad number", true));
        assertNull(field.getError());
        try {
            // Without the silent flag the same input sets the message on the field before
            // throwing, so the catch checks the field's error.
            UiUtils.getValidMobileNumber(root, R.id.etxt_number, "Bad number", false);
            fail();
        } catch (UiUtils.ValidationException e) {
            assertEquals("Bad number", String.valueOf(field.getError()));
        }

        // getValidName reads the same field, and whitespace alone counts as no name.
        field.setText("  ");
        assertEquals("-1", UiUtils.getValidName(root, R.id.etxt_number, "No name", true));
        try {
            UiUtils.getValidName(root, R.id.etxt_number, "No name", false);
            fail();
        } catch (UiUtils.ValidationException e) {
            assertEquals("No name", String.valueOf(field.getError()));
        }
    }

    @Test
    public void emptyEmailIsValidOnlyWhenAllowedOrHidden() throws Exception {
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setId(R.id.etxt_email);
        root.addView(field);

        // The fourth argument allows an empty entry and the fifth makes a failure silent, so here
        // the empty field passes and gives "".
        assertEquals("", UiUtils.getValidEmail(root, R.id.etxt_email, "Bad email", true, false));
        assertEquals("-1", UiUtils.getValidEmail(root, R.id.etxt_email, "Bad email", false, true));
        // A hidden field is not checked: with empty not allowed and no silence it still gives ""
        // rather than throwing.
        field.setVisibility(View.GONE);
        assertEquals("", UiUtils.getValidEmail(root, R.id.etxt_email, "Bad email", false, false));
        field.setVisibility(View.VISIBLE);
        field.setText("ann@example");
        // Allowing empty entries does not let a non-empty invalid address through.
        assertEquals("-1", UiUtils.getValidEmail(root, R.id.etxt_email, "Bad email", true, true));
        field.setText("ann@example.com ");
        assertEquals("ann@example.com", UiUtils.getValidEmail(root, R.id.etxt_email, "Bad email", false, false));
    }
}
