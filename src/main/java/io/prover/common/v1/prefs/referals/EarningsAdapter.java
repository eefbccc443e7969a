/*
 * Shows the earnings list as exactly three items, one per Earnings.Interval. Each item is bound
 * from EarningsModel, and the model's change listener redraws them all.
 */
package io.prover.common.v1.prefs.referals;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.v1.prefs.referals.model.Earnings;
import io.prover.common.v1.prefs.referals.model.EarningsModel;
import io.prover.common.v1.prefs.referals.viewholder.EarningsViewHolder;

/**
 * The earnings pages: a day, a month and all time, in the order of Earnings.Interval.
 */
public class EarningsAdapter extends RecyclerView.Adapter<EarningsViewHolder> {
    private final EarningsModel model;

    public EarningsAdapter(EarningsModel model) {
        this.model = model;
        // Any change in the model rebinds all three items, since the listener gives no position.
        model.setEarningsChangedListener(this::notifyDataSetChanged);
    }

    @NonNull
    @Override
    public EarningsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EarningsViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull EarningsViewHolder holder, @Earnings.Interval int interval) {
        // The adapter position is used directly as the interval, so positions 0 to 2 must match
        // the Earnings.Interval values in order.
        holder.setEarnings(model.getEarnings(interval));
    }

    @Override
    public int getItemCount() {
        // Fixed at three, one per interval; the model is not asked for a count.
        return 3;
    }
}
