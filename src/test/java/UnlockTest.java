/*
 * Needs GameController.paid false. The match then leads to the unlock screen, state 75, and its
 * left soft key leaves it there with mode 0 and active false. The last two keys go straight to
 * keyPressed, so scrolling and ending must happen within that call.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UnlockTest {
	@Test
	public void unpaidPlayerStaysOnUnlockScreen() throws Exception {
		Game g = Game.title();
		g.toMatch();
		g.await(75, 10000);
		String text = g.painted();
		assertTrue(text.indexOf("是") >= 0 && text.indexOf("否") >= 0);
		assertTrue(text.indexOf("终身享受游戏乐趣") >= 0);
		g.press(Game.LEFT_SOFT);
		Thread.sleep(1250);
		assertEquals(75, g.state());
		assertEquals(0, g.num("mode"));
		assertFalse(((Boolean) g.get("active")).booleanValue());
		// Down scrolls the text by a line.
		g.screen.keyPressed(Game.DOWN);
		assertTrue(g.num("scrollOffset") > 0);
		// The right soft key ends the MIDlet.
		g.screen.keyPressed(Game.RIGHT_SOFT);
		assertTrue(g.ended());
	}
}
