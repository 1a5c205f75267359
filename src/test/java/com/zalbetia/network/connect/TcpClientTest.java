/*
 * Sends one packet through TcpClient to a local echo server and checks that it comes back whole,
 * with its service number and fields intact, even though the echo arrives in two separate writes.
 * The handler passes each received packet to the test thread through a blocking queue.
 */
package com.zalbetia.network.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zalbetia.network.packet.Packet;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

	@Test
	public void packetGoesOutAndComesBackWhole() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; the client reads it
		// back through getLocalPort.
		final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		Thread echo = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					byte[] b = new byte[4096];
					int n = in.read(b);
					// send it back in two pieces, so the client must join a split frame
					out.write(b, 0, 3);
					out.flush();
					// The pause makes the two pieces arrive as separate reads rather than one.
					Thread.sleep(100);
					out.write(b, 3, n - 3);
					out.flush();
					// Keeps the socket open long enough for the client to read the whole frame
					// before the connection closes.
					Thread.sleep(2000);
					s.close();
				} catch (Exception e) {
				}
			}
		};
		echo.start();
		final BlockingQueue<Packet> got = new LinkedBlockingQueue<Packet>();
		HandlerBase handler = new HandlerBase() {
			protected void onMessageReceived(Packet packet, TcpClient tcpClient) {
				// Runs on the client's side of the connection, so the queue hands the packet over
				// to the test thread.
				got.add(packet);
			}
			protected void onConnected(TcpClient tcpClient) {
			}
			protected void onDisconnected(TcpClient tcpClient) {
			}
			protected void onWriteCompleted(Packet packet, TcpClient tcpClient) {
			}
		};
		TcpClient client = new TcpClient(handler, new InetSocketAddress("127.0.0.1", server.getLocalPort()));
		assertTrue(client.connect(5000));
		client.start();
		Packet packet = new Packet((short) 42);
		packet.setField("to", 7);
		// Non-ASCII text checks that multibyte characters survive the round trip.
		packet.setField("msg", "xin chào");
		assertTrue(client.send(packet));

		// Waits up to 10 s for the echoed packet.
		Packet reply = got.poll(10, TimeUnit.SECONDS);
		// The fields are read only after the packet's JSON body is decoded.
		reply.decodeJson();
		assertEquals(42, reply.getService());
		assertEquals(7, reply.getFieldInt("to"));
		assertEquals("xin chào", reply.getFieldString("msg"));
		client.disconnect();
		server.close();
	}
}
