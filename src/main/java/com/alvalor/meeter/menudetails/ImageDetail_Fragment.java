/*
 * One page of the introduction pager. newInstance stores a page index in the arguments, and
 * onCreateView builds a full-size ImageView. Once the activity exists, the host Introduction
 * decodes the image for that index into the view, and the bitmap is dropped when the view is
 * destroyed.
 */
package com.alvalor.meeter.menudetails;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvalor.meeter.launch.Introduction;

// 引导页中的一页图片，由Introduction异步解码后显示
public class ImageDetail_Fragment extends Fragment {

	private static final String IMAGE_INDEX = "imageIndex";
	private ImageView imageView;

	public static ImageDetail_Fragment newInstance(int index) {
		ImageDetail_Fragment fragment = new ImageDetail_Fragment();
		Bundle args = new Bundle();
		args.putInt(IMAGE_INDEX, index);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Nothing loads when the fragment is hosted by any other activity.
		if (getActivity() instanceof Introduction) {
			// The index wraps with modulo, so with three images index 4 shows image 1.
			int index = getArguments().getInt(IMAGE_INDEX) % Introduction.imgIdArray.length;
			((Introduction) getActivity()).loadBitmap(Introduction.imgIdArray[index], imageView);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the bitmap lets it be reclaimed even while the fragment object itself is kept.
		imageView.setImageBitmap(null);
	}
}
