/*
 * A small flag for a language, drawn with plain shapes: blue over yellow for Ukrainian, a simple
 * red cross on white over blue for English.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

record LanguageFlag(LauncherLanguage language) implements Icon {
    @Override public int getIconWidth() { return 18; }
    @Override public int getIconHeight() { return 12; }
    @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
        Graphics g = graphics.create();
        g.translate(x, y);
        if (language == LauncherLanguage.UK) {
            g.setColor(new Color(0, 87, 183)); g.fillRect(0, 0, 18, 6);
            g.setColor(new Color(255, 215, 0)); g.fillRect(0, 6, 18, 6);
        } else {
            g.setColor(new Color(1, 33, 105)); g.fillRect(0, 0, 18, 12);
            g.setColor(Color.WHITE); g.fillRect(0, 4, 18, 4); g.fillRect(7, 0, 4, 12);
            g.setColor(new Color(200, 16, 46)); g.fillRect(0, 5, 18, 2); g.fillRect(8, 0, 2, 12);
        }
        g.dispose();
    }
}
