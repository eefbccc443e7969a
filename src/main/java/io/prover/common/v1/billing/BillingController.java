/*
 * Wraps a single Google Play BillingClient for one-time in-app products and tracks its connection
 * in billingClientState. The client is built lazily with the first Context given to
 * ensureClientConnected. Once setup reports OK, it queries product details for PURCHASE_SKU and
 * publishes them through skuDetails, and it queries owned purchases. Purchase results from the
 * client listener and from the owned-purchases query both reach onPurchasesUpdated, which hands
 * non-empty lists to PurchaseManager. purchase, consume and queryInventoryAsync act only in the
 * CONNECTED state, so onActivityResume or loadData must run first.
 */
package io.prover.common.v1.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.IntDef;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BillingController implements BillingClientStateListener {
    private static final String SKU_PROVER_USD_1 = "prover_usd_1";
    private static final String SKU_PROVER_USD_5 = "prover_usd_5";
    private static final String SKU_PROVER_USD_10 = "prover_usd_10";
    private static final String SKU_PROVER_USD_10_2 = "proover_usd_10";
    /**
     * Eager singleton; the private constructor keeps this the only instance.
     */
    public static final BillingController INSTANCE = new BillingController();

    /**
     * Product ids sent in one product-details query by queryForProducts.
     */
    private static final String[] PURCHASE_SKU = new String[] {SKU_PROVER_USD_1, SKU_PROVER_USD_5, SKU_PROVER_USD_10, SKU_PROVER_USD_10_2};

    /**
     * Null until the first ensureClientConnected call, then kept for the life of the singleton.
     */
    private BillingClient mBillingClient;
    /**
     * Called only after a consumption succeeds; addConsumeListener keeps entries unique by equals.
     */
    private final List<ConsumeResponseListener> consumeResponseListeners = new ArrayList<>();
    /**
     * Product id to state holder, created on demand by getPurchaseState or queryForProducts;
     * nothing here removes entries.
     */
    private final HashMap<String, PurchaseStateLiveData> purchaseStates = new HashMap<>();
    private final SkuDetailsLiveData skuDetails = new SkuDetailsLiveData();

    /**
     * Set to CONNECTING just before startConnection; the listener callbacks below then move it to
     * another state.
     */
    private @ClientState int billingClientState = ClientState.DISCONNECTED;
    private boolean queryInventoryFinished = false;

    private BillingController() {
    }

    /**
     * On the first call the connection has only just started, so queryInventoryAsync returns
     * early; onBillingSetupFinished then runs the inventory query itself.
     */
    public void onActivityResume(Context context) {
        ensureClientConnected(context);
        queryInventoryAsync();
    }

    /**
     * Only the state check is under the lock; results arrive asynchronously in onPurchasesUpdated.
     */
    public void queryInventoryAsync() {
        synchronized (this) {
            if (billingClientState != ClientState.CONNECTED) {
                return;
            }
        }

        queryInventoryFinished = false;
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        mBillingClient.queryPurchasesAsync(params, this::onPurchasesUpdated);
    }

    /**
     * Does nothing unless connected, and listeners hear nothing when consumption fails.
     */
    public void consume(Purchase purchase) {
        if (billingClientState == ClientState.CONNECTED) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.consumeAsync(consumeParams, (billingResult, s) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ConsumeResponseListener listener : consumeResponseListeners) {
                        listener.onConsumeResponse(billingResult, s);
                    }
                }
            });
        }
    }

    /**
     * Errors and empty or null lists are dropped without reaching PurchaseManager.
     */
    private void onPurchasesUpdated(final BillingResult responseCode, final List<Purchase> purchases) {
        Log.d("io.prover.", "onPurchasesUpdated: ");
        queryInventoryFinished = true;
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null && purchases.size() != 0) {
                PurchaseManager.getInstance().onPurchasedItemsAvailable(purchases);
            }
        }
    }

    /**
     * Returns true only if the purchase screen was launched; the purchase itself is reported later
     * through onPurchasesUpdated. productInfo must come from the product query, because its
     * ProductDetails feed the flow.
     */
    public boolean purchase(Activity activity, ProductInfo productInfo) {
        if (billingClientState != ClientState.CONNECTED) {
            return false;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParams = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productInfo.getProductDetails()).build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build();
        BillingResult result = mBillingClient.launchBillingFlow(activity, billingFlowParams);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return true;
        }
        return false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // On success both queries start: products fill skuDetails, and owned purchases go
                // to PurchaseManager.
                billingClientState = ClientState.CONNECTED;
                queryForProducts();
                queryInventoryAsync();
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                // UNSUPPORTED is neither CONNECTING nor CONNECTED, so the next
                // ensureClientConnected starts another connection attempt.
                billingClientState = ClientState.UNSUPPORTED;
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                // state is left unchanged
                break;
            default:
                billingClientState = ClientState.DISCONNECTED;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d("io.prover.", "onBillingServiceDisconnected: ");
        // Lets the next ensureClientConnected call, for example from onActivityResume, reconnect.
        billingClientState = ClientState.DISCONNECTED;
    }

    /**
     * Builds one INAPP entry per id, so PURCHASE_SKU gives four entries.
     */
    private QueryProductDetailsParams buildProductDetailParams(String... skuList) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String skuName : skuList) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(skuName).setProductType(BillingClient.ProductType.INAPP).build());
        }
        return QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.unmodifiableList(products)).build();
    }

    private void queryForProducts() {
        QueryProductDetailsParams queryProductDetailsParams = buildProductDetailParams(PURCHASE_SKU);
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails productDetails : list) {
                    String sku = productDetails.getProductId();
                    PurchaseStateLiveData purchaseState = purchaseStates.get(sku);
                    // Creating the holder here means getPurchaseState finds it already present for
                    // every returned product.
                    if (purchaseState == null) {
                        purchaseState = new PurchaseStateLiveData();
                        purchaseStates.put(sku, purchaseState);
                    }
                }
                // Replaces the whole published list with this result.
                skuDetails.set(ProductInfo.ofList(list));
            }
        });
    }

    /**
     * Get-or-create, so repeated calls with the same id share one holder, even for ids outside
     * PURCHASE_SKU.
     */
    public PurchaseStateLiveData getPurchaseState(String sku) {
        PurchaseStateLiveData purchaseState = purchaseStates.get(sku);
        if (purchaseState == null) {
            purchaseState = new PurchaseStateLiveData();
            purchaseStates.put(sku, purchaseState);
        }
        return purchaseState;
    }

    public SkuDetailsLiveData getSkuDetailsLiveData() {
        return skuDetails;
    }

    /**
     * On the first call the connection is still pending, so the product query is skipped here and
     * runs from onBillingSetupFinished instead.
     */
    public void loadData(Context context) {
        ensureClientConnected(context);
        if (billingClientState == ClientState.CONNECTED) {
            queryForProducts();
        }
    }

    /**
     * The client is built only once, so later Context arguments are ignored. A new connection
     * starts from DISCONNECTED, UNSUPPORTED or CLOSED.
     */
    private void ensureClientConnected(Context context) {
        if (mBillingClient == null) {
            billingClientState = ClientState.DISCONNECTED;
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
            mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases(pendingPurchasesParams).setListener(this::onPurchasesUpdated).build();
        }

        if (billingClientState != ClientState.CONNECTING && billingClientState != ClientState.CONNECTED) {
            billingClientState = ClientState.CONNECTING;
            mBillingClient.startConnection(this);
        }
    }

    public void addConsumeListener(ConsumeResponseListener consumeListener) {
        if (!consumeResponseListeners.contains(consumeListener)) {
            consumeResponseListeners.add(consumeListener);
        }
    }

    public void removeConsumeListener(ConsumeResponseListener consumeListener) {
        consumeResponseListeners.remove(consumeListener);
    }

    /**
     * Source-only int constants; IntDef lets lint check assignments to billingClientState.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ClientState.DISCONNECTED, ClientState.CONNECTING, ClientState.CONNECTED, ClientState.CLOSED, ClientState.UNSUPPORTED})
    public @interface ClientState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
        public static final int UNSUPPORTED = 4;
    }
}
