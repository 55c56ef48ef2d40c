/*
 * Plays a paid match, with the computer's score set to 6, until it reaches 7. It then walks the
 * result pages, answering no to another match and yes to saving. Last, it checks store hum's
 * records and that the records screen, menu item 3, lists the saved team.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MatchEndTest {
	@Test
	public void lostMatchReachesResultAndIsSavedToSlot() throws Exception {
		Game g = Game.paidMatch();
		// The computer is one point from winning; fire serves, and the rally plays out.
		((byte[]) g.get("teamScores"))[1] = 6;
		long end = System.currentTimeMillis() + 40000;
		while (g.at("teamScores", 1) < 7) {
			assertTrue("no point was scored", System.currentTimeMillis() < end);
			g.serve();
		}
		while (g.num("matchPhase") != 4) {
			assertTrue("the match did not end", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		assertEquals(7, g.at("teamScores", 1));
		int won = g.at("teamScores", 0);
		g.press(Game.FIRE);
		g.await(5, 5000);
		assertTrue(g.painted().indexOf("失败") >= 0);
		g.press(Game.FIRE);
		assertEquals(1, g.num("resultPage"));
		assertTrue(g.painted().indexOf("还要玩一局？") >= 0);
		// No to another match, then yes to saving it.
		g.press(Game.DOWN);
		g.press(Game.FIRE);
		assertEquals(2, g.num("resultPage"));
		g.press(Game.FIRE);
		g.await(9, 5000);
		g.press(Game.DOWN);
		g.press(Game.FIRE);
		g.await(1, 5000);
		byte[] slot = Game.record("hum", 3);
		assertEquals(0, slot[0]);
		// Byte 3 holds the player's points in the high four bits and the computer's 7 in the low
		// four; with 2 points won it is 2 << 4 | 7 = 39.
		assertEquals(won << 4 | 7, slot[3]);
		assertEquals(15, Game.record("hum", 2)[0]);

		g.menu(3);
		g.await(8, 5000);
		assertTrue(g.painted().indexOf("未记录") >= 0);
		g.press(Game.DOWN);
		String text = g.painted();
		assertTrue(text, text.indexOf("早安美少女队") >= 0);
	}
}
