// Stand-in for the app's servers: the chat master (chat1/chat2.service.example:8688, answers GET_SERVER_ADDR)
// and the slave it names, both on one port, and (through WebServer) the HTTP and HTTPS hosts. Plain Java,
// data in memory. Start in-process with StubServer.start(chatPort, httpPort, httpsPort), or run main.
package stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
	static final short PING = 1, LOGIN = 2, MESSAGE = 4, HAVE_MESSAGE = 5, PRESENCE_NOTIFY = 12, FRIEND_LIST = 13,
			USER_INFO = 24, GET_SERVER_ADDR = 29, MESSAGE_REPORT = 30, CALL_INVITE = 31, FRIEND_LIST_DONE = 37,
			REGISTER_PUSH = 38, REGISTER_PUSH_RESPONSE = 39, UNREGISTER_PUSH = 40, UNREGISTER_PUSH_RESPONSE = 41,
			MAKE_CHAT_GROUP = 42, LEAVE_CHAT_GROUP = 43, INVITE_CHAT_GROUP = 44, MESSAGE_CHAT_GROUP = 45,
			ERROR_LOGGED_OTHER_CHANNEL = 49, SUGGEST_FRIEND = 50, MAKE_FRIEND = 61, MAKE_FRIEND_RESPONSE = 62,
			MAKE_FRIEND_RESPONSE_SERVER = 64, VIEW_PENDDING_FRIEND = 67, SEARCH_USER_BY_LOCATION = 68,
			DELETE_LOCATION = 69, MESSAGE_CHAT_GROUP_REPORT = 74, UNFRIEND = 83, BLOCK_USER = 87, UNBLOCK_USER = 88,
			LIST_LOCKED_USER = 89, CHANGE_PRIVACY = 90, UPDATE_USER_INFO = 91, SCHEDULE_MESSAGE_ADD = 94,
			SCHEDULE_MESSAGE_DELETE = 95, SCHEDULE_MESSAGE_VIEW_LIST = 96, GET_RELATIONSHIP_WITH_USER = 97,
			CHANGE_PASSWORD = 98, NUMBER_NOTIFICATION = 99, CHANGE_SERVER_TO = 100, HAVE_OFFLINE_MESSAGE = 103, MESSAGE_STICKER = 104,
			FRIEND_VIA_WIFI_JOIN = 108, FRIEND_VIA_WIFI_LEAVE = 109, CALL_STATUS_CHANGE = 110,
			LIST_STICKER_PACKET = 112, SEND_LOCATION = 113, PUSH_NOTIFICATION_SETTING = 120, MESSAGE_FILE_URL = 121,
			PUSH_NOTIFICATION_CURRENT_SETTING = 122, FACEBOOK_CONTACT = 124, FACEBOOK_CONTACT_DONE = 125,
			UPDATE_MY_FACEBOOK_INFO = 126, DELETE_MESSAGE = 127, NOTIFICATION = 128, VIEW_FRIEND_SUGGESTION = 134,
			DELETE_FRIEND_SUGGESTION = 135, USER_CHANGE_INFO_NOTIFY = 136, CHECK_CAN_CREATE_PASSWORD = 138,
			CREATE_PASSWORD = 139, NEW_FRIEND = 140, LIST_FRIEND_SAME_WIFI = 141, TYPING = 142,
			MAKE_CHAT_GROUP_NOTIFICATION = 143, INVITE_CHAT_GROUP_NOTIFICATION = 144,
			LEAVE_CHAT_GROUP_NOTIFICATION = 145, HAVE_MESSAGE_CHAT_GROUP = 146, GET_LIST_CHAT_GROUP = 147,
			CHAT_GROUP_INFO = 148, CHAT_GROUP_TYPING = 149, CHAT_GROUP_RENAME = 150, CHAT_GROUP_CANCEL_MESSAGE = 151,
			CHAT_GROUP_RENAME_NOTIFICATION = 152;

	static final Charset UTF8 = Charset.forName("UTF-8");
	/** Group ids live above every user id: the app keys conversations of both by one id. */
	static final int GROUP_BASE = 1000000;
	static final int PAGE = 20;
	static final String[] PUSH_KEYS = { "pushNotiWall", "pushNotiComment", "pushNotiLike", "pushNotiCommentWall",
			"pushNotiFriendRequest", "pushNotiFriendAccepted", "pushNotiFriendRejected", "pushNotiCommentAfterMe" };
	static final String[] PRIVACY_KEYS = { "privacyReceiveMessage", "privacyViewProfile", "privacyComment",
			"privacyPostProfile", "privacyVisitHomePage", "privacyViewCommentLike", "privacyAllowFindWifi" };
	/** The sender name the app's SmsReceiver accepts. */
	public static final String SMS_SENDER = "908";

	private static volatile StubServer current;
	private static volatile String[] lastSms;

	static class User {
		int id;
		String phone, login, pass, token, tempPass, gcmId, fbId, audioCodecs = "pcmu";
		String fullname = "", statusMessage = "", email = "", avatar = "";
		int sex = 2, modified = 1;
		long birthdayMs, lastVisit;
		Map<String, Integer> privacy = new HashMap<String, Integer>();
		Map<String, Boolean> push = new LinkedHashMap<String, Boolean>();
		Set<Integer> friends = new LinkedHashSet<Integer>(), requested = new LinkedHashSet<Integer>();
		Set<String> hiddenSuggestions = new LinkedHashSet<String>();
		Map<Integer, Integer> blocked = new LinkedHashMap<Integer, Integer>();
		List<byte[][]> queue = new ArrayList<byte[][]>();
		List<String> fbContacts = new ArrayList<String>();
		double lat, lon;
		boolean located;

		int pv(String k) {
			Integer v = privacy.get(k);
			return v == null ? (k.equals("privacyAllowFindWifi") ? 1 : 0) : v;
		}
	}

	static class Group {
		int id, admin;
		String name;
		List<Integer> members = new ArrayList<Integer>();
	}

	static class Schedule {
		int id, owner, to;
		String msg;
		long time;
		boolean sent;
	}

	static class Call {
		int callId, caller, callee;
		long start;
		boolean answered;
	}

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final Map<Integer, Schedule> schedules = new LinkedHashMap<Integer, Schedule>();
	final List<Call> calls = new ArrayList<Call>();
	final Map<Integer, Conn> online = new HashMap<Integer, Conn>();
	final Set<Integer> wifiWatchers = new LinkedHashSet<Integer>();
	final Map<String, Object[]> recent = new HashMap<String, Object[]>();
	final Map<String, String[]> codes = new HashMap<String, String[]>();
	final Map<String, Integer> smsCount = new HashMap<String, Integer>();
	final List<String> received = new ArrayList<String>();
	final Set<Conn> conns = Collections.synchronizedSet(new LinkedHashSet<Conn>());
	final SecureRandom random = new SecureRandom();
	/** Uploaded files by path, shared by the HTTP and HTTPS servers. */
	final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
	final AtomicInteger fileCounter = new AtomicInteger();
	int nextUser = 1, nextGroup = GROUP_BASE + 1, nextSchedule = 1;
	long clockAhead;
	boolean verbose = Boolean.getBoolean("stubserver.verbose");

	private ServerSocket chatSocket;
	/** Chat ports opened by moveClients. */
	private final List<ServerSocket> movedSockets = Collections.synchronizedList(new ArrayList<ServerSocket>());
	private WebServer http, https;
	private ScheduledExecutorService timer;
	private volatile boolean running;

	public static void main(String[] args) throws Exception {
		int chat = args.length > 0 ? Integer.parseInt(args[0]) : 8688;
		int web = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		int tls = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		StubServer s = start(chat, web, tls);
		s.verbose = true;
		int a = s.addUser("84900000001", "123456", "Demo One");
		int b = s.addUser("84900000002", "123456", "Demo Two");
		s.makeFriends(a, b);
		System.out.println("[stub] chat 127.0.0.1:" + s.chatPort() + ", http :" + s.httpPort() + ", https :"
				+ s.httpsPort() + "; demo accounts 84900000001 and 84900000002, password 123456");
	}

	/** Starts the chat listener and the web servers; a port of -1 leaves that server out, 0 picks a free port. */
	public static StubServer start(int chatPort, int httpPort, int httpsPort) throws IOException {
		StubServer s = new StubServer();
		s.running = true;
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		s.chatSocket = new ServerSocket(chatPort, 50, lo);
		s.timer = Executors.newSingleThreadScheduledExecutor(daemon("stub-timer"));
		try {
			if (httpPort >= 0) {
				s.http = new WebServer(s, lo, httpPort, false);
			}
			if (httpsPort >= 0) {
				s.https = new WebServer(s, lo, httpsPort, true);
			}
		} catch (IOException e) {
			s.stop();
			throw e;
		}
		final StubServer srv = s;
		daemon("stub-accept").newThread(new Runnable() {
			public void run() {
				srv.acceptLoop(srv.chatSocket);
			}
		}).start();
		final long pingMs = Long.getLong("stubserver.pingSeconds", 60) * 1000;
		s.timer.scheduleAtFixedRate(new Runnable() {
			long lastPing = System.currentTimeMillis();

			public void run() {
				try {
					srv.tick();
					if (System.currentTimeMillis() - lastPing >= pingMs) {
						lastPing = System.currentTimeMillis();
						srv.pingAll();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, 1, 1, TimeUnit.SECONDS);
		current = s;
		return s;
	}

	public void stop() {
		running = false;
		try {
			if (chatSocket != null) {
				chatSocket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		for (ServerSocket m : movedSockets.toArray(new ServerSocket[0])) {
			try {
				m.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		dropConnections();
		if (http != null) {
			http.stop();
		}
		if (https != null) {
			https.stop();
		}
		if (timer != null) {
			timer.shutdownNow();
		}
		if (current == this) {
			current = null;
		}
	}

	public static StubServer current() {
		return current;
	}

	/** The last SMS "sent": {phone digits, text}; the text carries the code as its only digits. */
	public static String[] lastSms() {
		return lastSms;
	}

	public int chatPort() {
		return chatSocket.getLocalPort();
	}

	public int httpPort() {
		return http == null ? -1 : http.port();
	}

	public int httpsPort() {
		return https == null ? -1 : https.port();
	}

	/** Every packet received so far, one line each: "service userId payload" (binary shown as JSON). */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	public synchronized int addUser(String phone, String password, String fullname) {
		User u = newUser(digits(phone));
		u.pass = password == null ? null : md5(password);
		u.fullname = fullname == null ? "" : fullname;
		return u.id;
	}

	public synchronized void makeFriends(int a, int b) {
		befriend(users.get(a), users.get(b));
	}

	public synchronized int userId(String phone) {
		User u = byPhone(phone);
		return u == null ? 0 : u.id;
	}

	public synchronized boolean isOnline(int userId) {
		return online.containsKey(userId);
	}

	/** The verification code last sent by SMS to this number, or null. */
	public synchronized String smsCode(String phone) {
		String[] c = codes.get(digits(phone));
		return c == null ? null : c[0];
	}

	// ------------------------------------------------------------------ connections

	static ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	/** Closes every client connection, as a dropped network link would; the accounts stay. */
	public void dropConnections() {
		for (Conn c : conns.toArray(new Conn[0])) {
			c.close();
		}
	}

	/**
	 * Opens one more chat port of this server and tells every online client to move there
	 * (CHANGE_SERVER_TO; now != 0 asks for the move at once). Returns the new port.
	 */
	public int moveClients(int now) throws IOException {
		final ServerSocket moved = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		movedSockets.add(moved);
		daemon("stub-accept").newThread(new Runnable() {
			public void run() {
				acceptLoop(moved);
			}
		}).start();
		synchronized (this) {
			for (Conn c : online.values()) {
				c.send(CHANGE_SERVER_TO, Json.map("now", now, "ip", "127.0.0.1", "port", moved.getLocalPort()));
			}
		}
		return moved.getLocalPort();
	}

	void acceptLoop(ServerSocket listener) {
		while (running) {
			try {
				Socket s = listener.accept();
				s.setTcpNoDelay(true);
				final Conn c = new Conn(s);
				conns.add(c);
				daemon("stub-conn").newThread(c).start();
			} catch (IOException e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	/** One client socket: frames are 2 magic bytes, short length, short service, payload. */
	class Conn implements Runnable {
		final Socket socket;
		OutputStream out;
		byte[] magic = { 'I', 'M' };
		int uid;
		volatile boolean closed;

		Conn(Socket s) throws IOException {
			socket = s;
			out = s.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[6];
				while (!closed) {
					in.readFully(head);
					ByteBuffer b = ByteBuffer.wrap(head);
					byte[] m = { b.get(), b.get() };
					short len = b.getShort(), svc = b.getShort();
					if (len < 0) {
						break;
					}
					byte[] data = new byte[len];
					in.readFully(data);
					magic = m;
					handle(this, svc, data);
				}
			} catch (IOException e) {
				// the client went away
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				close();
				disconnected(this);
			}
		}

		boolean send(short svc, Object payload) {
			byte[] data = payload instanceof byte[] ? (byte[]) payload : Json.write(payload).getBytes(UTF8);
			if (data.length > Short.MAX_VALUE) {
				System.out.println("[stub] payload too long for service " + svc + ", dropped");
				return false;
			}
			ByteBuffer b = ByteBuffer.allocate(data.length + 6);
			b.put(magic).putShort((short) data.length).putShort(svc).put(data);
			synchronized (this) {
				try {
					out.write(b.array());
					out.flush();
					return true;
				} catch (IOException e) {
					close();
					return false;
				}
			}
		}

		void close() {
			closed = true;
			conns.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	synchronized void disconnected(Conn c) {
		if (c.uid == 0 || online.get(c.uid) != c) {
			return;
		}
		online.remove(c.uid);
		User me = users.get(c.uid);
		me.lastVisit = now();
		for (int f : me.friends) {
			send(f, PRESENCE_NOTIFY, Json.map("userId", me.id, "status", 0));
		}
		if (wifiWatchers.remove(me.id)) {
			for (int w : wifiWatchers) {
				send(w, FRIEND_VIA_WIFI_LEAVE, Json.map("userId", me.id));
			}
		}
		for (Iterator<Call> it = calls.iterator(); it.hasNext();) {
			Call call = it.next();
			if (call.caller == me.id || call.callee == me.id) {
				int other = call.caller == me.id ? call.callee : call.caller;
				send(other, CALL_STATUS_CHANGE, Json.map("from", me.id, "to", other, "callId", call.callId, "status", 700,
						"answered", call.answered ? 1 : 0, "duration", 0.0));
				it.remove();
			}
		}
	}

	synchronized void pingAll() {
		for (Conn c : online.values()) {
			c.send(PING, new byte[0]);
		}
	}

	/** Sends to a user if online; false if not. */
	boolean send(int uid, short svc, Object payload) {
		Conn c = online.get(uid);
		return c != null && c.send(svc, payload);
	}

	/** Sends now, or keeps the packet for the user's next login (JSON gets the time it was sent). */
	boolean sendOrQueue(int uid, short svc, Object payload) {
		if (send(uid, svc, payload)) {
			return true;
		}
		User u = users.get(uid);
		if (u != null) {
			if (payload instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> m = new LinkedHashMap<String, Object>((Map<String, Object>) payload);
				m.put("time", now());
				payload = m;
			}
			byte[] data = payload instanceof byte[] ? (byte[]) payload : Json.write(payload).getBytes(UTF8);
			u.queue.add(new byte[][] { { (byte) (svc >> 8), (byte) svc }, data });
		}
		return false;
	}

	// ------------------------------------------------------------------ dispatch

	static boolean binary(short svc) {
		return svc == MESSAGE || svc == MESSAGE_REPORT || svc == 27;
	}

	synchronized void handle(Conn c, short svc, byte[] data) {
		Map<String, Object> j;
		if (svc == MESSAGE && data.length >= 8) {
			ByteBuffer b = ByteBuffer.wrap(data);
			j = Json.map("msgId", b.getInt(), "to", b.getInt(), "text", new String(data, 8, data.length - 8, UTF8));
		} else if (svc == MESSAGE_REPORT && data.length >= 8) {
			ByteBuffer b = ByteBuffer.wrap(data);
			j = Json.map("msgId", b.getInt(), "sender", b.getInt());
		} else if (binary(svc)) {
			j = Json.map("length", data.length);
		} else {
			Object o = Json.parse(new String(data, UTF8));
			j = o instanceof List ? Json.map("list", o) : Json.obj(new String(data, UTF8));
		}
		String line = svc + " " + c.uid + " " + Json.write(j);
		received.add(line);
		if (verbose) {
			System.out.println("[stub] <- " + line);
		}
		if (svc == GET_SERVER_ADDR) {
			// master and slave are this one port: name the address the client reached
			c.send(GET_SERVER_ADDR, Json.map("ip", c.socket.getLocalAddress().getHostAddress(), "port",
					c.socket.getLocalPort()));
			return;
		}
		if (svc == LOGIN) {
			login(c, j);
			return;
		}
		User me = users.get(c.uid);
		if (me == null || online.get(me.id) != c) {
			return;
		}
		switch (svc) {
		case PING:
			break;
		case MESSAGE:
			if (data.length >= 8) {
				int msgId = Json.i(j, "msgId", 0), to = Json.i(j, "to", 0);
				ack(c, msgId, to, deliver(me, to, MESSAGE, msgId, j));
			}
			break;
		case MESSAGE_REPORT:
			if (data.length >= 8) {
				ByteBuffer b = ByteBuffer.allocate(8).putInt(Json.i(j, "msgId", 0)).putInt(me.id);
				sendOrQueue(Json.i(j, "sender", 0), MESSAGE_REPORT, b.array());
			}
			break;
		case MESSAGE_STICKER:
		case SEND_LOCATION:
		case MESSAGE_FILE_URL:
			ack(c, Json.i(j, "id", 0), Json.i(j, "to", 0), deliver(me, Json.i(j, "to", 0), svc, Json.i(j, "id", 0), j));
			break;
		case DELETE_MESSAGE:
			if (users.containsKey(Json.i(j, "to", 0))) {
				sendOrQueue(Json.i(j, "to", 0), DELETE_MESSAGE, Json.map("id", Json.i(j, "id", 0), "from", me.id));
			}
			break;
		case TYPING: {
			int to = Json.i(j, "to", Json.i(j, "userId", 0));
			if (!blockedBetween(me, users.get(to))) {
				send(to, TYPING, Json.map("from", me.id));
			}
			break;
		}
		case USER_INFO:
			userInfo(c, me, j);
			break;
		case MAKE_FRIEND:
			makeFriend(c, me, j);
			break;
		case MAKE_FRIEND_RESPONSE:
			friendResponse(c, me, j);
			break;
		case VIEW_PENDDING_FRIEND:
			pending(c, me, j);
			break;
		case VIEW_FRIEND_SUGGESTION:
			c.send(VIEW_FRIEND_SUGGESTION, Json.map("friends", suggestions(me)));
			break;
		case DELETE_FRIEND_SUGGESTION:
			for (Object o : asList(j.get("list"))) {
				me.hiddenSuggestions.add(String.valueOf(o));
			}
			break;
		case UNFRIEND:
			unfriend(c, me, j);
			break;
		case BLOCK_USER: {
			int t = Json.i(j, "targetUser", 0), type = Json.i(j, "type", 3);
			boolean ok = users.containsKey(t) && t != me.id;
			if (ok) {
				me.blocked.put(t, type);
			}
			c.send(BLOCK_USER, Json.map("r", ok ? 1 : -1, "type", type, "targetUser", t));
			break;
		}
		case UNBLOCK_USER: {
			int t = Json.i(j, "targetUser", 0);
			me.blocked.remove(t);
			c.send(UNBLOCK_USER, Json.map("targetUser", t));
			break;
		}
		case GET_RELATIONSHIP_WITH_USER: {
			int t = Json.i(j, "targetUser", 0);
			Integer type = me.blocked.get(t);
			c.send(GET_RELATIONSHIP_WITH_USER, Json.map("r", users.containsKey(t) ? 1 : -1, "targetUser", t,
					"blockType", type == null ? 0 : type));
			break;
		}
		case LIST_LOCKED_USER: {
			List<Object> all = new ArrayList<Object>();
			for (Map.Entry<Integer, Integer> e : me.blocked.entrySet()) {
				Map<String, Object> m = brief(users.get(e.getKey()));
				m.put("blockType", e.getValue());
				all.add(m);
			}
			int page = Math.max(1, Json.i(j, "page", 1));
			c.send(LIST_LOCKED_USER, Json.map("friends", page(all, page), "noMore", page * PAGE >= all.size()));
			break;
		}
		case CHECK_CAN_CREATE_PASSWORD:
			c.send(CHECK_CAN_CREATE_PASSWORD, Json.map("r", me.pass == null ? 1 : -1));
			break;
		case CREATE_PASSWORD: {
			String p = Json.s(j, "newPassword", "");
			boolean ok = me.pass == null && p.length() > 0;
			if (ok) {
				me.pass = p.toLowerCase();
			}
			c.send(CREATE_PASSWORD, Json.map("r", ok ? 1 : -1));
			break;
		}
		case CHANGE_PASSWORD: {
			boolean ok = passwordMatches(me, Json.s(j, "oldPassword", "")) && Json.s(j, "newPassword", "").length() > 0;
			if (ok) {
				me.pass = Json.s(j, "newPassword", "").toLowerCase();
			}
			c.send(CHANGE_PASSWORD, Json.map("r", ok ? 1 : -1));
			break;
		}
		case CHANGE_PRIVACY:
			for (String k : PRIVACY_KEYS) {
				if (j.containsKey(k)) {
					me.privacy.put(k, Json.i(j, k, 0));
				}
			}
			c.send(CHANGE_PRIVACY, Json.map("r", 1));
			break;
		case PUSH_NOTIFICATION_CURRENT_SETTING: {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (String k : PUSH_KEYS) {
				m.put(k, !Boolean.FALSE.equals(me.push.get(k)));
			}
			c.send(PUSH_NOTIFICATION_CURRENT_SETTING, m);
			break;
		}
		case PUSH_NOTIFICATION_SETTING:
			for (String k : PUSH_KEYS) {
				if (j.containsKey(k)) {
					me.push.put(k, Json.i(j, k, 1) != 0);
				}
			}
			break;
		case REGISTER_PUSH:
			me.gcmId = Json.s(j, "id", null);
			c.send(REGISTER_PUSH_RESPONSE, Json.map("r", me.gcmId != null ? 1 : 0));
			break;
		case UNREGISTER_PUSH:
			me.gcmId = null;
			c.send(UNREGISTER_PUSH_RESPONSE, Json.map("r", 1));
			break;
		case UPDATE_USER_INFO:
			if (j.containsKey("fullname")) {
				me.fullname = Json.s(j, "fullname", "");
			}
			if (j.containsKey("statusMessage")) {
				me.statusMessage = Json.s(j, "statusMessage", "");
			}
			if (j.containsKey("sex")) {
				me.sex = Json.i(j, "sex", me.sex);
			}
			if (j.containsKey("birthday")) {
				me.birthdayMs = Json.l(j, "birthday", 0);
			}
			if (j.containsKey("email")) {
				me.email = Json.s(j, "email", "");
			}
			if (Json.i(j, "deleteAvatar", 0) == 1) {
				me.avatar = "";
			}
			c.send(UPDATE_USER_INFO, Json.map("r", 1));
			profileChanged(me);
			break;
		case USER_CHANGE_INFO_NOTIFY:
			profileChanged(me);
			break;
		case UPDATE_MY_FACEBOOK_INFO:
			me.fbId = Json.s(j, "id", null);
			break;
		case FACEBOOK_CONTACT:
			for (Object o : asList(j.containsKey("list") ? j.get("list") : j.get("friends"))) {
				me.fbContacts.add(String.valueOf(o instanceof Map ? ((Map<?, ?>) o).get("id") : o));
			}
			break;
		case FACEBOOK_CONTACT_DONE: {
			List<Object> list = new ArrayList<Object>();
			for (User u : users.values()) {
				if (u.fbId != null && me.fbContacts.contains(u.fbId) && u != me) {
					list.add(entry(u, me, relType(me, u)));
				}
			}
			me.fbContacts.clear();
			c.send(SUGGEST_FRIEND, Json.map("friends", list));
			break;
		}
		case LIST_FRIEND_SAME_WIFI:
			sameWifi(c, me);
			break;
		case SEARCH_USER_BY_LOCATION:
			nearby(c, me, j);
			break;
		case DELETE_LOCATION:
			me.located = false;
			c.send(DELETE_LOCATION, Json.map("r", 1));
			break;
		case SCHEDULE_MESSAGE_ADD:
			scheduleAdd(c, me, j);
			break;
		case SCHEDULE_MESSAGE_VIEW_LIST:
			scheduleList(c, me, j);
			break;
		case SCHEDULE_MESSAGE_DELETE: {
			int id = Json.i(j, "msgId", 0);
			Schedule s = schedules.get(id);
			boolean ok = s != null && s.owner == me.id;
			if (ok) {
				schedules.remove(id);
			}
			c.send(SCHEDULE_MESSAGE_DELETE, Json.map("r", ok ? 1 : -1, "msgId", id));
			break;
		}
		case LIST_STICKER_PACKET: {
			List<Object> packs = new ArrayList<Object>();
			for (int id = 2; id <= WebServer.STICKER_PACKS; id++) {
				String base = "http://app.example/sticker/" + id;
				packs.add(Json.map("id", id, "name", "Pack " + id, "mini_cover", base + "/mini_cover.png",
						"full_cover", base + "/full_cover.png", "url", base + ".zip"));
			}
			c.send(LIST_STICKER_PACKET, Json.map("packets", packs));
			break;
		}
		case CALL_INVITE:
			callInvite(me, j);
			break;
		case CALL_STATUS_CHANGE:
			callStatus(me, j);
			break;
		default:
			if (svc >= MAKE_CHAT_GROUP && svc <= MESSAGE_CHAT_GROUP || svc >= HAVE_MESSAGE_CHAT_GROUP
					|| svc == MESSAGE_CHAT_GROUP_REPORT) {
				group(c, me, svc, j);
			}
		}
	}

	// ------------------------------------------------------------------ login and users

	void login(Conn c, Map<String, Object> j) {
		String name = Json.s(j, "username", "");
		User u = byPhone(name);
		String token = Json.s(j, "phoneToken", "");
		boolean ok = u != null && (token.length() > 0 ? token.equals(u.token)
				: passwordMatches(u, Json.s(j, "password", "")));
		if (!ok) {
			c.send(LOGIN, Json.map("resultCode", -1));
			return;
		}
		Conn old = online.get(u.id);
		if (old != null && old != c) {
			old.send(ERROR_LOGGED_OTHER_CHANNEL, new byte[0]);
			old.close();
		}
		if (c.uid != 0 && c.uid != u.id && online.get(c.uid) == c) {
			online.remove(c.uid);
		}
		online.put(u.id, c);
		c.uid = u.id;
		u.login = name;
		u.audioCodecs = Json.s(j, "audioCodecs", "pcmu");
		u.lastVisit = now();
		Map<String, Object> r = Json.map("resultCode", 1);
		for (String k : PRIVACY_KEYS) {
			r.put(k, u.pv(k));
		}
		r.put("privacyAllowFindWifi", u.pv("privacyAllowFindWifi") != 0);
		r.put("sex", u.sex);
		r.put("avatarSmall", u.avatar);
		r.put("userId", u.id);
		r.put("phoneNumber", name);
		r.put("fullname", u.fullname);
		r.put("fullnameAscii", ascii(u.fullname));
		r.put("statusMessage", u.statusMessage);
		r.put("birthday", (int) (u.birthdayMs / 1000));
		r.put("email", u.email);
		c.send(LOGIN, r);
		List<Object> list = new ArrayList<Object>();
		Set<Integer> rel = new LinkedHashSet<Integer>(u.friends);
		rel.addAll(u.requested);
		for (int f : rel) {
			list.add(entry(users.get(f), u, relType(u, users.get(f))));
			if (list.size() == 40) {
				c.send(FRIEND_LIST, Json.map("friends", list));
				list = new ArrayList<Object>();
			}
		}
		if (!list.isEmpty() || rel.isEmpty()) {
			c.send(FRIEND_LIST, Json.map("friends", list));
		}
		c.send(FRIEND_LIST_DONE, new byte[0]);
		List<byte[][]> q = u.queue;
		u.queue = new ArrayList<byte[][]>();
		for (byte[][] p : q) {
			short svc = (short) (((p[0][0] & 0xff) << 8) | (p[0][1] & 0xff));
			c.send(svc, p[1]);
		}
		int pending = requestsTo(u).size();
		c.send(NUMBER_NOTIFICATION, Json.map("requestMakeFriend", pending, "friendSuggestion", suggestions(u).size()));
		for (int f : u.friends) {
			send(f, PRESENCE_NOTIFY, Json.map("userId", u.id, "status", 1));
		}
	}

	boolean passwordMatches(User u, String p) {
		return u.pass != null && p.length() > 0 && p.equalsIgnoreCase(u.pass);
	}

	User newUser(String phone) {
		User u = new User();
		u.id = nextUser++;
		u.phone = phone;
		u.login = phone;
		u.lastVisit = now();
		users.put(u.id, u);
		return u;
	}

	/** Phone numbers match on their digits: the app logs in with "+" and searches without. */
	User byPhone(String phone) {
		String d = digits(phone);
		for (User u : users.values()) {
			if (d.length() > 0 && d.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	int status(User u) {
		return online.containsKey(u.id) ? 1 : 0;
	}

	Map<String, Object> brief(User u) {
		return Json.map("userId", u.id, "fullname", u.fullname, "fullnameAscii", ascii(u.fullname), "avatarSmall",
				u.avatar, "sex", u.sex, "status", status(u), "statusMessage", u.statusMessage, "lastVisitDate",
				(int) u.lastVisit);
	}

	Map<String, Object> entry(User u, User viewer, int relType) {
		Map<String, Object> m = brief(u);
		m.put("privacyComment", u.pv("privacyComment"));
		m.put("privacyReceiveMessage", u.pv("privacyReceiveMessage"));
		m.put("privacyPostProfile", u.pv("privacyPostProfile"));
		m.put("privacyViewProfile", u.pv("privacyViewProfile"));
		m.put("modified", u.modified);
		m.put("relType", relType);
		m.put("type", 0);
		if (viewer.friends.contains(u.id)) {
			m.put("phoneNumber", u.login);
		}
		return m;
	}

	/** 2 friends, 1 request sent by the viewer, 0 none. */
	int relType(User viewer, User u) {
		return viewer.friends.contains(u.id) ? 2 : viewer.requested.contains(u.id) ? 1 : 0;
	}

	void userInfo(Conn c, User me, Map<String, Object> j) {
		int purpose = Json.i(j, "purpose", 0);
		String name = Json.s(j, "username", "");
		int id = Json.i(j, "userId", 0);
		User u = id > 0 ? users.get(id) : byPhone(name);
		// a number searched for is whole with its country code: 6 to 15 digits
		if (id <= 0 && (digits(name).length() < 6 || digits(name).length() > 15)) {
			c.send(USER_INFO, Json.map("purpose", purpose, "error", 2));
		} else if (u == null) {
			c.send(USER_INFO, Json.map("purpose", purpose, "error", 1, "userId", id));
		} else {
			Map<String, Object> m = entry(u, me, relType(me, u));
			m.put("purpose", purpose);
			m.put("error", 0);
			c.send(USER_INFO, m);
		}
	}

	void profileChanged(User me) {
		me.modified++;
		Map<String, Object> m = brief(me);
		m.put("modified", me.modified);
		for (int f : me.friends) {
			send(f, PRESENCE_NOTIFY, m);
		}
	}

	// ------------------------------------------------------------------ friends

	boolean blockedBetween(User a, User b) {
		return b != null && (a.blocked.containsKey(b.id) || b.blocked.containsKey(a.id));
	}

	void befriend(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
		a.requested.remove(b.id);
		b.requested.remove(a.id);
	}

	List<User> requestsTo(User me) {
		List<User> r = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.requested.contains(me.id)) {
				r.add(u);
			}
		}
		return r;
	}

	void makeFriend(Conn c, User me, Map<String, Object> j) {
		int to = Json.i(j, "to", 0);
		User t = to > 0 ? users.get(to) : byPhone(Json.s(j, "toUsername", ""));
		int r;
		if (t == null || t == me || blockedBetween(me, t)) {
			r = -3;
		} else if (me.friends.contains(t.id)) {
			r = -1;
		} else if (me.requested.contains(t.id)) {
			r = -2;
		} else if (me.friends.size() >= 1000) {
			r = -4;
		} else if (t.requested.contains(me.id)) {
			r = 2;
			befriend(me, t);
			sendOrQueue(t.id, NEW_FRIEND, Json.map("friends", Arrays.asList(entry(me, t, 2))));
			sendOrQueue(t.id, NOTIFICATION, Json.map("user", me.id, "type", 4));
			sendOrQueue(me.id, NEW_FRIEND, Json.map("friends", Arrays.asList(entry(t, me, 2))));
		} else {
			r = 1;
			me.requested.add(t.id);
			send(t.id, NUMBER_NOTIFICATION, Json.map("newRequestMakeFriend", 1, "requestFriendFromUserId", me.id,
					"requestFriendFromFullname", me.fullname));
		}
		c.send(MAKE_FRIEND, Json.map("r", r, "to", t == null ? to : t.id));
	}

	void friendResponse(Conn c, User me, Map<String, Object> j) {
		int res = Json.i(j, "res", 0), id = Json.i(j, "userId", 0);
		User from = id > 0 ? users.get(id) : byPhone(Json.s(j, "username", ""));
		if (from == null || !from.requested.contains(me.id)) {
			c.send(MAKE_FRIEND_RESPONSE_SERVER, Json.map("r", -1, "userId", id, "type", res));
			return;
		}
		from.requested.remove(me.id);
		if (res == 1) {
			befriend(me, from);
		}
		// the new friend is announced before the answer: the app stores a new friend only as a new row
		if (res == 1) {
			c.send(NEW_FRIEND, Json.map("friends", Arrays.asList(entry(from, me, 2))));
		}
		c.send(MAKE_FRIEND_RESPONSE_SERVER, Json.map("r", 1, "userId", from.id, "type", res));
		if (res == 1) {
			sendOrQueue(from.id, NEW_FRIEND, Json.map("friends", Arrays.asList(entry(me, from, 2))));
			sendOrQueue(from.id, NOTIFICATION, Json.map("user", me.id, "type", 4));
		}
	}

	void pending(Conn c, User me, Map<String, Object> j) {
		int type = Json.i(j, "requestType", 0), page = Math.max(1, Json.i(j, "page", 1));
		List<Object> all = new ArrayList<Object>();
		if (type == 1) {
			for (int id : me.requested) {
				all.add(brief(users.get(id)));
			}
		} else {
			for (User u : requestsTo(me)) {
				all.add(brief(u));
			}
		}
		c.send(VIEW_PENDDING_FRIEND, Json.map("friends", page(all, page), "requestType", type, "noMore",
				page * PAGE >= all.size()));
	}

	/** People the user may know: everyone not yet related, most mutual friends first. */
	List<Object> suggestions(final User me) {
		List<User> cand = new ArrayList<User>();
		for (User u : users.values()) {
			if (u != me && relType(me, u) == 0 && !u.requested.contains(me.id) && !blockedBetween(me, u)
					&& !me.hiddenSuggestions.contains("s" + u.id) && u.fullname.length() > 0) {
				cand.add(u);
			}
		}
		Collections.sort(cand, new Comparator<User>() {
			public int compare(User a, User b) {
				return mutual(me, b) - mutual(me, a);
			}
		});
		List<Object> r = new ArrayList<Object>();
		for (User u : cand.subList(0, Math.min(30, cand.size()))) {
			Map<String, Object> m = entry(u, me, 0);
			m.put("id", "s" + u.id);
			r.add(m);
		}
		return r;
	}

	int mutual(User a, User b) {
		int n = 0;
		for (int f : a.friends) {
			n += b.friends.contains(f) ? 1 : 0;
		}
		return n;
	}

	void unfriend(Conn c, User me, Map<String, Object> j) {
		int t = Json.i(j, "targetUserId", Json.i(j, "userId", Json.i(j, "to", Json.i(j, "targetUser", 0))));
		int type = Json.i(j, "type", 2);
		User u = users.get(t);
		if (u != null) {
			me.requested.remove(t);
			u.requested.remove(me.id);
			if (type == 2) {
				me.friends.remove(t);
				u.friends.remove(me.id);
			}
		}
		c.send(UNFRIEND, Json.map("r", u != null ? 1 : -1, "type", type, "targetUserId", t));
	}

	static List<Object> page(List<Object> all, int page) {
		int from = Math.min(all.size(), (page - 1) * PAGE);
		return new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + PAGE)));
	}

	static List<?> asList(Object o) {
		return o instanceof List ? (List<?>) o : Collections.emptyList();
	}

	// ------------------------------------------------------------------ one-to-one messages

	/** Routes a message; returns the ack code: 1 delivered, 0 kept for later, -1 no such user, -2 friends only, -3 blocked. */
	int deliver(User me, int to, short svc, int msgId, Map<String, Object> j) {
		User t = users.get(to);
		if (t == null) {
			return -1;
		}
		if (blockedBetween(me, t)) {
			return -3;
		}
		if (t.pv("privacyReceiveMessage") == 2 && !t.friends.contains(me.id)) {
			return -2;
		}
		String key = svc + ":" + me.id + ":" + to + ":" + msgId;
		Object[] seen = recent.get(key);
		if (seen != null) {
			return (Integer) seen[1];
		}
		int r;
		if (svc == MESSAGE) {
			byte[] text = Json.s(j, "text", "").getBytes(UTF8);
			if (send(to, HAVE_MESSAGE, ByteBuffer.allocate(8 + text.length).putInt(msgId).putInt(me.id).put(text).array())) {
				r = 1;
			} else {
				t.queue.add(new byte[][] { { 0, (byte) HAVE_OFFLINE_MESSAGE }, ByteBuffer.allocate(12 + text.length)
						.putInt((int) now()).putInt(msgId).putInt(me.id).put(text).array() });
				r = 0;
			}
		} else {
			Map<String, Object> m = forward(me, j);
			m.remove("to");
			r = sendOrQueue(to, svc, m) ? 1 : 0;
		}
		recent.put(key, new Object[] { System.currentTimeMillis(), r });
		return r;
	}

	/** A copy of what a sender sent, in the form receivers read: from, lat/long as text, duration as a decimal. */
	static Map<String, Object> forward(User me, Map<String, Object> j) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(j);
		m.put("from", me.id);
		if (m.containsKey("lat")) {
			m.put("lat", String.valueOf(Json.d(j, "lat", 0)));
			m.put("long", String.valueOf(Json.d(j, "long", 0)));
		}
		if (m.containsKey("duration")) {
			m.put("duration", Json.d(j, "duration", 0));
		}
		if (Json.i(j, "msgSenderId", 0) == 0) {
			m.remove("msgSenderId");
		}
		return m;
	}

	void ack(Conn c, int msgId, int to, int r) {
		c.send(MESSAGE, ByteBuffer.allocate(10).putInt(msgId).putInt(to).putShort((short) r).array());
	}

	// ------------------------------------------------------------------ groups

	void group(Conn c, User me, short svc, Map<String, Object> j) {
		Group g = groups.get(Json.i(j, "group", 0));
		if (svc == GET_LIST_CHAT_GROUP) {
			List<Object> list = new ArrayList<Object>();
			for (Group x : groups.values()) {
				if (x.members.contains(me.id)) {
					list.add(Json.map("groupId", x.id, "name", x.name, "admin", x.admin, "members", x.members));
				}
			}
			c.send(GET_LIST_CHAT_GROUP, list);
			return;
		}
		if (svc == MAKE_CHAT_GROUP) {
			Set<Integer> ids = new LinkedHashSet<Integer>();
			ids.add(me.id);
			for (int id : Json.ints(j, "members")) {
				if (users.containsKey(id)) {
					ids.add(id);
				}
			}
			String name = Json.s(j, "name", "");
			for (Group x : groups.values()) {
				if (x.admin == me.id && x.name.equals(name) && new LinkedHashSet<Integer>(x.members).equals(ids)) {
					c.send(MAKE_CHAT_GROUP, Json.map("r", 2, "name", x.name, "group", x.id, "admin", x.admin, "members",
							x.members));
					return;
				}
			}
			g = new Group();
			g.id = nextGroup++;
			g.name = name;
			g.admin = me.id;
			g.members.addAll(ids);
			groups.put(g.id, g);
			c.send(MAKE_CHAT_GROUP, Json.map("r", 1, "name", g.name, "group", g.id, "admin", g.admin, "members", g.members));
			toMembers(g, 0, MAKE_CHAT_GROUP_NOTIFICATION, Json.map("name", g.name, "group", g.id, "admin", g.admin,
					"members", g.members), true);
			return;
		}
		if (g == null) {
			if (svc == MESSAGE_CHAT_GROUP) {
				c.send(MESSAGE_CHAT_GROUP, Json.map("msgId", Json.i(j, "msgId", 0), "r", -3, "group", Json.i(j, "group", 0)));
			}
			return;
		}
		if (svc == CHAT_GROUP_INFO) {
			List<Object> ms = new ArrayList<Object>();
			for (int id : g.members) {
				User u = users.get(id);
				ms.add(Json.map("userId", u.id, "fullname", u.fullname, "fullnameAscii", ascii(u.fullname), "avatar90",
						u.avatar, "online", status(u), "sex", u.sex, "lastVisitDate", u.lastVisit));
			}
			c.send(CHAT_GROUP_INFO, Json.map("group", g.id, "name", g.name, "admin", g.admin, "members", ms));
			return;
		}
		boolean member = g.members.contains(me.id);
		switch (svc) {
		case MESSAGE_CHAT_GROUP: {
			int msgId = Json.i(j, "msgId", 0);
			String key = "g:" + me.id + ":" + g.id + ":" + msgId;
			if (member && !recent.containsKey(key)) {
				recent.put(key, new Object[] { System.currentTimeMillis(), 1 });
				Map<String, Object> m = forward(me, j);
				if (!m.containsKey("type")) {
					m.put("type", 0);
				}
				toMembers(g, me.id, HAVE_MESSAGE_CHAT_GROUP, m, true);
			}
			c.send(MESSAGE_CHAT_GROUP, Json.map("msgId", msgId, "r", member ? 1 : -3, "group", g.id));
			break;
		}
		case MESSAGE_CHAT_GROUP_REPORT:
			sendOrQueue(Json.i(j, "msgSender", 0), MESSAGE_CHAT_GROUP_REPORT, Json.map("msgId", Json.i(j, "msgId", 0),
					"from", me.id, "group", g.id));
			break;
		case INVITE_CHAT_GROUP: {
			List<Object> result = new ArrayList<Object>();
			List<Integer> invited = new ArrayList<Integer>();
			for (int id : Json.ints(j, "members")) {
				boolean add = member && users.containsKey(id) && !g.members.contains(id);
				if (add) {
					g.members.add(id);
					invited.add(id);
				}
				result.add(Json.map("user", id, "r", add ? 0 : 1));
			}
			c.send(INVITE_CHAT_GROUP, Json.map("r", member ? 0 : -1, "group", g.id, "inviteResult", result));
			if (!invited.isEmpty()) {
				toMembers(g, 0, INVITE_CHAT_GROUP_NOTIFICATION, Json.map("members", g.members, "invited", invited, "from",
						me.id, "group", g.id, "admin", g.admin), true);
			}
			break;
		}
		case LEAVE_CHAT_GROUP: {
			int leave = Json.i(j, "leaveUser", me.id);
			boolean ok = member && g.members.contains(leave) && (leave == me.id || g.admin == me.id);
			if (!ok) {
				c.send(LEAVE_CHAT_GROUP, Json.map("r", -1, "leaveUserId", leave, "group", g.id));
				break;
			}
			g.members.remove(Integer.valueOf(leave));
			Map<String, Object> n = Json.map("leaveUser", leave, "group", g.id, "from", me.id);
			if (leave == g.admin && !g.members.isEmpty()) {
				int na = Json.i(j, "newAdmin", 0);
				g.admin = g.members.contains(na) ? na : g.members.get(0);
				n.put("newAdmin", g.admin);
			}
			c.send(LEAVE_CHAT_GROUP, Json.map("r", 0, "leaveUserId", leave, "group", g.id));
			toMembers(g, me.id, LEAVE_CHAT_GROUP_NOTIFICATION, n, true);
			if (leave != me.id) {
				sendOrQueue(leave, LEAVE_CHAT_GROUP_NOTIFICATION, n);
			}
			if (g.members.isEmpty()) {
				groups.remove(g.id);
			}
			break;
		}
		case CHAT_GROUP_RENAME:
			if (member) {
				g.name = Json.s(j, "name", g.name);
			}
			c.send(CHAT_GROUP_RENAME, Json.map("r", member ? 0 : -1, "name", g.name, "group", g.id));
			if (member) {
				toMembers(g, 0, CHAT_GROUP_RENAME_NOTIFICATION, Json.map("name", g.name, "group", g.id, "from", me.id), true);
			}
			break;
		case CHAT_GROUP_TYPING:
			if (member) {
				toMembers(g, me.id, CHAT_GROUP_TYPING, Json.map("group", g.id, "from", me.id), false);
			}
			break;
		case CHAT_GROUP_CANCEL_MESSAGE:
			if (member) {
				toMembers(g, me.id, CHAT_GROUP_CANCEL_MESSAGE, Json.map("msgId", Json.i(j, "msgId", 0), "from", me.id,
						"to", 0, "group", g.id), true);
			}
			break;
		default:
			break;
		}
	}

	void toMembers(Group g, int except, short svc, Map<String, Object> m, boolean queue) {
		for (int id : new ArrayList<Integer>(g.members)) {
			if (id != except) {
				if (queue) {
					sendOrQueue(id, svc, m);
				} else {
					send(id, svc, m);
				}
			}
		}
	}

	// ------------------------------------------------------------------ nearby, same Wi-Fi

	void sameWifi(Conn c, User me) {
		String ip = c.socket.getInetAddress().getHostAddress();
		List<Object> list = new ArrayList<Object>();
		for (Conn o : online.values()) {
			User u = users.get(o.uid);
			if (u != me && u.pv("privacyAllowFindWifi") != 0 && ip.equals(o.socket.getInetAddress().getHostAddress())
					&& !blockedBetween(me, u)) {
				list.add(brief(u));
				if (wifiWatchers.contains(u.id) && !wifiWatchers.contains(me.id) && me.pv("privacyAllowFindWifi") != 0) {
					o.send(FRIEND_VIA_WIFI_JOIN, Json.map("fullname", me.fullname, "userId", me.id, "avatarSmall",
							me.avatar, "sex", me.sex, "statusMessage", me.statusMessage));
				}
			}
		}
		wifiWatchers.add(me.id);
		c.send(LIST_FRIEND_SAME_WIFI, Json.map("friends", list));
	}

	void nearby(Conn c, final User me, Map<String, Object> j) {
		if (j.containsKey("lat")) {
			me.lat = Json.d(j, "lat", 0);
			me.lon = Json.d(j, "long", Json.d(j, "lon", Json.d(j, "lng", 0)));
			me.located = true;
		}
		// sex 1 or 2 keeps only that sex; any other value keeps all
		int sex = Json.i(j, "sex", 0);
		List<User> near = new ArrayList<User>();
		for (User u : users.values()) {
			if (u != me && u.located && me.located && !blockedBetween(me, u) && (sex != 1 && sex != 2 || u.sex == sex)) {
				near.add(u);
			}
		}
		Collections.sort(near, new Comparator<User>() {
			public int compare(User a, User b) {
				return Double.compare(distance(me.lat, me.lon, a.lat, a.lon), distance(me.lat, me.lon, b.lat, b.lon));
			}
		});
		List<Object> all = new ArrayList<Object>();
		for (User u : near) {
			Map<String, Object> m = brief(u);
			m.put("d", distance(me.lat, me.lon, u.lat, u.lon));
			all.add(m);
		}
		int page = Math.max(1, Json.i(j, "page", 1));
		c.send(SEARCH_USER_BY_LOCATION, Json.map("noMore", page * PAGE >= all.size(), "friends", page(all, page)));
	}

	/** Metres between two positions (haversine). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dl = Math.toRadians(lat2 - lat1), dn = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dn / 2) * Math.sin(dn / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ------------------------------------------------------------------ scheduled messages

	void scheduleAdd(Conn c, User me, Map<String, Object> j) {
		int to = Json.i(j, "to", 0);
		long time = Json.l(j, "time", 0);
		if (time > 100000000000L) {
			time /= 1000;
		}
		String msg = Json.s(j, "msg", "");
		if (!users.containsKey(to) || msg.length() == 0) {
			c.send(SCHEDULE_MESSAGE_ADD, Json.map("r", -1, "msgId", 0));
			return;
		}
		Schedule s = new Schedule();
		s.id = nextSchedule++;
		s.owner = me.id;
		s.to = to;
		s.msg = msg;
		s.time = time;
		schedules.put(s.id, s);
		c.send(SCHEDULE_MESSAGE_ADD, Json.map("r", 1, "msgId", s.id));
	}

	void scheduleList(Conn c, User me, Map<String, Object> j) {
		int page = Math.max(1, Json.i(j, "page", 1));
		List<Object> all = new ArrayList<Object>();
		for (Schedule s : schedules.values()) {
			if (s.owner == me.id) {
				User t = users.get(s.to);
				all.add(Json.map("msgId", s.id, "msg", s.msg, "to", s.to, "fullname", t.fullname, "username", t.login,
						"avatarSmall", t.avatar, "time", s.time, "sent", s.sent));
			}
		}
		c.send(SCHEDULE_MESSAGE_VIEW_LIST, Json.map("r", 1, "page", page, "list", page(all, page)));
	}

	/** Runs the server's clock the given seconds ahead, so a test meets a scheduled time without waiting for it. */
	public synchronized void advanceClock(long seconds) {
		clockAhead += seconds;
	}

	synchronized void tick() {
		long t = now() + clockAhead;
		for (Schedule s : schedules.values()) {
			if (!s.sent && s.time <= t) {
				s.sent = true;
				// schedule ids are kept apart from the sender's own message counter
				int r = deliver(users.get(s.owner), s.to, MESSAGE, 1900000000 + s.id, Json.map("text", s.msg));
				// the owner's copy (the schedule's id, state 5) learns it was sent, as after a MESSAGE
				send(s.owner, MESSAGE, ByteBuffer.allocate(10).putInt(s.id).putInt(s.to).putShort((short) r).array());
			}
		}
		for (Iterator<Call> it = calls.iterator(); it.hasNext();) {
			Call call = it.next();
			if (!call.answered && System.currentTimeMillis() - call.start > 60000) {
				send(call.caller, CALL_STATUS_CHANGE, Json.map("from", call.callee, "to", call.caller, "callId",
						call.callId, "status", 480));
				send(call.callee, CALL_STATUS_CHANGE, Json.map("from", call.caller, "to", call.callee, "callId",
						call.callId, "status", 700, "answered", 0, "duration", 0.0));
				it.remove();
			}
		}
		for (Iterator<Object[]> it = recent.values().iterator(); it.hasNext();) {
			if (System.currentTimeMillis() - (Long) it.next()[0] > 300000) {
				it.remove();
			}
		}
	}

	// ------------------------------------------------------------------ calls (signalling only)

	void callInvite(User me, Map<String, Object> j) {
		int to = Json.i(j, "to", 0), callId = Json.i(j, "callId", 0);
		User t = users.get(to);
		int status = t == null || !online.containsKey(to) ? 480 : blockedBetween(me, t) ? -3
				: t.pv("privacyReceiveMessage") == 2 && !t.friends.contains(me.id) ? -2 : 100;
		if (status != 100) {
			send(me.id, CALL_STATUS_CHANGE, Json.map("from", to, "to", me.id, "callId", callId, "status", status));
			return;
		}
		String codec = codec(me.audioCodecs, t.audioCodecs);
		Call call = new Call();
		call.callId = callId;
		call.caller = me.id;
		call.callee = to;
		call.start = System.currentTimeMillis();
		calls.add(call);
		// No relay listens here, because calls are signalling only. The port is just derived from
		// the call id: callId 16385 gives 16385 & 0x3fff = 1, so port 40001.
		int relayPort = 40000 + (callId & 0x3fff);
		send(me.id, CALL_STATUS_CHANGE, Json.map("from", to, "to", me.id, "callId", callId, "status", 100, "codec", codec,
				"relayServer", "127.0.0.1", "relayServerPort", relayPort, "rbt", 0));
		send(to, CALL_INVITE, Json.map("from", me.id, "to", to, "callId", callId, "codec", codec, "relayServer",
				"127.0.0.1", "relayServerPort", relayPort));
	}

	/** The first of the caller's codecs the callee also has. */
	static String codec(String a, String b) {
		List<String> theirs = Arrays.asList(b.split(";"));
		for (String x : a.split(";")) {
			if (theirs.contains(x)) {
				return x;
			}
		}
		return "pcmu";
	}

	void callStatus(User me, Map<String, Object> j) {
		int to = Json.i(j, "to", 0), callId = Json.i(j, "callId", 0), status = Json.i(j, "status", 0);
		Map<String, Object> m = forward(me, j);
		for (Iterator<Call> it = calls.iterator(); it.hasNext();) {
			Call call = it.next();
			if (call.callId == callId && (call.caller == me.id || call.callee == me.id)) {
				if (status == 200) {
					call.answered = true;
				} else if (status >= 480) {
					it.remove();
				}
			}
		}
		send(to, CALL_STATUS_CHANGE, m);
	}

	// ------------------------------------------------------------------ HTTP side (called by WebServer)

	/** Phone registration and "forgot password" (type 1): makes a code and sends it by SMS. */
	synchronized Map<String, Object> httpRegister(Map<String, String> p) {
		String phone = phoneOf(p);
		String t = first(p, "type", "mode");
		int type = t != null && t.trim().equals("1") ? 1 : 0;
		if (phone.length() < 6 || phone.length() > 15) {
			return Json.map("r", 4);
		}
		User u = byPhone(phone);
		if (type == 0 && u != null && u.pass != null) {
			return Json.map("r", 6);
		}
		if (type == 1 && u == null) {
			return Json.map("r", 9);
		}
		Integer n = smsCount.get(phone);
		if (n != null && n >= 10) {
			return Json.map("r", 7);
		}
		smsCount.put(phone, n == null ? 1 : n + 1);
		sms(phone, type);
		return Json.map("r", 0);
	}

	void sms(String phone, int type) {
		String code = String.valueOf(1000 + random.nextInt(9000));
		codes.put(phone, new String[] { code, String.valueOf(type) });
		String text = "Your code: " + code;
		lastSms = new String[] { phone, text };
		// No SMS goes out. The code is only printed and kept in codes for smsCode and in lastSms,
		// where a test or a person reads it.
		System.out.println("[stub] SMS from " + SMS_SENDER + " to +" + phone + ": " + text);
	}

	/** Checks an SMS code; a new number gets its account here. Answers userId, phoneToken and a one-time password. */
	synchronized Map<String, Object> httpActivate(Map<String, String> p) {
		String phone = phoneOf(p);
		String[] want = codes.get(phone);
		String code = first(p, "code", "activeCode", "activeKey", "verifyCode", "smsCode", "key");
		if (want == null) {
			return Json.map("r", 2);
		}
		if (!want[0].equals(code == null ? "" : code.trim())) {
			return Json.map("r", 1);
		}
		codes.remove(phone);
		User u = byPhone(phone);
		if (u == null) {
			u = newUser(phone);
		}
		u.token = hex(16);
		u.tempPass = hex(8);
		return Json.map("r", 0, "userId", u.id, "phoneToken", u.token, "phoneNumber", phone, "password", u.tempPass,
				"hasPassword", u.pass != null ? 1 : 0);
	}

	synchronized Map<String, Object> httpChangePass(Map<String, String> p) {
		User u = byPhone(first(p, "phoneNumber", "phone"));
		String cur = first(p, "currentPass", "oldPass");
		String np = first(p, "newPass", "newPassword");
		if (u == null) {
			return Json.map("r", 2);
		}
		if (cur == null || np == null || np.length() == 0
				|| !(cur.equals(u.tempPass) || passwordMatches(u, cur) || cur.equals(u.token))) {
			return Json.map("r", 3);
		}
		u.pass = np.toLowerCase();
		u.tempPass = null;
		return Json.map("r", 0);
	}

	/** Reset by number, e-mail or name: says where the reset goes (a number gets an SMS code). */
	synchronized Map<String, Object> httpForgot(Map<String, String> p) {
		String text = first(p, "email", "username", "phone");
		text = text == null ? "" : text.trim();
		for (User u : users.values()) {
			if (text.indexOf('@') > 0 && text.equalsIgnoreCase(u.email)) {
				return Json.map("r", 1, "type", 2, "email", u.email);
			}
		}
		User u = byPhone(text);
		if (u == null) {
			return Json.map("r", -1);
		}
		sms(u.phone, 1);
		return Json.map("r", 1, "type", 1, "phoneNumber", "+" + u.phone);
	}

	synchronized boolean tokenMatches(int uid, String token) {
		User u = users.get(uid);
		return u != null && token != null && token.equals(u.token);
	}

	synchronized boolean setAvatar(int uid, String url) {
		User u = users.get(uid);
		if (u == null) {
			return false;
		}
		u.avatar = url;
		profileChanged(u);
		return true;
	}

	/** The whole number, in digits: countryCode + local number without its leading zeros. */
	static String phoneOf(Map<String, String> p) {
		String cc = digits(first(p, "countryCode", "country_code", "dialCode", "cc"));
		String tel = digits(first(p, "tel", "phone", "phone_no", "phoneNo", "phoneNumber", "mobile"));
		while (tel.startsWith("0")) {
			tel = tel.substring(1);
		}
		return tel.startsWith(cc) && tel.length() > 9 ? tel : cc + tel;
	}

	static String first(Map<String, String> p, String... keys) {
		for (String k : keys) {
			if (p.get(k) != null) {
				return p.get(k);
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ helpers

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static long l(String s) {
		String d = digits(s);
		return d.length() == 0 || d.length() > 18 ? 0 : Long.parseLong(d);
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	static String ascii(String s) {
		String n = Normalizer.normalize(s.replace('đ', 'd').replace('Đ', 'D'), Normalizer.Form.NFD);
		return n.replaceAll("\\p{M}", "");
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8));
			StringBuilder b = new StringBuilder();
			for (byte x : d) {
				b.append(String.format("%02x", x & 0xff));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
