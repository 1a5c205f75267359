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
}
