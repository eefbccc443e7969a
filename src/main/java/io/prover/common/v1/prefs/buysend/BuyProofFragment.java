/*
 * Lists purchasable proof packs and a send-tokens panel in a recycler view. Each resume asks the
 * billing controller to load store data and the prover transport for server product info; the
 * store list arrives through observed live data and the server list through this fragment's
 * network callbacks, and the adapter builds rows once it holds both. Tapping a pack starts a store
 * purchase, with a dialog when launching fails.
 */
package io.prover.common.v1.prefs.buysend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.transport.base.INetworkRequestBasicListener;
import io.prover.common.transport.base.INetworkRequestErrorListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.R;
import io.prover.common.v1.billing.BillingController;
import io.prover.common.v1.billing.ProductInfo;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;
import io.prover.common.v1.utils.DividerFilterItemDecoration;

import java.util.List;

public class BuyProofFragment extends Fragment implements INetworkRequestBasicListener<List<IProverInAppSkuInfo>>, INetworkRequestErrorListener {
    private RecyclerView recyclerView;
    private BuyProofRecyclerViewAdapter adapter;

    /**
     * Callback from a pack row to the fragment when the user asks to buy that pack.
     */
    interface BuyProofListener {
        void onRequestBuyProof(BuyProofItem item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy_proof, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set the adapter
        ViewGroup rootView = (ViewGroup)view;

        recyclerView = rootView.findViewById(R.id.list);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The fragment serves as the adapter's lifecycle owner and supplies the buy and
        // send-button callbacks.
        adapter = new BuyProofRecyclerViewAdapter(this, this::onRequestBuyProof, this::onSendTokensButtonClick);
        recyclerView.setAdapter(adapter);
        DividerFilterItemDecoration itemDecoration = new DividerFilterItemDecoration(context, LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.buy_item_divider));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once scrolling settles at the very top, where canScrollVertically(-1) is false,
                // an open send panel folds back into its button.
                if(newState != RecyclerView.SCROLL_STATE_IDLE)
                    return;

                if(!recyclerView.canScrollVertically(-1)) {
                    if(adapter.isShowingSendPfView()) {
                        adapter.showSendPfButton();
                    }
                }
            }
        });

        // Tied to the view lifecycle, so the observer stops when the view is destroyed even while
        // the fragment itself lives on.
        BillingController.INSTANCE.getSkuDetailsLiveData().observe(getViewLifecycleOwner(), this::onGotSkuDetails);
    }

    /**
     * Runs only when the adapter actually swapped the button for the send panel; otherwise nothing
     * scrolls. The scroll to the last row is posted on the main looper with a 100 ms delay.
     */
    private void onSendTokensButtonClick(View view) {
        if (null != recyclerView &&
                null != adapter &&
                adapter.showSendPfView()) {

            new Handler(Looper.getMainLooper()).postDelayed(() -> recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1), 100);
        }
    }

    private void onGotSkuDetails(List<ProductInfo> skuDetails) {
        // Null lists and lists arriving before the adapter exists are dropped.
        if(skuDetails != null && adapter != null) {
            adapter.setGooglePlayData(skuDetails);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BillingController.INSTANCE.loadData(getActivity());
        ProverTransport.getInstance(getActivity()).getInAppProductsInfo(this);
    }

    @Override
    public void onNetworkRequestDone(NetworkRequest request, List<IProverInAppSkuInfo> object) {
        if(adapter != null) {
            adapter.setProverServerData(object);
        }
    }

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception e) {
        // Skipped when the fragment is no longer attached, since the toast needs the activity.
        final FragmentActivity activity = this.getActivity();
        if(activity == null)
            return;

        Toast.makeText(activity, ErrorHelper.getErrorMessage(e, activity), Toast.LENGTH_SHORT).show();
    }

    void onRequestBuyProof(BuyProofItem item) {
        final FragmentActivity activity = this.getActivity();
        if(activity == null)
            return;

        // purchase returns false when the flow cannot be launched; that case is reported in a
        // one-button dialog that only dismisses itself.
        if(!BillingController.INSTANCE.purchase(activity, item.getStoreProductInfo())) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.failed_to_launch_purchase_flow)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    })
                    .show();
        }
    }
}
