/*
 * Shows scheduled chat messages with the sender's name, text, date, hour and a status icon,
 * inflating a new row each time. Two fixed sender names load their avatar straight through
 * ImageLoader with the service placeholder. All other senders go through Utils.loadAvatar with a
 * temporary Contact built from the message.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.IMMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ScheduleMessageAdapter extends BaseAdapter {

	private Context context;
	private List<IMMessage> data;

	private LayoutInflater inflater;
	private DisplayImageOptions options;
	/**
	 * Placeholder set for service senders, passed directly to ImageLoader in getView.
	 */
	private DisplayImageOptions options2;

	public ScheduleMessageAdapter(Context mcontext, List<IMMessage> mdata) {

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_contact_picture)
				.showImageForEmptyUri(R.drawable.ic_contact_picture)
				.showImageOnFail(R.drawable.ic_contact_picture)
				.cacheInMemory(true).cacheOnDisk(true).build();

		options2 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.service_avatar)
				.showImageForEmptyUri(R.drawable.service_avatar)
				.showImageOnFail(R.drawable.service_avatar).cacheInMemory(true)
				.cacheOnDisk(true).build();

		this.data = mdata;
		this.context = mcontext;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		View view = inflater.inflate(R.layout.schedule_message_row, null);

		ViewHolder holder = new ViewHolder();

		holder.tvName = (TextView) view.findViewById(R.id.et_name);
		holder.tvMessage = (TextView) view.findViewById(R.id.tv_message);
		holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
		holder.tvHour = (TextView) view.findViewById(R.id.tv_hour);
		holder.imCheck = (ImageView) view.findViewById(R.id.im_check);
		holder.imAvatar = (ImageView) view.findViewById(R.id.im_avatar);

		view.setTag(holder);

		IMMessage message = data.get(position);

		// The username stands in when the message has no full name, so the service check and the
		// displayed name both use the same value.
		String fullname = message.getFullname();
		if (fullname == null)
			fullname = message.getUsername();

		// Messages from "BChat" or "test.service" show service_avatar while loading, for an empty
		// URI and on failure. Every other sender uses the shared avatar helper.
		if (fullname.equals("BChat") || fullname.equals("test.service")) {
			ImageLoader.getInstance().displayImage(message.getAvatarSmall(), holder.imAvatar, options2);
		} else {
			// This throwaway Contact carries only a full name and small avatar, so the contact
			// avatar path can be reused. It gets getFullname() directly, not the username
			// fallback, so the value may be null.
			Contact user = new Contact();
			user.setFullName(message.getFullname());
			user.setAvatarSmall(message.getAvatarSmall());
			Utils.loadAvatar(context, user, holder.imAvatar);
		}

		holder.tvName.setText(fullname);
		holder.tvMessage.setText(message.getText());
		holder.tvDate.setText(message.getStrDate());
		holder.tvHour.setText(message.getStrHour());
		
		// Sent messages show the accept tick, and pending ones show the timer.
		if(message.isSent()) {
			holder.imCheck.setImageResource(R.drawable.btn_accept_n);
		} else {
			holder.imCheck.setImageResource(R.drawable.timer);
		}

		return view;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvMessage;
		TextView tvDate;
		TextView tvHour;
		ImageView imCheck;

		ImageView imAvatar;
	}

}
