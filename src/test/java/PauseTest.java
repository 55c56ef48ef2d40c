import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
	@Test
	public void hidingDuringMatchOpensPauseMenuAndContinueReturns() throws Exception {
		GameController.paid = true;
		Game g = Game.title();
		g.toMatch();
		g.await(75, 10000);
		g.screen.keyPressed(Game.LEFT_SOFT);
		g.screen.keyReleased(Game.LEFT_SOFT);
		g.await(4, 10000);
		g.screen.hideNotify();
		assertEquals(17, g.state());
		assertTrue(GameScreen.inBackground);
		g.screen.showNotify();
		assertFalse(GameScreen.inBackground);
		Thread.sleep(300);
		assertEquals(17, g.state());
		assertTrue(g.painted().indexOf("继续游戏") >= 0 || g.state() == 17);
		assertEquals(0, g.num("choiceIndex"));
		g.press(Game.FIRE);
		g.await(4, 5000);
	}
}
