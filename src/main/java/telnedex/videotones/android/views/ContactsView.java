/*
 * Loads every contact in the background through three contacts queries joined by id. It keeps the
 * full list in contacts and lets the adapter show the subset that filter selects. A tap opens a
 * menu built from string resource ids; tone choices update the row, persist it through ContactDAO
 * and refresh the adapter. Editing a tone goes out through HomeActivity's startActivityForResult
 * and comes back through handleActivityResult, which the activity must forward. Recommend mode
 * swaps the tone entries for a send entry that texts and emails the ticked rows.
 */
package telnedex.videotones.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.exception.VideoTonezException;
import telnedex.videotones.android.settings.EditToneActivity;
import telnedex.videotones.android.settings.HomeActivity;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.utils.MyUtils;
import telnedex.videotones.android.utils.ToneUtils;
import telnedex.videotones.android.views.contacts.ContactAdapter;
import telnedex.videotones.android.views.contacts.ContactDAO;
import telnedex.videotones.android.views.contacts.ContactRow;
import telnedex.videotones.android.views.social.FacebookPostTask;
import telnedex.videotones.android.views.social.TwitterPostTask;

/**
 * The phone's contacts, each with its tone, or in recommend mode with SMS and email boxes.
 */
public class ContactsView extends ListView implements AdapterView.OnItemClickListener {

	public Animation anim;

	private HomeActivity activity;
	private TextView emptyView;
	private ConfigParams config;
	private ContactDAO contactDAO;
	private ContactAdapter adapter;

	// every contact; the adapter holds the visible ones
	private List<ContactRow> contacts = new ArrayList<ContactRow>();

	public ContactsView(HomeActivity activity, TextView emptyView, boolean forRecommend) {
		super(activity);

		this.activity = activity;
		this.emptyView = emptyView;
		// Passing the application context means that, should this be the first call, the
		// singletons do not hold on to the activity.
		this.config = ConfigParams.getInstance(activity.getApplicationContext());
		this.contactDAO = ContactDAO.getInstance(activity.getApplicationContext());

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// The rule places the list under the ad view, so the parent must be a RelativeLayout that
		// holds that view.
		p.addRule(RelativeLayout.BELOW, R.id.muz_home_ad_up);
		this.setLayoutParams(p);
		// A transparent cache colour hint keeps the list background from turning solid while it
		// scrolls.
		setCacheColorHint(Color.TRANSPARENT);

		anim = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_top_to_bottom);

		this.setOnItemClickListener(this);
		this.adapter = new ContactAdapter(activity, R.layout.muz_contact_row_view);
		adapter.setForRecommend(forRecommend);
		this.setAdapter(adapter);
		// The empty view shows whenever the adapter is empty, including the time before loading
		// ends.
		setEmptyView(emptyView);

