/*
 * Holds the offer and the swype code result shared by GetSwypeFullTask and its two steps. reset
 * returns the same instance with its result kept.
 */
package io.prover.common.v1.transport.api2.task.getswypefull;

import io.prover.common.transport.ISwypeCodeOrderResult;
import io.prover.common.v1.transport.api2.task.order.OrderData;
import io.prover.common.v1.transport.model.IOffer;

public class GetSwypeFullData extends OrderData<ISwypeCodeOrderResult> {
    private ISwypeCodeOrderResult result;

    public GetSwypeFullData(IOffer offer) {
        super(offer);
    }

    @Override
    public GetSwypeFullData reset() {
        return this;
    }

    @Override
    public ISwypeCodeOrderResult getResult() {
        return result;
    }

    /**
     * Called by WaitForSwypeFullResult when polling finishes and by the task's fake path.
     */
    public void setResult(ISwypeCodeOrderResult result) {
        this.result = result;
    }
}
