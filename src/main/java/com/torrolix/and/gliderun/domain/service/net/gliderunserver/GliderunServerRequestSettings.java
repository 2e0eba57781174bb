/*
 * Empty subclass of the library's JSON request initializer; ApiBuilder.withObjectParser takes it.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver;

public final class GliderunServerRequestSettings
        extends com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer {

}
