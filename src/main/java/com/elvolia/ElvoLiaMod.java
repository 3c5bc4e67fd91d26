/*
 * Watches incoming chat for a public-party announcement and sends its party join command
 * automatically, with keybinds, client commands and a relay connection built around that job. At
 * startup it creates the shared FriendManager, GroupManager and RelayClient in static fields, and
 * GroupManager reaches them through this class. Both the CHAT and GAME message events feed
 * handleMessage. It checks the enabled flag and the group role, skips a repeat of the same text
 * within 500 ms, takes the first click event in the component tree, and queues the command on the
 * client thread. A leader's join is then sent on to group members through GroupManager.
 */
package com.elvolia;

import com.elvolia.friends.FriendManager;
import com.elvolia.friends.GroupManager;
import com.elvolia.gui.FriendsScreen;
import com.elvolia.network.RelayClient;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point for ElvoLia mod.
 * Registers keybind for toggle, chat listener for party invites,
 * and automatically clicks on them when Join is present.
 */
public class ElvoLiaMod implements ClientModInitializer {
    public static final String MOD_ID = "elvolia";
    /**
     * Shared logger; FriendManager also writes its warnings through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Auto-join switch read at the start of handleMessage. It starts true on every launch because
     * it is never stored. The 6 key flips it, GroupManager.invite forces it on for a new leader
     * and GroupManager.acceptInvite forces it off for a member.
     */
    private static boolean enabled = true;
    /**
     * Assigned in onInitializeClient and polled by the end-of-tick handler, so it is null until
     * initialization has run.
     */
    private static KeyMapping toggleKey;

    private static KeyMapping keyFriendsGui;

