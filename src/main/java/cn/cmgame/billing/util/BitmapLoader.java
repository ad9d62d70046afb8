package cn.cmgame.billing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Images of a downloaded resource pack (ResourceHelper): files &lt;name&gt;.png in its
 * directory. Null when the pack has no such image.
 */
public class BitmapLoader {

    public static Bitmap load(Context context, String name) {
        File file = new File(ResourceHelper.getResourceDir(context), name + ".png");
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }
}
