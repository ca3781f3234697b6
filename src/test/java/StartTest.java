/*
 * Jobs 1 to 3: --check, the start on the demo or a project file, and the pages with the window's
 * own controls.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {
    @AfterEach
    void close() throws Exception {
        // Disposes the windows that main or Ui.show opened, so the next test does not find them.
        Ui.closeAll();
    }

    @Test
    void checkPrintsTheDemoTitleAndCounts() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 stream, so the printed line can be compared as text.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            GtaLauncher.main(new String[]{"--check"});
        } finally {
            // Restored in finally, so a failing main still leaves the console in place for later
            // tests.
            System.setOut(console);
        }
        // The demo project gives this summary line: its title, 4 servers and 2 packs.
        assertEquals("GTA UA / 4 servers / 2 packs", printed.toString("UTF-8").strip());
    }

    @Test
    void startOpensTheOverviewOfTheDemoOrOfAProjectFile() throws Exception {
        // Started before main, unlike the other tests, where Ui.show does this, so the window's
        // requests find the server.
        StubServer.start();
        GtaLauncher.main(new String[0]);
        // The frame's title carries the project's title, so waiting for it also proves which
        // project was loaded.
        Ui.waitUntil(() -> Arrays.stream(Frame.getFrames()).anyMatch(frame -> frame.isShowing() && frame.getTitle().equals("PLAY-GAME · GTA UA Multiplayer Launcher")));
        assertTrue(Ui.text().contains("GTA UA · Демо"));
        assertTrue(Ui.text().contains("UA City Pack • HD · 1.4"));
        Ui.closeAll();
        Path file = Files.createTempFile("project", ".properties");
        // A minimal project file with only a title and one server.
        Files.writeString(file, "title=Львів RP\nserver.1.name=Львів\nserver.1.address=lviv.example:7777\n");
        GtaLauncher.main(new String[]{"--project", file.toString()});
        Ui.waitUntil(() -> Arrays.stream(Frame.getFrames()).anyMatch(frame -> frame.isShowing() && frame.getTitle().equals("PLAY-GAME · Львів RP Multiplayer Launcher")));
        assertTrue(Ui.text().contains("lviv.example:7777"));
        // A project read from a file must not carry the demo label.
        assertFalse(Ui.text().contains("Демо"));
    }

    @Test
    void headerLinksAndSidebarSwitchPagesAndTheWindowMovesAndCloses() throws Exception {
        // The returned Ui holds the frame, so its position and state can be read after the clicks.
        Ui ui = Ui.show(GtaProject.load(null));
        Ui.click("Новини");
        Ui.waitForText("Новини проєкту");
        Ui.click("⬡  Модпаки");
        Ui.waitForText("Модпаки та файли клієнта");
        Ui.click("↗  Як підключитися");
        Ui.waitForText("Як підключитися");
        Ui.click("⌂  Огляд");
        Ui.click("Профіль гравця");
        Ui.waitForText("Профіль та статистика");
        Ui.click("Відкрити магазин");
        Ui.waitForText("Магазин та послуги");
        Ui.click("Сервери");
        Ui.waitForText("Сервери GTA Multiplayer");
        Point start = ui.frame.getLocation();
        Ui.edt(() -> {
            // The component named PLAY-GAME sits inside the custom title bar, and its parent is
            // the part that takes the drag.
            JComponent title = (JComponent) Ui.components().stream().filter(item -> "PLAY-GAME".equals(Ui.name(item)) && item.isShowing()).findFirst().orElseThrow().getParent();
            Point on = title.getLocationOnScreen();
            // Press at (5, 5) and drag to (45, 25) inside the title bar. Both events are
            // dispatched on the event thread, so the listeners run before edt returns.
            title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, on.x + 5, on.y + 5, 1, false, MouseEvent.BUTTON1));
            title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_DRAGGED, 0, 0, 45, 25, on.x + 45, on.y + 25, 0, false, MouseEvent.BUTTON1));
            return null;
        });
        // The drag moved the pointer 40 right and 20 down, so the window must move by the same
        // amount.
        assertEquals(new Point(start.x + 40, start.y + 20), ui.frame.getLocation());
        Ui.click("Закрити");
        // The close button disposes the frame, not only hides it, so it stops being displayable.
        Ui.waitUntil(() -> !ui.frame.isDisplayable());
    }
}
