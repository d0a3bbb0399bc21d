package ui;

import android.os.Bundle;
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
 * The server console: each line typed is sent to the server as it is and echoed in the text.
 */
public class ConsoleFragment extends Fragment implements View.OnClickListener {
	public AutoScrollView console;
	public TextView text;
	public EditText input;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_input, container, false);
		((TextView) view.findViewById(R.id.title)).setText(getTitle());
		console = (AutoScrollView) view.findViewById(R.id.console);
		text = (TextView) view.findViewById(R.id.text);
		input = (EditText) view.findViewById(R.id.input);
		view.findViewById(R.id.send).setOnClickListener(this);
		return view;
	}

	public int getTitle() {
		return R.string.online_console_title;
	}

	// The command sent for a typed line.
	public String getCommand(String line) {
		return line;
	}

	@Override
	public void onClick(View v) {
		// The service's game state is null until the activity has bound it.
		GameState gameState = ((BaseActivity) getActivity()).gameState;
		String line = input.getText().toString().trim();
		if (gameState == null || line.length() == 0)
			return;
		gameState.send(getCommand(line));
		text.append("> " + line + "\n");
		if (console.autoScroll)
			console.scrollToBottom();
		input.setText("");
	}
}
