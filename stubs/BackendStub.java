// STAND-IN, not the real thing: a small stand-in for the backend HTTP API that the server's HttpUtil
// calls (the real backend can't be had here). It answers /getGroupDetail from a group file
// (groupId=userId,userId,...), with a null obj for a group it doesn't hold, and takes /addMessage
// and /updateMsgStatus, printing every call it gets as one line: the path, then each form
// parameter as key=value, tab-separated.
// Run: java stubs/BackendStub.java PORT GROUP_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BackendStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Properties groups = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            groups.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/getGroupDetail", exchange -> {
            Map<String, String> params = take(exchange);
            String members = groups.getProperty(params.getOrDefault("groupId", ""));
            if (members == null) {
                answer(exchange, "{\"obj\":null}");
                return;
            }
            String obj = Stream.of(members.split(",")).filter(id -> !id.isEmpty())
                    .map(id -> "{\"userId\":\"" + id + "\"}").collect(Collectors.joining(","));
            answer(exchange, "{\"obj\":[" + obj + "]}");
        });
        server.createContext("/addMessage", exchange -> {
            take(exchange);
            answer(exchange, "{\"obj\":null}");
        });
        server.createContext("/updateMsgStatus", exchange -> {
            take(exchange);
            answer(exchange, "{\"obj\":null}");
        });
        server.start();
        System.out.println("backend stand-in listening on 127.0.0.1:" + port);
    }

    /** Reads the form body and prints the call. */
    private static Map<String, String> take(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder line = new StringBuilder(exchange.getRequestURI().getPath());
        params.forEach((key, value) -> line.append('\t').append(key).append('=').append(value));
        System.out.println(line);
        System.out.flush();
        return params;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
