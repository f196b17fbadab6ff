/*
 * Lists invitation and notice messages. Each row shows the text, a time formatted by MDate
 * relative to now, a status label and the sender's photo. getView reuses rows through a ViewHolder
 * and starts a BitmapWorkerTask on each bind to load the photo off the main thread. The holder
 * remembers its task, so rebinding a recycled row cancels the previous load.
 */
package com.alvalor.meeter.menudetails;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.MDate;

import java.lang.ref.WeakReference;
import java.util.List;

// 邀请和通知列表：发送者头像、内容、时间和处理状态
public class News_Adapter extends BaseAdapter {

	private Context context;
	private List<MTMessage> messageData;

	public News_Adapter(Context context, List<MTMessage> messageData) {
		this.context = context;
		this.messageData = messageData;
	}

	/**
	 * Replaces the list reference itself, without copying, then refreshes the view.
	 */
	public void swapInvitation(List<MTMessage> mtMessages) {
		messageData = mtMessages;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messageData.size();
	}

	@Override
	public Object getItem(int position) {
		return messageData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.news_item, parent, false);
			holder = new ViewHolder();
			holder.senderImage = (RoundImageView) convertView.findViewById(R.id.senderImage);
			holder.newsContent = (TextView) convertView.findViewById(R.id.newsContent);
			holder.newsTime = (TextView) convertView.findViewById(R.id.newsTime);
			holder.newsStatus = (TextView) convertView.findViewById(R.id.newsStatus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MTMessage message = messageData.get(position);
		holder.newsContent.setText(message.getContent());
		// The time string is parsed as epoch milliseconds, so a non-numeric time throws
		// NumberFormatException while binding; isSameMDate gets today's and the message's
		// formatted dates and returns the text shown.
		holder.newsTime.setText(MDate.isSameMDate(context, MDate.getMStringDate(System.currentTimeMillis()),
				MDate.getMStringDate(Long.parseLong(message.getTime()))));

		// 0未读，1已读，2已接受，3已拒绝
		holder.newsStatus.setVisibility(View.VISIBLE);
		// Visibility is reset first because a recycled row may have been hidden by a read message,
		// which takes the default branch.
		switch (message.getStatus()) {
		case 0:
			holder.newsStatus.setText(R.string.news_unread);
			break;
		case 2:
			holder.newsStatus.setText(R.string.has_accepted);
			break;
		case 3:
			holder.newsStatus.setText(R.string.has_refused);
			break;
		default:
			holder.newsStatus.setVisibility(View.GONE);
			break;
		}

		// The placeholder is set before loading so a recycled row never shows the previous
		// sender's photo while the new one loads.
		holder.senderImage.setImageResource(R.drawable.ima_blankphoto);
		if (holder.task != null) {
			// cancel(false) does not interrupt a running decode, but AsyncTask skips onPostExecute
			// for a cancelled task, so a stale photo never lands in the reused view.
			holder.task.cancel(false);
		}
		holder.task = new BitmapWorkerTask(holder.senderImage);
		holder.task.execute(message.getSenderId());

		return convertView;
	}

	public final class ViewHolder {
		public RoundImageView senderImage;
		public TextView newsContent;
		public TextView newsTime;
		public TextView newsStatus;
		/**
		 * Task handle kept per row so the next bind can cancel it.
		 */
		private BitmapWorkerTask task;
	}

	private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * A weak reference, so a pending task does not keep a discarded row's view alive.
		 */
		private final WeakReference<RoundImageView> imageViewReference;

		public BitmapWorkerTask(final RoundImageView imageView) {
			imageViewReference = new WeakReference<RoundImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(final String... params) {
			// Runs on a background thread, using the adapter's context.
			return DBBitmapUtility.getMProfileImageDisplayBitmap(context, DBBitmapUtility.profilePhotoName(params[0]));
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			// A null bitmap leaves the placeholder in place.
			if (bitmap != null) {
				final RoundImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
