/*
 * Handles both entering and creating a PIN on the numeric pad from InputPinViewHolder, and the
 * page type chooses which. When four digits are in, onDoneInputDigits shows progress, locks the
 * pad, and calls AuthManager.authPin for PinLogin or createPin for any other type. AuthManager
 * answers through onAuthRequestDone, which moves to the main page, or onAuthRequestFailed, which
 * clears the pad and shows a Snackbar. The exit key and the forgot-PIN link leave the page, and
 * their targets depend on whether a PIN is being created.
 */
package io.prover.common.v1.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Use the {@link PinFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PinFragment extends PageFragment<AuthPage> implements InputPinViewHolder.DigitsInputListener, AuthManager.LoginListener {
    private ViewGroup root;
    private ErrorHelper errorHelper;
    private InputPinViewHolder pinViewHolder;
    private View progressContainer;

    public PinFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @param page page to show
     * @return A new instance of fragment PinFragment.
     */
    public static PinFragment newInstance(@NonNull AuthPage page) {
        PinFragment fragment = new PinFragment();
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the root keeps the same holder, so without the reset below its entered digits
        // would still be there.
        if (root != null) {
            // clear the entered PIN on the next main-loop tick
            new Handler(Looper.getMainLooper()).post(pinViewHolder::resetPinInput);
            return root;
        }

        root = (ViewGroup) inflater.inflate(R.layout.fragment_pin, container, false);
        pinViewHolder = new InputPinViewHolder(root, this);
        progressContainer = root.findViewById(R.id.progressContainer);

        TextView forgotPin = root.findViewById(R.id.forgotPin);
        TextView title = root.findViewById(R.id.title);


        forgotPin.setOnClickListener(new ThrottleClick(this::onForgotPinButtonPressed));

        // In creation mode the link reads skip, which matches onForgotPinButtonPressed going to
        // the main page instead of Login.
        if (page.type == AuthPageType.CreatePinCode) {
            forgotPin.setText(R.string.skip);
            title.setText(R.string.create_pin_code);
        } else {
            forgotPin.setText(R.string.forgot_pin);
            title.setText(R.string.enter_pin_code);
        }

        ImageView logoSubtitle = root.findViewById(R.id.logoSubtitle);
        if (page.subtitleDrawableId != 0) logoSubtitle.setImageResource(page.subtitleDrawableId);

        return root;
    }

    @Override
    public void onDoneInputDigits(int[] digits) {
        showProcessing(true);
        AuthManager manager = AuthManager.getInstance(root.getContext());

        // Any type other than PinLogin, CreatePinCode included, creates a PIN from the four
        // digits.
        if (page.type == AuthPageType.PinLogin)
            manager.authPin(digits, this);
        else
            manager.createPin(digits, this);
    }

    @Override
    public void onDigitsBackPressed() {
        // Leaving PIN creation closes this fragment; leaving PIN entry falls back to the password
        // Login page.
        if (page.type == AuthPageType.CreatePinCode) {
            if (mListener != null) mListener.closeFragment();
        } else
            showPage(new AuthPage(AuthPageType.Login, page), root.getContext());
    }

    private void onForgotPinButtonPressed(View clickedView) {
        AuthPageType newType = page.type == AuthPageType.CreatePinCode ? AuthPageType.ShowMainPage : AuthPageType.Login;
        AuthPage authPage = new AuthPage(newType, page);
        showPage(authPage, clickedView.getContext());
    }

    @Override
    public void onAuthRequestDone() {
        showProcessing(false);
        // Both PIN login and PIN creation finish on the main page.
        AuthPage page = new AuthPage(AuthPageType.ShowMainPage, this.page);
        showPage(page, root.getContext());
    }

    @Override
    public void onAuthRequestFailed(Exception e) {
        try {
            showProcessing(false);
            // Empties the pad so the user can try again after the failure.
            if (pinViewHolder != null) pinViewHolder.resetPinInput();

            if (e instanceof ServerException) {
                String errorMessage = getErrorHelper().getErrorMessage(e);
                int type = ErrorHelper.getErrorType(e);

                // On a user error, the Snackbar action offers the Login page as the way to recover
                // a forgotten PIN.
                if (type == ErrorType.USER_ERROR) {
                    Snackbar.make(root, errorMessage, Snackbar.LENGTH_SHORT)
                            .setAction(R.string.forgot_pin, clickedView -> {
                                AuthPage authPage = new AuthPage(AuthPageType.Login, page);
                                showPage(authPage, clickedView.getContext());
                            }).show();
                } else {
                    Snackbar.make(root, errorMessage, Snackbar.LENGTH_SHORT)
                            .show();
                }
            } else {
                Snackbar.make(root, R.string.cant_connect_server, Snackbar.LENGTH_SHORT)
                        .show();
            }

        } catch (IllegalArgumentException ex) {
            Log.e("io.prover.", "onAuthRequestFailed: ", e);
        }
    }

    private void showProcessing(boolean isProcessing) {
        // Disabling the pad while processing stops a second PIN from being submitted before the
        // callback arrives; both fields are null before the first onCreateView.
        if (progressContainer != null)
            progressContainer.setVisibility(isProcessing ? View.VISIBLE : View.GONE);

        if (pinViewHolder != null)
            pinViewHolder.setEnabled(!isProcessing);

    }

    private ErrorHelper getErrorHelper() {
        // Created on first use with the root's context, so the first call needs an inflated view.
        if (errorHelper == null)
            errorHelper = new ErrorHelper(root.getContext());

        return errorHelper;
    }

}
