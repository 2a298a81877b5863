/*
 * Full-screen incoming-call screen that shows the caller's name, number and photo, plays a video
 * ringtone and lets the user answer or decline. onCreate wires the views and listeners, gets the
 * telephony binder by reflection, and posts a message back to the main thread that runs
 * startPlayTone. The tone's video plays through the VideoView. When the tone has a separate sound
 * track, a second MediaPlayer plays it with the video muted, and the two start together once both
 * are prepared. A call-state listener pauses playback and finishes the activity once the call is
 * answered or ends.
 */
package telnedex.videotones.android.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.admob.android.ads.AdView;
import com.android.internal.telephonytest.ITelephony;

import java.lang.reflect.Method;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.Tone.ToneStatus;
import telnedex.videotones.android.tone.ToneDAO;
import telnedex.videotones.android.utils.ToneUtils;
import telnedex.videotones.android.views.contacts.ContactDAO;
import telnedex.videotones.android.views.contacts.ContactRow;

public class IncomingCallAdModActivity extends Activity
{

	private ImageView photoView;

	private TextView callerName;

	private VideoView video;

	/**
	 * The VideoView's internal player, captured when it is prepared; it stays null until then,
	 * which the key handlers check before muting.
	 */
	private MediaPlayer videoPlayer;

	/**
	 * Shared prepared listener for the video; loadView builds it and setUpVideoPlayer attaches it
	 * to whichever source was chosen.
	 */
	MediaPlayer.OnPreparedListener listener;

	private MediaPlayer soundPlayer;

	private Vibrator vibrator;

	private Tone videoTone;

	private String incomingNumber;

	private TelephonyManager tm;

	private ConfigParams config;

	private ToneDAO toneDAO;

	private ContactDAO contactDAO;

	private ImageView answer;

	private ImageView decline;

	private TextView number;

	private ITelephony telephonyService;

	/**
	 * Offset in milliseconds where the video starts and restarts on each loop.
	 */
	private int initVideoTime;

	// VIDEO _AND_ SOUND
	private boolean videoAndSound = false;
	/**
	 * Readiness handshake: whichever player finishes preparing first sets its own flag, and the
	 * second, on seeing that flag, starts both.
	 */
	private boolean videoReady;
	private boolean soundReady;

	private AudioManager audioManager;

	/**
	 * Set after the first playback error, so video and sound errors together show only one toast.
	 */
	private boolean inError = false;

	private AdView ad_mod;

	/**
	 * Places the ad banner and the answer and decline buttons for the given orientation. Portrait
	 * stacks the banner at a fixed height above the answer button; landscape pins all three to the
	 * bottom. Any other value leaves the layout unchanged.
	 */
	private void render(int orientation)
	{
		switch (orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			// AD ACTION
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					getResources().getDimensionPixelSize(R.dimen.incoming_banner_height));
			adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			adParams.addRule(RelativeLayout.ABOVE, R.id.answer);
			ad_mod.setLayoutParams(adParams);

			// DECLINE ACTION
			RelativeLayout.LayoutParams declineParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, getResources()
							.getDimensionPixelSize(R.dimen.muz_incoming_button_height));
			declineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			declineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			decline.setImageResource(R.drawable.muz_ignore_button);
			decline.setLayoutParams(declineParams);

