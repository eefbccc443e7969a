/*
 * Backs the buy list with one mixed list: a title marker first, then the merged proof items, and
 * last either the send button marker or the send panel marker. View types follow from what each
 * entry is, and only proof rows are bound with data after creation. Store and server lists are
 * kept separately and the item rows are rebuilt whenever both are present; the fragment swaps the
 * last entry between button and panel.
 */
package io.prover.common.v1.prefs.buysend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.v1.R;
import io.prover.common.v1.billing.ProductInfo;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;
import io.prover.common.v1.utils.DividerFilterItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuyProofRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DividerFilterItemDecoration.IDecorationFilter {

    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_PROOF = 1;
    private static final int VIEW_SEND_TOKENS = 2;
    private static final int VIEW_SEND_TOKENS_BUTTON = 3;

    /**
     * Holds Views markers and BuyProofItem rows; starts as [Title, SendButton], and the last entry
     * is always one of the two send markers.
     */
    private final List<Object> mValues;
    private final BuyProofFragment.BuyProofListener listener;
    private final LifecycleOwner lifecycleOwner;
    private final View.OnClickListener onSendPfButtonClickedListener;

    private List<ProductInfo> googlePlayData;
    private List<IProverInAppSkuInfo> proverServerData;

    BuyProofRecyclerViewAdapter(LifecycleOwner lifecycleOwner, BuyProofFragment.BuyProofListener listener, View.OnClickListener onSendPfButtonClickedListener) {
        this.lifecycleOwner = lifecycleOwner;
        this.listener = listener;
        this.onSendPfButtonClickedListener = onSendPfButtonClickedListener;

        mValues = new ArrayList<>();
        mValues.add(Views.Title);
        mValues.add(Views.SendButton);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_PROOF:
                return BuyProofViewHolder.inflate(parent, lifecycleOwner, listener);
            case VIEW_TYPE_TITLE:{
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v_buy_items_title, parent, false);
                return new RecyclerView.ViewHolder(v) {};
            }
            case VIEW_SEND_TOKENS:
                return new SendProofViewHolder(parent, lifecycleOwner, viewType);
            case VIEW_SEND_TOKENS_BUTTON:
                return new SendProofButtonViewHolder(parent, viewType, onSendPfButtonClickedListener);
        }
        throw new RuntimeException("Not implemented for: " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Title and send rows carry no per-position data, so only proof rows are bound here.
        if (viewType == VIEW_TYPE_PROOF) {

            BuyProofItem item = (BuyProofItem)mValues.get(position);
            ((BuyProofViewHolder) holder).setItem(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mValues.get(position);
        if (item == Views.Title) {
            return VIEW_TYPE_TITLE;
        } else if(mValues.get(position) instanceof BuyProofItem) {
            return VIEW_TYPE_PROOF;
        } else if(item == Views.SendView){
            return VIEW_SEND_TOKENS;
        } else if(item == Views.SendButton){
            return VIEW_SEND_TOKENS_BUTTON;
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * A null list keeps the earlier one, but the rebuild is still attempted.
     */
    public void setGooglePlayData(List<ProductInfo> skuDetails) {
        if(skuDetails != null)
            this.googlePlayData = skuDetails;

        tryUpdateItemsInList();
    }

    public void setProverServerData(List<IProverInAppSkuInfo> proverServerData) {
        if(proverServerData != null)
            this.proverServerData = proverServerData;

        tryUpdateItemsInList();
    }

    /**
     * Waits until both lists are set, then removes every existing item row, remembering the first
     * removed index p and the count. New rows are merged, sorted by ascending proof amount and
     * inserted at p, or at 1 after the title when none existed. E.g. 3 old and 3 new rows give one
     * range-changed event at p; 3 old and 2 new give a removal of 3 then an insertion of 2.
     */
    private void tryUpdateItemsInList() {
        if(this.proverServerData != null && this.googlePlayData != null) {
            int removed = 0;
            int p = -1;
            for(int i=0; i < mValues.size(); i++) {
                if(mValues.get(i) instanceof BuyProofItem) {
                    removed++;
                    if(p == -1)
                        p = i;
                    // i is stepped back so the entry shifted into slot i is checked too.
                    mValues.remove(i--);
                }
            }

            List<BuyProofItem> items = BuyProofItem.merge(this.googlePlayData, this.proverServerData);

            Collections.sort(items, (i1, i2) -> Double.compare(i1.getProverServerData().getDoubleAmount(), i2.getProverServerData().getDoubleAmount()));

            if( p == -1) {
                mValues.addAll(1, items);
                notifyItemRangeInserted(1, items.size());
            } else {

                mValues.addAll(p, items);
                if(removed == items.size()) {
                    notifyItemRangeChanged(p, removed);
                } else {
                    notifyItemRangeRemoved(p, removed);
                    notifyItemRangeInserted(p, items.size());
                }

            }
        }
    }

    public enum Views {
        Title,
        SendButton,
        SendView
    }

    //no divider after the last item
    @Override
    public boolean shouldDrawDecorator(int drawAfterPosition) {
        // With five entries, dividers are drawn after positions 0 to 3 only.
        return drawAfterPosition < mValues.size() - 1;
    }

    public boolean isShowingSendPfView() {
        int position = mValues.size()-1;
        return mValues.get(position) == Views.SendView;
    }

    /**
     * Replaces the trailing send panel with the button and reports it as a change at the same
     * position, carrying the marker as payload; does nothing if the button is already shown.
     */
    public void showSendPfButton(){
        int position = mValues.size()-1;
        if(mValues.get(position) == Views.SendView) {
            mValues.remove(position);
            mValues.add(Views.SendButton);
            notifyItemChanged(position, Views.SendButton);
        }
    }

    /**
     * Mirror of showSendPfButton; returns true only when the swap happened, which is what the
     * fragment checks before scrolling.
     */
    public boolean showSendPfView() {
        int position = mValues.size()-1;
        if(mValues.get(position) == Views.SendButton) {
            mValues.remove(position);
            mValues.add(Views.SendView);
            notifyItemChanged(position, Views.SendView);
            return true;
        }
        return false;
    }
}
