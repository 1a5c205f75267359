/*
 * Binds one received location message into an inflated row. The constructor finds the views once
 * and caps the address width. setMessage fills the texts and installs a click listener that
 * captures this message, so each rebind of the reused row replaces the previous tap target.
 */
package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evriza.R;
import com.zalbetia.activity.solo.ShowLocationActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;

/**
 * Row for a received location: the address and time, and the sender's name in groups. A tap opens
 * the location when the network is up.
 */
public class LocationToHolder extends BaseHolder {
	private Context mContext;
	private TextView tvAddress;
	private TextView tvTime;
	private TextView tvName;

	@SuppressLint("InflateParams")
	public LocationToHolder(Context context, LayoutInflater inflater) {
		this.mContext = context;
		view = inflater.inflate(R.layout.row_location_to, null);
		tvAddress = (TextView) view.findViewById(R.id.tv_address);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		// Integer arithmetic on the screen width; e.g. 720 px gives 720 * 6 / 10 = 432 px, the
		// widest the address text may grow.
		tvAddress.setMaxWidth(Common.screenSize.x * 6 / 10);
		view.setTag(this);
	}

	@Override
	public void setMessage(final IMMessage message) {
		// The message text is only the fallback: a non-null address overwrites it, so the text is
		// shown only when no address is stored.
		tvAddress.setText(message.getText());
		if (message.getAddress() != null) {
			tvAddress.setText(message.getAddress());
		}
		tvTime.setText(message.getShortDate());
		MessageToHolder.setSenderName(tvName, message);

		getContent().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network is checked at tap time, not at bind time. When it is down, only the
				// toast appears and no activity starts.
				if (Utils.checkNetwork(mContext)) {
					Intent i = new Intent(mContext, ShowLocationActivity.class);
					// Coordinates and address travel as extras under these three keys.
					i.putExtra("latitude", message.getLatitude());
					i.putExtra("longitude", message.getLongitude());
					i.putExtra("address", message.getAddress());
					mContext.startActivity(i);
				} else {
					Toast.makeText(mContext, R.string.no_connection, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public View getView() {
		return view;
	}
}
