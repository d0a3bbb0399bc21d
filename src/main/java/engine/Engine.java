package engine;

import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import chess.EngineConfig;
import ui.BaseGameActivity;

/**
 * Drives a UCI engine process for a board screen. The process is started by the first search, from
 * the preference pathKey. A search runs in a SearchThread and reports its info lines through
 * activity.onEngineInfo and bestmove through activity.onEngineMove from that thread. A moveTime
 * of 0 searches until stop().
 */
public class Engine {
	public static final String DEFAULT_PATH = "/usr/games/stockfish";

	public static class Limits {
		/** Time per move in milliseconds. */
		public long moveTime;
	}

	public final BaseGameActivity activity;
	/** The preference naming the engine program: the analysis engine, or the play engine offline. */
	public String pathKey = "analysis_engine_path";
	/**
	 * Written under lock by stop and the search thread, read by others without it.
	 */
	public volatile boolean thinking;
	/** Start position of the search and the UCI moves played from it (space separated). */
	public String fen;
	public String moves;
	public final Limits limits = new Limits();
	public final EngineConfig config = new EngineConfig(this);

	/**
	 * process and reader are used only by a search thread holding the Engine monitor; writer is
	 * also used by send and stop, so it is set under lock.
	 */
	public Process process;
	public BufferedReader reader;
	public Writer writer;
	/** Commands and searchId are guarded by lock; the search itself by the engine. */
	public final Object lock = new Object();
	/** Raised by stop(), so a search created before it drops its result. */
	public int searchId;

	public Engine(BaseGameActivity activity) {
		this.activity = activity;
	}

	/** Sends one command line; does nothing while no process runs. */
	public void send(String command) {
		synchronized (lock) {
			if (writer == null)
				return;
			try {
				writer.write(command + "\n");
				writer.flush();
			} catch (IOException e) {
				Log.d("Engine", "send " + command + ": " + e);
			}
		}
	}

	/** Stops the running search, whose result is then dropped; ends the process with the screen. */
	public void stop() {
		synchronized (lock) {
			// A running search then drops its info lines and bestmove, and one not yet past the
			// check never sends position or go.
			searchId++;
			thinking = false;
			send("stop");
			// Only a destroyed screen ends the process. With writer null later sends do nothing,
			// and the search thread then reads end of stream and clears process.
			if (activity.isDestroyed()) {
				send("quit");
				writer = null;
			}
		}
	}

	/** Reads engine output up to the first line starting with prefix; null when the process ended. */
	public String waitFor(String prefix) throws IOException {
		String line;
		// Blocks on the engine's output; lines not starting with prefix are dropped.
		while ((line = reader.readLine()) != null) {
			if (line.startsWith(prefix))
				return line;
		}
		return null;
	}

	public void startProcess() throws IOException {
		// A running process is reused; a new one starts only after a search saw the old one end.
		if (process != null)
			return;
		String path = PreferenceManager.getDefaultSharedPreferences(activity).getString(pathKey, DEFAULT_PATH);
		process = new ProcessBuilder(path).redirectErrorStream(true).start();
		reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		synchronized (lock) {
			writer = new OutputStreamWriter(process.getOutputStream());
		}
		send("uci");
		waitFor("uciok");
		// Runs only after uciok. The isready/readyok exchange then returns once the engine has
		// processed everything sent before it.
		config.update();
		send("isready");
		waitFor("readyok");
	}

	public class SearchThread extends Thread {
		/**
		 * Taken when the thread is created, not when it runs, so a stop() in between makes it
		 * return without searching.
		 */
		public final int id = searchId;

		@Override
		public void run() {
			// Searches of one engine run one at a time: a new SearchThread waits here until the
			// previous one has read its bestmove.
			synchronized (Engine.this) {
				String best = null;
				try {
					startProcess();
					synchronized (lock) {
						if (id != searchId)
							return;
						// moves must not be null; an empty string sends the position without a
						// moves list.
						send("position fen " + fen + (moves.length() > 0 ? " moves " + moves : ""));
						// A moveTime of 0 searches until stop().
						send(limits.moveTime > 0 ? "go movetime " + limits.moveTime : "go infinite");
					}
					// A stopped search still reads up to its bestmove, so the next search does not
					// read this one's output.
					while ((best = reader.readLine()) != null && !best.startsWith("bestmove"))
						if (id == searchId)
							activity.onEngineInfo(best);
				} catch (IOException e) {
					Log.d("Engine", "search: " + e);
				}
				if (best == null) {
					// The process ended or could not start: the next search starts it again.
					process = null;
					synchronized (lock) {
						writer = null;
					}
				}
				synchronized (lock) {
					// A stopped search leaves thinking as stop() set it and reports no move.
					if (id != searchId)
						return;
					thinking = false;
				}
				if (best != null)
					activity.onEngineMove(best.split(" ")[1]);
			}
		}
	}
}
