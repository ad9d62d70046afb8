package cn.cmgame.billing.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cn.cmgame.sdk.util.Utils;

/**
 * The SDK's downloadable resource pack: a zip of images unpacked into the app's files
 * (directory "cmgc_res"), read by BitmapLoader before the app's own drawables.
 */
public class ResourceHelper {
    private static final String TAG = "ResourceHelper";
    /** Version of the resources in use, sent with the resource update check. */
    public static String RES_VERSION_CODE = "20018";

    public static File getResourceDir(Context context) {
        return new File(context.getFilesDir(), "cmgc_res");
    }

    /** Unpacks the newest downloaded pack (a file named *Android.Sdk.Res*) into the directory. */
    public static void reloadResources(Context context) {
        File newest = null;
        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().contains("Android.Sdk.Res") && (newest == null || f.lastModified() > newest.lastModified())) {
                    newest = f;
                }
            }
        }
        if (newest == null) {
            return;
        }
        File dir = getResourceDir(context);
        dir.mkdirs();
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(newest));
            try {
                byte[] buf = new byte[4096];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    File out = new File(dir, new File(entry.getName()).getName());
                    FileOutputStream os = new FileOutputStream(out);
                    try {
                        int n;
                        while ((n = zip.read(buf)) > 0) {
                            os.write(buf, 0, n);
                        }
                    } finally {
                        os.close();
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            Utils.log(TAG, "cannot unpack " + newest + ": " + e);
        }
    }
}
