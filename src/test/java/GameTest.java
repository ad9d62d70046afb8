/*
 * Drives the running game through Play and checks screens, drawn rectangles, sound state and
 * main-thread messages. It covers reaching the main menu, Help and About and back, the sound and
 * music toggles, the back key, message 2, and when a button acts. Each test registers a
 * MediaPlayer create listener before Play.start, so the players the start makes are recorded, and
 * then runs three frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ly.a09.pyy.Util;
import com.ly.a09.screen.About;
import com.ly.a09.screen.Help;
import com.ly.a09.screen.MainMenu;
import com.ly.a09.screen.PauseMenu;
import com.ly.a09.view.MartiaArsLegendView;
import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.telmevel.mt.MartialArtsLegendActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ngraphics.NGraphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The start and the main menu's jobs, through the activity, as Play drives it. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void start() throws Exception {
		// Registered before start; a player made earlier would be missing from the list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Play.start();
		Play.frames(3);
	}

	@After
	public void stop() {
		Play.stop();
	}

	@Test
	public void startShowsTheMainMenu() {
		assertTrue(MartiaArsLegendView.currentScreen instanceof MainMenu);
		assertEquals(8, NGraphics.lastRecordCount());
		// The full 854x480 background plus two buttons; the right one starts at 854 - 160 - 15 =
		// 679, which is 15 px in from the edge.
		assertTrue(Play.drawn(0, 0, 854, 480));
		assertTrue(Play.drawn(12, 124, 200, 80));
		assertTrue(Play.drawn(854 - 160 - 15, 416, 160, 60));
		assertEquals(8, MartiaArsLegendView.allrole.length);
		assertEquals("萧逸", MartiaArsLegendView.allrole[0].getName());
	}

	/** Each digit of a number is one cell of the digit strip, side by side. */
	@Test
	public void numberDrawsOneStripCellADigit() {
		// 907 has three digits, so there are three records, each 10 px further right: at 100, 110
		// and 120.
		Util.drawNum(Graphics.inst, Image.createImage("assets/png/" + Integer.toHexString(0x4b000001) + ".png"), 907, 100, 50, 10, 16);
		Graphics.inst.update();
		assertEquals(3, NGraphics.lastRecordCount());
		assertTrue(Play.drawn(100, 50, 10, 16) && Play.drawn(110, 50, 10, 16) && Play.drawn(120, 50, 10, 16));
	}

	@Test
	public void helpAndAboutOpenAndGoBack() {
		Play.touch(100, 250);
		Play.frames(2);
		assertEquals(Help.class, MartiaArsLegendView.currentScreen.getClass());
		assertTrue(Play.drawn(714, 20, 120, 60));
		// (770,50) lies inside the 120x60 button drawn at (714,20), which spans x 714 to 833 and y
		// 20 to 79.
		Play.touch(770, 50);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.currentScreen instanceof MainMenu);
		Play.touch(150, 330);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.currentScreen instanceof About);
		Play.touch(770, 50);
		Play.frames(2);
		assertTrue(MartiaArsLegendView.currentScreen instanceof MainMenu);
		// Back on the menu, the frame has the same eight records as at start.
		assertEquals(8, NGraphics.lastRecordCount());
	}

	@Test
	public void soundAndMusicIconsToggle() {
		// The menu's music is the last player made: it plays, looping, and every sound was found.
		MediaPlayer music = players.get(players.size() - 1);
		assertTrue(music.isPlaying() && music.isLooping());
		assertTrue(ShadowLog.getLogsForTag("sound").isEmpty());
		Play.touch(40, 420);
		Play.frames(1);
		assertTrue(MartiaArsLegendView.sound.getPause());
		// While paused, each icon is drawn 3 px right and down of its playing position: sound at
		// (23,409) against (20,406), music at (100,409) against (97,406).
		assertTrue(Play.drawn(23, 409, 64, 64));
		Play.touch(110, 420);
		Play.frames(1);
		assertTrue(MartiaArsLegendView.music.getPause());
		assertTrue(Play.drawn(100, 409, 64, 64));
		assertFalse(music.isPlaying());
		// Both toggles are touched before a single frame, and both take effect in that frame.
		Play.touch(40, 420);
		Play.touch(110, 420);
		Play.frames(1);
		assertTrue(music.isPlaying());
		assertFalse(MartiaArsLegendView.sound.getPause());
		assertFalse(MartiaArsLegendView.music.getPause());
		assertTrue(Play.drawn(20, 406, 64, 64));
		assertTrue(Play.drawn(97, 406, 64, 64));
	}

	@Test
	public void backKeySendsTheEndMessageToTheUiThread() throws Exception {
		// The key only posts a message, which is read from the main looper's queue by reflection
		// over mMessages and next before anything runs it.
		Play.key(KeyEvent.KEYCODE_BACK);
		// The messages waiting on the UI thread, read before it runs them.
		Field head = MessageQueue.class.getDeclaredField("mMessages");
		Field next = Message.class.getDeclaredField("next");
		head.setAccessible(true);
		next.setAccessible(true);
		int sent = 0;
		for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
			// Only messages whose handler class is nested in the activity count; others on the
			// queue are skipped, and exactly one must be there, with what 1.
			if (m.getTarget() != null && m.getTarget().getClass().getEnclosingClass() == MartialArtsLegendActivity.class) {
				assertEquals(1, m.what);
				sent++;
			}
		}
		assertEquals(1, sent);
	}

	@Test
	public void menuMessageAsksThePauseMenuForTheMainMenu() {
		Message msg = new Message();
		msg.what = 2;
		MartialArtsLegendActivity.sendMessage(msg);
		// sendMessage only posts, so the flag stays false until the main looper runs the message
		// at Play.idle.
		assertFalse(PauseMenu.menu);
		Play.idle();
		assertTrue(PauseMenu.menu);
		// PauseMenu.menu is static, so it is reset to keep later tests from starting with it set.
		PauseMenu.menu = false;
	}

	/** A button acts when released over itself, and its screen change waits for the next frame. */
	@Test
	public void buttonActsOnReleaseOverItInTheNextFrame() {
		// Raw events are in display pixels, so game coordinates are scaled by w() and h().
		// Pressing on the Help button at (100,250) but releasing at (400,250), off it, does
		// nothing.
		Play.act.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100 * w(), 250 * h(), 0));
		Play.act.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400 * w(), 250 * h(), 0));
		Play.frames(2);
		assertTrue(MartiaArsLegendView.currentScreen instanceof MainMenu);
		Play.touch(100, 250);
		// The touch alone leaves the screen unchanged; the following frame switches it to Help.
		assertTrue(MartiaArsLegendView.currentScreen instanceof MainMenu);
		Play.frames(1);
		assertEquals(Help.class, MartiaArsLegendView.currentScreen.getClass());
	}

	private static float w() {
		// Display pixels per game pixel across the 854-wide game; for example, a 1708-pixel-wide
		// display gives 2.
		return Play.act.getWindowManager().getDefaultDisplay().getWidth() / 854f;
	}

	private static float h() {
		// The same ratio for height, against the game's 480 pixels.
		return Play.act.getWindowManager().getDefaultDisplay().getHeight() / 480f;
	}
}
