/*
 * Gives the app one shared transport object that builds and starts the typed network requests for
 * login, PIN, in-app purchases, offers and orders, token withdrawals, referrals, verification
 * sessions, games and currency quotes. Methods that need a session first fetch it through
 * getCheckSession, wrap the caller's listener, and return the running request, or null when no
 * usable session comes back. Requests that produce a session go through the inner
 * SessionRequestWrapper, which stores the refresh token from a ProverApi2Session, encrypted, in
 * private shared preferences. pinLogin reads that token back and logout removes it. The instance
 * is held weakly and built off the main thread, and balance and currency rates are cached in
 * LiveNetworkDataKeeper objects fed by private fetch methods.
 */
package io.prover.common.v1.transport.api2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import io.prover.common.model.IOpenable;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.CountingRequestBody;
import io.prover.common.transport.base.INetworkRequestBasicListener;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.transport.base.Transport;
import io.prover.common.transport.keeper.LiveNetworkDataKeeper;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.util.KeySecurityManager;
import io.prover.common.v1.transport.api2.auth.LoginRequest;
import io.prover.common.v1.transport.api2.auth.PinLoginRequest;
import io.prover.common.v1.transport.api2.auth.ProverApi2Session;
import io.prover.common.v1.transport.api2.auth.RefreshSessionRequest;
import io.prover.common.v1.transport.api2.auth.RegisterAndLoginRequest;
import io.prover.common.v1.transport.api2.auth.SetPinCodeRequest;
import io.prover.common.v1.transport.api2.game.GetPlayerResultsRequest;
import io.prover.common.v1.transport.api2.game.SubmitGameResultRequest;
import io.prover.common.v1.transport.api2.hashcash.HashCash;
import io.prover.common.v1.transport.api2.payments.request.GetCurrencyQuotesRequest;
import io.prover.common.v1.transport.api2.payments.request.GetInappListRequest;
import io.prover.common.v1.transport.api2.payments.request.NotifyServerOfInAppPurchaseRequest2;
import io.prover.common.v1.transport.api2.payments.request.WithdrawTokensInfoRequest;
import io.prover.common.v1.transport.api2.payments.request.WithdrawTokensRequest;
import io.prover.common.v1.transport.api2.referral.request.GetBalanceRequest;
import io.prover.common.v1.transport.api2.referral.request.GetReferralBonusesListRequest2;
import io.prover.common.v1.transport.api2.referral.request.GetReferralUserRequest;
import io.prover.common.v1.transport.api2.referral.request.GetReferralsRequest;
import io.prover.common.v1.transport.api2.referral.request.GetReferrerRequest;
import io.prover.common.v1.transport.api2.referral.request.GetTotalReferralBonusesAmountRequest;
import io.prover.common.v1.transport.api2.referral.request.SetReferrerRequest;
import io.prover.common.v1.transport.api2.referral.responce.ReferralBonusList;
import io.prover.common.v1.transport.api2.services.request.GetOfferRequest;
import io.prover.common.v1.transport.api2.services.request.GetOrderResultRequest;
import io.prover.common.v1.transport.api2.services.request.GetSwypeCodeRequest;
import io.prover.common.v1.transport.api2.services.request.RequestSwypeRequest;
import io.prover.common.v1.transport.api2.services.request.SubmitMediaHashRequest;
import io.prover.common.v1.transport.api2.services.request.SubmitMessageRequest;
import io.prover.common.v1.transport.api2.verification.request.CheckVerificationSessionResultRequest;
import io.prover.common.v1.transport.api2.verification.request.GenerateVerificationCertificateRequest;
import io.prover.common.v1.transport.api2.verification.request.GetVerificationHashCashTaskRequest;
import io.prover.common.v1.transport.api2.verification.request.StartVerificationSessionRequest;
import io.prover.common.v1.transport.api2.verification.request.VerificationUploadFileRequest;
import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.IBonusAmount;
import io.prover.common.v1.transport.model.ICurrencyRates;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;
import io.prover.common.v1.transport.model.IReferralBonusesList;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.v1.transport.model.IServerInAppPurchaseResponce;
import io.prover.common.v1.transport.model.IWithdrawTokensFeeInfo;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;
import io.prover.common.v1.transport.model.ReferralUserList;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameGetResultResponce;
import io.prover.common.v1.transport.model.game.IGameSendResultResponse;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ProverTransport extends Transport {

    /**
     * Preference key in the "localStorage" file under which the encrypted refresh token is kept;
     * getRefreshToken and saveRefreshToken are its only readers and writers.
     */
    private static final String REFRESH_TOKEN_KEY = "Api2_refresh_token_key";
    private final Context context;
    private final KeySecurityManager securityManager;
    /**
     * Device identifier sent with register, login, session refresh and set-PIN requests; it is
     * fixed once in the constructor.
     */
    private final String deviceKey;
    /**
     * Held weakly, so once no caller keeps a strong reference the object can be collected and the
     * next getInstance call builds a new one, with a new KeySecurityManager.
     */
    private static WeakReference<ProverTransport> instance = null;

    private ProverTransport(final Context context) {
        // Only the application context is kept, so this long-lived object does not hold on to an
        // Activity or other short-lived context passed in.
        this.context = context.getApplicationContext();
        // The device key and the encryption of the stored refresh token both come from this
        // manager, so a token saved by one instance is decrypted with the same manager type on the
        // next.
        securityManager = new KeySecurityManager(context);
        String dk = securityManager.getPublicKeyBase64();
        // long public keys are shortened to their last 64 characters
        if (dk.length() > 256) {
            // For example, a 300-character key becomes characters 236 to 299; a key of exactly 256
            // characters is kept whole, since the test is strictly greater than.
            dk = dk.substring(dk.length() - 64);
        }
        deviceKey = dk;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Double-checked lazy creation: the weak reference is read once without the lock and again
     * inside it, so two threads racing here build at most one instance while the lock is held.
     */
    public static ProverTransport getInstance(final Context context) {
        ProverTransport transport = instance != null ? instance.get() : null;
        if (transport == null) {
            // The lock is the AuthManager class object rather than this class, so creation is
            // serialized with any other code that synchronizes on AuthManager.class.
            synchronized (AuthManager.class) {
                transport = instance != null ? instance.get() : null;
                if (transport == null) {
                    // Off the main thread the constructor, with its key manager setup, runs
                    // directly on the calling thread.
                    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                        transport = new ProverTransport(context);
                    } else  {
                        // never construct on the main thread: build in the background and wait for it
                        while (transport == null) {
                            // A fresh FutureTask is created on each pass because a FutureTask runs
                            // only once; the caller blocks on get() until the background thread
                            // returns the instance.
                            FutureTask<ProverTransport> task = new FutureTask<>(() -> new ProverTransport(context));
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
                            try {
                                transport = task.get();
                            } catch (ExecutionException e) {
                                // A failure inside the constructor surfaces here and is rethrown
                                // unchecked, ending the loop.
                                throw new RuntimeException(e);
                            } catch (InterruptedException e) {
                                // An interrupt only logs; transport stays null, so the loop
                                // submits another construction task and waits again.
                                Log.e("tr","getInstance: ", e);
                            }
                        }
                    }
                    // Published only after construction finishes and still inside the lock, so the
                    // next unlocked read sees either null or a complete instance.
                    instance = new WeakReference<>(transport);
                }
            }
        }
        return transport;

    }


    /**
     * The SessionRequestWrapper saves the new refresh token before the caller's listener is
     * notified through the base wrapper.
     */
    public NetworkRequest registerAndLogin(String login, String password, INetworkRequestBasicListener<Session> listener){
        return new RegisterAndLoginRequest(client, login, password, deviceKey, new SessionRequestWrapper(listener)).execute();
    }

    public NetworkRequest login(String login, String password, INetworkRequestBasicListener<Session> listener){
        return new LoginRequest(client, login, password, deviceKey, new SessionRequestWrapper(listener)).execute();
    }

    /**
     * Package-private; refreshes the current session in the background with no caller listener, so
     * the only visible effect is the refresh token the wrapper saves.
     */
    void renewSession(){
        final Session s = SessionManager.INSTANCE.getSession();
        // No session, or one already expired, means there is nothing to refresh and no request is
        // sent.
        if (s == null || s.expired()) {
            return;
        }
        // The cast assumes every unexpired session held by SessionManager here is a
        // ProverApi2Session; any other type would throw ClassCastException.
        new RefreshSessionRequest(client, (ProverApi2Session) s, deviceKey, new SessionRequestWrapper(null)).execute();
    }

    public Session getSession(){
        return SessionManager.INSTANCE.getSession();
    }

    /**
     * Unlike most methods here, this checks the session type rather than only null, so both a
     * missing session and one of another Session subclass return null without starting a request.
     */
    @SuppressWarnings("unchecked")
    public NetworkRequest createPin(final int[] pinCode, final INetworkRequestBasicListener<Boolean> listener){
        Session session =  getCheckSession(listener);
        if (session instanceof ProverApi2Session) {
            return new SetPinCodeRequest(client, (ProverApi2Session) session, pinCode, deviceKey, new NetworkRequestWrapper<>(listener)).execute();
        }
        return null;
    }

    /**
     * Logs in with the PIN and the stored refresh token; it needs no current session, and when no
     * token was saved the request is built with null.
     */
    public NetworkRequest pinLogin(final int[] pinCode, final INetworkRequestBasicListener<Session> listener){
        final String rt = getRefreshToken();
        return new PinLoginRequest(client, pinCode, rt, new SessionRequestWrapper(listener)).execute();
    }

    /**
     * Returns null when nothing is stored; otherwise the stored string is decrypted before use.
     */
    private String getRefreshToken() {
        final String token = context.getSharedPreferences("localStorage", Context.MODE_PRIVATE).getString(REFRESH_TOKEN_KEY, null);
        return token != null ? securityManager.decrypt(token) : null;
    }

    /**
     * Writes go through apply(), so the preference file is updated asynchronously while the
     * in-memory preferences change at once.
     */
    private void saveRefreshToken(final String refreshToken) {
        final String old = getRefreshToken();
        // Case table: null new and null old does nothing; null new with a stored token removes the
        // key; a non-null token is encrypted and written only when it differs from the decrypted
        // old one.
        if (refreshToken == null && old == null) {
            return;
        }
        if (refreshToken == null) {
            context.getSharedPreferences("localStorage", Context.MODE_PRIVATE).edit().remove(REFRESH_TOKEN_KEY).apply();
        } else {
            // Comparing against the decrypted old value avoids rewriting the same token after
            // every session response.
            if (!refreshToken.equals(old)) {
                final String newToken =  securityManager.encrypt(refreshToken);
                context.getSharedPreferences("localStorage", Context.MODE_PRIVATE).edit().putString(REFRESH_TOKEN_KEY, newToken).apply();
            }
        }
    }
    @SuppressWarnings("unchecked")
    public NetworkRequest getInAppProductsInfo(final INetworkRequestBasicListener<List<IProverInAppSkuInfo>> listener) {
        //noinspection unchecked
        final Session session = getCheckSession(listener);
        // A null session stops here and no request object is created or returned.
        if (session == null){return null;}
        //noinspection unchecked
        return new GetInappListRequest(client, session, new NetworkRequestWrapper<>(listener)).execute();
    }


    /**
     * Private because callers read the balance through the balance keeper below, which invokes
     * this method when it needs fresh data.
     */
    private NetworkRequest getBalance(final INetworkRequestBasicListener<IBalance> listener) {
        final Session session = getCheckSession(listener);
        if (session == null) {return null;}
        //noinspection unchecked
        return new GetBalanceRequest(client, session, new NetworkRequestWrapper<>(listener)).execute();
    }

    /**
     * Cached balance fetched through getBalance; clearStoredValues empties it, which logout does
     * so a later user does not see the previous account's balance.
     */
    public final LiveNetworkDataKeeper<IBalance> balance = new LiveNetworkDataKeeper<IBalance>(300001L, this::getBalance);

    public NetworkRequest notifyServerOfInAppPurchase(final Purchase purchase, final INetworkRequestBasicListener<IServerInAppPurchaseResponce> listener) {
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        //noinspection unchecked
        return new NotifyServerOfInAppPurchaseRequest2(client, session, purchase, new NetworkRequestWrapper<>(listener)).execute();
    }

    public NetworkRequest getOffer(OrderType orderType, final INetworkRequestBasicListener<IOffer> listener){
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        //noinspection unchecked
        return new GetOfferRequest(client, session, orderType, new NetworkRequestWrapper<>(listener)).execute();
    }

    /**
     * Sends the scanned QR code together with the chosen offer; like the other order methods, it
     * needs a session and returns null without one.
     */
    public NetworkRequest<IOfferResult> orderQrCodeTransaction(final IOffer offer, final String qrCode, final INetworkRequestBasicListener<IOfferResult> listener){
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new SubmitMessageRequest(client, session, offer, qrCode, new NetworkRequestWrapper<>(listener)).execute();
    }

    public NetworkRequest<IOfferResult> orderSwypeFullTransaction(final IOffer offer, final INetworkRequestBasicListener<IOfferResult> listener){
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new RequestSwypeRequest(client, session, offer, new NetworkRequestWrapper<>(listener)).execute();
    }

    /**
     * The media hash bytes and the optional geotag are handed to the request as given, without any
     * check here.
     */
    public NetworkRequest<IOfferResult> orderSubmitHashTransaction(final IOffer offer, byte[] mediaHash, final GeoTag geoTag, final INetworkRequestBasicListener<IOfferResult> listener){
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new SubmitMediaHashRequest(client, session, offer, mediaHash, geoTag, new NetworkRequestWrapper<>(listener)).execute();
    }

    public NetworkRequest<IOfferResult> getSwypeCode(final IOffer offer, final INetworkRequestBasicListener<IOfferResult> listener){
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new GetSwypeCodeRequest(client, session, offer, new NetworkRequestWrapper<>(listener)).execute();
    }

    public NetworkRequest<IOfferResult> getOrderResult(final IOffer offer, final String orderId, final INetworkRequestBasicListener<IOfferResult> listener){
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new GetOrderResultRequest(client, session, offer, orderId, new NetworkRequestWrapper<>(listener)).execute();
    }

    /**
     * Ends the session and forgets its stored refresh token and balance.
     */
    public void logout() {
        SessionManager.INSTANCE.setSession(null);
        // Passing null removes the stored refresh token, so a later pinLogin has no token to send.
        saveRefreshToken(null);
        clearStoredValues();
    }

    /**
     * Only the balance cache is cleared; the currency rates keeper is left as it is.
     */
    public void clearStoredValues() {
        balance.clear();
    }

    @SuppressWarnings("unchecked")
    public NetworkRequest getTransferFee(final INetworkRequestBasicListener<IWithdrawTokensFeeInfo> listener) {
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new WithdrawTokensInfoRequest(client, session, new NetworkRequestWrapper<>(listener)).execute();
    }

    @SuppressWarnings("unchecked")
    public NetworkRequest doMoneyTransfer(final String address, final String signature, BigInteger amount, final INetworkRequestBasicListener<IWithdrawTokensReply> listener) {
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new WithdrawTokensRequest(client, session, address, signature, amount, new NetworkRequestWrapper<>(listener)).execute();
    }

    @SuppressWarnings("unchecked")
    public NetworkRequest getReferrer(final INetworkRequestListener<IReferralUser> listener) {
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new GetReferrerRequest(client, session, new NetworkRequestWrapper<>(listener)).execute();
    }

    @SuppressWarnings("unchecked")
    public NetworkRequest getReferralUser(final boolean isWithCode, final String query, final String filter, final INetworkRequestListener<IReferralUser> listener) {
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new GetReferralUserRequest(client, session, isWithCode, query, filter, new NetworkRequestWrapper<>(listener)).execute();
    }

    @SuppressWarnings("unchecked")
    public NetworkRequest getBonusAmount(final long fromDate, final long toDate, final INetworkRequestListener<IBonusAmount> listener) {
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new GetTotalReferralBonusesAmountRequest(client, session, fromDate, toDate, new NetworkRequestWrapper<>(listener)).execute();
    }

    /**
     * Takes the generic list interface but continues paging only when it is the concrete
     * ReferralBonusList, whose pageIndex field it reads directly.
     */
    @SuppressWarnings("unchecked")
    public NetworkRequest getReferrerBonuses(final IReferralBonusesList lastLoadedList, final int pageSize, final INetworkRequestListener<IReferralBonusesList> listener) {
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        // Paging continues from the last loaded page. Its pageIndex is 1-based, so as the
        // request's 0-based index it names the next page: pageIndex 2 asks for page 3. A null
        // list or any other list type starts again at page 0. Pages are always requested 20 at a
        // time.
        if(lastLoadedList instanceof ReferralBonusList){
            final ReferralBonusList l = (ReferralBonusList) lastLoadedList;
            return new GetReferralBonusesListRequest2(client, session, l.pageIndex, 20, new NetworkRequestWrapper<>(listener)).execute();
        }
        return new GetReferralBonusesListRequest2(client, session,0, 20, new NetworkRequestWrapper<>(listener)).execute();
    }

    @SuppressWarnings("unchecked")
    public NetworkRequest setReferrer(final String query, final String referrerCode, final INetworkRequestListener<String> listener) {
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new SetReferrerRequest(client, session, query, referrerCode, new NetworkRequestWrapper<>(listener)).execute();
    }

    @SuppressWarnings("unchecked")
    public NetworkRequest getReferrals(final IReferralUser user, final INetworkRequestListener<ReferralUserList> listener) {
        final Session session = getCheckSession(listener);
        if (session == null) { return null; }
        return new GetReferralsRequest(client, session, user, new NetworkRequestWrapper<>(listener)).execute();
    }

    /**
     * None of the verification requests below use a session, so they can run before login and
     * never return null here.
     */
    public NetworkRequest getVerificationHashcashTask(final INetworkRequestBasicListener<HashCashTask> reply){
        return new GetVerificationHashCashTaskRequest(client, new NetworkRequestWrapper<>(reply)).execute();
    }

    /**
     * The hash-cash solution is passed to the server as is, with no check in this method that it
     * was computed for a task from getVerificationHashcashTask.
     */
    public NetworkRequest startVerificationSession(final String sessionName, final HashCash hashCash, final INetworkRequestBasicListener<String> reply) {

        return new StartVerificationSessionRequest(client, sessionName, hashCash, new NetworkRequestWrapper<>(reply)).execute();
    }

    /**
     * Upload progress reaches progressListener directly, while completion goes through the wrapped
     * listener.
     */
    public NetworkRequest verificationUploadFile(final IOpenable file, final String sessionId, final INetworkRequestBasicListener<String> listener, final CountingRequestBody.UploadProgressListener progressListener) {
        return new VerificationUploadFileRequest(client, file, sessionId, new NetworkRequestWrapper<>(listener), progressListener).execute();
    }

    public NetworkRequest checkVerificationResult(final String sessionId, final INetworkRequestBasicListener<VerificationResultReply> reply) {
        return new CheckVerificationSessionResultRequest(client, sessionId, new NetworkRequestWrapper<>(reply)).execute();
    }

    public NetworkRequest getVerificationCertificateUrl(final String sessionId, final INetworkRequestBasicListener<String> reply) {
        return new GenerateVerificationCertificateRequest(client, sessionId, new NetworkRequestWrapper<>(reply)).execute();
    }

    @SuppressWarnings("unchecked")
    public NetworkRequest<IGameGetResultResponce> getGameResult(GameMode gameMode, INetworkRequestListener<IGameGetResultResponce> reply) {
        final Session session = getCheckSession(reply);
        if (session == null) { return null; }
        return new GetPlayerResultsRequest(client, session, gameMode, new NetworkRequestWrapper<>(reply)).execute();
    }

    /**
     * The geotag is passed to the request as given, and a null session returns null like the other
     * session-based calls.
     */
    public NetworkRequest<IGameSendResultResponse> sendGameResult(GameData gameResult, final GeoTag geo, INetworkRequestListener<IGameSendResultResponse> reply) {
        final Session session = getCheckSession(reply);
        if (session == null) { return null; }
        return new SubmitGameResultRequest(client, session, gameResult, geo, new NetworkRequestWrapper<>(reply)).execute();
    }



    /**
     * Returns nothing, so the started request cannot be cancelled from here; it needs no session,
     * so rates can load before login.
     */
    private void getCurrencyRates(final INetworkRequestListener<ICurrencyRates> reply) {
        new GetCurrencyQuotesRequest(client, new NetworkRequestWrapper<>(reply)).execute();
    }

    /**
     * Cached currency quotes fetched through getCurrencyRates; unlike balance, logout does not
     * clear this keeper.
     */
    public final LiveNetworkDataKeeper<ICurrencyRates> currencyRatesKeeper = new LiveNetworkDataKeeper<ICurrencyRates>(600001L, this::getCurrencyRates);


    /**
     * Overrides the base session wrapper only to persist the refresh token; every other behaviour,
     * including delivery to the listener, stays in Transport.SessionRequestWrapper.
     */
    private class SessionRequestWrapper extends Transport.SessionRequestWrapper {

        SessionRequestWrapper(INetworkRequestBasicListener<Session> listener) {
            super(listener);
        }

        @Override
        public void onNetworkRequestDone(NetworkRequest networkRequest, final Session result) {
            // A null result or another Session type leaves the stored token untouched.
            if (result instanceof ProverApi2Session) {
                saveRefreshToken(((ProverApi2Session) result).getRefreshToken());
            }
            // Called after the token is saved, so any listener that reacts to the new session can
            // already use pinLogin with the new token.
            super.onNetworkRequestDone(networkRequest, result);
        }
    }
}
