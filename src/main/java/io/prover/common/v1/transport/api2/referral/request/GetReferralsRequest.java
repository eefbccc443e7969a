/*
 * Loads the referrals under a given user, identified by that user's code, and returns them paired
 * with that user as a ReferralUserList. A single request asks for Integer.MAX_VALUE items per page
 * and sends no page index, so no paging is done here. Each element of the data items array becomes
 * a ReferralUser marked as not the current user.
 */
package io.prover.common.v1.transport.api2.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.referral.responce.ReferralUser;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.v1.transport.model.ReferralUserList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReferralsRequest extends ProverApi2Request<ReferralUserList> {

    private final IReferralUser rootUser;

    public GetReferralsRequest(
        final OkHttpClient httpClient,
        final Session session,
        final IReferralUser user,
        final INetworkRequestListener<ReferralUserList> listener
    ) {
        super(httpClient, session, RequestType.Get, "/payments/Referrals/GetReferrals", listener);
        // The user must be non-null, since its code is read on the next line. It is kept so that
        // the result and getRootUser can name whose referrals these are.
        this.rootUser = user;
        addParameter("Code", rootUser.getCode());
        addParameter("ItemsPerPage", Integer.toString(Integer.MAX_VALUE));
    }

    public IReferralUser getRootUser() {
        return rootUser;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected ReferralUserList parse(final String responseBody, final int responseCode) throws IOException, JSONException {
        final JSONArray referralsArray = new JSONObject(responseBody).getJSONObject("data").getJSONArray("items");
        // Presized to the array length, so the list ends with the same number and order of entries
        // as the reply.
        final List<IReferralUser> referrals = new ArrayList<>(referralsArray.length());
        for (int index = 0; index < referralsArray.length(); index++) {
            referrals.add(new ReferralUser(false, referralsArray.getJSONObject(index)));
        }
        return new ReferralUserList(rootUser, referrals);
    }
}
