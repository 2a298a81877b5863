/*
 * Builds a scrollable settings panel whose checkboxes turn Twitter and Facebook sharing on or off,
 * plus a row that asks the host activity to send a recommendation. Checking a box either asks,
 * through a dialog the activity shows and gets from getDialog, whether to keep a stored account,
 * or starts a new login. Unchecking only disables that network in ConfigParams. Twitter login is
 * OAuth 1.0a in two steps: OpenBrowserTask stores a request token and opens the browser, and
 * doResumeAction must later receive the callback intent to swap that token for an access token.
 * Persistent state lives in ConfigParams, while consumer and provider are shared by both Twitter
 * steps.
 */
package telnedex.videotones.android.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import junit.framework.Assert;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.settings.HomeActivity;
import telnedex.videotones.android.views.social.FacebookCredentialsTask;
import telnedex.videotones.android.views.social.TwitterCredentialsTask;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class SocialView extends ScrollView {
	
	/**
	 * Dialog ids the host activity passes to showDialog; getDialog builds the matching dialog for
	 * each.
	 */
	private static final int DIALOG_CHANGE_TWITTER_USER = 97;
	private static final int DIALOG_CHANGE_FACE_USER = 98;
	
	public final static String TWITTER_REQUEST_TOKEN_URL  = "https://api.twitter.com/oauth/request_token";
	public final static String TWITTER_ACCESS_TOKEN_URL   = "https://api.twitter.com/oauth/access_token";
	public final static String TWITTER_AUTHORIZE_URL      = "https://api.twitter.com/oauth/authorize";
	
	private final static Uri    CALLBACK_URI          = Uri.parse("iao-app://twitt");
    private final static String[] FACE_PERMISSIONS     = new String[] {"publish_stream", "read_stream", "offline_access"};
	
	private CheckBox twitter;
	private CheckBox facebook;
	
	/**
	 * Holds the request token between the two Twitter steps, but doResumeAction reloads it from
	 * config before the exchange instead of relying on this field.
	 */
	private OAuthConsumer  consumer = null;
	private OAuthProvider  provider = null;
	
	private HomeActivity activity;
	private ConfigParams config;
	public Animation 	anim;

	public SocialView(HomeActivity act) {
		super(act);
		this.activity = act;
		
		consumer = new CommonsHttpOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		provider = new CommonsHttpOAuthProvider(TWITTER_REQUEST_TOKEN_URL, TWITTER_ACCESS_TOKEN_URL, TWITTER_AUTHORIZE_URL);
		// In 1.0a mode retrieveAccessToken sends the oauth_verifier taken from the callback URI.
		provider.setOAuth10a(true);
		
		config = ConfigParams.getInstance(activity.getApplicationContext());
		
		anim    = AnimationUtils.loadAnimation(activity,  R.anim.anim_slide_top_to_bottom);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Places the panel below the view with id muz_home_ad_up, which only works inside a
		// RelativeLayout parent.
		p.addRule(RelativeLayout.BELOW, R.id.muz_home_ad_up);
		
		this.setLayoutParams(p);
		this.setBackgroundResource(android.R.color.transparent);
		
		LinearLayout social_layout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.muz_social_view, null);
		
		twitter = (CheckBox)social_layout.findViewById(R.id.twitter);
		twitter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				twitterClick(twitter.isChecked());
			}
		});
		LinearLayout twitter_layout = (LinearLayout)social_layout.findViewById(R.id.twitter_layout);
		// A click anywhere on the row flips the checkbox first, so twitterClick sees the new state
		// just as it would after a direct click on the box.
		twitter_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				twitter.setChecked(! twitter.isChecked());
				twitterClick(twitter.isChecked());
			}
		});
		facebook = (CheckBox)social_layout.findViewById(R.id.facebook);
		facebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				facebookClick(facebook.isChecked());
			}
		});
		LinearLayout facebook_layout = (LinearLayout)social_layout.findViewById(R.id.facebook_layout);
		facebook_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				facebook.setChecked(! facebook.isChecked());
				facebookClick(facebook.isChecked());
			}
		});
		
		LinearLayout recommend_layout = (LinearLayout)social_layout.findViewById(R.id.recommend_layout);
		recommend_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.sendRecommend();
			}
		});
		
		
		addView(social_layout);
	}
	
	/**
	 * Receives the box's new state. If both an access token and a secret are stored, it asks
	 * whether to change user. removeDialog comes first so getDialog rebuilds the dialog and its
	 * message shows the current user. Otherwise a new login starts.
	 */
	private void twitterClick(boolean enable) {
		if(enable) {
			if(config.getAuthToken()!=null && config.getAuthSecret()!=null) {
				activity.removeDialog(DIALOG_CHANGE_TWITTER_USER);
				activity.showDialog(DIALOG_CHANGE_TWITTER_USER);
			} else {
				searchTwitterAuth();
			}
		} else {
			config.enableTwitter(false);
		}
	}
	
	/**
	 * Same flow as twitterClick, keyed on whether config returns a saved Facebook session.
	 */
	private void facebookClick(boolean enable) {
		if(enable) {
			Facebook facebook = config.getFacebook();
			if(facebook!=null) {
				activity.removeDialog(DIALOG_CHANGE_FACE_USER);
				activity.showDialog(DIALOG_CHANGE_FACE_USER);
			} else {
				searchFacebookAuth();
			}
		} else {
			config.enableFacebook(false);
		}
	}
	
	/**
	 * Unchecks the box and clears stored info up front; the box becomes checked only when
	 * LoginDialogListener reports success.
	 */
	public void searchFacebookAuth() {
		facebook.setChecked(false);
		config.clearFacebookInfo();
		Facebook face = new Facebook("YOUR_FACEBOOK_APP_ID");
		face.authorize(activity, FACE_PERMISSIONS, -1, new LoginDialogListener(face));
	}
	
	private void onFacebookLoginSuccess(Facebook face) {
		facebook.setChecked(true);
		config.enableFacebook(true);
		config.saveFacebook(face);
		// Runs only after the session has been saved, so the background task reads it from the
		// same config.
		new FacebookCredentialsTask(config).execute();
	}
	
	private void onFacebookLoginError(String msg) {
		facebook.setChecked(false);
		config.clearFacebookInfo();
		Toast.makeText(activity, "Login Error: " + msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The box stays unchecked until doResumeAction finishes the token exchange or resyncs it from
	 * the stored flag.
	 */
	public void searchTwitterAuth() {
		twitter.setChecked(false);
		new OpenBrowserTask().execute();
	}
	
	/**
	 * Every outcome except onComplete, cancel included, goes to onFacebookLoginError, which leaves
	 * the box unchecked and the stored info cleared.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		private Facebook face;
		public LoginDialogListener(Facebook face) {
			super();
			this.face = face;
		}
		public void onComplete(Bundle values) {
			onFacebookLoginSuccess(face);
		}
		public void onFacebookError(FacebookError error) {
			onFacebookLoginError(error.getMessage());
		}
		public void onError(DialogError error) {
			onFacebookLoginError(error.getMessage());
		}
		public void onCancel() {
			onFacebookLoginError("Action Canceled");
		}
	}
	
	private class OpenBrowserTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			// An indeterminate, non-cancelable spinner stays up until onPostExecute dismisses it,
			// whether the attempt succeeded or failed.
			progressDialog = ProgressDialog.show(
					activity, 
					activity.getResources().getText( R.string.dialog_progress_wait_title),
					activity.getResources().getText( R.string.twitter_open_browser_text), 
					true,
					false );
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs before the network call, so it happens whether or not the new request token is
			// obtained.
			config.clearTwitterInfo();
			Boolean b;
			try {
				String authUrl = provider.retrieveRequestToken(consumer, CALLBACK_URI.toString());
				// The request token and secret are persisted so doResumeAction can rebuild the
				// consumer when the browser returns to the callback URI.
				config.saveRequestInfo(consumer.getToken(), consumer.getTokenSecret());
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
				b = true;
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}
		@Override
		protected void onPostExecute(Boolean res) {
			if(!res) {
				Toast.makeText(activity, "Error: Authentication Fail.", Toast.LENGTH_LONG).show();
			}
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Returns null for ids it does not know. In each dialog, "No" keeps the stored account and
	 * re-enables that network, while "Yes" starts a new login. The message names the stored user
	 * when config has one and otherwise uses a generic text.
	 */
	public Dialog getDialog(int id) {
		AlertDialog adb = null;
		switch(id) {
			case DIALOG_CHANGE_TWITTER_USER:
				adb = new AlertDialog.Builder(activity)
	            .setIcon(R.drawable.icon_alert_dialog)
	            .setTitle(R.string.twitter_change_user_title)
	            .setMessage(config.getTwitterUser()!=null?getResources().getString(R.string.twitter_change_user_text, config.getTwitterUser()):getResources().getString(R.string.twitter_change_user))
	            .setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {             
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	searchTwitterAuth();
	                }
	            })
	            .setNegativeButton(R.string.dialog_no_button, new DialogInterface.OnClickListener() {             
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	config.enableTwitter(true);
	                }
	            })
	            .create();
				break;
			case DIALOG_CHANGE_FACE_USER:
				adb = new AlertDialog.Builder(activity)
	            .setIcon(R.drawable.icon_alert_dialog)
	            .setTitle(R.string.face_change_user_title)
	            .setMessage(config.getFacebookUser()!=null?getResources().getString(R.string.face_change_user_text, config.getFacebookUser()):getResources().getString(R.string.face_change_user))
	            .setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {             
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	searchFacebookAuth();
	                }
	            })
	            .setNegativeButton(R.string.dialog_no_button, new DialogInterface.OnClickListener() {             
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	config.enableFacebook(true);
	                }
	            })
	            .create();
				break;
		}
		return adb;
	}
	
	public boolean doResumeAction(Intent intent) {
		
		// A null intent, or one without data, skips the exchange and only resyncs the boxes.
		Uri uri = intent!=null?intent.getData():null;
		
		// Only the scheme is compared, so any URI with the callback scheme starts the exchange.
		if(uri!=null && CALLBACK_URI.getScheme().equals(uri.getScheme())) {
	        
	        String token  = config.getRequestToken();
	        String secret = config.getRequestSecret();
	        // Without a saved request token the callback is ignored, which also happens after a
	        // completed exchange because the token is cleared below.
	        if(token!=null && secret!=null) {
	        	try {
			        consumer.setTokenWithSecret(token, secret);
			
			        String otoken = uri.getQueryParameter("oauth_token");
			        String verifier = uri.getQueryParameter("oauth_verifier");
			
			        // Throws AssertionFailedError, an Error rather than an Exception, when the
			        // callback token differs from the stored one; the Throwable catch treats that
			        // as a failed login.
			        Assert.assertEquals(otoken, consumer.getToken());
			
			        provider.retrieveAccessToken(consumer, verifier);
			        
			        token  = consumer.getToken();
			        secret = consumer.getTokenSecret();
			
			        config.saveAuthInfo(token, secret);
			        // Clears the request token so a repeated callback fails the null check above
			        // and cannot be exchanged a second time.
			        config.saveRequestInfo(null, null);
			        config.enableTwitter(true);
			        
			        new TwitterCredentialsTask(config).execute();
			        
			        return true;
		        } catch (Throwable e) {
		        	twitter.setChecked(false);
		        	config.clearTwitterInfo();
		        }
	        }
	    }
		
		// Reached when no exchange completed, so both boxes are reset to the enable flags stored
		// in config.
		twitter.setChecked(config.isEnableTwitter());
		facebook.setChecked(config.isEnableFacebook());
        
		return false;
	}

}
