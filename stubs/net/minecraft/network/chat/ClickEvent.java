// Stand-in for Minecraft's ClickEvent: the two actions the mod reads.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent { }

    record SuggestCommand(String command) implements ClickEvent { }
}
