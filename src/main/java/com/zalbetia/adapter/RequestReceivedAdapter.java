/*
 * Backs a list of incoming contact requests, where each row shows the contact's full name and
 * avatar plus accept and refuse buttons. getView recycles rows through a ViewHolder kept in the
 * view's tag. Both buttons report back to the Context given to the constructor, which must
 * implement OnAcceptRequest. The callback gets the row position and 1 for accept or 0 for refuse.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class RequestReceivedAdapter extends BaseAdapter {

	/**
	 * The Context passed to the constructor is expected to implement this callback. accept is 1
	 * from the accept button and 0 from the refuse button.
	 */
	public interface OnAcceptRequest {
		public void onAcceptRequest(int position, int accept);
	}
	
	private Context mContext;
	private List<Contact> lstUsers;
	private LayoutInflater mInflater;

	private DisplayImageOptions options1;
	private DisplayImageOptions options2;

	public RequestReceivedAdapter(Context cxt, List<Contact> lstUsers) {

		this.mContext = cxt;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lstUsers = lstUsers;
		
		// Uses the male icon as the placeholder while loading, for an empty URI and on failure,
		// with memory and disk caching. options2 below is built the same way with the female icon.
		options1 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_male)
				.showImageForEmptyUri(R.drawable.ic_male)
				.showImageOnFail(R.drawable.ic_male).cacheInMemory(true)
				.cacheOnDisk(true).build();

		options2 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_female)
				.showImageForEmptyUri(R.drawable.ic_female)
				.showImageOnFail(R.drawable.ic_female).cacheInMemory(true)
				.cacheOnDisk(true).build();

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
		// Only a new row is inflated and searched with findViewById. A recycled row already
		// carries its ViewHolder in its tag, so the lookups are not repeated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.request_received_row, null);

			holder = new ViewHolder();
			holder.imAvatar = (ImageView) convertView.findViewById(R.id.im_avatar);
			holder.tvName = (TextView) convertView.findViewById(R.id.et_name);
			holder.btnAccept = convertView.findViewById(R.id.btn_accept);
			holder.btnRefuse = convertView.findViewById(R.id.btn_refuse);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Contact user = lstUsers.get(position);

		String name = user.getFullName();
		holder.tvName.setText(name);

		Utils.loadAvatar(mContext, user, holder.imAvatar);
		
		// Listeners are replaced on every bind, so a recycled row reports its current position
		// rather than the one it was built for. The click casts mContext to OnAcceptRequest, so a
		// Context without that interface throws ClassCastException here.
		holder.btnAccept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((OnAcceptRequest)mContext).onAcceptRequest(position, 1);
			}
		});
		
		holder.btnRefuse.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((OnAcceptRequest)mContext).onAcceptRequest(position, 0);
			}
		});

		return convertView;
	}
	
	private class ViewHolder {
		ImageView imAvatar;
		TextView tvName;
		View btnAccept, btnRefuse;
	}

}
