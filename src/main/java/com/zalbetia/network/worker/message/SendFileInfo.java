/*
 * Starts receiving a file announced by a JSON packet. It picks a local path from the file type,
 * opens a buffered stream to it and registers a FileInfo under "from_id" in the shared
 * receivingFiles map. It then answers with SEND_FILE_INFO_RESPONSE carrying r = 1. SendFileData,
 * SendFileOk and SendFileCancel later look up and remove entries in that map.
 */
package com.zalbetia.network.worker.message;

import com.zalbetia.common.Common;
import com.zalbetia.common.FileInfo;
import com.zalbetia.common.Utils;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.network.worker.ProcessorBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendFileInfo extends ProcessorBase {

    /**
     * A plain HashMap shared by every file processor. An entry lives from announcement until
     * completion or cancel, and a repeated announcement with the same key replaces the earlier
     * entry.
     */
    public static Map<String, FileInfo> receivingFiles = new HashMap<String, FileInfo>();

    public SendFileInfo() {
    }

    @Override
    public void process(Packet received) {
        received.decodeJson();
        try {
            int fromUserId = received.getFieldInt("from");

            String strFileType = received.getFieldString("type");
            String fileName = "";
            String filePath = "";

            // Only photo and audio get a name. Any other type leaves the path empty, so opening
            // the stream fails and neither an entry nor a reply is made.
            if (strFileType.equals("photo")) {
                fileName = System.currentTimeMillis() + ".jpg";
                filePath = new File(Utils.getAppSubDirectory(Common.context, "picture"), fileName).getPath();
            }
            else if (strFileType.equals("audio")) {
                fileName = System.currentTimeMillis() + ".m4a";
                filePath = new File(Utils.getAppSubDirectory(Common.context, "audio"), fileName).getPath();
            }
            int fileId = received.getFieldInt("id");            
            int length = received.getFieldInt("length");   
            // A missing time defaults to 0, which later makes receivers use the current time.
            long time = received.optFieldInt("time", 0).intValue();            

            FileInfo fileInfo = new FileInfo(fileName, length, strFileType, fromUserId, fileId);
            fileInfo.setFilePath(filePath);
            fileInfo.setTime(time);

            OutputStream out = null;
			try  {
	            out = new BufferedOutputStream(new FileOutputStream(filePath));
	            fileInfo.setOutput(out);
			} catch (FileNotFoundException e) {
				Logger.getLogger(SendFileInfo.class.getName()).log(Level.SEVERE, null, e);
				return;
			} 
			          

            // The entry is registered before the reply is sent, so chunks sent in answer find it.
            receivingFiles.put(fromUserId + "_" + fileId, fileInfo);

            Packet packet = new Packet(ServiceType.SEND_FILE_INFO_RESPONSE);
            packet.setField("r", 1);
            packet.setField("id", fileId);
            packet.setField("to", fromUserId);
            
            PacketSenderThread.getInstance().send(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
