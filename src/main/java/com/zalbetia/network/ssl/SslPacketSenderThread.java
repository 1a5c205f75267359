/*
 * Singleton thread that takes queued packets and writes them to the slave client once it is logged
 * in. Packets taken before login are parked in queueNotLogin, and sendAllPacketInQueue moves them
 * back to the main queue afterwards. Both moves lock queueNotLogin, so no packet can be parked
 * while the backlog is being drained.
 */
package com.zalbetia.network.ssl;

import com.zalbetia.network.packet.Packet;

import java.util.concurrent.LinkedBlockingQueue;

public class SslPacketSenderThread extends Thread {
	private final LinkedBlockingQueue packetQueue = new LinkedBlockingQueue();
	private final LinkedBlockingQueue queueNotLogin = new LinkedBlockingQueue();
	private boolean running = false;

	/**
	 * JVM class initialisation creates the instance once, on the first getInstance call.
	 */
	private static class PacketSenderThreadHolder {
		private static final SslPacketSenderThread INSTANCE = new SslPacketSenderThread();
	}

	private SslPacketSenderThread() {
		super("PacketSenderThread");
	}

	public static SslPacketSenderThread getInstance() {
		return PacketSenderThreadHolder.INSTANCE;
	}

	public void send(Packet packet) {
		try {
			packetQueue.put(packet);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void run() {
		// Guards against a second run loop on the same instance.
		if(running == false)	{
			running = true;
			while (running) {
				try {
					Object packet = packetQueue.take();
					synchronized (queueNotLogin)	{
						if(SslConnectionManager.loggedInSlaveServer == true)	{
							SslConnectionManager.slaveClient.send((Packet)packet);
						}
						else	{
							/**
							 * Lay tu` trong packetQueue ra nhung viec login chua xong
							 * nen them vao trong queueNotLogin de lat nua login thi
							 * gui sau
							 */
							queueNotLogin.put(packet);
						}
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing before login. Drained packets go to the tail of packetQueue, behind any packets
	 * already waiting there.
	 */
	public void sendAllPacketInQueue()	{
		if(SslConnectionManager.loggedInSlaveServer == false)	{
			return;
		}
		synchronized (queueNotLogin)	{
			while(queueNotLogin.isEmpty() == false)	{
				try {
					Object packet = queueNotLogin.take();
					packetQueue.put(packet);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Setting false ends the loop only after the next take returns.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}
}
