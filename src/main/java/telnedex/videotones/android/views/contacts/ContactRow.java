/*
 * Holds one contact's list entry: id, name, photo, assigned tone, phone and email, plus flags for
 * visibility and for sending by SMS or email. Rows sort by name ignoring case, and toString writes
 * id, name and tone in the three-field order that parse reads back.
 */
package telnedex.videotones.android.views.contacts;

import android.graphics.Bitmap;

import telnedex.videotones.android.exception.VideoTonezException;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.utils.StringTokenizer;

public class ContactRow implements Comparable<ContactRow>
{
	private CharSequence	name;
	private Long			contactId;
	private Bitmap			photo;
	private Tone			tone;
	private String			email;
	private String			phone;
	private boolean			visible	= true;
	/**
	 * Both send flags start true; the adapter shows each checkbox only when the matching phone or
	 * email is set.
	 */
	private boolean			sendSMS	= true;
	private boolean			sendEmail	= true;
	
	public ContactRow()
	{
	
	}
	
	public ContactRow(Long contactId, CharSequence name, Bitmap photo)
	{
		super();
		this.contactId = contactId;
		this.name = name;
		this.photo = photo;
		// A null tone is what the adapter shows as "Default".
		tone = null;
	}
	
	public ContactRow(Long contactId, CharSequence name, Bitmap photo, Tone tone)
	{
		super();
		this.contactId = contactId;
		this.name = name;
		this.photo = photo;
		this.tone = tone;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public boolean isVisible()
	{
		return visible;
	}
	
	public Bitmap getPhoto()
	{
		return photo;
	}
	
	public CharSequence getName()
	{
		return name;
	}
	
	public Long getContactId()
	{
		return contactId;
	}
	
	public void setPhoto(Bitmap photo)
	{
		this.photo = photo;
	}
	
	public void setName(CharSequence name)
	{
		this.name = name;
	}
	
	public void setContactId(Long contactId)
	{
		this.contactId = contactId;
	}
	
	public Tone getTone()
	{
		return tone;
	}
	
	public void setTone(Tone tone)
	{
		this.tone = tone;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public void setPhone(String phone)
	{
		this.phone = phone;
	}
	
	/**
	 * Only null is tested, so an empty string still counts as a phone or email.
	 */
	public boolean hasPhoneOrEmail()
	{
		return phone != null || email != null;
	}
	
	public boolean hasPhone()
	{
		return phone != null;
	}
	
	public boolean hasEmail()
	{
		return email != null;
	}
	
	public void setSendEmail(boolean sendEmail)
	{
		this.sendEmail = sendEmail;
	}
	
	public void setSendSMS(boolean sendSMS)
	{
		this.sendSMS = sendSMS;
	}
	
	public boolean isSendEmail()
	{
		return sendEmail;
	}
	
	public boolean isSendSMS()
	{
		return sendSMS;
	}
	
	/**
	 * Case-insensitive name order, e.g. "alice" before "Bob"; a null name on either side throws
	 * inside the try and yields 0, so that row ties with every other.
	 */
	@Override
	public int compareTo(ContactRow another)
	{
		int i = 0;
		try
		{
			i = name.toString().compareToIgnoreCase(another.getName().toString());
			
		}
		catch (Exception e)
		{
		}
		return i;
	}
	
	@Override
	public String toString()
	{
		return contactId + "|_|" + name + "|_|" + tone;
	}
	
	/**
	 * The input must yield exactly three tokens: a numeric id, the name and the tone text. A bad
	 * id is rethrown as VideoTonezException; anything Tone.parse throws is not caught here.
	 */
	public static ContactRow parse(String cont) throws VideoTonezException
	{
		ContactRow r = new ContactRow();
		StringTokenizer tk = new StringTokenizer(cont, "|_|");
		if (tk.countTokens() != 3)
			throw new VideoTonezException("Invalid Contact Input String.");
		try
		{
			r.setContactId(Long.parseLong(tk.nextToken()));
			r.setName(tk.nextToken());
			String vt = tk.nextToken();
			// String concatenation writes a null tone as the text "null", which maps back to null
			// here, as does an empty field.
			r.setTone(vt.length() == 0 || vt.equals("null") ? null : Tone.parse(vt));
			return r;
		}
		catch (NumberFormatException e)
		{
			throw new VideoTonezException("Invalid Input String.");
		}
	}
}
