// Stand-in for the vendor API (Constants.API_URL), which can't be reached here: a small HTTP server
// on 127.0.0.1 over a data folder. GET /api/config/{company} serves {company}.json with {server}
// replaced by this server's base URL, 404 when there is none; other GETs serve the folder's files
// (the JS plugins); POST /api/setvars and /api/favorite keep and print the form fields that came.
// By hand: java stubs/server/vendorapi/VendorApiStub.java [port, 0: any free one] [folder]
package vendorapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

public class VendorApiStub {
    private final HttpServer server;
    private final Path folder;
    private final Map<String, BlockingQueue<Map<String, String>>> posts = new ConcurrentHashMap<>();

    public VendorApiStub(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        VendorApiStub stub = new VendorApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("vendor API at " + stub.apiUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String apiUrl() {
        return baseUrl() + "/api/";
    }

    // the next form posted to /api/{name}, waited for up to 5 s; null when none came
    public Map<String, String> nextPost(String name) throws InterruptedException {
        return queue(name).poll(5, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private BlockingQueue<Map<String, String>> queue(String name) {
        return posts.computeIfAbsent(name, k -> new LinkedBlockingQueue<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (exchange.getRequestMethod().equals("POST")) {
            if (path.equals("/api/setvars") || path.equals("/api/favorite")) {
                Map<String, String> form = new LinkedHashMap<>();
                for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                    String[] pair = field.split("=", 2);
                    form.put(URLDecoder.decode(pair[0], UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
                }
                System.out.println("vendor API: POST " + path + " " + form);
                queue(path.substring(5)).add(form);
                body = "{}".getBytes(UTF_8);
            }
        } else {
            boolean config = path.startsWith("/api/config/");
            Path file = folder.resolve(config ? path.substring(12) + ".json" : path.substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                if (config) {
                    body = new String(body, UTF_8).replace("{server}", baseUrl()).getBytes(UTF_8);
                }
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
