/*
 * Drives the launcher's window in tests: shows GtaLauncher on a project as main does, finds
 * components by their text, clicks them on the event thread and answers the modal dialogs they
 * open. The stand-in server is started first, so the window's network calls reach it alone.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

final class Ui {
    /**
     * Where installed packs are kept. show deletes everything under it, so no test starts with
     * packs left from another.
     */
    static final Path PACKS = Path.of(System.getProperty("user.home"), ".play-game", "gta", "packs");
    /**
     * log() reads the lines that xdg-open and omp-launcher.exe write to this file, and show
     * deletes it, so each test starts with an empty log.
     */
    static final Path LOG = Path.of(System.getenv("STUB_LOG"));
    /**
     * The launcher's own preferences node. show clears it, and tests read settings such as the
     * game folder back from it.
     */
    static final Preferences PREFS = Preferences.userNodeForPackage(GtaLauncher.class).node("gta-ua");
    /** A project with a server for each client, some with odd loads or addresses, and a plain http forum link. */
    static final String CLIENTS = """
            title=Test
            forum=http://forum.example/
            server.1.name=Open RP
            server.1.address=samp.example:7777
            server.1.client=open.mp
            server.1.load=120/0
            server.2.name=Old SA
            server.2.address=SA.Example:7778
            server.2.client=sa-mp
            server.2.load=1/2/3
            server.3.name=Drift
            server.3.address=mta.example:22003
            server.3.client=MTA
            server.3.load=37 / 120
            server.4.name=Five
            server.4.address=five.example:30120
            server.4.client=FiveM
            server.5.name=Rage
            server.5.address=rage.example:22005
            server.5.client=RAGE:MP
            server.6.name=Broken
            server.6.address=no address
            server.6.client=MTA
            server.7.name=Far
            server.7.address=far.example:70000
            server.7.client=MTA
            """;
    /**
     * The launcher's window that show found, for tests that check its position or whether it was
     * closed.
     */
    final JFrame frame;

    private Ui(JFrame frame) {
        this.frame = frame;
    }

    /** Starts from a clean state: no windows, preferences, installed packs or stand-in log. */
    static Ui show(GtaProject project) throws Exception {
        // Calling it again returns the instance already running, so each test can call show
        // without starting a second server.
        StubServer.start();
        closeAll();
        PREFS.clear();
        // Walking in reverse order visits files before the folders that hold them, because
        // Files.delete refuses a folder that is not empty.
        if (Files.exists(PACKS)) try (Stream<Path> files = Files.walk(PACKS)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
        Files.deleteIfExists(LOG);
        // Frame.getFrames can still list frames from earlier tests, so the new window is picked as
        // one absent from this snapshot.
        Set<Frame> before = Set.of(Frame.getFrames());
        // invokeAndWait builds and shows the window on the event thread and returns only after
        // show has run.
        SwingUtilities.invokeAndWait(() -> new GtaLauncher(project).show());
        return new Ui((JFrame) waitFor(() -> Arrays.stream(Frame.getFrames()).filter(frame -> !before.contains(frame) && frame.isShowing()).findFirst().orElse(null)));
    }

    static GtaProject project(String properties) throws Exception {
        // Each call writes a new temporary file, so tests never share a project file.
        Path file = Files.createTempFile("gta-project", ".properties");
        Files.writeString(file, properties);
        return GtaProject.load(file);
    }

    static void closeAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Window.getWindows also holds dialogs and hidden windows, so modal dialogs left open
            // are disposed too.
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    static <T> T edt(Callable<T> task) throws Exception {
        // invokeAndWait throws when called on the event thread itself, so there the task runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) return task.call();
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // The task's result and any exception it throws are carried back to the calling thread,
        // where the exception is thrown again.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception failure) {
                error.set(failure);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    static <T> T waitFor(Callable<T> found) throws Exception {
        // A deadline of 20 seconds (20,000,000,000 ns), after which the wait fails with an
        // AssertionError.
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            T value = edt(found);
            // Both null and Boolean.FALSE count as not found yet, so the same loop waits for a
            // component and for a condition. A condition that returns false keeps polling every 50
            // ms; one that returns true ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The Boolean that waitFor returns is always TRUE here, so it is dropped.
        waitFor(condition);
    }

    /** Every component of the showing windows, dialogs included, in the order they are laid out. */
    static List<Component> components() {
        List<Component> all = new ArrayList<>();
        // Windows that are not showing are skipped, so disposed windows and closed dialogs add
        // nothing.
        for (Window window : Window.getWindows()) if (window.isShowing()) collect(window, all);
        return all;
    }

    private static void collect(Component component, List<Component> all) {
        all.add(component);
        // Hidden children are skipped together with their whole subtree, so only the page now
        // shown is searched.
        if (component instanceof Container container) for (Component child : container.getComponents()) if (child.isVisible()) collect(child, all);
    }

    static String name(Component component) {
        AccessibleContext context = component.getAccessibleContext();
        // A button's own text wins when it is not empty. Otherwise the accessible name is used,
        // which is how icon-only buttons are found, and "" when there is none.
        if (component instanceof AbstractButton button && !button.getText().isEmpty()) return button.getText();
        return context == null || context.getAccessibleName() == null ? "" : context.getAccessibleName();
    }

    static AbstractButton button(String text) throws Exception {
        // Either the button's text or its accessible name may match, and the first showing match
        // in layout order is taken. The wait fails after 20 seconds if no such button appears.
        return (AbstractButton) waitFor(() -> components().stream().filter(item -> item instanceof AbstractButton button && item.isShowing()
                && (text.equals(name(item)) || text.equals(button.getAccessibleContext().getAccessibleName()))).findFirst().orElse(null));
    }

    /** Clicks later, so that a modal dialog that the click opens does not hold the test. */
    static void click(String text) throws Exception {
        AbstractButton button = button(text);
        // doClick runs later on the event thread, because a click that opens a modal dialog would
        // otherwise block this thread until the dialog closed.
        SwingUtilities.invokeLater(button::doClick);
        // An empty task queued after the click returns only once the click has been handled, or
        // once its modal dialog is up, since the dialog keeps handling events.
        edt(() -> null);
    }

    /** The texts that the window and its dialogs show now, one a line. */
    static String text() throws Exception {
        return edt(() -> {
            StringBuilder shown = new StringBuilder();
            for (Component item : components()) {
                String text = item instanceof JLabel label ? label.getText() : item instanceof JTextComponent field ? field.getText()
                        : item instanceof AbstractButton button ? button.getText() : null;
                // Only labels, text components and buttons give text, and only while they are
                // showing.
                if (text != null && item.isShowing()) shown.append(text).append('\n');
                // A String message on an option pane is added as well, so a dialog's message is
                // always part of the result.
                if (item instanceof JOptionPane pane && pane.getMessage() instanceof String message) shown.append(message).append('\n');
            }
            return shown.toString();
        });
    }

    static void waitForText(String part) throws Exception {
        // Polls the whole text until the part appears, for up to 20 seconds.
        waitUntil(() -> text().contains(part));
    }

    static void waitForNo(String part) throws Exception {
        // The same poll, ending once the part is gone, such as when a search has filtered out a
        // row.
        waitUntil(() -> !text().contains(part));
    }

    static JDialog dialog() throws Exception {
        // The first showing dialog in window order. The wait fails after 20 seconds if none opens.
        return (JDialog) waitFor(() -> components().stream().filter(item -> item instanceof JDialog && item.isShowing()).findFirst().orElse(null));
    }

    /** The message of the dialog now showing, which is then closed with its first button. */
    static String note() throws Exception {
        JDialog dialog = dialog();
        // String.valueOf gives the message's toString when it is not a String, and "null" when it
        // is null.
        String message = edt(() -> String.valueOf(find(dialog, JOptionPane.class).getMessage()));
        // The dialog is closed with its OK button and no typed input, and the wait ends only once
        // it is gone.
        answer(dialog, null);
        return message;
    }

    /** Types into the dialog's field, if given, and presses its OK button. */
    static void answer(JDialog dialog, String input) throws Exception {
        edt(() -> {
            // Only the dialog's first text component is filled in. Passing null leaves the field
            // as it is.
            if (input != null) find(dialog, JTextComponent.class).setText(input);
            List<Component> all = new ArrayList<>();
            collect(dialog, all);
            AbstractButton ok = all.stream().filter(item -> item instanceof AbstractButton button
                    && UIManager.getString("OptionPane.okButtonText").equals(button.getText())).map(AbstractButton.class::cast).findFirst().orElseThrow();
            // Pressed later for the same reason as in click, so a dialog that opens another one
            // cannot hold the event thread.
            SwingUtilities.invokeLater(ok::doClick);
            return null;
        });
        // Returns only once the dialog has closed, so the next step never sees it.
        waitUntil(() -> !dialog.isShowing());
    }

    /** Types into the page's search field. */
    static void search(String text) throws Exception {
        edt(() -> {
            // The first text field of all showing windows, so it must be called while no dialog
            // with a field is open.
            components().stream().filter(item -> item instanceof JTextField).map(JTextField.class::cast).findFirst().orElseThrow().setText(text);
            return null;
        });
    }

    /** Picks a server in the footer's selector, as the user does. */
    static void selectServer(int index) throws Exception {
        edt(() -> {
            // setSelectedIndex fires the same listeners as a choice made by hand. The index counts
            // from 0, so with Ui.CLIENTS index 2 selects Drift.
            components().stream().filter(item -> item instanceof JComboBox).map(JComboBox.class::cast).findFirst().orElseThrow().setSelectedIndex(index);
            return null;
        });
    }

    static void choose(File file) throws Exception {
        // Waits for the file chooser's dialog, which a click has opened, before choosing in it.
        JDialog dialog = dialog();
        edt(() -> {
            JFileChooser chooser = find(dialog, JFileChooser.class);
            chooser.setSelectedFile(file);
            // approveSelection acts as the approve button does: it closes the chooser with this
            // file as the answer.
            chooser.approveSelection();
            return null;
        });
    }

    static <T extends Component> T find(Container root, Class<T> type) {
        List<Component> all = new ArrayList<>();
        collect(root, all);
        // A depth-first search that includes the root itself and skips hidden children. It throws
        // NoSuchElementException when nothing of the type is found.
        return all.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** The stand-ins' log lines (xdg-open, omp-launcher.exe) so far. */
    static List<String> log() throws Exception {
        // An absent file means nothing has been logged since show deleted it, so an empty list is
        // returned.
        return Files.exists(LOG) ? Files.readAllLines(LOG) : List.of();
    }
}
