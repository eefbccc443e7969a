/*
 * Asks the server for withdrawal fee information with a session-bound GET. It parses the JSON
 * reply into a WithdrawTokensInfoReply, which gives the fee and the minimum amount.
 */
package io.prover.common.v1.transport.api2.payments.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.payments.response.WithdrawTokensInfoReply;
import io.prover.common.v1.transport.model.IWithdrawTokensFeeInfo;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTokensInfoRequest extends ProverApi2Request<IWithdrawTokensFeeInfo> {
    public WithdrawTokensInfoRequest(OkHttpClient client, Session session, INetworkRequestListener<IWithdrawTokensFeeInfo> listener) {
        super(client, session, RequestType.Get, "/payments/Payments/WithdrawInfo", listener);
    }

    @Override
    protected IWithdrawTokensFeeInfo parse(String body, int code) throws IOException, JSONException {
        // The status code is not used; a malformed body or a missing "data" object leads to
        // JSONException.
        return new WithdrawTokensInfoReply(new JSONObject(body));
    }
}
