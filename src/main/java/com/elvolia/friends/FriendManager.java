/*
 * Keeps the friends list in a concurrent map keyed by exact username, next to two in-memory sets
 * of pending incoming and outgoing friend-request names. Only the friends map is written to disk,
 * as a JSON list in the loader's config directory. addFriend, removeFriend and acceptRequest save
 * at once, while the request sets and presence updates are never saved by themselves. ElvoLiaMod
 * calls load once at startup, before any handler can read the map.
 */
package com.elvolia.friends;

import com.elvolia.ElvoLiaMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Manages the local friends list and friend requests.
 * Persists the friends list to config/elvolia_friends.json.
 */
public class FriendManager {
    /**
     * Keys are case-sensitive; GroupManager.acceptInvite scans the values with equalsIgnoreCase
     * instead of using isFriend.
     */
    private final Map<String, FriendData> friends = new ConcurrentHashMap<>();
    private final Set<String> incomingRequests = ConcurrentHashMap.newKeySet();
    private final Set<String> outgoingRequests = ConcurrentHashMap.newKeySet();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, from the Fabric config directory.
     */
    private static final Path FRIENDS_FILE = FabricLoader.getInstance().getConfigDir().resolve("elvolia_friends.json");

    public boolean isFriend(String username) {
        return friends.containsKey(username);
    }

    public FriendData getFriend(String username) {
        return friends.get(username);
    }

    public Collection<FriendData> getFriends() {
        // Returns the map's live values view, so later adds and removes show up in it.
        return friends.values();
    }

    public void addFriend(String username) {
        // A repeated add keeps the existing entry and its presence fields, but still rewrites the
        // file.
        friends.putIfAbsent(username, new FriendData(username));
        save();
    }

    public void removeFriend(String username) {
        friends.remove(username);
        save();
    }

    public void addIncomingRequest(String from) {
        incomingRequests.add(from);
    }

    public void removeIncomingRequest(String from) {
        incomingRequests.remove(from);
    }

    public Set<String> getIncomingRequests() {
        // Read-only wrapper over the live set, so callers see later changes but cannot make their
        // own.
        return Collections.unmodifiableSet(incomingRequests);
    }

    public void addOutgoingRequest(String to) {
        outgoingRequests.add(to);
    }

    public void removeOutgoingRequest(String to) {
        outgoingRequests.remove(to);
    }

    public Set<String> getOutgoingRequests() {
        return Collections.unmodifiableSet(outgoingRequests);
    }

    /**
     * Drops the request and then adds the friend, which also saves; the name is added even if no
     * request from it existed.
     */
    public void acceptRequest(String from) {
        incomingRequests.remove(from);
        addFriend(from);
    }

    public void declineRequest(String from) {
        incomingRequests.remove(from);
    }

    /**
     * Presence is recorded only for names already in the map; unknown names are ignored. Nothing
     * is saved here.
     */
    public void updatePresence(String username, boolean online, String server) {
        FriendData fd = friends.get(username);
        if (fd != null) {
            fd.isOnline = online;
            fd.currentServer = server;
        }
    }

    public void load() {
        // A missing file leaves the map empty without an error, which is the normal first-run
        // state.
        if (!FRIENDS_FILE.toFile().exists()) return;
        try (Reader r = new FileReader(FRIENDS_FILE.toFile())) {
            Type type = new TypeToken<List<FriendData>>() {
            }.getType();
            List<FriendData> list = GSON.fromJson(r, type);
            if (list != null) {
                // Entries with no username are skipped; when two entries share a name, the later
                // one overwrites the earlier.
                list.stream().filter(f -> f.username != null).forEach(f -> friends.put(f.username, f));
            }
        } catch (Exception e) {
            // Keeps the unreadable friends file as a copy, as the next save overwrites it
            try {
                // REPLACE_EXISTING means only the most recent unreadable file is kept as the
                // backup.
                Files.copy(FRIENDS_FILE, FRIENDS_FILE.resolveSibling("elvolia_friends.json.bak"), StandardCopyOption.REPLACE_EXISTING);
                ElvoLiaMod.LOGGER.warn("[ElvoLia] Unreadable friends file, kept as elvolia_friends.json.bak: {}", e.toString());
            } catch (Exception copyFailed) {
                // Nothing more to keep
            }
        }
    }

    /**
     * A snapshot of the values is serialized, and FileWriter truncates the file first, so a
     * failure part-way can leave it partly written.
     */
    public void save() {
        try (Writer w = new FileWriter(FRIENDS_FILE.toFile())) {
            GSON.toJson(new ArrayList<>(friends.values()), w);
        } catch (Exception e) {
            // Ignore save failures
        }
    }
}
