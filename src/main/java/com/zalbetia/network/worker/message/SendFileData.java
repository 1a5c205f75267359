/*
 * Appends a binary chunk to an incoming file that SendFileInfo registered, and for non-audio files
 * finishes the transfer once the counted bytes reach the expected length. The first 8 bytes carry
 * the file id and the sender id, and the rest is file data. A finished file goes to receivePhoto
 * only when the sender is a known contact. Otherwise the file is marked received and the packet is
 * parked in WaitForUserInfoPacket.
 */
package com.zalbetia.network.worker.message;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.FileInfo;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

public class SendFileData extends ProcessorBase {

    @Override
    public void process(Packet packet) {

        try {
        	// The length check is strictly greater than 8, so each accepted chunk carries at least
        	// one data byte.
        	if (packet.getLength() > 8) {
        		ByteBuffer buffer = ByteBuffer.allocate(packet.getLength());
        		buffer.put(packet.getData());
        		((Buffer) buffer).flip();        		
        		int originalFileId = buffer.getInt();
        		int fromUserId = buffer.getInt();
        		FileInfo fileInfo = SendFileInfo.receivingFiles.get(fromUserId + "_" + originalFileId);
        		if (fileInfo != null) {
        			if (!fileInfo.isReceived()) {
        				OutputStream out = null;
        				if (fileInfo.getOutput() != null) {
        					try  {
        						out = fileInfo.getOutput();
        						// Writing starts at offset 8 of the backing array to skip the two
        						// header ints, so a 1032-byte packet writes 1024 bytes.
        						out.write(buffer.array(), 8, (packet.getLength() - 8));
        					} catch (IOException e) {
        						e.printStackTrace();
        						// Abandon the transfer rather than count data that was not written
        						SendFileInfo.receivingFiles.remove(fromUserId + "_" + originalFileId);
        						try {
        							out.close();
        						} catch (IOException closeEx) {
        							closeEx.printStackTrace();
        						}
        						return;
        					} 				
        				}
        				// Audio bytes are written but not counted here; SendFileOk completes an
        				// audio transfer.
        				if (!fileInfo.getFileType().equals("audio")) {
        					boolean completed = fileInfo.increaseReceivedDataLength(packet.getLength() - 8);        					
        					if (completed) {
        						if (out != null) {
        							try  {					
        								out.close();
        							} catch (IOException e) {
        								e.printStackTrace();					
        							} 						
        						}
        						// A negative file id is closed but not completed, and its entry
        						// stays in the map.
        						if (originalFileId > -1) {        						
        							Contact contact = UserManager.getInstance().getContactByUserId(fromUserId, false);
        							if (contact != null) {								
        								receivePhoto(fileInfo);
        							}
	        						else {
	        							// Defer until the sender's contact info is known
	        							fileInfo.setReceived(true);	        							
										WaitForUserInfoPacket.put(fromUserId, packet);
	        						}		
        						}		
        					}
        				}
        			}
        			else {
        				// A packet handled again after being deferred takes this branch, so its
        				// bytes are neither written nor counted twice.
        				SendFileData.receivePhoto(fileInfo);
        			}
        		}
        	}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    public static void receivePhoto(FileInfo fileInfo) {    	
    	// The entry is removed first, so later chunks with the same key find nothing and are
    	// ignored.
    	SendFileInfo.receivingFiles.remove(fileInfo.getFromUserId() + "_" + fileInfo.getFileId());
    
		long time = fileInfo.getTime();		
		
		Date sentTime = null;
		if (time > 0) {
			// The stored time is scaled by 1000 and so is read as seconds; zero or less falls back
			// to the current time.
			sentTime = new Date(time * 1000);
		} else {
			sentTime = new Date();
		}		
		Utils.sendFileReport(fileInfo.getFileId(), fileInfo.getFromUserId());
		Utils.scanMedia(fileInfo.getFilePath(), Common.context);
    }
}
