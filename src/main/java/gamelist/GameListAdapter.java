/*
 * A RecyclerView adapter that shows games in the order of the list it is given. setGames replaces
 * the list and the selected number, then redraws every row. Item ids are game numbers, so a click
 * reports the game rather than its current position in a sorted list.
 */
package gamelist;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvafen.android.R;

import java.util.ArrayList;
import java.util.List;

import pgn.GameInfo;

/** Shows the games in list order; an item's id is its game number, and the selected game is marked. */
public class GameListAdapter extends RecyclerView.Adapter<GameListItem> {
	public final GameListItem.OnGameClickListener listener;
	public List<GameInfo> games = new ArrayList<>();
	/**
	 * Compared with GameInfo.number, not with a list position.
	 */
	public int selectedNumber;

	public GameListAdapter(GameListItem.OnGameClickListener listener) {
		this.listener = listener;
		// Set in the constructor, before any observer registers, which RecyclerView requires for
		// stable ids.
		setHasStableIds(true);
	}

	public void setGames(List<GameInfo> games, int selectedNumber) {
		// The list is kept by reference. Any later change to it needs another setGames call or a
		// notify call.
		this.games = games;
		this.selectedNumber = selectedNumber;
		notifyDataSetChanged();
	}

	@Override
	public GameListItem onCreateViewHolder(ViewGroup parent, int viewType) {
		return new GameListItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.game_list_item, parent, false), listener);
	}

	@Override
	public void onBindViewHolder(GameListItem holder, int position) {
		GameInfo game = games.get(position);
		holder.bind(game, game.number == selectedNumber);
	}

	@Override
	public int getItemCount() {
		return games.size();
	}

	@Override
	public long getItemId(int position) {
		// Stable ids must be unique per row. Numbers assigned by GameListLoader.add are file
		// positions, so they are unique.
		return games.get(position).number;
	}
}
