/*
 * Describes one video tone: the video path, start time and duration, an optional sound path with
 * its own start time, a type, and a shuffle flag. toString writes the fields in a fixed order
 * separated by "|-|", and parse reads that order back. parse also accepts 7 tokens for strings
 * that carry no shuffle value. Equality and hashing use the name alone, while sorting uses the
 * display name from getFormatName without regard to case. getStatus checks the video and sound
 * files on disk to decide whether the tone can be played.
 */
package telnedex.videotones.android.tone;

import java.io.File;

import telnedex.videotones.android.exception.VideoTonezException;
import telnedex.videotones.android.utils.StringTokenizer;

public class Tone implements Comparable<Tone> {
	
	public static enum ToneStatus{
		VIDEO_AND_SOUNG, ONLY_VIDEO, INVALID;
	}
	
	public static enum ToneType{
		PHONE_TONE, CUSTOM_TONE, NO_TONE;
	}
	
	/**
	 * Shared instance with NO_TONE type and a null name. getFormatName returns "NONE" for it.
	 */
	public static Tone noTone = new Tone(ToneType.NO_TONE);
	
	private String name = null;
	private String videoPath = null;
	private int videoInitTime = 0;
	/**
	 * -1 is the default when no duration has been set.
	 */
	private int videoDuration = -1;
	private String soundPath = null;
	private int soundInitTime = 0;
	private ToneType type;
	private boolean shuffle = false;
	
	private Tone(){}
	
	/**
	 * Name and video path both take the id, so getFormatName derives the display name from the
	 * file name.
	 */
	public Tone(String id, int videoDuration){
		this.name = id;
		this.videoPath = id;
		this.videoDuration = videoDuration;
		type = ToneType.PHONE_TONE;
	}
	
	public Tone(ToneType type){
		this.type = type;
	}
	
	public void setShuffle(boolean shuffle){
		this.shuffle = shuffle;
	}
	
	public boolean isShuffle(){
		return shuffle;
	}

	public ToneType getType() {
		return type;
	}

	public void setType(ToneType type) {
		this.type = type;
	}

	public String getId() {
		return name;
	}
	
	/**
	 * When the name equals the video path, returns the file name without its extension, for
	 * example "/a/b/clip.mp4" gives "clip". A file name with no dot makes substring(0, -1) throw,
	 * and the catch returns the full name. A null name on a tone that is not NO_TONE throws at
	 * equals and also ends in the catch, which returns null.
	 */
	public String getFormatName(){
		String s = "NONE";
		
		if(this.type != ToneType.NO_TONE){
			try {
				if(name.equals(videoPath)){
					File f = new File(name);
					String fileName = f.getName();
					s = fileName.substring(0, fileName.lastIndexOf("."));
				} else {
					s = name;
				}
			} catch (Exception e) {
				s = name;
			}
		}
		
		return s;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public int getVideoInitTime() {
		return videoInitTime;
	}

	public void setVideoInitTime(int videoInitTime) {
		this.videoInitTime = videoInitTime;
	}

	public String getSoundPath() {
		return soundPath;
	}

	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}

	public int getSoundInitTime() {
		return soundInitTime;
	}

	public void setSoundInitTime(int soundInitTime) {
		this.soundInitTime = soundInitTime;
	}

	public int getVideoDuration() {
		return videoDuration;
	}

	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}
	
	/**
	 * Any exception, such as one caused by a null display name, makes the two tones compare as
	 * equal (0).
	 */
	public int compareTo(Tone another) {
		int num = 0;
	
		try{
			num = this.getFormatName().compareToIgnoreCase(another.getFormatName());
		} catch (Exception e){}

		return num;
	}
	
	/**
	 * Null paths are written as the text "null", which parse turns back into null. The type is
	 * written as its enum name.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		
		sb.append(name);
		sb.append("|-|");
		sb.append(videoPath);
		sb.append("|-|");
		sb.append(videoInitTime);
		sb.append("|-|");
		sb.append(videoDuration);
		sb.append("|-|");
		sb.append(soundPath);
		sb.append("|-|");
		sb.append(soundInitTime);
		sb.append("|-|");
		sb.append(type);
		sb.append("|-|");
		sb.append(shuffle);
		
		return sb.toString();
	}
	
	public static Tone parse(String tone) throws VideoTonezException{
		if(tone == null){
			throw new VideoTonezException("Invalid Tone Input String.");
		}
		
		// Tokens are split with the project's own StringTokenizer using "|-|". Valid input has 7
		// tokens, or 8 with the shuffle flag last.
		StringTokenizer tkn = new StringTokenizer(tone, "|-|");
		int i = tkn.countTokens();
		
		if(i != 7 && i != 8){
			throw new VideoTonezException("Invalid Tone Input String.");
		}
		
		try{
			Tone t = new Tone();
			
			t.setName(tkn.nextToken());
			
			String nextToken = tkn.nextToken();
			// An empty token or the text "null" both become a null path.
			t.setVideoPath(nextToken.length() == 0 || nextToken.equals("null") ? null : nextToken);
			t.setVideoInitTime(Integer.parseInt(tkn.nextToken()));
			t.setVideoDuration(Integer.parseInt(tkn.nextToken()));
			
			nextToken = tkn.nextToken();
			t.setSoundPath(nextToken.length() == 0 || nextToken.equals("null") ? null : nextToken);
			
			t.setSoundInitTime(Integer.parseInt(tkn.nextToken()));
			
			nextToken = tkn.nextToken();
			// Only PHONE_TONE and NO_TONE are checked by name, so any other token, including an
			// unknown one, becomes CUSTOM_TONE.
			if(nextToken.equals(ToneType.PHONE_TONE.toString())){
				t.setType(ToneType.PHONE_TONE);
			} else if(nextToken.equals(ToneType.NO_TONE.toString())){
				t.setType(ToneType.NO_TONE);
			} else {
				t.setType(ToneType.CUSTOM_TONE);
			}
			
			// With 7 tokens there is no shuffle value, so shuffle keeps its default of false.
			if(i != 7)	t.setShuffle(Boolean.parseBoolean(tkn.nextToken()));
			
			return t;
			
		} catch(NumberFormatException e){
			throw new VideoTonezException("Invalid Tone Input String.");
		}
	}

	/**
	 * Uses the name alone, matching equals, so two tones with the same name but different paths
	 * are treated as equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		Tone other = (Tone) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		
		return true;
	}
	
	/**
	 * A missing or unreadable video makes the tone INVALID. A missing or unreadable sound only
	 * lowers the result to ONLY_VIDEO.
	 */
	public Tone.ToneStatus getStatus(){
		Tone.ToneStatus status = ToneStatus.ONLY_VIDEO;
		
		if(videoPath == null){
			return Tone.ToneStatus.INVALID;
		} else{
			File videoFile = new File(this.videoPath);
			
			if(!videoFile.exists() || !videoFile.canRead()){
				return Tone.ToneStatus.INVALID;
			} else if(this.soundPath == null){
				status = ToneStatus.ONLY_VIDEO;
			} else{
				File soundFile = new File(this.soundPath);
				
				if(!soundFile.exists() || !soundFile.canRead()){
					status = ToneStatus.ONLY_VIDEO;
				} else{
					status = ToneStatus.VIDEO_AND_SOUNG;
				}
			}
		}
		
		return status;
	}
}
