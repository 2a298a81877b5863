// Stand-in for Facebook's Android SDK (com.facebook.android.DialogError), not the real SDK.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
