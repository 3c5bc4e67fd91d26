// Stand-in for Minecraft's LocalPlayer: its name, its connection, and chat shown on the console.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final Component name;
    public final ClientPacketListener connection;

    public LocalPlayer(String name, ClientPacketListener connection) {
        this.name = Component.literal(name);
        this.connection = connection;
    }

    public Component getName() {
        return name;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[CHAT] " + message);
    }
}
