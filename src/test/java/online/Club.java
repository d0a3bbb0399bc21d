package online;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.preference.PreferenceManager;

import com.talvafen.android.AppStart;
import com.talvafen.android.R;
import com.talvafen.android.TalvaFenActivity;
import com.talvafen.android.TalvaFenOnlineActivity;
import com.talvafen.android.TalvaFenService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test class rule: the stand-in stubs/ChessServer.java on a free loopback port, and logging in to it from the start screen. */
public class Club extends ExternalResource {
    public static Process server;
    public static int port;
    public static TalvaFenService service;

    @Override
    protected void before() throws Exception {
        // Port 0 gets a free port from the OS, released here so the server process can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "stubs/ChessServer.java", "" + port)
                .redirectErrorStream(true).start();
        // Waits for the server's first line as a sign that it is up. The line is not checked.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    /** Logs in (as a guest when name is null) and returns the bound online screen once the account line came. */
    public static TalvaFenOnlineActivity login(String name, String password) throws InterruptedException {
        return login(name, password, () -> true);
    }

    /** As login, with the online screen made only once {@code connected} holds of the service. */
    public static TalvaFenOnlineActivity login(String name, String password, BooleanSupplier connected) throws InterruptedException {
        // Ends the previous test's session first, so each login starts on a fresh service.
        logout();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", "127.0.0.1")
                .putString("server_port", "" + port).putString("online_login", name)
                .putString("online_password", password).commit();
        TalvaFenActivity start = AppStart.start();
        AppStart.click(start, name == null ? R.id.sidebar_guest : R.id.sidebar_login);
        // The test creates the service itself and hands its binder to bindService, so the online
        // screen binds to this instance.
        service = Robolectric.setupService(TalvaFenService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TalvaFenService.class), service.binder);
        // Runs before the online screen is created. A screen made earlier could miss what the
        // condition waits for.
        waitFor(connected);
        TalvaFenOnlineActivity a = AppStart.next(start, TalvaFenOnlineActivity.class);
        // Returns once the account line arrived, or the screen is closing after a refused login.
        waitFor(() -> a.gameState != null && (a.gameState.accountInfo != null || a.isFinishing()));
        return a;
    }

    @Override
    protected void after() {
        logout();
        server.destroy();
    }

    public static void logout() {
        // Guarded so a second call does not disconnect an already disconnected service. The
        // handler is cleared before disconnecting.
        if (service != null && !service.disconnected) {
            service.handler = null;
            service.disconnect();
        }
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before every wait, sleeping 10 ms between checks. Past 10 s it
        // throws AssertionError.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }
}
