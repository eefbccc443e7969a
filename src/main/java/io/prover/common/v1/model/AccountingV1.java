/*
 * Client-side accounting that ties an OfferSet to the transport: it reads the balance and currency
 * rates from holders the transport provides, drives an OfferStorage that fetches offers, and
 * answers whether the main task can run. setBeReadyToWork and setBeReadyToStart switch the
 * storage's renew policy between the default and NONE, and only their ready branch requests
 * anything. The same OfferSet instance is handed to the storage, so offers it receives are seen
 * here.
 */
package io.prover.common.v1.model;

import androidx.lifecycle.LiveData;

import io.prover.common.transport.OrderType;
import io.prover.common.transport.keeper.LiveNetworkDataKeeper;
import io.prover.common.v1.transport.api2.TransportV1;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.ICurrencyRates;
import io.prover.common.v1.transport.model.IOffer;

public class AccountingV1 implements IClientAccounting {
    /**
     * Renew policy given to the storage whenever this is made ready; NONE is used otherwise.
     */
    private static final int DEFAULT_OFFER_RENEW_POLICY = IOffer.RenewPolicy.EXPIRE_TIME;

    public final OfferSet offers;

    public final LiveNetworkDataKeeper<IBalance> balance;
    public final LiveData<ICurrencyRates> currencyRates;

    public final OfferStorage offerStorage;


    public AccountingV1(OfferSet offerSet, TransportV1 transport) {
        this.offers = offerSet;
        this.balance = transport.getBalanceKeeper();
        this.currencyRates = transport.getRatesLiveData();
        this.offerStorage = transport.createOfferStorage(offerSet);

        // Registers this with the transport only after every field is assigned, so a callback from
        // the transport sees a fully built object.
        transport.setAccounting(this);
    }


    @Override
    public boolean isBalanceEnoughForMainTask() {
        // Returns false until the balance keeper holds a value.
        final IBalance balance = this.balance.getValue();
        if (balance == null) {
            return false;
        }

        // The QR offer is checked first and a swype offer only stands in when no QR offer is held;
        // e.g. 10 coins against a maxPrice of 10 passes, since the test is >=.
        IOffer offerQr = getQrCodeOffer();
        if (offerQr == null) {
            offerQr = getSwypeCodeOffer();
        }

        if (offerQr == null) {
            return false;
        }

        return balance.getCoins().compareTo(offerQr.maxPrice()) >= 0;
    }

    @Override
    public boolean isReadyForMainTask() {
        return offers.areAllOffersOk();
    }

    @Override
    public void setBeReadyToWork(boolean ready) {
        // The policy is set before requesting because requestOffers does nothing while the policy
        // is NONE.
        offerStorage.setRunning(ready);
        offerStorage.setRenewPolicy(ready
                ? DEFAULT_OFFER_RENEW_POLICY
                : IOffer.RenewPolicy.NONE);

        // Only the ready branch fetches: every tracked offer is requested and the balance keeper
        // is asked to update.
        if(ready) {
            offerStorage.requestOffers();
            this.balance.update(true);
        }
    }

    @Override
    public void setBeReadyToStart(boolean ready) {
        // Unlike setBeReadyToWork, this leaves the running flag alone and asks only for the types
        // that offersToRequest reports.
        offerStorage.setRenewPolicy(ready
                ? DEFAULT_OFFER_RENEW_POLICY
                : IOffer.RenewPolicy.NONE);

        if(ready) {
            requestMissingOffers();
        }
    }

    @Override
    public void requestMissingOffers() {
        offerStorage.requestMissingOffers();
    }

    public void onOrderConfirmed(IOffer offer) {
        // Clears the offer's slot and gives it state 2, which offersToRequest always requests; the
        // keeper for that order type is then cleared too.
        offers.setOfferBeingUsed(offer);

        offerStorage.getKeeper(offer.orderType()).clear();
    }

    public IOffer getOfferPostHashNoSwype() {
        return offers.getOffer(OrderType.HashNoSwype);
    }

    public IOffer getSwypeCodeOffer() {
        return offerStorage.offerSet.getSwypeCodeOffer();
    }

    public IOffer getQrCodeOffer() {
        return offerStorage.offerSet.getOffer(OrderType.QrCode);
    }

    @Override
    public ICurrencyRates getCurrencyRates() {
        return currencyRates.getValue();
    }

    @Override
    public int getOffersState() {
        return offers.getOffersState();
    }

    @Override
    public IBalance getBalance() {
        return balance.getValue();
    }
}
