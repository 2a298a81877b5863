/*
 * Robolectric tests for the home screen's social panel: the Facebook and Twitter checkboxes, the
 * sign-in state they keep in ConfigParams, and posts made when a default tone is set. setUp stores
 * a sent profile so HomeActivity opens straight to the home screen; openSocial then clicks the
 * social button. Facebook sign-in uses the Facebook class under stubs, which finishes at once with
 * a random token and sends Graph requests over plain http. One test catches those requests through
 * a local server on the proxy port. The Twitter tests expect sign-in and the token exchange to
 * fail. The last test swaps the AsyncTask executor so it can record which post tasks start without
 * running them.
 */
package telnedex.videotones.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telnedex.videotones.android.R;
import telnedex.videotones.android.TestSupport;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.settings.HomeActivity;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.ToneDAO;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/**
	 * ConfigParams for the test application. Tests set sign-in state on it before launching and
	 * read the results from it afterwards.
	 */
	private ConfigParams config;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		config = ConfigParams.getInstance(RuntimeEnvironment.getApplication());
		// A saved and sent profile: HomeActivity opens without the profile form.
		config.saveCustomerData("5550100", "Ann Lee", "ann@example.com", "30", "Band", "[]");
		config.setProfileSended(true);
	}

	/**
	 * With Robolectric's paused looper, work posted to the main thread runs only when the looper
	 * is idled.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done, for at most 30 s (the AsyncTasks run on a real executor). */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * A null intent builds the activity with Robolectric's default intent. The idle after the
	 * click runs whatever the click posted.
	 */
	private HomeActivity openSocial(Intent intent) {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		activity.findViewById(R.id.muz_home_social).performClick();
		idle();
		return activity;
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void facebookSwitchSignsInKeepsSessionAndAsksBeforeChangingUser() {
		HomeActivity activity = openSocial(null);
		CheckBox facebook = activity.findViewById(R.id.facebook);

		facebook.performClick();
		idle();
		assertTrue(facebook.isChecked());
		assertTrue(config.isEnableFacebook());
		assertNotNull(config.getFacebook());

		facebook.performClick();
		idle();
		assertFalse(config.isEnableFacebook());
		// The session stays after Facebook is turned off.
		assertNotNull(config.getFacebook());

		facebook.performClick();
		idle();
		AlertDialog dialog = latestDialog();
		assertEquals(activity.getString(R.string.face_change_user), shadowOf(dialog).getMessage().toString());
		// The negative answer keeps the current session, and Facebook ends up enabled again.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(facebook.isChecked());
		assertTrue(config.isEnableFacebook());
	}

	@Test
	public void facebookNameFromGraphNamesTheUserInChangeUserDialog() throws Exception {
		final List<String> asked = new ArrayList<String>();
		// The server listens on the http.proxyPort system property. Requests sent through that
		// proxy carry an absolute URI, so getHost is non-null only for them, and only Graph
		// requests are recorded and answered.
		HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		graph.createContext("/", ex -> {
			byte[] body = "{\"id\":\"7\",\"name\":\"Ann Lee\"}".getBytes("UTF-8");
			boolean isGraph = ex.getRequestURI().getHost() != null && ex.getRequestURI().getHost().equals("graph.facebook.com");
			if (isGraph) asked.add(ex.getRequestURI().toString());
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(isGraph ? 200 : 404, isGraph ? body.length : -1);
			if (isGraph) ex.getResponseBody().write(body);
			ex.close();
		});
		graph.start();
		// The home screen's loading tasks would keep the credentials task waiting on the serial executor.
		ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
		try {
			HomeActivity activity = openSocial(null);
			CheckBox facebook = activity.findViewById(R.id.facebook);
			facebook.performClick();
			// The user name is stored once the Graph request made with the new token has returned.
			waitFor(() -> config.getFacebookUser() != null);
			assertEquals("Ann Lee", config.getFacebookUser());
			// Facebook.request uses the plain-http Graph base and adds the session token as
			// access_token; the test expects both in the recorded URL.
			assertTrue(asked.get(0).startsWith("http://graph.facebook.com/me?"));
			assertTrue(asked.get(0).contains("access_token=" + config.getFacebook().getAccessToken()));

			// Turning Facebook off and on again raises the change-user dialog, which names the
			// known user instead of showing the generic text.
			facebook.performClick();
			facebook.performClick();
			idle();
			assertEquals(activity.getString(R.string.face_change_user_text, "Ann Lee"), shadowOf(latestDialog()).getMessage().toString());
		} finally {
			// Stopping in finally frees the proxy port even when an assert fails.
			graph.stop(0);
		}
	}

	@Test
	public void twitterSwitchClearsOldTokensAndFailsWithToastWhenTwitterIsUnreachable() throws Exception {
		// Saved tokens make the first tap ask to change user.
		config.saveAuthInfo("old-token", "old-secret");
		HomeActivity activity = openSocial(null);
		CheckBox twitter = activity.findViewById(R.id.twitter);

		twitter.performClick();
		idle();
		AlertDialog dialog = latestDialog();
		assertEquals(activity.getString(R.string.twitter_change_user), shadowOf(dialog).getMessage().toString());
		// Confirming starts a sign-in that the test expects to fail. The toast is awaited because
		// the attempt runs on a background task. Afterwards Twitter must be off and both tokens
		// cleared.
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error: Authentication Fail.", ShadowToast.getTextOfLatestToast());
		assertFalse(twitter.isChecked());
		assertFalse(config.isEnableTwitter());
		assertNull(config.getAuthToken());
		assertNull(config.getRequestToken());
	}

	@Test
	public void twitterCallbackWithFailingExchangeOrForeignTokenLeavesTwitterOff() {
		// Each round saves req-token as the request token. The callback carries either that token
		// or a different one, and in both cases Twitter must stay off and every token be cleared.
		for (String token : new String[] {"req-token", "other-token"}) {
			config.saveRequestInfo("req-token", "req-secret");
			Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("iao-app://twitt?oauth_token=" + token + "&oauth_verifier=v1"))
					.addCategory(Intent.CATEGORY_BROWSABLE);
			// the browser's callback reaches the home screen through the manifest's filter
			assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(callback, 0).activityInfo.name);
			// No idle or wait follows, so the test expects the callback to be handled within
			// setup.
			HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, callback).setup().get();

			assertFalse(config.isEnableTwitter());
			assertNull(config.getRequestToken());
			assertNull(config.getAuthToken());
			activity.findViewById(R.id.muz_home_social).performClick();
			assertFalse(((CheckBox) activity.findViewById(R.id.twitter)).isChecked());
		}
	}

	@Test
	public void defaultTonePostsToTwitterAndFacebookOnlyWhenPostingIsOn() throws Exception {
		// The 16-byte file only has to exist. The expected post texts use "Sunrise", the file's
		// name without its extension.
		File video = new File(ConfigParams.getDownloadFolder(), "Sunrise.mp4");
		FileOutputStream out = new FileOutputStream(video);
		out.write(new byte[16]);
		out.close();
		ToneDAO.getInstance(RuntimeEnvironment.getApplication()).save(new Tone(video.getPath(), 3000));
		config.saveAuthInfo("token", "secret");
		config.enableTwitter(true);
		config.enableFacebook(true);
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// Records the started tasks with their first parameter instead of running them.
		final List<String> started = new ArrayList<String>();
		// The executor is given the FutureTask that AsyncTask built. Reflection reads the task
		// through the this$0 field and its parameters from mWorker.mParams, which are field names
		// of the platform's AsyncTask. The task itself never runs.
		ShadowPausedAsyncTask.overrideExecutor(future -> {
			AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(future, "this$0");
			Object[] params = ReflectionHelpers.getField(ReflectionHelpers.getField(task, "mWorker"), "mParams");
			// Entries look like "TwitterPostTask:<text>"; a task started with no parameters gets
			// an empty suffix.
			started.add(task.getClass().getSimpleName() + ":" + (params.length > 0 ? params[0] : ""));
		});

		activity.findViewById(R.id.muz_video_default).performClick();
		idle();
		// The first round picks item 0 in the list dialog before confirming.
		shadowOf(latestDialog()).clickOnItem(0);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(started.contains("TwitterPostTask:" + activity.getString(R.string.twitter_default_tone, "Sunrise")));
		assertTrue(started.contains("FacebookPostTask:" + activity.getString(R.string.face_post_default_tone, "Sunrise")));

		config.enableTwitter(false);
		config.enableFacebook(false);
		started.clear();
		activity.findViewById(R.id.muz_video_default).performClick();
		idle();
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// With both networks off, the default tone is still saved, but no post task is started.
		assertEquals(video.getPath(), config.getDefaultVideoTone().getVideoPath());
		assertFalse(started.toString().contains("PostTask"));
	}
}
