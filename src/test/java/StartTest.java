/*
 * Uses start, not title, so states before 1 are seen. Sampling every 5 ms and keeping a state only
 * when it changes, the sequence must be exactly -3, -2, 0, 1. It also takes the highest
 * loadProgress seen, then checks the sprite tables and the title's painted text.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashLoadingBarThenTitle() throws Exception {
		Game g = Game.start();
		Vector states = new Vector();
		int bar = 0;
		long end = System.currentTimeMillis() + 30000;
		Integer s;
		do {
			s = new Integer(g.state());
			if (states.isEmpty() || !states.lastElement().equals(s))
				states.addElement(s);
			// Only loading moves loadProgress, so its last step is still there once the title shows.
			if (s.intValue() >= 0)
				bar = Math.max(bar, g.num("loadProgress"));
			Thread.sleep(5);
		} while (s.intValue() != 1 && System.currentTimeMillis() < end);
		assertEquals("[-3, -2, 0, 1]", states.toString());
		// 12 for the start, then one step for each of the 36 + 52 images: a full bar.
		assertEquals(100, bar);
		// The sprite tables loaded whole: the last hum.spt animation has its size.
		byte[] heights = (byte[]) g.get("frameAnchorY");
		assertEquals(21, heights[139]);
		String text = g.painted();
		assertTrue(text, text.indexOf("菜单") >= 0 && text.indexOf("开始") >= 0);
	}
}
