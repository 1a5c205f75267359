/*
 * Lets the user pick a contact or a conversation and forward one stored message to it, copying it
 * as a new outgoing message. onCreate loads the source message by the id in the intent, and
 * onResume loads contacts and conversations through DataHandler, which passes each action's params
 * array to doWork and then to end. A list tap opens a confirm dialog, and OK takes a file path
 * (sendFileToUser or sendFileGroup) or an audio path (sendAudio or sendAudioGroup), chosen by the
 * source message's type. Each path saves an attachment, a message and a conversation row, then
 * hands the message to Common.mSendPacketBusiness. The file paths end by opening the target chat
 * screen and finishing this one.
 */
package com.zalbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.adapter.ContactAdapter;
import com.zalbetia.adapter.ConversationAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Attachment;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;
import com.zalbetia.view.dialog.MDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the CallBack for every DataHandler it creates, so doWork and end below must recognise
 * each action string used in the params arrays.
 */
public class ForwardActivity extends CusActionbarActivity implements CallBack {
	// Component view
	private ListView lvContact, lvConversation;
	/**
	 * The two search boxes filter their own tab: contacts are filtered directly in the watcher,
	 * and conversations through a DataHandler round trip.
	 */
	private EditText etSearchContact, etSearchConversation;
	/**
	 * Shown only when a non-empty search returns no rows, and hidden again when the box is
	 * cleared.
	 */
	private TextView tvNoresultContact, tvNoresultConversation;
	private TextView vTabContact, vTabConversation;
	/**
	 * vTab becomes visible only once conversations have loaded; vContact and vConversation are the
	 * two tab bodies, and exactly one is shown at a time.
	 */
	private View vTab, vContact, vConversation;

	// Data and parameter send
	private Contact contact;
	/**
	 * The message being forwarded, looked up once in onCreate; every send path reads its path,
	 * type, duration, file URL and file size, and the copies it creates are new IMMessage objects.
	 */
	private IMMessage imMessage;
	private ContactAdapter contactAdapter;
	private ConversationAdapter conversationAdapter;

	/**
	 * Read from the "msgForwardId" extra, with -1 when the extra is absent.
	 */
	private int msgForwardId;
	/**
	 * forwardId and forwardName come from the intent and are stamped onto every forwarded copy as
	 * the forward-from id and name.
	 */
	private int forwardId;
	private String forwardName;

	/**
	 * Full friend list, rebuilt on each load in doGetContacts; the contact search filters this
	 * list and never changes it.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Full conversation list from the database, given a short display date in doneGetConversations
	 * before it is shown.
	 */
	private List<Conversation> conversations = new ArrayList<Conversation>();
	/**
	 * Result of the last contact search, with headers added by Utils.addContactHeader.
	 */
	private List<Contact> searchContacts = new ArrayList<Contact>();
	/**
	 * Built in doSearchConversations by merging the name matches and message matches below, and
	 * shown by doneSearchConversations.
	 */
	private List<Conversation> searchConversations = new ArrayList<Conversation>();
	private List<String> searchNameConversations = new ArrayList<String>();
	private List<IMMessage> searchMessageConversation = new ArrayList<IMMessage>();

	/**
	 * Holds whichever tab view is active, so a tap on the tab that is already selected leaves the
	 * screen unchanged.
	 */
	private View currentTabSelected;

	// Background actions run through DataHandler
	private static final String GET_CONTACTS = "get_contacts";
	/**
	 * These action keys sit at params[0]; doWork and end pick their branch by equals on them, so
	 * an unknown key does nothing in either.
	 */
	private static final String GET_CONVERSATIONS = "get_conversations";
	private static final String SEARCH_CONVERSATIONS = "get_search_conversations";
	private static final String SAVE_FILE_USER = "save_file_user";
	private static final String SAVE_FILE_GROUP = "save_file_group";
	private static final String SAVE_AUDIO_USER = "save_audio_user";
	private static final String SAVE_AUDIO_GROUP = "save_audio_group";

