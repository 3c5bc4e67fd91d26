/*
 * Drives the mod as player Alice through the shared harness, with Bob as a plain relay peer. It
 * checks the auto-join key, the automatic party join from chat, the group commands under both
 * /elvolia and /ajp, friend requests and presence carried by the relay, and the saved friends
 * file. Game output is judged by the text that run and expect return, and relay traffic by the
 * next message of a given type in Bob's inbox.
 */
package com.elvolia;

import static com.elvolia.Harness.bob;
import static com.elvolia.Harness.expect;
import static com.elvolia.Harness.run;
import static com.elvolia.Harness.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvolia.friends.FriendData;
import com.elvolia.friends.FriendManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ElvoLiaModTest {
    @BeforeEach
    void reset() throws Exception {
        // start builds the game and relay only once and later returns at once, so state carries
        // over between tests and must be reset here.
        Harness.start();
        run("/elvolia leave");
        ElvoLiaMod.setEnabled(true);
        // Drops messages left over from earlier tests, so next sees only this test's traffic.
        bob.inbox.clear();
    }

    private static boolean sent(String output, String command) {
        // A command counts as sent only when a whole output line is "[SERVER] /" followed by it.
        return output.lines().anyMatch(("[SERVER] /" + command)::equals);
    }

    private static String from(String type) throws InterruptedException {
        // Alice's client sends no from field, so the value checked here is the one the relay adds.
        return bob.next(type).get("from").getAsString();
    }

    /** Bob invites Alice through the relay and she accepts. */
    private static void joinBobsGroup() throws Exception {
        bob.send("{'type':'group_invite','to':'Alice'}");
        expect("[ACCEPT](/elvolia accept Bob) [DECLINE](/elvolia decline Bob)");
        assertTrue(run("/elvolia accept Bob").contains("You follow your leader now; auto-join is disabled."));
        assertEquals("Alice", from("group_accept"));
    }

    @Test
    void startRegistersTheModAndKeySixTogglesAutoJoinButNotForAMember() throws Exception {
        // Key code 54 is the 6 key, and each press flips auto-join.
        assertTrue(run("key 54").contains("[CHAT] [ElvoLia] Auto-join disabled"));
        assertFalse(ElvoLiaMod.isEnabled());
        assertTrue(run("key 54").contains("[ElvoLia] Auto-join enabled"));
        joinBobsGroup();
        // A member's press is refused, and auto-join stays off because accepting the invite turned
        // it off.
        assertTrue(run("key 54").contains("Only the group leader can toggle auto-join."));
        assertFalse(ElvoLiaMod.isEnabled());
    }

    @Test
    void autoJoinSendsThePartyCommandWithoutSlashUnderItsRules() throws Exception {
        String party = "msg Cat is hosting a public party! [Join](/party join Cat)";
        assertTrue(sent(run(party), "party join Cat"));
        assertFalse(run(party).contains("[SERVER]"), "same text within 500 ms");
        assertTrue(sent(run("chat Dan is hosting a public party! [✓](/party join Dan)"), "party join Dan"));
        // Overlay messages are ignored, as are lines whose link runs something other than /party
        // join, even when the text announces a party.
        assertFalse(run("overlay Eve is hosting a public party! [Join](/party join Eve)").contains("[SERVER]"));
        assertFalse(run("msg Fay is hosting a public party! [Info](/party info Fay)").contains("[SERVER]"));
        assertFalse(run("chat [Mal](/msg Mal) says Nia is hosting a public party! Join").contains("[SERVER]"));
        // With auto-join off no join is sent; the second press turns it back on.
        run("key 54");
        assertFalse(run("msg Gus is hosting a public party! [Join](/party join Gus)").contains("[SERVER]"));
        run("key 54");
        run("/elvolia invite Bob");
        assertFalse(run("msg Hal is hosting a public party! [Join](/party join Hal)").contains("[SERVER]"));
        run("/elvolia leave");
        joinBobsGroup();
        // Even with auto-join forced on, a member does not join on her own.
        ElvoLiaMod.setEnabled(true);
        assertFalse(run("msg Ida is hosting a public party! [Join](/party join Ida)").contains("[SERVER]"));
    }

    @Test
    void groupCommandsWorkUnderBothRootsWithTheirRules() throws Exception {
        // Starts with auto-join off so the test can see the invite turn it back on.
        ElvoLiaMod.setEnabled(false);
        assertTrue(run("/ajp invite Bob").contains("Sent group invite to Bob"));
        assertEquals("Alice", from("group_invite"));
        assertTrue(ElvoLiaMod.isEnabled());
        assertTrue(run("/elvolia kick Alice").contains("You cannot kick yourself!"));
        assertTrue(run("/ajp kick Carl").contains("Player Carl is not in your group!"));
        // Bob's accept makes him a member, which the kick below requires.
        bob.send("{'type':'group_accept','to':'Alice'}");
        expect("Bob joined your group!");
        assertTrue(run("/ajp kick Bob").contains("Kicked Bob from the group."));
        assertEquals("Alice", from("group_kick"));
        // For the leader, leave dissolves the group.
        assertTrue(run("/elvolia leave").contains("Dissolved the group."));

        // Accepting from someone who is neither a friend nor an inviter leaves Alice with no
        // leader.
        assertTrue(run("/ajp accept Zed").contains("Zed is not in your friends list and has not invited you!"));
        assertNull(ElvoLiaMod.groupManager.getLeader());
        bob.send("{'type':'group_invite','to':'Alice'}");
        expect("invited you to their group!");
        assertTrue(run("/ajp decline Bob").contains("Declined group invite from Bob"));
        assertEquals("Alice", from("group_decline"));
        // A command that neither client root matches goes on to the server.
        assertTrue(sent(run("/spawn"), "spawn"), "other commands go to the server");
    }

    @Test
    void groupsFollowTheirLeaderThroughTheRelay() throws Exception {
        run("/elvolia invite Bob");
        bob.send("{'type':'group_accept','to':'Alice'}");
        expect("Bob joined your group!");
        // A join made by the leader is also relayed to the group as group_party_join, carrying the
        // command without its slash.
        assertTrue(sent(run("msg Jo is hosting a public party! [Join](/party join Jo)"), "party join Jo"));
        assertEquals("party join Jo", bob.next("group_party_join").get("command").getAsString());
        run("/elvolia leave");
        assertEquals("Alice", from("group_leave"));

        joinBobsGroup();
        // The op command is not run and the party join is, so the output up to the join must not
        // show the first command.
        bob.send("{'type':'group_party_join','command':'op Bob'}");
        bob.send("{'type':'group_party_join','command':'party join Bob'}");
        assertFalse(expect("[SERVER] /party join Bob").contains("op Bob"), "only party joins are followed");
        bob.send("{'type':'group_kick','to':'Alice'}");
        expect("You were kicked from the group by Bob.");
        assertNull(ElvoLiaMod.groupManager.getLeader());
        joinBobsGroup();
        run("/ajp leave");
        assertEquals("Alice", from("group_leave"));
        bob.send("{'type':'group_leave','leader':'Bob'}");
    }

    @Test
    void friendRequestsAndPresenceComeThroughTheRelay() throws Exception {
        FriendManager friends = ElvoLiaMod.friendManager;
        bob.send("{'type':'friend_request','to':'Alice'}");
        // until ticks the game while it waits, because received messages are handled on the game
        // thread.
        until(() -> friends.getIncomingRequests().contains("Bob"));
        // Outgoing requests are added directly here, since the relay messages only remove them.
        friends.addOutgoingRequest("Bob");
        bob.send("{'type':'friend_decline','to':'Alice'}");
        until(() -> friends.getOutgoingRequests().isEmpty() && !friends.isFriend("Bob"));
        friends.addOutgoingRequest("Bob");
        bob.send("{'type':'friend_accept','to':'Alice'}");
        until(() -> friends.isFriend("Bob") && friends.getOutgoingRequests().isEmpty());
        // Because Bob is a friend, Alice can accept his group without an invite.
        assertTrue(run("/ajp accept Bob").contains("Accepted group invite from Bob"), "a friend needs no invite");

        bob.send("{'type':'presence','name':'Bob','server':'mc.bob.net'}");
        FriendData friend = friends.getFriend("Bob");
        until(() -> friend.isOnline && "mc.bob.net".equals(friend.currentServer));
        run("join Other.Server.NET:25565");
        String server;
        // Presence messages for the first server may still be queued, so they are skipped; the new
        // address reaches Bob without its port and in lower case, as normalizeServer gives it.
        do server = bob.next("presence").get("server").getAsString(); while (server.equals("play.example.net"));
        assertEquals("other.server.net", server);
        friends.addFriend("Cy");
        // Cy's arrival and then its close reach Alice through the relay as online and then
        // offline.
        Harness.Peer cy = new Harness.Peer("Cy", "singleplayer");
        until(() -> friends.getFriend("Cy").isOnline);
        cy.close();
        until(() -> !friends.getFriend("Cy").isOnline);
        // Removed again because the friend manager is shared by the later tests.
        friends.removeFriend("Cy");
    }

    @Test
    void friendsAreSavedInTheGameFolderAndLoadedAgain() throws Exception {
        ElvoLiaMod.friendManager.addFriend("Zoe");
        // Adding a friend writes the file at once.
        assertTrue(Files.readString(Harness.gameDir.resolve("config/elvolia_friends.json")).contains("\"Zoe\""));
        FriendManager loaded = new FriendManager();
        loaded.load();
        assertTrue(loaded.isFriend("Zoe"));
        Path file = Harness.gameDir.resolve("config/elvolia_friends.json");
        // The middle entry has no username.
        Files.writeString(file, "[{'username':'Amy'},{},{'username':'Zed'}]".replace('\'', '"'));
        FriendManager nameless = new FriendManager();
        nameless.load();
        assertTrue(nameless.isFriend("Amy") && nameless.isFriend("Zed"), "an entry without a name is skipped");
        // The array has no closing bracket, so the file cannot be parsed.
        Files.writeString(file, "[{\"username\":\"Amy\"}");
        new FriendManager().load();
        ElvoLiaMod.friendManager.save();
        // After a failed load and a save, the unreadable text is found in
        // elvolia_friends.json.bak.
        assertTrue(Files.readString(file.resolveSibling("elvolia_friends.json.bak")).contains("Amy"), "unreadable file kept");
        ElvoLiaMod.friendManager.removeFriend("Zoe");
    }
}
