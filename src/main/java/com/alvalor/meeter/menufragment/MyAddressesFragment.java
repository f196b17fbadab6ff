/*
 * Lists saved favourite addresses in a swipe-menu list and shows a beginner view instead when
 * there are none. Tapping a row, or swiping and choosing "start event", packs the address into
 * latlonBundle and opens DestinationConfirmation_Activity, then finishes the host activity. The
 * swipe info item opens a dialog offering create, edit name, or remove. Row positions index
 * mtAddrData, which is reloaded from MTAddrDao after a delete and on every resume.
 * showOptionsDiglog stores selectedPosition for the dialog buttons handled in onClick.
 */
package com.alvalor.meeter.menufragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.alvalor.meeter.R;
import com.alvalor.meeter.creation.DestinationConfirmation_Activity;
import com.alvalor.meeter.data.MTAddrDao;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.menudetails.EditAddr;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyAddressesFragment extends Fragment implements AdapterView.OnItemClickListener,
	View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener {

	private SwipeMenuListView addressList;
	private MTAddrDao mtAddrDao;
	private AddressAdapter addrAdapter;
	private RelativeLayout beginnerView;
	/**
	 * packBundle replaces this on every call, so it always holds the most recently packed address.
	 */
	private Bundle latlonBundle;
	private View rootView;
	private Dialog infoEventDialog;
	/**
	 * Set when the options dialog opens and read by the dialog's button handlers.
	 */
	private int selectedPosition;
	private final MeeterHandler mtHandler = new MeeterHandler(MyAddressesFragment.this);
	/**
	 * List positions from the view and the swipe menu index into this list, so it must match what
	 * the adapter shows.
	 */
	private List<MTMeet> mtAddrData = new ArrayList<MTMeet>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		rootView = inflater.inflate(R.layout.addresses_view, container, false);
		addressList = (SwipeMenuListView) rootView.findViewById(R.id.addressesList);
		addressList.requestFocusFromTouch();
		mtAddrDao = new MTAddrDao(this.getActivity().getApplicationContext());
		mtAddrData = mtAddrDao.findAllAddresses();
		// With no saved addresses, no adapter, swipe menu or click listener is attached, and
		// addrAdapter stays null; onResume checks for this.
		if(mtAddrData.size() > 0) {
			addrAdapter = new AddressAdapter(mtAddrData);
			addressList.setAdapter(addrAdapter);
			setSwipeMenu();
			addressList.setOnItemClickListener(this);
		}else {
			beginnerView =(RelativeLayout) rootView.findViewById(R.id.beginnerView);
			beginnerView.setVisibility(View.VISIBLE);
			addressList.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		goToCreationEvent(position);
	}
	
	/**
	 * The creator adds two items of 110 dp each: a grey info item first and a blue start-event
	 * item second.
	 */
	private void setSwipeMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "more" item
				SwipeMenuItem moreItem = new SwipeMenuItem(
						MyAddressesFragment.this.getActivity());
				// set item background
				moreItem.setBackground(new ColorDrawable(Color.rgb(200, 200, 200)));
				// set item width
				moreItem.setWidth(MFormat.dp2px(MyAddressesFragment.this.getActivity().getApplicationContext(), 110));
				// set item icon
				moreItem.setIcon(R.drawable.btn_info_addr);
				// add to menu
				menu.addMenuItem(moreItem);

				// create "start event" item
				SwipeMenuItem createItem = new SwipeMenuItem(
						MyAddressesFragment.this.getActivity().getApplicationContext());
				// set item background
				createItem.setBackground(new ColorDrawable(Color.rgb(0x55, 0xC5, 0xFF)));
				// set item width
				createItem.setWidth(MFormat.dp2px(MyAddressesFragment.this.getActivity().getApplicationContext(), 110));
				// set a icon
				createItem.setIcon(R.drawable.start_event_addr);
				// Insertion order sets each item's index, so info is 0 and start-event is 1 in
				// onMenuItemClick.
				menu.addMenuItem(createItem);
			}
		};
		
		addressList.setMenuCreator(creator);
		addressList.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		// These indices follow the order in which setSwipeMenu adds the items.
		switch (index) {
		case 0:
			showOptionsDiglog(position);// edit
			break;
		case 1:
			goToCreationEvent(position);// create meet or event
			break;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// These ids belong to buttons in the dialog built by showOptionsDiglog, which also sets
		// selectedPosition.
		switch (v.getId()) {
		case R.id.dismissBtn:
			infoEventDialog.dismiss();
			break;
		case R.id.positiveBtn1:
			goToCreationEvent(selectedPosition);// create meet or event
			infoEventDialog.dismiss();
			break;
		case R.id.negativeBtn1:
			// The bundle is packed before the dialog closes, then passed to EditAddr.
			packBundle(selectedPosition);
			infoEventDialog.dismiss();
			Intent eIntent = new Intent(MyAddressesFragment.this.getActivity(), EditAddr.class);
			eIntent.putExtras(latlonBundle);
			startActivity(eIntent);
			break;
		case R.id.negativeBtn2:
			// The row id is found by the place name of the selected entry, then the full list is
			// read again from the DAO after the delete.
			int toBeDelete = mtAddrDao.searchAddrDB(mtAddrData.get(selectedPosition).getPlace());
			mtAddrDao.deleteAddrDB(toBeDelete);
			mtAddrData = mtAddrDao.findAllAddresses();
			infoEventDialog.dismiss();
			// If addresses remain, the adapter gets the new list; if the last one was removed, the
			// list is replaced by the beginner view.
			if(mtAddrData.size() > 0) {
				addrAdapter.swapAddrs(mtAddrData);
			}else {
				beginnerView =(RelativeLayout) rootView.findViewById(R.id.beginnerView);
				beginnerView.setVisibility(View.VISIBLE);
				addressList.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Reloading here picks up changes made in EditAddr or elsewhere while this fragment was
	    // paused.
	    mtAddrData = mtAddrDao.findAllAddresses();
	    if(mtAddrData.size() > 0) {
	    	// The adapter and swipe menu are built lazily the first time the list becomes
	    	// non-empty.
	    	if(addrAdapter == null) {// 创建时没有地址
	    		addrAdapter = new AddressAdapter(mtAddrData);
	    		addressList.setAdapter(addrAdapter);
	    		setSwipeMenu();
	    		addressList.setOnItemClickListener(this);
	    	}
	    	// Right after the lazy creation this only swaps in the same list again and refreshes.
	    	addrAdapter.swapAddrs(mtAddrData);
	    	addressList.setVisibility(View.VISIBLE);
	    	// Hides the beginner view that onCreateView or a delete may have shown.
	    	rootView.findViewById(R.id.beginnerView).setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Only destruction schedules the clear; onPause here does not.
		mtHandler.postDelayed(clearRunnable, 500);
        super.onDestroy();
	}
	
	@Override
    public void onPause() {
        super.onPause();
    }
	
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearMemory();
			// Removing all callbacks also drops any other pending posts on this handler.
			mtHandler.removeCallbacksAndMessages(null);
		}
	};
	
	private void clearMemory() {
		MUtils.clearSwipeLV(addressList);
		MUtils.dismissDialog(infoEventDialog);
		System.gc();
	}

	/**
	 * Keeps a reference to the list it is given, without copying it; swapAddrs replaces that
	 * reference and refreshes the rows.
	 */
	public class AddressAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<MTMeet> addrData;
		
		public AddressAdapter(List<MTMeet> addrData){
			mInflater = LayoutInflater.from(MyAddressesFragment.this.getActivity().getApplicationContext());
			this.addrData = addrData;
		}
		
		public void swapAddrs(List<MTMeet> addrData) {
			this.addrData = addrData;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return addrData.size();
		}

		@Override
		public Object getItem(int position) {
			return addrData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are simply positions, not database ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their ViewHolder, so findViewById runs only when a row is first
			// inflated.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.address_item, null);
				holder =  new ViewHolder();
				holder.favAddr = (TextView) convertView.findViewById(R.id.favAddr);
                holder.favSubAddr = (TextView) convertView.findViewById(R.id.favSubAddr);
                convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The place name is the main line and the full address is the sub-line.
			holder.favAddr.setText(addrData.get(position).getPlace());
			holder.favSubAddr.setText(addrData.get(position).getAddress());
			return convertView;
		}

		public final class ViewHolder{
			public TextView favAddr;
			public TextView favSubAddr;
		}
	}
	
	/**
	 * Records the position, then builds a dialog from malert_dialog with its title and message
	 * hidden and its second negative button shown. All four buttons are routed to onClick.
	 */
	public void showOptionsDiglog(int position) {
		selectedPosition = position;
		infoEventDialog = new Dialog(MyAddressesFragment.this.getActivity());
		infoEventDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    infoEventDialog.setContentView(R.layout.malert_dialog);
	    infoEventDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
	    
	    RelativeLayout titleView = (RelativeLayout) infoEventDialog.findViewById(R.id.titleView);
	    titleView.setVisibility(View.GONE);
	    
	    RelativeLayout messageView = (RelativeLayout) infoEventDialog.findViewById(R.id.messageView);
	    messageView.setVisibility(View.GONE);
	    
	    RelativeLayout negativeBtnView2 = (RelativeLayout) infoEventDialog.findViewById(R.id.negativeBtnView2);
	    negativeBtnView2.setVisibility(View.VISIBLE);

	    Button removeAddr = (Button) infoEventDialog.findViewById(R.id.negativeBtn2);
	    removeAddr.setText(this.getActivity().getApplicationContext().getString(R.string.remove_fav_addr));
	    removeAddr.setOnClickListener(this);
	    
	    Button editAddrName = (Button) infoEventDialog.findViewById(R.id.negativeBtn1);
	    editAddrName.setText(this.getActivity().getApplicationContext().getString(R.string.edit_addr_name));
	    editAddrName.setTextColor(this.getActivity().getApplicationContext().getResources().getColor(R.color.MBBLUE));
	    editAddrName.setOnClickListener(this);
	    
	    Button createNewEvent = (Button) infoEventDialog.findViewById(R.id.positiveBtn1);
	    createNewEvent.setText(this.getActivity().getApplicationContext().getString(R.string.create_new_event));
	    createNewEvent.setOnClickListener(this);
	    
	    Button dismissBtn = (Button) infoEventDialog.findViewById(R.id.dismissBtn);
	    dismissBtn.setText(this.getActivity().getApplicationContext().getString(R.string.cancel));
	    dismissBtn.setOnClickListener(this);
	    // Touching outside does not close the dialog; only its buttons do.
	    infoEventDialog.setCanceledOnTouchOutside(false);
	    infoEventDialog.show(); 
	}
	
	/**
	 * Finishing the host activity after launching means going back from the destination screen
	 * does not return here.
	 */
	private void goToCreationEvent(int position) {
		packBundle(position);
		Intent dIntent = new Intent(MyAddressesFragment.this.getActivity(), DestinationConfirmation_Activity.class);
		dIntent.putExtras(latlonBundle);
		startActivity(dIntent);
		MyAddressesFragment.this.getActivity().finish();
	}
	
	/**
	 * The stored location is split with MFormat.LatLonSplit, where element 0 is read as longitude
	 * and element 1 as latitude. For example, a split of ["116.4", "39.9"] gives lonList 116.4 and
	 * latList 39.9. A non-numeric part makes Double.parseDouble throw NumberFormatException.
	 */
	public void packBundle(int position) {
		latlonBundle = new Bundle();
		String favAddrLon = MFormat.LatLonSplit(mtAddrData.get(position).getLocation())[0];
		String favAddrLat = MFormat.LatLonSplit(mtAddrData.get(position).getLocation())[1];
		latlonBundle.putInt("addrID", mtAddrData.get(position).getAddrId());
		latlonBundle.putString("addrList", mtAddrData.get(position).getAddress());
		latlonBundle.putString("titleList", mtAddrData.get(position).getPlace());
		latlonBundle.putDouble("latList", Double.parseDouble(favAddrLat));
		latlonBundle.putDouble("lonList", Double.parseDouble(favAddrLon));
		latlonBundle.putString("searchInput", mtAddrData.get(position).getPlace());
		// The "MyAddresses" entry tells the receiving screen that the bundle came from this
		// fragment.
		latlonBundle.putString("MyAddresses", "MyAddressesFragment");	
	}
	
	/**
	 * Holds the fragment through a WeakReference, so queued callbacks do not keep it reachable.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<MyAddressesFragment> mActivity;
		
		public MeeterHandler(MyAddressesFragment activity) {
			mActivity = new WeakReference<MyAddressesFragment>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MyAddressesFragment fragment = mActivity.get();
		}
	}
}
