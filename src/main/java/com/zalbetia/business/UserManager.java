/*
 * Holds an in-memory, process-wide cache of contacts and users, each keyed by user id, in a
 * singleton created lazily through a holder class. A contact lookup can also ask the server for a
 * missing user by queueing a USER_INFO packet, while getUser falls back from the cache to the user
 * database. getListFriends builds a filtered list from the contact map, sorted by display name.
 */
package com.zalbetia.business;

import com.zalbetia.common.Common;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.User;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserManager {

    private Map<Integer, Contact> contacts = new HashMap<>();
    private Map<Integer, User> users = new HashMap<>();

    private UserManager() {
    }

    /**
     * The holder class is initialized on the first call, and JVM class initialization creates
     * INSTANCE exactly once.
     */
    public static UserManager getInstance() {
        return UserManagerHolder.INSTANCE;
    }

    /**
     * A miss returns null even when the request is sent; the USER_INFO packet (purpose 6) is only
     * queued, so any reply arrives later.
     */
    public Contact getContactByUserId(int userId, boolean sendUserInfoIfNotExist) {
        Contact u = contacts.get(userId);
        if (u == null) {
            if (sendUserInfoIfNotExist) {
                Packet userInfoPacket = new Packet(ServiceType.USER_INFO);
                userInfoPacket.setField("userId", userId);
                userInfoPacket.setField("purpose", 6);

                PacketSenderThread.getInstance().send(userInfoPacket);
            }
        }
        return u;
    }

    public void addContact(Contact user) {
        contacts.put(user.getUserId(), user);
    }

    /**
     * Returns the live map, so changes made by callers change the cache itself.
     */
    public Map<Integer, Contact> getContacts() {
        return contacts;
    }

    public void setContacts(Map<Integer, Contact> users) {
        this.contacts = users;
    }

    public void removeContactByUserId(int userId) {
        contacts.remove(userId);
    }

    public List<Contact> getListFriends() {
        List<Contact> friends = new ArrayList<>();

        // A null map, possible after setContacts(null), yields an empty list.
        if (contacts != null) {
            Iterator it = contacts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Contact> pair = (Map.Entry<Integer, Contact>) it.next();
                if (pair != null) {
                    Contact contact = pair.getValue();
                    // A contact is kept only when its rel is non-zero and it is not the current
                    // user.
                    if (contact != null && contact.getRel() != 0
                            && contact.getUserId() != Common.userId) {
                        friends.add(contact);
                    }
                }
            }

            // Sort key: the trimmed alias, else the trimmed full name, else the untrimmed ASCII
            // name, else ""; then lowercased. For example, alias "  Zed " sorts as "zed", after a
            // contact with blank alias and full name "Anna".
            Collections.sort(friends, new Comparator<Contact>() {
                @Override
                public int compare(Contact lhs, Contact rhs) {
                    String nameLhs = lhs.getAliasName();
                    if (nameLhs == null || nameLhs.trim().length() <= 0) {
                        nameLhs = lhs.getFullName();
                        if (nameLhs == null || nameLhs.trim().length() <= 0) {
                            nameLhs = lhs.getFullnameAscii();
                        } else {
                            nameLhs = nameLhs.trim();
                        }
                    } else {
                        nameLhs = nameLhs.trim();
                    }

                    if (nameLhs == null) {
                        nameLhs = "";
                    }

                    nameLhs = nameLhs.toLowerCase();

                    String nameRhs = rhs.getAliasName();

                    if (nameRhs == null || nameRhs.trim().length() <= 0) {
                        nameRhs = rhs.getFullName();
                        if (nameRhs == null || nameRhs.trim().length() <= 0) {
                            nameRhs = rhs.getFullnameAscii();
                        } else {
                            nameRhs = nameRhs.trim();
                        }
                    } else {
                        nameRhs = nameRhs.trim();
                    }

                    if (nameRhs == null) {
                        nameRhs = "";
                    }

                    nameRhs = nameRhs.toLowerCase();

                    return nameLhs.compareTo(nameRhs);
                }
            });
        }

        return friends;
    }

    /**
     * Empties both maps but keeps the same map objects, so references from getContacts see the
     * cleared state.
     */
    public void clearAll() {
        contacts.clear();
        users.clear();
    }

    public void addUser(User user) {
        if (user != null) {
            users.put(user.getUserId(), user);
        }
    }

    public User getUserByUserId(int userId) {
        return users.get(userId);
    }

    /**
     * Checks the cache first, then the user database; a database hit is not added to the cache.
     */
    public User getUser(int userId) {
        User userDb = UserManager.getInstance().getUserByUserId(userId);
        if (userDb == null) {
            userDb = Common.userDb.getUserByUserId(userId);
        }

        return userDb;
    }

    private static class UserManagerHolder {
        private static final UserManager INSTANCE = new UserManager();
    }
}
