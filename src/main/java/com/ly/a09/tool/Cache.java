package com.ly.a09.tool;

import com.milerix.android.framework.Image;
import com.ly.a09.levelanalytic.SpriteX;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Shares sprite data and images by path, with a use count each. A sprite from loadSprCach is the
 * shared template that callers copy (new SpriteX(...)); freeing with now=true drops an unused
 * entry at once, otherwise it stays for reuse until freeAllEmpty.
 */
public class Cache {
	private static class Entry {
		Object item;
		int ref;
	}

	private static HashMap<String, Entry> sprites = new HashMap<String, Entry>();
	private static HashMap<String, Entry> images = new HashMap<String, Entry>();

	public static synchronized SpriteX loadSprCach(String sprite, String png) {
		String key = sprite + "|" + png;
		Entry e = sprites.get(key);
		if (e == null) {
			e = new Entry();
			e.item = new SpriteX(StreamTool.readFile(sprite), Image.createImage(png));
			sprites.put(key, e);
		}
		e.ref++;
		return (SpriteX) e.item;
	}

	public static synchronized void freeSprCach(SpriteX spx, boolean now) {
		Iterator<Entry> it = sprites.values().iterator();
		while (it.hasNext()) {
			Entry e = it.next();
			SpriteX template = (SpriteX) e.item;
			if (template.sameData(spx)) {
				e.ref--;
				if (e.ref <= 0 && now) {
					template.getImage().dispose();
					it.remove();
				}
				return;
			}
		}
	}

	public static synchronized Image loadImageCach(String png) {
		Entry e = images.get(png);
		if (e == null) {
			e = new Entry();
			e.item = Image.createImage(png);
			images.put(png, e);
		}
		e.ref++;
		return (Image) e.item;
	}

	public static synchronized void freeImageCach(Image img, boolean now) {
		Iterator<Entry> it = images.values().iterator();
		while (it.hasNext()) {
			Entry e = it.next();
			if (e.item == img) {
				e.ref--;
				if (e.ref <= 0 && now) {
					img.dispose();
					it.remove();
				}
				return;
			}
		}
	}

	/** Frees every sprite and image no one uses any more. */
	public static synchronized void freeAllEmpty() {
		Iterator<Entry> it = sprites.values().iterator();
		while (it.hasNext()) {
			Entry e = it.next();
			if (e.ref <= 0) {
				((SpriteX) e.item).getImage().dispose();
				it.remove();
			}
		}
		it = images.values().iterator();
		while (it.hasNext()) {
			Entry e = it.next();
			if (e.ref <= 0) {
				((Image) e.item).dispose();
				it.remove();
			}
		}
	}
}
