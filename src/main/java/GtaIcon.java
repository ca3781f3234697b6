/*
 * Paints one of a fixed set of vector symbols as a Swing icon, square at the given pixel size.
 * Drawing happens on a copied Graphics that is translated to the icon position and scaled from a
 * 24x24 grid. Most symbols use the record's color for strokes and fills, while a few add fixed
 * colors. The path helper turns coordinate pairs into closed polygons for the outline shapes.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;

record GtaIcon(Symbol symbol, Color color, int size) implements Icon {
    enum Symbol { BRAND, PROFILE, FOLDER, SHIELD, COPY, SERVER, USERS, SIGNAL, UPDATE, CHECK, WINDOW_MINIMIZE, WINDOW_MAXIMIZE, WINDOW_CLOSE }

    @Override public int getIconWidth() { return size; }
    @Override public int getIconHeight() { return size; }
    @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Working on a copy keeps the translate, scale, stroke and color changes off the caller's
        // Graphics; the copy is disposed after drawing.
        Graphics2D g = (Graphics2D) graphics.create();
        g.translate(x, y);
        // Symbols are drawn on a 24x24 grid and scaled to the requested size.
        g.scale(size / 24.0, size / 24.0);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The stroke width is in grid units, so it scales too: at size 48 lines are about 3.4
        // pixels wide.
        g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); g.setColor(color);
        switch (symbol) {
            // BRAND ignores the record color and fills the shield with a fixed blue gradient,
            // outlined and centered in fixed gold tones.
            case BRAND -> { var shield = path(12,1,21,5,22,14,18,21,12,23,6,21,2,14,3,5); g.setPaint(new GradientPaint(4,1,new Color(36,124,170),19,24,new Color(15,35,55))); g.fill(shield); g.setColor(new Color(232,173,75)); g.draw(shield); g.fill(path(12,4,16,8,15,15,12,19,9,15,8,8)); g.setColor(new Color(255,234,164)); g.drawLine(12,5,12,16); }
            // PROFILE draws a fixed blue disc behind it, with the figure in the record color on
            // top.
            case PROFILE -> { g.setColor(new Color(57,119,155)); g.fillOval(1,1,22,22); g.setColor(color); g.fillOval(9,5,6,6); g.fillRoundRect(6,13,12,6,4,4); }
            case FOLDER -> g.draw(path(3,5,9,5,11,8,21,8,21,19,3,19));
            case SHIELD -> { g.draw(path(12,3,20,6,20,13,17,18,12,21,7,18,4,13,4,6)); g.drawPolyline(new int[]{8,11,16}, new int[]{12,15,9}, 3); }
            case COPY -> { g.drawRoundRect(8,8,12,12,3,3); g.drawPolyline(new int[]{15,4,4,6}, new int[]{4,4,15,15}, 4); }
            case SERVER -> { g.drawRoundRect(3,4,18,6,3,3); g.drawRoundRect(3,14,18,6,3,3); g.fillOval(6,6,2,2); g.fillOval(6,16,2,2); }
            case USERS -> { g.fillOval(5,4,7,7); g.fillOval(15,6,5,5); g.fillRoundRect(3,12,12,7,4,4); g.fillRoundRect(16,13,6,6,4,4); }
            case SIGNAL -> { g.fillRoundRect(4,14,3,6,2,2); g.fillRoundRect(10,9,3,11,2,2); g.fillRoundRect(16,4,3,16,2,2); }
            case UPDATE -> { g.drawLine(12,3,12,14); g.drawPolyline(new int[]{7,12,17}, new int[]{9,14,9}, 3); g.drawPolyline(new int[]{4,4,20,20}, new int[]{15,20,20,15}, 4); }
            case WINDOW_MINIMIZE -> g.drawLine(5,12,19,12);
            case WINDOW_MAXIMIZE -> g.drawRect(6,6,12,12);
            case WINDOW_CLOSE -> { g.drawLine(7,7,17,17); g.drawLine(17,7,7,17); }
            // CHECK fills a disc in the record color and draws the tick in a fixed dark color so
            // it stays visible.
            case CHECK -> { g.fillOval(2,2,20,20); g.setColor(new Color(14,34,52)); g.drawPolyline(new int[]{7,10,17}, new int[]{12,15,8}, 3); }
        }
        g.dispose();
    }

    // Builds a closed polygon from consecutive x, y pairs.
    private static Path2D path(int... values) {
        // Values must come in x, y pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // values[index + 1].
        Path2D path = new Path2D.Double(); path.moveTo(values[0], values[1]);
        for (int index = 2; index < values.length; index += 2) path.lineTo(values[index], values[index + 1]);
        path.closePath(); return path;
    }
}
