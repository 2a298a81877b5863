/*
 * Shows a full-screen incoming-call screen that plays a video ringtone for the caller and offers
 * answer, decline and sponsor-banner buttons. onCreate wires the views and a call-state listener,
 * then defers startPlayTone to the main-thread handler; that method looks up the contact, picks
 * and prepares the video and, when the tone has its own sound file, a second player kept in step
 * through two ready flags. A background task fetches a banner from an ad server, falling back to
 * one saved earlier. When the call ends, the listener may start a second task that saves a banner
 * for the next call, and it opens any banner link the user tapped.
 */
package telnedex.videotones.android.receiver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.internal.telephonytest.ITelephony;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.ToneDAO;
import telnedex.videotones.android.utils.ToneUtils;
import telnedex.videotones.android.views.contacts.ContactDAO;
import telnedex.videotones.android.views.contacts.ContactRow;

public class IncomingCallActivity extends Activity {

	private Vibrator vibrator;

	private TelephonyManager tm;
	private AudioManager audioManager;

	private TextView number;
	private TextView callerName;
	private ImageView photoView;
	private VideoView video;

	private ImageView answer, decline;

	private ImageView banner_img;
	/**
	 * Obtained by reflection in connectToTelephonyService and passed to AnswerIgnoreCallUtil by
	 * the answer, decline and banner buttons.
	 */
	private ITelephony telephonyService;

	private ConfigParams config;
	private ContactDAO contactDAO;
	private ToneDAO toneDAO;
	/**
	 * Shared by the video and sound error listeners, so at most one error toast is shown per
	 * screen.
	 */
	private boolean inError = false;

	private Tone videoTone;
	/**
	 * Offset in milliseconds that the video seeks to when it is prepared and each time it loops.
	 */
	private int initVideoTime;
	private MediaPlayer soundPlayer;
	private String incomingNumber;
	/**
	 * True only when the tone plays a separate sound file over a muted video; it turns false again
	 * if that file fails to prepare.
	 */
	private boolean videoAndSound;
	/**
	 * The player behind the VideoView, captured in its prepared callback; it stays null until
	 * then, which is why the key handlers check it.
	 */
	private MediaPlayer videoPlayer;
	/**
	 * Meeting point of the two players: whichever prepares first sets its own flag, and the second
	 * one, finding the other flag set, starts both.
	 */
	private boolean soundReady, videoReady;
	/**
	 * Set to false when a BannerDownloadTask is built and to true when it got no live banner and
	 * the reply was not "0"; read at call end to decide on a post-call download.
	 */
	private boolean nobanner;
	MediaPlayer.OnPreparedListener listener;
	BannerDownloadTask bannerTask;
	private Banner banner;

