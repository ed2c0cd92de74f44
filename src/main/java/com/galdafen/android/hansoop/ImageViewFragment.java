/*
 * Shows one image file in a zoomable view and lets the user delete that file from the options
 * menu. The path travels through newInstance's argument bundle and is read back in onCreate.
 * onCreateView uses it to load the drawable, and the delete dialog uses it to remove the file. A
 * confirmed delete of an existing file sets RESULT_OK on the hosting activity and finishes it.
 */
package com.galdafen.android.hansoop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

public class ImageViewFragment extends Fragment {

	public static final String EXTRA_IMAGE_PATH = "com.galdafen.android.hansoop.image_path";
	private String mImagePath;

	public ImageViewFragment() {
	}

	/**
	 * The path is stored as a Serializable and cast back to String in onCreate; a null path is
	 * allowed, leaving the view empty and the delete item without effect.
	 */
	public static ImageViewFragment newInstance(String imagePath) {
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_IMAGE_PATH, imagePath);
		ImageViewFragment fragment = new ImageViewFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked and the delete item never
		// appears.
		setHasOptionsMenu(true);
		
		mImagePath = (String) getArguments().getSerializable(EXTRA_IMAGE_PATH);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.image_view, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_photo:
			if (mImagePath != null) {
				FileUtils.getAlertDialogBuilder(getActivity())
				.setTitle("사진 삭제")
				.setMessage("사진을 삭제합니다.")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File f = new File(mImagePath);
						// If the file is already gone, the dialog just closes and the activity
						// stays open with no result set.
						if (f.exists()) {
							f.delete();
							Intent i = new Intent();
							getActivity().setResult(Activity.RESULT_OK, i);
							getActivity().finish();
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			}
			// True is returned even when the path is null, so the delete item is consumed without
			// showing a dialog.
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TouchImageView v = (TouchImageView) inflater.inflate(R.layout.image_view, container, false);

		// A missing file leaves the view with no drawable instead of handing a bad path to
		// createFromPath.
		if ((mImagePath != null) && (new File(mImagePath).exists())) {
			Drawable d = Drawable.createFromPath(mImagePath);
			v.setImageDrawable(d);
		}
		
		return v;
	}
}
