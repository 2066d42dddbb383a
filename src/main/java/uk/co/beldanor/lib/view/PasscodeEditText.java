/*
 * Wraps the keyboard input connection so deletes are checked before they reach the field, with
 * next as the field that gains focus. Hardware and soft-keyboard backspaces both pass through
 * sendKeyEvent, so one check covers them.
 */
package uk.co.beldanor.lib.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * A EditText meant to input passcodes.
 *
 * Moves focus to the next passcode EditText when
 * delete key is pressed on an empty field.
 */

public class PasscodeEditText extends AppCompatEditText {

    /**
     * Set by the caller to link fields. While it is null, backspace never moves focus.
     */
    public PasscodeEditText next;

    public PasscodeEditText(Context context,
                            AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    public PasscodeEditText(Context context,
                            AttributeSet attrs) {

        super(context, attrs);
    }

    public PasscodeEditText(Context context) {

        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        return new PasscodeInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class PasscodeInputConnection extends InputConnectionWrapper {

        public PasscodeInputConnection(InputConnection target, boolean mutable) {

            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {

            // Only ACTION_DOWN counts, so one press moves focus once rather than on both down and
            // up. The event is still passed on afterwards.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL &&
                    next != null && getText().toString().isEmpty()) {

                next.requestFocus();
            }

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {

            // Soft keyboards commonly report a single backspace as deleteSurroundingText(1, 0).
            // Turning it into DEL down and up events routes it through the empty-field check. The
            // up event is sent only if the down event returns true.
            if (before == 1 && after == 0) {

                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(before, after);
        }

    }
}
