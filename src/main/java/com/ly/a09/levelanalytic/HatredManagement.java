package com.ly.a09.levelanalytic;

import java.util.Vector;

/**
 * A unit's threat from each role (keyed by the role's index). The focused role counts as the
 * most hated while no one has more.
 */
public class HatredManagement {
	private Vector<int[]> list = new Vector<int[]>();
	private int focus = -1;

	private int[] get(int index) {
		for (int i = 0; i < list.size(); i++) {
			if (list.elementAt(i)[0] == index)
				return list.elementAt(i);
		}
		int[] h = new int[] { index, 0 };
		list.addElement(h);
		return h;
	}

	/** Adds threat from a role; returns the index of the most hated role. */
	public int addHatred(int index, int hatred) {
		get(index)[1] += hatred;
		return getBiger();
	}

	/** Adds threat from a role and forgets every other role's. */
	public void addAndFreeOtherHatred(int index, int hatred) {
		int[] h = get(index);
		list.removeAllElements();
		h[1] += hatred;
		list.addElement(h);
	}

	public int getBiger() {
		int index = focus;
		int max = focus == -1 ? -1 : get(focus)[1];
		for (int i = 0; i < list.size(); i++) {
			int[] h = list.elementAt(i);
			if (h[1] > max) {
				max = h[1];
				index = h[0];
			}
		}
		return index;
	}

	public void setFocus(int index) {
		focus = index;
		get(index);
	}
}
