/*
 * Calls intToDigits and wrapText directly; the launch is started but never waited for.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.start();
	}

	String digits(int n) throws Exception {
		return (String) g.call("intToDigits", new Class[] { Integer.TYPE }, new Object[] { new Integer(n) });
	}

	String[] wrap(String s, int width) throws Exception {
		return g.screen.wrapText(s, width);
	}

	@Test
	public void digitsSkipLeadingZerosAndDropTheSign() throws Exception {
		assertEquals("1205", digits(1205));
		assertEquals("0", digits(0));
		assertEquals("37", digits(-37));
		// 10^9 is the largest power of ten an int holds, so this checks that no inner zero is
		// dropped from a ten-digit result.
		assertEquals("1000000000", digits(1000000000));
	}

	@Test
	public void wrappedLinesKeepEveryCharacter() throws Exception {
		String text = "终身享受游戏乐趣,需要开启正版短信验证，点确认发送4条短信，每条1元";
		// A third of the text's width, so the lines stay more than two whatever the font.
		int width = GameScreen.smallFont.stringWidth(text) / 3;
		String[] lines = wrap(text, width);
		assertTrue(lines.length > 2);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// Each line must be strictly narrower than the width, and together the lines must
			// rebuild the text exactly, so wrapping neither drops nor adds characters.
			assertTrue(lines[i], GameScreen.smallFont.stringWidth(lines[i]) < width);
			all.append(lines[i]);
		}
		assertEquals(text, all.toString());
	}

	@Test
	public void newlineAndAmpersandBreakTheLine() throws Exception {
		String[] lines = wrap("ab\ncd&ef", 1000);
		assertEquals(3, lines.length);
		assertEquals("ab", lines[0]);
		assertEquals("cd", lines[1]);
		assertEquals("ef", lines[2]);
		assertEquals(1, g.num("highlightLine"));
		// An empty string still gives one line, not an empty array.
		assertEquals(1, wrap("", 1000).length);
	}
}
