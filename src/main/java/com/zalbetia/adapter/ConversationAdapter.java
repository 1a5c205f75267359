package com.zalbetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.Group;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Lists conversations. Every row is inflated fresh, and in delete mode the checked rows are
 * tracked by list position.
 */
@SuppressLint("InflateParams")
public class ConversationAdapter extends BaseAdapter {
    private Context context;
    private List<Conversation> data;
    private LayoutInflater inflater;
    /**
     * Keys are list positions, not conversations. Only true entries are stored, so size() equals
     * the number of checked rows.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private DisplayImageOptions options3;

    private boolean isDeleteMode = false;

    public ConversationAdapter(Context ctx, List<Conversation> data) {
        this.context = ctx;
        this.data = data;
        mSelectedItemsIds = new SparseBooleanArray();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Used only for the two named service accounts below. The same drawable covers loading, an
        // empty URI and failure, and resetViewBeforeLoading clears the old image before the new
        // one arrives.
        options3 = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).showImageOnLoading(R.drawable.service_avatar)
                .showImageForEmptyUri(R.drawable.service_avatar)
                .showImageOnFail(R.drawable.service_avatar)
                .resetViewBeforeLoading(true).build();
    }

    /**
     * Swaps the list and redraws but leaves the selection map as it is, so selected positions now
     * point into the new list.
     */
    public void setConversations(List<Conversation> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever the list is reordered or replaced.
        return position;
    }

    public interface OnDeleteConversation {
        public void onDeleteConversation(int position);
    }

