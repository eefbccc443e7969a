/*
 * Builds the upload of a verification file, tags it with the session token and reports progress
 * through the given listener. It copies the shared OkHttpClient with longer timeouts, where the
 * read timeout grows with file size, and returns the session token from the response's data
 * object. A 404 and FileAlreadyUploadedForTheSessionException.CODE map to dedicated exceptions.
 * Other statuses, and error bodies that are not JSON, go through
 * ProverApi2Request.api2ParseException.
 */
package io.prover.common.v1.transport.api2.verification.request;

import io.prover.common.model.IOpenable;
import io.prover.common.transport.base.CountingRequestBody;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.UploadFileRequest;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.FileAlreadyUploadedForTheSessionException;
import io.prover.common.v1.transport.api2.exception.VerificationSessionNotFoundException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationUploadFileRequest extends UploadFileRequest<String> {
    // the system property io.prover.upload.url, read once, points it at another server
    private static final String UPLOAD_URL = System.getProperty("io.prover.upload.url",
            "https://api.service.example/verification/Verification/UploadFile");

    public VerificationUploadFileRequest(OkHttpClient httpClient, IOpenable file, String sessionToken,
                                         INetworkRequestListener<String> listener,
                                         CountingRequestBody.UploadProgressListener progressListener) {
        // OkHttp's newBuilder copies the client's settings and shares its connection pool, so only
        // this request gets these timeouts and the shared client is left unchanged.
        super(httpClient.newBuilder()
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .readTimeout(estimateReadTimeout(file), TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .build(),
                UPLOAD_URL,
                listener);
        setUploadProgressListener(progressListener);
        addParameter("VerificationSessionToken", sessionToken);
        String mime = file.getMime();
        // A missing MIME type, or the generic binary type, is replaced by the wildcard type before
        // the file is attached under the field name "file".
        if (mime == null || "application/octet-stream".equals(mime)) mime = "*/*";
        addFile(file, mime, "file");
    }

    private static long estimateReadTimeout(IOpenable file) {
        // Multiplying before dividing keeps whole-second precision with integer math. A
        // 500,000,000-byte file gives 500,000,000 * 120 / 100,000,000 = 600 s.
        long time = file.length() * 120 / 100000000; //120 seconds for 100 mb
        // A 20,000,000-byte file works out to 24 s and is raised to the 60 s floor.
        return time < 60 ? 60 : time;                //60 seconds by default
    }

    @Override
    protected String parse(String response, int code) throws IOException, JSONException {
        JSONObject json = new JSONObject(response);
        JSONObject data = json.getJSONObject("data");
        // The token is read from inside the data object; if data or the key is missing,
        // JSONException is thrown.
        return data.getString("verificationSessionToken");
    }

    @Override
    protected Exception parseException(String response, int code) {
        // If the body of either special status is not JSON, the empty catch lets it fall through
        // to the generic parser.
        try {
            if (code == 404) {
                return new VerificationSessionNotFoundException(new JSONObject(response), code);
            }
            if (code == FileAlreadyUploadedForTheSessionException.CODE) {
                return new FileAlreadyUploadedForTheSessionException(new JSONObject(response), code);
            }
        } catch (JSONException ignored) {
        }
        // This class extends UploadFileRequest, not ProverApi2Request, so it calls
        // ProverApi2Request's static parser directly.
        return ProverApi2Request.api2ParseException(response, code);
    }
}
