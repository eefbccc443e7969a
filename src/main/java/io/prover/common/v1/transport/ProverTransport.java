/*
 * Builds and starts the app's server requests for account login and registration, PINs, balance,
 * in-app purchases, offers and transactions, token transfers, video verification, referrals and
 * game results, and hands each caller's listener to the request through a Transport wrapper. Most
 * calls first fetch the current session with getCheckSession and return null without sending
 * anything when it is missing. A single weakly held instance is shared through getInstance. Its
 * KeySecurityManager feeds key material into login, session renewal, PIN login and order requests.
 * Two LiveNetworkDataKeeper fields hold the balance and the currency rates, each fetched through a
 * method of this class.
 */
package io.prover.common.v1.transport;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.CountingRequestBody;
import io.prover.common.transport.base.INetworkRequestBasicListener;
import io.prover.common.transport.base.INetworkRequestErrorListener;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.transport.base.Transport;
import io.prover.common.transport.keeper.LiveNetworkDataKeeper;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.util.KeySecurityManager;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.v1.transport.auth.request.CreatePinRequest;
import io.prover.common.v1.transport.auth.request.LoginRequest;
import io.prover.common.v1.transport.auth.request.PinLoginRequest;
import io.prover.common.v1.transport.auth.request.RegisterRequest;
import io.prover.common.v1.transport.auth.request.RenewSessionRequest;
import io.prover.common.v1.transport.game.request.GameGetResultRequest;
import io.prover.common.v1.transport.game.request.GameSendResultRequest;
import io.prover.common.v1.transport.game.responce.GameGetResultResponce;
import io.prover.common.v1.transport.game.responce.GameSendResultResponse;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;
import io.prover.common.v1.transport.model.IReferralBonusesList;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;
import io.prover.common.v1.transport.model.ReferralUserList;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.referral.request.GetReferalBonusesListRequest;
import io.prover.common.v1.transport.referral.request.GetReferalUserRequest;
import io.prover.common.v1.transport.referral.request.GetRefererRequest;
import io.prover.common.v1.transport.referral.request.GetReferralsRequest;
import io.prover.common.v1.transport.referral.request.GetTotalReferralBonusesAmountRequest;
import io.prover.common.v1.transport.referral.request.SetReferrerRequest;
import io.prover.common.v1.transport.referral.responce.ReferalBonus;
import io.prover.common.v1.transport.referral.responce.ReferalBonusesList;
import io.prover.common.v1.transport.request.GetBalanceRequest;
import io.prover.common.v1.transport.request.GetCurrencyRatesRequest;
import io.prover.common.v1.transport.request.GetInappListRequest;
import io.prover.common.v1.transport.request.GetOfferRequest;
import io.prover.common.v1.transport.request.NotifyServerOfInAppPurchaseRequest;
import io.prover.common.v1.transport.request.OrderTransactionRequest;
import io.prover.common.v1.transport.request.ReceiveTransactionResultRequest;
import io.prover.common.v1.transport.request.WithdrawTokensRequest;
import io.prover.common.v1.transport.responce.Balance;
import io.prover.common.v1.transport.responce.CurrencyRates;
import io.prover.common.v1.transport.responce.OrderResult;
import io.prover.common.v1.transport.responce.ServerInAppPurchaseResponce;
import io.prover.common.v1.transport.verification.request.VerificationCheckResultRequest;
import io.prover.common.v1.transport.verification.request.VerificationPassRequest;
import io.prover.common.v1.transport.verification.request.VerificationSendFileRequest;
import io.prover.common.v1.transport.verification.request.VerificationStartRequest;
import io.prover.common.v1.transport.verification.responce.VerificationPassReply;
import io.prover.common.v1.transport.verification.responce.VerificationResultReply;
import io.prover.common.v1.transport.verification.responce.VerificationStartReply;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.List;

public class ProverTransport extends Transport {


    /**
     * Built once from the Context in the constructor: login sends its encoded public key, while
     * renewSession, pinLogin and orderTransaction receive the manager itself.
     */
    private final KeySecurityManager securityManager;

