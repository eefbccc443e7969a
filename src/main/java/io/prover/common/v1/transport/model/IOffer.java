/*
 * Offer contract: id, maximum price as Coins, order type, expiry checks and JSON export.
 */
package io.prover.common.v1.transport.model;

import io.prover.common.transport.OrderType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public interface IOffer {
    boolean isFake();

    String offerId();

    Coins maxPrice();

    OrderType orderType();

    boolean isOutdated();

    long timeToExpire(@RenewPolicy int renewPolicy);

    JSONObject toJson() throws JSONException;

    /**
     * Source-retained marker naming the allowed int values for timeToExpire; it is gone from
     * compiled classes, so nothing checks it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface RenewPolicy {
        int NONE = 0;
        int EXPIRE_TIME = 2;
    }
}
