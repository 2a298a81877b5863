/*
 * Stores contact tones in a private preferences file and joins them with contact data read through
 * the content resolver. getTone reads the stored text back through ContactRow.parse.
 * loadContactByPhone resolves a phone number to a ContactRow with photo and tone, and hasVideoTone
 * builds on it.
 */
package telnedex.videotones.android.views.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import telnedex.videotones.android.R;
import telnedex.videotones.android.exception.VideoTonezException;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.utils.MyUtils;

/**
 * Each contact's tone choice, stored as ContactRow.toString() keyed by the contact id.
 */
public class ContactDAO{
	
	private static ContactDAO instance;
	private SharedPreferences contactPreferences;
	private ContentResolver contentResolver;
	private int photoSize;
	
	private ContactDAO(Context context){
		contactPreferences = context.getSharedPreferences("ContactDAO", Context.MODE_PRIVATE);
		contentResolver = context.getContentResolver();
		photoSize = context.getResources().getDimensionPixelSize(R.dimen.muz_incoming_contact_pic_width);
	}
	
	public static ContactDAO getInstance(Context context) {
		// Later calls return the first instance and ignore their context.
		if (instance != null) return instance; 
		instance = new ContactDAO(context);
		return instance;
	}
	
	/**
	 * Returns null when the contact has no stored tone.
	 */
	public Tone getTone(Long contactId){
		Tone t = null;
		String key = String.valueOf(contactId);
		if(contactPreferences.contains(key)){
			try {
				// The whole row is parsed and only its tone kept; text that fails to parse gives
				// null, the same as no entry.
				t = ContactRow.parse(contactPreferences.getString(key, null)).getTone();
			} catch (VideoTonezException e) {}
		}
		return t;
	}
	
	/**
	 * A null tone (the default) drops the stored entry.
	 */
	public void save(ContactRow row){
		if(row.getTone() == null)
			remove(row.getContactId());
		else
			contactPreferences.edit().putString(String.valueOf(row.getContactId()), row.toString()).commit();
	}
	
	public void remove(Long contactId){
		contactPreferences.edit().remove(String.valueOf(contactId)).commit();
	}
	
	/**
	 * Returns null for a number that belongs to no contact.
	 */
	public ContactRow loadContactByPhone(String number){
		ContactRow row = null;
		// PhoneLookup's filter URI matches the encoded number against stored numbers; when several
		// contacts match, only the first row is used.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = contentResolver.query(uri, new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
		if(c != null){
			if(c.moveToFirst()){
				long id = c.getLong(0);
				// The photo is decoded at the incoming-contact size, not the list size
				// ContactsView uses.
				row = new ContactRow(id, c.getString(1), MyUtils.decodeStream(contentResolver, id, photoSize), getTone(id));
			}
			c.close();
		}
		return row;
	}
	
	/**
	 * The contact's stored tone (NO_TONE included), or null for no tone or no contact.
	 */
	public Tone hasVideoTone(String number){
		ContactRow row = loadContactByPhone(number);
		return row == null ? null : row.getTone();
	}
}
