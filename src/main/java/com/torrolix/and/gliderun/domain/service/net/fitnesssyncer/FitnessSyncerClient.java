package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer;

import com.google.api.client.googleapis.b.d;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.q;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.ActivityData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.ActivityGetRequest;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.DeleteResponse;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.InsertResponse;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SourceInsertData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SourceListGetRequest;

import java.io.IOException;
import java.net.URLEncoder;

public final class FitnessSyncerClient extends com.google.api.client.googleapis.b.a.a {
    public FitnessSyncerClient(Builder builder) {
        super(builder);
    }

    /**
     * Every request built by this client passes through here. The superclass step runs first, then
     * request.a(true).
     */
    @Override
    public final void a(com.google.api.client.googleapis.b.b<?> request) throws IOException {
        super.a(request);
        request.a(true);
    }

    public SourceListGetRequest listSources() throws IOException {
        SourceListGetRequest request = new SourceListGetRequest("providers/sources", this);
        a(request);
        return request;
    }

    public ActivityGetRequest listItems(String sourceId, int offset) throws IOException {
        // Page size is fixed at 50 and summary=true is always sent. For example, offset=100 gives
        // "providers/sources/{sourceId}/items?offset=100&limit=50&summary=true". sourceId goes in
        // unencoded, so it must already be a valid path segment.
        ActivityGetRequest request = new ActivityGetRequest(new StringBuilder("providers/sources/").append(sourceId).append("/items?offset=").append(offset).append("&limit=50&summary=true").toString(), this);
        a(request);
        return request;
    }

    public FitnessSyncerRequest<InsertResponse> insertSource(SourceInsertData data) throws IOException {
        FitnessSyncerRequest<InsertResponse> request = new FitnessSyncerRequest<>(this, "PUT", "providers/sources", data, InsertResponse.class);
        a(request);
        return request;
    }

    public FitnessSyncerRequest<InsertResponse> insertItem(String sourceId, ActivityData data) throws IOException {
        FitnessSyncerRequest<InsertResponse> request = new FitnessSyncerRequest<>(this, "PUT", new StringBuilder("providers/sources/").append(sourceId).append("/items").toString(), data, InsertResponse.class);
        a(request);
        return request;
    }

    public FitnessSyncerRequest<DeleteResponse> deleteItem(String sourceId, String itemId) throws IOException {
        // Form encoding: "a b/c" becomes "a+b%2Fc". An unknown charset raises an IOException
        // subtype, which the throws clause covers. The delete sends no body.
        String encodedItemId = URLEncoder.encode(itemId, "utf-8");
        FitnessSyncerRequest<DeleteResponse> request = new FitnessSyncerRequest<>(this, "DELETE", new StringBuilder("providers/sources/").append(sourceId).append("/items/").append(encodedItemId).toString(), null, DeleteResponse.class);
        a(request);
        return request;
    }

    public static final class Builder extends com.google.api.client.googleapis.b.a.a.a_2 {

        public Builder(HttpTransport transport, com.google.api.client.json.d jsonFactory, q httpRequestInitializer) {
            // Relative paths such as "providers/sources" are appended to this root URL; the
            // service path is empty.
            super(transport, jsonFactory, "https://www.fitnesssyncer.com/api/", "", httpRequestInitializer);
        }

        private Builder setRootUrl(String s) {
            return (Builder)super.d(s);
        }

        private Builder setServicePath(String s) {
            return (Builder)super.e(s);
        }

        private Builder setClientRequestInitializer(d initializer) {
            return (Builder)super.b(initializer);
        }

        public final Builder setApplicationName(String s) {
            return (Builder)super.f(s);
        }

        /**
         * Goes through the same super.b call as setClientRequestInitializer.
         */
        public final Builder setHttpInitializer(FitnessSyncerRequestInitializer initializer) {
            return (Builder)super.b(initializer);
        }

        /**
         * Each single-letter override forwards to the named setter, which casts back to Builder so
         * chained calls keep this type.
         */
        @Override
        public final com.google.api.client.googleapis.b.a_2.a a(d initializer) {
            return this.setClientRequestInitializer(initializer);
        }

        @Override
        public final com.google.api.client.googleapis.b.a_2.a a(String s) {
            return this.setRootUrl(s);
        }

        @Override
        public final com.google.api.client.googleapis.b.a_2.a b(String s) {
            return this.setServicePath(s);
        }

        @Override
        public final com.google.api.client.googleapis.b.a_2.a c(String s) {
            return this.setApplicationName(s);
        }

        @Override
        public final com.google.api.client.googleapis.b.a.a.a_2 b(d initializer) {
            return this.setClientRequestInitializer(initializer);
        }

        @Override
        public final com.google.api.client.googleapis.b.a.a.a_2 d(String s) {
            return this.setRootUrl(s);
        }

        @Override
        public final com.google.api.client.googleapis.b.a.a.a_2 e(String s) {
            return this.setServicePath(s);
        }

        @Override
        public final com.google.api.client.googleapis.b.a.a.a_2 f(String s) {
            return this.setApplicationName(s);
        }
    }

}
