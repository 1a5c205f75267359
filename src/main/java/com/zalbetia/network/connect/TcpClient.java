/*
 * Runs one TCP connection on its own thread. run connects if needed, then reads the stream in
 * chunks and appends them to a buffer that is handed to the handler, which consumes what it can;
 * unconsumed bytes are kept for the next read. End of stream or a read error closes the socket and
 * both streams, then reports onDisconnected. Outgoing packets are framed with a header (magic,
 * length, service) and written directly on the caller's thread, and the handler is told after each
 * successful write.
 */
package com.zalbetia.network.connect;

import com.zalbetia.network.packet.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TcpClient extends Thread {

    // client read buffer
    private static final int READ_BUFFER_SIZE = 1048576;

    protected int connectionType;

    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Milliseconds used by run when the socket was not connected beforehand; connect overwrites it
     * with whatever timeout it is given.
     */
    private int connectTimeout = 20000;
    /**
     * Kept in write mode between reads and flipped to read mode only while onRead runs.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
    /**
     * Set at construction and changed here only through the setter.
     */
    private long lastPacketReceivedTime = System.currentTimeMillis();
    private SocketAddress address;
    private HandlerBase handler;
    private Socket socket;

    /**
     * The socket starts unconnected, so either call connect first or start the thread and let run
     * connect with connectTimeout.
     */
    public TcpClient(HandlerBase handler, InetSocketAddress address) {
        super("io-thread");
        this.address = address;
        this.handler = handler;
        // make our socket
        socket = new Socket();
    }

    /**
     * InetSocketAddress tries to resolve the hostname here; if that fails, connect later gets an
     * UnknownHostException, which is caught, and returns false.
     */
    public TcpClient(HandlerBase handler, String hostname, int port) {
        this(handler, new InetSocketAddress(hostname, port));
    }

    /**
     * Returns true only once the socket is connected and both streams are obtained. Failures print
     * a message and return false, for example a negative timeout (IllegalArgumentException) or a
     * second connect on an already connected socket (SocketException).
     */
    public boolean connect(int timeout) {
        connectTimeout = timeout;
        try {
            socket.connect(address, timeout);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            return true;
        } catch (IOException ex) {
            System.out.println("+++++++Error 1: " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            System.out.println("+++++++Error 2: " + ex.getMessage());
        }
        return false;
    }

    @Override
    public void run() {
        // connect if we have to
        if (!socket.isConnected()) {
            // The result is ignored because the isConnected check below decides what happens next.
            connect(connectTimeout);
        }
        // all reads are handled here
        if (socket.isConnected()) {
            handler.onConnected(this);
            // Socket.isConnected stays true after close, so the loop ends through break: a
            // disconnect from another thread makes read throw.
            while (socket.isConnected()) {
                try {
                    // read whatever we can
                    byte[] buffer = new byte[4096];
                    // Blocks until at least one byte arrives, or returns -1 at end of stream.
                    int read = inputStream.read(buffer);
                    // check for eof and errors
                    if (read > 0) {
                        // Example: 10 bytes were left from the last pass and 100 arrive, so flip
                        // exposes 110 bytes from position 0; if the handler consumes 100, compact
                        // moves the remaining 10 to the start.
                        readBuffer.put(buffer, 0, read);
                        ((Buffer) readBuffer).flip();
                        // process it
                        handler.onRead(this, readBuffer);
                        // keep unread bytes for the next read
                        readBuffer.compact();
                    } else if (read < 0) {
                        // an end of file, means disconnect
                        break;
                    }
                } catch (IOException e) { // read errors end the connection
                    break;
                }
            }
        }
        // disconnect
        disconnect();
        // call the disconnected method
        handler.onDisconnected(this);
    }

    /**
     * Each close error is logged, not thrown, so every later close is still attempted.
     */
    public void disconnect() {
        // close socket
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(TcpClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // close streams
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(TcpClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(TcpClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Writes on the calling thread and returns false if the socket never connected or the write
     * throws, which is logged.
     */
    public boolean send(byte[] bytes, int offset, int length) {
        if (socket.isConnected()) {
            try {
                outputStream.write(bytes, offset, length);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(TcpClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    public boolean send(Packet packet) {
        boolean sent = false;
        // JSON is serialized only for a packet whose length is 0, so a packet that already has a
        // body keeps it.
        if (packet.getJsonData() != null && packet.getLength() == 0) {
            JSONObject json = packet.getJsonData();
            try {
                packet.setData(json.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return sent;
            }
        }
        // The 6 extra bytes hold the header: the two shorts take 4, written big-endian by
        // ByteBuffer's default order, and the magic takes the rest. Example: a 7-byte body gives a
        // 13-byte frame.
        ByteBuffer buff = ByteBuffer.allocate(packet.getLength() + 6);
        buff.put(com.zalbetia.network.packet.Packet.magic);
        buff.putShort(packet.getLength());
        buff.putShort(packet.getService());
        buff.put(packet.getData());
        ((Buffer) buff).flip();
        // After flip, position is 0 and remaining equals the bytes put, so the backing array is
        // sent from its start.
        sent = this.send(buff.array(), 0, buff.remaining());
        if (sent) {
            handler.onWriteCompleted(packet, this);
        }
        return sent;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isConnected() {
        // The closed check is needed because isConnected alone stays true after close.
        return socket.isConnected() && !socket.isClosed();
    }

    public Socket getSocket() {
        return socket;
    }

    public HandlerBase getHandler() {
        return handler;
    }

    public void setHandler(HandlerBase handler) {
        this.handler = handler;
    }

    public long getLastPacketReceivedTime() {
        return lastPacketReceivedTime;
    }

    public void setLastPacketReceivedTime(long lastPacketReceivedTime) {
        this.lastPacketReceivedTime = lastPacketReceivedTime;
    }

    public String getLocalIp() {
        return socket.getLocalAddress().getHostAddress();
    }

}
