/*
 * Parses one page of referral bonuses from the reply's data object. It keeps the server's
 * one-based page index, the page count and an unmodifiable list of ReferralBonus items. isListHead
 * and isListEndReached compare that index with 1 and with totalPages so a caller can tell where
 * the page sits.
 */
package io.prover.common.v1.transport.api2.referral.responce;

import io.prover.common.v1.transport.model.IReferralBonus;
import io.prover.common.v1.transport.model.IReferralBonusesList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralBonusList implements IReferralBonusesList {

    private final List<IReferralBonus> items;

    public final int pageIndex;
    public final int totalPages;

    private final int itemsPerPage;

    public ReferralBonusList(JSONObject source) throws JSONException {
        final JSONObject data = source.getJSONObject("data");
        pageIndex = data.getInt("pageIndex");
        totalPages = data.getInt("totalPages");
        itemsPerPage = data.getInt("itemsPerPage");
        final JSONArray itemsArray = data.getJSONArray("items");
        final List<IReferralBonus> items = new ArrayList<>(itemsArray.length());
        for (int index = 0; index < itemsArray.length(); index++) {
            items.add(new ReferralBonus(itemsArray.getJSONObject(index)));
        }
        // Wrapped so that callers of getBonuses cannot change the parsed list.
        this.items = Collections.unmodifiableList(items);
    }

    @Override
    public boolean isListHead() {
        return pageIndex == 1; // NB: pageIndex starts with 1, not with 0
    }

    @Override
    public Collection<? extends IReferralBonus> getBonuses() {
        return items;
    }

    @Override
    public boolean isListEndReached() {
        // With 3 total pages, only the page with pageIndex 3 reports the end.
        return pageIndex == totalPages;
    }
}
