/*
 * Plays a tone and lets the user trim where it starts. A tone is a video clip or, for custom
 * tones, a separate sound track played alongside a muted video. onCreate parses the tone from the
 * intent, chooses edit or playback mode, wires the listeners and calls reproduce, which loads the
 * video, prepares a sound player for custom tones and starts a repeating task that refreshes the
 * bars. The video and sound prepared callbacks share the videoReady and soundReady flags, so
 * whichever finishes second starts both. In playback mode, touches reveal the controls in
 * landscape and a delayed task hides them again. In edit mode, the OK button returns the chosen
 * start times as the activity result. A background task fetches a banner and falls back to a
 * cached one.
 */
package telnedex.videotones.android.settings;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.widget.RelativeLayout.ABOVE;
import static android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_PARENT_TOP;
import static android.widget.RelativeLayout.BELOW;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import telnedex.videotones.android.R;
import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.exception.VideoTonezException;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.utils.MyUtils;
import telnedex.videotones.android.utils.ToneUtils;

/**
 * Pantalla de edicio de recortes
 */
public class EditToneActivity extends Activity {

    /**
     * The pending bar-refresh task. reproduce cancels it before starting a new chain, and each
     * task creates its successor when it finishes.
     */
    BarController barController;
    /**
     * Replaced by playNextVideo and playPreviousTone. Every CUSTOM_TONE check in the class reads
     * the current value.
     */
    private Tone tone; // Video a editar / reproducir
    /**
     * soundButtons and soundPanel are both looked up from R.id.sound_pane in onCreate, so they
     * refer to the same view.
     */
    private RelativeLayout videoButtons, controlsPane, soundButtons, soundPanel;
    private Button ok, play, back, next, share;
    private VideoView video;
    private TextView name, videoInit, videoDuration, soundInit, soundDuration;
    private SeekBar videoBar, soundBar;
    /**
     * Created in reproduce only for CUSTOM_TONE tones, which is why its uses sit behind that type
     * check.
     */
    private MediaPlayer soundPlayer;
    private Display display;
    /**
     * Non-null while a hide delay is pending. showButtons reads it so that repeated taps do not
     * stack delays.
     */
    ButtonsController buttonsController;
    private Animation animation;
    /**
     * Start handshake, reset to false by reproduce. The prepared callback that runs first sets its
     * own flag; the one that runs second sees that flag and starts both players. A tone with
     * INVALID status leaves both flags false, so neither player starts.
     */
    private boolean videoReady, soundReady;
    /**
     * inError limits the error toast to one per failure and is cleared when the user drags a bar.
     * playVideo comes from the intent and forces non-edit mode.
     */
    private boolean inError = false, playVideo = false;


    /**
     * Gestor de eventos de movimiento sobre el video
     */
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        /**
         * Muestra botones, si es apropiado (ni durante edicion, ni modo vertical, ni otro retardo en curso)
         */
        private void showButtons() {
            // Rotation 0 or 180 counts as portrait; 90 and 270 count as landscape.
            final boolean vertical = display.getOrientation() == Surface.ROTATION_0
                    || display.getOrientation() == Surface.ROTATION_180;
            // Controls only appear on touch in landscape playback. The pending-controller check
            // stops a second tap from restarting the animation or adding another hide task.
            if (editTime || vertical || buttonsController != null) return;
            // Musica no tiene controles superiores
            if (tone.getType() != Tone.ToneType.CUSTOM_TONE)
                videoButtons.setVisibility(VISIBLE); // mostramos los botones del video
            controlsPane.setVisibility(VISIBLE);  // parte inferior de los botones
            if (tone.getType() != Tone.ToneType.CUSTOM_TONE)
                videoButtons.startAnimation(animation);
            controlsPane.startAnimation(animation);
            (buttonsController = new ButtonsController()).execute();  // iniciamos el retardo para esconderlos
        }

        // Tap and scroll are not consumed. Only down, fling and long press act on the video.
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        // Each long press shows the display width and height in an alert and then toggles play and
        // pause.
        public void onLongPress(MotionEvent e) {
            MyUtils.showAlert(EditToneActivity.this, "SIZE", "" + display.getWidth() + " " + display.getHeight(), null);
            playPause();
        }

