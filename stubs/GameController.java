/**
 * Stand-in for the SMS billing client that GameScreen.startSubscribe calls. The billing service
 * is not rebuilt here: no message is sent, and every request answers unpaid. Only a test may make
 * it answer paid, by setting the package-private flag below from its own code.
 */
public class GameController {
	static boolean paid = false;

	private boolean ready;

	public static GameController create() {
		return new GameController();
	}

	public void init(String serviceNumber, String productCode) {
		ready = paid;
	}

	public boolean isReady() {
		return ready;
	}
}
