/*
 * Stand-in for the game server (not part of this project): a plain TCP server on loopback that
 * prints each line it receives with the peer's address. Port as the first argument, else 7000.
 * Run alone with: java -cp target/test-classes standin.GameServer 7000
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("[game server] listening on " + server.getLocalSocketAddress());
            while (true) {
                Socket peer = server.accept();
                new Thread(() -> receive(peer), "game-server-peer").start();
            }
        }
    }

    private static void receive(Socket peer) {
        String from = peer.getRemoteSocketAddress().toString();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("[game server] " + from + ": " + line);
            }
        } catch (IOException e) {
            System.out.println("[game server] " + from + ": " + e);
        }
        System.out.println("[game server] " + from + " closed");
    }
}
