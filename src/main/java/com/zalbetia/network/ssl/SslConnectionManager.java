/*
 * Runs a two-stage connection: a master server is contacted only to learn a slave server's
 * address, and the client then connects and logs in on that slave. All state lives in static
 * fields (the two clients, the slave address, login flags and the current master index), and
 * SslMasterIoHandler and SslSlaveIoHandler read and write these fields from their callbacks.
 * makeConnectionAndLogin picks a path on a background thread: it logs in or reconnects directly
 * when a slave port is known, and otherwise connects to a randomly chosen master.
 * makeNewConnectionAndWaitForDone does the same lookup but blocks the caller and returns a
 * separate client.
 */
package com.zalbetia.network.ssl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zalbetia.common.Common;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SslConnectionManager	{
	/**
	 * master client là để connect đến master server
	 */
	public static SslTcpClient masterClient;
	/**
	 * slave client là để connect đến slave server
	 */
	public static SslTcpClient slaveClient;

	/**
	 * Tags passed to setConnectionType so a client records which kind of server it talks to.
	 */
	public static int CONNECTION_TYPE_MASTER = 1;
	public static int CONNECTION_TYPE_SLAVE = 2;

	public static String slaveOnChatServerIp;
	/**
	 * Zero means no slave address is known yet; every connect path tests this for greater than
	 * zero to decide whether it must go through a master first.
	 */
	public static int slaveOnChatServerPort = 0;
	/**
	 * Cleared by SslSlaveIoHandler on disconnect; SslPacketSenderThread parks outgoing packets
	 * while this is false.
	 */
	public static boolean loggedInSlaveServer = false;
	
	public static boolean loggedInOlaServer = false;
	
	/**
	 * vị trí master server hiện tại của danh sách NetworkCommon.listMasterOnChatServer
	 */
	public static int currentMasterServerIndex = 0;
	
	/**
	 * Replaces masterClient on every call. A null handler gets a default master handler, which
	 * connects to the slave by itself once the address arrives. A failed start is only printed.
	 */
	public static void tryConnectToMasterServer(InetSocketAddress addr, SslMasterIoHandler masterIoHandler)	{
		if(NetworkCommon.listMasterOnChatServer.isEmpty())	{
			NetworkCommon.initAddr();
		}
		if(masterIoHandler == null)	{
			masterIoHandler = new SslMasterIoHandler();
		}
		masterClient = new SslTcpClient(masterIoHandler, addr);
		masterClient.setConnectionType(CONNECTION_TYPE_MASTER);
		try {
			masterClient.start();
		} catch (Exception ex)	{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Does nothing until a slave port is known. The existing slave handler is reused so that its
	 * reconnect delay and flags carry over, since SslSlaveIoHandler.onDisconnected calls back into
	 * this method.
	 */
	public static void tryConnectToSlaveServer()	{
		if(slaveOnChatServerPort > 0)	{
			SslSlaveIoHandler slaveIoHandler = null;
			if(slaveClient != null)	{
				// The cast relies on slaveClient's handler being an SslSlaveIoHandler; the
				// master-reuse path in SslMasterIoHandler installs one before it logs in.
				slaveIoHandler = (SslSlaveIoHandler) slaveClient.getHandler();
			}
			else	{
				slaveIoHandler = new SslSlaveIoHandler();
			}
			slaveClient = new SslTcpClient(slaveIoHandler, slaveOnChatServerIp, slaveOnChatServerPort);
			slaveClient.setConnectionType(CONNECTION_TYPE_SLAVE);
			try {
				slaveClient.start();
			} catch (Exception ex)	{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Login vào slave server
	 */
	public static void loginToSlaveServer()	{
		Packet packet = new Packet(ServiceType.LOGIN);
		packet.setField("username", NetworkCommon.phoneNumber);
		// Only one credential is sent: a non-empty phone token wins and the password is omitted.
		if(NetworkCommon.phoneToken.length() > 0)	{
			packet.setField("phoneToken", NetworkCommon.phoneToken);
		}
		else	{
			packet.setField("password", NetworkCommon.password);
		}
		
		packet.setField("platform", 1);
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
		
		WindowManager wm = (WindowManager) Common.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// For example, a 1080 by 1920 display gives "1080*1920".
		String strScreenSize = width + "*" + height;
		
		packet.setField("screenSize", strScreenSize);
		String codecs = "";
		int densityDpi = Common.context.getResources().getDisplayMetrics().densityDpi;
		// DENSITY_XHIGH is 320 dpi, so a 240 dpi screen offers "ilbc;pcmu" and a 480 dpi screen
		// also offers speex at 16000 first.
		if(densityDpi < DisplayMetrics.DENSITY_XHIGH)	{
			//set codec cho dien thoai man hinh nho
			codecs = "ilbc;pcmu";
		}
		else	{
			codecs = "speex/16000;ilbc;pcmu";
		}
		packet.setField("audioCodecs", codecs);
		
		// Reconnect is enabled before sending so a drop of this session triggers
		// SslSlaveIoHandler's retry loop. A null slaveClient ends up in the catch and is only
		// printed.
		try	{
			((SslSlaveIoHandler) slaveClient.getHandler()).setNeedReconnect(true);
			slaveClient.send(packet);
		}
		catch(Exception exception)	{
			exception.printStackTrace();
		}
	}

	/**
	 * Stores the credentials that loginToSlaveServer reads later, then does all connecting on a
	 * new thread so the caller returns at once.
	 */
	public static void makeConnectionAndLogin(String phoneNumber, String password)	{
		Common.isConnecting = true;
		NetworkCommon.phoneNumber = phoneNumber;
		NetworkCommon.password = password;
		new Thread(new Runnable() {
			public void run() {
				if(NetworkCommon.listMasterOnChatServer.isEmpty())	{
					NetworkCommon.initAddr();
				}
				if(PacketSenderThread.getInstance().isRunning() == false)	{
					PacketSenderThread.getInstance().start();
				}
				if(slaveOnChatServerPort > 0)	{
					//neu da co slaveServer thi ket noi tha~ng vao slave server
					if(slaveClient != null && slaveClient.isConnected() == true)	{
						//ket noi thanh cong vao slave server
						loginToSlaveServer();
					}
					else	{
						//chua connect dc vao slave server thi thu ket noi lai
						tryConnectToSlaveServer();
					}
				}
				else	{
					//neu khong co~ slaveServer thi` tien hanh ket noi vao masterServer tim` slaveServer
					Random randomGenerator = new Random(); 
					// A random start spreads clients over the masters; SslMasterIoHandler's
					// failover walks forward from this index.
					currentMasterServerIndex = randomGenerator.nextInt(NetworkCommon.listMasterOnChatServer.size());
					tryConnectToMasterServer(NetworkCommon.listMasterOnChatServer.get(currentMasterServerIndex), null);
				}
			}
		}).start();
	}

	/**
	 * Blocks up to 30 s to learn the slave address, then opens a separate client with the given
	 * handler. Returns null if no slave address was obtained or the connection failed.
	 */
	public static SslTcpClient makeNewConnectionAndWaitForDone(SslHandlerBase handler) {
		SslTcpClient client;
		// The master is queried only when no slave port is known. Its handler has auto-connect
		// turned off and holds the latch, so it just records the address and counts down.
		if (slaveOnChatServerPort == 0)	{
			if(NetworkCommon.listMasterOnChatServer.isEmpty())	{
				NetworkCommon.initAddr();
			}
			Random randomGenerator = new Random();
			currentMasterServerIndex = randomGenerator.nextInt(NetworkCommon.listMasterOnChatServer.size());
			
			CountDownLatch countDownLatch = new CountDownLatch(1);
			SslMasterIoHandler masterIoHandler = new SslMasterIoHandler();
			masterIoHandler.setAutoConnectAndLoginToSlaveServer(false);
			masterIoHandler.setCountDownLatch(countDownLatch);
			tryConnectToMasterServer(NetworkCommon.listMasterOnChatServer.get(currentMasterServerIndex), masterIoHandler);
			
			try {
				// Returns early when the latch is counted down, either by an address reply or by
				// SslMasterIoHandler after every master failed; otherwise it returns after 30 s.
				// An interrupt is ignored.
				countDownLatch.await(30, TimeUnit.SECONDS);
			}
			catch(InterruptedException exception)	{
			}
			// The master link is needed only for the address, so it is closed once waiting ends.
			if(masterClient != null && masterClient.isConnected())	{
				masterClient.disconnect();
			}
			System.out.println("\n==================nhan dc dia chi Slave Server: " + slaveOnChatServerIp + ":" + slaveOnChatServerPort);
		}
		if (slaveOnChatServerPort > 0)	{
			InetSocketAddress slaveAddr = new InetSocketAddress(slaveOnChatServerIp, slaveOnChatServerPort);
			client = new SslTcpClient(handler, slaveAddr);
			
			try {
				// A false return yields null. An exception from connect or start is only printed,
				// and the client object is still returned.
				if(client.connect(30000) == false)	{
					client = null;
				}
				else	{
					client.start();
				}
			} catch (Exception ex)	{
				ex.printStackTrace();
			}
		}
		else	{
			client = null;
		}
		return client;
	}
}
