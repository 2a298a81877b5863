/*
 * Shows a full-screen incoming-call screen over the lock screen that plays the caller's video
 * tone, sometimes with a separate sound track, and lets the user answer or decline through the
 * hidden telephony interface, with simulated headset-button broadcasts as a fallback. onCreate
 * sets up the window, the telephony link and the views, then startPlayTone picks the tone through
 * setUpVideoPlayer and setUpSoundPlayer and starts a BannerDownloadTask. The video and sound
 * players stay in step through the shared videoReady and soundReady flags: whichever prepares
 * second starts both. The success flag records that the prompt was closed on purpose; onStop
 * relaunches the activity while it is still false, and call-state changes to idle or offhook set
 * it and finish.
 */
package telnedex.videotones.android.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.internal.telephonytest.ITelephony;
import com.millennialmedia.android.MMAdView;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.ToneDAO;
import telnedex.videotones.android.utils.ToneUtils;
import telnedex.videotones.android.views.contacts.ContactDAO;
import telnedex.videotones.android.views.contacts.ContactRow;

public class CallPrompt extends Activity {

	/**
	 * Caller number read from the "phoneNumber" extra that launch sets; it is shown on screen,
	 * used for the contact lookup and passed on when onStop relaunches.
	 */
	private String incomingNumber;
	private ContactDAO contactDAO;
	private ToneDAO toneDAO;
	/**
	 * Set true on every deliberate close (buttons, back key, call-state change); onStop relaunches
	 * the screen while it is false.
	 */
	private boolean success = false;
	private ConfigParams config;
	/**
	 * True only when the tone's status is VIDEO_AND_SOUNG and the separate sound player was set up
	 * without error; the video is then muted and both players restart together.
	 */
	private boolean videoAndSound = false;
	/**
	 * Video position in milliseconds (VideoView.seekTo units) where playback starts and where
	 * every loop returns.
	 */
	private int initVideoTime;
	private Tone videoTone;
	private MediaPlayer soundPlayer;
	/**
	 * videoReady and soundReady are set by whichever prepared callback runs first, so the later
	 * callback knows it can start both players together.
	 */
	private boolean videoReady;
	private boolean soundReady;
	/**
	 * Shared by the video and sound error listeners, so only one corrupt-media toast is shown per
	 * call screen.
	 */
	private boolean inError = false;
	private AudioManager audioManager;
	/**
	 * Set true by doInBackground when the ad server gave no banner and the stored local banner is
	 * tried; the task constructor resets it.
	 */
	private boolean nobanner = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.muz_incoming_call_admod);
		overridePendingTransition(R.anim.anim_zoom_enter,R.anim.anim_zoom_exit);
		// The overlay window type plus the keyguard and screen flags let the prompt appear, and
		// stay on, over the lock screen while the phone rings.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
		int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().addFlags(flags);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Must follow the tm assignment, because connectToTelephonyService reflects on tm; if the
		// lookup fails it finishes the activity.
		connectToTelephonyService();

		config = ConfigParams.getInstance(getApplicationContext());
		contactDAO = ContactDAO.getInstance(getApplicationContext());
		toneDAO = ToneDAO.getInstance(getApplicationContext());
		
		// number is looked up here rather than in loadView, and it must be set before
		// startPlayTone writes the caller number into it.
		number = (TextView)findViewById(R.id.preview_number); 
		incomingNumber = getIntent().getStringExtra("phoneNumber");
		// Closes the prompt when the call goes idle or offhook without either button being used.
		tm.listen(new StateListener(), PhoneStateListener.LISTEN_CALL_STATE);
		
		// loadView must run before startPlayTone, which uses video, photoView, callerName and the
		// prepared listener that loadView creates.
		loadView();
		startPlayTone();
		setRequestedOrientation(config.isFullScreen()?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Only the portrait layout is placed in code here; each call to render also flips the
		// stored button position.
		if (!config.isFullScreen())render(config.isFullScreen()?Configuration.ORIENTATION_LANDSCAPE:Configuration.ORIENTATION_PORTRAIT);
		boolean test = false;
		if (test){
			 setContentView(R.layout.test_main);
			 
			 // Find the slide buttons.
		    Button answer = (Button)findViewById(R.id.answerbutton);
		    answer.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	answer();
		        }
		    });
		    Button reject = (Button)findViewById(R.id.rejectbutton);
		    reject.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	reject();
		        }
		    });
		    final VideoView videoView = (VideoView) findViewById( R.id.previewVid );
	    	MediaController mediaController = new MediaController( this );
	    	mediaController.setAnchorView( videoView );
	    	Uri video = Uri.parse("/sdcard/muz_downloads/Don Omar - Hasta Abajo.mp4");
	    	videoView.setMediaController( mediaController );
	        videoView.setVideoURI( video );
			videoView.setVideoPath("/sdcard/muz_downloads/Don Omar - Hasta Abajo.mp4");
			videoView.start();
			
		}
	}
	
	/**
	 * Starts the prompt from any context. NEW_TASK is required when the context is not an
	 * activity, and NO_USER_ACTION keeps the covered activity from receiving onUserLeaveHint. A
	 * failure to start is logged, not thrown.
	 */
	public static void launch(Context mCon, String inNumber) {
		Intent prompt = new Intent(mCon, CallPrompt.class);
		prompt.putExtra("phoneNumber", inNumber);
		prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	    try {
	         mCon.startActivity(prompt);
	    }catch(Exception ex){
	         String ms = ex.getMessage();
	         Log.e("videotonetest",ms);
	    }
	}
	
	private void startPlayTone(){
		number.setText(incomingNumber);
		ContactRow contact = null;
		// A lookup failure of any kind counts as no contact, so the "Unknown" row below is used,
		// with no photo and no tone.
		try{
			contact = contactDAO.loadContactByPhone(incomingNumber);
		}catch(Throwable t){}
		if (contact == null) {
			contact = new ContactRow();
			contact.setName("Unknown");
			contact.setPhoto(null);
			contact.setTone(null);
		}
		Bitmap photo = contact.getPhoto();
		// The photo view is always set, and gets null when the contact has no photo.
		if (photo != null){
			photoView.setImageBitmap(photo);
		}else{
			photoView.setImageBitmap(null);
		}
		CharSequence name = contact.getName();
		callerName.setText(name);
		
		// Both readiness flags are cleared before either player is prepared, so a stale flag
		// cannot start playback early.
		soundReady = false;
		videoReady = false;
		setUpVideoPlayer(contact);
		// videoTone is assigned in setUpVideoPlayer, so this check must come after it. A null
		// tone, which means the raw fallback video, never gets a separate sound track.
		videoAndSound = videoTone!= null && videoTone.getStatus() ==  Tone.ToneStatus.VIDEO_AND_SOUNG;
		if (videoAndSound) setUpSoundPlayer();
		// banner is cleared so that a banner-image tap before the new download finishes stores no
		// sponsor URL.
		banner = null;
		bannerTask = new BannerDownloadTask();
		bannerTask.execute();
	}
	
	/**
	 * Chooses the tone in this order: the contact's tone, then a shuffle tone when shuffle is on,
	 * then the configured default. contactTone and defaultTone record where the tone came from, so
	 * an INVALID tone is removed from the right place.
	 */
	private void setUpVideoPlayer(ContactRow contact) {
		videoTone = contact.getTone();
		boolean contactTone = true;
		boolean defaultTone = false;
		if (videoTone == null ){
			contactTone = false;
			if ( config.isShuffle()){
				videoTone = ToneUtils.getShuffleTone(toneDAO, getContentResolver());
			}else {
				defaultTone = true;
				videoTone = config.getDefaultVideoTone();
			}
		}
		if (videoTone != null){
			// An invalid tone is dropped from its source and the built-in raw video plays instead;
			// a shuffle tone is left in place. Example: a contact tone that is INVALID shows a
			// toast, loses its contact entry, and the raw video starts at the default raw init
			// time.
			if (videoTone.getStatus()== Tone.ToneStatus.INVALID){
				if (contactTone){
					
					Toast.makeText(this, R.string.muz_invalid_contact_tones, Toast.LENGTH_LONG).show();
					contact.setTone(null);
					contactDAO.remove(contact.getContactId());
				}
				if (defaultTone) {					
					config.removeDefaultVideoTone();
				}
				video.setVideoURI(ConfigParams.getDefaultRawVideoUri());
				//replicated init time for raw file and all, to allow default configure without remove it. 
				initVideoTime = config.getDefaultRawVideoInit();
			}else{
				video.setVideoPath(videoTone.getVideoPath());
				initVideoTime = videoTone.getVideoInitTime();
			}
		}else{
			video.setVideoURI(ConfigParams.getDefaultRawVideoUri());
			initVideoTime = config.getDefaultRawVideoInit();
		}

		// The prepared listener built in loadView seeks to initVideoTime, then either starts the
		// video or waits for the sound player.
		video.requestFocus();
		video.setOnPreparedListener( listener );
	}

	/**
	 * Creates a second MediaPlayer for the tone's own sound file and prepares it synchronously;
	 * its listeners mirror the video listeners so the two loop and start together.
	 */
	private void setUpSoundPlayer() {
		soundPlayer = new MediaPlayer();
		// When the sound track ends, the video is rewound to initVideoTime and both restart, so
		// they line up again at their start points.
		soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				soundPlayer.seekTo(videoTone.getSoundInitTime());
				if (video.isPlaying()){
					try{video.pause();}catch(Throwable t){}
				}
				video.seekTo(initVideoTime);
				video.start();
				soundPlayer.start();
			}
		});
		soundPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {	     
			public void onPrepared(MediaPlayer mp) {
				// If the video is already prepared (videoReady), both start here; otherwise
				// soundReady tells the video's prepared listener to start both.
				soundPlayer.seekTo(videoTone.getSoundInitTime());
				if (videoReady){
					video.start();
					soundPlayer.start();
				}else{
					soundReady = true;
				}
				
			}
		});
		
		soundPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener, which would restart playback.
				if (inError)return true;
				Toast.makeText(CallPrompt.this, R.string.muz_sound_corruct, Toast.LENGTH_LONG).show();
				inError = true;
				return true;
			}
	    });
		try{
			soundPlayer.setDataSource(videoTone.getSoundPath());
			soundPlayer.prepare();
		}catch (Exception e) {
			e.printStackTrace();
			// The video then plays alone, with its own sound.
			videoAndSound = false;
			// Released and set to null so that silenceRinging and onDestroy skip it.
			soundPlayer.release();
			soundPlayer = null;
			Toast.makeText(CallPrompt.this, R.string.muz_sound_corruct, Toast.LENGTH_LONG).show();
		}		
	}

	/**
	 * Places the ad container and the answer and decline buttons with RelativeLayout rules for the
	 * given orientation. In portrait, the value read before the flip decides the layout: true puts
	 * the buttons on the bottom edge with the ad above answer, and false puts the ad at the bottom
	 * with the buttons above it. Example: a stored true gives bottom buttons on this call and a
	 * bottom ad on the next.
	 */
	private void render(int orientation )  {
	    boolean callButtonsBottom = config.getCallButtonsBottom();
	    // alternate the stored button position for the next call
	    config.setCallButtonsBottom(!callButtonsBottom);
	    
	    switch (orientation) {
	        case Configuration.ORIENTATION_PORTRAIT:
	        {
				RelativeLayout.LayoutParams mmadContLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.incoming_banner_height));
				mmadContLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (callButtonsBottom)
					mmadContLp.addRule(RelativeLayout.ABOVE, R.id.answer);
				else
					mmadContLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mmadContainer.setLayoutParams(mmadContLp);
	            // buttons
				RelativeLayout.LayoutParams declineLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.muz_incoming_button_height));
				declineLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				if (callButtonsBottom)
					declineLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				else
					declineLp.addRule(RelativeLayout.ABOVE, R.id.mmad_cont_call);
				
				decline.setImageResource(R.drawable.muz_ignore_button);
				decline.setLayoutParams(declineLp);
				
				    
				RelativeLayout.LayoutParams answerLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.muz_incoming_button_height));
				answerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if (callButtonsBottom)
					answerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				else
					answerLp.addRule(RelativeLayout.ABOVE, R.id.mmad_cont_call);
				answer.setImageResource(R.drawable.muz_answer_button);
				answer.setLayoutParams(answerLp);
	            break;
	        }

	        // Landscape ignores the stored position. Both buttons sit in the bottom corners with
	        // jog-dial images, and the ad is centred along the bottom.
	        case Configuration.ORIENTATION_LANDSCAPE:
	        {
	            // buttons
	            RelativeLayout.LayoutParams answerLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            answerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				answerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	            answer.setImageResource(R.drawable.ic_jog_dial_answer);
	            answer.setLayoutParams(answerLp);

	            RelativeLayout.LayoutParams declineLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            declineLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	            declineLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            decline.setImageResource(R.drawable.ic_jog_dial_decline);
	            decline.setLayoutParams(declineLp);
	            
	            
	            RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.incoming_banner_height));
				adLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				adLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				mmadContainer.setLayoutParams(adLp);
				
	            break;
	        }
	    }
	}
	
	
	/**
	 * Trackball movement is consumed here, so it never reaches the views; other trackball actions,
	 * such as presses, are dispatched normally.
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			result = true;
		}else{
			result = super.dispatchTrackballEvent(event);
		}
		return result;
	}
	
	/**
	 * Hidden telephony interface obtained by reflection in connectToTelephonyService; answer and
	 * reject use it first.
	 */
	private ITelephony telephonyService;
	private TelephonyManager tm;
	/**
	 * Calls TelephonyManager's private getITelephony by reflection to reach the telephony service,
	 * then silences the ringer. A lookup failure finishes the prompt, and a silenceRinger failure
	 * is ignored.
	 */
	private void connectToTelephonyService() {
	    try {
	        Class c = Class.forName(tm.getClass().getName());
	        Method m = c.getDeclaredMethod("getITelephony");
	        m.setAccessible(true);
	        telephonyService = (ITelephony)m.invoke(tm);
	    } catch (Exception e) {
	        // Print whatever exception(s) happened
	    	e.printStackTrace();
	    	Log.e("call prompt", "FATAL ERROR: could not connect to telephony subsystem");
			Log.e("call prompt", "Exception object: " + e);
	        finish();
	        return;
	    }
	    try{
	    	telephonyService.silenceRinger();
	    }catch (Exception e) {}
	}
	
	/**
	 * Silences the ringer, then answers through the telephony interface. A RemoteException is only
	 * logged; any other failure, including a null service, falls back to the simulated headset
	 * button.
	 */
	private void answerCallAidl() {
		try {
			telephonyService.silenceRinger();
			telephonyService.answerRingingCall();
		}catch (RemoteException e) {
			e.printStackTrace();
			Log.e("call prompt", "FATAL ERROR: call to service method answerRingingCall failed.");
			Log.e("call prompt", "Exception object: " + e);
		}catch (Throwable t){
			try{
				 answerPhoneHeadsethook(this);
			}catch(Throwable t2){}
		}
	}
	/**
	 * Sends a headset-hook key down and then up as ordered MEDIA_BUTTON broadcasts, delivered only
	 * to receivers holding CALL_PRIVILEGED; the down event must come before the up event.
	 */
	private static void answerPhoneHeadsethook(Activity activity) {
        // Simulate a press of the headset button to pick up the call
        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, 
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        activity.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, 
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        activity.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

	}
	
	/**
	 * Same shape as answerCallAidl, but it ends the call; non-remote failures fall back to the
	 * long headset press.
	 */
	private void ignoreCallAidl()   {
		try {
			telephonyService.silenceRinger();
			telephonyService.endCall();
		}catch (RemoteException e) {
			e.printStackTrace();
			Log.e("call prompt", "FATAL ERROR: call to service method endCall failed.");
			Log.e("call prompt", "Exception object: " + e);
		}catch (Throwable t){
			try {
				ignoreCallPhoneHeadsethook(this);
			}catch(Throwable t2){}
		}
	}
	
	/**
	 * Like answerPhoneHeadsethook, except that both the down and up events carry FLAG_LONG_PRESS,
	 * which sets them apart from the short press used for answering.
	 */
	private static void ignoreCallPhoneHeadsethook(Activity activity) {
        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        ke = KeyEvent.changeFlags(ke, KeyEvent.FLAG_LONG_PRESS);
        buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, ke);
        activity.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        ke = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        ke = KeyEvent.changeFlags(ke, KeyEvent.FLAG_LONG_PRESS);
        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, ke);
        activity.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	}
	
	/**
	 * Second watcher, on PHONE_STATE broadcasts and registered in onStart. It closes the prompt
	 * once when the call is picked up or ends, and marks success so onStop does not relaunch it.
	 */
	BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
				String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
						|| phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					if (success == false && !isFinishing()) {
						Log.v("call start or return to idle",
								"no user input success - closing the prompt");
						success = true;
						CallPrompt.this.finish();
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onStart registers the receiver, and it is skipped when onCreate has already finished.
		try{unregisterReceiver(phoneStateReceiver);}catch(IllegalArgumentException e){}
		// Only the separate sound player is released here.
		if ( soundPlayer != null  ) soundPlayer.release();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("call prompt", "starting");
		IntentFilter ph = new IntentFilter("android.intent.action.PHONE_STATE");
		registerReceiver(phoneStateReceiver, ph);

	}

	/**
	 * Runs whenever the prompt leaves the screen. If nothing set success (for example, another app
	 * covered it), launch brings the prompt back for the same number.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Verify this shutdown was by recent activity, not some other kind of
		// user input
		Log.v("prompt onStop", "verifying success");
		if (success == false) {
			// relaunch
			launch(this.getApplicationContext(), incomingNumber);
		}
	}

	/**
	 * answer and reject set success before finishing, so onStop does not relaunch the prompt;
	 * moveTaskToBack sends the whole task to the background.
	 */
	void answer() {
		success = true;
		answerCallAidl();
		moveTaskToBack(true);
		finish();
	}

	void reject() {
		success = true;
		ignoreCallAidl();
		moveTaskToBack(true);
		finish();
	}

	/**
	 * super finishes the activity, and success is set right after; onStop runs later, so it
	 * already sees true.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		success = true;
	}

	/**
	 * The camera focus key is swallowed. The volume keys are swallowed too and, on release, mute
	 * the tone instead of changing the volume. All other keys are dispatched normally.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean processed = false;
		int action = event.getAction();
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_FOCUS:
			processed = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			processed = true;
			if (action == KeyEvent.ACTION_UP)silenceRinging();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			processed = true;
			if (action == KeyEvent.ACTION_UP)silenceRinging();
			break;
		default:
			processed = super.dispatchKeyEvent(event);
			break;
		}
		return processed;
	}
	
	/**
	 * Silence the ringing of the phone.
	 */
	private void silenceRinging() {
		// Mutes rather than pauses, so both players keep running and stay in step. videoPlayer is
		// the VideoView's player, captured in onPrepared.
		if ( soundPlayer != null  ){
			if (soundPlayer.isPlaying()){
				try{soundPlayer.setVolume(0.0f, 0.0f); }catch(Throwable t){}
			}
		}
		if (video.isPlaying()){
			try{videoPlayer.setVolume(0.0f, 0.0f); }catch(Throwable t){}
		}
	}
	
	private ImageView photoView;
	private TextView callerName;
	private TextView number;
	private VideoView video;
	/**
	 * MediaPlayer behind the VideoView, captured by the prepared listener; it is null until the
	 * video has prepared.
	 */
	private MediaPlayer videoPlayer;
	private Vibrator vibrator;
    private Banner banner;
    private ImageView banner_img;
    private BannerDownloadTask bannerTask;
    private LinearLayout mmadContainer; 
	/**
	 * Prepared listener created in loadView and attached to the VideoView by setUpVideoPlayer.
	 */
	MediaPlayer.OnPreparedListener listener;
	private ImageView decline;
	private ImageView answer;
	/**
	 * Finds the views and installs their listeners. The answer button, decline button, banner
	 * image and ad container all vibrate, pause playback and then call answer or reject.
	 */
	private void loadView(){
		photoView = (ImageView) findViewById(R.id.preview_photo);
		callerName = (TextView) findViewById(R.id.preview_name);
		video = (VideoView) findViewById(R.id.previewVid);
		listener = new MediaPlayer.OnPreparedListener() {
		     
			// With a separate sound track the video is muted. If the sound is already prepared
			// both start now; otherwise videoReady lets the sound's prepared listener start them.
			public void onPrepared(MediaPlayer mp) {
				videoPlayer = mp;
				video.seekTo(initVideoTime);
				if (videoAndSound){	
					mp.setVolume(0, 0);
					if (soundReady){
						mp.start();
						soundPlayer.start();
					}else{
						videoReady = true;
					}
				}else{
					mp.start();
				}
			}
		};
		// When the video ends, both players are rewound to their initial times and restarted
		// together, so each loop begins in sync.
		video.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.seekTo(initVideoTime);
				if (videoAndSound){
					if (soundPlayer.isPlaying()){
						try{soundPlayer.pause();}catch(Throwable t){}
					}
					soundPlayer.seekTo(videoTone.getSoundInitTime());
					mp.start();
					soundPlayer.start();
				}else{
					mp.start();
				}
			}
		} );		
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (inError)return true;
				Toast.makeText(CallPrompt.this, R.string.muz_video_corruct, Toast.LENGTH_LONG).show();
				inError = true;
				return true;
			}
	    });
	    vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		mmadContainer = (LinearLayout)findViewById(R.id.mmad_cont_call);
		// Tapping anywhere in the ad container also answers the call.
		mmadContainer.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View v) {
				vibrator.vibrate(25L);
				if ( videoAndSound  ){
					if (soundPlayer.isPlaying()){
						try{soundPlayer.pause();}catch(Throwable t){}
					}
				}
				if (video.isPlaying()){
					try{video.pause();}catch(Throwable t){}
				}
				answer();
			}});	    
		banner_img = (ImageView)findViewById(R.id.banner_img_call);
		banner_img.setAnimation( AnimationUtils.loadAnimation(this, R.anim.anim_zoom_enter));
		banner_img.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View v) {
				vibrator.vibrate(25L);
				if ( videoAndSound  ){
					if (soundPlayer.isPlaying()){
						try{soundPlayer.pause();}catch(Throwable t){}
					}
				}
				if (video.isPlaying()){
					try{video.pause();}catch(Throwable t){}
				}
				// A banner tap stores the sponsor URL; postCallActions opens it in a browser once
				// the call goes idle.
				if (banner != null && banner.url != null){
					config.setAnswerLogoURL( banner.url );
				}
				answer();
			}});
	    
		answer = (ImageView)findViewById(R.id.answer);
		answer.setOnClickListener( new View.OnClickListener()  {
			public void onClick(View v) {
				vibrator.vibrate(25L);
				if ( videoAndSound  ){
					if (soundPlayer.isPlaying()){
						try{soundPlayer.pause();}catch(Throwable t){}
					}
				}
				if (video.isPlaying()){
					try{video.pause();}catch(Throwable t){}
				}
				answer();
			} } );	    
		
		decline = (ImageView)findViewById(R.id.decline);
		decline.setOnClickListener( new View.OnClickListener()  {
			public void onClick(View v) {
				vibrator.vibrate(25L);
				if ( videoAndSound  ){
					if (soundPlayer.isPlaying()){
						try{soundPlayer.pause();}catch(Throwable t){}
					}
				}
				if (video.isPlaying()){
					try{video.pause();}catch(Throwable t){}
				}
				reject();
			}} );
	}
		/**
		 * Listens for call state through tm. Idle and offhook both pause playback, set success and
		 * finish. Idle also stops listening and runs postCallActions. Offhook falls through into
		 * the empty RINGING case, which does nothing.
		 */
		private class StateListener extends PhoneStateListener {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state){
					case TelephonyManager.CALL_STATE_IDLE:
						tm.listen(this,PhoneStateListener.LISTEN_NONE);
						if (!isFinishing()){
							if ( soundPlayer != null  ){
								if (soundPlayer.isPlaying()){
									try{soundPlayer.pause();}catch(Throwable t){}
								}
							}
							if (video.isPlaying()){
								try{video.pause();}catch(Throwable t){}
							}
							success = true;
							finish();
						}
						postCallActions();
				        break;
					case TelephonyManager.CALL_STATE_OFFHOOK:						
									if (!isFinishing()){ 
										if ( soundPlayer != null  ){
											if (soundPlayer.isPlaying()){
												try{soundPlayer.pause();}catch(Throwable t){}
											}
										}
										if (video.isPlaying()){
											try{video.pause();}catch(Throwable t){}
										}
										success = true;
										finish();
									}
					case TelephonyManager.CALL_STATE_RINGING:
				}
			}
			
			/**
			 * The stored URL is removed before it is opened, so each banner tap opens at most one
			 * page, after that call only.
			 */
			public void postCallActions() {
	    		String answerLogoURL = config.getAnswerLogoURL();
	    		config.removeAnswerLogoURL();
	    		if( answerLogoURL != null ) {
	    			Intent web = new Intent(Intent.ACTION_VIEW);
	    			web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | 0x80);
	    			web.addCategory(Intent.CATEGORY_BROWSABLE);
	    			web.setData(Uri.parse(answerLogoURL));
	                startActivity(web);
	    		}
	    	}
		}
		
	    /**
	     * Fetches a banner in the background. The server replies with one line: a line starting
	     * with "0" means no banner, and any other non-empty line is split into a sponsor URL and
	     * an image URL. There are at most two attempts, with one-second pauses between them. If
	     * nothing arrived and the server never sent "0", a banner stored in config is used once.
	     */
	    private class BannerDownloadTask extends AsyncTask<Void, Void, Banner> {
	        int retries = 2;
	        public BannerDownloadTask() {
	            nobanner = false;
	        }
	        @Override
	        protected void onPreExecute() {
	        	
	        }

	        /**
	         * Setting retries to -1 also stops the loop at its next check when the thread is not
	         * interrupted.
	         */
	        public void cancel() {
	            if(!isCancelled() && getStatus() == Status.RUNNING) {
	                super.cancel(true);
	            }
	            retries = -1;
	        }

	        @Override
	        protected Banner doInBackground(Void... params) {
	            Banner res = null;

	            DataInputStream in = null;
	            String line = null;
	            // Starting from 2, the post-decrement test allows at most two attempts; setting
	            // retries to -1 ends the loop at once.
	            while(retries-- > 0) {
	            	try {
	                System.err.println("BAN> (" + retries + ")");
	                // line is kept between attempts, so when the image download fails the next
	                // attempt retries only the image, not the server request.
	                if(line == null) {
	                    URL u = new URL("http", "203.0.113.10", "/adServe.php");
	                    URLConnection c = u.openConnection();
	                    in = new DataInputStream(c.getInputStream());
	                    line = in.readLine();
	                }

	                if(line != null && line.length() > 0 && !line.startsWith("0")) {
	                    // new http reply: <url>:<img-url>
	                    int sep = line.indexOf(":");
	                    sep = line.substring(sep + 1).indexOf(":") + sep + 1;
	                    String u = line.substring(0, sep);
	                    String pic = line.substring(sep + 1);

	                    res = process(u, pic, false);
	                    if(res != null) {
	                        retries = -1;
	                    }
	                    continue;
	                }
	                if(line != null && line.startsWith("0")) {
	                    retries = -1;
	                    continue;
	                }

	                // An empty or missing reply waits a second and clears line, so the next
	                // attempt asks the server again.
	                try {
	                    Thread.sleep(1000);
	                }
	                catch(Throwable e) {
	                }
	                line = null;
	                continue;
	            	}
	            	catch(Throwable e) {
	            	}
	            	finally {
	            		if(in != null) try {
	            			in.close();
	            		}
	                    catch(Throwable ignored) {
	                    }	                    
	            	}
	            	// wait before retrying after a failed request
	            	if(retries > 0) try {
	                    Thread.sleep(1000);
	                }
	                catch(Throwable e) {
	                }
	            }

	            // The stored local banner is tried only when no banner arrived and the server did
	            // not answer "0". Its settings are cleared after one use, whether or not the image
	            // loaded.
	            if(res == null && (line == null || !line.startsWith("0"))) {
	                // have local banner?
	                nobanner = true;
	                String u = config.getSponsorURL();
	                String pic = config.getBannerPath();	                
	                if(u != null && pic != null) {
	                    res =  process(u, pic, true);
	                    config.setSponsorURL(null);
	                    config.setBannerPath(null);
	                }
	            }

	            return res;
	        }

	        /**
	         * Decodes the banner image from a local file or from a URL. It returns null when the
	         * stream fails or the data cannot be decoded, so callers treat both cases as no
	         * banner.
	         */
	        private Banner process(String url, String pic, boolean local) {
	        	InputStream in = null;
	            Banner res = null;
	            try {
	            	if (local) {
	            		in = new FileInputStream(pic);
	            	}
	            	else {
	            		in = new URL(pic).openStream();
	            	}
	                Bitmap b = BitmapFactory.decodeStream(in);
	                if(b != null) {
	                	res = new Banner();
	                	res.url = url;
	                	res.bitmap = b;
	                }
	            }
	            catch(Throwable e) {
	            }
	            finally {
	            	try { in.close(); } catch (Throwable t) {}
	            }
	            return res;
	        }

	        @Override
	        protected void onPostExecute(Banner banner) {
	            if(banner != null) {
	            	CallPrompt.this.banner = banner;
	                CallPrompt.this.banner_img.setImageBitmap(CallPrompt.this.banner.bitmap);
	                CallPrompt.this.banner_img.setVisibility(View.VISIBLE);
	            }
	            else {
	            	try {
	            		mmadContainer.removeAllViews();
	            		
	                    Hashtable<String, String> metaData = new Hashtable<String, String>();
	                    metaData.put("age", config.getUserAge());
	                    MMAdView adView = new MMAdView(CallPrompt.this, "YOUR_MM_APID", "MMBannerAdBottom", 30, metaData);
	                	adView.setId(1897808289);
	                	LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
	                            LayoutParams.WRAP_CONTENT);
	                	
	                	mmadContainer.addView(adView, lp);
	                    
	                } catch (Exception ex) {
	                	Log.e("videotones.callprompt", ex.getLocalizedMessage());
	                }
	            }
	        }
	    }
	    
	    /**
	     * Sponsor URL paired with its decoded image; url is what a banner tap stores, to be opened
	     * after the call.
	     */
	    private static class Banner {
	    	public String url;
	    	public Bitmap bitmap;
	    }

}
