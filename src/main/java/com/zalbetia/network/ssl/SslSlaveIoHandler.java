/*
 * Handles the slave connection. It dispatches received packets to processors by service code and
 * logs in after the hello exchange. On disconnect it clears the login flag and reconnects after a
 * growing delay. tryConnectToSlaveServer reuses the same instance, so the delay persists across
 * attempts.
 */
package com.zalbetia.network.ssl;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;

public class SslSlaveIoHandler extends SslHandlerBase	{
	private boolean needReconnect = true;
	/**
	 * Cờ đánh dấu nếu kết nối đến slave server thành công thì` tự gởi packet yêu
	 * cầu login đến server.
	 */
	private boolean autoSendLoginPacketWhenConnected = true;
	/**
	 * The delay starts at 500 ms and doubles after each disconnect until it is capped: 500, 1000,
	 * ..., 16000, then 30000 instead of 32000. A successful connect resets it.
	 */
	private int minDelayReconnect = 500;
	private int maxDelayReconnect = 30000;
	private int currentDelayReconnect = minDelayReconnect;
	@Override
	protected void onMessageReceived(Packet packet, SslTcpClient tcpClient) {
		System.out.println("onMessageReceived: " + packet);
		// A packet with no registered processor is dropped. A processor's exception is printed and
		// not rethrown, so reading continues.
		ProcessorBase p = ProcessorBase.mapProcessors.get(packet.getService());
		if(p != null)	{
			try {
				p.process(packet);
			}
			catch(Exception exception)	{
				System.out.println("Error in processor: " + p);
			}
		}
	}

	@Override
	protected void onConnected(SslTcpClient tcpClient) {
		System.out.println("++++++++++++++++++++++++++++++Connected slave server");
		currentDelayReconnect = minDelayReconnect;
	}

	@Override
	/**
	 * Called after the hello exchange, not on connect
	 */
	protected void onHelloDone(SslTcpClient tcpClient) {
		if(autoSendLoginPacketWhenConnected == true)	{
			SslConnectionManager.loginToSlaveServer();
		}
	}

	@Override
	protected void onDisconnected(SslTcpClient tcpClient) {
		System.out.println("---------------------------------Disconnected slave server");
		SslConnectionManager.loggedInSlaveServer = false;
		// loginToSlaveServer sets this to true. The sleep runs on the thread that delivered the
		// disconnect, and an interrupt skips the doubling.
		if(needReconnect == true)	{
			try {
				Thread.sleep(currentDelayReconnect);
				currentDelayReconnect = currentDelayReconnect * 2;
				if(currentDelayReconnect > maxDelayReconnect)	{
					currentDelayReconnect = maxDelayReconnect;
				}
			} catch (InterruptedException exception) {
			}
			SslConnectionManager.tryConnectToSlaveServer();
		}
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

	/**
	 * Called when write done.
	 */
	@Override
	protected void onWriteCompleted(Packet packet, SslTcpClient tcpClient) {

	}
}
