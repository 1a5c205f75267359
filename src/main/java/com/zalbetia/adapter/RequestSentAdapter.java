/*
 * Backs a list of outgoing contact requests, showing each contact's alias (or full name when the
 * alias is empty) with a cancel button. Tapping cancel opens a confirmation MDialog. Only its
 * positive button calls back, with the row position, to the hosting Context, which must implement
 * OnCancelRequest.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.view.dialog.MDialog;
import com.zalbetia.view.dialog.MDialog.BtnDialogListener;

import java.util.List;

public class RequestSentAdapter extends BaseAdapter {

	/**
	 * Implemented by the Context given to the constructor. index is the row's position in
	 * lstUsers.
	 */
	public interface OnCancelRequest {
		public void onCancelRequest(int index);
	}
	
	private Context mContext;
	private List<Contact> lstUsers;
	private LayoutInflater mInflater;

	public RequestSentAdapter(Context cxt, List<Contact> lstUsers) {

		this.mContext = cxt;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lstUsers = lstUsers;

	}

	@Override
	public int getCount() {
		return lstUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return lstUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {

		ViewHolder holder;
		
		// A new row is inflated on each call and convertView is not read, so every bind builds its
		// own ViewHolder and listener.
		convertView = mInflater.inflate(R.layout.request_sent_row, null);

		holder = new ViewHolder();
		holder.imAvatar = (ImageView) convertView
				.findViewById(R.id.im_avatar);
		holder.tvName = (TextView) convertView.findViewById(R.id.et_name);
		holder.btnCancel = convertView.findViewById(R.id.btn_cancel);

		convertView.setTag(holder);

		Contact user = lstUsers.get(position);
		
		// Falls back to the full name when the alias is null or has length 0. A contact with an
		// empty alias therefore shows its full name, both in the row and in the dialog text.
		String name = user.getAliasName();
		if (name == null || name.length() == 0)
			name = user.getFullName();
		
		holder.tvName.setText(name);

		// The avatar helper is called only when a small avatar value exists. Otherwise the
		// ImageView keeps what the freshly inflated layout gives it.
		String avatarSmall = user.getAvatarSmall();
		if (avatarSmall != null) {
			Utils.loadAvatar(mContext, user, holder.imAvatar);
		}
		
		// Copied into a final local so the click listener can format it into the
		// cancel_friend_request text.
		final String fullname = name;
		holder.btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				final MDialog dialog = new MDialog(v.getContext(), mContext.getString(R.string.cancel_msg));
				dialog.setContent(mContext.getString(R.string.cancel_friend_request, fullname));
				// No listener is passed for the negative button, so only OK reaches
				// onCancelRequest.
				dialog.setNegative(mContext.getString(R.string.cancel), null);
				dialog.setPositive(mContext.getString(R.string.ok), new BtnDialogListener() {
					
					@Override
					public void onClick() {
						((OnCancelRequest)mContext).onCancelRequest(position);
					}
				});
				dialog.show();
				
				
			}
		});

		return convertView;
	}
	
	private class ViewHolder {
		ImageView imAvatar;
		TextView tvName;
		View btnCancel;
	}

}
