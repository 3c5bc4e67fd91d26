// Stand-in for Minecraft's Component: text or a translation key, a style and siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }

    Style getStyle();

    List<Component> getSiblings();

    /** The text with its siblings' text. */
    String getString();

    MutableComponent copy();
}
