/*
 * Decodes the byte stream from an SslTcpClient into AES-decrypted records and routes them to the
 * subclass callbacks. Each record is a 1-byte type, a 2-byte big-endian length and a payload. A
 * hello record must echo the client's random bytes before onHelloDone runs. A data record holds a
 * 6-byte packet header followed by the body.
 */
package com.zalbetia.network.ssl;

import com.zalbetia.network.packet.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class SslHandlerBase {
	protected abstract void onMessageReceived(Packet packet, SslTcpClient tcpClient);
	protected abstract void onConnected(SslTcpClient tcpClient);
	protected abstract void onDisconnected(SslTcpClient tcpClient);
	protected abstract void onWriteCompleted(Packet packet, SslTcpClient tcpClient);
	protected abstract void onHelloDone(SslTcpClient tcpClient);

	public static final byte RECORD_TYPE_HELLO = 0x56;
	public static final byte RECORD_TYPE_DATA = 0x58;

	/**
	 * Gọi lại packet đã nhận được từ server.
	 */
	public void havePacket(Packet packet, SslTcpClient tcpClient)	{
		onMessageReceived(packet, tcpClient);
	}

	/**
	 * Consumes every complete record. A trailing partial record is left unread, with the position
	 * reset to its type byte.
	 */
	protected void onRead(SslTcpClient tcpClient, ByteBuffer readBuffer) {
		while(readBuffer.remaining() > 0)	{
			if(readBuffer.remaining() >= 3)	{
				((Buffer) readBuffer).mark();
				byte type = readBuffer.get();
				// getShort is signed, so a length above 32767 reads as negative and the connection
				// is dropped.
				short length = readBuffer.getShort();
				if(length < 0)	{
					tcpClient.disconnect();
					return;
				}
				if(readBuffer.remaining() < length)	{
					//le nen reset lai, doi~ them ma~.
					((Buffer) readBuffer).reset();
					break;
				}
				byte[] recordData = new byte[length];
				readBuffer.get(recordData);
				byte[] decryptedData = tcpClient.getAesCrypto().decrypt(recordData);
				if(type == RECORD_TYPE_HELLO)	{
					/**
					 * So sanh trong decryptedData phai hoan toan giong random number se gui cho server (de tranh hacker)
					 */
					for(int i = 0; i < Math.max(decryptedData.length, tcpClient.getRandom().length); i++)	{
						if(decryptedData.length != tcpClient.getRandom().length || decryptedData[i] != tcpClient.getRandom()[i])	{
							System.out.println("\nHave Hacker, close connection .....\n");
							tcpClient.disconnect();
							return;
						}
					}
					onHelloDone(tcpClient);
				}
				else if(type == RECORD_TYPE_DATA)	{
					// Header layout: 2 skipped bytes, a 2-byte body length, then a 2-byte service
					// code. For example, 10 decrypted bytes with a body length of 4 give a 4-byte
					// body; any bytes past the body are ignored.
					if(decryptedData.length < 6)	{
						tcpClient.disconnect();
						return;
					}
					ByteBuffer packetBuffer = ByteBuffer.allocate(decryptedData.length);
					packetBuffer.put(decryptedData);
					((Buffer) packetBuffer).flip();
					byte[] buffSpace = new byte[2];
					packetBuffer.get(buffSpace);
					new String(buffSpace);

					short dataLength = packetBuffer.getShort();
					short service = packetBuffer.getShort();
					if(dataLength > packetBuffer.remaining())	{
						tcpClient.disconnect();
						return;
					}
					Packet packet = new Packet(service);
					// A zero body length yields a packet with no data set.
					if(dataLength > 0)	{
						byte[] data = new byte[dataLength];
						packetBuffer.get(data);
						packet.setData(data);
					}
					onMessageReceived(packet, tcpClient);
				}
			}
			else	{
				break;
			}
		}
	}
}
