/*
 * Hosts the app's main screen: a left sliding menu fragment sits behind a content frame, and
 * switchContent swaps the fragment in that frame while also setting the custom action bar title
 * and right-hand button. The button's drawable id is stored in actionBarIcon and doubles as the
 * mode that onActionBarIconClick dispatches on, so each content switch must pass the icon that
 * matches its action. initActionbar must run before any switchContent call, because it looks up
 * the title and button views that switchContent writes to. The back key walks a fixed chain: close
 * the menu, return to the event map, then exit only on a second press within four seconds.
 */
package com.alvalor.meeter;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.friends.SearchFriend;
import com.alvalor.meeter.menudetails.EditProfile;
import com.alvalor.meeter.menufragment.MyEventFragment;
import com.alvalor.meeter.menufragment.MyFriendsFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面：左侧滑菜单为MenuListFragment，内容默认为活动地图MainEvent_Controller，
 * 菜单项通过switchContent切换内容，ActionBar右侧按钮随内容变化
 */
public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener {

	/**
	 * Fragment currently in content_frame; onKeyDown checks its type, and the edit-profile action
	 * launches from it.
	 */
	private Fragment mContent;
	private TextView mainTitle;
	private ImageButton actionBtn;
	/**
	 * Drawable id last passed to switchContent. It is compared by value against four known icons
	 * to pick the button's action; any other id does nothing on click.
	 */
	private int actionBarIcon;
	private boolean newOrder = false; // 活动列表按开始时间排序
	/**
	 * Set on the first back press at the map and cleared by a timer 4000 ms later; while true, the
	 * next back press exits.
	 */
	private boolean isExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must come before the switchContent calls below, which write into mainTitle and
		// actionBtn.
		initActionbar();

		// 侧滑菜单
		FrameLayout menuFrame = new FrameLayout(this);
		menuFrame.setId(R.id.menu_frame);
		setBehindContentView(menuFrame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new MenuListFragment()).commit();

		SlidingMenu slidingMenu = getSlidingMenu();
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);

		// Opening with a FriendVIPs extra shows the friends page instead of the map, titled with
		// the fourth entry of menu_drawer_items.
		if (getIntent().hasExtra("FriendVIPs")) {
			// 从VIP列表返回：回到好友页面
			switchContent(new MyFriendsFragment(),
					getResources().getStringArray(R.array.menu_drawer_items)[3],
					R.drawable.add_friend_selector);
		} else {
			showMainEvents();
		}

		// 首次启动：展开菜单一次作为引导
		SharedPreferences sp = getSharedPreferences("MEETER", Context.MODE_PRIVATE);
		// The menu opens if the intent carries firstLaunch or the stored flag is true. The flag is
		// then written false, so later plain launches skip the menu.
		if (getIntent().hasExtra("firstLaunch") || sp.getBoolean("firstLaunch", false)) {
			sp.edit().putBoolean("firstLaunch", false).commit();
			showMenu();
		}
	}

	public void initActionbar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = inflater.inflate(R.layout.main_actionbar, null);
		getActionBar().setCustomView(mTitleView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
						ActionBar.LayoutParams.MATCH_PARENT));
		ImageButton menuBtn = (ImageButton) mTitleView.findViewById(R.id.menuBtn);
		menuBtn.setOnClickListener(this);
		mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);
		actionBtn = (ImageButton) mTitleView.findViewById(R.id.actionBtn);
		actionBtn.setOnClickListener(this);
	}

	// 主内容：进行中的活动
	private void showMainEvents() {
		switchContent(new MainEvent_Controller(), getString(R.string.app_name), R.drawable.addnew);
	}

	/**
	 * 切换内容页面，设置标题及右侧按钮图标（blankbtn为无操作）
	 */
	public void switchContent(Fragment fragment, String title, int actionBarIcon) {
		// Recorded before the transaction so onKeyDown and onActionBarIconClick see the new
		// fragment right away.
		mContent = fragment;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		mainTitle.setText(title);
		this.actionBarIcon = actionBarIcon;
		actionBtn.setBackgroundResource(actionBarIcon);
		// Closes the sliding menu so picking a menu item reveals the new content.
		getSlidingMenu().showContent();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuBtn:
			toggle();
			break;
		case R.id.actionBtn:
			onActionBarIconClick(v);
			break;
		}
	}

	private void onActionBarIconClick(View v) {
		if (actionBarIcon == R.drawable.addnew) {
			new New_Popup(this).showPopupWindow(v);
		} else if (actionBarIcon == R.drawable.edit_selector) {
			// 结果（requestCode 9）返回MyProfileFragment刷新资料
			mContent.startActivityForResult(new Intent(this, EditProfile.class), 9);
		} else if (actionBarIcon == R.drawable.switch_order_selector) {
			// Each press flips the order and builds a fresh MyEventFragment carrying newOrder in
			// its arguments, with the same title and icon. For example, the first press sends true
			// and the second sends false.
			newOrder = !newOrder;
			Bundle args = new Bundle();
			args.putBoolean("newOrder", newOrder);
			Fragment eventFragment = new MyEventFragment();
			eventFragment.setArguments(args);
			switchContent(eventFragment, mainTitle.getText().toString(), actionBarIcon);
		} else if (actionBarIcon == R.drawable.add_friend_selector) {
			// SearchFriend返回时重新打开主界面
			Intent fIntent = new Intent(this, SearchFriend.class);
			fIntent.putExtra("MainActivity", "MainActivity");
			startActivity(fIntent);
			// This activity is finished, so it is not left under SearchFriend on the back stack.
			finish();
		}
	}

	/**
	 * 返回键：先收起菜单、回到活动地图，再连续两次退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getSlidingMenu().isMenuShowing()) {
				showContent();
			} else if (!(mContent instanceof MainEvent_Controller)) {
				showMainEvents();
			} else if (!isExit) {
				isExit = true;
				ToastUtil.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.press_again_to_quit));
				// A new Timer is created on each first press; its thread resets isExit after 4000
				// ms, so two presses more than four seconds apart only show the toast twice.
				Timer tExit = new Timer();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false;
					}
				}, 4000);
			} else {
				finish();
				// After finishing, the whole process is ended.
				System.exit(0);
			}
			// Back is always consumed here; other keys fall through to the default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
