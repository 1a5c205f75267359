/*
 * Runs one TCP connection on its own thread. Everything it sends is framed as a record of a
 * one-byte type, a two-byte big-endian length and a body. run connects if needed and sends a hello
 * record: 28 random bytes plus this instance's 32-byte AES key, encrypted with an RSA public key
 * read from key/public.der. It then feeds received bytes to the handler through one buffer that
 * keeps unconsumed bytes between reads. send(Packet) builds an inner header, AES-encrypts it with
 * the same key and sends it as a data record, and the handler is told of connect, reads, completed
 * writes and disconnect.
 */
package com.zalbetia.network.ssl;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.util.AesCrypto;
import com.zalbetia.util.RsaCrypto;
import com.zalbetia.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SslTcpClient extends Thread {
    /**
     * Capacity of readBuffer, 1 MiB. Bytes the handler leaves unread stay in the buffer, so those
     * bytes plus the next read of up to 4096 bytes must fit here.
     */
    private static final int READ_BUFFER_SIZE = 1024 * 1024;
    /**
     * A single IV shared by every instance and filled once by the static block below; only the AES
     * key differs per client.
     */
    private static final byte[] AES_IV = new byte[16];

    static {
        for (int i = 0; i < AES_IV.length; i++) {
            AES_IV[i] = 11;
        }
    }

    private SocketAddress address;
    /**
     * In milliseconds. run uses it when no caller has connected the socket beforehand, and
     * connect(int) overwrites it.
     */
    private int connectTimeout = 20 * 1000;

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    private AesCrypto aesCrypto;
    private byte[] random;
    private final ByteBuffer readBuffer;
    private SslHandlerBase handler;
    protected int connectionType;

    public SslTcpClient(SslHandlerBase handler, InetSocketAddress address) {
        super("io-thread");
        this.readBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
        this.address = address;
        this.handler = handler;

        // A fresh 32-byte key per client, which becomes part of the hello body. If the AesCrypto
        // constructor throws, the trace is printed and aesCrypto stays null until setAesCrypto is
        // called.
        byte[] aesKey = Util.randomByteArray(32);
        try {
            this.aesCrypto = new AesCrypto(aesKey, AES_IV);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Created unconnected. A java.net.Socket can be connected only once, so after disconnect a
        // later connect on this instance fails and returns false.
        socket = new Socket();
    }

    public SslTcpClient(SslHandlerBase handler, String hostname, int port) {
        this(handler, new InetSocketAddress(hostname, port));
    }

    /**
     * Returns true only if the connect and both stream lookups succeed. A timeout or other
     * IOException, and an IllegalArgumentException such as a negative timeout, are printed and
     * give false; a timeout of 0 waits without limit.
     */
    public boolean connect(int timeout) {
        boolean connect = false;
        connectTimeout = timeout;
        try {
            socket.connect(address, timeout);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            connect = true;
        } catch (IOException ex) {
            System.out.println("+++++++Error 1: " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            System.out.println("+++++++Error 2: " + ex.getMessage());
        }
        return connect;
    }

    public void run() {
        if (!socket.isConnected()) {
            connect(this.connectTimeout);
        }
        if (socket.isConnected()) {
            //notify handler
            //create and send hello packet
            processOnConnected();

            // Socket.isConnected stays true after close, so the loop in practice ends at end of
            // stream or on an IOException, which closing the socket from another thread raises in
            // read.
            while (socket.isConnected()) {
                try {
                    byte[] buffer = new byte[4096];
                    int read = inputStream.read(buffer);
                    if (read > 0) {
                        readBuffer.put(buffer, 0, read);
                        // flip exposes everything accumulated so far from position 0, the handler
                        // consumes what it can, and compact moves the remainder to the front and
                        // returns to write mode. Example: 3 leftover bytes plus 10 new ones make
                        // 13; if 7 are consumed, 6 carry over to the next read.
                        readBuffer.flip();
                        handler.onRead(this, readBuffer);
                        readBuffer.compact();
                    } else if (read < 0) {
                        // the end-of-stream has been reached
                        break;
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }
        // Runs whether or not the connection ever succeeded, so every run ends with
        // onDisconnected, including after a failed connect.
        this.disconnect();
        handler.onDisconnected(this);
    }

    /**
     * onConnected is called after the send attempt whatever its result. An exception from key
     * loading or encryption skips onConnected, but run still enters the read loop.
     */
    private void processOnConnected() {
        //create and send hello packet
        //generate 28 random bytes
        this.random = Util.randomByteArray(28);
        // The body is 28 random bytes followed by the key, 60 bytes for a 32-byte key. array()
        // returns this whole backing array.
        ByteBuffer bodyBuffer = ByteBuffer.allocate(random.length + aesCrypto.getKey().length);
        bodyBuffer.put(random);
        bodyBuffer.put(aesCrypto.getKey());
        bodyBuffer.flip();
        try {
            PublicKey publicKey = RsaCrypto.loadPublicKeyFromDerFile("key/public.der");
            byte[] bodyEncrypted = RsaCrypto.enc(publicKey, bodyBuffer.array());

            // Record layout is type byte, length as a big-endian short, then ciphertext. For
            // example, a 256-byte RSA output gives a 259-byte record whose length field is 0x0100.
            ByteBuffer helloPacketBuffer = ByteBuffer.allocate(bodyEncrypted.length + 1 + 2);
            helloPacketBuffer.put(SslHandlerBase.RECORD_TYPE_HELLO);
            helloPacketBuffer.putShort((short) bodyEncrypted.length);
            helloPacketBuffer.put(bodyEncrypted);
            helloPacketBuffer.flip();
            send(helloPacketBuffer.array(), 0, helloPacketBuffer.remaining());
            handler.onConnected(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the socket and then each stream; a failure in one close is logged and the next close
     * still runs. Because isConnected stays true, a second call closes again, which a closed
     * socket ignores.
     */
    public void disconnect() {
        if (socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(SslTcpClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(SslTcpClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(SslTcpClient.class.getName()).log(Level.SEVERE, null, ex);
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
     * Writes the bytes as given, with no framing. Returns false when the socket never connected or
     * the write throws.
     */
    public boolean send(byte[] bytes, int offset, int length) {
        if (socket.isConnected()) {
            try {
                outputStream.write(bytes, offset, length);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(SslTcpClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    public boolean send(Packet packet) {
        boolean sent = false;
        //flush json to data
        if (packet.getJsonData() != null && packet.getLength() == 0) {
            // JSON is serialized into the data only when it is set and the data length is 0. A
            // packet that already has data is sent unchanged.
            JSONObject json = packet.getJsonData();
            try {
                packet.setData(json.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                return sent;
            }
        }
        // The inner frame is magic, length, service, then data, with 6 bytes reserved for the
        // header fields; array() below returns the full allocation.
        ByteBuffer buff = ByteBuffer.allocate(packet.getLength() + 6);
        buff.put(Packet.magic);
        buff.putShort(packet.getLength());
        buff.putShort(packet.getService());
        buff.put(packet.getData());
        buff.flip();

        byte[] encrypted = aesCrypto.encrypt(buff.array());
        //create 'X' packet
        ByteBuffer buffSsl = ByteBuffer.allocate(encrypted.length + 1 + 2);
        buffSsl.put(SslHandlerBase.RECORD_TYPE_DATA);
        buffSsl.putShort((short) encrypted.length);
        buffSsl.put(encrypted);
        buffSsl.flip();

        sent = this.send(buffSsl.array(), 0, buffSsl.remaining());
        // onWriteCompleted fires only when the write did not throw.
        if (sent) {
            handler.onWriteCompleted(packet, this);
        }
        return sent;
    }

    public String getLocalIp() {
        return this.socket.getLocalAddress().getHostAddress();
    }

    /**
     * @return the connectionType
     */
    public int getConnectionType() {
        return connectionType;
    }

    /**
     * @param connectionType the connectionType to set
     */
    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    /**
     * @return the socket
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * @return the handler
     */
    public SslHandlerBase getHandler() {
        return handler;
    }

    /**
     * @param handler the handler to set
     */
    public void setHandler(SslHandlerBase handler) {
        this.handler = handler;
    }

    /**
     * @return the aesCrypto
     */
    public AesCrypto getAesCrypto() {
        return aesCrypto;
    }

    /**
     * @param aesCrypto the aesCrypto to set
     */
    public void setAesCrypto(AesCrypto aesCrypto) {
        this.aesCrypto = aesCrypto;
    }

    /**
     * @return the random
     */
    public byte[] getRandom() {
        return random;
    }

    /**
     * @param random the random to set
     */
    public void setRandom(byte[] random) {
        this.random = random;
    }
}
