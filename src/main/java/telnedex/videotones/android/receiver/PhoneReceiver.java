/*
 * Handles phone-state broadcasts with the same idle, off-hook and ringing branches as
 * PhoneIntentReceiver, reading the extras straight from the intent. On a new ring it launches
 * CallPrompt right after waking the screen, with no wait for the system call screen and no
 * configured delay. The in-call flag kept in ConfigParams links the branches across broadcasts:
 * only idle clears it, so one ringing call triggers at most one launch.
 */
package telnedex.videotones.android.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.config.VolumeManager;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.views.contacts.ContactDAO;

public class PhoneReceiver extends BroadcastReceiver {
    private ConfigParams config;
    private AudioManager audioManager;
    private ContactDAO contactDAO;

    private int maxRingVolume;
    private int maxMediaVolume;
    /**
     * Static so the power and keyguard handles survive between broadcasts, since the instance
     * fields are reset on every onReceive.
     */
    private static PowerManager  powerManager;
    private static KeyguardManager.KeyguardLock mLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        config = ConfigParams.getInstance(context.getApplicationContext());
        boolean enable = config.isEnable();
        if (!enable) {
            return;
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        VolumeManager volumeManager = new VolumeManager(context, audioManager);

        int volSetting = config.getVolSetting();
        boolean silent = config.isSilentRinger();
        maxRingVolume   = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        maxMediaVolume  = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Saved on every broadcast before the state is known; in the ringing branch this level
        // seeds the media volume.
        int vol = volumeManager.saveRingerVolume(silent);
        
        String phoneNumber = intent.getStringExtra("incoming_number");
        // "state" is the key named by TelephonyManager.EXTRA_STATE, and its value is matched
        // against the EXTRA_STATE_* constants below.
        String state = intent.getStringExtra("state");
        // Idle is the only place the in-call flag is cleared and the ringer muted during a ring is
        // restored.
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            config.setInCall(false);
            if (silent) {
                volumeManager.restoreRinger();
            }

        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            config.setInCall(true);
            
        } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) && !config.isInCall()) {
            config.setInCall(true);

            contactDAO = ContactDAO.getInstance(context.getApplicationContext());
            // No entry plus the only-customs option, or an explicit NO_TONE entry, ends handling
            // here with the in-call flag left set.
            Tone t = contactDAO.hasVideoTone(phoneNumber);

            // filter with only customs
            if (t == null && config.isUseOnlyCustoms()) {
                return;
            }

            if (t != null && t.getType() == Tone.ToneType.NO_TONE) {
               return;
            }

            if (silent) {
                volumeManager.silentRinger();
            }
            // Same mapping as in PhoneIntentReceiver, e.g. setting 1 with vol 3, media max 15,
            // ring max 7 gives 45/7 = 6; setting 2 leaves the media stream untouched.
            switch(volSetting) {
                case 1:
                    vol = (vol * maxMediaVolume)/maxRingVolume;
                    break;
                case 2:
                    vol = -1;
                    break;
                case 3:
                    vol = maxMediaVolume;
                    break;
            }
            if (vol != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            }
            
            if (powerManager == null) { 
            	powerManager =  (PowerManager)context.getSystemService(
            		                         Context.POWER_SERVICE);     
                              }
                              
            if (mLock == null) {                                             
              KeyguardManager mKeyGuardManager=  (KeyguardManager) context.getSystemService(                                                                    Context.KEYGUARD_SERVICE);   
                          mLock =                                                         
                  mKeyGuardManager.newKeyguardLock(IncomingCallActivity.class.getCanonicalName());            
                          }
              
             // Wakes a dark screen by briefly disabling the keyguard and reporting user activity,
             // then re-enables the keyguard.
             if ((powerManager != null)&&(!powerManager.isScreenOn()
                 && mLock != null)){                                
                  // Turn the screen on                              
                 mLock.disableKeyguard();                            
                              
                 powerManager.userActivity(SystemClock.uptimeMillis(),
                                                                    false); 
              mLock.reenableKeyguard();                   
             }                                                   

            Intent myStarterIntent = new Intent(context, CallPrompt.class);
            myStarterIntent.putExtra("phoneNumber", phoneNumber);
            myStarterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | 0x80);
            // Launched immediately after the wake-up, in a new task as a receiver context
            // requires.
            context.startActivity(myStarterIntent);
        }
    }
}
