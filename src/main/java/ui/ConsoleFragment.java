package ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvafen.android.R;
import com.telbeza.chess.AutoScrollView;
import com.telbeza.chess.BaseActivity;

import online.GameState;

/**
 * The server console: each line typed is sent to the server as it is and echoed in the text,
 * followed by the server's lines (event 1021) that getFilter matches. A screen with a request
 * sends it each time its view is made, and shows the answer afresh.
 */
public class ConsoleFragment extends Fragment implements View.OnClickListener, Handler.Callback {
	public AutoScrollView console;
	public EditText input;
	/**
	 * Kept in the fragment, not the view, so a new view shows the same lines again.
	 */
	public StringBuilder lines = new StringBuilder();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_input, container, false);
		((TextView) view.findViewById(R.id.title)).setText(getTitle());
		console = view.findViewById(R.id.console);
		input = view.findViewById(R.id.input);
		view.findViewById(R.id.send).setOnClickListener(this);
		GameState gameState = ((BaseActivity) getActivity()).gameState;
		if (gameState != null && getRequest() != null) {
			// The text is cleared only when the request really goes out, so the answer replaces
			// the old one. Without a game state the old lines stay.
			lines.setLength(0);
			gameState.send(getRequest());
		}
		console.setContent(lines.toString(), false);
		return view;
	}

	public int getTitle() {
		return R.string.online_console_title;
	}

	// The command sent for a typed line.
	public String getCommand(String line) {
		return line;
	}

	/**
	 * Null means no request. A subclass returns the command to send each time its view is made.
	 */
	public String getRequest() {
		return null;
	}

	public String getFilter() {
		return ".*";
	}

	@Override
	public boolean handleMessage(Message msg) {
		// String.matches needs the whole line to fit, so a filter must end in .* to allow text
		// after its prefix.
		if (((String) msg.obj).matches(getFilter()))
			show((String) msg.obj);
		return true;
	}

	public void show(String line) {
		lines.append(line).append('\n');
		console.setContent(lines.toString(), false);
	}

	@Override
	public void onClick(View v) {
		// The service's game state is null until the activity has bound it.
		GameState gameState = ((BaseActivity) getActivity()).gameState;
		String line = input.getText().toString().trim();
		// A blank or whitespace-only line sends nothing and is left in the input.
		if (gameState == null || line.length() == 0)
			return;
		gameState.send(getCommand(line));
		// The typed text is echoed, not the command, so a chat shows "> hi" rather than "say hi".
		show("> " + line);
		input.setText("");
	}
}
