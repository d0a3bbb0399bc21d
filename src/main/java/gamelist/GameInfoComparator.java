package gamelist;

import java.util.Comparator;

import pgn.GameInfo;

/**
 * Orders games by one criterion of pgn_sort_criteria_values: number, white, black, event, date or
 * result. Text is compared ignoring case, a missing tag as empty text, and ties are ordered by game number.
 */
public class GameInfoComparator implements Comparator<GameInfo> {
	public final String criteria;
	public final boolean ascending;

	/** The third argument is not used; the game list passes 0. */
	public GameInfoComparator(String criteria, boolean ascending, int unused) {
		this.criteria = criteria;
		this.ascending = ascending;
	}

	@Override
	public int compare(GameInfo a, GameInfo b) {
		// An unknown criterion, "number" included, leaves 0, so the order falls to game number.
		int c = 0;
		if ("white".equals(criteria))
			c = compareText(a.white, b.white);
		else if ("black".equals(criteria))
			c = compareText(a.black, b.black);
		else if ("event".equals(criteria))
			c = compareText(a.event, b.event);
		else if ("date".equals(criteria))
			c = compareText(a.date, b.date);
		else if ("result".equals(criteria))
			c = compareText(a.result, b.result);
		if (c == 0)
			c = Integer.compare(a.number, b.number);
		// Descending also reverses the tie-break, so equal entries come by falling number.
		return ascending ? c : -c;
	}

	public static int compareText(String a, String b) {
		// A missing tag compares as "", so it sorts before any text when ascending.
		return String.CASE_INSENSITIVE_ORDER.compare(a != null ? a : "", b != null ? b : "");
	}
}
