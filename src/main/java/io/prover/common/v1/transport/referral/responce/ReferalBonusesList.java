/*
 * Wraps one page of referral bonuses together with the time window it was requested for. Each
 * bonus is parsed as a ReferalBonus. The window decides isListHead, while the server's
 * "limit_reached" flag decides isListEndReached.
 */
package io.prover.common.v1.transport.referral.responce;

import io.prover.common.v1.transport.model.IReferralBonus;
import io.prover.common.v1.transport.model.IReferralBonusesList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferalBonusesList implements IReferralBonusesList {
    public final long requestTimeStart;
    public final long requestTimeEnd;
    public final boolean limitReached;
    public final List<ReferalBonus> bonuses;

    public ReferalBonusesList(JSONObject json, long requestTimeStart, long requestTimeEnd) throws JSONException {
        this.requestTimeStart = requestTimeStart;
        this.requestTimeEnd = requestTimeEnd;
        // "limit_reached" and "bonuses" are both required, and a missing key throws a
        // JSONException.
        limitReached = json.getBoolean("limit_reached");
        JSONArray bonusesJson = json.getJSONArray("bonuses");
        List<ReferalBonus> bonuses = new ArrayList<>(bonusesJson.length());
        for(int i=0; i< bonusesJson.length(); i++) {
            bonuses.add(new ReferalBonus(bonusesJson.getJSONObject(i)));
        }
        // The list is wrapped read-only so the public field cannot be changed after parsing.
        this.bonuses = Collections.unmodifiableList(bonuses);
    }

    @Override
    public boolean isListHead() {
        if(requestTimeEnd == 0 && requestTimeStart == 0) {
            return true;
        }
        return false;
    }

    @Override
    public Collection<? extends IReferralBonus> getBonuses() {
        return bonuses;
    }

    @Override
    public boolean isListEndReached() {
        return limitReached;
    }
}
