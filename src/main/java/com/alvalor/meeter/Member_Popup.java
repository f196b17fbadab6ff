/*
 * Shows a full-screen popup of users, built either from confirmed plus pending members or from one
 * list under a given title. Each constructor first fills the shared members list. It then inflates
 * the layout, sizes the list area from that list, attaches the inner adapter, hooks row clicks to
 * the member details screen and applies the window settings. Each row shows a name and loads the
 * profile photo on a background task, in greyscale for pending members. The back button, or a
 * second showPopupWindow call, clears the list, the last loaded bitmap and the last filled image
 * view, then dismisses.
 */
package com.alvalor.meeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Member_Popup extends PopupWindow {

	private View popupView;
	private ListView selectedMemberList;
	/**
	 * Backing list for both the adapter and the click handler, so a row position picks the same
	 * user in each.
	 */
	private List<MTUser> members;
	/**
	 * Last image view filled by a finished photo task; dimissPopup clears it.
	 */
	private RoundImageView imageView;

	// 默认构造方法
	public Member_Popup() {

	}

	// 构造方法
	public Member_Popup(final Activity context,
			List<MTUser> memberList, List<MTUser> pendingList) {
		super(context);

		// setMainLayout later inflates and installs another copy of the layout, so every view
		// looked up after that call belongs to the copy.
		setPopupView(context);

		// Confirmed members come first and pending ones after them; a null or empty list adds
		// nothing. Example: 3 members and 2 pending give 5 rows and totalQty 5, and the 2 pending
		// user IDs are kept for greying.
		members = new ArrayList<MTUser>();
		List<Integer> pendingIDs = new ArrayList<Integer>();

		int totalQty = 0;
		if (memberList != null&&memberList.size()>0) {
			totalQty = memberList.size();
			members.addAll(memberList);
		} 

		int pendingSize = pendingList != null ? pendingList.size() : 0;
		if (pendingList != null&&pendingSize>0) {
			totalQty += pendingSize;
			for (int i = 0; i < pendingSize; i++) {
				pendingIDs.add(pendingList.get(i).getUserId());
			}
			members.addAll(pendingList);
		} 

		// 设置主要布局
		setMainLayout(context, totalQty);

		// Built only after setMainLayout has looked up selectedMemberList, which would still be
		// null before that call.
		mAdapter = new Member_Adapter(
				getContentView().getContext(), members, pendingIDs);
		selectedMemberList.setAdapter(mAdapter);

		setMemberListener(context);

		initPopupWindow(context);
	}

	/**
	 * Inflates member_popup with no parent and installs it as the window content.
	 */
	private void setPopupView(Activity context){
		// 用作contentView
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = inflater.inflate(R.layout.member_popup, null);

		setContentView(popupView);		
	}
	
	
	// 构造方法
	public Member_Popup(final Activity context,
			List<MTUser> memberList,
			String title) {
		super(context);

		// memberList must be non-null, since setLayout and the adapter call size() on it directly.
		// The adapter reads the caller's own list, not a copy.
		members = memberList;

		setPopupView(context);
		// 设置主要布局
		setLayout(context,members.size(),title);

		mAdapter = new Member_Adapter(
				getContentView().getContext(), members);
		selectedMemberList.setAdapter(mAdapter);

		setMemberListener(context);

		initPopupWindow(context);
	}

	/**
	 * Builds the common layout first, so the title is set on the view that is actually installed.
	 */
	private void setLayout(Activity context, int memberSize,
			String title) {
		// 设置主要布局
		 setMainLayout(context, memberSize);

		TextView popTitle = (TextView) popupView.findViewById(R.id.popTitle);

		popTitle.setText(title);

	}

	/**
	 * Inflates and installs a fresh member_popup, wires its back button and sizes the list
	 * container. The height is taken from the members field, so members must be assigned before
	 * this runs.
	 */
	private void setMainLayout(final Activity context, int memberSize) {

      // 用作contentView
      LayoutInflater inflater = (LayoutInflater)
      context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      popupView = inflater.inflate(R.layout.member_popup, null);
     
      setContentView(popupView);

		setBackBtn(context);

		RelativeLayout lv = (RelativeLayout) popupView
				.findViewById(R.id.listView);
		
		// Heights in dp are converted to pixels with the display density. Example: 3 members at
		// density 2.0 give (3 * 65 + 44) * 2 = 478 px, and the int cast drops any fraction.
		float deviceDensity = context.getApplicationContext().getResources()
				.getDisplayMetrics().density;

		// 每个成员65dp，加上44dp标题栏
		lv.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT
				,
				(int) ((members.size() * 65+44) *deviceDensity))
				);

		// Looked up here because the adapter and click listener are attached to this list right
		// after this method returns.
		selectedMemberList = (ListView) popupView
				.findViewById(R.id.selectedMemberList);

	}

	private void setMemberListener(final Activity context) {

		selectedMemberList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						// Opens the details screen with the user ID under the memberId extra. The
						// position indexes members directly because the adapter shows that same
						// list in the same order.
						Intent dIntent = new Intent(context,
								MemberDetails.class);

						dIntent.putExtra("memberId",
								members.get(position).getUserId());

						context.startActivity(dIntent);

					}
				});

	}

	private void setBackBtn(final Activity context) {
		// 返回按钮
		ImageButton backToOrigin = (ImageButton) popupView
				.findViewById(R.id.backToOrigin);
		backToOrigin
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dimissPopup();
					}

				});
	}
	
	/**
	 * Every photo task's background step writes this field, so it holds whichever bitmap was
	 * decoded last; dimissPopup clears it.
	 */
	private Bitmap bitmap;

	/**
	 * Releases the list rows, the last decoded bitmap and the last filled image view, drops the
	 * background drawable, then closes the window.
	 */
	private void dimissPopup(){
		
		MUtils.clearLV(selectedMemberList);
		MUtils.clearBitmap(bitmap);
		MUtils.clearImageView(imageView);

		setBackgroundDrawable(null);

		dismiss();
	}
	
	private void initPopupWindow(final Activity context){
		// 动画通过style设置
		AnimationUtils.loadAnimation(getContentView()
				.getContext(), R.anim.slide_from_bottom);
		setAnimationStyle(R.style.BackgroundFadein);

		// Match-parent size makes the window cover its parent, and the translucent drawable dims
		// everything beneath it.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

		// ARGB value: alpha 0x33 (51 of 255, about 20%) over black.
		ColorDrawable dw = new ColorDrawable(0x33000000);

		setBackgroundDrawable(dw);

		// A focusable window takes key events such as Back while it is shown.
		setFocusable(true);

		// 设置popowindow可点击
		setOutsideTouchable(true);

		// Applies the changed settings at once if the window is already showing; otherwise they
		// take effect when it is shown.
		update();
		
		
	}
	
	/**
	 * Toggles the window. When hidden it is shown at the bottom of the parent's window; when
	 * showing it gets the same cleanup as the back button.
	 */
	public void showPopupWindow(View parent) {

		if (!this.isShowing()) {
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);

		} else {
			dimissPopup();
		}
	}

	/**
	 * Binds each user to a row. pendingIDs stays null with the two-argument constructor, and every
	 * pending check tests for that.
	 */
	public class Member_Adapter extends BaseAdapter {

		private List<MTUser> list;
		private Context context;
		private List<Integer> pendingIDs;


		public Member_Adapter(Context context,
				List<MTUser> list) {
			this.context = context;
			this.list = list;
		}

		public Member_Adapter(Context context,
				List<MTUser> list, List<Integer> pendingList) {
			this.context = context;
			this.list = list;
			this.pendingIDs = pendingList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			// A ViewHolder stored in the row's tag means findViewById runs only once for each
			// inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(
								R.layout.member_popup_item,
								parent, false);

				holder.memberImage = (RoundImageView) convertView
						.findViewById(R.id.memberImage);
				holder.memberName = (TextView) convertView
						.findViewById(R.id.memberName);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 显示姓名
			if (list.get(position).getNickName() != null
					&& !list.get(position).getNickName().equals("null")) {		

				// Names are tried in order: nickname, then user name, then the anonymous string.
				// The literal text "null" counts as missing in both checks.
				holder.memberName.setText(list.get(position)
						.getNickName());

				holder.memberName.setTextColor(Color.rgb(55, 55, 55));

				// A user whose ID is in pendingIDs has the dark grey (55,55,55) set above replaced
				// by light grey (190,190,190).
				if (pendingIDs != null && pendingIDs.size() > 0
						) {
					if (pendingIDs
							.contains(list.get(position)
									.getUserId())) {
						holder.memberName
								.setTextColor(Color.rgb(190, 190, 190));
					}
				}

			} else if (list.get(position).getUserName() != null
					&& !list.get(position).getUserName().equals("null")) {

				holder.memberName.setText(list.get(position)
						.getUserName());

				holder.memberName.setTextColor(Color.rgb(55, 55, 55));

				if (pendingIDs != null && pendingIDs.size() > 0
						) {
					if (pendingIDs
							.contains(list.get(position)
									.getUserId())) {
						holder.memberName
								.setTextColor(Color.rgb(190, 190, 190));
					}
				}

			} else {
				holder.memberName
						.setText(context.getResources().getString(
								R.string.anonymous_member));

				if (pendingIDs != null && pendingIDs.size() > 0
						) {
					if (pendingIDs
							.contains(list.get(position)
									.getUserId())) {
						holder.memberName
								.setTextColor(Color.rgb(190, 190, 190));
					}
				}

			}

			// A recycled row would otherwise show the previous user's photo until the new task
			// finishes.
			holder.memberImage.setImageDrawable(null); // 复用的行先清除上一成员的头像
			// A new task is started on every getView call, including rebinds of a row already
			// shown, and it is keyed by user ID.
			BitmapWorkerTask task = new BitmapWorkerTask(
					holder.memberImage);
			task.execute(list.get(position).getUserId());

			return convertView;
		}

		final class ViewHolder {

			private RoundImageView memberImage;
			private TextView memberName;
		}

		// 设置图片
		private class BitmapWorkerTask extends
				AsyncTask<Integer, Void, Bitmap> {
			/**
			 * Held weakly so a running task does not keep a scrolled-away or dismissed row's view
			 * alive.
			 */
			private final WeakReference<RoundImageView> imageViewReference;

			public BitmapWorkerTask(RoundImageView imageView) {
				imageViewReference = new WeakReference<RoundImageView>(
						imageView);
			}

			@Override
			protected Bitmap doInBackground(Integer... params) {

				// Only the first parameter is read; getView always passes exactly one user ID.
				int userID = params[0];

				bitmap = null;
				bitmap = DBBitmapUtility
						.getMProfileImageDisplayBitmap(
								context,
								DBBitmapUtility
										.profilePhotoName(String
												.valueOf(userID)));

				// 待定成员显示灰度头像
				if (bitmap != null && pendingIDs != null
						&& pendingIDs.size() > 0
						&& pendingIDs.contains(userID)) {
					// Greyscale conversion happens here on the worker thread, and only for a
					// loaded photo of a pending user.
					bitmap = MFormat.toGrayScaleBitmap(
							context, bitmap);
				}

				// 返回bitmap
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A null bitmap leaves the row cleared. Otherwise the view is filled only if it
				// has not been garbage collected, and it is also kept in the outer imageView field
				// for dimissPopup.
				if (imageViewReference != null && bitmap != null) {
					imageView = imageViewReference.get();
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}

	}
	private Member_Adapter mAdapter;

}
