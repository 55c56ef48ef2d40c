/*
 * Builds one GameScreen on first start, shows it, marks it paused with data loaded, then calls
 * start2; a system pause sets those flags again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	public static Midlet instance = null;
	private GameScreen screen;
	
	public Midlet() {
		super();
		instance = this;
		screen = null;
	}
	
	public void startApp() {
		// Resuming after pauseApp calls startApp again, so this check keeps the existing screen.
		if(screen == null) {
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			screen.paused = true;
			screen.dataLoaded = true;
			screen.start2();
		}
	}
	
	public void destroyApp(boolean unconditional) {
		
	}
	
	public void pauseApp() {
		screen.paused = true;
		screen.dataLoaded = true;
	}
}
