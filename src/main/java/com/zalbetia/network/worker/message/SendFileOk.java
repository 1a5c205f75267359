/*
 * Completes an incoming audio transfer named by the JSON fields id and from, which also carry a
 * duration. If the sender is a known contact, receiveAudio removes the entry, closes the stream
 * and sends the file report. Otherwise the packet is parked in WaitForUserInfoPacket and the entry
 * stays registered.
 */
package com.zalbetia.network.worker.message;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.FileInfo;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class SendFileOk extends ProcessorBase {

	public SendFileOk() {
    }

    @Override
    public void process(Packet packet) {
        packet.decodeJson();
        try {
            int originalFileId = packet.getFieldInt("id");
            int fromUserId = packet.getFieldInt("from");
            // The field is cast to Double, so any other type throws and is caught below.
            double duration = (Double) packet.getField("duration");
            FileInfo fileInfo = SendFileInfo.receivingFiles.get(fromUserId + "_" + originalFileId);
            if (fileInfo != null) {            		           
            		Contact contact = UserManager.getInstance().getContactByUserId(fromUserId, false);
            		if (contact != null) {            		
            			receiveAudio(fileInfo, duration);
            		}
            		else {
            			WaitForUserInfoPacket.put(fromUserId, packet);
            		}
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void receiveAudio(FileInfo fileInfo, double duration) {
    	SendFileInfo.receivingFiles.remove(fileInfo.getFromUserId() + "_" + fileInfo.getFileId());
    	OutputStream out = fileInfo.getOutput();
		if (out != null) {				
			try  {					
				out.close();
			} catch (IOException e) {
				e.printStackTrace();					
			} 							
		}
		long time = fileInfo.getTime();			
		Date sentTime = null;
		// The time is held in seconds and scaled to milliseconds; 0 means the current time is
		// used.
		if (time > 0) {
			sentTime = new Date(time * 1000);
		} else {
			sentTime = new Date();
		}
		// The cast binds before the multiply, so the fraction is dropped: a duration of 2.7 gives
		// 2000 ms.
		String nicetime = Utils.getCallTime((long) duration * 1000);
		
		Utils.sendFileReport(fileInfo.getFileId(), fileInfo.getFromUserId());
    }
}
