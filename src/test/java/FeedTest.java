/*
 * The rules of LauncherFeed that the sponsored listings rest on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Instant;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class FeedTest {
    private static final String FEED = "https://studio.example/launcher-builder/?sponsored=1&sponsoredGame=gta";

    @Test
    void placementsAreActiveOnlyUntilTheirPaidPeriodEnds() {
        Properties feed = new Properties();
        // Four placements: an end in the future, one in the past, an unreadable one, and
        // sponsored.3 with none.
        feed.setProperty("sponsored.0.5", Instant.now().plusSeconds(60).toString());
        feed.setProperty("sponsored.1.5", Instant.now().minusSeconds(60).toString());
        feed.setProperty("sponsored.2.5", "next week");
        // The prefix ends with a dot because active appends "5" to it.
        assertTrue(LauncherFeed.active(feed, "sponsored.0."));
        assertFalse(LauncherFeed.active(feed, "sponsored.1."));
        assertFalse(LauncherFeed.active(feed, "sponsored.2."));
        assertFalse(LauncherFeed.active(feed, "sponsored.3."));
        // Leading spaces and the trailing newline are stripped.
        assertEquals("token", LauncherFeed.impressionKey(" token\n"));
    }

    @Test
    void fetchReadsTheFeedAndRefusesErrorsAndOversizedBodies() throws Exception {
        StubServer.start();
        assertEquals("Kyiv RP · Нова карта", LauncherFeed.fetch(FEED, 1024 * 1024).getProperty("sponsored.0.0"));
        // The same feed fails under a 100-byte limit, so its body is larger than that.
        assertThrows(IOException.class, () -> LauncherFeed.fetch(FEED, 100));
        assertThrows(IOException.class, () -> LauncherFeed.fetch("https://studio.example/launcher-builder/", 1024));
    }
}
