/*
 * Hands links and folders to the desktop: java.awt.Desktop where it supports the action, else the
 * system's own opener (open on a Mac, xdg-open elsewhere). Desktop on Linux goes through GTK, which
 * may support an action yet have no handler for it, so its failure falls back to the opener too.
 * Only an opener that can't be started gives the IOException that the callers turn into a note.
 */
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;

final class SystemOpen {
    static void browse(URI uri) throws IOException {
        try {
            if (supports(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
                return;
            }
        } catch (IOException desktopFailed) {
            // The opener below gets its turn.
        }
        opener(uri.toString());
    }

    static void folder(Path path) throws IOException {
        try {
            if (supports(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(path.toFile());
                return;
            }
        } catch (IOException desktopFailed) {
            // The opener below gets its turn.
        }
        opener(path.toString());
    }

    static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    private static boolean supports(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    /**
     * The opener's own output goes to the launcher's console; it is not waited for.
     */
    private static void opener(String target) throws IOException {
        new ProcessBuilder(isMac() ? "open" : "xdg-open", target).inheritIO().start();
    }

    private SystemOpen() {
    }
}
