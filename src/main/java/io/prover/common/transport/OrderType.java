/*
 * Kinds of order that result types report through getOrderType.
 */
package io.prover.common.transport;

public enum OrderType {
    QrCode,
    SwypeFull,
    FileHash,
    SwypeServerDefault,
    SwypeFast,
    HashNoSwype,
}
