package com.zalbetia;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.business.GetUserInfoManager;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.datasource.ContactDataSource;
import com.zalbetia.database.datasource.ConversationDataSource;
import com.zalbetia.database.handler.UserHandler;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.connect.SlaveIoHandler;
import com.zalbetia.network.connect.TcpClient;

import stubserver.StubServer;

/**
 * Base of the job tests: the stand-in servers run on this machine for each test (stubs/hosts points the
 * app's host names here), and the app's process-wide state is put back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;
	private FileLock portsLock;
	private final List<TestClient> clients = new ArrayList<TestClient>();
	/** Screens started by {@link #start(Class, Intent)}; closed after the test, before the servers stop. */
	protected final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		// the app's ports are fixed: test runs on one machine take them in turn
		portsLock = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "evriza-ports.lock"), "rw")
				.getChannel().lock();
		server = StubServer.start(8688, 80, 443);
		// process-wide singletons outlive a test: the receivers of an earlier test's screens, and the
		// database handles a late packet of the last test may have opened again
		reset(LocalBroadcastManager.class, "mInstance");
		reset(ContactDataSource.class, "contactDataSource");
		reset(ConversationDataSource.class, "conversationDataSource");
		reset(UserHandler.class, "mUserHandler");
	}

	@After
	public void stopServer() throws Exception {
		// screens unregister their receivers as they go
		for (int i = screens.size() - 1; i >= 0; i--) {
			try {
				screens.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		for (TestClient t : clients) {
			t.close();
		}
		// a dropped connection must not come back: a reconnect sleeping in SlaveIoHandler would sign in
		// again during the next test
		ConnectionManager.slaveOnChatServerPort = 0;
		for (TcpClient c; (c = ConnectionManager.slaveClient) != null && c.isAlive();) {
			((SlaveIoHandler) c.getHandler()).setNeedReconnect(false);
			c.disconnect();
			c.join(5000);
		}
		if (ConnectionManager.masterClient != null) {
			ConnectionManager.masterClient.disconnect();
		}
		// the sender thread must not be writing when the connection is dropped
		waitFor(new Condition() {
			public boolean holds() {
				return PacketSenderThread.getInstance().getState() != Thread.State.RUNNABLE;
			}
		});
		synchronized (PacketSenderThread.timerTasks) {
			for (TimerTask task : PacketSenderThread.timerTasks.values()) {
				task.cancel();
			}
			PacketSenderThread.timerTasks.clear();
		}
		UserManager.getInstance().clearAll();
		GetUserInfoManager.getInstance().clearAll();
		WaitForUserInfoPacket.getQueues().clear();
		WaitForUserInfoPacket.getGroupQueues().clear();
		if (server != null) {
			server.stop();
		}
		portsLock.channel().close();
		ConnectionManager.slaveClient = null;
		ConnectionManager.masterClient = null;
		ConnectionManager.loggedInSlaveServer = false;
		ConnectionManager.slaveOnChatServerPort = 0;
		Common.isConnecting = false;
		Common.userId = 0;
		Common.mSendPacketBusiness = null;
		Common.mMessageBusiness = null;
		NetworkCommon.phoneNumber = "";
		NetworkCommon.password = "";
		NetworkCommon.phoneToken = "";
		reset(ContactDataSource.class, "contactDataSource");
		reset(ConversationDataSource.class, "conversationDataSource");
		reset(UserHandler.class, "mUserHandler");
	}

	private static void reset(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The connection goes, as on the app's own sign-out (no reconnect). */
	protected static void dropConnection() {
		((SlaveIoHandler) ConnectionManager.slaveClient.getHandler()).setNeedReconnect(false);
		ConnectionManager.slaveClient.disconnect();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return !ConnectionManager.loggedInSlaveServer;
			}
		}));
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, at most 15 s. */
	protected static boolean waitFor(Condition condition) {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (condition.holds()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Starts a screen with the intent its caller built; it is closed after the test. */
	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		screens.add(controller);
		return controller.setup().get();
	}

	/** The options menu the window made for the action bar. */
	protected static Menu optionsMenu(Activity activity) throws Exception {
		activity.invalidateOptionsMenu();
		ShadowLooper.idleMainLooper();
		Method panel = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		panel.setAccessible(true);
		Object state = panel.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
		Field menu = state.getClass().getDeclaredField("menu");
		menu.setAccessible(true);
		return (Menu) menu.get(state);
	}

	/** Opens the chat's voice panel, records a two-second take and taps Done, as the user does. */
	protected static void recordVoice(Activity chat) {
		final View panel = chat.findViewById(R.id.v_voice);
		chat.findViewById(R.id.btn_attach_voice).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return panel.findViewById(R.id.im_control) != null;
			}
		}));
		panel.findViewById(R.id.im_control).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return "00:02".equals(((TextView) panel.findViewById(R.id.tv_time)).getText().toString());
			}
		}));
		panel.findViewById(R.id.im_control).performClick();
		panel.findViewById(R.id.btn_done).performClick();
	}

	protected interface Condition {
		boolean holds();
	}

	/** Another account (password "secret"), signed in over the protocol; closed after the test. */
	protected TestClient client(String phone) throws Exception {
		TestClient t = new TestClient(phone, Utils.md5("secret"));
		clients.add(t);
		return t;
	}

	/** Signs the app in as the given account, as the sign-in screen does, and waits for the login. */
	protected int login(String phone, String password) {
		ConnectionManager.makeConnectionAndLogin(phone, password);
		if (!waitFor(new Condition() {
			public boolean holds() {
				return ConnectionManager.loggedInSlaveServer && Common.userId != 0;
			}
		})) {
			throw new AssertionError("login failed: " + Common.errorText);
		}
		return Common.userId;
	}
}
