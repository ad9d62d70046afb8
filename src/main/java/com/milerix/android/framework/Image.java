/*
 * Client-facing image handle whose pixels live in a shared ImageRef owned by the Graphics texture
 * cache. Factories either load a .tex asset through Graphics.inst or build a solid-colour texture
 * keyed by size and colour, reusing a cached ref when the key already exists. dispose releases one
 * cache reference, and bDisposed prevents releasing twice.
 */
package com.milerix.android.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Image {
	boolean bDisposed = true;
	ImageRef ref = null;

	Image() {
	}

	public static Image createImage(String path) {
		Image img = new Image();
		// Drops the first 7 and last 4 characters, e.g. "images/hero.png" becomes "hero.tex";
		// shorter paths throw.
		path = path.substring(7, path.length() - 4);
		path += ".tex";
		img.ref = Graphics.inst.nativeLoadTex(path);
		img.bDisposed = false;
		return img;
	}

	public static Image createColorImage(int w, int h, int r, int g, int b,
			int a) {
		Image img = null;
		ImageRef ref = null;
		// Packs r into the lowest byte, then g, b and a, e.g. r 255, g 0, b 0, a 255 gives
		// 0xFF0000FF.
		int color = (a << 24);
		color |= ((r & 0xff) | (((g & 0xff) << 8) | ((b & 0xff) << 16)));
		int tex_w = get2n(w);
		int tex_h = get2n(h);
		Bitmap bmp = Bitmap.createBitmap(tex_w, tex_h, Bitmap.Config.ARGB_8888);
		Canvas canvasTemp = new Canvas(bmp);
		canvasTemp.drawColor(color);
		
		// Identical size and colour yield the same key, so such images share one texture and one
		// count.
		String path = String.format("recti://%x_%x_%x", w, h, color);
		ref = Graphics.inst.getRef(path);
		

		if (ref != null) {
			System.out.println("in ref " + path);
			img = new Image();
			img.bDisposed = false;
			img.ref = ref;
			Graphics.inst.addRef(ref, path);
		} else {
			img = new Image();
			img.bDisposed = false;
			ref = new ImageRef();
			img.ref = ref;
			ref.width = w;
			ref.height = h;
			ref.tex_w = tex_w;
			ref.tex_h = tex_h;
			ref.path = path;
			ref.color = color;
			ref.iscolor = true;
			int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0,
					bmp.getWidth(), bmp.getHeight());
			ref.tex = COpenGL2DActivity.inst.loadTexARGB(pixels, tex_w, tex_h);
			Graphics.inst.addRef(ref, path);
		}
		
		return img;
	}

	public static Image createColorImage(int w, int h, int color) {
		Image img = null;
		ImageRef ref = null;
		int tex_w = get2n(w);
		int tex_h = get2n(h);
		Bitmap bmp = Bitmap.createBitmap(tex_w, tex_h, Bitmap.Config.ARGB_8888);
		Canvas canvasTemp = new Canvas(bmp);
		canvasTemp.drawColor(color);
		String path = String.format("recti://%x_%x_%x", w, h, color);
		ref = Graphics.inst.getRef(path);
		if (ref != null) {
			System.out.println("in ref " + path);
			img = new Image();
			img.bDisposed = false;
			img.ref = ref;
			Graphics.inst.addRef(ref, path);
		} else {
			img = new Image();
			img.bDisposed = false;
			ref = new ImageRef();
			img.ref = ref;
			ref.width = w;
			ref.height = h;
			ref.tex_w = tex_w;
			ref.tex_h = tex_h;
			ref.path = path;
			ref.color = color;
			ref.iscolor= true;
			int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0,
					bmp.getWidth(), bmp.getHeight());
			ref.tex = COpenGL2DActivity.inst.loadTexARGB(pixels, tex_w, tex_h);
			Graphics.inst.addRef(ref, path);
		}
		return img;
	}
	private static int get2n(int n) {
		int r = 2;
		while (r < n) {
			r *= 2;
		}
		return r;
	}

	public int getWidth() {
		return (ref != null) ? ref.width : 0;
	}

	public int getHeight() {
		return (ref != null) ? ref.height : 0;
	}

	public int getTexWidth() {
		return (ref != null) ? ref.tex_w : 0;
	}

	public int getTexHeight() {
		return (ref != null) ? ref.tex_h : 0;
	}

	/**
	 * Only the first call reaches Graphics, so the shared count drops once per Image.
	 */
	public void dispose() {
		if (!bDisposed) {
			Graphics.inst.deleteImage(this);
			bDisposed = true;
		}
	}
}
