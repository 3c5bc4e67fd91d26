// Stand-in game: loads the mod the way the game does (fabric.mod.json, the client entry point, command
// registration), then runs the game loop while reading console lines that stand for the player and the server.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class Game {
    private static final Pattern LINK = Pattern.compile("\\[([^]]*)]\\(([^)]*)\\)");
    public final Minecraft minecraft = new Minecraft();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final String username;
    private int mouseX, mouseY;

    public Game(String username, Path gameDir) throws Exception {
        this.username = username;
        FabricLoader.gameDir = gameDir;
        JsonObject mod = JsonParser.parseReader(resource("fabric.mod.json")).getAsJsonObject();
        Language.load(resource("assets/" + mod.get("id").getAsString() + "/lang/en_us.json"));
        // Each client entry must be a plain class-name string; Fabric Loader also accepts objects
        // with an adapter and value, and Class::member references.
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            Class<?> type = Class.forName(entry.getAsString());
            ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        // The registry-access argument is null here, where Fabric API passes a
        // CommandBuildContext.
        ClientCommandRegistrationCallback.EVENT.fire(callback -> callback.register(dispatcher, null));
    }

    private static Reader resource(String name) {
        return new InputStreamReader(Game.class.getClassLoader().getResourceAsStream(name), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        String username = "Player", gameDir = "run";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--username")) username = args[i + 1];
            if (args[i].equals("--gameDir")) gameDir = args[i + 1];
        }
        Game game = new Game(username, Path.of(gameDir));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        console.setDaemon(true);
        console.start();
        System.out.println("Game started as " + username + "; type 'join <address>' to join a server.");
        while (true) {
            // A console line brings a tick at once, so ticks can come faster than Minecraft's
            // fixed twenty a second; when idle, they come no more often than every 50 ms.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && line.trim().equals("quit")) break;
            if (line != null && !line.isBlank()) game.handle(line.trim());
            game.tick();
        }
        System.exit(0);
    }

    /** One game tick: the queued tasks, then the end-of-tick event. */
    public void tick() {
        minecraft.runTasks();
        ClientTickEvents.END_CLIENT_TICK.fire(listener -> listener.onEndTick(minecraft));
    }

    public void handle(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        Screen screen = minecraft.screen;
        switch (words[0]) {
            case "join" -> join(rest);
            case "msg", "overlay" -> {
                Component message = parse(rest);
                boolean overlay = words[0].equals("overlay");
                System.out.println((overlay ? "[ACTION BAR] " : "[CHAT] ") + message);
                ClientReceiveMessageEvents.GAME.fire(listener -> listener.onReceiveGameMessage(message, overlay));
            }
            case "chat" -> {
                Component message = parse(rest);
                System.out.println("[CHAT] " + message);
                // The signed message, sender and chat type are all null here; Fabric API gives a
                // chat type with every chat message.
                ClientReceiveMessageEvents.CHAT.fire(listener -> listener.onReceiveChatMessage(message, null, null, null, Instant.now()));
            }
            case "key" -> {
                if (screen != null) screen.keyPressed(new KeyEvent(Integer.parseInt(rest)));
                else KeyMapping.click(Integer.parseInt(rest));
            }
            case "esc", "click", "move", "scroll", "type", "shot" -> {
                if (screen == null) System.out.println("No screen is open.");
                else screenInput(screen, words[0], rest);
            }
            default -> {
                if (line.startsWith("/")) command(line.substring(1));
                else System.out.println("Unknown console line: " + line);
            }
        }
    }

    private void join(String address) {
        ClientPacketListener connection = new ClientPacketListener();
        minecraft.player = new LocalPlayer(username, connection);
        minecraft.currentServer = new ServerData(address);
        System.out.println("Joined " + address + " as " + username);
        // The packet sender is null here; Fabric API passes a real one.
        ClientPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(connection, null, minecraft));
    }

    /** A client command when one is registered under the first word, else a command sent to the server. */
    private void command(String command) {
        try {
            dispatcher.execute(command);
        } catch (IllegalArgumentException e) {
            if (!e.getMessage().equals("Unknown command")) System.out.println("[CHAT] " + e.getMessage() + ": /" + command);
            else if (minecraft.player != null) minecraft.player.connection.sendCommand(command);
            else System.out.println("Not connected to a server.");
        }
    }

    private void screenInput(Screen screen, String action, String rest) throws Exception {
        String[] numbers = rest.split(" ");
        switch (action) {
            case "esc" -> screen.keyPressed(new KeyEvent(256));
            case "type" -> rest.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
            case "scroll" -> screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(rest));
            case "shot" -> {
                GuiGraphicsExtractor ctx = new GuiGraphicsExtractor(screen.width, screen.height);
                screen.extractRenderState(ctx, mouseX, mouseY, 0);
                ctx.save(new File(rest));
                System.out.println("Saved " + rest);
            }
            default -> {
                mouseX = Integer.parseInt(numbers[0]);
                mouseY = Integer.parseInt(numbers[1]);
                if (action.equals("click")) screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, 0), false);
            }
        }
    }

    /** Message text from the server; each [label](/command) becomes a sibling that runs the command when clicked. */
    static Component parse(String text) {
        MutableComponent message = Component.literal("");
        Matcher link = LINK.matcher(text);
        int end = 0;
        while (link.find()) {
            message.append(Component.literal(text.substring(end, link.start())));
            message.append(Component.literal(link.group(1))
                    .setStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand(link.group(2)))));
            end = link.end();
        }
        return message.append(Component.literal(text.substring(end)));
    }
}
