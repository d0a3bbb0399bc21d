/*
 * A row holder for the game list. bind writes the players line and the details line and sets the
 * highlight. A click passes the adapter's item id to the listener.
 */
package gamelist;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvafen.android.R;

import pgn.GameInfo;

/** One row of the PGN game list: players and result, then event, site and date. */
public class GameListItem extends RecyclerView.ViewHolder implements View.OnClickListener {
	public interface OnGameClickListener {
		/** id is the game's number in its file. */
		void onGameClick(long id);
	}

	public final OnGameClickListener listener;
	public final TextView players, details;

	public GameListItem(View view, OnGameClickListener listener) {
		super(view);
		this.listener = listener;
		players = view.findViewById(R.id.GameListPlayers);
		details = view.findViewById(R.id.GameListDetails);
		view.setOnClickListener(this);
	}

	public void bind(GameInfo game, boolean selected) {
		// Numbers are shown one-based, and a missing tag shows as "?". For example, game 0 between
		// White and Black ending 1-0 reads "1. White - Black  1-0".
		players.setText((game.number + 1) + ". " + text(game.white) + " - " + text(game.black) + "  " + text(game.result));
		details.setText(text(game.event) + "  " + text(game.site) + "  " + text(game.date));
		// Holders are recycled, so an unselected row must clear its colour explicitly or a reused
		// row would keep the highlight.
		itemView.setBackgroundColor(selected ? ContextCompat.getColor(itemView.getContext(), R.color.game_list_selected) : Color.TRANSPARENT);
	}

	public static String text(String tag) {
		return tag != null ? tag : "?";
	}

	@Override
	public void onClick(View v) {
		// getItemId gives the adapter's stable id, which is the game number, and NO_ID when the
		// adapter has no stable ids.
		listener.onGameClick(getItemId());
	}
}
