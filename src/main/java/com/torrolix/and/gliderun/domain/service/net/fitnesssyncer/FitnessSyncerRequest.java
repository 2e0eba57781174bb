/*
 * A typed request for the FitnessSyncer client. Its execute reads the raw body itself so that a
 * top-level JSON array can still be parsed into a response object. set is routed through
 * setParameter to keep the subclass return type.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer;

import android.text.TextUtils;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.util.ObjectParser;

import java.io.IOException;
import java.io.StringReader;

public class FitnessSyncerRequest<T> extends AbstractGoogleJsonClientRequest<T> {
    private static final String logTag = "b";

    public FitnessSyncerRequest(FitnessSyncerClient client, String requestMethod, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, requestMethod, uriTemplate, content, responseClass);
    }

    public FitnessSyncerRequest<T> setParameter(String s, Object value) {
        return (FitnessSyncerRequest<T>)super.set(s, value);
    }

    @Override
    public final T execute() throws IOException {
        // The body is read once as a string, so the parse below works from s and not from the
        // response stream.
        HttpResponse response = super.executeUnparsed();
        ObjectParser parser = response.getRequest().getParser();
        String s = response.parseAsString();
        // A top-level JSON array is wrapped as {"data": [...]} so it parses into the response class
        if (HttpStatusCodes.isSuccess(response.getStatusCode()) && !TextUtils.isEmpty(s) && s.charAt(0) == '[') {
            // For example, [{"id":"1"}] becomes {"data":[{"id":"1"}]}. An empty body is left
            // alone, which also keeps charAt(0) from throwing.
            s = TextUtils.concat("{\"", "data", "\":", s, "}").toString();
        }

        return parser.parseAndClose(new StringReader(s), this.getResponseClass());
    }

    @Override
    public final AbstractGoogleJsonClient getAbstractGoogleClient() {
        return (FitnessSyncerClient)super.getAbstractGoogleClient();
    }

    @Override
    public final FitnessSyncerRequest<T> setDisableGZipContent(boolean disable) {
        return (FitnessSyncerRequest<T>)super.setDisableGZipContent(disable);
    }

    @Override
    public AbstractGoogleJsonClientRequest<T> set(String s, Object value) {
        // setParameter calls super.set, so this chain ends in the library and does not loop.
        return this.setParameter(s, value);
    }

}
