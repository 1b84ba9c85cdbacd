/*
 * Checks a Material text field as the user types and on demand, and shows an error on its
 * enclosing layout when the check fails. The constructor picks one of three validators from an
 * integer type code, and afterTextChanged and validate both run that validator on the stored
 * layout and field. A failing check sets the error text, focuses the field and keeps the keyboard
 * visible, while a passing one turns the error off.
 */
package org.calbenex.nowhere.browserforchildren.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.net.MalformedURLException;
import java.net.URL;

import org.calbenex.nowhere.browserforchildren.R;

public class ValidationTextViewWatcher implements TextWatcher {

    public static final int VALIDATOR_NOT_EMPTY = 871;
    public static final int VALIDATOR_IS_URL = 123;

    private InputValidator validator;
    private TextInputLayout layout;
    private TextInputEditText editText;
    private Activity activity;

    /**
     * Any other code, such as 0, selects validateNothing, which always passes. The validator
     * fields are already set here because instance field initializers run before the constructor
     * body.
     */
    public ValidationTextViewWatcher(Activity activity, int type,
                                     TextInputLayout layout, TextInputEditText editText) {
        switch (type) {
            case VALIDATOR_IS_URL:
                validator = validateIsUrl;
                break;
            case VALIDATOR_NOT_EMPTY:
                validator = validateNotEmpty;
                break;
            default:
                validator = validateNothing;
        }

        this.layout = layout;
        this.editText = editText;
        this.activity = activity;
    }

    InputValidator validateNothing = new InputValidator() {
        @Override
        public boolean validate(TextInputLayout layout, TextInputEditText editText) {
            return true;
        }
    };

    InputValidator validateNotEmpty = new InputValidator() {
        @Override
        public boolean validate(TextInputLayout layout, TextInputEditText editText) {
            // Trimming makes whitespace-only input count as empty, so "  " fails with the
            // required-field message.
            if (editText.getText().toString().trim().isEmpty()) {
                layout.setError(activity.getString(R.string.error_required_field));
                requestFocus(editText);
                return false;
            } else {
                layout.setErrorEnabled(false);
            }

            return true;
        }
    };

    InputValidator validateIsUrl = new InputValidator() {
        @Override
        public boolean validate(TextInputLayout layout, TextInputEditText editText) {
            String input = editText.getText().toString();

            // There is no trim here, so "  " skips this branch and IsValidUrl rejects it with the
            // invalid-URL message instead.
            if (input.equals("")) {
                layout.setError(activity.getString(R.string.error_required_field));
                requestFocus(editText);
                return false;
            } else if (!IsValidUrl(input)) {
                layout.setError(activity.getString(R.string.error_invalid_url));
                requestFocus(editText);
                return false;
            } else {
                layout.setErrorEnabled(false);
            }

            return true;
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on each edit and ignores the result, because only the error display matters here.
        validator.validate(layout, editText);
    }

    /**
     * Lets a caller, such as a submit action, get the pass or fail result and trigger the same
     * error display.
     */
    public boolean validate() {
        return validator.validate(layout, editText);
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the field actually took focus.
        if (view.requestFocus()) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public static boolean IsValidUrl(String url) {
        try {
            new URL(url);

            return URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
        } catch (MalformedURLException ignored) {
            return false;
        }
    }

    public abstract static class InputValidator {
        public abstract boolean validate(TextInputLayout layout, TextInputEditText editText);
    }
}
