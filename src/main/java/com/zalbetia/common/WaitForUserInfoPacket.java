/*
 * Parks packets that cannot be handled until a user's or group's info is known, in one FIFO queue
 * per user id and another per group id. The first packet for an id creates its queue. Unless
 * GetUserInfoManager already lists that id, it also requests the info and records the id there, so
 * the request is not repeated while the manager holds it. Later packets only append. Callers read
 * with get or getGroup and discard with remove or removeGroup, after which the next packet starts
 * the cycle again.
 */
package com.zalbetia.common;

import android.util.Log;

import com.zalbetia.business.GetUserInfoManager;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class WaitForUserInfoPacket {

    /**
     * The maps themselves are plain HashMaps; each queue inside is a LinkedBlockingQueue.
     */
    private static final Map<Integer, Queue<Packet>> queues = new HashMap<Integer, Queue<Packet>>();
    
    private static final Map<Integer, Queue<Packet>> groupQueues = new HashMap<Integer, Queue<Packet>>();

    public static void put(int userId, Packet packet) {
        Queue<Packet> queue = queues.get(userId);
        if (queue == null) {
            queue = new LinkedBlockingQueue<Packet>();
            queues.put(userId, queue);
            // The packet is queued before the info request is sent, so it is already waiting when
            // the request goes out.
            queue.add(packet);
            Log.i("TAG", "Gui yeu cau lay thong tin user");
            if (!GetUserInfoManager.getInstance().containUser(userId)) {
                Packet userInfoPacket = new Packet(ServiceType.USER_INFO);
                userInfoPacket.setField("userId", userId);
                PacketSenderThread.getInstance().send(userInfoPacket);
                GetUserInfoManager.getInstance().putUserById(userId);
            }
        } else {
            queue.add(packet);
        }
    }
    
    public static void putGroup(int groupId, Packet packet) {
        Queue<Packet> queue = groupQueues.get(groupId);
        if (queue == null) {
            Log.i("TAG", "Add vao queue(chua ton tai): groupId=" + groupId);
            queue = new LinkedBlockingQueue<Packet>();
            groupQueues.put(groupId, queue);
            queue.add(packet);
            
            // Group ids go through the same containUser and putUserById calls as user ids.
            if (!GetUserInfoManager.getInstance().containUser(groupId)) {
                Log.i("TAG", "Gui yeu cau lay thong tin group");
                // Groups are requested through Common.mSendPacketBusiness instead of a USER_INFO
                // packet.
                Common.mSendPacketBusiness.getGroupInfoFromServer(groupId);
                GetUserInfoManager.getInstance().putUserById(groupId);
            }
        } else {
            Log.i("TAG", "Add vao queue(da ton tai): groupId=" + groupId);
            queue.add(packet);
        }
    }

    /**
     * Returns the live map, so changes made by the caller affect later put calls.
     */
    public static Map<Integer, Queue<Packet>> getQueues() {
        return queues;
    }

    public static Queue<Packet> get(int userId) {
        return queues.get(userId);
    }

    public static void remove(int userId) {
        queues.remove(userId);
    }
    
    public static Map<Integer, Queue<Packet>> getGroupQueues() {
        return groupQueues;
    }

    public static Queue<Packet> getGroup(int groupId) {
        return groupQueues.get(groupId);
    }

    public static void removeGroup(int groupId) {
        groupQueues.remove(groupId);
    }
}
