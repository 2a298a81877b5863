/*
 * Runs the app's main screen, which has a RelativeLayout panel and three button groups (home,
 * video, more). The panel's top child is one of several content views: home, social, contacts,
 * video search or web page. Most button handlers either swap that panel view through putPanelView
 * or open managed dialogs built in onCreateDialog. Those dialogs read and write the shared
 * ConfigParams, the ToneDAO and the cached ToneUtils and MediaUtils lists. Tone trimming continues
 * in EditToneActivity, whose chosen offsets come back through onActivityResult keyed by
 * EDIT_DEFAULT_TONE or EDIT_MAKE_TONE. A BannerDownloadTask started at the end of onCreate fetches
 * a banner in the background and shows it in banner_img when it finishes.
 */
package telnedex.videotones.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.greystripe.android.sdk.GSSDK;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.Tone.ToneStatus;
import telnedex.videotones.android.tone.Tone.ToneType;
import telnedex.videotones.android.tone.ToneDAO;
import telnedex.videotones.android.utils.MediaUtils;
import telnedex.videotones.android.utils.MediaUtils.Video;
import telnedex.videotones.android.utils.MyUtils;
import telnedex.videotones.android.utils.ToneUtils;
import telnedex.videotones.android.views.ContactsView;
import telnedex.videotones.android.views.HomeView;
import telnedex.videotones.android.views.SocialView;
import telnedex.videotones.android.views.VideoSearchView;
import telnedex.videotones.android.views.WebPageViewer;
import telnedex.videotones.android.views.contacts.ContactDAO;
import telnedex.videotones.android.views.social.FacebookCredentialsTask;
import telnedex.videotones.android.views.social.FacebookPostTask;
import telnedex.videotones.android.views.social.TwitterCredentialsTask;
import telnedex.videotones.android.views.social.TwitterPostTask;

public class HomeActivity extends Activity {
    private static final String TAG = null;
   
    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog. Because
     * videoSearchView and socialView are asked first there, an id they also answer would never
     * reach the switch below. The EDIT_ values are request codes for EditToneActivity, not dialog
     * ids.
     */
    private static final int DIALOG_SHUFFLE = 303;
    private static final int DIALOG_VIDEO_SEARCH = 272;
    private static final int DIALOG_VIDEO_REMOVE = 282;
    private static final int DIALOG_DELAY = 292;
    public static final int DIALOG_MORE_SETTINGS = 333;
    public static final int DIALOG_VOL_SETTINGS = 363;
    private static final int DIALOG_DISPLAY = 373;
    private static final int DIALOG_DEFAULT_SETTINGS = 383;
    private static final int DIALOG_DEFAULT_TONE = 212;
    private static final int DIALOG_ABOUT_HOME = 222;
    private static final int DIALOG_HELP_VIDEOS = 232;
    private static final int DIALOG_MAKE_TONE = 242;
    private static final int DIALOG_MAKE_TONE_PICK_VIDEO = 252;
    private static final int DIALOG_MAKE_TONE_PICK_SOUND = 262;
    public static final int EDIT_CONTACT_TONE = 111;
    public static final int EDIT_DEFAULT_TONE = 121;
    public static final int DIALOG_NO_SELECTION = 353;
    public static final int EDIT_MAKE_TONE = 131;
    
    private GSSDK sdk;
    
    private ConfigParams config;
    private ToneDAO toneDAO;
    
    private WebPageViewer pageViewerView;
    private TextView emptyView;
    private HomeView homeView;
    private ContactsView contactsView;
    private SocialView socialView;
    private VideoSearchView videoSearchView;

    public static int[] recommendsCount;

    private RelativeLayout panel;
    private Button button_home;
    private CheckBox home_enable;
    private Button home_social;
    private Button home_contacts;
    private Button home_videos;
    private Button home_more;
    private Button video_default;
    private CheckBox video_shuffle;
    private Button video_make;
    private Button video_download;
    private Button more_settings;
    private Button more_help;
    private Button more_about;
    private Button more_del_video;
    
    /**
     * Tone highlighted in the default-tone dialog. It is reset to the current default whenever
     * that dialog is built and is read by its Play and OK buttons.
     */
    private Tone selected;
    /**
     * Tone being assembled by the make-tone dialogs. It is replaced by a fresh CUSTOM_TONE on each
     * Make click. The dialog handlers and onActivityResult read this field at click time, so they
     * always act on the newest tone.
     */
    private Tone makeTone = null; 
    /**
     * Labels in the make-tone form showing the chosen video and sound paths. They are assigned
     * when that dialog is built and cleared by hand on OK, Cancel and back, because the same
     * dialog instance is shown again.
     */
    private TextView makeToneVideoTextView; 
    private TextView makeToneSoundTextView;
    /**
     * Row chosen in the video and sound pick lists, -1 meaning nothing chosen. Each is reset when
     * its list dialog is built and updated on every tap.
     */
    private int videoSelectedPosition;
    private int soundSelectedPosition;
    
    private InputMethodManager inputMethodManager;
    private Vibrator vibrator;

    private ImageView banner_img;
    private Banner banner;
    private BannerDownloadTask bannerTask;
    
    private LinearLayout mmadContainer;
    
    /**
     * Reloads the cached tone and sound lists from the content resolver. When no tone is marked
     * for shuffle, it turns shuffle off in both config and the checkbox, so video_shuffle must
     * already be assigned when this runs.
     */
    Runnable updatePhoneVideosAndSounds = new Runnable() {
        public void run() {
            ToneUtils.updateToneList(toneDAO, getContentResolver());
            if (ToneUtils.countShuffle() == 0) {
	    	config.setShuffle(false);
	    	video_shuffle.setChecked(false);
            }
            MediaUtils.updateSoundList(getContentResolver());
        }
    };
    
    /**
     * Set true when the remote banner could not be used and the stored sponsor banner is tried
     * instead; every new BannerDownloadTask resets it to false.
     */
    private boolean nobanner = false;
    
    /**
     * Button groups. The lower-cased constant name is the field-name prefix that showViewButtons
     * matches.
     */
    enum Views {HOME,VIDEO,MORE}
    
