/*
 * Robolectric tests for the home screen's news list, featured slideshow and sponsor banners. Each
 * test writes the files it needs into a temporary folder and passes that folder to
 * TestSupport.startServer, then launches HomeActivity. Loading happens off the main thread, so the
 * tests poll with until(), which also idles the main looper so posted results reach the views.
 * Slides are told apart by thumbnail width and by counting dot marks. Some tests then stop the
 * server to check what the screens still show without it.
 */
package telnedex.videotones.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telnedex.videotones.android.R;
import telnedex.videotones.android.TestSupport;
import telnedex.videotones.android.rssutils.RSSItem;
import telnedex.videotones.android.settings.EditToneActivity;
import telnedex.videotones.android.settings.HomeActivity;
import telnedex.videotones.android.tone.Tone;

/** The home screen's news list, featured slideshow and sponsor banners, fed by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeNewsTest {

	/**
	 * The link the banner tests serve in sponsor.txt, and the URL or intent data they expect a
	 * banner click to open.
	 */
	private static final String SPONSOR = "http://sponsor.example.org/offer";

	/**
	 * A new folder for every test; its root is what each test passes to startServer.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void newsListsTheFeedOpensALinkAndFallsBackToTheCache() throws Exception {
		// Two items in channel order. The test reads row 1, "New clip", so it checks that
		// positions map to the right items and not only that the first row renders.
		put("feed.xml", ("<rss><channel><title>Channel</title><link>http://news.example.org/</link>"
				+ "<item><title>Tour dates</title><link>http://news.example.org/tour</link><pubDate>Mon, 02 Jan 2012</pubDate></item>"
				+ "<item><title>New clip</title><link>http://news.example.org/clip</link><pubDate>Tue, 03 Jan 2012</pubDate></item>"
				+ "</channel></rss>").getBytes());
		TestSupport.startServer(tmp.getRoot());
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView news = newsList(home);
		// The feed arrives asynchronously, so the count is polled instead of read once.
		until(() -> news.getAdapter().getCount() == 2);
		// A null convertView makes the adapter build a fresh row for position 1.
		View row = news.getAdapter().getView(1, null, news);
		assertEquals("New clip", text(row, R.id.rss_title));
		assertEquals("Tue, 03 Jan 2012", text(row, R.id.rss_pubdate));
		// The click should load the item's link into the panel, which the test treats as a
		// WebView; Robolectric's shadow records the last URL loaded.
		news.performItemClick(row, 1, 1);
		assertEquals("http://news.example.org/clip", shadowOf((WebView) home.getPanelView()).getLastLoadedUrl());

		TestSupport.stopServer();
		// The server is stopped, so this second activity can only get both items from what the
		// first run kept. The item order must still match the feed.
		ListView cached = newsList(Robolectric.setupActivity(HomeActivity.class));
		until(() -> cached.getAdapter().getCount() == 2);
		assertEquals("Tour dates", ((RSSItem) cached.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void featuredSlideshowStepsThroughThumbnailsKeptInTheDownloadFolder() throws Exception {
		// There are three videos, but featured.txt names only a and b. The thumbnails are 2 and 3
		// pixels wide, so width(image) shows which slide is on screen.
		put("videos/a.mp4", new byte[3]);
		put("videos/b.mp4", new byte[5]);
		put("videos/c.mp4", new byte[7]);
		put("featured.txt", "a.mp4\nb.mp4\n".getBytes());
		put("thumbs/a.mp4.png", png(2));
		put("thumbs/b.mp4.png", png(3));
		TestSupport.startServer(tmp.getRoot());
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		HomeView view = (HomeView) home.getPanelView();
		View news = home.findViewById(R.id.home_rss);
		ImageView image = home.findViewById(R.id.home_image);
		TextView left = home.findViewById(R.id.home_dots_l);
		TextView right = home.findViewById(R.id.home_dots_r);
		// Right-hand marks count slides ahead: two featured videos give 2 while the news list is
		// still visible and the image hidden.
		until(() -> marks(right) == 2);
		assertEquals(View.VISIBLE, news.getVisibility());
		assertEquals(View.GONE, image.getVisibility());

		view.moveForward();
		// Slide one shows one left mark and the 2-pixel thumbnail of a.mp4.
		until(() -> marks(left) == 1 && width(image) == 2);
		assertEquals(View.GONE, news.getVisibility());
		// dx -150 drags from x 200 to x 50, a leftward swipe, which should advance to b.mp4 (width
		// 3).
		fling(view, -150);
		until(() -> marks(left) == 2 && width(image) == 3);
		// A leftward swipe past the last slide should return to the news list with no left marks.
		fling(view, -150);
		assertEquals(0, marks(left));
		assertEquals(View.VISIBLE, news.getVisibility());

		// the server is gone: the thumbnails come from the download folder
		TestSupport.stopServer();
		// Going back from the news list should land on the last slide (two left marks); a
		// rightward fling then steps back to a.mp4.
		view.moveBack();
		until(() -> marks(left) == 2);
		fling(view, 150);
		until(() -> marks(left) == 1 && width(image) == 2);
	}

	@Test
	public void bannersShowOnHomeAndEditScreensAndOpenTheSponsor() throws Exception {
		// A 4-pixel banner lets the edit screen's bitmap be recognised by width further down;
		// sponsor.txt ends with a newline after the link.
		put("banner.png", png(4));
		put("sponsor.txt", (SPONSOR + "\n").getBytes());
		TestSupport.startServer(tmp.getRoot());
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ImageView banner = home.findViewById(R.id.muz_home_ad);
		// The test treats a click listener on the banner as the sign that the banner is ready.
		until(banner::hasOnClickListeners);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The mmadview view must stay hidden while the served banner shows.
		assertEquals(View.GONE, home.findViewById(R.id.mmadview).getVisibility());
		banner.performClick();
		assertEquals(SPONSOR, shadowOf((WebView) home.getPanelView()).getLastLoadedUrl());

		EditToneActivity edit = editTone();
		ImageView editBanner = edit.findViewById(R.id.banner_img_edit);
		until(editBanner::hasOnClickListeners);
		assertEquals(4, ((BitmapDrawable) editBanner.getDrawable()).getBitmap().getWidth());
		editBanner.performClick();
		// On the edit screen the sponsor link goes out as an ACTION_VIEW intent rather than into a
		// WebView; Robolectric records the intent instead of starting it.
		Intent opened = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(SPONSOR, opened.getDataString());
	}

	@Test
	public void noBannerWhenTheServerHasNone() throws Exception {
		// No banner.png or sponsor.txt is written for this test.
		TestSupport.startServer(tmp.getRoot());
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		EditToneActivity edit = editTone();
		// AsyncTask.execute runs tasks one after another: once this one is done, so are the banner tasks
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}
		}.execute();
		// Polling the marker task's status bounds the wait at until's limit instead of relying on
		// a fixed sleep.
		until(() -> last.getStatus() == AsyncTask.Status.FINISHED);
		View banner = home.findViewById(R.id.muz_home_ad);
		assertFalse(banner.hasOnClickListeners());
		// Only VISIBLE is ruled out, since the banner may be GONE or INVISIBLE.
		assertNotEquals(View.VISIBLE, banner.getVisibility());
		assertFalse(edit.findViewById(R.id.banner_img_edit).hasOnClickListeners());
	}

	/**
	 * Launches EditToneActivity for an empty clip.mp4 in the temporary folder. The tone is passed
	 * as its toString form, built with -1 as given.
	 */
	private EditToneActivity editTone() throws IOException {
		File video = tmp.newFile("clip.mp4");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditToneActivity.class)
				.putExtra("playVideo", true).putExtra("title", "clip")
				.putExtra("videoTone", new Tone(video.getAbsolutePath(), -1).toString());
		return Robolectric.buildActivity(EditToneActivity.class, intent).setup().get();
	}

	/**
	 * Takes the first child of the home_rss container as the ListView, so this depends on the list
	 * being that container's first child.
	 */
	private static ListView newsList(HomeActivity home) {
		return (ListView) ((ViewGroup) home.findViewById(R.id.home_rss)).getChildAt(0);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Counts "º" marks. A limit of -1 keeps trailing empty strings, so "ºº" splits into three
	 * parts, giving 2; text with no mark is one part, giving 0.
	 */
	private static int marks(TextView dots) {
		return dots.getText().toString().split("º", -1).length - 1;
	}

	/**
	 * Returns -1 unless the image is visible and holds a bitmap, so a hidden or still-empty image
	 * never matches an expected width.
	 */
	private static int width(ImageView image) {
		return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
	}

	/**
	 * Sends down, move and up events at 0, 10 and 20 ms from (200, 100). For example, dx -150
	 * moves to x 125 and then x 50. Idling afterwards runs whatever the gesture posted.
	 */
	private static void fling(View view, int dx) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dx / 2f, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 + dx, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Tries up to 600 times, 25 ms apart (about 15 s), idling the main looper each time so results
	 * posted from background threads are delivered. The final assert fails the test if the
	 * condition never held. This method is package-visible because VideoSearchTest imports it.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * A black square PNG of the given side. The tests tell images apart only by width.
	 */
	static byte[] png(int width) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Creates any missing parent folders, so paths such as videos/a.mp4 work, and overwrites an
	 * existing file.
	 */
	private void put(String path, byte[] bytes) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}
}