			// ANSWER ACTION
			RelativeLayout.LayoutParams answerParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, getResources()
							.getDimensionPixelSize(R.dimen.muz_incoming_button_height));
			answerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			answerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			answer.setImageResource(R.drawable.muz_answer_button);
			answer.setLayoutParams(answerParams);

			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// DECLINE ACTION
			declineParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			declineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			declineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			decline.setImageResource(R.drawable.ic_jog_dial_decline);
			decline.setLayoutParams(declineParams);

			// ANSWER ACTION
			answerParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			answerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			answerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			answer.setImageResource(R.drawable.ic_jog_dial_answer);
			answer.setLayoutParams(answerParams);

			// AD ACTION
			adParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, getResources()
							.getDimensionPixelSize(R.dimen.incoming_banner_height));
			adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			ad_mod.setLayoutParams(adParams);
			break;

		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop()
	{
		
		super.onStop();
	}
	
	@Override
	protected void onPause()
	{
		// Solo on the music stream is held only while the screen is in front, so other streams are
		// muted only during the tone.
		audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.muz_incoming_call_admod);
		
		overridePendingTransition(R.anim.anim_zoom_enter, R.anim.anim_zoom_exit);

		// The overlay window type plus these flags let the screen appear over the keyguard and
		// wake the display while the phone rings.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		getWindow().addFlags(flags);
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Needs tm set first, since it reflects on the TelephonyManager's runtime class.
		connectToTelephonyService();
		config = ConfigParams.getInstance(getApplicationContext());

		contactDAO = ContactDAO.getInstance(getApplicationContext());
		toneDAO = ToneDAO.getInstance(getApplicationContext());

		number = (TextView) findViewById(R.id.preview_number);
		// Number from the starting intent; it is both displayed and used for the contact lookup.
		incomingNumber = getIntent().getStringExtra("phoneNumber");

		// A fresh listener is registered here; it unregisters itself when the call goes idle.
		tm.listen(new StateListener(), PhoneStateListener.LISTEN_CALL_STATE);

		loadView();

		// The thread only sends message 0. The handler then runs startPlayTone on the main thread,
		// after onCreate has returned.
		Runnable r = new Runnable()
		{

			@Override
			public void run()
			{
				hRefresh.sendEmptyMessage(0);
			}

		};
		new Thread(r).start();

		// Full-screen mode forces landscape, otherwise portrait; render is applied only in the
		// portrait case.
		setRequestedOrientation(config.isFullScreen() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (!config.isFullScreen())
		{
			render(config.isFullScreen() ? Configuration.ORIENTATION_LANDSCAPE
					: Configuration.ORIENTATION_PORTRAIT);
		}

	}

	/**
	 * Created on the main thread during construction, so its messages run there. Message 0 starts
	 * playback and other messages are ignored.
	 */
	Handler hRefresh = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				startPlayTone();
				break;
			default:
				break;
			}
		}

	};

	private void startPlayTone()
	{

		number.setText(incomingNumber);

		// Any failure in the lookup is swallowed and treated like no match, which gives an
		// "Unknown" placeholder with no photo and no tone.
		ContactRow row = null;
		try
		{
			row = contactDAO.loadContactByPhone(incomingNumber);
		}
		catch (Throwable e)
		{
		}

		if (row == null)
		{
			row = new ContactRow();
			row.setName("Unknown");
			row.setPhoto(null);
			row.setTone(null);
		}

		Bitmap photo = row.getPhoto();
		if (photo != null)
		{
			photoView.setImageBitmap(photo);
		}
		else
		{
			photoView.setImageBitmap(null);
		}

		CharSequence name = row.getName();
		callerName.setText(name);

		// Both flags are reset before either player is set up, so a stale value cannot start
		// playback early.
		soundReady = false;
		videoReady = false;
		setUpVideoPlayer(row);
		// Computed after setUpVideoPlayer because that method chooses videoTone; setUpSoundPlayer
		// may set it back to false if the sound file cannot be prepared.
		videoAndSound = videoTone != null && videoTone.getStatus() == ToneStatus.VIDEO_AND_SOUNG;
		if (videoAndSound)
		{
			setUpSoundPlayer();
		}
	}

	/**
	 * Picks the contact's own tone, else a shuffled one or the configured default. An INVALID tone
	 * falls back to the built-in raw video. An invalid contact tone shows a toast and removes the
	 * contact's stored entry, and an invalid default is cleared from config. An invalid shuffled
	 * tone is left as is, since neither flag is set. A null tone also uses the raw video.
	 */
	private void setUpVideoPlayer(ContactRow row)
	{
		videoTone = row.getTone();

		boolean contactTone = true;
		boolean defaultTone = false;

		if (videoTone == null)
		{
			contactTone = false;
			if (config.isShuffle())
			{
				videoTone = ToneUtils.getShuffleTone(toneDAO, getContentResolver());
			}
			else
			{
				defaultTone = true;
				videoTone = config.getDefaultVideoTone();
			}
		}
		if (videoTone != null)
		{
			if (videoTone.getStatus() == ToneStatus.INVALID)
			{
				if (contactTone)
				{
					Toast.makeText(IncomingCallAdModActivity.this, R.string.muz_invalid_contact_tones,
							Toast.LENGTH_LONG).show();
					row.setTone(null);
					contactDAO.remove(row.getContactId());
				}
				if (defaultTone)
				{
					config.removeDefaultVideoTone();
				}
				video.setVideoURI(ConfigParams.getDefaultRawVideoUri());
				initVideoTime = config.getDefaultRawVideoInit();
			}
			else
			{
				video.setVideoPath(videoTone.getVideoPath());
				initVideoTime = videoTone.getVideoInitTime();
			}
		}
		else
		{
			video.setVideoURI(ConfigParams.getDefaultRawVideoUri());
			initVideoTime = config.getDefaultRawVideoInit();
		}
		video.requestFocus();
		video.setOnPreparedListener(listener);
	}

	private void setUpSoundPlayer()
	{
		// Separate player for the tone's sound track, prepared synchronously below; the video's
		// prepared listener mutes the video so only this track is heard.
		soundPlayer = new MediaPlayer();

		soundPlayer.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// When the sound track ends, both players restart from their start offsets so they
				// stay aligned. For example, a 10 s sound restarts the video every 10 s even if
				// the video is longer.
				soundPlayer.seekTo(videoTone.getSoundInitTime());
				if (video.isPlaying())
				{
					try
					{
						video.pause();
					}
					catch (Throwable e)
					{
					}
				}
				video.seekTo(initVideoTime);
				video.start();
				soundPlayer.start();
			}
		});

		soundPlayer.setOnPreparedListener(new OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				soundPlayer.seekTo(videoTone.getSoundInitTime());
				if (videoReady)
				{
					video.start();
					soundPlayer.start();
				}
				else
				{
					soundReady = true;
				}
			}
		});
		soundPlayer.setOnErrorListener(new OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				if (!inError)
				{
					Toast.makeText(IncomingCallAdModActivity.this, R.string.muz_sound_corruct, Toast.LENGTH_LONG)
							.show();
					inError = true;
				}
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});

		try
		{
			soundPlayer.setDataSource(videoTone.getSoundPath());
			soundPlayer.prepare();
		}
		catch (Exception e)
		{

			e.printStackTrace();
			// The video then plays alone, with its own sound.
			videoAndSound = false;
			soundPlayer.release();
			soundPlayer = null;
			Toast.makeText(IncomingCallAdModActivity.this, R.string.muz_sound_corruct, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pauses any playing tone and finishes when the call is answered (OFFHOOK) or ends (IDLE).
	 * IDLE also unregisters this listener and runs postCallActions, even if the activity is
	 * already finishing.
	 */
	private class StateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				// Unregistered first, so later state changes no longer reach this screen.
				tm.listen(this, PhoneStateListener.LISTEN_NONE);
				if (!isFinishing())
				{
					if (soundPlayer != null && soundPlayer.isPlaying())
					{
						try
						{
							soundPlayer.pause();
						}
						catch (Throwable e)
						{
						}
					}
					if (video.isPlaying())
					{
						try
						{
							video.pause();
						}
						catch (Throwable e)
						{
						}
					}
					finish();
				}
				// Runs outside the isFinishing check, so the URL opens even when a button has
				// already finished the activity.
				postCallActions();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (!isFinishing())
				{
					if (soundPlayer != null && soundPlayer.isPlaying())
					{
						try
						{
							soundPlayer.pause();
						}
						catch (Throwable e)
						{
						}
					}
					if (video.isPlaying())
					{
						try
						{
							video.pause();
						}
						catch (Throwable e)
						{
						}
					}
					finish();
				}
				break;
			}
		}

		/**
		 * Opens the stored answer URL at most once: it is read and then removed from config, so a
		 * second IDLE finds null and does nothing.
		 */
		public void postCallActions()
		{
			String url = config.getAnswerLogoURL();
			config.removeAnswerLogoURL();
			if (url != null)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
						| 0x80;
				i.setFlags(flags);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		}
	}

	private void loadView()
	{

		photoView = (ImageView) findViewById(R.id.preview_photo);
		callerName = (TextView) findViewById(R.id.preview_name);

		video = (VideoView) findViewById(R.id.previewVid);
		// Seeks to the start offset. With a separate sound track it mutes the video and joins the
		// readiness handshake; otherwise it starts the video with its own sound.
		listener = new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				videoPlayer = mp;
				video.seekTo(initVideoTime);
				if (videoAndSound)
				{
					mp.setVolume(0, 0);
					if (soundReady)
					{
						mp.start();
						soundPlayer.start();
					}
					else
					{
						videoReady = true;
					}
				}
				else
				{
					mp.start();
				}
			}
		};
		// Loops the video from its start offset. With a separate track, it also pauses, rewinds
		// and restarts the sound so both begin together.
		video.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.seekTo(initVideoTime);
				if (videoAndSound)
				{
					if (soundPlayer.isPlaying())
					{
						try
						{
							soundPlayer.pause();
						}
						catch (Throwable e)
						{
						}
					}
					soundPlayer.seekTo(videoTone.getSoundInitTime());
					mp.start();
					soundPlayer.start();
				}
				else
				{
					mp.start();
				}
			}
		});
		video.setOnErrorListener(new OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				if (!inError)
				{
					Toast.makeText(IncomingCallAdModActivity.this, R.string.muz_video_corruct,
							Toast.LENGTH_LONG).show();
					inError = true;
				}
				return true;
			}
		});

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		ad_mod = (AdView) findViewById(R.id.mmad_cont_call);
		// Tapping the ad answers the call, exactly like the answer button.
		ad_mod.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A 25 ms haptic tick, then playback is paused before the call is handed to the
				// utility.
				vibrator.vibrate(25);
				if (videoAndSound)
				{
					if (soundPlayer.isPlaying())
					{
						try
						{
							soundPlayer.pause();
						}
						catch (Throwable e)
						{
						}
					}
				}
				if (video.isPlaying())
				{
					try
					{
						video.pause();
					}
					catch (Throwable e)
					{
					}
				}
				AnswerIgnoreCallUtil.answerCall(IncomingCallAdModActivity.this, telephonyService);
			}
		});
		answer = (ImageView) findViewById(R.id.answer);
		answer.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				vibrator.vibrate(25);
				if (videoAndSound)
				{
					if (soundPlayer.isPlaying())
					{
						try
						{
							soundPlayer.pause();
						}
						catch (Throwable e)
						{
						}
					}
				}
				if (video.isPlaying())
				{
					try
					{
						video.pause();
					}
					catch (Throwable e)
					{
					}
				}
				AnswerIgnoreCallUtil.answerCall(IncomingCallAdModActivity.this, telephonyService);
			}
		});
		decline = (ImageView) findViewById(R.id.decline);
		decline.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				vibrator.vibrate(25);
				if (videoAndSound)
				{
					if (soundPlayer.isPlaying())
					{
						try
						{
							soundPlayer.pause();
						}
						catch (Throwable e)
						{
						}
					}
				}
				if (video.isPlaying())
				{
					try
					{
						video.pause();
					}
					catch (Throwable e)
					{
					}
				}
				// Declines through the shared utility, which also finishes this activity.
				AnswerIgnoreCallUtil.ignoreCall(IncomingCallAdModActivity.this, telephonyService);
			}
		});
	}

	/**
	 * Releases the sound player only when one is kept; videoAndSound is false whenever
	 * setUpSoundPlayer failed and released its own player.
	 */
	private void stopPlayTone()
	{
		if (videoAndSound)
		{
			soundPlayer.stop();
			soundPlayer.release();
			soundPlayer = null;
		}
		video.stopPlayback();
	}

	@Override
	public void onDestroy()
	{

		// Teardown failures are swallowed so that super.onDestroy still runs.
		try
		{
			stopPlayTone();
		}
		catch (Throwable e)
		{

		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys mute the tone instead of changing the volume
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{

			// Muting goes to the player carrying the audible track: the separate sound player when
			// there is one, else the video's player once it is prepared.
			if (videoAndSound)
			{
				soundPlayer.setVolume(0, 0);
			}
			else
			{
				if (videoPlayer != null)
				{
					videoPlayer.setVolume(0, 0);
				}
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Key-up is consumed the same way, so neither half of the press reaches the system volume.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{

			if (videoAndSound)
			{
				soundPlayer.setVolume(0, 0);
			}
			else
			{
				if (videoPlayer != null)
				{
					videoPlayer.setVolume(0, 0);
				}
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The empty override keeps the back key from leaving the call screen.
	 */
	@Override	
	public void onBackPressed()
	{		
		
	}

	/**
	 * Calls the hidden getITelephony method of the runtime TelephonyManager class by reflection.
	 * On any exception the activity is finished and telephonyService stays null.
	 */
	private void connectToTelephonyService()
	{
		try
		{
			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony) m.invoke(tm);
		}
		catch (Exception e)
		{
			finish();
		}
	}
}
