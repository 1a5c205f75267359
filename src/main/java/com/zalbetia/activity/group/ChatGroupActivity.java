/*
 * Group chat screen. It loads one group's messages from the local database into a list, shows
 * group details in a right-hand sliding panel, and sends text, stickers, photos, files, voice
 * clips and locations to the group. Each database step goes through DataHandler: an action string
 * and its arguments go to execute, doWork dispatches to a do* method, and end dispatches to a
 * done* method that updates the views. lstMessages is the shared in-memory list the adapter shows.
 * Send paths append to it first, then persist and transmit. Receivers registered in onResume and
 * removed in onPause keep that list in step with sent, delivered, cancelled, deleted and incoming
 * messages.
 */
package com.zalbetia.activity.group;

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
import android.util.Log;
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
import com.zalbetia.activity.more.ChooseNewAdminGroupActivity;
import com.zalbetia.activity.personal.BackGroundActivity;
import com.zalbetia.activity.personal.EnterPasscode;
import com.zalbetia.adapter.EmoticonsPagerAdapter;
import com.zalbetia.adapter.MessageAdapter;
import com.zalbetia.adapter.StickerAdapter;
import com.zalbetia.adapter.StickerIconAdapter;
import com.zalbetia.business.AsyncTaskProgressManager;
import com.zalbetia.business.FileMessageManager;
import com.zalbetia.business.SendPacketBusiness;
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
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.Personal;
import com.zalbetia.database.model.Sticker;
import com.zalbetia.database.model.User;
import com.zalbetia.fragment.ChatGroupFragment;
import com.zalbetia.fragment.VoiceRecordFragment;
import com.zalbetia.fragment.VoiceRecordGroupFragment;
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
import com.zalbetia.view.dialog.OkDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Implements CallBack so DataHandler can call back into doWork and end. The remaining interfaces
 * let the message adapter, the long-press dialog, the sticker pager and icon strip, the chat
 * buttons, the keyboard controller and the voice recorder report user actions to this activity.
 */
