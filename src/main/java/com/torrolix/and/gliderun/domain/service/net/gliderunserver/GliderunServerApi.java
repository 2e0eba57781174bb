/*
 * Typed client for the server's REST resources, built through the nested ApiBuilder on top of the
 * Google HTTP/JSON client library. The builder installs a request initializer that keeps non-2xx
 * replies from throwing, and initialize() turns off gzip on every request this client prepares.
 * Each public call hands an HTTP method, a path relative to the root URL and service path, and an
 * optional body to a new ServerRequest. That request's execute() turns the raw reply into the
 * requested form, so status handling lives there and not here.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.BodyMetricForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.EquipmentForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.NutritionForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.OperationResponseForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.SessionExtendedForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.SummaryPageForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.TrackPeriodExtendedForm;

import java.io.IOException;

/**
 * Client for the server's resources. Each resource has three calls: create by POST, fetch one by
 * id, and fetch a numbered summary page. Every call builds a ServerRequest and casts the result of
 * its execute() to the expected form.
 */
public final class GliderunServerApi extends AbstractGoogleJsonClient {
    /**
     * Receives the root URL, service path, initializers and JSON factory from the builder; build()
     * is the only caller shown.
     */
    public GliderunServerApi(ApiBuilder builder) {
        super(builder);
    }

    /**
     * The base call runs any GoogleClientRequestInitializer set on the builder, and the gzip flag
     * is set only after it. A gzip setting made by that initializer is therefore always
     * overridden, and request bodies go out uncompressed.
     */
    @Override
    public final void initialize(AbstractGoogleClientRequest<?> request) throws IOException {
        super.initialize(request);
        request.setDisableGZipContent(true);
    }

    /**
     * Create calls return an OperationResponseForm. Even when the reply body is empty,
     * ServerRequest.execute() still returns a form carrying the HTTP status code.
     */
    public final OperationResponseForm createNutrition(NutritionForm nutritionForm) throws IOException {
        return (OperationResponseForm) new ServerRequest(this, "POST", "nutritions", nutritionForm, OperationResponseForm.class).execute();
    }

    /**
     * The id is concatenated into the path without escaping, so a '/', '?' or space in it changes
     * the URL, and a null id becomes the literal text "null". The result is null when the reply
     * body is empty. A non-2xx reply with a body is still parsed into the form, because errors do
     * not throw.
     */
    public final NutritionForm getNutrition(String nutritionId) throws IOException {
        return (NutritionForm) new ServerRequest(this, "GET", "nutritions/" + nutritionId, null, NutritionForm.class).execute();
    }

    /**
     * The page number is an int appended as a query parameter, so it needs no escaping: page 2
     * requests "nutritions_summary?page=2" under the service path. No range check is made, so -1
     * is sent as "page=-1".
     */
    public final SummaryPageForm getNutritionSummaryPage(int pageNumer) throws IOException {
        return (SummaryPageForm) new ServerRequest(this, "GET", "nutritions_summary?page=" + pageNumer, null, SummaryPageForm.class).execute();

    }

    /**
     * Same flow as createNutrition. The form is serialized by the client's JSON factory as the
     * POST body.
     */
    public final OperationResponseForm createBodyMetric(BodyMetricForm bodyMetricForm) throws IOException {
        return (OperationResponseForm) new ServerRequest(this, "POST", "body_metrics", bodyMetricForm, OperationResponseForm.class).execute();
    }

    public final BodyMetricForm getBodyMetric(String bodyMetricId) throws IOException {
        return (BodyMetricForm) new ServerRequest(this, "GET", "body_metrics/"+ bodyMetricId, null, BodyMetricForm.class).execute();
    }

    public final SummaryPageForm getBodyMetricSummaryPage(int pageNumer) throws IOException {
        return (SummaryPageForm) new ServerRequest(this, "GET", "body_metrics_summary?page=" + pageNumer, null, SummaryPageForm.class).execute();

    }

    public final OperationResponseForm createEquipment(EquipmentForm equipment) throws IOException {
        return (OperationResponseForm) new ServerRequest(this, "POST", "equipments", equipment, OperationResponseForm.class).execute();
    }

    public final EquipmentForm getEquipment(String equipmentId) throws IOException {
        return (EquipmentForm) new ServerRequest(this, "GET", "equipments/"+ equipmentId, null, EquipmentForm.class).execute();
    }

    public final SummaryPageForm getEquipmentSummaryPage(int pageNumer) throws IOException {
        return (SummaryPageForm) new ServerRequest(this, "GET", "equipments_summary?page=" + pageNumer, null, SummaryPageForm.class).execute();

    }
    /**
     * Create and get use the "sessions_extended" path with the extended form.
     */
    public final OperationResponseForm createSession(SessionExtendedForm sessionForm) throws IOException {
        return (OperationResponseForm) new ServerRequest(this, "POST", "sessions_extended", sessionForm, OperationResponseForm.class).execute();
    }

