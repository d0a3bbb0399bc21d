package game;

import android.content.Context;
import android.net.Uri;

import com.telbeza.chess.PgnActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import navigation.MoveNavigator;
import pgn.GameInfo;
import pgn.GameParser;

/**
 * Reads game gameNumber (zero-based) of the viewer's PGN file or content URI off the UI thread.
 * The result is handed over on the UI thread, then the handler gets 1 when gameInfo is ready, or
 * -1 when the game could not be read.
 */
public class PgnLoader implements Runnable {
	public final PgnActivity activity;

	public PgnLoader(PgnActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			InputStream in = open(activity, activity.pgnFile, activity.pgnContentUri);
			final String pgnData;
			try {
				// gameNumber is zero based and counted the same way GameListLoader splits the
				// file.
				pgnData = MoveNavigator.readGame(in, activity.gameNumber);
			} finally {
				in.close();
			}
			// Parsed off the UI thread; only the assignments run on it.
			final GameInfo gameInfo = GameParser.parse(pgnData);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.pgnData = pgnData;
					activity.gameInfo = gameInfo;
					activity.handler.sendEmptyMessage(1);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, in opening, reading or parsing, reaches here and sends -1 from this
			// worker thread.
			activity.handler.sendEmptyMessage(-1);
		}
	}

	/** Opens the PGN file, or the content URI when no file is set. */
	public static InputStream open(Context context, String file, String contentUri) throws IOException {
		// A set file wins over a content URI.
		if (file != null)
			return new FileInputStream(file);
		if (contentUri != null)
			return context.getContentResolver().openInputStream(Uri.parse(contentUri));
		throw new FileNotFoundException("No PGN file selected");
	}
}
