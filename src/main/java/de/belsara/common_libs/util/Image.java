/*
 * Android image helpers: one encodes a bitmap into a single-line Base64 PNG string, the other
 * shows an image file in a full-screen dialog loaded through Glide.
 */
package de.belsara.common_libs.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Image {

    /** The bitmap as PNG, Base64 without line breaks. */
    public static String bitmapToBase64String(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the whole bitmap is written
        // into the in-memory stream.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Shows the image file full screen; a tap closes it. */
    public static void showImage(Activity activity, File file) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        // Glide loads asynchronously into the view, so the dialog may appear before the image is
        // drawn.
        Glide.with(activity).load(file).into(imageView);
        dialog.show();
    }
}
