/*
 * Stand-in for FigureMania's game server (not the real one): a small HTTP server that holds its
 * users and results in memory. It decrypts what the app's MessageBuilder encrypts with res/raw/pub
 * (RSA/ECB/PKCS1Padding, Base64) using the private half in stubs/server_private_key.der.
 *   POST /auth/    RegRequest      -> 200 {username, uuid}, or 409 {error} for a taken e-mail
 *   GET  /auth/    AuthRequest     -> 200 {username, uuid}, or 401 {error}
 *   POST /results/ GameResultsBatch of encrypted {u, s, t} -> 200
 *   GET  /results/ empty or {uuid} -> 200 [{uuid, u, s, t}]: the best seven by steps, then time,
 *                                     and the asking user's best; t in seconds
 * A GET carries its data in the query parameter "data", a POST as its body.
 * Run from the project folder: java -cp <gson jar> stubs/GameServer.java [port, 80 by default]
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

public class GameServer {
    private static final int TOP_SIZE = 7;

    private final Gson gson = new Gson();
    private final PrivateKey privateKey;
    private final Map<String, JsonObject> usersByEmail = new HashMap<>();
    private final List<JsonObject> results = new ArrayList<>();
    private HttpServer server;

    public GameServer() throws Exception {
        byte[] key = Files.readAllBytes(Paths.get("stubs", "server_private_key.der"));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
    }

    public static void main(String[] args) throws Exception {
        new GameServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/auth/", this::auth);
        server.createContext("/results/", this::results);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void auth(HttpExchange exchange) throws IOException {
        JsonObject request = decrypt(data(exchange));
        String email = request.get("email").getAsString();
        JsonObject user = usersByEmail.get(email);
        if (exchange.getRequestMethod().equals("POST")) {
            if (user != null) {
                answer(exchange, 409, error("This e-mail is already registered"));
                return;
            }
            user = new JsonObject();
            user.addProperty("username", request.get("nickName").getAsString());
            user.addProperty("uuid", UUID.randomUUID().toString());
            user.add("password", request.get("password"));
            usersByEmail.put(email, user);
        } else if (user == null || !user.get("password").equals(request.get("password"))) {
            answer(exchange, 401, error("Wrong e-mail or password"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("username", user.get("username"));
        answer.add("uuid", user.get("uuid"));
        answer(exchange, 200, answer);
    }

    private synchronized void results(HttpExchange exchange) throws IOException {
        String data = data(exchange);
        if (exchange.getRequestMethod().equals("POST")) {
            for (JsonElement result : gson.fromJson(data, JsonObject.class).getAsJsonArray("results")) {
                results.add(decrypt(result.getAsString()));
            }
            answer(exchange, 200, null);
            return;
        }
        String askingUuid = data.isEmpty() ? "" : decrypt(data).get("uuid").getAsString();
        List<JsonObject> ranked = results.stream()
                .filter(result -> username(result) != null)
                .sorted(Comparator.comparingInt((JsonObject result) -> result.get("s").getAsInt())
                        .thenComparingLong(result -> result.get("t").getAsLong()).reversed())
                .collect(Collectors.toList());
        List<JsonObject> top = new ArrayList<>(ranked.subList(0, Math.min(TOP_SIZE, ranked.size())));
        ranked.stream().filter(result -> result.get("u").getAsString().equals(askingUuid)).findFirst()
                .filter(best -> !top.contains(best)).ifPresent(top::add);
        JsonArray answer = new JsonArray();
        for (JsonObject result : top) {
            JsonObject row = new JsonObject();
            row.add("uuid", result.get("u"));
            row.addProperty("u", username(result));
            row.add("s", result.get("s"));
            row.addProperty("t", result.get("t").getAsLong() / 1000);
            answer.add(row);
        }
        answer(exchange, 200, answer);
    }

    private String username(JsonObject result) {
        String uuid = result.get("u").getAsString();
        for (JsonObject user : usersByEmail.values()) {
            if (user.get("uuid").getAsString().equals(uuid)) {
                return user.get("username").getAsString();
            }
        }
        return null;
    }

    private static String data(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        String query = exchange.getRequestURI().getRawQuery();
        return query == null ? "" : URLDecoder.decode(query.replaceFirst("^data=", ""), "UTF-8");
    }

    private JsonObject decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] json = cipher.doFinal(Base64.getDecoder().decode(data));
            return gson.fromJson(new String(json, StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot decrypt the request", e);
        }
    }

    private static JsonObject error(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("error", text);
        return error;
    }

    private void answer(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
