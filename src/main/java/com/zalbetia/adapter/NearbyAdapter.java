/*
 * Shows nearby contacts as list rows, inflating row_nearby for each and filling avatar, name,
 * status, gender and distance from that row's Contact.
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
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;

import java.util.List;

public class NearbyAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Contact> data;
	private Context mContext;
	public NearbyAdapter(Context context, List<Contact> data) {		
		this.data = data;
		this.mContext = context;		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		
		return data.size();
	}

	@Override
	public Object getItem(int postion) {
		
		return data.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		
		return postion;
	}

	@SuppressLint("ViewHolder") @Override
	public View getView(int position, View converView, ViewGroup viewGroup) {
		// A new row is inflated on every call and converView is never reused, which the ViewHolder
		// lint suppression covers. Any field skipped below keeps the layout's default instead of a
		// previous contact's value.
		converView = inflater.inflate(R.layout.row_nearby, null);
		ViewHolder holder = new ViewHolder();
		holder.imAvatar = (ImageView) converView.findViewById(R.id.im_avatar);
		holder.tvName = (TextView) converView.findViewById(R.id.et_name);
		holder.tvStatus = (TextView) converView.findViewById(R.id.tv_status);
		holder.imSex = (ImageView) converView.findViewById(R.id.im_sex);
		holder.tvSex =  (TextView) converView.findViewById(R.id.tv_sex);
		holder.tvDistance =  (TextView) converView.findViewById(R.id.tv_distance);
		converView.setTag(holder);
		Contact contact = data.get(position);
		// A sex value of 2 shows the male icon and text; every other value shows female.
		if( contact.getSex() == 2) {
			holder.imSex.setImageResource(R.drawable.ic_gender_male);
			holder.tvSex.setText(R.string.male);
		} else {
			holder.imSex.setImageResource(R.drawable.ic_gender_female);
			holder.tvSex.setText(R.string.female);
		}
		String name = contact.getFullName();
		if (name != null) {
			holder.tvName.setText(name);
		}
		String avatar = contact.getAvatarSmall();
		// Avatar loading is skipped when the contact has no small avatar, but loadAvatar receives
		// the whole contact.
		if (avatar != null ) {			
			Utils.loadAvatar(mContext,contact, holder.imAvatar);
		}
		String status = contact.getStatusMessage();
		// Status is filled and made visible only when it is not empty; otherwise the layout's
		// default visibility remains.
		if (status != null && status.length() > 0) {
			holder.tvStatus.setText(status);
			holder.tvStatus.setVisibility(View.VISIBLE);
		}	
		String strDistance = contact.getStrDistance();
		if (strDistance != null) {			
			holder.tvDistance.setText(strDistance);
		}
		return converView;
	}

	/**
	 * Attached as the row's tag but never read back, since rows are not reused.
	 */
	private class ViewHolder {
		ImageView imAvatar;
		TextView tvName;
		TextView tvStatus;
		ImageView imSex;
		TextView tvSex;
		TextView tvDistance;
	}
}
