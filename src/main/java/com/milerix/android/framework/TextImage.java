package com.milerix.android.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Arrays;

public class TextImage extends Image{
	/**
	 * Packed with red in the low byte and blue in bits 16 to 23, the same layout CreateTextImage
	 * builds from r, g, b, so TEX_RED equals the packing of (255, 0, 0).
	 */
	public static final int TEX_RED = 0xff0000ff;
	public static final int TEX_BLUE = 0xffff0000;
	public static final int TEX_GREEN = 0xff00ff00;
	public static final int TEX_WHITE = 0xffffffff;
	public static final int TEX_BLACK = 0xff000000;
	
	private static Image getTextImage(String text, int size, int color) {
		Image image;
		
		if (text == null || text.length() == 0)
			return null;
		
		String path = String.format("font://%s,s%x,c%x", text, size, color);
		
		ImageRef temp = Graphics.inst.getRef(path);
		
		// On a hit, the new Image shares the cached ref instead of drawing again.
		if (temp != null) {
			image = new Image();
			image.ref = temp;
			image.bDisposed = false;
			Graphics.inst.addRef(temp, path);
		} else {
			image = new Image();
			image.bDisposed = false;
			ImageRef imageRef = new ImageRef();
			image.ref = imageRef;

			Paint paint = new Paint();
			Typeface font = Typeface.create("Courier", Typeface.BOLD);
			paint.setColor(color);// 颜色
			paint.setTypeface(font);
			paint.setTextSize(size);
			paint.setFakeBoldText(true);
			int w = (int) paint.measureText(text);
			// Textures are padded to powers of two, while width and height below keep the unpadded
			// size; for size 20 and text measuring 90 px, tex is 128x32 and the image is 90x30.
			int tex_w = get2n(w);
			int tex_h = get2n(size * 3 / 2);

			Bitmap bmp = Bitmap.createBitmap(tex_w, tex_h, Bitmap.Config.ARGB_8888);
			Canvas canvasTemp = new Canvas(bmp);// 建立画布，在上面已经建立了个Bitmap对象了
			canvasTemp.drawColor(0x00000000);
			imageRef.width = w;
			imageRef.height = size * 3 / 2;
			imageRef.tex_w = tex_w;
			imageRef.tex_h = tex_h;
			imageRef.size = size;
			imageRef.color = color;
			imageRef.text = text;
			imageRef.istext = true;

			// The baseline sits at y = size, which leaves the lower half-size of the 1.5 x size
			// height for descenders.
			canvasTemp.drawText(text, 0, size, paint);
			int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
					bmp.getHeight());
			// The bitmap is read back into an int array row by row, and the value returned by the
			// upload is stored as the ref's tex.
			imageRef.tex = COpenGL2DActivity.inst.loadTexARGB(pixels, tex_w,
					tex_h);

			imageRef.path = path;

			Graphics.inst.addRef(imageRef, path);
		}

