/*
 * Binds a list of chat messages to ListView rows, picking a holder class from each message's
 * numeric type and letting that holder fill the row. After the holder binds, getView decides for
 * each row whether the avatar and sender name show, which bubble background the content gets,
 * whether a selection checkbox shows and whether the time label shows. Taps, long presses and
 * resend buttons are passed to the Context, which must implement OnMessageLongClick. A Handler
 * timer shares isShowTimeTv, countShowTimeTv and lstTvTime with getView: showTimeTv makes every
 * registered time label visible, and the labels fade out about 1.6 seconds after the last call.
 */
package com.zalbetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.ThemeCommon;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;
import com.zalbetia.view.holder.AudioSendHolder;
import com.zalbetia.view.holder.AudioToHolder;
import com.zalbetia.view.holder.BaseHolder;
import com.zalbetia.view.holder.CallSendHolder;
import com.zalbetia.view.holder.CallToHolder;
import com.zalbetia.view.holder.FileSendHolder;
import com.zalbetia.view.holder.FileToHolder;
import com.zalbetia.view.holder.LocationSendHolder;
import com.zalbetia.view.holder.LocationToHolder;
import com.zalbetia.view.holder.MessageNotify;
import com.zalbetia.view.holder.MessageSendHolder;
import com.zalbetia.view.holder.MessageToHolder;
import com.zalbetia.view.holder.PhotoSendHolder;
import com.zalbetia.view.holder.PhotoToHolder;
import com.zalbetia.view.holder.StickerSendHolder;
import com.zalbetia.view.holder.StickerToHolder;
import com.zalbetia.view.holder.TimeHeaderHolder;
import com.zalbetia.view.theme.CusBubbleChatSendSelector;
import com.zalbetia.view.theme.CusBubbleChatToSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * Silences the lint warning for the new Integer(...) calls used in the delete-selection code.
 */
@SuppressLint("UseValueOf")
public class MessageAdapter extends BaseAdapter {
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the adapter. Both showTimeTv and checkVisibleTimeTv post the timer here, so every
     * tick runs on that thread.
     */
    public Handler handlerUpdateTimeTv = new Handler();
    /**
     * While true, each bound row shows its selection checkbox, and taps on the holder's avatar
     * area and content toggle that row's selection.
     */
    private boolean isDeleteMode = false;
    /**
     * Row ids from IMMessage.getId of the selected messages, not positions. A contains check
     * before each add keeps out duplicates.
     */
    private List<Integer> listDeleteSelected = new ArrayList<Integer>();
    /**
     * True from showTimeTv until the timer or an outside call to hideTimeTv hides the labels.
     * getView also reads it to choose the starting visibility of each newly bound time label.
     */
    private boolean isShowTimeTv = false;
    /**
     * The single Runnable instance posted to handlerUpdateTimeTv. removeCallbacks only cancels
     * posts of this same instance, so it is stored once instead of being created on each post.
     */
    public Runnable checkVisibleTimeTv;
    /**
     * Timer ticks counted since the last showTimeTv. When it reaches 2, the labels are hidden.
     */
    private int countShowTimeTv = 0;
    /**
     * The adapter casts its Context to this interface whenever it passes an event on, so the
     * Context given to the constructor must implement it. Otherwise the first such tap throws
     * ClassCastException.
     */
    public interface OnMessageLongClick {
        /**
         * Called on a long press of a row's content. It receives the pressed content view, the row
         * position, the view type from getItemViewType, and the message's text and state.
         */
        void onMessageLongClick(View view, int position, int messageType, String text, int msgState);  

        /**
         * Receives groupFromId for group chats (chat type 3) and fromUserId otherwise, from a tap
         * on the sender name or avatar.
         */
        void onGotoContactInfo(int userId);

        /**
         * Each onResend method is called from the resend button of an outgoing row of the matching
         * kind. It receives the message and the row position captured when that row was last
         * bound.
         */
        void onResendMessage(IMMessage message, int position);

        void onResendImage(IMMessage message, int position);

        void onResendLocation(IMMessage message, int position);

        void onResendSticker(IMMessage message, int position);

        void onResendAudio(IMMessage message, int position);

        void onResendFile(IMMessage message, int position);
    }

