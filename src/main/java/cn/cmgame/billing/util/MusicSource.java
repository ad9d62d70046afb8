package cn.cmgame.billing.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Opening music of a downloaded resource pack (file opening_sound.ogg in its directory); null
 * when there is none, and the app's raw opening_sound plays instead.
 */
public class MusicSource {

    private static FileInputStream openStream;

    public static FileDescriptor getMusicFileDescriptor() {
        if (BitmapHolder.activity == null) {
            return null;
        }
        File file = new File(ResourceHelper.getResourceDir(BitmapHolder.activity), "opening_sound.ogg");
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            if (openStream != null) {
                try { openStream.close(); } catch (IOException ignored) { }
            }
            openStream = in;
            return in.getFD();
        } catch (IOException e) {
            return null;
        }
    }
}
