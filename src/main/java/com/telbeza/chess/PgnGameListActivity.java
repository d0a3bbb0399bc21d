/*
 * Lists the games of the current PGN source and lets the user pick one or change the sort order.
 * The source and selection are shared with the viewer through default shared preferences under the
 * same four keys. onResume reads them and posts message 1, which shows a progress bar and starts a
 * GameListLoader thread. Message 2 sorts the games by the saved criterion and direction, hands
 * them to the adapter with the selected game, and on a fresh start scrolls to that game. Tapping a
 * game stores its number with move 0 and finishes. The sort dialog stores new settings and posts
 * message 2, so the list is re-sorted without being reloaded.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talvafen.android.R;
import com.telbeza.chess.preference.PreferenceActivity;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;

import game.GameListLoader;
import gamelist.GameInfoComparator;
import gamelist.GameListAdapter;
import gamelist.GameListItem;
import pgn.GameInfo;

public class PgnGameListActivity extends BaseActivity implements DialogInterface.OnClickListener {
	/**
	 * True only when the activity starts without saved state, so a restored scroll position is not
	 * overridden.
	 */
	public boolean scrollPending = false;
	public SharedPreferences prefs;
	public int gameNumber, moveNumber;
	public String pgnFile, pgnContentUri;
	public ArrayList<GameInfo> games;
	public AlertDialog sortDialog;
	public View sortView;
	public GameListAdapter adapter;
	public RecyclerView mRecyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycler_view_multi_column_activity);
		setSupportActionBar(findViewById(R.id.Toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.pgn_game_list);
		games = new ArrayList<>();
		adapter = new GameListAdapter(new GameListItem.OnGameClickListener() {
			@Override
			public void onGameClick(long id) {
				// The adapter's id is taken as the game number; move 0 makes the viewer open the
				// chosen game at its start.
				PgnGameListActivity.this.gameNumber = (int) id;
				PgnGameListActivity.this.moveNumber = 0;
				saveSelection();
				finish();
			}
		});

		mRecyclerView = findViewById(R.id.recycler_view);
		mRecyclerView.setAdapter(adapter);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		LayoutInflater inflater = LayoutInflater.from(this);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(R.string.dialog_yes, this);
		dialogBuilder.setNegativeButton(R.string.dialog_no, this);
		dialogBuilder.setTitle(R.string.pgn_sort);
		// Inflated once and reused each time the sort dialog opens; the dialog supplies the
		// parent.
		sortView = inflater.inflate(R.layout.pgn_sort, null);
		dialogBuilder.setView(sortView);
		sortDialog = dialogBuilder.create();

		if (savedInstanceState == null)
			scrollPending = true;
	}

	public final void saveSelection() {
		SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		edit.putString("pgn_file", pgnFile);
		edit.putString("pgn_content_uri", pgnContentUri);
		edit.putInt("pgn_game_number", gameNumber);
		edit.putInt("pgn_move_number", moveNumber);
		edit.apply();
	}

	public Parcelable listState;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Request code 1 is the file manager; resetting game and move to 0 selects the first
			// game of the new file, and the onResume that follows reloads the list.
			pgnFile = (String) data.getExtras().get("com.telbeza.file");
			gameNumber = moveNumber = 0;
			saveSelection();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The key matches the one written in onSaveInstanceState, and the layout manager
			// restores the scroll offset.
			listState = savedInstanceState.getParcelable("pgn_list_state");
			mRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mRecyclerView != null) {
			listState = mRecyclerView.getLayoutManager().onSaveInstanceState();
			savedInstanceState.putParcelable("pgn_list_state", listState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pgn_game_list, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    // Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.menu_pgn_open) {
			startActivityForResult(new Intent(getApplicationContext(),
					FileManagerActivity.class), 1);
			return true;
		} else if (itemId == R.id.menu_settings) {
			startActivity(new Intent(this, PreferenceActivity.class));
			return true;
		} else if (itemId == R.id.menu_sort) {
			((Spinner) sortView.findViewById(R.id.SeekSortCriteria))
					.setSelection(prefs.getInt("pgn_sort_criteria", 0));
			((CheckBox) sortView.findViewById(R.id.SeekSortAscending))
					.setChecked(prefs.getBoolean("pgn_sort_ascending", true));
			sortDialog.show();
			return true;
		} else if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		pgnFile = sharedPreferences.getString("pgn_file", null);
		pgnContentUri = sharedPreferences.getString("pgn_content_uri", null);
		gameNumber = sharedPreferences.getInt("pgn_game_number", 0);
		moveNumber = sharedPreferences.getInt("pgn_move_number", 0);
		// Every resume reloads the list, including a return from the file manager or the settings
		// screen.
		handler.sendMessage(Message.obtain(handler, 1));
	}

	// 1: load the game list in the background, 2: sort and show the loaded games
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					findViewById(R.id.recycler_view).setVisibility(View.GONE);
					new Thread(new GameListLoader(PgnGameListActivity.this)).start();
					break;
				case 2:
					// The saved criterion index selects a value string from the resource array
					// that is passed to the comparator.
					GameInfoComparator comparatorGameInfo = new GameInfoComparator(getResources()
							.getStringArray(R.array.pgn_sort_criteria_values)[prefs
							.getInt("pgn_sort_criteria", 0)], prefs.getBoolean(
							"pgn_sort_ascending", true), 0);
					Collections.sort(games, comparatorGameInfo);
					adapter.setGames(games, gameNumber);
					if (scrollPending) {
						// Game number 0 is the first game, so the list stays at the top and
						// scrollPending stays true for a later load.
						if (gameNumber != 0) {
							// The list is sorted, so the game is found by number, not by index. If
							// game 7 sorts to position 3, the list scrolls to 3; if it is absent,
							// the list scrolls to 0.
							int position = 0;
							for (position = 0; position < games.size(); ++position) {
								if (games.get(position).number == gameNumber)
									break;
							}
							// Not found: scroll to the top
							if (position >= games.size())
								position = 0;
							mRecyclerView.getLayoutManager().scrollToPosition(position);
							// Cleared only after an actual scroll, so later re-sorts keep the
							// user's position.
							scrollPending = false;
						}
					}
					findViewById(R.id.progressBar).setVisibility(View.GONE);
					findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
					break;
			}
		}
	};

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog.equals(sortDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				int pgnSortCriteria = ((Spinner) sortView.findViewById(R.id.SeekSortCriteria)).getSelectedItemPosition();
				boolean pgnSortAscending = ((CheckBox) sortView.findViewById(R.id.SeekSortAscending)).isChecked();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("pgn_sort_criteria", pgnSortCriteria);
				edit.putBoolean("pgn_sort_ascending", pgnSortAscending);
				edit.apply();
				// A positive answer re-sorts the games already loaded, with no new loader thread.
				handler.sendMessage(Message.obtain(handler, 2));
			}
		}
	}
}