    /**
     * Held by reference, not copied. getCount, getItem and getView read it directly, so any change
     * to its contents must be followed by notifyDataSetChanged.
     */
    private List<IMMessage> messages;
    /**
     * Time label views registered by getView since the last notifyDataSetChanged. showTimeTv and
     * hideTimeTv act only on the views in this list.
     */
    private List<View> lstTvTime;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Must run on a thread with a Looper, because the Handler field is created while the object is
     * constructed. It ends by calling showTimeTv, so labels start out visible with the hide timer
     * already running.
     */
    public MessageAdapter(Context context, List<IMMessage> messages) {
        this.context = context;
        this.messages = messages;
        lstTvTime = new ArrayList<View>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkVisibleTimeTv = new Runnable() {          
            @Override
            public void run() {
                checkVisibleTimeTv();    
                return;
            }
        };
        // The label list is still empty here, so this call only sets the shown state and schedules
        // the first tick at 800 ms.
        showTimeTv();
    }

    /**
     * Swaps in the caller's list as is and rebinds all rows through the overridden
     * notifyDataSetChanged.
     */
    public void setMessages(List<IMMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }
    /**
     * One timer tick. Once labels are hidden it does nothing and does not repost, so a leftover
     * tick ends the chain. Example: showTimeTv at 0 ms posts a tick for 800 ms. That tick counts 1
     * and reposts; the tick at 1600 ms counts 2 and hides the labels.
     */
    private void checkVisibleTimeTv() {

        if (isShowTimeTv) {
            countShowTimeTv += 1;
            if (countShowTimeTv >= 2) {
                hideTimeTv();
            } else {
                handlerUpdateTimeTv.postDelayed(checkVisibleTimeTv, 800);   
            }
        }
    }

    /**
     * The flag is cleared before the loop because runAnimationTime chooses the fade-out from it.
     * Any tick still pending is not removed, but it finds the flag false and stops.
     */
    public void hideTimeTv() {
        isShowTimeTv = false;
        countShowTimeTv = 0;
        for (int i = 0; i < lstTvTime.size(); i++) {
            runAnimationTime(lstTvTime.get(i));
        }

    }

