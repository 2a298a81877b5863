/*
 * Builds a form-encoded POST with the status text and signs it with the shared consumer pair and
 * the stored access pair. It then reports whether the reply was 200.
 */
package telnedex.videotones.android.views.social;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import telnedex.videotones.android.config.ConfigParams;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * execute(message) posts the message as a Twitter status of the stored account. Failures are
 * only logged.
 */
public class TwitterPostTask extends AsyncTask<String, Void, Boolean> {
	
	private final static String TWITTER_UPDATE_URL = "https://api.twitter.com/1.1/statuses/update.json";
	
	private ConfigParams config;
	
	public TwitterPostTask(ConfigParams config) {
		this.config = config;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(TwitterCredentialsTask.TWITTER_CONSUMER_KEY, TwitterCredentialsTask.TWITTER_CONSUMER_SECRET);
			consumer.setTokenWithSecret(config.getAuthToken(), config.getAuthSecret());
			HttpPost post = new HttpPost(TWITTER_UPDATE_URL);
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("status", params[0]));
			// The form entity is set before signing because the signpost consumer reads
			// form-encoded body parameters into the signature; signing first would leave the
			// status out of it.
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			consumer.sign(post);
			int status = new DefaultHttpClient().execute(post).getStatusLine().getStatusCode();
			// Only status 200 counts as success; other codes and any exception give false.
			return status == 200;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
