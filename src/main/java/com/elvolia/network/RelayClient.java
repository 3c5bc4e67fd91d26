/*
 * Keeps one WebSocket to the relay and uses it in both directions. Outgoing friend and group
 * actions become flat JSON objects holding a type and string pairs, and each incoming text message
 * becomes one call on the mod's friend or group manager. connect opens the socket in the
 * background and sets socket only once the handshake succeeds; presence then goes out from the
 * game thread. The listener joins the frames of a message, parses them and hands the result to
 * receive on the game thread. A close or error clears socket, so later sends are dropped without
 * error.
 */
package com.elvolia.network;

import com.elvolia.ElvoLiaMod;
import com.elvolia.friends.FriendManager;
import com.elvolia.friends.GroupManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Locale;
import java.util.concurrent.CompletionStage;

import net.minecraft.client.Minecraft;

/**
 * WebSocket connection to the relay server, which carries presence, friend and group messages
 * between players' copies of the mod. The relay's address is the system property elvolia.relay.
 */
public class RelayClient {
    /**
     * Read and written from the game thread and from the HTTP client's threads, hence volatile; it
     * is null until the handshake succeeds and again after a close or error, and both isConnected
     * and send go only by it.
     */
    private volatile WebSocket socket;
    private volatile boolean connecting;

    public boolean isConnected() {
        return socket != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Host in lower case without its port; "singleplayer" stays as it is.
     */
    public static String normalizeServer(String address) {
        String host = address.trim().toLowerCase(Locale.ROOT);
        // The last colon ends the host, so "Play.Example.NET:25565" gives "play.example.net",
        // while an address without a colon is only trimmed and lowered.
        int colon = host.lastIndexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    /**
     * Opens the connection asynchronously, then announces the current player and server.
     */
    public void connect() {
        // Set before building, so isConnecting is true during the handshake; the completion
        // callback clears it whether the handshake succeeded or failed.
        connecting = true;
        URI relay = URI.create(System.getProperty("elvolia.relay", "ws://localhost:8765"));
        HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(relay, new Listener()).whenComplete((ws, error) -> {
            connecting = false;
            if (error != null) {
                // A failed connect is only logged; nothing here tries again, and socket stays
                // null.
                ElvoLiaMod.LOGGER.warn("[ElvoLia] Relay {} unreachable: {}", relay, error.toString());
                return;
            }
            socket = ws;
            ElvoLiaMod.LOGGER.info("[ElvoLia] Connected to relay {}", relay);
            Minecraft client = Minecraft.getInstance();
            // The completion callback runs off the game thread, so the player and server are read
            // inside execute on the game thread.
            client.execute(() -> {
                // When no player exists yet, nothing is announced.
                if (client.player != null) {
                    // Having no current server entry counts as singleplayer.
                    String server = client.getCurrentServer() != null ? client.getCurrentServer().ip : "singleplayer";
                    sendPresence(client.player.getName().getString(), normalizeServer(server));
                }
            });
        });
    }

    public void sendPresence(String name, String server) {
        send("presence", "name", name, "server", server);
    }

    public void sendFriendRequest(String to) {
        send("friend_request", "to", to);
    }

    public void sendFriendAccept(String to) {
        send("friend_accept", "to", to);
    }

    public void sendFriendDecline(String to) {
        send("friend_decline", "to", to);
    }

    public void sendGroupInvite(String to) {
        send("group_invite", "to", to);
    }

    public void sendGroupAccept(String leader) {
        send("group_accept", "to", leader);
    }

    public void sendGroupDecline(String leader) {
        send("group_decline", "to", leader);
    }

    public void sendGroupLeave(String leader) {
        // Unlike the other group messages, the leader goes under "leader" rather than "to".
        send("group_leave", "leader", leader);
    }

    public void sendGroupKick(String member) {
        send("group_kick", "to", member);
    }

    public void sendGroupPartyJoin(String command) {
        send("group_party_join", "command", command);
    }

    /**
     * Sends a message of the given type with its key/value pairs; nothing while not connected.
     */
    private synchronized void send(String type, String... pairs) {
        WebSocket ws = socket;
        if (ws == null) return;
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        // Keys and values alternate, and a trailing key without a value is dropped;
        // send("presence", "name", "Alice", "server", "x") writes
        // {"type":"presence","name":"Alice","server":"x"}.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            message.addProperty(pairs[i], pairs[i + 1]);
        }
        try {
            // join blocks the caller until the frame is written, and synchronized keeps a second
            // send from starting while one is pending, which the WebSocket API rejects.
            ws.sendText(message.toString(), true).join();
        } catch (Exception e) {
            ElvoLiaMod.LOGGER.warn("[ElvoLia] Relay send failed: {}", e.toString());
        }
    }

    /**
     * Hands one message from the relay to the part of the mod that takes it. Runs on the game thread.
     */
    private static void receive(JsonObject message) {
        FriendManager friends = ElvoLiaMod.friendManager;
        GroupManager group = ElvoLiaMod.groupManager;
        // Read once for every case, so a message without a from field passes null to the managers.
        String from = text(message, "from");
        // A message without a type gives null here, and a switch on a null String throws
        // NullPointerException.
        switch (text(message, "type")) {
            // presence needs an online field; without it get returns null and getAsBoolean throws.
            case "presence" -> friends.updatePresence(text(message, "name"),
                    message.get("online").getAsBoolean(), text(message, "server"));
            case "friend_request" -> friends.addIncomingRequest(from);
            case "friend_accept" -> {
                friends.removeOutgoingRequest(from);
                friends.addFriend(from);
            }
            case "friend_decline" -> friends.removeOutgoingRequest(from);
            case "group_invite" -> group.receiveInvite(from);
            case "group_accept" -> group.receiveAccept(from);
            case "group_decline" -> group.receiveDecline(from);
            case "group_leave" -> group.receiveLeave(from);
            case "group_kick" -> group.receiveKick(from);
            case "group_party_join" -> group.receivePartyJoin(from, text(message, "command"));
            default -> ElvoLiaMod.LOGGER.warn("[ElvoLia] Unknown relay message: {}", message);
        }
    }

    private static String text(JsonObject message, String key) {
        JsonElement value = message.get(key);
        // A missing key and a JSON null both give null; a number gives its text.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private class Listener implements WebSocket.Listener {
        /**
         * Collects the parts of one text message, which the WebSocket may deliver over several
         * onText calls.
         */
        private final StringBuilder frame = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            frame.append(data);
            if (last) {
                JsonObject message = JsonParser.parseString(frame.toString()).getAsJsonObject();
                // Emptied right after parsing, so the parts of the next message do not run
                // together with this one.
                frame.setLength(0);
                // receive changes friend and group state, so it runs on the game thread, not the
                // WebSocket's.
                Minecraft.getInstance().execute(() -> receive(message));
            }
            // Asks for one more message; without this request the WebSocket delivers no further
            // onText calls.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // Makes isConnected false and send a no-op; nothing here reconnects.
            socket = null;
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            socket = null;
            ElvoLiaMod.LOGGER.warn("[ElvoLia] Relay connection lost: {}", error.toString());
        }
    }
}
