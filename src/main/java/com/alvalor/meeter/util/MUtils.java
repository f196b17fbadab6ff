/*
 * Releases Android views, map objects, listeners, timers and popups so that a screen being torn
 * down keeps no references to them, and reads screen, status bar and action bar sizes for layout.
 * Every clear method ignores a null argument and works on its own, so callers can pass fields that
 * were never set. Two helpers work through reflection: clearTextLineCache uses the field looked up
 * once in the static block, and clearInputMethodManager nulls input-method fields that still point
 * at views of the given context.
 */
package com.alvalor.meeter.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;
import com.alvalor.meeter.MapView_Dialog;
import com.alvalor.meeter.Member_Popup;
import com.alvalor.meeter.external.RoundImageView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 工具类
 * class:    MUtils
 */
public class MUtils {

    /**
     * Reflective handle to the static cache field of android.text.TextLine; it stays null when the
     * lookup fails, and clearTextLineCache then does nothing.
     */
    private final static Field TEXT_LINE_CACHED;

    static{
        // A temporary is used because a static final field must be assigned exactly once, after
        // the try block, whether or not the lookup succeeded.
        Field tempField = null;
        try {
            Class<?> textLine = Class.forName("android.text.TextLine");
            tempField = textLine.getDeclaredField("sCached");
            // The field is not public, so access must be opened before Field.get and Array.set can
            // touch it.
            tempField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TEXT_LINE_CACHED = tempField;
    }

    /**
     * A private constructor means the class is only used through its static methods.
     */
    private MUtils(){}

    /**
     * 判断手机是否有navigation bar
     * @param activity
     * @return
     */
    public static boolean checkDeviceHasNavigationBar(Context activity) {
        boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();//有无menu键
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);//有无back键
        // Returns true if either key is missing. For example, a device that has a back key but no
        // permanent menu key gives hasMenuKey false, so the result is true.
        if (!hasMenuKey || !hasBackKey) {
            // 这里如果我们判定该设备的屏幕上没有menu键、返回键，那么我们认为他有navigation bar（可以不严格）
            return true;
        }else{
            return false;
        }
    }

