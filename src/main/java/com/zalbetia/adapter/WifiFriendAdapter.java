/*
 * Lists contacts in a nearby-style row showing display name, optional status text, a gender icon
 * with label and the avatar, with the distance view always hidden. Each call to getView inflates a
 * new row and ignores the recycled view.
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

public class WifiFriendAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private Context context;
    private List<Contact> data;

    public WifiFriendAdapter(Context context, List<Contact> data) {
        super();
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The list passed to the constructor is used directly and must not be null.
        return data.size();
    }

    @Override
    public Object getItem(int idx) {
        // Returns the index, not the Contact.
        return idx;
    }

    @Override
    public long getItemId(int idx) {
        return idx;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int idx, View contentView, ViewGroup parent) {
        Contact contact = data.get(idx);

        // A fresh row per call; contentView is never reused, hence the suppressed ViewHolder
        // warning.
        final View view = inflater.inflate(R.layout.row_nearby, null);

        ViewHolder holder = new ViewHolder();
        holder.tvName = (TextView) view.findViewById(R.id.et_name);
        holder.tvStatus = (TextView) view.findViewById(R.id.tv_status);
        holder.imAvatar = (ImageView) view.findViewById(R.id.im_avatar);
        holder.imSex = (ImageView) view.findViewById(R.id.im_sex);
        holder.tvSex = (TextView) view.findViewById(R.id.tv_sex);
        view.findViewById(R.id.v_distance).setVisibility(View.GONE);

        view.setTag(holder);

        // Alias wins when non-empty; alias "" with full name "Ann" shows "Ann".
        String fullname = contact.getAliasName();
        if (fullname == null || fullname.length() == 0) {
            fullname = contact.getFullName();
        }
        holder.tvName.setText(fullname);

        String statusMessage = contact.getStatusMessage();
        // A status of only spaces counts as empty after trim and hides the view.
        if (statusMessage != null && statusMessage.trim().length() > 0) {
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.tvStatus.setText(statusMessage);
        } else {
            holder.tvStatus.setVisibility(View.GONE);
        }

        // Only sex value 2 selects male; every other value, including 0 or 1, shows female.
        if (contact.getSex() == 2) {
            holder.imSex.setImageResource(R.drawable.ic_gender_male);
            holder.tvSex.setText(R.string.male);
        } else {
            holder.imSex.setImageResource(R.drawable.ic_gender_female);
            holder.tvSex.setText(R.string.female);
        }

        Utils.loadAvatar(context, contact, holder.imAvatar);

        return view;
    }

    private static class ViewHolder {
        ImageView imAvatar;
        ImageView imSex;
        TextView tvName;
        TextView tvSex;
        TextView tvStatus;
    }
}
