/*
 * Checks the whole sign-in path: a user is added to the stub server, the app signs in with the MD5
 * of the password, and the test expects the server's id back as Common.userId and a local
 * LOGIN_SUCESS broadcast.
 */
package com.zalbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;

public class LoginSmokeTest extends AppTestBase {
	@Test
	public void logsInThroughTheChatServers() {
		// A one-slot array, since the anonymous receiver can only reach final locals; it is set
		// when waitFor runs the main looper.
		final boolean[] told = new boolean[1];
		LocalBroadcastManager.getInstance(Common.context).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				told[0] = true;
			}
		}, new IntentFilter(Notify.LOGIN_SUCESS.getValue()));
		int id = server.addUser("84900000011", "secret", "An");
		assertEquals(id, login("84900000011", Utils.md5("secret")));
		assertEquals(id, Common.userId);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return told[0];
			}
		}));
	}
}
