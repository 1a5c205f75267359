/*
 * Binds DiaChiThuCuoc records to recycled rows, showing name, phone number, address and opening
 * time. A null field is written as empty text so that recycled rows don't keep stale values.
 * Callers can swap the whole list with setDiaChiThuCuoc, or mark one position with highlightRow.
 * getView then gives that row a background that fades over five seconds, and gives every other row
 * the normal selector. Both calls refresh the list through notifyDataSetChanged.
 */
package com.zalbetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.database.model.DiaChiThuCuoc;

import java.util.List;

@SuppressLint("InflateParams")
public class DiaChiThuCuocAdapter extends BaseAdapter {
	private List<DiaChiThuCuoc> diachithucuocs;
	private LayoutInflater mInflater;
	/**
	 * A value of -1 means no row is highlighted; positions start at 0, so -1 never matches a row.
	 */
	private int highlightPosition = -1;

	public DiaChiThuCuocAdapter(Context context, List<DiaChiThuCuoc> diachithucuocs) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.diachithucuocs = diachithucuocs;
	}

	public int getCount() {
		return diachithucuocs.size();
	}

	public Object getItem(int position) {
		return diachithucuocs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public DiaChiThuCuoc getDiaChiThuCuoc(int position) {
		return diachithucuocs.get(position);
	}

	/**
	 * Replaces the list and redraws, so any highlightPosition now points into the new list.
	 */
	public void setDiaChiThuCuoc(List<DiaChiThuCuoc> diachithucuocs) {
		this.diachithucuocs = diachithucuocs;
		this.notifyDataSetChanged();
	}

	/**
	 * Stores the position and refreshes, so the next getView of that row draws the highlight.
	 */
	public void highlightRow(int position) {
		highlightPosition = position;
		this.notifyDataSetChanged();
	}

	/**
	 * Only resets the field without refreshing, so a highlighted row keeps its background until it
	 * is next redrawn.
	 */
	public void removeHighLight() {
		highlightPosition = -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		DiaChiThuCuoc diachithucuoc = diachithucuocs.get(position);	
		ViewHolder holder;
		// The holder is created once per inflated row and fetched from the tag when Android passes
		// back a recycled row.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_dia_chi_thu_cuoc, null);
			holder = new ViewHolder();
			holder.vRow = convertView.findViewById(R.id.v_row);
			holder.tvName=(TextView) convertView.findViewById(R.id.tv_name);
			holder.tvPhonenumber=(TextView) convertView.findViewById(R.id.tv_phonenumber);
			holder.tvAddress=(TextView) convertView.findViewById(R.id.tv_address);
			holder.tvTimeopen=(TextView) convertView.findViewById(R.id.tv_timeopen);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null field clears the text left from the recycled row.
		if (diachithucuoc.getName() != null) 
			holder.tvName.setText(diachithucuoc.getName());	
		else
			holder.tvName.setText("");
		if (diachithucuoc.getPhoneNumber() != null)
			holder.tvPhonenumber.setText(diachithucuoc.getPhoneNumber());
		else
			holder.tvPhonenumber.setText("");
		if (diachithucuoc.getAddress() != null)
			holder.tvAddress.setText(diachithucuoc.getAddress());
		else
			holder.tvAddress.setText("");
		if (diachithucuoc.getTimeopen() != null)
			holder.tvTimeopen.setText(diachithucuoc.getTimeopen());
		else
			holder.tvTimeopen.setText("");
		
		// highlight the selected row
		if (position == highlightPosition) {
			holder.vRow.setBackgroundResource(R.drawable.highlight_row);
			TransitionDrawable transition = (TransitionDrawable) holder.vRow
					.getBackground();
			transition.startTransition(5000);
		} else
			holder.vRow.setBackgroundResource(R.drawable.btn_white_selector);
		
		return convertView;
	}

	private class ViewHolder {
		TextView tvName, tvPhonenumber, tvAddress,tvTimeopen;	
		View vRow;
	}
}