    /**
     * A position missing from the map reads as false, so the first toggle selects it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Replaces the map rather than clearing it. A reference taken earlier from getSelectedIds()
     * keeps the old selections.
     */
    public void removeSelection() {
        isDeleteMode = false;
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Deselecting deletes the key instead of storing false, which keeps getSelectedCount() equal
     * to the checked rows.
     */
    public void selectView(int position, boolean value) {
        if (value){
            mSelectedItemsIds.put(position, value);
        }else{
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the adapter's own map, so changes made through it change the selection.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Existing selections are kept when entering delete mode.
     */
    public void setDeleteMode() {
        this.isDeleteMode = true;
        notifyDataSetChanged();
    }

    public boolean getDeleteMode() {
        return isDeleteMode;
    }

    /**
     * Ignores convertView and inflates a new row each call, so no visibility or image state
     * carries over from another row.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Conversation conversation = data.get(position);
        String name = "";
        String message = "";
        String time = "";
        int chatType = conversation.getChatType();
        ViewHolder holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.row_conversations, null);
        holder.tvName = (TextView) convertView.findViewById(R.id.et_name);
        holder.tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
        holder.imvAvatar = (ImageView) convertView.findViewById(R.id.im_avatar);
        holder.vNotify = convertView.findViewById(R.id.v_notify);
        holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
        holder.tvQuantity = (TextView) convertView.findViewById(R.id.tv_quantity);
        holder.imvState = (ImageView) convertView.findViewById(R.id.im_state);

        holder.imvChatType = (ImageView) convertView.findViewById(R.id.imv_chat_type);
        holder.imvMessageType = (ImageView) convertView.findViewById(R.id.im_type_message);
        holder.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
        holder.setType(chatType);
        convertView.setTag(holder);

        if (isDeleteMode) {
            holder.cbSelect.setVisibility(View.VISIBLE);
            // A position missing from the map shows as unchecked.
            holder.cbSelect.setChecked(mSelectedItemsIds.get(position));
        } else
            holder.cbSelect.setVisibility(View.GONE);

        message = conversation.getText();

        int type = conversation.getType();
        // photo messages without text show a placeholder text
        if ((message == null || message.trim().equals(""))
                && (type == 4
                || type == 3)) {
            message = context.getString(R.string.photo_message);
        }

        holder.imvMessageType.setVisibility(View.GONE);
        switch (type) {
            case 1:
            case 2:
                holder.imvMessageType.setVisibility(View.GONE);
                break;
            case 3:
            case 4:
            case 11:
                holder.imvMessageType.setVisibility(View.VISIBLE);
                holder.imvMessageType.setImageResource(R.drawable.attach_photo);
                break;
            case 5:
            case 6:
                holder.imvMessageType.setVisibility(View.VISIBLE);
                holder.imvMessageType.setImageResource(R.drawable.attach_location);
                break;
            case 7:
            case 8:
            case 12:
                holder.imvMessageType.setVisibility(View.VISIBLE);
                holder.imvMessageType.setImageResource(R.drawable.attach_voice);
                break;
            case 9:
            case 10:
                holder.imvMessageType.setVisibility(View.VISIBLE);
                holder.imvMessageType.setImageResource(R.drawable.attach_sticker);
                break;
            case 13:
                holder.imvMessageType.setVisibility(View.VISIBLE);
                holder.imvMessageType.setImageResource(R.drawable.ic_notify_center);
                break;
            case 14:
            case 15:
                holder.imvMessageType.setVisibility(View.VISIBLE);
                holder.imvMessageType.setImageResource(R.drawable.attach_file);
                break;
            case 16:
            case 17:
                holder.imvMessageType.setVisibility(View.VISIBLE);
                // State 6 selects ic_misscall_gray. Any other state selects ic_call_gray.
                if (conversation.getState() == 6)
                    holder.imvMessageType
                            .setImageResource(R.drawable.ic_misscall_gray);
                else
                    holder.imvMessageType
                            .setImageResource(R.drawable.ic_call_gray);
                break;
            default:
                holder.imvMessageType.setVisibility(View.GONE);
                break;
        }

        time = conversation.getShortDate();

        // Only chat types 1 and 3 load an avatar. For any other type the name stays empty and the
        // avatar keeps its inflated image.
        switch (chatType) {
            case 1:
                name = conversation.getName();
                // Checks UserManager first, then falls back to Common.messageDb when it returns
                // null.
                Contact con = UserManager.getInstance().getContactByUserId(
                        conversation.getUserId(), false);
                if (con == null)
                    con = Common.messageDb.getContactByUserId(conversation.getUserId());

                if (con != null) {
                    // These two accounts load their avatar URL directly with options3. Every other
                    // contact goes through Utils.loadAvatar.
                    if (name.equals("BChat") || name.equals("test.service")) {
                        ImageLoader.getInstance().displayImage(con.getAvatarSmall(),
                                holder.imvAvatar, options3);
                    } else {
                        Utils.loadAvatar(context, con, holder.imvAvatar, true);
                    }
                } else {
                    // With no stored contact, a temporary Contact built from the conversation's
                    // name and avatar is passed to loadAvatar.
                    Contact aCon = new Contact();
                    aCon.setAliasName(name);
                    if (conversation.getAvatar() != null)
                        aCon.setAvatarSmall(conversation.getAvatar());
                    Utils.loadAvatar(context, aCon, holder.imvAvatar, true);
                }

                holder.imvChatType.setVisibility(View.GONE);
                break;
            case 3:
                name = conversation.getName();
                Group group = Common.userDb.getGroupByGroupId(conversation.getUserId());
                // Returns before name, message, time, unread count and state are set, so those
                // views keep their inflated content.
                if(group == null)
                    return convertView;
                Utils.loadAvatar(context, group, holder.imvAvatar, true);
                holder.imvChatType.setVisibility(View.VISIBLE);
                break;
        }

        holder.tvName.setText(name);
        holder.tvMessage.setText(message);
        holder.tvTime.setText(time);

        int totalUnread = conversation.getTotalUnread();
        if (totalUnread > 0) {
            holder.vNotify.setVisibility(View.VISIBLE);
            String strTotal = String.valueOf(totalUnread);
            // Any count of two or more digits shows "9+". For example, 9 shows "9" and 10 shows
            // "9+".
            if (strTotal.length() >= 2)
                strTotal = "9+";
            holder.tvQuantity.setText(strTotal);
        } else
            holder.vNotify.setVisibility(View.GONE);

        // For message type 2 the state icon is hidden and the state is not read.
        if (conversation.getMsgType() == 2)
            holder.imvState.setVisibility(View.GONE);
        else {
            holder.imvState.setVisibility(View.VISIBLE);
            int state = conversation.getState();
            // States not listed here, including -4, -2 and 4, hide the icon.
            switch (state) {
                case -3:
                    holder.imvState.setImageResource(R.drawable.message_error);
                    break;
                case -1:
                    holder.imvState.setImageResource(R.drawable.message_block);
                    break;
                case -4:
                case -2:
                    holder.imvState.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.imvState
                            .setImageResource(R.drawable.conversation_sending);
                    break;
                case 2:
                    holder.imvState
                            .setImageResource(R.drawable.conversation_sent);
                    break;
                case 3:
                    holder.imvState
                            .setImageResource(R.drawable.conversation_delivered);
                    break;
                case 5:
                    holder.imvState
                            .setImageResource(R.drawable.conversation_alarm);
                    break;
                default:
                    holder.imvState.setVisibility(View.GONE);
                    break;
            }
        }
        return convertView;
    }

    /**
     * Holds the looked-up child views and the chat type. It is stored as the row's tag.
     */
    private static class ViewHolder {

        ImageView imvMessageType, imvAvatar, imvChatType, imvState;
        CheckBox cbSelect;
        TextView tvName, tvMessage, tvTime, tvQuantity;
        View vNotify;
        View view;

        int type;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
