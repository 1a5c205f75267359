/*
 * Binds an outgoing location message into a chat row: address, time and send-status icon. A tap on
 * the bubble opens ShowLocationActivity for the message's coordinates when the network is
 * available, and shows a toast otherwise.
 */
package com.zalbetia.view.holder;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evriza.R;
import com.zalbetia.activity.solo.ShowLocationActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;

public class LocationSendHolder extends BaseHolder {
    private TextView tvAddress;
    private TextView tvTime;
    private ImageView imvStatusSend;
    private Context mContext;
    private View vContent;
    private View btnResend;

    public LocationSendHolder(final Context context, LayoutInflater inflater) {
        this.mContext = context;
        view = inflater.inflate(R.layout.row_location_send, null);
        vContent = view.findViewById(R.id.v_content);
        tvAddress = (TextView) view.findViewById(R.id.tv_address);
        tvTime = (TextView) view.findViewById(R.id.tv_time);
        imvStatusSend = (ImageView) view.findViewById(R.id.im_status_sent);
        // The address is capped at 60% of the screen width; for a screen 1080 px wide that is 1080
        // * 6 / 10 = 648 px, with integer division dropping any fraction.
        tvAddress.setMaxWidth(Common.screenSize.x * 6 / 10);
        btnResend = view.findViewById(R.id.btn_resend);
        view.setTag(this);
    }

    @Override
    public void setMessage(final IMMessage message) {
        // The message text is shown first and is replaced by the address only when one is present.
        tvAddress.setText(message.getText());
        tvTime.setText(message.getShortDate());

        if (message.getAddress() != null) {
            tvAddress.setText(message.getAddress());
        }

        // The listener is replaced on every bind, so it always captures the message currently
        // shown.
        vContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked on each tap, not at bind time; without it only a long
                // toast appears and no activity starts.
                if (Utils.checkNetwork(mContext)) {
                    // Latitude, longitude and address go into the intent as extras under these
                    // exact keys.
                    Intent i = new Intent(mContext, ShowLocationActivity.class);
                    i.putExtra("latitude", message.getLatitude());
                    i.putExtra("longitude", message.getLongitude());
                    i.putExtra("address", message.getAddress());
                    mContext.startActivity(i);
                } else {
                    Toast.makeText(mContext, R.string.no_connection, Toast.LENGTH_LONG).show();
                }
            }
        });
        setStatusSend(message.getState());
    }

    /**
     * Resend is hidden and the status icon shown on every bind, since holders are reused.
     */
    private void setStatusSend(int state) {
        btnResend.setVisibility(View.GONE);
        imvStatusSend.setVisibility(View.VISIBLE);
        // Only state -3 shows the resend button, and -2 hides the icon. Unknown states keep the
        // icon image from the previous bind.
        switch (state) {
            case 1:
                imvStatusSend.setImageResource(R.drawable.message_sending);
                break;
            case -1:
                imvStatusSend.setImageResource(R.drawable.message_block);
                break;
            case 2:
                imvStatusSend.setImageResource(R.drawable.message_sent);
                break;
            case 3:
                imvStatusSend.setImageResource(R.drawable.message_delivered);
                break;
            case -3:
                imvStatusSend.setImageResource(R.drawable.message_error);
                btnResend.setVisibility(View.VISIBLE);
                break;
            case -2:
                imvStatusSend.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public View getView() {
        return view;
    }
}
