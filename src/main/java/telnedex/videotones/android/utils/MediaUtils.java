/*
 * Keeps two static, sorted lists of media files: videos taken from the MediaStore video table plus
 * a recursive scan of the download folder, and MP3 sound tracks found by a recursive scan of
 * external storage. Each update method clears its list, refills it and sorts it by file name,
 * ignoring case. The getters hand out the live list itself, so callers see later refreshes and
 * removals. Videos are identified by path alone, which lets the folder scan skip files the
 * MediaStore already reported.
 */
package telnedex.videotones.android.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import telnedex.videotones.android.config.ConfigParams;

public class MediaUtils {

	// Videos
	public static class Video implements Comparable<Video> {
		/**
		 * Absolute file path; the only field equals and hashCode look at.
		 */
		public String path;
		public String name;
		/**
		 * Duration in milliseconds as MediaStore reports it, or -1 when the video was found by the
		 * folder scan.
		 */
		public int duration;

		public Video(String path, int duration) {
			this.path = path;
			this.duration = duration;
			this.name = new File(path).getName();
		}

		/**
		 * Used for files found by scanning folders, where no duration is known.
		 */
		public Video(String path) {
			this.path = path;
			this.duration = -1;
			this.name = new File(path).getName();
		}

		/**
		 * Orders by file name ignoring case, so "b.MP4" sorts after "a.3gp"; any exception, such
		 * as a null name, makes the pair compare as equal.
		 */
		@Override
		public int compareTo(Video another) {
			try {
				return name.compareToIgnoreCase(another.name);
			} catch (Exception e) {}
			return 0;
		}

		/**
		 * Hashes only the path, matching equals, so two Videos with the same path and different
		 * durations count as one.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			Video other = (Video) obj;
			if (path == null) {
				if (other.path != null) return false;
			} else if (!path.equals(other.path)) return false;
			return true;
		}
	}

	/**
	 * Accepts .mp4 and .3gp files in any letter case.
	 */
	final static private FileFilter videoFilter = new FileFilter() {
		@Override
		public boolean accept(File f) {
			// Folders are accepted too, so that searchVideoFiles descends into them. Hidden ones
			// are skipped, as for music.
			return f.isFile() && (f.getName().toLowerCase().endsWith(".mp4") || f.getName().toLowerCase().endsWith(".3gp")) || f.isDirectory() && !f.getName().startsWith(".");
		}
	};

	/**
	 * Shared list, rebuilt by updateVideoList and shortened by remove.
	 */
	private static List<Video> videos = new LinkedList<MediaUtils.Video>();

	public static void remove(String path){
		for (Video v : videos){
			// The break right after removing stops the for-each loop from stepping on through a
			// list it has just changed; only the first match is removed.
			if (v.path.equals(path)){
				videos.remove(v);
				break;
			}
		}
	}

	/**
	 * Synchronized so two refreshes cannot interleave their clearing and filling of the shared
	 * list.
	 */
	public static synchronized void updateVideoList(ContentResolver contentResolver) {
		videos.clear();
		String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION };
		Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor c = contentResolver.query(videoUri, projection, null, null, null);
		while (c != null && c.moveToNext()) {
			// MediaStore rows pass through the same filter, so only .mp4 and .3gp entries are
			// kept.
			if (videoFilter.accept(new File(c.getString(0)))){
				Video v = new Video(c.getString(0), c.getInt(1));
				videos.add(v);
			}
		}
		if (c != null) c.close();
		// The scan runs after the MediaStore pass, so when both find a file the MediaStore entry,
		// which carries a duration, is the one kept.
		searchVideoFiles(ConfigParams.getDownloadFolder(), videos);
		Collections.sort(videos);
	}

	private static void searchVideoFiles(File root, List<Video> list){
		// Null, non-folder and unreadable roots are skipped, which ends the recursion quietly.
		if (root != null && root.isDirectory() && root.canRead()){
			File[] files = root.listFiles(videoFilter);
			for (File ff : files){
				if (ff.isDirectory()){
					searchVideoFiles(ff, list);
				} else {
					Video v = new Video(ff.getAbsolutePath());
					// contains uses the path-based equals, so files already listed are not added
					// twice.
					if (!list.contains(v)) list.add(v);
				}
			}
		}
	}

	public static List<Video> getVideos() {
		return videos;
	}

	public static int getVideosCount() {
		return videos.size();
	}

	// Sounds
	public static class SoundTrack implements Comparable<SoundTrack> {
		public String path;
		public String name;

		public SoundTrack(String path) {
			this.path = path;
			this.name = new File(path).getName();
		}

		@Override
		public int compareTo(SoundTrack another) {
			try {
				return name.compareToIgnoreCase(another.name);
			} catch (Exception e) {}
			return 0;
		}
	}

	/**
	 * Accepts .mp3 files in any letter case and folders whose names do not start with a dot.
	 */
	final static private FileFilter musicFilter = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return f.isFile() && f.getName().toLowerCase().endsWith(".mp3") || f.isDirectory() && !f.getName().startsWith(".");
		}
	};

	private static List<SoundTrack> sounds = new LinkedList<MediaUtils.SoundTrack>();

	/**
	 * Unlike videos, sounds come only from scanning the whole external storage directory.
	 */
	public static synchronized void updateSoundList(ContentResolver contentResolver) {
		sounds.clear();
		searchMusicFiles(Environment.getExternalStorageDirectory(), sounds);
		Collections.sort(sounds);
	}

	private static void searchMusicFiles(File root, List<SoundTrack> list){
		if (root != null && root.isDirectory() && root.canRead()){
			File[] files = root.listFiles(musicFilter);
			for (File ff : files){
				if (ff.isDirectory()){
					searchMusicFiles(ff, list);
				} else {
					// No duplicate check is needed here because each file is reached once by the
					// scan.
					list.add(new SoundTrack(ff.getAbsolutePath()));
				}
			}
		}
	}

	public static List<SoundTrack> getSounds() {
		return sounds;
	}

	public static int getSoundsCount() {
		return sounds.size();
	}
}
