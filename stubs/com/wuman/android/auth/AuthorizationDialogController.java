/*
 * Replacement for android-oauth-client (com.wuman.android.auth, 0.4 API), which no registry here
 * serves in that version. Built on google-oauth-client: it opens the authorization page, takes the
 * code from the redirect, exchanges it at the token URL and keeps the credential in
 * SharedPreferences. Written from the callers in this project.
 */
package com.wuman.android.auth;

import java.io.IOException;

/** Shows the authorization page and hands back the code that the redirect carries. */
public interface AuthorizationDialogController {

	String getRedirectUri() throws IOException;

	void requestAuthorization(String authorizationRequestUrl);

	/** Blocks until the redirect arrives; an error or a dismissed page throws. */
	String waitForExplicitCode() throws IOException;

	void stop();
}
