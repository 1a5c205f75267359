/*
 * Turns a JSON page of scheduled messages into IMMessage objects and hands them to NotifyService
 * with the "r" and "page" values. Each list entry supplies an id, text, recipient, sender names,
 * avatar, a sent flag and a time in seconds, which is split into date and hour strings. A parse
 * failure in any single entry abandons the whole page, and then nothing is notified.
 */
package com.zalbetia.network.worker.message;

import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetScheduleMessage extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();

		try {
			int r = packet.getFieldInt("r");
			int page = packet.getFieldInt("page");
			List<IMMessage> lstMessages = new ArrayList<IMMessage>();
			JSONArray jsonArray = (JSONArray) packet.getField("list");
			// A missing or empty "list" still produces a notice, with an empty list.
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					IMMessage message = new IMMessage();
					message.setMsgId(jsonObject.getInt("msgId"));
					message.setText(jsonObject.getString("msg"));
					message.setToUserId(jsonObject.getInt("to"));
					message.setFullname(jsonObject.getString("fullname"));
					message.setUsername(jsonObject.getString("username"));
					message.setAvatarSmall(jsonObject.getString("avatarSmall"));
					// The server time is in seconds; Date takes milliseconds.
					long time = jsonObject.getLong("time") * 1000;
					Date date = new Date(time);
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm");
					String strDatetime = dateFormat.format(date);
					// The formatted text is 16 chars, "dd/MM/yyyy HH:mm": substring(0, 10) keeps
					// the date part and substring(11, 16) the HH:mm part, skipping the space at
					// index 10.
					String strDate = strDatetime.substring(0, 10);
					String strHour = strDatetime.substring(11, 16);
					message.setStrDate(strDate);
					message.setStrHour(strHour);
					message.setSent(jsonObject.getBoolean("sent"));
					lstMessages.add(message);
				}
			}
			NotifyService.notifyGetScheduleMessage(r, page, lstMessages);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
