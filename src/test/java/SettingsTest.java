/*
 * Toggles sound in settings (menu item 2, state 21) and checks muted and byte 0 of hum record 1. A
 * restart then shows the value read back. Toggling again before leaving ends the shared store
 * unmuted for later launches.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void soundToggleIsKeptAcrossRestart() throws Exception {
		Game g = Game.title();
		g.menu(2);
		g.await(21, 5000);
		assertFalse(((Boolean) g.get("muted")).booleanValue());
		assertTrue(g.painted().indexOf("声音： 开") >= 0);
		g.press(Game.FIRE);
		// muted set means the music is off.
		assertTrue(((Boolean) g.get("muted")).booleanValue());
		assertTrue(g.painted().indexOf("声音： 关") >= 0);
		assertEquals(1, Game.record("hum", 1)[0]);

		g = g.restart();
		assertTrue(((Boolean) g.get("muted")).booleanValue());
		g.menu(2);
		g.await(21, 5000);
		g.press(Game.FIRE);
		assertEquals(0, Game.record("hum", 1)[0]);
		g.press(Game.LEFT_SOFT);
		g.await(7, 5000);
	}
}
