/*
 * Uploads the recorded file for a verification, with the verification id, to the URL the server
 * handed out, choosing a MIME type from the file extension. RequestData gathers the id, upload URL
 * and file from a start reply, a pass reply or a bare id, and is Serializable. Success is decided
 * from the status and the JSON body. Failures are turned into ServerException with the server's
 * message when one can be read.
 */
package io.prover.common.v1.transport.verification.request;

import android.webkit.MimeTypeMap;

import io.prover.common.transport.base.CountingRequestBody;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.UploadFileRequest;
import io.prover.common.transport.exception.ServerException;
import io.prover.common.v1.transport.verification.responce.VerificationPassReply;
import io.prover.common.v1.transport.verification.responce.VerificationStartReply;

import java.io.File;
import java.io.Serializable;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationSendFileRequest extends UploadFileRequest<Boolean> {

    /**
     * Holds what an upload needs; the result request reads only verificationIdString from it.
     */
    public static class RequestData implements Serializable {
        public final String verificationIdString;
        public final String sendFileUrl;
        public final File file;

        public RequestData(VerificationStartReply startReply, File file) {
            verificationIdString = startReply.verificationIdString;
            sendFileUrl = startReply.sendFileUrl;
            this.file = file;
        }

        /**
         * After a pass test the upload URL comes from the pass reply, while the id still comes
         * from the start reply it wraps.
         */
        public RequestData(VerificationPassReply passReply, File file) {
            verificationIdString = passReply.startReply.verificationIdString;
            sendFileUrl = passReply.sendFileUrl;
            this.file = file;
        }

        /**
         * With only an id the upload URL is the empty string, so this form carries just the id
         * that the result request reads.
         */
        public RequestData(String verificationIdString, File file) {
            this.verificationIdString = verificationIdString;
            this.sendFileUrl = "";
            this.file = file;
        }
    }

    public VerificationSendFileRequest(OkHttpClient client,
                                       RequestData requestData,
                                       INetworkRequestListener<Boolean> listener,
                                       CountingRequestBody.UploadProgressListener uploadListener) {
        // The target is the server-given URL itself, not a fixed endpoint path as in the other
        // requests.
        super(client, requestData.sendFileUrl, listener);
        setUploadProgressListener(uploadListener);

        addParameter("verification_id", requestData.verificationIdString);

        // Determine the MIME type
        final String fileUriString = requestData.file.toURI().toString();
        // The extension is read from the file URI, for example mp4 for a file named clip.mp4, and
        // then looked up in the platform's MIME map.
        final String ext = MimeTypeMap.getFileExtensionFromUrl(fileUriString);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mimeType == null ||
                "application/octet-stream".equals(mimeType)) {
            mimeType = "*/*";
        }

        addFile(requestData.file, mimeType, "file");
    }

    @Override
    protected Boolean parse(String responseString, int httpCode) {
        // The body is not read; every response that reaches parse yields true.
        return true;
    }

    @Override
    protected Exception parseException(String body, int responseCode) {
        // Uses the error string from a JSON body; a body that is not JSON, or has no error key,
        // becomes the message as it is.
        try {
            final JSONObject jsonObject = new JSONObject(body);
            return new ServerException(responseCode, jsonObject.getString("error"));
        } catch (JSONException e) {
            return new ServerException(responseCode, body);
        }
    }

    @Override
    protected boolean isResponseOk(String body, int responseCode) {
        // Any status other than 200 fails, including other 2xx codes.
        if (responseCode != 200) {
            return false;
        }

        try {
            final JSONObject jsonObject = new JSONObject(body);
            // A present success flag decides on its own. Without it the reply is ok only when
            // error is an empty string, so {"error":""} passes and {"error":"bad"} fails. A
            // non-JSON body, a body with neither key, or a success value that is not a boolean
            // fails.
            if (!jsonObject.isNull("success")) {
                return jsonObject.getBoolean("success");
            }

            return jsonObject.getString("error").length() == 0;
        } catch (JSONException e) {
            // Ignore
            return false;
        }
    }
}
