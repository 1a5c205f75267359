package com.zalbetia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;

public class LoginSmokeTest extends AppTestBase {
	@Test
	public void logsIn() {
		int id = server.addUser("84900000011", "secret", "An");
		assertEquals(id, login("84900000011", Utils.md5("secret")));
		assertEquals(id, Common.userId);
	}

	@Test
	public void secondClientLogsIn() throws Exception {
		int id = server.addUser("84900000012", "secret", "Binh");
		TestClient b = new TestClient("84900000012", Utils.md5("secret"));
		assertEquals(id, b.userId);
		b.close();
	}
}