    public final SessionExtendedForm getSession(String sessionId) throws IOException {
        return (SessionExtendedForm) new ServerRequest(this, "GET", "sessions_extended/"+ sessionId, null, SessionExtendedForm.class).execute();
    }

    /**
     * The summary path drops the "_extended" suffix that create and get use.
     */
    public final SummaryPageForm getSessionSummaryPage(int pageNumer) throws IOException {
        return (SummaryPageForm) new ServerRequest(this, "GET", "sessions_summary?page=" + pageNumer, null, SummaryPageForm.class).execute();
    }

    public final OperationResponseForm createPeriod(TrackPeriodExtendedForm periodForm) throws IOException {
        return (OperationResponseForm) new ServerRequest(this, "POST", "periods_extended", periodForm, OperationResponseForm.class).execute();
    }

    public final TrackPeriodExtendedForm getPeriod(String periodId) throws IOException {
        return (TrackPeriodExtendedForm) new ServerRequest(this, "GET", "periods_extended/"+ periodId, null, TrackPeriodExtendedForm.class).execute();
    }

    /**
     * As with sessions, the summary path is "periods_summary", while create and get use
     * "periods_extended".
     */
    public final SummaryPageForm getPeriodSummaryPage(int pageNumer) throws IOException {
        return (SummaryPageForm) new ServerRequest(this, "GET", "periods_summary?page=" + pageNumer, null, SummaryPageForm.class).execute();

    }

    /**
     * Each overridden setter routes through a helper that calls the base-class setter and casts
     * the result back to ApiBuilder. This keeps the subtype when calls are chained.
     */
    public static final class ApiBuilder
            extends AbstractGoogleJsonClient.Builder {
        @Override
        public final AbstractGoogleJsonClient.Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer googleInitializer) {
            return withGoogleRequestInitializer(googleInitializer);
        }

        /**
         * Whatever the parameter name, the value reaches the base setRootUrl through
         * withApplicationName, so it becomes the root URL.
         */
        @Override
        public final AbstractGoogleJsonClient.Builder setRootUrl(String applicationName) {
            return withApplicationName(applicationName);
        }

        @Override
        public final AbstractGoogleJsonClient.Builder setServicePath(String serviceName) {
            return withServiceName(serviceName);
        }

        /**
         * The value reaches the base setApplicationName through withBasePath, so it sets the
         * application name; the service path stays "/api/v1".
         */
        @Override
        public final AbstractGoogleJsonClient.Builder setApplicationName(String basePath) {
            return withBasePath(basePath);
        }

        @Override
        public final GliderunServerApi build() {
            return new GliderunServerApi(this);
        }

        /**
         * The applicationName argument fills the base builder's root-URL slot, "/api/v1" is the
         * service path, and false turns off the legacy data wrapper. The wrapped initializer
         * disables throw-on-error first and then runs the supplied one, so the supplied one can
         * turn it back on. A null supplied initializer is skipped.
         */
        public ApiBuilder(HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory, final HttpRequestInitializer httpRequestInitializer, String applicationName) {
            super(transport, jsonFactory, applicationName, "/api/v1", new HttpRequestInitializer() {

                @Override
                public final void initialize(HttpRequest request) throws IOException {
                    request.setThrowExceptionOnExecuteError(false);
                    if (httpRequestInitializer != null) {
                        httpRequestInitializer.initialize(request);
                    }
                }
            }, false);
        }

        private ApiBuilder withApplicationName(String applicationName) {
            return (ApiBuilder) super.setRootUrl(applicationName);
        }

        private ApiBuilder withServiceName(String serviceName) {
            return (ApiBuilder) super.setServicePath(serviceName);
        }

        private ApiBuilder withGoogleRequestInitializer(GoogleClientRequestInitializer googleInitializer) {
            return (ApiBuilder) super.setGoogleClientRequestInitializer(googleInitializer);
        }

        /**
         * Public route to the base setApplicationName that keeps the ApiBuilder type for chaining.
         */
        public final ApiBuilder withBasePath(String basePath) {
            return (ApiBuilder) super.setApplicationName(basePath);
        }

        /**
         * Installs the settings object as the GoogleClientRequestInitializer and replaces any set
         * earlier. It runs inside initialize(), before gzip is disabled.
         */
        public final ApiBuilder withObjectParser(GliderunServerRequestSettings initializer) {
            return (ApiBuilder) super.setGoogleClientRequestInitializer(initializer);
        }

    }

}
