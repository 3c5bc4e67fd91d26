// Stand-in relay server: forwards presence, friend and group messages between the players' copies of the mod.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RelayServer extends WebSocketServer {
    private final Map<String, WebSocket> players = new ConcurrentHashMap<>();
    private final Map<String, String> servers = new ConcurrentHashMap<>();
    /** Leader → members. */
    private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

    public RelayServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) {
        RelayServer relay = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        relay.setReuseAddr(true);
        relay.start();
    }

    @Override
    public void onStart() {
        System.out.println("Relay listening on ws://localhost:" + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String name = conn.getAttachment();
        if (name == null || players.get(name) != conn) return;
        players.remove(name);
        servers.remove(name);
        JsonObject gone = message("presence", "name", name);
        gone.addProperty("online", false);
        players.keySet().forEach(player -> send(player, gone));
        System.out.println(name + " left");
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JsonObject in = JsonParser.parseString(text).getAsJsonObject();
        String type = in.get("type").getAsString();
        String me = conn.getAttachment();
        if (type.equals("presence")) {
            if (me == null) {
                me = in.get("name").getAsString();
                conn.setAttachment(me);
                players.put(me, conn);
                servers.forEach((name, server) -> conn.send(presence(name, server).toString()));
                System.out.println(me + " joined");
            }
            String server = in.get("server").getAsString();
            servers.put(me, server);
            JsonObject presence = presence(me, server);
            for (String player : players.keySet()) {
                if (!player.equals(me)) send(player, presence);
            }
            return;
        }
        if (me == null) return;
        JsonObject out = message(type, "from", me);
        switch (type) {
            case "group_leave" -> {
                String leader = in.get("leader").getAsString();
                if (leader.equals(me)) {
                    groups.getOrDefault(me, Set.of()).forEach(member -> send(member, out));
                    groups.remove(me);
                } else {
                    groups.getOrDefault(leader, new HashSet<>()).remove(me);
                    send(leader, out);
                }
            }
            case "group_party_join" -> {
                out.add("command", in.get("command"));
                groups.getOrDefault(me, Set.of()).forEach(member -> send(member, out));
            }
            default -> {
                String to = in.get("to").getAsString();
                if (type.equals("group_accept")) groups.computeIfAbsent(to, leader -> new HashSet<>()).add(me);
                if (type.equals("group_kick")) groups.getOrDefault(me, new HashSet<>()).remove(to);
                send(to, out);
                if (type.equals("friend_accept") && servers.containsKey(to)) {
                    // New friends see each other's presence at once.
                    send(to, presence(me, servers.get(me)));
                    send(me, presence(to, servers.get(to)));
                }
            }
        }
    }

    private static JsonObject message(String type, String key, String value) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty(key, value);
        return message;
    }

    private static JsonObject presence(String name, String server) {
        JsonObject presence = message("presence", "name", name);
        presence.addProperty("online", true);
        presence.addProperty("server", server);
        return presence;
    }

    private void send(String player, JsonObject message) {
        WebSocket conn = players.get(player);
        if (conn != null && conn.isOpen()) conn.send(message.toString());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("Relay error: " + ex);
    }
}
