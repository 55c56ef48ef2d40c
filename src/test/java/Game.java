/*
 * Gives tests one handle per launch of the MIDlet. start waits for a fresh Midlet.instance and
 * keeps its GameScreen, and every other helper works on that screen. Private fields and methods
 * are reached by name through reflection, so a rename in GameScreen breaks tests only at run time.
 * Input goes in through keyPressed and keyReleased, and progress is read back from screenState,
 * which await polls. The navigation helpers assume the state their doc names, usually the title
 * that title() ends on.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator, in-process and without a window, and
 * reaches into its GameScreen. Each start is a new launch of Midlet; the record stores are files
 * under a fresh home folder for the whole test JVM, so a second start reads what the first wrote.
 */
class Game {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static {
		// Runs once per test JVM, before any launch. The unique temp-file name is deleted and
		// reused as an empty folder, so stores from an earlier run are never seen, while every
		// launch in this run shares them.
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
		// Remembering the previous launch's instance keeps start from returning it again while the
		// new launch is still coming up.
		Midlet old = Midlet.instance;
		// The system class loader option runs the MIDlet on the same classes as the tests, so
		// Midlet.instance, the GameScreen cast and GameController.paid are shared with them.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "--device",
				"org/microemu/device/large/device.xml", "Midlet" });
		Field f = Midlet.class.getDeclaredField("screen");
		f.setAccessible(true);
		// The loop makes 300 polls of 50 ms, so start gives up after about 15 s.
		for (int i = 0; i < 300; i++) {
			Midlet m = Midlet.instance;
			// The screen field is also required, as the instance can appear before it has built
			// its GameScreen.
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

	/**
	 * Booleans come back as 1 or 0 and byte or short fields are widened, so callers compare every
	 * field as an int; any other type throws ClassCastException.
	 */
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

	/**
	 * getDeclaredMethod needs exact parameter types, so an int parameter must be given as
	 * Integer.TYPE, not Integer.class.
	 */
	Object call(String name, Class[] types, Object[] args) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(screen, args);
	}

	int state() throws Exception {
		return num("screenState");
	}

	/** Taps a key as the phone would, then gives the game thread a few frames to act on it. */
	void press(int key) throws Exception {
		screen.keyPressed(key);
		screen.keyReleased(key);
		// The game thread clears latchedKeys on the frame that reads the key.
		long end = System.currentTimeMillis() + 5000;
		// If latchedKeys is still set after 5 s, the loop gives up without failing and the press
		// still returns.
		while (num("latchedKeys") != 0 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		Thread.sleep(250);
	}

	/**
	 * Fire when the player's side is to serve (its AI state 0) or a point is over; during a rally
	 * the player's side is left alone, so the rally ends without the player returning the ball.
	 */
	void serve() throws Exception {
		if (num("matchPhase") != 1 || at("teamStates", 0) == 0)
			press(FIRE);
		else
			Thread.sleep(250);
	}

	void await(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// A timeout is checked only after a mismatch, so a state already reached passes at once. A
		// state that comes and goes between two 20 ms polls is missed.
		while (state() != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + state() + ", waited for " + state);
			Thread.sleep(20);
		}
	}

	/** Ends this launch as the phone would close the MIDlet, then starts the game again. */
	Game restart() throws Exception {
		// title() waits for a Midlet.instance other than this one, so the new Game never wraps the
		// destroyed launch.
		midlet.notifyDestroyed();
		return title();
	}

	/** Whether the MIDlet has ended: the emulator has dropped its context. */
	boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/**
	 * createIfNecessary is false, so a store that was never written throws instead of being made
	 * empty; record ids start at 1.
	 */
	static byte[] record(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Paints the screen once onto an offscreen image and returns the text it drew, a line each. */
	String painted() throws Exception {
		// paint runs on the calling thread, so the text shows the fields as they are at this
		// moment.
		Recorder r = new Recorder();
		screen.paint(r);
		return r.text.toString();
	}

	/** A Graphics that draws onto an offscreen image and keeps the text it is asked to draw. */
	static class Recorder extends Graphics {
		/**
		 * Only the overridden methods reach this fixed 240 by 320 image, whose pixels are never
		 * read.
		 */
		final Graphics g = Image.createImage(240, 320).getGraphics();
		final StringBuffer text = new StringBuffer();

		public void drawString(String s, int x, int y, int anchor) {
			// The newline lets tests match a whole drawn string by searching for its text followed
			// by a newline.
			text.append(s).append('\n');
			g.drawString(s, x, y, anchor);
		}

		public void translate(int x, int y) {
			g.translate(x, y);
		}

		public int getTranslateX() {
			return g.getTranslateX();
		}

		public int getTranslateY() {
			return g.getTranslateY();
		}

		public void setClip(int x, int y, int w, int h) {
			g.setClip(x, y, w, h);
		}

		public void setColor(int rgb) {
			g.setColor(rgb);
		}

		public void setFont(Font font) {
			g.setFont(font);
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			g.drawImage(img, x, y, anchor);
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
			g.drawLine(x1, y1, x2, y2);
		}

		public void drawRect(int x, int y, int w, int h) {
			g.drawRect(x, y, w, h);
		}

		public void fillRect(int x, int y, int w, int h) {
			g.fillRect(x, y, w, h);
		}

		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
			g.fillRoundRect(x, y, w, h, aw, ah);
		}
	}

	/** From the title: the menu's first item leads to team select (state 2). */
	void toTeamSelect() throws Exception {
		press(RIGHT_SOFT);
		await(2, 10000);
	}

	/** From the title: opens the menu and selects item n (0 start, 1 help, 2 settings, 3 records, 4 about, 5 exit). */
	void menu(int item) throws Exception {
		// The DOWN presses count from item 0, where the menu opens.
		press(LEFT_SOFT);
		await(7, 10000);
		for (int i = 0; i < item; i++)
			press(DOWN);
		press(FIRE);
	}

	/** From the title: the first team, the versus screen, then the match, which shows the unlock screen while locked. */
	void toMatch() throws Exception {
		toTeamSelect();
		press(FIRE);
		await(3, 10000);
		// No wait follows, so the caller waits for the state it expects next: the unlock screen 75
		// or the match 4.
		press(RIGHT_SOFT);
	}

	/** Sets the stand-in paid, then goes from the title into a match, through the unlock screen's sends. */
	static Game paidMatch() throws Exception {
		// The flag is set before the launch and never cleared here. It stays true for later
		// launches in this JVM until a test sets it back.
		GameController.paid = true;
		Game g = title();
		g.toMatch();
		// The left soft key on the unlock screen leads on to the match, state 4.
		g.await(75, 10000);
		g.press(LEFT_SOFT);
		g.await(4, 10000);
		return g;
	}
}
