/*
 * Handles the server's reply to a push unregistration. On result 1 it first turns off reconnection
 * on the slave connection, so the disconnect is not followed by a reconnect, then disconnects,
 * unregisters from GCM and notifies listeners. Other results do nothing.
 */
package com.zalbetia.network.worker;

import com.zalbetia.common.Common;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.connect.SlaveIoHandler;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.NotifyService;
import com.google.android.gcm.GCMRegistrar;

public class UnRegisterPush extends ProcessorBase{

	@Override
	public void process(final Packet pack) {
		pack.decodeJson();
		try {
			Integer result = pack.getFieldInt("r");
			if(result == 1){
				((SlaveIoHandler)ConnectionManager.slaveClient.getHandler()).setNeedReconnect(false);
				ConnectionManager.slaveClient.disconnect();
				GCMRegistrar.unregister(Common.context);
				NotifyService.notifyUnregisterServer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
