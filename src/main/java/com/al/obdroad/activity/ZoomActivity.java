/*
 * Shows one image full-screen in a ZoomImageView used as the whole content view. The bitmap comes
 * from a file path in the "imgPath" extra or, when that extra is absent, from a Base64 string in
 * "img_bitmap"; the path is used when both are present.
 */
package com.al.obdroad.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.al.obdroad.common.ZoomImageView;

public class ZoomActivity extends Activity {

    /**
     * Returns null when the string isn't valid Base64 or the bytes don't decode to an image.
     */
    public Bitmap decodeBase64Image(String encodedImage) {
        try {
            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ZoomImageView zoomImageView = new ZoomImageView(this);
        Bitmap bitmap = null;

        if (getIntent().hasExtra("imgPath")) {
            String imgPath = getIntent().getStringExtra("imgPath");
            bitmap = BitmapFactory.decodeFile(imgPath);
        } else if (getIntent().hasExtra("img_bitmap")) {
            bitmap = decodeBase64Image(getIntent().getStringExtra("img_bitmap"));
        } else {
            return;
        }
        zoomImageView.setImageBitmap(bitmap);
        setContentView(zoomImageView);
    }
}
