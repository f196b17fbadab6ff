/*
 * Shows a swipeable list of stored messages that MTMessageDao returns for the argument "1", or a
 * placeholder view when there are none. onCreateView loads the rows and, only if some exist,
 * attaches the adapter, the click listener and the swipe menu; otherwise it shows the placeholder.
 * A tap dispatches on the row's sub type to open a details screen. A swipe offers one delete
 * action that removes the row from the database and reloads. onResume re-queries so that changes
 * made elsewhere appear, and onDestroy releases the list through MUtils.
 */
package com.alvalor.meeter.menudetails;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.util.ArrayList;
import java.util.List;

public class NoticeFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener{
	
	private RelativeLayout beginnerView;

	private View rootView;
	
	private SwipeMenuListView noticeList;
	
	private News_Adapter noticeAdapter;
	
	private MTMessageDao mtMessageDao;
	
	/**
	 * Rows in adapter order; list callbacks index into this by position, so it must be replaced
	 * together with the adapter's data.
	 */
	private List<MTMessage> mtMessageData = new ArrayList<MTMessage>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	
		rootView = inflater.inflate(R.layout.notice_view, container, false);
		noticeList =(SwipeMenuListView)rootView.findViewById(R.id.newsNoticeList);
				
		/** MTData **/
		mtMessageDao = new MTMessageDao(getActivity().getApplicationContext());
		mtMessageData = mtMessageDao.findAllMessage("1");
		
		/** Create an adapter and use that adapter to load the list of data **/
		if (mtMessageData.size() > 0){
			noticeAdapter = new News_Adapter(getActivity().getApplicationContext(),mtMessageData);
			noticeList.setAdapter(noticeAdapter);
			noticeList.setOnItemClickListener(this);
			setSwipeMenu();
		} else {
			setBeginnerView();
		}		
		
	    return rootView;
	
	}
	
	/**
	 * Hides the divider and list and shows the placeholder; nothing in this class makes the list
	 * visible again.
	 */
	private void setBeginnerView(){    	
    	beginnerView = (RelativeLayout) rootView.findViewById(R.id.beginnerView);
    	beginnerView.setVisibility(View.VISIBLE);
    	ImageView divider = (ImageView) rootView.findViewById(R.id.nDivider);
    	divider.setVisibility(View.GONE);
    	noticeList.setVisibility(View.GONE);
    }

	/**
	 * Opens nothing when the sub type is null or empty, is "000", or the row's status is 3 or
	 * higher.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		/** Open the screen matching the notice sub type **/
		if (mtMessageData.get(position).getMessageSubType() != null && !mtMessageData.get(position).getMessageSubType().equals("")){
			
			String noticeType = mtMessageData.get(position).getMessageSubType();
			int messageID = mtMessageData.get(position).getMessageId();
		
			if (!noticeType.equals("000")){
				
				Intent intent = new Intent();
				
				if (mtMessageData.get(position).getStatus() < 3){
					switch (noticeType){
					// The meet id string is parsed as an int, which throws NumberFormatException
					// if it is not numeric. NewsDetails opens only if that meet is still found,
					// and it receives "6" as noticeType rather than the sub type.
					case "101": case "102": case "103": case "106": case "107":
						MTMeetDao mtMeetDao = new MTMeetDao(getActivity().getApplicationContext());
						if (mtMeetDao.findMeet(Integer.parseInt(mtMessageData.get(position).getMeetId())) != null){
							intent.setClass(getActivity(), NewsDetails.class);
							intent.putExtra("_id", messageID);
							intent.putExtra("noticeType", "6");
							startActivity(intent);
						}
						break;
					// Each of these four cases passes its own sub type as the noticeType extra to
					// MemberDetails.
					case "201": 				
						intent.setClass(getActivity(), MemberDetails.class);
						intent.putExtra("noticeType", "201");
						intent.putExtra("_id", messageID);
						startActivity(intent);
						break;
					case "202":				
						intent.setClass(getActivity(), MemberDetails.class);
						intent.putExtra("noticeType", "202");
						intent.putExtra("_id", messageID);
						startActivity(intent);				
						break;
					case "301":				
						intent.setClass(getActivity(), MemberDetails.class);
						intent.putExtra("noticeType", "301");
						intent.putExtra("_id", messageID);
						startActivity(intent);
						break;
					case "302":				
						intent.setClass(getActivity(), MemberDetails.class);
						intent.putExtra("noticeType", "302");
						intent.putExtra("_id", messageID);
						startActivity(intent);
						break;
					// Any other sub type opens SystemNotice with only the message id.
					default:
						intent.setClass(getActivity(), SystemNotice.class);
						intent.putExtra("_id", messageID);
						startActivity(intent);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The creator adds exactly one item to each row's menu, so index 0 in onMenuItemClick is
	 * always this red delete item, 110 dp wide after conversion to pixels.
	 */
	private void setSwipeMenu(){		
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
            // set item width
            deleteItem.setWidth(MFormat.dp2px(getActivity().getApplicationContext(), 110));
            // set a icon
            deleteItem.setIcon(R.drawable.ic_delete);
            menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		noticeList.setMenuCreator(creator);	
		noticeList.setOnMenuItemClickListener(this);

		}
	
	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

		// Deletes by the message id of the row at that position, then re-queries the whole list
		// rather than removing one entry. When the last row is deleted, the placeholder replaces
		// the list.
		switch (index) { 
		case 0: 
			// delete
			mtMessageDao.deleteMessageDB(mtMessageData.get(position).getMessageId());
			
			/** MTData **/
			mtMessageData=mtMessageDao.findAllMessage("1");
			
			if (mtMessageData.size() > 0){
				noticeAdapter.swapInvitation(mtMessageData);
			} else {
				setBeginnerView();
			}
			break;
		}
		return false;
	}
	
	@Override
	public void onResume(){
		super.onResume();

		mtMessageData = mtMessageDao.findAllMessage("1");
		// A null adapter means the list was empty at creation and the placeholder is already
		// showing, so neither branch runs.
		if (mtMessageData.size() > 0 && noticeAdapter != null){
			noticeAdapter.swapInvitation(mtMessageData);
		} else if (noticeAdapter != null){
			setBeginnerView();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		clearMemory();
		super.onDestroy();
	}
	
	private void clearMemory(){
		MUtils.clearSwipeLV(noticeList);
	}
}
