package online;

import android.app.Activity;
import android.app.Application;

/**
 * The application of an online client: the club-specific parts that the shared online screens
 * and the connection service ask for.
 */
public abstract class App extends Application {
    /** Whether the logged-in account is a member; the service sets it from the account info. */
    public boolean member;
    /** Shows ads to members too. */
    public boolean forceAds;

    public abstract String getChatBotJid();

    public abstract boolean isAdEnabled();

    /** The preferences screen's XML resource. */
    public abstract int getCustomPreferencesXml();

    /** The connection service, a subclass of com.telbeza.chess.GameService. */
    public abstract Class getServiceClass();

    /**
     * The activity is passed in each time; nothing here keeps a helper.
     */
    public abstract ActivityHelper getActivityHelper(Activity activity);
}
