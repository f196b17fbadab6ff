/*
 * Shows the first-run walk-through: a ViewPager with one ImageDetail_Fragment for each image in
 * imgIdArray, above a row of dots that marks the current page. The skip button is shown until the
 * last page, where the start button replaces it. Either button sets the static goToSign flag,
 * opens SignUp_Activity, finishes this activity and, 800 ms later, clears the views through
 * clearRunnable on mtHandler. The dot row is built by initPageView, which onCreate posts to
 * mtHandler, so it runs on the main thread after onCreate returns. BitmapWorkerTask decodes a
 * drawable on a background thread, scaled to the screen size captured in onCreate, and puts the
 * result into a given ImageView.
 */
package com.alvalor.meeter.launch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.alvalor.meeter.R;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.menudetails.ImageDetail_Fragment;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class Introduction extends FragmentActivity implements
		OnPageChangeListener, OnClickListener {

	// 图片ID
	public static final int[] imgIdArray = new int[] { R.drawable.walk_through_1,
			R.drawable.walk_through_2, R.drawable.walk_through_3,
			R.drawable.walk_through_4};

	private ViewPager mViewPager;
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	private final Runnable detailRunnable = new Runnable() {
		// 这个方法里的线程被转到主线程，如果在主线程里执行的时间过长，会导致主界面UI卡顿
		@Override
		public void run() {
			initPageView();
		}
	};
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearPager();
			// Clearing the views and then removing every pending callback means nothing already
			// queued on mtHandler runs after teardown.
			mtHandler.removeCallbacksAndMessages(null);
		}
	};

	private ViewGroup dotsGroup;
	private ImageView dotImage;
	private ImageView fakeNavigationBar;
	private Button startBtn;
	private Button skip;
	private ImageView loadImageView;
	private ImageView[] dots; // 装载小点的容器
	/**
	 * Static, so once either button sets it to true it stays true for the life of the process;
	 * nothing here resets it.
	 */
	public static boolean goToSign=false;
	/**
	 * Screen size in pixels, read in onCreate and used as the target size when BitmapWorkerTask
	 * decodes an image.
	 */
	private int width, height;
	private boolean isExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// make sure no title bar
		System.gc();
		setContentView(R.layout.introduction_view);
		// 初始化适配器
		ImagePager_Adapter mAdapter = new ImagePager_Adapter(
				getSupportFragmentManager(), imgIdArray.length);

		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(mAdapter);
		// 设置Fragment预加载
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.addOnPageChangeListener(this);

		fakeNavigationBar = (ImageView) findViewById(R.id.fakeNavigationBar);
		startBtn = (Button) findViewById(R.id.startButton);
		skip = (Button) findViewById(R.id.skipIntroduction);
		skip.setOnClickListener(this);
		startBtn.setOnClickListener(this);

		width = MUtils.getScreenWidth(this); // 获取屏幕宽高
		height = MUtils.getScreenHeight(this);
		// Posting defers the dot setup to a later main-thread message instead of running it inside
		// onCreate.
		mtHandler.post(detailRunnable);
	}

	public void initPageView() {
		// The placeholder bar is shown only on devices that report no navigation bar.
		if (!MUtils.checkDeviceHasNavigationBar(Introduction.this)) {
			fakeNavigationBar.setVisibility(View.VISIBLE);
		}
		dots = new ImageView[imgIdArray.length];
		// 通过循环绑定数据到组里面去
		int dl = dots.length;
		float deviceDensity=getApplicationContext().getResources().getDisplayMetrics().density;
		for (int i = 0; i < dl; i++) {
			dotImage = new ImageView(getApplicationContext());
			// Sizes are in dp scaled by density: at density 2.0 each dot is 14×14 px, with 6 px
			// margins on the left and right.
			LinearLayout.LayoutParams params = new LayoutParams(Math.round(7 * deviceDensity), Math.round(7 * deviceDensity)); // 最小尺寸的圆点
			params.setMargins(Math.round(3 * deviceDensity), 0, Math.round(3 * deviceDensity), 0); // 装载小圆点尺寸的item大小
			dotImage.setLayoutParams(params);

			if (i == 0) { // 装载小圆点的item
				dotImage.setBackgroundResource(R.drawable.pager_dot_b); // 初始化第一个小圆点为选中样式
			} else {
				dotImage.setBackgroundResource(R.drawable.pager_dot_g); // 初始化其他小圆点为未选中样式
			}
			// After the loop, the dotImage field points at the last dot, which clearPager later
			// clears.
			dots[i] = dotImage;
			dotsGroup = (ViewGroup) findViewById(R.id.dotsGroupView);
			dotsGroup.addView(dotImage); // 把所有加入小圆点的item添加在一个group里面
		}

	}

	// dot切换
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < dots.length; i++) {
			if (i == selectItems) {
				dots[i].setBackgroundResource(R.drawable.pager_dot_b);
			} else {
				dots[i].setBackgroundResource(R.drawable.pager_dot_g);
			}
			// The button visibility depends only on selectItems, so every loop pass sets the same
			// result. With four pages, position 3 shows start and hides skip.
			if (selectItems == dots.length-1) {
				startBtn.setVisibility(View.VISIBLE);
				skip.setVisibility(View.GONE);
			}else {
				startBtn.setVisibility(View.GONE);
				skip.setVisibility(View.VISIBLE);
			}
		}
	}

	/** viewpager的fragment适配器 */
	public class ImagePager_Adapter extends FragmentStatePagerAdapter {
		private final int mSize;

		public ImagePager_Adapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize; // 这里的数字就是默认显示的图片数目，改变就行
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is created for each requested position; FragmentStatePagerAdapter may
			// destroy pages outside the offscreen limit and recreate them here.
			return ImageDetail_Fragment.newInstance(position);
		}
	}

	/** 滚动时调用 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The page count equals imgIdArray.length, so the position is always in range and the
		// modulo leaves it unchanged.
		setImageBackground(position % imgIdArray.length);

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Falls through, so skip and start behave the same way.
		case R.id.skipIntroduction:	
		case R.id.startButton:
			goToSign=true;
			gotoMain();
			break;
		}
	}

	// 异步解码图片
	private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private int data = 0;

		public BitmapWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Integer... params) {
			data = params[0];
			return DBBitmapUtility.decodeSampledBitmapFromResource(Introduction.this
					.getApplicationContext().getResources(), data, width,
					height);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Nothing changes if decoding returned null. Otherwise the pager's background is
			// cleared, and the bitmap is set only if the ImageView has not been collected.
			if (imageViewReference != null && bitmap != null) {
				mViewPager.setBackground(null);
				loadImageView = imageViewReference.get();
				if (loadImageView != null) {
					loadImageView.setScaleType(ScaleType.CENTER_CROP);
					loadImageView.setImageBitmap(bitmap);
				}
			}
		}

	}

	public void loadBitmap(int resId, ImageView imageView) {
		BitmapWorkerTask task = new BitmapWorkerTask(imageView);
		// Each call starts its own task, so loading the same ImageView twice can finish in either
		// order.
		task.execute(resId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	private void gotoMain() {
		Intent intent = new Intent(this, SignUp_Activity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_from_right, R.anim.fade_out);
		finish();
		// The view clearing runs 800 ms after finish is requested, while the transition animation
		// set above is playing.
		mtHandler.postDelayed(clearRunnable, 800);
	}

	private void clearPager() {
		MUtils.clearButton(startBtn);
		MUtils.clearImageView(fakeNavigationBar);
		MUtils.clearImageView(dotImage);
		MUtils.clearImageView(loadImageView);
		MUtils.clearImageViews(dots);
		MUtils.clearViewGroup(dotsGroup);
		MUtils.clearViewPager(this, mViewPager);
	}

	private static class MeeterHandler extends Handler {
		/**
		 * Holds the activity weakly, so the runnables queued on this handler do not keep the
		 * activity strongly reachable.
		 */
		private final WeakReference<Introduction> mActivity;

		public MeeterHandler(Introduction activity) {
			mActivity = new WeakReference<Introduction>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Introduction introduction = mActivity.get();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Uses the same double-press rule as the other screens: a toast on the first press,
			// and an exit if a second press comes within 4000 ms.
			if (!isExit) {
				isExit = true;
				ToastUtil.mstToast(getApplicationContext(),
						this.getApplicationContext().getString(R.string.press_again_to_quit)); // toast
																					// 第一次点击退出按钮提示
				Timer tExit = new Timer();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false; // 取消退出
					}
				}, 4000);
			} else {
				finish();
				System.exit(0);
			}
		}
		return false;
	}

}
