/*
 * Stand-in for the voice chat server (not part of this project). HTTP: POST /api/auth answers a
 * token for a JSON body with yunva_id; POST /api/upload/voice and /api/upload/image take the
 * multipart form that VoiceChatApiClient sends, store the file and answer the URL where it is then
 * served (GET /files/...). WebSocket: members join a room with ?room_id=&yunva_id=, and each JSON
 * message one sends is relayed to the room's other members as it came, with the sender's yunva_id
 * added to its data. Prints what it receives. Arguments: API port (9502), WebSocket port (9501).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class VoiceServer {
    public static void main(String[] args) throws Exception {
        int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : 9502;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 9501;
        Path files = Files.createTempDirectory("voice-server");
        String filesUrl = "http://127.0.0.1:" + apiPort + "/files/";
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), apiPort), 0);
        http.createContext("/api/auth", exchange -> answer(exchange, () -> auth(exchange)));
        http.createContext("/api/upload/voice", exchange -> answer(exchange, () -> upload(exchange, "voice", files, filesUrl)));
        http.createContext("/api/upload/image", exchange -> answer(exchange, () -> upload(exchange, "image", files, filesUrl)));
        http.createContext("/files/", exchange -> {
            Path file = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
            byte[] body = file.startsWith(files) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            send(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
        });
        http.start();
        Rooms rooms = new Rooms(new InetSocketAddress(InetAddress.getLoopbackAddress(), wsPort));
        rooms.start();
        rooms.started.await();
        System.out.println("[voice server] api on http://127.0.0.1:" + apiPort + "/api, rooms on ws://127.0.0.1:" + wsPort);
    }

    private static JSONObject auth(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("[voice server] auth " + request);
        if (!request.has("yunva_id")) {
            return new JSONObject().put("result", 1).put("msg", "缺少yunva_id");
        }
        return new JSONObject().put("result", 0).put("token", UUID.randomUUID().toString());
    }

    private static JSONObject upload(HttpExchange exchange, String filePart, Path files, String filesUrl) throws Exception {
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return exchange.getRequestHeaders().getFirst("Content-Type"); }
            public int getContentLength() { return -1; }
            public InputStream getInputStream() { return exchange.getRequestBody(); }
        });
        while (items.hasNext()) {
            FileItemStream item = items.next();
            byte[] content = item.openStream().readAllBytes();
            if (item.isFormField()) {
                fields.put(item.getFieldName(), new String(content, StandardCharsets.UTF_8));
            } else if (item.getFieldName().equals(filePart)) {
                fileName = item.getName();
                file = content;
            }
        }
        System.out.println("[voice server] upload " + filePart + " " + fields + (file == null ? " without a file" : " " + fileName));
        if (file == null) {
            return new JSONObject().put("result", 1).put("errMsg", "缺少" + filePart + "文件");
        }
        String name = UUID.randomUUID() + "_" + fileName;
        Files.write(files.resolve(name), file);
        JSONObject answer = new JSONObject().put("result", 0).put("url", filesUrl + name);
        return filePart.equals("voice") ? answer.put("text", "").put("dur", Integer.parseInt(fields.get("dur"))) : answer;
    }

    private interface Handler {
        JSONObject handle() throws Exception;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        String body;
        try {
            body = handler.handle().toString();
        } catch (Exception e) {
            body = "{\"result\":1,\"msg\":\"" + e + "\",\"errMsg\":\"" + e + "\"}";
        }
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class Rooms extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Rooms(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket member, ClientHandshake handshake) {
            Map<String, String> query = new HashMap<>();
            String descriptor = handshake.getResourceDescriptor();
            for (String pair : descriptor.substring(descriptor.indexOf('?') + 1).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            member.setAttachment(new String[] {query.get("room_id"), query.get("yunva_id")});
            System.out.println("[voice server] room " + query.get("room_id") + ": " + query.get("yunva_id") + " joined");
        }

        @Override
        public void onMessage(WebSocket member, String message) {
            String[] from = member.getAttachment();
            String relayed;
            try {
                JSONObject json = new JSONObject(message);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    data.put("yunva_id", from[1]);
                }
                relayed = json.toString();
            } catch (JSONException e) {
                System.out.println("[voice server] room " + from[0] + ": not JSON from " + from[1]);
                return;
            }
            System.out.println("[voice server] room " + from[0] + ": " + (relayed.length() > 200 ? relayed.substring(0, 200) + "..." : relayed));
            for (WebSocket other : getConnections()) {
                String[] to = other.getAttachment();
                if (other != member && to != null && to[0].equals(from[0])) {
                    other.send(relayed);
                }
            }
        }

        @Override
        public void onClose(WebSocket member, int code, String reason, boolean remote) {
            String[] from = member.getAttachment();
            System.out.println("[voice server] room " + from[0] + ": " + from[1] + " left");
        }

        @Override
        public void onError(WebSocket member, Exception e) {
            System.out.println("[voice server] " + e);
        }
    }
}
