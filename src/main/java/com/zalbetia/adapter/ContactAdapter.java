/*
 * Backs a contact list that mixes header rows (type 1) with contact rows, in viewing,
 * single-choice or multiple-choice mode. Selections live in mapSelected, keyed by user id;
 * selectContact toggles them and getView reads them to tick checkboxes. Contacts passed to
 * setMapMemberInGroup are added to that map and drawn as existing group members without a
 * checkbox. remove drops an item together with a header that would be left with no contacts.
 * highlightRow marks one position to flash when it is next drawn.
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

public class ContactAdapter extends BaseAdapter {
	/** Chế độ xem thường **/
	public static final int MODE_VIEWER = 0;
	/** Cho phép chọn 1 **/
	public static final int MODE_CHOOSE_SINGLE = 1;
	/** Cho phép chọn nhiều **/
	public static final int MODE_CHOOSE_MULTI = 2;
	/**
	 * MODE_NON takes none of the mode branches in getView, so the checkbox and status views keep
	 * their layout defaults.
	 */
	public static final int MODE_NON = 3;
	
	private LayoutInflater inflater;
	private List<Contact> contacts;
	private Context context;
	private int mode = MODE_VIEWER;
	
	/**
	 * Position whose background plays the highlight transition; -1 means no row.
	 */
	private int highlightPosition = -1;
	
	/**
	 * Both maps are keyed by user id, and LinkedHashMap keeps the order in which entries were
	 * added.
	 */
	private Map<Integer, Contact> mapSelected = new LinkedHashMap<Integer, Contact>();
	private Map<Integer, Contact> mapMemberInGroup = new LinkedHashMap<Integer, Contact>();
	
	public ContactAdapter(Context ctx, List<Contact> contacts, int mode) {
		this.context = ctx;
		this.contacts = contacts;
		this.mode = mode;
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
		// Returns the position itself, not the contact; use get to fetch the Contact.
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
		// Does not notify, so the highlight disappears only on the next redraw.
		highlightPosition = -1;
	}
	
	// type 1 marks a category header row
	public void remove(int position) {
		// Because && binds tighter than ||, the header before the item is removed in two cases:
		// the item is last and follows a header, or it sits between two headers. For [H, A, H, B],
		// remove(1) finds headers at 0 and 2, deletes index 0, shifts the position to 0 and
		// deletes A, giving [H, B]. On the same list, remove(3) deletes the header at 2 and then
		// B. The list changes in place with no notify.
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
		// Negative positions and header rows are ignored; a second call for the same user id
		// deselects it.
		if(position >= 0) {
			Contact c = get(position);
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
	
	/**
	 * Group members are also copied into the selection, so getMapSelected includes them.
	 */
	public void setMapMemberInGroup(Map<Integer, Contact> mapMemberInGroup) {
		this.mapMemberInGroup = mapMemberInGroup;
		mapSelected.putAll(mapMemberInGroup);
	}

	public void setMapSelected(Map<Integer, Contact> mapSelected) {
		// Replaces the map by reference, so later toggles edit the caller's map.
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
		TextView tvStatus;
		ImageView imStatus;
		TextView tv_mind;
		
		ImageView imAvatar;
		TextView tvHeader;
		
		View vContactRow;
		View vHeader;
		
		CheckBox cbSelect;
	}
	
	@SuppressLint({ "ViewHolder", "InflateParams" })
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();
		Contact contact = contacts.get(position);
		int type = contact.getType();
			// A new row and holder are inflated on every call, and the passed convertView is
			// overwritten.
			convertView = inflater.inflate(R.layout.row_contact, null);
			
			holder.tvName = (TextView) convertView.findViewById(R.id.contactName);
			holder.tv_mind = (TextView) convertView.findViewById(R.id.tv_mind);
			holder.imAvatar = (ImageView) convertView.findViewById(R.id.im_avatar);
			holder.tvHeader = (TextView) convertView.findViewById(R.id.tv_header);
			holder.vContactRow = convertView.findViewById(R.id.v_contact_row);
			holder.vHeader = convertView.findViewById(R.id.v_header);
			holder.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
			holder.tvStatus = (TextView)convertView.findViewById(R.id.tv_status);
			holder.imStatus = (ImageView)convertView.findViewById(R.id.im_status);
			
			convertView.setTag(holder);
			
		// The row after a header shows that header's alias in its own tvHeader; position 0 skips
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
			
			String sMind = contact.getStatusMessage();
			if(sMind != null && sMind.length() > 0) {
				holder.tv_mind.setVisibility(View.VISIBLE);
				holder.tv_mind.setText(sMind);
			} else {
				holder.tv_mind.setVisibility(View.GONE);
			}			
			
			Utils.loadAvatar(context, contact, holder.imAvatar);
			// In multiple-choice mode, existing group members show the member label and lose their
			// checkbox. Other contacts hide the status message line and show a checkbox that
			// reflects mapSelected.
			if (mode == MODE_CHOOSE_MULTI) {
				holder.cbSelect.setVisibility(View.VISIBLE);
				if (mapSelected.get(contact.getUserId()) != null) {
					holder.cbSelect.setChecked(true);
				} else {
					holder.cbSelect.setChecked(false);
				}
				if (mapMemberInGroup.containsKey(contact.getUserId())) {
					holder.tv_mind.setVisibility(View.VISIBLE);
					holder.tv_mind.setText(R.string.member_of_group);
					holder.tv_mind.setTextColor(context.getResources().getColor(R.color.status_highlight));
					holder.cbSelect.setVisibility(View.GONE);
				} else {
					holder.tv_mind.setVisibility(View.GONE);
					holder.tv_mind.setText("");
					holder.cbSelect.setVisibility(View.VISIBLE);
				}
			} else if(mode == MODE_CHOOSE_SINGLE) {
				holder.tv_mind.setVisibility(View.GONE);
			}
			
			if (mode == MODE_VIEWER) {
				// User id 1 always gets the status icon. Other contacts with status 0 show their
				// last visit date in place of the icon.
				if (contact.getUserId() == 1) {
					holder.tvStatus.setVisibility(View.GONE);
					holder.imStatus.setVisibility(View.VISIBLE);
				} else if (contact.getStatus() == 0) {
					holder.tvStatus.setText(contact.getStrLastVisitDate());
					holder.tvStatus.setTextColor(context.getResources().getColor(R.color.dark_light));
					holder.tvStatus.setVisibility(View.VISIBLE);
					holder.imStatus.setVisibility(View.GONE);
				} else {
					holder.tvStatus.setVisibility(View.GONE);
					holder.imStatus.setVisibility(View.VISIBLE);
				}
			}
			
			if (position == highlightPosition) {
				holder.vContactRow.setBackgroundResource(R.drawable.highlight_row);
				TransitionDrawable drawable = (TransitionDrawable) holder.vContactRow.getBackground();
				// highlight_row is read back as a TransitionDrawable, and its transition runs over
				// 5000 ms.
				drawable.startTransition(5000);
			} else {
				holder.vContactRow.setBackgroundResource(R.drawable.btn_white_selector);
			}
		}
		
		return convertView;
	}
}
