/*
 * Builds a news screen of two tabs, invitations and notices, each hosting a child fragment in a
 * FragmentTabHost that is built in code and returned as the fragment's view. Each tab's indicator
 * carries a badge from MTMessageDao counts: messages of type "0" go to invitationQty and type "1"
 * to noticeQty, both queried with a second argument of 0. On destroy, cleanup of the tab host and
 * tab image is posted to a handler half a second later.
 */
package com.alvalor.meeter.menufragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.menudetails.InvitationFragment;
import com.alvalor.meeter.menudetails.NoticeFragment;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;

public class MyNewsFragment extends Fragment {
    private FragmentTabHost mTabHost;
    /**
     * Created when the fragment is constructed, so it uses the looper of the constructing thread.
     * It holds the fragment only weakly.
     */
    private final MeeterHandler mtHandler = new MeeterHandler(this);
    private ImageView tabImage;
    /**
     * Runs the delayed cleanup, then drops any callbacks or messages still queued on the handler.
     */
    private final Runnable clearRunnable = new Runnable() {

        @Override
        public void run() {
            clearMemory();
            mtHandler.removeCallbacksAndMessages(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.inflate(R.layout.news_view, container, false);

        mTabHost = new FragmentTabHost(getActivity().getApplicationContext());
        mTabHost.setup(getActivity().getApplicationContext(), getChildFragmentManager(), R.id.realtabcontent);

        // The arrays are parallel: tab i uses fragmentArray[i], mTabTag[i] and newsQty[i], and
        // getTabItemView uses the same index for its icon and title arrays. newsQty lists
        // invitations first to match this order.
        Class[] fragmentArray = {InvitationFragment.class, NoticeFragment.class};
        String[] mTabTag = {"invitation", "message"};
        int tArrayLen = fragmentArray.length;
        int noticeQty = 0, invitationQty = 0;

        MTMessageDao mtMessageDao = new MTMessageDao(getActivity().getApplicationContext());
        // A null or empty result leaves the count at 0.
        if (mtMessageDao.findMessages("1", 0) != null && mtMessageDao.findMessages("1", 0).size() > 0) {
            noticeQty = mtMessageDao.findMessages("1", 0).size();
        }
        if (mtMessageDao.findMessages("0", 0) != null && mtMessageDao.findMessages("0", 0).size() > 0) {
            invitationQty = mtMessageDao.findMessages("0", 0).size();
        }

        int[] newsQty = {invitationQty, noticeQty};
        for (int i = 0; i < tArrayLen; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTabTag[i]).setIndicator(getTabItemView(i, newsQty[i]));

            mTabHost.addTab(tabSpec, fragmentArray[i], null);
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.blank_space);
        }
        return mTabHost;
    }

    /**
     * Inflates one tab indicator with its icon and title chosen by index. Counts from 1 to 9 make
     * the number label visible with that number, counts of 10 or more make the massNews image
     * visible instead, and 0 makes neither visible. tabImage is overwritten on each call, so after
     * setup it holds the last tab's icon view.
     */
    private View getTabItemView(int index, int newsQty) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.news_tab_items, null);

        String[] mTabTextArray = getActivity().getApplicationContext().getResources().getStringArray(R.array.message_tab_titles);

        tabImage = (ImageView) view.findViewById(R.id.tabImage);
        int imageViewArray[] = {R.drawable.new_invitation_selector, R.drawable.new_notice_selector};
        tabImage.setImageResource(imageViewArray[index]);

        TextView textView = (TextView) view.findViewById(R.id.tabText);
        textView.setText(mTabTextArray[index]);

        TextView newsCounter = (TextView) view.findViewById(R.id.newsCounter);
        ImageView massNews = (ImageView) view.findViewById(R.id.massNews);
        if (newsQty > 0 && newsQty < 10) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText(String.valueOf(newsQty));
        } else if (newsQty >= 10) {
            massNews.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Cleanup is posted 500 ms later rather than run here, and the runnable then clears the
        // handler's queue.
        mtHandler.postDelayed(clearRunnable, 500);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Clears the tab host and the last tab icon held in tabImage.
     */
    private void clearMemory() {
        MUtils.clearTabView(mTabHost);
        MUtils.clearImageView(tabImage);
        System.gc();
    }

    private static class MeeterHandler extends Handler {
        private final WeakReference<MyNewsFragment> mActivity;

        public MeeterHandler(MyNewsFragment activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyNewsFragment activity = mActivity.get();
        }
    }
}
