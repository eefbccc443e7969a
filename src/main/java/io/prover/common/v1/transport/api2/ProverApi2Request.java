/*
 * Base for API 2 calls. A subclass supplies the HTTP request type and the method path, then adds
 * parameters and headers before the request is built. GET parameters go into the URL query string,
 * and other types go into a JSON body. createRequest assembles an OkHttp request with Accept, an
 * optional Bearer token and the optional X-Recaptcha and X-Hashcash headers. An error response is
 * turned into a typed exception from its status code and JSON body.
 */
package io.prover.common.v1.transport.api2;

import android.net.Uri;
import android.util.Log;

import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.exception.ServerException;
import io.prover.common.v1.transport.api2.exception.EmailAlreadyUsedException;
import io.prover.common.v1.transport.api2.exception.Error409;
import io.prover.common.v1.transport.api2.exception.InsufficientFundsException;
import io.prover.common.v1.transport.api2.exception.InternalServerError;
import io.prover.common.v1.transport.api2.exception.InvalidRequestException;
import io.prover.common.v1.transport.api2.exception.InvalidTargetAddressException;
import io.prover.common.v1.transport.api2.exception.InvalidTokenException;
import io.prover.common.v1.transport.api2.exception.NotFoundException;
import io.prover.common.v1.transport.api2.exception.OfferExpiredException;
import io.prover.common.v1.transport.api2.exception.PurchaseTokenInvalidException;
import io.prover.common.v1.transport.api2.exception.ReferralCycleException;
import io.prover.common.v1.transport.api2.exception.SelfReferrerException;
import io.prover.common.v1.transport.api2.exception.ServerJsonException;
import io.prover.common.v1.transport.api2.exception.ServiceUnavailableException;
import io.prover.common.v1.transport.api2.exception.UserBlockedException;
import io.prover.common.v1.transport.api2.exception.WrongHashCashException;
import io.prover.common.v1.transport.api2.exception.WrongOfferTypeException;
import io.prover.common.v1.transport.api2.exception.WrongReCaptchaException;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProverApi2Request<Result> extends NetworkRequest<Result> {
    // API 2; the system property io.prover.api.url, read once, points it at another server
    public final static String SITE_URL = System.getProperty("io.prover.api.url", "https://api.prover.io");
    /**
     * Media type for JSON bodies built from jsonParameters.
     */
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final RequestType requestType;
    private final String method;

    /**
     * Created lazily on the first query parameter. HashMap iteration order is unspecified, so the
     * order of parameters in the URL is too.
     */
    private volatile HashMap<String, String> uriQuery;

    /**
     * Sent only when the request type is enclosing. For other types, anything added here is
     * dropped.
     */
    private JSONObject jsonParameters;

    /**
     * The session key, sent as a Bearer token when not null.
     */
    private String authorization;
    private String xRecaptcha;
    private String xHashcash;


    public ProverApi2Request(OkHttpClient httpClient, RequestType requestType, String method, INetworkRequestListener<Result> listener) {
        super(httpClient, SITE_URL, listener);
        this.requestType = requestType;
        this.method = method;
    }

    /**
     * Same as the other constructor but also stores the session's key for the Authorization
     * header.
     */
    public ProverApi2Request(OkHttpClient httpClient, Session session, RequestType requestType, String method, INetworkRequestListener<Result> listener) {
        super(httpClient, SITE_URL, listener);
        this.requestType = requestType;
        this.method = method;
        setAuthorization(session);
    }

    /**
     * The inverse of parseOrderType, for example SwypeServerDefault gives "swype". Any other
     * OrderType throws IllegalArgumentException.
     */
    public static String toServerTypeString(OrderType orderType) {
        switch (orderType) {
            case QrCode:
                return "qr";
            case SwypeFull:
                return "swype-full";
            case SwypeServerDefault:
                return "swype";
            case SwypeFast:
                return "swype-fast";
            case HashNoSwype:
                return "no-swype";
            default:
                throw new IllegalArgumentException("Not implemented for: " + orderType.name());
        }
    }

    /**
     * An unknown string throws IllegalArgumentException, and a null one throws
     * NullPointerException from the String switch.
     */
    public static OrderType parseOrderType(String value) {
        switch (value) {
            case "qr":
                return OrderType.QrCode;
            case "swype":
                return OrderType.SwypeServerDefault;
            case "swype-full":
                return OrderType.SwypeFull;
            case "swype-fast":
                return OrderType.SwypeFast;
            case "no-swype":
                return OrderType.HashNoSwype;
            default:
                throw new IllegalArgumentException("not implemented for: " + value);
        }
    }

    /**
     * The body must parse as a JSON object for a typed exception. Specific codes are matched
     * through each exception's CODE constant, plus the literals 401 and 469.
     */
    public static Exception api2ParseException(String content, int code) {
        JSONObject json;
        try {
            json = new JSONObject(content);

            switch (code) {
                case InvalidRequestException.CODE:
                    return new InvalidRequestException(json, code);
                case 401:
                    return new InvalidTokenException(json, code);
                case NotFoundException.CODE:
                    return new NotFoundException(json, code);
                case Error409.CODE:
                    return new Error409(json, code);
                case WrongReCaptchaException.CODE:
                    return new WrongReCaptchaException(json, code);
                case WrongHashCashException.CODE:
                    return new WrongHashCashException(json, code);
                case InsufficientFundsException.CODE:
                    return new InsufficientFundsException(json, code);
                case PurchaseTokenInvalidException.CODE:
                    return new PurchaseTokenInvalidException(json, code);
                case OfferExpiredException.CODE:
                    return new OfferExpiredException(json, code);
                case WrongOfferTypeException.CODE:
                    return new WrongOfferTypeException(json, code);
                case EmailAlreadyUsedException.CODE:
                    return new EmailAlreadyUsedException(json, code);
                case SelfReferrerException.CODE:
                    return new SelfReferrerException(json, code);
                case ReferralCycleException.CODE:
                    return new ReferralCycleException(json, code);
                case 469:
                    return new InvalidTargetAddressException(json, code);
                case UserBlockedException.CODE:
                    return new UserBlockedException(json, code);
                case ServiceUnavailableException.CODE:
                    return new ServiceUnavailableException(json, code);
                default:
                    // Integer division keeps the hundreds digit: 502 / 100 = 5 gives
                    // InternalServerError, while an unmatched 418 gives 4 and so a plain
                    // ServerJsonException.
                    if (code / 100 == 5) {
                        return new InternalServerError(json, code);
                    } else
                        return new ServerJsonException(json, code);
            }
        } catch (JSONException ignore) { // can't parse json
            // Reached for a body that is not a JSON object, including an empty one, and keeps the
            // raw content with the code.
            return new ServerException(code, content);
        }
    }

    @Override
    protected Exception parseException(String content, int code) {
        return api2ParseException(content, code);
    }

    /**
     * For GET, the value is sent as its toString() text, so a null value throws
     * NullPointerException. Any other type adds the value to the JSON body.
     */
    protected void addParameter(String key, Object value) {
        if (requestType == RequestType.Get) {
            addUriQueryParameter(key, value.toString());
        } else {
            addJsonParameter(key, value);
        }
    }

    /**
     * Putting the same key again replaces the earlier value.
     */
    protected void addUriQueryParameter(String key, String value) {
        if (uriQuery == null) {
            uriQuery = new HashMap<>();
        }
        uriQuery.put(key, value);
    }

    /**
     * Replaces the whole object, discarding any parameters added earlier through addJsonParameter.
     */
    public void setJsonParameters(JSONObject jsonParameters) {
        this.jsonParameters = jsonParameters;
    }

    /**
     * A value that org.json rejects, such as a NaN double, is logged and left out, and the request
     * is still sent.
     */
    public void addJsonParameter(String key, Object value) {
        if (jsonParameters == null) {
            jsonParameters = new JSONObject();
        }
        try {
            jsonParameters.put(key, value);
        } catch (JSONException e) {
            Log.e("io.prover.NetRequest", "addJsonParameter: ", e);
        }
    }

    @Override
    protected Request createRequest() {
        RequestBody requestBody = null;
        // Only enclosing request types carry jsonParameters as the body.
        if (requestType.isEnclosing()) {
            if (jsonParameters != null) {
                requestBody = RequestBody.create(JSON, jsonParameters.toString());
            }
        }

        return createRequest(method, requestType, requestBody);
    }

    protected void setAuthorization(Session session) {
        this.authorization = session.sessionKey;
    }

    public void setxRecaptcha(String xRecaptcha) {
        this.xRecaptcha = xRecaptcha;
    }

    public void setxHashcash(String xHashcash) {
        this.xHashcash = xHashcash;
    }

    @Override
    protected Request createRequest(String action, RequestType requestType, RequestBody requestBody) {

        // The action is appended with no separator, so the method string must carry its own
        // leading slash.
        String url = siteUrl + action;
        if (uriQuery != null) {
            // Uri.Builder percent-encodes each key and value as it appends them.
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            for (String key : uriQuery.keySet()) {
                uriBuilder.appendQueryParameter(key, uriQuery.get(key));
            }
            url = uriBuilder.build().toString();
        }

        Request.Builder builder = new Request.Builder()
                .url(url);

        if (requestType.isEnclosing()) {
            if (requestBody == null) {
                // OkHttp refuses a body-carrying method without a body, so an empty JSON body is
                // used when no parameters were added.
                requestBody = RequestBody.create(MediaType.parse("application/json;"), "");
            }

            builder.method(requestType.requestTypeString(), requestBody);
        } else {
            // OkHttp refuses a body for methods like GET, so non-enclosing types always pass null.
            builder.method(requestType.requestTypeString(), null);
        }

        builder.addHeader("Accept", "application/json");

        // Added only after setAuthorization has stored a session key, either through the session
        // constructor or a subclass call.
        if (authorization != null)
            builder.addHeader("Authorization", "Bearer " + authorization);

        if (xRecaptcha != null)
            builder.addHeader("X-Recaptcha", xRecaptcha);

        if (xHashcash != null)
            builder.addHeader("X-Hashcash", xHashcash);

        return builder.build();
    }
}
