package com.torrolix.and.gliderun.domain.service.net.gliderunserver;

import android.text.TextUtils;

import com.google.api.client.b.m;
import com.google.api.client.b.w;
import com.google.api.client.googleapis.b.a_2;
import com.google.api.client.http.u;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.OperationResponseForm;

import java.io.IOException;
import java.io.StringReader;

/**
 * Request for one API call whose reply is parsed into T. The d() override adds handling for empty
 * bodies and top-level arrays on top of the inherited execution.
 */
public class ServerRequest<T> extends com.google.api.client.googleapis.b.a.b<T> {
    private static final String TAG = "b";

    @Override
    public final com.google.api.client.googleapis.b.b a(String name, Object value) {
        return setParam(name, value);
    }

    @Override
    public final com.google.api.client.googleapis.b.b a(boolean value) {
        return setBooleanParam(value);
    }

    @Override
    public final com.google.api.client.googleapis.b.a.b b(String name, Object value) {
        return setParam(name, value);
    }

    @Override
    public final com.google.api.client.googleapis.b.a.b b(boolean value) {
        return setBooleanParam(value);
    }

    @Override
    public m set(String name, Object value) {
        return setParam(name, value);
    }

    public ServerRequest(GliderunServerApi api, String method, String path, Object content, Class<T> tClass) {
        super(api, method, path, content, tClass);
    }

    private ServerRequest<T> setBooleanParam(boolean value) {
        return (ServerRequest) super.b(value);
    }

    private ServerRequest<T> setParam(String name, Object value) {
        return (ServerRequest) super.b(name, value);
    }

    @Override
    public final T d() throws IOException {
        com.google.api.client.http.r httpResponse = super.c();
        w jsonObjectParser = httpResponse.e_3.l;
        String content = httpResponse.d();
        // Unused argument array
        (new Object[1])[0] = content;
        // For an empty or null body, only a request for OperationResponseForm gets a result,
        // holding just the HTTP status. Requests for any other type return null.
        if (TextUtils.isEmpty(content)) {
            if (this.a_4.equals(OperationResponseForm.class)) {
                OperationResponseForm creationResponseForm = new OperationResponseForm();
                creationResponseForm.statusCode = httpResponse.c;
                return (T) creationResponseForm;
            }
            return null;
        }
        // A successful top-level JSON array is wrapped in an object under the "data" key
        if ((u.a(httpResponse.c)) && (content.charAt(0) == '[')) {
            // The empty check above guarantees that charAt(0) exists. For example, "[1,2]" becomes
            // {"data":[1,2]}.
            content = TextUtils.concat(new CharSequence[]{"{\"", "data", "\":", content, "}"}).toString();
        }

        StringReader stringReader = new StringReader(content);
        T response = (T) jsonObjectParser.a(stringReader, this.a_4);

        if (response instanceof OperationResponseForm) {
            OperationResponseForm creationResponseForm = (OperationResponseForm) response;
            // A statusCode of 0 is treated as unset and replaced by the HTTP status. A nonzero
            // value parsed from the body is kept.
            if (creationResponseForm.statusCode ==0) {
                creationResponseForm.statusCode = httpResponse.c;
            }
        }
        return response;
    }

    @Override
    public final a_2 a() {
        return (GliderunServerApi) super.e();
    }
}
