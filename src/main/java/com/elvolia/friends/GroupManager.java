/*
 * Holds this client's view of a single group: the leader's name (null means no group), the member
 * list, and pending invites from other leaders. The command methods change local state and send
 * the matching message through ElvoLiaMod.relayClient, and the receive methods apply the messages
 * that come back. ElvoLiaMod.handleMessage reads inGroup, isLeader and getMembers to decide
 * whether to auto-join. broadcastPartyJoin and receivePartyJoin carry the leader's join command
 * out to members. All state lives in plain lists and fields with no locking.
 */
package com.elvolia.friends;

import com.elvolia.ElvoLiaMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Manages group states (leader/members, pending invites) locally via client mod handling.
 */
public class GroupManager {
    /**
     * On a member client this holds the host name exactly as typed in acceptInvite.
     */
    private String leader = null;
    /**
     * On the leader's client this starts with the leader's own name. On a member's client it stays
     * empty, because acceptInvite clears it and adds nobody.
     */
    private final List<String> members = new ArrayList<>();
    /**
     * Filled by receiveInvite and checked by acceptInvite; duplicates are kept out only by an
     * exact-case contains check.
     */
    private final List<String> pendingInvites = new ArrayList<>();

    public String getLeader() {
        return leader;
    }

    public List<String> getMembers() {
        // Returns the live list itself; handleMessage reads its size to decide whether a leader
        // may auto-join yet.
        return members;
    }

    public boolean inGroup() {
        return leader != null;
    }

    public boolean isLeader() {
        Minecraft client = Minecraft.getInstance();
        // With no player in the world this returns false even when leader is set.
        if (client.player == null) return false;
        String myName = client.player.getName().getString();
        return inGroup() && myName.equalsIgnoreCase(leader);
    }

    /**
     * /ajp invite <username> - Become leader (if not in group) and invite a player.
     */
    public void invite(String player) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        String myName = client.player.getName().getString();

        // A player outside a group becomes leader with only themselves as member. Auto-join is
        // switched on, but handleMessage still waits until an accept adds a second member.
        if (!inGroup()) {
            // Become leader automatically
            leader = myName;
            members.clear();
            members.add(myName);
            ElvoLiaMod.setEnabled(true); // Enable for leader
            client.player.sendSystemMessage(Component.translatable("chat.elvolia.prefix").append(Component.translatable("chat.elvolia.leader_enabled_info")));
        }

