package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer;

import static org.junit.Assert.assertEquals;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SourceListResponse;
import com.torrolix.and.gliderun.domain.service.net.oauth.OAuthClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The FitnessSyncer sync reads its sources and items through this client. */
@RunWith(RobolectricTestRunner.class)
public class FitnessSyncerClientTest {
    private String requested;

    private FitnessSyncerClient client(final String reply) {
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                requested = method + " " + url;
                return new MockLowLevelHttpRequest().setResponse(new MockLowLevelHttpResponse().setContentType("application/json").setContent(reply));
            }
        };
        return new FitnessSyncerClient(new FitnessSyncerClient.Builder(transport, OAuthClient.jsonFactory, null)
                .setApplicationName("test").setHttpInitializer(new FitnessSyncerRequestInitializer()));
    }

    @Test
    public void listsSourcesUnderTheApiRoot() throws Exception {
        SourceListResponse sources = client("{\"items\":[{\"id\":\"s1\",\"name\":\"Run\",\"enabled\":true}]}").listSources().execute();

        assertEquals("GET https://www.fitnesssyncer.com/api/providers/sources", requested);
        assertEquals(1, sources.items.size());
        assertEquals("s1", sources.items.get(0).id);
        assertEquals(true, sources.items.get(0).enabled);
    }

    @Test
    public void topLevelArrayIsReadUnderData() throws Exception {
        SourceListResponse sources = client("[{\"id\":\"a\"},{\"id\":\"b\"}]").listSources().execute();

        assertEquals(2, ((List<?>) sources.get("data")).size());
        assertEquals(0, sources.items.size());
    }
}
