/*
 * Drives the correspondence screens under Robolectric, with a second user, PlayTest.Player,
 * scripted over a socket to the server on the port used by the Club rule. Games are created from
 * that user's side and opened either from the correspondence list or from a posted notification.
 * The checks cover the lines the server relays back, the board positions and input state, and
 * which notifications the app posts or clears. The video list and the account page are checked the
 * same way.
 */
package online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvafen.android.*;
import com.talvafen.android.correspondence.CorrespondencePlayActivity;
import com.talvafen.android.video.VideoPlayerActivity;
import com.telbeza.chess.WebViewActivity;

import correspondence.CorrespondenceFragment;
import icc.ChessClubActivityHelper;

import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CorrespondenceTest {
    @ClassRule
    public static final Club CLUB = new Club();

    /**
     * Casts the view to TextView, so the id must name one in the activity's layout.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The menu button builds popupMenu, and the chosen item is then handed straight to the
     * activity's handler.
     */
    static void menu(CorrespondencePlayActivity p, int item) {
        AppStart.click(p, R.id.ButtonMenu);
        p.onMenuItemClick(p.popupMenu.getMenu().findItem(item));
    }

    /**
     * gameInfo is filled in after the screen opens, so callers wait here before reading the board.
     */
    static CorrespondencePlayActivity waitGame(CorrespondencePlayActivity p) throws InterruptedException {
        Club.waitFor(() -> p.gameInfo != null);
        return p;
    }

    @Test
    public void listBoardAndDialogs() throws Exception {
        PlayTest.Player bob = new PlayTest.Player("bob");
        bob.on(null, "cc-new dora e4 e5 Nf3");
        // A reply such as "Correspondence game #7 created." splits on '#' and spaces into
        // Correspondence, game, an empty string, 7 and created., so index 3 holds the id.
        String id = SocialTest.await(bob, "created").split("[# ]")[3];
        TalvaFenOnlineActivity a = Club.login("dora", "secret");
        AppStart.click(a, R.id.online_sidebar_correspondence);
        CorrespondenceFragment f = (CorrespondenceFragment) a.getSupportFragmentManager().findFragmentByTag("correspondence");
        Club.waitFor(() -> f.adapter.getCount() > 0);
        assertEquals("#" + id + " bob vs dora", f.adapter.getItem(0));
        ((ListView) f.getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Row 0 opens the play screen; 4 below is the status ChessServer's cc-list gives a game
        // without a result.
        CorrespondencePlayActivity p = waitGame(AppStart.next(a, CorrespondencePlayActivity.class));
        assertEquals(4, p.gameStatus);
        // These match ChessServer.rating, 1000 plus 100 per letter: 1300 for bob and 1400 for
        // dora.
        assertEquals("bob (1300)", text(p, R.id.TopName));
        assertEquals("dora (1400)", text(p, R.id.BottomName));
        // After e4 e5 Nf3 it is dora's turn as black, so input is on; one step back turns it off
        // until the last position shows again.
        assertTrue(p.boardView.inputEnabled);
        AppStart.click(p, R.id.ButtonBack);
        assertFalse(p.boardView.inputEnabled);
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", p.board.getFen());
        AppStart.click(p, R.id.ButtonStart);
        AppStart.click(p, R.id.ButtonForward);
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", p.board.getFen());
        AppStart.click(p, R.id.ButtonEnd);
        assertTrue(p.boardView.inputEnabled);

        // Parallel arrays: the menu item, the confirmation dialog it opens, and the words relayed
        // to the opponent.
        int[] items = {R.id.menu_online_offer_draw, R.id.menu_online_offer_abort, R.id.menu_online_resign};
        AlertDialog[] dialogs = {p.drawDialog, p.abortDialog, p.resignDialog};
        String[] told = {"offers to draw", "offers to abort", "resigns"};
        for (int i = 0; i < 3; i++) {
            menu(p, items[i]);
            PlayTest.click(dialogs[i], DialogInterface.BUTTON_POSITIVE);
            assertEquals("Correspondence: #" + id + " dora " + told[i], SocialTest.await(bob, "Correspondence"));
        }
        Thread.sleep(300); // the user's own resignation is no new move to notify
        assertNull(notification(Integer.parseInt(id)));
    }

    /**
     * The notification id is the game number plus a fixed offset, which has to agree with the one
     * the app posts under.
     */
    static Notification notification(int game) {
        NotificationManager m = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(m).getNotification(game + 851711);
    }

    /**
     * bob creates a game against alice and plays e4, so alice is black and to move; the method
     * waits for that game's notification and returns its number.
     */
    static int newGame(PlayTest.Player bob) throws Exception {
        bob.on(null, "cc-new alice");
        int id = Integer.parseInt(SocialTest.await(bob, "created").split("[# ]")[3]);
        bob.on(null, "cc-move #" + id + " e4");
        Club.waitFor(() -> notification(id) != null);
        return id;
    }

    @Test
    public void notifyAndMove() throws Exception {
        PlayTest.Player bob = new PlayTest.Player("bob");
        Club.login("alice", "secret");
        int first = newGame(bob);
        newGame(bob);
        Intent open = shadowOf(notification(first).contentIntent).getSavedIntent();
        assertEquals(first, open.getIntExtra("gameId", 0));
        // a game that is not this account's (a notification left from another): its record never comes
        CorrespondencePlayActivity none = Robolectric.buildActivity(CorrespondencePlayActivity.class, new Intent(open).putExtra("gameId", 999)).setup().get();
        AppStart.click(none, R.id.ButtonStart);
        assertNull(none.gameInfo);
        // Opening the game through its intent clears its notification, and a move bob makes in
        // another game must not bring it back.
        CorrespondencePlayActivity p = waitGame(Robolectric.buildActivity(CorrespondencePlayActivity.class, open).setup().get());
        assertNull(notification(first));
        newGame(bob);
        assertNull(notification(first));

        // Squares count from a8 as 0, so 12 to 28 is e7e5; after the move the screen finishes.
        p.boardView.play(12, 28, "");
        ShadowLooper.idleMainLooper();
        assertTrue(p.isFinishing());
        assertEquals("Correspondence: #" + first + " alice played e7e5", SocialTest.await(bob, "alice"));
        // Once the app's notified ids are empty, the relay of alice's own move must not have
        // reposted the notification.
        Club.waitFor(() -> Club.service.notifiedGameIds.isEmpty());
        assertNull(notification(first));
    }

    @Test
    public void videosAndAccount() throws Exception {
        TalvaFenOnlineActivity a = Club.login("alice", "secret");
        AppStart.click(a, R.id.online_sidebar_videos);
        videos.VideosFragment f = (videos.VideosFragment) a.getSupportFragmentManager().findFragmentByTag("videos");
        Club.waitFor(() -> f.adapter.getCount() == 2);
        ((ListView) f.getView().findViewById(R.id.list)).performItemClick(null, 1, 1);
        VideoPlayerActivity v = AppStart.next(a, VideoPlayerActivity.class);
        assertEquals("Rook endings", text(v, R.id.title));
        assertEquals(Uri.parse("http://localhost/videos/rook-endings.mp4"), ReflectionHelpers.getField(v.videoView, "mUri"));
        Map<String, String> headers = ReflectionHelpers.getField(v.videoView, "mHeaders");
        assertEquals("Basic YWxpY2U6c2VjcmV0", headers.get("Authorization"));
        v.finish();
        AppStart.back(v, a);

        AppStart.click(a, R.id.online_sidebar_my_account);
        // The account page shows the login and the status the server sent; its upgrade button
        // loads the upgrade page in a WebView.
        assertEquals("alice\nunpaid", text(a, R.id.text));
        AppStart.click(a, R.id.account_upgrade);
        assertEquals(ChessClubActivityHelper.UPGRADE_URL, shadowOf((android.webkit.WebView) AppStart.next(a, WebViewActivity.class)
                .findViewById(R.id.WebView)).getLastLoadedUrl());
    }
}
