/*
 * Runs the Graph request off the main thread, then saves the result in onPostExecute on the main
 * thread.
 */
package telnedex.videotones.android.views.social;

import android.os.AsyncTask;

import org.json.JSONObject;

import telnedex.videotones.android.config.ConfigParams;

/**
 * Asks Facebook for "me" with the stored session and keeps the name as the Facebook user. On any
 * failure the settings stay as they were.
 */
public class FacebookCredentialsTask extends AsyncTask<Void, Void, String> {
	
	private ConfigParams config;
	
	public FacebookCredentialsTask(ConfigParams config) {
		this.config = config;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			// With no stored token, getFacebook returns null. That case, and network and JSON
			// errors, all end in the catch and return null.
			return new JSONObject(config.getFacebook().request("me")).getString("name");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(String user) {
		if(user != null) config.setFacebookUser(user);
	}
}
