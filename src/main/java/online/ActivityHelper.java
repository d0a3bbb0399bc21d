package online;

/**
 * The club's own pages that the online screens open.
 */
public interface ActivityHelper {
    /** Opens the page where an account is upgraded to a membership. */
    void openUpgrade();

    /**
     * Opens the game history of a user: null means the logged-in user; correspondence chooses the
     * correspondence games instead of the live ones.
     */
    void showHistory(String userName, boolean correspondence);
}
