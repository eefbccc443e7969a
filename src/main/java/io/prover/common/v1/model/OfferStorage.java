/*
 * Fetches offers for the OfferSet's types through one lazily created OfferKeeperWithRepeater per
 * OrderType, each calling transport.getOffer for its type. Received offers are added to the shared
 * OfferSet and onOffersUpdated is notified, while the request start, cancel and error callbacks
 * update the set's per-type states so that offersToRequest knows what to ask for again. setRunning
 * and setRenewPolicy are stored and pushed to every existing keeper, and both request methods do
 * nothing while the policy is NONE.
 */
package io.prover.common.v1.model;

import android.os.Handler;

import io.prover.common.model.ListenerList1;
import io.prover.common.model.ListenerList2;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.transport.OfferKeeperWithRepeater;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.TransportV1;
import io.prover.common.v1.transport.api2.services.request.GetOfferRequest;
import io.prover.common.v1.transport.model.IOffer;

import java.util.List;

public class OfferStorage {
    /**
     * new Handler() binds to the Looper of the thread that builds the storage, so that thread must
     * have one; both listener lists and all keepers share this handler.
     */
    private final Handler handler = new Handler();

    public final ListenerList2<TransportV1.GetOfferErrorListener, OrderType, OfferSet> onGetOfferError =
            new ListenerList2<>(handler, TransportV1.GetOfferErrorListener::onGetOfferError);

    public final ListenerList1<TransportV1.OffersUpdatedListener, OfferSet> onOffersUpdated =
            new ListenerList1<>(handler, TransportV1.OffersUpdatedListener::onOffersUpdated);

    final OfferSet offerSet;

    private final ProverTransport transport;
    private final INetworkRequestListener parentNetworkListener;

    private final OfferKeeperWithRepeater[] keepers = new OfferKeeperWithRepeater[OrderType.values().length];

    private final OffersNetworkListener networkListener = new OffersNetworkListener();

    int renewPolicy = IOffer.RenewPolicy.NONE;
    private boolean running = true;

    public OfferStorage(OfferSet offerSet, ProverTransport transport, INetworkRequestListener parentNetworkListener) {
        this.offerSet = offerSet;
        this.transport = transport;
        this.parentNetworkListener = parentNetworkListener;
    }


    public OfferKeeperWithRepeater getKeeper(OrderType orderType) {
        if(keepers[orderType.ordinal()] == null) {
            // A keeper is created on first use and takes the current renew policy and running
            // state, so keepers created later still match setRenewPolicy and setRunning.
            keepers[orderType.ordinal()] = new OfferKeeperWithRepeater(
                    handler,
                    listener -> transport.getOffer(orderType, listener));
            // Both onGotKeeperOffer and the network listener's done callback call offerSet.add;
            // add just overwrites the slot, so getting the same offer through both leaves the same
            // contents, with one extra update notification.
            keepers[orderType.ordinal()].addListener(this::onGotKeeperOffer);
            keepers[orderType.ordinal()].addListener(networkListener);
            // The parent listener is attached to every keeper alongside the storage's own
            // listener.
            keepers[orderType.ordinal()].addListener(parentNetworkListener);
            keepers[orderType.ordinal()].setRenewPolicy(renewPolicy);
            keepers[orderType.ordinal()].setCancelled(!running);
        }

        return keepers[orderType.ordinal()];
    }

    private void onGotKeeperOffer(IOffer offer) {
        offerSet.add(offer);
        onOffersUpdated.postNotifyEvent(offerSet);
    }

    public void requestOffers() {
        // Policy NONE disables fetching.
        if(renewPolicy == IOffer.RenewPolicy.NONE) {
            return;
        }

        for(OrderType orderType : offerSet.orderTypes) {
            // Requests every tracked type regardless of its current state or offer.
            getKeeper(orderType).requestValue(null, true);
        }
    }

    public void requestMissingOffers() {
        if(renewPolicy == IOffer.RenewPolicy.NONE) {
            return;
        }


        final List<OrderType> typesToRequest = offerSet.offersToRequest();
        if(typesToRequest != null) {
            // Listeners are notified before any request starts, and only when at least one type
            // needs fetching.
            onOffersUpdated.postNotifyEvent(offerSet);

            for (OrderType orderType : typesToRequest) {
                getKeeper(orderType).requestValue(null, true);
            }
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
        for(int i = 0; i < keepers.length; i ++) {
            if(keepers[i] != null) {
                // Keepers created later take the same state in getKeeper.
                keepers[i].setCancelled(!running);
            }
        }
    }

    public void setRenewPolicy(int policy) {
        renewPolicy = policy;

        for(int i = 0; i < keepers.length; i ++) {
            if(keepers[i] != null) {
                keepers[i].setRenewPolicy(policy);
            }
        }
    }

    private class OffersNetworkListener implements INetworkRequestListener<IOffer> {
        @Override
        public void onNetworkRequestDone(NetworkRequest request, IOffer result) {
            offerSet.add(result);
            onOffersUpdated.postNotifyEvent(offerSet);
        }

        @Override
        public void onNetworkRequestCancel(NetworkRequest request) {
            // Only offer requests change state; a still-valid offer goes back to state 1 so it is
            // not requested again, otherwise the slot ends at 4 and offersToRequest will ask for
            // it again.
            if(request instanceof GetOfferRequest) {
                final OrderType orderType = ((GetOfferRequest) request).type;

                IOffer offer = offerSet.getOffer(orderType);
                if(offer != null && !offer.isOutdated()) {
                    offerSet.setOfferState(orderType, 1);
                } else {
                    // Removed first, as remove() marks the slot 3, which is never requested.
                    if (offer != null) {
                        offerSet.remove(offer);
                    }
                    offerSet.setOfferState(orderType, 4);
                }
            }
        }

        @Override
        public void onNetworkRequestError(NetworkRequest request, Exception e) {
            if(request instanceof GetOfferRequest) {
                // Error listeners are notified before the state changes; the slot then follows the
                // cancel logic but ends at 6 instead of 4.
                onGetOfferError.postNotifyEvent(((GetOfferRequest) request).type, offerSet);

                final OrderType orderType = ((GetOfferRequest) request).type;

                IOffer offer = offerSet.getOffer(orderType);
                if(offer != null && !offer.isOutdated()) {
                    offerSet.setOfferState(orderType, 1);
                } else {
                    // Removed first, as remove() marks the slot 3, which is never requested.
                    if (offer != null) {
                        offerSet.remove(offer);
                    }
                    offerSet.setOfferState(orderType, 6);
                }
            }
        }


        @Override
        public void onNetworkRequestStart(NetworkRequest request) {
            if(request instanceof GetOfferRequest) {
                OrderType orderType = ((GetOfferRequest) request).type;

                // State 5 is not among the states offersToRequest picks, so a type already being
                // fetched is not requested twice.
                offerSet.setOfferState(orderType, 5);
            }
        }
    }
}
