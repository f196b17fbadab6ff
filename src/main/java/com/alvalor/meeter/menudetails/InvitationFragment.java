/*
 * Shows the user's pending meet, friend and VIP invitations as a swipeable list backed by the
 * local message table, and keeps that table in step with the host's cloud record. On creation it
 * loads the stored messages. A background PendingInvitation task then compares the cloud
 * CheckMeetList, CheckFriendList and CheckVIPList with those messages, writes a message row for
 * each new entry, saves new users and meets, and fetches their images. When it finishes it posts
 * setInvitationView, which fills the list or shows the beginner view. Swiping a row reveals one
 * delete action; after confirmation, DeleteInvitation removes the id from the host's cloud list
 * and updates the local meet or user rows, and it uses hostID and mtUserDao, which only
 * PendingInvitation sets.
 */
package com.alvalor.meeter.menudetails;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MDate;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//collect all invitations
public class InvitationFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener {
	/**
	 * Local user id of the host, read from the user table by PendingInvitation; the cloud loads
	 * and updates in both tasks use it.
	 */
	private int hostID;
	/**
	 * Rows currently shown; positions from clicks and swipes index straight into this list, so
	 * every reload is also pushed to the adapter through swapInvitation to keep the two aligned.
	 */
	private List<MTMessage> mtMessageData = new ArrayList<MTMessage>();
	/**
	 * Static, so it outlives this instance until clearMemory nulls it; it exists only once
	 * setInvitationView has found rows, which is why onResume checks it for null.
	 */
	public static News_Adapter invitationAdapter;
	/**
	 * Counts message rows saved by PendingInvitation; above zero it makes the task return 1 and
	 * makes onPostExecute reload mtMessageData.
	 */
	private int addedInvitaion = 0;
	private SwipeMenuListView invitationsList;
	private RelativeLayout beginnerView;
	private ImageView divider;
	private Dialog deleteDialog;
	/**
	 * Created in PendingInvitation.onPostExecute for the delayed list setup, and removed in
	 * clearMemory.
	 */
	private Handler handler;
	private MTUserDao mtUserDao;
	private MTMessageDao mtMessageDao;
	private MTMeetDao mtMeetDao;

	/**
	 * Meet id for meet rows or sender id for friend and VIP rows, chosen in onClick;
	 * DeleteInvitation copies it when the task object is built.
	 */
	private int refusedMeetOrUserID = 0;
	/**
	 * Row position of the open delete dialog, read back when its confirm button is pressed.
	 */
	private int sPosition; 

	View rootView;

