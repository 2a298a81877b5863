/*
 * Keeps a static, sorted list of tones loaded from a ToneDAO and steps through it for next,
 * previous and shuffle playback. updateToneList refreshes the MediaUtils video list, saves a Tone
 * per video, then reloads the whole list from the DAO; getShuffleTone loads it when empty. The two
 * cursors, index for next and previous and shufflePos for shuffle, persist between calls. remove
 * deletes tones from the DAO and the list, and for non-custom tones also deletes the video file.
 */
package telnedex.videotones.android.utils;

import android.content.ContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import telnedex.videotones.android.config.ConfigParams;
import telnedex.videotones.android.tone.Tone;
import telnedex.videotones.android.tone.ToneDAO;

public class ToneUtils {

	private static List<Tone> tones = new LinkedList<Tone>();
	
	/**
	 * Cursor shared by nextTone and previousTone; used as is when the current tone is not in the
	 * list.
	 */
	private static int index = 0;

	private static int indexOf(Tone tone){
		int r = tones.indexOf(tone);
		if (r == -1){
			for (int i = 0; i < tones.size(); i++){
				Tone t = tones.get(i);
				if (t.equals(tone)) return i;
			}
		}
		return r;
	}
	
	public static synchronized Tone nextTone(Tone current) {
		int pos = indexOf(current);
		if (pos != -1) index = pos;
		
		// Find next video tone
		index++;
		// Wraps to the start. Example: with three tones and current at 2, index goes to 3, then 0,
		// and tones[0] is returned.
		if (index >= tones.size()) index = 0;
		Tone tone = index < tones.size() ? tones.get(index) : null;
		// Set index to next position
		index++;
		return tone;
	}

	public static synchronized Tone previousTone(Tone current) {
		int pos = indexOf(current);
		if (pos != -1) index = pos;
		
		// Find previous video tone
		index--;
		// Wraps to the last tone; with an empty list index stays 0 and null is returned.
		if (index < 0) index = tones.size()>0 ? tones.size()-1 : 0;
		return index < tones.size() ? tones.get(index) : null;
	}

	public static synchronized void updateToneList(ToneDAO toneDAO, ContentResolver contentResolver) {
		MediaUtils.updateVideoList(contentResolver);
		List<MediaUtils.Video> videos = MediaUtils.getVideos();
		for (MediaUtils.Video v : videos) {
			Tone t = new Tone(v.path, v.duration);
			toneDAO.save(t);
		}
		// The list is replaced with whatever the DAO holds, not only the tones just saved.
		synchronized (tones) {
			tones.clear();
			tones.addAll(toneDAO.getAll());
		}
		Collections.sort(tones);
	}

	public static int countShuffle(){
		int r = 0;
		for (Tone t : tones){
			if (t.isShuffle()) r++;
		}
		return r;
	}
	
	private static int shufflePos;
	/**
	 * Walks round-robin over tones flagged for shuffle from shufflePos, restarting at 0 if none
	 * remain past it. Example: four tones flagged at 1 and 3 with shufflePos 2 returns tones[3]
	 * and sets shufflePos to 0; the next call returns tones[1]. With none flagged it returns null.
	 */
	public static Tone getShuffleTone(ToneDAO toneDAO, ContentResolver contentResolver) {
		Tone res = null;
		
		if (tones.size() == 0) {
			tones.addAll(toneDAO.getAll());
			Collections.sort(tones);
		}
		
		if (tones.size() > 0){
			while (shufflePos < tones.size() && !tones.get(shufflePos).isShuffle()) shufflePos++;
			if (shufflePos < tones.size()){
				res = tones.get(shufflePos);
				shufflePos = (shufflePos + 1) % tones.size();
			} else {
				shufflePos = 0;
				while (shufflePos < tones.size() && !tones.get(shufflePos).isShuffle()) shufflePos++;
				if (shufflePos < tones.size()){
					res = tones.get(shufflePos);
				} else {
					res = null;
				}
				shufflePos = (shufflePos + 1) % tones.size();
			}
		}
		return res;
	}
	
	public static List<Tone> getTones(){
		return tones;
	}
	
	public static int getTonesCount(){
		return tones.size();
	}
	
	public static void addOrReplaceTone(Tone tone){
		// Relies on Tone.equals to drop an earlier copy before the new one is added.
		tones.remove(tone);
		tones.add(tone);
		Collections.sort(tones);
	}
	
	public static List<Tone> remove(Tone t, ToneDAO toneDAO, ConfigParams config){
		List<Tone> removed = new ArrayList<Tone>();
		// A custom tone removes only its own DAO row, clearing the default video tone first if it
		// is this one.
		if (t.getType() == Tone.ToneType.CUSTOM_TONE){
			if (t.equals(config.getDefaultVideoTone())) config.removeDefaultVideoTone();
			toneDAO.remove(t.getId());
			removed.add(t);
		} else {
			// Otherwise every tone on the same video path is removed, with its file deleted and
			// the default cleared if it matches.
			MediaUtils.remove(t.getVideoPath());
			for (Tone tt : ToneUtils.getTones()){
				if (tt.getVideoPath().equals(t.getVideoPath())){
					if (tt.equals(config.getDefaultVideoTone())) config.removeDefaultVideoTone();
					File f = new File(tt.getVideoPath());
					try {
						f.delete();
					} catch (Exception e) {}
					toneDAO.remove(tt.getId());
					removed.add(tt);
				}
			}
		}
		// Tones are taken out of the list only after the loop, since getTones returns this same
		// list and changing it while iterating over it would break the loop.
		for (Tone tt : removed){
			tones.remove(tt);
		}
		return removed;
	}
}
