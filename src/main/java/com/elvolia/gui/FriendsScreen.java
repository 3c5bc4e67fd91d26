/*
 * Draws a two-tab friends panel over a shaded background, reading friends, requests and group
 * state from ElvoLiaMod's static managers on every frame. init sizes and centres the panel and
 * adds the tab buttons. On the Requests tab it also adds the add-friend field and button, and
 * switching tabs calls rebuildWidgets so init runs again. Rows are painted by hand in the render
 * methods. mouseClicked repeats the same sort order, row heights and button rectangles, so clicks
 * land on what was drawn. scrollFriends is shared: the friends render clamps it each frame, while
 * mouseScrolled only shifts it.
 */
package com.elvolia.gui;

import com.elvolia.ElvoLiaMod;
import com.elvolia.friends.FriendData;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Main in-game friends screen.
 *
 * Dark panel with coloured status dots and hover buttons.
 *
 * Tabs:
 *   [Friends] [Requests]     – friends list and request management
 *
 * Mouse + keyboard supported. EditBox field for name entry.
 */
public class FriendsScreen extends Screen {

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    private int activeTab = 0;   // 0=Friends, 1=Requests
    /**
     * The array index is the activeTab value, and the tab width of pw / 2 in init and in the
     * render accent fits exactly these two entries.
     */
    private static final String[] TABS = {"§aFriends", "§6Requests"};

    // Scroll position of the friends list
    private int scrollFriends  = 0;

    // Widgets
    private EditBox  addFriendField;

    // Panel geometry (set in init)
    private int px, py, pw, ph;
    /**
     * MARGIN keeps the panel off the screen edges, and the tab buttons occupy a TAB_H strip
     * directly above py, which PANEL_Y leaves room for.
     */
    private static final int MARGIN   = 14;
    private static final int TAB_H    = 20;
    private static final int PANEL_Y  = 40;

    public FriendsScreen() {
        super(Component.literal("ElvoLia Friends"));
    }

    // ------------------------------------------------------------------
    // Init
    // ------------------------------------------------------------------

    @Override
    protected void init() {
        // Caps the panel at 340 wide; on an 854-wide screen pw is 340 and px becomes (854 - 340) /
        // 2 = 257.
        pw = Math.min(340, this.width - MARGIN * 2);
        // On a 480-high screen this is min(270, 480 - 40 - 14 = 426) = 270.
        ph = Math.min(270, this.height - PANEL_Y - MARGIN);
        px = (this.width  - pw) / 2;
        py = PANEL_Y;

        // --- Tab buttons ---
        int tabW = pw / 2;
        // Each button gets its own copy of the index in idx because the lambda cannot capture the
        // changing loop variable.
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            // rebuildWidgets clears the widgets and reruns init, so the switch below then adds
            // only the new tab's widgets.
            addRenderableWidget(Button.builder(
                    Component.literal(TABS[i]),
                    b -> { activeTab = idx; rebuildWidgets(); })
                    .bounds(px + tabW * i, py - TAB_H, tabW, TAB_H)
                    .build());
        }

