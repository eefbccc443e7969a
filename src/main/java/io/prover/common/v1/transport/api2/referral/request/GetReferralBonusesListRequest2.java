/*
 * Requests one page of referral bonuses, sending the page size and page number as query
 * parameters. The reply is parsed into a ReferralBonusList, which reports whether it is the first
 * or last page. Callers count pages from zero while the server counts from one, so the index is
 * shifted here and compared against one again in ReferralBonusList.
 */
package io.prover.common.v1.transport.api2.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.referral.responce.ReferralBonusList;
import io.prover.common.v1.transport.model.IReferralBonusesList;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReferralBonusesListRequest2 extends ProverApi2Request<IReferralBonusesList> {


    public GetReferralBonusesListRequest2(OkHttpClient httpClient, Session session,
                                          int pageIndex, int itemsPerPage,
                                          INetworkRequestListener<IReferralBonusesList> listener) {
        super(httpClient, session, RequestType.Get, "/payments/Referrals/Bonuses", listener);

        addParameter("ItemsPerPage", Integer.toString(itemsPerPage));
        // For example, a caller's pageIndex 0 is sent as "1".
        addParameter("PageIndex", Integer.toString(pageIndex + 1)); // NB: PageIndex starts with 1, not with 0
    }

    @Override
    protected IReferralBonusesList parse(String responseBody, int responseCode) throws IOException, JSONException {
        return new ReferralBonusList(new JSONObject(responseBody));
    }
}
