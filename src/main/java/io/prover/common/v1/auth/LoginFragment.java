/*
 * Shows one credential form for three page types, Login, Register and AuthForChangePin, and picks
 * the title, button texts and visible links from the page type. The form itself lives in
 * AuthorizeViewHolder, which reports field fill changes and submit requests back here. doAuthorize
 * then calls AuthManager to register or authorize and shows a progress overlay. AuthManager
 * answers through onAuthRequestDone, which moves to the CreatePinCode page, or
 * onAuthRequestFailed, which hides the overlay and shows a Snackbar. Every new AuthPage is built
 * from the current page.
 */
package io.prover.common.v1.auth;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

import io.prover.common.pages.base.PageFragment;
import io.prover.common.transport.exception.ServerException;
import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.R;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.exception.ErrorType;
import io.prover.common.v1.transport.auth.AuthManager;

/**
 * A simple {@link PageFragment} subclass.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends PageFragment<AuthPage> implements AuthManager.LoginListener, AuthorizeViewHolder.AuthorizeListener {

    private ViewGroup root;
    private Button primaryButton;
    private View progressContainer;
    private ErrorHelper errorHelper;
    private AuthorizeViewHolder authorizeViewHolder;

    /**
     * Hold the credentials of the request in flight; doAuthorize sets them and a failure clears
     * them.
     */
    private CharSequence login, password;

    public LoginFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @param page page to show
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(@NonNull AuthPage page) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so a later onCreateView returns the same
        // hierarchy, with its listeners and field contents, instead of inflating again.
        if (root != null) return root;

        root = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
        primaryButton = root.findViewById(R.id.primaryButton);
        Button secondaryButton = root.findViewById(R.id.secondaryButton);
        TextView title = root.findViewById(R.id.title);
        View forgotPassword = root.findViewById(R.id.forgotPassword);
        progressContainer = root.findViewById(R.id.progressContainer);
        View helpLink = root.findViewById(R.id.helpLink);

        helpLink.setOnClickListener(new ThrottleClick(clickedView -> mListener.showPage(new AuthPage(AuthPageType.Help, page))));

        secondaryButton.setOnClickListener(new ThrottleClick(this::onSecondaryButtonClick));

        authorizeViewHolder = new AuthorizeViewHolder(root, 6, this);

        // swallow touch events for the progress overlay
        progressContainer.setOnClickListener(clickedView -> {
        });

        // Page types other than these three keep the layout's default texts and visibility.
        switch (page.type) {
            case Login:
                title.setText(R.string.authorize);
                primaryButton.setText(R.string.log_in);
                secondaryButton.setText(R.string.register);

                forgotPassword.setOnClickListener(new ThrottleClick(this::onForgotPasswordClicked));

                // Login and AuthForChangePin prefill the login field with the login AuthManager
                // has stored.
                authorizeViewHolder.setLogin(AuthManager.getInstance(inflater.getContext()).getStoredLogin());
                break;

            case Register:
                title.setText(R.string.create_account);
                primaryButton.setText(R.string.register);
                secondaryButton.setText(R.string.log_in);
                forgotPassword.setVisibility(View.GONE);
                break;

            case AuthForChangePin:
                title.setText(R.string.authorize);
                primaryButton.setText(R.string.log_in);
                secondaryButton.setVisibility(View.GONE);
                forgotPassword.setVisibility(View.GONE);
                root.findViewById(R.id.bottomSpacer).setVisibility(View.GONE);
                helpLink.setVisibility(View.GONE);
                authorizeViewHolder.setLogin(AuthManager.getInstance(inflater.getContext()).getStoredLogin());
                
                break;
        }

        ImageView logoSubtitle = root.findViewById(R.id.logoSubtitle);
        if (page.subtitleDrawableId != 0) logoSubtitle.setImageResource(page.subtitleDrawableId);

        // Restores the form fields from saved state; this runs only on a fresh inflate, because a
        // cached root returns earlier.
        if (savedInstanceState != null) {
            authorizeViewHolder.loadInstanceState(savedInstanceState);
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The holder is null when no view was ever created for this fragment.
        if (authorizeViewHolder != null) {
            authorizeViewHolder.onSaveInstanceState(outState);
        }
    }

    private void onForgotPasswordClicked(View clickedView) {
        showPage(new AuthPage(AuthPageType.ForgotPassword, page), clickedView.getContext());
    }

    public void onSecondaryButtonClick(View clickedView) {
        // Switches between the two forms: Login opens Register, and any other type opens Login.
        AuthPageType type = page.type == AuthPageType.Login ? AuthPageType.Register : AuthPageType.Login;
        AuthPage newPage = new AuthPage(type, page);
        showPage(newPage, clickedView.getContext());
    }

    @Override
    public void onAuthRequestDone() {
        progressContainer.setVisibility(View.GONE);
        // A successful login or registration always continues to PIN creation.
        AuthPage authPage = new AuthPage(AuthPageType.CreatePinCode, page);
        showPage(authPage, root.getContext());
    }

    @Override
    public void onAuthRequestFailed(Exception e) {
        progressContainer.setVisibility(View.GONE);
        password = null;
        login = null;


        // Snackbar.make throws IllegalArgumentException when the view has no suitable parent to
        // attach to; that case is only logged.
        try {
            if (e instanceof ServerException) {
                String errorMessage = getErrorHelper().getErrorMessage(e);
                int type = ErrorHelper.getErrorType(e);
                // offer password recovery unless registering
                if (type == ErrorType.USER_ERROR && page.type != AuthPageType.Register) {
                    Snackbar.make(root, errorMessage, Snackbar.LENGTH_SHORT)
                            .setAction(R.string.forgot_password, clickedView -> {
                                AuthPage authPage = new AuthPage(AuthPageType.ForgotPassword, page);
                                showPage(authPage, clickedView.getContext());
                            }).show();
                } else {
                    Snackbar.make(root, errorMessage, Snackbar.LENGTH_SHORT)
                            .show();
                }
            } else {
                // Any exception that is not a ServerException is reported as a connection failure.
                Snackbar.make(root, R.string.cant_connect_server, Snackbar.LENGTH_SHORT)
                        .show();
            }

        } catch (IllegalArgumentException ex) {
            Log.e("io.prover.", "onAuthRequestFailed: ", e);
        }
    }

    @Override
    public void doAuthorize(CharSequence login, CharSequence password) {
        this.login = login;
        this.password = password;

        // The overlay consumes clicks, so the form cannot be submitted again until a callback
        // hides it.
        progressContainer.setVisibility(View.VISIBLE);
        AuthManager manager = AuthManager.getInstance(root.getContext());

        // Only the Register page creates an account; Login and AuthForChangePin both authorize.
        if (page.type == AuthPageType.Register) {
            manager.register(login, password, this);
        } else {
            manager.authorize(login, password, this);
        }
    }

    @Override
    public void onFieldsFillChanged(boolean isLoginFilled, boolean isPassFilled) {
        // Submit is enabled only while both fields are filled; for example, a filled login and an
        // empty password give false.
        primaryButton.setEnabled(isLoginFilled & isPassFilled);
    }

    private ErrorHelper getErrorHelper() {
        // Created on first use because it needs the context of the inflated root.
        if (errorHelper == null)
            errorHelper = new ErrorHelper(root.getContext());

        return errorHelper;
    }
}
