/*
 * Opens the title menu and checks that its cursor runs over six items, 0 to 5, wrapping at both
 * ends. It then checks that the left soft key returns to the title, state 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest {
	@Test
	public void menuOpensAndCursorWrapsOverSixItems() throws Exception {
		Game g = Game.title();
		g.press(Game.LEFT_SOFT);
		g.await(7, 5000);
		assertEquals(0, g.num("choiceIndex"));
		String text = g.painted();
		assertTrue(text, text.indexOf("退出") >= 0);
		g.press(Game.UP);
		assertEquals(5, g.num("choiceIndex"));
		g.press(Game.DOWN);
		assertEquals(0, g.num("choiceIndex"));
		for (int i = 0; i < 5; i++)
			g.press(Game.DOWN);
		assertEquals(5, g.num("choiceIndex"));
		g.press(Game.DOWN);
		assertEquals(0, g.num("choiceIndex"));
		// Back from the menu is the title again.
		g.press(Game.LEFT_SOFT);
		g.await(1, 5000);
	}
}
