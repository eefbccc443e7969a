/*
 * Inflates the send-tokens button row as a typed list entry and forwards clicks on its
 * sendPfButton to the given listener.
 */
package io.prover.common.v1.prefs.buysend;

import android.view.View;
import android.view.ViewGroup;

import io.prover.common.v1.R;
import io.prover.common.view.TypedViewHolder;

public class SendProofButtonViewHolder extends TypedViewHolder {
    public SendProofButtonViewHolder(ViewGroup parent, int viewType, View.OnClickListener clickListener) {
        super(inflateView(parent, R.layout.p_send_tokens_btn), viewType);

        itemView.findViewById(R.id.sendPfButton).setOnClickListener(clickListener);
    }
}
