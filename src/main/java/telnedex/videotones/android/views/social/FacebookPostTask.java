/*
 * Only params[0] is posted; the Boolean result reports success, but no onPostExecute here reads
 * it.
 */
package telnedex.videotones.android.views.social;

import android.os.AsyncTask;
import android.os.Bundle;

import telnedex.videotones.android.config.ConfigParams;

/**
 * execute(message) posts the message to the feed of the stored Facebook session. Failures are
 * only logged.
 */
public class FacebookPostTask extends AsyncTask<String, Void, Boolean> {
	
	private ConfigParams config;
	
	public FacebookPostTask(ConfigParams config) {
		this.config = config;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			Bundle pars = new Bundle();
			pars.putString("message", params[0]);
			// A missing session or a failed request throws, and the catch turns that into false.
			config.getFacebook().request("me/feed", pars, "POST");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
