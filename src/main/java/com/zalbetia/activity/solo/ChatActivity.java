/*
 * Runs a one-to-one chat screen with the user in userId: it loads the stored messages with date
 * section headers, shows them in a list, and sends text, stickers, photos, files, voice notes and
 * locations. lstMessages is the shared list the adapter draws. Senders append to it and refresh
 * the view before the database write, and broadcast receivers registered in onResume and removed
 * in onPause update its entries in place. Database work is passed to DataHandler as an action
 * string with this activity as callback. doWork dispatches each action to its do step and end to
 * its done step, and done steps read fields the do steps filled, such as loadedMessages and
 * stickerMap. The peer's name, avatar and sex fields are refreshed by fillData and written into
 * conversation rows by every save path.
 */
package com.zalbetia.activity.solo;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusSlidingFragmentActivity;
import com.zalbetia.activity.FileExplorerActivity;
import com.zalbetia.activity.ForwardActivity;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.ListStickerActivity;
import com.zalbetia.activity.SendLocationActivity;
import com.zalbetia.activity.personal.BackGroundActivity;
import com.zalbetia.adapter.EmoticonsPagerAdapter;
import com.zalbetia.adapter.MessageAdapter;
import com.zalbetia.adapter.StickerAdapter;
import com.zalbetia.adapter.StickerIconAdapter;
import com.zalbetia.business.AsyncTaskProgressManager;
import com.zalbetia.business.FileMessageManager;
import com.zalbetia.business.SendPacketUtils;
import com.zalbetia.business.UploadFileToServer;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.AnimationUtils;
import com.zalbetia.common.AudioUtils;
import com.zalbetia.common.BitmapUtils;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.LocalImageLoader;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.handler.UserHandler;
import com.zalbetia.database.model.Attachment;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.Personal;
import com.zalbetia.database.model.Sticker;
import com.zalbetia.fragment.ChatFragment;
import com.zalbetia.fragment.VoiceRecordFragment;
import com.zalbetia.gun.draw.GunDrawActivity;
import com.zalbetia.gun.draw.GunDrawImage;
import com.zalbetia.gun.gallery.GunGGalleryActivity;
import com.zalbetia.gun.gallery.GunGPhoto;
import com.zalbetia.listener.ButtonChatListener;
import com.zalbetia.listener.ICusKeyboard;
import com.zalbetia.listener.MessageDialogListener;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.service.Notification;
import com.zalbetia.view.CusListView;
import com.zalbetia.view.chat.CusEdittextChat;
import com.zalbetia.view.chat.CusKeyboardController;
import com.zalbetia.view.chat.CusKeyboardWidget;
import com.zalbetia.view.chat.CusRelativeLayout;
import com.zalbetia.view.dialog.MDialog;
import com.zalbetia.view.dialog.MessageDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import it.sephiroth.android.library.widget.HorizontalVariableListView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ChatActivity extends CusSlidingFragmentActivity implements CallBack,
        MessageAdapter.OnMessageLongClick, StickerAdapter.EmotionClickListener, StickerIconAdapter.OnStickerChangeListener,
        MessageDialogListener, ButtonChatListener, ICusKeyboard.ChangeListMessageSizeListener,
		VoiceRecordFragment.VoiceRecordListener {
    /**
     * In milliseconds. showTyping reuses it, so each typing broadcast schedules the label to hide
     * 0.8 × 5000 = 4000 ms later.
     */
    private static long periodTyping = 5 * 1000; // minimum interval between typing notifications
    /**
     * Built at the end of onCreate from rootView and keyboardWidget. Menu, list-touch, IME-back
     * and resume handlers all call hideCusKeyboardController on it, so it must exist before any of
     * them can fire.
     */
    private CusKeyboardController keyboardController;
    private CusKeyboardWidget keyboardWidget;

    private ActionBar actionBar;
    /**
     * Overlay shown by startRecording and hidden by stopRecording or onButtonDoneClick. Its click
     * listener swallows taps while a voice note is being recorded.
     */
    private View vDimChatVoice;
    /**
     * Stays null until the first voice attach click creates it, and is reused after that. Back and
     * avatar clicks check it first so an active recording is cancelled before anything else
     * happens.
     */
    private VoiceRecordFragment voiceRecordFragment;
    private ImageView imvAvatar;
    private TextView actionBarTittle, actionBarSubTittle;

    private ImageButton btnSend, btnAttachEmoji;
    private View btnAttachMore;
    private CusEdittextChat etChat;
    private TextView vTyping;

    private CusListView lvMessages;
    private HorizontalVariableListView lvStickers;
    /**
     * Null until the first doneGetMessage creates it, which is why most refresh paths check
     * adapter != null before notifyDataSetChanged.
     */
    private MessageAdapter adapter;
    private StickerIconAdapter stickerIconAdapter;
    private EmoticonsPagerAdapter emotionAdapter;
    private ChatFragment chatFragment;


    private ViewPager pageSticker;
    private View vNewMsg, btnCall;
    private CusRelativeLayout rootView;

    private final Handler handler = new Handler();
    /**
     * Kept in ascending order, with type 0 entries acting as date section headers between days.
     * Several paths reassign it from Utils.addSectionHeader instead of only mutating it, so no
     * caller should hold on to an older reference.
     */
    private List<IMMessage> lstMessages = new ArrayList<IMMessage>();
    /**
     * Filled by doGetMessage and moved into lstMessages by doneGetMessage, so the visible list
     * changes only in the done step.
     */
    private List<IMMessage> loadedMessages;
    /**
     * First visible row from the previous scroll callback. onScroll compares against it to tell
     * whether the list moved up.
     */
    private int mLastVisibleItem = 0;
    private boolean isScrollingUp = false;


    /**
     * The peer this screen talks to. It comes from extras or saved state, can change in
     * onNewIntent, and fillData overwrites it from the contact.
     */
    private int userId;
    private int sex;
    private AudioManager audioManager;

    /**
     * New receiver objects are created on every onResume and dropped in onPause.
     * checkNetworkReceiver is registered with the context; all the others go through
     * LocalBroadcastManager.
     */
    private BroadcastReceiver checkNetworkReceiver, updateInfoReceiver,
            haveMessageReceiver, presenceReceiver, msgSentReceiver,
            getUserInfoReceiver, downloadStickerDoneReceiver,
            deleteStickerDoneReceiver, cancelMessageReceiver,
            deleteMessageReceiver, doneCallReceiver,
            downloadCompleteReceiver, typingReceiver,
            msgDeliveredReceiver;
    /**
     * The no-connection banner. vStub can be inflated only once, so stubView keeps the inflated
     * view for later network losses.
     */
    private ViewStub vStub;
    private View stubView;

    private View vLoading;
    private DisplayImageOptions mOptions;

    /**
     * Refreshes the online/last-seen subtitle every 60000 ms. fillData replaces it on each call
     * and onDestroy cancels the last one.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Vibrator vibrator;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The values must stay
     * distinct from each other and from the literal 1000 handled there.
     */
    private static final int REQUEST_SELECT_PHOTO = 1;
    private static final int REQUEST_CAPTURE_PHOTO = 2;
    private static final int REQUEST_FEATHER = 3;
    public static final int REQUEST_LOCATION = 4;
    public static final int REQUEST_SEND_VOICE = 5;
    public static final int REQUEST_SELECT_BACKGROUND = 6;
    public static final int REQUEST_CHOOSE_FILE = 9;
    public static final int REQUEST_REVIEW_PHOTO_SELECT = 10;

    /**
     * Action keys sent as params[0] to DataHandler and compared in both doWork and end. Each value
     * must be unique. doWork also accepts the literal "update_new_friend", which has no constant
     * here.
     */
    private final String UPDATE_ALL_MESSAGE = "update_all_message";
    private final String UPDATE_MESSAGE = "update_message";
    private final String GET_MESSAGE = "get_message";
    private final String GET_USER_INFO = "get_user_info";
    private final String DELETE_ALL_MESSAGE = "delete_all_message";
    private final String LOAD_STICKER = "load_sticker";
    private final String CANCEL_MESSAGE = "cancel_message";
    private final String SAVE_MESSAGE = "save_msg";
    private final String SAVE_FILE = "save_file";
    private final String SAVE_STICKER = "save_sticker";
    private final String SAVE_AUDIO = "save_audio";

    /**
     * The peer's contact. It may be a partial Contact built from the conversation row in onResume.
     * The typing sender checks it for null before sending.
     */
    private Contact mContact;

    /**
     * Written into the conversation row by every save path, so whatever fillData last set is what
     * the conversation list shows.
     */
    private String fullname = "", avatar = "";

    /**
     * Rebuilt by doLoadSticker. The icon at index n and the stickerMap entry at key n describe the
     * same pager page, with built-in stickers at 0.
     */
    private List<String> stickerIcons;
    private Map<Integer, List<Sticker>> stickerMap = new HashMap<Integer, List<Sticker>>();

    /**
     * Target file for the camera and output path for re-encoded photos. It is saved in
     * onSaveInstanceState so a capture result can still find its file after the activity is
     * recreated.
     */
    private String picturePath;

    /**
     * True while the newest row is on screen. Incoming messages auto-scroll when it is true and
     * show the vNewMsg badge when it is false.
     */
    private boolean isShowLast = true;

    private ImageView imBackground;

    /**
     * Time of the last typing packet. onButtonSendClick resets it to 0 so the first keystroke
     * after a send reports typing at once.
     */
    private long timeTyping = 0;
    boolean sendTypingAble = true;
    boolean receiverTypingAble = true;
    /**
     * Loaded in onResume when userId > 0. It is the fallback source of name and avatar when
     * UserManager has no contact.
     */
    private Conversation conversation = null;

    /**
     * The order matters: the peer fields must be read before initSlidingmenu passes userId to the
     * fragment. setComponentView must also find rootView and keyboardWidget before the keyboard
     * controller is built from them.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Starting image options. fillData replaces them as soon as a contact is known.
        mOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ALPHA_8).cacheInMemory(true)
                .cacheOnDisk(true).build();
        // Intent extras take priority, except for the photo path. Other saved state is read only
        // when the intent carries no extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getInt("userId");
            fullname = extras.getString("fullname");
            sex = extras.getInt("sex");
            avatar = extras.getString("avatar");
            // Saved state wins for the photo path because onAttachCameraClick sets picturePath
            // only when the camera is launched. If the activity is recreated while the camera is
            // open, only the saved copy still points to the capture file.
            picturePath = savedInstanceState != null
                    ? savedInstanceState.getString("file_path")
                    : extras.getString("file_path");
        } else if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("userId");
            fullname = savedInstanceState.getString("fullname");
            sex = savedInstanceState.getInt("sex");
            avatar = savedInstanceState.getString("avatar");
            picturePath = savedInstanceState.getString("file_path");
        }

        // A stored keyboard offset greater than 0 means the custom keyboard height is known, so
        // the window is not resized. Otherwise ADJUST_RESIZE shrinks the layout above the soft
        // keyboard.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            if (Common.preferences.getInt("chat_top_offset", 0) > 0) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            } else {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        initActionbar();
        initSlidingmenu();

        setComponentView();
        setListenerView();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The activity is passed twice, as the button-click listener and as the list-size
        // listener, because it implements both interfaces.
        keyboardController = new CusKeyboardController(this, rootView,
                keyboardWidget, this, this);

        // This activity is the callback here. doWork's "update_new_friend" branch forwards
        // params[1] as the user id to FriendInfoActivity.doUpdateNewFriend.
        FriendInfoActivity.updateNewFriend(this, this, userId);

        // load stickers
        loadSticker();
    }

    /**
     * Puts the actionbar_chat layout into the action bar. The avatar, title and subtitle views are
     * looked up only after setCustomView attaches that layout. The subtitle stays hidden until
     * setStatus first runs.
     */
    private void initActionbar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // set customer ActionBar
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.color.app_color));
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vActionBar = vi.inflate(R.layout.actionbar_chat, null);
        actionBar.setCustomView(vActionBar);
        actionBar.setDisplayShowCustomEnabled(true);

        // set events for Button
        imvAvatar = (ImageView) findViewById(R.id.imv_avatar);
        actionBarTittle = (TextView) findViewById(R.id.actionbar_tittle);
        actionBarSubTittle = (TextView) findViewById(R.id.actionbar_subtittle);
        actionBarSubTittle.setVisibility(View.GONE);

        // Routed to onClick, where v_home behaves like the back button.
        findViewById(R.id.v_home).setOnClickListener(this);
    }


    /**
     * Puts a ChatFragment, given the current userId as an argument, behind the content as a
     * right-side sliding menu. Opening it hides both keyboards and shows the v_fade overlay, and
     * closing it hides them again.
     */
    private void initSlidingmenu() {
        chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        chatFragment.setArguments(bundle);

        setBehindContentView(R.layout.content_frame);
        FragmentTransaction t = this.getSupportFragmentManager()
                .beginTransaction();
        t.replace(R.id.content_frame, chatFragment);
        t.commit();

        SlidingMenu sm = getSlidingMenu();
        sm.setBehindOffsetRes(R.dimen.margin_horizontal_80);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setMode(SlidingMenu.RIGHT);
        sm.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                Utils.hideKeyboard2(ChatActivity.this);
                keyboardController.hideCusKeyboardController();
                // The custom keyboard was just closed, so the emoji button goes back to its
                // inactive image.
                btnAttachEmoji.setImageResource(R.drawable.emoji_disable);
                AnimationUtils.showView(findViewById(R.id.v_fade));
            }
        });
        sm.setOnCloseListener(new SlidingMenu.OnCloseListener() {

            @Override
            public void onClose() {
                keyboardController.hideCusKeyboardController();
                AnimationUtils.hideView(findViewById(R.id.v_fade));
                Utils.hideKeyboard2(ChatActivity.this);
            }
        });
    }

    /**
     * Looks up the views from activity_chat. It runs before setListenerView, which attaches
     * listeners to these fields and would fail on nulls.
     */
    private void setComponentView() {
        imBackground = (ImageView) findViewById(R.id.im_background);
        etChat = (CusEdittextChat) findViewById(R.id.et_chat);
        btnSend = (ImageButton) findViewById(R.id.btn_send);

        vTyping = (TextView) findViewById(R.id.v_typing);
        // The label reads "<name> <typing text>". fillData, onNewIntent and updateInfoReceiver
        // rebuild it when the name changes.
        if (fullname != null)
            vTyping.setText(fullname + " " + getString(R.string.typing));

        rootView = (CusRelativeLayout) findViewById(R.id.root_view);
        keyboardWidget = (CusKeyboardWidget) findViewById(R.id.drawer);

        btnAttachMore = findViewById(R.id.menu_chat_attach_more);
        btnAttachEmoji = (ImageButton) findViewById(R.id.menu_chat_attach_emoji);

        // find cus keyboard
        vStub = (ViewStub) findViewById(R.id.v_stub);
        vNewMsg = findViewById(R.id.v_new_msg);
        pageSticker = (ViewPager) findViewById(R.id.emoticons_pager);
        lvStickers = (HorizontalVariableListView) findViewById(R.id.lv_stickers);


        lvMessages = (CusListView) findViewById(R.id.lv_message);
        vLoading = findViewById(R.id.v_loading);
        ((TextView) findViewById(R.id.tv_loading)).setText(R.string.loading);

        vDimChatVoice = findViewById(R.id.v_dim_chat_voice);

        vNewMsg.setOnClickListener(this);
        btnCall = findViewById(R.id.btn_call);
        if (userId != 1) {
            btnCall.setVisibility(View.VISIBLE);
        } else {
            btnCall.setVisibility(View.GONE);
        }
        btnCall.setVisibility(View.GONE);
    }


    /**
     * Wires list touches, scrolling, paging of older history, typing notifications, send-button
     * switching and the avatar toggle.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setListenerView() {
        btnCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, CallFromActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        });

        // Any touch on the list closes both keyboards and shows message times. Returning false
        // lets the list still scroll and handle item clicks.
        lvMessages.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard2(ChatActivity.this);
                keyboardController.hideCusKeyboardController();
                if (adapter != null) {
                    adapter.showTimeTv();
                }

                return false;
            }
        });

        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int itemVisibleCount, int totalItem) {
                // if scroll to down
                if (firstVisibleItem + itemVisibleCount >= totalItem) {
                    isShowLast = true;
                    vNewMsg.setVisibility(View.GONE);
                } else {
                    isShowLast = false;
                }

                if (firstVisibleItem >= mLastVisibleItem) {
                    isScrollingUp = false;
                } else {
                    isScrollingUp = true;
                }

                mLastVisibleItem = firstVisibleItem;

                // isScrollingUp is true only on the callback where the first visible row
                // decreased. So this fires once when the list reaches the top, not on every
                // callback while it rests there.
                if (firstVisibleItem == 0 && isScrollingUp) {

                    // show progress bar
                    vLoading.setVisibility(View.VISIBLE);

                    // get old message from database
                    handler.postDelayed(new Runnable() {
                        // The first non-header row is the oldest loaded message. Its row id and
                        // conversation id set where the next page starts. With no real rows both
                        // stay 0.
                        public void run() {
                            int id = 0, conId = 0;
                            for (int i = 0; i < lstMessages.size(); i++) {
                                IMMessage message = lstMessages.get(i);
                                if (message.getType() != 0) {
                                    id = message.getId();
                                    conId = message.getConversationId();
                                    break;
                                }
                            }
                            List<IMMessage> messages = Common.messageDb.getMessages(conId, id);
                            if (messages.size() > 0) {
                                // Remembered before the list grows. Example: a 20-message page
                                // leads to setSelection(20), keeping the row that was on top near
                                // the top instead of jumping to the oldest message.
                                int selection = messages.size();
                                // The page is flipped before being put in front of the current
                                // rows, the same reversal doGetMessage applies, so lstMessages
                                // stays oldest first.
                                Collections.reverse(messages);
                                lstMessages.addAll(0, messages);

                                // remove section header
                                for (int i = lstMessages.size() - 1; i >= 0; i--) {
                                    if (lstMessages.get(i).getType() == 0) {
                                        lstMessages.remove(i);
                                    }
                                }
                                // add new section header
                                lstMessages = Utils.addSectionHeader(lstMessages);
                                // NORMAL mode stops the list from jumping to the bottom when rows
                                // are added above the view.
                                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                                adapter.notifyDataSetChanged();
                                adapter.showTimeTv();

                                final int position = selection;

                                // The selection is posted so it runs after the list has processed
                                // the data change.
                                handler.post(new Runnable() {
                                    public void run() {
                                        lvMessages.setSelection(position);
                                    }
                                });
                            }
                            // hide progress bar
                            vLoading.setVisibility(View.GONE);
                        }
                    }, 200);
                }
            }
        };
        // Both pause flags are false, so images keep loading while scrolling or flinging. The
        // wrapper still forwards every scroll event to scrollListener.
        lvMessages.setOnScrollListener(new PauseOnScrollListener(Common.imageLoader, false, false, scrollListener));

        etChat.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Throttles typing packets to at most one per periodTyping. Example: keystrokes at
                // T, T+2000 and T+6000 send at T and T+6000 only. The very first keystroke always
                // sends because timeTyping starts at 0. Nothing is sent while mContact is null.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        if (now - timeTyping > periodTyping) {
                            timeTyping = now;
                            if (mContact != null)
                                Utils.sendTyping(userId);
                        }
                    }
                }).start();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Whitespace-only text counts as empty, so the attach-more button stays in place
                // of the send button until something real is typed.
                String s = etChat.getText().toString().trim();
                if (s.length() == 0) {
                    btnSend.setVisibility(View.GONE);
                    btnAttachMore.setVisibility(View.VISIBLE);
                } else {
                    if (btnSend.getVisibility() != View.VISIBLE) {
                        btnSend.setVisibility(View.VISIBLE);
                        btnAttachMore.setVisibility(View.GONE);
                    }
                }

            }
        });

        // The system back key on the edit box also closes the custom emoji or attachment keyboard.
        etChat.setOnEditTextImeBackListener(new CusEdittextChat.CusEdittextChatListener() {
            @Override
            public void onImeBack() {
                keyboardController.hideCusKeyboardController();
            }
        });

        // If a voice note is recording, the tap cancels it. Otherwise it toggles the sliding menu.
        imvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voiceRecordFragment != null && voiceRecordFragment.isRecording()) {
                    voiceRecordFragment.clickCancel();
                } else if (!getSlidingMenu().isMenuShowing()) {
                    getSlidingMenu().showMenu();
                } else {
                    getSlidingMenu().showContent();
                }
            }
        });
    }

    /**
     * Starts the message reload first, since it returns asynchronously in doneGetMessage. Then it
     * refreshes stickers if another screen changed them, re-registers receivers, resolves the
     * contact, clears this peer's notification and marks all messages read.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMessage();
        // Another screen sets this flag after changing sticker packs. It is cleared here once the
        // reload has been queued.
        if (Common.modifiedStickerDone) {
            // load stickers again
            loadSticker();
            Common.modifiedStickerDone = false;
        }

        displayBackground();
        registerBroadCastReceiver();
        // This user id is always shown as online and never gets a last-seen time.
        if (userId == 1) {
            setStatus(getString(R.string.online));
        }

        if (userId > 0) {
            conversation = Common.messageDb.getConversationByUserId(userId);
        }

        // load contact
        mContact = UserManager.getInstance().getContactByUserId(userId, false);
        if (mContact == null) {
            // get from SQLite
            getUserInfo();
            try {
                mContact = new Contact();
                mContact.setUserId(userId);
                mContact.setAvatarSmall(conversation.getAvatar());
                mContact.setFullName(conversation.getName());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        if (mContact != null) {
            fillData(mContact);
        }

        // cancel notification
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose id equals userId.
        nm.cancel(userId);
        // Read by updateListMessage: while true, incoming messages from this peer are marked read
        // as they arrive.
        Common.isChatting = true;

        updateAllMessages();
        keyboardController.hideCusKeyboardController();
        // Any multi-delete mode left from before is closed, and the input bar comes back in place
        // of the delete bar.
        if (adapter != null) {
            adapter.removeDeleteMode();
        }
        etChat.setVisibility(View.VISIBLE);
        findViewById(R.id.v_delete).setVisibility(View.GONE);
    }

    /**
     * Stops receivers and audio when leaving the screen. Non-empty text is stored as a draft with
     * state -4; doneGetMessage puts it back in the box on the next load.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (voiceRecordFragment != null) {
            voiceRecordFragment.pause();
        }
        unRegisterBroadCastReceiver();
        Common.isChatting = false;
        AudioUtils.stopAllAudio();
        AudioUtils.stopAudioIncome();
        if (adapter != null) {
            AudioUtils.releaseAll();
        }

        // save draft text
        String textDraft = etChat.getText().toString().trim();
        if (textDraft.length() > 0) {
            sendMessageText(textDraft, true);
        }

    }

    /**
     * Stops the status refresh timer so its task no longer posts to this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }

    }

    /**
     * Reuses this screen for the user in the new extras. If there are no extras, userId is kept.
     * Name, sex and avatar come from the cached contact when there is one; otherwise getUserInfo
     * loads them asynchronously. Messages are then reloaded for the resulting userId.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
        Bundle extras = newIntent.getExtras();
        if (extras != null) {
            userId = extras.getInt("userId");
        }
        // get info friend to display
        mContact = UserManager.getInstance().getContactByUserId(userId, false);
        if (mContact == null) {
            getUserInfo();
        } else {
            userId = mContact.getUserId();
            fullname = mContact.getAliasName();
            if (fullname == null || fullname.length() == 0) {
                fullname = mContact.getFullName();
            }
            sex = mContact.getSex();
            avatar = mContact.getAvatar();
            if (fullname != null) {
                setName(fullname);
                vTyping.setText(fullname + " " + getString(R.string.typing));
            }
        }
        getMessage();
    }

    /**
     * While recording, back only cancels the recording. Otherwise it tells the conversation list
     * to refresh (only if something was sent or received here, per Common.isChatted) and always
     * tells it to update notifications before closing.
     */
    @Override
    public void onBackPressed() {
        if (voiceRecordFragment != null && voiceRecordFragment.isRecording()) {
            voiceRecordFragment.clickCancel();
        } else {
            // call update conversation view
            if (Common.isChatted) {
                Intent intent = new Intent(Notify.UPDATE_CONVERSATION.getValue());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            Utils.hideKeyboard2(this);
            Intent intent = new Intent(Notify.UPDATE_NOTIFY.getValue());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            Common.isChatted = false;

            super.onBackPressed();
            unRegisterBroadCastReceiver();
        }


    }

    /**
     * Keys must match those read in onCreate's savedInstanceState branch. file_path carries a
     * pending camera capture across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The savedInstanceState Bundle is same as the one used in onCreate.
        outState.putInt("userId", userId);
        outState.putString("fullname", fullname);
        outState.putInt("sex", sex);
        outState.putString("avatar", avatar);
        outState.putString("file_path", picturePath);
    }

    /**
     * Only RESULT_OK results are handled per request code. For any other result, only a cancelled
     * camera capture is cleaned up, by deleting the file whose path was reserved before launch.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode,
                                 final Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // gallery take photo
                case REQUEST_SELECT_PHOTO: {
                    try {
                        // Each selected photo is rotated and re-encoded as JPEG at quality 70 into
                        // a new file named by the current time in milliseconds. A failure on one
                        // photo shows a toast and moves on to the next.
                        List<GunGPhoto> listPhoto = (List<GunGPhoto>) data.getSerializableExtra("listImageSelected");
                        for (GunGPhoto gunGPhoto : listPhoto) {
                            try {
                                String filePath = gunGPhoto.getPath();
                                String fileName = gunGPhoto.getName();
                                Bitmap bitmap = BitmapUtils.rotate(filePath);
                                File file = new File(Utils.getAppSubDirectory(this, "picture"), System.currentTimeMillis() + ".jpg");
                                // picturePath is overwritten for each photo, so after the loop it
                                // holds the last one written.
                                picturePath = file.getPath();
                                FileOutputStream out = new FileOutputStream(file);
                                try {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                                // send message to recipient
                                sendFile(picturePath, fileName, "photo", 3, null);
                            } catch (Exception e) {
                                Toast.makeText(this, getString(R.string.invalid_file_format), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case REQUEST_CAPTURE_PHOTO: {
                    try {
                        // The capture is re-encoded in place at picturePath. The sent name is the
                        // last path segment, for example "/x/picture/123.jpg" becomes "123.jpg".
                        Bitmap bitmap = BitmapUtils.rotate(picturePath);
                        FileOutputStream fo = new FileOutputStream(picturePath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fo);
                        fo.flush();
                        fo.close();
                        String fileName = "";
                        if (picturePath != null) {
                            String[] strArray = picturePath.split("/");
                            if (strArray != null && strArray.length > 0) {
                                fileName = strArray[strArray.length - 1];
                            }
                        }

                        // send message to recipient
                        sendFile(picturePath, fileName, "photo", 3, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // feather
                case REQUEST_FEATHER: {
                    // The drawing screen returns a saved image with its path and name, which is
                    // sent as a photo without re-encoding.
                    GunDrawImage gunDrawImage = (GunDrawImage) data.getSerializableExtra("image");
                    String filepath = gunDrawImage.getPath();
                    String filename = gunDrawImage.getName();
                    sendFile(filepath, filename, "photo", 3, null);
                    break;
                }
                case REQUEST_LOCATION: {
                    Common.isChatted = true;
                    // SendLocationActivity returns the finished message, which is shown and then
                    // sent as it is.
                    IMMessage message = data.getParcelableExtra("im_message");
                    if (lstMessages != null) {
                        lstMessages.add(message);
                    }

                    // A list that was empty before this message gets its first date header here.
                    // Later messages keep the existing header.
                    if (lstMessages.size() == 1) {
                        lstMessages = Utils.addSectionHeader(lstMessages);
                    }

                    if (lvMessages != null && adapter != null) {
                        lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        adapter.notifyDataSetChanged();

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                lvMessages.setSelection(lvMessages.getCount());
                            }
                        }, 200);
                    }

                    Common.mSendPacketBusiness.sendLocationToUser(message);

                    break;
                }
                case REQUEST_SEND_VOICE: {
                    Common.isChatted = true;
                    IMMessage imMessage = data.getParcelableExtra("message");
                    if (imMessage != null) {
                        // For state 1 the row is re-read from the database by its row id, so the
                        // list shows the stored copy.
                        if (imMessage.getState() == 1) {
                            imMessage = Common.messageDb.getMessageById(String.valueOf(imMessage.getId()));
                        }
                        if (lstMessages != null) {
                            lstMessages.add(imMessage);
                        }

                        if (lstMessages.size() == 1) {
                            lstMessages = Utils.addSectionHeader(lstMessages);
                        }

                        if (lvMessages != null && adapter != null) {
                            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            adapter.notifyDataSetChanged();

                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    lvMessages.setSelection(lvMessages.getCount());
                                }
                            }, 200);
                        }

                        // The message row already exists; saveAudio only creates or updates the
                        // conversation row and links the message to it.
                        saveAudio(imMessage);
                    }
                    break;
                }
                case REQUEST_SELECT_BACKGROUND:
                    displayBackground();
                    break;
                case REQUEST_CHOOSE_FILE:
                    if (resultCode == RESULT_OK) {
                        try {
                            String filePath = data.getStringExtra("path");
                            String filename = filePath
                                    .substring(filePath.lastIndexOf("/") + 1);

                            // check size file
                            int length = (int) new File(filePath).length() / 1024;
                            float sizeMax = 10 * 1024;
                            String report = Common.context.getString(R.string.file_too_large_wifi);
                            if (Utils.isMobileConnected(getBaseContext())) {
                                sizeMax = 2 * 1024;
                                report = Common.context.getString(R.string.file_too_large);
                            }
                            if (length > sizeMax) {
                                Utils.reportMessage(Common.context, report);
                            } else {
                                // Type 14 is the file message type. sendFile stores the file name
                                // as the message text for it.
                                sendFile(filePath, filename, "file", 14, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REQUEST_REVIEW_PHOTO_SELECT: {
                    if (resultCode == RESULT_OK) {
                        // The reviewed photo is re-encoded like a gallery pick. On failure the
                        // method returns before anything is sent.
                        String stringExtra = data.getStringExtra("path");
                        try {
                            Bitmap bitmap = BitmapUtils.rotate(stringExtra);
                            File file = new File(Utils.getAppSubDirectory(this, "picture"), System.currentTimeMillis() + ".jpg");
                            picturePath = file.getPath();
                            FileOutputStream out = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            Toast.makeText(this, getString(R.string.invalid_file_format), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        String fileName = "";
                        if (picturePath != null) {
                            String[] strArray = picturePath.split("/");
                            if (strArray != null && strArray.length > 0) {
                                fileName = strArray[strArray.length - 1];
                            }
                        }
                        sendFile(picturePath, fileName, "photo", 3, null);
                    }
                    break;
                }
                // This request code only sets Common.confirmPinSuccessfully.
                case 1000:
                    Common.confirmPinSuccessfully = true;
                    break;
            }
        } else {
            // dialog cancel, remove track picture path
            if (requestCode == REQUEST_CAPTURE_PHOTO) {
                Utils.deleteFile(this, picturePath);
            }

        }

    }

    /**
     * The result comes back as REQUEST_SELECT_BACKGROUND, which reloads the background through
     * displayBackground.
     */
    public void gotoThemeAppActivity() {
        Intent intent = new Intent(getBaseContext(), BackGroundActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        intent.putExtras(bundle);
        this.startActivityForResult(intent, REQUEST_SELECT_BACKGROUND);
    }

    public void gotoContactInformation() {
        Intent intent2 = new Intent(this, FriendInfoActivity.class);
        intent2.putExtra("userId", userId);
        this.startActivity(intent2);
    }

    /**
     * Shows an outgoing photo or file at once, then saveFile stores and uploads it.
     * Common.messageId is the shared counter that sent and delivered broadcasts later match on.
     * The new message starts in state 1 with read flag 1 and download flag 2. Its size is whole
     * KB, so 1536 bytes gives 1.
     */
    private void sendFile(String filePath, String fileName, String type, int messageType, String textFiles) {
        Common.isChatted = true;
        Common.messageId++; // increase per time

        Date date = new Date();
        // yyyyMMddHHmmss gives fixed-width, most-significant-first strings, so comparing them as
        // text matches time order. doCancelMessage relies on this.
        SimpleDateFormat ft = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String strTime = ft.format(date);
        String message = "";
        // Type 3 rows show the photo placeholder text. Type 7 takes textFiles when given. Any
        // other type starts empty, and type 14 gets the file name below.
        if (messageType == 3) {
            message = getString(R.string.photo_message);
        } else if (messageType == 7 && textFiles != null) {
            message = textFiles;
        }
        IMMessage imMessage = new IMMessage(Common.userId, userId,
                message, strTime, messageType, 1);
        imMessage.setMsgId(Common.messageId);
        imMessage.setState(1);
        imMessage.setIsRead(1);
        imMessage.setPath(filePath);
        imMessage
                .setIsDownloadFile(2);
        imMessage.setShortDate(DateTimeUtils.getTime(date));
        File file = new File(filePath);
        imMessage.setFileSize((int) (file.length() / 1024));
        if (messageType == 14) {
            imMessage.setText(fileName);
        }

        if (lstMessages != null) {
            lstMessages.add(imMessage);
        }

        if (lstMessages.size() == 1) {
            lstMessages = Utils.addSectionHeader(lstMessages);
        }

        if (lvMessages != null && adapter != null) {
            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            adapter.notifyDataSetChanged();

            handler.postDelayed(new Runnable() {
                public void run() {
                    lvMessages.setSelection(lvMessages.getCount());
                }
            }, 200);
        }
        // The type string is tested with contains("photo") or contains("file") in doSaveFile to
        // choose the conversation type.
        saveFile(imMessage, filePath, type ,fileName);
    }

    /**
     * save message to database, update conversation and send it to the recipient
     *
     * @param imMessage
     */
    private void saveMessageToDb(IMMessage imMessage) {
        // The conversation is found by recipient id. An existing row is updated in place and a new
        // one is inserted to get its id, so conId is valid either way before the message is linked
        // to it.
        Conversation conversation = Common.messageDb
                .getConversationByUserId(imMessage.getToUserId());
        int conId = 0;
        boolean isExist = false;
        if (conversation != null) {
            conId = conversation.getId();
            isExist = true;
        } else {
            conversation = new Conversation();
        }

        conversation.setUserId(imMessage.getToUserId());
        conversation.setText(imMessage.getText());
        conversation.setDatetime(imMessage.getDatetime());
        conversation.setType(1);
        conversation.setChatType(1);
        conversation.setMsgId(imMessage.getMsgId());
        // msgType 1 marks the latest message as outgoing. deleteMessage uses the same value when
        // the sender is the current user.
        conversation.setMsgType(1);
        conversation.setShortDate(Utils.getConversationTime(
                imMessage.getDatetime(), this));
        conversation.setName(fullname);
        conversation.setAvatar(avatar);
        conversation.setState(imMessage.getState());
        if (isExist) {
            Common.messageDb.updateConversation(conversation);
        } else {
            conId = Common.messageDb.saveConversation(conversation);
        }
        imMessage.setConversationId(conId);
        // The returned row id is stored on the message because deletes, read updates and list
        // de-duplication all match on it.
        int id = Common.messageDb.insertMessage(imMessage);
        imMessage.setId(id);
        // drafts are only stored, not sent
        if (imMessage.getState() != -4) {
            Common.mSendPacketBusiness.sendMessageToUser(imMessage);
        }

    }

    /**
     * Shared click handler for views given this activity as their listener, such as the home view
     * in the action bar and the new-message badge.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_home:
                onBackPressed();
                break;
            case R.id.v_new_msg:
                vNewMsg.setVisibility(View.GONE);
                // Posted 200 ms later so the jump happens after pending list changes are laid out.
                // The same delay is used after every append in this class.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 200);
                break;
            case R.id.tv_delete:
                MDialog dialog = new MDialog(this, getString(R.string.warning));
                dialog.setContent(getString(R.string.delete_chat_message));
                dialog.setNegative(getString(R.string.cancel), null);
                dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

                    @Override
                    public void onClick() {
                        // The list is cleared at once and the database is cleared asynchronously
                        // through deleteAllMessages.
                        lstMessages.clear();
                        adapter.notifyDataSetChanged();
                        deleteAllMessages();
                    }
                });
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            case R.id.tv_info:
                Intent intent7 = new Intent(this, FriendInfoActivity.class);
                intent7.putExtra("userId", userId);
                startActivity(intent7);
                break;
            case R.id.v_notify:
                Intent intent2 = new Intent(this, ChatActivity.class);
                this.startActivity(intent2);
                break;
        }
    }

    /**
     * Creates and registers every receiver this screen listens to. It runs in onResume, paired
     * with unRegisterBroadCastReceiver in onPause, so broadcasts are handled only while the screen
     * is in the foreground.
     */
    private void registerBroadCastReceiver() {
        // handle when have a message from server
        IntentFilter filter1 = new IntentFilter(
                Notify.MESSAGE_INCOME.getValue());
        haveMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // An arriving message ends the peer's typing state, so the label is hidden no
                // matter who sent it.
                hideTyping();
                Common.isChatted = true;
                IMMessage message = intent.getParcelableExtra("im_message");
                // Only messages from the open peer are added to the list with sound and vibration.
                // Messages from anyone else become a system notification.
                if (userId == message.getFromUserId()) {
                    // receive message sound
                    if (Common.preferences.getBoolean("com.evriza.new_msg_sound",
                            true)) {
                        // play only in normal ringer mode
                        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            // SoundPool arguments: left and right volume 0.5, priority 0, no loop,
                            // normal rate.
                            Common.receivedSoundPool.play(Common.receivedId,
                                    0.5f, 0.5f, 0, 0, 1f);
                        }
                    }

                    // check vibrate mode
                    if (Common.preferences.getBoolean("com.evriza.new_msg_vibrate",
                            true)) {
                        // check if ringer mode is silent
                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                            // Vibrates for 100 ms in both normal and vibrate ringer modes.
                            vibrator.vibrate(100);
                        }
                    }

                    updateListMessage(message);
                } else {
                    Notification.showNotification(ChatActivity.this, message);
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                haveMessageReceiver, filter1);

        // result of a sent message
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Notify.MESSAGE_SENT.getValue());
        msgSentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to result 1, which reports nothing, and state 3. The
                // local userId here is the recipient from the broadcast and hides the field.
                // Matching needs both msgId and recipient because msgIds are only counted per
                // sender.
                int r = intent.getIntExtra("result_code", 1);
                int messageId = intent.getIntExtra("message_id", -1);
                int userId = intent.getIntExtra("userId", -1);
                int state = intent.getIntExtra("state", 3);

                if (lstMessages != null && lstMessages.size() > 0) {
                    for (int i = 0; i < lstMessages.size(); i++) {
                        IMMessage imMessage = lstMessages.get(i);
                        if (imMessage != null
                                && imMessage.getMsgId() == messageId
                                && imMessage.getToUserId() == userId) {
                            imMessage.setState(state);
                            break;
                        }
                    }
                }

                if (lvMessages != null && adapter != null) {
                    lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    adapter.notifyDataSetChanged();
                }

                // State 2 is the only state that plays the sent sound.
                if (state == 2 && Common.preferences.getBoolean("com.evriza.sent_msg_sound", true)) {
                    // play only in normal ringer mode
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        Common.sentSoundPool.play(Common.sentId, 1, 1, 0, 0, 1f);
                    }
                }

                // Negative result codes -1 to -4 each show their own error toast. Any other code
                // is silent.
                if (r == -1) {
                    Utils.reportMessage(
                            context,
                            getString(R.string.user_not_exists, fullname));
                } else if (r == -2) {
                    Utils.reportMessage(
                            context,
                            getString(R.string.friend_message_only, fullname));
                } else if (r == -3) {
                    Utils.reportMessage(
                            context,
                            getString(R.string.msg_blocked, fullname));
                } else if (r == -4) {
                    Utils.reportMessage(
                            context,
                            getString(R.string.msg_send_error));
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(msgSentReceiver,
                filter2);

        // message delivered
        IntentFilter filter3 = new IntentFilter(
                Notify.MESSAGE_DELIVER.getValue());
        msgDeliveredReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Delivery moves the matched outgoing message to state 3. The match uses the same
                // msgId and recipient pair as the sent receiver.
                int messageId = intent.getIntExtra("message_id", -1);
                int userId = intent.getIntExtra("userId", -1);

                if (lstMessages != null && lstMessages.size() > 0) {
                    for (int i = 0; i < lstMessages.size(); i++) {
                        IMMessage imMessage = lstMessages.get(i);
                        if (imMessage != null
                                && imMessage.getMsgId() == messageId
                                && imMessage.getToUserId() == userId) {
                            imMessage.setState(3);
                            break;
                        }
                    }
                }

                if (lvMessages != null && adapter != null) {
                    lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(msgDeliveredReceiver,
                filter3);

        IntentFilter filter4 = new IntentFilter(
                Notify.DONE_MAKE_CALL.getValue());
        doneCallReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                IMMessage message = (IMMessage) intent
                        .getParcelableExtra("im_message");
                updateDoneCall(message);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(doneCallReceiver,
                filter4);

        IntentFilter filter5 = new IntentFilter(
                Notify.GET_USER_INFO.getValue());
        getUserInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                Contact contact = (Contact) data
                        .getParcelableExtra("contact");
                // Purpose 4 is the value doneGetUserInfo passes to Utils.getUserInfoFromServer, so
                // only replies to this screen's request for this peer are used.
                int purpose = data.getIntExtra("purpose", -1);
                if (contact != null && contact.getUserId() == userId
                        && purpose == 4) {
                    mContact = contact;
                    fillData(mContact);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(getUserInfoReceiver,
                filter5);

        IntentFilter filter6 = new IntentFilter(
                Notify.DONE_LOAD_STICKER.getValue());
        downloadStickerDoneReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                // A pack download or deletion changes the sticker folder, so the pages are rebuilt
                // from disk.
                loadSticker();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                downloadStickerDoneReceiver, filter6);

        IntentFilter filter7 = new IntentFilter(
                Notify.DONE_DELETE_STICKER.getValue());
        deleteStickerDoneReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                loadSticker();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                deleteStickerDoneReceiver, filter7);

        IntentFilter filter8 = new IntentFilter(
                Notify.CANCEL_MESSAGE.getValue());
        cancelMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                // The peer unsent a message. Its row, matched by msgId and sender, becomes type 2
                // with state -2 and the deleted-message text. Only the in-memory row changes here.
                int msgId = data.getIntExtra("message_id", 0);
                int from = data.getIntExtra("userId", 0);
                if (lstMessages != null) {
                    for (int i = 0; i < lstMessages.size(); i++) {
                        IMMessage message = lstMessages.get(i);
                        if (message.getMsgId() == msgId
                                && message.getFromUserId() == from) {
                            message.setType(2);
                            message.setState(-2);
                            message.setText(getString(R.string.msg_deleted_text));
                            if (lvMessages != null && adapter != null) {
                                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                cancelMessageReceiver, filter8);

        IntentFilter filter9 = new IntentFilter(
                Notify.UPDATE_INFO.getValue());
        updateInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                // Refreshes the header and fragment from the cached contact when this peer's info
                // changes.
                int id = data.getIntExtra("userId", 0);
                if (id == userId) {
                    Contact contact = UserManager.getInstance().getContactByUserId(id, false);

                    if (contact != null) {
                        mContact = contact;
                        fillData(contact);

                        String name = contact.getAliasName();
                        if (name == null || name.length() == 0) {
                            name = contact.getFullName();
                        }
                        setName(fullname);
                        vTyping.setText(fullname + " " + getString(R.string.typing));
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(updateInfoReceiver,
                filter9);

        IntentFilter filter10 = new IntentFilter(
                Notify.PRESENCE.getValue());
        presenceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                // Non-zero status means online. Offline shows a last-seen time from the cached
                // contact, unless the peer is user 1 or the time is 0.
                int userId2 = data.getIntExtra("userId", 0);
                int status = data.getIntExtra("status", 0);
                if (userId2 == userId) {
                    if (status != 0) {
                        setStatus(getString(R.string.online));
                    } else {
                        Contact contact = UserManager.getInstance().getContactByUserId(userId2, false);
                        if (contact != null) {
                            long lastVisitDate = contact.getLastVisitDate();

                            if (lastVisitDate != 0) {
                                String strStatus = Utils.getTimeString(
                                        lastVisitDate, ChatActivity.this);
                                if (userId != 1) {
                                    setStatus(getString(R.string.last_online)
                                            + " " + strStatus);
                                }
                            }
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver,
                filter10);

        // check network
        IntentFilter filter11 = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        checkNetworkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {
                // Shows the banner when the network is lost and hides it when it returns. The
                // empty click listener makes the banner swallow taps instead of passing them to
                // views below.
                if (!Utils.checkNetwork(context)) {
                    if (stubView == null) {
                        stubView = vStub.inflate();
                        TextView tvConnect = (TextView) stubView
                                .findViewById(R.id.tv_no_connection);
                        tvConnect.setText(R.string.no_connection);

                    } else {
                        TextView tvConnect = (TextView) stubView
                                .findViewById(R.id.tv_no_connection);
                        tvConnect.setText(R.string.no_connection);
                    }

                    stubView.setVisibility(View.VISIBLE);
                    stubView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    });
                } else {
                    if (stubView != null) {
                        stubView.setVisibility(View.GONE);
                    }
                }
            }
        };
        registerReceiver(checkNetworkReceiver, filter11);

        IntentFilter filter12 = new IntentFilter(Notify.TYPING.getValue());
        typingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent data) {
                int userId2 = data.getIntExtra("userId", 0);
                if (userId2 == userId) {
                    showTyping();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(typingReceiver,
                filter12);

        IntentFilter filter13 = new IntentFilter(
                Notify.DOWNLOAD_COMPLETE.getValue());
        downloadCompleteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent data) {
                try {
                    int msgId = data.getIntExtra("msgId", -1);
                    int downloaded = data.getIntExtra("downloaded", 0);
                    // Matching is by msgId alone. The flag from the broadcast replaces the row's
                    // download state, and setMessages makes the adapter redraw.
                    for (IMMessage message : lstMessages) {
                        if (message.getMsgId() == msgId) {
                            message.setIsDownloadFile(downloaded);
                            adapter.setMessages(lstMessages);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadCompleteReceiver,
                filter13);

        IntentFilter filter14 = new IntentFilter(
                Notify.DELETE_MESSAGE.getValue());
        deleteMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent data) {
                try {
                    int msgId = data.getIntExtra("msgId", -1);
                    for (IMMessage message : lstMessages) {
                        if (message.getMsgId() == msgId) {
                            // The break must come right after deleteMessage, because the for-each
                            // would throw ConcurrentModificationException once rows are removed
                            // from the list it is walking.
                            deleteMessage(lstMessages.indexOf(message));
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteMessageReceiver,
                filter14);
    }

    /**
     * Can run twice for one exit: onBackPressed calls it and onPause then calls it again. The
     * local manager ignores unknown receivers. The context call throws IllegalArgumentException
     * for an unregistered receiver, so it is caught.
     */
    private void unRegisterBroadCastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(haveMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(msgSentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(msgDeliveredReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getUserInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadStickerDoneReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteStickerDoneReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
        // registered with the context, not the local broadcast manager
        try {
            unregisterReceiver(checkNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(typingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteMessageReceiver);
    }

    /**
     * Adds an incoming message once, keyed by row id. The list is searched from the end, where new
     * rows usually match. The message is placed in id order, marked read when the screen is
     * active, and the list either scrolls to it or shows the new-message badge.
     */
    private void updateListMessage(IMMessage message) {
        boolean isExist = false;
        if (lstMessages.size() > 0) {
            for (int i = lstMessages.size() - 1; i >= 0; i--) {
                IMMessage imMessage = lstMessages.get(i);
                if (imMessage.getId() == message.getId()) {
                    isExist = true;
                    break;
                }
            }
        }

        // Add MSG to Message list
        if (!isExist) {

            if (Common.isChatting) {
                message.setIsRead(1);
                updateMessage(message);
            }
            if (lstMessages.size() == 0) {
                lstMessages.add(message);
            } else {
                // An id not above the last row's id is inserted after the nearest smaller id.
                // Example: ids 10, 12, 15 with 13 incoming: j walks back from 15 to 12, so 13 goes
                // between 12 and 15.
                if (message.getId() <= lstMessages
                        .get(lstMessages.size() - 1).getId()) {
                    int j = lstMessages.size() - 1;
                    while (lstMessages.get(j).getId() > message
                            .getId()) {
                        j--;
                    }
                    lstMessages.add(j + 1, message);
                } else {
                    lstMessages.add(message);
                }
            }

            if (lstMessages.size() == 1) {
                lstMessages = Utils.addSectionHeader(lstMessages);
            }

            // add section header if the message is on a different day
            if (lstMessages.size() > 0) {
                // The new last row is compared with the row before it. A change of day calls
                // addSectionHeader to insert the missing header.
                IMMessage message0 = lstMessages.get(lstMessages.size() - 1);
                IMMessage message1 = lstMessages.get(lstMessages.size() - 2);

                String datetime0 = message0.getDatetime();
                String datetime1 = message1.getDatetime();

                if (!DateTimeUtils.isSameDay(datetime0, datetime1)) {
                    lstMessages = Utils.addSectionHeader(lstMessages);
                }
            }

            // Auto-scrolls only if the user was already at the bottom. Otherwise the badge appears
            // so the reading position is kept.
            if (isShowLast) {
                if (lvMessages != null && adapter != null) {
                    lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    adapter.notifyDataSetChanged();

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            lvMessages.setSelection(lvMessages.getCount());
                        }
                    }, 200);
                }
            } else {
                vNewMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * update call message
     */
    private void updateDoneCall(IMMessage message) {
        boolean isExist = false;
        if (lstMessages.size() > 0) {
            for (int i = lstMessages.size() - 1; i >= 0; i--) {
                IMMessage imMessage = lstMessages.get(i);
                if (imMessage.getId() == message.getId()) {
                    isExist = true;
                    break;
                }
            }
        }

        // Add MSG to Message list
        if (!isExist) {

            if (lstMessages.size() == 0) {
                lstMessages.add(message);
            } else {
                if (message.getId() <= lstMessages
                        .get(lstMessages.size() - 1).getId()) {
                    int j = lstMessages.size() - 1;
                    while (lstMessages.get(j).getId() > message
                            .getId()) {
                        j--;
                    }
                    lstMessages.add(j + 1, message);
                } else {
                    lstMessages.add(message);
                }
            }

            if (lstMessages.size() == 1) {
                lstMessages = Utils.addSectionHeader(lstMessages);
            }

            // add section header if the message is on a different day
            if (lstMessages.size() > 0) {
                IMMessage message0 = lstMessages.get(lstMessages.size() - 1);
                IMMessage message1 = lstMessages.get(lstMessages.size() - 2);

                String datetime0 = message0.getDatetime();
                String datetime1 = message1.getDatetime();

                if (!DateTimeUtils.isSameDay(datetime0, datetime1)) {
                    lstMessages = Utils.addSectionHeader(lstMessages);
                }
            }

            if (lvMessages != null && adapter != null) {
                adapter.notifyDataSetChanged();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 200);
            }
        }
    }

    /**
     * Takes a row id from the multi-delete selection. An id that no longer matches any row is
     * skipped silently.
     */
    private void deleteMessageByMsgId(int msgId) {
        // Same rule as the delete receiver: break immediately after changing the list being
        // iterated. The selection holds row ids, since the friend's msgIds may equal mine.
        for (IMMessage imMessage : lstMessages) {
            if (imMessage.getId() == msgId) {
                deleteMessage(lstMessages.indexOf(imMessage));
                break;
            }
        }
    }

    /*
     * delete a message in message list
     */
    private void deleteMessage(int position) {
        IMMessage message = lstMessages.get(position);
        int type = message.getType();
        int userId;
        // For types 1, 3, 5, 7, 9 and 17 the peer is the recipient; for every other type the peer
        // is the sender. That peer id selects the conversation to update.
        if (type == 1 || type == 3 || type == 5
                || type == 9 || type == 7
                || type == 17) {
            userId = message.getToUserId();
        } else {
            userId = message.getFromUserId();
        }

        int messageId = message.getId();
        if (message.getType() != 0) {
            Common.messageDb.deleteMessage(messageId);
            lstMessages.remove(position);

            // Drops a header left directly before another header. Example: [H1, A, H2, B] with A
            // removed gives [H1, H2, B], then H1 goes, leaving [H2, B]. Position 0 and the last
            // position are not checked here.
            if (position >= 1 && position < lstMessages.size() - 1) {
                if (lstMessages.get(position - 1).getType() == 0
                        && lstMessages.get(position).getType() == 0) {
                    lstMessages.remove(position - 1);
                }
            }

            // A positive attachment id means the row owns an attachment record, which is deleted
            // with it.
            int attachId = message.getAttachment();
            if (attachId > 0) {
                Common.messageDb.deleteAttachment(attachId);
            }
        }

        if (lstMessages.size() > 0) {
            // remove trailing date headers
            for (int k = lstMessages.size() - 1; k >= 0; k--) {
                IMMessage message2 = lstMessages.get(k);
                if (message2.getType() != 0) {
                    break;
                }
                lstMessages.remove(k);
            }

            if (lstMessages.size() > 0) {
                IMMessage message3 = lstMessages.get(lstMessages.size() - 1);
                String text = "";

                // Type pairs share one summary text. Text-like types show the message text, others
                // a placeholder string, and call types show missed-call text when state is 6.
                switch (message3.getType()) {
                    case 1:
                    case 2:
                        text = message3.getText();
                        break;

                    case 3:
                    case 4:
                        text = getString(R.string.photo_message);
                        break;

                    case 5:
                    case 6:
                        text = message3.getText();
                        break;
                    case 7:
                    case 8:
                        text = getString(R.string.voice_msg);
                        break;
                    case 9:
                    case 10:
                        text = getString(R.string.emotion);
                        break;
                    case 14:
                    case 15:
                        text = message3.getText();
                        break;
                    case 16:
                    case 17:
                        if (message3.getState() == 6) {
                            text = getString(R.string.miss_call);
                        } else {
                            text = getString(R.string.call_message);
                        }
                        break;
                    default:
                        break;
                }

                int msgType;
                // 1 when the current user sent the new last message, 2 when the peer did, the same
                // values the save paths use.
                if (message3.getFromUserId() == Common.userId) {
                    msgType = 1;
                } else {
                    msgType = 2;
                }
                Conversation conversation = Common.messageDb.getConversationByUserId(userId);
                if (conversation != null) {
                    conversation.setText(text);
                    conversation.setState(message3.getState());
                    conversation.setDatetime(message3.getDatetime());
                    conversation.setType(message3.getType());
                    conversation.setChatType(1);
                    conversation.setMsgId(message3.getId());
                    conversation.setMsgType(msgType);
                    conversation.setShortDate(Utils.getConversationTime(
                            message3.getDatetime(), this));
                    conversation.setName(fullname);
                    conversation.setAvatar(avatar);
                    Common.messageDb.updateConversation(conversation);
                }

            } else {
                // remove conversation, send update notify to main
                Common.messageDb.deleteConversationByUserId(userId);
            }

            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            adapter.notifyDataSetChanged();
        }

        // send update notify to ConversationFragment to remove conversation
        Intent intent = new Intent(Notify.CHANGE_CONVERSATION.getValue());
        intent.putExtra("userId", userId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Queues the mark-all-read step. doUpdateAllMessages writes the database, then
     * doneUpdateAllMessages broadcasts the change.
     */
    private void updateAllMessages() {
        Object[] params = {UPDATE_ALL_MESSAGE};
        DataHandler dataHandler = new DataHandler(this, this);
        dataHandler.execute(params);
    }

    private void doUpdateAllMessages() {
        Common.messageDb.updateAllMessagesRead(userId);
        Common.messageDb.updateConversationRead(userId);
    }

    /**
     * Tells the conversation list that this peer's conversation is read, then asks it to refresh
     * notification counts.
     */
    private void doneUpdateAllMessages() {
        Intent intent = new Intent(Notify.UPDATE_CON_READ.getValue());
        intent.putExtra("userId", userId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        intent = new Intent(Notify.UPDATE_NOTIFY.getValue());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Marks one incoming message read. Its end step does nothing.
     */
    private void updateMessage(IMMessage message) {
        Object[] params = {UPDATE_MESSAGE, message};
        DataHandler dataHandler = new DataHandler(this, this);
        dataHandler.execute(params);
    }

    /**
     * The conversation is keyed by the sender, since only incoming messages reach this path.
     */
    private void doUpdateMessage(IMMessage message) {
        Common.messageDb.updateMessageRead(message);
        Common.messageDb.updateConversationRead(message.getFromUserId());
    }

    /**
     * Reloads the whole history for userId. It is called from onResume and onNewIntent, and the
     * list is replaced in doneGetMessage.
     */
    private void getMessage() {
        Object[] params = {GET_MESSAGE};
        DataHandler dataHandler = new DataHandler(this, this);
        dataHandler.execute(params);

    }

    /**
     * Sets Common.stickerPath once, because sendSticker builds downloaded sticker paths from it.
     * The database rows are reversed and given date headers, and the result goes into
     * loadedMessages, not the shown list.
     */
    private void doGetMessage() {
        if (Common.stickerPath == null) {
            File stickerDir = Utils
                    .getAppSubDirectory(this, ".sticker");
            Common.stickerPath = stickerDir.getAbsolutePath();
        }

        List<IMMessage> messages = Common.messageDb.getMessagesByUserId(userId);
        Collections.reverse(messages);
        loadedMessages = Utils.addSectionHeader(messages);
    }

    /**
     * The first load creates the adapter and jumps to the bottom. Later loads swap in the new
     * list.
     */
    private void doneGetMessage() {
        lstMessages = loadedMessages;
        if (adapter == null) {
            adapter = new MessageAdapter(this, lstMessages);
            lvMessages.setAdapter(adapter);
            lvMessages.setSelection(lvMessages.getCount());
        } else {
            adapter.setMessages(lstMessages);
        }

        // show Listview
        lvMessages.setVisibility(View.VISIBLE);

        // restore draft text if the last message is a draft
        if (lstMessages.size() > 0) {
            IMMessage lastMessage = lstMessages.get(lstMessages.size() - 1);
            // A trailing state -4 row is the draft saved in onPause. Its text goes back into the
            // box, which fires the TextWatcher and shows the send button. The row is then deleted
            // so each draft is restored only once.
            if (lastMessage.getState() == -4) {
                if (etChat != null) {
                    etChat.setText(lastMessage.getText());
                }
                deleteMessage(lstMessages.size() - 1);
            }
        }
    }

    /**
     * Copies the contact into the peer fields, header, fragment and avatar, then restarts the
     * status timer. The alias takes priority over the full name when it is non-empty.
     */
    private void fillData(Contact contact) {
        if (chatFragment != null) {
            chatFragment.fillData(contact);
        }

        userId = contact.getUserId();
        fullname = contact.getAliasName();
        if (fullname == null || fullname.length() == 0) {
            fullname = contact.getFullName();
        }
        sex = contact.getSex();
        avatar = contact.getAvatar();
        // display Imgview and status
        if (userId == 1) {
            mOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.service_avatar)
                    .showImageForEmptyUri(R.drawable.service_avatar)
                    .showImageOnFail(R.drawable.service_avatar)
                    .cacheInMemory(true).cacheOnDisk(true).build();
        } else {
            mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).build();
        }
        // display avatar
        if (userId != 1) {
            // A letter avatar is shown first and put back if loading fails. An empty small-avatar
            // URL keeps it without any load.
            String character = Utils.getCharacterOfContact(contact);
            final Bitmap bitmap = Utils.createBitmapByCharacter(character,
                    contact.getUserId());
            imvAvatar.setImageBitmap(bitmap);
            if (!contact.getAvatarSmall().equals("")) {
                ImageLoader.getInstance().displayImage(
                        contact.getAvatarSmall(), imvAvatar, mOptions,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri,
                                                         View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                                        View view, FailReason failReason) {
                                imvAvatar.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri,
                                                           View view) {

                            }
                        });
            }
        } else {
            ImageLoader.getInstance().displayImage(
                    contact.getAvatarSmall(), imvAvatar,
                    mOptions, null);
        }

        // display name and date visit
        if (fullname != null) {
            setName(fullname);
            vTyping.setText(fullname + " " + getString(R.string.typing));
        }
        if (contact.getStatus() != 0) {
            setStatus(getString(R.string.online));
        } else {
            long lastVisitDate = contact.getLastVisitDate();
            if (lastVisitDate != 0) {
                String strStatus = Utils.getTimeString(lastVisitDate,
                        this);
                if (userId != 1) {
                    setStatus(getString(R.string.last_online) + " "
                            + strStatus);
                }
            }
        }

        // auto update status every minute
        if (timer != null) {
            timer.cancel();
        }
        // Scheduled with delay 0 and period 60000 ms. TimerTask runs on the timer's thread, so the
        // status update is posted to handler, which was created with the activity on the main
        // thread.
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
                        if (contact != null) {
                            if (contact.getStatus() != 0) {
                                setStatus(getString(R.string.online));
                            } else {
                                long lastVisitDate = contact.getLastVisitDate();
                                if (lastVisitDate != 0) {
                                    String strStatus = Utils.getTimeString(
                                            lastVisitDate, ChatActivity.this);
                                    if (userId != 1) {
                                        setStatus(getString(R.string.last_online)
                                                + " " + strStatus);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 60000L);
    }

    /**
     * Loads the contact from the local database. If it is missing, doneGetUserInfo asks the
     * server, and the reply arrives through getUserInfoReceiver.
     */
    private void getUserInfo() {
        Object[] params = {GET_USER_INFO};
        DataHandler dataHandler = new DataHandler(this, this);
        dataHandler.execute(params);
    }

    private void doGetUserInfo() {
        mContact = Common.messageDb.getContactByUserId(userId);
    }

    private void doneGetUserInfo() {
        if (mContact != null) {
            fillData(mContact);
        } else {
            // request getUserInfo to server
            Utils.getUserInfoFromServer(userId, 4);
        }
    }

    /**
     * The end step does nothing for this action. The caller has already cleared the in-memory
     * list.
     */
    private void deleteAllMessages() {
        Object[] params = {DELETE_ALL_MESSAGE};
        DataHandler dataHandler = new DataHandler(this, this);
        dataHandler.execute(params);
    }

    /**
     * Removes every message and the conversation for this peer, then broadcasts
     * DELETE_CONVERSATION with the user id.
     */
    private void doDeleteAllMessages() {
        Common.messageDb.clearMessagesByUserId(userId);
        Common.messageDb.deleteConversationByUserId(userId);
        Intent intent = new Intent(Notify.DELETE_CONVERSATION.getValue());
        intent.putExtra("userId", userId);
        LocalBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(intent);
    }

    /**
     * Unsends on the database side. Its end step dismisses the progress dialog shown by
     * onClickCancelMessage.
     */
    private void cancelMessage(int msgId, int userId) {
        Object[] params = {CANCEL_MESSAGE, msgId, userId};
        DataHandler dataHandler = new DataHandler(this, this);
        dataHandler.execute(params);
    }

    /**
     * Looks up the message by msgId and peer before the cancel update, so its time, type and path
     * can still be read afterwards.
     */
    private void doCancelMessage(int msgId, int userId) {
        IMMessage imMessage = Common.messageDb.getMessageByMsgId(msgId, userId);
        Common.messageDb.updateMessageCancel(msgId);

        // update the conversation if the cancelled message is its latest one
        String msgTime = imMessage.getDatetime();
        Conversation conversation = Common.messageDb.getConversationByUserId(userId);
        String conTime = conversation.getDatetime();
        // Both values use the yyyyMMddHHmmss form, so compareTo >= 0 means the message is at least
        // as new as the conversation's latest entry.
        if (msgTime.compareTo(conTime) >= 0) {
            Common.messageDb.updateConversationCancel(conversation);
        }
        // delete file
        int type = imMessage.getType();
        // Types 3 and 7 have local files, which are removed once the message is cancelled.
        if (type == 3 || type == 7) {
            Utils.deleteFile(imMessage.getPath());
        }
        // update main and listview
        Intent intent = new Intent(Notify.CHANGE_CONVERSATION.getValue());
        intent.putExtra("userId", userId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // create new IMMessage
    public static IMMessage createMessageText(int msgId, String message,
                                              int userId, String fullname, boolean isDraft) {
        Date date = new Date();
        SimpleDateFormat ft = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String strTime = ft.format(date);

        IMMessage imMessage = new IMMessage(Common.userId, userId, message,
                strTime, 1, 1);
        imMessage.setFullname(fullname);
        imMessage.setMsgId(msgId);
        imMessage.setIsRead(1);
        imMessage.setState(1);
        if (isDraft) {
            imMessage.setState(-4);
        }
        imMessage.setShortDate(DateTimeUtils.getTime(date));
        return imMessage;
    }

    /**
     * Rebuilds the sticker pages. doLoadSticker fills stickerMap and stickerIcons, and
     * doneLoadSticker gives them to the pager and icon strip.
     */
    private void loadSticker() {
        Object[] params = {LOAD_STICKER};
        DataHandler dataHandler = new DataHandler(this, this);
        dataHandler.execute(params);
    }

    private void doLoadSticker() {
        stickerMap = new HashMap<Integer, List<Sticker>>();
        stickerIcons = new ArrayList<String>();
        stickerIcons.add("drawable://" + R.drawable.ic_emo_banhbao);
        int position = 0;
        // load default sticker
        List<Sticker> stickers = new ArrayList<Sticker>();
        // Page 0 holds the 33 built-in assets with zero-padded names: i = 7 gives "07.png" and i =
        // 12 gives "12.png".
        for (int i = 1; i <= 33; i++) {
            Sticker sticker = new Sticker();
            sticker.setCatId(1);
            if (i < 10) {
                sticker.setName("0" + i + ".png");
            } else {
                sticker.setName(i + ".png");
            }

            sticker.setIconName(sticker.getName());
            sticker.setPath("assets://01/" + sticker.getIconName());

            stickers.add(sticker);
        }
        stickerMap.put(position, stickers);

        // downloaded stickers
        File file = Utils
                .getAppSubDirectory(this, ".sticker");

        // scan all directories
        File[] directories = file.listFiles();
        // File.listFiles gives no set order, so downloaded packs appear in whatever order the file
        // system returns. Folder "01" is skipped because page 0 already covers it.
        if (directories != null && directories.length > 0) {
            for (File dir : directories) {
                // if dir is a subdirectory
                if (dir.isDirectory() && dir.getName() != null
                        && !dir.getName().equals("01")) {
                    String files[] = dir.list();
                    if (files != null && files.length > 0) {
                        // position advances only for non-empty folders, so icon index and page key
                        // stay in step.
                        position++;
                        stickerIcons.add("file://" + dir.getAbsolutePath()
                                + "/icon.png");
                        List<Sticker> lstStickers = new ArrayList<Sticker>();
                        for (int i = 0; i < files.length; i++) {

                            String filename = files[i];
                            // icon.png is the pack's tab icon. Only other .png files become
                            // stickers.
                            if (!filename.equals("icon.png")
                                    && filename.endsWith(".png")) {
                                Sticker sticker = new Sticker();
                                // The folder name is the category id, so pack folders must have
                                // numeric names or parseInt throws.
                                sticker.setCatId(Integer.parseInt(dir.getName()));
                                sticker.setName(filename);
                                sticker.setIconName(filename);
                                sticker.setPath("file://" + dir.getAbsolutePath()
                                        + "/" + sticker.getIconName());
                                // insert a emotion to list
                                lstStickers.add(sticker);

                                Collections.sort(lstStickers);
                            }

                        }
                        stickerMap.put(position, lstStickers);
                    }
                }
            }
        }
    }

    /**
     * Links the pager and icon strip both ways: swiping a page highlights its icon, and choosing
     * an icon moves the pager through onStickerChange.
     */
    private void doneLoadSticker() {
        emotionAdapter = new EmoticonsPagerAdapter(this, stickerMap, this);
        pageSticker.setAdapter(emotionAdapter);
        pageSticker.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                onEmotionPageChanged(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        stickerIconAdapter = new StickerIconAdapter(this, stickerIcons, this);
        lvStickers.setAdapter(stickerIconAdapter);
    }

    /*
        adds the sticker message to the list, then saves it to the database and
        sends it to the recipient via saveSticker
     */
    private void sendSticker(Sticker sticker) {
        Common.isChatted = true;
        Date date = new Date();
        SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
        String strTime = ft.format(date);

        IMMessage imMessage = new IMMessage(Common.userId, userId, getString(R.string.emotion), strTime, 9, 1);
        imMessage.setMsgId(++Common.messageId);
        imMessage.setState(1);
        imMessage.setIsRead(1);
        imMessage.setShortDate(DateTimeUtils.getTime(date));
        imMessage.setStickerCategory(sticker.getCatId());
        imMessage.setStickerName(sticker.getName());
        String path;
        if (sticker.getCatId() == 1) {
            path = "assets://01/" + imMessage.getStickerName();
        } else {
            path = "file://" + Common.stickerPath + "/"
                    + sticker.getCatId() + "/" + sticker.getName();
        }
        imMessage.setPath(path);
        lstMessages.add(imMessage);

        if (lstMessages.size() == 1) {
            lstMessages = Utils.addSectionHeader(lstMessages);
        }

        lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter.notifyDataSetChanged();

        handler.postDelayed(new Runnable() {
            public void run() {
                lvMessages.setSelection(lvMessages.getCount());
            }
        }, 200);
        // save, send
        saveSticker(imMessage, sticker.getCatId(), sticker.getName());
    }

    /**
     * A draft skips the list and the screen and is only saved. Its state -4 keeps saveMessageToDb
     * from sending it. A normal message is shown, the box is cleared, and then it is saved and
     * sent.
     */
    private void sendMessageText(String message, boolean isDraft) {
        Common.messageId++; // increase per time
        IMMessage imMessage = createMessageText(Common.messageId, message, userId,
                "", isDraft);
        if (!isDraft) {
            lstMessages.add(imMessage);
            if (lstMessages.size() == 1) {
                lstMessages = Utils.addSectionHeader(lstMessages);
            }

            // The new row is compared with the one before it, and a header is added if they fall
            // on different days. The first-message case above already guarantees at least two
            // rows.
            if (lstMessages.size() > 0) {
                IMMessage message0 = lstMessages.get(lstMessages.size() - 1);
                IMMessage message1 = lstMessages.get(lstMessages.size() - 2);

                String datetime0 = message0.getDatetime();
                String datetime1 = message1.getDatetime();

                if (!DateTimeUtils.isSameDay(datetime0, datetime1)) {
                    lstMessages = Utils.addSectionHeader(lstMessages);
                }
            }

            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            adapter.notifyDataSetChanged();
            lvMessages.setSelection(lvMessages.getCount());
            etChat.setText("");
        }
        // save message to Db
        saveMessage(imMessage);
    }

    private void saveMessage(IMMessage imMessage) {
        Object[] params = {SAVE_MESSAGE, imMessage};
        // The local name handler hides the Handler field inside this method only.
        DataHandler handler = new DataHandler(this, this);
        handler.execute(params);
    }

    private void doSaveMessage(IMMessage imMessage) {
        saveMessageToDb(imMessage);
    }

    private void saveFile(IMMessage imMessage, String filepath,
                          String type, String name) {
        Object[] params = {SAVE_FILE, imMessage, filepath, type, name};
        DataHandler handler = new DataHandler(this, this);
        handler.execute(params);
    }

    /**
     * Creates or updates the conversation for userId. It then saves the attachment, inserts the
     * message and links the two both ways, since each needs the other's generated id. Finally it
     * starts the upload.
     */
    private void doSaveFile(IMMessage imMessage, String filepath, String type, String name) {
        int conId = 0;
        boolean isExist = false;
        Conversation conversation = Common.messageDb
                .getConversationByUserId(userId);
        if (conversation != null) {
            conId = conversation.getId();
            isExist = true;
        } else {
            conversation = new Conversation();
        }

        conversation.setUserId(imMessage.getToUserId());
        conversation.setText(imMessage.getText());
        conversation.setDatetime(imMessage.getDatetime());
        // The type string picks the conversation type: "photo" gives 3 and "file" gives 14. Any
        // other string leaves the type unset.
        if (type.contains("photo")) {
            conversation.setType(3);
        } else if (type.contains("file")) {
            conversation.setType(14);
        }
        conversation.setChatType(1);
        conversation.setMsgId(imMessage.getMsgId());
        conversation.setMsgType(1);
        conversation.setShortDate(Utils.getConversationTime(
                imMessage.getDatetime(), this));
        conversation.setName(fullname);
        conversation.setAvatar(avatar);
        conversation.setState(1);
        if (isExist) {
            Common.messageDb.updateConversation(conversation);
        } else {
            conId = Common.messageDb.saveConversation(conversation);
        }

        File file = new File(filepath);
        // Whole kilobytes: 2560 bytes is 2.5 KB, stored as 2.
        int length = (int) (file.length() / 1024.0);

        Attachment attachment = new Attachment();
        attachment.setFileSize(length);
        attachment.setType(0);
        attachment.setPath(filepath);
        attachment.setName(name);
        String filename = "";
        if (filepath != null) {
            String[] strArray = filepath.split("/");
            if (strArray != null && strArray.length > 0) {
                filename = strArray[strArray.length - 1];
            }
        }
        attachment.setName(filename);
        int attachmentId = Common.messageDb.saveAttachment(attachment);
        imMessage.setAttachment(attachmentId);

        imMessage.setConversationId(conId);
        int id = Common.messageDb.insertMessage(imMessage);
        imMessage.setId(id);

        // update messageId for attachment
        attachment.setMessageId(id);
        Common.messageDb.updateMessageId(attachment);

        // upload file in background and process
        imMessage.setPath(filepath);
        // Both managers are keyed by msgId, the same key used by sent and download broadcasts for
        // this upload.
        FileMessageManager.getInstance().putFileMessage(imMessage.getMsgId(), imMessage);

        // From API 11, AsyncTask.execute runs tasks one at a time, so the thread pool executor is
        // chosen to let several uploads run side by side.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            final UploadFileToServer uploadFileToServer = new UploadFileToServer(imMessage.getMsgId(), filepath, userId, attachment);
            uploadFileToServer.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
            AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(
                    imMessage.getMsgId(), uploadFileToServer);
        } else {
            final UploadFileToServer uploadFileToServer = new UploadFileToServer(imMessage.getMsgId(), filepath, userId, attachment);
            uploadFileToServer.execute();
            AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(
                    imMessage.getMsgId(), uploadFileToServer);
        }
    }

    /*
        this method will save the stickers to databases, then send to sticker for recipients
     */
    private void saveSticker(IMMessage imMessage, int cateId, String name) {
        Object[] params = {SAVE_STICKER, imMessage, cateId, name};
        DataHandler handler = new DataHandler(this, this);
        handler.execute(params);
    }

    /**
     * Creates or updates the peer's conversation with type 9, inserts the message linked to it and
     * then sends the sticker packet.
     */
    private void doSaveSticker(IMMessage imMessage, int cateId, String name) {
        int conId = 0;
        boolean isExist = false;
        Conversation conversation = Common.messageDb.getConversationByUserId(userId);
        if (conversation != null) {
            conId = conversation.getId();
            isExist = true;
        } else {
            conversation = new Conversation();
        }
        conversation.setUserId(imMessage.getToUserId());
        conversation.setText(imMessage.getText());
        conversation.setDatetime(imMessage.getDatetime());
        conversation.setType(9);
        conversation.setChatType(1);
        conversation.setMsgId(imMessage.getMsgId());
        conversation.setMsgType(1);
        conversation.setShortDate(Utils.getConversationTime(imMessage.getDatetime(), this));
        conversation.setName(fullname);
        conversation.setAvatar(avatar);
        conversation.setState(1);
        if (isExist) {
            Common.messageDb.updateConversation(conversation);
        } else {
            conId = Common.messageDb.saveConversation(conversation);
        }

        imMessage.setConversationId(conId);
        int id = Common.messageDb.insertMessage(imMessage);
        imMessage.setId(id);
        // send sticker
        Common.mSendPacketBusiness.sendStickerToUser(imMessage, cateId, name);
    }

    /**
     * Links an already-stored voice message to its conversation. It has no end step.
     */
    private void saveAudio(IMMessage imMessage) {
        Object[] params = {SAVE_AUDIO, imMessage};
        DataHandler handler = new DataHandler(this, this);
        handler.execute(params);
    }

    /**
     * The message row already exists, so only the conversation is written and updateConversationId
     * attaches the message to it. The summary text is the voice placeholder, with type 7 and the
     * message's own state.
     */
    private void doSaveAudio(IMMessage imMessage) {
        int conId = 0;
        boolean isExist = false;
        Conversation conversation = Common.messageDb.getConversationByUserId(userId);
        if (conversation != null) {
            conId = conversation.getId();
            isExist = true;
        } else {
            conversation = new Conversation();
        }

        conversation.setUserId(imMessage.getToUserId());
        conversation.setText(getString(R.string.voice_msg));
        conversation.setDatetime(imMessage.getDatetime());
        conversation.setType(7);
        conversation.setChatType(1);
        conversation.setMsgId(imMessage.getMsgId());
        conversation.setMsgType(1);
        conversation.setShortDate(Utils.getConversationTime(
                imMessage.getDatetime(), this));
        conversation.setName(fullname);
        conversation.setAvatar(avatar);
        conversation.setState(imMessage.getState());
        if (isExist) {
            Common.messageDb.updateConversation(conversation);
        } else {
            conId = Common.messageDb.saveConversation(conversation);
        }

        imMessage.setConversationId(conId);
        // update conversationId for message
        Common.messageDb.updateConversationId(imMessage);
    }

    @Override
    public void start() {

    }

    /**
     * Dispatches on params[0]. The positions of later params must match the Object arrays built by
     * the wrapper methods, and Integer values are unboxed by the casts. Unknown actions are
     * ignored.
     */
    @Override
    public void doWork(Object... params) {
        String strAction = (String) params[0];
        if (strAction.equals(UPDATE_ALL_MESSAGE)) {
            doUpdateAllMessages();
        } else if (strAction.equals(UPDATE_MESSAGE)) {
            IMMessage message = (IMMessage) params[1];
            doUpdateMessage(message);
        } else if (strAction.equals(GET_MESSAGE)) {
            doGetMessage();
        } else if (strAction.equals(GET_USER_INFO)) {
            doGetUserInfo();
        } else if (strAction.equals(DELETE_ALL_MESSAGE)) {
            doDeleteAllMessages();
        } else if (strAction.equals(LOAD_STICKER)) {
            doLoadSticker();
        } else if (strAction.equals(CANCEL_MESSAGE)) {
            int msgId = (Integer) params[1];
            int userId = (Integer) params[2];
            doCancelMessage(msgId, userId);
        } else if (strAction.equals("update_new_friend")) {
            int userId = (Integer) params[1];
            FriendInfoActivity.doUpdateNewFriend(this, userId);
        } else if (strAction.equals(SAVE_MESSAGE)) {
            IMMessage imMessage = (IMMessage) params[1];
            doSaveMessage(imMessage);
        } else if (strAction.equals(SAVE_FILE)) {
            IMMessage imMessage = (IMMessage) params[1];
            String filepath = (String) params[2];
            String type = (String) params[3];
            String name = (String) params[4];
            doSaveFile(imMessage, filepath, type, name);
        } else if (strAction.equals(SAVE_STICKER)) {
            IMMessage imMessage = (IMMessage) params[1];
            int cateId = (Integer) params[2];
            String name = (String) params[3];
            doSaveSticker(imMessage, cateId, name);
        } else if (strAction.equals(SAVE_AUDIO)) {
            IMMessage imMessage = (IMMessage) params[1];
            doSaveAudio(imMessage);
        }
    }

    /**
     * Runs each action's done step, if it has one. The save actions, delete-all and
     * update_new_friend have nothing to do here.
     */
    @Override
    public void end(Object[] params) {
        String strAction = (String) params[0];
        if (strAction.equals(UPDATE_ALL_MESSAGE)) {
            doneUpdateAllMessages();
        } else if (strAction.equals(UPDATE_MESSAGE)) {
            // nothing to do
        } else if (strAction.equals(GET_MESSAGE)) {
            doneGetMessage();
        } else if (strAction.equals(GET_USER_INFO)) {
            doneGetUserInfo();
        } else if (strAction.equals(LOAD_STICKER)) {
            doneLoadSticker();
        } else if (strAction.equals(CANCEL_MESSAGE)) {
            dismissProgressDialog();
        }
    }

    /**
     * Rows in state 5 get no long-press menu. For others, position is passed on so the dialog's
     * callbacks can find the row in lstMessages.
     */
    @Override
    public void onMessageLongClick(View v, final int position, int type, String subject, int state) {
        if (state != 5) {
            MessageDialog dialog = new MessageDialog(
                    this, type, position, subject, state,
                    this, false);
            dialog.show();
        }
    }

    @Override
    public void onEmotionSelect(Sticker sticker) {
        sendSticker(sticker);
    }

    /**
     * Keeps the icon strip's highlight on the shown page.
     */
    private void onEmotionPageChanged(int position) {
        stickerIconAdapter.setSelected(position);
        stickerIconAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStickerChange(int position) {
        pageSticker.setCurrentItem(position);
    }

    /**
     * Each broadcast shows the label and schedules its own hide 4000 ms later. A new message hides
     * it sooner through hideTyping.
     */
    private void showTyping() {
        vTyping.setVisibility(View.VISIBLE);
        vTyping.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideTyping();
            }
        }, (long) (periodTyping * 0.8));
    }

    private void hideTyping() {
        vTyping.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the peer's saved theme. It falls back to the user's own theme when the peer has no
     * record or an empty theme, and to plain white when none applies. The loaded image is scaled
     * to the screen size before tiling.
     */
    private void displayBackground() {
        UserHandler profileHandler = UserHandler
                .getInstance(getBaseContext());
        Personal personal = profileHandler
                .getPersonalByUserId(userId);
        if (personal == null) {
            personal = profileHandler.getPersonalByUserId(Common.userId);
        }
        if (personal != null && (personal.getTheme() == null || personal.getTheme().equals("")))
            personal = profileHandler.getPersonalByUserId(Common.userId);
        if (personal != null && personal.getTheme() != null) {
            LocalImageLoader.getInstance_2().loadImage(
                    personal.getTheme(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                try {
                                    BitmapDrawable tileBitmap = new BitmapDrawable(
                                            getResources(), Bitmap
                                            .createScaledBitmap(
                                                    loadedImage,
                                                    Common.screenSize.x,
                                                    Common.screenSize.y, false));
                                    tileBitmap.setTileModeXY(
                                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                    imBackground.setImageDrawable(tileBitmap);
                                } catch (OutOfMemoryError e) {
                                    Toast.makeText(getBaseContext(), R.string.out_of_memory, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                                       View view) {
                        }
                    });
        } else {
            imBackground.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * The text colour is chosen by comparing with the online string, so only the exact online text
     * is highlighted. The same status is passed to the menu fragment.
     */
    private void setStatus(String status) {
        actionBarSubTittle.setVisibility(View.VISIBLE);
        actionBarSubTittle.setText(status);

        if (status.equals(getString(R.string.online))) {
            actionBarSubTittle.setTextColor(getResources().getColor(
                    R.color.status_highlight));
        } else {
            actionBarSubTittle.setTextColor(getResources().getColor(
                    R.color.white_dark));
        }
        if (chatFragment != null)
            chatFragment.setStatus(status);
    }

    private void setName(String name) {
        actionBarTittle.setText(name);
        if (chatFragment != null)
            chatFragment.setName(name);
    }

    /**
     * Recording and other screens call this to stop the menu from sliding open.
     */
    public void enableSlidingMenu(boolean isEnable) {
        getSlidingMenu().setSlidingEnabled(isEnable);
    }

    /**
     * The same confirm-and-clear flow as the tv_delete click, exposed for callers outside this
     * class.
     */
    public void deleteAllMessage() {
        MDialog dialog = new MDialog(this, getString(R.string.warning));
        dialog.setContent(getString(R.string.delete_chat_message));
        dialog.setNegative(getString(R.string.cancel), null);
        dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

            @Override
            public void onClick() {
                lstMessages.clear();
                adapter.notifyDataSetChanged();
                deleteAllMessages();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // MessageDialogListener: delivery info
    @Override
    public void onClickMessageDelivery(final int position) {
    }

    // MessageDialogListener: copy message text to the clipboard
    @Override
    public void onClickCopyMessage(final int position) {
        // Below API 11 only the older android.text clipboard exists. Newer versions use ClipData
        // with a label. A position out of range is caught and nothing is copied.
        try {
            IMMessage message = lstMessages.get(position);
            if (message != null) {
                if (Build.VERSION.SDK_INT < 11) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(message.getText());
                } else {
                    android.content.ClipboardManager clipboard =
                            (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("ZalbeTia", message.getText());
                    clipboard.setPrimaryClip(clip);
                }
                Utils.reportMessage(ChatActivity.this, getString(R.string.copy));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MessageDialogListener: delete message
    @Override
    public void onClickDeleteMessage(final int position) {
        // position is an index into lstMessages, so the list must not have changed since the
        // dialog opened.
        deleteMessage(position);
    }

    // MessageDialogListener: cancel (unsend) message
    @Override
    public void onClickCancelMessage(final int position) {
        // After confirmation, the unsend packet goes to the server and the row shows as deleted at
        // once (type 1, state -2). The database update then runs through cancelMessage, whose end
        // step closes the progress dialog shown first.
        MDialog dialog = new MDialog(this, getString(R.string.cancel_msg));
        dialog.setContent(getString(R.string.cancel_msg_confirm));
        dialog.setNegative(getString(R.string.no), null);
        dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

            @Override
            public void onClick() {
                showProgressDialog(R.string.loading);

                IMMessage message = lstMessages.get(position);
                int msgId = message.getMsgId();
                Packet packet = new Packet(ServiceType.DELETE_MESSAGE);
                packet.setField("to", userId);
                packet.setField("id", msgId);
                PacketSenderThread.getInstance().send(packet);

                message.setType(1);
                message.setState(-2);
                message.setText(getString(R.string.msg_deleted_text));
                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                adapter.notifyDataSetChanged();

                cancelMessage(msgId, userId);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // MessageDialogListener: forward message
    @Override
    public void onClickForwardMessage(final int position) {
        // Passes the msgId and this peer's id and name so the forward screen can find the original
        // message.
        try {
            IMMessage message = lstMessages.get(position);
            Intent intent = new Intent(this, ForwardActivity.class);
            intent.putExtra("msgForwardId", message.getMsgId());
            intent.putExtra("forwardId", userId);
            intent.putExtra("forwardName", fullname);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MessageDialogListener: enter multi-delete mode
    @Override
    public void onClickEditMessage(final int position) {
        // Swaps the input bar for the delete bar and puts the adapter in selection mode. Both bar
        // buttons restore the input bar and leave selection mode.
        try {
            adapter.setDeleteMode();
            Utils.hideKeyboard2(this);
            keyboardController.hideCusKeyboardController();
            etChat.setVisibility(View.GONE);
            findViewById(R.id.v_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etChat.setVisibility(View.VISIBLE);
                    findViewById(R.id.v_delete).setVisibility(View.GONE);
                    adapter.removeDeleteMode();
                }
            });
            findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion goes by row id rather than position, because each removal (and any
                    // header removed with it) shifts the positions of later rows.
                    List<Integer> listDelete = adapter.getListDeleteSelected();
                    for (int i = 0; i < listDelete.size(); i++) {
                        deleteMessageByMsgId(listDelete.get(i));
                    }
                    etChat.setVisibility(View.VISIBLE);
                    findViewById(R.id.v_delete).setVisibility(View.GONE);
                    adapter.removeDeleteMode();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MessageDialogListener: resend text message
    @Override
    public void onResendMessage(final IMMessage imMessage, final int position) {
        // The replacement is sent and appended before the failed row is removed by its index.
        sendMessageText(imMessage.getText(), false);
        deleteMessage(position);
        try {
            lvMessages.setSelection(lvMessages.getCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MessageDialogListener: resend image
    @Override
    public void onResendImage(final IMMessage imMessage, final int position) {
        // The stored path is passed for both path and name. sendFile uses the name only for type
        // 14, and doSaveFile names the attachment from the path.
        sendFile(imMessage.getPath(), imMessage.getPath(), "photo",
                3, null);
        deleteMessage(position);
        try {
            lvMessages.setSelection(lvMessages.getCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MessageDialogListener: resend file
    @Override
    public void onResendFile(final IMMessage imMessage, final int position) {
        // The file name is the last path segment, for example "/x/docs/a.pdf" becomes "a.pdf".
        String filename = "";
        if (imMessage.getPath() != null) {
            String[] strArray = imMessage.getPath().split("/");
            if (strArray != null && strArray.length > 0) {
                filename = strArray[strArray.length - 1];
            }
        }
        sendFile(imMessage.getPath(), filename, "file",
                14, null);
        deleteMessage(position);
        try {
            lvMessages.setSelection(lvMessages.getCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MessageDialogListener: resend audio
    @Override
    public void onResendAudio(final IMMessage imMessage, final int position) {
        // The stored duration is in seconds and sendAudio takes milliseconds. 5.0 s becomes 5000 ms.
        sendAudio(imMessage.getPath(),
                (int) (1000.0 * imMessage.getDuration()));
        deleteMessage(position);
        try {
            lvMessages.setSelection(lvMessages.getCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MessageDialogListener: resend sticker
    @Override
    public void onResendSticker(final IMMessage imMessage, final int position) {
        // Only category and name are needed, because sendSticker derives the sticker path from
        // them.
        Sticker sticker = new Sticker();
        sticker.setCatId(imMessage.getStickerCategory());
        sticker.setName(imMessage.getStickerName());
        sendSticker(sticker);
        deleteMessage(position);
        try {
            lvMessages.setSelection(lvMessages.getCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MessageDialogListener: resend location
    @Override
    public void onResendLocation(final IMMessage imMessage, final int position) {
        // Latitude and longitude are stored as text and must parse as decimal numbers, or
        // Double.parseDouble throws before anything is shown.
        IMMessage imMessage2 = SendPacketUtils.createMessageLocation(
                imMessage.getToUserId(), Double.parseDouble(imMessage.getLatitude()),
                Double.parseDouble(imMessage.getLongitude()),
                imMessage.getAddress(), 1);
        Common.isChatted = true;
        if (lstMessages != null) {
            lstMessages.add(imMessage2);
        }

        if (lstMessages.size() == 1) {
            lstMessages = Utils.addSectionHeader(lstMessages);
        }

        if (lvMessages != null && adapter != null) {
            lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            adapter.notifyDataSetChanged();

            handler.postDelayed(new Runnable() {
                public void run() {
                    lvMessages.setSelection(lvMessages.getCount());
                }
            }, 200);
        }

        Common.mSendPacketBusiness.sendLocationToUser(imMessage2);
        deleteMessage(position);
    }

    // MessageDialogListener: open contact info
    @Override
    public void onGotoContactInfo(int userId) {
        // Goto contact info
        Intent intent = new Intent(this, FriendInfoActivity.class);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }

    /**
     * Stores and uploads a voice note on the calling thread: attachment, message row, attachment
     * link and upload start, then the list update. Unlike sendFile, the message row exists before
     * it reaches the list.
     */
    private void sendAudio(String filePath, int duration) {
        File file = new File(filePath);
        int length = (int) file.length();
        Attachment attachment = new Attachment();
        attachment.setFileSize(length);
        attachment.setType(0);
        attachment.setPath(filePath);
        String filename = "";
        if (filePath != null) {
            String[] strArray = filePath.split("/");
            if (strArray != null && strArray.length > 0) {
                filename = strArray[strArray.length - 1];
            }
        }
        attachment.setName(filename);

        int attachmentId = Common.messageDb.saveAttachment(attachment);

        Date date = new Date();
        SimpleDateFormat ft = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String strTime = ft.format(date);

        IMMessage mMessage = new IMMessage(Common.userId, userId,
                Utils.getCallTime(duration), strTime, 7,
                1);
        mMessage.setMsgId(++Common.messageId);
        mMessage.setState(1);
        mMessage.setIsRead(1);
        mMessage.setAttachment(attachmentId);
        mMessage.setPath(filePath);
        mMessage.setIsDownloadFile(2);
        mMessage.setShortDate(DateTimeUtils.getTime(date));
        // Integer division runs before the float cast, so 5400 ms is stored as 5.0 seconds.
        mMessage.setDuration((float) (duration / 1000));

        // save message to db
        int id = Common.messageDb.insertMessage(mMessage);
        mMessage.setId(id);

        // update messageId for attachment
        attachment.setMessageId(id);
        Common.messageDb.updateMessageId(attachment);

        // upload file in background and process
        FileMessageManager.getInstance().putFileMessage(
                mMessage.getMsgId(), mMessage);

        if (Build.VERSION.SDK_INT >= 11) {
            final UploadFileToServer uploadFileToServer = new UploadFileToServer(
                    mMessage.getMsgId(), filePath, userId, attachment);
            uploadFileToServer.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
            AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(
                    mMessage.getMsgId(), uploadFileToServer);
        } else {
            final UploadFileToServer uploadFileToServer = new UploadFileToServer(
                    mMessage.getMsgId(), filePath, userId, attachment);
            uploadFileToServer.execute();
            AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(
                    mMessage.getMsgId(), uploadFileToServer);
        }

        // update UI
        updateListMessageAfterSendAudio(mMessage);
    }

    /*
        add a sent audio message to the list and save it
     */
    public void updateListMessageAfterSendAudio(IMMessage imMessage) {
        Common.isChatted = true;
        if (imMessage != null) {
            if (imMessage.getState() == 1) {
                imMessage = Common.messageDb.getMessageById(String.valueOf(imMessage.getId()));
            }
            if (lstMessages != null) {
                lstMessages.add(imMessage);
            }

            if (lstMessages.size() == 1) {
                lstMessages = Utils.addSectionHeader(lstMessages);
            }

            if (lvMessages != null && adapter != null) {
                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                adapter.notifyDataSetChanged();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 200);
            }

            saveAudio(imMessage);
        }
    }

    /**
     * Trimmed text is sent and timeTyping is reset. Whitespace-only text is cleared and the send
     * button gets the voice icon. An empty box only resets the emoji button.
     */
    @Override
    public void onButtonSendClick() {
        String message = etChat.getText().toString();
        if (message.length() > 0) {
            message = message.trim();
            if (message.length() > 0) {
                Common.isChatted = true;
                sendMessageText(message, false);
                timeTyping = 0;
            } else {
                // clear data in EditText
                etChat.setText("");
                btnSend.setImageResource(R.drawable.ic_voice_chat);
            }
        } else {
            btnAttachEmoji.setImageResource(R.drawable.emoji_disable);
        }
    }

    @Override
    public void onButtonVoiceClick() {
    }

    @Override
    public void onButtonAttachClick() {
    }

    @Override
    public void onButtonEmojiClick() {
    }

    /**
     * The finished message comes back as REQUEST_LOCATION with the im_message extra.
     */
    @Override
    public void onAttachLocationClick() {
        Intent intent3 = new Intent(this, SendLocationActivity.class);
        intent3.putExtra("userId", userId);
        startActivityForResult(intent3, REQUEST_LOCATION);
    }

    /**
     * The fragment gets userId and this activity as its listener, so recording events come back to
     * startRecording, stopRecording and onButtonDoneClick.
     */
    @Override
    public void onAttachVoiceClick() {
        if (voiceRecordFragment == null) {
            voiceRecordFragment = new VoiceRecordFragment(userId, this);
        }
        // Once in place it stays: support-v4 replacing a fragment with itself leaves the panel empty.
        if (!voiceRecordFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.v_voice, voiceRecordFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The explorer returns the chosen path in the "path" extra, which the REQUEST_CHOOSE_FILE
     * branch size-checks.
     */
    @Override
    public void onAttachFileClick() {
        Intent intent3 = new Intent(getBaseContext(),
                FileExplorerActivity.class);
        intent3.setType("*/*");
        startActivityForResult(intent3, REQUEST_CHOOSE_FILE);
    }

    @Override
    public void onAttachDrawClick() {
        Intent intent = new Intent(getBaseContext(), GunDrawActivity.class);
        startActivityForResult(intent, REQUEST_FEATHER);
    }

    @Override
    public void onAttachPhotoClick() {
        Intent intent = new Intent(getBaseContext(), GunGGalleryActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_PHOTO);
    }

    /**
     * The target file is named before launch and kept in picturePath, which is also saved in
     * state. The capture branch re-encodes it, and a cancel deletes it.
     */
    @Override
    public void onAttachCameraClick() {
        File file = new File(Utils.getAppSubDirectory(this,
                "picture"),
                System.currentTimeMillis() + ".jpg");
        picturePath = file.getPath();
        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent1, ChatActivity.REQUEST_CAPTURE_PHOTO);
    }

    @Override
    public void onButtonDownloadStickerClick() {
        startActivity(new Intent(this, ListStickerActivity.class));
    }

    /**
     * Height is in pixels as reported by the keyboard controller, so the list ends where the
     * custom keyboard begins.
     */
    @Override
    public void onChangeListMessageSize(int sizeListMessage) {
        ViewGroup.LayoutParams params = lvMessages.getLayoutParams();
        params.height = sizeListMessage;
        lvMessages.setLayoutParams(params);
    }

    /**
     * Shows a finished voice note the same way as updateListMessageAfterSendAudio. It then undoes
     * startRecording by re-enabling the menu and hiding the overlay.
     */
    @Override
    public void onButtonDoneClick(IMMessage imMessage) {
        Common.isChatted = true;

        if (imMessage != null) {
            if (imMessage.getState() == 1) {
                imMessage = Common.messageDb.getMessageById(String.valueOf(imMessage.getId()));
            }
            if (lstMessages != null) {
                lstMessages.add(imMessage);
            }

            if (lstMessages.size() == 1) {
                lstMessages = Utils.addSectionHeader(lstMessages);
            }

            if (lvMessages != null && adapter != null) {
                lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                adapter.notifyDataSetChanged();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        lvMessages.setSelection(lvMessages.getCount());
                    }
                }, 200);
            }

            saveAudio(imMessage);
        }

        getSlidingMenu().setSlidingEnabled(true);
        vDimChatVoice.setVisibility(View.GONE);
    }

    @Override
    public void onButtonCancelClick() {

    }

    /**
     * Locks the sliding menu and covers the chat with an overlay as tall as the stored keyboard
     * offset, or the default when none is stored.
     */
    @Override
    public void startRecording() {
        getSlidingMenu().setSlidingEnabled(false);
        vDimChatVoice.setVisibility(View.VISIBLE);
        vDimChatVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // consume clicks while recording
            }
        });

        int mTopOffset = Common.preferences.getInt("chat_top_offset", Common.topOffsetKeyboardDefault);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vDimChatVoice.getLayoutParams();
        params.height = mTopOffset;
        vDimChatVoice.setLayoutParams(params);
    }

    /**
     * Undoes startRecording without adding a message.
     */
    @Override
    public void stopRecording() {
        getSlidingMenu().setSlidingEnabled(true);
        vDimChatVoice.setVisibility(View.GONE);
    }
}
