/*
 * Opens menu item 4, waits for state 23 and checks three painted lines, then checks that fire
 * returns to menu state 7 with the cursor back at 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest {
	@Test
	public void aboutPageOpensAndGoesBack() throws Exception {
		Game g = Game.title();
		g.menu(4);
		g.await(23, 5000);
		String text = g.painted();
		assertTrue(text, text.indexOf("关于\n") >= 0);
		assertTrue(text, text.indexOf("web\n") >= 0);
		assertTrue(text, text.indexOf("http://wap.example\n") >= 0);
		g.press(Game.FIRE);
		g.await(7, 5000);
		assertEquals(0, g.num("choiceIndex"));
	}
}
