/*
 * In-app product info: id, discount, and amount as both BigInteger and double.
 */
package io.prover.common.v1.transport.model;

import java.math.BigInteger;

public interface IProverInAppSkuInfo {
    double getDoubleAmount();

    BigInteger getAmount();

    double getDiscount();

    String getId();
}
