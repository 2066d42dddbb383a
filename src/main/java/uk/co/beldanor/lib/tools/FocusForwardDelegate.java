package uk.co.beldanor.lib.tools;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Moves focus to the next field once the watched field goes from empty to holding text. A null
 * next field (the last one) leaves focus where it is.
 */
public class FocusForwardDelegate implements TextWatcher {

    private final View mNext;
    private boolean mWasEmpty;

    public FocusForwardDelegate(View next) {
        mNext = next;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        mWasEmpty = s.length() == 0;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mWasEmpty && s.length() > 0 && mNext != null) {
            mNext.requestFocus();
        }
    }
}
