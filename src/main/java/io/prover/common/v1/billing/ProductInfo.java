/*
 * Wraps a billing-library ProductDetails for display and purchase. ofList converts a query result,
 * the price getters read the one-time purchase offer and fall back when it is absent, and
 * getProductDetails hands the raw details back to BillingController.purchase inside this package.
 */
package io.prover.common.v1.billing;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

public class ProductInfo {
    private final ProductDetails productDetails;

    public ProductInfo(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    public static List<ProductInfo> ofList(List<ProductDetails> products) {
        List<ProductInfo> results = new ArrayList<>();
        for (ProductDetails product : products) {
            results.add(new ProductInfo(product));
        }
        return results;
    }

    public String getId() {
        return productDetails.getProductId();
    }

    public String getPrice() {
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
        // Without a one-time offer this returns the four-letter text "null", not a null reference.
        return offerDetails == null ? "null" : offerDetails.getFormattedPrice();
    }

    public String getPriceCurrencyCode() {
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
        // Uses the same "null" text fallback as getPrice.
        return offerDetails == null ? "null" : offerDetails.getPriceCurrencyCode();
    }

    /**
     * Returns price in micro-unit.
     *
     * @return price in micro-unit if available, or Long.MAX_VALUE if price is not available
     */
    public long getPriceAmountMicros() {
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
        return offerDetails == null ? Long.MAX_VALUE : offerDetails.getPriceAmountMicros();
    }

    ProductDetails getProductDetails() {
        return productDetails;
    }
}
