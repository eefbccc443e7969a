/*
 * Server reply on an in-app purchase: success and pending flags plus the Play Billing Purchase.
 */
package io.prover.common.v1.transport.model;

import com.android.billingclient.api.Purchase;

public interface IServerInAppPurchaseResponce {
    boolean success();

    boolean pending();

    Purchase purchase();
}
