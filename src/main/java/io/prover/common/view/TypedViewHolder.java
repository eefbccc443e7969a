/*
 * RecyclerView view holders that carry an integer view type chosen by the caller. Helpers inflate
 * a layout against a parent without attaching it, and addToView lets the holder's view be placed
 * straight into an ordinary ViewGroup.
 */
package io.prover.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

public class TypedViewHolder extends RecyclerView.ViewHolder {
    public final int type;

    public TypedViewHolder(View itemView, int type) {
        super(itemView);
        this.type = type;
    }

    public TypedViewHolder(ViewGroup parent, int layout, int type) {
        super(inflateView(parent, layout));
        this.type = type;
    }

    /**
     * The layout resource id doubles as the type, so an adapter can use layout ids directly as its
     * view types.
     */
    public static TypedViewHolder inflate(ViewGroup parent, @LayoutRes int layout) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout , parent, false);
        return new TypedViewHolder(view, layout);
    }

    public static TypedViewHolder inflate(ViewGroup parent, @LayoutRes int layout, int typeId) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout , parent, false);
        return new TypedViewHolder(view, typeId);
    }

    public static View inflateView(ViewGroup parent, @LayoutRes int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout , parent, false);
    }

    /**
     * Adds the item view at full parent width and the given height, then returns this so the call
     * can be chained.
     */
    public TypedViewHolder addToView(final ViewGroup parent, int height) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height);
        parent.addView(this.itemView, layoutParams);
        return this;
    }
}