        // A fling reveals the controls just as a touch down does.
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            showButtons();
            return true;
        }

        // Returning true on down lets the detector keep tracking the gesture, so fling and long
        // press can be recognised later.
        public boolean onDown(MotionEvent e) { // al pulsar en la pantalla
            showButtons();
            return true;
        }
    };

    /**
     * Sets visibility and placement of the panes for one orientation. It is called from onCreate
     * with the orientation derived from the display rotation, and from onConfigurationChanged. In
     * landscape, the controls only appear later through showButtons.
     */
    private void render(int orientation) {
        switch (orientation) {
            case ORIENTATION_PORTRAIT:
                name.setVisibility(VISIBLE);
                // Example: with editTime true and a CUSTOM_TONE, the sound pane is VISIBLE. With
                // editTime false, it is GONE whatever the type.
                soundButtons.setVisibility(!editTime ? GONE : tone.getType() == Tone.ToneType.CUSTOM_TONE ? VISIBLE : GONE);
                soundPanel.setVisibility(!editTime ? GONE : tone.getType() == Tone.ToneType.CUSTOM_TONE ? VISIBLE : GONE);
                // In portrait, the top buttons are hidden only for a custom tone in playback mode.
                if (editTime || tone.getType() != Tone.ToneType.CUSTOM_TONE) videoButtons.setVisibility(VISIBLE);
                else videoButtons.setVisibility(GONE);
                if (editTime || tone.getType() != Tone.ToneType.CUSTOM_TONE) {
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    // Places the video buttons directly above the sound pane.
                    layoutParams.addRule(ABOVE, R.id.sound_pane);
                    videoButtons.setLayoutParams(layoutParams);
                    LayoutParams controlsLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    controlsLayoutParams.addRule(BELOW, R.id.crop_name);
                }
                // The next, back and play controls never show in portrait.
                controlsPane.setVisibility(GONE);
                ok.setVisibility(VISIBLE);
                // Custom tones cannot be shared, so the share button is hidden for them.
                share.setVisibility(tone.getType() == Tone.ToneType.CUSTOM_TONE ? GONE : VISIBLE);
                break;
            // Landscape gives the whole screen to the video: name, sound pane, OK and share are
            // all hidden.
            case ORIENTATION_LANDSCAPE:
                name.setVisibility(GONE);
                soundPanel.setVisibility(GONE);
                soundButtons.setVisibility(GONE);
                videoButtons.setVisibility(GONE); // boton de cerrar en la parte superior
                // In playback mode, the video buttons are pinned to the top and the controls below
                // the video pane. Both stay hidden until showButtons reveals them.
                if (!editTime) {
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(ALIGN_PARENT_TOP);
                    videoButtons.setLayoutParams(layoutParams);
                    LayoutParams controlsLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    controlsLayoutParams.addRule(BELOW, R.id.video_pane);
                    controlsPane.setLayoutParams(controlsLayoutParams);
                } else {
                    videoButtons.setVisibility(GONE);
                    controlsPane.setVisibility(GONE);
                }
                LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(ALIGN_PARENT_BOTTOM);
                ok.setVisibility(GONE);
                share.setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Only the view layout is adjusted here; the tone and the players keep their current state.
     */
    public void onConfigurationChanged(Configuration config) {
        render(config.orientation);
        super.onConfigurationChanged(config);
    }

    /**
     * Crea los elementos y reproduce el video que comienza por el tiempo 'videoInitTime' pasado en intent
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.muz_edit_tone);

        // Read later by BannerDownloadTask, so it must be set before that task starts at the end
        // of onCreate.
        config = ConfigParams.getInstance(getApplicationContext());

        // Slide animation that showButtons plays on the panes it reveals.
        animation = AnimationUtils.loadAnimation(EditToneActivity.this, R.anim.anim_slide_top_to_bottom);
        final Intent intent = getIntent();

        overridePendingTransition(R.anim.anim_zoom_enter, R.anim.anim_zoom_exit);

        name = (TextView) findViewById(R.id.crop_name);
        name.setText(intent.getStringExtra("title"));
        video = (VideoView) findViewById(R.id.crop_video);


        // If the extra cannot be parsed, the activity ends with RESULT_CANCELED before any player
        // is set up. onDestroy checks tone for null to cover this path.
        final String videoTone = intent.getStringExtra("videoTone");

        try {
            tone = Tone.parse(videoTone);
        } catch (VideoTonezException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Playback mode is never an edit. Non-custom tones play from the start of both tracks,
        // while custom tones keep their stored start times.
        playVideo = intent.getBooleanExtra("playVideo", false);
        if (playVideo) {
            if (tone.getType() != Tone.ToneType.CUSTOM_TONE) {
                tone.setVideoInitTime(0);
                tone.setSoundInitTime(0);
            }
            editTime = false;
        } else
            editTime = intent.getBooleanExtra("editTime", true); //  modo edicion

        // Captured once from the tone parsed here. The video prepared and error listeners read
        // this value.
        final int videoInitTime = tone.getVideoInitTime();
        videoBar = (SeekBar) findViewById(R.id.crop_bar);
        videoButtons = (RelativeLayout) findViewById(R.id.video_pane);
        videoInit = (TextView) findViewById(R.id.crop_init);
        videoDuration = (TextView) findViewById(R.id.crop_duration);
        soundBar = (SeekBar) findViewById(R.id.crop_sound_bar);
        soundButtons = (RelativeLayout) findViewById(R.id.sound_pane);
        soundInit = (TextView) findViewById(R.id.crop_sound_init);
        soundDuration = (TextView) findViewById(R.id.crop_sound_duration);
        controlsPane = (RelativeLayout) findViewById(R.id.controls_pane);
        soundPanel = (RelativeLayout) findViewById(R.id.sound_pane);
        // Used for all later portrait and landscape checks, which compare its rotation rather than
        // the configuration.
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        final boolean vertical = display.getOrientation() == Surface.ROTATION_0
                || display.getOrientation() == Surface.ROTATION_180; // true 0,180 false 90,270

        // Initial pass: the sound pane is shown only when editing a custom tone in portrait.
        // render repeats this decision at the end of onCreate.
        if (editTime && vertical && tone.getType() == Tone.ToneType.CUSTOM_TONE)
            soundButtons.setVisibility(VISIBLE);
        if (!editTime && tone.getType() == Tone.ToneType.CUSTOM_TONE)
            videoButtons.setVisibility(GONE);
        if (editTime && tone.getType() == Tone.ToneType.CUSTOM_TONE && vertical)
            soundPanel.setVisibility(VISIBLE);
        else soundPanel.setVisibility(GONE);
        // The detector is only attached in playback mode, so the edit screen does not react to
        // taps on the video.
        final GestureDetector mGestureDetector = new GestureDetector(this, gestureListener);

        if (!editTime) {
            video.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    mGestureDetector.onTouchEvent(event);
                    // Every touch on the video is consumed, so the video view's own handling does
                    // not run.
                    return true; // indicate event was handled
                }
            });
        }
        // In playback mode, the end of the video advances to the next tone. The sound listener
        // does the same, so for a custom tone whichever track ends first triggers the advance.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (!editTime)
                    playNextVideo();
            }
        });

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Example: a 30000 ms clip with start 5000 gives bar max 30000, progress 5000 and
                // a duration label for the remaining 25000 ms.
                video.seekTo(videoInitTime);
                tone.setVideoDuration(mp.getDuration());
                videoBar.setMax(tone.getVideoDuration());
                videoBar.setProgress(videoInitTime);
                videoInit.setText(MyUtils.formatTime(videoInitTime));
                videoDuration.setText(MyUtils.formatTime(videoBar.getMax() - videoInitTime));

                // si hay sonido, esperamos a que arranque tambien
                // sino, hacemos el start ahora
                if (tone.getType() == Tone.ToneType.CUSTOM_TONE) {
                    // The video is muted so that only the separate sound track is heard. Its start
                    // waits for the sound player unless the sound is already prepared.
                    mp.setVolume(0F, 0F);
                    if (soundReady) {
                        mp.start();
                        soundPlayer.start();
                    } else {
                        // Not started yet: the flag tells the sound callback to start both when it
                        // becomes ready.
                        videoReady = tone.getStatus() != Tone.ToneStatus.INVALID;
                    }
                } else {
                    mp.start();
                }
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Both bars go back to the stored start times. Returning true marks the error as
                // handled, so the MediaPlayer does not also call the completion listener.
                if (!inError) {
                    Toast.makeText(EditToneActivity.this, R.string.muz_video_corruct, Toast.LENGTH_LONG).show();
                    inError = true;
                    videoBar.setProgress(videoInitTime);
                    soundBar.setProgress(tone.getSoundInitTime());
                }
                return true;
            }
        });
        // Kept in fields because reproduce attaches them to each new MediaPlayer it creates.
        soundPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (!editTime)
                    playNextVideo();
            }
        };
        soundPlayerPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The sound player is positioned at the stored start, and its bar gets the track
                // length as max. The bar is made visible only in edit mode.
                mp.seekTo(tone.getSoundInitTime());
                if (editTime) {
                    soundButtons.setVisibility(VISIBLE);
                    soundBar.setVisibility(VISIBLE);
                }
                soundBar.setMax(mp.getDuration());
                soundBar.setProgress(tone.getSoundInitTime());
                soundInit.setText(MyUtils.formatTime(tone.getSoundInitTime()));
                soundDuration.setText(MyUtils.formatTime(soundBar.getMax() - tone.getSoundInitTime()));

                // si todavia el video no ha estado a punto
                // no arrancamos
                if (videoReady) {
                    video.start();
                    mp.start();
                } else {
                    soundReady = tone.getStatus() != Tone.ToneStatus.INVALID;
                }
            }
        };
        // Also invoked directly by reproduce when setting the data source or preparing throws.
        soundPlayerErrorListener = new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (!inError) {
                    Toast.makeText(EditToneActivity.this, R.string.muz_sound_corruct, Toast.LENGTH_LONG).show();
                    inError = true;
                    videoBar.setProgress(videoInitTime);
                    soundBar.setProgress(tone.getSoundInitTime());
                }
                return true;
            }
        };
        videoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here. The progress set by BarController arrives with
                // fromUser false and so does not trigger a seek.
                if (fromUser) {
                    inError = false;
                    videoInit.setText(MyUtils.formatTime(seekBar.getProgress()));
                    videoDuration.setText(MyUtils.formatTime(seekBar.getMax() - seekBar.getProgress()));
                    // For a custom tone, the sound is also re-seeked to its own bar's position so
                    // the two tracks start again together.
                    video.seekTo(seekBar.getProgress()); // using this so it starts exact from progress
                    if (tone.getType() == Tone.ToneType.CUSTOM_TONE)
                        soundPlayer.seekTo(soundBar.getProgress());
                }
            }
        });
        soundBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    inError = false;
                    soundInit.setText(MyUtils.formatTime(seekBar.getProgress()));
                    soundDuration.setText(MyUtils.formatTime(soundBar.getMax() - seekBar.getProgress()));
                    // Moving the sound bar also re-seeks the video to its bar, keeping both tracks
                    // aligned to the chosen starts.
                    video.seekTo(videoBar.getProgress());
                    soundPlayer.seekTo(seekBar.getProgress()); // using this so it starts exact from progress
                }
            }
        });
        reproduce();
        ok = (Button) findViewById(R.id.crop_button);
        // The same button saves in edit mode and closes in playback mode.
        ok.setText(editTime ? R.string.muz_edit_tone_save_button : R.string.muz_edit_tone_close_button);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editTime) { // modo edicion
                    // si soy editar devuelvo si instante de tiempo
                    final Intent data = new Intent();
                    // videoTime is always returned. soundTime is added only for VIDEO_AND_SOUNG
                    // tones. position is echoed back when the caller passed one; -1 means it was
                    // absent, so a caller position of 3 comes back as 3.
                    data.putExtra("videoTime", videoBar.getProgress());
                    if (tone.getStatus() == Tone.ToneStatus.VIDEO_AND_SOUNG)
                        data.putExtra("soundTime", soundBar.getProgress());
                    final int pos = intent.getIntExtra("position", -1);
                    if (pos != -1) data.putExtra("position", pos);
                    setResult(RESULT_OK, data);
                } else {
                    // Closing in playback mode reports nothing to the caller.
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });

        share = (Button) findViewById(R.id.share_button);
        if (tone.getType() == Tone.ToneType.CUSTOM_TONE)
            share.setVisibility(View.GONE);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the current tone when clicked, so after next or back it shares the tone
                // now playing.
                shareVideo(tone.getVideoPath());
            }
        });

        next = (Button) findViewById(R.id.controls_next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playNextVideo();
            }
        });
        back = (Button) findViewById(R.id.controls_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playPreviousTone();
            }
        });
        play = (Button) findViewById(R.id.controls_play);
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playPause();
            }
        });
        // The banner loads in the background; its onPostExecute fills this image view.
        banner_img = (ImageView) findViewById(R.id.banner_img_edit);
        (bannerTask = new BannerDownloadTask()).execute();
        // The initial layout follows the display rotation computed above.
        render(vertical ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE);
    }

    /**
     * Controla el estado del boton play / pause. Muestra y esconde botones
     */
    private void playPause() {
        // The toggle follows the video's state. The pause path pauses the sound first, and only if
        // it is playing, and swallows failures from either pause. The button image shows the
        // action that is now available.
        if (video.isPlaying()) {
            play.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
            if (tone.getType() == Tone.ToneType.CUSTOM_TONE && soundPlayer.isPlaying())
                try {
                    soundPlayer.pause();
                } catch (Throwable e1) {
                }
            try {
                video.pause();
            } catch (Throwable e2) {
            }
        } else {
            play.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
            video.start();
            // On resume, both tracks continue from their current positions.
            if (tone.getType() == Tone.ToneType.CUSTOM_TONE)
                soundPlayer.start();
        }
    }

    /**
     * Loads the current tone into the players. The ready flags are reset first so that flags left
     * from the previous tone cannot start the new players early.
     */
    private void reproduce() {
        this.videoReady = false;
        this.soundReady = false;
        // The video loads asynchronously, and its onPrepared listener completes the setup.
        video.setVideoPath(tone.getVideoPath());
        if (tone.getType() == Tone.ToneType.CUSTOM_TONE) {
            soundPlayer = new MediaPlayer();
            soundPlayer.setOnCompletionListener(soundPlayerCompletionListener);
            soundPlayer.setOnPreparedListener(soundPlayerPreparedListener);
            soundPlayer.setOnErrorListener(soundPlayerErrorListener);
            // A failure here goes to the sound error listener, which shows the message. The sound
            // then never becomes ready, so the video stays prepared but is never started.
            try {
                soundPlayer.setDataSource(tone.getSoundPath());
                soundPlayer.prepare();
            } catch (Exception e) {
                soundPlayerErrorListener.onError(soundPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
        // Cancels the previous refresh chain so that only the new one, named after this tone,
        // keeps updating the bars.
        if (barController != null) {
            barController.cancel();
        }
        (barController = new BarController(tone.getFormatName())).execute();
    }

    /**
     * Does nothing when ToneUtils has no previous tone.
     */
    private void playPreviousTone() {
        final Tone t = ToneUtils.previousTone(tone);
        if (t != null) {
            // The old players are stopped before the tone is switched. The release check must read
            // the old tone's type, because the new tone may not be custom.
            video.stopPlayback();
            if (tone.getType() == Tone.ToneType.CUSTOM_TONE) {
                soundPlayer.stop();
                soundPlayer.release();
            }
            tone = t;
            name.setText(tone.getFormatName());
            reproduce();
            // In landscape, the controls are hidden again after the switch; a touch reveals them.
            final boolean vertical = display.getOrientation() == Surface.ROTATION_0
                    || display.getOrientation() == Surface.ROTATION_180; // true 0,180 false 90,270
            if (!vertical) {
                videoButtons.setVisibility(GONE);   //lateral derecho, exit y compartir
                controlsPane.setVisibility(GONE);   // parte inferior de los botones
            }
        }
    }

    /**
     * Avanza al siguiente video, si lo hay
     */
    private void playNextVideo() {
        // Called by the next button and by both completion listeners in playback mode. It does
        // nothing when there is no next tone.
        final Tone t = ToneUtils.nextTone(tone);
        if (t != null) {
            video.stopPlayback();
            if (tone.getType() == Tone.ToneType.CUSTOM_TONE) {
                soundPlayer.stop();
                soundPlayer.release();
            }
            tone = t;
            name.setText(tone.getFormatName());
            reproduce();
            final boolean vertical = display.getOrientation() == Surface.ROTATION_0
                    || display.getOrientation() == Surface.ROTATION_180; // true 0,180 false 90,270
            if (!vertical) {
                videoButtons.setVisibility(GONE);   //lateral derecho, exit y compartir
                controlsPane.setVisibility(GONE);   // parte inferior de los botones
            }
        }
    }

    /**
     * tone is null when parsing failed in onCreate, and in that case no sound player exists to
     * release.
     */
    protected void onDestroy() {
        video.stopPlayback();
        if (tone != null && tone.getType() == Tone.ToneType.CUSTOM_TONE) {
            soundPlayer.stop();
            soundPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Sleeps 4000 ms off the UI thread, then hides the landscape controls on the UI thread.
     */
    private class ButtonsController extends AsyncTask<Void, Void, Void> {


        long time = 4000;

        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... pars) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
            }
            return null;
        }

        protected void onPostExecute(Void res) {
            // Cleared first so that the next touch can show the controls and start a new delay.
            buttonsController = null;
            final boolean vertical = display.getOrientation() == Surface.ROTATION_0
                    || display.getOrientation() == Surface.ROTATION_180; // true 0,180 false 90,270
            // If the screen is now portrait or the activity is closing, the panes are left as
            // render set them.
            if (!isFinishing() && !vertical) {
                videoButtons.setVisibility(GONE);   //lateral derecho, exit y compartir
                controlsPane.setVisibility(GONE);   // parte inferior de los botones
            }
        }
    }

    /**
     * False in playback mode, which lets completion advance to the next tone.
     */
    private boolean editTime; // modo edicion, no podremos reproducir en bucle
    /**
     * Set to true when the banner comes from the cache rather than a fresh response.
     */
    private boolean nobanner = false;
    private ImageView banner_img;
    private Banner banner;
    private BannerDownloadTask bannerTask;
    private ConfigParams config;
    MediaPlayer.OnCompletionListener soundPlayerCompletionListener;
    MediaPlayer.OnPreparedListener soundPlayerPreparedListener;
    MediaPlayer.OnErrorListener soundPlayerErrorListener;


    /**
     * The page the banner opens and its decoded image.
     */
    private static class Banner {
        public String url;
        public Bitmap bitmap;
    }

    /**
     * Sleeps one second, then copies the playing positions into the bars on the UI thread and
     * schedules a new instance. The chain ends when an instance is cancelled or the activity is
     * finishing.
     */
    private class BarController extends AsyncTask<Void, Void, Void> {

        long time = 1000;
        String name;
        boolean canceled;

        public BarController(String name) {
            this.name = name;
        }

        /**
         * The flag is checked in onPostExecute, so a cancelled instance never schedules a
         * successor.
         */
        public void cancel() {
            canceled = true;
            super.cancel(true);
        }

        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... pars) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
            }
            return null;
        }

        protected void onPostExecute(Void res) {
            barController = null;
            if (!isFinishing() && !canceled) { // si la activity no se ha cerrado
                // Logs the tone name on each refresh.
                System.out.println("BAR " + name);
                try {
                    // Bars only follow playback while playing, so a paused bar keeps the position
                    // the user chose.
                    if (video != null && videoBar != null && video.isPlaying()) {
                        final int v = video.getCurrentPosition();
                        videoBar.setProgress(v);
                        videoInit.setText(MyUtils.formatTime(v));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (tone.getType() == Tone.ToneType.CUSTOM_TONE && soundBar != null && soundPlayer.isPlaying()) {
                        final int v = soundPlayer.getCurrentPosition();
                        soundBar.setProgress(v);
                        soundInit.setText(MyUtils.formatTime(v));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                (barController = new BarController(name)).execute(); // reprogramamos la actualizacion de las barras
            }
        }
    }

    /**
     * Makes at most two attempts to read one response line. A line starting with "0" means there
     * is no ad. Any other non-empty line holds a page and an image address split at its second
     * colon. If no banner results, it falls back to the page and image path cached in
     * ConfigParams.
     */
    private class BannerDownloadTask extends AsyncTask<Void, Void, Banner> {

        int retries = 2;

        public BannerDownloadTask() {
            super();
            nobanner = false;
        }

        protected void onPreExecute() {
        }

        /**
         * Setting retries to -1 makes the download loop stop after its current pass.
         */
        public void cancel() {
            if (!isCancelled() && getStatus() == AsyncTask.Status.RUNNING)
                super.cancel(true);
            retries = -1;
        }

        protected Banner doInBackground(Void... pars) {
            Banner result = null;
            URL adServeUrl;
            DataInputStream stream = null;
            URLConnection connection;
            String line = null, url, pic;
            // With retries at 2, passes run with retries printed as 1 and then 0, and the third
            // check fails. A value of -1 stops the loop at the next check.
            while (retries-- > 0) {
                try {
                    System.err.println("BAN> (" + retries + ")");
                    // line survives between passes. If a response was read but its image failed,
                    // the next pass retries processing the same line without reconnecting.
                    if (line == null) {
                        adServeUrl = new URL("http://203.0.113.10/~ads/adServe.php");
                        connection = adServeUrl.openConnection();
                        stream = new DataInputStream(connection
                                .getInputStream()); // create the stream
                        line = stream.readLine(); // read the result
                    }
                    if (line != null && line.length() > 0 && !line.startsWith("0")) {
                        // el separador entre url e imagen es el segundo ':'
                        int sep = line.indexOf(":");
                        sep += line.substring(sep + 1).indexOf(":") + 1;
                        url = line.substring(0, sep);
                        pic = line.substring(sep + 1);
                        if ((result = process(url, pic, false)) != null)
                            retries = -1; // ok, procesado en una o en otra anteriormente
                        continue;
                    } else if (line != null && line.startsWith("0")) {
                        // A "0" answer ends the loop and, through the check below, skips the
                        // cached fallback.
                        retries = -1; // ok sin anuncio para mostrar
                        continue;
                    }
                    // An empty response is dropped and the next pass fetches again after waiting a
                    // second.
                    line = null;
                    try {
                        Thread.sleep(1000); // esperamos algo
                    } catch (Throwable th) {
                    }
                } catch (Throwable th) {
                    // After a failure, the task waits a second only if another attempt remains.
                    if (retries > 0) try {
                        Thread.sleep(1000); // esperamos algo
                    } catch (Throwable th2) {
                    }
                } finally {
                    if (stream != null)
                        try {
                            stream.close();
                        } catch (Throwable th) {
                        }
                }
            }
            // Falls back to the cache only when nothing was decoded and the server did not say
            // "0". The cached values are cleared after one use, whether or not decoding succeeds.
            if (result == null && (line == null || !line.startsWith("0"))) { // no se ha podido realizar el sorteo, y no hay cancelacion
                nobanner = true;
                url = config.getSponsorURL();
                pic = config.getBannerPath();
                if (url != null && pic != null) { // usar cache
                    result = process(url, pic, true); // pillamos el ultimo obtenido anteriormente
                    config.setSponsorURL(null);
                    config.setBannerPath(null);
                }
            }
            return result;
        }

        /**
         * Decodes the image from a file when local is true, or from the address otherwise. It
         * returns null on any error or when the data is not a decodable bitmap.
         */
        private Banner process(String url, String pic, boolean local) {
            Banner result = null;
            InputStream input = null;
            Bitmap bitmap;
            try {
                // si viene de fichero lo decodificamos de fichero
                // si se ha obtenido del servidor lo obtendremos de la url
                if (local) input = new FileInputStream(pic);
                else input = new URL(pic).openStream();
                if ((bitmap = BitmapFactory.decodeStream(input)) != null) {
                    result = new Banner();
                    result.url = url;
                    result.bitmap = bitmap;
                }
            } catch (Throwable th) {
            } finally {
                if (input != null) try {
                    input.close();
                } catch (Throwable th) {
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread. A banner is shown with a zoom animation, and a click opens its
         * page through ACTION_VIEW.
         */
        protected void onPostExecute(Banner banner) {
            if (banner != null) {
                EditToneActivity.this.banner = banner;
                banner_img.setImageBitmap(banner.bitmap);
                banner_img.setAnimation(AnimationUtils.loadAnimation(EditToneActivity.this, R.anim.anim_zoom_enter));
                banner_img.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if (banner != null && banner.url != null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.url));
                            startActivity(browserIntent);
                        }
                    }
                });
            } else {
                try {
                    Hashtable<String, String> map = new Hashtable<String, String>();
                    map.put("age", config.getUserAge());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Registers the video file in the MediaStore to obtain a content Uri, then offers a chooser of
     * apps that accept video/mp4.
     */
    private void shareVideo(final String videoPath) {

        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");

        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Video.Media.TITLE, "MUZ Share");
        // MediaStore dates are in seconds, so the millisecond clock is divided by 1000.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, videoPath);
        ContentResolver contentResolver = this.getContentResolver();
        Uri uri;
        try {
            uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            // Newer media stores refuse a file path: the file's own uri is shared instead.
            uri = Uri.fromFile(new File(videoPath));
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            startActivity(Intent.createChooser(shareIntent, "Select..."));
        } catch (ActivityNotFoundException ex) {
            // No app can receive the share, so only a short toast is shown.
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }
}
