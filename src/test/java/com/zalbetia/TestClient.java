package com.zalbetia;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.zalbetia.network.connect.HandlerBase;
import com.zalbetia.network.connect.TcpClient;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

/**
 * A second account in a test: logs in to the chat server over the app's own TcpClient and Packet, sends
 * packets and keeps every packet it receives (JSON already decoded where the payload is JSON).
 */
public class TestClient extends HandlerBase {

	private final List<Packet> received = new ArrayList<Packet>();
	private final TcpClient client;
	public int userId;

	public TestClient(String phone, String md5Password) throws Exception {
		client = new TcpClient(this, new InetSocketAddress("127.0.0.1", 8688));
		if (!client.connect(5000)) {
			throw new AssertionError("no chat server");
		}
		client.start();
		Packet login = new Packet(ServiceType.LOGIN);
		login.setField("username", phone);
		login.setField("password", md5Password);
		login.setField("platform", 1);
		send(login);
		Packet answer = await(ServiceType.LOGIN);
		userId = answer.getFieldInt("userId");
	}

	public void send(Packet packet) {
		client.send(packet);
	}

	/** Sends a packet of the given service with the given field pairs (name, value, name, value...). */
	public void send(ServiceType type, Object... fields) {
		Packet packet = new Packet(type);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			packet.setField((String) fields[i], fields[i + 1]);
		}
		send(packet);
	}

	/** The first received packet of this service not taken before, waiting up to 10 s; null if none came. */
	public Packet await(ServiceType type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			synchronized (received) {
				for (Packet p : received) {
					if (p.getService() == type.getValue()) {
						received.remove(p);
						return p;
					}
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	public void close() {
		client.disconnect();
	}

	@Override
	protected void onMessageReceived(Packet packet, TcpClient tcpClient) {
		if (packet.getLength() > 0 && packet.getData()[0] == '{') {
			packet.decodeJson();
		}
		synchronized (received) {
			received.add(packet);
		}
	}

	@Override
	protected void onConnected(TcpClient tcpClient) {
	}

	@Override
	protected void onDisconnected(TcpClient tcpClient) {
	}

	@Override
	protected void onWriteCompleted(Packet packet, TcpClient tcpClient) {
	}
}
