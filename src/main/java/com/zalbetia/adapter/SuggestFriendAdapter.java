/*
 * Shows suggested contacts as list rows, each with an avatar, a name and one button whose icon and
 * action depend on a per-user state kept in a map. The constructor seeds every listed user with
 * state 0, and the host later moves a user to 1 (spinner shown, button hidden) or 2 (button shows
 * the refuse icon) through setAdding. Button clicks are forwarded to the Context passed to the
 * constructor, which must implement OnAddFriend or the cast throws ClassCastException.
 */
package com.zalbetia.adapter;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuggestFriendAdapter extends BaseAdapter {

    /**
     * Callbacks the constructor's Context must implement; getView casts mContext to this type at
     * click time, not at construction.
     */
    public interface OnAddFriend {
        public void onAddFriend(int userId, String requestText);

        public void onCancelRequest(int userId);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Contact> data;

    /**
     * Per-user button state keyed by user id: 0 shows the add button, 1 shows the loading view, 2
     * shows the refuse button; any other value leaves a recycled row's views as they were.
     */
    private Map<Integer, Integer> adding = new HashMap<Integer, Integer>();

    public SuggestFriendAdapter(Context context, List<Contact> data) {
        this.mContext = context;
        this.data = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only ids present in the initial list get an entry, and duplicate ids share one; getView
        // unboxes adding.get, so a contact without an entry throws NullPointerException.
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                adding.put(data.get(i).getUserId(), 0);
            }
        }
    }

    @Override
    public int getCount() {
        // The list must not be null; the constructor tolerates null but counting it does not.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only records the state; no notifyDataSetChanged is called, so on-screen rows change only
     * when the list next rebinds them.
     */
    public void setAdding(int userId, int s_adding) {
        adding.put(userId, s_adding);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup groupView) {
        ViewHolder holder;
        // A null convertView means a new row is inflated and its child views cached in a
        // ViewHolder tag; otherwise the cached holder is reused, so visibility, icon and listener
        // are reset for each state below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fb_friend_row, null);
            holder = new ViewHolder();
            holder.imAvatar = (ImageView) convertView.findViewById(R.id.im_avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.et_name);
            holder.btnAdd = convertView.findViewById(R.id.btn_add);
            holder.imAdd = (ImageView) convertView.findViewById(R.id.im_add);
            holder.vLoading = convertView.findViewById(R.id.pr_loading);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Contact contact = data.get(position);
        String name = contact.getFullName();
        if (name != null) {
            holder.tvName.setText(name);
        }

        Utils.loadAvatar(mContext, contact, holder.imAvatar);

        // Auto-unboxing of the stored Integer; a missing key yields null and throws here.
        int addType = adding.get(contact.getUserId());
        if (addType == 0) {
            holder.btnAdd.setVisibility(View.VISIBLE);
            holder.vLoading.setVisibility(View.GONE);
            holder.imAdd.setImageResource(R.drawable.btn_add_selector);
            holder.btnAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The relation is checked when clicked, not when bound, so a contact whose rel
                    // is no longer 0 triggers no callback.
                    if (contact.getRel() == 0) {
                        ((OnAddFriend) mContext).onAddFriend(contact.getUserId(), "");
                    }
                }
            });
        } else if (addType == 1) {
            holder.btnAdd.setVisibility(View.GONE);
            holder.vLoading.setVisibility(View.VISIBLE);
        } else if (addType == 2) {
            holder.btnAdd.setVisibility(View.VISIBLE);
            holder.vLoading.setVisibility(View.GONE);
            holder.imAdd.setImageResource(R.drawable.btn_refuse_selector);
            holder.btnAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel is only sent while rel is 1; the request text passed on add is always
                    // empty.
                    if (contact.getRel() == 1) {
                        ((OnAddFriend) mContext).onCancelRequest(contact.getUserId());
                    }

                }
            });
        }
        return convertView;
    }

    private class ViewHolder {
        private ImageView imAvatar;
        private TextView tvName;
        private View btnAdd;
        private ImageView imAdd;
        private View vLoading;
    }

}
