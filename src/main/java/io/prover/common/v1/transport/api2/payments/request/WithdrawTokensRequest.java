/*
 * Sends a token withdrawal with a session-bound POST. The destination address, PIN, app package
 * name and amount go in as parameters, and the reply is parsed into the balances before and after
 * the withdrawal.
 */
package io.prover.common.v1.transport.api2.payments.request;

import io.prover.common.ProverApplication;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.payments.response.WithdrawTokensReply;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;

import java.io.IOException;
import java.math.BigInteger;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTokensRequest extends ProverApi2Request<IWithdrawTokensReply> {
    public WithdrawTokensRequest(OkHttpClient client, Session session, String destAddress, String pin, BigInteger amount, INetworkRequestListener<IWithdrawTokensReply> listener) {
        super(client, session, RequestType.Post, "/payments/Payments/Withdraw", listener);

        addParameter("address", destAddress);
        // The PIN is sent under the parameter name "message".
        addParameter("message", pin);
        addParameter("application", ProverApplication.getAppPackageName());
        // The amount arrives in millionths and is sent as a decimal string; for example, 2500000
        // becomes 2.5, and Double.toString gives "2.5".
        addParameter("amount", Double.toString(amount.doubleValue() / 1e6));
    }

    @Override
    protected IWithdrawTokensReply parse(String body, int code) throws IOException, JSONException {
        return new WithdrawTokensReply(new JSONObject(body));
    }
}