		// Loading starts at once; until it ends, contacts is empty and filter shows nothing.
		new LoadContactsTask().execute();
	}

	@Override
	protected void onDetachedFromWindow() {
		// leaving the list without sending ends recommend mode, and coming back shows every contact
		adapter.setForRecommend(false);
		filter("");
		super.onDetachedFromWindow();
	}

	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final ContactRow row = adapter.getItem(position);
		// Holds string resource ids that become the labels and, by index, tell the click handler
		// which action was picked.
		final List<Integer> items = new ArrayList<Integer>();
		if (adapter.isForRecommend()) {
			items.add(R.string.menu_send_recommed);
		} else {
			items.add(R.string.menu_choose_tone);
			items.add(R.string.menu_default_tone);
			items.add(R.string.menu_no_tone);
			// Edit and view are offered only for a real tone, not for the default (null) or
			// NO_TONE.
			if (row.getTone() != null && row.getTone().getType() != Tone.ToneType.NO_TONE) {
				items.add(R.string.menu_edit_tone);
				items.add(R.string.menu_view_tone);
			}
		}
		items.add(R.string.menu_search_ct);
		items.add(R.string.menu_all_ct);

		String[] labels = new String[items.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = activity.getString(items.get(i));
		}
		new AlertDialog.Builder(activity)
				.setTitle(row.getName())
				.setItems(labels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Switching on the resource id rather than the index keeps each action
						// right whichever entries were added.
						switch (items.get(which)) {
						case R.string.menu_choose_tone:
							chooseTone(row);
							break;
						case R.string.menu_default_tone:
							// Null stands for the default tone; ContactDAO.save then drops the
							// stored entry.
							setTone(row, null);
							break;
						case R.string.menu_no_tone:
							setTone(row, Tone.noTone);
							break;
						case R.string.menu_edit_tone:
							Intent edit = new Intent(activity, EditToneActivity.class);
							edit.putExtra("title", row.getName().toString());
							edit.putExtra("videoTone", row.getTone().toString());
							// position indexes the filtered adapter, and handleActivityResult
							// looks it up there again, so the list must show the same rows when
							// the result arrives.
							edit.putExtra("position", position);
							activity.startActivityForResult(edit, HomeActivity.EDIT_CONTACT_TONE);
							break;
						case R.string.menu_view_tone:
							Intent play = new Intent(activity, EditToneActivity.class);
							play.putExtra("playVideo", true);
							play.putExtra("title", row.getTone().getFormatName());
							play.putExtra("videoTone", row.getTone().toString());
							activity.startActivity(play);
							break;
						case R.string.menu_search_ct:
							showSearch();
							break;
						case R.string.menu_all_ct:
							filter("");
							break;
						case R.string.menu_send_recommed:
							confirmRecommend();
							break;
						}
					}
				}).show();
	}

	private void chooseTone(final ContactRow row) {
		final List<Tone> tones = ToneUtils.getTones();
		// An empty tone list shows a message instead of an empty dialog.
		if (tones.size() == 0) {
			Toast.makeText(activity, R.string.muz_no_tones, Toast.LENGTH_SHORT).show();
			return;
		}
		String[] names = new String[tones.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = tones.get(i).getFormatName();
		}
		new AlertDialog.Builder(activity)
				.setIcon(R.drawable.icon_alert_dialog)
				.setTitle(R.string.menu_choose_tone)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Tone t;
						try {
							// a copy, so that this contact's start times stay its own
							t = Tone.parse(tones.get(which).toString());
						} catch (VideoTonezException e) {
							// If the tone text does not parse back, the contact keeps its old tone
							// and nothing is posted.
							return;
						}
						setTone(row, t);
						String name = t.getFormatName();
						// Posts go out only when the user has enabled that service, each as its
						// own background task.
						if (config.isEnableTwitter()) new TwitterPostTask(config).execute(activity.getString(R.string.twitter_user_tone, name, row.getName()));
						if (config.isEnableFacebook()) new FacebookPostTask(config).execute(activity.getString(R.string.face_post_user_tone, name, row.getName()));
					}
				}).show();
	}

	private void setTone(ContactRow row, Tone tone) {
		// The row is updated first, then stored, then the adapter redraws, so the list shows what
		// was saved.
		row.setTone(tone);
		contactDAO.save(row);
		adapter.notifyDataSetChanged();
	}

	private void showSearch() {
		View searchView = LayoutInflater.from(activity).inflate(R.layout.muz_contacts_filter_dialog, null);
		final EditText search = (EditText) searchView.findViewById(R.id.search);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.search_title)
				.setView(searchView)
				.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						filter(search.getText().toString().trim());
					}
				})
				.setNegativeButton(R.string.dialog_cancel_button, null)
				.show();
	}

	/**
	 * Shows only the contacts whose name holds the text; "" shows all.
	 */
	public void filter(String text) {
		// Lower-casing both sides makes the substring match case-insensitive. Example: "an" keeps
		// "Ana" and "Brian" and hides "Tom".
		text = text.toLowerCase();
		adapter.clear();
		for (ContactRow row : contacts) {
			// Every row's visible flag is updated, hidden ones included, and the adapter is
			// refilled in contacts order.
			row.setVisible(String.valueOf(row.getName()).toLowerCase().contains(text));
			if (row.isVisible()) adapter.add(row);
		}
	}

	private void confirmRecommend() {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.muz_recommend)
				.setMessage(R.string.muz_confir_recommend)
				.setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendRecommend();
					}
				})
				.setNegativeButton(R.string.dialog_no_button, null)
				.show();
	}

	private void sendRecommend() {
		String text = activity.getString(R.string.recommend_comment);
		List<String> phones = new ArrayList<String>();
		List<String> emails = new ArrayList<String>();
		// Only rows the adapter shows are read, so an active filter narrows who receives the
		// recommendation.
		for (int i = 0; i < adapter.getCount(); i++) {
			ContactRow row = adapter.getItem(i);
			if (row.hasPhone() && row.isSendSMS()) phones.add(row.getPhone());
			if (row.hasEmail() && row.isSendEmail()) emails.add(row.getEmail());
		}
		if (phones.size() == 0 && emails.size() == 0) {
			// With nothing ticked, the dialog appears and recommend mode stays on, so the user can
			// tick rows and try again.
			activity.showDialog(HomeActivity.DIALOG_NO_SELECTION);
			return;
		}
		for (String phone : phones) {
			// One text message per number, sent directly with no sent or delivery callback.
			SmsManager.getDefault().sendTextMessage(phone, null, text, null, null);
		}
		if (emails.size() > 0) {
			// All ticked addresses go into one email, handed to whichever mail app the user picks
			// in the chooser.
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("text/plain");
			email.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[emails.size()]));
			email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.muz_recommend));
			email.putExtra(Intent.EXTRA_TEXT, text);
			activity.startActivity(Intent.createChooser(email, activity.getString(R.string.muz_recommend)));
		}
		Toast.makeText(activity, R.string.recommendation_sent, Toast.LENGTH_SHORT).show();
		// Sending ends recommend mode, and the refresh redraws the rows in normal mode.
		adapter.setForRecommend(false);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rows whose tone was deleted fall back to the default.
	 */
	public void remove(List<Tone> removed) {
		// Walks every contact, not only the shown ones; the match relies on Tone's equals, which
		// List.contains uses.
		for (ContactRow row : contacts) {
			if (row.getTone() != null && removed.contains(row.getTone())) {
				row.setTone(null);
				// The stored entry is dropped as well, so the contact keeps the default tone on
				// later loads too.
				contactDAO.remove(row.getContactId());
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stores the start times EditToneActivity returns; true for the request this view started.
	 * (Not named onActivityResult: View has a hidden method of that name returning void.)
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False lets the caller handle other request codes elsewhere; a cancelled edit still
		// returns true but stores nothing.
		if (requestCode != HomeActivity.EDIT_CONTACT_TONE) return false;
		if (resultCode == Activity.RESULT_OK) {
			// position is the value onItemClick sent to EditToneActivity and expects back in the
			// result.
			ContactRow row = adapter.getItem(data.getIntExtra("position", -1));
			// Both times default to 0 when the result lacks them.
			row.getTone().setVideoInitTime(data.getIntExtra("videoTime", 0));
			row.getTone().setSoundInitTime(data.getIntExtra("soundTime", 0));
			contactDAO.save(row);
		}
		return true;
	}

	private class LoadContactsTask extends AsyncTask<Void, Void, List<ContactRow>> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so the user waits until
			// onPostExecute dismisses it.
			progress = ProgressDialog.show(
					activity,
					activity.getResources().getText(R.string.dialog_progress_wait_title),
					activity.getResources().getText(R.string.contacts_progess_message),
					true,
					false);
		}

		@Override
		protected List<ContactRow> doInBackground(Void... params) {
			ContentResolver cr = activity.getContentResolver();
			int size = activity.getResources().getDimensionPixelSize(R.dimen.muz_contact_pic_width);
			// Rows are keyed by contact id so the phone and email queries can join onto them.
			HashMap<Long, ContactRow> rows = new HashMap<Long, ContactRow>();

			Cursor c = cr.query(Contacts.CONTENT_URI, new String[] {Contacts._ID, Contacts.DISPLAY_NAME}, null, null, null);
			while (c.moveToNext()) {
				long id = c.getLong(0);
				// Each contact's photo is decoded at list size, and its stored tone is looked up,
				// here in the background.
				rows.put(id, new ContactRow(id, c.getString(1), MyUtils.decodeStream(cr, id, size), contactDAO.getTone(id)));
			}
			c.close();

			c = cr.query(Phone.CONTENT_URI, new String[] {Phone.CONTACT_ID, Phone.NUMBER}, null, null, null);
			while (c.moveToNext()) {
				ContactRow row = rows.get(c.getLong(0));
				// Only the first number met per contact is kept; numbers whose ids the first query
				// did not return are ignored.
				if (row != null && !row.hasPhone()) row.setPhone(c.getString(1));
			}
			c.close();

			c = cr.query(Email.CONTENT_URI, new String[] {Email.CONTACT_ID, Email.ADDRESS}, null, null, null);
			while (c.moveToNext()) {
				ContactRow row = rows.get(c.getLong(0));
				// The same rule as for phones: the first address per contact wins.
				if (row != null && !row.hasEmail()) row.setEmail(c.getString(1));
			}
			c.close();

			List<ContactRow> list = new ArrayList<ContactRow>(rows.values());
			// Sorted by ContactRow's own ordering, since the HashMap gives no stable order.
			Collections.sort(list);
			return list;
		}

		@Override
		protected void onPostExecute(List<ContactRow> result) {
			// Runs on the main thread, so the list and the adapter change only there.
			contacts = result;
			// The no-items text is set only now, so it appears only once loading has found no
			// contacts.
			emptyView.setText(R.string.contacts_no_items);
			filter("");
			progress.dismiss();
		}
	}
}
