/*
 * Shows one user's profile with name, gender, phone, status message, avatar and online state, plus
 * buttons to message, add, cancel or delete a friend, and a switch for blocking. onResume
 * registers local broadcast receivers first, then loads the contact from the UserManager cache,
 * falling back to a DataHandler lookup in messageDb and then a server request, and asks the server
 * for the block relationship. Each network action is sent as a Packet, and its result comes back
 * as a local broadcast that the receivers filter by mUserId before updating mContact, the buttons
 * and the block database. onPause unregisters the receivers and stops the one-minute status timer,
 * and user id 1 gets a fixed online status with several views hidden.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.more.ViewPhotoActivity;
import com.zalbetia.activity.solo.CallFromActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.LocalImageLoader;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.handler.UserHandler;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Personal;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.view.CustomSwitch;
import com.zalbetia.view.dialog.MDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own DataHandler CallBack: doWork and end dispatch on the action string stored first
 * in the params array. onClick handles the views registered with this as their listener.
 */
public class FriendInfoActivity extends CusActionbarActivity implements CallBack
{
	/**
	 * Public because the static updateNewFriend puts it first in the params array, and any
	 * CallBack it is given must recognise it in doWork.
	 */
	public static final String UPDATE_NEW_FRIEND = "update_new_friend";

	private ActionBar				mActionBar;
	/**
	 * Id of the user shown. It stays 0 when neither the intent nor the saved state supplies one,
	 * and onResume then skips the block-type lookup because it requires a value above 0.
	 */
	private int						mUserId;
	/**
	 * Starts null and is replaced by the cache lookup, the database lookup or a GET_USER_INFO
	 * broadcast. The click and block paths check it for null first.
	 */
	private Contact					mContact;
	private ImageView				imAvatar;
	private TextView				tvMind, tvGender, tvName, tvStatus, tvPhoneNumber, btnMessage, btnCall, btnAddFriend;
	private String					mFullname;

	private DisplayImageOptions		mOptions;

	private TimerTask				timerTask;
	private Timer					timer;
	private Handler					handler	= new Handler();

