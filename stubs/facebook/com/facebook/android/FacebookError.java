// Stand-in for Facebook's Android SDK (com.facebook.android.FacebookError), not the real SDK.
package com.facebook.android;

/**
 * In this stub the error holds only a message, while the SDK class also carries an error type and
 * code.
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
