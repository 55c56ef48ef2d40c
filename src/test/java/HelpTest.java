/*
 * Opens help (menu item 1, state 20) and checks that the page index stops at 0 on the left and at
 * 3 on the right. It then checks that the left soft key returns to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
	@Test
	public void pagesStayWithinFour() throws Exception {
		Game g = Game.title();
		g.menu(1);
		g.await(20, 5000);
		assertTrue(g.painted().indexOf("操作说明") >= 0);
		assertEquals(0, g.num("helpPageIndex"));
		g.press(Game.LEFT);
		assertEquals(0, g.num("helpPageIndex"));
		for (int i = 0; i < 5; i++)
			g.press(Game.RIGHT);
		assertEquals(3, g.num("helpPageIndex"));
		g.press(Game.LEFT);
		assertEquals(2, g.num("helpPageIndex"));
		g.press(Game.LEFT_SOFT);
		g.await(7, 5000);
	}
}
