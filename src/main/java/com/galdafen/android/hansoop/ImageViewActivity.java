/*
 * Opens a single-fragment screen that shows one image: newIntent stores the image path as an
 * extra, and createFragment reads it back to build an ImageViewFragment.
 */
package com.galdafen.android.hansoop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class ImageViewActivity extends SingleFragmentActivity{
    public static Intent newIntent(Context packageContext, String image_path) {
        Intent i = new Intent(packageContext, ImageViewActivity.class);
        i.putExtra("com.galdafen.android.hansoop.image_path", image_path);
        return i;
    }

    @Override
    protected Fragment createFragment() {
        Intent i = getIntent();

        // The path was put in as a String extra; String is Serializable, so reading it with
        // getSerializableExtra and casting it back works.
        String image_path = (String)i.getSerializableExtra("com.galdafen.android.hansoop.image_path");
        return ImageViewFragment.newInstance(image_path);
    }

}
