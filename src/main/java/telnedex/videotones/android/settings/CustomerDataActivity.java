/*
 * Collects the user's profile: name, phone, email, age, favourite artist and location. onCreate
 * fills the fields from saved preferences, then overrides them with the device line number and its
 * matching contact, while location listeners keep a location string current. Saving validates
 * every field, stores the data through ConfigParams, then posts it from a background thread. The
 * result goes to hRefresh on the UI thread, which records whether the profile was sent and closes
 * the screen. Back is ignored, so the screen closes only after a save that passes validation.
 */
package telnedex.videotones.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Util;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.utils.MyUtils;

public class CustomerDataActivity extends Activity {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ERROR            = 765;
	private static final int DIALOG_TERM_COND        = 775;

    private ConfigParams config;
    private EditText name;
    private EditText lastName;
    private EditText phone;
    private EditText email;
    private EditText age;
    private EditText artist;
    private CheckBox terms;
    /**
     * Holds "[lat,lng]"; it starts from the saved value, or "[]" when none is saved, and is
     * overwritten by each new fix.
     */
    private String location;
    private Button save;
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Back is deliberately ignored, so the only exit is the finish() in hRefresh after a validated
     * save.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setContentView(R.layout.muz_customer_data);

              locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

              // Define a listener that responds to location updates
              locationListener = new LocationListener() {
                  // Builds the bracketed pair, e.g. latitude 40.4 and longitude -3.7 give
                  // "[40.4,-3.7]".
                  public void onLocationChanged(Location location) {
                      // Called when a new location is found.
                      CustomerDataActivity.this.location = "["+location.getLatitude()+","+location.getLongitude()+"]";
                  }

                  public void onStatusChanged(String provider, int status, Bundle extras) {}
                  public void onProviderEnabled(String provider) {}
                  public void onProviderDisabled(String provider) {}
              };

              // Register the listener with the Location Manager to receive location updates
              locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
              // Both network and GPS fixes are requested with zero minimum time and distance, so
              // whichever reports last wins; onDestroy removes the listener.
              locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
              this.overridePendingTransition(R.anim.anim_zoom_enter, R.anim.anim_zoom_exit);

         this.config = ConfigParams.getInstance(this.getApplicationContext());

        save = (Button)findViewById(R.id.cust_save_button);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        phone = (EditText)findViewById(R.id.cust_mobile_num);
        phone.setText(ConfigParams.configPreferences.getString("customer-phone", ""));

        // The stored full name is split at its first space, e.g. "Ana Maria Lopez" gives first
        // name "Ana" and last name "Maria Lopez"; a name with no space fills only the first field.
        String savedName = ConfigParams.configPreferences.getString("customer-name", "").trim();
        name = (EditText)findViewById(R.id.cust_profile_name);
        lastName = (EditText)findViewById(R.id.cust_profile_lastname);
        if (savedName.length() > 0) {
            int p = savedName.indexOf(" ");
            if (p != -1) {
                name.setText(savedName.substring(0, p));
                lastName.setText(savedName.substring(p + 1));
            } else {
                name.setText(savedName);
            }
        }

        email = (EditText)findViewById(R.id.cust_profile_email);
        email.setText(ConfigParams.configPreferences.getString("customer-email", ""));

        age = (EditText)findViewById(R.id.cust_age);
        age.setText(ConfigParams.configPreferences.getString("customer-age", ""));

        artist = (EditText)findViewById(R.id.cust_artist);
        artist.setText(ConfigParams.configPreferences.getString("customer-artist", ""));

        terms = (CheckBox)findViewById(R.id.cust_terms);

        // Read after the listeners are registered; it stays the stored value until a fix arrives.
        location = ConfigParams.configPreferences.getString("customer-location", "[]");
        
