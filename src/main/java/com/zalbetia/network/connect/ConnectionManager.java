/*
 * Static connection state and entry points for a two-stage login. A client first connects to a
 * randomly chosen master from NetworkCommon.listMasterOnChatServer, and its MasterIoHandler asks
 * for a slave address and stores it in slaveOnChatServerIp and slaveOnChatServerPort. Later calls
 * connect straight to that slave, and SlaveIoHandler sends the login built by loginToSlaveServer
 * once connected. The handlers, CheckTimeOutThread and PacketSenderThread all share these fields,
 * and a nonzero slaveOnChatServerPort switches each entry point from the master path to the slave
 * path.
 */
package com.zalbetia.network.connect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zalbetia.common.Common;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConnectionManager {

    public static int CONNECTION_TYPE_MASTER = 1;
    public static int CONNECTION_TYPE_SLAVE = 2;
    public static TcpClient masterClient;
    public static String slaveOnChatServerIp;
    /**
     * Zero means no slave address is known yet; MasterIoHandler sets it from the server reply, and
     * its onDisconnected retries masters only while it is still zero.
     */
    public static int slaveOnChatServerPort = 0;
    public static TcpClient slaveClient;
    public static boolean loggedInSlaveServer = false;
    public static boolean loggedInOlaServer = false;
    public static int currentMasterServerIndex = 0;
    /**
     * Replaces masterClient with a fresh TcpClient to addr. A null handler gets a default
     * MasterIoHandler, whose auto flag then moves on to the slave once the address arrives.
     */
    public static void tryConnectToMasterServer(InetSocketAddress addr,
                                                MasterIoHandler masterIoHandler) {
        if (NetworkCommon.listMasterOnChatServer.isEmpty()) {
            NetworkCommon.initAddr();
        }
        if (masterIoHandler == null) {
            masterIoHandler = new MasterIoHandler();
        }
        masterClient = new TcpClient(masterIoHandler, addr);
        masterClient.setConnectionType(CONNECTION_TYPE_MASTER);
        try {
            masterClient.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void tryConnectToSlaveServer() {
        // Does nothing until a slave port is known.
        if (slaveOnChatServerPort > 0) {
            SlaveIoHandler slaveIoHandler;
            // Reusing the previous client's handler keeps its reconnect delay and flags across
            // reconnects; the cast requires that handler to be a SlaveIoHandler.
            if (slaveClient != null) {
                slaveIoHandler = (SlaveIoHandler) slaveClient.getHandler();
            } else {
                slaveIoHandler = new SlaveIoHandler();
            }
            slaveClient = new TcpClient(slaveIoHandler,
                    slaveOnChatServerIp, slaveOnChatServerPort);
            slaveClient.setConnectionType(CONNECTION_TYPE_SLAVE);
            try {
                slaveClient.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void loginToSlaveServer() {
        Packet packet = new Packet(ServiceType.LOGIN);
        packet.setField("username", NetworkCommon.phoneNumber);
        // A non-empty stored phone token is sent in place of the password.
        if (NetworkCommon.phoneToken.length() > 0) {
            packet.setField("phoneToken", NetworkCommon.phoneToken);
        } else {
            packet.setField("password", NetworkCommon.password);
        }
        packet.setField("platform", 1); //android
        packet.setField("platformVersion", Build.VERSION.RELEASE);

        String appVersion = "";
        try {
            PackageInfo pInfo = Common.context.getPackageManager().getPackageInfo(Common.context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        packet.setField("appVersion", appVersion);
        packet.setField("deviceName", Build.MODEL);
        //compute screen size
        WindowManager wm = (WindowManager) Common.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated
        String strScreenSize = width + "*" + height;
        packet.setField("screenSize", strScreenSize);

        String codecs;
        // DENSITY_XHIGH is 320 dpi. A 240 dpi screen therefore advertises only ilbc and pcmu,
        // while a screen of 320 dpi or more also offers speex/16000 first.
        if (Common.context.getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XHIGH) {//small screen device, no speex/16000
            codecs = "ilbc;pcmu";
        } else
            codecs = "speex/16000;ilbc;pcmu";
        packet.setField("audioCodecs", codecs);
        try {
            ((SlaveIoHandler) slaveClient.getHandler()).setNeedReconnect(true);
            slaveClient.send(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* login den server - contact server (master)
    */
    public static void makeConnectionAndLogin(final String phoneNumber,
                                              final String password) {
        // Returns at once. The connect work runs on a new thread, and loginToSlaveServer reads the
        // credentials stored here later.
        Common.isConnecting = true;
        NetworkCommon.phoneNumber = phoneNumber;
        NetworkCommon.password = password;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NetworkCommon.listMasterOnChatServer.isEmpty()) {
                    NetworkCommon.initAddr();
                }
                if (!PacketSenderThread.getInstance().isRunning()) {
                    PacketSenderThread.getInstance().start();
                }
                if (slaveOnChatServerPort > 0) {
                    // With a known slave, a live connection only needs a fresh login; otherwise a
                    // new slave connection is opened, and its handler logs in on connect.
                    if (slaveClient != null && slaveClient.isConnected()) {
                        loginToSlaveServer();
                    } else {
                        tryConnectToSlaveServer();
                    }
                } else {
                    Random randomGenerator = new Random();
                    // A random start index spreads clients over the masters, and
                    // MasterIoHandler.onDisconnected walks onward from this index on failure.
                    currentMasterServerIndex = randomGenerator.nextInt(NetworkCommon.listMasterOnChatServer.size());
                    tryConnectToMasterServer(
                            NetworkCommon.listMasterOnChatServer.get(currentMasterServerIndex),
                            null);
                }
            }
        }).start();
    }

    /**
     * Returns a separate slave connection that uses the caller's handler. If no slave address is
     * known, it first asks a master for one and blocks up to 30 s for the answer. Returns null if
     * no address is obtained or the connection failed.
     */
    public static TcpClient makeNewConnectionAndWaitForDone(HandlerBase handler) {
        if (slaveOnChatServerPort == 0) {
            if (NetworkCommon.listMasterOnChatServer.isEmpty()) {
                NetworkCommon.initAddr();
            }
            Random randomGenerator = new Random();
            currentMasterServerIndex = randomGenerator.nextInt(NetworkCommon.listMasterOnChatServer.size());
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            MasterIoHandler masterIoHandler = new MasterIoHandler();
            // Auto-connect is off, so the master reply only records the slave address. The latch
            // counts down either on that reply or when a full round of masters has failed.
            masterIoHandler.setAutoConnectAndLoginToSlaveServer(false);
            masterIoHandler.setCountDownLatch(countDownLatch);
            tryConnectToMasterServer(
                    NetworkCommon.listMasterOnChatServer.get(currentMasterServerIndex),
                    masterIoHandler);
            try {
                // The result of await is ignored. After a 30 s timeout the code goes on exactly as
                // after a reply, and the port check below decides the outcome.
                countDownLatch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            if (masterClient != null && masterClient.isConnected()) {
                // The master link was only needed for the address; once the port is nonzero,
                // closing it starts no new master round.
                masterClient.disconnect();
            }
            System.out.println("\n==================nhan dc dia chi Slave Server: " + slaveOnChatServerIp + ":" + slaveOnChatServerPort);
        }
        TcpClient client = null;
        // The client uses the caller's handler and is not stored in slaveClient, so it stays
        // separate from the main slave connection.
        if (slaveOnChatServerPort > 0) {
            InetSocketAddress slaveAddr = new InetSocketAddress(slaveOnChatServerIp, slaveOnChatServerPort);
            client = new TcpClient(handler, slaveAddr);
            try {
                // 30000 ms connect timeout. A failed connect returns null.
                if (client.connect(30000)) {
                    client.start();
                } else {
                    client = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return client;
    }
}
