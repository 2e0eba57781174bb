/*
 * Creates request objects for a FitnessSyncer REST API on top of the Google API client library.
 * Builder takes the root URL from app settings and lets callers attach a request initializer, and
 * build() wraps the builder in a client. Each factory method builds a request from a relative
 * path, an HTTP method, an optional JSON body and a response class. It runs initialize on that
 * request and returns it unexecuted, so the caller still has to call execute(). Model objects go
 * out as PUT bodies, and results come back through FitnessSyncerRequest.execute as response
 * objects.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.ActivityData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.ActivityGetRequest;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.DeleteResponse;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.InsertResponse;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SourceInsertData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SourceListGetRequest;
import com.torrolix.and.util.AppSettings;

import java.io.IOException;
import java.net.URLEncoder;

public final class FitnessSyncerClient extends AbstractGoogleJsonClient {
    public FitnessSyncerClient(Builder builder) {
        super(builder);
    }

    /**
     * Every request built by this client passes through here. The superclass step runs first, then
     * request.setDisableGZipContent(true).
     */
    @Override
    public final void initialize(AbstractGoogleClientRequest<?> request) throws IOException {
        // The superclass step hands the request to the initializer set through
        // setGoogleClientRequestInitializer or setHttpInitializer, if one was set.
        super.initialize(request);
        request.setDisableGZipContent(true);
    }

    public SourceListGetRequest listSources() throws IOException {
        // GET with no body; the relative path is resolved against the root URL taken from the
        // settings.
        SourceListGetRequest request = new SourceListGetRequest("providers/sources", this);
        initialize(request);
        return request;
    }

    public ActivityGetRequest listItems(String sourceId, int offset) throws IOException {
        // Paging is fixed at 50 items per call; for sourceId "abc" and offset 100 the path is
        // providers/sources/abc/items?offset=100&limit=50&summary=true, and the next page is
        // offset 150. sourceId goes into the path as given, so it must already be path-safe.
        ActivityGetRequest request = new ActivityGetRequest(new StringBuilder("providers/sources/").append(sourceId).append("/items?offset=").append(offset).append("&limit=50&summary=true").toString(), this);
        initialize(request);
        return request;
    }

    public FitnessSyncerRequest<InsertResponse> insertSource(SourceInsertData data) throws IOException {
        // PUT with the SourceInsertData serialized as the JSON body; the reply's id is read into
        // InsertResponse.
        FitnessSyncerRequest<InsertResponse> request = new FitnessSyncerRequest<>(this, "PUT", "providers/sources", data, InsertResponse.class);
        initialize(request);
        return request;
    }

    public FitnessSyncerRequest<InsertResponse> insertItem(String sourceId, ActivityData data) throws IOException {
        // Same PUT shape as insertSource, but under one source's items path.
        FitnessSyncerRequest<InsertResponse> request = new FitnessSyncerRequest<>(this, "PUT", new StringBuilder("providers/sources/").append(sourceId).append("/items").toString(), data, InsertResponse.class);
        initialize(request);
        return request;
    }

    public FitnessSyncerRequest<DeleteResponse> deleteItem(String sourceId, String itemId) throws IOException {
        // Encoding keeps the id a single path segment: "a/b" becomes "a%2Fb" and "a b" becomes
        // "a+b". URLEncoder throws UnsupportedEncodingException, an IOException, only for an
        // unknown charset name.
        String encodedItemId = URLEncoder.encode(itemId, "utf-8");
        // Null content means the DELETE is sent without a body.
        FitnessSyncerRequest<DeleteResponse> request = new FitnessSyncerRequest<>(this, "DELETE", new StringBuilder("providers/sources/").append(sourceId).append("/items/").append(encodedItemId).toString(), null, DeleteResponse.class);
        initialize(request);
        return request;
    }

    /**
     * The covariant overrides below return Builder, so chained setters keep this subtype and can
     * end in build().
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        /**
         * The final false turns off the legacy data wrapper, so the JSON parser does not strip an
         * outer "data" key from responses and such a key stays a plain unknown field.
         */
        public Builder(HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // Relative paths such as "providers/sources" are appended to this root URL (the
            // setting "fitnesssyncer_url"); the service path is empty.
            super(transport, jsonFactory, AppSettings.getString2("fitnesssyncer_url", "https://www.fitnesssyncer.com/api/"), "", httpRequestInitializer, false);
        }

        @Override
        public final Builder setRootUrl(String s) {
            return (Builder)super.setRootUrl(s);
        }

        @Override
        public final Builder setServicePath(String s) {
            return (Builder)super.setServicePath(s);
        }

        /**
         * Private target that the public setGoogleClientRequestInitializer override forwards to.
         */
        private Builder setClientRequestInitializer(GoogleClientRequestInitializer initializer) {
            return (Builder)super.setGoogleClientRequestInitializer(initializer);
        }

        @Override
        public final Builder setApplicationName(String s) {
            return (Builder)super.setApplicationName(s);
        }

        /**
         * Goes through the same super.setGoogleClientRequestInitializer call as
         * setClientRequestInitializer.
         */
        public final Builder setHttpInitializer(FitnessSyncerRequestInitializer initializer) {
            return (Builder)super.setGoogleClientRequestInitializer(initializer);
        }

        /**
         * Reaches super.setGoogleClientRequestInitializer through the private helper, so the call
         * does not loop back into this override.
         */
        @Override
        public final Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer initializer) {
            return this.setClientRequestInitializer(initializer);
        }

        @Override
        public final FitnessSyncerClient build() {
            return new FitnessSyncerClient(this);
        }
    }

}
