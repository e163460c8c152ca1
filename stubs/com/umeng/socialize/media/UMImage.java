// Stand-in for Umeng social: a share picture from a bitmap (saved to the cache dir), a file or a resource.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UMImage implements UMediaObject {
    private String mPath;
    private int mResId;

    public UMImage(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        File file = new File(context.getCacheDir(), "umeng_share_" + System.nanoTime() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            mPath = file.getAbsolutePath();
        } catch (IOException e) {
            file.delete();
        }
    }

    public UMImage(Context context, File file) {
        mPath = file.getAbsolutePath();
    }

    public UMImage(Context context, int resId) {
        mResId = resId;
    }

    /** The picture's file, or null when it came from a resource or from no bitmap. */
    public String getImagePath() {
        return mPath;
    }

    /** The drawable resource id, or 0 when the picture is not a resource. */
    public int getResId() {
        return mResId;
    }
}
