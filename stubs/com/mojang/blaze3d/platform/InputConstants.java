// Stand-in for Minecraft's InputConstants: only the key codes and key type that the mod and the stand-ins use.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_6 = 54;
    public static final int KEY_N = 78;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;

    public enum Type { KEYSYM }
}
