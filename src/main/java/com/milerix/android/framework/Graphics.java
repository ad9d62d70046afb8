/*
 * Buffers 2D draw calls as int-array records and sends them to the activity's native renderer, and
 * keeps a path-keyed, reference-counted cache of GPU texture ids. Draw methods apply layout
 * anchoring, the shared clip rectangle and the translation offsets, then append a record to
 * lstDraw. update() must follow the draw calls for a frame: it flattens every queued record into
 * one array, clears the queue and calls nativeDraw. nativeLoadTex, addRef and deleteImage maintain
 * the cache counts, and reLoad rebuilds every cached texture from what its ImageRef recorded:
 * text, a solid colour or an asset file.
 */
package com.milerix.android.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Graphics implements Trans {
	/**
	 * Layout flags are separate bits tested with &, so callers combine one vertical and one
	 * horizontal flag, e.g. VCENTER|HCENTER = 3; TOP or 0 leaves the point as the top-left corner.
	 */
	public final static int VCENTER = 2;
	public final static int HCENTER = 1;
	public final static int TOP = 4;
	public final static int BOTTOM = 16;
	public final static int RIGHT = 8;
	/**
	 * Set by the constructor; Image and gcT reach the renderer only through this, so a Graphics
	 * must exist before any Image is created.
	 */
	public static Graphics inst = null;

	/**
	 * Pending draw records for the next update(); element 0 of each array holds its own length (11
	 * or 15).
	 */
	ArrayList<int[]> lstDraw = new ArrayList<int[]>();
	/**
	 * Cache keyed by asset path or synthetic key; each ImageRec pairs the shared ImageRef with a
	 * count of current users.
	 */
	HashMap<String, ImageRec> lstSceneImages = new HashMap<String, ImageRec>();

	/**
	 * True only when the clip rectangle differs from the full 854x480 screen; every clipping
	 * branch is skipped otherwise.
	 */
	private boolean clip;
	private COpenGL2DActivity m_actMain; // the activity
	/**
	 * Multiplies width and height only when computing anchor offsets, and replaces the scale in
	 * integer drawImageEx records.
	 */
	double nScale = 1f;

	private int clipx = 0;
	private int clipy = 0;
	private int clipwidth = LSystem.MAX_SCREEN_WIDTH;
	private int clipheight = LSystem.MAX_SCREEN_HEIGHT;

	public Graphics(COpenGL2DActivity mainAct) {
		inst = this;
		m_actMain = mainAct;
	}
	/**
	 * Recreates the texture for every cached entry in place, writing the new id into the shared
	 * ImageRef, so Images holding that ref pick it up without being recreated.
	 */
	public void reLoad(){
		if (lstSceneImages.isEmpty()) {
			return;
		}
		Iterator<String> iterater = lstSceneImages.keySet().iterator();
		int r = 0;
		while (iterater.hasNext()) {
			String key = iterater.next();
			ImageRec rec = lstSceneImages.get(key);
			int size = rec.inst.size;
			int color = rec.inst.color;
			int [] pos = rec.inst.pos;
			String text = rec.inst.text;
			int [] changeColor = rec.inst.col;
			// Text is rendered bold at the recorded size onto a transparent power-of-two bitmap
			// whose height is 1.5 times the size, e.g. size 20 gives 30, rounded up to 32.
			if(rec.inst.istext){
				if(pos!=null){
					Paint paint = new Paint();
					String familyName = "Courier";
					Typeface font = Typeface.create(familyName, Typeface.BOLD);
					paint.setColor(color);
					paint.setTypeface(font);
					paint.setTextSize(size);
					paint.setFakeBoldText(true);
					int w = (int) paint.measureText(text);
					int tex_w = get2n(w);
					int tex_h = get2n(size * 3 / 2);
					Bitmap bmp = Bitmap.createBitmap(tex_w, tex_h,
							Bitmap.Config.ARGB_8888);
					Canvas canvasTemp = new Canvas(bmp);
					canvasTemp.drawColor(0x0);
					if(pos==null){
						canvasTemp.drawText(text, 0, size, paint);
					}else{
						// draw char by char, switching colour at each listed position
						int temp = 0;
						for(int a =0;a<text.length();a++){
							if(temp<pos.length && a==pos[temp]){
								paint.setColor(changeColor[temp]);
								temp++;
							}
							canvasTemp.drawText(text.charAt(a)+"", ((int) paint.measureText(text.substring(0, a)))+0, size, paint);
						}
					}
					int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
					bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0,
							bmp.getWidth(), bmp.getHeight());
					rec.inst.tex  =  COpenGL2DActivity.inst.loadTexARGB(pixels, tex_w, tex_h);
					continue;
				}
				Paint paint = new Paint();
				String familyName = "Courier";
				Typeface font = Typeface.create(familyName, Typeface.BOLD);
				paint.setColor(color);
				paint.setTypeface(font);
				paint.setTextSize(size);
				paint.setFakeBoldText(true);
				int w = (int) paint.measureText(text);
				int tex_w = get2n(w);
				int tex_h = get2n(size * 3 / 2);
				Bitmap bmp = Bitmap.createBitmap(tex_w, tex_h,
						Bitmap.Config.ARGB_8888);
				Canvas canvasTemp = new Canvas(bmp);
				canvasTemp.drawColor(0x00000000);
				canvasTemp.drawText(text, 0, size, paint);
				int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
				bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0,
						bmp.getWidth(), bmp.getHeight());
				rec.inst.tex = COpenGL2DActivity.inst.loadTexARGB(pixels, tex_w, tex_h);
			}else if(rec.inst.iscolor){
				int tex_w = get2n(rec.inst.width);
				int tex_h = get2n(rec.inst.height);
				Bitmap bmp = Bitmap.createBitmap(tex_w, tex_h,
						Bitmap.Config.ARGB_8888);
				Canvas canvasTemp = new Canvas(bmp);
				canvasTemp.drawColor(color);
				int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
				bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0,
						bmp.getWidth(), bmp.getHeight());
				rec.inst.tex = COpenGL2DActivity.inst.loadTexARGB(pixels, tex_w, tex_h);
			}else{
				// Asset entries re-read the file and refresh the size fields from the same header
				// offsets nativeLoadTex uses; on an IOException the old values stay.
				try {
					InputStream in = m_actMain.getAssets().open(rec.inst.path);
					byte[] dat = new byte[in.available()];
					in.read(dat);
					in.close();
					r = m_actMain.loadTex(dat);
					rec.inst.width  = getInt(dat,12);
					rec.inst.height  = getInt(dat,16);
					rec.inst.tex_w  = getInt(dat,20);
					rec.inst.tex_h  = getInt(dat,24);
					rec.inst.path = rec.inst.path;
					rec.inst.tex  = r;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	/**
	 * Smallest power of two that is at least n, never below 2: 100 gives 128, 0 or 1 gives 2.
	 */
	private static int get2n(int n) {
		int r = 2;
		while (r < n) {
			r *= 2;
		}
		return r;
	}

	int nativeLoadBmp(String path) {
		int r = 0;
		try {
			InputStream in = m_actMain.getAssets().open(path);
			byte[] dat = new byte[in.available()];
			in.read(dat);
			in.close();
			r = m_actMain.loadBmp(dat);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return r;
	}
	/**
	 * Reads four bytes at star as a little-endian int, e.g. bytes 0x10 0x02 0x00 0x00 give 0x0210
	 * = 528.
	 */
	private int getInt(byte[] pro,int star){
		int temp = 0 ;
		temp |= (pro[star] & 0xff);
		temp |= ((pro[star+1] & 0xff)<<8);
		temp |= ((pro[star+2] & 0xff)<<16);
		temp |= ((pro[star+3] & 0xff)<<24);
		return temp;
	}
	/**
	 * On a cache hit the count grows and the shared ImageRef is returned; otherwise the whole
	 * asset is read, handed to loadTex, and width, height and texture size are read from the
	 * header ints at bytes 12, 16, 20 and 24.
	 */
	ImageRef nativeLoadTex(String path) {
		int r = 0;
		ImageRec rec = null;
		ImageRef img = null;
		if (lstSceneImages.containsKey(path)) {
			rec =  lstSceneImages.get(path);
			rec.nRef += 1;
			img = rec.inst;
			return img;
		} else {
			img = new ImageRef();
			try {
				InputStream in = m_actMain.getAssets().open(path);
				byte[] dat = new byte[in.available()];
				in.read(dat);
				in.close();
				r = m_actMain.loadTex(dat);
				img.width  = getInt(dat,12);
				img.height  = getInt(dat,16);
				img.tex_w  = getInt(dat,20);
				img.tex_h  = getInt(dat,24);
				img.path = path;
				img.tex  = r;
				rec = new ImageRec();
		        rec.inst = img;
		        rec.nRef = 1;
		        lstSceneImages.put(path, rec);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return img;
	}

	/**
	 * When the path is already cached only its count grows and ref is ignored; otherwise ref
	 * becomes the cached instance with count 1.
	 */
	void addRef(ImageRef ref, String path) {
		ImageRec rec = null;
		if (haveRef(path)) {
			rec = lstSceneImages.get(path);
			rec.nRef += 1;
		} else {
			rec = new ImageRec();
			rec.inst = ref;
			rec.nRef = 1;
			lstSceneImages.put(path, rec);
		}
	}

	boolean haveRef(String path) {
		return lstSceneImages.containsKey(path);
	}

	ImageRef getRef(String path) {
		ImageRec rec = null;
		ImageRef ref = null;
		if (lstSceneImages.containsKey(path)) {
			rec = lstSceneImages.get(path);
			ref = rec.inst;
		}

		return ref;
	}

	public int getScreenWidth() {
		return m_actMain.srcWidth;
	}

	public int getScreenHeight() {
		return m_actMain.srcHeight;
	}

	/**
	 * Passing exactly (0, 0, 854, 480) turns clipping off, the same as resetClip.
	 */
	public void setClip(int x, int y, int width, int height) {
		clipx = x;
		clipy = y;
		clipwidth = width;
		clipheight = height;
		if (clipx == 0 && clipy == 0 && width == LSystem.MAX_SCREEN_WIDTH
				&& height == LSystem.MAX_SCREEN_HEIGHT) {
			clip = false;
		} else {
			clip = true;
		}
	}

	public void resetClip() {
		clipx = 0;
		clipy = 0;
		clipwidth = LSystem.MAX_SCREEN_WIDTH;
		clipheight = LSystem.MAX_SCREEN_HEIGHT;
		clip = false;
	}

	public int getClipX() {
		return clipx;
	}

	public int getClipY() {
		return clipy;
	}

	public int getClipWidth() {
		return clipwidth;
	}

	public int getClipHeight() {
		return clipheight;
	}


	public void drawImage(Image img, int x, int y, int layout) {
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, layout);
	}

	public void drawImage(Image img, int x, int y) {
		drawImage(img, x, y, img.getWidth(), img.getHeight(), 0, 0);
	}

	/**
	 * Anchoring moves x and y by the scaled size, e.g. height 40, nScale 1.5 and VCENTER subtract
	 * 30 from y; VCENTER wins over BOTTOM and HCENTER over RIGHT.
	 */
	public void drawRegion(Image img, int offset_x, int offset_y, int width,
			int height, int no_use, int x, int y, int layout) {

		if ((layout & VCENTER) > 0) {
			y -= (int) (height * nScale) / 2;
		} else if ((layout & BOTTOM) > 0) {
			y -= (int) (height * nScale);
		}
		if ((layout & HCENTER) > 0) {
			x -= (int) (width * nScale) / 2;
		} else if ((layout & RIGHT) > 0) {
			x -= (int) (width * nScale);
		}

		// Trimming shifts the source offset by the amount cut, e.g. clipx 100, x 80, width 50
		// gives offset_x +20, width 30, x 100; a non-positive width or height drops the draw.
		if (clip) {
			if (x < clipx) {
				offset_x += (clipx - x);
				width -= (clipx - x);
				if (width <= 0)
					return;
				x = clipx;
			}
			if (x + width > clipx + clipwidth) {
				width -= ((x + width) - (clipx + clipwidth));
				if (width <= 0)
					return;
			}

			if (y < clipy) {
				offset_y += (clipy - y);
				height -= (clipy - y);
				if (height <= 0)
					return;
				y = clipy;
			}
			if (y + height > clipy + clipheight) {
				height -= ((y + height) - (clipy + clipheight));
				if (height <= 0)
					return;
			}
		}
		drawImage(img, x, y, width, height, offset_x, offset_y);
	}

	public void drawImage(Image img, int x, int y, int width, int height,
			int offset_x, int offset_y) {
		if (clip) {
			if (x < clipx) {
				offset_x += (clipx - x);
				width -= (clipx - x);
				if (width <= 0)
					return;
				x = clipx;
			}
			if (x + width > clipx + clipwidth) {
				width -= ((x + width) - (clipx + clipwidth));
				if (width <= 0)
					return;
			}

			if (y < clipy) {
				offset_y += (clipy - y);
				height -= (clipy - y);
				if (height <= 0)
					return;
				y = clipy;
			}
			if (y + height > clipy + clipheight) {
				height -= ((y + height) - (clipy + clipheight));
				if (height <= 0)
					return;
			}
		}
		// Record layout: length, mode (0), texture id, texture width and height, translated x and
		// y, width, height, source x and y.
		int[] iDraw = new int[11];
		iDraw[0] = 11;
		iDraw[2] = img.ref.tex;
		iDraw[3] = img.ref.tex_w;
		iDraw[4] = img.ref.tex_h;
		iDraw[5] = translate_x + x;
		iDraw[6] = translate_y + y;
		iDraw[7] = width;
		iDraw[8] = height;
		iDraw[9] = offset_x;
		iDraw[10] = offset_y;
		lstDraw.add(iDraw);
	}

	/**
	 * Unlike drawImage this version applies no clipping, and its 15-element record adds rotation,
	 * mirror, alpha and scale with mode 1.
	 */
	public void drawImageEx(Image img, int x, int y, int width, int height,
			int offset_x, int offset_y, int rotate_angle, int mirror, int alpha,
			int scale, int layout) {
		boolean bDisposed = img.bDisposed;
		if ((layout & VCENTER) > 0) {
			y -= (int) (height * nScale) / 2;
		} else if ((layout & BOTTOM) > 0) {
			y -= (int) (height * nScale);
		}
		if ((layout & HCENTER) > 0) {
			x -= (int) (width * nScale) / 2;
		} else if ((layout & RIGHT) > 0) {
			x -= (int) (width * nScale);
		}
		int[] iDraw = null;
		// With nScale not 1 the caller's scale is replaced by nScale as 16.16 fixed point, e.g.
		// 1.5 gives 98304.
		double d = (nScale == 1f) ? scale : 0x10000 * nScale;
		iDraw = new int[] { 15, 1, img.ref.tex, img.ref.tex_w, img.ref.tex_h,
				translate_x + x, translate_y + y, width, height, offset_x,
				offset_y, rotate_angle, mirror, alpha, (int) d };
		lstDraw.add(iDraw);
	}

	public void drawImageEx(Image img, int x, int y, int width, int height,
			int offset_x, int offset_y, int rotate_angle, int mirror, int alpha,
			float scalef) {
		if (clip) {
			if (x < clipx) {
				offset_x += (clipx - x);
				width -= (clipx - x);
				if (width <= 0)
					return;
				x = clipx;
			}
			if (x + width > clipx + clipwidth) {
				width -= ((x + width) - (clipx + clipwidth));
				if (width <= 0)
					return;
			}

			if (y < clipy) {
				offset_y += (clipy - y);
				height -= (clipy - y);
				if (height <= 0)
					return;
				y = clipy;
			}
			if (y + height > clipy + clipheight) {
				height -= ((y + height) - (clipy + clipheight));
				if (height <= 0)
					return;
			}
		}
		// 16.16 fixed-point scale
		int scaleu = 0;
		// For example 2.25 gives (2 << 16) | 16384 = 147456.
		scaleu |= ((int) scalef) << 16;
		scaleu |= ((int) ((scalef - (int) scalef) * 0x10000));
		int[] iDraw = new int[] { 15, 1, img.ref.tex, img.ref.tex_w,
				img.ref.tex_h, x, y, width, height, offset_x, offset_y,
				rotate_angle, mirror, alpha, scaleu };

		lstDraw.add(iDraw);
	}

	/**
	 * Renderer input is the concatenation of all records in queue order; the native side tells
	 * records apart by their leading length.
	 */
	public void update() {
		int total_len = 0;
		int i=0;
		for (i = 0; i < lstDraw.size(); i++) {
			total_len += (lstDraw.get(i).length);
		}
		int[] dat = new int[total_len];
		int cur_index = 0;
		for (i = 0; i < lstDraw.size(); i++) {
			int[] ary = lstDraw.get(i);
			// Copies ary[0] elements but advances by the array length, so both rely on element 0
			// matching the array size.
			System.arraycopy(ary, 0, dat, cur_index, ary[0]);
			cur_index += ary.length;
		}
		// Clearing before the native call means records queued later go to the next frame.
		lstDraw.clear();
		m_actMain.nativeDraw(dat);
	}

	/**
	 * Deletes every cached texture regardless of its count and empties the cache, so later loads
	 * of the same paths read the files again.
	 */
	public void gcImages() {
		ImageRec ref=null;
		Object key=null;
		Set<Map.Entry<String, ImageRec>> imagesSet = lstSceneImages.entrySet();
		Iterator<Map.Entry<String, ImageRec>> iter = imagesSet.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ImageRec> entry = iter
					.next();
			key = entry.getKey();
			ref = entry.getValue();
			System.out.println("gcImages " + key);
			m_actMain.deleteTex(ref.inst.tex);
		}
		lstSceneImages.clear();
	}

	public static void gcT() {
		inst.gcImages();
	}

	/**
	 * Each dispose lowers the count; the texture is deleted and the entry removed only when the
	 * last user lets go, and a path not in the cache is ignored.
	 */
	void deleteImage(Image img) {
		if (lstSceneImages.containsKey(img.ref.path)) {
			ImageRec ref = lstSceneImages.get(img.ref.path);
			if (ref.nRef > 1) {
				ref.nRef--;
			} else {
				m_actMain.deleteTex(ref.inst.tex);
				lstSceneImages.remove(img.ref.path);
			}
		}
	}

	private int translate_x = 0;
	private int translate_y = 0;
	/**
	 * Offsets accumulate across calls, so a caller restores the previous origin by passing the
	 * negated values.
	 */
	public void translate(int x,int y){
		translate_x += x;
		translate_y += y;
	}
	/**
	 * Affects later anchoring and integer drawImageEx scale only; queued records keep the values
	 * they were built with.
	 */
	public void setScale(Double nscale){
		nScale = nscale;
	}
}
