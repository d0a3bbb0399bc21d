package multitouch;

import java.util.HashMap;

/**
 * A single-method interface, so a lambda can implement it.
 */
public interface PointerListener {
	/** Receives the pointers of one touch event, keyed by pointer id. */
	boolean onPointers(HashMap<Integer, PointerEvent> pointers);
}
