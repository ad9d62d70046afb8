package com.ly.a09.levelanalytic;

import com.milerix.android.framework.COpenGL2DRender;
import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.ly.a09.pyy.Util;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * An animation over one texture, read from a .sprite asset (plain text, '#' lines left out):
 * "a" starts an action, "f" starts a frame of it, "m sx sy w h dx dy" draws the texture region
 * (sx,sy,w,h) at the anchor plus (dx,dy), "c dx dy w h" adds a collision box at the anchor plus
 * (dx,dy). Copies share the data and texture and keep their own action, frame, timing and anchor.
 * Each update is one frame of the renderer (COpenGL2DRender.MIN_FRAME_INTERVAL ms); a frame shows
 * for the delay in ms. Endcycle is set when the action has just completed a pass.
 */
public class SpriteX {
	/** [action][frame] = {modules {sx,sy,w,h,dx,dy}..., boxes {dx,dy,w,h}...} */
	private int[][][][] modules;
	private int[][][][] boxes;
	private Image img;

	private int action;
	private int frame;
	private int time;
	private int delay = 32;
	private boolean cycle = true;
	private int x, y;
	public boolean Endcycle;

	public SpriteX(byte[] data, Image img) {
		this.img = img;
		Vector<Vector<int[][][]>> acts = new Vector<Vector<int[][][]>>();
		Vector<int[]> m = null, c = null;
		Vector<int[][][]> frames = null;
		String[] lines = data == null ? new String[0] : new String(data, Charset.forName("UTF-8")).split("\n");
		for (int i = 0; i <= lines.length; i++) {
			String[] w = i < lines.length ? lines[i].trim().split("\\s+") : new String[] { "a" };
			if (w[0].length() == 0 || w[0].startsWith("#"))
				continue;
			char k = w[0].charAt(0);
			if ((k == 'a' || k == 'f') && m != null) {
				frames.addElement(new int[][][] { m.toArray(new int[m.size()][]), c.toArray(new int[c.size()][]) });
				m = null;
			}
			if (k == 'a') {
				if (frames != null)
					acts.addElement(frames);
				frames = new Vector<int[][][]>();
			} else if (k == 'f') {
				m = new Vector<int[]>();
				c = new Vector<int[]>();
			} else {
				int[] v = new int[w.length - 1];
				for (int j = 0; j < v.length; j++)
					v[j] = Integer.parseInt(w[j + 1]);
				(k == 'm' ? m : c).addElement(v);
			}
		}
		modules = new int[acts.size()][][][];
		boxes = new int[acts.size()][][][];
		for (int a = 0; a < acts.size(); a++) {
			Vector<int[][][]> fs = acts.elementAt(a);
			modules[a] = new int[fs.size()][][];
			boxes[a] = new int[fs.size()][][];
			for (int f = 0; f < fs.size(); f++) {
				modules[a][f] = fs.elementAt(f)[0];
				boxes[a][f] = fs.elementAt(f)[1];
			}
		}
	}

	public SpriteX(SpriteX spx) {
		modules = spx.modules;
		boxes = spx.boxes;
		img = spx.img;
		delay = spx.delay;
	}

	public boolean sameData(SpriteX spx) {
		return modules == spx.modules;
	}

	public Image getImage() {
		return img;
	}

	public void setAction(int action) {
		if (action != this.action) {
			this.action = action;
			frame = 0;
			time = 0;
			Endcycle = false;
		}
	}

	public int getAction() {
		return action;
	}

	public int getActionCount() {
		return modules.length;
	}

	public void setFrame(int frame) {
		this.frame = frame;
		time = 0;
	}

	public int getFrame() {
		return frame;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setCycle(boolean cycle) {
		this.cycle = cycle;
	}

	public void update() {
		int count = modules[action].length;
		time += COpenGL2DRender.MIN_FRAME_INTERVAL;
		if (time < delay)
			return;
		time = 0;
		if (frame + 1 < count) {
			frame++;
			Endcycle = false;
		} else {
			Endcycle = true;
			if (cycle)
				frame = 0;
		}
	}

	public void paint(Graphics g) {
		int[][] ms = modules[action][frame];
		for (int i = 0; i < ms.length; i++) {
			int[] m = ms[i];
			g.drawImage(img, x + m[4], y + m[5], m[2], m[3], m[0], m[1]);
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getCollidesCount() {
		return boxes[action][frame].length;
	}

	/** The layout boxes of a UI sprite: the same boxes, counted for placing buttons on them. */
	public int getUICollidesCount() {
		return getCollidesCount();
	}

	public int getCollidesX(int i) {
		return x + boxes[action][frame][i][0];
	}

	public int getCollidesY(int i) {
		return y + boxes[action][frame][i][1];
	}

	public int getCollidesWidth(int i) {
		return boxes[action][frame][i][2];
	}

	public int getCollidesHeight(int i) {
		return boxes[action][frame][i][3];
	}

	/** Width of the current frame's drawn area. */
	public int getFrameWidth() {
		int l = 0, r = 0;
		int[][] ms = modules[action][frame];
		for (int i = 0; i < ms.length; i++) {
			l = Math.min(l, ms[i][4]);
			r = Math.max(r, ms[i][4] + ms[i][2]);
		}
		return r - l;
	}

	/** Height of the current frame's drawn area. */
	public int getFrameHeight() {
		int t = 0, b = 0;
		int[][] ms = modules[action][frame];
		for (int i = 0; i < ms.length; i++) {
			t = Math.min(t, ms[i][5]);
			b = Math.max(b, ms[i][5] + ms[i][3]);
		}
		return b - t;
	}

	/** Whether any collision box of this frame meets one of spx's. */
	public boolean collidesWith(SpriteX spx) {
		for (int i = 0; i < getCollidesCount(); i++) {
			for (int j = 0; j < spx.getCollidesCount(); j++) {
				if (Util.isWithCollision(getCollidesX(i), getCollidesY(i), getCollidesWidth(i), getCollidesHeight(i),
						spx.getCollidesX(j), spx.getCollidesY(j), spx.getCollidesWidth(j), spx.getCollidesHeight(j)))
					return true;
			}
		}
		return false;
	}

	/** Gives this sprite's use back to the cache. */
	public void free() {
		com.ly.a09.tool.Cache.freeSprCach(this, true);
	}
}
