/*
 * Wraps a project account HTTPS API that speaks JSON, plus a static loader for a product catalog
 * on one fixed host. The usual order is connect, which builds the browser link, then await, which
 * polls with the same request's proof until a Session arrives. That Session's bearer token is then
 * needed by profile, link and checkout. Every request goes through call and read on one shared
 * HttpClient, and every response field passes through array, text or optionalText, which cap sizes
 * and reject control characters.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class GtaAccountApi {
    /**
     * One client is shared by all instances and by the static catalog method, so the 8-second
     * connect timeout applies everywhere.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private final String base;

    record Session(String token, String name) {}
    record Stat(String label, String value) {}
    record Character(String id, String name, List<Stat> stats) { @Override public String toString() { return name; } }
    record Purchase(String title, String character, String status) {}
    record Profile(List<Character> characters, List<Purchase> purchases) {}

    GtaAccountApi(String baseUrl) {
        base = baseUrl.replaceAll("/+$", "");
        URI uri = URI.create(base);
        // A query or fragment would end up in front of the appended path, and userinfo would be
        // sent with every call, so all three are refused along with non-HTTPS or hostless bases.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null) throw new IllegalArgumentException("Expected an HTTPS API base URL");
    }

    URI connect(ForumIdentity.Request request, boolean registration) {
        // The registration flag only adds action=register; both variants carry the request's
        // challenge.
        return URI.create(base + "/connect?challenge=" + request.challenge() + (registration ? "&action=register" : ""));
    }

    Session await(ForumIdentity.Request pending) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("proof", pending.proof());
        // The deadline uses nanoTime, so wall-clock changes cannot shorten or stretch it; with a
        // 3-second sleep that allows about 100 polls.
        long expires = System.nanoTime() + Duration.ofMinutes(5).toNanos();
        while (System.nanoTime() < expires) {
            JsonObject response = call("session", null, body);
            // read returns null only for a 202 on the session path, meaning the sign-in is still
            // pending.
            if (response != null) {
                String token = text(response, "token", 512);
                // The token is later placed in an Authorization header, so only 32 to 512 URL-safe
                // characters are accepted.
                if (!token.matches("[A-Za-z0-9._~-]{32,512}")) throw new IOException("Invalid API session");
                return new Session(token, text(response, "name", 100));
            }
            Thread.sleep(3000L);
        }
        throw new IOException("Project sign-in expired");
    }

    Profile profile(Session session) throws Exception {
        JsonObject root = call("profile", session, null);
        List<Character> characters = new ArrayList<>();
        // Limits are 20 characters with up to 30 stats each and 50 purchases; an element that is
        // not an object makes getAsJsonObject throw, failing the whole profile.
        for (JsonElement element : array(root, "characters", 20)) {
            JsonObject object = element.getAsJsonObject();
            List<Stat> stats = new ArrayList<>();
            for (JsonElement statElement : array(object, "stats", 30)) {
                JsonObject stat = statElement.getAsJsonObject();
                stats.add(new Stat(text(stat, "label", 80), text(stat, "value", 180)));
            }
            characters.add(new Character(text(object, "id", 128), text(object, "name", 100), List.copyOf(stats)));
        }
        List<Purchase> purchases = new ArrayList<>();
        for (JsonElement element : array(root, "purchases", 50)) {
            JsonObject object = element.getAsJsonObject();
            purchases.add(new Purchase(text(object, "title", 140), text(object, "character", 100), text(object, "status", 24)));
        }
        return new Profile(List.copyOf(characters), List.copyOf(purchases));
    }

    void link(Session session, String code) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        // The result is discarded; read turns a 204 on the link path into an empty object so it
        // does not fail.
        call("link", session, body);
    }

    URI checkout(Session session, String sku, String characterId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("sku", sku);
        body.addProperty("character", characterId);
        // A fresh random request id is sent with each checkout call.
        body.addProperty("request", UUID.randomUUID().toString());
        URI url = URI.create(text(call("checkout", session, body), "url", 1_500));
        URI api = URI.create(base);
        // The checkout page must be served from the same HTTPS origin as the API.
        int port = url.getPort() == -1 ? 443 : url.getPort(), apiPort = api.getPort() == -1 ? 443 : api.getPort();
        if (!"https".equals(url.getScheme()) || !api.getHost().equalsIgnoreCase(url.getHost()) || port != apiPort || url.getUserInfo() != null) {
            throw new IOException("Checkout URL is outside the project API origin");
        }
        return url;
    }

    static List<GtaProject.Product> catalog(String endpoint, String configuredApi) throws Exception {
        URI uri = URI.create(endpoint);
        // Only HTTPS on the store.example host and the default port is accepted for the catalog.
        if (!"https".equals(uri.getScheme()) || !"store.example".equalsIgnoreCase(uri.getHost()) ||
                uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) throw new IOException("Unexpected catalog origin");
        JsonObject root = read(HttpRequest.newBuilder(uri).header("Accept", "application/json").timeout(Duration.ofSeconds(15)).build(), "catalog");
        // SKUs are only used when the catalog points at the configured account API.
        boolean trusted = optionalText(root, "accountApi", 1_500).equals(configuredApi);
        List<GtaProject.Product> products = new ArrayList<>();
        for (JsonElement element : array(root, "products", 20)) {
            JsonObject product = element.getAsJsonObject();
            products.add(new GtaProject.Product(text(product, "name", 100), optionalText(product, "price", 60),
                    text(product, "icon", 4), optionalText(product, "url", 1_500), trusted ? optionalText(product, "sku", 64) : ""));
        }
        return List.copyOf(products);
    }

    private JsonObject call(String path, Session session, JsonObject body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/" + path))
                .header("Accept", "application/json").timeout(Duration.ofSeconds(15));
        // Requests without a session go out with no Authorization header.
        if (session != null) request.header("Authorization", "Bearer " + session.token());
        // A body switches the request to a JSON POST; without one the builder's default GET is
        // sent.
        if (body != null) request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        return read(request.build(), path);
    }

    private static JsonObject read(HttpRequest request, String path) throws Exception {
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            int status = response.statusCode();
            // A 202 is accepted only for session and a 204 only for link; any other non-200 status
            // throws.
            if (status == 202 && "session".equals(path)) return null;
            if (status == 204 && "link".equals(path)) return new JsonObject();
            if (status != 200) throw new IOException("Project API returned HTTP " + status);
            // Reading one byte past the limit detects overflow: 131073 bytes means the response is
            // too large, while 131072 still passes.
            byte[] bytes = input.readNBytes(128 * 1024 + 1);
            if (bytes.length > 128 * 1024) throw new IOException("Project API response is too large");
            // A top-level array or primitive makes getAsJsonObject throw.
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static List<JsonElement> array(JsonObject object, String name, int maxSize) throws IOException {
        JsonArray array = object.getAsJsonArray(name);
        // A missing list or one over maxSize fails the same way.
        if (array == null || array.size() > maxSize) throw new IOException("Invalid API list");
        return array.asList();
    }
    private static String text(JsonObject object, String name, int maxLength) throws IOException {
        String value = optionalText(object, name, maxLength);
        // Blank values such as "  " pass optionalText but are refused here.
        if (value.isBlank()) throw new IOException("Empty API field");
        return value;
    }
    private static String optionalText(JsonObject object, String name, int maxLength) throws IOException {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw new IOException("Missing API field");
        String text = value.getAsString();
        // The length is counted in UTF-16 chars, and any control character, including a newline or
        // tab, is rejected.
        if (text.length() > maxLength || text.chars().anyMatch(java.lang.Character::isISOControl)) throw new IOException("Invalid API field");
        return text;
    }
}
