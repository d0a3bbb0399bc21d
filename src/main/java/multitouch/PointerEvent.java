package multitouch;

/**
 * One pointer of a touch: its position in view pixels and the action, 0 down, 1 move, 2 up.
 */
public class PointerEvent {
	public int x, y;
	public int action;

	/**
	 * The action is stored as given; nothing here checks that it is 0, 1 or 2.
	 */
	public PointerEvent(int x, int y, int action) {
		this.x = x;
		this.y = y;
		this.action = action;
	}
}