		return image;
	}

	// From each index in pos on, characters are drawn in the matching color of color_change
	public static Image createColorTextImage(String text, int size, int color
			, int pos[], int color_change[]) {
		Image image;
		
		if (text == null || text.length() == 0)
			return null;
		
		// The key also includes Arrays.toString of pos and color_change, so the same text with
		// different color runs gets its own cache entry, and null arrays show as "null".
		String path = String.format("font://%s,s%x,c%x,p%s,k%s", text, size, color,
				Arrays.toString(pos), Arrays.toString(color_change));
		
		ImageRef temp = Graphics.inst.getRef(path);
		
		if (temp != null) {
			image = new Image();
			image.ref = temp;
			image.bDisposed = false;
			Graphics.inst.addRef(temp, path);
		} else {
			image = new Image();
			image.bDisposed = false;
			ImageRef imageRef = new ImageRef();
			image.ref = imageRef;

			Paint paint = new Paint();
			Typeface font = Typeface.create("Courier", Typeface.BOLD);
			paint.setColor(color);// 颜色
			paint.setTypeface(font);
			paint.setTextSize(size);
			paint.setFakeBoldText(true);
			int w = (int) paint.measureText(text);
			int tex_w = get2n(w);
			int tex_h = get2n(size * 3 / 2);

			Bitmap bmp = Bitmap.createBitmap(tex_w, tex_h, Bitmap.Config.ARGB_8888);
			Canvas canvasTemp = new Canvas(bmp);// 建立画布，在上面已经建立了个Bitmap对象了
			canvasTemp.drawColor(0x00000000);
			imageRef.width = w;
			imageRef.height = size * 3 / 2;
			imageRef.tex_w = tex_w;
			imageRef.tex_h = tex_h;
			imageRef.size = size;
			imageRef.color = color;
			imageRef.text = text;
			imageRef.istext = true;
			imageRef.pos = pos;
			imageRef.col = color_change;
			// pos must be ascending, and color_change must have an entry for each matched pos; k
			// only moves on when i equals pos[k], so an out-of-order or out-of-range entry stops
			// every later change.
			if(pos != null)
			{
				int i = 0;
				int k = 0;
				
				while(i < text.length())
				{
					if(k < pos.length && i == pos[k])
					{
						paint.setColor(color_change[k]);
						k++;
					}
					
					// Each character is drawn at the measured width of the text before it, so the
					// per-character colors keep the spacing of the whole string; for "abc" with
					// pos {1}, 'a' uses the base color and 'b' and 'c' use color_change[0].
					int len = (int) paint.measureText(text.substring(0, i));
					canvasTemp.drawText(""+text.charAt(i), len , size, paint);
					i++;
				}
			}
			else
			{
				canvasTemp.drawText(text, 0, size, paint);
			}
			
			int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
					bmp.getHeight());
			imageRef.tex = COpenGL2DActivity.inst.loadTexARGB(pixels, tex_w,
					tex_h);

			imageRef.path = path;

			Graphics.inst.addRef(imageRef, path);
		}

		return image;
	}
	/**
	 * Forwards with bClean set to true.
	 */
	private static Image getTextImage(String text, int size, int color, String fontRes) {
		return getTextImage(text, size, color, fontRes, true);
	}

	/**
	 * Unlike the other builders, this one draws Courier NORMAL with anti-aliasing and no fake
	 * bold, and it does not set size, color, text or istext on the ref.
	 */
	private static Image getTextImage(String text, int size, int color, String fontRes, boolean bClean) {
		Image image;
		
		if (text == null || text.length() == 0)
			return null;

		// fontRes is used only in this key; the typeface does not depend on it.
		String path = String.format("font://%s,s%x,c%x,%s", text, size, color,fontRes);
		
		ImageRef temp = Graphics.inst.getRef(path);
		
		if (temp != null) {
			image = new Image();
			image.ref = temp;
			image.bDisposed = false;
			Graphics.inst.addRef(temp, path);
		} else {

			image = new Image();
			image.bDisposed = false;
			ImageRef imageRef = new ImageRef();
			image.ref = imageRef;

			Paint paint = new Paint();
			Typeface font = Typeface.create("Courier", Typeface.NORMAL);
			
			paint.setColor(color);// 颜色
			paint.setTypeface(font);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(size);

			int w = (int) paint.measureText(text);
			int tex_w = get2n(w);
			int tex_h = get2n(size * 3 / 2);

			Bitmap bmp = Bitmap.createBitmap(tex_w, tex_h, Bitmap.Config.ARGB_8888);
			Canvas canvasTemp = new Canvas(bmp);// 建立画布，在上面已经建立了个Bitmap对象了
			canvasTemp.drawColor(0x00000000);
			imageRef.width = w;
			imageRef.height = size * 3 / 2;
			imageRef.tex_w = tex_w;
			imageRef.tex_h = tex_h;

			canvasTemp.drawText(text, 0, size, paint);
			int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
					bmp.getHeight());
			imageRef.tex = COpenGL2DActivity.inst.loadTexARGB(pixels, tex_w,
					tex_h);

			imageRef.path = path;

			Graphics.inst.addRef(imageRef, path);
		}

		return image;
	}

	/**
	 * Returns the smallest power of two that is at least num, and never less than 2: 100 gives
	 * 128, 128 gives 128, and 0 or 1 gives 2.
	 */
	private static int get2n(int num) {
		int i = 2;
		while (i < num)
			i *= 2;
		return i;
	}

	public static Image CreateTextImage(String text, int size, int r, int g,
			int b) {
		// Alpha is forced to 0xFF and each channel is masked to 8 bits, with r in bits 0 to 7, g
		// in bits 8 to 15 and b in bits 16 to 23; r=255, g=128, b=0 gives 0xFF0080FF.
		int color = 0xFF000000;
		color |= (r & 0xff);
		color |= ((g & 0xff) << 8);
		color |= ((b & 0xff) << 16);

		return TextImage.getTextImage(text, size, color);
	}

	/**
	 * The color is passed through as given, so it should use the same layout as the TEX_
	 * constants.
	 */
	public static Image CreateTextImage(String text, int size, int color) {

		return TextImage.getTextImage(text, size, color);
	}

	public static Image CreateTextImage(String text, int size, int r, int g,
			int b, String fontRes) {
		int color = 0xFF000000;
		color |= (r & 0xff);
		color |= ((g & 0xff) << 8);
		color |= ((b & 0xff) << 16);

		return TextImage.getTextImage(text, size, color, fontRes);
	}

	/**
	 * Unlike the r, g, b overload, this one takes an already packed color and only adds fontRes to
	 * the cache key.
	 */
	public static Image CreateTextImage(String text, int size, int color,
			String fontRes) {

		return TextImage.getTextImage(text, size, color, fontRes);
	}

	public static Image CreateTextImage(String text, int size, int r, int g,
			int b, String fontRes, boolean bClean) {
		int color = 0xFF000000;
		color |= (r & 0xff);
		color |= ((g & 0xff) << 8);
		color |= ((b & 0xff) << 16);

		return TextImage.getTextImage(text, size, color, fontRes, bClean);
	}

	/**
	 * Same as the overload above, with bClean passed on to the builder.
	 */
	public static Image CreateTextImage(String text, int size, int color,
			String fontRes, boolean bClean) {

		return TextImage.getTextImage(text, size, color, fontRes, bClean);
	}
}
