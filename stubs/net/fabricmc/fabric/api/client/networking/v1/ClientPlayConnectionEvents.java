// Stand-in for Fabric API's client connection events.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();

    @FunctionalInterface
    public interface Join {
        /**
         * The sender is an Object here, and null when the event fires; Fabric API passes a
         * PacketSender.
         */
        void onPlayReady(ClientPacketListener handler, Object sender, Minecraft client);
    }
}
