/*
 * Describes an in-app purchase item: its id, a token amount held as a BigInteger and optional
 * text. The item is built either from server JSON or from plain values. The id also picks a fixed
 * discount, and the amount is scaled down by one million for display.
 */
package io.prover.common.v1.transport.responce;

import io.prover.common.util.JSONObjectHelper;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProverInAppSkuInfo implements IProverInAppSkuInfo {
    private final String id;
    private final BigInteger amount;
    private final String about;

    public ProverInAppSkuInfo(JSONObject json) throws JSONException {
        JSONObjectHelper object = new JSONObjectHelper(json);
        this.id = json.getString("item_id");
        this.amount = object.getUnsignedBigInteger("amount", true);
        // A missing or JSON-null "about" key leaves the text null, whereas a missing "item_id"
        // throws.
        this.about = json.isNull("about") ? null : json.getString("about");
    }

    public ProverInAppSkuInfo(String id, long amount, String about) {
        this.id = id;
        this.amount = BigInteger.valueOf(amount);
        this.about = about;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public BigInteger getAmount() {
        return amount;
    }

    @Override
    public double getDoubleAmount() {
        // The raw amount is in millionths, so for example 5000000 becomes 5.0 and 2500000 becomes
        // 2.5.
        return amount.doubleValue() / 1000000d;
    }

    @Override
    public double getDiscount() {
        // The discount is keyed by exact id string. The two listed ids give 0.25 and 0.5, and
        // every other id gives 0.
        switch (id) {
            case "prover_usd_5": return 0.25;
            case "prover_usd_10": return 0.5;
            default: return 0;
        }
    }
}
