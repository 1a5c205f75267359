package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;

/**
 * Row for an incoming text message. Group messages also show the sender's name.
 */
public class MessageToHolder extends BaseHolder {
	private TextView tvMessage;
	private TextView tvTime;
	private TextView tvName;

	@SuppressLint("InflateParams")
	public MessageToHolder(Context ctx, LayoutInflater inflater) {
		view = inflater.inflate(R.layout.row_message_to, null);
		tvMessage = (TextView) view.findViewById(R.id.tv_message);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		tvMessage.setMaxWidth(Common.maxWidthBubbleChatMessage);
		view.setTag(this);
	}

	@Override
	public void setMessage(IMMessage message) {
		tvMessage.setText(message.getText());
		tvTime.setText(message.getShortDate());
		setSenderName(tvName, message);
	}

	/**
	 * For chat type 3 the sender is looked up in memory, then in the database; if neither has
	 * the user, the name is cleared.
	 */
	static void setSenderName(TextView tvName, IMMessage message) {
		if (message.getChatType() == 3) {
			int userId = message.getGroupFromId();
			User user = UserManager.getInstance().getUserByUserId(userId);
			if (user == null) {
				user = Common.userDb.getUserByUserId(userId);
			}
			if (user != null) {
				tvName.setText(user.getFullname());
			} else {
				tvName.setText("");
			}
		}
	}

	@Override
	public View getView() {
		return view;
	}
}
