package com.zalbetia.network.connect;

import com.zalbetia.network.packet.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Frames are 2 magic bytes, a 2-byte payload length, a 2-byte service, then the payload.
 */
public abstract class HandlerBase {
	protected abstract void onMessageReceived(Packet packet, TcpClient tcpClient);
	protected abstract void onConnected(TcpClient tcpClient);
	protected abstract void onDisconnected(TcpClient tcpClient);
	protected abstract void onWriteCompleted(Packet packet, TcpClient tcpClient);

	/**
	 * Gọi lại packet đã nhận được từ server.
	 */
	public void havePacket(Packet packet, TcpClient tcpClient)	{
		onMessageReceived(packet, tcpClient);
	}

	/**
	 * Reads only whole frames. A partial frame is left in the buffer, starting at its header,
	 * for the next read.
	 */
	protected void onRead(TcpClient tcpClient, ByteBuffer readBuffer) {
		while(readBuffer.remaining() >= 6)	{
			((Buffer) readBuffer).mark();
			byte[] buffSpace = new byte[2];
			readBuffer.get(buffSpace);
			short dataLength = readBuffer.getShort();
			short service = readBuffer.getShort();
			// A negative length closes the connection, as in SslHandlerBase.
			if(dataLength < 0)	{
				tcpClient.disconnect();
				return;
			}
			if(readBuffer.remaining() < dataLength)	{
				((Buffer) readBuffer).reset();
				break;
			}
			Packet packet = new Packet(service);
			if(dataLength > 0)	{
				byte[] data = new byte[dataLength];
				readBuffer.get(data);
				packet.setData(data);
			}
			onMessageReceived(packet, tcpClient);
		}
	}
}
