/*
 * Plays sounds with one MediaPlayer per playback and records microphone audio to a file. Every
 * player it creates goes into the mediaPlayers set. setVolume walks that set to apply a shared
 * level, and stopSounds and cleanUp drain it; non-looping players started from a path also remove
 * themselves when they finish. startRecording must succeed before stopRecording, which returns the
 * path fixed at construction.
 */
package br.rsg;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SoundSystemMP {	
	private static final String LOG_TAG = "AudioRecord";
	
	/**
	 * Applied to each new player, and through setVolume to players already in the set.
	 */
	float volume = 1f;
	
	Map soundSet = new HashMap();

	private boolean isBusy = false;
	MediaRecorder mRecorder = null;
	
	String mFileName = null;

	Context c;
	private Set<MediaPlayer> mediaPlayers;

	public SoundSystemMP(Context c) {
		this.c = c;
		mediaPlayers = new HashSet<MediaPlayer>();
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The timestamp is taken once at construction, so every recording made by this instance
		// goes to the same file; a time of 1000 gives audiorecord1000.mp3 under external storage.
		mFileName += "/audiorecord" + (new Date().getTime()) + ".mp3";
	}

	public synchronized boolean isBusy() {
		return isBusy;
	}

	public synchronized void setBusy(boolean isBusy) {
		this.isBusy = isBusy;
	}
	
	

	 public void setVolume(float  volume) {
			this.volume = volume;
			for ( MediaPlayer  mp : mediaPlayers) {
				mp.setVolume( volume,  volume);
			}
		}

		public boolean startRecording() {
			mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
				mRecorder.setAudioEncodingBitRate(16);
				mRecorder.setAudioSamplingRate(44100);
				mRecorder.setOutputFile(mFileName);

		    try {
		        mRecorder.prepare();
		    } catch (IOException e) {
		        // The recorder is released and cleared, and false tells the caller that recording
		        // never began.
		        Log.e(LOG_TAG, "prepare() failed");
		        mRecorder.release();
		        mRecorder = null;
		        return false;
		    }

		    mRecorder.start();
		    return true;
		}

		public String stopRecording() {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			return this.mFileName;
		}

	public void playMp3(int res) {
		MediaPlayer mediaPlayer = MediaPlayer.create(c, res);
		mediaPlayer.setVolume(volume, volume);
		mediaPlayers.add(mediaPlayer);		
		mediaPlayer.start();
	}

	/**
	 * Looping players get no completion listener, so they stay in the set until stopSounds.
	 */
	public void playMp3(String mp3path, boolean loop) {
		Uri myUri = Uri.parse(mp3path);
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setVolume(volume, volume);
		mediaPlayers.add(mediaPlayer);	
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setLooping(loop);
		if (!loop) {
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		            public void onCompletion(MediaPlayer mp) {
		                mp.release();
		                mediaPlayers.remove(mp);
		            }
		           
		        });
		}
		try {
			mediaPlayer.setDataSource(c, myUri);
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// A player that fails to load leaves the set before release, so later volume or stop
			// passes skip it.
			mediaPlayers.remove(mediaPlayer);
			mediaPlayer.release();
			return;
		}
		mediaPlayer.start();
	}

	public void stopSounds() {
		for ( MediaPlayer mp : mediaPlayers) {
			try {
				mp.stop();
				mp.release();
			} catch (IllegalStateException ise) {
				Log.w("SoundSystem","Illegal state but go on.");
			}
		} 
		// The set is cleared after the loop rather than during it, because changing a set while
		// iterating it would fail.
		mediaPlayers.clear();
	}

	

	public void cleanUp() {
		Iterator<MediaPlayer> it = mediaPlayers.iterator();
		while (it.hasNext()) {
			MediaPlayer mp = it.next();
			try {				
				// Only players no longer playing are released, and they are removed through the
				// iterator so the set can shrink mid-loop.
				if (!mp.isPlaying()) {
					mp.stop();
					mp.release();
					it.remove();
				}
				
			} catch (IllegalStateException ise) {
				Log.w("SoundSystem","Illegal state but go on.");
			}
		} 
		
	}

}
