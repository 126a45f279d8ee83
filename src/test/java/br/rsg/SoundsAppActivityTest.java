/*
 * Robolectric tests of the main activity's 15 sound slots, driven through its views and dialogs as
 * a user would. The helpers build a set-up activity, find slot button n by its resource name "n" +
 * n, open a slot's long-press dialog and feed a uri back through the file picker result. Every
 * MediaPlayer the activity makes lands in players in creation order, so an index in a test counts
 * the players made so far. Two tests start a second activity to check what the first one kept:
 * slot paths, loop flags and the volume bar.
 */
package br.rsg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundsAppActivityTest {

	/**
	 * Filled by the create listener; JUnit builds a new test instance per test, so each test
	 * starts with an empty list.
	 */
	List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void registerSounds() {
		// Os arquivos de som são do aparelho: todo som tem 1 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	static SoundsAppActivity start() {
		// setup runs create, start, postCreate, resume and visible, so views and listeners are
		// ready before the test clicks anything.
		return Robolectric.buildActivity(SoundsAppActivity.class).setup().get();
	}

	static Button slot(Activity a, int n) {
		// Slot n is found by the id name n1 to n15 in package br.rsg, not by a field in R.
		return a.findViewById(a.getResources().getIdentifier("n" + n, "id", "br.rsg"));
	}

	static Dialog longPress(Activity a, int n) {
		slot(a, n).performLongClick();
		// Takes the dialog shown most recently, so the slot's long click must show its dialog
		// right away.
		return ShadowDialog.getLatestDialog();
	}

	static void choose(SoundsAppActivity a, int n, Uri uri) {
		longPress(a, n).findViewById(R.id.btnFileChooser).performClick();
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("audio/*", picker.getType());
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/**
	 * A file: uri, so Util.getPathFromUri returns "/sdcard/drum.mp3" without querying a content
	 * provider.
	 */
	static final Uri DRUM = Uri.parse("file:///sdcard/drum.mp3");

	@Test
	public void startShowsMainScreen() {
		SoundsAppActivity a = start();
		for (int i = 1; i <= 15; i++) {
			assertEquals("", slot(a, i).getText().toString());
		}
		assertEquals("Stop", ((Button) a.findViewById(R.id.btnStop)).getText().toString());
		AudioManager am = a.getSystemService(AudioManager.class);
		// The bar's range equals the music stream's maximum, so one bar step is one volume step.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), ((SeekBar) a.findViewById(R.id.seekBar1)).getMax());
		assertNotNull(a.findViewById(R.id.adView));
	}

	@Test
	public void actionDialogHidesDeleteAndShareOnEmptySlot() {
		SoundsAppActivity a = start();
		// A short click on an empty slot opens the action dialog instead of playing, with Delete
		// and Share hidden.
		slot(a, 1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(View.GONE, d.findViewById(R.id.btnDelete).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.btnShare).getVisibility());
		choose(a, 1, DRUM);
		d = longPress(a, 1);
		assertEquals(View.VISIBLE, d.findViewById(R.id.btnDelete).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.btnShare).getVisibility());
	}

	@Test
	public void chosenFileFillsSlot() {
		SoundsAppActivity a = start();
		choose(a, 4, DRUM);
		assertEquals("drum.mp3", slot(a, 4).getText().toString());
		// clipsNames is zero based, so slot 4 is index 3; it keeps the full path while the button
		// shows only the file name.
		assertEquals("/sdcard/drum.mp3", a.clipsNames[3]);

		Uri media = Uri.parse("content://sounds/audio/7");
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList("_data"));
		row.setResults(new Object[][] { { "/sdcard/Music/bell.mp3" } });
		// For a content: uri, the shadow resolver returns this one-row cursor with _data, so the
		// slot gets "bell.mp3" from the stored path.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(media, row);
		choose(a, 5, media);
		assertEquals("bell.mp3", slot(a, 5).getText().toString());
	}

	@Test
	public void tapPlaysOnceOrLoopingAtBarVolume() {
		SoundsAppActivity a = start();
		choose(a, 1, DRUM);
		AudioManager am = a.getSystemService(AudioManager.class);
		shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		slot(a, 1).performClick();
		// A refused audio focus request means no player is created at all.
		assertTrue(players.isEmpty());

		shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		slot(a, 1).performClick();
		// Focus is asked for the music stream, the same stream the volume bar controls.
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(am).getLastAudioFocusRequest().streamType);
		ShadowMediaPlayer once = shadowOf(players.get(0));
		assertEquals(State.STARTED, once.getState());
		assertFalse(players.get(0).isLooping());
		// Barra no máximo, o padrão sem preferência salva: volume cheio
		assertEquals(1f, once.getLeftVolume(), 1e-6);

		am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		// A volume key release makes the activity read the stream volume again, here 10, which
		// sets the playback volume worked out below.
		a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		CheckBox loop = longPress(a, 1).findViewById(R.id.cbLoop);
		loop.setChecked(true);
		// Checking the box updates clipLoop at once, index 0 for slot 1, with 1 meaning looped.
		assertEquals(1, a.clipLoop[0].intValue());
		slot(a, 1).performClick();
		assertTrue(players.get(1).isLooping());
		// 1 - log(15 + 1 - 10) / log(15 + 1)
		assertEquals(1 - Math.log(6) / Math.log(16), shadowOf(players.get(1)).getLeftVolume(), 1e-6);

		// Um arquivo que não abre não toca, e o player é liberado
		ShadowMediaPlayer.addException(DataSource.toDataSource(a, Uri.parse("/sdcard/gone.mp3")), new IOException());
		// The gone file throws IOException when set as a data source; its player is still created,
		// as index 2 after the two earlier ones, and must end released.
		choose(a, 2, Uri.parse("file:///sdcard/gone.mp3"));
		slot(a, 2).performClick();
		assertEquals(State.END, shadowOf(players.get(2)).getState());
	}

	@Test
	public void stopButtonStopsEverySound() {
		SoundsAppActivity a = start();
		choose(a, 1, DRUM);
		choose(a, 2, DRUM);
		slot(a, 1).performClick();
		slot(a, 2).performClick();
		// Stop releases every playing player to END rather than pausing them.
		a.findViewById(R.id.btnStop).performClick();
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertEquals(State.END, shadowOf(players.get(1)).getState());
	}

	@Test
	public void recordingIsNamedAndFillsSlot() throws Exception {
		SoundsAppActivity a = start();
		longPress(a, 6).findViewById(R.id.btnRecord).performClick();
		// The Record button starts recording right away; the test reads the activity's soundSystem
		// fields directly.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(a.soundSystem.mRecorder).getState());
		File recording = new File(a.soundSystem.mFileName);
		// The shadow recorder writes nothing, so the test makes an empty file at mFileName for the
		// save step to turn into drum.mp3.
		recording.getParentFile().mkdirs();
		recording.createNewFile();
		// Back não fecha a gravação: só Stop a encerra
		Dialog recordingDialog = ShadowDialog.getLatestDialog();
		recordingDialog.onBackPressed();
		assertTrue(recordingDialog.isShowing());

		// Stopping the recording opens the naming dialog, picked up as the newest dialog.
		recordingDialog.findViewById(R.id.btnStop).performClick();
		Dialog naming = ShadowDialog.getLatestDialog();
		EditText name = naming.findViewById(R.id.et_file_name);
		name.setText("a b");
		// The field refuses the whole text "a b" because of its space, so it stays empty.
		assertEquals("", name.getText().toString());
		name.setText("ab");
		// A two-letter name is too short: Save shows msg_min_file_lenght as a toast and keeps the
		// dialog open.
		naming.findViewById(R.id.btnSalvar).performClick();
		assertEquals(a.getString(R.string.msg_min_file_lenght), ShadowToast.getTextOfLatestToast());
		assertTrue(naming.isShowing());

		name.setText("drum");
		// A four-letter name is accepted: ".mp3" is added, the file sits beside the recording, and
		// slot 6 shows it.
		naming.findViewById(R.id.btnSalvar).performClick();
		assertFalse(naming.isShowing());
		assertEquals("drum.mp3", slot(a, 6).getText().toString());
		assertTrue(new File(recording.getParentFile(), "drum.mp3").exists());
	}

	@Test
	public void shareSendsSlotSound() {
		SoundsAppActivity a = start();
		choose(a, 2, DRUM);
		longPress(a, 2).findViewById(R.id.btnShare).performClick();
		// Share starts a chooser wrapping an ACTION_SEND intent whose EXTRA_STREAM is the slot's
		// uri, here DRUM unchanged.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(DRUM, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteEmptiesSlot() {
		SoundsAppActivity a = start();
		choose(a, 3, DRUM);
		longPress(a, 3).findViewById(R.id.btnDelete).performClick();
		// Delete clears the button text and sets the clipsNames entry to null, not to an empty
		// string.
		assertEquals("", slot(a, 3).getText().toString());
		assertNull(a.clipsNames[2]);
	}

	@Test
	public void volumeBarSetsStreamAndIsKept() {
		SoundsAppActivity a = start();
		AudioManager am = a.getSystemService(AudioManager.class);
		SeekBar bar = a.findViewById(R.id.seekBar1);
		// Moving the bar sets the music stream volume at once. setProgress does not fire
		// onStopTrackingTouch, so the test calls it as the end of a drag would, before a second
		// activity that must show 5.
		bar.setProgress(5);
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

		SoundsAppActivity next = start();
		bar = next.findViewById(R.id.seekBar1);
		assertEquals(5, bar.getProgress());
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// A volume key release makes the bar follow a stream volume changed from outside, here 3.
		next.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(3, bar.getProgress());
	}

	@Test
	public void slotsKeptAcrossRestart() {
		// The controller is kept so the first activity can be paused; whatever it saves on pause
		// must be there for the second one.
		ActivityController<SoundsAppActivity> first = Robolectric.buildActivity(SoundsAppActivity.class).setup();
		SoundsAppActivity a = first.get();
		choose(a, 3, DRUM);
		((CheckBox) longPress(a, 3).findViewById(R.id.cbLoop)).setChecked(true);
		first.pause();

		SoundsAppActivity next = start();
		assertEquals("drum.mp3", slot(next, 3).getText().toString());
		assertEquals("/sdcard/drum.mp3", next.clipsNames[2]);
		// Slot 3's loop flag is kept as well, at index 2.
		assertEquals(1, next.clipLoop[2].intValue());
	}

	@Test
	public void simpleDialogShowsMessageWithOk() {
		start();
		// start() runs first with its result unused; the static call takes no activity from the
		// test.
		SoundsAppActivity.showSimpleDialog("Saved");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(alert).getMessage().toString());
		Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		// The OK click dismisses the dialog through a message on the main looper, so the looper
		// must run before isShowing turns false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
	}
}
