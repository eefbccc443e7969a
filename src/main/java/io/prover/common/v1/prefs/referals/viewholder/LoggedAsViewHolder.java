/*
 * Shows the login stored by AuthManager and a logout button. When no logout listener is given, the
 * button is hidden rather than left inert. The login is read once, in the constructor, so the
 * shown name reflects the stored login at the moment the holder was created.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.prover.common.v1.R;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.view.TypedViewHolder;

public class LoggedAsViewHolder extends TypedViewHolder {
    public LoggedAsViewHolder(ViewGroup parent, int viewId, View.OnClickListener onLogoutClick) {
        super(parent, R.layout.p_referral_logged_as, viewId);
        TextView accountName = itemView.findViewById(R.id.login);
        String login = AuthManager.getInstance(itemView.getContext()).getStoredLogin();
        accountName.setText(login);
        if (onLogoutClick != null) {
            itemView.findViewById(R.id.logoutButton).setOnClickListener(onLogoutClick);
        } else {
            itemView.findViewById(R.id.logoutButton).setVisibility(View.GONE);
        }
    }
}
