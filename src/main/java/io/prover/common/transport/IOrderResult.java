/*
 * One result type that joins the QR code, swype code and file-hash result contracts.
 */
package io.prover.common.transport;

public interface IOrderResult extends IQrCodeOrderResult, ISwypeCodeOrderResult, IPostFileHashOrderResult {

}
