/*
 * Shows a list of Group rows with the group name, member count and avatar, and the avatar is
 * loaded through Utils.loadAvatar. getView inflates a new row and holder on every call, so it
 * writes each field explicitly. The adapter also stores a choose mode, single or multi, which
 * callers read and set through getMode and setMode. setGroups swaps the list and refreshes.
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
import com.zalbetia.database.model.Group;

import java.util.List;

@SuppressLint("InflateParams")
public class GroupAdapter extends BaseAdapter {
    private Context context;
    private List<Group> groups;
    private LayoutInflater inflater;

    public static final int MODE_CHOOSE_SINGLE = 0;
    public static final int MODE_CHOOSE_MULTI = 1;

    private int mode = MODE_CHOOSE_SINGLE;

    public GroupAdapter(Context ctx, List<Group> groups) {
        this.context = ctx;
        this.groups = groups;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return this.groups.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns the position rather than the group; callers use get(position) to obtain
        // the Group.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Group get(int position) {
        return groups.get(position);
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
        this.notifyDataSetChanged();
    }

    public List<Group> getGroups() {
        return groups;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated for each position, so the row view is made visible explicitly
        // rather than relying on layout defaults from a reused row.
        ViewHolder holder = new ViewHolder();
        Group group = groups.get(position);

        convertView = inflater.inflate(R.layout.item_group, null);
        holder.tvName = (TextView) convertView.findViewById(R.id.contactName);
        holder.tvNumMember = (TextView) convertView.findViewById(R.id.tv_num_member);
        holder.imAvatar = (ImageView) convertView.findViewById(R.id.im_avatar);
        holder.vContactRow = convertView.findViewById(R.id.v_contact_row);
        convertView.setTag(holder);

        String name = group.getGroupName();
        holder.vContactRow.setVisibility(View.VISIBLE);
        holder.tvName.setText(name);
        // Appending "" turns the member count into text, e.g. 5 becomes "5".
        holder.tvNumMember.setText(group.getNumMember() + "");
        Utils.loadAvatar(context, group, holder.imAvatar);

        return convertView;
    }

    private static class ViewHolder {

        ImageView imAvatar;
        TextView tvName;
        TextView tvNumMember;
        View vContactRow;
    }
}
