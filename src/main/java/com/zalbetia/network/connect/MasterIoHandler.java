/*
 * Callbacks for a master-server connection. On connect it requests a slave address; on reply it
 * stores the address in ConnectionManager and may move on to the slave. On disconnect, while no
 * address is known, it tries the next master in the list. After a full round of failures it waits
 * with a growing delay and starts over. An optional CountDownLatch lets a blocked caller wake on
 * either the reply or a failed round.
 */
package com.zalbetia.network.connect;

import com.zalbetia.common.NetworkCommon;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

public class MasterIoHandler extends HandlerBase {

    /**
     * Static, so the count of masters tried in the current round is shared by every instance; it
     * starts at 1 for the first attempt.
     */
    private static int retry = 1;
    private boolean autoConnectAndLoginToSlaveServer = true;
    private CountDownLatch countDownLatch = null;
    private boolean needReconnectIfCanNotGetSlaveServer = true;
    /**
     * Wait in ms before a new round, grown by half after each round up to maxDelayReconnect.
     */
    private int currentDelayReconnect = 2000;
    private int maxDelayReconnect = 45000;

    public boolean isAutoConnectAndLoginToSlaveServer() {
        return autoConnectAndLoginToSlaveServer;
    }

    public void setAutoConnectAndLoginToSlaveServer(
            boolean autoConnectAndLoginToSlaveServer) {
        this.autoConnectAndLoginToSlaveServer = autoConnectAndLoginToSlaveServer;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    @Override
    protected void onMessageReceived(Packet packet, TcpClient tcpClient) {
        System.out.println("From master server: " + packet);
        if (packet.getService() == ServiceType.GET_SERVER_ADDR.getValue()) {
            packet.decodeJson();
            try {
                int slavePort = packet.getFieldInt("port");
                String slaveIp = packet.getFieldString("ip");
                // The address is stored before any disconnect below, so onDisconnected sees a
                // nonzero port and starts no master retry.
                ConnectionManager.slaveOnChatServerIp = slaveIp;
                ConnectionManager.slaveOnChatServerPort = slavePort;

                if (autoConnectAndLoginToSlaveServer) {
                    InetSocketAddress masterAddr = (InetSocketAddress) tcpClient
                            .getSocket().getRemoteSocketAddress();
                    // When the master is also the slave, the same socket is kept. It becomes
                    // slaveClient with a new SlaveIoHandler, and the login is sent at once because
                    // no new connect will trigger SlaveIoHandler.onConnected.
                    if (masterAddr.getAddress().getHostAddress().equals(slaveIp)
                            && masterAddr.getPort() == slavePort) {
                        System.out.println("SlaveServer trung` MasterServer");
                        ConnectionManager.slaveClient = ConnectionManager.masterClient;
                        ConnectionManager.slaveClient.setHandler(new SlaveIoHandler());
                        ConnectionManager.loginToSlaveServer();
                    } else {
                        System.out.println("SlaveServer KHONG trung` MasterServer");
                        ConnectionManager.masterClient.disconnect();
                        ConnectionManager.tryConnectToSlaveServer();
                    }
                }
            } catch (JSONException e) {
                // A reply missing the port or ip closes the master connection; if the port is
                // still zero, onDisconnected goes on to the next master.
                System.out.println("MasterServer tra ve loi~");
                ConnectionManager.masterClient.disconnect();
            }
            // The latch counts down after both outcomes, so a caller in
            // makeNewConnectionAndWaitForDone wakes on a good or bad reply alike.
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        }
    }

    @Override
    protected void onConnected(TcpClient tcpClient) {
        System.out.println("+++++++++++++++++++++++++++Connected master server");
        Packet packet = new Packet(ServiceType.GET_SERVER_ADDR);
        tcpClient.send(packet);
    }

    @Override
    protected void onDisconnected(TcpClient tcpClient) {
        System.out.println("---------------------------Disconnected master server: "+ConnectionManager.currentMasterServerIndex);
        if (ConnectionManager.slaveOnChatServerPort == 0) {
            // Example with three masters starting at index 1: retry 1 to 2 tries index 2, retry 2
            // to 3 wraps to index 0, and the next failure finds retry equal to 3, ending the round
            // after all three were tried.
            if (retry < NetworkCommon.listMasterOnChatServer.size()) {
                retry++;
                ConnectionManager.currentMasterServerIndex++;
                if (ConnectionManager.currentMasterServerIndex == NetworkCommon.listMasterOnChatServer
                        .size()) {
                    ConnectionManager.currentMasterServerIndex = 0;
                }
                ConnectionManager.tryConnectToMasterServer(
                        NetworkCommon.listMasterOnChatServer
                                .get(ConnectionManager.currentMasterServerIndex),
                        this);
            } else {
                System.out.println("khong den noi dc den master server nao: " + new Date());
                // Waking the latch here lets a blocked caller return without waiting out its 30 s
                // timeout.
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
                if (needReconnectIfCanNotGetSlaveServer) {
                    try {
                        Thread.sleep(currentDelayReconnect);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // The int is multiplied as a double and truncated, giving 2000, 3000, 4500,
                    // 6750, 10125, 15187, 22780 and 34170, then the cap of 45000.
                    currentDelayReconnect *= 1.5;
                    if (currentDelayReconnect > maxDelayReconnect) {
                        currentDelayReconnect = maxDelayReconnect;
                    }
                    // A new round restarts the count and reloads the address list, then resumes
                    // from the last index tried.
                    retry = 1;
                    NetworkCommon.initAddr();
                    ConnectionManager.tryConnectToMasterServer(
                            NetworkCommon.listMasterOnChatServer
                                    .get(ConnectionManager.currentMasterServerIndex),
                            this);
                }
            }
        }
    }

    @Override
    protected void onWriteCompleted(Packet packet, TcpClient tcpClient) {
    }

    public static int getRetry() {
        return retry;
    }

    public static void setRetry(int retry) {
        MasterIoHandler.retry = retry;
    }

    public boolean isNeedReconnectIfCanNotGetSlaveServer() {
        return needReconnectIfCanNotGetSlaveServer;
    }

    public void setNeedReconnectIfCanNotGetSlaveServer(
            boolean needReconnectIfCanNotGetSlaveServer) {
        this.needReconnectIfCanNotGetSlaveServer = needReconnectIfCanNotGetSlaveServer;
    }

    public int getCurrentDelayReconnect() {
        return currentDelayReconnect;
    }

    public void setCurrentDelayReconnect(int currentDelayReconnect) {
        this.currentDelayReconnect = currentDelayReconnect;
    }

    public int getMaxDelayReconnect() {
        return maxDelayReconnect;
    }

    public void setMaxDelayReconnect(int maxDelayReconnect) {
        this.maxDelayReconnect = maxDelayReconnect;
    }
}
