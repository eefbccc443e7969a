/*
 * Builds an upload that sends the file as a raw octet stream, passes the session token and file
 * name as parameters, and reports progress through the listener. Like
 * VerificationUploadFileRequest, it copies the client with its own timeouts and maps 404 and the
 * already-uploaded status to dedicated exceptions. Its read timeout grows half as fast, though,
 * and it reads the token from the top level of the response, falling back to the token it was
 * given.
 */
package io.prover.common.v1.transport.api2.verification.request;

import io.prover.common.model.IOpenable;
import io.prover.common.transport.base.CountingRequestBody;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.UploadOctetStreamRequest;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.FileAlreadyUploadedForTheSessionException;
import io.prover.common.v1.transport.api2.exception.VerificationSessionNotFoundException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationUploadFileStreamRequest extends UploadOctetStreamRequest {
    private static final String URL = "https://verification.service.example/api/Verification/UploadFileStream";
    /**
     * This field is kept only as the fallback result of parse.
     */
    private final String sessionToken;

    public VerificationUploadFileStreamRequest(OkHttpClient httpClient, IOpenable file, String sessionToken,
                                               INetworkRequestListener<String> listener,
                                               CountingRequestBody.UploadProgressListener progressListener) {
        // The write and connect timeouts match VerificationUploadFileRequest; only the read
        // timeout formula differs.
        super(httpClient.newBuilder()
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .readTimeout(estimateReadTimeout(file), TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .build(),
                URL, file,
                listener);
        setUploadProgressListener(progressListener);
        // These parameter names start in lower case, unlike the VerificationSessionToken used by
        // VerificationUploadFileRequest.
        addParameter("verificationSessionToken", sessionToken);
        addParameter("fileName", file.getName());
        this.sessionToken = sessionToken;
    }

    private static long estimateReadTimeout(IOpenable file) {
        // This allows 60 s per 100,000,000 bytes. A 500,000,000-byte file gets 300 s, half of
        // VerificationUploadFileRequest's 600 s, and a 99,999,999-byte file computes to 59 s and
        // is raised to 60.
        long time = file.length() * 60 / 100000000; //60 seconds for 100 mb
        return time >= 60 ? time : 60; //60 seconds by default
    }

    @Override
    protected String parse(String response, int code) throws IOException, JSONException {
        try {
            JSONObject json = new JSONObject(response);
            // The token is read from the top level of the JSON, not from a data object.
            return json.getString("verificationSessionToken");
        } catch (JSONException ignored) {
            // A body that is not JSON or has no token still counts as success and yields the token
            // passed to the constructor.
            return sessionToken;
        }
    }

    @Override
    protected Exception parseException(String response, int code) {
        // If the body of a 404 or already-uploaded reply is not JSON, the swallowed JSONException
        // sends it to the generic parser below.
        try {
            if (code == 404) {
                return new VerificationSessionNotFoundException(new JSONObject(response), code);
            }
            if (code == FileAlreadyUploadedForTheSessionException.CODE) {
                return new FileAlreadyUploadedForTheSessionException(new JSONObject(response), code);
            }
        } catch (JSONException ignored) {
        }
        // This uses ProverApi2Request's static parser because this class extends
        // UploadOctetStreamRequest.
        return ProverApi2Request.api2ParseException(response, code);
    }
}
