package br.rsg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

public class SoundsAppActivity extends Activity {

	private static int MAX_SLOTS = 15;
	static Context appContext;
	/** The paths of the clip files, or null for empty slots */
	String[] clipsNames = new String[MAX_SLOTS];
	/** The clip file names */
	String[] clipFileNames = new String[MAX_SLOTS];
	Integer[] clipLoop = new Integer[MAX_SLOTS];
	static View mainLayout;
	SoundSystemMP soundSystem;
	int selected;
	Dialog dialog;
	boolean isInConfigScr;
	static DatabaseService dbService;
	AudioManager audioManager;
	int maxVolume;
	int seekBarValue;
	static ArrayAdapter<String> adapter;

	GoogleAnalytics analytics = null;
	Tracker tracker = null;

	/**
	 * Created on the main thread during construction. dispatchMessage calls handleMessage
	 * synchronously on the caller's thread.
	 */
	final Handler toastHandler = new Handler() {
		public void handleMessage(Message msgs) {
			Toast.makeText(getApplicationContext(), msgs.getData().getString("TOAST_MSG"), Toast.LENGTH_SHORT).show();
		}
	};

	InputFilter textOnlyfilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			// If any character in the inserted chunk is not a letter or digit, the whole chunk is
			// rejected. A pasted "ab c" adds nothing at all.
			for (int i = start; i < end; i++) {
				if (!Character.isLetterOrDigit(source.charAt(i))) {
					return "";
				}
			}
			// Returning null keeps the input unchanged.
			return null;
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = this;

		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(R.xml.app_tracker);

		getWindow().addFlags(LayoutParams.FLAG_DITHER);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Empty slots get their index as a default file name. Delete restores the same value.
		for (int i = 0; i < clipsNames.length; i++) {
			clipsNames[i] = null;
			clipFileNames[i] = String.valueOf(i);
		}

		// The database must be read before populateButtons so the buttons show the saved clips.
		dbService = new DatabaseService(appContext);
		// Carrega a app com os valores do BD
		restoreStateFromDb();

		/* define o layout principal */
		mainLayout = getLayoutInflater().inflate(R.layout.main, null);
		// define o listener dos botoes
		populateButtons();
		setContentView(mainLayout);

		Context context = getApplicationContext();
		soundSystem = new SoundSystemMP(context);

