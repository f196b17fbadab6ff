/*
 * Shows a drop-down popup listing three actions and sends a tap on each row to its screen. The
 * rows come from an icon table and the new_items string array. The Activity constructor inflates
 * the layout, sizes the window from the screen width and binds a SimpleAdapter with this class as
 * the click listener. showPopupWindow then toggles the popup under an anchor view. Row positions
 * map to actions by index, so the icon order, the string array order and the switch cases must
 * stay aligned.
 */
package com.alvalor.meeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.alvalor.meeter.creation.SearchPlace_Activity;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.friends.ChooseMembers_Activity;
import com.alvalor.meeter.friends.SearchFriend;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class New_Popup extends PopupWindow implements AdapterView.OnItemClickListener{

	private View popupView;
	private ListView newPopLV;
	private Context context;

	public New_Popup(){

	}

	public New_Popup(Activity context) {
		super(context);
		this.context = context;
		popupView = ((LayoutInflater)context.getApplicationContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.new_popup, null);

		setContentView(popupView);
		// Focusable and outside-touchable, so the popup takes key input and closes on a touch
		// outside it.
		setFocusable(true); 
		setOutsideTouchable(true);
		update();

		int width = 0;

		// Two fixed widths are picked by a screen-width threshold; for example, 720 gives 306 and
		// 1080 gives 459.
		if (MUtils.getScreenWidth(context) < 730){
			width = 306;
		}else {
			width = 459;
		}	

		setWidth(width);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		setAnimationStyle(R.style.BackgroundFadein); 
		ColorDrawable dw = new ColorDrawable(0x00000000);
		setBackgroundDrawable(dw); 
		// This second animation style replaces the one set above, because the window keeps only
		// the last value.
		setAnimationStyle(R.style.AnimationPreview);
		
		newPopLV = (ListView) popupView.findViewById(R.id.newPopLV);

		int[] newIcons = { R.drawable.start_event, R.drawable.add_friend, 
				R.drawable.add_vip };

		String[] newItems = context.getApplicationContext().getResources().getStringArray(R.array.new_items);

		ArrayList<Map<String, Object>> newDataList = new ArrayList<Map<String, Object>>(); 

		// newIcons is indexed by the string array's position, so new_items must not hold more than
		// three entries, or the loop throws ArrayIndexOutOfBoundsException.
		for (int i=0, length = newItems.length; i < length; i++) {
			Map<String, Object> newListItem = new HashMap<String, Object>();
			newListItem.put("newIcons", newIcons[i]);
			newListItem.put("newItems", newItems[i]); 
			newDataList.add(newListItem); 
		}

		SimpleAdapter newAdapter = new SimpleAdapter(context, 
				newDataList, 
				R.layout.new_popup_item, 
				new String[] {"newIcons", "newItems"},
				new int[] {R.id.new_icon, R.id.new_item}); 

		newPopLV.setAdapter(newAdapter); 

		newPopLV.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch(position){
		// Case 0 launches place search with no network check and closes the host activity.
		case 0: 
			Intent nIntent = new Intent(context.getApplicationContext(), SearchPlace_Activity.class);
			context.startActivity(nIntent);
			((Activity) context).finish(); 
			break; 
		case 1: 
			if (LoginModel.isNetworkAvailable(context)){
				Intent fIntent = new Intent(context, SearchFriend.class); 
				fIntent.putExtra("MainActivity", "MainActivity");
				context.startActivity(fIntent); 
				((Activity) context).finish(); 
			}else {
				ToastUtil.msToast(context.getApplicationContext(), R.string.no_access_network_retry);
			}
			 
			break;
			
		case 2: 
			if (LoginModel.isNetworkAvailable(context.getApplicationContext())){
				Intent vIntent = new Intent(context, ChooseMembers_Activity.class); 
				ArrayList<Integer> initVIPIDList = new ArrayList<Integer>(); 
				vIntent.putExtra("MainActivity", "MainActivity");
				
				// Opens member selection with an empty initial list and an AddVIPRequest marker.
				// Unlike the other cases, the host activity stays open and the new screen slides
				// up from the bottom.
				vIntent.putIntegerArrayListExtra("initFriendList", initVIPIDList); 
				vIntent.putExtra("selectionForVIPs", "AddVIPRequest");
				
				context.startActivity(vIntent); 
				
				((Activity)context).overridePendingTransition(R.anim.slide_from_bottom, 
						R.anim.stay_still);
			}else {
				ToastUtil.msToast(context.getApplicationContext(), R.string.no_access_network_retry);
			}
			 
			break; 
		}

	}

	public void showPopupWindow(View parent) {
		if (!isShowing()) { 
			// Toggles the popup. The x offset is half the anchor's layout width, so 200 places it
			// 100 px right of the anchor's left edge and 10 px below.
			showAsDropDown(parent, parent.getLayoutParams().width / 2 , 10);  
		} else { 
			dimissPopup(); 
		} 
	}

	private void dimissPopup(){ 
		dismiss(); 
		MUtils.clearLV(newPopLV);
		setBackgroundDrawable(null); 
	}

}
