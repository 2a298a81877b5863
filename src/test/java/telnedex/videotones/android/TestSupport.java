/*
 * Helpers that every test calls to start from a clean app and to run the app's HTTP server. reset
 * stops the server and waits until queued background tasks have run. It then marks external
 * storage as mounted and uses reflection to clear the app's singletons, its static lists and its
 * shuffle counters. startServer binds a server over a data folder on the port that the
 * http.proxyPort system property gives. The server handle lives in one static field, so at most
 * one server runs, and every start first stops the one before it.
 */
package telnedex.videotones.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowEnvironment;

import appserver.AppServer;

/**
 * Shared by the tests: Robolectric keeps static state from one test to the next, so each test
 * starts from a new install; and the stand-in server runs on the port the proxy setting names.
 */
public class TestSupport {

	/**
	 * The running server, or null; only startServer and stopServer change it.
	 */
	private static HttpServer server;

	/** A phone's content provider that only answers queries. */
	public abstract static class QueryProvider extends ContentProvider {
		/**
		 * Every write operation does nothing and returns null or 0, so a subclass supplies only
		 * query.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	public static void reset() throws Exception {
		stopServer();
		// background tasks a screen of an earlier test left queued would hold up this test's own
		CountDownLatch drained = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted, so the latch
		// counts down only after everything queued earlier has run. After 30 seconds the wait
		// gives up without failing.
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		drained.await(30, TimeUnit.SECONDS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Setting these singleton fields to null makes the next getInstance build a new object for
		// this test's application.
		for (String name : new String[] {"tone.ToneDAO", "config.ConfigParams", "views.contacts.ContactDAO"}) {
			set(name, "instance", null);
		}
		// Each list is emptied in place, so the static field keeps the same list object.
		for (String[] list : new String[][] {{"utils.ToneUtils", "tones"}, {"utils.MediaUtils", "videos"}, {"utils.MediaUtils", "sounds"}}) {
			Field f = field(list[0], list[1]);
			((List<?>) f.get(null)).clear();
		}
		set("utils.ToneUtils", "index", 0);
		set("utils.ToneUtils", "shufflePos", 0);
	}

	public static HttpServer startServer(File dataFolder) throws Exception {
		stopServer();
		// Integer.getInteger returns null when the property is not set, and that null is what
		// AppServer.start then receives as the port.
		server = AppServer.start(dataFolder, Integer.getInteger("http.proxyPort"));
		return server;
	}

	public static void stopServer() {
		// stop(0) closes at once without a grace period. The field is set to null either way, so a
		// second call does nothing.
		if (server != null) server.stop(0);
		server = null;
	}

	private static void set(String className, String fieldName, Object value) throws Exception {
		field(className, fieldName).set(null, value);
	}

	/**
	 * Class names are relative to the app's root package. setAccessible lets private static fields
	 * be read and written.
	 */
	private static Field field(String className, String fieldName) throws Exception {
		Field f = Class.forName("telnedex.videotones.android." + className).getDeclaredField(fieldName);
		f.setAccessible(true);
		return f;
	}
}
