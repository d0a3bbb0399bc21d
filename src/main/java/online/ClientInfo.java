package online;

/**
 * Identifies this client to the server: the service sends clientName after logging in.
 */
public class ClientInfo {
    /**
     * Unset until assigned; when null the server gets "set interface null".
     */
    public static String clientName;
}
