/*
 * Records the server's answer to a push registration with GCMRegistrar. A result r of 1 marks the
 * device as registered on the server; any other value marks it as not registered and unregisters
 * it from GCM.
 */
package com.zalbetia.network.worker;

import com.zalbetia.common.Common;
import com.zalbetia.network.packet.Packet;
import com.google.android.gcm.GCMRegistrar;

public class RegisterGCM extends ProcessorBase{

	@Override
	public void process(final Packet pack) {
		pack.decodeJson();
		int result = (Integer)pack.getField("r");
		if(result == 1){
			GCMRegistrar.setRegisteredOnServer(Common.context, true);
		}else{
			GCMRegistrar.setRegisteredOnServer(Common.context, false);
			GCMRegistrar.unregister(Common.context);
		}
	}
}
