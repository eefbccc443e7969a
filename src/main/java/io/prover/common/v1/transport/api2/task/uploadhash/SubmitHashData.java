/*
 * Carries one hash-submission order: the offer, the document, its digest, a geo tag and the result
 * that the wait step stores. getResult stays null until that step sets it, and OrderTask checks
 * that to decide the order is done.
 */
package io.prover.common.v1.transport.api2.task.uploadhash;

import io.prover.common.transport.IOrderData;
import io.prover.common.transport.IPostFileHashOrderResult;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.transport.api2.task.order.OrderData;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.writeable.IWriteableDocument;

public class SubmitHashData extends OrderData<IPostFileHashOrderResult> implements IOrderData {
    private final byte[] digest;

    /**
     * This is the only field that changes after construction. WaitForHashConfirmedPlaced sets it
     * once the server no longer reports the order as pending.
     */
    private IPostFileHashOrderResult result;
    private final IWriteableDocument file;
    private final GeoTag geoTag;

    SubmitHashData(IOffer offer, IWriteableDocument file, byte[] digest, GeoTag geoTag) {
        super(offer);
        this.file = file;
        this.digest = digest;
        this.geoTag = geoTag;
    }

    @Override
    public IPostFileHashOrderResult getResult() {
        return result;
    }

    void setResult(IPostFileHashOrderResult result) {
        this.result = result;
    }

    @Override
    public byte[] getDigest() {
        return digest;
    }

    @Override
    public GeoTag getGeoTag() {
        return geoTag;
    }

    public IWriteableDocument getFile() {
        return file;
    }

    @Override
    public String getMessage() {
        return null;
    }

    /**
     * Returns the same instance, so a reset keeps the stored result and the sent flag.
     */
    @Override
    public SubmitHashData reset() {
        return this;
    }
}
