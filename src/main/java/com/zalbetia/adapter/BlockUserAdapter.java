/*
 * Backs a list of blocked contacts. Each row shows the contact's name, an avatar and, for message
 * blocks, a description. Each row also has a button that passes the contact's user id to
 * Utils.unBlockUser. The adapter keeps the list reference it was given, so changes to that list
 * show once the list view is refreshed.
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
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BlockUserAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Contact> lstUsers;
	
	/**
	 * Avatar display options with male, female and service placeholder images for loading, an
	 * empty URI and failure; results are cached in memory and on disk.
	 */
	private DisplayImageOptions options1;
	private DisplayImageOptions options2;
	private DisplayImageOptions options3;
	
	public BlockUserAdapter(Context context, List<Contact> users) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lstUsers = users;
		
		options1 = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_male) // resource or drawable
		.showImageForEmptyUri(R.drawable.ic_male) // resource or drawable
		.showImageOnFail(R.drawable.ic_male) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
		
		
		options2 = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_female) // resource or drawable
		.showImageForEmptyUri(R.drawable.ic_female) // resource or drawable
		.showImageOnFail(R.drawable.ic_female) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
		
		
		options3 = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.service_avatar) // resource or drawable
		.showImageForEmptyUri(R.drawable.service_avatar) // resource or drawable
		.showImageOnFail(R.drawable.service_avatar) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
		
	}
		
	public int getCount() {
		return lstUsers.size();
	}

	public Object getItem(int position) {
		return lstUsers.get(position);
	}

	/**
	 * Uses the position as the row id, so a row's id changes when items before it are added or
	 * removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// A new row and holder are inflated on every call, and convertView is not reused.
		View view = mInflater.inflate(R.layout.row_block_user, null);
		ViewHolder holder = new ViewHolder();
		holder.imAvatar = (ImageView) view.findViewById(R.id.im_avatar);
		holder.tvName = (TextView) view.findViewById(R.id.et_name);
		holder.tvDescription = (TextView) view.findViewById(R.id.tv_description);
		holder.btnChange = view.findViewById(R.id.btn_change);
		view.setTag(holder);
		
		final Contact contact = lstUsers.get(position);
		
		String name = contact.getFullName();
		holder.tvName.setText(name);
		// Two fixed account names get the service placeholder options. getFullName must not return
		// null here, since equals is called on its result.
		if (name.equals("BChat") || name.equals("test.service")) {
			String avatar = contact.getAvatarSmall();
			ImageLoader.getInstance().displayImage(avatar, holder.imAvatar, options3);
		} else {
			String avatar = contact.getAvatarSmall();
			// Other contacts load through Utils.loadAvatar only when a small avatar URL exists;
			// otherwise the layout's own image stays.
			if (avatar != null) {
				Utils.loadAvatar(mContext, contact, holder.imAvatar);
			}
		}
		
		String description = "";
		// Any block type other than TYPE_BLOCK_MESSAGE leaves the description empty.
		if (contact.getBlockType() == Contact.TYPE_BLOCK_MESSAGE) {
			description = mContext.getString(R.string.block_message);
		}
		holder.tvDescription.setText(description);
		
		holder.btnChange.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The adapter's context must be a CusActionbarActivity, or this cast fails when
				// the button is tapped.
				Utils.unBlockUser((CusActionbarActivity)mContext, contact.getUserId());
			}
		});

		return view;
	}
	
	private class ViewHolder{
		ImageView imAvatar;
		TextView tvName;
		TextView tvDescription;
		View btnChange;
	}
}