    /** Custom keybind category */
    public static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath(MOD_ID, MOD_ID)
    );

    /** Singletons */
    public static FriendManager friendManager;
    /**
     * Assigned once in onInitializeClient; GroupManager, the client commands and the join handler
     * all reach these instances through the static fields.
     */
    public static GroupManager groupManager;
    public static RelayClient relayClient;

    /** The party join command, without its '/': the only command auto-join sends or follows. */
    public static final String PARTY_JOIN = "party join ";

    /** Track last processed message to avoid duplicates */
    private static String lastProcessedText = "";
    /**
     * Paired with lastProcessedText. Only the last message is remembered, so the suppression in
     * handleMessage applies to back-to-back copies of one text, not to texts that alternate.
     */
    private static long lastProcessedTime = 0;

    @Override
    public void onInitializeClient() {
        LOGGER.info("[ElvoLia] Initializing...");

        // The managers are built before any handler is registered, so every later event finds them
        // set; load fills the friends map from disk right away.
        friendManager = new FriendManager();
        friendManager.load();
        groupManager = new GroupManager();
        relayClient = new RelayClient();

        // Register Toggle keybind: 6 key
        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.elvolia.toggle",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_6,
                KEY_CATEGORY
        ));

        // Register Friends GUI keybinding
        keyFriendsGui = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.elvolia.friends_gui",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_N,
                KEY_CATEGORY
        ));

        // Tick event: handle toggle and friends GUI key presses
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // consumeClick is looped so every press queued since the last tick is handled. Each
            // press flips the flag, so two presses in one tick cancel out.
            while (toggleKey.consumeClick()) {
                // A group member may not toggle: the press is consumed and a notice is shown, but
                // the flag stays as acceptInvite left it. Leaders and players outside a group
                // toggle freely.
                if (groupManager != null && groupManager.inGroup() && !groupManager.isLeader()) {
                    if (client.player != null) {
                        client.player.sendSystemMessage(
                                Component.translatable("chat.elvolia.prefix")
                                        .append(Component.translatable("chat.elvolia.member_toggle_blocked"))
                        );
                    }
                    // Moves on to the next queued press rather than leaving the loop, so blocked
                    // presses are still drained.
                    continue;
                }

                enabled = !enabled;
                // The flag changes even when there is no player; only the status message needs
                // one.
                if (client.player != null) {
                    Component statusText = enabled
                            ? Component.translatable("chat.elvolia.enabled")
                            : Component.translatable("chat.elvolia.disabled");
                    client.player.sendSystemMessage(
                            Component.translatable("chat.elvolia.prefix")
                                    .append(statusText)
                    );
                }
            }

            // Presses made outside a world are consumed and dropped, so they do not open the
            // screen later.
            while (keyFriendsGui.consumeClick()) {
                if (client.player != null) {
                    client.setScreenAndShow(new FriendsScreen());
                }
            }
        });

        // Listen for chat messages (CHAT = player messages, GAME = system messages)
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
            // Player chat goes to the same handler as system messages; the 500 ms check in
            // handleMessage absorbs a message that arrives through both events.
            handleMessage(message);
        });

        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Skip action bar (overlay) messages
            if (!overlay) {
                handleMessage(message);
            }
        });

        // Register client-side group commands
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> {
                    // Primary command: elvolia
                    dispatcher.register(
                            ClientCommands.literal("elvolia")
                                    .then(ClientCommands.literal("accept")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(context -> {
                                                        // word() takes one token, which fits a player name.
                                                        // The clickable buttons built in
                                                        // GroupManager.receiveInvite run exactly "/elvolia
                                                        // accept <host>" and "/elvolia decline <host>".
                                                        String player = StringArgumentType.getString(context, "player");
                                                        groupManager.acceptInvite(player);
                                                        // Brigadier sees success whatever GroupManager
                                                        // decides; refusals reach the player only as chat
                                                        // messages.
                                                        return 1;
                                                    })
                                            )
                                    )
                                    .then(ClientCommands.literal("decline")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(context -> {
                                                        String player = StringArgumentType.getString(context, "player");
                                                        groupManager.declineInvite(player);
                                                        return 1;
                                                    })
                                            )
                                    )
                                    .then(ClientCommands.literal("leave")
                                            .executes(context -> {
                                                // leave takes no argument, because GroupManager
                                                // already knows the current leader.
                                                groupManager.leave();
                                                return 1;
                                            })
                                    )
                                    .then(ClientCommands.literal("invite")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(context -> {
                                                        String player = StringArgumentType.getString(context, "player");
                                                        groupManager.invite(player);
                                                        return 1;
                                                    })
                                            )
                                    )
                                    .then(ClientCommands.literal("kick")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(context -> {
                                                        String player = StringArgumentType.getString(context, "player");
                                                        groupManager.kick(player);
                                                        return 1;
                                                    })
                                            )
                                    )
                    );
                    // Short alias: ajp
                    dispatcher.register(
                            ClientCommands.literal("ajp")
                                    .then(ClientCommands.literal("accept")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(context -> {
                                                        // This tree repeats the elvolia handlers under a
                                                        // shorter name; a change to one subcommand has to be
                                                        // made in both trees to keep them alike.
                                                        String player = StringArgumentType.getString(context, "player");
                                                        groupManager.acceptInvite(player);
                                                        return 1;
                                                    })
                                            )
                                    )
                                    .then(ClientCommands.literal("decline")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(context -> {
                                                        String player = StringArgumentType.getString(context, "player");
                                                        groupManager.declineInvite(player);
                                                        return 1;
                                                    })
                                            )
                                    )
                                    .then(ClientCommands.literal("leave")
                                            .executes(context -> {
                                                groupManager.leave();
                                                return 1;
                                            })
                                    )
                                    .then(ClientCommands.literal("invite")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(context -> {
                                                        String player = StringArgumentType.getString(context, "player");
                                                        groupManager.invite(player);
                                                        return 1;
                                                    })
                                            )
                                    )
                                    .then(ClientCommands.literal("kick")
                                            .then(ClientCommands.argument("player", StringArgumentType.word())
                                                    .executes(context -> {
                                                        String player = StringArgumentType.getString(context, "player");
                                                        groupManager.kick(player);
                                                        return 1;
                                                    })
                                            )
                                    )
                    );
                }
        );

        // Connect relay on server join, or update presence if already connected
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // With no current server entry (singleplayer) the literal "singleplayer" is used, so
            // RelayClient.normalizeServer always receives a non-null string.
            String serverAddr = client.getCurrentServer() != null ? client.getCurrentServer().ip : "singleplayer";
            String normalizedServer = RelayClient.normalizeServer(serverAddr);
            // There are three cases. With neither a connection nor one in progress, it connects.
            // With a live connection, it only sends presence. While a connection is in progress,
            // nothing is sent for this join.
            if (!relayClient.isConnected() && !relayClient.isConnecting()) {
                LOGGER.info("[ElvoLia] Joining server {}, connecting to relay...", normalizedServer);
                relayClient.connect();
            } else if (relayClient.isConnected()) {
                if (client.player != null) {
                    String name = client.player.getName().getString();
                    LOGGER.info("[ElvoLia] Updating presence: server={}", normalizedServer);
                    // Presence carries the player's display name and the normalized server, so
                    // friends on the relay see which server this client moved to.
                    relayClient.sendPresence(name, normalizedServer);
                }
            }
        });

        LOGGER.info("[ElvoLia] Initialized successfully.");
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Used by GroupManager to force auto-join on for leaders and off for members.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Core logic: scan message for party invite, extract command and auto-execute it.
     * Deduplicates messages arriving via both CHAT and GAME events.
     */
    public static void handleMessage(Component message) {
        // The enabled check comes before the duplicate check, so messages received while disabled
        // never update lastProcessedText.
        if (!enabled) return;

        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        // Players outside a group skip this block. A member never auto-joins. A leader holds off
        // until someone has accepted: invite seeds members with only the leader (size 1), and
        // receiveAccept adds the next name (size 2).
        if (groupManager != null && groupManager.inGroup()) {
            if (!groupManager.isLeader()) {
                return; // Members follow the leader instead of joining themselves
            }
            if (groupManager.getMembers().size() < 2) {
                return; // Leader waits until the group has another member
            }
        }

        // Deduplicate: prevent processing the same message twice
        String text = message.getString();
        // The text is recorded before any content test, so every message replaces the remembered
        // one. Example: an announcement via CHAT at t=0 and the same text via GAME at t=200 ms
        // gives a skip, while a repeat at t=600 ms is processed again.
        long now = System.currentTimeMillis();
        if (text.equals(lastProcessedText) && now - lastProcessedTime < 500) {
            return;
        }
        lastProcessedText = text;
        lastProcessedTime = now;

        // The test matches on the plain rendered string: it needs this exact phrase plus either
        // the word "Join" or a check mark somewhere in the text.
        if (!text.contains("is hosting a public party!")) return;
        // Require a "Join" button or a check mark
        if (!text.contains("Join") && !text.contains("✓")) return;

        // Look through elements to find the Click event (suggest_command or run_command)
        ClickEvent clickEvent = findClickEvent(message);
        if (clickEvent == null) return;

        String command = null;
        // Only run and suggest click events carry a command; any other kind, such as opening a
        // link, leaves command null and ends here.
        if (clickEvent instanceof ClickEvent.RunCommand(String runCommand)) {
            command = runCommand;
        } else if (clickEvent instanceof ClickEvent.SuggestCommand(String suggestedCommand)) {
            command = suggestedCommand;
        }

        if (command == null) return;
        // One leading slash is removed so the prefix check and the broadcast both use the
        // slashless form that receivePartyJoin also compares.
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        // PARTY_JOIN ends with a space. Example: "/party join Steve" becomes "party join Steve"
        // and passes, while "/p join Steve" or "party joinx" is rejected.
        if (!command.startsWith(PARTY_JOIN)) return;

        final String finalCommand = command;
        // The send is queued with client.execute to run on the client thread; the player and
        // connection are checked again because the player may have left before the task runs.
        client.execute(() -> {
            if (client.player != null && client.player.connection != null) {
                LOGGER.info("[ElvoLia] Executing party join command: " + finalCommand);
                client.player.connection.sendCommand(finalCommand);
                // Broadcast to group members if leader
                if (groupManager != null) {
                    // Players outside a group also reach this call, but broadcastPartyJoin sends
                    // nothing unless this client leads a group.
                    groupManager.broadcastPartyJoin(finalCommand);
                }
            }

        });
    }

    /**
     * Deeply traverses the Component (and its siblings) to find the ClickEvent.
     */
    private static ClickEvent findClickEvent(Component text) {
        // Depth-first in pre-order: a node's own style wins over its siblings, and siblings are
        // searched in order, each fully, before the next. Only getSiblings is followed, and null
        // means nothing was found anywhere.
        if (text.getStyle() != null && text.getStyle().getClickEvent() != null) {
            return text.getStyle().getClickEvent();
        }
        for (Component sibling : text.getSiblings()) {
            ClickEvent event = findClickEvent(sibling);
            if (event != null) {
                return event;
            }
        }
        return null;
    }
}
