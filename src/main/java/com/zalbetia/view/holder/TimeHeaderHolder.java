package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.database.model.IMMessage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Day header of the message list (type 0). The header carries the datetime of the day's first
 * message, shown here as a date; a header without a readable datetime shows its text.
 */
public class TimeHeaderHolder extends BaseHolder {
	private TextView tvDate;

	@SuppressLint("InflateParams")
	public TimeHeaderHolder(Context ctx, LayoutInflater inflater) {
		view = inflater.inflate(R.layout.row_time_header, null);
		tvDate = (TextView) view.findViewById(R.id.tv_date);
		view.setTag(this);
	}

	@Override
	public void setMessage(IMMessage message) {
		String label = message.getText();
		String datetime = message.getDatetime();
		if (datetime != null && datetime.length() >= 8) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
				label = DateFormat.getDateInstance(DateFormat.MEDIUM).format(format.parse(datetime.substring(0, 8)));
			} catch (ParseException e) {
			}
		}
		tvDate.setText(label);
	}

	@Override
	public View getView() {
		return view;
	}
}
