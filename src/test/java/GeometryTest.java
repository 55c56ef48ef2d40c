/*
 * Calls GameScreen's geometry and collision methods through reflection on one launch left on team
 * select. It checks their results and the fields they write. Each test sets the fields its call
 * reads, because earlier tests leave their values in the shared screen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GeometryTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.title();
		g.toTeamSelect();
	}

	static final Class I = Integer.TYPE;

	int distance(int x1, int y1, int x2, int y2) throws Exception {
		return ((Integer) g.call("distance", new Class[] { I, I, I, I },
				new Object[] { new Integer(x1), new Integer(y1), new Integer(x2), new Integer(y2) })).intValue();
	}

	int intersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) throws Exception {
		return ((Integer) g.call("segmentIntersect", new Class[] { I, I, I, I, I, I, I, I },
				new Object[] { new Integer(ax), new Integer(ay), new Integer(bx), new Integer(by), new Integer(cx),
						new Integer(cy), new Integer(dx), new Integer(dy) })).intValue();
	}

	@Test
	public void distanceIsInStepsOfFour() throws Exception {
		// Each case is a right triangle with whole sides, 12-16-20 and 3000-4000-5000. The cases
		// cover a reversed pair, a negative leg, a span along one axis and zero length.
		assertEquals(20, distance(0, 0, 12, 16));
		assertEquals(20, distance(12, 16, 0, 0));
		assertEquals(5000, distance(0, 0, 3000, -4000));
		assertEquals(10240, distance(-5120, 0, 5120, 0));
		assertEquals(0, distance(7, 7, 7, 7));
	}

	@Test
	public void crossingSegmentsStoreTheCrossing() throws Exception {
		// AB along y 0 and CD along x 5 meet at (5, 0). The two diagonals of the 1000 square meet
		// at its centre, (500, 500).
		assertEquals(1, intersect(0, 0, 10, 0, 5, -5, 5, 5));
		assertEquals(5, g.num("hitX"));
		assertEquals(0, g.num("hitY"));
		assertEquals(1, intersect(0, 0, 1000, 1000, 0, 1000, 1000, 0));
		assertEquals(500, g.num("hitX"));
		assertEquals(500, g.num("hitY"));
	}

	@Test
	public void parallelOrEmptySegmentsAndMissesAreTold() throws Exception {
		// Result 2 covers both parallel lines and a segment that is a single point.
		assertEquals(2, intersect(0, 0, 10, 0, 0, 5, 10, 5));
		assertEquals(2, intersect(3, 3, 3, 3, 0, 0, 10, 10));
		// hitX is set to -1 first, so the last assertion shows that neither miss wrote a crossing.
		g.set("hitX", new Short((short) -1));
		// The lines cross at x 20, beyond the end of AB.
		assertEquals(0, intersect(0, 0, 10, 0, 20, -5, 20, 5));
		// The lines cross at y 0, outside CD.
		assertEquals(0, intersect(0, 0, 10, 0, 5, 5, 5, 15));
		assertEquals(-1, g.num("hitX"));
	}

	@Test
	public void stillUnitsThatOverlapArePushedApartNotAcross() throws Exception {
		// These are the screen's own arrays, so writing into them sets units 0 and 1 directly: at
		// rest, 1000 apart in x at the same y.
		short[] x = (short[]) g.get("posX"), y = (short[]) g.get("posY");
		short[] vx = (short[]) g.get("velX"), vy = (short[]) g.get("velY");
		x[0] = 500;
		x[1] = -500;
		y[0] = y[1] = 5000;
		vx[0] = vx[1] = vy[0] = vy[1] = 0;
		g.set("landingSide", new Byte((byte) 0));
		g.call("moveUnitPair", new Class[] { I }, new Object[] { new Integer(0) });
		// Each unit ends 2048 from the centre on the side it started, so the push keeps their
		// order instead of swapping them.
		assertEquals(2048, x[0]);
		assertEquals(-2048, x[1]);
	}

	/**
	 * Puts the player at posX 0, posY -5000, height 0 and box type 0. The ball moves only in z,
	 * from fromZ to toZ, at height 1000 with no lift, so the result depends only on where that
	 * path meets the box.
	 */
	int hit(int player, int fromZ, int toZ) throws Exception {
		((short[]) g.get("posX"))[player] = 0;
		((short[]) g.get("posY"))[player] = -5000;
		((short[]) g.get("playerHeight"))[player] = 0;
		((byte[]) g.get("hitBoxType"))[player] = 0;
		g.set("prevBallX", new Integer(0));
		g.set("ballX", new Integer(0));
		g.set("prevBallHeight", new Short((short) 1000));
		g.set("ballHeight", new Short((short) 1000));
		g.set("prevBallZ", new Integer(fromZ));
		g.set("ballZ", new Integer(toZ));
		g.set("ballLift", new Short((short) 0));
		return ((Integer) g.call("checkPlayerHit", new Class[] { I, I },
				new Object[] { new Integer(player), new Integer(0) })).intValue();
	}

	@Test
	public void farSidePlayersBoxIsMirrored() throws Exception {
		// A ball at rest inside player 2's box touches it where it is.
		assertEquals(1, hit(2, -5000, -5000));
		assertEquals(-5000, g.num("contactZ"));
		// A ball coming from the net meets the box's net-side face, 2240 from the player, and
		// is put 128 outside it.
		assertEquals(1, hit(2, -2000, -4000));
		// -5000 + 2240 puts the face at -2760, and 128 beyond it toward the net gives -2632.
		assertEquals(-2632, g.num("contactZ"));
	}

	@Test
	public void singleFrameSpriteTakesItsCellsSize() throws Exception {
		// one.spt holds one animation of one frame, its cell at x 4, y 10. The loader's tables
		// are made for it, as loading makes them before it reads the sheets.
		g.set("animFrames", new short[1][]);
		g.set("partOffsetX", new byte[1][]);
		g.set("partOffsetY", new byte[1][]);
		g.call("loadAnimation", new Class[] { String.class, I, I },
				new Object[] { "one.spt", new Integer(0), new Integer(-1) });
		assertEquals(5, g.at("frameAnchorX", 0));
		assertEquals(18, g.at("frameAnchorY", 0));
	}
}