	/**
	 * Stored rows are loaded before the task starts so PendingInvitation can compare against them.
	 * Starting the task before the views are looked up works because onPostExecute runs on the
	 * main thread, which cannot reach it until this method returns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.invitation_view, container, false);
		mtMessageDao = new MTMessageDao(getActivity().getApplicationContext());
		// The argument "0" is the same value PendingInvitation stores as message type on every row
		// it writes.
		mtMessageData = mtMessageDao.findAllMessage("0");	
		mtMeetDao = new MTMeetDao(getActivity().getApplicationContext());
		
		PendingInvitation pTask = new PendingInvitation();
		pTask.execute();

		invitationsList = (SwipeMenuListView) rootView
				.findViewById(R.id.newsInvitationList);
		beginnerView = (RelativeLayout) rootView
				.findViewById(R.id.beginnerView);
		divider = (ImageView) rootView.findViewById(R.id.iDivider);
		return rootView;
	}
	/**
	 * Reached only from the delayed runnable after PendingInvitation; with rows it builds a fresh
	 * adapter and wires the click and swipe listeners, otherwise it switches to the beginner view.
	 */
	private void setInvitationView() {
		if (mtMessageData.size() > 0) {
			invitationAdapter = new News_Adapter(getActivity(), mtMessageData);
			invitationsList.setAdapter(invitationAdapter);
			invitationsList.setOnItemClickListener(this);
			setSwipeMenu();
		} else {
			setBeginnerView();
		}

	}
	/**
	 * Shows the empty-state layout and hides the list and divider; nothing in this class makes the
	 * list visible again afterwards.
	 */
	private void setBeginnerView() {
		beginnerView.setVisibility(View.VISIBLE);
		divider.setVisibility(View.GONE);
		invitationsList.setVisibility(View.GONE);
	}
	/**
	 * Only rows with status below 3 open a screen. Friend (200) and VIP (300) rows open
	 * MemberDetails, and meet rows open NewsDetails; each gets the message id under "_id". A meet
	 * row whose meet is missing from the local meet table leaves the intent without a component,
	 * so nothing starts.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = new Intent();
		
        if (mtMessageData.get(position).getStatus()<3) {
            
			if (mtMessageData.get(position).getMessageSubType().equals("200")) {
				intent.setClass(getActivity(), MemberDetails.class);
				intent.putExtra("inviationType", "200");
				intent.putExtra("_id", mtMessageData.get(position).getMessageId());

			} else if (mtMessageData.get(position).getMessageSubType().equals("300")) {
				intent.setClass(getActivity(), MemberDetails.class);
				intent.putExtra("inviationType", "300");
				intent.putExtra("_id", mtMessageData.get(position).getMessageId());

			} else if (mtMeetDao.findMeet(Integer.parseInt(mtMessageData.get(position).getMeetId())) != null){
				intent.setClass(getActivity(), NewsDetails.class);
				intent.putExtra("inviationType", "100");
				intent.putExtra("_id", mtMessageData.get(position).getMessageId());
			}

			if (intent.getComponent() != null) {
				startActivity(intent);
			}
		}
	}

	/**
	 * Each row gets one delete item, 110 dp wide with the delete icon; as the only item, it
	 * arrives as index 0 in onMenuItemClick.
	 */
	private void setSwipeMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()
						.getApplicationContext());
				deleteItem
						.setBackground(new ColorDrawable(Color.rgb(0xf9, 63, 37)));

				deleteItem.setWidth(MFormat
						.dp2px(getActivity().getApplicationContext(), 110));

				deleteItem.setIcon(R.drawable.ic_delete);

				menu.addMenuItem(deleteItem);
			}
		};

		invitationsList.setMenuCreator(creator);

		invitationsList.setOnMenuItemClickListener(this);
	}

	/**
	 * Rows with status below 2 (PendingInvitation saves new rows at 1) get a confirmation dialog,
	 * and their position is kept in sPosition. Other rows are removed from the local table at
	 * once, without touching the cloud lists. Both dialog buttons are handled by onClick.
	 */
	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

		switch (index) {
		case 0:
			if (mtMessageData.get(position).getStatus()<2) {
				deleteDialog = new Dialog(getActivity());
				sPosition = position;
				deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				deleteDialog.setContentView(R.layout.malert_tdialog);
				deleteDialog.getWindow().setBackgroundDrawableResource(
						R.drawable.alert_bg);

				TextView titleText = (TextView) deleteDialog
						.findViewById(R.id.alertTitle);
				TextView bodyText = (TextView) deleteDialog
						.findViewById(R.id.alertMessage);

				titleText.setText(R.string.delete_invitation);
				bodyText.setVisibility(View.VISIBLE);
				bodyText.setText(R.string.invitation_not_replied);

				Button cancelBtn = (Button) deleteDialog
						.findViewById(R.id.tDDismissBtn);
				cancelBtn.setText(R.string.cancel);
				cancelBtn.setOnClickListener(this);

				Button deleteBtn = (Button) deleteDialog
						.findViewById(R.id.tDConfirmBtn);
				deleteBtn.setText(R.string.confirm);

				deleteBtn.setOnClickListener(this);

				deleteDialog.show();
			} else {
				deleteMessage(position);

			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * On confirm, the id to refuse is taken from the remembered row: the meet id for meet rows and
	 * the sender id otherwise. The field is set before the task is built because DeleteInvitation
	 * copies it in its field initialiser. The subtype is passed to execute before deleteMessage
	 * reloads mtMessageData and shifts the positions.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tDDismissBtn:
			deleteDialog.dismiss();
			break;
		case R.id.tDConfirmBtn:
			deleteDialog.dismiss();
			if (mtMessageData.get(sPosition).getMessageSubType().equals("100")) {
				refusedMeetOrUserID = Integer.valueOf(mtMessageData.get(sPosition).getMeetId());
			} else {
				refusedMeetOrUserID =Integer.valueOf(mtMessageData.get(sPosition).getSenderId());
			}
			DeleteInvitation dTask = new DeleteInvitation();
			dTask.execute(mtMessageData.get(sPosition).getMessageSubType());
			
			deleteMessage(sPosition);
			break;
		}
	}

	/**
	 * Deletes by message id, then reloads from the table instead of editing the list, so the
	 * adapter gets exactly what is stored; when no rows are left it switches to the beginner view.
	 * It needs invitationAdapter to exist, and rows can only be swiped after setInvitationView has
	 * built it.
	 */
	private void deleteMessage(int position) {
		
		mtMessageDao.deleteMessageDB(mtMessageData.get(position).getMessageId());
		mtMessageData = mtMessageDao.findAllMessage("0");

		if (mtMessageData.size() > 0) {
			invitationAdapter.swapInvitation(mtMessageData);
		} else {
			setBeginnerView();
		}
	}

	/**
	 * Reloads rows each time the fragment resumes; before setInvitationView has run the adapter is
	 * null, so only the field is refreshed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mtMessageData = mtMessageDao.findAllMessage("0");
		if (invitationAdapter != null) {
			invitationAdapter.swapInvitation(mtMessageData);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		clearMemory();
		super.onDestroy();
	}

	/**
	 * Releases the list, dialog, handler and beginner layout through MUtils, and nulls the static
	 * adapter, which onResume then treats as not built.
	 */
	private void clearMemory() {
		MUtils.clearSwipeLV(invitationsList);
		MUtils.dismissDialog(deleteDialog);
		MUtils.removeHandler(handler);
		MUtils.clearRelativeLayout(beginnerView);
		invitationAdapter = null;
	}

	/**
	 * Refuses one invitation in the cloud, then updates the local tables on the same background
	 * thread. Its argument is the message subtype, and the target id is fixed when the task is
	 * constructed. Both branches load the host's cloud record and send back an object holding _id
	 * plus the shortened list, if there is one.
	 */
	class DeleteInvitation extends AsyncTask<String, Void, Integer> {
		/**
		 * Evaluated when the task object is created, so a later dialog on another row cannot
		 * change which id this run refuses.
		 */
		private final int refusedMeetOrUserID = InvitationFragment.this.refusedMeetOrUserID;

		@Override
		protected Integer doInBackground(String... params) {
			String refuseResult = "init";
			if (params[0].equals("100")) {
				try {
					JSONObject hostDataObj = LoginModel
							.loadMemberCloudData(hostID);

					JSONArray userData = (JSONArray) hostDataObj.get("datas");

					JSONObject userItem = userData.getJSONObject(0);

					JSONObject hostObj = new JSONObject();

					hostObj.put("_id", hostID);

					// A null or empty CheckMeetList leaves hostObj with only _id, and that object
					// is still sent.
					if (userItem.isNull("CheckMeetList")
							|| userItem.getString("CheckMeetList").equals("")) {

					} else {
						// Meet lists are edited with removeIDFromString, while friend and VIP
						// lists below use removeSignIDFromString, matching the
						// pStringConvertToIntegerList parser that PendingInvitation uses for those
						// two lists.
						String newCheckMeetList = MFormat.removeIDFromString(
								userItem.getString("CheckMeetList"),
								refusedMeetOrUserID);

						hostObj.put("CheckMeetList", newCheckMeetList);
					}
					refuseResult = LoginModel.updateUserCloudData(hostObj);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					JSONObject hostDataObj = LoginModel
							.loadMemberCloudData(hostID);

					JSONArray userData = (JSONArray) hostDataObj.get("datas");

					JSONObject userItem = userData.getJSONObject(0);

					JSONObject hostObj = new JSONObject();

					hostObj.put("_id", hostID);

					if (params[0].equals("300")) {

						// With org.json, a JSON null comes back from getString as the text "null",
						// hence that comparison; a missing key throws and lands in the catch.
						if ((userItem.getString("CheckVIPList") != null)
								&& !(userItem.getString("CheckVIPList")
										.equals("null"))) {

							String newCheckVIPList = MFormat
									.removeSignIDFromString(
											userItem.getString("CheckVIPList"),
											refusedMeetOrUserID);

							hostObj.put("CheckVIPList", newCheckVIPList);
						}
					} else if (params[0].equals("200")) {
						if ((userItem.getString("CheckFriendList") != null)
								&& !userItem.getString("CheckFriendList")
										.equals("null")) {

							String newCheckFriendList = MFormat
									.removeSignIDFromString(
											userItem.getString("CheckFriendList"),
											refusedMeetOrUserID);

							hostObj.put("CheckFriendList", newCheckFriendList);
						}

					}
					refuseResult = LoginModel.updateUserCloudData(hostObj);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Only the exact reply "networkerror" counts as failure. An exception above leaves
			// "init", which is treated as success, so the local cleanup still runs.
			int result;
			if (refuseResult.equals("networkerror")) {
				result = -666666666;
			} else {
				result = 1;

				// A refused meet is deleted from the local meet table. A refused friend request
				// sets the sender's stored status to 1 and a refused VIP request sets it to 4, in
				// the user row and the dynamic user row wherever either exists.
				if (params[0].equals("100")) {
					mtMeetDao.deleteMeet(refusedMeetOrUserID);

				} else {
					MTUser sendUser = new MTUser();
					MTUser sendDUser = new MTUser();
					sendUser = mtUserDao.findUserData(refusedMeetOrUserID);
					sendDUser = mtUserDao
							.findUserDynamicData(refusedMeetOrUserID);

					int newStatus = 4;
					if (params[0].equals("200")) {
						newStatus = 1;
					}

					if (sendUser != null) {
						sendUser.setStatus(newStatus);
						mtUserDao.updateUserDB(sendUser);
					}
					if (sendDUser != null) {
						sendDUser.setStatus(newStatus);
						mtUserDao.updateUserDynamicDB(sendDUser);
					}
				}

			}

			return result;
		}

		/**
		 * Prints a log line that depends only on whether the network-error sentinel came back.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (result == -666666666) {
				System.out.println("用户message直接删除消息时network_error");
			} else {
				System.out.println("用户message直接删除消息成功");
			}
		}
	}

	/**
	 * Merges the host's cloud invitation lists into the local message table. For CheckMeetList,
	 * CheckFriendList and CheckVIPList it drops ids already present as messages of the matching
	 * subtype, fetches each remaining id from the cloud and saves one status-1 message row for it.
	 * New users are gathered in mtAllNewMembers and saved together at the end. Returns 1 when rows
	 * were added, 0 when none were, and -666666666 on any exception, which also skips the rest of
	 * the sync.
	 */
	class PendingInvitation extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result;
			try {
				result = 0;
				mtUserDao = new MTUserDao(getActivity()
						.getApplicationContext());

				// The id found here becomes hostID, used for the cloud loads below and to drop the
				// host from meet members.
				hostID = mtUserDao.searchDBForUserID(0);
				JSONObject hostDataObj = LoginModel
						.loadMemberCloudData(hostID);
				JSONArray userData = (JSONArray) hostDataObj.get("datas");

				JSONObject userItem = userData.getJSONObject(0);
				/*== user's old messageID list ==== start ===*/
				ArrayList<Integer> messageExistingIDList = new ArrayList<Integer>();
				
				ArrayList<Integer> meetIDInMessage = new ArrayList<Integer>();
				ArrayList<Integer> senderIDInMessage = new ArrayList<Integer>();
				ArrayList<Integer> senderVIPIDInMessage = new ArrayList<Integer>();

				// Sorts stored rows by subtype into meet ids (100), friend sender ids (200) and
				// VIP sender ids (300), and records every message id. The first three lists stop
				// known invitations from being added twice, and the last detects message id
				// clashes.
				int messageSize = mtMessageData.size();
				if (mtMessageData != null && messageSize > 0) {
					for (int i = 0; i < messageSize; i++) {
						if (mtMessageData.get(i).getMessageSubType()
								.equals("100")) {
							meetIDInMessage.add(Integer
									.valueOf(mtMessageData.get(i).getMeetId()));
						} else if (mtMessageData.get(i).getMessageSubType()
								.equals("200")) {
							senderIDInMessage.add(Integer
									.valueOf(mtMessageData.get(i).getSenderId()));
						} else if (mtMessageData.get(i).getMessageSubType()
								.equals("300")) {
							senderVIPIDInMessage
									.add(Integer.valueOf(mtMessageData.get(i)
											.getSenderId()));
						}

						messageExistingIDList.add(mtMessageData.get(i)
								.getMessageId());
					}
				}

				/*== prepare all MTAction finished data for saving to db ====== start ==*/
				ArrayList<MTUser> mtAllNewMembers = new ArrayList<MTUser>();

				ArrayList<Integer> meetImageNeededList = new ArrayList<Integer>();
				ArrayList<Integer> memberImageNeededList = new ArrayList<Integer>();

				/*== Invitation -- CheckMeetList == start ===*/
				if (userItem.isNull("CheckMeetList")
						|| userItem.getString("CheckMeetList").equals("")) {

				} else {
					String userCheckMeetList = userItem
							.getString("CheckMeetList");

					ArrayList<Integer> checkMeetList = MFormat
							.StringConvertToIntegerList(userCheckMeetList);
					
					// Duplicates go first, so each meet is fetched and saved at most once.
					MFormat.removeDuplicate(checkMeetList);
					
					if (checkMeetList.size() > 0) {
						
						if (meetIDInMessage.size()>0){					
							checkMeetList.removeAll(meetIDInMessage);
						}							
						System.out.println("PendingInvitation checkMeetList.removeAll(meetIDInMessage)--"+checkMeetList);
					
						int checkMeetSize = checkMeetList.size();	
						if(checkMeetSize>0){
							ArrayList<Integer> newMembers = new ArrayList<Integer>();
							ArrayList<Integer> newMessageToAdd = new ArrayList<Integer>();
							
							//latest meet data from clouds
							MTMessage mtMessage = new MTMessage();
							List<MTMeet> mtCheckMeet = new ArrayList<MTMeet>();
							for (int i = 0; i < checkMeetSize; i++) {
								System.out.println("checkMeetList.get(i)--"+String.valueOf(checkMeetList.get(i)));
								
								// One cloud lookup per remaining meet; the first element of its
								// "datas" array is taken as the meet record.
								JSONObject checkMeetResultObj = LoginModel
										.searchMeet(checkMeetList.get(i));
								JSONArray checkMeetData = (JSONArray) checkMeetResultObj
										.get("datas");

								JSONObject checkMeetItem = checkMeetData
										.getJSONObject(0);

								// checked if the old invitaion is closed already
								int meetStatus = checkMeetItem.getInt("Status");

								// Missing, empty or "null" times become 0, which the checks below
								// treat as unset.
								long startTime;
								if ((checkMeetItem.getString("StartTime") != null)
										&& !checkMeetItem.getString("StartTime").equals("")
										&& !checkMeetItem.getString("StartTime")	
												.equals("null")) {
									startTime = Long.parseLong(checkMeetItem
											.getString("StartTime"));
								} else {
									startTime = 0;
								}
								long endTime;
								if ((checkMeetItem.getString("EndTime") != null)
										&& !checkMeetItem.getString("EndTime").equals("")
										&& !checkMeetItem.getString("EndTime")	
												.equals("null")) {
									endTime = Long.parseLong(checkMeetItem
											.getString("EndTime"));
								} else {
									endTime = 0;
								}

								boolean invitationIsClosed = false;

								// Invitation is closed by constraints
								if (meetStatus < 1
										&& (endTime != 0 && (endTime < System
												.currentTimeMillis()))) {
									invitationIsClosed = true;
								} else if (meetStatus >= 1
										|| ((startTime < System
												.currentTimeMillis()) && endTime==0 && (startTime != 0))) {
									invitationIsClosed = true;
								}

								// combine the members which in accepted
								// members list
								if (!invitationIsClosed){

									// Accepted and pending members of open meets are pooled across
									// meets, deduplicated and stripped of the host, then compared
									// with the local user table after the loop.
									if (checkMeetItem.getString("MemberList") != null) {
										ArrayList<Integer> members = MFormat
												.StringConvertToIntegerList(checkMeetItem
														.getString("MemberList"));
										newMembers.addAll(members);
									}

									if (checkMeetItem.getString("PendingList") != null) {
										if (!checkMeetItem.getString(
												"PendingList").equals("")
												&& !checkMeetItem.getString(
														"PendingList").equals(
														"null")) {
											ArrayList<Integer> pendingMembers = MFormat
													.StringConvertToIntegerList(checkMeetItem
															.getString("PendingList"));
											
											newMembers.addAll(pendingMembers);
										}
									}

									MFormat.removeDuplicate(newMembers);

									newMembers = MFormat
											.removeIDFromIntegerList(newMembers,
													hostID);

									// build mt message
									int organizerID = checkMeetItem.getInt("Organizer");
									
									StringBuffer nm = new StringBuffer();
									nm.append(getActivity().getApplicationContext()
										.getString(R.string.meet_invitation));
									nm.append(checkMeetItem.getString("_name"));
									String notificationMessage = nm.toString();

									long creationTime = MDate.gdformatter.parse(
											checkMeetItem
													.getString("_createtime"))
											.getTime();

									// The meet id doubles as message id; if a stored message
									// already uses it, Integer.MAX_VALUE minus the id is used
									// instead, so 42 becomes 2147483605.
									Integer fakeMessageID = checkMeetList.get(i);

									if (messageExistingIDList
											.contains(fakeMessageID))
										fakeMessageID = Integer.MAX_VALUE - checkMeetList.get(i);
									// One MTMessage instance is refilled and saved on each pass.
									mtMessage.setMessageId(fakeMessageID);
									mtMessage.setMessageType("0");
									mtMessage.setMessageSubType("100");

									mtMessage.setContent(notificationMessage);
									mtMessage.setMeetId(String.valueOf(checkMeetList.get(i)));
									mtMessage.setSenderId(String.valueOf(organizerID));
									mtMessage.setTime(String.valueOf(creationTime));
									mtMessage.setStatus(1);
									
									mtMessageDao.saveMessageDB(mtMessage);
									addedInvitaion++;
							
									// Meets missing from the local table are prepared for the bulk
									// save after the loop and queued for an event image download.
									if (mtMeetDao.findMeet(checkMeetList.get(i)) == null) {
										mtCheckMeet.add(mtMeetDao.prepareCloudPendingMeetDataToDB(checkMeetItem));
										
										meetImageNeededList.add(checkMeetItem
												.getInt("_id"));
									}
								}
							}																	
							mtMeetDao.saveMassMeetDataToDB(mtCheckMeet);
							mtMeetDao.saveMassDynamicMeetDataToDB(mtCheckMeet);
							
							ArrayList<MTUser> allUsers = new ArrayList<MTUser>();
							ArrayList<Integer> allUserIDs = new ArrayList<Integer>();
							allUsers = (ArrayList<MTUser>) mtUserDao.findAll();
							for(MTUser allUser: allUsers){
								allUserIDs.add(allUser.getUserId());
							}
							
							// see if there is any new member in meet data
							newMembers.removeAll(allUserIDs);
							int newMemberSize = newMembers.size();
							if (newMemberSize > 0) {

								for (int j = 0; j < newMemberSize; j++) {
									JSONObject newUserResultObj = LoginModel
											.loadMemberCloudData(newMembers
													.get(j));
									JSONArray newUserData = (JSONArray) newUserResultObj
											.get("datas");

									JSONObject newUserItem = newUserData
											.getJSONObject(0);

									mtAllNewMembers.add(mtUserDao
											.prepareMemberCloudDataToDB(
													newUserItem, 1));

								}

								memberImageNeededList.addAll(newMembers);
							}
							
						}
					}
				}

				/*== Invitation -- CheckFriendList == start ===*/
				if (userItem.isNull("CheckFriendList")
						|| userItem.getString("CheckFriendList").equals("")) {

				} else { // new friends
					ArrayList<Integer> checkPFriend = new ArrayList<Integer>();
					String checkfriendString = userItem
							.getString("CheckFriendList");
					ArrayList<Integer> checkPfriendList = MFormat
							.pStringConvertToIntegerList(checkfriendString);

					MFormat.removeDuplicate(checkPfriendList);

					if (checkPfriendList.size() > 0) {
						
						if (senderIDInMessage.size()>0){	
							checkPfriendList.removeAll(senderIDInMessage);						
							
						}	
						System.out.println("PendingInvitation checkPfriendList.removeAll(pCheckFriendID)--"+checkPfriendList);
						
						int checkPFSize = checkPfriendList.size();
						if(checkPFSize>0){	
							
							MTMessage mtMessage = new MTMessage();

							MTUser mtMember = new MTUser();

								for (int j = 0; j < checkPFSize; j++) {	
									
									JSONObject checkPUserResultObj = LoginModel
											.loadMemberCloudData(checkPfriendList.get(j));
									JSONArray checkPUserData = (JSONArray) checkPUserResultObj
											.get("datas");
		
									JSONObject checkPUserItem = checkPUserData
											.getJSONObject(0);

									String notificationMessage = getActivity()
											.getApplicationContext()
											.getString(R.string.friend_invitaion);

									// No time is read from the cloud for friend rows, so the row
									// is stamped two hours before now (2 × 3,600,000 ms); VIP rows
									// below do the same.
									long creationTime = System.currentTimeMillis() - (2 * 3600000L);

									Integer fakeMessageID = checkPfriendList.get(j);
		
									if (messageExistingIDList.contains(fakeMessageID))
										
										fakeMessageID = Integer.MAX_VALUE
												- checkPfriendList.get(j);
									
									mtMessage.setMessageId(fakeMessageID);
									mtMessage.setMessageType("0");
									mtMessage.setMessageSubType("200");

									mtMessage.setContent(notificationMessage);
									mtMessage.setMeetId("");
									mtMessage.setSenderId(String
											.valueOf(checkPfriendList.get(j)));
									mtMessage.setTime(String.valueOf(creationTime));
								    mtMessage.setStatus(1);
									mtMessageDao.saveMessageDB(mtMessage);
									
									addedInvitaion++;
	
									// An unknown sender is prepared as a new user with status 3
									// and queued for a photo. A known sender with status below 3
									// is rewritten at 3 in both user tables, and a status of 3 or
									// higher is left alone.
									mtMember = mtUserDao
											.findUserData(checkPfriendList.get(j));

									if (mtMember == null) {
										mtAllNewMembers
										.add(mtUserDao
												.prepareMemberCloudDataToDB(
														checkPUserItem, 3));

										memberImageNeededList.add(checkPUserItem
												.getInt("_id"));
										System.out.println("news_adapter  mtMember add--"+checkPUserItem
												.getInt("_id"));
									} else if (mtMember.getStatus()<3) {
										mtMember = mtUserDao
												.prepareFriendCloudDataToDB(
														checkPUserItem, 3);
										mtUserDao.updateUserDB(mtMember);
										mtUserDao.updateUserDynamicDB(mtMember);
										System.out.println("news_adapter  mtMember update"+mtMember.getStatus());
									} 
								}
							}
					}
				}

				/*== new VIP == start ===*/
				if (userItem.isNull("CheckVIPList")
						|| userItem.getString("CheckVIPList").equals("")) {

				} else { // new VIPs
					ArrayList<Integer> checkPVIP = new ArrayList<Integer>();
					String checkVIPString = userItem
							.getString("CheckVIPList");
					ArrayList<Integer> checkPVIPList = MFormat
							.pStringConvertToIntegerList(checkVIPString);

					MFormat.removeDuplicate(checkPVIPList);

					if (checkPVIPList.size() > 0) {
						
						if (senderVIPIDInMessage.size()>0){	
							checkPVIPList.removeAll(senderVIPIDInMessage);						
							
						}	
						System.out.println("PendingInvitation checkPVIPList.removeAll(senderVIPIDInMessage)--"+senderVIPIDInMessage);
					
						int checkPVSize = checkPVIPList.size();
						
						if (checkPVSize>0) {	
							
							MTMessage mtMessage = new MTMessage();

							MTUser mtVIP = new MTUser();

							int pVSize = checkPVIPList.size();	
							
							for (int k = 0; k < pVSize; k++) {									
								JSONObject checkPVIPResultObj = LoginModel
											.loadMemberCloudData(checkPVIPList.get(k));
									JSONArray checkPVIPData = (JSONArray) checkPVIPResultObj
											.get("datas");

									JSONObject checkPVIPItem = checkPVIPData
											.getJSONObject(0);

									String notificationMessage = getActivity()
											.getApplicationContext()
											.getString(R.string.vip_inviation);

									long creationTime = System.currentTimeMillis()
											- (2 * 3600000L);

									Integer fakeMessageID = checkPVIPList.get(k);

									if (messageExistingIDList.contains(fakeMessageID))
										fakeMessageID = Integer.MAX_VALUE
												- checkPVIPList.get(k);
									mtMessage.setMessageId(fakeMessageID);
									mtMessage.setMessageType("0");
									mtMessage.setMessageSubType("300");

									mtMessage.setContent(notificationMessage);
									mtMessage.setMeetId("");
									mtMessage.setSenderId(String
											.valueOf(checkPVIPList.get(k)));
									mtMessage.setTime(String.valueOf(creationTime));
									mtMessage.setStatus(1);
									mtMessageDao.saveMessageDB(mtMessage);
									
									addedInvitaion++;
		
									mtVIP = mtUserDao
											.findUserData(checkPVIPList.get(k));

									// VIP senders follow the friend pattern with status 6: unknown
									// ones are added as new users, and known ones at any other
									// status are rewritten to 6.
									if (mtVIP == null) {
										
										mtAllNewMembers
										.add(mtUserDao
												.prepareMemberCloudDataToDB(
														checkPVIPItem, 6));

										memberImageNeededList.add(checkPVIPItem
												.getInt("_id"));
									} else if (mtVIP.getStatus()!= 6) {
										mtVIP = mtUserDao
												.prepareFriendCloudDataToDB(
														checkPVIPItem, 6);
										mtUserDao.updateUserDB(mtVIP);
										mtUserDao.updateUserDynamicDB(mtVIP);
									} 
								}	
							}									
					}
				}
				// New users from all three sections are saved in one pass into both the user and
				// dynamic user tables.
				mtUserDao.saveMassUserDataToDB(mtAllNewMembers);

				mtUserDao.saveMassDynamicUserDataToDB(mtAllNewMembers);
				
				// Image downloads start only when at least one message row was added; meet ids map
				// to event image names and user ids to profile photo names.
				if (addedInvitaion > 0) {
					result = 1;
				
					System.out
							.println("PendingInvitation addedInvitaion > 0--"
									+ addedInvitaion
									+ "-meetImageNeededList.size()-"
									+ meetImageNeededList.size()
									+ "-memberImageNeededList.size()-"
									+ memberImageNeededList.size());

					int newMeetSize = meetImageNeededList.size();
					
				
					if (meetImageNeededList.size() > 0) {
							
						for (int i = 0; i < newMeetSize; i++) {

							MCloudStorage.getMeeterImage(getActivity(),
									DBBitmapUtility.eventImageName(String
											.valueOf(meetImageNeededList.get(i))));

							
							System.out
									.println("PendingInvitation download meetImageNeededList--"
											+ String.valueOf(meetImageNeededList
													.get(i)));
						}
					}
					
					int newMemberSize = memberImageNeededList.size();
					
					if (newMemberSize > 0) {

						for (int i = 0; i < newMemberSize; i++) {
							MCloudStorage
									.getMeeterImage(
											getActivity(),
											DBBitmapUtility.profilePhotoName(String
													.valueOf(memberImageNeededList
															.get(i))));

							System.out
									.println("PendingInvitation download memberImageNeededList--"
											+ String.valueOf(memberImageNeededList
													.get(i)));


						}

					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				result = -666666666;
			}

			return result;

		}

		/**
		 * Any result other than 999999999, including the failure sentinel, reloads the rows if
		 * some were added and then builds the list 200 ms later through the handler that
		 * clearMemory removes.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 999999999) {

				System.out.println("用户反推更新message时2131165595");

			} else {
				if (addedInvitaion > 0) {
					// Reloads from the table so the adapter shows the newly saved rows, not only
					// those read in onCreateView.
					mtMessageData = mtMessageDao.findAllMessage("0");
				}

				handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setInvitationView();
					}
				}, 200);

			}
		}
	}

}