        TextView read = (TextView)findViewById(R.id.cust_terms_read);
        read.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_TERM_COND);
            }
        });

        Button minus = (Button) findViewById(R.id.cust_minus);
        minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empty or non-numeric text counts as 0, so minus does nothing and plus gives "1";
                // both buttons keep the age within 0..99, the range validate accepts.
                int a = 0;
                try {
                    a = Integer.parseInt(age.getText().toString());
                } catch(NumberFormatException e) {
                }
                if (a > 0)
                age.setText(""+(a-1));
            }
        });

        Button plus = (Button) findViewById(R.id.cust_plus);
        plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int a = 0;
                try {
                    a = Integer.parseInt(age.getText().toString());
                } catch(NumberFormatException e) {
                }
                if (a < 99)
                    age.setText(""+(a+1));
            }
        });

        // When the device reports its line number, it replaces the saved phone and is used to look
        // up the matching contact.
        TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String number = tel.getLine1Number();
        String contactName = "";
        String contactEmail = null;
        if (number != null && number.trim().length() > 0) {
            phone.setText(number);
            Uri searchUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(number));
            Cursor c = null;
            try {
                c = getContentResolver().query(searchUri, new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            } catch(Exception ex) {
            }
            if (c != null) {
                long contactId;
                // Runs at most once because of the break, so only the first matching contact and
                // its first email row are read.
                while (c.moveToFirst()) {
                    contactId = c.getLong(0);
                    contactName = c.getString(1);
                    Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA }, 
                                        ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = "+contactId, null, null);
                    if (emails.moveToFirst()) {
                        contactEmail = emails.getString(1);
                    }
                    emails.close();
                    break;
                }
                c.close();
            }
        }
        // A name found in contacts overrides the saved one and is split at the first space in the
        // same way.
        if (contactName != null && contactName.length() > 0) {
            int p = contactName.indexOf(" ");
            if (p != -1) {
                name.setText(contactName.substring(0, p));
                lastName.setText(contactName.substring(p + 1));
            } else {
                name.setText(contactName);
            }
        }
        if (contactEmail != null && contactEmail.length() > 0) {
            email.setText(contactEmail);
        }
    }

    /**
     * Checks fields in order and returns false at the first failure; an unparsable age stays -1
     * and fails the 0..99 range test, and the terms box must be ticked last.
     */
    private boolean validate() {
        boolean r = true;
        r = name.getText() != null && name.getText().toString().trim().length() != 0;
        if (!r) return r;
        r = lastName.getText() != null && lastName.getText().toString().trim().length() != 0;
        if (!r) return r;
        r = phone.getText() != null && MyUtils.validatePhoneNumber(phone.getText().toString().trim());
        if (!r) return r;
        r = email.getText() != null && MyUtils.validateEmail(email.getText().toString().trim());
        if (!r) return r;
        r = artist.getText() != null && artist.getText().toString().trim().length() != 0;
        if (!r) return r;
        int a = -1;
        try {
            a = Integer.parseInt(age.getText().toString());
        } catch(NumberFormatException e) {
        }
        r = a >= 0 && a <= 99;
        if (!r) return r;
        return terms.isChecked();
    }
    
    @Override
    protected void onDestroy() {
        try {
            locationManager.removeUpdates(locationListener);
        } catch(Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog ad = null;
        switch (id) {

            case DIALOG_ERROR:
                ad = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_error_title)
                    .setIcon(R.drawable.icon_alert_dialog)
                    .setMessage(R.string.cust_error_message)
                    .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
                break;
            case DIALOG_TERM_COND:
                ad = new AlertDialog.Builder(this)
                    .setTitle(R.string.muz_term_title)
                    .setMessage(R.string.muz_about_string)
                    .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
                break;
        }
        return ad;
    }

    private void save() {
        if (!validate()) {
            showDialog(DIALOG_ERROR);
        } else {
            // First and last names are rejoined with one space, which is the split that onCreate
            // reverses on the next visit.
            String name = this.name.getText().toString().trim()+" "+lastName.getText().toString().trim();
            String phone = this.phone.getText().toString().trim();
            String email = this.email.getText().toString().trim();
            String age = this.age.getText().toString();
            String artist = this.artist.getText().toString().trim();
            final Bundle pars = new Bundle();
            pars.putString("name", name);
            pars.putString("phone", phone);
            pars.putString("email", email);
            pars.putString("age", age);
            pars.putString("favorite", artist);
            pars.putString("location", location != null ? location : "[]");
            
            // Stored locally before the network attempt, so the entered data is kept even when
            // sending fails.
            config.saveCustomerData(phone, name, email, age, artist, location);
            final ProgressDialog progressDialog = ProgressDialog.show(CustomerDataActivity.this, getResources().getText(R.string.cust_acknowledgment_title), getResources().getText(R.string.cust_acknowledgment), true);
            // The POST runs off the UI thread; success requires a non-empty response that starts
            // with "1", and any exception leaves sent false.
            new Thread(new Runnable() {
                public void run() {
                    boolean sent = false;
                    try {
                        String res = Util.openUrl("http://203.0.113.10/~app/demographics.php", "POST", pars);
                        if (res != null && res.length() > 0 && res.startsWith("1")) {
                            sent = true;
                        } else {
                            sent = false;
                        }
                    } catch(Exception e) {
                    }
                    progressDialog.dismiss();
                    // Passes the result to the UI thread as message 1 for sent or 0 for not sent.
                    hRefresh.sendEmptyMessage(sent ? 1 : 0);
                }
            }).start();
        }
    }

    /**
     * Created during field initialization on the activity's thread, so handleMessage runs there;
     * both outcomes record the sent state and finish the activity, and only success shows a toast.
     */
    Handler hRefresh = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    config.setProfileSended(true);
                    Toast.makeText(CustomerDataActivity.this, R.string.cust_profile_sent, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case 0:
                    config.setProfileSended(false);
                    finish();
                    break;
            }
        }
    };
}
