/*
 * Stand-in for the update server (not part of this project): a plain HTTP server on loopback that
 * serves the files of a folder (the version file and the APK) and prints each request.
 * Run alone with: java -cp target/test-classes standin.UpdateServer example/update 8088
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        System.out.println("[update server] serving " + folder + " on " + server.getAddress());
    }

    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = file.startsWith(folder) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : new byte[0];
        System.out.println("[update server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
