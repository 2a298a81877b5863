/*
 * Holds the app's settings in one private preferences file, read and written through typed getters
 * and setters that each commit at once. getInstance must run first: it fills the static preference
 * handle, default contact photo and package name that every other member reads, static ones
 * included. Besides plain flags, it stores the default tone as Tone text and the user's profile,
 * which sendProfile posts in the background. It also keeps the Twitter request and access tokens
 * and the Facebook session token that the social tasks read back.
 */
package telnedex.videotones.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

import com.facebook.android.Facebook;
import com.facebook.android.Util;

import telnedex.videotones.android.R;
import telnedex.videotones.android.exception.VideoTonezException;
import telnedex.videotones.android.tone.Tone;

public class ConfigParams {

	/**
	 * Bounds of the delay setting; getDelay defaults to minDelay, and setDelay stores whatever it
	 * is given without checking either bound.
	 */
	public static final int minDelay = 0;
	public static final int maxDelay = 5000;
	public static int concurrentDownload = 2;

	/**
	 * Static, yet set only by the constructor, so it stays null until getInstance has run once.
	 */
	public static SharedPreferences configPreferences;
	public static Bitmap contactPhoto;

	private static ConfigParams instance;
	private static String packageName;

	private ConfigParams(Context context) {
		configPreferences = context.getSharedPreferences("ConfigParams", Context.MODE_PRIVATE);
		contactPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact_photo);
		packageName = context.getPackageName();
	}

	public static ConfigParams getInstance(Context context) {
		// Only the first call's context is used; later calls return the same instance and ignore
		// their argument.
		if (instance != null) return instance;
		instance = new ConfigParams(context);
		return instance;
	}

	/**
	 * Null when external storage is not mounted.
	 */
	public static File getDownloadFolder() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		File f = new File(Environment.getExternalStorageDirectory(), "muz_downloads");
		f.mkdirs();
		return f;
	}

	public static Uri getDefaultRawVideoUri() {
		// Builds an android.resource URI from the package name and the raw video's resource id;
		// packageName comes from getInstance, so that must run first.
		return Uri.parse("android.resource://" + packageName + "/" + R.raw.video);
	}

	private void put(String key, String value) {
		// Each put opens its own editor and commits synchronously, so the value is on disk when
		// the setter returns, and setters called in a row each write separately.
		configPreferences.edit().putString(key, value).commit();
	}

	private void put(String key, boolean value) {
		configPreferences.edit().putBoolean(key, value).commit();
	}

	private void put(String key, int value) {
		configPreferences.edit().putInt(key, value).commit();
	}

	/**
	 * Defaults to true, so the feature is on until the user turns it off.
	 */
	public boolean isEnable() { return configPreferences.getBoolean("enable", true); }
	public void setEnable(boolean enable) { put("enable", enable); }

	/**
	 * 1 = follow ring volume, 2 = leave media volume, 3 = maximum.
	 */
	public int getVolSetting() { return configPreferences.getInt("vol-setting", 1); }
	public void setVolSetting(int volSetting) { put("vol-setting", volSetting); }

	public boolean isSilentRinger() { return configPreferences.getBoolean("silent-ringer", false); }
	public void setSilentRinger(boolean silent) { put("silent-ringer", silent); }

	public boolean isFullScreen() { return configPreferences.getBoolean("full-screen", false); }
	public void setFullScreen(boolean fullScreen) { put("full-screen", fullScreen); }

	public int getDelay() { return configPreferences.getInt("delay", minDelay); }
	public void setDelay(int delay) { put("delay", delay); }

	public boolean isShuffle() { return configPreferences.getBoolean("shuffle", false); }
	public void setShuffle(boolean shuffle) { put("shuffle", shuffle); }

	public boolean isUseOnlyCustoms() { return configPreferences.getBoolean("only-customs", false); }

	public boolean isInCall() { return configPreferences.getBoolean("in-call", false); }
	public void setInCall(boolean inCall) { put("in-call", inCall); }

	public boolean getCallButtonsBottom() { return configPreferences.getBoolean("call-buttons-bottom", false); }
	public void setCallButtonsBottom(boolean bottom) { put("call-buttons-bottom", bottom); }

	/**
	 * Always 0; it does not read the preferences.
	 */
	public int getDefaultRawVideoInit() { return 0; }

	/**
	 * Null when no default tone is stored or its text fails to parse.
	 */
	public Tone getDefaultVideoTone() {
		try {
			return Tone.parse(configPreferences.getString("default-tone", null));
		} catch (VideoTonezException e) {
			return null;
		}
	}
	/**
	 * Stored as Tone.toString(), the same text getDefaultVideoTone hands back to Tone.parse.
	 */
	public void setDefaultVideoTone(Tone tone) { put("default-tone", tone.toString()); }
	public void removeDefaultVideoTone() { configPreferences.edit().remove("default-tone").commit(); }

	public String getAnswerLogoURL() { return configPreferences.getString("answer-logo-url", null); }
	public void setAnswerLogoURL(String url) { put("answer-logo-url", url); }
	public void removeAnswerLogoURL() { configPreferences.edit().remove("answer-logo-url").commit(); }

	// setting null removes the key
	public String getSponsorURL() { return configPreferences.getString("sponsor-url", null); }
	public void setSponsorURL(String url) { put("sponsor-url", url); }

	public String getBannerPath() { return configPreferences.getString("banner-path", null); }
	public void setBannerPath(String path) { put("banner-path", path); }

	public void saveCustomerData(String phone, String name, String email, String age, String artist, String location) {
		// One editor and one commit, so all six profile fields land together; isFirstLaunch turns
		// false once this has stored customer-name.
		configPreferences.edit().putString("customer-phone", phone).putString("customer-name", name)
			.putString("customer-email", email).putString("customer-age", age)
			.putString("customer-artist", artist).putString("customer-location", location).commit();
	}

	/**
	 * True until a profile has been saved.
	 */
	public boolean isFirstLaunch() { return !configPreferences.contains("customer-name"); }

	public boolean isProfileSended() { return configPreferences.getBoolean("profile-sended", false); }
	public void setProfileSended(boolean sended) { put("profile-sended", sended); }

	/**
	 * Gives an empty string, not null, when no profile was saved.
	 */
	public String getUserAge() { return configPreferences.getString("customer-age", ""); }

	/**
	 * Posts the saved profile again in the background, as CustomerDataActivity does.
	 */
	public void sendProfile() {
		// The values are copied into the Bundle on the calling thread, so the worker thread
		// touches the preferences only to mark success.
		final Bundle pars = new Bundle();
		pars.putString("name", configPreferences.getString("customer-name", ""));
		pars.putString("phone", configPreferences.getString("customer-phone", ""));
		pars.putString("email", configPreferences.getString("customer-email", ""));
		pars.putString("age", configPreferences.getString("customer-age", ""));
		pars.putString("favorite", configPreferences.getString("customer-artist", ""));
		// Location falls back to "[]", while the other fields fall back to an empty string.
		pars.putString("location", configPreferences.getString("customer-location", "[]"));
		new Thread(new Runnable() {
			public void run() {
				try {
					// The Bundle's values go out as POST parameters. Only a reply starting with
					// "1" sets the sent flag. Any other reply, or any exception, which the empty
					// catch swallows, leaves the flag false, so a later call posts again.
					String res = Util.openUrl("http://203.0.113.10/~app/demographics.php", "POST", pars);
					if (res != null && res.startsWith("1")) setProfileSended(true);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public void saveRequestInfo(String token, String secret) {
		// The request pair of a Twitter sign-in in progress, kept under keys apart from the access
		// pair that saveAuthInfo stores.
		configPreferences.edit().putString("twitter-request-token", token).putString("twitter-request-secret", secret).commit();
	}
	public String getRequestToken() { return configPreferences.getString("twitter-request-token", null); }
	public String getRequestSecret() { return configPreferences.getString("twitter-request-secret", null); }

	public void saveAuthInfo(String token, String secret) {
		// This access pair is what TwitterPostTask and TwitterCredentialsTask sign their requests
		// with.
		configPreferences.edit().putString("twitter-auth-token", token).putString("twitter-auth-secret", secret).commit();
	}
	public String getAuthToken() { return configPreferences.getString("twitter-auth-token", null); }
	public String getAuthSecret() { return configPreferences.getString("twitter-auth-secret", null); }

	public void clearTwitterInfo() {
		// Drops every Twitter key and turns Twitter posting off in a single commit, so
		// isEnableTwitter reads false afterwards.
		configPreferences.edit().remove("twitter-request-token").remove("twitter-request-secret")
			.remove("twitter-auth-token").remove("twitter-auth-secret").remove("twitter-user")
			.putBoolean("twitter-enable", false).commit();
	}

	public void enableTwitter(boolean enable) { put("twitter-enable", enable); }
	public boolean isEnableTwitter() { return configPreferences.getBoolean("twitter-enable", false); }

	public String getTwitterUser() { return configPreferences.getString("twitter-user", null); }
	public void setTwitterUser(String user) { put("twitter-user", user); }

	/**
	 * Only the access token is kept; getFacebook rebuilds a session object from it.
	 */
	public void saveFacebook(Facebook facebook) { put("facebook-token", facebook.getAccessToken()); }

	/**
	 * A Facebook restored from the kept session token, null when none is kept.
	 */
	public Facebook getFacebook() {
		String token = configPreferences.getString("facebook-token", null);
		if (token == null) return null;
		// A new object on each call, carrying just the stored token.
		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebook.setAccessToken(token);
		return facebook;
	}

	public void clearFacebookInfo() {
		// Also clears the shown Facebook user name and turns Facebook posting off in the same
		// commit.
		configPreferences.edit().remove("facebook-token").remove("facebook-user")
			.putBoolean("facebook-enable", false).commit();
	}

	public void enableFacebook(boolean enable) { put("facebook-enable", enable); }
	public boolean isEnableFacebook() { return configPreferences.getBoolean("facebook-enable", false); }

	public String getFacebookUser() { return configPreferences.getString("facebook-user", null); }
	public void setFacebookUser(String user) { put("facebook-user", user); }
}
