/*
 * Signs a GET with OAuth, using the app's consumer pair and the stored access pair. It sends the
 * request in the background and saves the returned screen name on the main thread.
 */
package telnedex.videotones.android.views.social;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import telnedex.videotones.android.config.ConfigParams;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Asks Twitter for the account of the stored access token and keeps its screen name as the
 * Twitter user. On any failure the settings stay as they were.
 */
public class TwitterCredentialsTask extends AsyncTask<Void, Void, String> {
	
	/**
	 * Package-private so that TwitterPostTask signs with the same consumer pair.
	 */
	final static String TWITTER_CONSUMER_KEY    = "YOUR_TWITTER_CONSUMER_KEY";
	final static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private final static String TWITTER_VERIFY_URL      = "https://api.twitter.com/1.1/account/verify_credentials.json";
	
	private ConfigParams config;
	
	public TwitterCredentialsTask(ConfigParams config) {
		this.config = config;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
			consumer.setTokenWithSecret(config.getAuthToken(), config.getAuthSecret());
			HttpGet get = new HttpGet(TWITTER_VERIFY_URL);
			// sign adds the OAuth Authorization header, so it must run after the request URL is
			// final.
			consumer.sign(get);
			HttpResponse response = new DefaultHttpClient().execute(get);
			// The body is read before the status check, so the response entity is consumed on
			// every path that gets this far.
			String body = EntityUtils.toString(response.getEntity());
			// Any status but 200 counts as failure and leaves the stored user unchanged.
			if(response.getStatusLine().getStatusCode() != 200) return null;
			return new JSONObject(body).getString("screen_name");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(String user) {
		if(user != null) config.setTwitterUser(user);
	}
}
