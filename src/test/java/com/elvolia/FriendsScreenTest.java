/*
 * Opens the friends screen in the shared game with the N key (78) and clicks at GUI coordinates to
 * check that it draws, that adding a name sends a friend request, that incoming requests can be
 * answered, and that the friend rows' invite, remove and leave buttons work. Each test installs a
 * fresh FriendManager as the mod's, so friends from other tests do not appear, and presses Escape
 * afterwards to close the screen.
 */
package com.elvolia;

import static com.elvolia.Harness.bob;
import static com.elvolia.Harness.run;
import static com.elvolia.Harness.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvolia.friends.FriendManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The friends screen at the default GUI size 427x240: panel x 43..383, y 40..226. */
class FriendsScreenTest {
    private FriendManager friends;

    @BeforeEach
    void openScreen() throws Exception {
        Harness.start();
        run("/elvolia leave");
        friends = ElvoLiaMod.friendManager = new FriendManager();
        bob.inbox.clear();
        run("key 78");
    }

    @AfterEach
    void closeScreen() throws Exception {
        run("esc");
    }

    private static String from(String type) throws InterruptedException {
        return bob.next(type).get("from").getAsString();
    }

    @Test
    void keyNOpensTheScreenAndItDraws() throws Exception {
        File png = Files.createTempFile("friends", ".png").toFile();
        run("shot " + png);
        // The screenshot is taken at twice the GUI scale, so GUI point (200, 40) is pixel (400,
        // 80); the mask drops the alpha byte.
        assertEquals(0x00E676, ImageIO.read(png).getRGB(2 * 200, 2 * 40) & 0xFFFFFF, "the panel's top accent line");
    }

    @Test
    void addSendsAFriendRequestAndABlankNameNothing() throws Exception {
        run("click 300 30");
        // A name made only of spaces must send nothing.
        run("type    ");
        run("click 350 205");
        assertTrue(friends.getOutgoingRequests().isEmpty());
        run("click 100 205");
        // Three backspaces (key 259) clear the spaces typed earlier, so the field then holds just
        // Bob.
        run("key 259");
        run("key 259");
        run("key 259");
        run("type Bob");
        run("click 350 205");
        assertEquals("Alice", from("friend_request"));
        assertEquals(Set.of("Bob"), friends.getOutgoingRequests());
    }

    @Test
    void incomingRequestsAreAcceptedWithTheTickAndDeclinedWithTheCross() throws Exception {
        run("click 300 30");
        bob.send("{'type':'friend_request','to':'Alice'}");
        until(() -> friends.getIncomingRequests().contains("Bob"));
        // The tick at x 320 and the cross at x 360 sit on the first request row, at y 80.
        run("click 320 80");
        assertEquals("Alice", from("friend_accept"));
        assertTrue(friends.isFriend("Bob") && friends.getIncomingRequests().isEmpty());
        until(() -> friends.getFriend("Bob").isOnline);

        bob.send("{'type':'friend_request','to':'Alice'}");
        until(() -> friends.getIncomingRequests().contains("Bob"));
        run("click 360 80");
        assertEquals("Alice", from("friend_decline"));
        assertTrue(friends.getIncomingRequests().isEmpty());
    }

    @Test
    void friendRowsSortOnlineFirstWithInviteRemoveAndLeave() throws Exception {
        friends.addFriend("Zed");
        friends.addFriend("Bob");
        friends.addFriend("Amy");
        bob.send("{'type':'presence','name':'Bob','server':'mc.bob.net'}");
        until(() -> friends.getFriend("Bob").isOnline);
        // Bob is online, so his row sorts above Amy and Zed; his invite button is at (349, 65),
        // and Amy's remove button at (369, 83) is on the next row.
        run("click 349 65");
        assertEquals("Alice", from("group_invite"));
        assertTrue(ElvoLiaMod.groupManager.isLeader());
        run("click 369 83");
        assertFalse(friends.isFriend("Amy"));
        assertFalse(Files.readString(Harness.gameDir.resolve("config/elvolia_friends.json")).contains("Amy"));
        // The leave button at the foot of the panel dissolves the group that Alice leads.
        assertTrue(run("click 357 215").contains("Dissolved the group."));
        assertFalse(ElvoLiaMod.groupManager.inGroup());
    }
}
