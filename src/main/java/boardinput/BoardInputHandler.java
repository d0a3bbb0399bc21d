/*
 * Turns each touch event into one map from pointer id to PointerEvent, every entry carrying the
 * same action code, and hands it to pointerListener; left and right key presses reach boardView's
 * listener once boardView is set.
 */
package boardinput;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

import multitouch.PointerEvent;
import multitouch.PointerListener;
import ui.BoardView;

/**
 * Touch and key input of the board view: touches become PointerEvent maps for the pointer
 * listener, the left and right keys go back and forward in the game.
 */
public class BoardInputHandler implements View.OnTouchListener, View.OnKeyListener {
	public View view;
	public BoardView boardView;
	public PointerListener pointerListener;

	public BoardInputHandler(View view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action;
		// Codes are 0 for down, 1 for move and 2 for up or cancel; other masked actions, such as a
		// second finger going down, return false unhandled.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			action = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			action = 1;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			action = 2;
			break;
		default:
			return false;
		}
		HashMap<Integer, PointerEvent> pointers = new HashMap<Integer, PointerEvent>();
		for (int i = 0; i < event.getPointerCount(); i++) {
			pointers.put(event.getPointerId(i), new PointerEvent((int) event.getX(i), (int) event.getY(i), action));
		}
		// pointerListener must be set before the first touch arrives.
		return pointerListener.onPointers(pointers);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down is handled, so each press acts once.
		if (event.getAction() != KeyEvent.ACTION_DOWN || boardView == null)
			return false;
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			boardView.listener.onGoBack();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			boardView.listener.onGoForward();
			return true;
		}
		return false;
	}
}
