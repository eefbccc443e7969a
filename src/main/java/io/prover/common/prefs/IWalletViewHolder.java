/*
 * Implemented by wallet views that can be told to redraw their contents.
 */
package io.prover.common.prefs;

public interface IWalletViewHolder {
    void refresh();
}
