import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GeometryTest {
	static Game g;

	@BeforeClass
	public static void start() throws Exception {
		g = Game.start();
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
		assertEquals(20, distance(0, 0, 12, 16));
		assertEquals(20, distance(12, 16, 0, 0));
		assertEquals(5000, distance(0, 0, 3000, -4000));
		assertEquals(10240, distance(-5120, 0, 5120, 0));
		assertEquals(0, distance(7, 7, 7, 7));
	}

	@Test
	public void crossingSegmentsStoreTheCrossing() throws Exception {
		assertEquals(1, intersect(0, 0, 10, 0, 5, -5, 5, 5));
		assertEquals(5, g.num("hitX"));
		assertEquals(0, g.num("hitY"));
		assertEquals(1, intersect(0, 0, 1000, 1000, 0, 1000, 1000, 0));
		assertEquals(500, g.num("hitX"));
		assertEquals(500, g.num("hitY"));
	}

	@Test
	public void parallelOrEmptySegmentsAndMissesAreTold() throws Exception {
		assertEquals(2, intersect(0, 0, 10, 0, 0, 5, 10, 5));
		assertEquals(2, intersect(3, 3, 3, 3, 0, 0, 10, 10));
		g.set("hitX", new Short((short) -1));
		// The lines cross at x 20, beyond the end of AB.
		assertEquals(0, intersect(0, 0, 10, 0, 20, -5, 20, 5));
		// The lines cross at y 0, outside CD.
		assertEquals(0, intersect(0, 0, 10, 0, 5, 5, 5, 15));
		assertEquals(-1, g.num("hitX"));
	}
}
