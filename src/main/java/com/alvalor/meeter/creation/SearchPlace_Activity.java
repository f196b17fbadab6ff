/*
 * Lets the user type a place name, shows AMap input tips while typing, and on a search tap or a
 * tip tap runs either a POI keyword search or a geocode lookup limited to the user's saved city.
 * Results go to DestinationConfirmation_Activity, and this activity then finishes. The activity
 * itself is the listener for text changes, clicks, list taps and both search callbacks. The shared
 * field autoListSize, set by the latest tip response, decides which search doSearchQuery starts.
 * keyWord carries the query from the trigger into the result bundle. onDestroy schedules a delayed
 * cleanup that detaches the search listeners and clears the held views.
 */
package com.alvalor.meeter.creation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.external.AMapUtil;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.Data;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.TextUtils;

public class SearchPlace_Activity extends FragmentActivity implements PoiSearch.OnPoiSearchListener,
		View.OnClickListener, TextWatcher, GeocodeSearch.OnGeocodeSearchListener,
		View.OnFocusChangeListener, AdapterView.OnItemClickListener {
	/**
	 * Used here only to post clearRunnable after destruction.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	private PoiSearch.Query query;
	private PoiSearch poiSearch;
	private AutoCompleteTextView searchText;
	private ListView searchPlacelist;
	private RelativeLayout progressBarView;
	private InputMethodManager imm;
	/**
	 * The list the tip adapter is built on, so list positions in onItemClick index it directly.
	 */
	private List<MTMeet> mtAutoAddrData = new ArrayList<MTMeet>();
	/**
	 * Number of tips in the last successful tip response, null entries included; it stays 0 until
	 * a response arrives, and 0 makes doSearchQuery geocode instead of running a POI search.
	 */
	private int autoListSize;
	private SearchPlace_Adapter searchPlaceAdapter;
	private FragmentTabHost mTabHost;
	private LinearLayout tabRecords;
	private ImageView tabImageView;
	private ImageButton btn_back;
	private GeocodeSearch geocoderSearch;
	/**
	 * Set by the search button or a tapped tip; it is reused as the title when a geocode result
	 * has no building and is passed on as "searchInput".
	 */
	private String keyWord = "";
	/**
	 * City stored under "selfCity" in the "MEETER" preferences; it scopes tips, POI and geocode
	 * queries and is empty when nothing is stored.
	 */
	private String selfCity;
	/**
	 * Runs 500 ms after onDestroy; it clears the views and drops any callbacks or messages still
	 * queued on the handler.
	 */
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearMemory();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_place_view);
		progressBarView = (RelativeLayout) findViewById(R.id.progressBarView);

		selfCity = "";
		SharedPreferences prefs;
		prefs = getApplicationContext().getSharedPreferences("MEETER",
				Activity.MODE_PRIVATE);
		if (prefs.getString("selfCity", "") != null) {
			selfCity = prefs.getString("selfCity", "");
		}
		// Must run before searchText is used, because it assigns searchText from the custom action
		// bar view.
		initActionbar();
		initTabView();
		searchText.requestFocus();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard so it normally opens for the focused search field.
		imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
	}

	@SuppressWarnings("deprecation")
	public void initActionbar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		Context context = getApplicationContext();
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = layoutInflater.inflate(R.layout.search_menu, null);
		getActionBar().setCustomView(mTitleView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		btn_back = (ImageButton) mTitleView.findViewById(R.id.btn_back);
		Button btnSearch = (Button) mTitleView.findViewById(R.id.btn_search);

		btn_back.setOnClickListener(this);
		btnSearch.setOnClickListener(this);

		searchText = (AutoCompleteTextView) mTitleView.findViewById(R.id.search_auto_text);
		searchText.addTextChangedListener(this);
		searchText.setOnFocusChangeListener(this);

		searchPlacelist = (ListView) findViewById(R.id.searchPlacelist);
	}

	/**
	 * Builds the history and favorite address tabs into realtabcontent; the tag, fragment class
	 * and indicator index line up by position. The tabs are hidden as soon as the user types.
	 */
	public void initTabView() {
		Class<?> searchFragmentArray[] = { HistoryAddr_Fragment.class, FavoriteAddr_Fragment.class };
		String mTabTag[] = { "histroyaddr", "favoriteaddr" };

		tabRecords = (LinearLayout) findViewById(R.id.tabRecords);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(getApplicationContext(), getSupportFragmentManager(),
				R.id.realtabcontent);
		for (int i = 0; i < 2; i++) {
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTabTag[i]).setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, searchFragmentArray[i], null);
			mTabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.blank_space);
		}
	}

	/**
	 * index must be 0 or 1 to match the icon array and the tab text array; tabImageView ends up
	 * pointing at the last indicator built.
	 */
	private View getTabItemView(int index) {
		View view = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.two_tab_items, null);
		String mTabTextArray[] = getApplicationContext().getResources().getStringArray(
				R.array.search_address_tabs);
		int imageIcon[] = { R.drawable.historyaddr_selector, R.drawable.favorite_addr_selector };

		tabImageView = (ImageView) view.findViewById(R.id.tabImage);
		tabImageView.setImageResource(imageIcon[index]);

		TextView textView = (TextView) view.findViewById(R.id.tabText);
		textView.setText(mTabTextArray[index]);

		return view;
	}

	/**
	 * 点击搜索按钮
	 */
	public void searchButtonClicked() {
		keyWord = AMapUtil.checkEditText(searchText);
		// An empty field shows a hint toast and starts no search.
		if ("".equals(keyWord)) {
			ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(
					R.string.search_input_hint));
		} else {
			doSearchQuery();
		}
	}

	protected void doSearchQuery() {
		// The progress overlay is hidden again in onPoiSearched or onGeocodeSearched.
		progressBarView.setVisibility(View.VISIBLE);
		int currentPage = 0;// 第一页默认从0开始
		// Keyword query with no category, scoped to selfCity, asking for the first page of 10.
		query = new PoiSearch.Query(keyWord, "", selfCity);
		query.setPageSize(10);
		query.setPageNum(currentPage);
		Data app = (Data) getApplication();
		// Switches the search service to English only when the app language is "en"; otherwise the
		// setting is left as it is.
		if (app.getLanguage().equals("en")) {
			ServiceSettings.getInstance().setLanguage("en");
		}
		// If the last tip request returned tips, a POI keyword search runs on keyWord; otherwise
		// the raw field text is geocoded.
		if (autoListSize != 0) {
			poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			// A new PoiSearch is made per search; onPoiSearched accepts only the result whose
			// query equals the current query field.
			poiSearch.searchPOIAsyn();// 异步搜索
		} else {
			geocoderSearch = new GeocodeSearch(this);
			geocoderSearch.setOnGeocodeSearchListener(this);

			// getLatlon needs geocoderSearch, so it is created and given its listener first.
			getLatlon(AMapUtil.checkEditText(searchText));
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		progressBarView.setVisibility(View.GONE);
		if (rCode == 0) {
			List<GeocodeAddress> geoAddresses = result != null ? result.getGeocodeAddressList() : null;
			if (result != null && geoAddresses != null && geoAddresses.size() > 0) {
				int displayNbr;
				List<LatLonPoint> geoLatLonList = new ArrayList<LatLonPoint>();
				List<String> geoAddrList = new ArrayList<String>();
				List<String> geoTitleList = new ArrayList<String>();
				// At most 6 addresses are shown; for example 9 results keep the first 6.
				if (geoAddresses.size() < 6) {
					displayNbr = geoAddresses.size();
				} else {
					displayNbr = 6;
				}
				for (int i = 0; i < displayNbr; i++) {
					geoLatLonList.add(geoAddresses.get(i).getLatLonPoint());
					// A result without a building name is titled with the typed keyword, and an
					// empty formatted address is replaced by the no_address_found text.
					if (geoAddresses.get(i).getBuilding().equals("")) {
						geoTitleList.add(keyWord);
					} else {
						geoTitleList.add(geoAddresses.get(i).getBuilding());
					}
					if (geoAddresses.get(i).getFormatAddress().equals("")) {
						geoAddrList.add(getApplicationContext().getString(
								R.string.no_address_found));
					} else {
						geoAddrList.add(geoAddresses.get(i).getFormatAddress());
					}
				}
				showInMapView(geoLatLonList, geoAddrList, geoTitleList);
			} else {
				ToastUtil.show(getApplicationContext(), getApplicationContext().getString(
						R.string.no_result));
			}
		} else if (rCode == 27) {
			ToastUtil
					.show(getApplicationContext(), getApplicationContext().getString(
							R.string.network_error));
		} else if (rCode == 32) {
			ToastUtil.show(getApplicationContext(), getApplicationContext().getString(
					R.string.error_key));
		} else {
			ToastUtil.show(getApplicationContext(), getApplicationContext().getString(R.string.error_other)
					+ rCode);
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		tabRecords.setVisibility(View.GONE);
		String newText = s.toString().trim();

		Inputtips inputTips = new Inputtips(this, new Inputtips.InputtipsListener() {

			@Override
			public void onGetInputtips(List<Tip> tipList, int rCode) {
				// Responses that are not successful leave autoListSize and the list as they were.
				if (rCode == 0 && tipList != null) {// 正确返回
					autoListSize = tipList.size();
					mtAutoAddrData.clear();
					for (int i = 0; i < autoListSize; i++) {
						MTMeet autoAddr = new MTMeet();
						// Null tips are skipped, so the list can hold fewer rows than
						// autoListSize.
						if (tipList.get(i) != null) {
							autoAddr.setPlace(tipList.get(i).getName());
							autoAddr.setAddress(tipList.get(i).getDistrict());
							mtAutoAddrData.add(autoAddr);
						}
					}
					searchPlacelist.setVisibility(View.VISIBLE);
					// A new adapter is attached on each response over the same list object, and
					// the item click listener is set again.
					searchPlaceAdapter = new SearchPlace_Adapter(getApplicationContext(),
							mtAutoAddrData, R.drawable.ima_search);
					searchPlacelist.setAdapter(searchPlaceAdapter);
					searchPlacelist.setOnItemClickListener(SearchPlace_Activity.this);
					if (mtAutoAddrData.size() > 0) {
						searchPlaceAdapter.swapAddrs(mtAutoAddrData);
					}
				}
			}
		});

		try {
			if (newText != null && !TextUtils.isEmpty(newText)) {
				inputTips.requestInputtips(newText, selfCity);
			}
			Log.i("城市名", selfCity + "-newText-" + newText);
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (TextUtils.isEmpty(s)) {
			mtAutoAddrData.clear();
			if (searchPlaceAdapter != null) {
				searchPlaceAdapter.swapAddrs(mtAutoAddrData);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Position indexes mtAutoAddrData because the adapter displays that same list; the tip
		// name becomes the keyword for the search.
		keyWord = mtAutoAddrData.get(position).getPlace();
		doSearchQuery();
	}

	public void getLatlon(String name) {
		progressBarView.setVisibility(View.VISIBLE);
		// Geocodes the name within selfCity; the result comes back through onGeocodeSearched.
		GeocodeQuery query = new GeocodeQuery(name, selfCity);// 第一个参数表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode，
		geocoderSearch.getFromLocationNameAsyn(query);// 设置异步请求
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		progressBarView.setVisibility(View.GONE);
		if (rCode == 0) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				if (result.getQuery().equals(query)) {// 是否是同一条
					PoiResult poiResult = result;
					List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					if (poiItems != null && poiItems.size() > 0) {
						List<LatLonPoint> poiLatLonList = new ArrayList<LatLonPoint>();
						List<String> poiAddrList = new ArrayList<String>();
						List<String> poiTitleList = new ArrayList<String>();
						// At most 15 items are kept; for example 4 returned items give 4 entries,
						// each with its title and snippet.
						int displayNbr = 15;
						if (poiItems.size() < 15) {
							displayNbr = poiItems.size();
						}
						for (int i = 0; i < displayNbr; i++) {
							poiLatLonList.add(poiItems.get(i).getLatLonPoint());
							poiAddrList.add(poiItems.get(i).getSnippet());
							poiTitleList.add(poiItems.get(i).getTitle());
						}
						showInMapView(poiLatLonList, poiAddrList, poiTitleList);

					} else {
						ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(
								R.string.no_result));
					}
				}
			} else {
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(
						R.string.no_result));
			}
		} else if (rCode == 27) {
			ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(
					R.string.network_error));
		} else if (rCode == 32) {
			ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(
					R.string.error_key));
		} else {
			ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(
					R.string.no_result));
		}

	}

	/**
	 * Splits the points into parallel latitude and longitude arrays with the same indices as the
	 * address and title lists. The ArrayList casts hold because both callers build ArrayLists.
	 */
	public void showInMapView(List<LatLonPoint> latLonList, List<String> addrList,
			List<String> titleList) {
		double[] latList = new double[latLonList.size()];
		double[] lonList = new double[latLonList.size()];
		for (int i = 0; i < latLonList.size(); i++) {
			latList[i] = latLonList.get(i).getLatitude();
			lonList[i] = latLonList.get(i).getLongitude();
		}

		Intent posIntent = new Intent();
		posIntent.setClass(SearchPlace_Activity.this, DestinationConfirmation_Activity.class);

		Bundle sBundle = new Bundle();
		sBundle.putStringArrayList("addrList", (ArrayList<String>) addrList);
		sBundle.putStringArrayList("titleList", (ArrayList<String>) titleList);
		sBundle.putDoubleArray("latList", latList);
		sBundle.putDoubleArray("lonList", lonList);
		sBundle.putString("searchInput", keyWord);
		sBundle.putString("SearchPlace", "SearchPlace_Activity");
		posIntent.putExtras(sBundle);
		// CLEAR_TOP together with finish() keeps this screen from being returned to after
		// confirmation.
		posIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(posIntent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Back returns to MainActivity with a slide animation and closes this screen.
			Intent iIntent = new Intent(this, MainActivity.class);
			startActivity(iIntent);
			overridePendingTransition(R.anim.slide_from_left, R.anim.slide_out_right);
			finish();
			break;
		case R.id.btn_search:
			searchButtonClicked();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getCurrentFocus() != null) {
			// Hides the keyboard of whichever view holds focus when the screen pauses.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	protected void onDestroy() {
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		MUtils.clearInputMethodManager(this);
		super.onDestroy();
		// The cleanup is posted 500 ms after super.onDestroy and runs clearRunnable on the main
		// thread.
		mtHandler.postDelayed(clearRunnable, 500);
	}

	private void clearMemory() {
		// Removing the listeners stops late search callbacks from reaching this activity.
		if (poiSearch != null) {
			poiSearch.setOnPoiSearchListener(null);
			poiSearch = null;
		}
		if (geocoderSearch != null) {
			geocoderSearch.setOnGeocodeSearchListener(null);
			geocoderSearch = null;
		}
		MUtils.clearTabView(mTabHost);
		MUtils.clearImageView(tabImageView);
		MUtils.clearLV(searchPlacelist);
		MUtils.clearAutoEditText(searchText);
		MUtils.clearImageButton(btn_back);
		MUtils.clearRelativeLayout(progressBarView);
		System.gc();
	}

	/**
	 * Flag for the double press on back: the first press sets it and shows a toast, a Timer clears
	 * it after 4000 ms, and a second press inside that window finishes the activity and exits the
	 * process.
	 */
	private boolean isExit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 表示按返回键
			if (!isExit) {
				isExit = true; // 准备退出
				ToastUtil.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.press_again_to_quit));
				Timer tExit = new Timer();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false; // 取消退出
					}
				}, 4000); // 如果4秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

			} else {
				finish();
                System.exit(0);
			}
		}
		return false;
	}

	/**
	 * Static and holding the activity through a WeakReference, so queued messages do not keep a
	 * destroyed activity reachable.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<SearchPlace_Activity> mActivity;

		public MeeterHandler(SearchPlace_Activity activity) {
			mActivity = new WeakReference<SearchPlace_Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchPlace_Activity activity = mActivity.get();
		}
	}
}
