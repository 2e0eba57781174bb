/*
 * Adds nothing to its library superclass; Builder.setHttpInitializer accepts this type.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer;

public final class FitnessSyncerRequestInitializer extends com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer {
}
