/*
 * Stand-in, for this machine only, for the outside hosts that the launcher talks to: studio.example
 * (Play-Game: the sponsored feed and its impressions, the forum's sign-in, nickname change and
 * sign-out, pack ZIPs under /files/) and store.example (the project: the store catalog and the
 * account API). One HTTPS server on 127.0.0.1:443 answers both names from the requests it gets and
 * from stub-data.json. Sign-in pages show the code to compare and confirm with a form, as the real
 * sites' pages would; billing stays unpaid, so a checkout is only recorded as a pending purchase.
 * stubs/start runs it; the tests start it in their own JVM. It prints each request it answers.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes each request by path through handle: the feed, pack files, the catalog, and the calls of
 * each site. All state lives in memory maps and is lost when the process ends. Sign-in state is
 * keyed by the site base plus the challenge or token, so a forum session never works on /api.
 * approve stores the typed name under the challenge. session hashes the posted proof and removes
 * the matching approval, so each approval yields one token; until the page is confirmed, session
 * answers 202. Any exception, such as a missing JSON field, becomes a 400 that carries its
 * message.
 */
public final class StubServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static StubServer running;
    private final JsonObject data;
    /** Confirmed challenges and issued tokens, each under its site's base ("/forum" or "/api"). */
    private final Map<String, String> approved = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();
    /** Project accounts by name: the ids of their linked characters. */
    private final Map<String, Set<String>> linked = new ConcurrentHashMap<>();
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    /** Each purchase with the account that made it; its index is its pay page's number. */
    private final List<JsonObject> purchases = new ArrayList<>();
    final Map<String, Integer> impressions = new ConcurrentHashMap<>();

    private StubServer(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in for studio.example and store.example on https://127.0.0.1:443");
    }

    /** Run from the project folder, after stubs/keys has made target/stub-keys.p12. */
    static synchronized StubServer start() throws Exception {
        if (running != null) return running;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("target", "stub-keys.p12"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StubServer stub = new StubServer(JsonParser.parseString(Files.readString(Path.of("stubs", "stub-data.json"))).getAsJsonObject());
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return running = stub;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            if (path.equals("/launcher-builder/")) feed(exchange, query);
            else if (path.startsWith("/files/")) file(exchange, path.substring("/files/".length()));
            else if (path.equals("/catalog")) {
                JsonObject catalog = new JsonObject();
                catalog.add("accountApi", data.get("accountApi"));
                catalog.add("products", data.get("products"));
                send(exchange, 200, "application/json", catalog.toString());
            } else if (path.startsWith("/forum/")) site(exchange, "/forum", path.substring(7), query);
            else if (path.startsWith("/api/")) site(exchange, "/api", path.substring(5), query);
            else send(exchange, 404, "text/plain", "Not found");
        } catch (Exception error) {
            send(exchange, 400, "text/plain", "Bad request: " + error.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void feed(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.containsKey("impression")) {
            impressions.merge(query.get("impression"), 1, Integer::sum);
            System.out.println("impression " + query.get("impression") + " counted " + impressions.get(query.get("impression")));
            send(exchange, 204, null, null);
        } else if ("1".equals(query.get("sponsored"))) {
            Properties feed = new Properties();
            int index = 0;
            for (JsonElement element : data.getAsJsonArray("sponsored")) {
                JsonObject placement = element.getAsJsonObject();
                String prefix = "sponsored." + index++ + ".";
                String[] fields = {"name", "address", "click", "token", "client", "until"};
                for (int field = 0; field < fields.length; field++) feed.setProperty(prefix + field, placement.get(fields[field]).getAsString());
            }
            StringWriter text = new StringWriter();
            feed.store(text, "Sponsored placements for " + query.getOrDefault("sponsoredGame", ""));
            send(exchange, 200, "text/plain; charset=utf-8", text.toString());
        } else send(exchange, 404, "text/plain", "Not found");
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        Path file = Path.of("stubs", "files", name);
        if (!name.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, Files.size(file));
        Files.copy(file, exchange.getResponseBody());
    }

    /** Sign-in works alike on both sites; the rest is each site's own. */
    private void site(HttpExchange exchange, String base, String call, Map<String, String> query) throws Exception {
        String method = exchange.getRequestMethod();
        if (call.equals("connect") && method.equals("GET")) {
            String challenge = query.getOrDefault("challenge", "");
            String action = "register".equals(query.get("action")) ? "Реєстрація" : "Вхід";
            page(exchange, action + (base.equals("/forum") ? " на форумі Play-Game" : " на сайті проєкту"),
                    "<p>Код для звірки: <b>" + HexFormat.of().withUpperCase().formatHex(Base64.getUrlDecoder().decode(challenge), 0, 3)
                    + "</b></p><form method=post action=\"" + base + "/approve\"><input type=hidden name=challenge value=\"" + escape(challenge)
                    + "\"><label>Ім’я <input name=name value=\"" + escape(data.get("signInName").getAsString())
                    + "\"></label> <button>Підтвердити</button></form>");
            return;
        }
        if (call.equals("approve") && method.equals("POST")) {
            Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = fields.getOrDefault("name", "").strip();
            if (name.isEmpty() || !fields.containsKey("challenge")) {
                send(exchange, 400, "text/plain", "Name and challenge are needed");
                return;
            }
            approved.put(base + fields.get("challenge"), name);
            page(exchange, "Підтверджено", "<p>" + escape(name) + ", повернися до лаунчера.</p>");
            return;
        }
        JsonObject body = method.equals("POST") ? body(exchange) : new JsonObject();
        if (call.equals("session") && method.equals("POST")) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(body.get("proof").getAsString().getBytes(StandardCharsets.US_ASCII));
            String name = approved.remove(base + Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
            if (name == null) {
                send(exchange, 202, null, null);
                return;
            }
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
            sessions.put(base + token, name);
            JsonObject session = new JsonObject();
            session.addProperty("token", token);
            session.addProperty("name", name);
            send(exchange, 200, "application/json", session.toString());
            return;
        }
        if (base.equals("/api") && call.startsWith("pay/")) {
            JsonObject purchase;
            synchronized (purchases) {
                int number = Integer.parseInt(call.substring(4));
                purchase = number < purchases.size() ? purchases.get(number) : null;
            }
            if (purchase == null) send(exchange, 404, "text/plain", "Not found");
            else page(exchange, "Оплата", "<p>" + escape(purchase.get("title").getAsString()) + " · " + escape(purchase.get("character").getAsString())
                    + ": очікує оплати.</p><p>Це стенд: платежі тут не приймаються.</p>");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String key = base + (authorization == null ? "" : authorization.replaceFirst("^Bearer ", ""));
        String account = authorization == null ? null : sessions.get(key);
        if (account == null) {
            send(exchange, 401, "application/json", "{\"error\":\"Сесія недійсна.\"}");
            return;
        }
        switch (base + "/" + call) {
            case "/forum/account" -> {
                String nickname = body.get("nickname").getAsString().strip();
                boolean taken = sessions.entrySet().stream().anyMatch(entry -> entry.getKey().startsWith("/forum") && !entry.getKey().equals(key)
                        && entry.getValue().equalsIgnoreCase(nickname));
                for (JsonElement name : data.getAsJsonArray("forumTaken")) taken |= name.getAsString().equalsIgnoreCase(nickname);
                if (taken) {
                    send(exchange, 409, "application/json", error("Нік «" + nickname + "» уже зайнятий на форумі."));
                    return;
                }
                sessions.put(key, nickname);
                JsonObject answer = new JsonObject();
                answer.addProperty("name", nickname);
                send(exchange, 200, "application/json", answer.toString());
            }
            case "/forum/signout" -> {
                sessions.remove(key);
                send(exchange, 204, null, null);
            }
            case "/api/profile" -> send(exchange, 200, "application/json", profile(account).toString());
            case "/api/link" -> {
                JsonObject character = find("characters", "code", body.get("code").getAsString());
                if (character == null || !usedCodes.add(character.get("code").getAsString())) {
                    send(exchange, 404, "application/json", error("Код не знайдено або вже використано."));
                    return;
                }
                linked.computeIfAbsent(account, name -> ConcurrentHashMap.newKeySet()).add(character.get("id").getAsString());
                send(exchange, 204, null, null);
            }
            case "/api/checkout" -> {
                JsonObject product = find("products", "sku", body.get("sku").getAsString());
                JsonObject character = find("characters", "id", body.get("character").getAsString());
                if (product == null || product.get("sku").getAsString().isEmpty() || character == null
                        || !linked.getOrDefault(account, Set.of()).contains(character.get("id").getAsString())) {
                    send(exchange, 400, "application/json", error("Товар або персонаж недоступний."));
                    return;
                }
                JsonObject purchase = new JsonObject();
                purchase.addProperty("account", account);
                purchase.add("title", product.get("name"));
                purchase.add("character", character.get("name"));
                purchase.addProperty("status", "pending");
                int number;
                synchronized (purchases) {
                    number = purchases.size();
                    purchases.add(purchase);
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("url", "https://store.example/api/pay/" + number);
                send(exchange, 200, "application/json", answer.toString());
            }
            default -> send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** The account's linked characters with their stats, and its purchases. */
    private JsonObject profile(String account) {
        JsonArray characters = new JsonArray();
        Set<String> ids = linked.getOrDefault(account, Set.of());
        for (JsonElement element : data.getAsJsonArray("characters")) {
            JsonObject character = element.getAsJsonObject();
            if (!ids.contains(character.get("id").getAsString())) continue;
            JsonObject shown = new JsonObject();
            for (String field : List.of("id", "name", "stats")) shown.add(field, character.get(field));
            characters.add(shown);
        }
        JsonArray bought = new JsonArray();
        synchronized (purchases) {
            for (JsonObject purchase : purchases) {
                if (!purchase.get("account").getAsString().equals(account)) continue;
                JsonObject shown = purchase.deepCopy();
                shown.remove("account");
                bought.add(shown);
            }
        }
        JsonObject profile = new JsonObject();
        profile.add("characters", characters);
        profile.add("purchases", bought);
        return profile;
    }

    private JsonObject find(String list, String field, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get(field).getAsString().equals(value)) return element.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String error(String reason) {
        JsonObject error = new JsonObject();
        error.addProperty("error", reason);
        return error.toString();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void page(HttpExchange exchange, String title, String content) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>" + title + "</title><h1>" + title + "</h1>" + content);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
