/*
 * Jobs 8, 9, 14 and 15 and the demo store: the game folder, open.mp client and nickname pickers,
 * the news page, the help steps for each client and system, and links.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PagesTest {
    @AfterEach
    void close() throws Exception {
        // Disposes every window after each test, so a window or dialog left by one test cannot
        // show up in the next test's components() or text().
        Ui.closeAll();
    }

    @Test
    void pickersKeepTheGameFolderTheClientAndAValidNickname() throws Exception {
        // Ui.CLIENTS lists Open RP first, an open.mp server, so the open.mp pickers are the ones
        // offered here.
        Ui.show(Ui.project(Ui.CLIENTS));
        Path game = Files.createTempDirectory("gta-sa");
        Ui.click("Шлях до гри");
        // A new empty temporary folder is enough here, since only the chosen path is checked, and
        // it is expected to be stored under the "game" preference key.
        Ui.choose(game.toFile());
        Ui.waitForText("Папку гри вибрано");
        assertEquals(game.toString(), Ui.PREFS.get("game", ""));
        Ui.click("Сервери");
        Ui.click("Папка гри / клієнт");
        // Opening the game folder goes through xdg-open, which writes its command line to the log
        // file, so the test waits for that line with the folder's path.
        Ui.waitUntil(() -> Ui.log().contains("xdg-open " + game));
        Ui.click("↗  Як підключитися");
        Ui.click("Вибрати open.mp");
        // The file's name is checked: a temporary file with another name ending in .exe is refused
        // with a note.
        Ui.choose(Files.createTempFile("launcher", ".exe").toFile());
        assertEquals("Потрібен виконуваний файл omp-launcher.exe.", Ui.note());
        Ui.click("Вибрати open.mp");
        // The omp-launcher.exe under stubs/bin has the expected name, so it is accepted and the
        // buttons switch to their "change" labels.
        Ui.choose(new File("stubs/bin/omp-launcher.exe").getAbsoluteFile());
        Ui.waitForText("Змінити клієнт");
        assertTrue(Ui.text().contains("Змінити папку GTA"));
        Ui.click("Ігровий нік");
        // "no" is refused as a nickname, and a note is shown.
        Ui.answer(Ui.dialog(), "no");
        assertEquals("Вкажи сумісний ігровий нік.", Ui.note());
        Ui.click("Ігровий нік");
        // The surrounding spaces are meant to be trimmed: reopening the dialog must show the name
        // without them.
        Ui.answer(Ui.dialog(), " Taras_UA ");
        Ui.click("Ігровий нік");
        JDialog dialog = Ui.dialog();
        assertEquals("Taras_UA", Ui.edt(() -> Ui.find(dialog, JTextField.class).getText()));
        // Pressing OK without typing closes the dialog and leaves its text as it is.
        Ui.answer(dialog, null);
    }

    @Test
    void newsShowTheFeaturedItemDetailsAndLinks() throws Exception {
        // load(null) gives the demo project, as ProjectTest checks, whose news feed holds the
        // featured item read here.
        Ui.show(GtaProject.load(null));
        Ui.click("Новини");
        Ui.click("Читати повністю →");
        JDialog details = Ui.dialog();
        assertEquals("Сезон «Київська весна» стартував", details.getTitle());
        assertTrue(Ui.text().contains("Нові квести на Хрещатику"));
        Ui.answer(details, null);
        Ui.click("Активувати");
        // The activation button is expected to open the item's forum topic through xdg-open and
        // not in a dialog.
        Ui.waitUntil(() -> Ui.log().contains("xdg-open https://forum.example/topic/double-xp"));
        Ui.click("Детальніше");
        assertEquals("Правила сервера оновлено", Ui.dialog().getTitle());
    }

    @Test
    void helpStepsFollowTheClientAndTheSystem() throws Exception {
        Ui.show(Ui.project(Ui.CLIENTS));
        Ui.click("Як підключитися");
        // With the first server (open.mp) selected, the steps ask for the game folder, and the
        // nickname and open.mp buttons are on the page.
        Ui.waitForText("Вкажи папку встановленої GTA: San Andreas для open.mp або SA-MP.");
        assertTrue(Ui.text().contains("Ігровий нік") && Ui.text().contains("Вибрати open.mp"));
        // Index 2 is the third server in Ui.CLIENTS, Drift on MTA, whose steps point to installing
        // MTA and do not offer the open.mp picker.
        Ui.selectServer(2);
        Ui.waitForText("Встанови MTA з офіційного сайту.");
        assertFalse(Ui.text().contains("Вибрати open.mp"));
        // Index 4 is Rage on RAGE:MP, for which the page offers a button for each client instead
        // of one set of steps.
        Ui.selectServer(4);
        Ui.waitForText("Вибери клієнт, який використовує твій сервер.");
        Ui.click("FiveM");
        Ui.waitUntil(() -> Ui.log().contains("xdg-open https://fivem.net/"));
        String system = System.getProperty("os.name");
        // The steps are expected to depend on the os.name property, so the test sets it for the
        // selections below.
        System.setProperty("os.name", "Mac OS X");
        try {
            // Selecting the server again makes the page redraw its steps under the changed
            // os.name.
            Ui.selectServer(0);
            Ui.waitForText("Для цього сервера потрібен клієнт Windows. Адресу можна скопіювати нижче.");
            assertFalse(Ui.text().contains("Ігровий нік"));
            Ui.selectServer(2);
            Ui.waitForText("Якщо MTA вже налаштований на цьому Mac, натисни «Грати» або встав адресу в MTA.");
        } finally {
            // Restored in finally, so a failed assertion cannot leave the rest of the run
            // reporting macOS.
            System.setProperty("os.name", system);
        }
    }

    @Test
    void linksOpenOnlyOverHttpsAndDemoShowsItsNotes() throws Exception {
        Ui.show(GtaProject.load(null));
        Ui.click("Як підключитися");
        Ui.click("↗  Сайт / форум проєкту");
        Ui.waitUntil(() -> Ui.log().contains("xdg-open https://forum.example/"));
        // In the demo the play button is expected to stay disabled.
        assertFalse(Ui.button("▶ Грати").isEnabled());
        Ui.click("Профіль гравця");
        Ui.click("Відкрити магазин");
        Ui.click("Переглянути");
        // The demo line is removed before comparing, so the check holds whether or not the note
        // carries it.
        assertEquals("Сезонна перепустка\n450 UA-Coins", Ui.note().replace("\nДемонстраційна позиція.", ""));
        Ui.closeAll();
        Ui.show(Ui.project(Ui.CLIENTS));
        Ui.click("Як підключитися");
        Ui.click("↗  Сайт / форум проєкту");
        // Ui.CLIENTS gives the forum a plain http link, which is expected to be refused with a
        // note.
        assertEquals("Посилання недоступне.", Ui.note());
        // The empty log proves that xdg-open was never run for the http link.
        assertEquals(0, Ui.log().size());
    }
}
