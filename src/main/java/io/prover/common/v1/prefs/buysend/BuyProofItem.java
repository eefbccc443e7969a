/*
 * Pairs a store product with its matching prover server record, taking price data from the store
 * side and discount and proof amount from the server side.
 */
package io.prover.common.v1.prefs.buysend;

import io.prover.common.v1.billing.ProductInfo;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;

import java.util.ArrayList;
import java.util.List;

class BuyProofItem {
    private final IProverInAppSkuInfo proverServerData;
    private final ProductInfo storeProductInfo;

    /**
     * Private, so items come only from merge.
     */
    private BuyProofItem(IProverInAppSkuInfo proverServerData, ProductInfo storeProductInfo) {
        this.proverServerData = proverServerData;
        this.storeProductInfo = storeProductInfo;
    }

    /**
     * Matches ids case-insensitively in a nested loop, keeping store order; products present on
     * only one side are dropped, and a store id matched by two server records yields two items.
     * E.g. store 'Pack_A' and server 'pack_a' produce one item.
     */
    static List<BuyProofItem> merge(List<ProductInfo> storeData, List<IProverInAppSkuInfo> proverData) {
        List<BuyProofItem> result = new ArrayList<>();
        for (ProductInfo skuDetails : storeData) {
            String productId = skuDetails.getId().toLowerCase();
            for (IProverInAppSkuInfo productDetails : proverData) {
                if(productDetails.getId().toLowerCase().equals(productId)) {
                    result.add(new BuyProofItem(productDetails, skuDetails));
                }
            }
        }
        return result;
    }


    double getDiscount() {
        return proverServerData.getDiscount();
    }

    public String getStoreItemId() {
        return this.storeProductInfo.getId();
    }

    public String getPrice() {
        return this.storeProductInfo.getPrice();
    }

    public String getPriceCurrencyCode() {
        return this.storeProductInfo.getPriceCurrencyCode();
    }

    public long getPriceAmountMicros() {
        return this.storeProductInfo.getPriceAmountMicros();
    }

    public IProverInAppSkuInfo getProverServerData() {
        return proverServerData;
    }

    public ProductInfo getStoreProductInfo() {
        return storeProductInfo;
    }

    public double getProofAmount() {
        return proverServerData.getDoubleAmount();
    }
}
