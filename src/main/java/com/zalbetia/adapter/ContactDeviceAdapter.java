/*
 * Backs a list of device contacts in the header-and-contact row layout, showing each contact's
 * phone number under the name. Multiple-choice mode shows checkboxes bound to mapSelected, which
 * is keyed by user id and toggled by selectContact; every other mode hides them. Rows are recycled
 * through convertView, with the ViewHolder kept in the view's tag.
 */
package com.zalbetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactDeviceAdapter extends BaseAdapter {
	public static final int MODE_VIEWER = 0;
	/** Cho phép chọn 1 **/
	public static final int MODE_CHOOSE_SINGLE = 1;
	/** Cho phép chọn nhiều **/
	public static final int MODE_CHOOSE_MULTI = 2;
	
	private LayoutInflater inflater;
	private List<Contact> contacts;
	private Context context;
	/**
	 * Starts as MODE_VIEWER because the constructor takes no mode; setMode changes it.
	 */
	private int mode = MODE_VIEWER;
	
	/**
	 * -1 means no row is highlighted; any other value is the position that plays the highlight
	 * transition.
	 */
	private int highlightPosition = -1;
	
	private Map<Integer, Contact> mapSelected = new LinkedHashMap<Integer, Contact>();
	
	public ContactDeviceAdapter(Context ctx, List<Contact> contacts) {
		this.context = ctx;
		this.contacts = contacts;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getCount() {
		return contacts.size();
	}

	public Object getItem(int position) {
		// Returns the position, not the contact; get returns the Contact.
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public Contact get(int position) {
		return contacts.get(position);
	}
	
	public void highlightRow(int position){
		highlightPosition = position;
		
		notifyDataSetChanged();
	}
	
	public void removeHighLight() {
		highlightPosition = -1;
	}
	
	// type 1 marks a category header row
	public void remove(int position) {
		// Also removes the preceding header when the item is last after a header or sits between
		// two headers, because && binds before ||. On [H, A, H, B], remove(1) deletes H at 0 and
		// then A, leaving [H, B]. No notify follows, so the caller refreshes the view.
		if((position == contacts.size() - 1 && position > 0 && contacts.get(position -1).getType() == 1) // vi tri anh tien co header
				|| (position > 0 && position < contacts.size() - 1) && contacts.get(position + 1).getType() == 1 // vi tri anh tien la header va vi tri ke tiep la header
				&& contacts.get(position -1).getType() == 1)
		{
			contacts.remove(position -1);
			position--;
		}
		
		contacts.remove(position);
	}
	
	public void selectContact(int position) {
		if(position >= 0) {
			Contact c = get(position);
			// Header rows cannot be selected, and selecting a user id that is already selected
			// removes it.
			if (c.getType() != 1) {
				if(mapSelected.get(c.getUserId()) == null) {
					mapSelected.put(c.getUserId(), c);
				} else {
					mapSelected.remove(c.getUserId());
				}
				notifyDataSetChanged();
			}
		}
	}
	
	public boolean isContactSelected(int position) {
		boolean b = false;
		if(position >= 0) {
			Contact c = get(position);
			if(mapSelected.get(c.getUserId()) != null) {
				b = true;
			}
		}
		return b;
	}
	
	public void setMapSelected(Map<Integer, Contact> mapSelected) {
		// Stores the given map by reference, and selectContact then edits that map.
		this.mapSelected = mapSelected;
	}

	public Map<Integer, Contact> getMapSelected(){
		return mapSelected;
	}	
	
	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}

	public List<Contact> getContacts() {
		return contacts;
	}
	
	private static class ViewHolder {
		TextView tvName;
		TextView tvPhoneNumber;
		
		ImageView imAvatar;
		TextView tvHeader;
		
		View vContactRow;
		View vHeader;
		
		ImageView imType;
		
		CheckBox cbSelect;
	}
	
	@SuppressLint({ "ViewHolder", "InflateParams" })
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();
		Contact contact = contacts.get(position);
		int type = contact.getType();
		// A new view and holder are built only when convertView is null. Otherwise the holder
		// saved in the tag is reused, along with whatever the previous row left in its views.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.row_contact, null);
			
			holder.tvName = (TextView) convertView.findViewById(R.id.contactName);
			// The status line view from row_contact holds the phone number here.
			holder.tvPhoneNumber = (TextView) convertView.findViewById(R.id.tv_mind);
			holder.imAvatar = (ImageView) convertView.findViewById(R.id.im_avatar);
			holder.tvHeader = (TextView) convertView.findViewById(R.id.tv_header);
			holder.vContactRow = convertView.findViewById(R.id.v_contact_row);
			holder.vHeader = convertView.findViewById(R.id.v_header);
			holder.imType = (ImageView) convertView.findViewById(R.id.im_type);
			holder.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A contact that follows a header shows the header's alias in tvHeader; position 0 skips
		// this step.
		if (position > 0 && contacts.get(position-1) != null) { // turn on header for next item
			Contact preContact = contacts.get(position-1);
			if (preContact.getType() == 1) {
				holder.tvHeader.setVisibility(View.VISIBLE);
				holder.tvHeader.setText(preContact.getAliasName());
			} else {
				holder.tvHeader.setVisibility(View.INVISIBLE);
				holder.tvHeader.setText("");
			}
		}
		
		String name = contact.getAliasName();
		if(name == null || name.length() == 0) {
			name = contact.getFullName();
		}
		
		if(type == 1){
			holder.vHeader.setVisibility(View.VISIBLE);
			holder.vContactRow.setVisibility(View.GONE);
			holder.tvHeader.setText(name);
		}
		else {
			holder.vHeader.setVisibility(View.GONE);
			holder.vContactRow.setVisibility(View.VISIBLE);
			holder.tvName.setText(name);
			
			String phoneNumber = contact.getPhoneNumber();
			holder.tvPhoneNumber.setVisibility(View.VISIBLE);
			holder.tvPhoneNumber.setText(phoneNumber);		
			
			Utils.loadAvatar(context, contact, holder.imAvatar);
			// The type icon is hidden for every contact row in this adapter.
			holder.imType.setVisibility(View.GONE);
			if (mode == MODE_CHOOSE_MULTI) {
				holder.cbSelect.setVisibility(View.VISIBLE);
				if (mapSelected.get(contact.getUserId()) != null) {
					holder.cbSelect.setChecked(true);
				} else {
					holder.cbSelect.setChecked(false);
				}
			} else {
				// Any mode other than MODE_CHOOSE_MULTI hides the checkbox, MODE_CHOOSE_SINGLE
				// included.
				holder.cbSelect.setVisibility(View.GONE);
			}
			
			if (position == highlightPosition) {
				holder.vContactRow.setBackgroundResource(R.drawable.highlight_row);
				TransitionDrawable drawable = (TransitionDrawable) holder.vContactRow.getBackground();
				
				// highlight_row is read back as a TransitionDrawable and its transition runs over
				// 5000 ms. Every other position gets the normal selector, so a recycled row loses
				// the highlight.
				drawable.startTransition(5000);
			} else {
				holder.vContactRow.setBackgroundResource(R.drawable.btn_white_selector);
			}
		}
		
		return convertView;
	}
}
