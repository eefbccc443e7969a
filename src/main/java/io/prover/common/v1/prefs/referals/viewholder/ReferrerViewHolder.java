/*
 * Holds the field for entering or changing the user's referrer code, with apply and cancel buttons
 * and a progress view. Edit mode lives in ReferrerModel.showButtons, not in the holder. Focus and
 * cancel flip that flag and ask the adapter to rebind this position, and setReferrer then draws
 * the buttons, focus and text from the model. Apply passes the typed code to
 * ReferrerModel.doSetReferrer together with this holder, so the model can call showProgress and
 * hideProgress on it.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import io.prover.common.util.Util;
import io.prover.common.v1.R;
import io.prover.common.v1.prefs.referals.ReferralsRecyclerViewAdapter;
import io.prover.common.v1.prefs.referals.model.ReferrerModel;
import io.prover.common.view.TypedViewHolder;

public class ReferrerViewHolder extends TypedViewHolder {
    private final TextInputLayout referrerInputLayout;
    private final EditText referrerEditText;
    private final Button applyButton;
    private final Button cancelButton;
    private final View progressView;
    private ReferralsRecyclerViewAdapter adapter;
    /**
     * Bound to the main looper, so the delayed focusable restore in setReferrer runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ReferrerModel referrer;

    public ReferrerViewHolder(ViewGroup parent, int viewId, ReferralsRecyclerViewAdapter adapter) {
        super(parent, R.layout.p_referral_referrer_id, viewId);
        this.adapter = adapter;
        referrerInputLayout = itemView.findViewById(R.id.referralIdInputLayout);
        applyButton = itemView.findViewById(R.id.buttonApply);
        cancelButton = itemView.findViewById(R.id.buttonCancel);
        progressView = itemView.findViewById(R.id.progressView);

        referrerEditText = referrerInputLayout.getEditText();

        applyButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        applyButton.setOnClickListener(this::apply);
        cancelButton.setOnClickListener(this::doCancel);
        referrerEditText.setOnFocusChangeListener(this::onInputFocusChanged);
    }

    private void onInputFocusChanged(View view, boolean hasFocus) {
        // Only gaining focus while not in edit mode does anything. Referrer is read without a null
        // check, so setReferrer must have run before the field can gain focus.
        if (!hasFocus || referrer.showButtons) {
            return;
        }

        referrer.showButtons = true;
        ViewParent parent = itemView.getParent();
        // The list is scrolled to its first position before the row is rebound with its buttons
        // showing.
        if (parent instanceof RecyclerView) {
            ((RecyclerView) parent).smoothScrollToPosition(0);
        }

        // notifyItemChanged throws IllegalStateException while the RecyclerView is computing a
        // layout or scrolling. The exception is ignored, so in that case the buttons only appear
        // at the next rebind.
        try {
            adapter.notifyItemChanged(getAdapterPosition());
        } catch (IllegalStateException ignored) {

        }
    }

    private void doCancel(View view) {
        // The keyboard is hidden even when there is nothing to cancel.
        Util.hideKeyboard(itemView);

        if (referrer == null || !referrer.showButtons) {
            return;
        }

        referrer.showButtons = false;
        // Clearing changingReferrerTo makes the next bind show the saved referrer code again
        // instead of the abandoned input.
        referrer.changingReferrerTo = null;

        try {
            adapter.notifyItemChanged(getAdapterPosition());
        } catch (IllegalStateException ignored) {

        }
    }

    private void apply(View view) {
        Util.hideKeyboard(view);
        String referrerIdText = referrerEditText.getText().toString();

        if (referrer != null) {
            referrer.doSetReferrer(this, referrerIdText);
        }
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    public void setReferrer(ReferrerModel referrer) {
        this.referrer = referrer;

        if (referrer.showButtons) {
            applyButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);

            referrerEditText.requestFocus();
        } else {
            // When leaving edit mode, the field is made unfocusable and the keyboard hidden.
            // Otherwise the field could gain focus again during the rebind, which would fire
            // onInputFocusChanged and reopen the buttons. After 500 ms the handler makes it
            // focusable again, so a later tap can start editing.
            referrerEditText.setFocusable(false);
            referrerEditText.setFocusableInTouchMode(false);
            applyButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            Util.hideKeyboard(referrerEditText);

            handler.postDelayed(() -> {
                referrerEditText.setFocusable(true);
                referrerEditText.setFocusableInTouchMode(true);
            }, 500);
        }

        // Pending input takes precedence over the saved code. With neither present, the field is
        // set from a null value.
        if (referrer.changingReferrerTo != null || referrer.referrer == null) {
            referrerEditText.setText(referrer.changingReferrerTo);
        } else {
            referrerEditText.setText(referrer.referrer.getCode());
        }

        if (referrer.showProgress) {
            showProgress();
        } else {
            hideProgress();
        }
    }
}
