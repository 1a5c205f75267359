/*
 * Grid adapter that draws users as cells with avatar, name and an admin key icon; the signed-in
 * user (Common.userId) is shown as "you" in the highlight color. The two-argument constructor puts
 * an empty User at index 0 that is drawn as an "add friend" cell, while the three-argument one
 * copies only the given users and sets isAddButtonInvite. The mode value is stored and returned
 * but not read while building cells.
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
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserGridViewAdapter extends BaseAdapter {
    public static final int MODE_CHOOSE_SINGLE = 0;
    public static final int MODE_CHOOSE_MULTI = 1;

    private Context context;
    private LayoutInflater inflater;
    private List<User> users = new ArrayList<User>();
    /**
     * When true, position 0 is drawn as the add-friend cell rather than from its User.
     */
    private boolean isAddButtonInvite = true;
    private int mode = MODE_CHOOSE_SINGLE;

    public UserGridViewAdapter(Context context, List<User> users) {
        super();
        this.context = context;
        // Placeholder at index 0 shifts the caller's users by one: with 3 users getCount returns 4
        // and get(1) returns the caller's first user.
        User userBtnAdd = new User();
        this.users.add(userBtnAdd);
        this.users.addAll(users);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public UserGridViewAdapter(Context context, List<User> users, boolean isAddButtonInvite) {
        super();
        this.context = context;
        this.isAddButtonInvite = isAddButtonInvite;
        this.users.addAll(users);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a User; callers use get(idx) for the model.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public User get(int idx) {
        return users.get(idx);
    }

    /**
     * Replaces the list reference without inserting a placeholder, so index 0 of the new list is
     * drawn according to isAddButtonInvite.
     */
    public void setGroups(List<User> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    public List<User> getUsers() {
        return users;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int idx, View convertView, ViewGroup parent) {

        // A new cell is inflated for every position and convertView is ignored, which is why the
        // ViewHolder lint check is suppressed; the tag is set but never read back.
        View view = inflater.inflate(R.layout.cell_user, null);
        ViewHolder holder = new ViewHolder();
        holder.imvAvatar = (ImageView) view.findViewById(R.id.imv_avatar);
        holder.imvKey = (ImageView) view.findViewById(R.id.imv_key);
        holder.tvName = (TextView) view.findViewById(R.id.et_name);

        view.setTag(holder);

        // Index 0 is either the add-friend cell or, when isAddButtonInvite is false, an ordinary
        // user without the admin key check.
        if (idx == 0) {
            if (isAddButtonInvite) {
                holder.imvAvatar.setImageResource(R.drawable.avatar_add);
                holder.tvName.setText(R.string.add_friend);
            } else {
                User user = users.get(idx);
                String name = user.getFullname();
                // Matching the signed-in user replaces the name with the "you" string and recolors
                // it.
                if (user.getUserId() == Common.userId) {
                    holder.tvName.setText(R.string.you);
                    holder.tvName.setTextColor(context.getResources().getColor(R.color.highlight));
                } else {
                    holder.tvName.setText(name);
                }
                Utils.loadAvatar(context, user, holder.imvAvatar);
            }
        } else if (idx > 0) {
            User user = users.get(idx);
            String name = user.getFullname();
            if (user.getUserId() == Common.userId) {
                holder.tvName.setText(R.string.you);
                holder.tvName.setTextColor(context.getResources().getColor(R.color.highlight));
            } else {
                holder.tvName.setText(name);
            }
            Utils.loadAvatar(context, user, holder.imvAvatar);

            // The key icon is only toggled here for positions above 0; at index 0 it keeps the
            // layout's default visibility.
            if (user.isAdmin()) {
                holder.imvKey.setVisibility(View.VISIBLE);
            } else {
                holder.imvKey.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private static class ViewHolder {
        ImageView imvAvatar;
        ImageView imvKey;
        TextView tvName;
    }
}
