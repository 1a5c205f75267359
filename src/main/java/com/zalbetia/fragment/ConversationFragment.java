/*
 * Shows the conversation list inside HomeActivity, keeps it in step with local broadcasts about
 * messages and contacts, and lets the user open, search and delete conversations. Receivers
 * registered in onCreate and removed in onDestroy either patch entries of lstChat in place or
 * start a reload. Database work goes through DataHandler tasks whose params[0] is one of the
 * action strings: doWork runs the matching do* method and end runs the matching done* method, so
 * each pair shares its results through fields such as lstChat and lstSearch. The adapter is
 * rebuilt over lstChat or lstSearch depending on whether a search query is active. The visibility
 * of the menu items follows list emptiness, search expansion and the adapter's delete mode.
 */
package com.zalbetia.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.evriza.R;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.activity.more.ChooseMultiContactActivity;
import com.zalbetia.activity.more.ChooseOneContactChatActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.adapter.ConversationAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.view.dialog.ConversationDialog;
import com.zalbetia.view.dialog.MDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements CallBack so that DataHandler tasks created with this fragment call back into doWork
 * and end, and implements OnDeleteConversation so the adapter can ask for a deletion by row
 * position.
 */
public class ConversationFragment extends MFragment implements CallBack, ConversationAdapter.OnDeleteConversation {

	private ListView lvConversations;
	/**
	 * The stub is inflated at most once, the first time the list is found empty; stubView keeps
	 * the result so later empty states reuse it instead of inflating again, which a ViewStub
	 * cannot do after it has been replaced.
	 */
	private ViewStub vStub;
	private View stubView;
	private HomeActivity homeActivity;

	/**
	 * chatHere is shown whenever lstChat is empty and hidden otherwise; tvNoResult is shown only
	 * when a search finishes with no matches.
	 */
	private View chatHere;
	private View vLoading;
	private TextView tvNoResult;

	/**
	 * Replaced by a new instance on search, on search collapse and in addConversationReceiver, so
	 * code must read this field again rather than keep an old reference.
	 */
	private ConversationAdapter adapter;
	/**
	 * Reassigned wholesale by doGetConversations and addConversationReceiver rather than refilled;
	 * the other handlers mutate it in place and then notify the adapter.
	 */
	private List<Conversation> lstChat = new ArrayList<Conversation>();
	private List<String> lstSearchName = new ArrayList<String>();
	private List<IMMessage> lstSearchMessage = new ArrayList<IMMessage>();
	/**
	 * The filtered list shown while a query is active; deleteConversation removes matching ids
	 * from it as well as from lstChat.
	 */
	private List<Conversation> lstSearch = new ArrayList<Conversation>();

	/**
	 * Non-null only while the contextual action mode started by onListItemCheck is open;
	 * onDestroyActionMode and the delete handler set it back to null.
	 */
	private ActionMode mActionMode;

	/**
	 * Each receiver is kept in a field so unRegisterBroadCastReceiver can pass the same instance
	 * that was registered.
	 */
	private BroadcastReceiver addConversationReceiver;
	private BroadcastReceiver messageDeliveredReceiver;
	private BroadcastReceiver messageSentReceiver;
	private BroadcastReceiver haveMessageReceiver;
	private BroadcastReceiver userinfoReceiver;
	private BroadcastReceiver cancelMessageReceiver;
	private BroadcastReceiver conversationReadReceiver;
	private BroadcastReceiver updateInfoReceiver;
	private BroadcastReceiver changeConversationReceiver;
	private BroadcastReceiver deleteConversationReceiver;
	private BroadcastReceiver makeGroupReceiver;

	/**
	 * These stay null until onPrepareOptionsMenu first runs; some paths check for null and others
	 * rely on the surrounding catch of NullPointerException.
	 */
	private MenuItem mItemNewChat;
	private MenuItem mItemSearch;
	private MenuItem mItemDelete;
	private MenuItem mItemCancel;

	/**
	 * Action keys passed as params[0] to DataHandler and compared with equals in doWork and end to
	 * choose the work and the follow-up step.
	 */
	private final String GET_CONVERSATIONS = "get_conversations";
	private final String SEARCH_CONVERSATIONS = "search_conversations";
	private final String GET_USER_INFO = "get_user_info";
	private final String UPDATE_CONVERSATION = "update_conversation";
	private final String CHANGE_CONVERSATION = "change_conversation";
	private final String DELETE_CONVERSATION = "delete_conversation";

