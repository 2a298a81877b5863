/*
 * Drives EditToneActivity under Robolectric. Each test builds the screen from an intent: the
 * extras choose play mode or edit mode, and the tone travels in its toString form. The tests then
 * read the screen's views, click its buttons and check the result code and intent it sets. Each
 * click helper idles the main looper, so work the click posted has run before the next assertion.
 * Media files are four-byte files written into the download folder, and edit mode registers their
 * duration with the media player shadow.
 */
package telnedex.videotones.android.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import telnedex.videotones.android.R;
import telnedex.videotones.android.TestSupport;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.ToneDAO;
import telnedex.videotones.android.utils.ToneUtils;

/** The edit/play screen: name, edit and play modes, stepping through tones, sharing, a bad tone. */
@RunWith(RobolectricTestRunner.class)
public class EditToneTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test; the play-mode test counts on the download folder holding only
		// the three files it writes.
		TestSupport.reset();
	}

	@Test
	public void playModeStepsThroughTheTonesAndClosesWithoutAResult() throws Exception {
		// The names sort as a, b, c, and the tone list keeps that order, which the next and back
		// steps below depend on.
		String a = file("a.mp4"), b = file("b.mp4"), c = file("c.mp4");
		// Fills the shared tone list from the download folder before the screen starts, so next
		// and back have tones to move between.
		ToneUtils.updateToneList(ToneDAO.getInstance(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication().getContentResolver());
		// playVideo selects play mode, and title is what the name label shows.
		Intent i = new Intent().putExtra("playVideo", true).putExtra("title", "b").putExtra("videoTone", new Tone(b, -1).toString());
		Activity screen = start(i);
		assertEquals("b", text(screen, R.id.crop_name));
		// In play mode the main button reads Close rather than Save.
		assertEquals("Close", text(screen, R.id.crop_button));
		// Starting at b, next goes to c and then wraps past the end of the three-tone list to a;
		// back from a returns to c.
		click(screen, R.id.controls_next);
		assertEquals("c", text(screen, R.id.crop_name));
		// The VideoView's path is checked too, so stepping switches the video and not only the
		// label.
		assertEquals(c, shadowOf((VideoView) screen.findViewById(R.id.crop_video)).getVideoPath());
		click(screen, R.id.controls_next);
		assertEquals("a", text(screen, R.id.crop_name));
		click(screen, R.id.controls_back);
		assertEquals(c, shadowOf((VideoView) screen.findViewById(R.id.crop_video)).getVideoPath());
		// Close finishes with RESULT_CANCELED, so a caller waiting for a result gets no change.
		click(screen, R.id.crop_button);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void editModeReturnsTheStartTimesKeptOnTheTone() throws Exception {
		// A custom tone has both a video and a sound, each with its own start offset in
		// milliseconds, and edit mode returns both.
		Tone custom = new Tone(Tone.ToneType.CUSTOM_TONE);
		custom.setName("Mine");
		custom.setVideoPath(file("clip.mp4"));
		custom.setSoundPath(file("song.mp3"));
		custom.setVideoInitTime(3000);
		custom.setSoundInitTime(2000);
		Intent data = edit(custom);
		assertEquals(3000, data.getIntExtra("videoTime", -1));
		assertEquals(2000, data.getIntExtra("soundTime", -1));

		// A tone made from a single video path has no sound, so the result omits the soundTime
		// extra altogether.
		Tone phone = new Tone(file("phone.mp4"), -1);
		phone.setVideoInitTime(1500);
		data = edit(phone);
		assertEquals(1500, data.getIntExtra("videoTime", -1));
		assertFalse(data.hasExtra("soundTime"));
	}

	@Test
	public void shareOffersTheVideoThroughAChooser() throws Exception {
		String a = file("a.mp4");
		// Robolectric's media store refuses a file path, as Android 10 does for new apps: the file's
		// own uri is shared, and it opens to the video's bytes
		Activity screen = start(new Intent().putExtra("videoTone", new Tone(a, -1).toString()));
		// EXTRA_STREAM is the uri handed to the receiving app; reading it back must give the same
		// four bytes that file() wrote.
		Uri stream = share(screen).getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = screen.getContentResolver().openInputStream(stream)) {
			assertArrayEquals(Files.readAllBytes(new File(a).toPath()), in.readAllBytes());
		}

		// a phone lets this old-target app register its file, so here the insert is only recorded
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		// With a MediaStore provider registered, the screen records an insert whose DATA column is
		// the file path and still sets a stream uri.
		screen = start(new Intent().putExtra("videoTone", new Tone(a, -1).toString()));
		Intent send = share(screen);
		InsertStatement row = shadowOf(screen.getContentResolver()).getInsertStatements().get(0);
		assertEquals(a, row.getContentValues().getAsString(MediaStore.Video.Media.DATA));
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** Presses Share; returns the send intent the chooser offers. */
	private static Intent share(Activity screen) {
		click(screen, R.id.share_button);
		// The screen wraps its send intent in a chooser, so the started activity is the chooser
		// and the send intent is its EXTRA_INTENT.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The MIME type is video/mp4 whatever the file's name.
		assertEquals("video/mp4", send.getType());
		return send;
	}

	@Test
	public void anUnreadableToneClosesTheScreenCanceled() {
		// A videoTone extra that cannot be read as a tone makes the screen finish at once with
		// RESULT_CANCELED instead of showing the editor.
		Activity screen = start(new Intent().putExtra("videoTone", "not a tone"));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	/** Opens the tone in edit mode, lets its players get ready as the phone's would, and saves. */
	private Intent edit(Tone tone) throws Exception {
		// Gives each path the tone has a 10000 ms duration, so the shadow player can prepare it;
		// the null sound path of a plain video tone is skipped.
		for (String path : new String[] {tone.getVideoPath(), tone.getSoundPath()})
			if (path != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
		Activity screen = start(new Intent().putExtra("videoTone", tone.toString()));
		// The screen's own prepared listener is called by hand with a player prepared on the video
		// path, as the phone's VideoView would call it.
		MediaPlayer video = new MediaPlayer();
		video.setDataSource(tone.getVideoPath());
		video.prepare();
		shadowOf((VideoView) screen.findViewById(R.id.crop_video)).getOnPreparedListener().onPrepared(video);
		assertEquals("Save", text(screen, R.id.crop_button));
		// Share is hidden for custom tones and shown for plain video tones.
		assertEquals(tone.getType() == Tone.ToneType.CUSTOM_TONE ? View.GONE : View.VISIBLE, screen.findViewById(R.id.share_button).getVisibility());
		click(screen, R.id.crop_button);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent();
	}

	private static Activity start(Intent i) {
		// setClass points the bare intent at the screen, and setup() runs create, start and
		// resume, so the views exist before they are queried.
		return Robolectric.buildActivity(EditToneActivity.class, i.setClass(RuntimeEnvironment.getApplication(), EditToneActivity.class)).setup().get();
	}

	private static String file(String name) throws Exception {
		File f = new File(ConfigParams.getDownloadFolder(), name);
		// Four fixed bytes: most tests only need the file to exist, and the share test compares
		// these bytes back.
		Files.write(f.toPath(), new byte[] {0, 0, 0, 24});
		return f.getPath();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void click(Activity screen, int id) {
		((Button) screen.findViewById(id)).performClick();
		// Idling the main looper runs whatever the click posted, so the next assertion sees its
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
