/*
 * LiveData holding one product's purchase state, starting at None. setState stamps updateTime and
 * writes at once on the main thread, or posts the value from any other thread.
 */
package io.prover.common.v1.billing;

import android.os.Looper;

import androidx.lifecycle.LiveData;

public class PurchaseStateLiveData extends LiveData<PurchaseStateLiveData.PurchaseState> {
    private long updateTime = System.currentTimeMillis();

    public PurchaseStateLiveData() {
        setState(PurchaseState.None);
    }

    /**
     * After a call off the main thread, getValue may still show the old state until the post is
     * delivered, although updateTime has already changed.
     */
    public void setState(PurchaseState state) {
        updateTime = System.currentTimeMillis();
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            setValue(state);
        } else {
            postValue(state);
        }
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public enum PurchaseState {
        None, Sending, Pending, Done,
    }
}
