/*
 * LiveData holding the product list that BillingController.queryForProducts publishes. set writes
 * at once on the main thread and posts from other threads. updateTime stays 0 until the first set.
 */
package io.prover.common.v1.billing;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.List;

public class SkuDetailsLiveData extends LiveData<List<ProductInfo>> {
    private long updateTime;

    public SkuDetailsLiveData() {
    }

    public void set(List<ProductInfo> skuDetails) {
        updateTime = System.currentTimeMillis();
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            setValue(skuDetails);
        } else {
            postValue(skuDetails);
        }
    }

    /**
     * Linear scan by id. Returns null for a null id, before any list is set, or when no product
     * matches.
     */
    public ProductInfo getProductInfo(String id) {
        if (id == null) {
            return null;
        }
        List<ProductInfo> skuDetails = getValue();
        if (skuDetails != null) {
            for (ProductInfo productInfo : skuDetails) {
                if (id.equals(productInfo.getId())) {
                    return productInfo;
                }
            }
        }
        return null;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
