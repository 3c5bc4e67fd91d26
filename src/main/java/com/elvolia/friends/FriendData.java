package com.elvolia.friends;

/**
 * Data class representing a single friend.
 */
public class FriendData {
    public String username;
    public boolean isOnline = false;
    public String currentServer = null;

    public FriendData() {
    } // Gson

    public FriendData(String username) {
        this.username = username;
    }
}
