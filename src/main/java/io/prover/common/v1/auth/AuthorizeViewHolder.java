/*
 * Binds a login and password form inside the given view group and reports to a listener. Each text
 * change in either field pushes fill state through onFieldsFillChanged, while the primary button
 * or the keyboard Done action validates both fields, shows errors on the layouts and calls
 * doAuthorize only when both pass. Only the login text is carried through instance-state save and
 * restore.
 */
package io.prover.common.v1.auth;

import android.os.Bundle;
import android.text.Editable;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;

import io.prover.common.util.TextInputLayoutErrorWatcher;
import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.R;

public class AuthorizeViewHolder {
    private static final String ARG_LOGIN = "l";
    private static final String ARG_PASSWORD = "p";
    private final ViewGroup root;
    private final int minPasswordLength;
    private final AuthorizeListener listener;
    private final TextInputLayout loginLayout;
    private final TextInputLayout passwordLayout;

    AuthorizeViewHolder(ViewGroup root, int minPasswordLength, AuthorizeListener listener) {
        this.root = root;
        this.minPasswordLength = minPasswordLength;
        this.listener = listener;

        passwordLayout = root.findViewById(R.id.passwordInputLayout);
        loginLayout = root.findViewById(R.id.loginInputLayout);

        final Button button = root.findViewById(R.id.primaryButton);
        // Clicks pass through ThrottleClick before reaching onClick.
        button.setOnClickListener(new ThrottleClick(this::onClick));

        // One watcher serves both layouts; hasPassword needs at least minPasswordLength
        // characters, so with a minimum of 6 a five-character password reports false.
        new TextInputLayoutErrorWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                boolean hasLogin = loginLayout.getEditText().getText().length() > 0;
                boolean hasPassword = passwordLayout.getEditText().getText().length() >= minPasswordLength;

                listener.onFieldsFillChanged(hasLogin, hasPassword);
            }
        }.addTextInputLayout(loginLayout).addTextInputLayout(passwordLayout);

        // Labels the keyboard action with the button's own text so Done acts as a button press.
        passwordLayout.getEditText().setImeActionLabel(button.getText(), EditorInfo.IME_ACTION_DONE);
        passwordLayout.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            // Other IME actions return false, leaving them to the default keyboard handling.
            if (actionId != EditorInfo.IME_ACTION_DONE)
                return false;

            onClick(button);

            return true;
        });
    }

    private static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void onClick(View v) {
        // Both getters run before the null check, so errors appear on both fields at once rather
        // than one at a time.
        CharSequence login = getLogin();
        CharSequence password = getPassword();
        if (login == null || password == null)
            return;

        listener.doAuthorize(login, password);

    }

    private CharSequence getLogin() {
        CharSequence login = loginLayout.getEditText().getText();
        // Empty and non-email logins get different messages; a valid login clears any earlier
        // error.
        if (login.length() == 0) {
            loginLayout.setError(root.getResources().getString(R.string.inputLogin));
            return null;
        }

        if (!isValidEmail(login)) {
            loginLayout.setError(root.getResources().getString(R.string.badLogin));
            return null;
        }

        loginLayout.setError(null);
        return login;
    }

    private CharSequence getPassword() {
        CharSequence password = passwordLayout.getEditText().getText();
        // Any non-empty password passes here and clears an earlier error.
        if (password.length() == 0) {
            passwordLayout.setError(root.getResources().getString(R.string.passwordError));
            return null;
        }

        passwordLayout.setError(null);
        return password;
    }

    /**
     * Only the login is saved, so the password field comes back empty after recreation.
     */
    public void onSaveInstanceState(Bundle inState) {
        inState.putString(ARG_LOGIN, loginLayout.getEditText().getText().toString());
    }

    public void loadInstanceState(Bundle savedInstanceState) {
        // The field is left untouched when the bundle holds no saved login.
        if (savedInstanceState.containsKey(ARG_LOGIN))
            loginLayout.getEditText().setText(savedInstanceState.getString(ARG_LOGIN));
    }

    public void setLogin(String login) {
        loginLayout.getEditText().setText(login);
    }


    /**
     * Implemented by the host; doAuthorize receives only values that passed validation, and
     * onFieldsFillChanged receives fill flags on every text change.
     */
    public interface AuthorizeListener {
        void doAuthorize(CharSequence login, CharSequence password);

        void onFieldsFillChanged(boolean hasLogin, boolean hasPassword);
    }
}
