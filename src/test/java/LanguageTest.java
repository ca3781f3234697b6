/*
 * Job 4: the header's language menu turns the window, its notes and dialog buttons into English
 * and back, and keeps the choice; then the rules of the English table.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LanguageTest {
    @AfterEach
    void close() throws Exception {
        Ui.closeAll();
        // Clears the stored choice so the next test starts from the default language.
        Ui.PREFS.clear();
    }

    @Test
    void menuSwitchesTheWholeWindowToEnglishAndBackAndKeepsTheChoice() throws Exception {
        Ui.show(GtaProject.load(null));
        Ui.click("Мова інтерфейсу");
        Ui.click("English");
        Ui.waitForText("Player profile");
        assertTrue(Ui.text().contains("Update files"));
        // The choice is stored under "language" as the enum's name.
        assertEquals("EN", Ui.PREFS.get("language", ""));
        assertEquals(LauncherLanguage.EN, LauncherLanguage.read(LauncherLanguage.UK));
        Ui.click("How to connect");
        Ui.waitForText("Network client");
        Ui.click("GTA VI");
        Ui.dialog();
        // The stock dialog button now reads "OK", set by applyToSwing.
        assertTrue(Ui.text().contains("OK"));
        assertEquals("GTA VI connections are not available in the launcher yet.", Ui.note());
        // The menu's own label is translated too, so it is found by its English text.
        Ui.click("Language");
        Ui.click("Українська");
        Ui.waitForText("Мережевий клієнт");
        assertFalse(Ui.text().contains("Network client"));
        // Reading with EN as the fallback still gives UK, so UK was stored rather than defaulted.
        assertEquals(LauncherLanguage.UK, LauncherLanguage.read(LauncherLanguage.EN));
    }

    @Test
    void englishTableKeepsSpacesAndLineBreaksAndLeavesDataWordsAndUnknownChoices() {
        // Lookup uses the exact text as its key, so leading and trailing spaces belong to the
        // entry.
        assertEquals(" players", LauncherLanguage.EN.translate(" гравців"));
        assertEquals("Compare the code ", LauncherLanguage.EN.translate("Звір код "));
        // The table's "\n" escape has become a real line break in both key and value.
        assertEquals("\nDemo item.", LauncherLanguage.EN.translate("\nДемонстраційна позиція."));
        assertEquals("ПРОМО", LauncherLanguage.EN.translate("ПРОМО"));
        assertEquals("Звір код ", LauncherLanguage.UK.translate("Звір код "));
        Ui.PREFS.put("language", "DE");
        // An unknown stored value, such as "DE", gives the fallback.
        assertEquals(LauncherLanguage.UK, LauncherLanguage.read(LauncherLanguage.UK));
    }

    @Test
    void everyTextThatTheWindowTranslatesHasItsEnglish() throws Exception {
        String source = Files.readString(Path.of("src/main/java/GtaLauncher.java"));
        // Matches tr("text") calls, optionally as a condition?"a":"b" pair, and calls of the form
        // X("uk","other"). For tr(flag?"А":"Б"), group 2 holds "А" and group 4 holds "Б"; group 5
        // holds the first argument of the other form.
        Matcher literal = Pattern.compile("tr\\(([^()\"]*\\?)?\"((?:[^\"\\\\]|\\\\.)*)\"(:\"((?:[^\"\\\\]|\\\\.)*)\")?\\)|[A-Z]\\(\"([^\"]+)\",\"[^\"]+\"\\)").matcher(source);
        int checked = 0;
        while (literal.find()) {
            for (int group : new int[]{2, 4, 5}) {
                String text = literal.group(group);
                // These two data words have no entry on purpose, so they keep matching the
                // project's text.
                if (text == null || text.equals("ПРОМО") || text.equals("Онлайн")) continue;
                // The source holds "\n" as an escape, and the table's keys hold real line breaks.
                text = text.replace("\\n", "\n");
                assertNotEquals(text, LauncherLanguage.EN.translate(text), text);
                checked++;
            }
        }
        // A floor on the count, so a pattern that stops matching can't pass with only a few
        // checks.
        assertTrue(checked > 180);
    }
}