    /**
     * Both branches cancel a pending tick and reset the count before posting a new one. Repeated
     * calls therefore push the hide back to about 1.6 s after the latest call. Only when labels
     * were hidden does it also stop their fades and set every registered label VISIBLE.
     */
    public void showTimeTv() {

        if (!isShowTimeTv) {
            handlerUpdateTimeTv.removeCallbacks(checkVisibleTimeTv);
            isShowTimeTv = true;
            countShowTimeTv = 0;
            for (int i = 0; i < lstTvTime.size(); i++) {

                // Stops any fade still running from hideTimeTv before the label is made visible
                // again.
                lstTvTime.get(i).clearAnimation();
                lstTvTime.get(i).setVisibility(View.VISIBLE);

            }
            handlerUpdateTimeTv.postDelayed(checkVisibleTimeTv, 800);   

        } else {
            handlerUpdateTimeTv.removeCallbacks(checkVisibleTimeTv);
            isShowTimeTv = true;
            countShowTimeTv = 0;
            handlerUpdateTimeTv.postDelayed(checkVisibleTimeTv, 800);
        }
    }
    /**
     * With isShowTimeTv false, the label is first forced VISIBLE so the fade can be seen. It then
     * fades from full to zero alpha over 300 ms with an accelerating curve and is set GONE at the
     * end.
     */
    private void runAnimationTime(final View tvTime) {
        if (!isShowTimeTv) {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.clearAnimation();
            final Animation fadeOut = new AlphaAnimation(1, 0); 
            tvTime.clearAnimation();

            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // An AlphaAnimation without fillAfter only changes drawing while it runs.
                    // Without this line the label would come back at full opacity when the fade
                    // ends, and would keep its space.
                    tvTime.setVisibility(View.GONE);    
                }
            });
            fadeOut.setInterpolator(new AccelerateInterpolator()); 
            fadeOut.setDuration(300);
            tvTime.startAnimation(fadeOut);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.clearAnimation();
            final Animation fadeOut = new AlphaAnimation(0, 1); 

            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tvTime.setVisibility(View.VISIBLE);    
                }
            });
            fadeOut.setInterpolator(new AccelerateInterpolator()); 
            fadeOut.setDuration(150);
            tvTime.startAnimation(fadeOut);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Emptied before the rebind so the list fills again from the labels of the rows getView
        // binds next. It then no longer holds labels of rows from the old data. setMessages,
        // updateProgress and both delete-mode methods all pass through here.
        lstTvTime.clear();     
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every getItemViewType value to lie in 0 to this count minus 1. Message
        // types 0 to 17 fit; any larger type would break view recycling.
        return 18;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the id, so ids do not stay with a message when the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The message type is used directly as the view type. ListView passes back only a recycled
        // view of the same type, so the tag getView casts matches that case's holder class.
        return messages.get(position).getType();
    }

    public void updateProgress() {
        // Rebinds every visible row so holders redraw from the current state of their messages.
        this.notifyDataSetChanged();                
    }

    public void selectItem(int position) {
    }

    public void removeSelectItem() {
    }

    /**
     * Replaces the selection list with a new object. A list taken from getListDeleteSelected
     * before this call no longer receives selections.
     */
    public void setDeleteMode() {
        isDeleteMode = true;
        listDeleteSelected = new ArrayList<Integer>();
        notifyDataSetChanged();
    }

    /**
     * Unlike setDeleteMode, this clears the same list object in place, so anyone holding the
     * reference sees it empty.
     */
    public void removeDeleteMode() {
        isDeleteMode = false;
        listDeleteSelected.clear();
        notifyDataSetChanged();
    }

    /**
     * This is the live list of the selected messages' row ids, changed directly by taps in delete
     * mode.
     */
    public List<Integer> getListDeleteSelected() {
        return listDeleteSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        BaseHolder holder = null;
        int type = getItemViewType(position);
        final IMMessage imMessage = messages.get(position);
        // Each case reuses the recycled view's holder when there is one and builds a new holder
        // otherwise. Types 8 and 12 share AudioToHolder. Any type without a case, 4 included, gets
        // MessageSendHolder with no resend listener.
        switch (type) {
            case 0:
                if (convertView == null) {
                    holder = new TimeHeaderHolder(context, inflater);
                } else {
                    holder = (TimeHeaderHolder) convertView.getTag();
                }
                break;
            case 2:
                if (convertView == null) {
                    holder = new MessageToHolder(context, inflater);
                } else {
                    holder = (MessageToHolder) convertView.getTag();
                }
                break;
            case 1:
                if (convertView == null) {
                    holder = new MessageSendHolder(context, inflater);
                } else {
                    holder = (MessageSendHolder) convertView.getTag();
                }

                // Outgoing rows (types 1, 3, 5, 7, 9 and 14) set their resend listener on every
                // bind. This replaces the listener left by the view's earlier message, so a tap
                // resends the message now shown.
                holder.getBtnResend().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ((OnMessageLongClick) context).onResendMessage(imMessage, position);
                    }
                });
                break;
            case 11:
                if (convertView == null) {
                    holder = new PhotoToHolder(context, inflater);
                } else {
                    holder = (PhotoToHolder) convertView.getTag();
                }
                break;
            case 3:
                if (convertView == null) {
                    holder = new PhotoSendHolder(context, inflater);
                } else {
                    holder = (PhotoSendHolder) convertView.getTag();
                }
                holder.getBtnResend().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ((OnMessageLongClick) context).onResendImage(imMessage, position);
                    }
                });
                break;
            case 5:
                if (convertView == null) {
                    holder = new LocationSendHolder(context, inflater);
                } else {
                    holder = (LocationSendHolder) convertView.getTag();
                }

                holder.getBtnResend().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ((OnMessageLongClick) context).onResendLocation(imMessage, position);
                    }
                });
                break;
            case 6:
                if (convertView == null) {
                    holder = new LocationToHolder(context, inflater);
                } else {
                    holder = (LocationToHolder) convertView.getTag();
                }
                break;
            case 7:
                if (convertView == null) {
                    holder = new AudioSendHolder(context, inflater);
                } else {
                    holder = (AudioSendHolder) convertView.getTag();
                }
                holder.getBtnResend().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ((OnMessageLongClick) context).onResendAudio(imMessage, position);
                    }
                });
                break;
            case 8:
            case 12:
                if (convertView == null) {
                    holder = new AudioToHolder(context, inflater);
                } else {
                    holder = (AudioToHolder) convertView.getTag();
                }
                break;
            case 9:
                if (convertView == null) {
                    holder = new StickerSendHolder(context, inflater);
                } else {
                    holder = (StickerSendHolder) convertView.getTag();
                }
                holder.getBtnResend().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ((OnMessageLongClick) context).onResendSticker(imMessage, position);
                    }
                });
                break;
            case 10:
                if (convertView == null) {
                    holder = new StickerToHolder(context, inflater);
                } else {
                    holder = (StickerToHolder) convertView.getTag();
                }
                break;
            case 13:
                if (convertView == null) {
                    holder = new MessageNotify(context, inflater);
                } else {
                    holder = (MessageNotify) convertView.getTag();
                }
                break;
            case 14:
                if (convertView == null) {
                    holder = new FileSendHolder(context, inflater);
                } else {
                    holder = (FileSendHolder) convertView.getTag();
                }
                holder.getBtnResend().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ((OnMessageLongClick) context).onResendFile(imMessage, position);
                    }
                });
                break;
            case 15:
                if (convertView == null) {
                    holder = new FileToHolder(context, inflater);
                } else {
                    holder = (FileToHolder) convertView.getTag();
                }
                break;
            case 16:
                if (convertView == null) {
                    holder = new CallToHolder(context, inflater);
                } else {
                    holder = (CallToHolder) convertView.getTag();
                }
                break;
            case 17:
                if (convertView == null) {
                    holder = new CallSendHolder(context, inflater);
                } else {
                    holder = (CallSendHolder) convertView.getTag();
                }
                break;
            default:
                if (convertView == null) {
                    holder = new MessageSendHolder(context, inflater);
                } else {
                    holder = (MessageSendHolder) convertView.getTag();
                }
                holder.setMessage(imMessage);
                break;
        }
        // The holder must be bound to the message before the steps below read its avatar, name,
        // content, checkbox and time views.
        holder.setMessage(imMessage);
        view = holder.getView();
        final View content = holder.getContent();
        if (content != null) {
            // Attached again on each bind so it reports the current position and message.
            // Returning false leaves the long press unconsumed.
            content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((OnMessageLongClick) context).onMessageLongClick(content, position, type, imMessage.getText(),imMessage.getState());
                    return false;
                }
            });
        }
        ImageView imvAvatar = holder.getAvatar();
        if (imvAvatar != null) {
            // Theme flags can switch avatars off in three cases, each with its own flag: the
            // user's own messages, one-to-one chats (chat type 1) and every other chat type. GONE
            // also frees the avatar's space.
            boolean isDisplayAvatar = true;
            if (imMessage.getFromUserId() == Common.userId) {
                if (!ThemeCommon.isDisplayMyAvatarOnChat) {
                    isDisplayAvatar = false;
                    imvAvatar.setVisibility(View.GONE);
                }
            } else if (imMessage.getChatType() == 1) {
                if (!ThemeCommon.isDisplayFriendAvatarOnChatSolo) {
                    isDisplayAvatar = false;
                    imvAvatar.setVisibility(View.GONE);
                }
            } else {
                if (!ThemeCommon.isDisplayFriendAvatarOnChatGroup) {
                    isDisplayAvatar = false;
                    imvAvatar.setVisibility(View.GONE);
                }
            }
            if (isDisplayAvatar) {
                // INVISIBLE keeps the avatar's space so bubbles in a run of messages line up. Only
                // the row chosen below gets the picture and VISIBLE.
                imvAvatar.setVisibility(View.INVISIBLE);
                // An avatar shows on a row whose next item in list order comes from another
                // sender. Example: rows 4 and 5 share fromUserId and groupFromId, so row 4 stays
                // INVISIBLE. If row 6 has another fromUserId and row 5 is chat type 1, row 5 loads
                // its sender's avatar.
                if (position < (messages.size() - 1)) {
                    IMMessage preMessage = messages.get(position + 1);
                    if (preMessage != null) {
                        // When fromUserId differs, only chat types 1 and 3 show an avatar; other
                        // chat types leave it INVISIBLE.
                        if (preMessage.getFromUserId() != imMessage.getFromUserId()) {
                            if (imMessage.getChatType() == 1) {
                                int userId = imMessage.getFromUserId();
                                // The user is looked up in the UserManager cache first.
                                // Common.userDb is queried only when the cache returns null.
                                User user = UserManager.getInstance().getUserByUserId(userId);
                                if(user == null) {
                                    user = Common.userDb.getUserByUserId(userId);
                                }
                                Utils.loadAvatar(context, user, imvAvatar);
                                imvAvatar.setVisibility(View.VISIBLE);
                            } else if (imMessage.getChatType() == 3) {
                                // In group chats the picture comes from groupFromId, except on the
                                // user's own messages, which use the user's own id.
                                int userId = imMessage.getGroupFromId();
                                if(imMessage.getFromUserId() == Common.userId){
                                    userId = imMessage.getFromUserId();
                                }
                                User user = UserManager.getInstance().getUserByUserId(userId);
                                if(user == null) {
                                    user = Common.userDb.getUserByUserId(userId);
                                }
                                Utils.loadAvatar(context, user, imvAvatar);
                                imvAvatar.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // With the same fromUserId, a change in groupFromId still ends the run
                            // and shows the avatar, whatever the chat type.
                            if (preMessage.getGroupFromId() != imMessage.getGroupFromId()) {
                                int userId = imMessage.getGroupFromId();
                                if(imMessage.getFromUserId() == Common.userId){
                                    userId = imMessage.getFromUserId();
                                }
                                User user = UserManager.getInstance().getUserByUserId(userId);
                                if(user == null) {
                                    user = Common.userDb.getUserByUserId(userId);
                                }
                                Utils.loadAvatar(context, user, imvAvatar);
                                imvAvatar.setVisibility(View.VISIBLE); 
                            } else {
                                imvAvatar.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } else if (position == (messages.size() - 1)) {
                    if (imMessage.getChatType() == 1) {
                        int userId = imMessage.getFromUserId();
                        User user = UserManager.getInstance().getUserByUserId(userId);
                        if(user == null) {
                            user = Common.userDb.getUserByUserId(userId);
                        }
                        Utils.loadAvatar(context, user, imvAvatar);
                        imvAvatar.setVisibility(View.VISIBLE);
                    } else if (imMessage.getChatType() == 3) {
                        int userId = imMessage.getGroupFromId();
                        if(imMessage.getFromUserId() == Common.userId){
                            userId = imMessage.getFromUserId();
                        }
                        User user = UserManager.getInstance().getUserByUserId(userId);
                        if(user == null) {
                            user = Common.userDb.getUserByUserId(userId);
                        }
                        Utils.loadAvatar(context, user, imvAvatar);
                        imvAvatar.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Sticker, photo and location messages keep their own background
            if (imMessage.getType() != 10
                    && imMessage.getType() != 9
                    && imMessage.getType() != 4
                    && imMessage.getType() != 11
                    && imMessage.getType() != 3
                    && imMessage.getType() != 6
                    && imMessage.getType() != 5) {
                // Incoming bubbles in group chats get a selector built from groupFromId, so each
                // member's bubbles look alike. Other incoming bubbles use the default selector and
                // outgoing ones the send selector. A new drawable is made on each bind, and only
                // holders that have an avatar view reach this code.
                if (imMessage.getFromUserId() != Common.userId) {
                    // View.setBackground exists only from API 16 (Jelly Bean); older versions fall
                    // back to setBackgroundDrawable.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        if (imMessage.getChatType() == 3) {
                            content.setBackground(new CusBubbleChatToSelector(imMessage.getGroupFromId()));
                        } else {
                            content.setBackground(new CusBubbleChatToSelector());
                        }
                    } else {
                        if (imMessage.getChatType() == 3) {
                            content.setBackgroundDrawable(new CusBubbleChatToSelector(imMessage.getGroupFromId()));
                        } else {
                            content.setBackgroundDrawable(new CusBubbleChatToSelector());
                        }
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        content.setBackground(new CusBubbleChatSendSelector());
                    } else {
                        content.setBackgroundDrawable(new CusBubbleChatSendSelector());
                    }
                }
            }

        }

        // The name label follows the avatar's final visibility: it is shown and clickable only
        // when the avatar is VISIBLE. Otherwise it is GONE, so rows inside a run show no name.
        TextView tvName = holder.getTextViewName();
        if (imvAvatar != null && tvName != null) {
            if (imvAvatar.getVisibility() == View.VISIBLE) {
                tvName.setVisibility(View.VISIBLE);
                // Tapping the name or the avatar opens contact info for groupFromId in group chats
                // and for fromUserId otherwise.
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            if (imMessage.getChatType() == 3) {
                                ((OnMessageLongClick) context).onGotoContactInfo(imMessage.getGroupFromId());
                            } else  {
                                ((OnMessageLongClick) context).onGotoContactInfo(imMessage.getFromUserId());
                            }
                    }
                });
                final ImageView imAvatar = imvAvatar;
                imAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (imMessage.getChatType() == 3) {
                            ((OnMessageLongClick) context).onGotoContactInfo(imMessage.getGroupFromId());
                        } else  {
                            ((OnMessageLongClick) context).onGotoContactInfo(imMessage.getFromUserId());
                        }
                    }
                });
            } else {
                tvName.setVisibility(View.GONE);
            }
        }
        // Select mode
        if (isDeleteMode) {
            // When the holder has a checkbox, it is shown, and both the avatar area and the
            // content toggle it. Each tap keeps listDeleteSelected in step with the checkbox.
            final CheckBox cbSelect = holder.getCheckbox();
            if (cbSelect != null) {
                cbSelect.setVisibility(View.VISIBLE);
                // Selection is keyed by the stored row id, not position, and each bind restores the
                // checkbox from the list, so recycled rows show the right state.
                if (listDeleteSelected.contains(new Integer(imMessage.getId()))) {
                    cbSelect.setChecked(true);
                } else {
                    cbSelect.setChecked(false);
                }
                if(holder.getViewAvatar() != null) {
                    holder.getViewAvatar().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {                       
                            // The checkbox is flipped first, and its new state decides whether the
                            // row id is added or removed. The contains checks keep the list free
                            // of duplicates.
                            cbSelect.setChecked(!cbSelect.isChecked());
                            if (cbSelect.isChecked()) {
                                if (!listDeleteSelected.contains(new Integer(imMessage.getId()))) {
                                    listDeleteSelected.add(new Integer(imMessage.getId()));
                                }
                            } else {
                                if (listDeleteSelected.contains(new Integer(imMessage.getId()))) {
                                    // A boxed Integer makes List.remove(Object) run, which removes
                                    // the id by value; remove(int) would treat the row id as an
                                    // index.
                                    listDeleteSelected.remove(new Integer(imMessage.getId()));
                                }
                            }
                        }
                    });
                }
                // A content tap does the same toggle as a tap on the avatar area.
                if(holder.getContent() != null) {
                    holder.getContent().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {                       
                            cbSelect.setChecked(!cbSelect.isChecked());
                            if (cbSelect.isChecked()) {
                                if (!listDeleteSelected.contains(new Integer(imMessage.getId()))) {
                                    listDeleteSelected.add(new Integer(imMessage.getId()));
                                }
                            } else {
                                if (listDeleteSelected.contains(new Integer(imMessage.getId()))) {
                                    listDeleteSelected.remove(new Integer(imMessage.getId()));
                                }
                            }
                        }
                    });
                }

            }
            // Avatars are set GONE while selecting, which frees their space for the checkbox
            // layout.
            if (imvAvatar != null) {
                imvAvatar.setVisibility(View.GONE);
            }
        } else {
            // Hidden on every bind so a view recycled from delete mode stops showing its checkbox.
            // The selection list itself is left unchanged.
            final CheckBox cbSelect = holder.getCheckbox();
            if (cbSelect != null) {
                cbSelect.setVisibility(View.GONE);
            }
        }

        // Registering the label lets later show and hide calls reach it. A label is hidden here
        // only while labels are hidden; otherwise it is shown.
        final TextView tvTime = holder.getTextViewTime();
        if (tvTime != null) {
            if (!isShowTimeTv) {
                tvTime.setVisibility(View.GONE);
            } else {
                tvTime.setVisibility(View.VISIBLE);
            }
            // Added on every bind. The list is emptied only by notifyDataSetChanged.
            lstTvTime.add(tvTime);
        }

        return view;
    }


}
