/*
 * With paid set, the unlock screen's sends lead into the match in mode 4, also written as the
 * first int of STPQ record 1. Serving then continues until exactly one point is scored.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class PaidMatchTest {
	@Test
	public void fourSendsUnlockAndTheMatchPlays() throws Exception {
		Game g = Game.paidMatch();
		assertEquals(4, g.num("mode"));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record("STPQ", 1)));
		assertEquals(4, in.readInt());

		// Fire serves; the rally then plays out until a side scores.
		long end = System.currentTimeMillis() + 40000;
		while (g.at("teamScores", 0) + g.at("teamScores", 1) == 0) {
			assertTrue("no point was scored", System.currentTimeMillis() < end);
			assertEquals(4, g.state());
			g.serve();
		}
		assertEquals(1, g.at("teamScores", 0) + g.at("teamScores", 1));

		// Clearing the flag before the restart shows that mode 4 is read back from the saved
		// record. It also leaves the flag false for later tests.
		GameController.paid = false;
		g = g.restart();
		assertEquals(4, g.num("mode"));
	}
}
