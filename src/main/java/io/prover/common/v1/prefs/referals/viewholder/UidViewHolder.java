/*
 * Shows the user's own referral code with copy and share buttons. setUser stores the user that
 * both click handlers read, and until it is called both buttons do nothing.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.prover.common.util.Util;
import io.prover.common.v1.R;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.view.TypedViewHolder;

public class UidViewHolder extends TypedViewHolder {
    private final TextView uidTextView;
    private IReferralUser user;

    public UidViewHolder(ViewGroup parent, int viewId) {
        super(parent, R.layout.p_referral_uid, viewId);

        uidTextView = itemView.findViewById(R.id.uidText);

        itemView.findViewById(R.id.copyButton).setOnClickListener(this::copyCode);
        itemView.findViewById(R.id.shareButton).setOnClickListener(this::shareCode);
    }


    public void setUser(IReferralUser user) {
        this.user = user;
        // Rebinding replaces the stored user, so copy and share always act on the code currently
        // shown.
        uidTextView.setText(user.getCode());
    }

    private void copyCode(View view) {
        if (user == null) {
            return;
        }

        Util.copyToClipboard(view.getContext(), user.getCode());
        // Copies the code through Util, then confirms with a short toast.
        Toast.makeText(view.getContext(), R.string.code_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    private void shareCode(View view) {
        if (user == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is a fixed invite URL ending with the user's code. It is sent as plain
        // text through a system chooser, whose title comes from a string resource.
        intent.putExtra(Intent.EXTRA_TEXT, "https://app.example/?invite=" + user.getCode());
        view.getContext().startActivity(Intent.createChooser(intent, view.getResources().getString(R.string.share_using)));
    }
}
