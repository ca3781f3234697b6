/*
 * The launcher's interface language. The code's own text is Ukrainian; English comes from the
 * bundled table gta-en.tsv, one "Ukrainian<TAB>English" pair a line, with \n standing for a line
 * break. A text without an entry stays as it is: the words that GtaLauncher compares with project
 * data (a news tag's promo word, a server's online status) have none, so they keep matching the
 * project's own text. The choice is kept in the user's preferences for the next start.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

enum LauncherLanguage {
    UK("Українська", Locale.forLanguageTag("uk-UA")), EN("English", Locale.ENGLISH);

    private static final Preferences PREFS = Preferences.userNodeForPackage(LauncherLanguage.class).node("gta-ua");
    /**
     * Read on first use, so a launcher that stays in Ukrainian never loads it.
     */
    private static Map<String, String> english;
    private final String ownName;
    private final Locale locale;

    LauncherLanguage(String ownName, Locale locale) {
        this.ownName = ownName;
        this.locale = locale;
    }

    String translate(String text) {
        return this == UK ? text : english().getOrDefault(text, text);
    }

    /**
     * A missing or unknown stored value gives the fallback.
     */
    static LauncherLanguage read(LauncherLanguage fallback) {
        try {
            return valueOf(PREFS.get("language", fallback.name()));
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }

    void save() {
        PREFS.put("language", name());
    }

    /**
     * The stock dialog buttons are Swing's own texts, so they are set here for dialogs to follow
     * the window.
     */
    void applyToSwing() {
        Locale.setDefault(locale);
        JComponent.setDefaultLocale(locale);
        UIManager.put("OptionPane.okButtonText", translate("Гаразд"));
        UIManager.put("OptionPane.cancelButtonText", translate("Скасувати"));
        UIManager.put("OptionPane.yesButtonText", translate("Так"));
        UIManager.put("OptionPane.noButtonText", translate("Ні"));
        UIManager.put("FileChooser.openButtonText", translate("Відкрити"));
        UIManager.put("FileChooser.cancelButtonText", translate("Скасувати"));
    }

    String menuLabel() {
        return translate("Мова інтерфейсу");
    }

    /**
     * Each language is listed by its own name; picking the current one changes nothing.
     */
    void showMenu(JComponent anchor, Consumer<LauncherLanguage> choice, boolean flags) {
        JPopupMenu menu = new JPopupMenu(menuLabel());
        for (LauncherLanguage item : values()) {
            JMenuItem entry = new JMenuItem(item.ownName, flags ? new LanguageFlag(item) : null);
            entry.addActionListener(event -> {
                if (item != this) choice.accept(item);
            });
            menu.add(entry);
        }
        menu.show(anchor, 0, anchor.getHeight());
    }

    private static synchronized Map<String, String> english() {
        if (english != null) return english;
        Map<String, String> table = new HashMap<>();
        try (InputStream data = LauncherLanguage.class.getResourceAsStream("/gta-en.tsv")) {
            if (data == null) throw new IOException("gta-en.tsv is missing");
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] pair = line.replace("\\n", "\n").split("\t", 2);
                if (pair.length == 2) table.put(pair[0], pair[1]);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return english = table;
    }
}
