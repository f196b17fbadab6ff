/*
 * Feeds a list view with one row per meet member, showing a status text, a progress bar and a
 * profile picture loaded in the background. The constructor and swapProgress copy the member list,
 * keep the meet and call calData, which parses the meet's late-list and member-status strings into
 * integer lists. getView pairs each row with a status value by position and a late flag by user
 * id, then sets the text, bar length and bar colour from them. Status values run from below zero
 * (not coming), through 0 (waiting), up to 100 (arrived).
 */
package com.alvalor.meeter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.MFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the members' progress states' info for creator and to be filled for corresponding list view
 *
 */
public class Progress_Adapter extends BaseAdapter {
	
	private ArrayList<MTUser> localDynamicMemberList;
	private MTMeet localMTDynamicMeet;
	private ArrayList<Integer> localMemberLateIDList = new ArrayList<Integer>(); 
	
	private ArrayList<Integer> localDynamicMSList = new ArrayList<Integer>();
	private int localMeetID;
	private long startTime; 
	private int maxBarLength; 
	public Context context;
	
	public Progress_Adapter(ArrayList<MTUser> dynamicMemberList, MTMeet mtDynamicMeet,
			int width, long startTime){
		localDynamicMemberList = new ArrayList<MTUser>(dynamicMemberList);
		localMTDynamicMeet = mtDynamicMeet; 
		localMeetID = localMTDynamicMeet.getMeetId();
		this.startTime = startTime;
		
		calData();
		// 142 is subtracted from the given width to get the full bar length, so a width of 400
		// gives a 258-wide bar at 100.
		maxBarLength = width - 60 - 82; 
	}
	
	/**
	 * Replaces the data without rebuilding the adapter; startTime and maxBarLength keep the values
	 * given to the constructor.
	 */
	public void swapProgress(List<MTUser> dynamicMemberList,
			MTMeet mtDynamicMeet){
		
		this.localDynamicMemberList = new ArrayList<MTUser>(dynamicMemberList); 
		localMTDynamicMeet = mtDynamicMeet; 
		
		calData(); 
		notifyDataSetChanged();
		
	}
	
	/**
	 * Each list is parsed only when its source string holds a value. A late list that is null or
	 * "null", or a status that is null, "null" or empty, leaves that list as it was after the last
	 * parse, or as the initial empty list.
	 */
	private void calData(){
		if (!(localMTDynamicMeet.getLateList() == null)
				&& !localMTDynamicMeet.getLateList().equals("null")) {
			
			localMemberLateIDList = MFormat.StringConvertToIntegerList(localMTDynamicMeet
					.getLateList());

		}
		
		if (!(localMTDynamicMeet.getMemberStatus() == null)
				&& !localMTDynamicMeet.getMemberStatus().equals("null")
				&& !localMTDynamicMeet.getMemberStatus().equals("")) {

			localDynamicMSList = MFormat
					.getOriginIntegerList(localMTDynamicMeet
							.getMemberStatus());

		}	
	}
	
	@Override
	public int getCount() {
		
		return localDynamicMemberList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return localDynamicMemberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Context is refreshed on every call, and the click listener and BitmapWorkerTask read
		// this field later.
		this.context = parent.getContext();
        ViewHolder holder;
        int currentMeetID;
        int dynamicProcess; 
        
        // Rows are recycled: a new view has its children looked up once and cached in a ViewHolder
        // tag, and a reused view takes them back from the tag.
        if(convertView == null){
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.progress_detail_item, parent, false);
            holder = new ViewHolder();


            holder.generalStatus = (TextView) convertView.findViewById(R.id.generalStatus);
            holder.countDown = (TextView) convertView.findViewById(R.id.countDown);
            holder.finishStatus = (TextView) convertView.findViewById(R.id.finishStatus); 
            holder.profileImage = (RoundImageView) convertView.findViewById(R.id.profileImage); 
            holder.progressBar = (ImageView) convertView.findViewById(R.id.progressBar); 
            holder.defaultBar = (ImageView) convertView.findViewById(R.id.defaultBar); 

            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }
        
        String status = "";
        String arriveTime = "";
        
        // A current-meet string of null, "null", "<null>" or empty counts as absent; any other
        // value must be numeric, or parseInt throws NumberFormatException.
        if (!(localDynamicMemberList.get(position).getCurrentMeet() == null)
				&& !localDynamicMemberList.get(position).getCurrentMeet().equals("null") 
				&& !localDynamicMemberList.get(position).getCurrentMeet().equals("<null>")
				&& !localDynamicMemberList.get(position).getCurrentMeet().equals("")) {
        	
        	currentMeetID = Integer.parseInt(localDynamicMemberList.get(position).getCurrentMeet()); 
		}
        
        // Status values are matched to members by index, so a member past the end of the status
        // list counts as 0, waiting to take off.
        if (localDynamicMSList != null && position < localDynamicMSList.size()){
        	dynamicProcess = localDynamicMSList.get(position);
        }else {
        	dynamicProcess = 0; 
        }
 
