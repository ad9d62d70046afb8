/*
 * Builds one TextView per title id and keeps a listener list that runs parallel to its children,
 * filled with null until setListener replaces an entry. Clicks and select share one path: repaint
 * every child, then run the listener at that index with its tab view.
 */
package cn.cmgame.leaderboard.ui;

import static cn.cmgame.billing.util.Dimens.PADDING;
import static cn.cmgame.billing.util.Dimens.TEXT_SIZE_NORMAL;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜的页签条：横排或竖排的若干页签，同一时刻只有一个选中。colors 为 {未选中背景, 选中背景}。
 * 点击页签或调用 select 时，该页签变为选中并执行它的监听。
 */
public class TabView extends LinearLayout {
	private List<OnClickListener> listeners = new ArrayList<OnClickListener>();
	private int[] colors;

	public TabView(Context context) {
		super(context);
	}

	/** 竖排页签，fill 为 true 时各页签平分高度 */
	public void addVerticalTabs(int[] titles, int[] colors, boolean fill) {
		setOrientation(LinearLayout.VERTICAL);
		addTabs(titles, colors, fill);
	}

	/** 横排页签，fill 为 true 时各页签平分宽度 */
	public void addHorizontalTabs(int[] titles, int[] colors, boolean fill) {
		setOrientation(LinearLayout.HORIZONTAL);
		addTabs(titles, colors, fill);
	}

	private void addTabs(int[] titles, int[] colors, boolean fill) {
		// The colors array is kept by reference and read on each select. A second addTabs call
		// appends more tabs and replaces the array.
		this.colors = colors;
		for (int i = 0; i < titles.length; i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (fill) {
				lp.weight = 1;
			}
			tab.setLayoutParams(lp);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(PADDING * 2, PADDING, PADDING * 2, PADDING);
			tab.setTextSize(TEXT_SIZE_NORMAL);
			tab.setTextColor(Color.BLACK);
			tab.setText(titles[i]);
			tab.setBackgroundColor(colors[0]);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
				}
			});
			// One null slot per tab keeps listener indices aligned with child indices, so
			// setListener only accepts the index of an existing tab.
			listeners.add(null);
			addView(tab);
		}
	}

	public void setListener(int index, OnClickListener listener) {
		listeners.set(index, listener);
	}

	/** 选中第 index 个页签并执行它的监听 */
	public void select(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setBackgroundColor(i == index ? colors[1] : colors[0]);
		}
		// An index past the last tab leaves every tab unselected and then throws on listeners.get.
		if (listeners.get(index) != null) {
			listeners.get(index).onClick(getChildAt(index));
		}
	}
}
