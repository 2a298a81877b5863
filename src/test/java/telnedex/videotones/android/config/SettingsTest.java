/*
 * Tests the settings reached from the home screen and how the incoming-call path reads them, along
 * with the splash screen's check for a newer market version. setUp saves a profile and marks it
 * sent, so HomeActivity opens without the profile form. phoneState sends the PHONE_STATE broadcast
 * and returns the screen the receiver started, if any. openSetting opens the settings list and
 * picks an entry by index: in these tests 0 is volume, 1 is display, 2 is delay and 3 restores
 * defaults. startWithVersions serves a version file, registers the installed version, runs the
 * splash screen's background tasks inline and returns the notifications that result.
 */
package telnedex.videotones.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import telnedex.videotones.android.R;
import telnedex.videotones.android.TestSupport;
import telnedex.videotones.android.receiver.IncomingCallAdModActivity;
import telnedex.videotones.android.settings.HomeActivity;
import telnedex.videotones.android.settings.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context app;
	private AudioManager audio;
	private ConfigParams config;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		config = ConfigParams.getInstance(app);
		// A saved and sent profile: HomeActivity opens without the profile form.
		config.saveCustomerData("5550100", "Ann Lee", "ann@example.com", "30", "Band", "[]");
		config.setProfileSended(true);
	}

	/**
	 * Runs everything currently posted to the main looper, so click handlers and posted work
	 * finish before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Sends the phone-state broadcast; returns the call screen it started, or null. */
	private Intent phoneState(String state) {
		// Clears activities started earlier, so the returned intent can only come from this
		// broadcast.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra("incoming_number", "5550199");
		app.sendBroadcast(intent);
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void openSetting(HomeActivity home, int item) {
		home.findViewById(R.id.muz_more_settings).performClick();
		idle();
		shadowOf(latestDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void enableSwitchTurnsCallScreenOffAndSurvivesRestart() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		CheckBox enable = home.findViewById(R.id.muz_home_enable);
		assertTrue(enable.isChecked());
		enable.performClick();
		assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		// The IDLE broadcast ends the call, so the next ring after the restart starts from a clean
		// call state.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);

		// reset drops the in-memory config, so the unchecked box after it shows that disabling the
		// call screen was stored, not merely held in memory.
		TestSupport.reset();
		enable = Robolectric.setupActivity(HomeActivity.class).findViewById(R.id.muz_home_enable);
		assertFalse(enable.isChecked());
		enable.performClick();
		Intent call = phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(IncomingCallAdModActivity.class.getName(), call.getComponent().getClassName());
	}

	@Test
	public void settingsDialogsAreKeptAndReadByTheCallPath() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		openSetting(home, 0);
		AlertDialog vol = latestDialog();
		assertTrue(((RadioButton) vol.findViewById(R.id.silent_no)).isChecked());
		vol.findViewById(R.id.silent_yes).performClick();
		vol.findViewById(R.id.vol_max).performClick();
		openSetting(home, 1);
		latestDialog().findViewById(R.id.full_screen_on).performClick();

		openSetting(home, 2);
		AlertDialog delay = latestDialog();
		assertEquals("" + ConfigParams.maxDelay, ((TextView) delay.findViewById(R.id.delay_max)).getText().toString());
		((SeekBar) delay.findViewById(R.id.delay_bar)).setProgress(300);
		delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		openSetting(home, 2);
		((SeekBar) latestDialog().findViewById(R.id.delay_bar)).setProgress(2000);
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(ConfigParams.minDelay + 300, config.getDelay());

		// The call path: the ringer is muted, the media volume is at its maximum, the call screen
		// waits the delay and shows full screen.
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550199");
		// The broadcast handling includes the delay, so at least the 300 ms added above pass
		// before phoneState returns.
		long start = System.currentTimeMillis();
		Intent call = phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		IncomingCallAdModActivity screen = Robolectric.buildActivity(IncomingCallAdModActivity.class, call).create().get();
		// Full screen on shows up as a landscape orientation request on the call screen.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());

		openSetting(home, 3);
		// Confirming the restore entry puts back the defaults: silent ringer off, volume setting
		// 1, full screen off and delay minDelay.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(config.isSilentRinger());
		assertEquals(1, config.getVolSetting());
		assertFalse(config.isFullScreen());
		assertEquals(ConfigParams.minDelay, config.getDelay());

		// Help and About each open a dialog that is showing right after the click.
		home.findViewById(R.id.muz_more_help).performClick();
		idle();
		assertTrue(latestDialog().isShowing());
		home.findViewById(R.id.muz_more_about).performClick();
		idle();
		assertTrue(latestDialog().isShowing());
	}

	@Test
	public void mutedRingerIsNotSavedOverBeforeItIsRestored() {
		// The media volume follows the ring volume through integer division. For example, with a
		// music maximum of 15 and a ring maximum of 7, ring 4 gives 4 * 15 / 7 = 8.
		config.setSilentRinger(true);
		audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		// follow ring volume: the media volume takes the ringer's share of its range
		assertEquals(4 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_RING),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// OFFHOOK must not record the muted 0 as the saved ring volume. Only IDLE restores it,
		// bringing back 4.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	/** Starts the splash with the market page giving marketVersion; returns the update notices. */
	private Notification[] startWithVersions(String installedVersion, String marketVersion) throws Exception {
		File data = tmp.newFolder();
		Files.writeString(new File(data, "version.txt").toPath(), marketVersion);
		TestSupport.startServer(data);
		PackageInfo installed = new PackageInfo();
		installed.packageName = "ms.muzvideotonez.android";
		installed.versionName = installedVersion;
		shadowOf(app.getPackageManager()).installPackage(installed);
		// Runs AsyncTasks on the calling thread, so the version check has finished by the time
		// setup returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().toArray(new Notification[0]);
	}

	@Test
	public void updateNoticeWhenMarketIsNewerAtMostOnceADay() throws Exception {
		// 2.10.0 is newer than 2.9.0 by number, though not as text
		Notification[] notices = startWithVersions("2.9.0", "2.10.0");
		assertEquals(1, notices.length);
		assertEquals(app.getString(R.string.muz_market_intenturl),
				shadowOf(notices[0].contentIntent).getSavedIntent().getDataString());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The second start counts as the same day, so there is no notice even though the market
		// version is newer again; only clearing the settings.MainActivity preferences makes a new
		// day.
		assertEquals(0, startWithVersions("2.9.0", "2.11.0").length);
	}

	@Test
	public void noUpdateNoticeWhenMarketIsNotNewer() throws Exception {
		// The pairs cover equal versions and a market version that is older by number but larger
		// as text; neither may produce a notice.
		for (String[] versions : new String[][] {{"1.1.0", "1.1.0"}, {"2.10.0", "2.9.0"}}) {
			// a new day for each check
			app.getSharedPreferences("settings.MainActivity", 0).edit().clear().commit();
			assertEquals(0, startWithVersions(versions[0], versions[1]).length);
		}
	}
}
