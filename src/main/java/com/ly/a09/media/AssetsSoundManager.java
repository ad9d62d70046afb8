package com.ly.a09.media;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.telmevel.mt.MartialArtsLegendActivity;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Plays ogg assets with the platform's MediaPlayer, one player per asset path. The game keeps
 * two of them (music and sound); the engine reaches the first one made through getInstance. A
 * paused manager plays nothing until unpaused. A sound that is absent or cannot be played is
 * logged and skipped.
 */
public class AssetsSoundManager {
	private static AssetsSoundManager inst;
	private HashMap<String, MediaPlayer> players = new HashMap<String, MediaPlayer>();
	private boolean pause;

	public AssetsSoundManager() {
		if (inst == null)
			inst = this;
	}

	public static AssetsSoundManager getInstance() {
		if (inst == null)
			inst = new AssetsSoundManager();
		return inst;
	}

	/**
	 * Starts path from its beginning; a looping sound goes on from where it was paused. key tells the
	 * caller's source (a unit, a level) in the log.
	 */
	public synchronized void playSound(String path, boolean loop, int key) {
		if (pause)
			return;
		MediaPlayer player = players.get(path);
		try {
			if (player == null) {
				AssetFileDescriptor fd = MartialArtsLegendActivity.act.getAssets().openFd(path);
				player = new MediaPlayer();
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				player.setLooping(loop);
				player.prepare();
				players.put(path, player);
			} else if (loop) {
				if (player.isPlaying())
					return;
			} else {
				player.seekTo(0);
			}
			player.start();
		} catch (Exception e) {
			Log.w("sound", "no sound " + path + " (" + key + "): " + e);
			if (player != null && !players.containsKey(path))
				player.release();
		}
	}

	public synchronized void stopSoundAll() {
		for (MediaPlayer player : players.values()) {
			if (player.isPlaying())
				player.stop();
		}
		release();
	}

	public synchronized void release() {
		Iterator<MediaPlayer> it = players.values().iterator();
		while (it.hasNext()) {
			it.next().release();
		}
		players.clear();
	}

	/** Mutes (true) or unmutes; unmuting leaves restarting the music to the caller. */
	public synchronized void pause(boolean pause) {
		this.pause = pause;
		if (pause) {
			for (MediaPlayer player : players.values()) {
				if (player.isPlaying())
					player.pause();
			}
		}
	}

	public boolean getPause() {
		return pause;
	}
}
