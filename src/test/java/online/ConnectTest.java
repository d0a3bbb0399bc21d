/*
 * Tests sessions with the chess server under Robolectric through the Club class rule, which starts
 * the server once for the whole class and logs in from the start screen. Apart from the start
 * screen itself, the tests cover a member login and a guest login, the trial and members-only
 * dialogs, and three ways a session ends. Those three are the notification's disconnect action,
 * closing the online screen, and a refused password. Server replies arrive asynchronously, so
 * checks wait on service or screen state with Club.waitFor, and AppStart.next then picks up the
 * screen each step opens.
 */
package online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvafen.android.*;
import com.telbeza.chess.DisconnectActivity;
import com.telbeza.chess.WebViewActivity;

import icc.ChessClubActivityHelper;

import java.time.LocalDate;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @ClassRule
    public static final Club CLUB = new Club();

    static String url(WebViewActivity w) {
        return shadowOf((WebView) w.findViewById(R.id.WebView)).getLastLoadedUrl();
    }

    static String clickAndText(AlertDialog d) {
        // Returns the message read after the neutral click, so a caller can check both what the
        // click started and what the dialog said.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void assertServiceStopped() {
        // Takes the next stopped service off the shadow application's queue, so each call checks
        // one stop.
        assertEquals(TalvaFenService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startScreen() throws Exception {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        TalvaFenActivity start = AppStart.start();
        // The device id is written asynchronously on first start. The second start, followed by a
        // 200 ms pause, must keep the same id rather than write a new one.
        Club.waitFor(() -> p.getString("device_id", null) != null);
        String id = p.getString("device_id", null);
        AppStart.start();
        Thread.sleep(200);
        assertEquals(id, p.getString("device_id", null));

        AppStart.click(start, R.id.sidebar_help);
        assertEquals("help", start.getCurrentFragmentTag());

        AppStart.click(start, R.id.sidebar_free_trial);
        WebViewActivity w = AppStart.next(start, WebViewActivity.class);
        assertTrue(url(w).contains("/Registration/"));
        // The return address makes the web view finish its activity, as on leaving the
        // registration page.
        shadowOf((WebView) w.findViewById(R.id.WebView)).getWebViewClient()
                .shouldOverrideUrlLoading(w.findViewById(R.id.WebView), "android://return-url/");
        assertTrue(w.isFinishing());
    }

    @Test
    public void login() throws Exception {
        TalvaFenOnlineActivity a = Club.login("alice", "secret");
        // After a member login the test expects state 4 and account text "unpaid", with the
        // sidebar, the intro screen and the ad shown.
        assertEquals(4, a.gameState.state);
        assertEquals("unpaid", a.gameState.accountInfo);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("sidebar"));
        assertEquals("intro", a.getCurrentFragmentTag());
        assertEquals(View.VISIBLE, a.findViewById(R.id.Ad).getVisibility());
    }

    @Test
    public void guest() throws Exception {
        TalvaFenOnlineActivity a = Club.login(null, "");
        assertTrue(a.gameState.guest);
        assertEquals("play", a.getCurrentFragmentTag());
        // Each listed section is closed to guests: every click shows guestDialog, which is
        // dismissed before the next click.
        for (int section : new int[] {R.id.online_sidebar_chat, R.id.online_sidebar_history, R.id.online_sidebar_messages,
                R.id.online_sidebar_observe, R.id.online_sidebar_friends, R.id.online_sidebar_correspondence,
                R.id.online_sidebar_videos, R.id.online_sidebar_my_account}) {
            AppStart.click(a, section);
            assertTrue(a.guestDialog.isShowing());
            a.guestDialog.dismiss();
        }
        AppStart.click(a, R.id.online_sidebar_chat);
        // The guest dialog's neutral button ends the session: the service stops, and the start
        // screen comes back and opens the registration page.
        clickAndText(a.guestDialog);
        assertServiceStopped();
        TalvaFenActivity start = AppStart.next(a, TalvaFenActivity.class);
        assertTrue(url(AppStart.next(start, WebViewActivity.class)).contains("/Registration/"));
    }

    @Test
    public void trialAndLimit() throws Exception {
        TalvaFenOnlineActivity a = Club.login("bob", "secret");
        // No trial dialog exists before a trial account line arrives.
        assertNull(a.trialDialog);
        // The stand-in has no trials: the test hands the client a trial account line itself.
        Club.service.gameState.parse("Account: Free trial until " + LocalDate.now().plusDays(10));
        ShadowLooper.idleMainLooper();
        AlertDialog trial = a.trialDialog;
        assertTrue(trial.isShowing());
        // A trial that ends 10 days from today gives a message containing " 10 days", and the
        // neutral button opens the upgrade page.
        assertTrue(clickAndText(trial).contains(" 10 days"));
        WebViewActivity w = AppStart.next(a, WebViewActivity.class);
        assertEquals(ChessClubActivityHelper.UPGRADE_URL, url(w));
        w.finish();
        AppStart.back(w, a);
        // The test expects this game event to hide the trial dialog.
        Club.service.onGameEvent(1017, true);
        ShadowLooper.idleMainLooper();
        assertFalse(trial.isShowing());

        // The answer to "simul" comes back from the server, so the test waits for limitedDialog
        // before it checks the text.
        a.gameState.send("simul");
        Club.waitFor(() -> a.limitedDialog != null);
        assertTrue(a.limitedDialog.isShowing());
        assertEquals("Only members may use simul.", clickAndText(a.limitedDialog));
    }

    @Test
    public void disconnectLeaveWrongPassword() throws Exception {
        TalvaFenOnlineActivity a = Club.login("carol", "secret");
        Notification n = shadowOf(Club.service).getLastForegroundNotification();
        // The foreground notification's first action carries the intent for DisconnectActivity.
        // Starting that activity ends the session, finishes the online screen and makes the
        // service stop itself.
        Robolectric.buildActivity(DisconnectActivity.class, shadowOf(n.actions[0].actionIntent).getSavedIntent()).setup();
        Club.waitFor(a::isFinishing);
        assertTrue(shadowOf(Club.service).isStoppedBySelf());
        assertServiceStopped();
        AppStart.next(a, TalvaFenActivity.class);

        TalvaFenOnlineActivity b = Club.login("carol", "secret");
        // Finishing the online screen also stops the service and returns to the start screen.
        b.finish();
        assertServiceStopped();
        AppStart.next(b, TalvaFenActivity.class);

        // The refusal comes before the online screen binds the service: the screen still tells it.
        TalvaFenOnlineActivity c = Club.login("carol", "wrong", () -> Club.service.disconnected);
        // The online screen closes itself once it learns of the refusal, leaving the login-failed
        // text as the latest toast.
        Club.waitFor(c::isFinishing);
        assertEquals(c.getString(R.string.online_login_failed), ShadowToast.getTextOfLatestToast());
        AppStart.next(c, TalvaFenActivity.class);
    }
}
