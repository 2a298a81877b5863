/*
 * Exercises the Videos and More panels of the home screen from end to end. Tests click buttons to
 * open dialogs, then press items and buttons through Robolectric's alert-dialog shadow. They check
 * the outcome in ConfigParams, in ToneDAO and in the shared ToneUtils tone list. Videos are
 * written into the download folder, which the app scans for tones, while songs and other files go
 * elsewhere on external storage. When the home screen starts EditToneActivity for a result,
 * returnFrom runs that screen with the same intent, sets a start offset and feeds the result back
 * to the home screen.
 */
package telnedex.videotones.android.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import telnedex.videotones.android.R;
import telnedex.videotones.android.TestSupport;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.ToneDAO;
import telnedex.videotones.android.utils.ToneUtils;

/** Jobs of the Videos and More buttons: default tone, shuffle, custom tones and deleting files. */
@RunWith(RobolectricTestRunner.class)
public class TonesTest {

	private Context app;
	private ConfigParams config;
	private ToneDAO dao;
	/**
	 * Set by startHome; click(int), press and returnFrom all act on it, so startHome must run
	 * first.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		config = ConfigParams.getInstance(app);
		// Saved customer data plus a sent profile keep the home screen from opening the profile
		// form, which startHome asserts.
		config.saveCustomerData("555", "Ann", "ann@example.org", "30", "Band", "[]");
		config.setProfileSended(true);
		dao = ToneDAO.getInstance(app);
	}

	@Test
	public void defaultToneIsChosenPlayedTimedAndDroppedWhenItsFileIsGone() throws Exception {
		startHome();
		click(R.id.muz_home_videos);
		click(R.id.muz_video_default);
		// With no files in the download folder, Default shows only a toast.
		assertEquals(app.getString(R.string.muz_no_tones), ShadowToast.getTextOfLatestToast());

		File a = video("a.mp4");
		String b = video("b.mp4").getPath();
		click(R.id.muz_video_default);
		// Items are the file names without extension, in name order, so item 1 is b.
		assertArrayEquals(new CharSequence[] {"a", "b"}, shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(1);
		// Neutral plays the chosen tone: a play-mode intent carrying the tone, with the default
		// left unchanged.
		press(AlertDialog.BUTTON_NEUTRAL);
		Intent play = shadowOf(home).getNextStartedActivity();
		assertTrue(play.getBooleanExtra("playVideo", false));
		assertEquals(b, Tone.parse(play.getStringExtra("videoTone")).getVideoPath());

		click(R.id.muz_video_default);
		shadowOf(dialog()).clickOnItem(1);
		// Positive makes the chosen tone the default and opens the edit screen for a result with
		// editTime set.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(b, config.getDefaultVideoTone().getId());
		IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
		assertTrue(edit.intent.getBooleanExtra("editTime", false));
		// The offset 40 from the seek bar is stored on the default tone in config and also on the
		// same tone in the DAO.
		returnFrom(edit, 40);
		assertEquals(40, config.getDefaultVideoTone().getVideoInitTime());
		assertEquals(40, dao.getTone(b).getVideoInitTime());

		// Once a's file is gone, choosing a as the default is refused with a toast and clears the
		// default. The dialog shown again no longer lists a.
		a.delete();
		click(R.id.muz_video_default);
		shadowOf(dialog()).clickOnItem(0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Default Tone is invalid.", ShadowToast.getTextOfLatestToast());
		assertNull(config.getDefaultVideoTone());
		assertArrayEquals(new CharSequence[] {"b"}, shadowOf(dialog()).getItems());
	}

	@Test
	public void shuffleMarksTonesAndTheCallPathStepsThroughThem() throws Exception {
		String a = video("a.mp4").getPath(), c = video("c.mp4").getPath();
		video("b.mp4");
		startHome();
		CheckBox box = home.findViewById(R.id.muz_video_shuffle);
		click(R.id.muz_home_videos);
		click(R.id.muz_video_shuffle);
		// Items 0 and 2 are a and c; b stays unmarked.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(2);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dao.getTone(a).isShuffle() && dao.getTone(c).isShuffle());
		assertTrue(box.isChecked() && config.isShuffle());

		// The shared list is emptied before asking for shuffle tones. The three calls then
		// alternate between the two marked tones, and the third matches the first.
		ToneUtils.getTones().clear();
		String first = ToneUtils.getShuffleTone(dao, app.getContentResolver()).getId();
		String second = ToneUtils.getShuffleTone(dao, app.getContentResolver()).getId();
		assertEquals(first.equals(a) ? c : a, second);
		assertEquals(first, ToneUtils.getShuffleTone(dao, app.getContentResolver()).getId());

		// after a tone is deleted the list opened again is the new one, its marks on their own tones
		click(R.id.muz_video_more);
		// Item 0 of My Files is a, the first downloaded file; deleting it leaves b and c.
		click(R.id.muz_more_my_files);
		shadowOf(dialog()).clickOnItem(0);
		press(AlertDialog.BUTTON_POSITIVE);
		// A long press on the shuffle box opens the shuffle list again.
		box.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new CharSequence[] {"b", "c"}, shadowOf(dialog()).getItems());
		// Item 1 is now c, which was marked; clicking it unmarks it. With no tone marked, shuffle
		// is switched off and the box is unchecked.
		shadowOf(dialog()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(box.isChecked() || config.isShuffle() || dao.getTone(c).isShuffle());
	}

	@Test
	public void customToneIsMadeFromAVideoAndASoundAndRefusedWithoutThem() throws Exception {
		// clip.mp4 is the only download, so it heads the video pick list; song.mp3 sits in a music
		// folder on external storage and is the one the sound pick takes.
		String clip = video("clip.mp4").getPath();
		File music = new File(Environment.getExternalStorageDirectory(), "music");
		music.mkdirs();
		String song = write(new File(music, "song.mp3")).getPath();
		startHome();
		click(R.id.muz_home_videos);
		click(R.id.muz_video_make);
		AlertDialog form = dialog();
		EditText name = form.findViewById(R.id.muz_make_tone_name);
		name.setText("Mine");
		// Pressing Ok with a name but no files is refused with a toast.
		click(form.findViewById(R.id.muz_make_ok));
		assertEquals("Video or Sound File are missed, please choose again.", ShadowToast.getTextOfLatestToast());

		pick(form, R.id.muz_make_tone_video);
		assertEquals(clip, ((TextView) form.findViewById(R.id.muz_make_tone_video)).getText().toString());
		// With a video chosen but no sound and an empty name, the toast asks for both and nothing
		// is saved.
		name.setText("");
		click(form.findViewById(R.id.muz_make_ok));
		assertEquals("Please: Choose Soundtrack file. Type Tone's name.", ShadowToast.getTextOfLatestToast());
		assertFalse(dao.containName("Mine"));

		pick(form, R.id.muz_make_tone_sound);
		name.setText("Mine");
		click(form.findViewById(R.id.muz_make_ok));
		// The DAO finds the custom tone by its name.
		Tone made = dao.getTone("Mine");
		assertEquals(Tone.ToneType.CUSTOM_TONE, made.getType());
		assertEquals(song, made.getSoundPath());
		assertTrue(ToneUtils.getTones().contains(made));
		// Saving also opens the edit screen for the new tone, titled with its name, and the offset
		// returned from it is kept on that tone.
		IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
		assertEquals("Custom Tone 'Mine'", edit.intent.getStringExtra("title"));
		returnFrom(edit, 25);
		assertEquals(25, dao.getTone("Mine").getVideoInitTime());

		// The same form dialog is used again with the same name; the tone is refused and the DAO
		// still holds two tones.
		click(R.id.muz_video_make);
		pick(form, R.id.muz_make_tone_video);
		pick(form, R.id.muz_make_tone_sound);
		name.setText("Mine");
		click(form.findViewById(R.id.muz_make_ok));
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("already exist a Tone with name 'Mine'"));
		assertEquals(2, dao.getAll().size());
	}

	@Test
	public void myFilesDeletesDownloadedFilesAndCustomTones() throws Exception {
		// a and b sit in the download folder, other.mp4 is saved outside it, and the custom tone
		// Mix uses b's video with an outside song. a is also the default.
		File a = video("a.mp4"), b = video("b.mp4");
		File other = write(new File(Environment.getExternalStorageDirectory(), "other.mp4"));
		File song = write(new File(Environment.getExternalStorageDirectory(), "song.mp3"));
		dao.save(new Tone(other.getPath(), -1));
		Tone mix = new Tone(Tone.ToneType.CUSTOM_TONE);
		mix.setName("Mix");
		mix.setVideoPath(b.getPath());
		mix.setSoundPath(song.getPath());
		dao.save(mix);
		config.setDefaultVideoTone(new Tone(a.getPath(), -1));
		startHome();
		click(R.id.muz_video_more);
		click(R.id.muz_more_my_files);
		// My Files lists download-folder files and custom tones only, so other.mp4 is absent.
		assertArrayEquals(new CharSequence[] {"a", "b", "Mix"}, shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(2);
		// Deleting a and Mix removes a's file and record and clears the default that pointed at a.
		// Mix's record is removed, while b's video and the song Mix used stay on disk.
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(a.exists() || dao.containName(a.getPath()) || dao.containName("Mix"));
		assertNull(config.getDefaultVideoTone());
		assertTrue(b.exists() && song.exists() && dao.containName(b.getPath()));
		// The shared list is left with two tones.
		assertEquals(2, ToneUtils.getTonesCount());
	}

	/** The phone's media store: it lists one video, kept outside the download folder. */
	public static class Media extends TestSupport.QueryProvider {
		/**
		 * Every cursor handed out is kept, so the test can check that the app closed each one.
		 */
		static final List<Cursor> given = new ArrayList<>();
		/**
		 * Each query answers with one row: this path and 1000, in whatever two columns the
		 * projection names.
		 */
		static String video;
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {video, 1000});
			given.add(c);
			return c;
		}
	}

	@Test
	public void videosTheMediaStoreListsBecomeTonesAndItsCursorIsClosed() throws Exception {
		Media.given.clear();
		Media.video = write(new File(Environment.getExternalStorageDirectory(), "clip.mp4")).getPath();
		// Registering under MediaStore's authority makes the home screen's scan read this
		// provider.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		startHome();
		assertEquals(Media.video, ToneUtils.getTones().get(0).getVideoPath());
		assertFalse(Media.given.isEmpty());
		for (Cursor c : Media.given) assertTrue(c.isClosed());
	}

	private void startHome() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// No started activity means the profile form was not opened.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	private File video(String name) throws Exception {
		// Writes into the download folder, the folder the app lists tones from.
		return write(new File(ConfigParams.getDownloadFolder(), name));
	}

	private static File write(File f) throws Exception {
		Files.write(f.toPath(), new byte[] {0, 0, 0, 24});
		return f;
	}

	private void click(int id) {
		click(home.findViewById(id));
	}

	private static void click(View v) {
		v.performClick();
		// Idling the main looper lets the click's dialogs and toasts appear before they are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		click(dialog().getButton(button));
	}

	/** Opens a pick list of the make-tone form and takes its first entry. */
	private static void pick(AlertDialog form, int field) {
		click(form.findViewById(field));
		// The pick list is a new dialog shown over the form, so the latest dialog is no longer the
		// form.
		assertNotEquals(form, dialog());
		shadowOf(dialog()).clickOnItem(0);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Runs the edit screen the home screen asked for, saves the given start and hands its result back. */
	private void returnFrom(IntentForResult edit, int start) {
		Activity screen = Robolectric.buildActivity(EditToneActivity.class, edit.intent).setup().get();
		((SeekBar) screen.findViewById(R.id.crop_bar)).setProgress(start);
		click(screen.findViewById(R.id.crop_button));
		assertTrue(screen.isFinishing());
		// Delivers the edit screen's result code and intent to the home screen as the reply to the
		// request it made.
		shadowOf(home).receiveResult(edit.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}
}
