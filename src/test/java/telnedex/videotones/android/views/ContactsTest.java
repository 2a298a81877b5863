/*
 * Tests the contacts panel of the home screen against a fake contacts provider, Phonebook.
 * Phonebook is registered under the ContactsContract authority and answers from a static table of
 * id, name, phone and email. The list loads in the background, so open clicks home buttons, then
 * polls and idles the main looper until the empty view shows its loaded text. Rows are read
 * through the adapter's getView. Tone choices are checked in ContactDAO and through
 * PhoneIntentReceiver, whose ringing broadcast does or does not start the call screen. setUp also
 * starts a local test server and saves a sent profile, so the home screen opens without the
 * profile form.
 */
package telnedex.videotones.android.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import telnedex.videotones.android.R;
import telnedex.videotones.android.TestSupport;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.receiver.IncomingCallAdModActivity;
import telnedex.videotones.android.receiver.PhoneIntentReceiver;
import telnedex.videotones.android.settings.EditToneActivity;
import telnedex.videotones.android.settings.HomeActivity;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.ToneDAO;
import telnedex.videotones.android.utils.ToneUtils;
import telnedex.videotones.android.views.contacts.ContactAdapter;
import telnedex.videotones.android.views.contacts.ContactDAO;
import telnedex.videotones.android.views.contacts.ContactRow;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/** The phone's contacts (Robolectric has none): id, name, phone, email. */
	public static class Phonebook extends TestSupport.QueryProvider {
		/**
		 * Rows of {id, name, phone, email}; a null phone or email leaves that contact out of the
		 * matching data query.
		 */
		static Object[][] people;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> path = uri.getPathSegments();
			MatrixCursor c = new MatrixCursor(projection);
			for (Object[] p : people) {
				// data/phones queries take column 2 and data/emails queries take column 3; every
				// other uri takes the name.
				Object data = path.get(0).equals("data") ? p[path.get(1).equals("phones") ? 2 : 3] : p[1];
				// contacts/<id>/photo: no photos; phone_lookup/<number>: the contact with that number
				if (data == null || path.get(0).equals("contacts") && path.size() > 1
						|| path.get(0).equals("phone_lookup") && !path.get(1).equals(p[2])) continue;
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++)
					row[i] = projection[i].equals("display_name") ? p[1] : projection[i].equals("data1") ? data : p[0];
				c.addRow(row);
			}
			return c;
		}
	}

	private Application app;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The test server gets a new temporary folder each run.
		TestSupport.startServer(Files.createTempDirectory("appserver").toFile());
		app = RuntimeEnvironment.getApplication();
		ConfigParams config = ConfigParams.getInstance(app);
		config.saveCustomerData("5550100", "Ann Lee", "ann@example.com", "30", "Band", "[]");
		config.setProfileSended(true);
		// Listed out of name order, with one contact lacking a phone and one lacking an email.
		// This lets tests check that the list sorts by name and hides a missing channel.
		Phonebook.people = new Object[][] {
				{3L, "Carol Diaz", "555-0103", null},
				{1L, "Bob Stone", "555-0102", "bob@example.com"},
				{2L, "Alice Moss", null, "alice@example.com"}};
		Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the home screen, clicks the button and waits (30 s at most) until the list has loaded. */
	private ContactsView open(int... buttons) throws InterruptedException {
		// The home screen is built once per test and reused, so later calls only click buttons on
		// it.
		if (home == null) home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		for (int b : buttons) {
			home.findViewById(b).performClick();
			idle();
		}
		ContactsView list = (ContactsView) home.getPanelView();
		String loaded = app.getString(R.string.contacts_no_items);
		// Up to 300 tries of 100 ms. The empty view's text becomes the no-items string once
		// loading ends, even when the view stays hidden because rows exist.
		for (int i = 0; i < 300 && !((TextView) list.getEmptyView()).getText().toString().equals(loaded); i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(loaded, ((TextView) list.getEmptyView()).getText().toString());
		return list;
	}

	private static View row(ContactsView list, int position) {
		// getView with no recycled view builds a fresh row, so each call shows the adapter's
		// current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<CharSequence> items() {
		return Arrays.asList(shadowOf(latest()).getItems());
	}

	/** Taps the row and picks the menu choice. */
	private void menu(ContactsView list, int position, int choice) {
		list.performItemClick(null, position, 0);
		idle();
		pick(app.getString(choice));
	}

	private static void pick(String label) {
		assertTrue(label, items().contains(label));
		// Finds the label among the latest dialog's items instead of using a fixed index, since
		// the menu differs by contact and mode.
		shadowOf(latest()).clickOnItem(items().indexOf(label));
		idle();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void ring(String state) {
		// A phone-state broadcast for an incoming call from the number of the contact at position
		// 1.
		new PhoneIntentReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", "555-0102"));
	}

	@Test
	public void contactsListShowsEachContactByNameWithDefaultTone() throws Exception {
		ContactsView list = open(R.id.muz_home_contacts);
		// With rows present, the empty view is hidden.
		assertEquals(View.GONE, list.getEmptyView().getVisibility());
		String[] names = {"Alice Moss", "Bob Stone", "Carol Diaz"};
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(row(list, i), R.id.contactName));
			// Contacts without a chosen tone show Default.
			assertEquals("Default", text(row(list, i), R.id.contactVideoTone));
		}
	}

	@Test
	public void phoneWithoutContactsShowsTheEmptyText() throws Exception {
		Phonebook.people = new Object[0][];
		ContactsView list = open(R.id.muz_home_contacts);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
	}

	@Test
	public void toneChosenForContactIsStoredEditedSilencedAndCleared() throws Exception {
		File video = new File(Files.createTempDirectory("videos").toFile(), "Sunset.mp4");
		Files.write(video.toPath(), new byte[] {1, 2, 3});
		// One tone saved in ToneDAO is the only entry of the choose-tone list, shown by its file
		// name without extension.
		ToneDAO.getInstance(app).update(new Tone(video.getPath(), 1000));
		ContactDAO dao = ContactDAO.getInstance(app);
		ContactsView list = open(R.id.muz_home_contacts);

		list.performItemClick(null, 1, 0);
		idle();
		// Edit is not offered until the contact has a tone of its own.
		assertFalse(items().contains(app.getString(R.string.menu_edit_tone)));
		pick(app.getString(R.string.menu_choose_tone));
		pick("Sunset");
		assertEquals("Sunset", text(row(list, 1), R.id.contactVideoTone));
		// hasVideoTone looks a contact up by phone number and returns its stored tone, or null
		// when none is stored, as for the contact at position 2 below.
		assertEquals("Sunset", dao.hasVideoTone("555-0102").getFormatName());
		ContactRow bob = dao.loadContactByPhone("555-0102");
		assertEquals(1L, (long) bob.getContactId());
		assertEquals("Bob Stone", bob.getName());
		assertEquals("Sunset", bob.getTone().getFormatName());
		// A number that matches no contact gives null.
		assertNull(dao.loadContactByPhone("555-0199"));
		assertNull(dao.hasVideoTone("555-0103"));

		// edit: the start time EditToneActivity returns is the contact's own
		menu(list, 1, R.string.menu_edit_tone);
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(EditToneActivity.class.getName(), edit.getComponent().getClassName());
		// The result carries back the position the edit screen was started with, which ties the
		// new offset to that contact; the tone in the shared list keeps its start time of 0.
		shadowOf(home).receiveResult(edit, Activity.RESULT_OK,
				new Intent().putExtra("videoTime", 1500).putExtra("position", edit.getIntExtra("position", -1)));
		assertEquals(1500, dao.hasVideoTone("555-0102").getVideoInitTime());
		assertEquals(0, ToneUtils.getTones().get(0).getVideoInitTime());

		// no tone: an incoming call from Bob shows no video
		menu(list, 1, R.string.menu_no_tone);
		// Choosing no tone stores a NO_TONE entry, and ringing from that number starts no
		// activity.
		assertEquals(Tone.ToneType.NO_TONE, dao.hasVideoTone("555-0102").getType());
		ring(TelephonyManager.EXTRA_STATE_RINGING);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Returns the call to idle before the next ring.
		ring(TelephonyManager.EXTRA_STATE_IDLE);

		// default: the stored choice is dropped and the call shows the default video
		menu(list, 1, R.string.menu_default_tone);
		// Default removes the stored entry, so hasVideoTone returns null and ringing starts the
		// incoming-call screen.
		assertNull(dao.hasVideoTone("555-0102"));
		assertEquals("Default", text(row(list, 1), R.id.contactVideoTone));
		ring(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(IncomingCallAdModActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletedToneFallsBackToDefault() throws Exception {
		File video = new File(Files.createTempDirectory("videos").toFile(), "Sunset.mp4");
		Files.write(video.toPath(), new byte[] {1, 2, 3});
		Tone tone = new Tone(video.getPath(), 1000);
		ToneDAO.getInstance(app).update(tone);
		ContactsView list = open(R.id.muz_home_contacts);
		// Position 2 is the third contact in name order.
		menu(list, 2, R.string.menu_choose_tone);
		pick("Sunset");

		// Removing the tone through the home screen also drops the contact choice that used it,
		// and the row shows Default again.
		home.removeTones(Arrays.asList(tone));
		assertNull(ContactDAO.getInstance(app).hasVideoTone("555-0103"));
		assertEquals("Default", text(row(list, 2), R.id.contactVideoTone));
	}

	@Test
	public void searchShowsOnlyMatchingNamesAndAllBringsBackTheRest() throws Exception {
		ContactsView list = open(R.id.muz_home_contacts);
		menu(list, 0, R.string.menu_search_ct);
		AlertDialog search = latest();
		((EditText) search.findViewById(R.id.search)).setText("sTo");
		ok(search);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bob Stone", text(row(list, 0), R.id.contactName));

		// Row 0 is now the only hit; All brings back all three contacts.
		menu(list, 0, R.string.menu_all_ct);
		assertEquals(3, list.getAdapter().getCount());

		// a search with no hit leaves no row: pressing Contacts, or leaving and coming back, shows all
		for (int[] back : new int[][] {{R.id.muz_home_contacts}, {R.id.muz_home, R.id.muz_home_contacts}}) {
			menu(list, 0, R.string.menu_search_ct);
			((EditText) latest().findViewById(R.id.search)).setText("zz");
			ok(latest());
			assertEquals(0, list.getAdapter().getCount());
			// Either way back to the contacts list reloads it with all three contacts.
			assertEquals(3, open(back).getAdapter().getCount());
		}
	}

	@Test
	public void recommendSendsSmsAndEmailToTickedContactsOnly() throws Exception {
		ContactsView list = open(R.id.muz_home_social, R.id.recommend_layout);
		View[] rows = {row(list, 0), row(list, 1), row(list, 2)};
		// Row 0 has no phone, so no SMS box; row 2 has no email; row 1 shows no tone pane in
		// recommend mode.
		assertEquals(View.GONE, rows[0].findViewById(R.id.contact_sms).getVisibility());
		assertEquals(View.VISIBLE, rows[0].findViewById(R.id.contact_email).getVisibility());
		assertEquals(View.GONE, rows[2].findViewById(R.id.contact_email).getVisibility());
		assertEquals(View.GONE, rows[1].findViewById(R.id.tone_pane).getVisibility());
		// every box starts ticked: untick them all
		for (View r : rows)
			for (int id : new int[] {R.id.contact_sms, R.id.contact_email}) {
				CheckBox box = r.findViewById(id);
				if (box.isChecked()) box.performClick();
			}

		// With nothing ticked, confirming shows the no-selection message and no SMS is sent.
		menu(list, 0, R.string.menu_send_recommed);
		assertEquals(app.getString(R.string.muz_confir_recommend), shadowOf(latest()).getMessage().toString());
		ok(latest());
		assertEquals(app.getString(R.string.muz_no_selection), shadowOf(latest()).getMessage().toString());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		// Ticks email for row 1 and SMS for row 2. The SMS goes to row 2's phone with the
		// recommend text, and the email goes to row 1's address only.
		rows[1].findViewById(R.id.contact_email).performClick();
		rows[2].findViewById(R.id.contact_sms).performClick();
		menu(list, 0, R.string.menu_send_recommed);
		ok(latest());
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("555-0103", sms.getDestinationAddress());
		assertEquals(app.getString(R.string.recommend_comment), sms.getText());
		// The email is offered through a chooser, so the mail intent is its EXTRA_INTENT.
		Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"bob@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(app.getString(R.string.recommendation_sent), ShadowToast.getTextOfLatestToast());
		// After sending, the adapter leaves recommend mode.
		assertFalse(((ContactAdapter) list.getAdapter()).isForRecommend());
	}

	@Test
	public void recommendRowAlwaysShowsRecommendModeAndLeavingItRestoresToneMode() throws Exception {
		open(R.id.muz_home_contacts);
		// Opening recommend after the plain contacts list still switches the adapter into
		// recommend mode.
		ContactsView list = open(R.id.muz_home_social, R.id.recommend_layout);
		assertTrue(((ContactAdapter) list.getAdapter()).isForRecommend());

		// Back leaves the recommend panel; the contacts list opened afterwards is in tone mode and
		// offers the choose-tone menu.
		home.onBackPressed();
		idle();
		list = open(R.id.muz_home_contacts);
		assertFalse(((ContactAdapter) list.getAdapter()).isForRecommend());
		list.performItemClick(null, 0, 0);
		idle();
		assertTrue(items().contains(app.getString(R.string.menu_choose_tone)));
	}
}
