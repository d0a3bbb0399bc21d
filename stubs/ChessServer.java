// A plain stand-in for the chess club's server, which is not rebuilt here. It speaks the
// FICS-style text lines that online.GameState and online.ExaminedGameState parse, keeps its state
// in memory and answers every account as a non-member. Run: java stubs/ChessServer.java PORT
//
// A client sends its login name, then its password, one line each ("guest" and an empty line for
// a guest); an account is made at its first login. Names starting with "trial" are on a free trial
// ending 10 days after their first login. Commands are one line each; add one as a case of command().
// The commands in MEMBERS_ONLY answer "Limited: ...", as the club refuses them to non-members.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ChessServer {
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, String> trialEnds = new HashMap<>();
    static final Map<String, Client> online = new LinkedHashMap<>();
    static final Set<String> MEMBERS_ONLY = Set.of("simul", "lecture");
    static int guests;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("ChessServer listening on port " + args[0]);
        while (true) {
            Client client = new Client(server.accept());
            new Thread(client::run).start();
        }
    }

    static class Client {
        final Socket socket;
        PrintWriter out;
        String name;
        boolean guest;
        final Map<String, String> vars = new HashMap<>();

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String line) {
            out.print(line + "\n");
            out.flush();
        }

        void run() {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                out = new PrintWriter(s.getOutputStream(), false, StandardCharsets.UTF_8);
                String login = in.readLine(), password = in.readLine();
                if (login == null || password == null || !login(login.trim(), password.trim()))
                    return;
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    int space = line.indexOf(' ');
                    synchronized (ChessServer.class) {
                        if (!command(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1).trim()))
                            return;
                    }
                }
            } catch (IOException e) {
                System.out.println(e);
            } finally {
                synchronized (ChessServer.class) {
                    if (name != null && online.get(name) == this)
                        online.remove(name);
                }
            }
        }

        boolean login(String login, String password) {
            synchronized (ChessServer.class) {
                if (login.equalsIgnoreCase("guest")) {
                    guest = true;
                    name = "Guest" + (++guests);
                } else if (!login.matches("[A-Za-z]{3,17}")) {
                    send("\"" + login + "\" is not a registered name.");
                    return false;
                } else if (passwords.containsKey(login) && !passwords.get(login).equals(password)) {
                    send("**** Invalid password! ****");
                    return false;
                } else {
                    passwords.putIfAbsent(login, password);
                    if (login.startsWith("trial"))
                        trialEnds.putIfAbsent(login, LocalDate.now().plusDays(10).toString());
                    name = login;
                }
                online.put(name, this);
            }
            send("**** Starting FICS session as " + name + (guest ? "(U)" : "") + " ****");
            send("Account: " + (trialEnds.containsKey(name) ? "Free trial until " + trialEnds.get(name) : "unpaid"));
            return true;
        }

        /** One command: its first word and the rest. False ends the connection. */
        boolean command(String word, String args) {
            if (MEMBERS_ONLY.contains(word)) {
                send("Limited: Only members may use " + word + ".");
                return true;
            }
            switch (word) {
                case "":
                    return true;
                case "quit":
                    send("Logging you out.");
                    return false;
                case "set":
                case "set-quietly": {
                    String[] kv = args.split(" ", 2);
                    vars.put(kv[0], kv.length > 1 ? kv[1] : "");
                    return true;
                }
                default:
                    send(word + ": Command not found.");
                    return true;
            }
        }
    }
}
