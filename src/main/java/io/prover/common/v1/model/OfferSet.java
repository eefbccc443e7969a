/*
 * Holds at most one offer per OrderType in arrays indexed by ordinal, with an int state per slot
 * that OfferStorage updates as requests start, finish, fail or are cancelled. A SwypeFull or
 * SwypeFast offer is also stored in the SwypeServerDefault slot, so add, remove and
 * setOfferBeingUsed keep the two in step and totalCost skips the mirror. offersToRequest turns the
 * states into the list of types to fetch, and getOffersState reports the highest state of any
 * slot.
 */
package io.prover.common.v1.model;

import io.prover.common.transport.OrderType;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IOffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class OfferSet {
    private final IOffer[] offers = new IOffer[OrderType.values().length];
    private final int[] offerState = new int[OrderType.values().length];

    public final Set<OrderType> orderTypes;

    public OfferSet(Set<OrderType> orderTypes) {
        this.orderTypes = Collections.unmodifiableSet(orderTypes);
        for(OrderType orderType : orderTypes) {
            // Each tracked type starts at state 4, which offersToRequest always requests, so the
            // first call asks for every tracked type; untracked slots stay 0 and are skipped.
            offerState[orderType.ordinal()] = 4;
        }
    }

    public boolean areAllOffersOk() {
        // Checks only tracked types, so an empty set gives true.
        for (OrderType type : orderTypes) {
            final IOffer offer = offers[type.ordinal()];
            if (offer == null || offer.isOutdated()) {
                return false;
            }
        }

        return true;
    }

    void add(IOffer offer) {
        final int ordinal = offer.orderType().ordinal();
        offers[ordinal] = offer;
        offerState[ordinal] = 1;

        switch (offer.orderType()) {
            case SwypeFull:
            case SwypeFast:
                // a swype offer also serves as the server-default swype offer
                offers[OrderType.SwypeServerDefault.ordinal()] = offer;
                offerState[OrderType.SwypeServerDefault.ordinal()] = 1;
                break;

            default:
        }
    }

    public Coins totalCost() {
        // Offers other than HashNoSwype are summed and compared with the HashNoSwype price, and
        // the larger is returned; e.g. swype 5 plus QR 3 gives 8, which beats a hash price of 6,
        // while a hash price of 10 would be returned instead. With no offers both stay ZERO.
        Coins sum = Coins.ZERO;
        Coins hashPost = Coins.ZERO;
        for (int i = 0; i < offers.length; i++) {
            // the server-default slot mirrors a swype offer counted elsewhere
            if (i == OrderType.SwypeServerDefault.ordinal()) continue;

            final IOffer offer = offers[i];
            if (offer != null) {
                if (offer.orderType() == OrderType.HashNoSwype) {
                    hashPost = offer.maxPrice();
                } else {
                    sum = sum.add(offer.maxPrice());
                }
            }
        }

        if (sum.compareTo(hashPost) <= 0) {
            return hashPost;
        }

        return sum;
    }

    public Coins totalCostCoins() {
        return totalCost();
    }

    public IOffer getOffer(OrderType type) {
        return offers[type.ordinal()];
    }

    public IOffer getSwypeCodeOffer() {
        // Returns the swype-type offer in the lowest-ordinal slot, or null when none is held.
        for (int i = 0; i < offers.length; i++) {
            IOffer offer = offers[i];
            if (offer != null) {
                switch (offer.orderType()) {
                    case SwypeFull:
                    case SwypeFast:
                    case SwypeServerDefault:
                        return offer;

                    default:
                }
            }
        }

        return null;
    }

    public List<IOffer> outdatedOffers() {
        // Returns null rather than an empty list when nothing is outdated; since the
        // server-default slot may hold the same object as a swype slot, that offer can be listed
        // twice.
        List<IOffer> result = null;
        for(int i = 0; i < offers.length; i ++) {
            final IOffer offer = offers[i];
            if(offer != null && offer.isOutdated()) {
                if(result == null) {
                    result = new ArrayList<>();
                }
                result.add(offer);
            }
        }
        return result;
    }

    public List<OrderType> offersToRequest() {
        List<OrderType> result = null;
        // Every slot is scanned, not just tracked types, so a slot that setOfferBeingUsed gives
        // state 2, such as SwypeServerDefault, is listed too; states 3 and 5 fall to default and
        // are not requested. Returns null when nothing needs a request.
        for(int i = 0; i < offers.length; i ++) {
            boolean requestOffer = false;

            switch (offerState[i]) {
                case 2:
                case 4:
                case 6:
                    requestOffer = true;
                    break;

                case 1:
                    if(offers[i] == null || offers[i].isOutdated()) {
                        requestOffer = true;
                    }
                    break;

                default:
                    break;
            }

            if(requestOffer) {
                if(result == null) {
                    result = new ArrayList<>();
                }

                result.add(OrderType.values()[i]);
            }
        }
        return result;
    }

    void setOfferState(OrderType orderType, int state) {
        offerState[orderType.ordinal()] = state;
    }

    void remove(IOffer offer) {
        final int ordinal = offer.orderType().ordinal();
        // The slot is cleared only when it still holds this very object, so removing an offer that
        // was already replaced leaves the newer one in place.
        if(offers[ordinal] == offer) {
            offers[ordinal] = null;
            offerState[ordinal] = 3;
        }

        switch (offer.orderType()) {
            case SwypeFull:
            case SwypeFast:
                if(offers[OrderType.SwypeServerDefault.ordinal()] == offer) {
                    offers[OrderType.SwypeServerDefault.ordinal()] = null;
                }
                // The server-default state becomes 3 only when that slot ends up empty; if it
                // holds a different offer its state is kept.
                if(offers[OrderType.SwypeServerDefault.ordinal()] == null) {
                    offerState[OrderType.SwypeServerDefault.ordinal()] = 3;
                }
                break;

            default:
        }
    }

    void setOfferBeingUsed(IOffer offer) {
        final int ordinal = offer.orderType().ordinal();
        if(offers[ordinal] == offer) {
            offers[ordinal] = null;
            offerState[ordinal] = 2;
        }

        switch (offer.orderType()) {
            case SwypeFull:
            case SwypeFast:
                // Unlike remove, the server-default slot is cleared and set to 2 without checking
                // which offer it holds.
                offers[OrderType.SwypeServerDefault.ordinal()] = null;
                offerState[OrderType.SwypeServerDefault.ordinal()] = 2;
                break;

            default:
        }
    }

    public int getOffersState() {
        // Starts at 0, so with no states set the result is 0; states 1, 4 and 5 give 5.
        int state = 0;

        for(int i = 0; i < offerState.length; i ++) {
            if (offerState[i] > state) {
                state = offerState[i];
            }
        }

        return state;
    }

    public int getOfferState(OrderType orderType) {
        return offerState[orderType.ordinal()];
    }
}
