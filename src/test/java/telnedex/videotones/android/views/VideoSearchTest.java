/*
 * Robolectric tests for the download button's video search. setUp serves three videos, two with
 * thumbnails 3 and 2 pixels wide, and keeps the HttpServer handle so a test can add a handler
 * later. It then launches HomeActivity. search() fills in and confirms the search dialog and waits
 * for the progress dialog to close. The tests then read VideoSearch items from the VideoSearchView
 * adapter, tap rows, answer dialogs, and check the download folder and ToneUtils' tone list. png
 * and until are borrowed from HomeNewsTest.
 */
package telnedex.videotones.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static telnedex.videotones.android.views.HomeNewsTest.png;
import static telnedex.videotones.android.views.HomeNewsTest.until;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import telnedex.videotones.android.R;
import telnedex.videotones.android.TestSupport;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.settings.HomeActivity;
import telnedex.videotones.android.utils.ToneUtils;
import telnedex.videotones.android.views.search.VideoSearch;

/** Download button: search the stand-in server's catalogue, download a video as a tone, delete it, cancel. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so a test can register another handler on the running server.
	 */
	private HttpServer server;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The distinct sizes let file length show that a download is complete. dogs.mp4 has no
		// thumbnail and should not match "cats".
		put("videos/funny_cats.mp4", new byte[3000]);
		put("videos/cats-party.mp4", new byte[5000]);
		put("videos/dogs.mp4", new byte[7]);
		put("thumbs/funny_cats.mp4.png", png(2));
		put("thumbs/cats-party.mp4.png", png(3));
		server = TestSupport.startServer(tmp.getRoot());
		home = Robolectric.setupActivity(HomeActivity.class);
	}

	@Test
	public void searchListsBothMatchesWithThumbnailsOrSaysNoResult() throws Exception {
		VideoSearchView list = search("cats");
		// The test expects cats-party.mp4 to be listed before funny_cats.mp4.
		assertEquals("cats-party.mp4", item(list, 0).getName());
		assertEquals("funny_cats.mp4", item(list, 1).getName());
		// Widths 3 and 2 show that each row received its own thumbnail.
		until(() -> thumb(item(list, 0)) == 3 && thumb(item(list, 1)) == 2);
		// both words of a two-word search reach the server
		assertEquals(1, search("cats party").getAdapter().getCount());

		// A search with no match should show the no-result alert and leave the first search's view
		// with no rows.
		search("zebra");
		until(() -> home.getString(R.string.muz_v_search_no_result)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void downloadedVideoBecomesAToneAndDeleteRemovesIt() throws Exception {
		VideoSearchView list = search("cats");
		File file = new File(ConfigParams.getDownloadFolder(), "funny_cats.mp4");
		// Row 1 is funny_cats.mp4, and the positive answer starts its download.
		tap(list, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		// 3000 bytes is the served size, so this waits for the whole file and for it to be
		// registered as a tone.
		until(() -> file.length() == 3000 && isTone(file));
		assertEquals("Already downloaded", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.v_search_row_percent)).getText().toString());

		// Tapping a downloaded row offers the dialog_play_button and dialog_over_button choices;
		// the negative answer should delete both the file and its tone.
		tap(list, 1);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.dialog_play_button), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(home.getString(R.string.dialog_over_button), offer.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(file.exists());
		assertFalse(isTone(file));
	}

	@Test
	public void cancellingARunningDownloadRemovesThePartialFile() throws Exception {
		VideoSearchView list = search("party");
		until(() -> thumb(item(list, 0)) == 3);
		// from here the video arrives slowly: its first kilobyte, then the rest once released
		CountDownLatch release = new CountDownLatch(1);
		// From here on, requests to videoSearch.php get this handler. It declares 5000 bytes but
		// sends 1024, then waits up to 5 s for the release before sending the rest.
		server.createContext("/~example/videoSearch.php", ex -> {
			ex.sendResponseHeaders(200, 5000);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[1024]);
				out.flush();
				release.await(5, TimeUnit.SECONDS);
				out.write(new byte[5000 - 1024]);
			} catch (Exception e) {
			}
		});
		File file = new File(ConfigParams.getDownloadFolder(), "cats-party.mp4");
		tap(list, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Exactly 1024 bytes on disk shows the download is running and stalled at the held-back
		// point.
		until(() -> file.length() == 1024);

		// Tapping a row that is still downloading asks whether to cancel, and the positive answer
		// cancels.
		tap(list, 0);
		assertEquals(home.getString(R.string.muz_v_search_cancel),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Releasing the handler lets its response finish. The test then waits until the list
		// reports no current download.
		release.countDown();
		until(() -> !list.hasCurrentDown());
		assertFalse(file.exists());
		assertFalse(isTone(file));
		// The test expects the item's read count to be back at -1 after the cancel.
		assertEquals(-1, item(list, 0).getRead());
	}

	/**
	 * Opens the download dialog, types the words into v_search and confirms. It waits until no
	 * ProgressDialog is showing and returns the panel, which the test expects to be a
	 * VideoSearchView.
	 */
	private VideoSearchView search(String words) throws InterruptedException {
		home.findViewById(R.id.muz_home_download).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.v_search)).setText(words);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		return (VideoSearchView) home.getPanelView();
	}

	/**
	 * Items are read from the adapter, so they reflect the latest search.
	 */
	private static VideoSearch item(VideoSearchView list, int position) {
		return (VideoSearch) list.getAdapter().getItem(position);
	}

	/**
	 * Returns -1 until the thumbnail has arrived.
	 */
	private static int thumb(VideoSearch video) {
		return video.getThumb() == null ? -1 : video.getThumb().getWidth();
	}

	/**
	 * A freshly inflated row is passed only because performItemClick needs a view; the position
	 * decides which item is clicked.
	 */
	private static void tap(VideoSearchView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Acts on whichever AlertDialog was shown last, so it must come right after the action that
	 * opens the expected dialog.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches the file's absolute path against each tone's video path, so a relative path would
	 * never match.
	 */
	private static boolean isTone(File file) {
		return ToneUtils.getTones().stream().anyMatch(t -> file.getAbsolutePath().equals(t.getVideoPath()));
	}

	/**
	 * Creates missing parent folders and overwrites any existing file.
	 */
	private void put(String path, byte[] bytes) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}
}
