/*
 * Keeps string key/value pairs in a java.util.Properties file, in the app's files directory or
 * under Download/data/cn.cmgame.sdk on external storage. openReader loads a snapshot that later
 * commits do not change. An Editor buffers puts and removes; commit reloads the file, applies
 * removes then puts, and rewrites the whole file. Loading for a reader and every commit hold the
 * Preferences class lock, so within the process they run one at a time across all instances.
 */
package cn.cmgame.sdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The DataStore's key/value file: internal (the app's files) or external (the SD card's
 * Download/data/cn.cmgame.sdk). A Reader reads the file as it is when opened; an Editor's
 * changes are written to the file on commit.
 */
public class Preferences {

	private static final String FILE_NAME = "cn.cmgame.sdk.prefs";

	private final File file;

	/** The store on the SD card. */
	public Preferences() {
		this(new File(Environment.getExternalStorageDirectory(), "Download/data/cn.cmgame.sdk/" + FILE_NAME));
	}

	/** The store in the app's own files. */
	public Preferences(Context context) {
		this(new File(context.getFilesDir(), FILE_NAME));
	}

	private Preferences(File file) {
		this.file = file;
	}

	private Properties load() {
		Properties props = new Properties();
		// A missing file gives an empty set; a read error is only printed and leaves whatever was
		// read so far.
		if (file.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				props.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return props;
	}

	public Reader openReader() {
		synchronized (Preferences.class) {
			return new Reader(load());
		}
	}

	public Editor openEditor() {
		return new Editor();
	}

	public class Reader {

		private Properties props;

		Reader(Properties props) {
			this.props = props;
		}

		public String getString(String key, String def) {
			return props.getProperty(key, def);
		}

		public void complete() {
			props = null;
		}
	}

	public class Editor {

		private final Properties puts = new Properties();

		private final List<String> removes = new ArrayList<String>();

		/**
		 * A put cancels an earlier remove of the same key and a remove drops an earlier put, so
		 * the last call for a key decides what commit does.
		 */
		public void putString(String key, String value) {
			removes.remove(key);
			puts.setProperty(key, value);
		}

		public void remove(String key) {
			puts.remove(key);
			removes.add(key);
		}

		public void commit() {
			synchronized (Preferences.class) {
				// Reloading here applies the changes to the file's current contents, so keys
				// written by other editors since this one was opened are kept.
				Properties props = load();
				for (String key : removes) {
					props.remove(key);
				}
				props.putAll(puts);
				OutputStream out = null;
				try {
					// Creates the parent directories first, which the SD-card path may lack; a
					// write failure is only printed and the changes are lost.
					file.getParentFile().mkdirs();
					out = new FileOutputStream(file);
					props.store(out, null);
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
		}
	}
}