        // Right after becoming leader this is true, so a first invite always goes out. A player
        // already in someone else's group gets the refusal instead.
        if (isLeader()) {
            ElvoLiaMod.relayClient.sendGroupInvite(player);
            client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §fSent group invite to §a" + player));
        } else {
            client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §cYou are not the leader of this group!"));
        }
    }

    /**
     * Handle an incoming group invite from a leader.
     */
    public void receiveInvite(String host) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        // Store as pending
        if (!pendingInvites.contains(host)) {
            // Kept so that acceptInvite lets this host through even if the host is not a friend.
            pendingInvites.add(host);
        }

        Component inviteText = Component.literal("§a[ElvoLia] §f" + host + " §7invited you to their group! ");
        Component acceptBtn = Component.literal("§a§l[ACCEPT]")
                .setStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/elvolia accept " + host)));
        Component declineBtn = Component.literal(" §c§l[DECLINE]")
                .setStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("/elvolia decline " + host)));
        client.player.sendSystemMessage(inviteText.copy().append(acceptBtn).append(declineBtn));
    }

    /**
     * /ajp accept <leader> - Accept invite from a leader and automatically disable auto-join.
     */
    public void acceptInvite(String host) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        // Joining is allowed when the host is a friend or has a pending invite, both compared
        // case-insensitively.
        boolean isFriend = false;
        if (ElvoLiaMod.friendManager != null) {
            for (FriendData friend : ElvoLiaMod.friendManager.getFriends()) {
                if (friend.username.equalsIgnoreCase(host)) {
                    isFriend = true;
                    break;
                }
            }
        }

        boolean hasPending = false;
        for (String pending : pendingInvites) {
            if (pending.equalsIgnoreCase(host)) {
                hasPending = true;
                break;
            }
        }

        if (!isFriend && !hasPending) {
            client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §cYou cannot join this group because " + host + " is not in your friends list and has not invited you!"));
            return;
        }

        // remove matches case exactly, so a pending entry spelled differently from the typed name
        // stays in the list.
        pendingInvites.remove(host);
        // Any earlier group is replaced without a leave being sent. The member's list is cleared
        // because a member only needs to know its leader.
        leader = host;
        members.clear();

        // Notify the leader through the relay
        ElvoLiaMod.relayClient.sendGroupAccept(host);

        // Disable auto-join for members
        ElvoLiaMod.setEnabled(false);

        client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §fAccepted group invite from §a" + host));
        client.player.sendSystemMessage(Component.translatable("chat.elvolia.prefix").append(Component.translatable("chat.elvolia.member_disabled")));
    }

    /**
     * Handle an incoming accept (leader: add member).
     */
    public void receiveAccept(String player) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        // Only a leader records accepts, and a name already present is not added twice. Adding a
        // second name lets handleMessage start auto-joining.
        if (isLeader()) {
            if (!members.contains(player)) {
                members.add(player);
            }
            client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §a" + player + " §fjoined your group!"));
        }
    }

    /**
     * /ajp decline <leader> - Decline group invite.
     */
    public void declineInvite(String host) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        // The decline is sent to the relay even if no invite from this host is pending.
        pendingInvites.remove(host);
        ElvoLiaMod.relayClient.sendGroupDecline(host);
        client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §fDeclined group invite from §a" + host));
    }

    /**
     * Handle an incoming decline (leader: tell them player refused).
     */
    public void receiveDecline(String player) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        if (isLeader()) {
            client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §a" + player + " §cdeclined your group invite."));
        }
    }

    /**
     * /ajp leave - Leader disbands group, member leaves.
     */
    public void leave() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        // Leader and member send the same leave message naming the leader. Local state is cleared
        // even when there was no group.
        if (inGroup()) {
            if (isLeader()) {
                ElvoLiaMod.relayClient.sendGroupLeave(leader);
                client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §fDissolved the group."));
            } else {
                // Leave group as member
                ElvoLiaMod.relayClient.sendGroupLeave(leader);
                client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §fLeft the group."));
            }
        }
        leader = null;
        members.clear();
    }

    /**
     * Handle an incoming leave (leader left: dissolve, member left: remove member).
     */
    public void receiveLeave(String player) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        if (inGroup()) {
            // A leave from the leader's name dissolves the whole group here, while any other name
            // only removes that member.
            if (player.equalsIgnoreCase(leader)) {
                // Leader disbanded
                leader = null;
                members.clear();
                client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §cGroup dissolved by leader."));
            } else {
                // Member left
                members.remove(player);
                client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §a" + player + " §cleft the group."));
            }
        }
    }

    /**
     * /ajp kick <player> - Leader kicks a member from the group.
     */
    public void kick(String player) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        if (!inGroup() || !isLeader()) {
            client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §cYou are not the leader of this group!"));
            return;
        }

        // The leader's own name is compared case-insensitively, so any spelling of it is refused.
        if (player.equalsIgnoreCase(leader)) {
            client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §cYou cannot kick yourself!"));
            return;
        }

        String targetMember = null;
        // A case-insensitive lookup finds the stored spelling, which is then used both for the
        // relay message and for the exact-case remove.
        for (String member : members) {
            if (member.equalsIgnoreCase(player)) {
                targetMember = member;
                break;
            }
        }

        if (targetMember == null) {
            client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §cPlayer " + player + " is not in your group!"));
            return;
        }

        // The kick is sent before the local removal; if the player is not on the relay, the local
        // list still drops them.
        ElvoLiaMod.relayClient.sendGroupKick(targetMember);
        members.remove(targetMember);

        client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §fKicked §a" + targetMember + " §ffrom the group."));
    }

    /**
     * Handle an incoming kick (member: leave the group if kicked by its leader).
     */
    public void receiveKick(String host) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        // Only a kick from this client's own leader is honoured; kicks naming any other host are
        // ignored.
        if (inGroup() && host.equalsIgnoreCase(leader)) {
            leader = null;
            members.clear();
            client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §cYou were kicked from the group by " + host + "."));
        }
    }

    /**
     * Leader broadcasts its party join command to group members.
     */
    public void broadcastPartyJoin(String command) {
        // isLeader already requires inGroup, so the second check adds nothing; ungrouped players
        // and members send nothing.
        if (isLeader() && inGroup()) {
            ElvoLiaMod.relayClient.sendGroupPartyJoin(command);
        }
    }

    /**
     * Member receives leader's party join command and executes it.
     */
    public void receivePartyJoin(String host, String command) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.player.connection == null) return;

        // Three checks guard the join: this client is in a group, the sender is its leader (any
        // case), and the command starts with PARTY_JOIN. Example: "party join Steve" from the
        // leader is run, while "party leave" is ignored.
        if (inGroup() && host.equalsIgnoreCase(leader) && command.startsWith(ElvoLiaMod.PARTY_JOIN)) {
            client.player.sendSystemMessage(Component.literal("§a[ElvoLia] §fJoining leader's party: §a/" + command));
            // Execute main thread
            client.execute(() -> {
                // Queued onto the client thread with client.execute, the same way handleMessage
                // sends its own join.
                client.player.connection.sendCommand(command);
            });
        }
    }
}