		// btn STOP
		Button stopButton = (Button) mainLayout.findViewById(R.id.btnStop);
		stopButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				soundSystem.stopSounds();
			}
		});

		// create the adView
		AdView mAdView = (AdView) findViewById(R.id.adView);

		// define settings for ad
		AdRequest adRequest = new AdRequest.Builder().build();

		// turn on adView
		mAdView.loadAd(adRequest);
	}

	/**
	 * Popula os botões com os nomes dos sons caso os botões tenham arquivos.
	 * Define o texto padrão(sem texto) para o caso de os botões não terem
	 * arquivos.
	 */
	private void populateButtons() {
		// There must be exactly MAX_SLOTS ids, in slot order. Slot i is bound to ids[i].
		int[] ids = { R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9, R.id.n10,
				R.id.n11, R.id.n12, R.id.n13, R.id.n14, R.id.n15 };

		for (int i = 0; i < clipsNames.length; i++) {
			// Each listener captures its own slot index. The dialogs act on "selected", which is
			// set only when a dialog is opened.
			final int j = i;
			Button button = (Button) mainLayout.findViewById(ids[i]);
			if (clipsNames[j] != null) {
				button.setText(Util.cropText(Util.extractFileFromPath(clipsNames[j]), 40));
				button.setBackgroundResource(R.drawable.btn_sound_style);
			} else {
				button.setHeight(30);
				button.setText("");
				button.setBackgroundResource(R.drawable.btn_empty_style);
			}

			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					if (clipsNames[j] != null) {
						// Garante o foco de audio para o player
						int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
							public void onAudioFocusChange(int focusChange) {
							}
						},
								// use the music stream
								AudioManager.STREAM_MUSIC,
								// Request permanent focus
								AudioManager.AUDIOFOCUS_GAIN);
						// If focus is refused, the tap does nothing.
						if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {// if focus could be acquired
							// The slider position is mapped to player volume on a log scale, from 0
							// at the bottom to 1 at the top. For example, with maxVolume 15 and
							// seekBarValue 10 this gives 1 - log(6)/log(16) ≈ 0.35.
							float volume = (float) (Math.log(maxVolume + 1 - seekBarValue) / Math.log(maxVolume + 1));
							soundSystem.setVolume(1 - volume);

							soundSystem.playMp3(clipsNames[j],
									clipLoop[j] != null && clipLoop[j].intValue() != 0);
						}
					} else {
						// This branch runs only for an empty slot, so the dialog is shown with
						// Delete and Share hidden.
						selected = j;
						showActionDialog(clipsNames[j] == null);
					}
				}
			});

			button.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View view) {
					selected = j;
					showActionDialog(clipsNames[j] == null);
					return true;
				}
			});

		}

	}

	// Abre intent para a seleção do arquivo de audio;
	public void startFileChooser() {
		Intent intent_upload = new Intent();
		intent_upload.setType("audio/*");
		intent_upload.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent_upload, 1);
	}

	// Retorno da tela de seleção de arquivos;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the one used in startFileChooser.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {

				Uri uri = data.getData();

				String soundFilePath = Util.getPathFromUri(getApplicationContext(), uri);
				clipsNames[selected] = soundFilePath;
				clipFileNames[selected] = (selected + 1) + " " + Util.extractFileFromPath(soundFilePath);
				populateButtons();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// State is saved on every pause, so it survives the process being killed afterwards.
		saveStateToDb();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		saveStateToDb();
	}

	@Override
	protected void onStart() {
		super.onStart();
		sendAnalytics();
	}

	@Override
	protected void onStop() {
		// Playback is stopped whenever the activity is no longer visible.
		soundSystem.stopSounds();
		super.onStop();
	}

	/**
	 * Persiste os estados atuais em um arquivo gerenciado pelo SQLite, nativo
	 * do Android
	 */
	private void saveStateToDb() {

		dbService.open();
		for (int i = 0; i < clipsNames.length; i++) {
			// Every slot is written, empty ones included, and a null loop flag is saved as 0.
			dbService.insertOrUpdateClip(i, clipsNames[i], clipLoop[i] == null ? 0 : clipLoop[i].intValue());
		}
		dbService.close();
	}

	/**
	 * Restaura os estados iniciais(pré-definidos) ou anteriormente salvo do BD
	 * para a app.
	 */
	private void restoreStateFromDb() {

		dbService.open();
		Cursor cursor = dbService.fetchAllClips();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// The stored position is used directly as an array index, so it must lie between 0 and
			// MAX_SLOTS - 1.
			int pos = cursor.getInt(0);

			// A null name or "-" marks an empty slot. For empty slots the loop flag and the
			// default file name are left as they were.
			if (cursor.isNull(1) || cursor.getString(1).trim().equals("-")) {
				clipsNames[pos] = null;
			} else {
				clipsNames[pos] = cursor.getString(1);
				clipFileNames[pos] = Util.extractFileFromPath(cursor.getString(1));
				clipLoop[pos] = cursor.getInt(2);
			}
			cursor.moveToNext();
		}
		cursor.close();
		dbService.close();
	}

	/**
	 * This uses the static appContext, so it works only after onCreate has run.
	 */
	public static void showSimpleDialog(String msg) {
		// Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

		// Chain together various setter methods to set the dialog
		// characteristics
		builder.setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Sobrescreve o comportamento padrão do botão Back: na tela de
	 * configuração, volta para a tela principal.
	 */
	@Override
	public void onBackPressed() {
		if (isInConfigScr) {
			populateButtons();
			setContentView(mainLayout);
			isInConfigScr = false;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Keeps the directory and replaces the file name with fileName plus ".mp3". For example,
	 * "/a/rec.3gp" with "drum" becomes "/a/drum.mp3". The target path is returned even when the
	 * source is missing or the rename fails.
	 */
	public static String renameFile(String clipSource, String fileName) {
		File from = new File(clipSource);
		int lastIndex = clipSource.lastIndexOf("/");
		String path = clipSource.substring(0, lastIndex + 1);
		File to = new File(path + fileName + ".mp3");

		// Rename
		if (from.exists())
			from.renameTo(to);

		return to.getAbsolutePath();

	}

	/**
	 * Stopping the recording leads straight to the dialog that names the file. Back does not
	 * close it, so the recorder is always stopped and released through Stop.
	 */
	private void dialogRecording() {
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_recording);
		dialog.setTitle(R.string.lbl_dialog_recording);
		dialog.setCancelable(false);

		Button stop = (Button) dialog.findViewById(R.id.btnStop);
		stop.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String soundFilePath = soundSystem.stopRecording();
				dialog.dismiss();

				dialogFileName(soundFilePath);

			}
		});
		dialog.show();
	}

	private void dialogFileName(final String path) {
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_name_file);
		dialog.setTitle(R.string.lbl_dialog_name_file);

		final EditText edit = (EditText) dialog.findViewById(R.id.et_file_name);
		edit.setFilters(new InputFilter[] { textOnlyfilter });
		Button save = (Button) dialog.findViewById(R.id.btnSalvar);

		save.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String fileName = edit.getText().toString();
				// At least 3 characters are required. The dialog stays open until a valid name is
				// entered.
				if (fileName.length() < 3) {
					toastHandler.dispatchMessage(Util.stringToMessage(getString(R.string.msg_min_file_lenght)));
				} else {
					String soundFilePath = renameFile(path, fileName);
					clipsNames[selected] = soundFilePath;
					populateButtons();
					dialog.dismiss();
				}
			}
		});

		dialog.show();

	}

	private void showActionDialog(boolean hideBtnDelete) {

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_btn_acao);
		dialog.setTitle(R.string.lbl_menu);

		Button record = (Button) dialog.findViewById(R.id.btnRecord);
		record.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (soundSystem.startRecording()) {
					dialog.dismiss();
					dialogRecording();
				} else {
					toastHandler.dispatchMessage(Util.stringToMessage(getString(R.string.msg_record_failed)));
				}
			}
		});

		Button delete = (Button) dialog.findViewById(R.id.btnDelete);
		if (hideBtnDelete) {
			delete.setVisibility(View.GONE);
		}
		delete.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Clears the slot but keeps its loop flag.
				clipFileNames[selected] = String.valueOf(selected);
				clipsNames[selected] = null;
				dialog.dismiss();
				populateButtons();
			}
		});

		Button fileChooser = (Button) dialog.findViewById(R.id.btnFileChooser);
		fileChooser.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
				startFileChooser();
			}
		});

		Button share = (Button) dialog.findViewById(R.id.btnShare);
		if (hideBtnDelete) {// if is empty slot
			share.setVisibility(View.GONE);
		}
		share.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
				shareSound(clipsNames[selected]);
			}
		});

		CheckBox cbLoop = (CheckBox) dialog.findViewById(R.id.cbLoop);
		cbLoop.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				clipLoop[selected] = isChecked ? 1 : 0;
			}
		});
		// Checking the box from code fires the listener registered above only when the state
		// changes, so a loop flag of 1 is written back and a null entry stays null.
		cbLoop.setChecked(clipLoop[selected] != null && clipLoop[selected].intValue() != 0);

		dialog.show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Get the audio manager
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Let's get the max volume:
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		SharedPreferences prefs = getSharedPreferences("VOLUME_PREFERENCES", MODE_PRIVATE);
		// When no value is saved, full volume is used. The stored value is applied to the music
		// stream on every resume.
		seekBarValue = prefs.getInt("value", maxVolume);
		// set the default value for the volume:
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBarValue, 0);

		SeekBar sb = (SeekBar) mainLayout.findViewById(R.id.seekBar1);
		// The bar range equals the stream range, so progress maps one-to-one to the stream volume
		// index.
		sb.setMax(maxVolume);
		
		
		sb.setProgress(seekBarValue);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// set the music volume:
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

			}

			public void onStartTrackingTouch(SeekBar arg0) {
			}
			// When we got the notification, store the progress
			public void onStopTrackingTouch(SeekBar arg0) {
				// The preference is written only when a drag ends, not on every progress step.
				seekBarValue = arg0.getProgress();
				// save the preference if the seekbar moves, because we want to
				// remember the last value
				SharedPreferences.Editor editor = getSharedPreferences("VOLUME_PREFERENCES", MODE_PRIVATE).edit();
				editor.putInt("value", seekBarValue);
				// commit writes synchronously before returning.
				editor.commit();
			}
		});

	}

	private void sendAnalytics() {
		// Send a screen view.

		tracker.setScreenName("Sounds Main View");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	private void shareSound(String sharePath) {
		Uri uri = Uri.parse(sharePath);
		// Um caminho simples vira uri file:, que o app que recebe consegue abrir
		if (uri.getScheme() == null)
			uri = Uri.fromFile(new File(sharePath));
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("audio/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(share, "Share Sound File"));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retorno = super.onKeyUp(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			// Keeps the bar in step with the hardware volume keys. setProgress triggers
			// onProgressChanged, which sets the same volume again. The value is not persisted
			// here.
			seekBarValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			SeekBar sb = (SeekBar) mainLayout.findViewById(R.id.seekBar1);
			sb.setProgress(seekBarValue);
		}
		return retorno;
	}

}
