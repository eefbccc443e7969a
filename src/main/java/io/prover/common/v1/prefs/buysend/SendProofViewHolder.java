/*
 * Builds the send form's views and hands its edits to a SendProofModel that it creates with a
 * reference back to this holder. The model then calls the package-private getters and setters here
 * to read the fields, show errors, the fee and the sent amount, and to enable the send button. The
 * amount and address reach the model through InputTextWatcher callbacks. The percent buttons and
 * the send button call the model directly. The message is read only when the model asks for it.
 */
package io.prover.common.v1.prefs.buysend;

import android.content.res.Resources;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.textfield.TextInputLayout;

import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.R;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.utils.ByteLengthFilter;
import io.prover.common.v1.utils.InputTextWatcher;
import io.prover.common.view.TypedViewHolder;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The send form: amount with percent-of-balance buttons, fee, address, message and the send
 * button; SendProofModel checks the fields and sends.
 */
public class SendProofViewHolder extends TypedViewHolder {
    /**
     * The pause handed to each InputTextWatcher on the amount and address fields.
     */
    private static final long INPUT_PAUSE_MS = 700;
    /**
     * The byte limit handed to ByteLengthFilter for the message field, counted in UTF-8.
     */
    private static final int MAX_MESSAGE_BYTES = 160;

    private final SendProofModel model;
    private final TextInputLayout amountLayout;
    private final TextInputLayout addressLayout;
    private final TextInputLayout messageLayout;
    private final TextView feeView;
    private final TextView sentView;
    private final Button sendButton;
    private final Resources resources;
    private final Locale locale;

    public SendProofViewHolder(ViewGroup parent, LifecycleOwner lifecycleOwner, int viewType) {
        super(parent, R.layout.p_send_tokens, viewType);
        resources = itemView.getResources();
        // Read once here, so the same locale is used for both parsing and formatting amounts for
        // the life of this holder.
        locale = resources.getConfiguration().locale;
        amountLayout = itemView.findViewById(R.id.amountInputLayout);
        addressLayout = itemView.findViewById(R.id.addressInputLayout);
        messageLayout = itemView.findViewById(R.id.messageInputLayout);
        feeView = itemView.findViewById(R.id.fee);
        sentView = itemView.findViewById(R.id.sent);
        sendButton = itemView.findViewById(R.id.sendButton);

        // The model is made before the listeners below, since every one of them calls into it.
        model = new SendProofModel(itemView.getContext(), lifecycleOwner, this);

        // The watcher's flag goes both to getAmount, as its output argument, and to the model. A
        // bad number therefore shows its error only when the flag is true, though the model gets
        // null either way.
        new InputTextWatcher(amountLayout, INPUT_PAUSE_MS, immediate -> model.setAmount(getAmount(immediate), immediate));
        new InputTextWatcher(addressLayout, INPUT_PAUSE_MS, immediate -> model.setAddress(getAddress(immediate), immediate));
        messageLayout.getEditText().setFilters(new InputFilter[]{new ByteLengthFilter(MAX_MESSAGE_BYTES, StandardCharsets.UTF_8)});

        int[] percentButtons = {R.id.percent25, R.id.percent50, R.id.percent75, R.id.percent100};
        for (int i = 0; i < percentButtons.length; i++) {
            // The four buttons in order give 25, 50, 75 and 100. A fresh local is made on each
            // pass so each lambda keeps its own value.
            int percent = (i + 1) * 25;
            itemView.findViewById(percentButtons[i]).setOnClickListener(v -> model.setPercent(percent));
        }
        // The send button passes false; the empty-message alert below repeats the send with true.
        sendButton.setOnClickListener(new ThrottleClick(v -> model.doSend(false)));
    }

    /**
     * The typed amount, or null when it is empty or no number, which output also shows as an error.
     */
    Coins getAmount(boolean output) {
        // Whitespace around the number is dropped before parsing.
        String text = amountLayout.getEditText().getText().toString().trim();
        // An empty field gives null without setting an error, even when output is true.
        if (text.isEmpty()) return null;
        try {
            // Parsed with the locale read in the constructor; a NumberFormatException is what
            // marks the text as no number.
            return new Coins(text, 6, locale);
        } catch (NumberFormatException e) {
            if (output) setAmountError(resources.getString(R.string.amount_is_not_valid));
            return null;
        }
    }

    void setAmount(Coins amount) {
        amountLayout.getEditText().setText(amount.toDecimalString(locale));
    }

    void setAmountError(String error) {
        amountLayout.setError(error);
    }

    void setFee(Coins fee) {
        feeView.setText(resources.getString(R.string.send_fee, fee.toDecimalString(locale)));
    }

    void fillSendButton(Coins amount, boolean enabled) {
        sendButton.setText(amount == null ? resources.getString(R.string.send)
                : resources.getString(R.string.send_amount, amount.toDecimalString(locale)));
        sendButton.setEnabled(enabled);
    }

    /**
     * The output flag is unused here, so the address is returned as typed, minus surrounding
     * whitespace, with no error.
     */
    String getAddress(boolean output) {
        return addressLayout.getEditText().getText().toString().trim();
    }

    void setAddressError(String error) {
        addressLayout.setError(error);
    }

    String getMessage() {
        return messageLayout.getEditText().getText().toString();
    }

    void showEmptyMessageAlert() {
        // The positive button sends again through the model with true; cancel only closes the
        // dialog.
        new AlertDialog.Builder(itemView.getContext())
                .setMessage(R.string.send_without_message)
                .setPositiveButton(R.string.send, (dialog, which) -> model.doSend(true))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void setSent(Coins sent) {
        sentView.setText(resources.getString(R.string.sent_amount, sent.toDecimalString(locale)));
        // The sent line stays visible once shown; nothing here hides it again.
        sentView.setVisibility(View.VISIBLE);
    }
}
