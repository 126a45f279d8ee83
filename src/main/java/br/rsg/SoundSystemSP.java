/*
 * Preloads short sounds into a SoundPool and plays them at the device's current music volume.
 * soundSet maps a caller key to the pool's sound id. That key is the resource id for resources or
 * the path's hashCode for files, and each load method returns it for use with playMp3. A key
 * already in the map is not loaded again.
 */
package br.rsg;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class SoundSystemSP {
	
	Map soundSet = new HashMap();
	
	Context c;
	private SoundPool soundPool;
	
	public SoundSystemSP(Context c){
		this.c = c;
		
	}
	
		public int loadMp3(String mp3path) {
			int res = mp3path.hashCode();
			if (!soundSet.containsKey(res)) {									
				File f = new File(mp3path);
			      try{
			       FileInputStream fileIS = new FileInputStream(f);
			       soundPool.load(fileIS.getFD(), 0, f.length(), 1);
			       fileIS.close();
			      } catch (Exception e) { e.printStackTrace(); }				
														
	        int soundId = soundPool.load(mp3path, 1);
	        
	        // The map keeps the id returned by the path-based load.
	        soundSet.put(res, soundId);
			}		
	        
			return res;

		}
		
		public int loadMp3(int res) {
			
			// The pool is made on the first call and kept, so earlier ids stay valid. loadMp3(String)
			// and playMp3 use this pool, so it must run first.
			if (soundPool == null)
				soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			if (!soundSet.containsKey(res)) {			
					
				Integer soundPoolID = soundPool.load(c, res, 1);
				soundSet.put(res, soundPoolID);				
			}			
			return res;

		}
	
		public void playMp3(int res) {

			AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The music stream level as a fraction from 0 to 1, used for both channels; for
			// example, level 5 of a maximum of 15 gives about 0.33.
			float volume = actualVolume / maxVolume;
			Integer soundPoolID = (Integer) soundSet.get(res);			
			soundPool.play(soundPoolID, volume, volume, 1, 0, 1f);
		}
	}
