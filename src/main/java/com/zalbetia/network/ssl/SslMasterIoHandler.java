package com.zalbetia.network.ssl;

import com.zalbetia.common.NetworkCommon;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

/**
 * Asks the master for the slave address after the hello, then hands off to the slave server. It
 * cycles through the masters on disconnect.
 */
public class SslMasterIoHandler extends SslHandlerBase {
	/**
	 * - cờ đánh dấu là tự động kết nối đến slave server khi vừa biết được địa chỉ của nó<br>
	 * - mặc định là true, do cần đi lấy địa chỉ slave server để login<br>
	 * - còn nếu gọi từ makeNewConnectionAndWaitForDone() => cờ này = false, vì hàm đó đã
	 * tự connect đến slave server
	 */
	private boolean autoConnectAndLoginToSlaveServer = true;
	private CountDownLatch countDownLatch = null;
	/**
	 * Static, so it is shared by every master handler. It counts the masters tried in the current
	 * round.
	 */
	private static int retry = 1;
	private boolean needReconnectIfCanNotGetSlaveServer = true;
	/**
	 * Grows 1.5x after each fully failed round, capped at maxDelayReconnect: 2000, 3000, 4500 …
	 * 45000 ms.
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

	@Override
	protected void onMessageReceived(Packet packet, SslTcpClient tcpClient) {
		System.out.println("From master server: " + packet);
		short service = packet.getService();
		if(service == ServiceType.GET_SERVER_ADDR.getValue())	{
			packet.decodeJson();
			try {
				int slavePort = packet.getFieldInt("port");
				String slaveIp = packet.getFieldString("ip");
				// Set before any disconnect below, so onDisconnected sees port > 0 and does not
				// retry the masters.
				SslConnectionManager.slaveOnChatServerIp = slaveIp;
				SslConnectionManager.slaveOnChatServerPort = slavePort;
				if(autoConnectAndLoginToSlaveServer == true)	{
					InetSocketAddress masterAddr = (InetSocketAddress) tcpClient.getSocket().getRemoteSocketAddress();
					// When the slave address equals the master's, the same socket is kept and only
					// its handler is swapped.
					if(masterAddr.getAddress().getHostAddress().equals(slaveIp) && masterAddr.getPort() == slavePort)	{
						//trung` slave server voi master server. Chuyen handler va login
						System.out.println("SlaveServer trung` MasterServer");
						// After this, masterClient and slaveClient are the same object.
						SslConnectionManager.slaveClient = SslConnectionManager.masterClient;
						SslConnectionManager.slaveClient.setHandler(new SslSlaveIoHandler());
						SslConnectionManager.loginToSlaveServer();
					}
					else	{
						//khong trung` slave, tien hanh ngat ket noi voi master, ket noi slave server
						System.out.println("SlaveServer KHONG trung` MasterServer");
						SslConnectionManager.masterClient.disconnect();
						SslConnectionManager.tryConnectToSlaveServer();
					}
				}
			}
			catch(JSONException exception)	{
				System.out.println("MasterServer tra ve loi~");
			}
			// Counted down even when the JSON fails, so the waiter is released before its 30 s
			// timeout.
			if(countDownLatch != null)	{
				//bao cho ben dang cho (makeNewConnectionAndWaitForDone)
				countDownLatch.countDown();
			}
		}
	}

	@Override
	protected void onConnected(SslTcpClient tcpClient) {
		System.out.println("+++++++++++++++++++++++++++Connected master server");
	}

	@Override
	protected void onHelloDone(SslTcpClient tcpClient) {
		Packet packet = new Packet(ServiceType.GET_SERVER_ADDR);
		tcpClient.send(packet);
	}

	@Override
	protected void onDisconnected(SslTcpClient tcpClient) {
		System.out.println("---------------------------Disconnected master server: " + SslConnectionManager.currentMasterServerIndex);
		/**
		 * ket noi' khong da^n den slave server thi xem` nhu m khong dung den
		 * master server nua, bo mojg lenh connect de` Slave server no ket noi
		 */
		if(SslConnectionManager.slaveOnChatServerPort == 0)	{
			// Each master is tried once per round, wrapping to index 0. With 3 masters, retry goes
			// 1, 2, 3, then the round ends.
			if(retry < NetworkCommon.listMasterOnChatServer.size())	{
				retry++;
				SslConnectionManager.currentMasterServerIndex++;
				if(SslConnectionManager.currentMasterServerIndex == NetworkCommon.listMasterOnChatServer.size())	{
					//da' duyet het tat ca, ve lai master dau^
					SslConnectionManager.currentMasterServerIndex = 0;
				}
				SslConnectionManager.tryConnectToMasterServer(NetworkCommon.listMasterOnChatServer.get(SslConnectionManager.currentMasterServerIndex), this);
			}
			else	{
				//da dao dua het tat ca cac server, khong connect dc cai nao lay ra dia chi slave
				System.out.println("khong den noi dc den master server nao: " + new Date());
				if(countDownLatch != null)	{
					//bao cho ben dang cho (makeNewConnectionAndWaitForDone)
					countDownLatch.countDown();
				}
				if(needReconnectIfCanNotGetSlaveServer == true)	{
					//cho truong~ hop' khong the ket noi duoc, va` ko con' cai nao khac de` ket noi
					try {
						// Sleeps on the thread that delivered the disconnect.
						Thread.sleep(currentDelayReconnect);
					} catch (InterruptedException exception) {
					}
					currentDelayReconnect = (int) (currentDelayReconnect * 1.5);
					if(currentDelayReconnect > maxDelayReconnect)	{
						currentDelayReconnect = maxDelayReconnect;
					}
					//1. gan lai retry 1
					//2. khoi tao lai danh sach server 
					//3. thu ket noi lai voi server hien tai
					retry = 1;
					// Rebuilds the list; the current index is reused as is.
					NetworkCommon.initAddr();
					SslConnectionManager.tryConnectToMasterServer(NetworkCommon.listMasterOnChatServer.get(SslConnectionManager.currentMasterServerIndex), this);
				}
			}
		}
	}

	/**
	 * @return the retry
	 */
	public static int getRetry() {
		return retry;
	}

	/**
	 * @param retry the retry to set
	 */
	public static void setRetry(int retry) {
		SslMasterIoHandler.retry = retry;
	}

	public boolean isNeedReconnectIfCanNotGetSlaveServer() {
		return needReconnectIfCanNotGetSlaveServer;
	}

	public void setNeedReconnectIfCanNotGetSlaveServer(boolean needReconnectIfCanNotGetSlaveServer) {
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

	/**
	 * Called when write done.
	 */
	@Override
	protected void onWriteCompleted(Packet packet, SslTcpClient tcpClient) {

	}

	public CountDownLatch getCountDownLatch() {
		return countDownLatch;
	}

	public void setCountDownLatch(CountDownLatch countDownLatch) {
		this.countDownLatch = countDownLatch;
	}
}
