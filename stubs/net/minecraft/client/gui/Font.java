// Stand-in for Minecraft's Font: every character is 6 GUI pixels wide; formatting codes take no room.
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.replaceAll("§.", "").length() * CHAR_WIDTH;
    }
}
