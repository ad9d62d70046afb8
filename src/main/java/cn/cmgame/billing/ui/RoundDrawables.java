package cn.cmgame.billing.ui;

import android.graphics.drawable.Drawable;

import cn.cmgame.sdk.util.Utils;

/**
 * Rounded backgrounds of the billing views by style number. Pressed styles pair with normal
 * ones (normal/pressed): 11/12, 10/13, 0/14, 1/15, 7/16, 5/17, 6/18, 3/19, 20/23, 21/24, 22/25;
 * 4 is the edit-field background.
 */
public class RoundDrawables {
    /** Fill and border colour of each style. */
    private static final int[][] STYLES = {
            { 0xff48a842, 0xff3c8f37 }, // 0 green button
            { 0xff1f5fa0, 0xff174a7d }, // 1 dark blue button
            { 0xffcccccc, 0xffaaaaaa }, // 2 disabled
            { 0xffc05a00, 0xffa04a00 }, // 3 orange button
            { 0xffffffff, 0xffcccccc }, // 4 edit field
            { 0xff2f8ee0, 0xff2578c0 }, // 5 blue button
            { 0xffe64340, 0xffc73633 }, // 6 red button
            { 0xff757575, 0xff5a5a5a }, // 7 grey button
            { 0xffeeeeee, 0xffeeeeee }, // 8 title panel
            { 0xfffff4d6, 0xffffc04d }, // 9 notice panel
            { 0xff2e7d32, 0xff1b5e20 }, // 10 dark green button
            { 0xffe3f2fd, 0xff90caf9 }, // 11 light blue button
            { 0xffbbdefb, 0xff64b5f6 }, // 12 pressed 11
            { 0xff1b5e20, 0xff0d3d10 }, // 13 pressed 10
            { 0xff3c8f37, 0xff2d6e29 }, // 14 pressed 0
            { 0xff4f86c6, 0xff3c6fa8 }, // 15 pressed 1
            { 0xff5a5a5a, 0xff424242 }, // 16 pressed 7
            { 0xff2578c0, 0xff1b5d96 }, // 17 pressed 5
            { 0xffc73633, 0xff9e2927 }, // 18 pressed 6
            { 0xffa04a00, 0xff803b00 }, // 19 pressed 3
            { 0xffffffff, 0xff48a842 }, // 20 first tab, not chosen
            { 0xffffffff, 0xff48a842 }, // 21 second tab, not chosen
            { 0xff2f8ee0, 0xff2578c0 }, // 22 second tab, chosen (blue as 5, the chosen first tab)
            { 0xff48a842, 0xff48a842 }, // 23 pressed 20
            { 0xff48a842, 0xff48a842 }, // 24 pressed 21
            { 0xff48a842, 0xff48a842 }, // 25 pressed 22
    };

    public static Drawable get(int style) {
        int[] s = STYLES[style];
        return Utils.createRoundedBackground(1, s[1], 8, s[0]);
    }
}
