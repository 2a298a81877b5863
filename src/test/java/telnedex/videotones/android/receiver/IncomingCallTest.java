/*
 * Tests the incoming-call path from the PHONE_STATE broadcast through the call screens it opens.
 * They cover which tone plays for a known contact, for an unknown caller or for nobody, and how
 * the ringer is muted and restored. They also cover the answer and decline buttons, the volume
 * keys, the sponsor banner and the address opened once the call goes idle. setUp resets shared
 * state, registers a contacts provider that knows one number with id 7, and fetches the config and
 * contact stores. ring moves the shadow call state and the broadcast together and opens the screen
 * that was started, waiting until it has filled in the caller's name. hangUp returns both to idle.
 */
package telnedex.videotones.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import telnedex.videotones.android.R;
import telnedex.videotones.android.TestSupport;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.ToneDAO;
import telnedex.videotones.android.views.contacts.ContactDAO;
import telnedex.videotones.android.views.contacts.ContactRow;

/**
 * The test plays the phone: it sends the PHONE_STATE broadcasts, opens the screen the receiver
 * started and moves the call state through Robolectric's TelephonyManager.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	/**
	 * ALICE is the only number the provider resolves. STRANGER resolves to no contact, so the
	 * screen shows "Unknown".
	 */
	static final String ALICE = "5551234", STRANGER = "5559999";
	static final String SPONSOR = "http://sponsor.example.org/offer";

	/** The phone's contacts: one, Alice, with id 7 and no photo. */
	public static class Contacts extends TestSupport.QueryProvider {
		/**
		 * A lookup for any other number, or any other path, returns an empty cursor that has the
		 * requested columns.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.getPath().startsWith("/phone_lookup/") && ALICE.equals(uri.getLastPathSegment())) c.addRow(new Object[] {7L, "Alice"});
			return c;
		}
	}

	Application app;
	TelephonyManager tm;
	AudioManager audio;
	ConfigParams config;
	ContactDAO contacts;
	/**
	 * The built-in video URI the screens fall back to when no usable tone file exists.
	 */
	String raw;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		tm = app.getSystemService(TelephonyManager.class);
		audio = app.getSystemService(AudioManager.class);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		config = ConfigParams.getInstance(app);
		contacts = ContactDAO.getInstance(app);
		raw = ConfigParams.getDefaultRawVideoUri().toString();
	}

	/** A small video file in the download folder and a tone made from it. */
	private Tone tone(String name) throws Exception {
		// The tone only needs an existing file at its path in the download folder; its content is
		// a fixed few bytes.
		File f = new File(ConfigParams.getDownloadFolder(), name);
		Files.write(f.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		return new Tone(f.getPath(), 1000);
	}

	private void broadcast(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone rings; returns the screen the receiver started, once it plays its tone. */
	private IncomingCallAdModActivity ring(String number) throws Exception {
		// The shadow call state and the broadcast are set together, so code that checks either one
		// sees a ringing call.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		broadcast(TelephonyManager.EXTRA_STATE_RINGING, number);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(IncomingCallAdModActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(number, started.getStringExtra("phoneNumber"));
		return open(IncomingCallAdModActivity.class, started);
	}

	private void hangUp(String number) {
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, number);
		broadcast(TelephonyManager.EXTRA_STATE_IDLE, number);
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		// The name label is filled in after setup, so open waits until it is non-empty before
		// handing the screen back.
		await(() -> text(a, R.id.preview_name).length() > 0);
		return a;
	}

	private static void await(BooleanSupplier done) throws Exception {
		// Makes up to 500 rounds of a 10 ms sleep and a main-looper idle, about 5 seconds, and
		// then asserts.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static VideoView video(Activity a) {
		return a.findViewById(R.id.previewVid);
	}

	/** The last two broadcasts are a headset-button press: down then up, long for a decline. */
	private void assertHeadsetPress(boolean longPress) {
		// The broadcast at size-2 must be the key-down and the one at size-1 the key-up. Both are
		// HEADSETHOOK events, and both carry the long-press flag exactly when longPress is true.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = 0; i < 2; i++) {
			Intent in = sent.get(sent.size() - 2 + i);
			KeyEvent e = in.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			assertEquals(Intent.ACTION_MEDIA_BUTTON, in.getAction());
			assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, e.getKeyCode());
			assertEquals(i == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, e.getAction());
			assertEquals(longPress, (e.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0);
		}
	}

	private void assertOpened(String url) {
		// Takes the next started activity, which must be a VIEW intent for the given address.
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(url, web.getDataString());
	}

	@Test
	public void contactCallPlaysItsToneAtTheRingVolumeWithTheRingerMuted() throws Exception {
		Tone t = tone("alice.mp4");
		contacts.save(new ContactRow(7L, "Alice", null, t));
		// With the silent ringer on, the screen mutes the ring stream and sets the media volume to
		// the ring's share of its range. For example, 5 * 15 / 7 = 10 with maxima of 15 and 7.
		config.setSilentRinger(true);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);

		IncomingCallAdModActivity a = ring(ALICE);
		assertEquals("Alice", text(a, R.id.preview_name));
		assertEquals(ALICE, text(a, R.id.preview_number));
		assertEquals(t.getVideoPath(), shadowOf(video(a)).getVideoPath());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(5 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_RING),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Hanging up finishes the screen and puts the ring volume back to the 5 saved at ring
		// time.
		hangUp(ALICE);
		assertTrue(a.isFinishing());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void otherCallersGetTheDefaultShuffleOrRawVideoAndNoToneOpensNoScreen() throws Exception {
		Tone def = tone("default.mp4");
		config.setDefaultVideoTone(def);
		// Volume setting 3 puts the media stream at its maximum whatever the ring volume is.
		config.setVolSetting(3);
		IncomingCallAdModActivity a = ring(STRANGER);
		assertEquals("Unknown", text(a, R.id.preview_name));
		assertEquals(def.getVideoPath(), shadowOf(video(a)).getVideoPath());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		hangUp(STRANGER);

		Tone shuffled = tone("shuffled.mp4");
		shuffled.setShuffle(true);
		ToneDAO.getInstance(app).save(shuffled);
		// With shuffle on, a shuffle-marked tone in the tone store plays instead of the default
		// tone.
		config.setShuffle(true);
		assertEquals(shuffled.getVideoPath(), shadowOf(video(ring(STRANGER))).getVideoPath());
		hangUp(STRANGER);

		config.setShuffle(false);
		// Once the default tone's file is gone, the screen plays the raw video and drops the
		// default tone from the config, so the next ring also gets the raw video.
		new File(def.getVideoPath()).delete();
		assertEquals(raw, shadowOf(video(ring(STRANGER))).getVideoURIString());
		assertNull(config.getDefaultVideoTone());
		hangUp(STRANGER);

		assertEquals(raw, shadowOf(video(ring(STRANGER))).getVideoURIString());
		hangUp(STRANGER);

		// A contact tone whose file is missing shows the invalid-tone toast, removes the tone from
		// contact 7 and falls back to the raw video.
		Tone gone = tone("gone.mp4");
		contacts.save(new ContactRow(7L, "Alice", null, gone));
		new File(gone.getVideoPath()).delete();
		a = ring(ALICE);
		assertEquals(app.getString(R.string.muz_invalid_contact_tones), ShadowToast.getTextOfLatestToast());
		assertNull(contacts.getTone(7L));
		assertEquals(raw, shadowOf(video(a)).getVideoURIString());
		hangUp(ALICE);

		// Tone.noTone for a contact means the receiver starts no screen at all for that caller.
		contacts.save(new ContactRow(7L, "Alice", null, Tone.noTone));
		broadcast(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
		assertNull(shadowOf(app).getNextStartedActivity());
		hangUp(ALICE);

		// With the app disabled, no screen opens even for a caller without a tone of their own.
		config.setEnable(false);
		broadcast(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void answerDeclineVolumeKeysAndCallStateCloseTheScreen() throws Exception {
		IncomingCallAdModActivity a = ring(ALICE);
		// Answer sends a short headset press and decline sends a long one, and each finishes the
		// screen.
		a.findViewById(R.id.answer).performClick();
		assertHeadsetPress(false);
		assertTrue(a.isFinishing());
		hangUp(ALICE);

		a = ring(ALICE);
		a.findViewById(R.id.decline).performClick();
		assertHeadsetPress(true);
		assertTrue(a.isFinishing());
		hangUp(ALICE);

		a = ring(ALICE);
		// The media info provider lets ShadowMediaPlayer prepare any source. The prepared player
		// is handed to the video's onPrepared listener, so the screen holds a real player whose
		// volume can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("tone");
		player.prepare();
		shadowOf(video(a)).getOnPreparedListener().onPrepared(player);
		int music = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Both volume-up events are consumed. They silence the tone by setting the player volume
		// to 0, while the media stream level stays where it was and the screen stays open.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
		assertEquals(music, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(a.isFinishing());
		// Going off-hook through the telephony shadow alone, with no broadcast, closes the screen.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, ALICE);
		assertTrue(a.isFinishing());
		hangUp(ALICE);

		a = ring(ALICE);
		// An address kept in the config is opened once the call goes idle and is then cleared from
		// the config.
		config.setAnswerLogoURL(SPONSOR);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, ALICE);
		assertTrue(a.isFinishing());
		assertOpened(SPONSOR);
		assertNull(config.getAnswerLogoURL());
	}

	@Test
	public void callScreensStartedFromTheirOwnIntentsPlayTheToneAndServedBanner() throws Exception {
		// Serves the stubs data folder as it stands, without copying it, so the banner can load.
		// Clicking the banner answers with a short press and keeps its address for when the call
		// goes idle.
		TestSupport.startServer(new File("stubs/server/data"));
		Tone t = tone("alice.mp4");
		contacts.save(new ContactRow(7L, "Alice", null, t));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, ALICE);

		IncomingCallActivity a = open(IncomingCallActivity.class, new Intent(app, IncomingCallActivity.class).putExtra("phoneNumber", ALICE));
		assertEquals(t.getVideoPath(), shadowOf(video(a)).getVideoPath());
		View banner = a.findViewById(R.id.banner_img);
		await(() -> banner.getVisibility() == View.VISIBLE);
		banner.performClick();
		assertHeadsetPress(false);
		assertTrue(a.isFinishing());
		assertEquals(SPONSOR, config.getAnswerLogoURL());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, ALICE);
		assertOpened(SPONSOR);

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, ALICE);
		CallPrompt.launch(app, ALICE);
		// CallPrompt.launch starts the prompt, and the prompt is built from the intent it started.
		CallPrompt p = open(CallPrompt.class, shadowOf(app).getNextStartedActivity());
		assertEquals("Alice", text(p, R.id.preview_name));
		assertEquals(t.getVideoPath(), shadowOf(video(p)).getVideoPath());
		View callBanner = p.findViewById(R.id.banner_img_call);
		await(() -> callBanner.getVisibility() == View.VISIBLE);
		p.findViewById(R.id.decline).performClick();
		assertHeadsetPress(true);
		assertTrue(p.isFinishing());
	}

	@Test
	public void aToneWhoseSoundWillNotPlayShowsTheMessageAndPlaysItsVideoOnEveryCallScreen() throws Exception {
		Tone t = tone("alice.mp4");
		// A three-byte sound file that the media player refuses, which triggers the corrupt-sound
		// toast on every screen.
		File sound = new File(ConfigParams.getDownloadFolder(), "alice.mp3");
		Files.write(sound.toPath(), new byte[] {1, 2, 3});
		t.setSoundPath(sound.getPath());
		contacts.save(new ContactRow(7L, "Alice", null, t));

		assertVideoPlaysAlone(ring(ALICE));
		hangUp(ALICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, ALICE);
		assertVideoPlaysAlone(open(IncomingCallActivity.class, new Intent(app, IncomingCallActivity.class).putExtra("phoneNumber", ALICE)));
		CallPrompt.launch(app, ALICE);
		assertVideoPlaysAlone(open(CallPrompt.class, shadowOf(app).getNextStartedActivity()));
	}

	/** The sound player refused the file: the screen says so, and the prepared video starts with its own sound. */
	private void assertVideoPlaysAlone(Activity a) throws Exception {
		assertEquals(app.getString(R.string.muz_sound_corruct), ShadowToast.getTextOfLatestToast());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("tone");
		player.prepare();
		shadowOf(video(a)).getOnPreparedListener().onPrepared(player);
		assertTrue(player.isPlaying());
		// Clearing the media provider and the toasts makes each later call of this check see only
		// the next screen's toast, not this one's.
		ShadowMediaPlayer.resetStaticState();
		ShadowToast.reset();
	}

	@Test
	public void inCallServiceOpensTheKeptAddressWhenItsCallGoesIdle() {
		// The service is started with the number while the call is off-hook, and the address is
		// set afterwards. The idle state makes the service stop itself, and the address has been
		// opened by the time the service is destroyed.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, ALICE);
		ServiceController<InCallService> s = Robolectric.buildService(InCallService.class,
				new Intent(app, InCallService.class).putExtra("phoneNumber", ALICE)).create().startCommand(0, 1);
		config.setAnswerLogoURL(SPONSOR);
		assertFalse(shadowOf(s.get()).isStoppedBySelf());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, ALICE);
		assertTrue(shadowOf(s.get()).isStoppedBySelf());
		s.destroy();
		assertOpened(SPONSOR);

		// the system restarts the service after its process was killed: no intent, so no number
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, ALICE);
		// onStartCommand gets a null intent with START_FLAG_RETRY. Even without a number, the idle
		// state with a null number still stops the service and opens the address.
		s = Robolectric.buildService(InCallService.class).create();
		s.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
		config.setAnswerLogoURL(SPONSOR);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(shadowOf(s.get()).isStoppedBySelf());
		s.destroy();
		assertOpened(SPONSOR);
	}

	/** A phone whose telephony manager hides the call service that CallPrompt looks up. */
	public static class PromptWithoutTelephony extends CallPrompt {
		@Override
		public Object getSystemService(String name) {
			// Only the telephony lookup is replaced, with an anonymous TelephonyManager; every
			// other service comes from the normal lookup.
			return TELEPHONY_SERVICE.equals(name) ? new TelephonyManager(this) {} : super.getSystemService(name);
		}
	}

	@Test
	public void callPromptThatCannotReachTheCallServiceClosesAtOnce() {
		// Android skips onStart for a screen that finishes in onCreate
		ActivityController<PromptWithoutTelephony> c = Robolectric.buildActivity(PromptWithoutTelephony.class,
				new Intent(app, PromptWithoutTelephony.class).putExtra("phoneNumber", ALICE)).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void aSecondCallDuringACallOpensNoScreenAndKeepsTheSavedRingVolume() throws Exception {
		// A second call ringing while the first is off-hook opens nothing. The ring volume saved
		// at the first ring, 5, is what comes back on hang-up, not the muted 0.
		config.setSilentRinger(true);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ring(ALICE);
		broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, ALICE);
		broadcast(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
		assertNull(shadowOf(app).getNextStartedActivity());
		hangUp(ALICE);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
	}
}