	/**
	 * The message lookup comes before the intent extras are copied onto it, because the
	 * forward-from fields are set on the loaded object.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forward);

		// The id picks the stored message through Common.messageDb; with the -1 default the lookup
		// runs with that value.
		msgForwardId = getIntent().getIntExtra("msgForwardId", -1);
		imMessage = Common.messageDb.getMessageByMsgId(msgForwardId);
		if (imMessage == null) {
			finish();
		}
		// The forward-from id defaults to 0 when the extra is missing, while forwardName stays
		// null in that case.
		try {
			forwardId = getIntent().getIntExtra("forwardId", 0);
			forwardName = getIntent().getStringExtra("forwardName");
			imMessage.setForwardFromId(getIntent().getIntExtra("forwardId", 0));
			imMessage.setForwardFromName(getIntent().getStringExtra("forwardName"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Views must be bound in setComponentView before setListenerView attaches listeners to
		// them, so this order is required.
		initActionbar();
		setComponentView();
		setListenerView();
	}

	/**
	 * Runs the data work for each action; params after index 0 are read by position, so their
	 * layout must match the arrays built in getContacts, searchConversations, saveFileUser,
	 * saveFileGroup, saveAudioUser and saveAudioGroup.
	 */
	@Override
	public void doWork(Object... params) {
		String action = (String) params[0];
		if (action.equals(GET_CONTACTS)) {
			doGetContacts();
		} else if (action.equals(GET_CONVERSATIONS)) {
			doGetConversations();
		} else if (action.equals(SEARCH_CONVERSATIONS)) {
			String keyword = (String) params[1];
			doSearchConversations(keyword);
		} else if (action.equals(SAVE_FILE_USER)) {
			// For SAVE_FILE_USER the layout is: 1 message, 2 file path, 3 type, 4 name, 5 contact.
			IMMessage imMessage = (IMMessage) params[1];
			String filepath = (String) params[2];
			int type = (Integer) params[3];
			String name = (String) params[4];
			Contact contact = (Contact) params[5];
			doSaveFileUser(imMessage, filepath, type, name, contact);
		} else if (action.equals(SAVE_FILE_GROUP)) {
			// For SAVE_FILE_GROUP the layout is the same as the user case, with 5 message type and
			// 6 group.
			IMMessage imMessage = (IMMessage) params[1];
			String filepath = (String) params[2];
			int type = (Integer) params[3];
			String name = (String) params[4];
			int messageType = (Integer) params[5];
			Group group = (Group) params[6];
			doSaveFileGroup(imMessage, filepath, type, name, messageType, group);
		} else if (action.equals(SAVE_AUDIO_USER)) {
			// Audio arrays are shorter: 1 message and 2 the contact or group.
			IMMessage imMessage = (IMMessage) params[1];
			Contact contact = (Contact) params[2];
			doSaveAudioUser(contact, imMessage);
		} else if (action.equals(SAVE_AUDIO_GROUP)) {
			IMMessage imMessage = (IMMessage) params[1];
			Group group = (Group) params[2];
			doSaveAudioGroup(group, imMessage);
		}

	}

	/**
	 * Follows doWork for the same params array and updates the UI; the indexes read here (5, 6, 2)
	 * must point at the contact or group in the matching save arrays.
	 */
	@Override
	public void end(Object[] params) {
		String action = (String) params[0];
		if (action.equals(GET_CONTACTS)) {
			doneGetContacts();
		} else if (action.equals(GET_CONVERSATIONS)) {
			doneGetConversations();
		} else if (action.equals(SEARCH_CONVERSATIONS)) {
			doneSearchConversations();
		} else if (action.equals(SAVE_FILE_USER)) {
			doneSaveFileUser((Contact) params[5]);
		} else if (action.equals(SAVE_FILE_GROUP)) {
			doneSaveFileGroup((Group) params[6]);
		} else if (action.equals(SAVE_AUDIO_GROUP)) {
			// Both audio results reuse the file "done" handlers, so audio forwards also open the
			// chat screen and close this one.
			doneSaveFileGroup((Group) params[2]);
		} else if (action.equals(SAVE_AUDIO_USER)) {
			doneSaveFileUser((Contact) params[2]);
		}
	}

