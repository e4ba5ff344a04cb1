/*
 * Stand-in for the queue server that the kiosk talks to (not part of this project), JDK only.
 * Listens on http://127.0.0.1:9999/queue. Start it with: java stubs/server/QueueServer.java [name]
 * - POST, form fields cmd, number, mac, device:
 *   cmd=queue gives out the next number of the party size's group (1-2 A, 3-4 B, 5-8 C, 9-12 D):
 *   {"success":1,"info":"Ticket B3"}; a party size outside 1-12 gets {"success":0,"info":"<why>"}.
 *   cmd=name answers {"success":1,"info":"<name> <device>"}.
 * - GET: [{"sFlag":"B","iDaySN":3}, …], the latest number of each group that has given out one.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class QueueServer {
    private final Map<String, Integer> latest = new TreeMap<>();
    private final String name;
    private HttpServer http;

    private QueueServer(String name) {
        this.name = name;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "Queue");
        System.out.println("Queue server stand-in listening on http://127.0.0.1:9999/queue");
    }

    public static QueueServer start(String name) throws IOException {
        QueueServer server = new QueueServer(name);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 9999), 0);
        server.http.createContext("/queue", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        if ("GET".equals(exchange.getRequestMethod())) {
            reply = board();
        } else {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            reply = answer(form);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(Map<String, String> form) {
        String cmd = form.getOrDefault("cmd", "");
        if (cmd.equals("name")) {
            return reply(1, name + " " + form.getOrDefault("device", ""));
        }
        if (!cmd.equals("queue")) {
            return reply(0, "unknown cmd: " + cmd);
        }
        int count;
        try {
            count = Integer.parseInt(form.getOrDefault("number", ""));
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1 || count > 12) {
            return reply(0, "party size must be 1 to 12, not " + form.get("number"));
        }
        String group = count <= 2 ? "A" : count <= 4 ? "B" : count <= 8 ? "C" : "D";
        return reply(1, "Ticket " + group + latest.merge(group, 1, Integer::sum));
    }

    /** The GET reply: the latest number of each group that has given out one. */
    public synchronized String board() {
        StringBuilder json = new StringBuilder("[");
        for (Map.Entry<String, Integer> entry : latest.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append("{\"sFlag\":\"").append(entry.getKey())
                    .append("\",\"iDaySN\":").append(entry.getValue()).append('}');
        }
        return json.append(']').toString();
    }

    private static String reply(int success, String info) {
        String quoted = info.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"success\":" + success + ",\"info\":\"" + quoted + "\"}";
    }
}
