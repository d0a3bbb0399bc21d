package startup;

import engine.Engine;
import engine.EngineInfo;

/** Work done once on a background thread when the start screen opens. */
public class StartupTask {

	/** Asks the default engine for its "uci" answer, so the board screens find it ready. */
	public static void start() {
		// Only the engine at Engine.DEFAULT_PATH is probed.
		EngineInfo.probe(Engine.DEFAULT_PATH);
	}
}
