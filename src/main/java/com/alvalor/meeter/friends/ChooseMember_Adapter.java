/*
 * Lists friends, each row with a name, a round profile image and a check box. Ticks are stored by
 * list position in a SparseBooleanArray passed in by the caller. getView reuses rows through
 * ViewHolder, picks a display name and starts a background load of the profile image by user id.
 * Changes to a check box are written back into the array by onCheckedChanged, which reads the row
 * position from the box's tag. swapData replaces the array and redraws the list.
 */
package com.alvalor.meeter.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.MFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChooseMember_Adapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	private ArrayList<MTUser> friendList;
	private Context context;
	/**
	 * Keys are list positions, not user ids, and a missing key counts as unchecked.
	 */
	public SparseBooleanArray mSelectedFriends;

	public ChooseMember_Adapter(final Context con, final ArrayList<MTUser> friendList,
			final SparseBooleanArray selectedFriends) {
		this.context = con;
		this.friendList = friendList;
		this.mSelectedFriends = selectedFriends;
	}

	public void swapData(final SparseBooleanArray newCheckedStates) {
		this.mSelectedFriends = newCheckedStates;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return friendList.size();
	}

	@Override
	public Object getItem(final int position) {
		return friendList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The position doubles as the id, so ids change if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			final LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.choose_member_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.friendImage = (RoundImageView) convertView.findViewById(R.id.friendImage);
			viewHolder.friendName = (TextView) convertView.findViewById(R.id.friendName);
			viewHolder.choiceBox = (CheckBox) convertView.findViewById(R.id.choiceBox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Name fallback: use the nickname unless it is null, empty or the literal "null".
		// Otherwise use the user name after MFormat.StringAtSplit, unless it is null or "null".
		// Otherwise show the anonymous-friend string.
		if (friendList.get(position).getNickName() != null
				&& !TextUtils.isEmpty(friendList.get(position).getNickName())
				&& !friendList.get(position).getNickName().equals("null")) {
			viewHolder.friendName.setText(friendList.get(position).getNickName());
		} else if (friendList.get(position).getUserName() != null
				&& !friendList.get(position).getUserName().equals("null")) {
			viewHolder.friendName.setText(MFormat.StringAtSplit(friendList.get(position).getUserName()));
		} else {
			viewHolder.friendName.setText(context.getResources().getString(
					R.string.anonymous_friend));
		}
		// A new task starts on every getView call, including for reused rows. It holds the image
		// view only weakly, so a discarded row is not kept alive by the task.
		final BitmapWorkerTask task = new BitmapWorkerTask(viewHolder.friendImage);
		task.execute(friendList.get(position).getUserId());

		// The tag is updated before setChecked. A reused box still has this adapter as its
		// listener, so the write that setChecked may trigger goes to the new position.
		viewHolder.choiceBox.setTag(position);
		viewHolder.choiceBox.setChecked(mSelectedFriends.get(position, false));
		viewHolder.choiceBox.setOnCheckedChangeListener(this);

		return convertView;
	}

	public boolean isChecked(final int position) {
		return mSelectedFriends.get(position, false);
	}

	public void setChecked(final int position, final boolean isChecked) {
		mSelectedFriends.put(position, isChecked);
	}

	/**
	 * Changes only the stored state and does not call notifyDataSetChanged, so the visible boxes
	 * update on the next redraw.
	 */
	public void toggle(final int position) {
		setChecked(position, !isChecked(position));
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// The tag holds the boxed row position set in getView.
		mSelectedFriends.put((Integer) buttonView.getTag(), isChecked);
	}

	public final class ViewHolder {
		public RoundImageView friendImage;
		public TextView friendName;
		public CheckBox choiceBox;
	}

	private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<RoundImageView> imageViewReference;

		public BitmapWorkerTask(final RoundImageView imageView) {
			imageViewReference = new WeakReference<RoundImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(final Integer... params) {
			// The user id is turned into a string and then into a photo file name before the
			// bitmap is loaded.
			return DBBitmapUtility.getMProfileImageDisplayBitmap(context,
					DBBitmapUtility.profilePhotoName(String.valueOf(params[0])));
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			// A null bitmap leaves the image view as it is.
			if (imageViewReference != null && bitmap != null) {
				final RoundImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
