/*
 * Reads, writes, sizes and deletes named text files in a fixed folder on external storage, encoded
 * as UTF-8. Every method resolves the name through getFile, which yields null when the SD card is
 * not mounted, so each method then does nothing or returns "" or 0. I/O errors are printed and
 * swallowed. On one instance, write, read and delete are serialized by its monitor.
 */
package cn.cmgame.device;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.cmgame.sdk.util.Utils;

/**
 * The statistics files (saved logs, the device id), on the SD card so that they outlive the
 * app; with no SD card nothing is kept.
 */
public class LogFileManager {

	private static LogFileManager instance;

	public static synchronized LogFileManager getInstance() {
		if (instance == null) {
			instance = new LogFileManager();
		}
		return instance;
	}

	private File getFile(String name) {
		if (!Utils.isSdCardMounted()) {
			return null;
		}
		return new File(Environment.getExternalStorageDirectory(), "Download/data/cn.cmgame.sdk/log/" + name);
	}

	public synchronized void writeLogFile(String name, String text, boolean append) {
		File file = getFile(name);
		if (file == null || text == null) {
			return;
		}
		OutputStream out = null;
		try {
			// The folder may not exist yet, so mkdirs creates it first. With append false the file
			// is replaced rather than extended.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file, append);
			out.write(text.getBytes(LogConstants.UTF8_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The file's text, or "" when there is none. */
	public synchronized String readLogFile(String name) {
		File file = getFile(name);
		if (file == null || !file.exists()) {
			return "";
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString(LogConstants.UTF8_CHARSET);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public long getFileSizeKb(String name) {
		File file = getFile(name);
		// Whole kilobytes rounded down: 1500 bytes gives 1. A missing file has length 0 and so
		// gives 0.
		return file == null ? 0 : file.length() / 1024;
	}

	public synchronized void deleteFile(String name) {
		File file = getFile(name);
		if (file != null) {
			file.delete();
		}
	}
}
