/*
 * Shows the addresses returned by MTAddrDao.findAllAddresses in reverse order beneath a header
 * row, and turns a tap into a launch of DestinationConfirmation_Activity. Tapping the header asks
 * for the current location. Tapping an address forwards its id, place, address and coordinates
 * together with the host activity's own extras, and then the host activity finishes.
 */
package com.alvalor.meeter.creation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTAddrDao;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteAddr_Fragment extends Fragment {
private ListView favoriteAddrList;
private List<MTMeet> mtAddrData = new ArrayList<MTMeet>();


@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     View rootView = inflater.inflate(R.layout.search_favorite, container, false);
     
     MTAddrDao mtAddrDao = new MTAddrDao(getActivity().getApplicationContext());
     // Reversed in place. The click handler indexes this same list, so display order and lookup
     // order stay aligned.
     mtAddrData = mtAddrDao.findAllAddresses();
     Collections.reverse(mtAddrData);
     
     View sHeader = inflater.inflate(R.layout.search_header, null); //header view
     favoriteAddrList = (ListView)rootView.findViewById(R.id.favoriteAddrlist);
     SearchPlace_Adapter favoriteAddrAdapter = new SearchPlace_Adapter(getActivity().getApplicationContext(), mtAddrData, R.drawable.ima_favorite);
     
     // The header becomes list position 0, which shifts every address down by one.
     favoriteAddrList.addHeaderView(sHeader);
     favoriteAddrList.setAdapter(favoriteAddrAdapter);
        
     // 即時位置的資訊
     favoriteAddrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position,
                 long id) {
         	Intent intent = new Intent(getActivity(), DestinationConfirmation_Activity.class);
         	
         	if (position == 0) {
         		intent.putExtra("CurrentLocation", "Addr_Fragment");
         		intent.putExtra("SearchPlace", "SearchPlace_Activity");
         	} else {
         		// Element 0 of the split location is used as the longitude and element 1 as the
         		// latitude. Position 1 maps to mtAddrData index 0.
         		String favAddrLon = MFormat.LatLonSplit(mtAddrData.get(position-1).getLocation())[0];
             	String favAddrLat = MFormat.LatLonSplit(mtAddrData.get(position-1).getLocation())[1];
             	
             	Bundle latlonBundle = new Bundle();
         		// Starts from the host activity's extras when there are any, so whatever was
         		// passed into the search screen travels on to the confirmation screen, with the
         		// keys below added or overwritten.
         		if (getActivity().getIntent().getExtras() != null) {
         			latlonBundle = getActivity().getIntent().getExtras();
         		}
         		latlonBundle.putInt("addrID", mtAddrData.get(position-1).getAddrId());
         		latlonBundle.putString("titleList", mtAddrData.get(position-1).getPlace());
         		latlonBundle.putString("addrList", mtAddrData.get(position-1).getAddress());
         		// Double.parseDouble throws NumberFormatException if the stored location part is
         		// not numeric, which ends the handler before any activity starts.
         		latlonBundle.putDouble("latList", Double.parseDouble(favAddrLat));
         		latlonBundle.putDouble("lonList", Double.parseDouble(favAddrLon));
         		latlonBundle.putString("searchInput", mtAddrData.get(position-1).getPlace());
         		// Tags the source, so the receiver can tell this list from the history list, which
         		// sends HistoryAddr_Fragment.
         		latlonBundle.putString("MyAddresses", "FavoriteAddr_Fragment"); 
         		intent.putExtras(latlonBundle);
         	}
         	
         	getActivity().startActivity(intent);
         	// The confirmation screen is started before the host is finished.
         	getActivity().finish();
         }
        });
        
     return rootView;
}


@Override
public void onDestroy() {
    // Releases the list before the superclass teardown.
    clearMemory();
    super.onDestroy();
}

private void clearMemory() {
	MUtils.clearLV(favoriteAddrList);
}

}