    /**
     * Held weakly, so once no caller keeps a strong reference the instance can be collected, and
     * the next getInstance call then builds a new one.
     */
    private static WeakReference<ProverTransport> instance;
    /**
     * The keeper fetches through getBalance, which returns null without a request when there is no
     * session; its first argument is 5 * 60000L = 300000.
     */
    public final LiveNetworkDataKeeper<Balance> balance = new LiveNetworkDataKeeper<>(5 * 60000L, this::getBalance);
    /**
     * Same arrangement for currency rates through the private getCurrencyRates, with a first
     * argument of 10 * 60000L = 600000.
     */
    public final LiveNetworkDataKeeper<CurrencyRates> currencyRatesKeeper = new LiveNetworkDataKeeper<>(10 * 60000L, this::getCurrencyRates);

    /**
     * Double-checked creation: the reference is read once without the lock and again inside the
     * block, so two threads that both see null still build only one instance. The monitor is the
     * AuthManager class object, not this class.
     */
    public static ProverTransport getInstance(Context context){
        ProverTransport tmp = instance == null ? null : instance.get();
        if(tmp == null){
            synchronized (AuthManager.class) {
                tmp = instance == null ? null : instance.get();
                if(tmp == null){
                    instance = new WeakReference<>(tmp = new ProverTransport(context));
                }
            }
        }
        return tmp;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private ProverTransport(Context context) {
        this.securityManager = new KeySecurityManager(context);
    }

    /**
     * Needs no session: the request gets only the login and password, and the listener receives a
     * Boolean.
     */
    public ProverRequest register(String login, String password, INetworkRequestBasicListener<Boolean> networkRequestBasicListener){
        final RegisterRequest newRequest = new RegisterRequest(client, login, password,
                new Transport.NetworkRequestWrapper<>(networkRequestBasicListener));
        return newRequest.execute();
    }

    /**
     * Sends the device public key with the credentials, and the SessionRequestWrapper receives the
     * resulting Session.
     */
    public ProverRequest login(String login, String password, INetworkRequestBasicListener<Session> listener){
        final LoginRequest newRequest = new LoginRequest(client, login, password, securityManager.getPublicKeyEncoded(),
                new Transport.SessionRequestWrapper(listener));
        return newRequest.execute();
    }
    
    /**
     * Does nothing when there is no session or the session has expired, so only a still-valid
     * session is renewed. The wrapper is given a null listener, so no caller hears the outcome.
     */
    public void renewSession(){
        final Session session = SessionManager.INSTANCE.getSession();
        if (session != null && !session.expired()){
            final RenewSessionRequest newRequest = new RenewSessionRequest(client, session, securityManager,
                    new Transport.SessionRequestWrapper(null));
            newRequest.execute();
        }
    }

    /**
     * Reads straight from SessionManager.INSTANCE without any check, so it may return null or an
     * expired session.
     */
    public Session getSession(){
        return SessionManager.INSTANCE.getSession();
    }
    
    /**
     * Unlike pinLogin, creating a PIN requires an existing session and returns null without a
     * request when getCheckSession finds none.
     */
    public ProverRequest createPin(int[] pin, INetworkRequestBasicListener<Boolean> listener){
        Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final CreatePinRequest newRequest = new CreatePinRequest(client, pin, session,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * Needs no session: the PIN and the security manager go to the request, and the result arrives
     * as a Session through SessionRequestWrapper.
     */
    public ProverRequest pinLogin(int[] pin,
                                                    INetworkRequestBasicListener<Session> listener){
        final PinLoginRequest newRequest = new PinLoginRequest(client, pin, securityManager,
                new Transport.SessionRequestWrapper(listener));
        return newRequest.execute();
    }

    /**
     * Sent without a session, so the product list can be loaded before login.
     */
    public ProverRequest getInAppProductsInfo(INetworkRequestBasicListener<List<IProverInAppSkuInfo>> listener){
        final GetInappListRequest getInappListRequest = new GetInappListRequest(client, new Transport.NetworkRequestWrapper<>(listener));
        return getInappListRequest.execute();
    }
    
    /**
     * Also the fetch function of the balance keeper, which passes in its own listener.
     */
    public ProverRequest getBalance(INetworkRequestBasicListener<Balance> listener){
        Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final GetBalanceRequest newRequest = new GetBalanceRequest(client, session,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }
    
    /**
     * Passes the billing library Purchase to the server under the current session.
     */
    public ProverRequest notifyServerOfInAppPurchase(Purchase purchase,
                                                    INetworkRequestBasicListener<ServerInAppPurchaseResponce> listener){
        Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final NotifyServerOfInAppPurchaseRequest newRequest = new NotifyServerOfInAppPurchaseRequest(client, purchase, session,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * The OrderType selects which offer the server is asked for.
     */
    public ProverRequest getOffer(OrderType type,
                                   INetworkRequestBasicListener<IOffer> listener){
        final Session session = getCheckSession(listener);
        if (session == null) {
            return null;
        }

        final GetOfferRequest request = new GetOfferRequest(client, type,
                session, new Transport.NetworkRequestWrapper<>(listener));
        return request.execute();
    }

    /**
     * The session check runs before the offer check, so with neither present the missing session
     * decides the outcome.
     */
    public ProverRequest orderTransaction(IOffer offer, OrderRequestData requestData,
                                   INetworkRequestBasicListener<IOfferResult> listener){
        Session session = getCheckSession(listener);
        if(session == null)
            return null;
        if(offer == null){
            // The null-offer error is posted through handler only when the listener also
            // implements INetworkRequestErrorListener. Other listeners get nothing, and the caller
            // only sees the null return.
            if(listener instanceof INetworkRequestErrorListener)
                handler.post(() ->
                        ((INetworkRequestErrorListener)listener).onNetworkRequestError(null, new NullPointerException("Offer is null")));
            return null;
        }

        final OrderTransactionRequest newRequest = new OrderTransactionRequest(client, session, securityManager, offer, requestData,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * Takes the same offer and request data as orderTransaction, so the two calls can be paired to
     * place an order and then read its result.
     */
    public ProverRequest getTransactionResult(IOffer offer, OrderRequestData requestData,
                                  INetworkRequestBasicListener<OrderResult> listener){
        Session session = getCheckSession(listener);
        if(session == null)
            return null;

        final ReceiveTransactionResultRequest newRequest = new ReceiveTransactionResultRequest(client, offer, requestData, session,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * Starts the verification flow. The VerificationStartReply it delivers is the input that
     * passVideoVerificationPOW needs.
     */
    public ProverRequest startVideoVerification(INetworkRequestListener<VerificationStartReply> listener){
        Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final VerificationStartRequest newRequest = new VerificationStartRequest(client, session, new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * Sends no session: the start reply and the computed BigInteger solution are all the request
     * carries.
     */
    public ProverRequest passVideoVerificationPOW(VerificationStartReply verificationStartReply, BigInteger solution,
                                                  INetworkRequestListener<VerificationPassReply> listener){
        final VerificationPassRequest newRequest = new VerificationPassRequest(client, verificationStartReply, solution,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * Returns the request object rather than the value of execute(), so the caller keeps a handle
     * on the upload. The extra listener receives progress from CountingRequestBody while the file
     * is sent.
     */
    public VerificationSendFileRequest videoVerifySendFile(VerificationSendFileRequest.RequestData requestData,
                                                  INetworkRequestListener<Boolean> listener,
                                                  CountingRequestBody.UploadProgressListener uploadProgressListener){
        final VerificationSendFileRequest newRequest = new VerificationSendFileRequest(client,
                requestData, new Transport.NetworkRequestWrapper<>(listener), uploadProgressListener);
        newRequest.execute();
        return newRequest;
    }

    /**
     * Uses the same RequestData type as the file upload, and like it sends no session.
     */
    public ProverRequest checkVideoVerificationResult(VerificationSendFileRequest.RequestData requestData,
                                                         INetworkRequestListener<VerificationResultReply> listener){
        final VerificationCheckResultRequest newRequest = new VerificationCheckResultRequest(client,
                requestData, new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * Resets only the balance keeper; currencyRatesKeeper keeps its value.
     */
    public void clearStoredValues(){
        balance.clear();
    }

    /**
     * Builds the same WithdrawTokensRequest as doMoneyTransfer, with the flag set to true instead
     * of false. That flag is the only difference between the two calls.
     */
    public ProverRequest getTransferFee(String recipient, String coins, BigInteger coinsCount,
                                                     INetworkRequestBasicListener<IWithdrawTokensReply> listener) {
        final Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final WithdrawTokensRequest newRequest = new WithdrawTokensRequest(client, session, true,
                coinsCount, recipient, coins, new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * Same arguments as getTransferFee, with the flag false, so a caller can ask for the fee first
     * and then send this with identical values.
     */
    public ProverRequest doMoneyTransfer(String recipient, String coins, BigInteger coinsCount,
                                                      INetworkRequestBasicListener<IWithdrawTokensReply> listener) {
        final Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final WithdrawTokensRequest newRequest = new WithdrawTokensRequest(client, session, false,
                coinsCount, recipient, coins, new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    public ProverRequest getReferrer(INetworkRequestListener<IReferralUser> listener){
        final Session session = getCheckSession(listener);
        if(session == null)
            return null;
        // Both middle arguments are null, unlike getReferralUser, which passes its two strings in
        // the same kind of position.
        final GetRefererRequest newRequest = new GetRefererRequest(client, session, null, null,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * The isPhone flag and the two strings go to the request unchanged, in the order given.
     */
    public ProverRequest getReferralUser(boolean isPhone, String num1, String num2,
                                          INetworkRequestListener<IReferralUser> listener){
        final Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final GetReferalUserRequest newRequest = new GetReferalUserRequest(client, session,
                isPhone, num1, num2,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * Both timestamps go unchanged to the request that totals referral bonuses.
     */
    public ProverRequest getBonusAmount(long fromTimestamp, long toTimestamp, INetworkRequestListener<Coins> listener){
        final Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final GetTotalReferralBonusesAmountRequest newRequest = new GetTotalReferralBonusesAmountRequest(client, session,
                fromTimestamp, toTimestamp, new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * Pages backwards by timestamp: start is taken to be the last page received. Any other
     * IReferralBonusesList type, null, or an empty list gives the 0L, 0L bounds.
     */
    public ProverRequest getReferrerBonuses(IReferralBonusesList start, int count, INetworkRequestListener<IReferralBonusesList> listener){
        final Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final ProverRequest newRequest;
        if(start instanceof ReferalBonusesList && ((ReferalBonusesList) start).bonuses.size() > 0) {
            // The last entry of the previous page sets the upper bound. For example, a last
            // timestamp of 1000 makes the next request ask for bonuses up to 999, one below it.
            ReferalBonus lastBonus = ((ReferalBonusesList) start).bonuses.get(((ReferalBonusesList) start).bonuses.size() - 1);

            newRequest = new GetReferalBonusesListRequest(client, session,
                    0L, lastBonus.getTimestamp() - 1L, count,
                    new Transport.NetworkRequestWrapper<>(listener));
        }else{
            // With no usable previous page both bounds are zero; only count limits the size.
            newRequest = new GetReferalBonusesListRequest(client, session,
                    0L, 0L, count,
                    new Transport.NetworkRequestWrapper<>(listener));
        }
        return newRequest.execute();
    }

    public ProverRequest setReferrer(String name, String num, INetworkRequestListener<Boolean> listener){
        final Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final SetReferrerRequest newRequest = new SetReferrerRequest(client, session, name, num,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * The start user is passed as-is, presumably as the point the next list continues from.
     */
    public ProverRequest getReferrals(IReferralUser start, INetworkRequestListener<ReferralUserList> listener){
        final Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final GetReferralsRequest newRequest = new GetReferralsRequest(client, session, start,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * The GameMode picks which result the server returns.
     */
    public ProverRequest getGameResult(GameMode mode, INetworkRequestListener<GameGetResultResponce> listener){
        final Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final GameGetResultRequest newRequest = new GameGetResultRequest(client, session, mode,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * The GeoTag is sent together with the game data under the current session.
     */
    public ProverRequest sendGameResult(GameData gameResult, GeoTag geoTag, INetworkRequestListener<GameSendResultResponse> listener){
        final Session session = getCheckSession(listener);
        if(session == null)
            return null;
        final GameSendResultRequest newRequest = new GameSendResultRequest(client, session, gameResult, geoTag,
                new Transport.NetworkRequestWrapper<>(listener));
        return newRequest.execute();
    }

    /**
     * Private and void because its only caller here is currencyRatesKeeper. With no session it
     * sends nothing, and the keeper's listener hears only what getCheckSession reports.
     */
    private void getCurrencyRates(INetworkRequestListener<CurrencyRates> listener){
        final Session session = getCheckSession(listener);
        if(session == null)
            return;
        final GetCurrencyRatesRequest newRequest = new GetCurrencyRatesRequest(client, session, new Transport.NetworkRequestWrapper<>(listener));
        newRequest.execute();
    }

}
