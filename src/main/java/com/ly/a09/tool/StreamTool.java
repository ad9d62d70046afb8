/*
 * Loads an asset fully into a byte array through the static activity's AssetManager, closing both
 * streams in the finally block.
 */
package com.ly.a09.tool;

import com.telmevel.mt.MartialArtsLegendActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTool {
	
	public static byte[] readFile(String name) {
		InputStream inStream = null;
		ByteArrayOutputStream outStream = null;

		try {
			byte[] buffer = null;
			int proc = 0;
			inStream = getInputStream(name);
			outStream = new ByteArrayOutputStream();

			// Reads one byte per call until -1; an empty asset gives a zero-length array.
			while ((proc = inStream.read()) != -1) {
				outStream.write(proc);
			}
			buffer = outStream.toByteArray();
			
			return buffer;
		} catch (Exception e) {
			// A missing asset makes getInputStream return null, so read() throws, and readFile
			// then returns null instead of bytes.
			System.out.println("=="+e);
		} finally {

			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {

				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {

				}
			}
		}
		return null;
	}
	
	public static InputStream getInputStream(String path) {
		InputStream is = null;
		try {
			is = MartialArtsLegendActivity.act.getAssets().open(path);
		} catch (IOException e) {
			
		}
		return is;
	}
}