public class ChatGroupActivity extends CusSlidingFragmentActivity implements
		CallBack, MessageAdapter.OnMessageLongClick, StickerAdapter.EmotionClickListener,
		StickerIconAdapter.OnStickerChangeListener, MessageDialogListener, ButtonChatListener,
		ICusKeyboard.ChangeListMessageSizeListener, VoiceRecordFragment.VoiceRecordListener {
	private final static String TAG = ChatGroupActivity.class.getSimpleName();

	/**
	 * Request code for ChooseNewAdminGroupActivity. The userId it returns becomes newAdminId, and
	 * values above 1 start doLeaveGroup.
	 */
	public static final int REQUEST_CHOOSE_NEW_ADMIN = 8;

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, and also on the
	 * literal 1000 used for the passcode screen, so every value must differ from the others and
	 * from 1000.
	 */
	public static final int REQUEST_REVIEW_PHOTO_SELECT = 10;
	public static final int PICK_BACKGROUND = 6;
	private static final int REQUEST_SELECT_PHOTO = 1;
	private static final int REQUEST_CAPTURE_PHOTO = 2;
	private static final int ACTION_REQUEST_FEATHER = 3;
	public final static int ACTION_REQUEST_LOCATION = 4;
	public final static int ACTION_SEND_VOICE = 5;
	public final static int REQUEST_INVITE_FRIEND = 7;
	public final static int REQUEST_CHOOSE_FILE = 9;
	/**
	 * Passed to CusKeyboardController in onCreate, so it must be looked up in setComponentView
	 * before the controller is built.
	 */
	private CusRelativeLayout rootView;

	private Vibrator vibrator;

	private ImageButton btnSend;
	private ViewPager pagerSticker;
	private HorizontalVariableListView lvStickers;
	private CusEdittextChat etChat;
	private ImageButton btnAttachEmoji;
	private View btnAttachMore;
	/**
	 * Inflated from vStub the first time the network drops and reused afterwards, because a
	 * ViewStub can only be inflated once. It stays null until then.
	 */
	private View stubView;
	private ImageView imBackground;
	private ViewStub vStub;
	private View vLoading;
	private TextView vTyping;
	/**
	 * Badge shown when a message arrives while the list is not scrolled to the bottom. Tapping it
	 * hides it and scrolls to the end.
	 */
	private View vNewMsg;
	private View vDimChatVoice;
	private ImageView imvAvatar;
	private TextView actionBarTittle;
	private TextView actionBarSubTittle;
	private CusListView lvMessages;

	/**
	 * Used to post scroll-to-end and selection changes, mostly 200 ms later, so they run after the
	 * list has laid out the new rows.
	 */
	private final Handler handler = new Handler();
	private MessageAdapter adapter;
	private EmoticonsPagerAdapter emotionAdapter;
	private StickerIconAdapter stickerIconAdapter;

	/**
	 * The list the adapter renders. It is reassigned whenever Utils.addSectionHeader returns a
	 * rebuilt list. Entries of type 0 act as section headers: the history loader and deleteMessage
	 * strip them, and addSectionHeader puts them back.
	 */
	private List<IMMessage> lstMessages = new ArrayList<IMMessage>();
	/**
	 * Filled by doGetMessage and moved into lstMessages by doneGetMessage, so the displayed list
	 * is replaced only in the end phase.
	 */
	private List<IMMessage> loadedMessages;
	/**
	 * First visible position from the previous onScroll call. Comparing it with the current one
	 * tells whether the user is scrolling towards older messages.
	 */
	private int mLastVisibleItem = 0;
	private boolean isScrollingUp = false;
	private CusKeyboardController keyboardController;
	private CusKeyboardWidget keyboardWidget;

	// Define action type
	private final String UPDATE_ALL_MESSAGE = "update_all_message";

	/**
	 * Action keys for DataHandler. doWork and end compare params[0] with these using equals, so
	 * each must be unique, and a new action needs a branch in both methods when it has work and a
	 * finishing step.
	 */
	private final String UPDATE_MESSAGE = "update_message";
	private final String GET_MESSAGE = "get_message";
	private final String GET_GROUP_INFO = "get_group_info";
	private ActionBar actionBar;
	private final String DELETE_ALL_MESSAGE = "delete_all_message";
	private final String LOAD_STICKER = "load_sticker";
	private final String CANCEL_MESSAGE = "cancel_message";
	private final String SAVE_MESSAGE = "save_msg";
	private final String SAVE_FILE = "save_file";
	private final String SAVE_STICKER = "save_sticker";
	private final String SAVE_AUDIO = "save_audio";
	private final String GET_GROUP_USER = "get_group_user";
	

	/**
	 * Tab icon URIs for the sticker strip. Index i belongs to the sticker page stored under key i
	 * in stickerMap, so both are always built in the same loop.
	 */
	private List<String> stickerIcons;

	/**
	 * The group shown on this screen. It is also the key for the group's conversation row in
	 * messageDb, the id of the system notification cancelled in onResume, and the extra passed as
	 * "userId" to child screens.
	 */
	private int groupId;
	private String groupname = "";
	private String avatar = "";
	private int sex;
	private VoiceRecordGroupFragment voiceRecordFragment;
	private AudioManager audioManager;
	private Map<Integer, List<Sticker>> stickerMap = new HashMap<Integer, List<Sticker>>();
	private String picturePath;
	/**
	 * True while the last row is visible. Incoming messages then auto-scroll; otherwise vNewMsg is
	 * shown instead.
	 */
	private boolean isShowLast = true;
	private ChatGroupFragment mChatGroupFragment;
	/**
	 * Time in ms when the last typing packet was sent. onButtonSendClick resets it to 0 so the
	 * next keystroke sends a typing packet at once.
	 */
	private long timeTyping = 0;
	boolean sendTypingAble = true;
	boolean receiverTypingAble = true;

	/**
	 * Group record from Common.userDb. It is null until the first GET_GROUP_INFO round finishes,
	 * and it is reloaded on rename, invite and member-change broadcasts.
	 */
	private Group mGroup = null;
	private List<User> users = new ArrayList<User>();
	/**
	 * Members keyed by user id, filled by doGetGroupUser. The typing receiver uses it to ignore
	 * unknown senders, and deleteMessage uses it to put the sender's name in the conversation
	 * preview.
	 */
	private Map<Integer, User> mapUsers = new HashMap<Integer, User>();
	/**
	 * Members currently named in the typing label. Each is stamped with setStartTyping when added,
	 * and hideTyping removes entries older than 0.8 × periodTyping.
	 */
	private List<User> typings = new ArrayList<User>();

	/**
	 * New admin chosen before the current admin leaves; -1 means none. doneGetGroupInfo writes a
	 * chosen value into mGroup and the user database.
	 */
	private int newAdminId = -1;

	/**
	 * Receivers are created anew on each registerBroadCastReceiver call and released in
	 * unRegisterBroadCastReceiver. All of them use LocalBroadcastManager except
	 * checkNetworkReceiver, which is registered on the Context for the system connectivity
	 * broadcast.
	 */
	private BroadcastReceiver haveMessageReceiver;
	private BroadcastReceiver msgSentReceiver;
	private BroadcastReceiver msgDeliveredReceiver;
	private BroadcastReceiver doneCallReceiver;
	private BroadcastReceiver getUserInfoReceiver;
	private BroadcastReceiver downloadStickerDoneReceiver;
	private BroadcastReceiver deleteStickerDoneReceiver;
	private BroadcastReceiver cancelMessageReceiver;
	private BroadcastReceiver renameGroupReceiver;
	private BroadcastReceiver presenceReceiver;
	private BroadcastReceiver checkNetworkReceiver;
	private BroadcastReceiver typingReceiver;
	private BroadcastReceiver deleteMemberFromGroupReceiver;
	private BroadcastReceiver deleteMessageReceiver;
	private BroadcastReceiver inviteChatGroupNotify;
	private BroadcastReceiver downloadCompleteReceiver;
	private BroadcastReceiver updateInfoReceiver;

	/**
	 * Typing throttle in ms. A typing packet goes out at most once per 5000 ms, and typing labels
	 * are checked for expiry after 0.8 × 5000 = 4000 ms.
	 */
	private static long periodTyping = 5000;
	/**
	 * Restores which group to show, sets how the window reacts to the soft keyboard, builds the
	 * views and listeners, creates the keyboard controller and starts loading stickers. Messages
	 * and group data are loaded later, in onResume.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "ChatGroupActivity:onCreate");
		setContentView(R.layout.activity_chat);

		// Launch extras take priority over saved state, except for the photo path. The group id
		// travels under the key "userId".
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			groupId = extras.getInt("userId");
			groupname = extras.getString("fullname");
			sex = extras.getInt("sex");
			avatar = extras.getString("avatar");
			// Saved state is preferred for the photo path, so a camera capture started before the
			// activity was recreated still finds the file it asked the camera to write.
			picturePath = savedInstanceState != null
					? savedInstanceState.getString("file_path")
					: extras.getString("file_path");
		} else if (savedInstanceState != null) {
			groupId = savedInstanceState.getInt("userId");
			groupname = savedInstanceState.getString("fullname");
			sex = savedInstanceState.getInt("sex");
			avatar = savedInstanceState.getString("avatar");
			picturePath = savedInstanceState.getString("file_path");
		}

		// From API 11, a stored positive chat_top_offset leaves the window unchanged when the soft
		// keyboard opens. A value of 0, or none stored, makes the window resize instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int mTopOffset = Common.preferences.getInt("chat_top_offset", 0);
			if (mTopOffset > 0) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			} else {
				getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		}

		// Order matters: setListenerView attaches a listener to imvAvatar, which initActionbar
		// finds, and uses the views found by setComponentView. The controller below needs rootView
		// and keyboardWidget, and the listeners only reach keyboardController when events fire
		// later.
		initActionbar();
		initSlidingmenu();
		setComponentView();
		setListenerView();

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		keyboardController = new CusKeyboardController(this, rootView,
				keyboardWidget, this, this);

		loadSticker();
	}
	/**
	 * Replaces the default action bar content with the actionbar_chat layout. The avatar, title
	 * and subtitle are found through findViewById only after setCustomView has attached that
	 * layout.
	 */
	private void initActionbar() {

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.color.app_color));
		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View vActionBar = mInflater.inflate(R.layout.actionbar_chat, null);
		actionBar.setCustomView(vActionBar);
		actionBar.setDisplayShowCustomEnabled(true);
		imvAvatar = (ImageView) findViewById(R.id.imv_avatar);
		actionBarTittle = (TextView) findViewById(R.id.actionbar_tittle);
		actionBarSubTittle = (TextView) findViewById(R.id.actionbar_subtittle);
		// The subtitle stays hidden until fillUsers shows the member count or setStatus shows a
		// presence line.
		actionBarSubTittle.setVisibility(View.GONE);
		findViewById(R.id.v_home).setOnClickListener(this);
	}

	/**
	 * Puts a ChatGroupFragment, given the group id under "userId", behind the chat as a right-side
	 * sliding menu. fillData, fillUsers, setName and setStatus later push data into that fragment.
	 */
	private void initSlidingmenu() {
		mChatGroupFragment = new ChatGroupFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("userId", groupId);
		mChatGroupFragment.setArguments(bundle);
		setBehindContentView(R.layout.content_frame);
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.content_frame, mChatGroupFragment);
		t.commit();
		SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.margin_horizontal_80);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setMode(SlidingMenu.RIGHT);
		// Opening the panel hides the system keyboard and the custom emoji/attach panel, resets
		// the emoji button icon and fades in an overlay. Closing the panel fades the overlay out
		// again.
		sm.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				Utils.hideKeyboard2(ChatGroupActivity.this);
				keyboardController.hideCusKeyboardController();
				btnAttachEmoji.setImageResource(R.drawable.emoji_disable);
				AnimationUtils.showView(findViewById(R.id.v_fade));
			}
		});
		
		sm.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			
			@Override
			public void onClose() {
				AnimationUtils.hideView(findViewById(R.id.v_fade));
				Utils.hideKeyboard2(ChatGroupActivity.this);
				keyboardController.hideCusKeyboardController();
				
			}
		});
	}
	
	

	private void setComponentView() {
		btnAttachEmoji = (ImageButton) findViewById(R.id.menu_chat_attach_emoji);
		btnAttachMore = findViewById(R.id.menu_chat_attach_more);
		etChat = (CusEdittextChat) findViewById(R.id.et_chat);
		btnSend = (ImageButton) findViewById(R.id.btn_send);
		rootView = (CusRelativeLayout) findViewById(R.id.root_view);
		vStub = (ViewStub) findViewById(R.id.v_stub);
		vNewMsg = findViewById(R.id.v_new_msg);
		pagerSticker = (ViewPager) findViewById(R.id.emoticons_pager);
		lvStickers = (HorizontalVariableListView) findViewById(R.id.lv_stickers);
		lvMessages = (CusListView) findViewById(R.id.lv_message);
		vLoading = findViewById(R.id.v_loading);
		((TextView) findViewById(R.id.tv_loading)).setText(R.string.loading);
		vTyping = (TextView) findViewById(R.id.v_typing);
		vDimChatVoice = findViewById(R.id.v_dim_chat_voice);
		imBackground = (ImageView) findViewById(R.id.im_background);
		keyboardWidget = (CusKeyboardWidget) findViewById(R.id.drawer);
		// The new-message badge is routed to this activity's onClick, which hides it and scrolls
		// to the end.
		vNewMsg.setOnClickListener(this);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setListenerView() {

		// Any touch on the list closes both keyboards and lets the adapter show message times. It
		// returns false so the list still scrolls and item clicks still work.
		lvMessages.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Utils.hideKeyboard2(ChatGroupActivity.this);
				keyboardController.hideCusKeyboardController();
				if (adapter != null) {
					adapter.showTimeTv();
				}
				return false;
			}
		});

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Example: with firstVisibleItem 10, 8 visible rows and 18 in total, 10 + 8 >= 18, so
			// the last row is visible, isShowLast becomes true and the badge is hidden.
			public void onScroll(AbsListView view, int firstVisibleItem,
					int itemVisibleCount, int totalItem) {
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
				// History loading starts only when the top row is reached while moving upward.
				// Landing on position 0 without scrolling up does not reload.
				if (mLastVisibleItem == 0) {
					if (isScrollingUp) {
						vLoading.setVisibility(View.VISIBLE);

						// load older messages once the top is reached
						handler.postDelayed(new Runnable() {
							public void run() {
								// The first non-header entry is the oldest loaded message and
								// serves as the cursor for getMessages. When the list holds only
								// headers or is empty, id and conId stay 0.
								int id = 0;
								int conId = 0;
								for (int index = 0; index < lstMessages.size(); index++) {
									IMMessage message = lstMessages.get(index);
									if (message.getType() != 0) {
										id = message.getId();
										conId = message.getConversationId();
										break;
									}
								}
								// The older batch is reversed and put in front of the current
								// list. A batch with no rows changes nothing except hiding the
								// loading view.
								List<IMMessage> messages = Common.messageDb
										.getMessages(conId, id);
								if (messages.size() > 0) {
									int selection = messages.size();
									Collections.reverse(messages);
									lstMessages.addAll(0, messages);
									// Headers are removed from the end backwards so the remaining
									// indexes stay valid. addSectionHeader then rebuilds the date
									// headers over the merged list.
									for (int i = lstMessages.size() - 1; i >= 0; i--) {
										if (lstMessages.get(i).getType() == 0) {
											lstMessages.remove(i);
										}
									}
									lstMessages = Utils
											.addSectionHeader(lstMessages);
									// NORMAL transcript mode stops the list from jumping to the
									// bottom when rows are added above.
									lvMessages
											.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
									adapter.notifyDataSetChanged();
									adapter.showTimeTv();
									// Selecting the size of the prepended batch keeps about the
									// same message on screen. For example, after 20 older messages
									// are added, position 20 is selected; rebuilt headers can
									// shift this by a few rows.
									handler.post(new Runnable() {
										public void run() {
											lvMessages.setSelection(selection);
										}
									});
								}
								vLoading.setVisibility(View.GONE);
							}
						}, 200);
					}
				}
			}
		};
		// PauseOnScrollListener forwards scroll events to scrollListener. With both flags false,
		// image loading is not paused while scrolling or flinging.
		lvMessages.setOnScrollListener(new PauseOnScrollListener(
				Common.imageLoader, false, false, scrollListener));

		etChat.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(final CharSequence s, int start,
					int before, int count) {
				// A short thread per keystroke sends the typing packet off the UI thread. Example
				// with the 5000 ms period: keystrokes 3000 ms and 6000 ms after a send skip and
				// send respectively. Nothing is sent before mGroup is loaded.
				new Thread(new Runnable() {
					@Override
					public void run() {
						long now = System.currentTimeMillis();
						if (now - timeTyping > periodTyping) {
							timeTyping = now;
							if (mGroup != null) {
								SendPacketBusiness.sendChatGroupTyping(groupId);
							}
						}
					}
				}).start();

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Empty text shows the attach button in place of send. Otherwise send is shown, and
			// only switched when it is not already visible.
			public void afterTextChanged(Editable editable) {
				String s = etChat.getText().toString();
				if (s.length() == 0) {
					btnSend.setVisibility(View.GONE);
					btnAttachMore.setVisibility(View.VISIBLE);
				} else if (btnSend.getVisibility() != View.VISIBLE) {
					btnSend.setVisibility(View.VISIBLE);
					btnAttachMore.setVisibility(View.GONE);
				}
			}
		});

		// Closing the system keyboard with the back key also closes the custom panel, so the two
		// never stay open on their own.
		etChat.setOnEditTextImeBackListener(new CusEdittextChat.CusEdittextChatListener() {
			@Override
			public void onImeBack() {
				keyboardController.hideCusKeyboardController();
			}
		});
		// While a voice clip is recording, tapping the avatar cancels the recording. Otherwise it
		// opens or closes the group panel.
		imvAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (voiceRecordFragment != null
						&& voiceRecordFragment.isRecording()) {
					voiceRecordFragment.clickCancel();
				} else {
					if (!getSlidingMenu().isMenuShowing())
						getSlidingMenu().showMenu();
					else
						getSlidingMenu().showContent();
				}
			}
		});
	}

	/**
	 * Each time the screen comes back: reload messages, refresh stickers when they changed, apply
	 * the background, register receivers, reload group and members, clear the group's
	 * notification, mark messages read and, if needed, ask for the passcode.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "ChatGroupActivity:onResume");
		getMessage();

		// modifiedStickerDone is a process-wide flag. It is cleared after reloading so the sticker
		// set is rebuilt once per change.
		if (Common.modifiedStickerDone) {
			loadSticker();
			Common.modifiedStickerDone = false;
		}

		setBackground();
		registerBroadCastReceiver();

		// When groupId is 1, the subtitle is fixed to the online string, and the presence receiver
		// never overwrites it with a last-online time.
		if (groupId == 1) {
			setStatus(getString(R.string.online));
		}
		getGroupInfo();
		getGroupUser();

		NotificationManager nm = (NotificationManager) ChatGroupActivity.this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any system notification posted with the group id as its id.
		nm.cancel(groupId);

		// While isChatting is true, updateListMessage marks incoming messages read at once.
		Common.isChatting = true;
		updateAllMessages();

		// -------check Pin-----------------
		if (!Common.confirmPinSuccessfully) {
			// The passcode screen opens only when a 4-character passcode is stored and has not
			// been confirmed yet. A RESULT_OK for request 1000 sets confirmPinSuccessfully, so it
			// is not asked again.
			if (Common.preferences.getString("com.evriza.passcode", "").length() == 4) {
				Log.i(TAG, "promptPINCode");
				Intent intent = new Intent(getBaseContext(), EnterPasscode.class);
				intent.putExtra("request_enter_pin", 1000);
				startActivityForResult(intent, 1000);
			}
		}

		// Returns to normal compose mode: the custom panel is closed, message selection mode is
		// left, the edit box is shown and the delete bar is hidden.
		keyboardController.hideCusKeyboardController();
		if (adapter != null) {
			adapter.removeDeleteMode();
		}
		etChat.setVisibility(View.VISIBLE);
		findViewById(R.id.v_delete).setVisibility(View.GONE);
	}

	/**
	 * Stops recording and audio, drops the receivers and saves any typed text as a draft. The
	 * draft goes through sendMessageText with isDraft true: state -4, not added to the list, and
	 * not sent by saveMessageToDb.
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

		// doneGetMessage restores this draft into etChat on the next load and deletes its row, so
		// a draft lives only until the screen reopens.
		String textDraft = etChat.getText().toString().trim();
		if (textDraft.length() > 0) {
			sendMessageText(textDraft, true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only the group id is read from the new intent. The name and avatar are refreshed through
	 * getGroupInfo and fillData, and the messages through getMessage.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		this.setIntent(newIntent);
		Bundle extras = newIntent.getExtras();
		if (extras != null) {
			groupId = extras.getInt("userId");
		}
		getGroupInfo();
		getMessage();
	}

	/**
	 * Back cancels an active recording first. Otherwise it tells other screens to refresh the
	 * conversation list (only after messages were exchanged) and the notification badge, then
	 * leaves.
	 */
	@Override
	public void onBackPressed() {
		if (voiceRecordFragment != null && voiceRecordFragment.isRecording()) {
			voiceRecordFragment.clickCancel();
		} else {
			if (Common.isChatted) {
				// Update conversation list
				Intent intent = new Intent(
						Notify.UPDATE_CONVERSATION.getValue());
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}

			Utils.hideKeyboard2(this);
			Intent intent = new Intent(Notify.UPDATE_NOTIFY.getValue());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			Common.isChatted = false;
			super.onBackPressed();
			// onPause also unregisters the receivers. The context-registered network receiver is
			// the one guarded against a second removal.
			unRegisterBroadCastReceiver();
		}
	}
 
	/**
	 * Stores the same keys that onCreate reads back. The photo path is included so a pending
	 * camera capture survives recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("userId", groupId);
		outState.putString("fullname", groupname);
		outState.putInt("sex", sex);
		outState.putString("avatar", avatar);
		outState.putString("file_path", picturePath);
	}
 
	/**
	 * Handles results from the photo, camera, drawing, location, voice, background, new-admin,
	 * file, photo-review and passcode screens. Only RESULT_OK is processed, except that a
	 * cancelled camera capture deletes the file prepared for it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Each picked photo is rotated by BitmapUtils.rotate, re-encoded as JPEG at quality 70
			// into a new timestamp-named file under the app's picture directory, and sent with
			// type 1 and message type 3. A photo that fails shows a toast, and the loop goes on
			// with the rest.
			case REQUEST_SELECT_PHOTO: {
				try {
					Bitmap bitmap;
					List<GunGPhoto> images = (List<GunGPhoto>) data
							.getSerializableExtra("listImageSelected");
					for (GunGPhoto image : images) {
						try {
							String filePath = image.getPath();
							String fileName = image.getName();
							bitmap = BitmapUtils.rotate(filePath);
							File file = new File(Utils.getAppSubDirectory(
									ChatGroupActivity.this, "picture"),
									String.valueOf(System.currentTimeMillis())
											+ ".jpg");
							// picturePath ends up holding the last photo written.
							picturePath = file.getPath();
							FileOutputStream out = new FileOutputStream(file);
							try {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
								out.flush();
							} finally {
								out.close();
							}
							Log.i("TAG", "File: " + picturePath + "-" + fileName);
							sendFile(picturePath, fileName, 1, 3, null);
						} catch (Exception e) {
							Toast.makeText(ChatGroupActivity.this,
									getString(R.string.invalid_file_format),
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			// The camera wrote to the picturePath prepared in onAttachCameraClick. The file is
			// rotated and rewritten in place at quality 70. The name is the last path segment, for
			// example "/x/picture/123.jpg" gives "123.jpg".
			case REQUEST_CAPTURE_PHOTO: {
				try {
					Bitmap bitmap = BitmapUtils.rotate(picturePath);
					FileOutputStream fo = new FileOutputStream(picturePath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fo);
					fo.flush();
					fo.close();

					String filename = "";
					if (picturePath != null) {
						String[] strArray = picturePath.split("/");
						if (strArray != null && strArray.length > 0) {
							filename = strArray[strArray.length - 1];
						}
					}
					Log.i("TAG", "File: " + picturePath + "-" + filename);
					sendFile(picturePath, filename, 1, 3, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			// The drawing screen returns a finished image with its path and name. It is sent
			// as-is, without re-encoding.
			case ACTION_REQUEST_FEATHER: {
				GunDrawImage gunDrawImage = (GunDrawImage) data
						.getSerializableExtra("image");
				String filepath = gunDrawImage.getPath();
				String filename = gunDrawImage.getName();
				sendFile(filepath, filename, 1, 3, null);
				break;
			}
			// SendLocationActivity returns a ready IMMessage. This branch only shows it and hands
			// it to sendLocationToGroup; nothing is stored here.
			case ACTION_REQUEST_LOCATION:
				Common.isChatted = true;
				IMMessage imMessage = data
						.getParcelableExtra("im_message");
				if (lstMessages != null) {
					lstMessages.add(imMessage);
				}
				// When the list was empty, addSectionHeader adds the first date header above the
				// new row.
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
				Common.mSendPacketBusiness.sendLocationToGroup(imMessage);
				break;
			case ACTION_SEND_VOICE:
				Common.isChatted = true;
				IMMessage message = data.getParcelableExtra("message");
				if (message != null) {
					// A message with state 1 is reloaded from messageDb by its row id before it is
					// shown. saveAudio then links it to the group's conversation.
					if (message.getState() == 1) {
						message = Common.messageDb.getMessageById(String
								.valueOf(message.getId()));
					}

					if (lstMessages != null) {
						lstMessages.add(message);
					}
					if (lstMessages.size() == 1) {
						lstMessages = Utils.addSectionHeader(lstMessages);
					}
					if (lvMessages != null && adapter != null) {
						lvMessages
								.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						adapter.notifyDataSetChanged();

						handler.postDelayed(new Runnable() {
							public void run() {
								lvMessages.setSelection(lvMessages.getCount());
							}
						}, 200);
					}
					saveAudio(message);
				}
				break;
			case PICK_BACKGROUND:
				setBackground();
				break;
			case REQUEST_CHOOSE_NEW_ADMIN:
				newAdminId = data.getIntExtra("userId", -1);
				// Only ids above 1 start leaving. The -1 default, used when the extra is missing,
				// leaves the user in the group.
				if (newAdminId > 1) {
					doLeaveGroup(newAdminId);
				}
				break;
			case REQUEST_CHOOSE_FILE:
				if (resultCode == RESULT_OK) {
					try {
						String filePath = data.getStringExtra("path");
						String filename = filePath.substring(filePath
								.lastIndexOf("/") + 1);
						Log.i("TAG", "File: " + filePath + "-" + filename);

						// Size is checked in KB: the limit is 10240 KB, or 2048 KB on a mobile
						// connection. Example: a 3000 KB file is refused with file_too_large on
						// mobile; otherwise it is sent with type 8 and message type 14.
						int length = (int) new File(filePath).length() / 1024;
						float sizeMax = 10240;
						String report = Common.context
								.getString(R.string.file_too_large_wifi);
						if (Utils.isMobileConnected(getBaseContext())) {
							sizeMax = 2048;
							report = Common.context
									.getString(R.string.file_too_large);
						}

						if (length > sizeMax) {
							Utils.reportMessage(Common.context, report);
						} else {
							sendFile(filePath, filename, 8, 14, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Same re-encoding as the gallery branch, for one reviewed photo. A failure shows a
			// toast and breaks out before anything is sent.
			case REQUEST_REVIEW_PHOTO_SELECT:
				if (resultCode == RESULT_OK) {
					String stringExtra = data.getStringExtra("path");
					Bitmap bitmap;
					try {
						bitmap = BitmapUtils.rotate(stringExtra);
						File file = new File(Utils.getAppSubDirectory(
								ChatGroupActivity.this, "picture"),
								String.valueOf(System.currentTimeMillis())
										+ ".jpg");
						picturePath = file.getPath();
						FileOutputStream out = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
						out.flush();
						out.close();
					} catch (Exception e) {
						Toast.makeText(ChatGroupActivity.this,
								getString(R.string.invalid_file_format),
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
						break;
					}
					String filename = "";
					if (picturePath != null) {
						String[] strArray = picturePath.split("/");
						if (strArray != null && strArray.length > 0) {
							filename = strArray[strArray.length - 1];
						}
					}
					Log.i("TAG", "File: " + picturePath + "-" + filename);
					sendFile(picturePath, filename, 1, 3, null);

				}
				break;
			// Result of the passcode screen opened in onResume.
			case 1000:
				Common.confirmPinSuccessfully = true;
				break;
			default:
				break;
			}
		} else {
			switch (requestCode) {
			case REQUEST_CAPTURE_PHOTO:
				// The camera file was created before launch, so a cancelled capture deletes it.
				Utils.deleteFile(this, picturePath);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Opens the background picker for this group. Its PICK_BACKGROUND result re-runs
	 * setBackground, which looks up the theme for groupId first.
	 */
	public void gotoThemeAppActivity() {
		Intent intent = new Intent(getBaseContext(), BackGroundActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("userId", groupId);
		intent.putExtras(bundle);
		startActivityForResult(intent, PICK_BACKGROUND);
	}

	public void gotoContactInformation() {

		Intent intent2 = new Intent(this,
				GroupInfomationActivity.class);
		intent2.putExtra("userId", groupId);
		this.startActivity(intent2);
	}
	/**
	 * After confirmation, the in-memory list is cleared at once, and the group's message rows and
	 * conversation are deleted through DataHandler.
	 */
	public void deleteAllMessage() {
		MDialog dialog = new MDialog(this, getString(R.string.warning));
		dialog.setContent(getString(R.string.delete_chat_message));
		dialog.setNegative(getString(R.string.cancel), null);
		dialog.setPositive(getString(R.string.ok),
				new MDialog.BtnDialogListener() {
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
	/**
	 * Shows a progress dialog and asks the server to remove a member. The dialog is dismissed by
	 * deleteMemberFromGroupReceiver when a LEAVE_CHAT_GROUP broadcast arrives.
	 */
	public void deleteMemberFromGroup(final int leaveUserId) {
		showProgressDialog(R.string.loading);
		Common.mSendPacketBusiness.sendRequestDeleteMemberFromGroup(groupId,
				leaveUserId);
	}
	/**
	 * The admin must first pick a successor in ChooseNewAdminGroupActivity, and the result comes
	 * back as REQUEST_CHOOSE_NEW_ADMIN. Other members leave directly.
	 */
	public void leaveGroup() {
		MDialog dialog = new MDialog(this, getString(R.string.warning));
		dialog.setContent(getString(R.string.leave_group_confirm));
		dialog.setNegative(getString(R.string.cancel), null);
		dialog.setPositive(getString(R.string.ok),
				new MDialog.BtnDialogListener() {
					@Override
					public void onClick() {
						if (mGroup.getAdminId() == Common.userId) {
							Intent intent = new Intent(
									ChatGroupActivity.this,
									ChooseNewAdminGroupActivity.class);
							intent.putExtra("groupId", groupId);
							startActivityForResult(intent,
									REQUEST_CHOOSE_NEW_ADMIN);
						} else {
							doLeaveGroup(-1);
						}
					}
				});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The admin request carries the chosen successor id. Members send only the group id, and the
	 * argument is then not used.
	 */
	private void doLeaveGroup(int newAdminId) {
		showProgressDialog(R.string.loading);
		if (mGroup.getAdminId() == Common.userId) {
			Common.mSendPacketBusiness.sendRequestLeaveGroupForAdmin(groupId,
					newAdminId);
		} else {
			Common.mSendPacketBusiness.sendRequestLeaveGroupForMember(groupId);
		}
	}

	/**
	 * Shows a file, photo or drawing at once and then persists and uploads it through saveFile.
	 * Only members of mGroup may send; others get the not_member_of_group message.
	 */
	private void sendFile(String filePath, String fileName, int type,
			int messageType, String text) {
		if (!mGroup.isContainMe()) {
			Utils.reportMessage(getBaseContext(),
					getString(R.string.not_member_of_group));
		} else {
			Common.isChatted = true;
			// Common.messageId is a process-wide counter. It is incremented before use so each new
			// message has a fresh msgId, which the sent and delivered receivers match on.
			Common.messageId++;
			Date date = new Date();
			// The timestamp is a fixed-width 14-digit yyyyMMddHHmmss string. Such strings sort in
			// time order, which doCancelMessage relies on.
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			String strTime = format.format(date);
			String message = "";
			// The preview text is the photo string for message type 3, the given text for type 7
			// and empty otherwise. Type 14 then carries the file name as its text.
			if (messageType == 3) {
				message = getString(R.string.photo_message);
			} else if (messageType == 7) {
				if (text != null) {
					message = text;
				}
			}

			IMMessage imMessage = new IMMessage(Common.userId, groupId,
					message, strTime, messageType, 3);

			imMessage.setMsgId(Common.messageId);
			imMessage.setState(6);
			imMessage.setIsRead(1);
			imMessage.setPath(filePath);
			imMessage.setShortDate(DateTimeUtils.getTime(date));
			imMessage.setGroupFromId(Common.userId);
			imMessage.setIsDownloadFile(2);
			File file = new File(filePath);
			// Size is stored in whole KB, rounded down: for example, 1536 bytes becomes 1.
			imMessage.setFileSize((int) (file.length() / 1024.0));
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

			saveFile(imMessage, filePath, type, fileName, messageType);
		}
	}

	/**
	 * Finds the group's conversation row or creates one, sets its preview to "You: text" with chat
	 * type 3, inserts the message under that conversation and records the new row id on it.
	 * Messages not in draft state are then sent to the group.
	 */
	private void saveMessageToDb(IMMessage imMessage) {
		Conversation conversation;
		int conId = 0;
		boolean isExist = false;
		conversation = Common.messageDb
				.getConversationByUserId(imMessage.getToUserId());

		if (conversation != null) {
			isExist = true;
			conId = conversation.getId();
		} else {
			conversation = new Conversation();
		}
		conversation.setUserId(imMessage.getToUserId());
		conversation.setText(this.getString(R.string.you) + ": "
				+ imMessage.getText());
		conversation.setDatetime(imMessage.getDatetime());
		conversation.setType(1);
		conversation.setChatType(3);
		conversation.setMsgId(imMessage.getMsgId());
		conversation.setMsgType(1);
		conversation.setShortDate(Utils.getConversationTime(
				imMessage.getDatetime(), this));
		conversation.setName(groupname);
		conversation.setAvatar(avatar);
		conversation.setState(imMessage.getState());

		if (isExist) {
			Common.messageDb.updateConversation(conversation);
		} else {
			conId = Common.messageDb.saveConversation(conversation);
		}

		imMessage.setConversationId(conId);
		int id = Common.messageDb.insertMessage(imMessage);
		imMessage.setId(id);

		if (imMessage.getState() != -4) { // is not in draft
			Common.mSendPacketBusiness.sendMessageToGroup(imMessage);
		}
	}
	

	/**
	 * Routes view clicks. tv_delete repeats the confirm-and-clear flow of deleteAllMessage, and
	 * v_notify starts this activity again without extras.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_home:
			onBackPressed();
			break;
		case R.id.v_new_msg:
			vNewMsg.setVisibility(View.GONE);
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
			dialog.setPositive(getString(R.string.ok),
					new MDialog.BtnDialogListener() {
						@Override
						public void onClick() {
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
			intent7.putExtra("userId", groupId);
			startActivity(intent7);
			break;

		case R.id.v_notify:
			Intent intent2 = new Intent(this, ChatGroupActivity.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds and registers every receiver. It is called from onResume and undone in onPause, so
	 * the screen reacts to broadcasts only while it is in front.
	 */
	private void registerBroadCastReceiver() {
		IntentFilter filter1 = new IntentFilter(Notify.MESSAGE_INCOME.getValue());
		haveMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Common.isChatted = true;

				IMMessage message = intent.getParcelableExtra("im_message");
				// An incoming message belongs to this chat when its fromUserId equals groupId. Any
				// other message is shown as a system notification.
				if (groupId == message.getFromUserId()) {
					Log.i("TAG", "notifyHaveMessage: " + message.getText());
					// The sound plays only in normal ringer mode. Vibration happens in any mode
					// except silent. Each is switched by a preference that defaults to on.
					if (Common.preferences.getBoolean(
							"com.evriza.new_msg_sound", true)) {
						if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
							Common.receivedSoundPool.play(Common.receivedId,
									0.5f, 0.5f, 0, 0, 1);
						}
					}

					if (Common.preferences.getBoolean(
							"com.evriza.new_msg_vibrate", true)) {
						if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
							vibrator.vibrate(100);
						}
					}

					// A message from a member removes that member, taken from getGroupFromId, from
					// the typing label before the message is added.
					hideTyping(message.getGroupFromId());
					updateListMessage(message);
				} else {
					Notification.showNotification(ChatGroupActivity.this,
							message);
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(haveMessageReceiver,
				filter1);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Notify.MESSAGE_SENT.getValue());
		msgSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A send result is matched by msgId and recipient. The defaults are result 1 and
				// state 3 when the extras are missing.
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

				// State 2 plays the sent sound in normal ringer mode.
				if (state == 2) {
					if (Common.preferences.getBoolean(
							"com.evriza.sent_msg_sound", true)) {
						if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
							Common.sentSoundPool.play(Common.sentId, 1, 1, 0,
									0, 1);
						}
					}
				}

				// Result codes -1, -2 and -3 are reported with the user_not_exists,
				// friend_message_only and msg_blocked strings, filled in with the group name.
				if (r == -1) {
					// user not exists
					Utils.reportMessage(
							context,
							getString(R.string.user_not_exists,
									groupname));
				} else if (r == -2) {
					Utils.reportMessage(
							context,
							getString(R.string.friend_message_only, groupname));
				} else if (r == -3) {
					Utils.reportMessage(context,
							getString(R.string.msg_blocked, groupname));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(msgSentReceiver,
				filter2);

		IntentFilter filter3 = new IntentFilter(
				Notify.MESSAGE_GROUP_DELIVER.getValue());
		// A delivery report sets the matched message to state 3 and stores how many members have
		// received it.
		msgDeliveredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int messageId = intent.getIntExtra("message_id", -1);
				int userId = intent.getIntExtra("userId", -1);
				int numDilivery = intent.getIntExtra("groupNumDilivery", 0);

				if (lstMessages != null && lstMessages.size() > 0) {
					for (int i = 0; i < lstMessages.size(); i++) {
						IMMessage imMessage = lstMessages.get(i);
						if (imMessage != null
								&& imMessage.getMsgId() == messageId
								&& imMessage.getToUserId() == userId) {
							imMessage.setState(3);
							imMessage.setGroupNumDilivery(numDilivery);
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
		LocalBroadcastManager.getInstance(this).registerReceiver(
				msgDeliveredReceiver, filter3);

		IntentFilter filter4 = new IntentFilter(Notify.DONE_MAKE_CALL.getValue());
		doneCallReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				IMMessage message = intent.getParcelableExtra("im_message");
				updateDoneCall(message);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(doneCallReceiver,
				filter4);

		IntentFilter filter5 = new IntentFilter(Notify.GET_USER_INFO.getValue());
		getUserInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				// Refreshes the cached member with the same id. An alias name wins over the full
				// name, and an empty small avatar is ignored. Errors, such as a missing contact
				// extra, are only logged.
				Contact contact = data.getParcelableExtra("contact");
				try {    
					for (User user : users) {
						if (user.getUserId() == contact.getUserId()) {
							user.setUserId(contact.getUserId());
							if (contact.getAliasName() != null) {
								user.setFullname(contact.getAliasName());
							} else if (contact.getFullName() != null) {
								user.setFullname(contact.getFullName());
							}
							if (contact.getAliasNameAscii() != null) {
								user.setFullnameAscii(contact
										.getAliasNameAscii());
							} else if (contact.getFullnameAscii() != null) {
								user.setFullnameAscii(contact.getFullnameAscii());
							}
							if (contact.getAvatarSmall() != null) {
								if (!contact.getAvatarSmall().equals("")) {
									user.setAvatarSmall(contact.getAvatarSmall());
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(getUserInfoReceiver,
				filter5);

		IntentFilter filter6 = new IntentFilter(Notify.DONE_LOAD_STICKER.getValue());
		downloadStickerDoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				loadSticker();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				downloadStickerDoneReceiver, filter6);

		IntentFilter filter7 = new IntentFilter(Notify.DONE_DELETE_STICKER.getValue());
		deleteStickerDoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				loadSticker();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				deleteStickerDoneReceiver, filter7);

		IntentFilter filter8 = new IntentFilter(Notify.CANCEL_MESSAGE.getValue());
		cancelMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				// A remote cancel is matched by msgId and sender. The message becomes a type 2,
				// state -2 placeholder with the msg_deleted_text string.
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

		IntentFilter filter9 = new IntentFilter(Notify.CHAT_GROUP_RENAME.getValue());
		renameGroupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				// Only a rename of this group reloads the group, which updates the title through
				// fillData.
				int id = data.getIntExtra("groupId", -1);
				if (id == groupId) {
					getGroupInfo();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				renameGroupReceiver, filter9);


		IntentFilter filter11 = new IntentFilter(Notify.PRESENCE.getValue());
		presenceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				// Presence applies only when the reported id equals groupId. A non-zero status
				// shows online. Status 0 shows the last-online time when the contact has a
				// non-zero last visit date, except when groupId is 1.
				int userId = data.getIntExtra("userId", 0);
				int status = data.getIntExtra("status", 0);
				if (userId == groupId) {
					if (status != 0) {
						setStatus(getString(R.string.online));
					} else {
						Contact contact = UserManager.getInstance()
								.getContactByUserId(userId, false);
						if (contact != null) {
							long lastVisitDate = contact.getLastVisitDate();
							if (lastVisitDate != 0) {
								String strStatus = Utils.getTimeString(
										lastVisitDate, ChatGroupActivity.this);
								if (groupId != 1) {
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
				filter11);

		IntentFilter filter12 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		checkNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The no-connection banner swallows clicks so taps do not reach views behind it.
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
						public void onClick(View view) {
						}
					});
				} else {
					if (stubView != null) {
						stubView.setVisibility(View.GONE);
					}
				}
			}
		};
		// Connectivity changes are system broadcasts, so this receiver is registered on the
		// Context and not with LocalBroadcastManager.
		registerReceiver(checkNetworkReceiver, filter12);

		IntentFilter filter13 = new IntentFilter(Notify.GROUP_TYPING.getValue());
		typingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				int group = data.getIntExtra("groupId", -1);
				int from = data.getIntExtra("userId", -1);
				// Typing is shown only for known members of this group who are not already listed.
				// The start time is stamped so hideTyping can expire them.
				if (groupId == group && mapUsers.containsKey(from)) {
					User user = mapUsers.get(from);
					if (!typings.contains(user)) {
						user.setStartTyping(System.currentTimeMillis());
						typings.add(user);
						showTyping();
					}

				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(typingReceiver,
				filter13);

		IntentFilter filter14 = new IntentFilter(
				Notify.LEAVE_CHAT_GROUP.getValue());
		deleteMemberFromGroupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				// After a membership change the messages, group, members and read state are all
				// reloaded and the progress dialog is dismissed. finish_chat set to 1 leaves the
				// screen.
				getMessage();
				getGroupInfo();
				getGroupUser();
				updateAllMessages();
				dismissProgressDialog();

				if (data.getIntExtra("finish_chat", -1) == 1) {
					onBackPressed();
				}

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				deleteMemberFromGroupReceiver, filter14);

		IntentFilter filter15 = new IntentFilter(Notify.DELETE_MESSAGE.getValue());
		deleteMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				try {
					// Remote deletes match on msgId, and only the first match in the list is
					// removed.
					int msgId = data.getIntExtra("msgId", -1);
					for (IMMessage message : lstMessages) {
						if (message.getMsgId() == msgId) {
							deleteMessage(lstMessages.indexOf(message));
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				deleteMessageReceiver, filter15);

		IntentFilter filter16 = new IntentFilter(
				Notify.INVITE_CHAT_GROUP_NOTIFY.getValue());
		inviteChatGroupNotify = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				getGroupInfo();
				getGroupUser();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				inviteChatGroupNotify, filter16);

		IntentFilter filter17 = new IntentFilter(Notify.DOWNLOAD_COMPLETE.getValue());
		downloadCompleteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				try {
					// Stores the download flag on the first message with this msgId and hands the
					// list to the adapter again so the row redraws.
					int msgId = data.getIntExtra("msgId", -1);
					int downloaded = data.getIntExtra("downloaded", 0);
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
		LocalBroadcastManager.getInstance(this).registerReceiver(
				downloadCompleteReceiver, filter17);
		
		IntentFilter filter18 = new IntentFilter(Notify.UPDATE_INFO.getValue());
		updateInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Redraws rows that show member names or avatars, and refreshes the panel entry
				// for a positive user id.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (mChatGroupFragment != null) {
					int userId = intent.getIntExtra("userId", -1);
					if (userId>0) {
						mChatGroupFragment.updateUserInfo(userId);
					}
				}
				
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				updateInfoReceiver, filter18);

	}

	private void unRegisterBroadCastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(haveMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(msgSentReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(msgDeliveredReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(doneCallReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(getUserInfoReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadStickerDoneReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteStickerDoneReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(renameGroupReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
		// registered on the context, may already be unregistered
		try {
			unregisterReceiver(checkNetworkReceiver);
		} catch (IllegalArgumentException e) {
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(typingReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteMemberFromGroupReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteChatGroupNotify);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadCompleteReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
		
	}

	/**
	 * Adds a received message unless a row with the same id is already listed. The list is kept in
	 * ascending id order, and the new row is either scrolled to or announced with the badge.
	 */
	private void updateListMessage(IMMessage message) {
		int length = lstMessages.size();
		boolean isExist = false;
		if (length > 0) {
			// Duplicates are found by scanning from the end, where recent messages are.
			for (int i = length - 1; i >= 0; i--) {
				IMMessage imMessage = lstMessages.get(i);
				if (imMessage.getId() == message.getId()) {
					isExist = true;
					break;
				}
			}
		}

		if (!isExist) {
			if (Common.isChatting) {
				message.setIsRead(1);
				updateMessage(message);
			}
			if (lstMessages.size() == 0) {
				lstMessages.add(message);
			} else if (message.getId() <= lstMessages.get(
					lstMessages.size() - 1).getId()) {
				// Example: ids [40, 42, 45] and incoming 43. j moves back from 45 and stops at 42,
				// and the message goes in right after it, giving [40, 42, 43, 45].
				int j = lstMessages.size() - 1;
				while (lstMessages.get(j).getId() > message.getId()) {
					j--;
				}
				lstMessages.add(j + 1, message);
			} else {
				lstMessages.add(message);
			}

			if (lstMessages.size() == 1) {
				lstMessages = Utils.addSectionHeader(lstMessages);
			}
			// When the last two entries fall on different days, the headers are rebuilt so a new
			// date header appears.
			if (lstMessages.size() > 0) {
				IMMessage message0 = lstMessages.get(lstMessages.size() - 1);
				IMMessage message1 = lstMessages.get(lstMessages.size() - 2);

				String datetime0 = message0.getDatetime();
				String datetime1 = message1.getDatetime();

				boolean isSameDay = DateTimeUtils.isSameDay(datetime0,
						datetime1);
				if (!isSameDay) {

					lstMessages = Utils.addSectionHeader(lstMessages);
				}
			}

			if (isShowLast) {
				if (lvMessages != null && adapter != null) {
					lvMessages
						.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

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

	/**
	 * Same ordered, de-duplicated insert as updateListMessage, for finished calls. It does not
	 * mark the message read, and it always scrolls to the end.
	 */
	private void updateDoneCall(IMMessage message) {
		int length = lstMessages.size();
		boolean isExist = false;
		if (length > 0) {
			for (int i = length - 1; i >= 0; i--) {
				IMMessage imMessage = lstMessages.get(i);
				if (imMessage.getId() == message.getId()) {
					isExist = true;
					break;
				}
			}
		}

		if (!isExist) {
			if (lstMessages.size() == 0) {
				lstMessages.add(message);
			} else if (message.getId() <= lstMessages.get(
					lstMessages.size() - 1).getId()) {
				int j = lstMessages.size() - 1;
				while (lstMessages.get(j).getId() > message.getId()) {
					j--;
				}
				lstMessages.add(j + 1, message);
			} else {
				lstMessages.add(message);
			}

			if (lstMessages.size() == 1) {
				lstMessages = Utils.addSectionHeader(lstMessages);
			}
			if (lstMessages.size() > 0) {
				IMMessage message0 = lstMessages.get(lstMessages.size() - 1);
				IMMessage message1 = lstMessages.get(lstMessages.size() - 2);

				String datetime0 = message0.getDatetime();
				String datetime1 = message1.getDatetime();

				boolean isSameDay = DateTimeUtils.isSameDay(datetime0,
						datetime1);
				if (!isSameDay) {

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

	public void onDeleteMessage(int position) {
		deleteMessage(position);
	}

	private void deleteMessageByMsgId(int msgId) {
		// The selection holds row ids: another member's message may share a msgId.
		for (IMMessage imMessage : lstMessages) {
			if (imMessage.getId() == msgId) {
				deleteMessage(lstMessages.indexOf(imMessage));
				break;
			}
		}
	}

	/**
	 * Deletes one row, tidies the headers, then rewrites or removes the conversation preview from
	 * the new last message and broadcasts CHANGE_CONVERSATION.
	 */
	private void deleteMessage(int position) {
		IMMessage message = lstMessages.get(position);

		int userId = 0;
		int type = message.getType();

		// For message types 1, 3, 5, 7, 9 and 14 the conversation key is the recipient; for any
		// other type it is the sender.
		if (type == 1 || type == 3
				|| type == 5
				|| type == 9
				|| type == 7
				|| type == 14) {
			userId = message.getToUserId();
		} else {
			userId = message.getFromUserId();
		}
		int messageId = message.getId();
		// Header rows (type 0) have no stored row, so only real messages are deleted from
		// messageDb and have their attachment removed.
		if (message.getType() != 0) {
			Common.messageDb.deleteMessage(messageId);
			lstMessages.remove(position);
			// Removes a header left with no messages under it. Example: [H1, m1, H2, m2], delete
			// m1 at position 1, giving [H1, H2, m2]; entries 0 and 1 are both headers, so H1 goes.
			if (position >= 1 && position < lstMessages.size() - 1) {
				if (lstMessages.get(position - 1).getType() == 0
						&& lstMessages.get(position).getType() == 0) {
					lstMessages.remove(position - 1);
				}
			}
			int attachId = message.getAttachment();
			if (attachId > 0) {
				Common.messageDb.deleteAttachment(attachId);
			}
		}

		if (lstMessages.size() > 0) {
			// Trailing headers are trimmed, so [m1, H2] becomes [m1].
			for (int k = lstMessages.size() - 1; k >= 0; k--) {
				IMMessage message2 = lstMessages.get(k);
				if (message2.getType() == 0) {
					lstMessages.remove(k);
				} else {
					break;
				}
			}

			if (lstMessages.size() > 0) {
				IMMessage message3 = lstMessages.get(lstMessages.size() - 1);
				String text = "";
				// The preview text comes from the new last message: its own text for types 1, 2,
				// 5, 6, 14 and 15, and a fixed string for photo, voice and sticker types.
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
				default:
					break;
				}

				int msgType;
				// Own messages are prefixed with "You: ", and others with the sender's name when
				// the member is known.
				if (message3.getFromUserId() == Common.userId) {
					msgType = 1;
					text = this.getString(R.string.you) + ": " + text;
				} else {
					msgType = 2;

					int senderId = message3.getGroupFromId();
					User user = mapUsers.get(senderId);
					if (user != null && user.getFullname() != null) {
						text = user.getFullname() + ": " + text;
					}
				}
				Conversation conversation = Common.messageDb
						.getConversationByUserId(userId);
				if (conversation != null) {
					conversation.setText(text);
					conversation.setState(message3.getState());
					conversation.setDatetime(message3.getDatetime());
					conversation.setType(message3.getType());
					conversation.setChatType(3);
					conversation.setMsgId(message3.getId());
					conversation.setMsgType(msgType);
					conversation.setShortDate(Utils.getConversationTime(
							message3.getDatetime(), this));
					conversation.setName(groupname);
					conversation.setAvatar(avatar);
					Common.messageDb.updateConversation(conversation);
				}
			} else {
				// With no messages left, the conversation row is deleted.
				Common.messageDb.deleteConversationByUserId(userId);
			}

			lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			adapter.notifyDataSetChanged();
		}
		Intent intent = new Intent(Notify.CHANGE_CONVERSATION.getValue());
		intent.putExtra("userId", userId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	}

	// ----------------------Get message---------------------------------
	private void updateAllMessages() {
		Object[] params = new Object[] { UPDATE_ALL_MESSAGE };
		DataHandler dataHandler = new DataHandler(this, this);
		dataHandler.execute(params);
	}

	/**
	 * Marks every message and the conversation of this group as read in the database.
	 */
	private void doUpdateAllMessages() {
		Common.messageDb.updateAllMessagesRead(groupId);
		Common.messageDb.updateConversationRead(groupId);
	}

	/**
	 * Tells the conversation list and the notification badge to refresh after the read state
	 * changed.
	 */
	private void doneUpdateAllMessages() {
		Intent intent1 = new Intent(Notify.UPDATE_CON_READ.getValue());
		intent1.putExtra("userId", groupId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);

		Intent intent2 = new Intent(Notify.UPDATE_NOTIFY.getValue());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
	}

	private void updateMessage(IMMessage message) {
		Object[] params = new Object[] { UPDATE_MESSAGE, message };
		DataHandler dataHandler = new DataHandler(this, this);
		dataHandler.execute(params);
	}

	/**
	 * Stores the read flag for one message and marks the sender's conversation read.
	 */
	private void doUpdateMessage(IMMessage message) {
		Common.messageDb.updateMessageRead(message);
		Common.messageDb.updateConversationRead(message.getFromUserId());
	}

	private void getMessage() {
		Object[] params = new Object[] { GET_MESSAGE };
		DataHandler dataHandler = new DataHandler(this, this);
		dataHandler.execute(params);
	}

	/**
	 * Sets Common.stickerPath the first time; sendSticker builds file URIs from it. Then loads the
	 * group's messages, reverses them and adds date headers.
	 */
	private void doGetMessage() {
		Log.i("TAG", "doGetMessage");
		if (Common.stickerPath == null) {
			File stickerDir = Utils.getAppSubDirectory(this,
					".sticker");
			Common.stickerPath = stickerDir.getAbsolutePath();
		}
		List<IMMessage> messages = Common.messageDb.getMessagesByUserId(groupId);
		Collections.reverse(messages);
		loadedMessages = Utils.addSectionHeader(messages);
	}

	/**
	 * On the first load the adapter is created and the list jumps to the bottom. Later loads hand
	 * the new list to the existing adapter.
	 */
	private void doneGetMessage() {
		Log.i("TAG", "doneGetMessage");
		lstMessages = loadedMessages;
		if (adapter == null) {
			adapter = new MessageAdapter(this, lstMessages);
			lvMessages.setAdapter(adapter);
			lvMessages.setSelection(lvMessages.getCount());
		} else {
			adapter.setMessages(lstMessages);
		}
		lvMessages.setVisibility(View.VISIBLE);

		if (lstMessages.size() > 0) {
			IMMessage lastMessage = lstMessages.get(lstMessages.size() - 1);
			// A trailing state -4 row is the draft saved in onPause. Its text goes back into the
			// edit box and the row is deleted.
			if (lastMessage.getState() == -4) {
				if (etChat != null) {
					etChat.setText(lastMessage.getText());
				}
				deleteMessage(lstMessages.size() - 1);
			}
		}
	}

	/**
	 * Shows "N members" under the title and passes the member list to the panel.
	 */
	private void fillUsers() {
		if (users != null) {
			actionBarSubTittle.setVisibility(View.VISIBLE);
			actionBarSubTittle.setText(users.size() + " "
					+ getString(R.string.members));
			if (mChatGroupFragment != null) {
				mChatGroupFragment.fillUser((ArrayList<User>) users);
			}
		}
	}
	/**
	 * Copies the group id, name and avatar from mGroup. The name and avatar are later written into
	 * conversation rows by the save methods.
	 */
	private void fillData() {
		if (mGroup != null) {
			if (mChatGroupFragment != null) {
				mChatGroupFragment.fillData(mGroup);
			}

			groupId = mGroup.getGroupId();
			if (mGroup.getGroupName() != null) {
				groupname = mGroup.getGroupName();
				setName(groupname);
			}
			if (mGroup.getAvatarSmall() != null) {
				avatar = mGroup.getAvatarSmall();
			}
			Utils.loadAvatar(getBaseContext(), mGroup, imvAvatar);
		}
	}

	private void getGroupInfo() {
		Object[] params = new Object[] { GET_GROUP_INFO };
		DataHandler dataHandler = new DataHandler(this, this);
		dataHandler.execute(params);
	}

	private void doGetGroupInfo() {
		mGroup = Common.userDb.getGroupByGroupId(groupId);
	}

	/**
	 * A successor chosen before leaving is written into mGroup and the user database before the
	 * views are filled.
	 */
	private void doneGetGroupInfo() {
		if (mGroup != null) {
			if (newAdminId != -1) {
				mGroup.setAdminId(newAdminId);
				Common.userDb.updateGroup(mGroup);
			}
			fillData();
		}
	}
	private void getGroupUser() {
		Object[] params = new Object[] { GET_GROUP_USER };
		DataHandler dataHandler = new DataHandler(this, this);
		dataHandler.execute(params);
	}

	/**
	 * Replaces the member list and adds each member to mapUsers.
	 */
	private void doGetGroupUser() {
		users = Common.userDb.getAllUserByGroupId(groupId);
		if (users != null) {
			for (User user : users) {
				mapUsers.put(user.getUserId(), user);
			}
		}
	}

	private void doneGetGroupUser() {
		fillUsers();
	}

	private void deleteAllMessages() {
		Object[] params = new Object[] { DELETE_ALL_MESSAGE };
		DataHandler dataHandler = new DataHandler(this, this);
		dataHandler.execute(params);
	}

	/**
	 * Deletes this group's messages and conversation, then tells other screens to drop the
	 * conversation.
	 */
	private void doDeleteAllMessages() {
		Common.messageDb.clearMessagesByUserId(groupId);
		Common.messageDb.deleteConversationByUserId(groupId);

		Intent intent = new Intent(Notify.DELETE_CONVERSATION.getValue());
		intent.putExtra("userId", groupId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void cancelMessage(int msgId, int userId) {
		Object[] params = new Object[] { CANCEL_MESSAGE, msgId, userId };
		DataHandler dataHandler = new DataHandler(this, this);
		dataHandler.execute(params);
	}

	/**
	 * Marks the message cancelled. The conversation preview changes only when the message is at
	 * least as new as the conversation time; both are yyyyMMddHHmmss strings, so compareTo follows
	 * time order. Files of types 3 and 7 are deleted from disk.
	 */
	private void doCancelMessage(int msgId, int userId) {
		IMMessage imMessage = Common.messageDb.getMessageByMsgId(msgId, userId);
		Common.messageDb.updateMessageCancel(msgId);
		String msgTime = imMessage.getDatetime();

		Conversation conversation = Common.messageDb
				.getConversationByUserId(userId);
		String conTime = conversation.getDatetime();

		if (msgTime.compareTo(conTime) >= 0) {
			Common.messageDb.updateConversationCancel(conversation);
		}

		int type = imMessage.getType();
		if (type == 3 || type == 7) {
			Utils.deleteFile(imMessage.getPath());
		}

		Intent intent = new Intent(Notify.CHANGE_CONVERSATION.getValue());
		intent.putExtra("userId", userId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Builds an outgoing text message with type 1, chat type 3, marked read and stamped with the
	 * current time. It needs no instance, so other classes can call it too.
	 */
	public static IMMessage createMessageText(int msgId, String message,
			int userId, String fullname, boolean isDraft) {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = format.format(date);
		IMMessage imMessage = new IMMessage(Common.userId, userId,
				message, strTime, 1, 3);
		imMessage.setFullname(fullname);
		imMessage.setMsgId(msgId);
		imMessage.setIsRead(1);
		imMessage.setState(1);
		// A draft uses state -4, which saveMessageToDb leaves unsent and doneGetMessage turns back
		// into editor text.
		if (isDraft == true) {
			imMessage.setState(-4);
		}
		imMessage.setShortDate(DateTimeUtils.getTime(date));
		imMessage.setGroupFromId(Common.userId);
		return imMessage;
	}
	private void loadSticker() {
		Object[] params = new Object[] { LOAD_STICKER };
		DataHandler handler = new DataHandler(this, this);
		handler.execute(params);
	}

	/**
	 * Builds the sticker pages. Page 0 is built-in category 1 with 33 asset stickers. Each numeric
	 * subfolder of .sticker other than 01 that has files becomes the next page, with its icon.png
	 * as the tab icon.
	 */
	private void doLoadSticker() {
		stickerMap = new HashMap<Integer, List<Sticker>>();
		stickerIcons = new ArrayList<String>();

		// add default catId = 1
		stickerIcons.add("drawable://" + R.drawable.ic_emo_banhbao);
		int position = 0;
		List<Sticker> stickers = new ArrayList<Sticker>();
		for (int i = 1; i <= 33; i++) {
			Sticker sticker = new Sticker();
			sticker.setCatId(1);
			// Names are two-digit: i = 7 gives "07.png", i = 12 gives "12.png".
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

		File file = Utils.getAppSubDirectory(this, ".sticker");
		File[] directories = file.listFiles();
		if (directories != null && directories.length > 0) {
			for (File dir : directories) {
				if (dir.isDirectory() && dir.getName() != null) {
					// skip the default sticker folder 01
					if (dir.getName().equals("01")) {
						continue;
					}

					String[] files = dir.list();
					int catId = 0;

					try {
						// A folder whose name is not an integer is skipped, because its name is
						// used as the category id.
						catId = Integer.parseInt(dir.getName());
					} catch (Exception e) {
						continue;
					}

					if (files != null && files.length > 0) {
						// The position and the icon are added together, so stickerIcons index i
						// always matches stickerMap key i. Files other than .png, and icon.png
						// itself, are not stickers.
						position++;
						stickerIcons.add("file://" + dir.getAbsolutePath()
								+ "/icon.png");
						List<Sticker> lstStickers = new ArrayList<Sticker>();
						for (int i = 0; i < files.length; i++) {
							String filename = files[i];
							if (filename.equals("icon.png")) {
								continue;
							}
							if (!filename.endsWith(".png")) {
								continue;
							}
							Sticker sticker = new Sticker();
							sticker.setCatId(catId);
							sticker.setName(filename);
							sticker.setIconName(filename);
							sticker.setPath("file://" + dir.getAbsolutePath()
									+ "/" + sticker.getIconName());
							lstStickers.add(sticker);
							Collections.sort(lstStickers);
						}
						stickerMap.put(position, lstStickers);
					}
				}
			}
		}
	}

	/**
	 * Links the pager and the icon strip: changing page highlights the matching icon through
	 * onEmotionPageChanged, and tapping an icon selects its page through onStickerChange.
	 */
	private void doneLoadSticker() {
		emotionAdapter = new EmoticonsPagerAdapter(this, stickerMap, this);
		pagerSticker.setAdapter(emotionAdapter);
		pagerSticker
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						onEmotionPageChanged(position);
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

		stickerIconAdapter = new StickerIconAdapter(this, stickerIcons, this);
		lvStickers.setAdapter(stickerIconAdapter);
	}

	@Override
	public void onEmotionSelect(Sticker sticker) {
		sendSticker(sticker);
	}

	private void onEmotionPageChanged(int position) {
		stickerIconAdapter.setSelected(position);
		stickerIconAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStickerChange(int position) {
		pagerSticker.setCurrentItem(position);
	}

	/**
	 * Shows a sticker message at once and persists and sends it through saveSticker. Only members
	 * may send.
	 */
	private void sendSticker(Sticker sticker) {
		if (!mGroup.isContainMe()) {
			Utils.reportMessage(getBaseContext(),
					getString(R.string.not_member_of_group));
		} else {
			Common.isChatted = true;

			Date date = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String strTime = format.format(date);

			IMMessage imMessage = new IMMessage(Common.userId,
					groupId, getString(R.string.emotion), strTime,
					9, 3);

			imMessage.setMsgId(++Common.messageId);
			imMessage.setState(1);
			imMessage.setIsRead(1);
			imMessage.setShortDate(DateTimeUtils.getTime(date));
			imMessage.setStickerCategory(sticker.getCatId());
			imMessage.setStickerName(sticker.getName());
			imMessage.setGroupFromId(Common.userId);
			String path = "";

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

			saveSticker(imMessage, sticker.getCatId(), sticker.getName());
		}
	}

	// ----------------------Send message---------------------------------
	private void sendMessageText(String message, boolean isDraft) {
		Common.messageId++;
		IMMessage imMessage = createMessageText(Common.messageId, message,
				groupId, "", isDraft);
		imMessage.setFromUserId(Common.userId);

		if (isDraft == false) {
			lstMessages.add(imMessage);
			if (lstMessages.size() == 1) {
				lstMessages = Utils.addSectionHeader(lstMessages);
			}
			if (lstMessages.size() > 0) {
				IMMessage message0 = lstMessages.get(lstMessages.size() - 1);
				IMMessage message1 = lstMessages.get(lstMessages.size() - 2);

				String datetime0 = message0.getDatetime();
				String datetime1 = message1.getDatetime();

				boolean isSameDay = DateTimeUtils.isSameDay(datetime0,
						datetime1);
				if (!isSameDay) {

					lstMessages = Utils.addSectionHeader(lstMessages);
				}
			}
			lvMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			adapter.notifyDataSetChanged();

			lvMessages.setSelection(lvMessages.getCount());
			etChat.setText("");
		}

		saveMessage(imMessage);
	}

	// -----------------Save message-------------------------
	private void saveMessage(IMMessage imMessage) {
		Object[] params = new Object[] { SAVE_MESSAGE, imMessage };
		DataHandler handler = new DataHandler(this, this);
		handler.execute(params);
	}

	private void doSaveMessage(IMMessage imMessage) {
		saveMessageToDb(imMessage);
	}

	// -----------------Save file-------------------------
	private void saveFile(IMMessage imMessage, String filepath, int type,
			String name, int messageType) {
		Object[] params = new Object[] { SAVE_FILE, imMessage, filepath, type,
				name, messageType };
		DataHandler handler = new DataHandler(this, this);
		handler.execute(params);
	}

	/**
	 * Updates the group's conversation preview, stores an attachment row and the message, links
	 * them both ways, registers the message with FileMessageManager and starts the upload.
	 */
	private void doSaveFile(IMMessage imMessage, String filepath, int type,
			String name, int messageType) {
		Conversation conversation;
		int conId = 0;
		boolean isExist = false;
		conversation = Common.messageDb.getConversationByUserId(groupId);
		if (conversation != null) {
			isExist = true;
			conId = conversation.getId();
		} else {
			conversation = new Conversation();
		}

		conversation.setUserId(imMessage.getToUserId());
		conversation.setText(this.getString(R.string.you) + ": "
				+ imMessage.getText());
		conversation.setDatetime(imMessage.getDatetime());
		conversation.setType(messageType);
		conversation.setChatType(3);
		conversation.setMsgId(imMessage.getMsgId());
		conversation.setMsgType(1);
		conversation.setShortDate(Utils.getConversationTime(
				imMessage.getDatetime(), this));
		conversation.setName(groupname);
		conversation.setAvatar(avatar);
		conversation.setState(1);

		if (isExist) {
			Common.messageDb.updateConversation(conversation);
		} else {
			conId = Common.messageDb.saveConversation(conversation);
		}

		File file = new File(filepath);
		int length = (int) (file.length() / 1024.0);
		Attachment attachment = new Attachment();
		attachment.setFileSize(length);
		attachment.setType(0);
		attachment.setPath(filepath);
		String filename = "";
		if (filepath != null) {
			String[] strArray = filepath.split("/");
			if (strArray != null && strArray.length > 0) {
				filename = strArray[strArray.length - 1];
			}
		}
		attachment.setName(filename);
		// The attachment is saved first so its id can go on the message. Once the message has its
		// row id, the attachment is updated with that id.
		int attachmentId = Common.messageDb.saveAttachment(attachment);
		imMessage.setAttachment(attachmentId);
		imMessage.setConversationId(conId);
		int id = Common.messageDb.insertMessage(imMessage);
		imMessage.setId(id);
		attachment.setMessageId(id);
		Common.messageDb.updateMessageId(attachment);
		imMessage.setPath(filepath);
		FileMessageManager.getInstance().putFileMessage(imMessage.getMsgId(),
				imMessage);

		// From API 11, executeOnExecutor with THREAD_POOL_EXECUTOR lets uploads run in parallel
		// rather than one after another. The task is kept by msgId in AsyncTaskProgressManager.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			UploadFileToServer uploadFileToServer = new UploadFileToServer(
					imMessage.getMsgId(), filepath, imMessage.getToUserId(),
					attachment);
			uploadFileToServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(
					imMessage.getMsgId(), uploadFileToServer);
		} else {
			UploadFileToServer uploadFileToServer = new UploadFileToServer(
					imMessage.getMsgId(), filepath, imMessage.getToUserId(),
					attachment);
			uploadFileToServer.execute();
			AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(
					imMessage.getMsgId(), uploadFileToServer);
		}
	}

	/**
	 * Hands the current list to the adapter so the stored message fields show. Errors are ignored.
	 */
	private void doneSaveFile() {
		try {
			if (adapter != null)
				adapter.setMessages(lstMessages);
		} catch (Exception ex) {
		}
	}

	// -----------------Save sticker-------------------------
	private void saveSticker(IMMessage imMessage, int cateId, String name) {
		Object[] params = new Object[] { SAVE_STICKER, imMessage, cateId, name };
		DataHandler handler = new DataHandler(this, this);
		handler.execute(params);
	}

	/**
	 * Updates the conversation preview with type 9 and inserts the message before sending, so the
	 * message already has its row id when it is sent.
	 */
	private void doSaveSticker(IMMessage imMessage, int cateId, String name) {
		Conversation conversation;
		int conId = 0;
		boolean isExist = false;
		conversation = Common.messageDb.getConversationByUserId(groupId);
		if (conversation != null) {
			isExist = true;
			conId = conversation.getId();
		} else {
			conversation = new Conversation();
		}

		conversation.setUserId(imMessage.getToUserId());
		conversation.setText(this.getString(R.string.you) + ": "
				+ imMessage.getText());
		conversation.setDatetime(imMessage.getDatetime());
		conversation.setType(9);
		conversation.setChatType(3);
		conversation.setMsgId(imMessage.getMsgId());
		conversation.setMsgType(1);
		conversation.setShortDate(Utils.getConversationTime(
				imMessage.getDatetime(), this));
		conversation.setName(groupname);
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
		Common.mSendPacketBusiness.sendStickerToGroup(imMessage, cateId, name);
	}

	// -----------------Save audio-------------------------
	private void saveAudio(IMMessage imMessage) {
		Object[] params = new Object[] { SAVE_AUDIO, imMessage };
		DataHandler handler = new DataHandler(this, this);
		handler.execute(params);
	}

	/**
	 * Updates the conversation preview for a voice message and links the message to it through
	 * updateConversationId. It inserts nothing, so the message must already be stored; sendAudio
	 * inserts it before this runs.
	 */
	private void doSaveAudio(IMMessage imMessage) {
		Conversation conversation;
		int conId = 0;
		boolean isExist = false;
		conversation = Common.messageDb.getConversationByUserId(groupId);
		if (conversation != null) {
			isExist = true;
			conId = conversation.getId();
		} else {
			conversation = new Conversation();
		}

		conversation.setUserId(imMessage.getToUserId());
		conversation.setText(this.getString(R.string.you) + ": "
				+ this.getString(R.string.voice_msg));
		conversation.setDatetime(imMessage.getDatetime());
		conversation.setType(7);
		conversation.setChatType(3);
		conversation.setMsgId(imMessage.getMsgId());
		conversation.setMsgType(1);
		conversation.setShortDate(Utils.getConversationTime(
				imMessage.getDatetime(), this));
		conversation.setName(groupname);
		conversation.setAvatar(avatar);
		conversation.setState(imMessage.getState());

		if (isExist) {
			Common.messageDb.updateConversation(conversation);
		} else {
			conId = Common.messageDb.saveConversation(conversation);
		}

		imMessage.setConversationId(conId);
		Common.messageDb.updateConversationId(imMessage);

	}

	@Override
	public void start() {
	}

	/**
	 * The DataHandler work step: it unpacks params by action and calls the matching do* method.
	 * The argument positions must match those built by the request methods.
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
		} else if (strAction.equals(GET_GROUP_INFO)) {
			doGetGroupInfo();
		} else if (strAction.equals(GET_GROUP_USER)) {
			doGetGroupUser();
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
			int type = (Integer) params[3];
			String name = (String) params[4];
			int messageType = (Integer) params[5];
			doSaveFile(imMessage, filepath, type, name, messageType);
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
	 * The DataHandler finishing step for actions that update views. CANCEL_MESSAGE dismisses the
	 * progress dialog opened by onClickCancelMessage. Actions with no branch have no finishing
	 * step.
	 */
	@Override
	public void end(Object[] params) {
		String strAction = (String) params[0];
		if (strAction.equals(UPDATE_ALL_MESSAGE)) {
			doneUpdateAllMessages();
		} else if (strAction.equals(UPDATE_MESSAGE)) {
		} else if (strAction.equals(GET_MESSAGE)) {
			doneGetMessage();
		} else if (strAction.equals(GET_GROUP_INFO)) {
			doneGetGroupInfo();
		} else if (strAction.equals(GET_GROUP_USER)) {
			doneGetGroupUser();
		} else if (strAction.equals(LOAD_STICKER)) {
			doneLoadSticker();
		} else if (strAction.equals(CANCEL_MESSAGE)) {
			dismissProgressDialog();
		} else if (strAction.equals(SAVE_FILE)) {
			doneSaveFile();
		}
	}
	@Override
	public void onMessageLongClick(View view, int position, int type,
			String title, int state) {
		// Messages in state 5 get no action dialog.
		if (state != 5) {
			MessageDialog dialog = new MessageDialog(this, type, position,
					title, state, this, true);
			dialog.show();
		}
	}
	/**
	 * Below API 11 the text goes through android.text.ClipboardManager; otherwise through a
	 * ClipData with a label. Errors are only logged.
	 */
	public void copyMessage(int position) {
		try {
			IMMessage message = lstMessages.get(position);
			if (message != null) {
				if (Build.VERSION.SDK_INT < 11) {
					ClipboardManager clipboard = (ClipboardManager) this
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(message.getText());
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(
							"ZalbeTia", message.getText());
					clipboard.setPrimaryClip(clip);
				}
				Utils.reportMessage(this, getString(R.string.copy));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the theme stored for this group, falling back to the user's own when there is none or
	 * it is empty. The image is scaled to the screen size and tiled. With no theme the background
	 * is white.
	 */
	public void setBackground() {

		UserHandler profileHandler = UserHandler.getInstance(getBaseContext());
		Personal personal = profileHandler.getPersonalByUserId(groupId);
		if (personal == null) {
			personal = profileHandler.getPersonalByUserId(Common.userId);
		}
		if (personal != null) {
			if (personal.getTheme() == null || personal.getTheme().equals("")) {
				personal = profileHandler.getPersonalByUserId(Common.userId);
			}
		}
		if (personal != null && personal.getTheme() != null) {
			LocalImageLoader.getInstance_2().loadImage(personal.getTheme(),
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								try {
									BitmapDrawable d = new BitmapDrawable(
											getResources(), Bitmap
													.createScaledBitmap(
															loadedImage,
															Common.screenSize.x,
															Common.screenSize.y,
															false));
									d.setTileModeXY(Shader.TileMode.REPEAT,
											Shader.TileMode.REPEAT);
									imBackground.setImageDrawable(d);
								} catch (OutOfMemoryError e) {
									Toast.makeText(getBaseContext(), R.string.out_of_memory,
											Toast.LENGTH_SHORT).show();
								}

							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});
		} else {
			imBackground.setBackgroundColor(getResources().getColor(
					R.color.white));
		}
	}

	/**
	 * Shows the status under the title and mirrors it to the side panel.
	 */
	private void setStatus(String status) {
		actionBarSubTittle.setVisibility(View.VISIBLE);
		actionBarSubTittle.setText(status);
		if (mChatGroupFragment != null) {
			mChatGroupFragment.setStatus(status);
		}
	}

	private void setName(String name) {
		actionBarTittle.setText(name);
		if (mChatGroupFragment != null) {
			mChatGroupFragment.setName(name);
		}
	}

	public void enableSlidingMenu(boolean isEnable) {
		SlidingMenu sm = getSlidingMenu();
	
		sm.setSlidingEnabled(isEnable);
	}
	/**
	 * Reloads the message by msgId to read its delivery list, a JSON array of user ids. Example:
	 * "[4,9]" becomes "delivery_by: A, B." with member names; "[]" becomes "delivery_by 0.". Users
	 * not found are skipped.
	 */
	@Override
	public void onClickMessageDelivery(int position) {
		try {
			IMMessage message = lstMessages.get(position);
			message = Common.messageDb
					.getMessageByMsgId(message.getMsgId());
			StringBuffer textDelivery = new StringBuffer();

			String groupDiliveryId = message.getGroupDiliveryId();
			JSONArray jsonArray = new JSONArray(groupDiliveryId);
			if (jsonArray.length() == 0) {
				textDelivery.append(getString(R.string.delivery_by))
						.append(" 0.");
			} else {
				textDelivery.append(getString(R.string.delivery_by))
						.append(": ");
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				int id = jsonArray.getInt(i);
				User user = Common.userDb.getUserByUserId(id);
				if (user != null) {
					textDelivery.append(user.getFullname());
					if (i == jsonArray.length() - 1) {
						textDelivery.append(".");
					} else {
						textDelivery.append(", ");
					}
				}
			}

			final OkDialog okDialog = new OkDialog(this,
					textDelivery.toString());
			okDialog.setOkListener(new MDialog.BtnDialogListener() {
				@Override
				public void onClick() {
					okDialog.dismiss();
				}
			});
			okDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onClickCopyMessage(int position) {
		try {
			IMMessage message = lstMessages.get(position);
			if (message != null) {
				if (Build.VERSION.SDK_INT < 11) {
					ClipboardManager clipboard = (ClipboardManager) this
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(message.getText());
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(
							"ZalbeTia", message.getText());
					clipboard.setPrimaryClip(clip);
				}
				Utils.reportMessage(this, getString(R.string.copy));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClickDeleteMessage(int position) {
		deleteMessage(position);
	}

	/**
	 * After confirmation: shows progress, sends CHAT_GROUP_CANCEL_MESSAGE with the group and
	 * msgId, turns the row into a deleted placeholder, then updates the database through
	 * cancelMessage, whose end step closes the progress dialog.
	 */
	@Override
	public void onClickCancelMessage(final int position) {
		MDialog dialog = new MDialog(this, getString(R.string.cancel_msg));
		dialog.setContent(getString(R.string.cancel_msg_confirm));
		dialog.setNegative(getString(R.string.no), null);
		dialog.setPositive(getString(R.string.ok),
				new MDialog.BtnDialogListener() {
					@Override
					public void onClick() {
							showProgressDialog(R.string.loading);
							IMMessage message = lstMessages
									.get(position);
							int msgId = message.getMsgId();
							Packet packet = new Packet(
									ServiceType.CHAT_GROUP_CANCEL_MESSAGE);

							packet.setField("group", groupId);
							packet.setField("msgId", msgId);
							PacketSenderThread.getInstance().send(packet);

							message.setType(1);
							message.setState(-2);
							message.setText(getString(R.string.msg_deleted_text));

							lvMessages
									.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
							adapter.notifyDataSetChanged();
							cancelMessage(msgId, groupId);
					}
				});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Opens the forward screen with the msgId, the original sender's id and, when known, the
	 * sender's name.
	 */
	@Override
	public void onClickForwardMessage(int position) {
		try {
			IMMessage message = lstMessages.get(position);
			Intent intent = new Intent(this, ForwardActivity.class);
			intent.putExtra("msgForwardId", message.getMsgId());
			intent.putExtra("forwardId", message.getGroupFromId());
			User user = UserManager.getInstance().getUserByUserId(
					message.getGroupFromId());
			if (user != null) {
				intent.putExtra("forwardName", user.getFullname());
			}
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enters selection mode and replaces the edit box with a delete bar. Cancel leaves the mode;
	 * delete removes every selected row, then leaves the mode.
	 */
	@Override
	public void onClickEditMessage(int position) {
		try {
			adapter.setDeleteMode();
			Utils.hideKeyboard2(this);
			keyboardController.hideCusKeyboardController();
			etChat.setVisibility(View.GONE);
			findViewById(R.id.v_delete).setVisibility(View.VISIBLE);

			findViewById(R.id.btn_cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							etChat.setVisibility(View.VISIBLE);
							findViewById(R.id.v_delete).setVisibility(
									View.GONE);
							adapter.removeDeleteMode();
						}
					});

			findViewById(R.id.btn_delete).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<Integer> listDelete = adapter
									.getListDeleteSelected();
							// Rows are deleted one id at a time and searched again each time,
							// because every deletion shifts positions and can remove headers.
							for (int i = 0; i < listDelete.size(); i++) {
								deleteMessageByMsgId(listDelete.get(i));
							}
							etChat.setVisibility(View.VISIBLE);
							findViewById(R.id.v_delete).setVisibility(
									View.GONE);
							adapter.removeDeleteMode();
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds "A, B are_typing" for several members or "A typing" for one, then checks for expiry
	 * after 4000 ms. Each pass that still has names schedules the next, so the label clears
	 * itself.
	 */
	private void showTyping() {
		if (typings.size() > 0) {
			String text = "";
			for (int i = 0; i < typings.size(); i++) {
				if (typings.get(i).getFullname() != null) {
					text += typings.get(i).getFullname();
				}

				if (i < typings.size() - 1) {
					text += ", ";
				}
			}

			if (typings.size() > 1) {
				text += " " + getString(R.string.are_typing);
			} else {
				text += " " + getString(R.string.typing);
			}

			vTyping.setVisibility(View.VISIBLE);
			vTyping.setText(text);
			vTyping.postDelayed(new Runnable() {
				public void run() {
					hideTyping();
				}
			}, (long) (periodTyping*0.8));
		} else {
			vTyping.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Removes one member whose typing started more than 4000 ms ago; when several qualify, the
	 * last in the list goes. Example: started at 1000, checked at 5100, gives 4100 > 4000, so
	 * removed. Others expire on later passes.
	 */
	private void hideTyping() {
		double time = System.currentTimeMillis();
		double timeTyping = periodTyping*0.8;
		User removeUsers = new User();
		for (int i = 0; i < typings.size(); i++) {
			User user = typings.get(i);
			if (time - user.getStartTyping() > timeTyping) {
				removeUsers = user;
			}
		}
		typings.remove(removeUsers);
		showTyping();
	}

	/**
	 * Drops one member from the typing label, used when that member's message arrives.
	 */
	private void hideTyping(int userId) {
		User removeUsers = new User();
		for (int i = 0; i < typings.size(); i++) {
			User user = typings.get(i);
			if (user.getUserId() == userId) {
				 removeUsers = user;
				break;
			}
		}
		typings.remove(removeUsers);
		showTyping();
	}

	/**
	 * Sends the text again as a new message, then deletes the failed row at position.
	 */
	@Override
	public void onResendMessage(IMMessage imMessage, int position) {
		sendMessageText(imMessage.getText(), false);
		deleteMessage(position);
		try {
			lvMessages.setSelection(lvMessages.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResendImage(IMMessage imMessage, int position) {
		// The stored path is passed as both path and name for the new copy.
		sendFile(imMessage.getPath(), imMessage.getPath(), 1, 3, null);
		deleteMessage(position);
		try {
			lvMessages.setSelection(lvMessages.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResendFile(IMMessage imMessage, int position) {
		String filename = "";
		if (imMessage.getPath() != null) {
			String[] strArray = imMessage.getPath().split("/");
			if (strArray != null && strArray.length > 0) {
				filename = strArray[strArray.length - 1];
			}
		}
		sendFile(imMessage.getPath(), filename, 8, 14, null);
		deleteMessage(position);
		try {
			lvMessages.setSelection(lvMessages.getCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onResendAudio(IMMessage imMessage, int position) {
		if (!mGroup.isContainMe()) {
			Utils.reportMessage(getBaseContext(),
					getString(R.string.not_member_of_group));
		} else {
			// The duration in seconds is turned into ms for sendAudio, which divides it back: 12 s
			// gives 12000 ms, and the stored duration is 12.
			sendAudio(groupId, imMessage.getPath(),
					(int) (imMessage.getDuration() * 1000.0));
			deleteMessage(position);
			try {
				lvMessages.setSelection(lvMessages.getCount() - 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onResendSticker(IMMessage imMessage, int position) {
		if (!mGroup.isContainMe()) {
			Utils.reportMessage(getBaseContext(),
					getString(R.string.not_member_of_group));
		} else {
			Sticker sticker = new Sticker();
			sticker.setCatId(imMessage.getStickerCategory());
			sticker.setName(imMessage.getStickerName());
			sendSticker(sticker);
			deleteMessage(position);
			try {
				lvMessages.setSelection(lvMessages.getCount() - 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onResendLocation(IMMessage imMessage, int position) {
		if (!mGroup.isContainMe()) {
			Utils.reportMessage(getBaseContext(),
					getString(R.string.not_member_of_group));
		} else {
			// Builds a new location message from the stored coordinates and address, shows it and
			// sends it, then deletes the failed row.
			IMMessage imMessage2 = SendPacketUtils.createMessageLocation(
					imMessage.getToUserId(),
					Double.parseDouble(imMessage.getLatitude()),
					Double.parseDouble(imMessage.getLongitude()),
					imMessage.getAddress(), 3);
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

			Common.mSendPacketBusiness.sendLocationToGroup(imMessage2);
			deleteMessage(position);
		}
	}

	@Override
	public void onGotoContactInfo(int userId) {
		Intent intent = new Intent(this, FriendInfoActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	/**
	 * Stores the attachment and the message directly on the calling thread, links them, starts the
	 * upload, then shows the message. Here the attachment size is stored as the raw byte count.
	 */
	private void sendAudio(int userId, String filePath, int duration) {
		Log.i("TAG", "FileAudio: " + filePath);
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
		int attachmentId = Common.messageDb
				.saveAttachment(attachment);
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = format.format(date);
		IMMessage mMessage = new IMMessage(Common.userId,
				userId, Utils.getCallTime(duration), strTime,
				7, 3);
		mMessage.setMsgId(++Common.messageId);
		mMessage.setState(1);
		mMessage.setIsRead(1);
		mMessage.setAttachment(attachmentId);
		mMessage.setPath(filePath);
		mMessage.setGroupFromId(Common.userId);
		mMessage.setShortDate(DateTimeUtils.getTime(date));
		mMessage.setDuration(duration / 1000);
		mMessage.setIsDownloadFile(2);

		int id = Common.messageDb.insertMessage(mMessage);
		mMessage.setId(id);
		attachment.setMessageId(id);
		Common.messageDb.updateMessageId(attachment);
		FileMessageManager.getInstance().putFileMessage(
				mMessage.getMsgId(), mMessage);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			UploadFileToServer uploadFileToServer = new UploadFileToServer(
					mMessage.getMsgId(), filePath,
					mMessage.getToUserId(), attachment);
			uploadFileToServer
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(
					mMessage.getMsgId(), uploadFileToServer);
		} else {
			UploadFileToServer uploadFileToServer = new UploadFileToServer(
					mMessage.getMsgId(), filePath,
					mMessage.getToUserId(), attachment);
			uploadFileToServer.execute();
			AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(
					mMessage.getMsgId(), uploadFileToServer);
		}

		updateListMessageAfterSendAudio(mMessage);
	}

	/**
	 * Appends a sent voice message and scrolls to it, then links it to the conversation through
	 * saveAudio. A state 1 message is reloaded from the database first.
	 */
	public void updateListMessageAfterSendAudio(IMMessage message) {
		Common.isChatted = true;
		if (message != null) {
			if (message.getState() == 1) {
				message = Common.messageDb.getMessageById(String
						.valueOf(message.getId()));
			}

			if (lstMessages != null) {
				lstMessages.add(message);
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
			saveAudio(message);

		}

	}
	@Override
	public void onButtonVoiceClick() {
	}

	/**
	 * Sends the trimmed text when there is any. Text of only spaces just clears the box. Sending
	 * is refused only when mGroup is loaded and the user is not a member.
	 */
	@Override
	public void onButtonSendClick() {
		if (mGroup != null && !mGroup.isContainMe()) {
			Utils.reportMessage(getBaseContext(),
					getString(R.string.not_member_of_group));
		} else {
			String message = etChat.getText().toString();
			if (message.length() > 0) {
				message = message.trim();
				// remove space
				if (message.length() > 0) {
					Common.isChatted = true;
					sendMessageText(message, false);
					// Resetting the throttle lets the next keystroke send a typing packet at once.
					timeTyping = 0;
					
				} else {
					etChat.setText("");
					btnSend.setImageResource(R.drawable.ic_voice_chat);
				}

			} else {
				btnAttachEmoji.setImageResource(R.drawable.emoji_disable);
			}
		}
	}

	@Override
	public void onButtonAttachClick() {
	}

	@Override
	public void onButtonEmojiClick() {
	}

	@Override
	public void onButtonDownloadStickerClick() {
		startActivity(new Intent(this, ListStickerActivity.class));
		
	}

	/**
	 * Opens the location picker for this group with chat type 3. The result comes back as
	 * ACTION_REQUEST_LOCATION.
	 */
	@Override
	public void onAttachLocationClick() {
		if (!mGroup.isContainMe()) {
			Utils.reportMessage(getBaseContext(),
					getString(R.string.not_member_of_group));
		} else {
			Intent intent3 = new Intent(this, SendLocationActivity.class);
			intent3.putExtra("userId", groupId);
			intent3.putExtra("chatType", 3);
			startActivityForResult(intent3, ACTION_REQUEST_LOCATION);
		}
	}

	@Override
	public void onAttachVoiceClick() {
		if (voiceRecordFragment == null) {
			voiceRecordFragment = new VoiceRecordGroupFragment(groupId,
					this);
		}
		// Once in place it stays: support-v4 replacing a fragment with itself leaves the panel empty.
		if (!voiceRecordFragment.isAdded()) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.v_voice, voiceRecordFragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onAttachDrawClick() {
		Intent intent = new Intent(getBaseContext(), GunDrawActivity.class);
		startActivityForResult(intent, ACTION_REQUEST_FEATHER);
	}

	@Override
	public void onAttachPhotoClick() {
		Intent intent = new Intent(getBaseContext(),
				GunGGalleryActivity.class);
		startActivityForResult(intent, REQUEST_SELECT_PHOTO);
	}

	/**
	 * Prepares a timestamp-named file and asks the camera to write there. The path is kept in
	 * picturePath, and saved with the instance state, for REQUEST_CAPTURE_PHOTO.
	 */
	@Override
	public void onAttachCameraClick() {
		File file = new File(Utils.getAppSubDirectory(ChatGroupActivity.this,
				"picture"), String.valueOf(System.currentTimeMillis())
				+ ".jpg");
		picturePath = file.getPath();
		Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(pictureIntent, REQUEST_CAPTURE_PHOTO);
	}

	/**
	 * The chosen file's path comes back under "path" for the size check in REQUEST_CHOOSE_FILE.
	 */
	@Override
	public void onAttachFileClick() {
		Intent intent4 = new Intent(getBaseContext(),
				FileExplorerActivity.class);
		intent4.setType("*/*");
		startActivityForResult(intent4, REQUEST_CHOOSE_FILE);
	}

	/**
	 * The keyboard controller sets an explicit list height when its panel opens or closes.
	 */
	@Override
	public void onChangeListMessageSize(int sizeListMessage) {
		ViewGroup.LayoutParams params = lvMessages.getLayoutParams();
		params.height = sizeListMessage;
		lvMessages.setLayoutParams(params);

		
	}

	/**
	 * Hides the recording overlay, then adds the recorded message the same way
	 * updateListMessageAfterSendAudio does.
	 */
	@Override
	public void onButtonDoneClick(IMMessage message) {
		vDimChatVoice.setVisibility(View.GONE);
		
		Common.isChatted = true;
		if (message != null) {
			if (message.getState() == 1) {
				message = Common.messageDb.getMessageById(String
						.valueOf(message.getId()));
			}

			if (lstMessages != null) {
				lstMessages.add(message);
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
			saveAudio(message);

		}
	}

	@Override
	public void onButtonCancelClick() {
	}

	/**
	 * While recording, the side panel cannot slide, and an overlay that swallows taps covers the
	 * chat. Its height comes from chat_top_offset, defaulting to Common.topOffsetKeyboardDefault.
	 */
	@Override
	public void startRecording() {
		getSlidingMenu().setSlidingEnabled(false);
		vDimChatVoice.setVisibility(View.VISIBLE);
		vDimChatVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		int mTopOffset = Common.preferences.getInt("chat_top_offset", Common.topOffsetKeyboardDefault);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vDimChatVoice
				.getLayoutParams();
		params.height = mTopOffset;
		vDimChatVoice.setLayoutParams(params);
		
	}

	/**
	 * Re-enables the side panel and removes the recording overlay.
	 */
	@Override
	public void stopRecording() {
		getSlidingMenu().setSlidingEnabled(true);
		
		vDimChatVoice.setVisibility(View.GONE);
		
	}
}
