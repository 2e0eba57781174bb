package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer;

import android.text.TextUtils;

import com.google.api.client.b.m;
import com.google.api.client.b.w;
import com.google.api.client.googleapis.b.a_2;
import com.google.api.client.http.r;
import com.google.api.client.http.u;

import java.io.IOException;
import java.io.StringReader;

/**
 * A FitnessSyncer call with a method, a path relative to the client root, an optional body, and
 * the class the JSON reply is read into.
 */
public class FitnessSyncerRequest<T> extends com.google.api.client.googleapis.b.a.b<T> {
    private static final String logTag = "b";

    public FitnessSyncerRequest(FitnessSyncerClient client, String requestMethod, String uriTemplate, Object content, Class<T> responseClass) {
        super(client, requestMethod, uriTemplate, content, responseClass);
    }

    private FitnessSyncerRequest<T> setDisableGZipContent(boolean disable) {
        return (FitnessSyncerRequest<T>)super.b(disable);
    }

    public FitnessSyncerRequest<T> setParameter(String s, Object value) {
        return (FitnessSyncerRequest<T>)super.b(s, value);
    }

    @Override
    public final T d() throws IOException {
        r response = super.c();
        w parser = response.e_3.l;
        String s = response.d();
        Object[] args = new Object[1];
        args[0] = s;
        // A top-level JSON array is wrapped as {"data": [...]} so it parses into the response class
        if (u.a(response.c) && !TextUtils.isEmpty(s) && s.charAt(0) == '[') {
            s = TextUtils.concat("{\"", "data", "\":", s, "}").toString();
        }

        return parser.a(new StringReader(s), this.a_4);
    }

    @Override
    public final a_2 a() {
        // The cast holds because the constructor only accepts a FitnessSyncerClient.
        return (FitnessSyncerClient)super.e();
    }

    @Override
    public final com.google.api.client.googleapis.b.a.b b(boolean disable) {
        return this.setDisableGZipContent(disable);
    }

    @Override
    public com.google.api.client.googleapis.b.a.b b(String s, Object value) {
        return this.setParameter(s, value);
    }

    @Override
    public final com.google.api.client.googleapis.b.b a(boolean disable) {
        return this.setDisableGZipContent(disable);
    }

    @Override
    public com.google.api.client.googleapis.b.b a(String s, Object value) {
        return this.setParameter(s, value);
    }

    @Override
    public m set(String s, Object value) {
        return this.setParameter(s, value);
    }

}
