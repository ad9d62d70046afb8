/*
 * Checks ResourceUtil's lookups by name after init with the application. It covers a known string,
 * the empty result for an unknown name, drawable ids compared with R and with a fixed id, and a
 * drawable loaded by name with an intrinsic width of 40.
 */
package cn.cmgame.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.drawable.Drawable;

import com.telmevel.mt.R;

/** The SDK finds the app's resources by name, with the ids that R.java gives. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUtilTest {

	@Test
	public void findsStringsAndDrawablesByName() {
		ResourceUtil.init(RuntimeEnvironment.getApplication());
		assertEquals("请先登录再查看排行榜", ResourceUtil.getRString("gc_leaderboard_login_need"));
		assertEquals("", ResourceUtil.getRString("no_such_name"));
		assertEquals(R.drawable.gc_start_game, ResourceUtil.getDrawableId("gc_start_game"));
		assertEquals(0x7f020035, ResourceUtil.getDrawableId("ic_launcher"));
		Drawable d = ResourceUtil.getDrawable("gc_start_game");
		assertNotNull(d);
		assertEquals(40, d.getIntrinsicWidth());
	}
}
