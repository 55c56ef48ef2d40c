import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator, in-process and without a window, and
 * reaches into its GameScreen. Each start is a new launch of Midlet; the record stores are files
 * under a fresh home folder for the whole test JVM, so a second start reads what the first wrote.
 */
class Game {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static {
		try {
			File home = File.createTempFile("game-home", "");
			home.delete();
			home.mkdirs();
			System.setProperty("user.home", home.getPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	final Midlet midlet;
	final GameScreen screen;

	private Game(Midlet midlet, GameScreen screen) {
		this.midlet = midlet;
		this.screen = screen;
	}

	static Game start() throws Exception {
		Midlet old = Midlet.instance;
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "--device",
				"org/microemu/device/large/device.xml", "Midlet" });
		Field f = Midlet.class.getDeclaredField("screen");
		f.setAccessible(true);
		for (int i = 0; i < 300; i++) {
			Midlet m = Midlet.instance;
			if (m != null && m != old && f.get(m) != null)
				return new Game(m, (GameScreen) f.get(m));
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Starts the game and waits for the title screen (state 1). */
	static Game title() throws Exception {
		Game g = start();
		g.await(1, 30000);
		return g;
	}

	private static Field field(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return field(name).get(screen);
	}

	int num(String name) throws Exception {
		Object v = get(name);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	int at(String name, int index) throws Exception {
		return java.lang.reflect.Array.getInt(get(name), index);
	}

	void set(String name, Object value) throws Exception {
		field(name).set(screen, value);
	}

	Object call(String name, Class[] types, Object[] args) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(screen, args);
	}

	int state() throws Exception {
		return num("screenState");
	}

	/** Presses and releases a key as the phone would, long enough for the game thread to see it. */
	void press(int key) throws Exception {
		screen.keyPressed(key);
		Thread.sleep(200);
		screen.keyReleased(key);
		Thread.sleep(200);
	}

	void await(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (state() != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + state() + ", waited for " + state);
			Thread.sleep(20);
		}
	}

	/** From the title: the menu's first item leads to team select (state 2). */
	void toTeamSelect() throws Exception {
		press(RIGHT_SOFT);
		await(2, 10000);
	}
}
