/*
 * Describes one purchasable product read from JSON. It holds the product id, the Proof amount, an
 * optional description and a discount, and gives the amount both as a double and as an integer
 * count of millionths.
 */
package io.prover.common.v1.transport.api2.payments.response;

import io.prover.common.v1.transport.model.IProverInAppSkuInfo;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProverInAppSkuInfo implements IProverInAppSkuInfo {
    private final String id, about;
    /**
     * Not final, because it is filled lazily the first time getAmount is called.
     */
    private BigInteger amount;
    private final double doubleAmount, discount;

    public ProverInAppSkuInfo(JSONObject jo) throws JSONException {
        id = jo.getString("productId");
        doubleAmount = jo.getDouble("amountProof");
        // A JSON null or a missing description gives null instead of throwing JSONException.
        about = jo.isNull("description") ? null : jo.getString("description");
        discount = jo.getDouble("discount");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public BigInteger getAmount() {
        // The value is computed once and cached; for example, 12.5 gives Math.round(12500000.0),
        // which is 12500000.
        if (amount == null)
            amount = BigInteger.valueOf(Math.round(doubleAmount * 1e6));
        return amount;
    }

    @Override
    public double getDiscount() {
        return discount;
    }

    @Override
    public double getDoubleAmount() {
        return doubleAmount;
    }
}
