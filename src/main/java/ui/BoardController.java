package ui;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talvafen.android.R;

import online.GameState;

/**
 * The online game's controller: shows the popups for offers, challenges, game start and result
 * of the attached game on top of the board screen.
 */
public class BoardController implements DialogInterface.OnClickListener {
	public GameState game;
	public BaseGameActivity activity;
	/* Popups that the server's events raise are shown only while this is set */
	public boolean showPopups = true;
	public AlertDialog dialog;

	public void setListener(BaseGameActivity activity) {
		this.activity = activity;
	}

	// The game's information changed: the board screen's controls follow it.
	public void update() {
		activity.updateControls();
	}

	// A challenge arrived (event 1002).
	public void onChallenge() {
		// showChallenge checks showPopups itself.
		showChallenge();
	}

	// An offer arrived (event 1003).
	public void onOffer() {
		if (showPopups)
			showOffers();
	}

	// Accept and decline answer the pending offers of the game.
	public void showOffers() {
		// This shows even while showPopups is off; onOffer is what checks the flag.
		ask(R.string.online_offers_title, R.string.online_offers_message);
	}

	public void showChallenge() {
		if (!showPopups)
			return;
		ask(R.string.online_challenge_title, R.string.online_challenge_message);
	}

	// Accept and decline answer what the server offers.
	public void ask(int title, int message) {
		// This object handles both buttons, and onClick sends accept or decline.
		show(new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.online_accept, this)
				.setNegativeButton(R.string.online_decline, this)
				.create());
	}

	public void showGameStarted() {
		// game must be attached before the start or the result is shown.
		Toast.makeText(activity, game.whiteName + " - " + game.blackName, Toast.LENGTH_LONG).show();
	}

	public void showResult() {
		show(new AlertDialog.Builder(activity)
				.setTitle(game.result)
				.setMessage(game.resultText)
				.setPositiveButton(R.string.dialog_yes, null)
				.create());
	}

	// A new popup replaces the one still open.
	public void show(AlertDialog newDialog) {
		// The previous popup is dismissed, so only one is open and dialog always refers to it.
		destroy();
		dialog = newDialog;
		dialog.show();
	}

	public void destroy() {
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		// Cancelling the dialog, e.g. with back, sends nothing.
		if (which == DialogInterface.BUTTON_POSITIVE)
			game.send("accept");
		else if (which == DialogInterface.BUTTON_NEGATIVE)
			game.send("decline");
	}
}
