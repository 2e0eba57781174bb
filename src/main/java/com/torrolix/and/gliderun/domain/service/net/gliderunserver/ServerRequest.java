/*
 * Executes one API call and turns the raw HTTP reply into the response class given at
 * construction. execute() reads the whole body as text and handles empty bodies and top-level
 * arrays itself. It then parses the text with the client's object parser and, on operation
 * replies, fills in a missing status code from HTTP. The set and gzip overrides only narrow return
 * types by routing to private helpers that call the base methods.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver;

import android.text.TextUtils;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.util.ObjectParser;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.OperationResponseForm;

import java.io.IOException;
import java.io.StringReader;

/**
 * Request for one API call whose reply is parsed into T. The execute() override adds handling for empty
 * bodies and top-level arrays on top of the inherited execution.
 */
public class ServerRequest<T> extends AbstractGoogleJsonClientRequest<T> {
    private static final String TAG = "b";

    @Override
    public final AbstractGoogleJsonClientRequest<T> set(String name, Object value) {
        return setParam(name, value);
    }

    @Override
    public final AbstractGoogleJsonClientRequest<T> setDisableGZipContent(boolean value) {
        return setBooleanParam(value);
    }

    public ServerRequest(GliderunServerApi api, String method, String path, Object content, Class<T> tClass) {
        super(api, method, path, content, tClass);
    }

    private ServerRequest<T> setBooleanParam(boolean value) {
        return (ServerRequest) super.setDisableGZipContent(value);
    }

    private ServerRequest<T> setParam(String name, Object value) {
        return (ServerRequest) super.set(name, value);
    }

    /**
     * Reading the body as a string first lets it be checked and rewritten before parsing. The
     * parser taken from the request is the one the client configured.
     */
    @Override
    public final T execute() throws IOException {
        HttpResponse httpResponse = super.executeUnparsed();
        ObjectParser jsonObjectParser = httpResponse.getRequest().getParser();
        String content = httpResponse.parseAsString();
        // On an empty body an OperationResponseForm holds only the HTTP status: a 204 reply gives
        // statusCode 204 and a null id. Any other response class yields null here, so callers of
        // the get methods must check for it.
        if (TextUtils.isEmpty(content)) {
            if (this.getResponseClass().equals(OperationResponseForm.class)) {
                OperationResponseForm creationResponseForm = new OperationResponseForm();
                creationResponseForm.statusCode = httpResponse.getStatusCode();
                return (T) creationResponseForm;
            }
            return null;
        }
        // A successful top-level JSON array is wrapped in an object under the "data" key
        if ((HttpStatusCodes.isSuccess(httpResponse.getStatusCode())) && (content.charAt(0) == '[')) {
            // For example, [{"a":1}] becomes {"data":[{"a":1}]}. Only the first character is
            // checked, so a body that starts with whitespace is not wrapped.
            content = TextUtils.concat(new CharSequence[]{"{\"", "data", "\":", content, "}"}).toString();
        }

        StringReader stringReader = new StringReader(content);
        // parseAndClose closes the reader. Non-2xx bodies reach this point too and are parsed into
        // the requested class as they are.
        T response = jsonObjectParser.parseAndClose(stringReader, this.getResponseClass());

        if (response instanceof OperationResponseForm) {
            OperationResponseForm creationResponseForm = (OperationResponseForm) response;
            // A statusCode already in the body is kept, and 0 counts as absent. A 201 reply with
            // body {"id":"x"} therefore ends with statusCode 201.
            if (creationResponseForm.statusCode ==0) {
                creationResponseForm.statusCode = httpResponse.getStatusCode();
            }
        }
        return response;
    }

    /**
     * The cast always succeeds, because the only constructor takes a GliderunServerApi.
     */
    @Override
    public final AbstractGoogleJsonClient getAbstractGoogleClient() {
        return (GliderunServerApi) super.getAbstractGoogleClient();
    }
}
