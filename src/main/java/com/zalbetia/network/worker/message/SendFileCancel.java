/*
 * Aborts an incoming file transfer named by the JSON fields id and from. It closes the transfer's
 * output stream, drops its entry from SendFileInfo.receivingFiles and deletes the partly written
 * file.
 */
package com.zalbetia.network.worker.message;

import com.zalbetia.common.FileInfo;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class SendFileCancel extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();		
		try 
		{
			int originalFileId = packet.getFieldInt("id");
			int fromUserId = packet.getFieldInt("from");			
			
			FileInfo fileInfo = SendFileInfo.receivingFiles.get(fromUserId + "_" + originalFileId);
			String filePath = fileInfo.getFilePath();		
			
			OutputStream out = fileInfo.getOutput();
			if (out != null) {				
				try  {					
					out.close();
				} catch (IOException e) {
					e.printStackTrace();					
				} 							
			}		
			// The key must match the "from_id" format that SendFileInfo uses when it registers the
			// transfer.
			SendFileInfo.receivingFiles.remove(fromUserId + "_" + originalFileId);
			File file = new File(filePath);
			file.delete();
			
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}		
	}
}
