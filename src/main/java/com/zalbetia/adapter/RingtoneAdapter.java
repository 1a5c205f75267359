/*
 * Lists ringtones as rows with a name and a check box whose state is read from each Ringtone's
 * isChecked flag. A new row is inflated on every getView call, so nothing carries over from a
 * recycled view.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.database.model.Ringtone;

import java.util.List;

public class RingtoneAdapter extends BaseAdapter {

	private List<Ringtone> mListRingtone;
	private LayoutInflater mInflater;

	public RingtoneAdapter(Context cxt, List<Ringtone> list) {
		mInflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mListRingtone = list;
	}

	@Override
	public int getCount() {
		return mListRingtone.size();
	}

	@Override
	public Object getItem(int pos) {
		return mListRingtone.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup arg2) {
		ViewHolder holder;
		v = mInflater.inflate(R.layout.ringtone_row, null);

		holder = new ViewHolder();
		holder.cbRingtone = (CheckBox) v.findViewById(R.id.cb_ringtone);
		holder.tvRingtone = (TextView) v.findViewById(R.id.tv_ringtone);

		// Set data
		holder.tvRingtone.setText(mListRingtone.get(pos).getName());
		// Only mirrors the model. No listener is attached here, so toggling the box does not
		// change the Ringtone object.
		holder.cbRingtone.setChecked(mListRingtone.get(pos).isChecked());

		v.setTag(holder);

		return v;
	}

	private class ViewHolder {
		TextView tvRingtone;
		CheckBox cbRingtone;
	}

}
