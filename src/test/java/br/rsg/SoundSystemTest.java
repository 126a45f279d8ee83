/*
 * Robolectric tests of the two playback back ends. SoundSystemSP is checked through the shadow of
 * its SoundPool, for both a resource and a file path. SoundSystemMP is checked through the
 * MediaPlayer shadows, which a create listener gathers in creation order, so index 0 is the first
 * playMp3.
 */
package br.rsg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundSystemTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void soundPoolPlaysAtStreamVolumeFraction() {
		// Stream volume 5 with the maximum at 15, as the expected 5 / 15f shows, should play at
		// about 0.333 of full volume.
		context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		SoundSystemSP sp = new SoundSystemSP(context);
		// Qualquer id de recurso serve: as shadows de SoundPool e MediaPlayer não leem o arquivo
		int res = sp.loadMp3(R.drawable.btn_sound_normal);
		sp.loadMp3(R.drawable.btn_empty_normal);
		int clip = sp.loadMp3("/sdcard/boom.mp3");
		sp.playMp3(clip);
		sp.playMp3(res);

		// The pool is read from the private field "soundPool" by reflection, so renaming that
		// field breaks this test.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sp, "soundPool"));
		assertEquals(5 / 15f, pool.getPathPlaybacks("/sdcard/boom.mp3").get(0).leftVolume, 1e-6);
		// Resource sounds are checked by id, while file sounds are checked by their path.
		assertTrue(pool.wasResourcePlayed(res));
	}

	@Test
	public void cleanUpReleasesOnlyStoppedPlayers() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Each source reports 1000 ms and no preparation delay, so the shadow players prepare and
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		SoundSystemMP mp = new SoundSystemMP(context);
		mp.playMp3(R.drawable.btn_sound_normal);
		mp.playMp3(R.drawable.btn_empty_normal);
		assertEquals(State.STARTED, shadowOf(players.get(0)).getState());

		// A paused player counts as stopped: cleanUp releases it to END and leaves the second one,
		// still STARTED, alone.
		players.get(0).pause();
		mp.cleanUp();
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
	}
}
