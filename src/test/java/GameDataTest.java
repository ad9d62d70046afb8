/*
 * Checks the game's data readers against its assets: table lookups by id, one sprite's actions,
 * frames and collision boxes, and a short script run step by step through the view's shared script
 * list. Each test starts Play and runs two frames first, then stops it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ly.a09.levelanalytic.SpriteX;
import com.ly.a09.script.Script;
import com.ly.a09.tool.Cache;
import com.ly.a09.tool.Table;
import com.ly.a09.view.MartiaArsLegendView;

import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plain data formats the game reads (tables, .sprite, .csc) and the script interpreter. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {

	@Before
	public void start() throws Exception {
		Play.start();
		Play.frames(2);
	}

	@After
	public void stop() {
		Play.stop();
	}

	@Test
	public void tableCellsAreNumbersOrWordsAndMissingCellsAreNone() {
		// findData returns a handle, which is the same on a second lookup; an unknown id gives -1,
		// and a cell past the row's end, such as column 40, also reads as -1.
		int roles = Table.findData("8000000");
		assertEquals(8, Table.getDateLength(roles));
		assertEquals("柳如烟", Table.getString(roles, 1, 0));
		assertEquals(0x0D000004, Table.getData(roles, 1, 4));
		assertEquals(-1, Table.getData(roles, 1, 40));
		assertEquals(roles, Table.findData("8000000"));
		assertEquals(-1, Table.findData("7f000000"));
	}

	@Test
	public void spriteBoxesFollowTheAnchorAndAPassEndsTheCycle() {
		SpriteX spx = new SpriteX(Cache.loadSprCach("sprite/1000000.sprite", "assets/png/2000100.png"));
		assertEquals(18, spx.getActionCount());
		// Action 13 with cycling off and the anchor at (100,200): one update reaches frame 1 with
		// a single box at (120,140), which is 20 right and 60 up. A second update sets Endcycle
		// and holds on frame 1.
		spx.setAction(13);
		spx.setPosition(100, 200);
		spx.setCycle(false);
		assertEquals(0, spx.getCollidesCount());
		assertEquals(90, spx.getFrameHeight());
		spx.update();
		assertEquals(1, spx.getFrame());
		assertEquals(1, spx.getCollidesCount());
		assertEquals(120, spx.getCollidesX(0));
		assertEquals(140, spx.getCollidesY(0));
		assertFalse(spx.Endcycle);
		spx.update();
		assertTrue(spx.Endcycle);
		assertEquals(1, spx.getFrame());
		// After delay 80 on action 0, two updates still show frame 0 and the third moves to frame
		// 1.
		spx.setDelay(80);
		spx.setAction(0);
		spx.update();
		spx.update();
		assertEquals(0, spx.getFrame());
		spx.update();
		assertEquals(1, spx.getFrame());
		Cache.freeSprCach(spx, true);
	}

	@Test
	public void scriptSetsComparesJumpsWaitsAndEnds() {
		// The "#" line is not a command, which leaves seven. Six RunScript calls leave Value[1] at
		// 7 and Value[2] at 0 with the script still listed; two more set Value[2] to 9 and remove
		// the script from scriptVec.
		String csc = "# test\n7 @1 0 5\n7 @1 1 2\n4 @1 3 6 5\n7 @2 0 1\n9\n10 2\n7 @2 0 9\n";
		Script sc = new Script(csc.getBytes(Charset.forName("UTF-8")), null, null, null);
		assertEquals(7, sc.Command.length);
		// scriptVec is static, so it is emptied first; that leaves this script the only one
		// RunScript works on.
		MartiaArsLegendView.scriptVec.removeAllElements();
		MartiaArsLegendView.scriptVec.addElement(sc);
		MartiaArsLegendView view = new MartiaArsLegendView();
		for (int i = 0; i < 6; i++)
			view.RunScript();
		assertEquals(7, Script.Value[1]);
		assertEquals(0, Script.Value[2]);
		assertTrue(MartiaArsLegendView.scriptVec.contains(sc));
		for (int i = 0; i < 2; i++)
			view.RunScript();
		assertEquals(9, Script.Value[2]);
		assertFalse(MartiaArsLegendView.scriptVec.contains(sc));
	}
}
