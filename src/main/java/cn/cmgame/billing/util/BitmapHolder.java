package cn.cmgame.billing.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import cn.cmgame.sdk.util.ResourceUtil;

/**
 * A bitmap of the start splash. Images come from the app's drawables by name, or, for fromJar
 * images, from the SDK's own files: assets CMGC/&lt;name&gt;.png.
 */
public class BitmapHolder {
    public static Activity activity;

    private Bitmap bitmap;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static BitmapHolder load(String name) {
        return loadAsset("CMGC/" + name);
    }

    public static BitmapHolder loadBitmap(Context context, String name, boolean fromJar) {
        if (fromJar) {
            return load(name);
        }
        Drawable d = ResourceUtil.getDrawable(name);
        if (d instanceof BitmapDrawable) {
            return new BitmapHolder(((BitmapDrawable) d).getBitmap());
        }
        return null;
    }

    /** An image from the assets, name without ".png"; null if there is none. */
    public static BitmapHolder loadAsset(String name) {
        if (activity == null) {
            return null;
        }
        try {
            InputStream in = activity.getAssets().open(name + ".png");
            try {
                Bitmap bm = BitmapFactory.decodeStream(in);
                return bm == null ? null : new BitmapHolder(bm);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void recycle() {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
