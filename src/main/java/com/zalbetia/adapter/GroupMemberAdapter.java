/*
 * Turns a list of User records into group member rows, showing each member's name, admin marker,
 * avatar and either an online or last-online status. The list passed in is kept by reference, and
 * get, remove, setUser and getUsers all work on that same list. getCount and getView read it
 * directly, so changes show on the next redraw. The signed-in user, matched against Common.userId,
 * is shown with the "you" string in the app color instead of a full name.
 */
package com.zalbetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.User;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<User> users;
	private Context context;

	public GroupMemberAdapter(Context context, List<User> list) {
		this.context = context;
		this.users = list;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return users.size();
	}

	/**
	 * Returns the position itself, not the User; callers that need the record use get.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public User get(int position) {
		return users.get(position);
	}

	public void remove(int position) {
		users.remove(position);
	}

	/**
	 * Swaps in the new list without notifying, so the caller must call notifyDataSetChanged for
	 * the rows to update.
	 */
	public void setUser(List<User> array) {
		this.users = array;
	}

	public List<User> getUsers() {
		return users;
	}

	private static class ViewHolder {
		TextView tvName, tvStatus;
		ImageView imAvatar;
		View vDilivery, imAdmin;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" }) 
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, so no state carries
		// over from an earlier row.
		ViewHolder holder = new ViewHolder();
		User user = users.get(position);
		convertView = inflater.inflate(R.layout.row_group_member, null);
		holder.tvName = (TextView) convertView.findViewById(R.id.contactName);
		holder.imAvatar = (ImageView) convertView.findViewById(R.id.im_avatar);
		holder.imAdmin = convertView.findViewById(R.id.im_admin);
		holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
		holder.vDilivery = convertView.findViewById(R.id.v_dilivery);
		convertView.setTag(holder);
		// Only the first row hides v_dilivery.
		if (position == 0) {
			holder.vDilivery.setVisibility(View.GONE);
		} else {
			holder.vDilivery.setVisibility(View.VISIBLE);
		}

		String name = user.getFullname();
		if (user.getUserId() == Common.userId) {
			holder.tvName.setText(R.string.you);
			holder.tvName.setTextColor(context.getResources().getColor(
					R.color.app_color));
		} else {
			holder.tvName.setText(name);
		}
		if (user.isAdmin()) {
			holder.imAdmin.setVisibility(View.VISIBLE);
		} else {
			holder.imAdmin.setVisibility(View.GONE);
		}

		Utils.loadAvatar(context, user, holder.imAvatar);

		// A user id of -1 or a nonzero status shows "online". Otherwise, a nonzero last visit date
		// shows "last online" plus the text from Utils.getTimeString. When both are zero, the
		// status view keeps its layout default.
		int status = user.getStatus();
		if (user.getUserId() == -1) {
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(context.getString(R.string.online));
			holder.tvStatus.setTextColor(context.getResources().getColor(
					R.color.app_color));
		} else if (status != 0) {
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(context.getString(R.string.online));
			holder.tvStatus.setTextColor(context.getResources().getColor(
					R.color.app_color));
		} else {
			long lastVisitDate = user.getLastVisitDate();
			if (lastVisitDate != 0) {
				holder.tvStatus.setVisibility(View.VISIBLE);
				String strStatus = Utils.getTimeString(lastVisitDate, context);
				holder.tvStatus.setText(new StringBuilder(context
						.getString(R.string.last_online)).append(" ")
						.append(strStatus).toString());
			}
		}
		return convertView;
	}

}