	/**
	 * Created with the fragment, so it is bound to the looper of the thread that constructed it,
	 * and posted Runnables run there.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Receivers live from onCreate to onDestroy, so they keep firing while the fragment is
		// paused or its view is not yet created.
		registerBroadCastReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sets the empty-state view from whatever list is currently held, before the reload below
		// replaces it; doneGetConversations sets the same state again once fresh data arrives.
		if (lstChat != null) {
			if (lstChat.size() == 0) {
				// vStub is assigned in onCreateView, which runs before onResume, so it is
				// available here.
				if (stubView == null) {
					stubView = vStub.inflate();
					stubView.setVisibility(View.GONE);
				}
				chatHere.setVisibility(View.VISIBLE);
				if (mItemSearch != null) {
					mItemSearch.setVisible(false);
				}
			} else {
				chatHere.setVisibility(View.GONE);
				if (mItemSearch != null) {
					mItemSearch.setVisible(true);
				}
			}
		}

		getConversations();

		// Leaves delete mode on every resume by clearing the selection and restoring the normal
		// menu; the catch covers menu items that onPrepareOptionsMenu has not assigned yet.
		if (adapter != null) {
			try {
				adapter.removeSelection();

				mItemCancel.setVisible(false);
				mItemDelete.setVisible(false);
				mItemNewChat.setVisible(true);
				mItemSearch.setVisible(true);
			} catch (NullPointerException e) {
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegisterBroadCastReceiver();
	}

	/**
	 * This event fires 1st, before creation of fragment or any views The
	 * onAttach method is called when the Fragment instance is associated with
	 * an Activity. This does not mean the Activity is fully initialized.
	 * 
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity) {

		// Kept before the superclass call and used later for dialogs, the action bar, pager
		// switching and the notification service.
		homeActivity = (HomeActivity) activity;
		super.onAttach(activity);

	}

	/**
	 * Inflates the conversation list and wires its click listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.conversations, container, false);

		vLoading = layout.findViewById(R.id.v_loading);
		tvNoResult = (TextView) layout.findViewById(R.id.tv_no_result);

		lvConversations = (ListView) layout.findViewById(R.id.lv_chat);
		// In delete mode a tap only toggles the row's selection; otherwise the tapped conversation
		// is opened.
		lvConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

				if (!adapter.getDeleteMode()) {
					// The item comes from the adapter, so while a search is showing, the position
					// indexes lstSearch rather than lstChat.
					Conversation conversation = (Conversation) adapter.getItem(position);
					int chatType = conversation.getChatType();

					// Chat type 1 opens ChatActivity and type 3 opens ChatGroupActivity; any other
					// type does nothing on tap.
					if (chatType == 1) {
						// A conversation whose user id equals Common.userId is refused with a
						// toast instead of opening a chat.
						if (conversation.getUserId() == Common.userId) {
							Toast.makeText(	getActivity(),
											getResources().getString(R.string.cannot_chat_yourself),
											Toast.LENGTH_LONG).show();
						} else {
							// mode solo chat
							Intent intent = new Intent(getActivity(),
									ChatActivity.class);
							intent.putExtra("userId", conversation.getUserId());
							intent.putExtra("fullname", conversation.getName());
							intent.putExtra("avatar", conversation.getAvatar());
							startActivity(intent);
						}

					} else if (chatType == 3) {
						if (conversation.getUserId() == Common.userId) {
							Toast.makeText(	getActivity(),
											getResources().getString(R.string.cannot_chat_yourself),
											Toast.LENGTH_LONG).show();
						} else {
							// mode group chat
							Intent intent = new Intent(	getActivity(),
									ChatGroupActivity.class);
							intent.putExtra("userId", conversation.getUserId());
							intent.putExtra("fullname", conversation.getName());
							intent.putExtra("avatar", conversation.getAvatar());
							startActivity(intent);

						}
					}
				} else {
					adapter.toggleSelection(position);
				}
			}

		});

		lvConversations.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

				// A long press acts only while search is collapsed, because then the adapter shows
				// lstChat and the position can index lstChat directly for the dialog title.
				if (!mItemSearch.isActionViewExpanded()) {
					ConversationDialog dialog = new ConversationDialog(	homeActivity,
																		position,
																		lstChat.get(position).getName(),
																		new ConversationDialog.ConversationDialogListener() {

																			@Override
																			public void onDeleteConversation() {

																				// Asks for confirmation before deleting; only the OK
																				// button runs the deletion and refresh.
																				MDialog dialog = new MDialog(	getActivity(),
																												homeActivity.getString(R.string.warning));
																				dialog.setContent(getString(R.string.delete_conversation));
																				dialog.setPositive(	getString(R.string.ok),
																									new MDialog.BtnDialogListener() {
																										@Override
																										public void onClick() {
																											deleteConversation(position);
																											// After removal the list is refreshed and search
																											// collapsed, then the empty-state view and the
																											// search item follow whether any conversation is
																											// left.
																											adapter.notifyDataSetChanged();
																											if (mItemSearch != null) {
																												mItemSearch.collapseActionView();
																											}

																											if (lstChat.size() == 0) {
																												if (stubView == null) {
																													stubView = vStub.inflate();
																													stubView.setVisibility(View.GONE);
																												}
																												chatHere.setVisibility(View.VISIBLE);
																												if (mItemSearch != null) {
																													mItemSearch.setVisible(false);
																												}
																											} else {
																												chatHere.setVisibility(View.GONE);
																												if (mItemSearch != null) {
																													mItemSearch.setVisible(true);
																												}
																											}

																											// Tells other UPDATE_NOTIFY receivers in the app
																											// that a conversation was removed.
																											LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(	Notify.UPDATE_NOTIFY.getValue()));

																										}
																									});

																				dialog.setNegative(	getString(R.string.cancel),
																									null);
																				dialog.show();
																			}

																			@Override
																			public void onEditConversation() {
																				// Editing switches the adapter to delete mode, where
																				// taps toggle selection, and swaps the New chat and
																				// Search items for Cancel and Delete.
																				adapter.setDeleteMode();
																				mItemNewChat.setVisible(false);
																				mItemSearch.setVisible(false);
																				mItemCancel.setVisible(true);
																				mItemDelete.setVisible(true);
																			}
																		});
					dialog.show();

				}

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		registerForContextMenu(lvConversations);

		// Looked up after the listeners are set; onResume and the empty-state code depend on both
		// views being assigned here.
		vStub = (ViewStub) layout.findViewById(R.id.v_stub);
		chatHere = layout.findViewById(R.id.chat_here);
		return layout;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		if (menu != null) {
			try {
				// Items are fetched again on every prepare, which is where the menu item fields
				// first become non-null.
				mItemNewChat = menu.findItem(R.id.menu_chat);
				mItemSearch = menu.findItem(R.id.menu_search);
				mItemDelete = menu.findItem(R.id.menu_delete);
				mItemCancel = menu.findItem(R.id.menu_cancel);

				// Search is offered only when there is something to search, then delete mode
				// overrides this below.
				if (lstChat.size() > 0) {
					mItemSearch.setVisible(true);
				} else {
					mItemSearch.setVisible(false);
				}

				if (adapter != null) {
					if (adapter.getDeleteMode()) {
						mItemCancel.setVisible(true);
						mItemDelete.setVisible(true);
						mItemNewChat.setVisible(false);
						mItemSearch.setVisible(false);
					} else {
						mItemCancel.setVisible(false);
						mItemDelete.setVisible(false);
						mItemNewChat.setVisible(true);
						mItemSearch.setVisible(lstChat.size() > 0);
					}
				}

				// The query listener and expand listener are installed again on each prepare of
				// the menu.
				SearchView searchView = (SearchView) mItemSearch.getActionView();
				searchView.setQueryHint(getString(R.string.search_conversation));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {

						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {

						// An empty query restores the full list with a new adapter over lstChat;
						// any other text starts an asynchronous search whose result replaces the
						// adapter in doneSearchConversations.
						String strSearch = newText.trim();
						if (strSearch.length() == 0) {
							if (getActivity() != null) {

								adapter = new ConversationAdapter(	getActivity(),
																	lstChat);
								lvConversations.setAdapter(adapter);
								tvNoResult.setVisibility(View.GONE);
								vLoading.setVisibility(View.GONE);
							}
						} else {
							searchConversations(strSearch.trim());
						}
						return false;
					}
				});

				mItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

					// While search is expanded, tab navigation and pager swiping are turned off
					// and New chat is hidden, so the user stays on this list.
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						if (getActivity() != null) {
							homeActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
							homeActivity.enableSwitchPager(false);
							mItemNewChat.setVisible(false);
						}
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Collapsing restores tabs and swiping and rebuilds the adapter over
						// lstChat, leaving any search result behind.
						if (getActivity() != null) {
							homeActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
							homeActivity.enableSwitchPager(true);
							adapter = new ConversationAdapter(getActivity(),lstChat);
							lvConversations.setAdapter(adapter);
							tvNoResult.setVisibility(View.GONE);
							mItemNewChat.setVisible(true);
						}
						return true;
					}
				});

				super.onPrepareOptionsMenu(menu);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
			// Opens the single-contact picker for a new one-to-one chat; the group item opens the
			// multi-contact picker.
			case R.id.menu_chat:
				startActivity(new Intent(getActivity(),
											ChooseOneContactChatActivity.class));
				break;
			case R.id.menu_group_chat:
				Intent intent = new Intent(	getActivity(),
											ChooseMultiContactActivity.class);
				startActivity(intent);
				break;

			case R.id.menu_delete:
				// Keys of the selection array are adapter positions; with an empty selection
				// nothing is shown.
				final SparseBooleanArray selected = adapter.getSelectedIds();
				final MDialog dialog = new MDialog(	getActivity(),
													homeActivity.getString(R.string.warning));
				if (selected.size() != 0) {
					// More than one selected row picks the plural confirmation text.
					if (selected.size() > 1) {
						dialog.setContent(getString(R.string.delete_conversations));
					} else {
						dialog.setContent(getString(R.string.delete_conversation));
					}

					dialog.setPositive(	getString(R.string.ok),
										new MDialog.BtnDialogListener() {
											@Override
											public void onClick() {
												mItemNewChat.setVisible(true);
												mItemSearch.setVisible(true);
												mItemCancel.setVisible(false);
												mItemDelete.setVisible(false);

												// Deletes from the highest position down, because
												// each deletion shifts later rows left; for rows A,
												// B, C, D with 1 and 3 selected, removing D first
												// keeps position 1 still pointing at B.
												for (int i = (selected.size() - 1); i >= 0; i--) {
													int position = selected.keyAt(i);
													deleteConversation(position);
												}
												adapter.notifyDataSetChanged();
												if (mItemSearch != null) {
													mItemSearch.collapseActionView();
												}

												if (lstChat.size() == 0) {
													if (stubView == null) {
														stubView = vStub.inflate();
														stubView.setVisibility(View.GONE);
													}
													chatHere.setVisibility(View.VISIBLE);
													if (mItemSearch != null) {
														mItemSearch.setVisible(false);
													}
												} else {
													chatHere.setVisibility(View.GONE);
													if (mItemSearch != null) {
														mItemSearch.setVisible(true);
													}
												}

												LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(	Notify.UPDATE_NOTIFY.getValue()));

											}
										});

					dialog.setNegative(	getString(R.string.cancel),
										null);
					dialog.show();
				}

				break;

			case R.id.menu_cancel:
				// Leaves delete mode without deleting anything and restores the normal menu.
				adapter.removeSelection();
				mItemNewChat.setVisible(true);
				mItemSearch.setVisible(true);
				mItemCancel.setVisible(false);
				mItemDelete.setVisible(false);

				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Confirms and deletes one conversation by position, then runs the same refresh, empty-state
	 * and UPDATE_NOTIFY steps as the long-press delete path.
	 */
	private void deleteOneConversation(final int position) {
		final MDialog dialog = new MDialog(	getActivity(),
											homeActivity.getString(R.string.warning));

		dialog.setContent(getString(R.string.delete_conversation));

		dialog.setPositive(	getString(R.string.ok),
							new MDialog.BtnDialogListener() {
								@Override
								public void onClick() {
									deleteConversation(position);
									adapter.notifyDataSetChanged();
									if (mItemSearch != null) {
										mItemSearch.collapseActionView();
									}

									if (lstChat.size() == 0) {
										if (stubView == null) {
											stubView = vStub.inflate();
											stubView.setVisibility(View.GONE);
										}
										chatHere.setVisibility(View.VISIBLE);
										if (mItemSearch != null) {
											mItemSearch.setVisible(false);
										}
									} else {
										chatHere.setVisibility(View.GONE);
										if (mItemSearch != null) {
											mItemSearch.setVisible(true);
										}
									}

									LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(	Notify.UPDATE_NOTIFY.getValue()));
								}
							});
		dialog.setNegative(	getString(R.string.cancel),
							null);
		dialog.show();
	}

	/**
	 * Toggles a row, starts the contextual action mode on the first selection and finishes it when
	 * the last one is cleared; the title then shows the count, for example two rows give "2"
	 * followed by the selected string.
	 */
	private void onListItemCheck(int position) {
		adapter.toggleSelection(position);

		boolean hasCheckedItems = adapter.getSelectedCount() > 0 ? true : false;

		if (hasCheckedItems && mActionMode == null) {
			mActionMode = homeActivity.startActionMode(new ActionModeCallback());
		} else if (!hasCheckedItems && mActionMode != null) {
			mActionMode.finish();
		}

		if (mActionMode != null) {
			mActionMode.setTitle(String.valueOf(adapter.getSelectedCount())
					+ getString(R.string.selected));

		}
	}

	/**
	 * Register Broadcast.
	 */
	private void registerBroadCastReceiver() {

		// On UPDATE_CONVERSATION the list is reloaded from the database right in onReceive, dates
		// are formatted and a fresh adapter is set, so any search result on screen is replaced.
		IntentFilter filter = new IntentFilter(Notify.UPDATE_CONVERSATION.getValue());
		addConversationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(	Context context,
									Intent intent) {

				if (getActivity() != null) {
					lstChat = Common.messageDb.getListChat();
					if (lstChat.size() > 0) {
						chatHere.setVisibility(View.GONE);
						if (mItemSearch != null) {
							mItemSearch.setVisible(true);
						}
						if (stubView != null) {
							stubView.setVisibility(View.GONE);
						}
						for (int i = 0; i < lstChat.size(); i++) {
							Conversation conversation = lstChat.get(i);
							String datetime = conversation.getDatetime();
							// The short date shown in each row is derived from the stored datetime
							// string by Utils.getConversationTime.
							conversation.setShortDate(Utils.getConversationTime(datetime, getActivity()));
						}
					} else {
						chatHere.setVisibility(View.VISIBLE);
						if (mItemSearch != null) {
							mItemSearch.setVisible(false);
						}
						if (stubView == null) {
							stubView = vStub.inflate();
							stubView.setVisibility(View.GONE);
						}
					}
					adapter = new ConversationAdapter(	getActivity(),
														lstChat);
					lvConversations.setAdapter(adapter);
				}
			}
		};
		// LocalBroadcastManager delivers only within this process; the fragment's activity is
		// available here since onCreate runs after onAttach.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(addConversationReceiver, filter);

		IntentFilter filter1 = new IntentFilter(Notify.MESSAGE_INCOME.getValue());
		haveMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(	Context context,
									Intent intent) {

				// An incoming message starts a full asynchronous reload rather than updating one
				// row.
				notifyMessage();
			}

		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(haveMessageReceiver, filter1);

		IntentFilter filter3 = new IntentFilter(Notify.MESSAGE_SENT.getValue());
		messageSentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(	Context context,
									Intent intent) {

				// The user id falls back to -1 when the extra is missing; only the first
				// conversation with that user id gets the new state.
				int userId = intent.getIntExtra("userId", -1);
				// state 2: message sent
				updateConversation(userId, 2);
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageSentReceiver, filter3);

		IntentFilter filter4 = new IntentFilter(Notify.MESSAGE_DELIVER.getValue());
		messageDeliveredReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(	Context context,
									Intent intent) {

				int userId = intent.getIntExtra("userId", -1);
				// state 3: message delivered
				updateConversation(userId, 3);
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageDeliveredReceiver, filter4);

		IntentFilter filter5 = new IntentFilter(Notify.GET_USER_INFO.getValue());
		userinfoReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(	Context context,
									Intent intent) {

				// Refreshes name and avatar of every conversation with a positive user id equal to
				// the contact's.
				Contact contact = (Contact) intent.getParcelableExtra("contact");
				for (int i = 0; i < lstChat.size(); i++) {
					Conversation conversation = lstChat.get(i);
					int userId = conversation.getUserId();
					if ((userId > 0) && (userId == contact.getUserId())) {
						// An alias name wins; a null or empty alias falls back to the full name.
						String name = contact.getAliasName();

						if ((name == null) || (name.length() == 0)) {
							name = contact.getFullName();
						}
						String contactName = conversation.getName();
						String avatar = contact.getAvatar();
						String conAvatar = conversation.getAvatar();
						// The database is written only when either value is null or differs, so an
						// unchanged name and avatar cost no write; for example a new avatar with
						// the same name still triggers the update.
						if ((name == null) || (contactName == null) || !name.equals(contactName) || (avatar == null) || (conAvatar == null) || !avatar.equals(conAvatar)) {
							conversation.setAvatar(avatar);
							conversation.setName(name);
							adapter.notifyDataSetChanged();

							Common.messageDb.updateConversation(conversation);
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userinfoReceiver, filter5);

		IntentFilter filter6 = new IntentFilter(Notify.CANCEL_MESSAGE.getValue());
		cancelMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(	Context context,
									Intent intent) {

				// Both extras default to 0; only a conversation whose sender and stored msgId both
				// match is marked deleted, and the search stops at the first match.
				int msgId = intent.getIntExtra("message_id",
												0);
				int from = intent.getIntExtra("userId",
												0);

				for (int i = 0; i < lstChat.size(); i++) {
					Conversation conversation = lstChat.get(i);
					if ((conversation.getUserId() == from) && (conversation.getMsgId() == msgId)) {
						// state -2: message deleted
						conversation.setState(-2);
						conversation.setText(getString(R.string.msg_deleted_text));
						adapter.notifyDataSetChanged();
						break;
					}
				}

			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cancelMessageReceiver, filter6);

		IntentFilter filter7 = new IntentFilter(Notify.UPDATE_CON_READ.getValue());
		conversationReadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(	Context context,
									Intent intent) {

				// A read notice for a user resets the unread count of that user's first
				// conversation to zero.
				int from = intent.getIntExtra("userId", 0);
				updateConversationRead(from);
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(conversationReadReceiver, filter7);

		IntentFilter filter8 = new IntentFilter(Notify.UPDATE_INFO.getValue());
		updateInfoReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(	Context context,
									Intent intent) {

				int userId = intent.getIntExtra("userId", 0);

				// Nothing changes unless UserManager already knows the contact; the stored copy is
				// then updated asynchronously through UPDATE_CONVERSATION for the first matching
				// conversation only.
				Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
				if (contact != null) {

					for (int i = 0; i < lstChat.size(); i++) {
						Conversation conversation = lstChat.get(i);
						if (conversation.getUserId() == userId) {
							conversation.setAvatar(contact.getAvatar());
							String name = contact.getAliasName();
							if ((name == null) || (name.length() == 0)) {
								name = contact.getFullName();
							}
							conversation.setName(name);
							
							
							adapter.notifyDataSetChanged();

							updateConversation(conversation);

							break;

						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateInfoReceiver, filter8);

		// Re-reads one user's conversation from the database and either replaces the list entry or
		// drops it.
		IntentFilter filter9 = new IntentFilter(Notify.CHANGE_CONVERSATION.getValue());
		changeConversationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(	Context context,
									Intent intent) {

				int userId = intent.getIntExtra("userId", 0);
				changeConversation(userId);

			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeConversationReceiver, filter9);

		// Removes the user's conversation from the displayed list only; this path does not delete
		// database rows.
		IntentFilter filter10 = new IntentFilter(Notify.DELETE_CONVERSATION.getValue());
		deleteConversationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(	Context context,
									Intent intent) {

				int userId = intent.getIntExtra("userId", 0);
				removeConversation(userId);

			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteConversationReceiver, filter10);
		
		
		// A newly made group reloads the whole list so the group conversation appears.
		IntentFilter filter11 = new IntentFilter(Notify.MAKE_CHAT_GROUP_NOTIFICATION.getValue());
		makeGroupReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				getConversations();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(makeGroupReceiver, filter11);
	}

	/**
	 * Un register Broadcast.
	 */
	private void unRegisterBroadCastReceiver() {

		// Unregisters the same eleven receivers that registerBroadCastReceiver added, one for one.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addConversationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(	haveMessageReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageSentReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageDeliveredReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userinfoReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cancelMessageReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(conversationReadReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateInfoReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeConversationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteConversationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(makeGroupReceiver);
	}

	/**
	 * Send to thread to get data, this method is only called when receiver have
	 * new message.
	 */
	private void notifyMessage() {
		// Runs the same asynchronous reload as onResume.
		getConversations();
	}

	// #begin implement for interface
	@Override
	public void onDeleteConversation(int position) {

		// Adapter callback: deletes right away, without a dialog and without notifying the adapter
		// here.
		deleteConversation(position);
	}

	private void deleteConversation(int position) {

		// The position is resolved through the adapter, so it addresses whichever list is on
		// screen; the removal below then matches by id in both lists.
		Conversation conversation = (Conversation) adapter.getItem(position);
		if (conversation != null) {
			for (int i = 0; i < lstChat.size(); i++) {
				// The index is checked against each list's own size, because the two lists can
				// have different lengths while the loop runs to the size of lstChat.
				if ((lstChat != null) && (lstChat.size() >= (i + 1))) {

					if (lstChat.get(i).getId() == conversation.getId()) {
						lstChat.remove(i);
					}
				}
				if ((lstSearch != null) && (lstSearch.size() >= (i + 1))) {
					if (lstSearch.get(i).getId() == conversation.getId()) {
						lstSearch.remove(i);
					}
				}
			}
			// Clears the selection flag at this position, if set, after the row is gone.
			if (adapter.getSelectedIds().get(position)) {
				adapter.toggleSelection(position);
			}
			// Removes the conversation row and every stored message for its user from the
			// database.
			Common.messageDb.deleteConversation(conversation.getId());
			Common.messageDb.clearMessagesByUserId(conversation.getUserId());

			NotificationManager nm = (NotificationManager) homeActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels the status bar notification whose id equals the conversation's user id.
			nm.cancel(conversation.getUserId());
		}

	}

	// #end

	private void updateConversation(int fromUserId, int state) {
		// Only the first conversation with the given user id is updated; the adapter is notified
		// only if it exists.
		int l = lstChat.size();
		for (int i = 0; i < l; i++) {
			Conversation conversation = lstChat.get(i);
			if (conversation.getUserId() != fromUserId) {
				continue;
			}
			conversation.setState(state);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	private void updateConversationRead(int fromUserId) {
		int l = lstChat.size();
		// Same single-match scan as updateConversation, but it clears the unread count instead of
		// setting a state.
		for (int i = 0; i < l; i++) {
			Conversation conversation = lstChat.get(i);
			if (conversation.getUserId() != fromUserId) {
				continue;
			}
			conversation.setTotalUnread(0);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	private void searchConversations(String newText) {

		if (getActivity() != null) {
			// The query travels as params[1]; doWork runs doSearchConversations and end runs
			// doneSearchConversations.
			Object[] params = { SEARCH_CONVERSATIONS, newText };
			DataHandler dataHandler = new DataHandler(getActivity(), this);
			dataHandler.execute(params);
		}
	}

	private void doSearchConversations(String newText) {

		// View changes go through handler, so they run on the handler's thread whichever thread
		// calls this method.
		handler.post(new Runnable() {

			@Override
			public void run() {

				tvNoResult.setVisibility(View.GONE);

			}
		});

		lstSearchName.clear();
		lstSearchMessage.clear();

		// Name matches and message matches are computed separately against lstChat, then merged
		// into lstSearch, which replaces the previous result.
		lstSearchName = Utils.findConversationByName(lstChat, newText.trim());
		lstSearchMessage = Utils.findConversationByMessage(lstChat, newText.trim());
		lstSearch = Utils.mergeListConversation(lstChat, lstSearchName, lstSearchMessage);
	}

	private void doneSearchConversations() {

		handler.post(new Runnable() {

			@Override
			public void run() {

				if (getActivity() != null) {
					// Shows the result through a new adapter over lstSearch, so later taps and
					// deletions by position refer to that list.
					adapter = new ConversationAdapter(getActivity(),
														lstSearch);
					lvConversations.setAdapter(adapter);
				}

				// An empty result shows the no-result text; any match hides it.
				if (lstSearch.size() != 0) {
					tvNoResult.setVisibility(View.GONE);
				} else {
					tvNoResult.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	private void getConversations() {
		if (getActivity() != null) {
			// doWork loads the list from the database and end runs doneGetConversations to update
			// the views.
			Object[] params = { GET_CONVERSATIONS };
			DataHandler dataHandler = new DataHandler(getActivity(), this);
			dataHandler.execute(params);
		}
	}

	private void doGetConversations() {
		// Replaces the reference, so the adapter keeps showing the old list until
		// doneGetConversations hands it over.
		lstChat = Common.messageDb.getListChat();
	}

	private void doneGetConversations() {

		if (getActivity() != null) {
			// A non-empty list hides the empty-state views and formats each row's short date; an
			// empty one shows chatHere and inflates the stub once.
			if (lstChat.size() > 0) {
				chatHere.setVisibility(View.GONE);
				if (mItemSearch != null) {
					mItemSearch.setVisible(true);
				}
				if (stubView != null) {
					stubView.setVisibility(View.GONE);
				}
				for (int i = 0; i < lstChat.size(); i++) {
					Conversation conversation = lstChat.get(i);
					String datetime = conversation.getDatetime();
					conversation.setShortDate(Utils.getConversationTime(datetime, getActivity()));

				}
			} else {
				chatHere.setVisibility(View.VISIBLE);
				if (mItemSearch != null) {
					mItemSearch.setVisible(false);
				}
				if (stubView == null) {
					stubView = vStub.inflate();
					stubView.setVisibility(View.GONE);
				}
			}

			// The first load creates and attaches the adapter; later loads pass the new list to
			// the existing adapter.
			if (adapter == null) {
				adapter = new ConversationAdapter(	getActivity(),
													lstChat);
				lvConversations.setAdapter(adapter);
			} else {
				adapter.setConversations(lstChat);
			}
			// After each load, checks for conversations whose contact details are not stored yet.
			getUserInfo();
		}

	}

	private void getUserInfo() {

		// Skipped when the list is empty, since there is nobody to look up.
		if (getActivity() != null && lstChat.size() > 0) {
			Object[] params = { GET_USER_INFO };
			DataHandler dataHandler = new DataHandler(getActivity(), this);
			dataHandler.execute(params);
		}

	}

	private void doGetUserInfo() {

		for (int i = 0; i < lstChat.size(); i++) {
			Conversation conversation = lstChat.get(i);
			int userId = conversation.getUserId();
			// Only positive user ids are checked, and the server is asked only when neither
			// UserManager nor the local database has the contact.
			if (userId > 0) {
				Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
				if ((contact == null) && (Common.messageDb.getContactByUserId(userId) == null)) {
					Utils.getUserInfoFromServer(userId, 6);
				}
			}
		}

	}

	private void updateConversation(Conversation conversation) {

		if (getActivity() != null) {

			// Persists the conversation asynchronously; end has no follow-up for this action.
			Object[] params = { UPDATE_CONVERSATION, conversation };
			DataHandler dataHandler = new DataHandler(getActivity(), this);
			dataHandler.execute(params);
		}

	}

	private void doUpdateConversation(Conversation conversation) {

		Common.messageDb.updateConversation(conversation);
	}

	private void changeConversation(int userId) {

		if (getActivity() != null) {
			// The user id is boxed into the params array and unboxed again by the Integer cast in
			// doWork.
			Object[] params = { CHANGE_CONVERSATION, userId };
			DataHandler dataHandler = new DataHandler(getActivity(), this);
			dataHandler.execute(params);
		}

	}

	private void doChangeConversation(final int userId) {
		// The database read happens in doWork, while the list change is posted to handler so
		// lstChat and the adapter change on the handler's thread.
		final Conversation conversationInDb = Common.messageDb.getConversationByUserId(userId);
		handler.post(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < lstChat.size(); i++) {
					Conversation conversation = lstChat.get(i);
					int cUserId = conversation.getUserId();
					// The first conversation with the user id is replaced by the stored copy, or
					// removed when the database no longer has one.
					if (userId == cUserId) {
						if (conversationInDb != null) {

							lstChat.set(i, conversationInDb);
						} else {
							lstChat.remove(i);
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						break;
					}
				}
			}
		});
	}

	private void doneChangeConversation() {
		// Serves both change and delete: refreshes the list and sets the empty-state view, search
		// item and stub from the new size; nothing happens before an adapter exists.
		if (adapter != null) {
			adapter.notifyDataSetChanged();

			if (lstChat.size() == 0) {
				chatHere.setVisibility(View.VISIBLE);
				if (mItemSearch != null) {
					mItemSearch.setVisible(false);
				}
				if (stubView == null) {
					stubView = vStub.inflate();
					stubView.setVisibility(View.GONE);
				}
			} else {
				chatHere.setVisibility(View.GONE);

				if (mItemSearch != null) {
					mItemSearch.setVisible(true);
				}
			}
		}
	}

	private void removeConversation(int userId) {

		if (getActivity() != null) {
			// Same dispatch as changeConversation, but doRemoveConversation only drops the entry
			// from lstChat.
			Object[] params = { DELETE_CONVERSATION, userId };
			DataHandler dataHandler = new DataHandler(getActivity(), this);
			dataHandler.execute(params);
		}

	}

	private void doRemoveConversation(final int userId) {
		// Removes the first conversation for the user on the handler's thread; database rows are
		// left untouched here.
		handler.post(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < lstChat.size(); i++) {
					Conversation conversation = lstChat.get(i);
					int cUserId = conversation.getUserId();
					if (userId == cUserId) {
						lstChat.remove(i);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						break;
					}
				}
			}
		});
	}

	// #begin implement CallBack
	@Override
	public void start() {

	}

	@Override
	public void doWork(Object... params) {

		// params[0] must be one of the action strings; an unknown action does nothing.
		String strAction = (String) params[0];

		if (strAction.equals(GET_CONVERSATIONS)) {
			doGetConversations();
		} else if (strAction.equals(GET_USER_INFO)) {
			doGetUserInfo();
		} else if (strAction.equals(SEARCH_CONVERSATIONS)) {
			doSearchConversations((String) params[1]);
		} else if (strAction.equals(UPDATE_CONVERSATION)) {
			doUpdateConversation((Conversation) params[1]);
		} else if (strAction.equals(CHANGE_CONVERSATION)) {
			// The Integer casts unbox the user ids that changeConversation and removeConversation
			// boxed.
			doChangeConversation((Integer) params[1]);
		} else if (strAction.equals(DELETE_CONVERSATION)) {
			doRemoveConversation((Integer) params[1]);
		}
	}

	@Override
	public void end(Object[] params) {

		// Only load, search, change and delete have a follow-up step; user-info and update tasks
		// end without one.
		String strAction = (String) params[0];
		if (strAction.equals(GET_CONVERSATIONS)) {
			doneGetConversations();
		} else if (strAction.equals(SEARCH_CONVERSATIONS)) {
			doneSearchConversations();
		} else if (strAction.equals(CHANGE_CONVERSATION) || strAction.equals(DELETE_CONVERSATION)) {
			doneChangeConversation();
		}

	}

	// #end CallBack

	/**
	 * Action mode used for deleting the selected conversations.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(	ActionMode mode,
											Menu menu) {
			// Fills the contextual bar with the chat deletion menu; returning true lets the action
			// mode start.
			mode.getMenuInflater().inflate(	R.menu.menu_contextual_chats,
											menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(	ActionMode mode,
											Menu menu) {
			// Returning false reports that the menu was not changed while preparing.
			return false;
		}

		@Override
		public boolean onActionItemClicked(	ActionMode mode,
											MenuItem item) {

			boolean result = true;
			switch (item.getItemId()) {
				case R.id.menu_delete_chat:
					// Deletes the selected rows from the highest position down, then closes the
					// action mode and runs the same refresh, empty-state and UPDATE_NOTIFY steps
					// as the other delete paths.
					final SparseBooleanArray selected = adapter.getSelectedIds();
					MDialog dialog = new MDialog(	getActivity(),
													homeActivity.getString(R.string.warning));
					if (selected.size() > 1) {
						dialog.setContent(getString(R.string.delete_conversations));
					} else {
						dialog.setContent(getString(R.string.delete_conversation));
					}
					dialog.setPositive(	getString(R.string.ok),
										new MDialog.BtnDialogListener() {

											@Override
											public void onClick() {

												for (int i = (selected.size() - 1); i >= 0; i--) {
													int position = selected.keyAt(i);
													deleteConversation(position);

												}
												mActionMode.finish();
												mActionMode = null;
												adapter.notifyDataSetChanged();

												if (mItemSearch != null) {
													mItemSearch.collapseActionView();
												}

												if (lstChat.size() == 0) {
													if (stubView == null) {
														stubView = vStub.inflate();
														stubView.setVisibility(View.GONE);
													}
													chatHere.setVisibility(View.VISIBLE);
													if (mItemSearch != null) {
														mItemSearch.setVisible(false);
													}
												} else {
													chatHere.setVisibility(View.GONE);
													if (mItemSearch != null) {
														mItemSearch.setVisible(true);
													}
												}

												LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(	Notify.UPDATE_NOTIFY.getValue()));

											}
										});

					dialog.setNegative(	getString(R.string.cancel),
										null);
					dialog.show();
					break;

				default:
					// Any other item is reported as not handled.
					result = false;
					break;
			}

			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the action mode by any route clears the selection, so the next one starts
			// empty.
			adapter.removeSelection();
			mActionMode = null;
		}
	}
}
