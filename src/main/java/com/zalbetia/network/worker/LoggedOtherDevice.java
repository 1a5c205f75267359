/*
 * Clears the slave handler's reconnect flag and disconnects the slave client, then calls
 * NotifyService.notifyLoginOtherDevice. The cast requires the slave client's handler to be a
 * SlaveIoHandler.
 */
package com.zalbetia.network.worker;

import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.connect.SlaveIoHandler;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.NotifyService;

public class LoggedOtherDevice extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		SlaveIoHandler slaveIoHandler = (SlaveIoHandler) ConnectionManager.slaveClient.getHandler();
		slaveIoHandler.setNeedReconnect(false);
		ConnectionManager.slaveClient.disconnect();
		NotifyService.notifyLoginOtherDevice();
	}
}
