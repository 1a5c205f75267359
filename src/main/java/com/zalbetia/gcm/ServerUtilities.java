package com.zalbetia.gcm;

import android.content.Context;

import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

/**
 * Helper class used to send push notification registrations to the server.
 */
public final class ServerUtilities
{
    /**
     * Register this device's push registration id with the server.
     */
    public static void register(final Context context, final String regId)
    {
        // Register sends the id plus a type field of 1; unregister sends the id alone.
        Packet pkt = new Packet(ServiceType.REGISTER_PUSH_NOTIFICATION);
        pkt.setField("id", regId);
        pkt.setField("type", 1);
        // Delivery goes through the shared PacketSenderThread instance, not this caller's thread.
        PacketSenderThread.getInstance().send(pkt);
    }
    
    /**
     * Unregister this device's push registration id with the server.
     */
    public static void unregister(final Context context, final String regId)
    {
        Packet pkt = new Packet(ServiceType.UNREGISTER_PUSH_NOTIFICATION);
        pkt.setField("id", regId);
        PacketSenderThread.getInstance().send(pkt);
    }
}