         // Bands are: below 0 not coming, 0 waiting, 1 to 9 taken off, 10 to 99 on the way, 100
         // arrived. A value above 100 matches none and leaves both texts empty.
         if (dynamicProcess < 0){
        	 holder.progressBar.setVisibility(View.VISIBLE);
        	 status = ""; 
        	 arriveTime = context.getResources().getString(R.string.not_coming); 
         }else if (dynamicProcess == 0){
        	 status = context.getResources().getString(R.string.waiting_to_takeoff);
        	
         }else if (dynamicProcess < 10){
        	 holder.progressBar.setVisibility(View.VISIBLE);
        	 status = context.getResources().getString(R.string.takeoff_already);
        	 
         }else if (dynamicProcess >= 10 && dynamicProcess <100){
        	 holder.progressBar.setVisibility(View.VISIBLE);
        	 status = context.getResources().getString(R.string.on_the_way);
        	
        	 
         }else if (dynamicProcess == 100){
        	 status = ""; 
        	 holder.progressBar.setVisibility(View.VISIBLE);
        	 arriveTime = context.getResources().getString(R.string.arrived); 
        	 
         }
         
         // Multiplying before dividing keeps integer precision: 258 * 50 / 100 gives 129, whereas
         // 50 / 100 first would give 0. The branches for 100 and for negative values later replace
         // this with the full length.
         int barWidth = (maxBarLength) * (dynamicProcess) / 100;
         
			holder.generalStatus.setText(status);
			holder.finishStatus.setText(arriveTime); 
        
			// Each bind starts its own task keyed by position, and the task holds the view only
			// weakly, so a scrapped row can still be collected.
			BitmapWorkerTask task = new BitmapWorkerTask(holder.profileImage);
			task.execute(position);
			
			// The listener reads the adapter's list at click time, so after swapProgress it looks
			// up whichever member is now at this position.
			holder.profileImage.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {

					Intent memberIntent = new Intent(context,
							MemberDetails.class);

					memberIntent.putExtra("memberId",
							localDynamicMemberList.get(position).getUserId());

					context.startActivity(memberIntent);

				}
				
			});
			
			ViewGroup.LayoutParams lp = holder.progressBar.getLayoutParams();   
			
			// Without mutate, rows inflated from the same drawable resource share state, and one
			// setColor would recolour every bar.
			GradientDrawable dynamicShape = (GradientDrawable) holder.progressBar.getDrawable().mutate(); //各行各自着色
			
			boolean isLate = false; 
			
			 if (localMemberLateIDList !=null && localMemberLateIDList.contains(localDynamicMemberList.get(position).getUserId())){
	         	isLate = true; 
	         }
         
         // Below 100, the bar takes the late colour only when the member is late and startTime has
         // already passed. For example, a late member before the start still shows the normal
         // colour.
         if (dynamicProcess >=0 && dynamicProcess < 100){
        	 if (startTime < System.currentTimeMillis() && isLate){
        		 dynamicShape.setColor(Color.rgb(250, 95, 95)); 
        		 lp.width = barWidth;
        	 }else {
        		 dynamicShape.setColor(Color.rgb(39, 182, 255)); 
        		 lp.width = barWidth;
        	 }
         	
         	
         }else if (dynamicProcess == 100){
        	 
        	 // Once a member has arrived, lateness alone picks the colour, whatever the time, and
        	 // the bar spans the full length.
        	 if (isLate){
        		 dynamicShape.setColor(Color.rgb(250, 95, 95)); 
        	 }else {
        		 dynamicShape.setColor(Color.rgb(154, 212, 32)); 
        	 }
         	
        	 lp.width = maxBarLength; 
         }else if (dynamicProcess < 0){
        	 // For a member not coming, a grey full-length bar replaces the default bar.
        	 dynamicShape.setColor(Color.rgb(220, 220, 220));
        	 holder.defaultBar.setVisibility(View.GONE); 
        	 holder.progressBar.setVisibility(View.VISIBLE); 
        	 lp.width = maxBarLength; 
         }

        return convertView;
	}
	 
	public static final class ViewHolder{
       public TextView generalStatus;
       public TextView countDown; 
       public TextView finishStatus;
       public RoundImageView profileImage;
       public ImageView progressBar;
       public ImageView defaultBar;
    }
	
	private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<RoundImageView> imageViewReference;
		private final ArrayList<MTUser> memberList = localDynamicMemberList; // 任务创建时的成员列表，swapProgress换表后不受影响
		
	    public BitmapWorkerTask(RoundImageView imageView) {
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        imageViewReference = new WeakReference<RoundImageView>(imageView);
	    }
	    
	    // Decode image in background.
	    @Override
	    protected Bitmap doInBackground(Integer... params) {
	        int position = params[0]; 

	    	Bitmap tempShareMemberBitmap;
	    	
			// Members whose share flag is "Y" get their stored picture unchanged; everyone else,
			// including those with a null flag, gets a grayscale copy.
			if (memberList.get(position).getShareLoc() != null && memberList.get(position).getShareLoc().equals("Y")) {
				
				tempShareMemberBitmap = DBBitmapUtility
						.getMProfileImageDisplayBitmap(context.getApplicationContext(), DBBitmapUtility
								.profilePhotoName(String
										.valueOf(memberList.get(position).getUserId())));
				
			}else { 
				tempShareMemberBitmap = MFormat
						.toGrayScaleBitmap(context.getApplicationContext(), DBBitmapUtility 
								.getMProfileImageDisplayBitmap(context.getApplicationContext(), DBBitmapUtility
										.profilePhotoName(String
												.valueOf(memberList.get(position).getUserId()))));

			}
			
			return tempShareMemberBitmap; 
	    }
	    
	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // Runs on the UI thread; a null bitmap or an image view that has already been
	        // collected leaves the image unchanged.
	        if (imageViewReference != null && bitmap != null) {
	            final RoundImageView tempMemberView = imageViewReference.get();
	            if (tempMemberView != null) {
	                tempMemberView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}
}
