package com.ly.a09.levelanalytic;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.milerix.android.framework.TextImage;
import com.ly.a09.pyy.Util;

/**
 * A line of dialogue in a box at the bottom of the screen: the speaker's portrait (png id, -1
 * none) and name, and the text three rows a page, written out a few characters a tick. A touch
 * shows the whole page at once, then turns to the next; after the last page the box may go.
 */
public class SayUI {
	private static final int ROW_CHARS = 24;
	private static final int PAGE_ROWS = 3;
	private static final int CHARS_PER_TICK = 2;
	private static final int TEXT_SIZE = 22;

	private String[] rows;
	private Image back;
	private Image hard;
	private Image name;
	private Image[] text = new Image[PAGE_ROWS];
	private int page;
	private int shown;
	private boolean over;

	public SayUI(String str, String speaker, int hardIndex) {
		// Rows are cut by width: each character is as wide as the text size.
		Util.CHARW = TEXT_SIZE;
		rows = Util.getMyChinsesStr(str, ROW_CHARS);
		back = Image.createColorImage(854, 130, 0, 0, 0, 180);
		if (hardIndex != -1)
			hard = Image.createImage("assets/png/" + Integer.toHexString(hardIndex) + ".png");
		if (speaker != null)
			name = TextImage.CreateTextImage(speaker, 24, TextImage.TEX_GREEN);
	}

	private int pageChars() {
		int n = 0;
		for (int i = page * PAGE_ROWS; i < rows.length && i < (page + 1) * PAGE_ROWS; i++)
			n += rows[i].length();
		return n;
	}

	public void update() {
		if (shown < pageChars()) {
			shown = Math.min(shown + CHARS_PER_TICK, pageChars());
			freeText();
		}
	}

	public void touchDown() {
		if (shown < pageChars()) {
			shown = pageChars();
			freeText();
		} else if ((page + 1) * PAGE_ROWS < rows.length) {
			page++;
			shown = 0;
			freeText();
		} else {
			over = true;
		}
	}

	public boolean isCanFree() {
		return over;
	}

	public void paint(Graphics g) {
		g.drawImage(back, 0, 350);
		int x = 20;
		if (hard != null) {
			g.drawImage(hard, 10, 350 + 130 - hard.getHeight());
			x += hard.getWidth();
		}
		if (name != null)
			g.drawImage(name, x, 358);
		int left = shown;
		for (int i = 0; i < PAGE_ROWS; i++) {
			int r = page * PAGE_ROWS + i;
			if (r >= rows.length || left <= 0)
				break;
			String s = rows[r].substring(0, Math.min(left, rows[r].length()));
			left -= s.length();
			if (text[i] == null)
				text[i] = TextImage.CreateTextImage(s, TEXT_SIZE, TextImage.TEX_WHITE);
			if (text[i] != null)
				g.drawImage(text[i], x, 390 + i * 28);
		}
	}

	private void freeText() {
		for (int i = 0; i < text.length; i++) {
			if (text[i] != null) {
				text[i].dispose();
				text[i] = null;
			}
		}
	}

	public void free() {
		freeText();
		back.dispose();
		if (hard != null)
			hard.dispose();
		if (name != null)
			name.dispose();
	}
}