    /**
     * 获取StatusBar的高度
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Activity context) {
        int statusBarHeight = 0;
        Rect frame = new Rect();
        Window window = context.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the window's visible frame equals the status bar height when that bar sits
        // above the window.
        statusBarHeight = frame.top;
        return statusBarHeight;
    }

    /**
     * 获取ActionBar的高度
     * MUtils.getActionBarHeight(getActivity());
     * @param context
     * @return
     */
    public static int getActionBarHeight(Activity context) {
        int actionBarHeight = 0;
        final TypedValue tv = new TypedValue();
        // If the theme does not define actionBarSize, the result stays 0. Otherwise the dimension
        // is converted to pixels with the current density, e.g. 56dp at density 3.0 gives 168
        // pixels.
        if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight= TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
        }
        System.out.println("--actionBarHeight--" + actionBarHeight);
        return actionBarHeight;
    }

    /**
     * 获取屏幕宽度
     * @param context
     * @return
     */
    public static int getScreenWidth(Activity context) {
        return getSize(context).x;
    }
    /**
     * 获取屏幕高度
     * @param context
     * @return
     */
    public static int getScreenHeight(Activity context) {
        return getSize(context).y;
    }

    /**
     * 获取屏幕分辨率
     * @param context
     * @return
     */
    private static Point getSize(Activity context) {
        // The width and height both come from one Point filled by Display.getSize, so both
        // describe the same default display.
        Display displays = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        displays.getSize(size);
        return size;
    }

    // ----------零----高德地图的工具方法------------------------------------------------------------

    /**
     * 清空地图上的marker和消息监听器
     * @param aMap
     */
    public static void clearAMap(AMap aMap) {
        // Clears only the marker click listener and the info window adapter before AMap.clear
        // removes the overlays; other map listeners stay attached.
        if (aMap != null) {
            aMap.setOnMarkerClickListener(null);
            aMap.setInfoWindowAdapter(null);
            aMap.clear();
        }
    }

    /**
     * 清空地图上的一切
     * @param aMap
     */
    public static void clearFullAMap(AMap aMap) {
        if (aMap!=null) {
            aMap.setOnMapLoadedListener(null);
            aMap.setOnMapTouchListener(null);
            aMap.setOnMapClickListener(null);
            aMap.setOnInfoWindowClickListener(null);
            aMap.setInfoWindowAdapter(null);
            aMap.setOnMarkerClickListener(null);

            // Beyond clearAMap, this turns off the my-location layer and detaches its style,
            // change listener and location source before the final clear.
            aMap.setMyLocationEnabled(false);
            aMap.setMyLocationStyle(null);
            aMap.setOnMyLocationChangeListener(null);
            aMap.setLocationSource(null);

            aMap.clear();
            System.out.println("MainMap clearFullAMap执行了-");
        }
    }

    /**
     * 清空MapView上的一切
     * @param mapView
     */
    public static void clearMapView(MapView mapView) {
        if (mapView!=null) {
            mapView.removeCallbacks(null);
            mapView.removeAllViews();
            mapView.removeAllViewsInLayout();
            mapView.destroyDrawingCache();
            // The MapView lifecycle call comes last, after its child views have been removed.
            mapView.onDestroy();
            System.out.println("MUtils clearFullAMap执行了-");
        }
    }

    /**
     * 清除marker
     * class:MUtils
     * @param marker
     */
    public static void clearMarker(Marker marker) {
        if (marker != null) {
            marker.remove();
        }
    }

    /**
     * 清除多个marker
     * class:MUtils
     * @param markers
     */
    public static void clearMarkers(List<Marker> markers) {
        // A null or empty list is left untouched.
        if (markers != null && markers.size()>0) {
            // The size is read once before the loop, and the list is only emptied after the loop,
            // so each index stays valid while markers are removed from the map.
            int markersQty = markers.size();
            for (int j = 0; j < markersQty; j++) {
                markers.get(j).remove();
            }
            // Removing the list from itself leaves it empty, so the caller's list no longer holds
            // the removed markers.
            markers.removeAll(markers);
        }
    }

    public static void clearGeocodeSearch(GeocodeSearch geocodeSearch){
        if (geocodeSearch!=null) {
            // Only the listener is detached; the search object itself stays usable.
            geocodeSearch.setOnGeocodeSearchListener(null);
        }
    }

    // ----------零----ListView相关------------------------------------------------------------


    /**
     * 清除ListView
     * @param listView
     */
    public static void clearListView(ListView listView) {
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.removeAllViewsInLayout();
            listView.removeAllViews();
            listView.setAdapter(null);
        }
    }

    public static void clearLV (ListView listView){
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.removeAllViewsInLayout();
            // Unlike clearListView, this skips removeAllViews and only clears the click listener,
            // the laid-out children and the adapter.
            listView.setAdapter(null);
        }
    }

    public static void clearSwipeLV (SwipeMenuListView swipeMenuListView){
        if (swipeMenuListView != null) {
            swipeMenuListView.setOnItemClickListener(null);
            swipeMenuListView.setOnMenuItemClickListener(null);
            // The item and menu listeners are cleared, but the adapter stays set.
            swipeMenuListView.removeAllViewsInLayout();
        }
    }

    public static void clearPullLV (PullToRefreshSwipeListView pullToRefreshSwipeListView){
        if (pullToRefreshSwipeListView != null) {
            pullToRefreshSwipeListView.removeAllViewsInLayout();
            // Ends any running refresh state before the click listener is detached.
            pullToRefreshSwipeListView.onRefreshComplete();
            pullToRefreshSwipeListView.setOnItemClickListener(null);
        }
    }


    // ----------零----布局控件相关------------------------------------------------------------

    /**
     * 清空viewPager
     * @param onPageChangeListener 滑动监听器
     * @param viewPager
     */
    public static void clearViewPager(ViewPager.OnPageChangeListener onPageChangeListener, ViewPager viewPager) {
        if (viewPager!=null) {
            // The given listener must be the same instance that was added, or
            // removeOnPageChangeListener leaves the registered one in place.
            viewPager.setBackground(null);
            viewPager.destroyDrawingCache();
            viewPager.removeOnPageChangeListener(onPageChangeListener);
            viewPager.removeAllViews();
            viewPager.removeAllViewsInLayout();
        }
    }

    /**
     * 完全清空viewPager
     * @param onPageChangeListener
     * @param viewPager
     */
    public static void clearFullViewPager(ViewPager.OnPageChangeListener onPageChangeListener, ViewPager viewPager) {
        if (viewPager!=null) {
            viewPager.setBackground(null);
            viewPager.destroyDrawingCache();
            viewPager.removeOnPageChangeListener(onPageChangeListener);
            viewPager.removeAllViews();
            viewPager.removeAllViewsInLayout();
            // Same steps as clearViewPager, plus detaching the adapter so the pager no longer
            // holds its pages' data.
            viewPager.setAdapter(null);
        }
    }

    /**
     * 清除ViewGroup
     * @param viewGroup
     */
    public static void clearViewGroup(ViewGroup viewGroup) {
        if (viewGroup != null) {
            // The group is hidden before its children are removed, so it is never drawn in a
            // half-emptied state.
            viewGroup.setVisibility(View.GONE);
            viewGroup.removeAllViews();
            viewGroup.removeAllViewsInLayout();
        }
    }


    // ----------零----Image相关------------------------------------------------------------

    public static void clearBitmap(Bitmap bitmap){
        // The isRecycled check keeps a second call on the same bitmap from recycling it again; a
        // recycled bitmap must not be drawn afterwards.
        if (bitmap!=null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 清除图片控件
     * @param imageView
     */
    public static void clearPureImageView(ImageView imageView) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackground(null);
        }
    }

    /**
     * 清除图片控件
     * @param imageView
     */
    public static void clearImageView(ImageView imageView) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackground(null);
            // Unlike clearPureImageView, this also drops the click listener.
            imageView.setOnClickListener(null);
            imageView.removeCallbacks(null);
        }
    }

    public static void clearImageViews(ImageView[] imageViews) {
        if (imageViews != null) {
            // Each element goes through clearImageView, so null entries in the array are skipped.
            for (ImageView imageView : imageViews) {
                MUtils.clearImageView(imageView);
            }
        }
    }

    /**
     * 清除图片控件
     * @param imageView
     */
    public static void clearRoundImageView(RoundImageView imageView) {
        if (imageView!=null) {
            imageView.setImageDrawable(null);
            imageView.setBackground(null);
            imageView.setOnClickListener(null);
            imageView.removeCallbacks(null);
        }
    }

    /**
     * 清除进度条
     * @param progressBar
     */
    public static void clearProgressBar(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setBackground(null);
            // Only the background and drawing cache are released; progress and visibility are left
            // as they are.
            progressBar.destroyDrawingCache();
        }
    }


    // ----------零----Button相关------------------------------------------------------------

    public static void clearImageButton(ImageButton imageButton){
        if (imageButton!=null) {
            imageButton.setImageDrawable(null);//清空图片
            imageButton.setBackground(null);
            // A resource id of 0 also removes any background set from a resource.
            imageButton.setBackgroundResource(0);
            imageButton.setOnClickListener(null);
        }
    }

    /**
     * 清除所有Button相关
     * @param button
     */
    public static void clearButton(Button button) {
        if (button != null) {
            button.setBackground(null);
            button.setOnClickListener(null);
        }
    }

    /**
     * 清除Button的点击监听器
     * @param button
     */
    public static void clearPureButton(Button button) {
        if (button != null) {
            button.setOnClickListener(null);
        }
    }

    /**
     * 清除editText相关,包括输入联想机制editText
     * @param autoCompleteTextView
     */
    public static void clearAutoEditText(AutoCompleteTextView autoCompleteTextView) {
        if (autoCompleteTextView!=null) {
            // Focus is dropped before the listeners are detached, so the view gives up input focus
            // before it is released.
            autoCompleteTextView.clearFocus();//清除焦点
            autoCompleteTextView.removeTextChangedListener(null);
            autoCompleteTextView.setOnFocusChangeListener(null);
            autoCompleteTextView.setOnEditorActionListener(null);
            clearTextLineCache();
        }
    }

    /**
     * 清除editText相关
     * @param editText
     */
    public static void clearEditText(EditText editText) {
        if (editText!=null) {
            // The field is made non-focusable, so it cannot take focus again while the screen is
            // torn down.
            editText.setFocusable(false);
            editText.addTextChangedListener(null);
            editText.setOnFocusChangeListener(null);
            editText.removeTextChangedListener(null);
            clearTextLineCache();
        }
    }

    /**
     * 清除TextLine中的sCached缓存
     */
    public static void clearTextLineCache() {
        // Does nothing when the static block could not find the field.
        if (TEXT_LINE_CACHED != null) {
            Object cached = null;
            try {
                // A failed read is ignored, so cached stays null and the loop is skipped.
                cached = TEXT_LINE_CACHED.get(null);
            } catch (Exception e) {}

            if (cached != null) {
                int size = Array.getLength(cached);
                for (int i = 0; i < size; i++) {
                    // Nulls each slot of the cache array in turn, so none of the cached line
                    // objects keeps a reference to text once held by a text view.
                    Array.set(cached, i, null);
                }
            }
        }
    }

    public static void clearTextView(TextView textView){
        if (textView!=null) {
            // Only the background is cleared; text and listeners stay set.
            textView.setBackground(null);
        }
    }

    // ----------零----ScrollView相关------------------------------------------------------------

    public static void clearScrollView(MScrollView scrollView){
        // Works on the project's own MScrollView type, releasing its children, background and
        // drawing cache.
        if (scrollView!=null) {
            scrollView.removeAllViews();
            scrollView.removeAllViewsInLayout();
            scrollView.setBackground(null);
            scrollView.destroyDrawingCache();
            scrollView.removeCallbacks(null);
        }
    }

    // ----------零----LinearLayout相关------------------------------------------------------------

    public static void clearLinearLayout(LinearLayout linearLayout){
        if (linearLayout!=null) {
            // Same sequence as clearRelativeLayout: children first, then background and drawing
            // cache.
            linearLayout.removeAllViews();
            linearLayout.removeAllViewsInLayout();
            linearLayout.setBackground(null);
            linearLayout.destroyDrawingCache();
        }
    }

    // ----------零----RelativeLayout相关------------------------------------------------------------

    public static void clearRelativeLayout(RelativeLayout relativeLayout){
        if (relativeLayout!=null) {
            relativeLayout.removeAllViews();
            relativeLayout.removeAllViewsInLayout();
            relativeLayout.setBackground(null);
            relativeLayout.destroyDrawingCache();
        }
    }

    public static void clearTabView(FragmentTabHost fragmentTabHost){
        if (fragmentTabHost!=null) {
            fragmentTabHost.removeAllViews();
            fragmentTabHost.removeAllViewsInLayout();
            fragmentTabHost.setBackground(null);
            fragmentTabHost.destroyDrawingCache();
            fragmentTabHost.setOnTabChangedListener(null);
            // Tabs are removed last, after the tab change listener is detached.
            fragmentTabHost.clearAllTabs();
        }
    }
    // ----------零----Dialog,Popup，Task相关------------------------------------------------------------


    /**
     * 关闭popup
     * @param activatePopup
     */
    public static void dismissMemberPopup(Member_Popup activatePopup) {
        // Dismisses only while the popup reports showing; a popup that is not showing also keeps
        // its background drawable.
        if (activatePopup!=null && activatePopup.isShowing()) {
            activatePopup.dismiss();
            activatePopup.setBackgroundDrawable(null);
        }
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog!=null) {
            dialog.dismiss();
        }
    }

    public static void dismissMapViewDialog(MapView_Dialog mapViewDialog) {
        if (mapViewDialog!=null) {
            mapViewDialog.dismiss();
        }
    }

    /**
     * TimerTask.cancel stops future runs of this task but leaves its Timer running.
     */
    public static void dismissTask(TimerTask timerTask) {
        if (timerTask!=null) {
            timerTask.cancel();
        }
    }

    /**
     * Timer.cancel discards all tasks still scheduled on it, and the timer cannot schedule again.
     */
    public static void dismissTimer(Timer timer) {
        if (timer!=null) {
            timer.cancel();
        }
    }

    /**
     * Stops the countdown so no further ticks or finish call are delivered.
     */
    public static void dismissCountDownTimer(CountDownTimer countDownTimer) {
        if (countDownTimer!=null) {
            countDownTimer.cancel();
        }
    }

    public static void removeHandler(Handler handler){
        if (handler!=null) {
            // A null token removes every pending callback and message on this handler, not just
            // one kind.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static void removeOnGlobalLayoutListener(View view,ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener){
        // Below API 16 the older method name is used. The view is not null-checked, so callers
        // must pass a non-null view.
        if(Build.VERSION.SDK_INT < 16){
            view.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
        }else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    }

    /**
     * 修复InputMethodManager内存泄露
     * @param destContext
     */
    public static void clearInputMethodManager(Context destContext){
        if (destContext != null) {
            InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The three InputMethodManager fields inspected; each is handled on its own, so a
                // failure on one name does not skip the others.
                String[]  arr = {"mCurRootView","mServedView","mNextServedView"};

                for (int i = 0; i < arr.length; i++) {
                    String param = arr[i];
                    try {
                        Field f = imm.getClass().getDeclaredField(param);
                        // The fields are not public, so access is opened before they are read or
                        // written.
                        if (!f.isAccessible()) {
                            f.setAccessible(true);
                        }

                        Object obj_get = f.get(imm);
                        if (obj_get != null && obj_get instanceof View) {
                            View view = (View) obj_get;
                            // Only views whose context is the same instance as destContext are
                            // nulled, so views of other screens stay referenced.
                            if (view.getContext() == destContext) {// 只置空本页面的View
                                f.set(imm, null);// 置空，破坏掉path to gc节点
                            }
                        }
                    } catch (Throwable t) {
                        // Any failure, such as a field name that does not exist in this
                        // InputMethodManager, is printed and the loop moves on to the next name.
                        t.printStackTrace();
                    }
                }
            }
        }
    }
}
