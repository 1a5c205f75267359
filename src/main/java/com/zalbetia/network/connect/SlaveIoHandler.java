/*
 * Callbacks for the slave connection. Incoming packets are timestamped for CheckTimeOutThread and
 * routed by service number through ProcessorBase.mapProcessors. A connect sends the login, and a
 * disconnect clears the login flag and reconnects after a doubling delay.
 */
package com.zalbetia.network.connect;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;

public class SlaveIoHandler extends HandlerBase {

	private boolean needReconnect = true;
	private boolean autoSendLoginPacketWhenConnected = true;
	private int minDelayReconnect = 500;
	private int maxDelayReconnect = 30000;
	private int currentDelayReconnect = minDelayReconnect;

	@Override
	protected void onMessageReceived(Packet packet, TcpClient tcpClient) {
		tcpClient.setLastPacketReceivedTime(System.currentTimeMillis());
		System.out.println("onMessageReceived: " + packet);
		ProcessorBase p = ProcessorBase.mapProcessors
				.get(packet.getService());
		// A processor exception is only logged and does not propagate out of this callback, so
		// later packets are still handled.
		if (p != null) {
			try {
				p.process(packet);
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("Error in processor: " + p);
			}
		} else {
			System.out.println("Could not found processor for: " + packet);
		}
	}

	@Override
	protected void onConnected(TcpClient tcpClient) {
		// A successful connect resets the backoff, so the next outage starts again at 500 ms.
		currentDelayReconnect = minDelayReconnect;
		if (autoSendLoginPacketWhenConnected) {
			ConnectionManager.loginToSlaveServer();
		}
	}

	@Override
	protected void onDisconnected(TcpClient tcpClient) {
		ConnectionManager.loggedInSlaveServer = false;
		if (needReconnect) {
			try {
				// The delay doubles after each sleep: 500, 1000, 2000 and so on up to 16000, then
				// the cap of 30000 ms.
				Thread.sleep(currentDelayReconnect);
				currentDelayReconnect *= 2;
				if (currentDelayReconnect > maxDelayReconnect) {
					currentDelayReconnect = maxDelayReconnect;
				}
			} catch (InterruptedException e) {
			}
			// tryConnectToSlaveServer reuses slaveClient's handler, so the grown delay carries
			// over to the next disconnect.
			ConnectionManager.tryConnectToSlaveServer();
		}
	}

	@Override
	protected void onWriteCompleted(Packet packet, TcpClient tcpClient) {

	}

	public boolean isNeedReconnect() {
		return needReconnect;
	}

	public void setNeedReconnect(boolean needReconnect) {
		this.needReconnect = needReconnect;
	}

	public int getMinDelayReconnect() {
		return minDelayReconnect;
	}

	public void setMinDelayReconnect(int minDelayReconnect) {
		this.minDelayReconnect = minDelayReconnect;
	}

	public int getMaxDelayReconnect() {
		return maxDelayReconnect;
	}

	public void setMaxDelayReconnect(int maxDelayReconnect) {
		this.maxDelayReconnect = maxDelayReconnect;
	}

	public boolean isAutoSendLoginPacketWhenConnected() {
		return autoSendLoginPacketWhenConnected;
	}

	public void setAutoSendLoginPacketWhenConnected(
			boolean autoSendLoginPacketWhenConnected) {
		this.autoSendLoginPacketWhenConnected = autoSendLoginPacketWhenConnected;
	}
}