	/**
	 * Message 0 runs startPlayTone on the main thread, after onCreate has found the views and
	 * built the prepared listener.
	 */
	Handler hRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startPlayTone();
				break;
			}
		}

	};

	/**
	 * A decoded banner image and the link recorded when it is tapped.
	 */
	private static class Banner {
		public Bitmap bitmap;
		public String url;
	}

	/**
	 * Closes the screen once the call is answered or ends; stays registered through the call until
	 * it sees the idle state.
	 */
	private class StateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// Off-hook means the call was picked up: playback is paused and the screen closed, but
			// the listener is kept so the end of the call is still seen.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (!isFinishing()) {
					if (soundPlayer != null && soundPlayer.isPlaying()) {
						try {
							soundPlayer.pause();
						} catch (Throwable ignored) {
						}
					}
					if (video.isPlaying()) {
						try {
							video.pause();
						} catch (Throwable ignored) {
						}
					}
					finish();
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Unregisters itself so the post-call actions below run once per call.
				tm.listen(this, PhoneStateListener.LISTEN_NONE);
				if (!isFinishing()) {
					if (soundPlayer != null && soundPlayer.isPlaying()) {
						try {
							soundPlayer.pause();
						} catch (Throwable ignored) {
						}
					}
					if (video.isPlaying()) {
						try {
							video.pause();
						} catch (Throwable ignored) {
						}
					}
					finish();
				}
				// Runs even if the screen was already finishing, since the call has ended either
				// way.
				postCallActions();
				break;
			}
		}

		/**
		 * If the last banner fetch found nothing, it starts a download to keep a banner for the
		 * next call, then opens the link saved by a banner tap.
		 */
		public void postCallActions() {
			if (nobanner) {
				PostCallBannerDownloadTask task = new PostCallBannerDownloadTask();
				task.execute();
			}
			String answerLogoURL = config.getAnswerLogoURL();
			// Removed before use, so the link opens for one call only.
			config.removeAnswerLogoURL();
			if (answerLogoURL != null) {
				Intent web = new Intent(Intent.ACTION_VIEW);
				web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
						| 0x80);
				web.setData(Uri.parse(answerLogoURL));
				startActivity(web);
			}

		}
	}

	/**
	 * Places the decline button bottom right and the answer button bottom left, with button images
	 * chosen by orientation; the banner sits above the answer button in portrait and at the bottom
	 * centre in landscape.
	 */
	private void render(final int orientation) {
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			RelativeLayout.LayoutParams declineParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			declineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			declineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			decline.setImageResource(R.drawable.muz_ignore_button);
			decline.setLayoutParams(declineParams);

			RelativeLayout.LayoutParams answerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			answerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			answerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			answer.setImageResource(R.drawable.muz_answer_button);
			answer.setLayoutParams(answerParams);

			RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			bannerParams.addRule(RelativeLayout.ABOVE, R.id.answer);
			banner_img.setLayoutParams(bannerParams);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			RelativeLayout.LayoutParams landscapeDeclineParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			landscapeDeclineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			landscapeDeclineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			decline.setImageResource(R.drawable.ic_jog_dial_decline);
			decline.setLayoutParams(landscapeDeclineParams);

			RelativeLayout.LayoutParams landscapeAnswerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			landscapeAnswerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			landscapeAnswerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			answer.setImageResource(R.drawable.ic_jog_dial_answer);
			answer.setLayoutParams(landscapeAnswerParams);

			RelativeLayout.LayoutParams landscapeBannerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			landscapeBannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			landscapeBannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			banner_img.setLayoutParams(landscapeBannerParams);

			break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Undoes the solo set in onResume, so other audio streams are heard again while the screen
		// is hidden.
		audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Volume keys act on the music stream, which is the stream both players use here.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.muz_incoming_call);

		overridePendingTransition(R.anim.anim_zoom_enter,
				R.anim.anim_zoom_exit);
		// Drawn as a system overlay so the screen shows over the phone's own call screen.
		getWindow()
				.setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);

		// Shows over the lock screen, dismisses the keyguard, wakes the screen and keeps it on
		// while the call rings.
		final int flags = (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(flags);

		this.tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);

		// Must follow the line above, because it reflects on tm.
		connectToTelephonyService();

		this.config = ConfigParams.getInstance(getApplicationContext());

		this.contactDAO = ContactDAO.getInstance(getApplicationContext());
		this.toneDAO = ToneDAO.getInstance(getApplicationContext());

		this.number = (TextView) this.findViewById(R.id.preview_number);

		// The number handed over by whoever started this activity; it may be null, and the contact
		// lookup then ends at the "Unknown" contact.
		this.incomingNumber = getIntent().getStringExtra("phoneNumber");

		tm.listen(new StateListener(), PhoneStateListener.LISTEN_CALL_STATE);
		loadView();
		// The thread only posts message 0; startPlayTone itself runs on the main thread through
		// hRefresh.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				hRefresh.sendEmptyMessage(0);
			}
		};
		new Thread(r).start();
		setRequestedOrientation(config.isFullScreen() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Inside this branch isFullScreen() is false, so render always gets portrait here.
		if (!config.isFullScreen()) {
			render(config.isFullScreen() ? Configuration.ORIENTATION_LANDSCAPE
					: Configuration.ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Fills in the caller's number, name and photo, sets up the players and starts the banner
	 * fetch.
	 */
	private void startPlayTone() {
		this.number.setText(this.incomingNumber);

		ContactRow contact = null;
		try {
			contact = contactDAO.loadContactByPhone(this.incomingNumber);
		} catch (Throwable ignored) {
		}
		// A missing or failed lookup falls back to an "Unknown" contact with no photo and no tone,
		// so the default or shuffle tone is used.
		if (contact == null) {
			contact = new ContactRow();
			contact.setName("Unknown");
			contact.setPhoto(null);
			contact.setTone(null);
		}

		Bitmap photo = contact.getPhoto();
		if (photo != null) {
			this.photoView.setImageBitmap(photo);
		} else {
			this.photoView.setImageBitmap(null);
		}
		CharSequence name = contact.getName();
		this.callerName.setText(name);

		this.soundReady = false;
		this.videoReady = false;
		setUpVideoPlayer(contact);
		// Computed only after setUpVideoPlayer has chosen videoTone, since it depends on that
		// tone's status.
		this.videoAndSound = (this.videoTone != null)
				&& (this.videoTone.getStatus() == Tone.ToneStatus.VIDEO_AND_SOUNG);
		if (this.videoAndSound) {
			setUpSoundPlayer();
		}

		// Hides the previous banner until the new task delivers one in onPostExecute.
		this.banner = null;
		this.banner_img.setVisibility(View.INVISIBLE);
		this.bannerTask = new BannerDownloadTask();
		this.bannerTask.execute();
	}

	/**
	 * Picks the contact's tone, or else a shuffled tone or the configured default. An invalid
	 * contact or default tone is removed from its store and the bundled raw video plays instead.
	 * For example, a contact whose tone is INVALID gets a toast, loses the tone, and the screen
	 * plays the raw default from config.getDefaultRawVideoInit().
	 */
	private void setUpVideoPlayer(ContactRow contact) {
		this.videoTone = contact.getTone();
		boolean contactTone = true;
		boolean defaultTone = false;
		if (this.videoTone == null) {
			contactTone = false;
			if (config.isShuffle()) {
				this.videoTone = ToneUtils
						.getShuffleTone(toneDAO, getContentResolver());
			} else {
				defaultTone = true;
				this.videoTone = config.getDefaultVideoTone();
			}
		}
		if (this.videoTone != null) {
			if (this.videoTone.getStatus() == Tone.ToneStatus.INVALID) {
				if (contactTone) {
					Toast.makeText(this, R.string.muz_invalid_contact_tones,
							Toast.LENGTH_LONG).show();
					contact.setTone(null);
					contactDAO.remove(contact.getContactId());
				}
				if (defaultTone) {
					config.removeDefaultVideoTone();
				}
				this.video.setVideoURI(ConfigParams.getDefaultRawVideoUri());
				this.initVideoTime = config.getDefaultRawVideoInit();
			} else {
				this.video.setVideoPath(this.videoTone.getVideoPath());
				this.initVideoTime = this.videoTone.getVideoInitTime();
			}
		} else {
			this.video.setVideoURI(ConfigParams.getDefaultRawVideoUri());
			this.initVideoTime = config.getDefaultRawVideoInit();
		}
		video.requestFocus();
		// listener is built in loadView, so loadView must run before this method.
		video.setOnPreparedListener(listener);
	}

	/**
	 * Builds and prepares the second player for the tone's sound file; its prepare, completion and
	 * error listeners share state with the video's listeners.
	 */
	private void setUpSoundPlayer() {
		this.soundPlayer = new MediaPlayer();
		this.soundPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// When the sound ends, both players go back to their start offsets and restart
					// together, so they stay in step on each loop.
					public void onCompletion(MediaPlayer mp) {
						soundPlayer.seekTo(videoTone.getSoundInitTime());
						if (video.isPlaying()) {
							try {
								video.pause();
							} catch (Throwable ignored) {
							}
						}
						video.seekTo(initVideoTime);
						video.start();
						soundPlayer.start();
					}
				});
		this.soundPlayer
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					// Starts both players only if the video is already prepared; otherwise it sets
					// soundReady and leaves the start to the video's prepared listener.
					public void onPrepared(MediaPlayer mp) {
						soundPlayer.seekTo(videoTone.getSoundInitTime());
						if (videoReady) {
							video.start();
							soundPlayer.start();
						} else {
							soundReady = true;
						}
					}
				});
		this.soundPlayer
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					public boolean onError(MediaPlayer mp, int what, int extra) {
						if (!inError) {
							Toast.makeText(IncomingCallActivity.this,
									R.string.muz_sound_corruct,
									Toast.LENGTH_LONG).show();
							inError = true;
						}
						return true;
					}
				});
		try {
			this.soundPlayer.setDataSource(this.videoTone.getSoundPath());
			this.soundPlayer.prepare();
		} catch (Exception ex) {
			ex.printStackTrace();
			// The video then plays alone, with its own sound.
			this.videoAndSound = false;
			this.soundPlayer.release();
			this.soundPlayer = null;
			Toast.makeText(IncomingCallActivity.this, R.string.muz_sound_corruct, Toast.LENGTH_LONG).show();
		}
	}

	private void loadView() {
		this.photoView = (ImageView) findViewById(R.id.preview_photo);
		this.callerName = (TextView) findViewById(R.id.preview_name);
		this.video = (VideoView) findViewById(R.id.previewVid);
		// The video's prepared callback: it seeks to initVideoTime and, with a separate sound,
		// mutes the video and waits for or joins the sound player.
		listener = new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				videoPlayer = mp;
				video.seekTo(initVideoTime);
				if (videoAndSound) {
					// The video is muted because the sound comes from soundPlayer.
					mp.setVolume(0.0f, 0.0f);
					if (soundReady) {
						mp.start();
						soundPlayer.start();
					} else {
						videoReady = true;
					}
				} else {
					mp.start();
				}
			}
		};
		// Looping mirrors the sound player's completion handler: the sound is paused, both go back
		// to their offsets, and both restart together.
		this.video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.seekTo(initVideoTime);
				if (videoAndSound) {
					if (soundPlayer.isPlaying()) {
						try {
							soundPlayer.pause();
						} catch (Throwable ignored) {
						}
					}
					soundPlayer.seekTo(videoTone.getSoundInitTime());
					mp.start();
					soundPlayer.start();
				} else {
					mp.start();
				}
			}
		});
		this.video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (!inError) {
					Toast.makeText(IncomingCallActivity.this,
							R.string.muz_video_corruct, Toast.LENGTH_LONG)
							.show();
					inError = true;
				}
				return true;
			}
		});

		this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		this.banner_img = (ImageView) findViewById(R.id.banner_img);
		this.banner_img.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.anim_zoom_enter));
		// Tapping the banner saves its link to open after the call, then answers the call like the
		// answer button.
		this.banner_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				vibrator.vibrate(25);
				if (videoAndSound && soundPlayer.isPlaying()) {
					try {
						soundPlayer.pause();
					} catch (Throwable ignored) {
					}
				}
				if (video.isPlaying()) {
					try {
						video.pause();
					} catch (Throwable ignored) {
					}
				}
				// With no banner loaded, or one without a link, nothing is saved and the call is
				// still answered.
				if (banner != null) {
					if (banner.url != null) {
						config.setAnswerLogoURL(banner.url);
					}
				}
				AnswerIgnoreCallUtil.answerCall(IncomingCallActivity.this,
						telephonyService);
			}
		});

		this.answer = (ImageView) findViewById(R.id.answer);
		this.answer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vibrator.vibrate(25);
				if (videoAndSound && soundPlayer.isPlaying()) {
					try {
						soundPlayer.pause();
					} catch (Throwable ignored) {
					}
				}
				if (video.isPlaying()) {
					try {
						video.pause();
					} catch (Throwable ignored) {
					}
				}
				AnswerIgnoreCallUtil.answerCall(IncomingCallActivity.this,
						telephonyService);
			}
		});

		this.decline = (ImageView) findViewById(R.id.decline);
		this.decline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vibrator.vibrate(25);
				if (videoAndSound && soundPlayer.isPlaying()) {
					try {
						soundPlayer.pause();
					} catch (Throwable ignored) {
					}
				}
				if (video.isPlaying()) {
					try {
						video.pause();
					} catch (Throwable ignored) {
					}
				}
				AnswerIgnoreCallUtil.ignoreCall(IncomingCallActivity.this,
						telephonyService);
			}
		});
	}

	/**
	 * Releases the sound player only when it was in use, then stops the video.
	 */
	private void stopPlayTone() {
		if (videoAndSound) {
			soundPlayer.stop();
			soundPlayer.release();
			soundPlayer = null;
		}
		video.stopPlayback();
	}

	/**
	 * Cancels the banner fetch first so it stops retrying; errors from stopping the players are
	 * ignored because the screen is going away.
	 */
	@Override
	public void onDestroy() {
		if (bannerTask != null) {
			bannerTask.cancel();
		}
		try {
			stopPlayTone();
		} catch (Throwable ignored) {
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			consumed = true;
			// Volume keys are consumed here and mute the ringtone: the separate sound player if
			// there is one, otherwise the video's own player once it has been prepared.
			if (this.videoAndSound) {
				this.soundPlayer.setVolume(0.0f, 0.0f);
			} else {
				if (this.videoPlayer != null) {
					this.videoPlayer.setVolume(0.0f, 0.0f);
				}
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed;
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			consumed = true;
			if (this.videoAndSound) {
				this.soundPlayer.setVolume(0.0f, 0.0f);
			} else {
				if (this.videoPlayer != null) {
					this.videoPlayer.setVolume(0.0f, 0.0f);
				}
			}
		} else {
			consumed = super.onKeyUp(keyCode, event);
		}
		return consumed;
	}

	/**
	 * Left empty so Back cannot close the ringing screen.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Calls TelephonyManager's non-public getITelephony through reflection on its runtime class;
	 * if any step fails the activity finishes, so the screen is not shown without the service.
	 */
	private void connectToTelephonyService() {
		try {
			Class<?> c = Class.forName(this.tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			this.telephonyService = (ITelephony) m.invoke(this.tm);
		} catch (Exception ex) {
			finish();
		}
	}

	/**
	 * Fetches one banner for the ringing screen, trying at most twice and falling back to a banner
	 * saved by an earlier post-call download.
	 */
	private class BannerDownloadTask extends AsyncTask<Void, Void, Banner> {
		int retries = 2;

		public BannerDownloadTask() {
			// Runs when the task is built on the main thread, so postCallActions sees false unless
			// this fetch ends with no banner.
			nobanner = false;

		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Setting retries to -1 makes the next loop check fail, which stops further attempts even
		 * if the task was not yet running.
		 */
		public void cancel() {
			if (!isCancelled())
				if (getStatus() == AsyncTask.Status.RUNNING)
					super.cancel(true);
			retries = -1;
		}

		@Override
		protected Banner doInBackground(Void... p) {

			Banner res = null;

			DataInputStream in = null;
			String line = null;
			// With retries starting at 2, the check passes at 2 and at 1, then fails, giving at
			// most two attempts; the log line prints 1 and then 0.
			while (retries-- > 0) {
				try {
					System.err.println("BAN> (" + retries + ")");
					// A reply that was read but whose picture failed to decode is kept and parsed
					// again on the next attempt, without calling the server again.
					if (line == null) {
						URL adServeUrl = new URL(
								"http://203.0.113.10/~videop/adServe.php");

						URLConnection connection = adServeUrl.openConnection();
						in = new DataInputStream(connection.getInputStream());
						line = in.readLine();
					}
					if ((line != null) && (line.length() > 0)
							&& (!line.startsWith("0"))) {
						// reply is "<sponsor url>:<picture url>"; the first colon belongs to the sponsor url's scheme
						int inx = line.indexOf(":");
						// For a reply "x:y:z:w", the first colon is at 1 and the next one is 1
						// character into "y:z:w", so inx = 1 + 1 + 1 = 3, giving u = "x:y" and pic
						// = "z:w".
						inx += line.substring(inx + 1).indexOf(":") + 1;
						String u = line.substring(0, inx);
						String pic = line.substring(inx + 1);
						res = process(u, pic, false);
						if (res != null) {
							// A decoded picture ends the loop; a failed decode leaves retries as
							// it was, so the loop tries again.
							retries = -1;
						}
					} else if ((line != null) && (line.startsWith("0"))) {
						retries = -1;
					} else {
						// An empty or missing reply is dropped so the next attempt calls the
						// server again after a one-second pause.
						line = null;
						try {
							Thread.sleep(1000);
						} catch (Throwable ignored) {
						}
					}
				} catch (Throwable ignored) {
					if (retries > 0) {
						try {
							Thread.sleep(1000);
						} catch (Throwable ignoredSleep) {
						}

					}
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Throwable ignored) {
						}
					}
				}

			}
			// Falls back to the banner file and link stored by PostCallBannerDownloadTask, and
			// sets nobanner so a new one is fetched after this call.
			if (res == null) {
				if ((line == null) || (!line.startsWith("0"))) {
					nobanner = true;
					String u = config.getSponsorURL();
					String pic = config.getBannerPath();
					if ((u != null) && (pic != null)) {
						res = process(u, pic, true);
						// The stored pair is cleared even when decoding fails, so each saved
						// banner is offered once.
						config.setSponsorURL(null);
						config.setBannerPath(null);
					}
				}
			}
			return res;
		}

		/**
		 * Decodes pic from a local file when local is true, otherwise from the URL, and pairs it
		 * with link u. It returns null if opening or decoding fails.
		 */
		private Banner process(String u, String pic, boolean local) {
			InputStream in = null;
			Banner bn = null;
			try {
				if (local == true) {
					in = new FileInputStream(pic);
				} else {
					in = (new URL(pic)).openStream();
				}
				Bitmap b = BitmapFactory.decodeStream(in);
				if (b != null) {
					bn = new Banner();
					bn.url = u;
					bn.bitmap = b;
				}
			} catch (Throwable ignored) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Throwable ignored) {
					}
				}
			}
			return bn;
		}

		/**
		 * Runs on the main thread, so it can store the banner for the click handler and show the
		 * image.
		 */
		@Override
		protected void onPostExecute(Banner banner) {
			if (banner != null) {
				IncomingCallActivity.this.banner = banner;
				IncomingCallActivity.this.banner_img.setImageBitmap(banner.bitmap);
				IncomingCallActivity.this.banner_img.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * After the call, it fetches a banner the same way, with three-second pauses, and saves it to
	 * a file for the next incoming call rather than showing it.
	 */
	private class PostCallBannerDownloadTask extends AsyncTask<Void, Void, Void> {
		int retries = 2;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... p) {
			DataInputStream in = null;
			String line = null;
			while (retries-- > 0) {
				try {
					System.err.println("BAN PostCall> (" + retries + ")");
					if (line == null) {
						URL adServeUrl = new URL(
								"http://203.0.113.10/~videop/adServe.php");

						URLConnection connection = adServeUrl.openConnection();
						in = new DataInputStream(connection.getInputStream());
						line = in.readLine();
					}
					if ((line != null) && (line.length() > 0)
							&& (!line.startsWith("0"))) {
						// reply is "<sponsor url>:<picture url>"; the first colon belongs to the sponsor url's scheme
						int inx = line.indexOf(":");
						inx += line.substring(inx + 1).indexOf(":") + 1;
						String u = line.substring(0, inx);
						String pic = line.substring(inx + 1);
						if (process(u, pic)) {
							retries = -1;
						}
					} else if ((line != null) && (line.startsWith("0"))) {
						retries = -1;
					} else {
						line = null;
						try {
							Thread.sleep(3000);
						} catch (Throwable ignored) {
						}
					}
				} catch (Throwable ignored) {
					if (retries > 0) {
						try {
							Thread.sleep(3000);
						} catch (Throwable ignoredSleep) {
						}

					}
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Throwable ignored) {
						}
					}
				}

			}
			return null;
		}

		/**
		 * Copies the picture into the download folder and records its path and link in config,
		 * where the next BannerDownloadTask finds them. It returns false on any failure, which
		 * leaves the loop free to try again.
		 */
		private boolean process(String u, String pic) {
			InputStream in = null;
			FileOutputStream out = null;
			try {
				// The name keeps the picture's extension, for example "a/b.png" gives
				// "incoming_banner.png", so each download replaces the last one of that type; a
				// pic with no dot makes substring throw, and the method returns false.
				String fileName = "incoming_banner"
						+ pic.substring(pic.lastIndexOf("."));

				File bannerFile = new File(ConfigParams.getDownloadFolder(), fileName);

				if (!bannerFile.exists()) {
					bannerFile.createNewFile();
				}
				in = (new URL(pic)).openConnection().getInputStream();
				out = new FileOutputStream(bannerFile);
				byte[] buffer = new byte[1024];
				int l;
				while (true) {
					l = in.read(buffer);
					if (l == -1) {
						break;
					}
					out.write(buffer, 0, l);
				}
				// Stored only after the whole file is written, so a failed copy never records a
				// path.
				config.setSponsorURL(u);
				config.setBannerPath(bannerFile.getAbsolutePath());
				return true;
			} catch (Throwable e) {
				return false;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Throwable ignored) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Throwable ignored) {
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void b) {
		}

	}
}
