package com.elvolia;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Game;
import standin.RelayServer;

/**
 * One stand-in relay and one stand-in game (player Alice, on Play.Example.NET:25565) for all tests, as the
 * README starts them, and Bob: a plain WebSocket peer of the relay.
 */
final class Harness {
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    static Path gameDir;
    static Game game;
    static Peer bob;

    static synchronized void start() throws Exception {
        if (game != null) return;
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new RelayServer(port).start();
        until(() -> {
            try (Socket probe = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        System.setProperty("elvolia.relay", "ws://localhost:" + port);
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        gameDir = Files.createTempDirectory("elvolia");
        game = new Game("Alice", gameDir);
        game.handle("join Play.Example.NET:25565");
        until(ElvoLiaMod.relayClient::isConnected);
        bob = new Peer("Bob", "mc.bob.net");
        // Alice's presence reaches Bob once the relay knows her, so no message to her is dropped.
        until(() -> !bob.inbox.isEmpty());
    }

    /** Types a console line into the game, runs one tick and gives what the game printed meanwhile. */
    static String run(String line) throws Exception {
        int start = printed().length();
        game.handle(line);
        game.tick();
        return printed().substring(start);
    }

    /** Waits until the game prints the text and gives what it printed meanwhile. */
    static String expect(String text) throws InterruptedException {
        int start = printed().length();
        until(() -> printed().substring(start).contains(text));
        return printed().substring(start);
    }

    private static String printed() {
        return console.toString(StandardCharsets.UTF_8);
    }

    /** Runs game ticks until the condition holds, for five seconds at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            if (game != null) game.tick();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean(), "condition not met within 5 s");
    }

    static final class Peer implements WebSocket.Listener {
        final BlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<>();
        private final WebSocket socket;

        Peer(String name, String server) {
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(System.getProperty("elvolia.relay")), this).join();
            send("{'type':'presence','name':'" + name + "','server':'" + server + "'}");
        }

        /** Sends JSON written with single quotes. */
        void send(String json) {
            socket.sendText(json.replace('\'', '"'), true).join();
        }

        void close() {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }

        /** The next message of this type, skipping others. */
        JsonObject next(String type) throws InterruptedException {
            while (true) {
                JsonObject message = inbox.poll(5, TimeUnit.SECONDS);
                assertNotNull(message, "no " + type + " message");
                if (message.get("type").getAsString().equals(type)) return message;
            }
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            inbox.add(JsonParser.parseString(data.toString()).getAsJsonObject());
            ws.request(1);
            return null;
        }
    }
}
