package chess;

import engine.Engine;

/** Strength options of an engine; update() sends them to its process. */
public class EngineConfig {
	public final Engine engine;
	public boolean limitStrength;
	public int elo;

	public EngineConfig(Engine engine) {
		this.engine = engine;
	}

	/**
	 * Both options are sent on every call. The boolean prints as true or false, the values UCI
	 * check options take.
	 */
	public void update() {
		engine.send("setoption name UCI_LimitStrength value " + limitStrength);
		engine.send("setoption name UCI_Elo value " + elo);
	}
}
