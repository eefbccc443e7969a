/*
 * Builds a multipart/form-data POST to siteUrl from text parameters and file parts gathered
 * through chained add and set calls. createRequest, which overrides the NetworkRequest hook, reads
 * the current fields, so every addFile, addParameter and listener call must come before it.
 * Parameters are written first as plain form fields, then each file as a part named by its field
 * name and the source's getName. When a progress listener is set, every file body is wrapped in a
 * CountingRequestBody that shares that one listener.
 */
package io.prover.common.transport.base;

import io.prover.common.model.IOpenable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class UploadFileRequest<Result> extends NetworkRequest<Result> {
    public static class MultipartFile {
        private final IOpenable source;
        private final String mimeType;
        private final String fieldName;

        public MultipartFile(final IOpenable source, final String mimeType, final String fieldName) {
            this.source = source;
            this.mimeType = mimeType;
            this.fieldName = fieldName;
        }
    }

    /**
     * Keeps insertion order and allows repeats, so two files may use the same field name and both
     * are sent, in the order they were added.
     */
    private final List<MultipartFile> files = new ArrayList<>();
    /**
     * A repeated name replaces the earlier value, and HashMap iteration means form fields are not
     * sent in the order they were added.
     */
    private final HashMap<String, String> parameters = new HashMap<>();
    private CountingRequestBody.UploadProgressListener uploadProgressListener;

    public UploadFileRequest(
            final OkHttpClient httpClient,
            final String siteUrl,
            final INetworkRequestListener<Result> networkRequestListener
    ) {
        super(httpClient, siteUrl, networkRequestListener);
    }

    public UploadFileRequest<Result> addFile(final IOpenable source, final String mimeType, final String fieldName){
        this.files.add(new MultipartFile(source, mimeType, fieldName));
        return this;
    }

    public UploadFileRequest<Result> addParameter(final String fieldName, final String value){
        this.parameters.put(fieldName, value);
        return this;
    }

    public UploadFileRequest<Result> setUploadProgressListener(CountingRequestBody.UploadProgressListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
        return this;
    }

    @Override
    protected Request createRequest() {
        final MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        for (String key : this.parameters.keySet()) {
            builder.addFormDataPart(key, this.parameters.get(key));
        }

        for (final MultipartFile file : this.files) {
            RequestBody body = new OpenableRequestBody(MediaType.parse(file.mimeType), file.source);
            // Only files are wrapped. Text parameters pass through no counting body.
            if (this.uploadProgressListener != null) {
                body = new CountingRequestBody(body, file.source, this.uploadProgressListener);
            }
            builder.addFormDataPart(file.fieldName, file.source.getName(), body);
        }

        return new Request.Builder()
                .url(this.siteUrl)
                .post(builder.build())
                .build();
    }
}