        // --- Per-tab widgets ---
        switch (activeTab) {
            case 0 -> initFriendsTab();
            case 1 -> initRequestsTab();
        }
    }

    /**
     * Friend rows, their hover buttons and the Leave button are drawn in renderFriendsTab and
     * hit-tested in mouseClicked instead.
     */
    private void initFriendsTab() {
        // Friend rows are rendered manually; no static widgets needed
    }

    private void initRequestsTab() {
        // Sits 28 px above the panel bottom, inside the dark strip that renderRequestsTab fills
        // from ph - 30 to ph - 12.
        int fieldY = py + ph - 28;
        // Width pw - 70 leaves room for the 60 px Add button placed at px + pw - 62.
        addFriendField = new EditBox(font, px + 4, fieldY, pw - 70, 16,
                Component.literal(""));
        addFriendField.setHint(Component.literal("§8Player name..."));
        addFriendField.setMaxLength(32);
        addRenderableWidget(addFriendField);
        // Focusing both the box and the screen sends typed characters to the field as soon as the
        // tab opens.
        addFriendField.setFocused(true);
        setFocused(addFriendField);

        addRenderableWidget(Button.builder(Component.literal("§a+ Add"), b -> {
            // Blank or whitespace-only input is ignored. Otherwise the request goes to the relay,
            // is recorded locally as outgoing, and the field is cleared.
            String name = addFriendField.getValue().trim();
            if (!name.isBlank()) {
                ElvoLiaMod.relayClient.sendFriendRequest(name);
                ElvoLiaMod.friendManager.addOutgoingRequest(name);
                addFriendField.setValue("");
            }
        }).bounds(px + pw - 62, fieldY - 1, 60, 18).build());
    }

    // ------------------------------------------------------------------
    // Render
    // ------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Background shade
        ctx.fill(0, 0, this.width, this.height, 0x88000000);

        // Main panel
        ctx.fill(px, py, px + pw, py + ph, 0xF00B0D11);
        // A 2 px accent across the panel top and a 1 px line at the bottom edge.
        ctx.fill(px, py, px + pw, py + 2, 0xFF00E676);   // top accent line
        ctx.fill(px, py + ph - 1, px + pw, py + ph, 0xFF223322);

        // Active tab accent
        int tabW = pw / 2;
        // A 2 px bar just above the panel, under whichever tab button matches activeTab.
        ctx.fill(px + tabW * activeTab, py - 2, px + tabW * (activeTab + 1), py, 0xFF00E676);

        // Title
        ctx.centeredText(font, Component.literal("§a§lElvoLia Friends"), this.width / 2, py + 6, 0xFFFFFFFF);

        // Connection indicator
        String dot = ElvoLiaMod.relayClient.isConnected() ? "§a●" : "§c●";
        // Green when the relay client reports a connection, red otherwise, drawn at the panel's
        // top-right corner.
        ctx.text(font, Component.literal(dot), px + pw - 14, py + 6, 0xFFFFFFFF);

        switch (activeTab) {
            case 0 -> renderFriendsTab(ctx, mouseX, mouseY);
            case 1 -> renderRequestsTab(ctx, mouseX, mouseY);
        }

        // Called last so the tab buttons, edit box and Add button draw over the hand-painted
        // panel.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    private void renderFriendsTab(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        // Copies the manager's list so that sorting never reorders the list it holds.
        var friends = new ArrayList<>(ElvoLiaMod.friendManager.getFriends());
        // Sort: online first, then alphabetical
        friends.sort(Comparator.comparing((FriendData f) -> !f.isOnline).thenComparing(f -> f.username));

        int cx = px + 6, cy = py + 20;
        int rowH = 18;
        int frameH = ph - 28;
        // With ph = 270, frameH is 242 and maxVis is 242 / 18 = 13 rows.
        int maxVis = frameH / rowH;
        // Clamps any scroll offset from mouseScrolled; with 20 friends and 13 visible rows it
        // stays within 0..7, and with 13 or fewer it is 0.
        scrollFriends = Math.max(0, Math.min(scrollFriends, Math.max(0, friends.size() - maxVis)));

        // The early return also skips the group section and scrollbar while the friend list is
        // empty.
        if (friends.isEmpty()) {
            ctx.centeredText(font, Component.literal("§7No friends yet. Add some in the Requests tab!"),
                    this.width / 2, py + ph / 2, 0xFF888888);
            return;
        }

        for (int i = scrollFriends; i < Math.min(friends.size(), scrollFriends + maxVis); i++) {
            FriendData f = friends.get(i);
            int ry = cy + (i - scrollFriends) * rowH;
            // Hover spans the whole row width, and the row's band decides which hover buttons
            // appear.
            boolean hover = mouseX >= cx && mouseX <= px + pw - 6
                         && mouseY >= ry && mouseY < ry + rowH;
            ctx.fill(cx, ry, px + pw - 6, ry + rowH - 1, hover ? 0x2200E676 : 0x11111600);

            // Status dot
            int dotCol = f.isOnline ? 0xFF00E676 : 0xFF555555;
            // A 6×6 square status dot at the row's left.
            ctx.fill(cx + 3, ry + 5, cx + 9, ry + 11, dotCol);

            // Name
            ctx.text(font, Component.literal(f.username), cx + 13, ry + 5, 0xFFFFFFFF);

            // Server info
            if (f.isOnline && f.currentServer != null) {
                // The server label starts right after the rendered width of the name, cut to 18
                // characters by shrink.
                int nw = font.width(f.username);
                ctx.text(font, Component.literal("§8 – §a" + shrink(f.currentServer, 18)),
                        cx + 13 + nw, ry + 5, 0xFFAAAAAA);
            }

            // Hover-only buttons: invite + remove
            if (hover) {
                if (f.isOnline) {
                    // The invite box (pw - 42) and remove box (pw - 22) are 16 px wide.
                    // mouseClicked tests the same x ranges over the full row height, and invite
                    // only for online friends.
                    int inviteX = px + pw - 42;
                    ctx.fill(inviteX, ry + 2, inviteX + 16, ry + 14, 0xAA00AA00);
                    ctx.centeredText(font, Component.literal("§a+"), inviteX + 8, ry + 4, 0xFF55FF55);
                }
                int btnX = px + pw - 22;
                ctx.fill(btnX, ry + 2, btnX + 16, ry + 14, 0xAA550000);
                ctx.centeredText(font, Component.literal("§c✕"), btnX + 8, ry + 5, 0xFFFF5555);
            }
        }

        // Group section at bottom of panel
        if (ElvoLiaMod.groupManager.inGroup()) {
            String grpText;
            if (ElvoLiaMod.groupManager.isLeader()) {
                grpText = "§6Group Leader §7(" + String.join(", ", ElvoLiaMod.groupManager.getMembers()) + ")";
            } else {
                grpText = "§eGroup Member §7(Leader: " + ElvoLiaMod.groupManager.getLeader() + ")";
            }
            // Group text is cut to 45 characters so it does not run under the Leave button at the
            // right.
            ctx.text(font, Component.literal(shrink(grpText, 45)), px + 8, py + ph - 14, 0xFFAAAAAA);

            // Leave button
            int btnW = 35, btnX = px + pw - 8 - btnW, btnY = py + ph - 16;
            // The same 35×12 rectangle is hit-tested in mouseClicked to call leave().
            boolean hoverLeave = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + 12;
            ctx.fill(btnX, btnY, btnX + btnW, btnY + 12, hoverLeave ? 0xFF882222 : 0xFF551111);
            ctx.centeredText(font, Component.literal("§cLeave"), btnX + btnW / 2, btnY + 2, 0xFFFFFFFF);
        }

        // Scroll indicator
        if (friends.size() > maxVis) {
            int barH = ph - 28;
            // Thumb height is proportional to visible rows, at least 10 px; for 20 friends it is
            // 242 * 13 / 20 = 157.
            int thumbH = Math.max(10, barH * maxVis / friends.size());
            // Maps the offset onto the free track; with scroll 7 of 7 the thumb moves down by (242
            // - 157) = 85 px, reaching the bottom.
            int thumbY = py + 20 + (barH - thumbH) * scrollFriends / Math.max(1, friends.size() - maxVis);
            ctx.fill(px + pw - 5, py + 20, px + pw - 2, py + 20 + barH, 0xFF1A1A24);
            ctx.fill(px + pw - 5, thumbY, px + pw - 2, thumbY + thumbH, 0xFF00E676);
        }
    }

    /**
     * Lays out incoming rows, a separator, sent rows and the add-row strip top to bottom, moving
     * cy down as it goes.
     */
    private void renderRequestsTab(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        int cx = px + 6, cy = py + 20;

        // Incoming
        ctx.text(font, Component.literal("§6Incoming Requests (" + ElvoLiaMod.friendManager.getIncomingRequests().size() + ")"), cx, cy, 0xFFFFAAAA);
        cy += 13;
        // Iterates over a copy of the incoming requests so the loop works on a fixed snapshot.
        for (String name : new ArrayList<>(ElvoLiaMod.friendManager.getIncomingRequests())) {
            ctx.fill(cx, cy, px + pw - 6, cy + 16, 0xFF111611);
            ctx.text(font, Component.literal("§f" + name), cx + 4, cy + 4, 0xFFFFFFFF);

            // Accept / Decline buttons
            int accX = px + pw - 76;
            boolean hoverAccept = mouseX >= accX && mouseX < accX + 34 && mouseY >= cy && mouseY < cy + 16;
            ctx.fill(accX, cy + 2, accX + 34, cy + 14, hoverAccept ? 0xFF226622 : 0xFF1A4A1A);
            ctx.centeredText(font, Component.literal("§a✓"), accX + 17, cy + 4, 0xFF55FF55);

            // Accept and decline are each 34 px wide with a 4 px gap, so decline ends at px + pw -
            // 4.
            int decX = accX + 38;
            boolean hoverDecline = mouseX >= decX && mouseX < decX + 34 && mouseY >= cy && mouseY < cy + 16;
            ctx.fill(decX, cy + 2, decX + 34, cy + 14, hoverDecline ? 0xFF662222 : 0xFF4A1A1A);
            ctx.centeredText(font, Component.literal("§c✕"), decX + 17, cy + 4, 0xFFFF5555);

            cy += 20;
            // Stops listing incoming rows early enough that the separator and the sent header still
            // fit above the add row near the panel bottom.
            if (cy > py + ph - 70) break;
        }

        // Separator
        ctx.fill(cx, cy + 2, px + pw - 6, cy + 3, 0xFF223322);
        // Leaves space below the separator line before the sent header.
        cy += 12;

        // Outgoing
        ctx.text(font, Component.literal("§7Sent Requests (" + ElvoLiaMod.friendManager.getOutgoingRequests().size() + ")"), cx, cy, 0xFFAAAAAA);
        cy += 13;
        for (String name : new ArrayList<>(ElvoLiaMod.friendManager.getOutgoingRequests())) {
            // Checked before drawing, so a sent row starting at most at ph - 46 ends by ph - 30,
            // where the add-row strip begins.
            if (cy > py + ph - 46) break;
            ctx.fill(cx, cy, px + pw - 6, cy + 16, 0xFF16161C);
            ctx.text(font, Component.literal("§7→ §f" + name), cx + 4, cy + 4, 0xFFFFFFFF);
            cy += 20;
        }

        // Background of the add-friend row at the bottom of the panel
        ctx.fill(px + 4, py + ph - 30, px + pw - 4, py + ph - 12, 0xFF070907);

        // EditBox & button rendered by super
    }

    // ------------------------------------------------------------------
    // Mouse interaction
    // ------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        double mx = event.x();
        double my = event.y();
        if (activeTab == 0) {
            // Rebuilds and sorts the list exactly as renderFriendsTab does, so index i refers to
            // the same friend as the drawn row.
            var friends = new ArrayList<>(ElvoLiaMod.friendManager.getFriends());
            friends.sort(Comparator.comparing((FriendData f) -> !f.isOnline)
                    .thenComparing(f -> f.username));
            int rowH = 18;
            int frameH = ph - 28;
            int maxVis = frameH / rowH;

            for (int i = scrollFriends; i < Math.min(friends.size(), scrollFriends + maxVis); i++) {
                // Row tops use the same py + 20 origin and 18 px step as the render.
                int ry = py + 20 + (i - scrollFriends) * rowH;
                FriendData f = friends.get(i);

                // Invite button
                int inviteX = px + pw - 42;
                // Checked before remove. The hit band is the whole 18 px row, taller than the 12
                // px drawn box.
                if (f.isOnline && mx >= inviteX && mx < inviteX + 16
                        && my >= ry && my < ry + rowH) {
                    ElvoLiaMod.groupManager.invite(f.username);
                    return true;
                }
                // Remove button
                int btnX = px + pw - 22;
                if (mx >= btnX && mx < btnX + 16 && my >= ry && my < ry + rowH) {
                    ElvoLiaMod.friendManager.removeFriend(f.username);
                    return true;
                }
            }

            // Leave group button
            if (ElvoLiaMod.groupManager.inGroup()) {
                int btnW = 35, btnX = px + pw - 8 - btnW, btnY = py + ph - 16;
                // Tested only while in a group, matching when the Leave button is drawn.
                if (mx >= btnX && mx < btnX + btnW && my >= btnY && my < btnY + 12) {
                    ElvoLiaMod.groupManager.leave();
                    return true;
                }
            }
        } else if (activeTab == 1) {
            // Same rows and accept / decline bands as renderRequestsTab draws.
            int cy = py + 20 + 13;
            // The loop stops at the same point as the render loop, so hidden incoming rows cannot
            // be clicked.
            for (String name : new ArrayList<>(ElvoLiaMod.friendManager.getIncomingRequests())) {
                int accX = px + pw - 76;
                int decX = accX + 38;
                if (my >= cy && my < cy + 16 && mx >= accX && mx < accX + 34) {
                    // The request is updated locally first and then reported to the relay. Decline
                    // below follows the same order.
                    ElvoLiaMod.friendManager.acceptRequest(name);
                    ElvoLiaMod.relayClient.sendFriendAccept(name);
                    return true;
                }
                if (my >= cy && my < cy + 16 && mx >= decX && mx < decX + 34) {
                    ElvoLiaMod.friendManager.declineRequest(name);
                    ElvoLiaMod.relayClient.sendFriendDecline(name);
                    return true;
                }
                cy += 20;
                if (cy > py + ph - 70) break;
            }
        }
        // Clicks not consumed above reach the tab buttons, edit box and Add button through
        // Screen's default handling.
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontalAmount, double verticalAmount) {
        // Scrolling up (positive amount) lowers the index. The cast truncates, so 0.5 moves
        // nothing, and range limits are applied on the next friends render.
        if (activeTab == 0) { scrollFriends -= (int) verticalAmount; return true; }
        return super.mouseScrolled(mx, my, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Adds no handling of its own and passes keys straight to Screen.
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters are passed to Screen, which routes them to the focused widget such as
        // the name field.
        return super.charTyped(event);
    }

    /**
     * Clears the current screen, returning the player to the game view.
     */
    @Override public void onClose() { this.minecraft.setScreenAndShow(null); }
    /**
     * Returning false lets the game keep running while the panel is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Keeps the result at max characters: a 20-character string with max 18 becomes its first 16
     * characters plus "..".
     */
    private static String shrink(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max - 2) + "..";
    }
}
