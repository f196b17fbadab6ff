/*
 * Adapter for an alphabetically grouped friend list whose rows show a letter header, name, motto
 * and round avatar. Sections are the first character of each friend's sort letters, so the list
 * must already be ordered with equal letters next to each other for each header to appear once per
 * group. Avatars load in an AsyncTask started for each bound row, and the row's image view
 * remembers its latest task so a recycled row ignores results from earlier ones. updateListView
 * replaces the whole list and redraws.
 */
package com.alvalor.meeter.external;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.friends.FriendModel;
import com.alvalor.meeter.util.DBBitmapUtility;

import java.lang.ref.WeakReference;
import java.util.List;

// 按首字母分组的好友列表，每组第一行显示字母
public class SortAdapter extends BaseAdapter implements SectionIndexer {

	private List<FriendModel> list;
	private Context context;

	public SortAdapter(Context context, List<FriendModel> list) {
		this.context = context;
		this.list = list;
	}

	public void updateListView(List<FriendModel> list) {
		this.list = list;
		notifyDataSetChanged();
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
		// The position doubles as the id, so ids change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and their child views cached in a ViewHolder tag, so scrolling
		// reuses them.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sort_item, parent, false);
			holder = new ViewHolder();
			holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			holder.friendImage = (RoundImageView) convertView.findViewById(R.id.friendImage);
			holder.friendName = (TextView) convertView.findViewById(R.id.friendName);
			holder.friendMotto = (TextView) convertView.findViewById(R.id.friendMotto);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FriendModel friend = list.get(position);
		// 该字母的第一个好友上方显示字母
		if (position == getPositionForSection(getSectionForPosition(position))) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(friend.getSortLetters());
		} else {
			holder.catalog.setVisibility(View.GONE);
		}
		holder.friendName.setText(friend.getName());
		holder.friendMotto.setText(friend.getMotto());

		// The placeholder is set first, so a reused row does not show the previous friend's avatar
		// while loading.
		holder.friendImage.setImageResource(R.drawable.ima_blankphoto);
		final BitmapWorkerTask task = new BitmapWorkerTask(holder.friendImage);
		holder.friendImage.setTag(task);// 行被复用时只认最后一个任务
		// The friend's user id becomes params[0] in doInBackground.
		task.execute(friend.getUserID());

		return convertView;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the character code of the first sort letter; for example, A gives 65.
		return list.get(position).getSortLetters().charAt(0);
	}

	// 返回第一个以该字母开头的好友位置，没有则返回-1
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// Returns null, so only the two position/section lookups are usable.
		return null;
	}

	public final class ViewHolder {
		public TextView catalog;
		public RoundImageView friendImage;
		public TextView friendName;
		public TextView friendMotto;
	}

	private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Held weakly so a pending load does not keep a discarded row alive.
		 */
		private final WeakReference<RoundImageView> imageViewReference;

		public BitmapWorkerTask(final RoundImageView imageView) {
			imageViewReference = new WeakReference<RoundImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(final Integer... params) {
			// Runs off the main thread; a null result leaves the placeholder in place.
			return DBBitmapUtility.getMProfileImageDisplayBitmap(context,
					DBBitmapUtility.profilePhotoName(String.valueOf(params[0])));
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			if (bitmap != null) {
				final RoundImageView imageView = imageViewReference.get();
				// The tag check drops results for a row that has since been bound to another
				// friend.
				if (imageView != null && imageView.getTag() == this) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
