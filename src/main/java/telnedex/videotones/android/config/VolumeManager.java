/*
 * Callers use saveRingerVolume before silentRinger, then restoreRinger afterwards. All three share
 * the stored "ring-volume" and "muted" entries.
 */
package telnedex.videotones.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

/**
 * Keeps the ring volume in preferences, so that each phone-state broadcast (a new instance each
 * time) can bring back the volume the ringer had before the app muted it.
 */
public class VolumeManager {

	private AudioManager audioManager;
	private SharedPreferences volumePreferences;

	public VolumeManager(Context context, AudioManager audioManager) {
		this.audioManager = audioManager;
		volumePreferences = context.getSharedPreferences("VolumeManager", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the ring volume as it was before the app touched it. A ringer the app muted is not
	 * saved over.
	 */
	public int saveRingerVolume(boolean silent) {
		// The write is skipped only when the caller asks for silence and the app has already muted
		// the ringer, since the stream then reads 0. Example: ring at 5, silentRinger sets 0, and
		// the next call with true keeps and returns 5.
		if (!silent || !volumePreferences.getBoolean("muted", false)) {
			volumePreferences.edit().putInt("ring-volume", audioManager.getStreamVolume(AudioManager.STREAM_RING)).commit();
		}
		return volumePreferences.getInt("ring-volume", 0);
	}

	public void silentRinger() {
		volumePreferences.edit().putBoolean("muted", true).commit();
		// Flags 0 changes the volume without showing the system volume panel.
		audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
	}

	public void restoreRinger() {
		// Falls back to 0 when no volume was ever saved.
		audioManager.setStreamVolume(AudioManager.STREAM_RING, volumePreferences.getInt("ring-volume", 0), 0);
		volumePreferences.edit().putBoolean("muted", false).commit();
	}
}
