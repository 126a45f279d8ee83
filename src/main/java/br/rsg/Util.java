/*
 * Static helpers with no shared state, used to shorten text, take a file name from a path, turn a
 * uri from the file picker into a playable path and wrap a string into a Message carrying a toast
 * text.
 */
package br.rsg;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;

public class Util {

	/** Corta o texto em no máximo max caracteres. */
	public static String cropText(String text, int max) {
		// Text of max characters or fewer comes back as is; a negative max with any text throws,
		// since the length is always greater and substring rejects the end index.
		return text.length() > max ? text.substring(0, max) : text;
	}

	/** O nome do arquivo depois da última '/', e.g. "/sdcard/a/drum.mp3" dá "drum.mp3". */
	public static String extractFileFromPath(String path) {
		// With no '/' lastIndexOf gives -1, so the whole path comes back; a path ending in '/'
		// gives an empty string.
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * O caminho do arquivo escolhido no seletor: o path de uma uri file:, ou a coluna _data do
	 * MediaStore para uma uri content:. Sem essa coluna, a própria uri, que o player também toca.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		// A file: uri already holds the path, so the content resolver query is skipped.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// A single-column projection, so index 0 below is the _data column; only the first row is
		// read.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		// The uri string covers three cases: a null cursor, an empty cursor and a row whose _data
		// is null.
		return path != null ? path : uri.toString();
	}

	/** A mensagem que o toastHandler mostra como toast. */
	public static Message stringToMessage(String text) {
		Bundle data = new Bundle();
		// Whatever handles this Message must read the text under this same "TOAST_MSG" key.
		data.putString("TOAST_MSG", text);
		Message msg = new Message();
		msg.setData(data);
		return msg;
	}
}
