/*
 * Hiding the screen in a match pauses it in state 17 with inBackground set. Showing it again
 * clears the flag but stays paused, and fire on the first pause item returns to the match.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
	@Test
	public void hidingDuringMatchOpensPauseMenuAndContinueReturns() throws Exception {
		Game g = Game.paidMatch();
		g.screen.hideNotify();
		assertEquals(17, g.state());
		assertTrue(GameScreen.inBackground);
		g.screen.showNotify();
		assertFalse(GameScreen.inBackground);
		// The 300 ms lets frames run, so the screen staying in 17 is not just timing.
		Thread.sleep(300);
		assertEquals(17, g.state());
		assertTrue(g.painted().indexOf("继续\n") >= 0);
		assertEquals(0, g.num("choiceIndex"));
		g.press(Game.FIRE);
		g.await(4, 5000);
	}
}
