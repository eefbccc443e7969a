/*
 * One watcher serves many fields: each added layout's EditText gets this same listener, and
 * afterTextChanged finds the layout whose field changed.
 */
package io.prover.common.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the fields of TextInputLayouts and clears a layout's error once its text changes.
 */
public class TextInputLayoutErrorWatcher implements TextWatcher {
    private final List<TextInputLayout> layouts = new ArrayList<>();

    public TextInputLayoutErrorWatcher addTextInputLayout(TextInputLayout layout) {
        layouts.add(layout);
        // The layout must already contain its EditText, or getEditText returns null here.
        layout.getEditText().addTextChangedListener(this);
        return this;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        for (TextInputLayout layout : layouts) {
            // The Editable passed in is the changed field's own text, so comparing by identity
            // picks out its layout among all the others.
            if (layout.getEditText().getText() == s) {
                layout.setError(null);
            }
        }
    }
}
