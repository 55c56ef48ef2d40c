/*
 * Checks keyMask's bit for each key code and how pressedKeys tracks held keys. It then checks that
 * holding DOWN in the menu repeats while a tap moves once. Both tests share one launch.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.title();
	}

	int mask(int key) throws Exception {
		return ((Integer) g.call("keyMask", new Class[] { Integer.TYPE }, new Object[] { new Integer(key) })).intValue();
	}

	@Test
	public void keysMapToTheirMaskBits() throws Exception {
		int[] keys = { -7, -6, -5, -4, -3, -2, -1, 48, 53, 57 };
		int[] bits = { 0x40000, 0x20000, 0x10000, 0x4000, 0x2000, 0x8000, 0x1000, 1, 32, 512 };
		for (int i = 0; i < keys.length; i++)
			assertEquals(bits[i], mask(keys[i]));
		assertEquals(0, mask(35));
		// Releasing another key keeps the held one.
		g.screen.keyPressed(Game.LEFT);
		g.screen.keyReleased(Game.RIGHT);
		assertEquals(0x2000, g.num("pressedKeys"));
		g.screen.keyReleased(Game.LEFT);
		assertEquals(0, g.num("pressedKeys"));
	}

	@Test
	public void heldKeyRepeatsButATapMovesOnce() throws Exception {
		// An earlier test may have left the shared launch in the menu, where the left soft key
		// would return to the title.
		if (g.state() == 1)
			g.press(Game.LEFT_SOFT);
		g.await(7, 5000);
		g.set("choiceIndex", new Byte((byte) 0));
		g.press(Game.DOWN);
		assertEquals(1, g.num("choiceIndex"));
		// DOWN is held without release for 450 ms. Each change of choiceIndex seen by the 5 ms
		// polls counts as a move, and at least two show the key repeating.
		int moved = 0, last = 1;
		g.screen.keyPressed(Game.DOWN);
		for (long end = System.currentTimeMillis() + 450; System.currentTimeMillis() < end; Thread.sleep(5)) {
			int now = g.num("choiceIndex");
			if (now != last)
				moved++;
			last = now;
		}
		g.screen.keyReleased(Game.DOWN);
		assertTrue("moved " + moved, moved >= 2);
	}
}
