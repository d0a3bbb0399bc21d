/*
 * Exercises the console-style screens, each a ConsoleFragment with an input line and a text log.
 * These are the sidebar's friends, chat, messages and events, plus the console and chat opened
 * from a game board. A scripted socket user answers from the server side. The checks wait on the
 * fragment's shown text or read that user's lines.
 */
package online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.talvafen.android.*;
import com.telbeza.chess.OnlineChatActivity;
import com.telbeza.chess.OnlineConsoleActivity;
import com.telbeza.chess.OnlinePlayActivity;

import icc.ChessClubActivityHelper;

import java.io.IOException;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ui.ConsoleFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialTest {
    @ClassRule
    public static final Club CLUB = new Club();

    /**
     * Clicks the sidebar item, then returns the console fragment now in the shared container.
     */
    static ConsoleFragment open(TalvaFenOnlineActivity a, int section) {
        AppStart.click(a, section);
        return fragment(a);
    }

    static void type(ConsoleFragment f, String line) {
        f.input.setText(line);
        f.getView().findViewById(R.id.send).performClick();
    }

    /**
     * Reads lines until one contains text and returns it; only the socket's read timeout bounds
     * the wait.
     */
    static String await(PlayTest.Player p, String text) throws IOException {
        for (String line; ; )
            if ((line = p.in.readLine()).contains(text))
                return line;
    }

    static ConsoleFragment fragment(androidx.fragment.app.FragmentActivity a) {
        return (ConsoleFragment) a.getSupportFragmentManager().findFragmentById(R.id.Fragment);
    }

    /**
     * Waits for n log lines, then for the last events line, so the final answer is drawn before
     * scrolling is measured.
     */
    static void waitLines(ConsoleFragment f, int n) throws InterruptedException {
        Club.waitFor(() -> f.lines.toString().split("\n").length == n);
        waitText(f, "Event: Monthly rapid swiss, 15 10, first Sunday 15:00\n");
    }

    static void waitText(ConsoleFragment f, String text) throws InterruptedException {
        Club.waitFor(() -> ((TextView) f.getView().findViewById(R.id.text)).getText().toString().contains(text));
    }

    @Test
    public void sidebarChatFriendsMessagesEvents() throws Exception {
        PlayTest.Player bob = new PlayTest.Player("bob");
        TalvaFenOnlineActivity a = Club.login("alice", "secret");
        ConsoleFragment f = open(a, R.id.online_sidebar_friends);
        type(f, "bob");
        type(f, "zed");
        // bob is online and zed is not, so only bob carries the (online) mark.
        waitText(f, "Friends: bob (online) zed\n");

        ConsoleFragment c = open(a, R.id.online_sidebar_chat);
        type(c, "bob hi");
        assertEquals("alice tells you: hi", await(bob, "tells"));
        bob.on(null, "tell alice hello");
        waitText(c, "> bob hi\nbob tells you: hello\n");
        type(c, "zed hi");
        // A tell to a user who is not logged in comes back as an error line in the same log.
        waitText(c, "> zed hi\nzed is not logged in.\n");

        bob.on(null, "message alice see you");
        ConsoleFragment m = open(a, R.id.online_sidebar_messages);
        waitText(m, "Message from bob: see you\n");
        type(m, "bob thanks");
        waitText(m, "Message sent to bob.");
        bob.on(null, "messages");
        assertEquals("Message from alice: thanks", await(bob, "from"));

        waitText(open(a, R.id.online_sidebar_events), "Event: Friday blitz arena");
    }

    @Test
    public void gameConsoleAndChat() throws Exception {
        TalvaFenOnlineActivity o = Club.login("carol", "pw");
        PlayTest.Player dan = new PlayTest.Player("dan");
        type(open(o, R.id.online_sidebar_play), "1 0");
        dan.on("carol (++++) seeking", "play carol");
        OnlinePlayActivity p = PlayTest.board(o);

        PlayTest.menu(p, R.id.menu_online_console);
        OnlineConsoleActivity console = AppStart.next(p, OnlineConsoleActivity.class);
        assertFalse(console.drawerLayout.isDrawerOpen(GravityCompat.START));
        ConsoleFragment c = fragment(console);
        for (int i = 0; i < 10; i++)
            type(c, "events");
        // Each events command logs its echo plus two event lines, so ten of them make 30 lines and
        // one more makes 33.
        waitLines(c, 30);
        assertTrue(c.lines.toString().startsWith("> events\n"));
        // bottom is the offset that shows the last line; the log follows new output there but
        // stays put once scrolled to the top.
        int bottom = c.console.getChildAt(0).getHeight() - c.console.getHeight();
        assertTrue(bottom > 0);
        assertEquals(bottom, c.console.getScrollY());
        c.console.scrollTo(0, 0);
        type(c, "events");
        waitLines(c, 33);
        assertEquals(0, c.console.getScrollY());
        // simul is a member-only command, so the limited answer opens a dialog whose button starts
        // the upgrade page.
        type(c, "simul");
        Club.waitFor(() -> console.limitedDialog != null);
        assertEquals("Only members may use simul.", ConnectTest.clickAndText(console.limitedDialog));
        assertEquals(ChessClubActivityHelper.UPGRADE_URL, shadowOf(console).getNextStartedActivity().getStringExtra("url"));
        console.finish();
        AppStart.back(console, p);
        PlayTest.tap(p, 52, 36);
        dan.on("P/e2-e4", "e7e5");
        PlayTest.fen(p, PlayTest.E5);

        PlayTest.menu(p, R.id.menu_online_chat);
        OnlineChatActivity chatScreen = AppStart.next(p, OnlineChatActivity.class);
        ConsoleFragment chat = fragment(chatScreen);
        type(chat, "good luck");
        // Game chat goes out as say and reaches the opponent as says.
        assertEquals("carol says: good luck", await(dan, "says"));
        dan.on(null, "say thanks");
        waitText(chat, "> good luck\ndan says: thanks\n");
        chatScreen.finish();
        AppStart.back(chatScreen, p);
        PlayTest.tap(p, 62, 45);
        dan.on("N/g1-f3", "b8c6");
        PlayTest.fen(p, "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R");
    }
}