    /**
     * Shows or hides one button group. Showing a group also hides the home button while the HOME
     * group itself is up, and initialises the GSSDK, displaying its full-screen ad only when one
     * is already ready.
     */
    private void showViewButtons(Views v, boolean b) {
        
        // buttons of a view are the fields whose names start with the view's name
        for (Field f: this.getClass().getDeclaredFields()) {
            // The prefix also matches homeView, videoSearchView and videoSelectedPosition; their
            // cast to Button throws and the empty catch skips them. The CheckBox fields pass
            // because CheckBox is a Button subclass, and home_more belongs to the HOME group by
            // its name.
            if (f.getName().startsWith(v.name().toLowerCase()))
                try {
                    ((Button) f.get(this)).setVisibility(b ? Button.VISIBLE : Button.GONE);
                }  catch (Exception e) {}
        }
        
        if (b) {
            button_home.setVisibility(v == Views.HOME ? Button.GONE : Button.VISIBLE);
            sdk = GSSDK.initialize(getApplicationContext(), "YOUR_GREYSTRIPE_APP_ID");
            if(sdk.isAdReady()){
            	sdk.displayAd(this);
                Log.v(TAG, "*****SUCCESSFULLY retrieved FULLSCREEN ad");
            }else{
                Log.v(TAG, "*****FAILED to display FULLSCREEN ad");
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Back first returns to the home view from any other panel view, and only leaves the activity
     * when home is already on top.
     */
    @Override public void onBackPressed() {
    	
        if(getPanelView() != homeView) {
           putPanelView(homeView);
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Swaps the panel content only when view is not already on top, so repeated taps neither
     * rebuild the panel nor restart animations. The home view's visible flag is still updated on
     * every call.
     */
    private void putPanelView(View view) {
        if(getPanelView() != view )
        {
	    panel.removeAllViews();
	    panel.addView(view);

            // The social view is re-resumed with no intent and animated in each time it is brought
            // onto the panel.
            if(view == socialView && socialView != null)
            {
                socialView.doResumeAction(null);
                if (socialView.anim != null) socialView.startAnimation(socialView.anim);
            }
        }
	if(view == homeView && homeView != null ) {
        	homeView.setVisible(true);
        }
        else {
        	 homeView.setVisible(false);
        }        
    }
    
    /**
     * Order matters here. The DAOs and config are fetched before checkFirstLaunch and before any
     * listener reads them, and panel must be looked up before the first putPanelView.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, which would otherwise find
        // nothing.
        setContentView(R.layout.muz_home);
    
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        overridePendingTransition(R.anim.anim_zoom_enter, R.anim.anim_zoom_exit);
        
        ContactDAO.getInstance(getApplicationContext());
        toneDAO = ToneDAO.getInstance(getApplicationContext());
        config  = ConfigParams.getInstance(getApplicationContext());
        
        // Runs after config is loaded, since it reads the first-launch and profile-sent flags.
        checkFirstLaunch();
        
        
        panel = (RelativeLayout)findViewById(R.id.muz_preview_panel);
        
        // The home view is created once and kept for the activity's lifetime; onResume, onPause
        // and onDestroy forward to it.
        homeView = new HomeView(this);
        putPanelView(homeView);
        
        button_home = (Button) findViewById(R.id.muz_home);
        // Returns to the home view and shows only the HOME group, and showing that group hides
        // this button again.
        button_home.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                vibrator.vibrate(25);
                putPanelView(homeView);
                showViewButtons(Views.VIDEO, false);
                showViewButtons(Views.MORE, false);
                showViewButtons(Views.HOME, true);
            }
        });
        
        // Enable Videotones 
        home_enable = (CheckBox) findViewById(R.id.muz_home_enable);
        // The saved state is applied before the listener is attached, so setting the initial value
        // neither saves nor shows a toast.
        home_enable.setChecked(config.isEnable());
        home_enable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vibrator.vibrate(25);
                config.setEnable(isChecked);
                Toast.makeText(HomeActivity.this, R.string.muz_power_alert, Toast.LENGTH_SHORT).show();
            }
        });
        
        // Built once and reused, so its state survives moving between panel views.
        socialView = new SocialView(this);
        home_social = (Button) findViewById(R.id.muz_home_social);
        home_social.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                vibrator.vibrate(25);
                putPanelView(socialView);
            }
        });
        
        // Edit Contact Tones
        home_contacts = (Button) findViewById(R.id.muz_home_contacts);
        home_contacts.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                vibrator.vibrate(25);
                // Builds or re-adds the contacts view when it is not on top. If it already is on
                // top, an empty filter string is applied to it instead.
                if(contactsView == null || getPanelView() != contactsView)
                {
                    showContacts();    
                } else contactsView.filter("");
                Toast.makeText(HomeActivity.this, R.string.muz_contacts_alert, Toast.LENGTH_SHORT).show();
            }
        });
        
        // Videos Options List
        home_videos = (Button) findViewById(R.id.muz_home_videos);
        home_videos.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                vibrator.vibrate(25);
                // Keeps the home view in the panel and switches the visible button group to VIDEO.
                putPanelView(homeView);
                showViewButtons(Views.MORE, false);
                showViewButtons(Views.HOME, false);
                showViewButtons(Views.VIDEO, true);
            }
        });

        // More Options
        home_more = (Button) findViewById(R.id.muz_video_more);
        home_more.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                vibrator.vibrate(25);
                putPanelView(homeView);
                showViewButtons(Views.HOME, false);
                showViewButtons(Views.VIDEO, false);
                showViewButtons(Views.MORE, true);
            }
        });

        // Default Videotone
        video_default = (Button) findViewById(R.id.muz_video_default);
        // Loads the tone list on demand when the cache is empty. The dialog is removed before
        // showing so it is rebuilt from the current list and default.
        video_default.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
		vibrator.vibrate(25);
		if (ToneUtils.getTonesCount() == 0) ToneUtils.updateToneList(toneDAO, getContentResolver());
		if (ToneUtils.getTonesCount() == 0) {
		    Toast.makeText(HomeActivity.this, R.string.muz_no_tones, Toast.LENGTH_SHORT).show();
		} else {
                    removeDialog(DIALOG_DEFAULT_TONE);
		    showDialog(DIALOG_DEFAULT_TONE);
		    Toast.makeText(HomeActivity.this, R.string.muz_incoming_alert, Toast.LENGTH_LONG).show();
		}
            }
        });

        //Shuffle Videotone
        video_shuffle = (CheckBox) findViewById(R.id.muz_video_shuffle);
	// As with home_enable, the saved state is applied before the listener exists.
	video_shuffle.setChecked(config.isShuffle());
        video_shuffle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
		vibrator.vibrate(25);
                // Checking the box while no tone is marked for shuffle opens the shuffle picker
                // instead of saving. Config changes only when that dialog's OK finds at least one
                // shuffled tone; otherwise the box is unchecked again.
                if (isChecked) {
                    if (ToneUtils.countShuffle() > 0) {
			config.setShuffle(isChecked);
			Toast.makeText(HomeActivity.this, R.string.muz_shuffle_alert, Toast.LENGTH_SHORT).show();
                    } else {
		        removeDialog(DIALOG_SHUFFLE);
		        showDialog(DIALOG_SHUFFLE);
                    }
                } else {
		    config.setShuffle(isChecked);
		    Toast.makeText(HomeActivity.this, R.string.muz_shuffle_alert, Toast.LENGTH_SHORT).show();
                }
            }
    	});
        // A long press always opens the picker, rebuilt so it shows the current shuffle flags.
        video_shuffle.setOnLongClickListener(new OnLongClickListener (){
			public boolean onLongClick(View v) {
				removeDialog(DIALOG_SHUFFLE);
				showDialog(DIALOG_SHUFFLE);
				return true;
			}
        	
        });
        
        // run() executes the refresh synchronously on this thread, so the lists and the shuffle
        // checkbox are settled before the remaining buttons are wired. It relies on video_shuffle
        // being assigned above.
        new Thread(updatePhoneVideosAndSounds).run();

        // Make Videotone
        video_make = (Button) findViewById(R.id.muz_video_make);
        // Needs at least one video and one sound, loading each list on demand; when either list
        // stays empty, only a toast is shown.
        video_make.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
		vibrator.vibrate(25);    
		if (MediaUtils.getVideosCount() == 0) MediaUtils.updateVideoList(getContentResolver());
		if (MediaUtils.getSoundsCount() == 0) MediaUtils.updateSoundList(getContentResolver());
		if (MediaUtils.getVideosCount() == 0 || MediaUtils.getSoundsCount() == 0) {
		    Toast.makeText(HomeActivity.this, R.string.muz_no_videos_and_sounds, Toast.LENGTH_LONG).show();
		} else {
		    // A fresh custom tone is created per click. DIALOG_MAKE_TONE is not removed first, so
		    // the same dialog is reused and reaches this new tone through the field.
		    makeTone = new Tone(Tone.ToneType.CUSTOM_TONE);
		    showDialog(DIALOG_MAKE_TONE);
		}
            }
        });

        // Created once, so search results and running downloads persist while other views are on
        // the panel.
        videoSearchView = new VideoSearchView(this);
        // Download Videotone
        video_download = (Button) findViewById(R.id.muz_home_download);
        // Puts the results view on the panel behind the query dialog, so results appear there
        // after the search.
        video_download.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
		vibrator.vibrate(25);
                putPanelView(videoSearchView);
	        showDialog(DIALOG_VIDEO_SEARCH);
            }
        });

        // Options
        more_settings = (Button) findViewById(R.id.muz_more_settings);
        more_settings.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
		vibrator.vibrate(25);
                showDialog(DIALOG_MORE_SETTINGS);
            }
        });

        // Help
        more_help = (Button) findViewById(R.id.muz_more_help);
        more_help.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
		vibrator.vibrate(25);
                showDialog(DIALOG_HELP_VIDEOS);
            }
        });

        // About
        more_about = (Button) findViewById(R.id.muz_more_about);
        more_about.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
		vibrator.vibrate(25);
                showDialog(DIALOG_ABOUT_HOME);
            }
        });

        // Removing files needs the download folder, because the removal dialog builds its list
        // from that folder's path. That dialog is rebuilt each time to match the current tones.
        more_del_video = (Button) findViewById(R.id.muz_more_my_files);
        more_del_video.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
		vibrator.vibrate(25);
                if(ConfigParams.getDownloadFolder() != null)
                {
                    removeDialog(DIALOG_VIDEO_REMOVE);
                    showDialog(DIALOG_VIDEO_REMOVE);
                }
                else
                {
                    MyUtils.showAlert(HomeActivity.this,R.string.dialog_error_title, R.string.muz_v_del_error, R.string.dialog_close_button);
                }
            }
        });
        
        
        pageViewerView = new WebPageViewer(this);
        // Loading the URL in the same view and returning true keeps link navigation inside the
        // viewer rather than handing it to another app.
        pageViewerView.setWebViewClient(new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    		view.loadUrl(url);
				return true;
		}
	    });
        
        // Credential tasks run only for the networks enabled in config.
        if(config.isEnableTwitter()) new TwitterCredentialsTask(config).execute();
        if(config.isEnableFacebook()) new FacebookCredentialsTask(config).execute();
        
        banner_img = (ImageView) findViewById(R.id.muz_home_ad);
        mmadContainer = (LinearLayout) findViewById(R.id.mmadview);
        // The banner is fetched off the UI thread, and its result arrives in onPostExecute.
        bannerTask = new BannerDownloadTask();
        bannerTask.execute();
        
    }
 
    /**
     * Always builds a new ContactsView with its third argument true, together with a new loading
     * label, replacing any earlier one; showContacts then puts both on the panel.
     */
    public void sendRecommend() {
	    emptyView = new TextView(this);
	    emptyView.setText(R.string.contacts_loading);
	    RelativeLayout.LayoutParams p= new RelativeLayout.LayoutParams(
			    LayoutParams.WRAP_CONTENT, 
			    LayoutParams.WRAP_CONTENT);
	    p.addRule(RelativeLayout.CENTER_VERTICAL);
	    emptyView.setLayoutParams(p);
	    emptyView.setVisibility(View.GONE);
	    contactsView = new ContactsView(HomeActivity.this, emptyView, true);
	    showContacts();
    }
      
    /**
     * Opens url in the in-app web viewer and brings that viewer onto the panel.
     */
    public void loadURL(String url)	{
	vibrator.vibrate(25);
	pageViewerView.loadUrl(url);
	putPanelView(pageViewerView);
    }
    
    /**
     * Clears the panel unconditionally, then adds the loading label below the contacts view.
     * getPanelView returns the last child, so it reports the contacts view. Both views are created
     * on first use and reused afterwards.
     */
    public void showContacts() {
        panel.removeAllViews();
        if(homeView != null) { 
        	homeView.setVisible(false);
        } 
        if (contactsView == null) {
            emptyView = new TextView(HomeActivity.this);
            emptyView.setText(R.string.contacts_loading);
            RelativeLayout.LayoutParams p= new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, 
                            LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.CENTER_VERTICAL);
            emptyView.setLayoutParams(p);
            emptyView.setVisibility(View.GONE);
            contactsView = new ContactsView(HomeActivity.this, emptyView, false);
        }
        
        panel.addView(emptyView);
        panel.addView(contactsView);
        
        if (contactsView.anim != null) contactsView.startAnimation(contactsView.anim);
    }
    
    /**
     * On first launch the customer data screen is started with request code 123. Otherwise the
     * profile is sent, but only while the profile-sent flag is still false.
     */
    private void checkFirstLaunch() {
	if(config.isFirstLaunch()) {
	    startActivityForResult(new Intent(this, CustomerDataActivity.class), 123);
	} else if(!config.isProfileSended()) {
	    config.sendProfile();
	}
    }

    /**
     * Keeps the contacts view in step after tones are deleted; nothing happens when it was never
     * built.
     */
    public void removeTones(List<Tone> removed) {
	if (contactsView != null) contactsView.remove(removed);
    }
    
    @Override protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    }
    
    
    /**
     * The Activity calls this once per id and caches the result until removeDialog discards it,
     * which is why callers that need fresh data call removeDialog before showDialog. The video
     * search and social views get the first chance at every id. Null from all branches means the
     * id is unknown.
     */
    @Override protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = LayoutInflater.from(this);
        Dialog d;
        
        // Search videos
        if(videoSearchView != null)
        {
            d = videoSearchView.getDialog(id);
            if(d != null) return d;
        }
        
        if(socialView != null)
        {
            d = socialView.getDialog(id);
            if( d != null) return d;
        }
        
        switch (id) {
        case DIALOG_DEFAULT_TONE:
	    // Preselects the row equal to the saved default, or no row (-1) when there is no default
	    // or it is not in the list. selected starts as that tone, so OK without a tap keeps it.
	    final List<Tone> list = ToneUtils.getTones();
	    int selectedPosition = -1;
	    selected = null;
	    
	    String[] items = new String[list.size()];
	    for (int i = 0; i < items.length; i++) {
	        items[i] = list.get(i).getFormatName();
	        if (config.getDefaultVideoTone() != null && config.getDefaultVideoTone().equals(list.get(i))) {
	            selectedPosition = i;
	            selected = list.get(i); 
	        }
	    }
	    
	    return new AlertDialog.Builder(this)
	    .setIcon(R.drawable.icon_alert_dialog)
	    .setTitle(R.string.muz_settings_choose_default_tone_title)
	    .setSingleChoiceItems(items, selectedPosition, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int position) {
	            // Each tap only replaces the pending choice; nothing is saved until OK.
	            try {
	            selected = list.get(position);
	            } catch (Exception e) {}
	        }
	    })
	    .setNeutralButton(R.string.dialog_play_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
		    // Plays the highlighted tone without changing the default. An absent or INVALID choice
		    // does nothing.
		    if (selected != null && selected.getStatus() != ToneStatus.INVALID) {
			Intent playIntent = new Intent(HomeActivity.this, EditToneActivity.class);
			playIntent.putExtra("playVideo", true);
			playIntent.putExtra("title", selected.getFormatName());
			playIntent.putExtra("videoTone",selected.toString());
			startActivity(playIntent);
		    }
		}
	    })
	    .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    // Saves only a real change, so pressing OK on the current default does not rewrite it.
		    if (selected != null && !selected.equals(config.getDefaultVideoTone())) {
		        config.setDefaultVideoTone(selected);
		    }
		    if (config.getDefaultVideoTone() != null) {
			// An INVALID default is dropped and the tone list reloaded. The dialog is then rebuilt
			// and reopened so the user can pick again.
			if (config.getDefaultVideoTone().getStatus() == ToneStatus.INVALID) {
			    Toast.makeText(HomeActivity.this,"Default Tone is invalid.", Toast.LENGTH_LONG).show();
			    try {
			        Thread.sleep(2000);
			    } catch (InterruptedException e) {}
			    	config.removeDefaultVideoTone();
				ToneUtils.updateToneList(toneDAO, getContentResolver());
				removeDialog(DIALOG_DEFAULT_TONE);
				showDialog(DIALOG_DEFAULT_TONE);
			}  else {
			    // A valid default is announced on the enabled networks and then opened in
			    // EditToneActivity. editTime is true for every type except CUSTOM_TONE, and the
			    // trimmed offsets come back under EDIT_DEFAULT_TONE.
			    if(config.isEnableTwitter()) new TwitterPostTask(config).execute(getString(R.string.twitter_default_tone, config.getDefaultVideoTone().getFormatName()));
			    if(config.isEnableFacebook()) new FacebookPostTask(config).execute(getString(R.string.face_post_default_tone, config.getDefaultVideoTone().getFormatName()));
				    
	    		    Intent cropDefaultVT = new Intent(HomeActivity.this, EditToneActivity.class);
	    		    cropDefaultVT.putExtra("editTime", (config.getDefaultVideoTone().getType() != ToneType.CUSTOM_TONE));
	    		    cropDefaultVT.putExtra("title", "Default Videotone");
	    		    cropDefaultVT.putExtra("videoTone",config.getDefaultVideoTone().toString());
	    		    startActivityForResult(cropDefaultVT, EDIT_DEFAULT_TONE);
			}
		    }
		}
	    })
	    .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int whichButton) { }
	    }).create();
	   
        case DIALOG_ABOUT_HOME: 
            View aboutHomeView = factory.inflate(R.layout.muz_about_dialog, null);
            return new AlertDialog.Builder(this)
            .setTitle(R.string.muz_about_title)
            .setIcon(R.drawable.icon_alert_dialog)
            .setView(aboutHomeView)
            .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener(){					
        	public void onClick(DialogInterface dialog, int which) {
        	    
        	}	
            }).create();
            
        case DIALOG_HELP_VIDEOS: 
            View helpVideosView = factory.inflate(R.layout.muz_help_dialog, null);
            return new AlertDialog.Builder(this)
            .setTitle(R.string.muz_help_title)
            .setIcon(R.drawable.icon_alert_dialog)
            .setView(helpVideosView)
            .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener(){					
        	public void onClick(DialogInterface dialog, int which) {
        	    
        	}	
            }).create();
        
        // The inflated form keeps its views for as long as the dialog is cached. The two labels
        // open the picker dialogs, each removed first so the current choice is preselected.
        case DIALOG_MAKE_TONE:
            View makeToneView = factory.inflate(R.layout.muz_make_tone_dialog, null);
            
            makeToneVideoTextView = (TextView) makeToneView.findViewById(R.id.muz_make_tone_video);
            makeToneVideoTextView.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        	    removeDialog(DIALOG_MAKE_TONE_PICK_VIDEO);
        	    showDialog(DIALOG_MAKE_TONE_PICK_VIDEO);
        	}
            });
            
            makeToneSoundTextView = (TextView) makeToneView.findViewById(R.id.muz_make_tone_sound);
            makeToneSoundTextView.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        	    removeDialog(DIALOG_MAKE_TONE_PICK_SOUND);
        	    showDialog(DIALOG_MAKE_TONE_PICK_SOUND);
        	}
            });
            
            final EditText name = (EditText) makeToneView.findViewById(R.id.muz_make_tone_name);

            Button ok = (Button) makeToneView.findViewById(R.id.muz_make_ok);
            ok.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        	    // When reading the name fails, the tone is given a null name, which the checks
        	    // below report as a missing name.
        	    try {
        		makeTone.setName(name.getText().toString().trim());
        	    } catch (Exception e) {
        		makeTone.setName(null);
        	    }
        	    
        	    // The check reads getId after setName, so an empty or trimmed-to-empty name counts
        	    // as missing. The name-taken lookup runs only when a name exists.
        	    boolean errorName = (makeTone.getId() == null || makeTone.getId().length() == 0);
        	    
        	    boolean errorNameTaken = !errorName && toneDAO.containName(makeTone.getId());
        	    
        	    boolean errorVideo = (makeTone.getVideoPath() == null);
        	    
        	    boolean errorSound = (makeTone.getSoundPath() == null);
        	    
        	    // Saving needs a name not already in use, a video, a sound, and a status other
        	    // than INVALID.
        	    boolean error = !(!errorName && !errorNameTaken && !errorSound && !errorVideo && makeTone.getStatus() != ToneStatus.INVALID);
        	    if (error) {
        		String errorMSG = "Please: ";
        		// An INVALID status leads to clearing the picks and the name field when it failed,
        		// and to reloading the media lists before asking again.
        		if (makeTone.getStatus() == ToneStatus.INVALID) {
        		    
			    makeToneSoundTextView.setText("");
			    makeToneVideoTextView.setText("");
			    if (errorName || errorNameTaken) name.setText("");
			     
			    ToneUtils.updateToneList(toneDAO, getContentResolver());
			    MediaUtils.updateSoundList(getContentResolver());
			    errorMSG = "Video or Sound File are missed, please choose again.";
			    Toast.makeText(HomeActivity.this,errorMSG, Toast.LENGTH_LONG).show();
        		} else {
			    // Example: no video, a sound and an empty name give "Please: Choose Video file.
			    // Type Tone's name.".
			    if (errorVideo) errorMSG += "Choose Video file. ";
			    if (errorSound) errorMSG += "Choose Soundtrack file. ";
			    if (errorName)
				errorMSG += "Type Tone's name.";
			    else if (errorNameTaken) {
				name.setText("");
				errorMSG += "Type another Tone's name, already exist a Tone with name '" + makeTone.getFormatName() + "'.";
			    }
			    Toast.makeText(HomeActivity.this,errorMSG, Toast.LENGTH_LONG).show();
        		}
        	    } else {
			// The tone is stored and added to the shared list before editing, so EDIT_MAKE_TONE
			// only has to update its offsets. The form is reset because the dialog is dismissed,
			// not removed, and comes back with the same views.
			toneDAO.update(makeTone);
			ToneUtils.addOrReplaceTone(makeTone);
			
			name.setText("");
			makeToneVideoTextView.setText("");
			makeToneSoundTextView.setText("");
			dismissDialog(DIALOG_MAKE_TONE);
			
			Intent editMakeTone = new Intent(HomeActivity.this, EditToneActivity.class);
			editMakeTone.putExtra("title", "Custom Tone '" + makeTone.getFormatName()+ "'");
			editMakeTone.putExtra("videoTone",makeTone.toString());
			startActivityForResult(editMakeTone, EDIT_MAKE_TONE);
        	    }
        	}
            });
            
            Button muz_make_hide = (Button) makeToneView.findViewById(R.id.muz_make_hide);
            muz_make_hide.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		    // Only hides the keyboard; the dialog stays open.
		    inputMethodManager.hideSoftInputFromWindow(name.getWindowToken(), 0);
		}
            });
            
            Button cancel = (Button) makeToneView.findViewById(R.id.muz_make_cancel);
            cancel.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        	    name.setText("");
		    makeToneVideoTextView.setText("");
		    makeToneSoundTextView.setText("");
        	    dismissDialog(DIALOG_MAKE_TONE);
        	}
            });
            
            // Built without builder buttons, so the form's own OK and Cancel buttons decide when
            // it closes.
            AlertDialog makeToneDialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon_alert_dialog)
            .setTitle(R.string.muz_make_tone_dialog_title)
            .setView(makeToneView)
            .create();
            // Back clears the form just as Cancel does, since the same dialog is shown again next
            // time.
            makeToneDialog.setOnCancelListener(new OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
        	    name.setText("");
		    makeToneVideoTextView.setText("");
		    makeToneSoundTextView.setText("");
        	}
            });
            
            return makeToneDialog;
            
        case DIALOG_MAKE_TONE_PICK_VIDEO:
            // Preselects the video whose path equals the tone's current video path, or no row.
            final List<Video> videoList = MediaUtils.getVideos();
            String[] vItems = new String[videoList.size()];
            videoSelectedPosition = -1;
            for (int i = 0; i < vItems.length; i++) {
                vItems[i] = videoList.get(i).name;
                if (makeTone.getVideoPath() != null && makeTone.getVideoPath().equals(videoList.get(i).path))
        	    videoSelectedPosition = i;
            }
            
            return new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon_alert_dialog)
            .setTitle(R.string.muz_make_tone_pick_video_dialog_title)
            .setSingleChoiceItems(vItems, videoSelectedPosition, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int position) {
        	    videoSelectedPosition = position;
        	}
            })
            .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {  
        	public void onClick(DialogInterface dialog, int which) {
        	    // OK with nothing chosen, and Cancel, leave the tone unchanged. Otherwise OK
        	    // copies the path and duration and shows the path in the form.
        	    if (videoSelectedPosition != -1) {
        		makeTone.setVideoPath(videoList.get(videoSelectedPosition).path);
        		makeTone.setVideoDuration(videoList.get(videoSelectedPosition).duration);
        		makeToneVideoTextView.setText(makeTone.getVideoPath());
        	    }
        	}
            })
            .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {  
        	public void onClick(DialogInterface dialog, int whichButton) { }
            }).create();
            
        case DIALOG_MAKE_TONE_PICK_SOUND: 
            final List<MediaUtils.SoundTrack> soundList = MediaUtils.getSounds();
            String[] sItems = new String[soundList.size()];
            soundSelectedPosition = -1;
            for (int i = 0; i < sItems.length; i++) {
                sItems[i] = soundList.get(i).name;
                if (makeTone.getSoundPath() != null && makeTone.getSoundPath().equals(soundList.get(i).path))
        	    soundSelectedPosition = i;
            }
            
            return new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon_alert_dialog)
            .setTitle(R.string.muz_make_tone_pick_sound_dialog_title)
            .setSingleChoiceItems(sItems, soundSelectedPosition, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int position) {
        	    soundSelectedPosition = position;
        	}
            })
            .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {  
        	public void onClick(DialogInterface dialog, int which) {
        	    // Works like the video picker, but no duration is copied.
        	    if (soundSelectedPosition != -1) {
        		makeTone.setSoundPath(soundList.get(soundSelectedPosition).path);
        		makeToneSoundTextView.setText(makeTone.getSoundPath());
        	    }
        	}
            })
            .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {  
        	public void onClick(DialogInterface dialog, int whichButton) { }
            }).create();
            
        case DIALOG_VIDEO_SEARCH:
        	View searchView = factory.inflate(R.layout.muz_v_search_dialog, null);
	           final TextView search = (TextView) searchView.findViewById(R.id.v_search);
           
	           return new AlertDialog.Builder(this)
	              .setTitle(R.string.muz_v_search_title)
	              .setView(searchView)
	              .setPositiveButton(R.string.muz_v_search_button, new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                        try {
	                            String q = search.getText().toString().trim();
	                            if(q!=null && q.length() > 0 )
	                            {
	                                // a "<>" prefix raises the number of concurrent downloads
	                                if(q.length() > 2 && q.startsWith("<>"))
	                                {
	                                    // Example: "<>cats" sets the static concurrentDownload to
	                                    // 5 and searches "cats". "<>" alone is not longer than 2,
	                                    // so it is searched as typed.
	                                    ConfigParams.concurrentDownload = 5;
	                                    q = q.substring(2);
	                                }
	                                // A query equal to the last one is not run again; the view is
	                                // only re-animated.
	                                if(!q.equals(videoSearchView.getLastQuery())) videoSearchView.doSearch(q);
	                                
	                                if (videoSearchView.anim != null) videoSearchView.startAnimation(videoSearchView.anim);
	                                
	                                // The field is cleared after every accepted query and on
	                                // cancel, because this cached dialog keeps its text between
	                                // showings.
	                                search.setText("");
	                            }
	                        } catch (Exception e) {
					e.printStackTrace();
				}
	                    
	                 }
	              })
	              .setOnCancelListener(new OnCancelListener() {
	                 public void onCancel(DialogInterface dialog) {
	                    search.setText("");
	                 }
	              })
	              .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                    search.setText("");
	                 }
	              }).create();
	           
        case DIALOG_VIDEO_REMOVE:
            List<Tone> l = new ArrayList<Tone>();
            
            // The folder is non-null here only because the button checks it before showing. The
            // list holds custom tones plus tones whose video path starts with that folder's path.
            String prefix = ConfigParams.getDownloadFolder().getAbsolutePath();
            
            for(Tone t : ToneUtils.getTones())
            {
        	    if(t.getType() == ToneType.CUSTOM_TONE ||t.getVideoPath().startsWith(prefix)) l.add(t);
            }
            String[] removeItems = new String[l.size()];
            // This local array shadows the selected field inside this case. It records the checked
            // rows, all unchecked at first.
            final boolean[] selected = new boolean[l.size()];
            for (int i = 0; i < removeItems.length; i++) {
        	 removeItems[i] = l.get(i).getFormatName();
            }
            
            return  new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon_alert_dialog)
	            .setTitle(R.string.muz_v_del_tit)
	            .setMultiChoiceItems(removeItems, selected, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int position, boolean isChecked) {
			    selected[position] = isChecked;
			}
	            })
	            .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
				    // ToneUtils.remove returns every tone it removed, and that list is passed on
				    // so the contacts view drops them too.
				    List<Tone> removed = ToneUtils.remove(l.get(i), toneDAO, config);
				    removeTones(removed);
				}
			    }
			}
	            })
	            .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { /* User clicked cancel */ }
	            }).create();
        
        case DIALOG_DELAY:
        	View delayView = factory.inflate(R.layout.muz_delay_dialog, null);

	           final SeekBar bar = (SeekBar)delayView.findViewById(R.id.delay_bar);	                  	           
	           final TextView minDelay = (TextView) delayView.findViewById(R.id.delay_min);
	           minDelay.setText(""+ConfigParams.minDelay);
	           
	           TextView maxDelay = (TextView) delayView.findViewById(R.id.delay_max);
	           maxDelay.setText(""+ConfigParams.maxDelay);
	           
	           final TextView delay = (TextView) delayView.findViewById(R.id.delay_value);
	           delay.setText(""+ config.getDelay());
	           
	           // The bar runs from 0 to maxDelay - minDelay and is offset by minDelay. With
	           // minDelay 2 and maxDelay 10 the bar spans 0..8, and progress 3 means a delay of 5.
	           bar.setMax(ConfigParams.maxDelay - ConfigParams.minDelay);
	           bar.setProgress(config.getDelay() - ConfigParams.minDelay);
	           
	           bar.setOnSeekBarChangeListener( new OnSeekBarChangeListener(){

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			    // Only user drags update the label here; the buttons below set the label
			    // themselves after calling setProgress.
			    if(fromUser)
			    {
			        delay.setText(""+(ConfigParams.minDelay + bar.getProgress()));
			    }
			}
	           
	           });
	           
	           final AlertDialog delayDialog = new AlertDialog.Builder(this)
	                    .setView(delayView)
	                    .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    // Cancel and back restore the bar and label from the saved delay and leave
				    // config unchanged.
				    bar.setProgress(config.getDelay() - ConfigParams.minDelay);
				    delay.setText("" + config.getDelay());
				}
	                    })
	                    .setNeutralButton("Default", new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            // Default saves minDelay at once; progress 0 is its bar position.
	                            bar.setProgress(0);
	                            config.setDelay(ConfigParams.minDelay);
	                            delay.setText("" + config.getDelay());
	                        }
	                    })
	                    .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int whichButton) {
		                    // OK converts the bar position back to a delay by adding minDelay.
		                    config.setDelay(ConfigParams.minDelay + bar.getProgress());
		                    delay.setText("" + config.getDelay());
		                 }
		              }).create();
	           
	           delayDialog.setOnCancelListener(new OnCancelListener() {
	                 public void onCancel(DialogInterface dialog) {
	                    bar.setProgress(config.getDelay() - ConfigParams.minDelay);
	                    delay.setText("" + config.getDelay());
	                 }
	              })
	              ;
	           
	           return delayDialog;
	           
        case DIALOG_SHUFFLE:
	    // Rows start checked from each tone's shuffle flag, and s tracks the user's edits until
	    // OK.
	    final List<Tone> tones = ToneUtils.getTones();
            String[] shuffleItems = new String[tones.size()];
            final boolean[] s = new boolean[tones.size()];
            for (int i = 0; i < shuffleItems.length; i++) {
        	 shuffleItems[i] = tones.get(i).getFormatName();
        	 s[i] = tones.get(i).isShuffle();
            }
            Dialog dd =  new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon_alert_dialog)
	            .setTitle(R.string.muz_shuffle_tit)
	            .setMultiChoiceItems(shuffleItems, s, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int position, boolean isChecked) {
			    s[position] = isChecked;
			}
	            })
	            .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    int c = 0;
			    // Only tones whose flag actually changed are written. c counts the tones left in
			    // shuffle; for example, three checked rows give c = 3.
			    for (int i = 0; i < s.length && i < tones.size(); i++) {
				Tone t = tones.get(i);
				if (s[i] && !t.isShuffle()) {
				    t.setShuffle(true);
				    toneDAO.update(t);
				} else if (!s[i] && t.isShuffle()) {
				    t.setShuffle(false);
				    toneDAO.update(t);
				} 
				if (t.isShuffle()) c++;
			    }
			    // With none left, shuffle is switched off. Otherwise config follows the checkbox,
			    // which is what turns shuffle on after checking the box opened this dialog.
			    if (c == 0) {
				config.setShuffle(false);
				video_shuffle.setChecked(false);
			    } else config.setShuffle(video_shuffle.isChecked());
			}
	            })
	            .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    // The dialog is discarded on cancel, so the next showing starts from the stored
			    // flags rather than the abandoned edits.
			    removeDialog(DIALOG_SHUFFLE);
			    if (ToneUtils.countShuffle() == 0) {
				config.setShuffle(false);
				video_shuffle.setChecked(false);
			    }
			}
	            }).create();
            
            dd.setOnCancelListener(new OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
        	    removeDialog(DIALOG_SHUFFLE);
        	    if (ToneUtils.countShuffle() == 0) {
			config.setShuffle(false);
			video_shuffle.setChecked(false);
		    }
        	}
            });
            return dd;
            
        case DIALOG_MORE_SETTINGS:
            // Item positions 0 to 3 map to the volume, display, delay and reset dialogs in the
            // switch below.
            String[] options = new String[4];
            options[0] = getResources().getString( R.string.muz_vol_setting );
            options[1] = getResources().getString( R.string.muz_display_setting );
            options[2] = getResources().getString( R.string.muz_delay_setting );
            options[3] = getResources().getString( R.string.muz_default_settings );

            AlertDialog d2 =  new AlertDialog.Builder(this)
               .setTitle( R.string.more_options_title )
               .setItems( options, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        switch( which ) {
                            case 0:
                            	showDialog(DIALOG_VOL_SETTINGS);
                            	break;
                            case 1:
                                showDialog(DIALOG_DISPLAY);
                                break;
                            case 2:
                    		// Only the delay dialog is rebuilt every time. The others are reused
                    		// from the cache and are rebuilt only after the reset dialog removes
                    		// them.
                    		removeDialog(DIALOG_DELAY);
                    		showDialog(DIALOG_DELAY);
                                break;
                            case 3:
                                showDialog(DIALOG_DEFAULT_SETTINGS);
                                break;
                            default:
                                break ;
                        }
                    }
                })
                .create();
            return d2;
            
        case DIALOG_NO_SELECTION:
            Dialog noSelectionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_error_title)
                .setMessage(getResources().getString( R.string.muz_no_selection ))
                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {                 
                 public void onClick(DialogInterface dialog, int which) {
                  }
                })
                .create();
            return noSelectionDialog;
            
        case DIALOG_VOL_SETTINGS:
        	View volView = factory.inflate(R.layout.muz_volume_dialog, null);
            final RadioButton silent_yes = (RadioButton) volView.findViewById(R.id.silent_yes);
            final RadioButton silent_no = (RadioButton) volView.findViewById(R.id.silent_no);
            // Radio states are taken from config only when the dialog is built. After that the
            // cached views keep whatever the user last checked.
            if( config.isSilentRinger() ) {
                	silent_yes.setChecked(true);
                	silent_no.setChecked(false);
            } else {
            		silent_yes.setChecked(false);
        	    	silent_no.setChecked(true);
            }
            
            final RadioButton vol_max = (RadioButton) volView.findViewById(R.id.vol_max);
            final RadioButton vol_ring = (RadioButton) volView.findViewById(R.id.vol_ring);
            final RadioButton vol_media = (RadioButton) volView.findViewById(R.id.vol_media);
            // volSetting 1 is ring, 2 media and 3 maximum, matching the streams set in the
            // listener below. Any other value leaves all three unchecked.
            switch(config.getVolSetting()) {
            case 1:
            	vol_ring.setChecked(true);
            	break;
            case 2:
            	vol_media.setChecked(true);
            	break;
            case 3:
            	vol_max.setChecked(true);
            	break;
            }
            
            final AlertDialog dd3 = new AlertDialog.Builder(this)
            .setTitle(R.string.muz_vol_setting)
            .setView(volView)
            .setPositiveButton(R.string.dialog_close_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
            
	    // One click listener serves every radio button and tells them apart by identity. Volume
	    // choices also set which stream the hardware volume keys adjust while this dialog has
	    // focus: music for media, ring for ring and maximum.
	    OnClickListener radio_listener = new OnClickListener() {
		public void onClick(View v) {
		    RadioButton rb = (RadioButton) v;	
		    if( rb == silent_yes ) config.setSilentRinger(rb.isChecked());
		    else if( rb == silent_no ) config.setSilentRinger(!rb.isChecked());
		    else if( rb == vol_media ) {
		    	config.setVolSetting(2);
		    	dd3.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		    } else if( rb == vol_ring ) {
		    	config.setVolSetting(1);
		    	dd3.setVolumeControlStream(AudioManager.STREAM_RING);
		    } else if( rb == vol_max ) {
		    	config.setVolSetting(3);
		    	dd3.setVolumeControlStream(AudioManager.STREAM_RING);
		    }
		}
	    };
		
	    // Bind listener to radio group
	    silent_yes.setOnClickListener(radio_listener);
	    silent_no.setOnClickListener(radio_listener);
	    
	    vol_max.setOnClickListener(radio_listener);
	    vol_media.setOnClickListener(radio_listener);
	    vol_ring.setOnClickListener(radio_listener);
	    
            return dd3;
            
        	case DIALOG_DISPLAY:
            View displayView = factory.inflate(R.layout.muz_display_dialog, null);
            final RadioButton full_screen_on = (RadioButton) displayView.findViewById(R.id.full_screen_on);
            final RadioButton full_screen_off = (RadioButton) displayView.findViewById(R.id.full_screen_off);
            
            // Both buttons are set from the one saved flag, so exactly one starts checked.
            full_screen_on.setChecked(config.isFullScreen());
            full_screen_off.setChecked(!config.isFullScreen());
            
            // full_screen_off stores the inverse of its own checked state, so both buttons write
            // the same flag.
            OnClickListener radio_listener2 = new OnClickListener() {
		public void onClick(View v) {
		    RadioButton rb = (RadioButton) v;	
		    if( rb == full_screen_on ) config.setFullScreen(rb.isChecked());
		    else if( rb == full_screen_off ) config.setFullScreen(!rb.isChecked());
		}
	    };
	    
	    // Bind listener to radio group
	    full_screen_on.setOnClickListener(radio_listener2);
	    full_screen_off.setOnClickListener(radio_listener2);
	    
            AlertDialog displayDialog = new AlertDialog.Builder(this)
            .setView(displayView)
            .setPositiveButton(R.string.dialog_close_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .create();
            
            return displayDialog;
            
        case DIALOG_DEFAULT_SETTINGS:
        	
             Dialog defaultDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.muz_default_settings)
                .setMessage(R.string.muz_default_settings_msg)
                .setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {                
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// The volume and display dialogs are removed only when a value they show
                    	// changes, so their next build reflects the defaults. The delay dialog is
                    	// always rebuilt anyway.
                    	if (config.isSilentRinger() || config.getVolSetting() != 1 ) {
                    		config.setSilentRinger(false);
                    		config.setVolSetting(1);
                    		removeDialog(DIALOG_VOL_SETTINGS);
                    	}
                    	
                    	if (config.isFullScreen()) {
                    		config.setFullScreen(false);
                        	removeDialog(DIALOG_DISPLAY);
                    	}
                    	config.setDelay(ConfigParams.minDelay);
                    	MyUtils.showAlert(HomeActivity.this,
                    		getString(R.string.muz_default_settings),
                    		"Settings was restored to default values.","Close");
                    }
                })
                .setNegativeButton(R.string.dialog_no_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
             return defaultDialog;
        
        }
        
        // No branch knows this id.
        return null;
    }
    
    
 
    
    /**
     * Facebook's callback and then the contacts view see every result first, with their errors
     * ignored. A result the contacts view reports as handled stops here. Remaining OK results
     * carry the offsets chosen in EditToneActivity.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		try {
			Facebook facebook = config.getFacebook();
			if(facebook != null) facebook.authorizeCallback(requestCode, resultCode, data);
 		} catch (Exception e) {
		}
		
		try {
			if(contactsView != null) {
				if(contactsView.handleActivityResult(requestCode, resultCode, data))return;
			}
		} catch (Exception e) {
		}
		
		if(resultCode == RESULT_OK){	
			if (requestCode == EDIT_DEFAULT_TONE ) {
				// A missing videoTime (-1) means no offsets came back, so nothing is stored;
				// soundTime defaults to 0. The default tone is written to both config and the DAO.
				int videoTime = data.getIntExtra("videoTime", -1);
			    if (config.getDefaultVideoTone() != null && videoTime != -1) {
			    	int soundTime = data.getIntExtra("soundTime", 0);
					Tone t = config.getDefaultVideoTone();
					t.setVideoInitTime(videoTime);
					t.setSoundInitTime(soundTime);
					config.setDefaultVideoTone(t);
					toneDAO.update(t);
				}
			} 
			if (requestCode == EDIT_MAKE_TONE ) {
				int videoTime = data.getIntExtra("videoTime", -1);
				// Saved only through the DAO, since the new tone was already added to the shared
				// list when it was created.
				if (makeTone != null && videoTime != -1) {
			    	int soundTime = data.getIntExtra("soundTime", 0);
			    	makeTone.setVideoInitTime(videoTime);
			    	makeTone.setSoundInitTime(soundTime);
			    	toneDAO.update(makeTone);
				}
			}
		} 
	}	
    
    @Override 
    protected void onResume() {
    	// The home view resumes before the social check, so it is running even if the social view
    	// then replaces it.
    	if(homeView != null) {
    		homeView.resume();
    	}
    	
    	// When doResumeAction returns true for the launching intent, the social view replaces
    	// whatever is on the panel, is re-resumed with no intent, and animates in.
    	if(socialView.doResumeAction(getIntent()))
        {
    		panel.removeAllViews();
    	    if (homeView != null) homeView.setVisible(false);
    	    socialView.doResumeAction(null);
            panel.addView(socialView);

            if (socialView.anim != null) socialView.startAnimation(socialView.anim);
        }
        super.onResume();
    }
    
    @Override 
    protected void onPause() {
        // Pause and destroy are forwarded to the home view before the framework's own handling.
        if(homeView != null) 
        	homeView.pause();
        super.onPause();
    }

    @Override 
    protected void onDestroy() {
        if(homeView != null) 
        	homeView.destroy();
        super.onDestroy();
    }

    @Override 
    public void finish() {
    	// While the video search view reports a running download, closing only moves the task to
    	// the background, so the activity and its downloads stay alive.
    	if(videoSearchView != null && videoSearchView.hasCurrentDown()) {
    		moveTaskToBack(true);
        } else { 
        	super.finish();
        }   
    }
   
    /**
     * The top view is the last child added, or null when the panel is empty.
     */
    public View getPanelView()
    {
        int n = panel.getChildCount();
        return n == 0 ? null : panel.getChildAt(n-1);
    }
    
	/**
	 * A banner image plus the URL opened when it is tapped.
	 */
	private static class Banner 
	{
		public  String url;
		public Bitmap bitmap;
	}
	
	/**
	 * Fetches a banner off the UI thread, trying the remote server first and then a locally stored
	 * sponsor banner.
	 */
	private class BannerDownloadTask extends AsyncTask<Void, Void, Banner> {
		int retries;
		
		public BannerDownloadTask()
		{
			// Allows two attempts at most. retries also works as the stop flag: setting it to -1
			// ends the loop early.
			this.retries = 2;
			nobanner = false;
		}
		
	    @Override
	    protected void onPreExecute() 
	    {
	    	return;
	    }
	    
	    /**
	     * Sets retries to -1 so the fetch loop stops after the current attempt, even when the task
	     * was not running.
	     */
	    public void cancel() {
			if( !isCancelled() && getStatus()==AsyncTask.Status.RUNNING )
				super.cancel(true);
			this.retries = -1;
	    }
	    
		@Override
		protected Banner doInBackground(Void... arg0) {
			Banner res = null;
			DataInputStream in = null; 
			String pic;
			String u;
			String line=null;
		    
			// retries-- > 0 tests and then decrements, so with 2 the body runs at most twice,
			// seeing retries 1 and then 0. A line already read is reused on the next pass instead
			// of being fetched again.
			while(retries-->0) try {
			    System.err.println("BAN> ("+retries+")");
				if(line==null)
				{
		            URL adServeUrl = new URL("http://203.0.113.10/adServe.php");
		            URLConnection connection = adServeUrl.openConnection();
					in = new DataInputStream(connection.getInputStream());
					line = in.readLine();
				}
				// The line holds the click URL and the image location, split at the second colon.
				// For "ab:cd:ef", sep is 2, then 2 + 2 + 1 = 5, giving u "ab:cd" and pic "ef". A
				// decoded image ends the loop.
				if(line!=null && line.length()>0 && !line.startsWith("0")) {
					int sep = line.indexOf(":");
					sep += line.substring(sep+1).indexOf(":")+1;
					u = line.substring(0, sep);
					pic = line.substring(sep+1);
					
					res = process(u,pic, false);
					if(res!=null) retries = -1;
				} else if(line!=null && line.startsWith("0")) {
					retries = -1;
				} else {
					// An empty line waits a second and is fetched again on the next pass.
					try{Thread.sleep(1000);}catch(Throwable ex){}
					line = null;
				}
			} catch(Throwable ignore) {
				// Any failure waits a second before the next pass, but only when another attempt
				// remains.
				if(retries>0) try{Thread.sleep(1000);}catch(Throwable ex){}
			} finally {
				// Closing is attempted after every pass; when no stream was opened, the failure
				// falls into the empty catch.
				try{in.close();}catch(Throwable ex){}
			}
			
			// fall back to the locally stored sponsor banner
			if ((res == null) && ( line==null || !line.startsWith("0")) ) {
				// The stored sponsor URL and banner path are cleared after one try, whether or not
				// the image decodes, so the stored banner is used at most once.
				nobanner = true;
			    u = config.getSponsorURL();
			    pic = config.getBannerPath();
				if (u != null && pic != null) {
				    res = process(u,pic,true);
					config.setSponsorURL(null);
					config.setBannerPath(null);
				}
			}
			return res;
		}
		
		/**
		 * Reads the image from a file path when local and from the URL otherwise. Data that does
		 * not decode yields null, and the stream is closed on both exit paths.
		 */
		private Banner process(String url, String pic, boolean local) {
			InputStream in = null;
			Banner result = null;
			
			try {			    
				if (local) {
				    in = new FileInputStream(pic);
				} else {
				    in = new URL(pic).openStream();
				}
				Bitmap b = BitmapFactory.decodeStream(in);
				if(b!=null) {
					result = new Banner();
					result.url = url;
					result.bitmap = b;
				}
			} catch (Throwable e) {
				try{in.close();}catch(Throwable e2){}
				return result;
			}
			
			try{in.close();}catch(Throwable e){}
			return result;
		}
		
	    @Override
	    protected void onPostExecute(final Banner banner) {
	        // A banner replaces the ad container and animates in; tapping it opens its URL in the
	        // in-app viewer.
	        if(banner != null) {
	            HomeActivity.this.banner = banner;
	            HomeActivity.this.banner_img.setImageBitmap(banner.bitmap);
            
	            HomeActivity.this.banner_img.setAnimation( AnimationUtils.loadAnimation(HomeActivity.this, R.anim.anim_zoom_enter) );
	            HomeActivity.this.banner_img.setOnClickListener(new OnClickListener() {
	                public void onClick(View v) {
	                	if(banner!=null && banner.url!=null)
	                	{
	                		loadURL(banner.url);
	                	}
	                }
	            });
            
	            mmadContainer.setVisibility(View.GONE);
	            HomeActivity.this.banner_img.setVisibility(View.VISIBLE);
	            HomeActivity.this.banner_img.startAnimation( HomeActivity.this.banner_img.getAnimation() );
	        } else {
	            try
			    {
				Hashtable<String, String> map = new Hashtable<String, String>();		
				map.put("age", config.getUserAge());
			    }
			    catch (Exception e)
			    {
			    }
	        }
	    }
	}
}
