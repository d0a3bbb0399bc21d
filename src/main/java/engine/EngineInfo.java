package engine;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What an engine says about itself in answer to "uci", asked once per engine path and kept.
 * StartupTask asks the default engine at start-up; a path not asked yet is asked on the spot
 * (the engine answers "uci" at once), so callers always get an answer.
 */
public class EngineInfo {

	/**
	 * While enabled is false, labels and values stay null.
	 */
	public static class EloOptions {
		public boolean enabled;
		public String[] labels;
		public String[] values;
	}

	/** The "uci" answer lines per engine path; empty when the engine could not be run. */
	public static final HashMap<String, List<String>> answers = new HashMap<String, List<String>>();

	/**
	 * Synchronized, so each path is run only once: a second caller for the same path waits and
	 * then gets the stored answer.
	 */
	public static synchronized List<String> probe(String path) {
		List<String> lines = answers.get(path);
		// Empty answers are stored too, so an engine that could not run is not started again.
		if (lines != null)
			return lines;
		lines = new ArrayList<String>();
		try {
			Process p = new ProcessBuilder(path).redirectErrorStream(true).start();
			Writer out = new OutputStreamWriter(p.getOutputStream());
			out.write("uci\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Stops at uciok, which is not kept, or at end of output.
			while ((line = in.readLine()) != null && !line.equals("uciok"))
				lines.add(line);
			out.write("quit\n");
			out.flush();
			// destroy ends the process even if it does not act on quit.
			p.destroy();
		} catch (IOException e) {
			// Lines read before the failure are still stored as the answer.
			Log.d("EngineInfo", path + ": " + e);
		}
		answers.put(path, lines);
		return lines;
	}

	/** type 0 is the engine for play ("engine_path"), any other the analysis engine. */
	public static List<String> answer(Context context, int type) {
		String key = type == 0 ? "engine_path" : "analysis_engine_path";
		return probe(PreferenceManager.getDefaultSharedPreferences(context).getString(key, Engine.DEFAULT_PATH));
	}

	/** The rest of the first answer line starting with prefix, or null. */
	public static String find(List<String> lines, String prefix) {
		for (String line : lines) {
			if (line.startsWith(prefix))
				return line.substring(prefix.length()).trim();
		}
		return null;
	}

	/** The engine's "id name", or null when it gave none. */
	public static String getEngineName(Context context, int type) {
		return find(answer(context, type), "id name ");
	}

	/** The engine's "id author", or null. */
	public static String getEngineDetails(Context context) {
		return find(answer(context, 0), "id author ");
	}

	/** UCI_Elo choices in steps of 100 within the engine's range; disabled without UCI_Elo. */
	public static EloOptions getEloOptions(Context context) {
		EloOptions options = new EloOptions();
		String spec = find(answer(context, 0), "option name UCI_Elo type spin ");
		if (spec == null)
			return options;
		// spec reads "default D min A max B".
		String[] t = spec.split("\\s+");
		int min = 0, max = 0;
		for (int i = 0; i + 1 < t.length; i++) {
			if (t[i].equals("min"))
				min = Integer.parseInt(t[i + 1]);
			else if (t[i].equals("max"))
				max = Integer.parseInt(t[i + 1]);
		}
		List<String> values = new ArrayList<String>();
		for (int elo = (min + 99) / 100 * 100; elo <= max; elo += 100)
			values.add(String.valueOf(elo));
		// Also disabled when the range holds no multiple of 100.
		options.enabled = values.size() > 0;
		options.values = values.toArray(new String[0]);
		// labels and values are the same array.
		options.labels = options.values;
		return options;
	}
}
