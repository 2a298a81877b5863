/*
 * Tests the customer profile form and the flow around it. They cover prefilling from a saved
 * profile and from the phone's own number and contact, the age buttons' bounds, and validation.
 * They also cover posting the profile to the server and how the home screen handles a missing or
 * unsent profile. setUp resets shared state before ConfigParams is fetched, so the form and the
 * test read the same fresh settings. Tests that need the server start it on an empty temporary
 * folder, where an accepted post ends up as demographics.txt. Whether that file exists therefore
 * tells whether anything was sent.
 */
package telnedex.videotones.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import telnedex.videotones.android.R;
import telnedex.videotones.android.TestSupport;
import telnedex.videotones.android.settings.CustomerDataActivity;
import telnedex.videotones.android.settings.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConfigParams config;

	/** The phone's own contact: the name and email the form takes from the phone's number. */
	public static class Contacts extends TestSupport.QueryProvider {
		/**
		 * A phone_lookup path gets a row of id and display name; any other query gets id and
		 * email. Both rows carry id 7. Each row has two values, so the requested projection must
		 * name exactly two columns.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(uri.getPath().contains("phone_lookup") ? new Object[] {7L, "Bob Stone"} : new Object[] {7L, "bob@example.com"});
			return c;
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		config = ConfigParams.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Makes up to 100 rounds of a 100 ms sleep and a main-looper idle, about 10 seconds, and then
	 * asserts, so a condition that never holds fails the test instead of hanging it.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Fills every field with a valid value and ticks the terms box, so a caller can vary the email
	 * alone to steer validation.
	 */
	private static CustomerDataActivity form(String email) {
		CustomerDataActivity form = Robolectric.setupActivity(CustomerDataActivity.class);
		type(form, R.id.cust_profile_name, "Ann");
		type(form, R.id.cust_profile_lastname, "Lee");
		type(form, R.id.cust_mobile_num, "5550100");
		type(form, R.id.cust_profile_email, email);
		type(form, R.id.cust_artist, "Band");
		type(form, R.id.cust_age, "30");
		((CheckBox) form.findViewById(R.id.cust_terms)).setChecked(true);
		return form;
	}

	/**
	 * Returns the file that a successful post will create; it does not exist yet.
	 */
	private File server() throws Exception {
		File data = tmp.newFolder();
		TestSupport.startServer(data);
		return new File(data, "demographics.txt");
	}

	@Test
	public void formIsPrefilledFromSavedProfileAndPhone() {
		// The saved profile keeps the full name as one string, and the form splits it, so the
		// last-name field shows the second word.
		config.saveCustomerData("5550100", "Ann Lee", "ann@example.com", "30", "Band", "[]");
		CustomerDataActivity form = Robolectric.setupActivity(CustomerDataActivity.class);
		assertEquals("Lee", text(form, R.id.cust_profile_lastname));
		assertEquals("ann@example.com", text(form, R.id.cust_profile_email));
		assertEquals("30", text(form, R.id.cust_age));
		assertEquals("Band", text(form, R.id.cust_artist));

		Context app = RuntimeEnvironment.getApplication();
		// Once the phone has a line number and a contacts provider answers, the phone's data wins
		// over the saved profile. The number replaces the saved one, and the name and email come
		// from the provider rows, with the display name split into first and last name.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550123");
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		form = Robolectric.setupActivity(CustomerDataActivity.class);
		assertEquals("5550123", text(form, R.id.cust_mobile_num));
		assertEquals("Bob", text(form, R.id.cust_profile_name));
		assertEquals("Stone", text(form, R.id.cust_profile_lastname));
		assertEquals("bob@example.com", text(form, R.id.cust_profile_email));
	}

	@Test
	public void ageButtonsKeepTheAgeWithin0To99() {
		CustomerDataActivity form = form("ann@example.com");
		// 98 plus two clicks would reach 100, but the plus button stops at 99. Likewise 1 minus
		// two clicks would reach -1, but the minus button stops at 0.
		type(form, R.id.cust_age, "98");
		form.findViewById(R.id.cust_plus).performClick();
		form.findViewById(R.id.cust_plus).performClick();
		assertEquals("99", text(form, R.id.cust_age));
		type(form, R.id.cust_age, "1");
		form.findViewById(R.id.cust_minus).performClick();
		form.findViewById(R.id.cust_minus).performClick();
		assertEquals("0", text(form, R.id.cust_age));
	}

	@Test
	public void wrongFieldOpensErrorDialogAndSavesNothing() throws Exception {
		File posted = server();
		CustomerDataActivity form = form("not-an-email");
		form.findViewById(R.id.cust_save_button).performClick();
		// The invalid email must produce the error dialog while leaving the first-launch flag set,
		// the server untouched and the form open.
		assertEquals(form.getString(R.string.cust_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(config.isFirstLaunch());
		assertFalse(posted.exists());
		assertFalse(form.isFinishing());

		// The terms link opens its own dialog, which replaces the error dialog as the latest one.
		form.findViewById(R.id.cust_terms_read).performClick();
		assertEquals(form.getString(R.string.muz_term_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void validFormIsSavedPostedAndClosed() throws Exception {
		File posted = server();
		CustomerDataActivity form = form("ann@example.com");
		form.findViewById(R.id.cust_save_button).performClick();
		// Saving posts in the background, so waitFor idles until the form finishes. That happens
		// only after the post has been handled.
		waitFor(form::isFinishing);
		assertTrue(config.isProfileSended());
		assertFalse(config.isFirstLaunch());
		assertEquals(form.getString(R.string.cust_profile_sent), ShadowToast.getTextOfLatestToast());
		String body = Files.readString(posted.toPath());
		// The body is form URL encoded: the space in the full name becomes + and @ becomes %40.
		for (String field : new String[] {"name=Ann+Lee", "phone=5550100", "email=ann%40example.com", "age=30", "favorite=Band"})
			assertTrue(body, body.contains(field));
	}

	@Test
	public void failedPostClosesTheFormWithTheProfileUnsent() throws Exception {
		// No server is started here, so the post fails. The form still closes, and the profile
		// stays saved locally while the sent flag stays false.
		CustomerDataActivity form = form("ann@example.com");
		form.findViewById(R.id.cust_save_button).performClick();
		waitFor(form::isFinishing);
		assertFalse(config.isProfileSended());
		assertEquals("Ann Lee", ConfigParams.configPreferences.getString("customer-name", null));
	}

	@Test
	public void homeOpensTheFormFirstThenResendsAnUnsentProfile() throws Exception {
		// With no saved profile, the home screen starts the profile form straight away.
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals(CustomerDataActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		File posted = server();
		// With a profile saved but not sent, the home screen opens without the form and sends the
		// profile again in the background.
		config.saveCustomerData("5550100", "Ann Lee", "ann@example.com", "30", "Band", "[]");
		home = Robolectric.setupActivity(HomeActivity.class);
		assertNull(shadowOf(home).getNextStartedActivity());
		waitFor(config::isProfileSended);
		assertTrue(Files.readString(posted.toPath()).contains("name=Ann+Lee"));
	}
}
