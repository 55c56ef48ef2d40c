/*
 * From team select, checks that LEFT stops at team 0 and seven RIGHTs stop at 5. Fire then keeps
 * team 4 on the versus screen, state 3, against an opponent from 0 to 5 other than 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TeamSelectTest {
	@Test
	public void choiceStopsAtEndsAndVersusHasAnotherTeam() throws Exception {
		Game g = Game.title();
		g.toTeamSelect();
		assertEquals(0, g.at("teamIds", 0));
		g.press(Game.LEFT);
		assertEquals(0, g.at("teamIds", 0));
		for (int i = 0; i < 7; i++)
			g.press(Game.RIGHT);
		assertEquals(5, g.at("teamIds", 0));
		assertTrue(g.painted().indexOf("性感美少女队") >= 0);
		g.press(Game.LEFT);
		assertEquals(4, g.at("teamIds", 0));
		g.press(Game.FIRE);
		g.await(3, 10000);
		assertEquals(4, g.at("teamIds", 0));
		int opponent = g.at("teamIds", 1);
		assertTrue(opponent != 4 && opponent >= 0 && opponent <= 5);
		String text = g.painted();
		assertTrue(text, text.indexOf("-第一战-") >= 0);
	}
}
