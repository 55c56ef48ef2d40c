/*
 * Opens the menu and presses up so the cursor wraps from item 0 to the last item. It then expects
 * fire to end the MIDlet, polling every 50 ms for up to five seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void lastMenuItemEndsTheMidlet() throws Exception {
		Game g = Game.title();
		g.press(Game.LEFT_SOFT);
		g.await(7, 5000);
		g.press(Game.UP);
		assertFalse(g.ended());
		g.press(Game.FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (!g.ended()) {
			assertTrue("the MIDlet did not end", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