	private BroadcastReceiver		getUserInfoReceiver;
	private BroadcastReceiver		makeFriendReceiver;
	private BroadcastReceiver		makeFriendFailReceiver;
	private BroadcastReceiver		unFriendReceiver;
	private BroadcastReceiver		presenceReceiver;
	/**
	 * Action key for the background database lookup, compared in doWork and end.
	 */
	private final String			GET_USER_INFO			= "get_user_info";
	private BroadcastReceiver		updateInfoReceiver;
	private BroadcastReceiver		blockUserReceiver;
	private BroadcastReceiver		unlockUserReceiver;
	private BroadcastReceiver		viewblockUserReceiver;
	private CustomSwitch			btnBlock;
	/**
	 * State the user asked for on the switch, compared with blockType to decide whether a request
	 * is needed.
	 */
	private boolean					isBlockMessage;
	/**
	 * Last known block type: 3 after a successful block, 0 after an unblock, or the type carried
	 * by a relationship broadcast.
	 */
	private int						blockType;
	/**
	 * Starts true, so the photo viewer cannot open until one avatar load has succeeded.
	 */
	private boolean					isLoadAvatarFailed		= true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_info);
		initActionbar();
		// Intent extras win; the saved bundle is read only when the intent carries no extras at
		// all.
		Bundle params = getIntent().getExtras();
		if (params != null)
		{
			mUserId = params.getInt("userId");
		}
		else if (savedInstanceState != null)
		{
			mUserId = savedInstanceState.getInt("userId");
		}
		imAvatar = (ImageView) findViewById(R.id.im_avatar);
		findViewById(R.id.v_avatar).setOnClickListener(this);
		tvMind = (TextView) findViewById(R.id.tv_mind);
		btnMessage = (TextView) findViewById(R.id.btn_message);
		btnMessage.setOnClickListener(this);
		tvGender = (TextView) findViewById(R.id.tv_gender);
		tvName = (TextView) findViewById(R.id.et_name);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		tvStatus.setHintTextColor(Color.GRAY);
		tvPhoneNumber = (TextView) findViewById(R.id.tv_phonenumber);
		btnBlock = (CustomSwitch) findViewById(R.id.btn_block);
		// The switch starts unchecked and disabled until a block type is known from the database
		// or the server.
		btnBlock.setCheck(false);
		btnBlock.setEnable(false);
		btnAddFriend = (TextView) findViewById(R.id.btn_add_friend);
		btnAddFriend.setOnClickListener(this);
		btnCall = (TextView) findViewById(R.id.btn_call);
		btnCall.setOnClickListener(this);
		if (mUserId == 1)
		{
			btnCall.setVisibility(View.GONE);
		}
		btnCall.setVisibility(View.GONE);
		// Checking the switch asks for confirmation before blocking. Unchecking applies at once,
		// with no dialog.
		btnBlock.setOnClickSwitch(new CustomSwitch.OnClickSwitch()
		{
			@Override
			public void onClick()
			{
				if (btnBlock.getIsCheck())
				{
					isBlockMessage = true;
					MDialog dialog = new MDialog(FriendInfoActivity.this, getString(R.string.block));
					dialog.setContent(getString(R.string.block_contact));
					dialog.setNegative(getString(R.string.cancel), new MDialog.BtnDialogListener()
					{

						@Override
						public void onClick()
						{
							// Cancelling only reverts the switch, and nothing is sent.
							btnBlock.setCheck(false);
						}
					});
					dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener()
					{

						@Override
						public void onClick()
						{
							// Skips the request when the wanted state already matches blockType.
							// For example, blockType 3 with isBlockMessage true gives isNotChange
							// true, so nothing is sent, while blockType 0 gives false and
							// blockUser(mUserId, 3) runs. Any other blockType, such as 4 or 5,
							// always sends.
							boolean isNotChange = false;
							switch (blockType)
							{
								case 0:
									isNotChange = !isBlockMessage;
									break;
								case 3:
									isNotChange = isBlockMessage;
									break;
								default:
									break;
							}
							if (!isNotChange)
							{
								if (isBlockMessage)
								{
									blockUser(mUserId, 3);
								}
								else
								{
									unBlockUser(mUserId);
								}
							}
						}
					});
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				else
				{
					// Same check for unchecking. With blockType 0 this gives isNotChange = !false
					// = true, so nothing is sent; with blockType 3 it gives false and unBlockUser
					// runs.
					isBlockMessage = false;
					boolean isNotChange = false;
					switch (blockType)
					{
						case 0:
							isNotChange = !isBlockMessage;
							break;
						case 3:
							isNotChange = isBlockMessage;
							break;
						default:
							break;
					}
					if (!isNotChange)
					{
						if (isBlockMessage)
						{
							blockUser(mUserId, 3);
						}
						else
						{
							unBlockUser(mUserId);
						}
					}
				}
			}
		});
		// For user 1 the status is fixed to online. The later mUserId != 1 checks in the presence,
		// fill and timer paths keep this text from being overwritten.
		if (mUserId == 1)
		{
			tvStatus.setText(getString(R.string.online));
			tvStatus.setTextColor(getResources().getColor(R.color.app_color));
			findViewById(R.id.v_more_info).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The event is passed on first and its result is always returned, so this check never
		// consumes the tap. It only opens the photo when no view took the press and it lands
		// strictly inside the avatar's screen bounds.
		boolean ret = super.dispatchTouchEvent(ev);
		// The bounds are exclusive. With the avatar at x 100 and width 80, only taps with 100 < x
		// < 180 qualify.
		if (!ret && ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			int[] scoord = new int[2];
			imAvatar.getLocationOnScreen(scoord);
			if (ev.getX() > scoord[0] && ev.getX() < scoord[0] + imAvatar.getWidth() && ev.getY() > scoord[1]
					&& ev.getY() < scoord[1] + imAvatar.getHeight() && mContact != null)
			{
				Intent viewPhotoIntent = new Intent(this, ViewPhotoActivity.class);
				// Same rule as the v_avatar click. The small avatar URL plus ".1280.jpg" is
				// preferred, and the full avatar is used only when the small one is null.
				String picture = mContact.getAvatar();
				if (mContact.getAvatarSmall() != null)
				{
					picture = mContact.getAvatarSmall() + ".1280.jpg";
				}
				// A bare ".1280.jpg" means the small avatar was an empty string. The viewer also
				// stays closed while the last avatar load failed.
				if(picture != null && !picture.equals(".1280.jpg") && !isLoadAvatarFailed){
					viewPhotoIntent.putExtra("photo_path", picture);
					startActivity(viewPhotoIntent);
				}
			}
		}
		return ret;
	}

	/**
	 * Replaces the standard title with the actionbar_left layout; its home button runs the same
	 * back handling as the system back key.
	 */
	private void initActionbar()
	{
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.contact_info_menu);
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Receivers are registered before any request below, so replies to those requests have a
		// receiver waiting.
		setBackground();
		registerReceiver();
		// The spinner shows and the switch hides until a block type is known. Database types 0 and
		// 3 end this at once; other types wait for the VIEW_BLOCK_USER broadcast.
		findViewById(R.id.pr_loading).setVisibility(View.VISIBLE);
		btnBlock.setVisibility(View.GONE);
		if (mUserId > 0)
		{
			int typeBlock = Common.userDb.isBlockUser(mUserId);
			if (typeBlock == 0)
			{
				btnBlock.setCheck(false);
				findViewById(R.id.pr_loading).setVisibility(View.GONE);
				btnBlock.setVisibility(View.VISIBLE);
			}
			else if (typeBlock == 3)
			{
				// The switch is enabled only around setCheck(true) and then disabled again. It
				// stays checked but locked until the relationship reply enables it.
				btnBlock.setEnable(true);
				btnBlock.setCheck(true);
				btnBlock.setEnable(false);
				findViewById(R.id.pr_loading).setVisibility(View.GONE);
				btnBlock.setVisibility(View.VISIBLE);
			}
		}
		// A cache miss shows a progress dialog and starts the database lookup. The dialog is
		// closed either in doneGetUserInfoFromDb or by the GET_USER_INFO receiver.
		mContact = UserManager.getInstance().getContactByUserId(mUserId, false);
		if (mContact == null)
		{
			showProgressDialog(R.string.loading);
			getUserInfoFromDb();
		}
		else
		{
			fillData(mContact);
		}
		// Clears the new-friend flag in the background and asks the server for the current block
		// relationship.
		updateNewFriend(this, this, mUserId);
		viewBlockStatus(mUserId);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Undoes each of the nine registrations made in onResume, so the next resume does not add
		// duplicate receivers.
		unRegisterReceiver();
		if (timer != null)
		{
			// Stops the status refresh that fillData scheduled.
			timer.cancel();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Also stops the timer here, after the activity has started finishing.
		if (timer != null)
		{
			timer.cancel();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		// Returns true for every item, including ones not handled here.
		return true;
	}

	private void registerReceiver()
	{
		// Each GET_USER_INFO broadcast dismisses the progress dialog, even one for another user.
		// For a matching user, mContact is replaced whatever the purpose, but the views are
		// refilled only for purpose 8, the value doneGetUserInfoFromDb passes to the server
		// request.
		IntentFilter getUserInfoFilter = new IntentFilter(Notify.GET_USER_INFO.getValue());
		getUserInfoReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent data)
			{
				dismissProgressDialog();
				Contact contact = (Contact) data.getParcelableExtra("contact");
				if (contact != null && contact.getUserId() == mUserId)
				{
					mContact = contact;
					int purpose = data.getIntExtra("purpose", -1);
					if (purpose == 8)
					{
						fillData(mContact);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(getUserInfoReceiver, getUserInfoFilter);

		// Result 1 leaves a pending request (rel 1, cancel text), and result 2 makes the users
		// friends (rel 2, delete text). The success message is shown for any result code, and
		// LOAD_FRIEND is broadcast afterwards.
		IntentFilter makeFriendFilter = new IntentFilter(Notify.MAKE_FRIEND_DONE.getValue());
		makeFriendReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				dismissProgressDialog();
				int userId = intent.getIntExtra("userId", 0);
				if (userId == mUserId)
				{
					int r = intent.getIntExtra("result_code", 0);
					Utils.reportMessage(FriendInfoActivity.this, getString(R.string.add_friend_success));
					if (r == 1)
					{
						mContact.setRel(1);
						btnAddFriend.setText(R.string.cancel_request);
					}
					else if (r == 2)
					{
						mContact.setRel(2);
						btnAddFriend.setText(R.string.del_user);
					}
					LocalBroadcastManager.getInstance(FriendInfoActivity.this).sendBroadcast(
							new Intent(Notify.LOAD_FRIEND.getValue()));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendReceiver, makeFriendFilter);

		// Negative result codes: -2 marks the request as sent, -1 marks the users as friends and
		// names them by alias or full name, and -3 and -4 only set a message. Any other code
		// reports the empty text.
		IntentFilter makeFriendFailFilter = new IntentFilter(Notify.MAKE_FRIEND_FAIL.getValue());
		makeFriendFailReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				dismissProgressDialog();
				int userId = intent.getIntExtra("userId", 0);
				if (userId == mUserId)
				{
					String text = "";
					int r = intent.getIntExtra("result_code", 0);
					if (r == -2)
					{
						mContact.setRel(1);
						text = getString(R.string.friend_request_sent);
						btnAddFriend.setText(R.string.cancel_request);
					}
					else if (r == -1)
					{
						mContact.setRel(2);
						String name = mContact.getAliasName();
						if (name == null || name.length() == 0)
						{
							name = mContact.getFullName();
						}
						text = String.format(getString(R.string.is_friend), name);
						btnAddFriend.setText(R.string.del_user);
					}
					else if (r == -3)
					{
						text = getString(R.string.error_occured);
					}
					else if (r == -4)
					{
						text = getString(R.string.too_many_friend);
					}
					Utils.reportMessage(context, text);
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendFailReceiver, makeFriendFailFilter);

		IntentFilter unFriendFilter = new IntentFilter(Notify.UNFRIEND.getValue());
		unFriendReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent data)
			{
				dismissProgressDialog();
				// Defaults of -1 let a broadcast with missing extras match neither type nor any
				// user.
				int r = data.getIntExtra("result_code", -1);
				int type = data.getIntExtra("type", -1);
				int userId = data.getIntExtra("userId", -1);
				// type 2: delete friend
				if (type == 2 && userId == mUserId)
				{
					if (r == 1)
					{
						Utils.reportMessage(context, getString(R.string.delete_friend_success));
						mContact.setRel(0);
						btnAddFriend.setText(R.string.add_friend);
					}
					else
					{
						Utils.reportMessage(context, getString(R.string.delete_friend_fail));
					}
				}
				// type 1: cancel friend request
				if (type == 1 && userId == mUserId)
				{
					if (r == 1)
					{
						Utils.reportMessage(context, getString(R.string.cancel_friend_req_success));
						mContact.setRel(0);
						btnAddFriend.setText(R.string.add_friend);
					}
					else
					{
						Utils.reportMessage(FriendInfoActivity.this, getString(R.string.cancel_request_fail));
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(unFriendReceiver, unFriendFilter);

		// A nonzero status shows online. Zero shows the last visit time from the cached contact,
		// and a last visit date of 0 leaves the current text unchanged.
		IntentFilter presenceFilter = new IntentFilter(Notify.PRESENCE.getValue());
		presenceReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent data)
			{
				final int userId = data.getIntExtra("userId", 0);
				final int status = data.getIntExtra("status", 0);
				if (userId == mUserId)
				{
					if (status != 0)
					{
						if (mUserId != 1)
						{
							tvStatus.setText(R.string.online);
							tvStatus.setTextColor(getResources().getColor(R.color.app_color));
						}
					}
					else
					{
						Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
						if (contact != null)
						{
							long lastVisitDate = contact.getLastVisitDate();
							if (lastVisitDate != 0)
							{
								String strStatus = Utils.getTimeString(lastVisitDate, FriendInfoActivity.this);
								if (mUserId != 1)
								{
									tvStatus.setText(getString(R.string.last_online) + "  " + strStatus);
								}
							}
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver, presenceFilter);

		// Refills the whole screen from the cache when this user's data changes; a cache miss
		// leaves the screen as it is.
		IntentFilter updateInfoFilter = new IntentFilter(Notify.UPDATE_INFO.getValue());
		updateInfoReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent data)
			{
				int userId = data.getIntExtra("userId", 0);
				if (userId == mUserId)
				{
					Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
					if (contact != null)
					{
						fillData(contact);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(updateInfoReceiver, updateInfoFilter);
		
		// Result code 1 means success. blockType becomes 3, the switch is checked, and the
		// database is written only when its stored type differs and a contact is loaded. Any other
		// code only reports failure.
		IntentFilter blockUserFilter = new IntentFilter(Notify.BLOCK_USER.getValue());
		blockUserReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent data)
			{
				int resultCode = data.getIntExtra("result_code", -1);
				dismissProgressDialog();
				if (resultCode == 1)
				{
					blockType = 3;
					Utils.reportMessage(FriendInfoActivity.this, getString(R.string.block_msg_success));
					btnBlock.setCheck(true);
					if (Common.userDb.isBlockUser(mUserId) != blockType && mContact != null)
					{
						mContact.setBlockType(blockType);
						Common.userDb.insertOrUpdateBlock(mContact);
					}
				}
				else
				{
					Utils.reportMessage(FriendInfoActivity.this, getString(R.string.block_user_fail));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(blockUserReceiver, blockUserFilter);
		
		// Sets blockType to 0, unchecks the switch and removes the stored block when the database
		// still holds another type and a contact is loaded.
		IntentFilter unlockUserFilter = new IntentFilter(Notify.UN_BLOCK_USER.getValue());
		unlockUserReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent data)
			{
				blockType = 0;
				dismissProgressDialog();
				Utils.reportMessage(FriendInfoActivity.this, getString(R.string.unblock_user_success));
				btnBlock.setCheck(false);
				if (Common.userDb.isBlockUser(mUserId) != blockType && mContact != null)
				{
					Common.userDb.removeBlock(mContact);
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(unlockUserReceiver, unlockUserFilter);
		
		IntentFilter viewBlockUserFilter = new IntentFilter(Notify.VIEW_BLOCK_USER.getValue());
		viewblockUserReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent data)
			{
				// Types 0 and 4 leave the switch unchecked, while 3 and 5 check it. Any other
				// value leaves the switch as it was but still enables it and shows it.
				blockType = data.getIntExtra("type", 0);
				int userId = data.getIntExtra("userId", -1);
				if (userId == mUserId)
				{
					btnBlock.setEnable(true);
					btnBlock.setVisibility(View.VISIBLE);
					findViewById(R.id.pr_loading).setVisibility(View.GONE);
					switch (blockType)
					{
						case 0:
							btnBlock.setCheck(false);
							break;
						case 3:
							btnBlock.setCheck(true);
							break;
						case 4:
							btnBlock.setCheck(false);
							break;
						case 5:
							btnBlock.setCheck(true);
							break;
						default:
							break;
					}
					// The database is written only when its stored type differs. If no contact is
					// loaded yet, a bare Contact holding just the user id is stored; the screen's
					// contact stays unset until the lookup delivers it.
					if (Common.userDb.isBlockUser(mUserId) != blockType)
					{
						Contact block = mContact;
						if (block == null)
						{
							block = new Contact();
							block.setUserId(mUserId);
						}
						if (block != null)
						{
							block.setBlockType(blockType);
						}
						Common.userDb.insertOrUpdateBlock(block);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(viewblockUserReceiver, viewBlockUserFilter);
	}

	private void unRegisterReceiver()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(getUserInfoReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendFailReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(unFriendReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(blockUserReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(unlockUserReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(viewblockUserReceiver);
	}

	/**
	 * Queues the GET_USER_INFO action on a DataHandler. doWork does the database read, and end
	 * finishes the work through doneGetUserInfoFromDb.
	 */
	private void getUserInfoFromDb()
	{
		Object[] params = new Object[]
		{ GET_USER_INFO };
		DataHandler dataHandler = new DataHandler(this, this);
		dataHandler.execute(params);
	}

	private void doGetUserInfoFromDb()
	{
		// Writes mContact directly, so end can read the result without any handoff.
		mContact = Common.messageDb.getContactByUserId(mUserId);
	}

	private void doneGetUserInfoFromDb()
	{
		if (mContact != null)
		{
			dismissProgressDialog();
			fillData(mContact);
		}
		else
		{
			// Not found in the database: asks the server with purpose 8. The progress dialog stays
			// open until the GET_USER_INFO receiver dismisses it.
			Utils.getUserInfoFromServer(mUserId, 8);
		}
	}

	/**
	 * Static so other screens can clear the flag too. The given CallBack must route
	 * UPDATE_NEW_FRIEND to doUpdateNewFriend, as this class's doWork does.
	 */
	public static void updateNewFriend(Context context, CallBack callBack, int userId)
	{
		Object[] params = new Object[]
		{ UPDATE_NEW_FRIEND, userId };
		DataHandler dataHandler = new DataHandler(context, callBack);
		dataHandler.execute(params);
	}

	public static void doUpdateNewFriend(Context context, int userId)
	{
		Contact contact = Common.messageDb.getContactByUserId(userId);
		// Acts only when the flag is 1. It sets the flag to 0 and then broadcasts the user id, so
		// a repeated call finds 0 and does nothing.
		if (contact != null && contact.getIsNewFriend() == 1)
		{
			Common.messageDb.updateNewFriend(userId, 0);
			Intent intent = new Intent(Notify.UPDATE_NEW_FRIEND.getValue());
			intent.putExtra("userId", userId);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	private void fillData(Contact contact)
	{
		if (contact != null)
		{
			// Alias name first, with the full name used when the alias is null or empty.
			mFullname = contact.getAliasName();
			if (mFullname == null || mFullname.length() == 0)
			{
				mFullname = contact.getFullName();
			}
			// The status message and phone are written only when non-empty, so a blank value
			// leaves the previous text. A phone of "123" shows as "+123".
			if (contact.getStatusMessage() != null && contact.getStatusMessage().length() > 0)
			{
				tvMind.setText(contact.getStatusMessage());
			}
			tvName.setText(mFullname);
			if (contact.getPhoneNumber() != null && contact.getPhoneNumber().length() > 0)
			{
				tvPhoneNumber.setText("+" + contact.getPhoneNumber());
			}
			// These two fixed account names use the service avatar for loading, empty and failed
			// images and skip the gender line. Every other name gets plain cached options, with
			// sex 1 shown as female and any other value as male.
			if (mFullname.equals("BChat") || mFullname.equals("test.service"))
			{
				mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.service_avatar)
						.showImageForEmptyUri(R.drawable.service_avatar).showImageOnFail(R.drawable.service_avatar)
						.cacheInMemory(true).cacheOnDisk(true).build();
			}
			else
			{
				mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
				if (contact.getSex() == 1)
				{
					tvGender.setText(R.string.female);
				}
				else
				{
					tvGender.setText(R.string.male);
				}
			}

			if (mUserId != 1)
			{
				// A letter bitmap is shown first as a placeholder. A successful load replaces it
				// and clears isLoadAvatarFailed, and a failed load puts the letter bitmap back and
				// sets the flag.
				String character = Utils.getCharacterOfContact(contact);
				final Bitmap bitmap = Utils.createBitmapByCharacter(character, contact.getUserId(), true);
				imAvatar.setImageBitmap(bitmap);

				if (contact.getAvatarSmall() != null && !contact.getAvatarSmall().equals(""))
				{
					ImageLoader.getInstance().displayImage(contact.getAvatarSmall(), imAvatar, mOptions, new ImageLoadingListener()
					{

						@Override
						public void onLoadingStarted(String imageUri, View view)
						{
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason)
						{
							if (mUserId != 1)
							{
								isLoadAvatarFailed = true;
							}
							imAvatar.setImageBitmap(bitmap);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
							isLoadAvatarFailed = false;
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view)
						{
						}
					});
				}
			}
			else
			{
				// User 1 loads with no listener, so isLoadAvatarFailed is never cleared on this
				// path.
				ImageLoader.getInstance().displayImage(contact.getAvatarSmall(), imAvatar, mOptions, null);
			}

			if (contact.getStatus() != 0)
			{

				if (mUserId != 1)
				{
					tvStatus.setText(R.string.online);
					tvStatus.setTextColor(getResources().getColor(R.color.app_color));
				}
			}
			else
			{
				long lastVisitDate = contact.getLastVisitDate();
				if (lastVisitDate != 0)
				{
					String strStatus = Utils.getTimeString(lastVisitDate, this);
					if (mUserId != 1)
					{
						tvStatus.setText(getString(R.string.last_online) + "  " + strStatus);
					}
				}
			}
			// Refresh the online status every minute
			if (timer != null)
			{
				// Cancels any earlier timer so repeated fillData calls do not stack refresh tasks.
				timer.cancel();
			}
			timer = new Timer();
			timerTask = new TimerTask()
			{

				@Override
				public void run()
				{
					// Timer runs its task on its own thread, so each tick posts to handler, which
					// the activity created, to update the views on the main thread.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Contact contact = UserManager.getInstance().getContactByUserId(mUserId, false);
							if (contact != null)
							{
								if (contact.getStatus() != 0)
								{

									if (mUserId != 1)
									{
										tvStatus.setText(R.string.online);
										tvStatus.setTextColor(getResources().getColor(R.color.app_color));
									}
								}
								else
								{
									long lastVisitDate = contact.getLastVisitDate();
									if (lastVisitDate != 0)
									{
										String strStatus = Utils.getTimeString(lastVisitDate, FriendInfoActivity.this);
										if (mUserId != 1)
										{
											tvStatus.setText(getString(R.string.last_online) + "  " + strStatus);
										}
									}
								}
							}
						}
					});
				}
			};
			// Delay 0 runs the first refresh at once, and later runs follow every 60000 ms, which
			// is one minute.
			timer.schedule(timerTask, 0, 60000);
			// rel 2 shows delete, 1 shows cancel request, and any other value except -1 shows add
			// friend. For example, rel 1 sets the cancel_request text. relType is then reset to
			// -1.
			relType = contact.getRel();
			if (relType != -1)
			{
				if (relType == 2)
				{
					btnAddFriend.setText(R.string.del_user);
				}
				else if (relType == 1)
				{
					btnAddFriend.setText(R.string.cancel_request);
				}
				else
				{
					btnAddFriend.setText(R.string.add_friend);
				}
				relType = -1;
			}
		}
	}

	/**
	 * Starts at 2 but is overwritten in fillData before being read, and used only there.
	 */
	private int	relType	= 2;

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_call:
				Intent intent = new Intent(this, CallFromActivity.class);
				intent.putExtra("userId", mUserId);
				startActivity(intent);
				break;
			case R.id.v_avatar:
				if (mContact != null)
				{
					Intent viewPhotoIntent = new Intent(this, ViewPhotoActivity.class);
					String picture = mContact.getAvatar();
					if (mContact.getAvatarSmall() != null)
					{
						picture = mContact.getAvatarSmall() + ".1280.jpg";
					}
					if(picture != null && !picture.equals(".1280.jpg") && !isLoadAvatarFailed){
						viewPhotoIntent.putExtra("photo_path", picture);
						startActivity(viewPhotoIntent);
					}
				}
				break;
			case R.id.btn_add_friend:
				// Nothing happens until a contact is loaded. rel 2 confirms and then sends
				// unfriend type 2, rel 0 sends MAKE_FRIEND at once with an empty username and
				// content, and rel 1 confirms and then sends unfriend type 1. Each result arrives
				// through the receivers registered in onResume.
				if (mContact != null)
				{
					if (mContact.getRel() == 2)
					{
						MDialog dialog = new MDialog(this, getString(R.string.warning));
						dialog.setContent(getString(R.string.delete_contact));
						dialog.setNegative(getString(R.string.cancel), null);
						dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener()
						{

							@Override
							public void onClick()
							{
								showProgressDialog(getString(R.string.loading));
								Utils.unFriend(mContact.getUserId(), 2);
							}
						});
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
					else if (mContact.getRel() == 0)
					{
						showProgressDialog(R.string.loading);
						Packet packet = new Packet(ServiceType.MAKE_FRIEND);
						packet.setField("to", mUserId);
						packet.setField("toUsername", "");
						packet.setField("content", "");
						PacketSenderThread.getInstance().send(packet);
					}
					else if (mContact.getRel() == 1)
					{
						String name = mContact.getAliasName();
						if (name == null || name.length() == 0)
						{
							name = mContact.getFullName();
						}
						MDialog dialog = new MDialog(this, getString(R.string.warning));
						dialog.setContent(getString(R.string.cancel_friend_request, name));
						dialog.setNegative(getString(R.string.cancel), null);
						dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener()
						{

							@Override
							public void onClick()
							{
								showProgressDialog(R.string.loading);
								Utils.unFriend(mUserId, 1);
							}
						});
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				}
				break;
			case R.id.btn_message:
				Intent intent1 = new Intent(this, ChatActivity.class);
				intent1.putExtra("userId", mUserId);
				startActivity(intent1);
				break;
			default:
				break;
		}

	}

	/**
	 * Nothing is needed before the background work starts.
	 */
	@Override
	public void start()
	{
	}

	@Override
	public void doWork(Object... params)
	{
		// params[0] is always the action string. UPDATE_NEW_FRIEND also expects an Integer user id
		// at params[1].
		String strAction = (String) params[0];
		if (strAction.equals(GET_USER_INFO))
		{
			doGetUserInfoFromDb();
		}
		else if (strAction.equals(UPDATE_NEW_FRIEND))
		{
			int userId = (Integer) params[1];
			doUpdateNewFriend(this, userId);
		}

	}

	@Override
	public void end(Object[] params)
	{
		String action = (String) params[0];
		// Only the database lookup has a completion step. UPDATE_NEW_FRIEND finishes entirely in
		// doWork.
		if (action.equals(GET_USER_INFO))
		{
			doneGetUserInfoFromDb();
		}
	}

	private void blockUser(int targetUser, int type)
	{
		// The progress dialog is dismissed by the BLOCK_USER receiver, whatever the result.
		showProgressDialog(R.string.loading);
		Packet packet = new Packet(ServiceType.BLOCK_USER);
		packet.setField("targetUser", targetUser);
		packet.setField("type", type);
		PacketSenderThread.getInstance().send(packet);
	}

	private void unBlockUser(int targetUser)
	{
		// The UN_BLOCK_USER receiver dismisses this dialog.
		showProgressDialog(R.string.loading);
		Packet packet = new Packet(ServiceType.UNBLOCK_USER);
		packet.setField("targetUser", targetUser);
		PacketSenderThread.getInstance().send(packet);
	}

	private void viewBlockStatus(int targetUser)
	{
		// No progress dialog is shown here. The spinner from onResume is hidden by the
		// VIEW_BLOCK_USER receiver when the reply matches this user.
		Packet packet = new Packet(ServiceType.GET_RELATIONSHIP_WITH_USER);
		packet.setField("targetUser", targetUser);
		PacketSenderThread.getInstance().send(packet);
	}
	
	public void setBackground(){
		// Uses the shown user's theme. When that user has no Personal record, or the theme is null
		// or empty, the signed-in user's record (Common.userId) is used instead. If both are
		// missing, no background is loaded.
		UserHandler profileHandler = UserHandler.getInstance(getBaseContext());
		Personal personal = profileHandler.getPersonalByUserId(mUserId);
		if(personal == null){
			personal = profileHandler.getPersonalByUserId(Common.userId);
		}
		if(personal != null && (personal.getTheme() == null || personal.getTheme().equals(""))){
			personal = profileHandler.getPersonalByUserId(Common.userId);
		}
		if(personal != null && personal.getTheme() != null){
			LocalImageLoader.getInstance_2().loadImage(personal.getTheme(), new ImageLoadingListener() {

				public void onLoadingCancelled(String imageUri, View view) {
				}

				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if(loadedImage != null){
						// The loaded image is scaled to the full screen size and set to repeat on
						// both axes before it is placed in the theme view.
						BitmapDrawable tileBitmap = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(loadedImage, Common.screenSize.x, Common.screenSize.y, false));
					    tileBitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					    ((ImageView)findViewById(R.id.theme)).setImageDrawable(tileBitmap);
					}
				}

				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				public void onLoadingStarted(String imageUri, View view) {
				}
			});
		}
	}
}