	/**
	 * Swaps the action bar for a custom left-aligned layout, so the title and home button are
	 * looked up by id once that layout is set.
	 */
	private void initActionbar() {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.forward_file);
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The custom home button behaves like the system back key, which also runs the
				// unregister step in onBackPressed.
				onBackPressed();
			}
		});
	}

	/**
	 * Binds the views, opens on the contact tab and hides the conversation body; the tab
	 * backgrounds are left as the layout defines them.
	 */
	private void setComponentView() {
		vTabContact = (TextView) findViewById(R.id.tab_mini_contact);
		vTabConversation = (TextView) findViewById(R.id.tab_mini_conversation);
		vTab = findViewById(R.id.v_tab_mini);
		tvNoresultContact = (TextView) findViewById(R.id.tv_no_result_contact);
		tvNoresultConversation = (TextView) findViewById(R.id.tv_no_result_conversation);

		lvContact = (ListView) findViewById(R.id.lv_contact);
		lvConversation = (ListView) findViewById(R.id.lv_conversation);

		etSearchContact = (EditText) findViewById(R.id.et_search_contact);
		etSearchConversation = (EditText) findViewById(R.id.et_search_conversation);

		vContact = findViewById(R.id.v_contact);
		vConversation = findViewById(R.id.v_conversation);

		// init tab current
		currentTabSelected = vTabContact;
		vContact.setVisibility(View.VISIBLE);
		vConversation.setVisibility(View.GONE);
	}

	/**
	 * Wires the two tab toggles, the two list taps that start a forward, and the two search boxes.
	 */
	private void setListenerView() {
		vTabContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The guard makes the toggle one way: only a switch from the conversation tab
				// restyles both tabs and swaps which body is visible.
				if (currentTabSelected == vTabConversation) {
					currentTabSelected = vTabContact;
					vTabContact.setBackgroundResource(R.drawable.tab_mini_contacts_s);
					vTabContact.setTextColor(getResources().getColor(R.color.white));
					vTabConversation.setBackgroundResource(R.drawable.tab_mini_groups_n);
					vTabConversation.setTextColor(getResources().getColor(R.color.dark_light));
					vContact.setVisibility(View.VISIBLE);
					vConversation.setVisibility(View.GONE);
				}
			}
		});
		vTabConversation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (currentTabSelected == vTabContact) {
					currentTabSelected = vTabConversation;
					vTabContact.setBackgroundResource(R.drawable.tab_mini_contacts_n);
					vTabContact.setTextColor(getResources().getColor(R.color.dark_light));
					vTabConversation.setBackgroundResource(R.drawable.tab_mini_groups_s);
					vTabConversation.setTextColor(getResources().getColor(R.color.white));
					vContact.setVisibility(View.GONE);
					vConversation.setVisibility(View.VISIBLE);
				}
			}
		});
		lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				try {
					// contactAdapter.get returns the row behind the tapped position; an exception
					// here, for example on a header row, is caught and only printed.
					final Contact contact = contactAdapter.get(position);
					// Contacts with type 1 are skipped, so tapping them opens no dialog.
					if (contact.getType() != 1) {
						// The display name falls back to the full name when the alias is null or
						// empty, as everywhere else in this class.
						String fullname = contact.getAliasName();
						if (fullname == null) {
							fullname = contact.getFullName();
						} else {
							if (fullname.length() == 0) {
								fullname = contact.getFullName();
							}
						}
						MDialog dialog = new MDialog(ForwardActivity.this, getString(R.string.forward));
						dialog.setContent(getString(R.string.forward_file_to) + " " + fullname);
						dialog.setNegative(getString(R.string.cancel), null);
						dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

							@Override
							public void onClick() {
								// Takes the last "/" segment of the source path as the file name,
								// so "/sdcard/a/b.jpg" gives "b.jpg"; a null path leaves the name
								// empty.
								String filename = "";
								if (imMessage.getPath() != null) {
									String[] strArray = imMessage.getPath().split("/");
									if (strArray != null && strArray.length > 0)
										filename = strArray[strArray.length - 1];
								}
								int messageType = imMessage.getType();
								// Types 7, 8 and 12 go to the audio path; every other type is sent
								// as a file after 4 and 11 are folded into 3 and 15 into 14.
								if (imMessage.getType() != 8
										&& imMessage.getType() != 12 && imMessage.getType() != 7) {
									if (messageType == 4 || messageType == 11) {
										messageType = 3;
									}
									if (messageType == 15) {
										messageType = 14;
									}
									// The file URL of the source message is passed as the file
									// path, and the folded type is passed twice, as both the
									// conversation type and the message type.
									sendFileToUser(imMessage.getFileUrl(), filename, messageType, messageType, null, contact);
								} else {
									// Duration is converted to an int in milliseconds, so a stored
									// 2.5 becomes 2500.
									sendAudio(contact, imMessage.getPath(), (int) (1000.0 * imMessage.getDuration()));
								}
							}
						});
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		lvConversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only chat types 1 (single user) and 3 (group) start a forward; other
				// conversations do nothing when tapped.
				Conversation conversation = (Conversation) conversationAdapter.getItem(position);
				int chatType = conversation.getChatType();
				if (chatType == 1) {
					try {
						// The recipient contact is looked up in three steps: UserManager's cache,
						// then the message database, then a bare Contact filled from the user
						// table. If the user row is also missing, the Contact keeps its default
						// fields.
						contact = UserManager.getInstance().getContactByUserId(conversation.getUserId(), false);
						if (contact == null) {
							contact = Common.messageDb.getContactByUserId(conversation.getUserId());
							if (contact == null) {
								contact = new Contact();
								User user = Common.userDb.getUserByUserId(conversation.getUserId());
								if (user != null) {
									contact.setFullName(user.getFullname());
									contact.setUserId(user.getUserId());
									contact.setAvatarSmall(user.getAvatarSmall());
								}
							}
						}

						// The result goes to the contact field, and the dialog below reads that
						// field when OK is tapped, not a local copy.
						if (contact.getType() != 1) {
							String fullname = contact.getAliasName();
							if (fullname == null) {
								fullname = contact.getFullName();
							} else {
								if (fullname.length() == 0) {
									fullname = contact.getFullName();
								}
							}
							MDialog dialog = new MDialog(ForwardActivity.this, getString(R.string.forward));
							dialog.setContent(getString(R.string.forward_file_to) + " " + fullname);
							dialog.setNegative(getString(R.string.cancel), null);
							dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

								@Override
								public void onClick() {
									String filename = "";
									if (imMessage.getPath() != null) {
										String[] strArray = imMessage.getPath().split("/");
										if (strArray != null && strArray.length > 0)
											filename = strArray[strArray.length - 1];
									}
									int messageType = imMessage.getType();
									if (imMessage.getType() != 8
											&& imMessage.getType() != 12 && imMessage.getType() != 7) {
										if (messageType == 4 || messageType == 11) {
											messageType = 3;
										}
										if (messageType == 15) {
											messageType = 14;
										}
										// Same type folding as in the contact list, with the
										// recipient taken from the conversation-derived contact.
										sendFileToUser(imMessage.getFileUrl(), filename, messageType, messageType, null, contact);
									} else {
										sendAudio(contact, imMessage.getPath(), (int) (1000.0 * imMessage.getDuration()));
									}
								}

							});
							dialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (chatType == 3) {
					// The group is built only from the conversation row, with the conversation's
					// user id reused as the group id, so only these three fields are set.
					final Group group = new Group();
					group.setGroupId(conversation.getUserId());
					group.setGroupName(conversation.getName());
					group.setAvatarSmall(conversation.getAvatar());
					MDialog dialog = new MDialog(ForwardActivity.this, getString(R.string.forward));
					dialog.setContent(getString(R.string.forward_file_to) + " " + group.getGroupName());
					dialog.setNegative(getString(R.string.cancel), null);
					dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

						@Override
						public void onClick() {
							String filename = "";
							if (imMessage.getPath() != null) {
								String[] strArray = imMessage.getPath().split("/");
								if (strArray != null && strArray.length > 0)
									filename = strArray[strArray.length - 1];
							}
							int messageType = imMessage.getType();
							if (imMessage.getType() != 8 && imMessage.getType() != 12
									&& imMessage.getType() != 7) {
								if (messageType == 4 || messageType == 11) {
									messageType = 3;
								}
								if (messageType == 15) {
									messageType = 14;
								}
								// sendFileGroup checks isContainMe on this constructed group
								// before anything is saved.
								sendFileGroup(imMessage.getFileUrl(), filename, messageType, messageType, null, group);
							} else {
								// The group id is also passed separately as the recipient id for
								// the audio message.
								sendAudioGroup(group, group.getGroupId(), imMessage.getPath(), (int) (1000.0 * imMessage.getDuration()));
							}
						}

					});
					dialog.show();
				}
			}
		});
		etSearchContact.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String newText = etSearchContact.getText().toString().trim();
				if (newText.length() == 0) {
					contactAdapter = new ContactAdapter(getBaseContext(), contacts, 0);
					contactAdapter.setMode(1);
					lvContact.setAdapter(contactAdapter);
					tvNoresultContact.setVisibility(View.GONE);
				} else {
					// Matches by name against the full list, never against the previous search
					// result, so deleting characters widens the search again.
					searchContacts = Utils.findContactByName(contacts, newText.trim());
					Utils.addContactHeader(searchContacts);
					contactAdapter = new ContactAdapter(getBaseContext(), searchContacts, 0);
					contactAdapter.setMode(1);
					lvContact.setAdapter(contactAdapter);
					if (searchContacts.size() != 0) {
						tvNoresultContact.setVisibility(View.GONE);
					} else {
						tvNoresultContact.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		etSearchConversation.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable et) {
				// An empty box restores the full list right away; any other text starts a
				// SEARCH_CONVERSATIONS round trip, and its results replace the adapter in
				// doneSearchConversations.
				String newText = etSearchConversation.getText().toString().trim();
				if (newText.length() == 0) {
					conversationAdapter = new ConversationAdapter(getBaseContext(), conversations);
					lvConversation.setAdapter(conversationAdapter);
					tvNoresultConversation.setVisibility(View.GONE);
				} else {
					searchConversations(newText);
				}
			}
		});
	}

	/**
	 * Contacts and conversations are reloaded on every resume, so a return to this screen shows
	 * fresh database state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
		getContacts();
		getConversations();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		unregisterReceiver();
	}

	private void registerReceiver() {

	}

	private void unregisterReceiver() {

	}

	// Process get Contact
	private void getContacts() {
		Object[] params = { GET_CONTACTS };
		DataHandler handler = new DataHandler(getBaseContext(), this);
		handler.execute(params);
	}

	/**
	 * Loads the current user's friends and removes the first contact whose user id is 1 before
	 * adding section headers. If no such contact exists, remove gets null, which does nothing on
	 * an ArrayList without null entries.
	 */
	private void doGetContacts() {
		// Get contacts
		contacts = Common.messageDb.getAllFriends(Common.userId);
		if (contacts != null) {
			Contact contactBChat = null;
			for (Contact contact : contacts) {
				if (contact.getUserId() == 1) {
					contactBChat = contact;
					break;
				}
			}
			contacts.remove(contactBChat);
		}
		Utils.addContactHeader(contacts);
	}

	/**
	 * The first load creates the adapter, and later loads swap the list into the existing one.
	 */
	private void doneGetContacts() {
		if (contactAdapter == null) {
			contactAdapter = new ContactAdapter(getBaseContext(), contacts, 0);
			lvContact.setAdapter(contactAdapter);
		} else {
			contactAdapter.setContacts(contacts);
		}
	}

	// Process get Conversation
	private void getConversations() {
		Object[] params = { GET_CONVERSATIONS };
		DataHandler dataHandler = new DataHandler(getBaseContext(), this);
		dataHandler.execute(params);
	}

	/**
	 * Runs in doWork, so the database read happens in DataHandler's work step; the list is
	 * prepared for display only in doneGetConversations.
	 */
	private void doGetConversations() {
		conversations = Common.messageDb.getListChat();
	}

	/**
	 * Reveals the tab strip only after conversations exist, then computes each row's short date
	 * from its stored datetime and attaches a new adapter.
	 */
	private void doneGetConversations() {
		vTab.setVisibility(View.VISIBLE);
		for (int i = 0; i < conversations.size(); i++) {
			Conversation conversation = conversations.get(i);
			String datetime = conversation.getDatetime();
			conversation.setShortDate(Utils.getConversationTime(datetime, getBaseContext()));
		}
		conversationAdapter = new ConversationAdapter(getBaseContext(), conversations);
		lvConversation.setAdapter(conversationAdapter);
	}

	// Process search Conversation
	private void searchConversations(String newText) {
		Object[] params = { SEARCH_CONVERSATIONS, newText };
		DataHandler dataHandler = new DataHandler(getBaseContext(), this);
		dataHandler.execute(params);
	}

	/**
	 * Collects name matches and message matches separately from the full conversation list, then
	 * Utils.mergeListConversation combines them against that list into searchConversations.
	 */
	private void doSearchConversations(String newText) {
		searchNameConversations.clear();
		searchMessageConversation.clear();
		searchConversations = new ArrayList<Conversation>();
		searchNameConversations = Utils.findConversationByName(conversations, newText.trim());
		searchMessageConversation = Utils.findConversationByMessage(conversations, newText.trim());
		searchConversations = Utils.mergeListConversation(conversations, searchNameConversations, searchMessageConversation);
	}

	/**
	 * Always replaces the adapter, so an empty result shows an empty list together with the
	 * no-result label.
	 */
	private void doneSearchConversations() {
		tvNoresultConversation.setVisibility(View.GONE);
		conversationAdapter = new ConversationAdapter(getBaseContext(), searchConversations);
		lvConversation.setAdapter(conversationAdapter);
		if (searchConversations.size() != 0) {
			tvNoresultConversation.setVisibility(View.GONE);
		} else {
			tvNoresultConversation.setVisibility(View.VISIBLE);
		}
	}

	// Process Forward File to User
	private void sendFileToUser(String filePath, String fileName, int type, int messageType, String text, Contact contact) {
		// Marks that a chat happened and takes the next global message id; the new message gets
		// the incremented value, so a counter at 41 gives 42.
		Common.isChatted = true;
		Common.messageId += 1;
		String message = "";
		// Type 3 gets the photo_message text. Type 7 would use the caller's text, which is null
		// from both click handlers, so all other types start with an empty text.
		if (messageType == 3) {
			message = getString(R.string.photo_message);
		} else if (messageType == 7) {
			if (text != null) {
				message = text;
			}
		}
		Date date = new Date();
		// Timestamps are stored as 14-digit strings from year down to second, in the device's
		// default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = format.format(date);
		// The final argument 1 marks a one-to-one message here, against 3 in the group variant;
		// the recipient is the contact's user id.
		IMMessage mMessage = new IMMessage(Common.userId, contact.getUserId(), message, strTime, messageType, 1);
		mMessage.setMsgId(Common.messageId);
		mMessage.setState(1);
		mMessage.setIsRead(1);
		mMessage.setPath(filePath);
		mMessage.setShortDate(DateTimeUtils.getTime(date));
		mMessage.setForwardFromId(forwardId);
		mMessage.setForwardFromName(forwardName);
		// The file size is copied from the source message, not measured, and the same source size
		// is sent to the server below.
		mMessage.setFileSize(imMessage.getFileSize());

		// For type 14 the file name is put in the text, which doSaveFileUser then copies into the
		// conversation preview.
		if (messageType == 14) {
			mMessage.setText(fileName);
		}
		saveFileUser(mMessage, filePath, type, fileName, contact);
	}

	/**
	 * The parameter named imMessage is the new copy, not the source message held in the field.
	 */
	private void saveFileUser(IMMessage imMessage, String filepath, int type, String name, Contact contact) {
		Object[] params = { SAVE_FILE_USER, imMessage, filepath, type, name, contact };
		DataHandler handler = new DataHandler(getBaseContext(), this);
		handler.execute(params);
	}

	/**
	 * Creates or updates the conversation for this contact, saves the attachment, inserts the
	 * message, links the attachment to the new message id, and finally sends the packet. The
	 * id-linking steps must run in this order, because the message id exists only after
	 * insertMessage.
	 */
	private void doSaveFileUser(IMMessage message, String filepath, int type, String name, Contact contact) {
		int conId = 0;
		boolean isExist = false;
		// An existing conversation keeps its row id for the update. A new one gets its id only
		// from saveConversation, and that id must be set on the message before insertMessage.
		Conversation conversation = Common.messageDb.getConversationByUserId(contact.getUserId());
		if (conversation != null) {
			isExist = true;
			conId = conversation.getId();
		} else {
			conversation = new Conversation();
		}
		conversation.setUserId(message.getToUserId());
		conversation.setText(message.getText());
		conversation.setDatetime(message.getDatetime());
		conversation.setType(type);
		conversation.setChatType(1);
		conversation.setMsgId(message.getMsgId());
		conversation.setMsgType(1);

		conversation.setShortDate(Utils.getConversationTime(message.getDatetime(), ForwardActivity.this));
		String fullname = contact.getAliasName();
		if (fullname == null) {
			fullname = contact.getFullName();
		} else {
			if (fullname.length() == 0) {
				fullname = contact.getFullName();
			}
		}
		conversation.setName(fullname);
		conversation.setAvatar(contact.getAvatarSmall());
		conversation.setState(1);

		if (isExist) {
			Common.messageDb.updateConversation(conversation);
		} else {
			conId = Common.messageDb.saveConversation(conversation);
		}

		File file = filepath != null ? new File(filepath) : null;
		// Size is stored in whole kilobytes, truncated, so a 5000-byte file records 4; a null path
		// records 0.
		int length = file != null ? (int) (file.length() / 1024.0) : 0;
		Attachment attachment = new Attachment();
		attachment.setFileSize(length);
		attachment.setType(0);
		attachment.setPath(filepath);
		attachment.setName(name);
		String filename = "";
		if (filepath != null) {
			String[] strArray = filepath.split("/");
			if (strArray != null && strArray.length > 0)
				filename = strArray[strArray.length - 1];
		}
		// This overwrites the name set from the name argument just above with the last segment of
		// filepath.
		attachment.setName(filename);
		int attachmentId = Common.messageDb.saveAttachment(attachment);
		message.setAttachment(attachmentId);
		message.setConversationId(conId);
		// Here imMessage is the source-message field, since the parameter is named message, so the
		// copy keeps the original file URL.
		message.setFileUrl(imMessage.getFileUrl());

		// Save message
		int id = Common.messageDb.insertMessage(message);
		message.setId(id);
		attachment.setMessageId(id);
		// The attachment was saved before the message existed, so its message id is filled in by
		// this second update.
		Common.messageDb.updateMessageId(attachment);
		message.setPath(filepath);

		// Map the message type to the file type sent to the server
		int typeSend = 1;
		if (message.getType() == 3 || message.getType() == 4 || message.getType() == 11) {
			typeSend = 1;
		} else if (message.getType() == 7 || message.getType() == 8 || message.getType() == 12) {
			typeSend = 2;
		} else if (message.getType() == 14 || message.getType() == 15) {
			typeSend = 8;
		}

		Common.mSendPacketBusiness.sendFileToUser(message, attachment.getName(), imMessage.getFileSize(), message.getFileUrl(), typeSend);
	}

	/**
	 * Flags the chat list to scroll to the end, opens the one-to-one chat with the same name
	 * fallback, and finishes so back does not return to the picker.
	 */
	private void doneSaveFileUser(Contact contact) {
		Common.isScrollListChatToBottom = true;
		Intent intent = new Intent(getBaseContext(), ChatActivity.class);
		intent.putExtra("userId", contact.getUserId());
		String fullName = contact.getAliasName();
		if (fullName == null) {
			fullName = contact.getFullName();
		} else {
			if (fullName.length() == 0) {
				fullName = contact.getFullName();
			}
		}
		intent.putExtra("fullname", fullName);
		intent.putExtra("avatar", contact.getAvatarSmall());
		startActivity(intent);
		finish();
	}

	// Process Forward File to Group
	private void sendFileGroup(String filePath, String fileName, int type, int messageType, String text, Group group) {
		if (group.isContainMe() == false) {
			Utils.reportMessage(getBaseContext(), getString(R.string.not_member_of_group));
		} else {
			Common.isChatted = true;
			Common.messageId += 1;
			Date date = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String strTime = format.format(date);
			String message = "";
			if (messageType == 3) {
				message = getString(R.string.photo_message);
			} else if (messageType == 7) {
				if (text != null) {
					message = text;
				}
			}
			IMMessage mMessage = new IMMessage(Common.userId, group.getGroupId(), message, strTime, messageType, 3);
			mMessage.setMsgId(Common.messageId);
			// Group copies start in state 6, where the one-to-one copies start in 1, and they
			// record the current user as the group sender.
			mMessage.setState(6);
			mMessage.setIsRead(1);
			mMessage.setPath(filePath);
			mMessage.setShortDate(DateTimeUtils.getTime(date));
			mMessage.setGroupFromId(Common.userId);
			mMessage.setForwardFromId(forwardId);
			mMessage.setForwardFromName(forwardName);
			mMessage.setFileSize(imMessage.getFileSize());

			if (messageType == 14) {
				mMessage.setText(fileName);
			}
			saveFileGroup(mMessage, filePath, type, fileName, messageType, group);
		}
	}

	/**
	 * Unlike the user variant, this DataHandler gets the activity as its context rather than the
	 * base context.
	 */
	private void saveFileGroup(IMMessage imMessage, String filepath, int type, String name, int messageType, Group group) {
		Object[] params = { SAVE_FILE_GROUP, imMessage, filepath, type, name, messageType, group };
		DataHandler handler = new DataHandler(ForwardActivity.this, this);
		handler.execute(params);
	}

	/**
	 * Mirrors doSaveFileUser for a group. The conversation is found by group id, its preview gets
	 * the "you" prefix, and its type comes from messageType.
	 */
	private void doSaveFileGroup(IMMessage message, String filepath, int type, String name, int messageType, Group group) {
		int conId = 0;
		boolean isExist = false;
		Conversation conversation = Common.messageDb.getConversationByUserId(group.getGroupId());
		if (conversation != null) {
			isExist = true;
			conId = conversation.getId();
		} else {
			conversation = new Conversation();
		}
		conversation.setUserId(message.getToUserId());
		// For type 14 the preview reads as the "you" string, ": " and the file name; for a photo
		// it uses the photo text set earlier.
		conversation.setText(getString(R.string.you) + ": " + message.getText());
		conversation.setDatetime(message.getDatetime());
		conversation.setType(messageType);
		conversation.setChatType(3);
		conversation.setMsgId(message.getMsgId());
		conversation.setMsgType(1);
		conversation.setShortDate(Utils.getConversationTime(message.getDatetime(), ForwardActivity.this));
		conversation.setName(group.getGroupName());
		conversation.setAvatar(group.getAvatarSmall());
		conversation.setState(1);

		if (isExist) {
			Common.messageDb.updateConversation(conversation);
		} else {
			conId = Common.messageDb.saveConversation(conversation);
		}

		File file = filepath != null ? new File(filepath) : null;
		int length = file != null ? (int) (file.length() / 1024.0) : 0;
		Attachment attachment = new Attachment();
		attachment.setFileSize(length);
		attachment.setType(0);
		attachment.setPath(filepath);
		String filename = "";
		if (filepath != null) {
			String[] strArray = filepath.split("/");
			if (strArray != null && strArray.length > 0)
				filename = strArray[strArray.length - 1];
		}
		attachment.setName(filename);

		int attachmentId = Common.messageDb.saveAttachment(attachment);
		message.setAttachment(attachmentId);
		message.setConversationId(conId);
		// As in the user variant, imMessage here is the source-message field, so the forwarded
		// copy carries the original file URL.
		message.setFileUrl(imMessage.getFileUrl());
		// Save message
		int id = Common.messageDb.insertMessage(message);
		message.setId(id);
		attachment.setMessageId(id);
		Common.messageDb.updateMessageId(attachment);

		message.setPath(filepath);

		// Map the message type to the file type sent to the server
		int typeSend = 1;
		if (message.getType() == 3 || message.getType() == 4 || message.getType() == 11) {
			typeSend = 1;
		} else if (message.getType() == 7 || message.getType() == 8 || message.getType() == 12) {
			typeSend = 2;
		} else if (message.getType() == 14 || message.getType() == 15) {
			typeSend = 8;
		}

		// Uses the same typeSend mapping as the user path, but through sendFileToGroup.
		Common.mSendPacketBusiness.sendFileToGroup(message, attachment.getName(), imMessage.getFileSize(), message.getFileUrl(), typeSend);
	}

	/**
	 * The group id travels in the "userId" extra and the group name in "fullname", the keys
	 * ChatGroupActivity is given here.
	 */
	private void doneSaveFileGroup(Group group) {
		Common.isScrollListChatToBottom = true;
		Intent intent = new Intent(getBaseContext(), ChatGroupActivity.class);
		intent.putExtra("userId", group.getGroupId());
		intent.putExtra("fullname", group.getGroupName());
		intent.putExtra("avatar", group.getAvatarSmall());
		startActivity(intent);
		finish();
	}

	// Process Forward Audio User
	private void sendAudio(Contact contact, String filePath, int duration) {
		File fileAudio = filePath != null ? new File(filePath) : null;
		// Audio attachments record the size in bytes, not the kilobyte figure used by the file
		// paths.
		int length = fileAudio != null ? (int) fileAudio.length() : 0;
		Attachment attachment = new Attachment();
		attachment.setFileSize(length);
		attachment.setType(0);
		attachment.setPath(filePath);
		String filename = "";
		if (filePath != null) {
			String[] strArray = filePath.split("/");
			if (strArray != null && strArray.length > 0)
				filename = strArray[strArray.length - 1];
		}
		attachment.setName(filename);

		int attachmentId = Common.messageDb.saveAttachment(attachment);
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = format.format(date);
		// The text is Utils.getCallTime of the millisecond duration, and the type is fixed at 7
		// whatever the source audio type was (7, 8 or 12).
		IMMessage mMessage = new IMMessage(Common.userId, contact.getUserId(), Utils.getCallTime(duration), strTime, 7, 1);
		// Pre-increment means the global counter and this message share the new value.
		mMessage.setMsgId(++Common.messageId);
		mMessage.setState(1);
		mMessage.setIsRead(1);
		mMessage.setAttachment(attachmentId);
		mMessage.setPath(filePath);
		mMessage.setShortDate(DateTimeUtils.getTime(date));
		mMessage.setDuration((float) (duration / 1000));
		mMessage.setForwardFromId(forwardId);
		mMessage.setForwardFromName(forwardName);
		mMessage.setFileUrl(imMessage.getFileUrl());

		int id = Common.messageDb.insertMessage(mMessage);
		mMessage.setId(id);
		attachment.setMessageId(id);
		Common.messageDb.updateMessageId(attachment);
		// Audio is always sent with server file type 2, with the attachment's measured size in
		// place of the source message's file size.
		Common.mSendPacketBusiness.sendFileToUser(mMessage, attachment.getName(), attachment.getFileSize(), mMessage.getFileUrl(), 2);

		// The message is already saved with no conversation id, and doSaveAudioUser fills that id
		// in afterwards.
		saveAudioUser(contact, mMessage);
	}

	private void saveAudioUser(Contact contact, IMMessage imMessage) {
		Object[] params = { SAVE_AUDIO_USER, imMessage, contact };
		DataHandler handler = new DataHandler(this, this);
		handler.execute(params);
	}

	/**
	 * Creates or updates the contact's conversation with the voice_msg preview and the message's
	 * state, then writes the conversation id back onto the already inserted message through
	 * updateConversationId.
	 */
	private void doSaveAudioUser(Contact contact, IMMessage imMessage) {
		int conId = 0;
		boolean isExist = false;
		Conversation conversation = Common.messageDb.getConversationByUserId(contact.getUserId());
		if (conversation != null) {
			isExist = true;
			conId = conversation.getId();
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
		conversation.setShortDate(Utils.getConversationTime(imMessage.getDatetime(), this));
		String fullName = contact.getAliasName();
		if (fullName == null) {
			fullName = contact.getFullName();
		} else {
			if (fullName.length() == 0) {
				fullName = contact.getFullName();
			}
		}
		conversation.setName(fullName);
		conversation.setAvatar(contact.getAvatarSmall());
		conversation.setState(imMessage.getState());

		if (isExist) {
			Common.messageDb.updateConversation(conversation);
		} else {
			conId = Common.messageDb.saveConversation(conversation);
		}

		// For a new conversation conId comes from saveConversation; for an existing one it is the
		// row id read above.
		imMessage.setConversationId(conId);
		Common.messageDb.updateConversationId(imMessage);
	}

	// Process Forward Audio Group
	private void sendAudioGroup(Group group, int userId, String filePath, int duration) {
		File fileAudio = filePath != null ? new File(filePath) : null;
		int length = fileAudio != null ? (int) fileAudio.length() : 0;
		Attachment attachment = new Attachment();
		attachment.setFileSize(length);
		attachment.setType(0);
		attachment.setPath(filePath);
		String filename = "";
		if (filePath != null) {
			String[] strArray = filePath.split("/");
			if (strArray != null && strArray.length > 0)
				filename = strArray[strArray.length - 1];
		}
		attachment.setName(filename);

		int attachmentId = Common.messageDb.saveAttachment(attachment);
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = format.format(date);
		IMMessage mMessage = new IMMessage(Common.userId, userId, Utils.getCallTime(duration), strTime, 7, 3);
		mMessage.setMsgId(++Common.messageId);
		mMessage.setState(1);
		mMessage.setIsRead(1);
		mMessage.setAttachment(attachmentId);
		mMessage.setPath(filePath);
		mMessage.setGroupFromId(Common.userId);
		mMessage.setShortDate(DateTimeUtils.getTime(date));
		mMessage.setDuration((float) (duration / 1000));
		mMessage.setForwardFromId(forwardId);
		mMessage.setForwardFromName(forwardName);
		mMessage.setFileUrl(imMessage.getFileUrl());

		int id = Common.messageDb.insertMessage(mMessage);
		mMessage.setId(id);
		attachment.setMessageId(id);
		Common.messageDb.updateMessageId(attachment);

		Common.mSendPacketBusiness.sendFileToGroup(mMessage, attachment.getName(), attachment.getFileSize(), mMessage.getFileUrl(), 2);

		saveAudioGroup(group, mMessage);
	}

	private void saveAudioGroup(Group group, IMMessage imMessage) {
		Object[] params = { SAVE_AUDIO_GROUP, imMessage, group };
		DataHandler handler = new DataHandler(this, this);
		handler.execute(params);
	}

	/**
	 * Group version of doSaveAudioUser: the preview is the "you" prefix, ": " and the voice
	 * message text, and it is linked to the group's conversation.
	 */
	private void doSaveAudioGroup(Group group, IMMessage imMessage) {
		int conId = 0;
		boolean isExist = false;
		Conversation conversation = Common.messageDb.getConversationByUserId(group.getGroupId());
		if (conversation != null) {
			isExist = true;
			conId = conversation.getId();
		} else {
			conversation = new Conversation();
		}
		conversation.setUserId(imMessage.getToUserId());
		conversation.setText(getString(R.string.you) + ": " + getString(R.string.voice_msg));
		conversation.setDatetime(imMessage.getDatetime());
		conversation.setType(7);
		conversation.setChatType(3);
		conversation.setMsgId(imMessage.getMsgId());
		conversation.setMsgType(1);
		conversation.setShortDate(Utils.getConversationTime(imMessage.getDatetime(), this));
		conversation.setName(group.getGroupName());
		conversation.setAvatar(group.getAvatarSmall());
		conversation.setState(imMessage.getState());

		if (isExist) {
			Common.messageDb.updateConversation(conversation);
		} else {
			conId = Common.messageDb.saveConversation(conversation);
		}

		imMessage.setConversationId(conId);
		// Without this write the inserted message would keep no conversation id, because
		// sendAudioGroup inserted it before any conversation row was known.
		Common.messageDb.updateConversationId(imMessage);
	}
}
