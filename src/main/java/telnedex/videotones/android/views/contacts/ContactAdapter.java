/*
 * Binds ContactRow items to row views: name, the contact's photo or ConfigParams.contactPhoto, the
 * tone name, and SMS and email checkboxes that write back into the row's send flags. While
 * binding, a tone whose video file no longer exists is removed from ToneDAO and cleared on the
 * row, so getView can change stored data. The forRecommend flag is read only when a row is bound,
 * so rows already on screen keep their old panes until they are bound again.
 */
package telnedex.videotones.android.views.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.ToneDAO;

/**
 * List adapter for contact rows. forRecommend switches each row between the tone pane and the
 * recommend pane, so exactly one of them shows.
 */
public class ContactAdapter extends ArrayAdapter<ContactRow>
{
	/**
	 * Obtained once in the constructor and used only to remove tones whose video file has
	 * disappeared.
	 */
	private ToneDAO	toneDAO;
	private boolean	forRecommend	= false;
	
	public ContactAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		toneDAO = ToneDAO.getInstance(context);
	}
	
	public void setForRecommend(boolean forRecommend)
	{
		this.forRecommend = forRecommend;
	}
	
	public boolean isForRecommend()
	{
		return forRecommend;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A recycled convertView still holds the previous row's text, checks and visibility, so
		// every widget below is set again on each bind.
		View v = convertView;
		if (v == null)
		{
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.muz_contact_row_view, null);
		}
		try
		{
			final ContactRow	cont	= getItem(position);
			TextView			nameView = (TextView) v.findViewById(R.id.contactName);
			if (nameView != null) 
				nameView.setText(cont.getName());
			ImageView badge = (ImageView) v.findViewById(R.id.badge);
			if (badge != null)
			{
				badge.setImageBitmap(cont.getPhoto() != null ? cont.getPhoto() : ConfigParams.contactPhoto);
			}
			TextView contactVideoTone = (TextView) v.findViewById(R.id.contactVideoTone);
			if (contactVideoTone != null)
			{
				// Three cases: no tone shows "Default", a NO_TONE tone shows its name without any
				// file check, and any other tone needs its video file to exist.
				if (cont.getTone() == null)
					contactVideoTone.setText("Default");
				else if (cont.getTone().getType() == Tone.ToneType.NO_TONE)
					contactVideoTone.setText(cont.getTone().getFormatName());
				else
				{
					Tone t = cont.getTone();
					File f = new File(t.getVideoPath());
					if (f.exists())
					{
						contactVideoTone.setText(t.getFormatName());
					}
					else
					{
						// The tone's video file is gone: drop the tone and fall back to default
						toneDAO.remove(t.getFormatName());
						cont.setTone(null);
						contactVideoTone.setText("Default");
					}
				}	
			}
			LinearLayout tone_pane = (LinearLayout) v.findViewById(R.id.tone_pane);
			// The recommend pane below uses the opposite condition on the same flag, so exactly
			// one of the two panes is visible.
			tone_pane.setVisibility(!forRecommend ? View.VISIBLE : View.GONE);
			CheckBox sms = (CheckBox) v.findViewById(R.id.contact_sms);
			if (sms != null)
			{
				// The listener is replaced before setChecked, so on a recycled view the change
				// fired by setChecked reaches this row's ContactRow rather than the one shown
				// before; with no phone it can write false into sendSMS.
				sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						cont.setSendSMS(isChecked);
					}
				});
				// Checked only when a phone exists and the flag is on; with no phone the box is
				// also hidden.
				sms.setChecked(cont.hasPhone() && cont.isSendSMS());
				sms.setVisibility(cont.hasPhone() ? View.VISIBLE : View.GONE);
			}
			CheckBox email = (CheckBox) v.findViewById(R.id.contact_email);
			if (email != null)
			{
				email.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						cont.setSendEmail(isChecked);
					}
				});
				email.setChecked(cont.hasEmail() && cont.isSendEmail());
				email.setVisibility(cont.hasEmail() ? View.VISIBLE : View.GONE);
			}
			LinearLayout recomment_pane = (LinearLayout) v.findViewById(R.id.recomment_pane);
			recomment_pane.setVisibility(forRecommend ? View.VISIBLE : View.GONE);
		}
		catch (Exception e)
		{}
		// An exception anywhere in binding is caught, and the view is returned filled only up to
		// that point.
		return v;
	}
	
}
