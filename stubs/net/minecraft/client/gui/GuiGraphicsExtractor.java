// Stand-in for Minecraft's GUI drawing: fills and text drawn into an image (twice the GUI size) that can be
// saved as a PNG. Text is drawn one character per Font.CHAR_WIDTH cell, with § colour codes applied, not drawn.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private static final String[] COLOURS = ("000000 0000AA 00AA00 00AAAA AA0000 AA00AA FFAA00 AAAAAA "
            + "555555 5555FF 55FF55 55FFFF FF5555 FF55FF FFFF55 FFFFFF").split(" ");
    private final BufferedImage image;
    private final Graphics2D graphics;

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width * 2, height * 2, BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.scale(2, 2);
        graphics.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8));
        fill(0, 0, width, height, 0xFF3A5F2A); // the world behind the screen
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        Color colour = new Color(argb, true);
        String s = text.getString();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '§' && i + 1 < s.length()) {
                // Only the sixteen colour codes and §r change anything here; other codes, such as
                // §l for bold, are skipped without effect, while Minecraft applies them.
                int code = Character.digit(s.charAt(++i), 16);
                if (code >= 0) colour = new Color(Integer.parseInt(COLOURS[code], 16));
                else if (s.charAt(i) == 'r') colour = new Color(argb, true);
                continue;
            }
            graphics.setColor(colour);
            graphics.drawString(String.valueOf(c), x, y + 7);
            x += Font.CHAR_WIDTH;
        }
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        text(font, text, x - font.width(text.getString()) / 2, y, argb);
    }

    public void save(File png) throws IOException {
        ImageIO.write(image, "png", png);
    }
}
