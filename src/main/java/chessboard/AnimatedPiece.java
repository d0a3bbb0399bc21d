package chessboard;

/**
 * A piece drawn by ChessBoard2d: its char from "PNBRQKpnbrqk", its position in pixels and the
 * position it is moving to.
 */
public class AnimatedPiece {
	public char piece;
	public float x, y;
	public float fromX, fromY, toX, toY;
	public long startTime;
	public int duration;

	/** Puts the piece at once at x, y; angle and scale are not drawn. */
	public void setPosition(float x, float y, float angle, float scale) {
		this.x = fromX = toX = x;
		this.y = fromY = toY = y;
		duration = 0;
	}

	/** Moves the piece from where it is to x, y in speed milliseconds (0: at once). */
	public void animateTo(float x, float y, float angle, float scale, int speed) {
		// The same target again keeps the running animation instead of restarting it.
		if (x == toX && y == toY)
			return;
		// Starts from the current point, so a redirected piece does not jump.
		fromX = this.x;
		fromY = this.y;
		toX = x;
		toY = y;
		startTime = System.currentTimeMillis();
		duration = speed;
		isAnimating();
	}

	/** Advances the position to the current time; true while the piece has not arrived. */
	public boolean isAnimating() {
		long elapsed = System.currentTimeMillis() - startTime;
		if (duration <= 0 || elapsed >= duration) {
			x = toX;
			y = toY;
			return false;
		}
		// Linear: 150 ms of 300 gives the half-way point.
		float f = (float) elapsed / duration;
		x = fromX + (toX - fromX) * f;
		y = fromY + (toY - fromY) * f;
		return true;
	}

	/** True while the piece is on its way, so it is drawn above the pieces at rest. */
	public boolean isMoving() {
		return x != toX || y != toY;
	}
}
