// Stand-in for Facebook's Android SDK (com.facebook.android.Facebook), not the real SDK: only the
// members this project calls. authorize() completes at once with a locally made session (no network);
// request() calls the Graph address over plain http through Util.openUrl.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class Facebook {

	private static final String GRAPH_BASE_URL = "http://graph.facebook.com/";

	private String accessToken = null;

	/**
	 * Ignores appId; the SDK throws on a null one.
	 */
	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Ignores expiry, which the SDK also checks.
	 */
	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle params, String method) throws IOException {
		if (isSessionValid()) {
			params.putString("access_token", accessToken);
		}
		return Util.openUrl(GRAPH_BASE_URL + graphPath, method, params);
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}
}
