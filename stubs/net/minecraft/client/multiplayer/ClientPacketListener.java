// Stand-in for Minecraft's connection to the game server: prints what would be sent.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    public void sendCommand(String command) {
        System.out.println("[SERVER] /" + command);
    }
}
