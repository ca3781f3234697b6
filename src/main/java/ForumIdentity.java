/*
 * A signed-in Play-Game forum account: its bearer token and the name the forum shows. Sign-in is
 * the same proof-and-challenge exchange that the project site uses, so Request serves both: the
 * browser page gets the challenge, the launcher polls with the proof, and the site checks that the
 * challenge is the proof's SHA-256. The forum's part of it runs through GtaAccountApi on the forum
 * base. Nickname changes and sign-out are the forum's own calls.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

record ForumIdentity(String token, String name) {
    private static final String FORUM = "https://studio.example/forum";
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    /**
     * proof stays in the launcher until the poll; challenge is what the browser page sees.
     */
    record Request(String proof, String challenge) {
        /**
         * The first three bytes of the challenge in hex, which the site's page shows as well.
         */
        String displayCode() {
            return HexFormat.of().withUpperCase().formatHex(Base64.getUrlDecoder().decode(challenge), 0, 3);
        }

        URI browserUrl() {
            return new GtaAccountApi(FORUM).connect(this, false);
        }

        ForumIdentity await() throws Exception {
            GtaAccountApi.Session session = new GtaAccountApi(FORUM).await(this);
            return new ForumIdentity(session.token(), session.name());
        }
    }

    static Request request() throws NoSuchAlgorithmException {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        Base64.Encoder base64url = Base64.getUrlEncoder().withoutPadding();
        String proof = base64url.encodeToString(secret);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(proof.getBytes(StandardCharsets.US_ASCII));
        return new Request(proof, base64url.encodeToString(hash));
    }

    /**
     * A 409 carries the forum's reason in "error"; it becomes a Refusal, which changeError shows
     * as it is.
     */
    ForumIdentity change(String field, String value) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty(field, value);
        HttpRequest request = HttpRequest.newBuilder(URI.create(FORUM + "/account")).timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            int status = response.statusCode();
            if (status != 200 && status != 409) throw new IOException("Forum returned HTTP " + status);
            JsonObject answer = JsonParser.parseString(new String(input.readNBytes(16 * 1024), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement text = answer.get(status == 200 ? "name" : "error");
            if (text == null || !text.isJsonPrimitive() || text.getAsString().isBlank()) throw new IOException("Invalid forum answer");
            if (status == 409) throw new Refusal(text.getAsString());
            return new ForumIdentity(token, text.getAsString());
        }
    }

    /**
     * Runs off the event thread; the local sign-out does not depend on the forum's answer.
     */
    void signOut() {
        HTTP.sendAsync(HttpRequest.newBuilder(URI.create(FORUM + "/signout")).timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Null when the dialog is cancelled or the new nickname is blank or the current one.
     */
    String promptNickname(Component parent, LauncherLanguage language) {
        String entered = JOptionPane.showInputDialog(parent, language.translate("Новий нік на форумі"), name);
        if (entered == null || entered.isBlank() || entered.strip().equals(name)) return null;
        return entered.strip();
    }

    /**
     * The launcher passes what its worker threw, so the forum's reason may sit one level down.
     */
    static String changeError(Exception error, LauncherLanguage language) {
        Throwable cause = error instanceof ExecutionException && error.getCause() != null ? error.getCause() : error;
        return cause instanceof Refusal ? cause.getMessage() : language.translate("Не вдалося змінити нік.");
    }

    private static final class Refusal extends IOException {
        Refusal(String reason) {
            super(reason);
        }
    }
}
