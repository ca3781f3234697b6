/*
 * Reads the Play-Game sponsored feed, a properties file of numbered placements ("sponsored.N.0"
 * name to ".5" end of the paid period), and reports the impressions of the rows the launcher shows.
 * The feed is small and fetched on demand; an impression is sent in the background and may be lost.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Properties;

final class LauncherFeed {
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    /**
     * Reading one byte past maxBytes tells a body that is too large from one that just fits.
     */
    static Properties fetch(String url, int maxBytes) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            if (response.statusCode() != 200) throw new IOException("Feed returned HTTP " + response.statusCode());
            byte[] bytes = input.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) throw new IOException("Feed is too large");
            Properties feed = new Properties();
            feed.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
            return feed;
        }
    }

    /**
     * A placement is shown only while its paid period runs; a missing or unreadable end counts as
     * ended.
     */
    static boolean active(Properties feed, String prefix) {
        try {
            return Instant.parse(feed.getProperty(prefix + "5", "").strip()).isAfter(Instant.now());
        } catch (DateTimeParseException unreadable) {
            return false;
        }
    }

    static String impressionKey(String token) {
        return token.strip();
    }

    /**
     * Called on the event thread, so the request goes out asynchronously and its outcome is
     * ignored.
     */
    static void impression(String token) {
        HTTP.sendAsync(HttpRequest.newBuilder(URI.create("https://studio.example/launcher-builder/?impression="
                + URLEncoder.encode(token, StandardCharsets.UTF_8))).timeout(Duration.ofSeconds(15)).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    private LauncherFeed() {
    }
}
