/*
 * Builds a CALL_INVITE packet that carries the callee id, the call id and an empty codec string,
 * then hands it straight to the shared PacketSenderThread.
 */
package com.zalbetia.business;

import android.util.Log;

import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class SendCallPacketBusiness {
    
    public static void inviteCall(int toUserId, int callId) {
        Log.i("SendCallPacketBusiness", "inviteCall: userId = " + toUserId);
        
        Packet packetCallInvite = new Packet(ServiceType.CALL_INVITE);
        packetCallInvite.setField("to", toUserId);
        packetCallInvite.setField("callId", callId);
        packetCallInvite.setField("codec", "");
        PacketSenderThread.getInstance().send(packetCallInvite);
    }
}
