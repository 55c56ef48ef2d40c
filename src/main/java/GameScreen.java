import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {
	public String siteUrl = "http://wap.example";
	public String serviceNumber = "10600000000";
	public String productCode = "PRODUCT_CODE_PLACEHOLDER";

	public int screenWidth = 240; // 屏幕宽度 
	public int screenHeight = 320; // 屏幕高度
	
	public int keyLeftCode = -6;
	public int keyRightCode = -7;
	public int keyNoneCode = -1;
	public int keyStarCode = -2;
	
	public final int maxPlayers;
	public int mode;
	public int roleGold = 0;

	public GameController controller;

	public boolean active;
	public boolean finished;
	public Image backImage;
	private long lastTickTime;
	private long lastTime;
	private int animTick;
	private int scrollOffset;
	public final int cellWidth2;
	public final int canvasHeight;

	public String[] menuItems;
	private int highlightLine;
	private int pointerState;

	public String messageText;
	public String hintText;
	public String statusText;
	public static final Font smallFont = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public Image background;
	public Image groundImage;
	public static boolean paused = false;
	public static int bannerY = -130;
	public static boolean dataLoaded = false;
	public static int frameCount = 0;
	public static boolean scrollReturning;
	private int scrollOffset2;
	private final byte[][] cellRows;
	private final byte[][] hitBoxes;
	private final byte[][] hitFrames;
	private final byte[][] jumpTable;
	private final byte[] frameBytes;
	private final byte[] offsetBytes;
	private final byte[] stepBytes;
	private final byte[] moveBytes;
	private final byte[] delayBytes;
	private final byte[] rangeBytes;
	private final byte[] layoutBytes;
	private final byte[] orderBytes;
	private final byte[] speedBytes;
	private final byte[] sizeBytes;
	private final byte[] shiftBytes;
	private final byte[] indexBytes;
	private final byte[] markBytes;
	private final byte[] levelBytes;
	private final short[] ballXTable;
	private final short[] ballYTable;
	private final short[] ballZTable;
	private final short[] playerXTable;
	private final short[] attackPowers;
	private final short[] damageTable;
	private final short[] courtLines;
	private final short[] baseDamage;
	private final short[] distanceTable;
	private final short[] decayTable;
	private final short[] angles;
	private final short[] durationTable;
	private final byte[] bounceTable2;

	private int textColor;
	private int backColor;
	private byte soundState;

	/**
	 * playMidi loads "/" + name + ".mid", so these indices are track numbers.
	 */
	public static final String[] resourceNames = { "Game", "Game_title",
			"Record", "Result", "se_move1", "se_menu(select)", "se_attack",
			"se_receive", "se_toss(beep)", "se_serve", "se_bound",
			"se_gamestart", "se_pass", "select", "Title" };

	private int menuIndex;
	private int lastMusic;
	public static Player musicPlayer = null;
	public int currentMusic;

	private int bottomLimit;
	private short baseOffset;
	private short hitX;
	private short hitY;
	private short[][] animFrames;
	private byte[][] cellOwners2;
	private byte[][] animChunks;
	private byte[] buffer;
	private byte[] cosTable;
	public int[][] cellMaps;
	public static byte savedFrame = -1;
	private final short[] ballSpeed;
	private byte difficulty;
	private byte menuHeight;
	private byte bottomY;
	private byte blinkPhase;
	private byte angle;
	private byte actionCode;
	private final short[] aiTargetX;
	private final short[] aiTargetY;
	private final byte[] aiFrames;
	private byte menuY;
	private byte menuBoxHeight;
	private String pageText;
	private byte pageLines;
	private byte pageIndex;
	private short cameraX;
	private short cameraY;
	private byte barHeight;
	private byte boxY;
	private byte boxHeight;
	private byte listStartY;
	private byte charsPerLine;

	public boolean initialized;
	public boolean dirty;
	private byte flags;
	private boolean soundOn;
	private byte lastKey;
	private Graphics graphics;
	private Random random;
	private InputStream resourceStream;
	private ByteArrayOutputStream outputBuffer;
	public final Font bigFont;
	public final Font defaultFont;
	private Font currentFont;
	private byte lineHeight;
	private int lastKeys;
	private int pressedKeys;
	private int heldKeys;
	private int bounceDelay;
	private int bounceCount;
	private byte courtSide;
	private byte flashState;
	private int ballXPos;
	private int ballYPos;
	private byte animTick2;
	private int ballVelocity;
	private byte ballSpin;

	private byte[] saveData;
	private int netHeight;

	private int playerHits;
	private int lastLevel;
	private byte serveFlag;
	private int[] drawOrder;
	private byte drawCount;
	private Calendar calendar;

	private byte actionFlags;
	private byte[] handOrder;
	private Image logoImage;
	private Image frameImage;
	private byte screenState;
	private byte pendingAction;
	private byte lastAction;
	private byte bonusState;
	private byte helpPage;
	private byte activePlayer;
	private byte animStep;
	private byte gridY;
	private byte choiceIndex;
	private byte cancelFlag;
	private byte rankIndex;
	private short bonusX;
	private byte roundIndex;
	private byte comboTimer;
	private short levelSelect;
	private byte optionIndex;
	private byte confirmMode;
	private int[] candidates;
	private int[] candidateScores;
	private byte[] pageData;
	private byte morale;
	private byte gameMode;
	private byte inputMode;
	private byte hitCounter;
	private short courtLength;
	private short courtWidth;
	private byte frameIndex;
	private byte bankFlag;
	private byte[] flagsA;
	private short[] bounceTable;
	private byte animIndex;
	private byte animSpeed;
	private byte animLoops;
	private byte[] playerHand;
	private byte[] aiStates;
	private byte[] nextMoves;
	private byte[] altStates;
	private byte[] effectFlags;
	private byte[] crowdBytes;
	private byte[] bannerBytes;
	private short[] ballFlags;
	private short[] crowdYs;
	private short[] posX;
	private short[] bannerXs;
	private short[] posY;
	private short[] velX;
	private short[] enemyVx;
	private short[] velY;
	private short[] enemyHp;
	private short[] bulletX;
	private short[] bulletY;
	private short[] bulletVx;
	private short[] bulletVy;
	private byte[] currentAction;
	private byte[] enemyState;
	private byte[] enemyFrame;
	private short[] flashShorts;
	private byte[] flashIndex;
	private int[] ballStatus;
	private int[] effectTimers;
	private byte[] effectKinds;
	private int[] blockFlags;
	private int[] actionMasks;
	private short[] flashXsB;
	private short[] flashYsB;
	private byte[] spriteOffsetX;
	private byte[] spriteOffsetY;
	private byte[] bobOffset;
	private short[] bossPositions;
	private byte[] bossStates;
	private byte[] attackCooldown;
	private byte[] bossFrames;
	private byte[] bossTypes;
	private byte[] bossDirs;
	private byte[] blockCounts;
	private byte[] attackPhases;
	private byte[] aiMode;
	private byte[] burnTimer;
	private byte[] animState;
	private byte[] flashBlend;
	private byte[] flashMask;
	private int ballX;
	private short ballHeight;
	private int ballZ;
	private int pendingZ;
	private short pendingSpeed;
	private int pendingCount;
	private short pendingFlag;
	private short pendingLayer;
	private short pendingMode;
	private short pendingKind;
	private short pendingSide;
	private short centerX;
	private short pendingCol;
	private short centerY;
	private byte activeSide;
	private byte currentTurn;
	private byte globalOffset;
	private short pendingShort;
	private short pendingShortB;
	private short pendingShortC;
	private byte pendingEnd;
	private short pendingEndX;
	private short pendingEndY;
	private short pendingEndZ;
	private byte aiMode2;
	private short hitRange;
	private boolean inputLocked;
	private boolean canMove;
	private byte[] cellValues2;
	private byte[] cellOwners;
	private byte[] cellFlags;
	private short[] cellX;
	private byte[] cellStates;
	private short[] cellScores;
	private short[] cellCosts;
	private short[] cellHeights;
	private short[] cellWidths;
	private short[] cellOffsets;
	private byte[] cellKinds;
	private byte[] cellTimers;
	private byte levelIndex;
	private byte entityCount;
	private boolean[] cellVisible;
	public Thread gameThread;
	public static boolean inBackground = false;
	private Midlet midlet;
	private String[] texts;
	public Image bannerImage;
	public Image[] frameImages;
	public InputStream assetStream;
	public int chunkLength;
	public static final byte[][] dataTables = new byte[52][];
	public int[] cellValues;
	public byte[] chunkBuffer;
	public byte[] lengthBuffer;
	public static byte[] copyBuffer = new byte[10240];
	public int loadedCount;
	public long[] crcTable;
	public int crcTableReady;

	private Image bannerImage2;

	private Image bannerImageB;

	private Image bannerImageC;

	private Image bannerImageD; 

	private Image bannerImageE;
	public long lastFrameTime;

	public static boolean debugOn = true;
	public static boolean warningShown = false;
	public static byte languageCode = 0;
	public static String menuLabel = "\u83dc\u5355";
	public static String selectLabel = "\u9009\u62e9";
	public static String startLabel = "\u5f00\u59cb";
	public static String backLabel = "\u8fd4\u56de";
	public static String okLabel = "\u786e\u5b9a";
	public static String emptyLabel = "";
	public static String emptyTextB = "";
	public static String emptyTextC = "";
	public static String cancelLabel = "\u53d6\u6d88";
	public static String changeLabel = "\u6539\u53d8";
	private static int maxLevels = 10;

	private int bonusCounter;

	public String contactInfo;

	public int cellWidth;
	public int cellHeight;
	public int boardX;
	public int boardY;
	public int boardZ;
	public int boardOffsetX;
	public int boardOffsetY;
	public int boardOffsetZ;
	public int rowY;
	public int boardRotation;
	public int boardTilt;
	public int boardFlip;
	public int boardCount;
	public int anchorY;
	public int anchorY2;
	public int boardSelected;
	public int boardCursor;
	public int boardMarks;
	public static int levelSelect2 = 0;
	public static final String[] introTextLines = new String[] { "炎热的夏天，在海",
			"边与美女们玩一", "场沙滩排球，感受",
			"运动的魅力和激情", "快来吧！", "", "[基本操作]",
			"移动:方向键/2,8,", "4,6对应上下左右",
			"四个方向，1,3,7,9", "对应四个斜方向。", "功能键：",
			"中间键/5键：发球", "接球、传球、扣球、",
			"拦网。", "1-9号键：发球及",
			"扣球时可将球打", "向相应方向。",
			"0号键：两次击球", "过网。", "左软键呼出菜单。",
			"", "", "" };
	public int introLine;
	public static boolean exitFlag;

	/**
	 * Record 1 of "STPQ" holds mode then roleGold as two ints, 8 bytes. The first save adds it,
	 * and later saves overwrite it. loadRoleRecord must read the fields in this same order.
	 */
	public void saveRoleRecord() {

		try {
			RecordStore mRS = RecordStore.openRecordStore("STPQ", true);

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeInt(mode);
			dos.writeInt(roleGold);
			byte[] data = os.toByteArray();
			if (mRS.getNumRecords() > 0) {
				mRS.setRecord(1, data, 0, data.length);
			} else {
				mRS.addRecord(data, 0, data.length);
			}
			os.close();
			mRS.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't save Role RMS");
		}

	}

	public void loadRoleRecord() {
		try {
			RecordStore mRS = RecordStore.openRecordStore("STPQ", true);

			// With no record yet, mode and roleGold keep their current values.
			if (mRS.getNumRecords() > 0) {
				byte[] data = mRS.getRecord(1);
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(is);
				mode = dis.readInt();
				roleGold = dis.readInt();
				dis.close();
				is.close();
			}
			mRS.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't load Role RMS");
		}
	}

	// ---- 分隔提示信息 --------------
	public String[] wrapText(String str, int maxWidth) {
		int lineStart = 0;
		int lineWidth = 0;
		int lineIndex = 0;
		Vector lines = new Vector();
		// The added '\n' makes the last piece of text come out as a line.
		str = new StringBuffer().append(str).append('\n').toString();

		for (int i = 0; i < str.length(); i++) {
			// 取得字符的长
			int cw = smallFont.charWidth(str.charAt(i));

			lineWidth += cw;
			if (lineWidth >= maxWidth || str.charAt(i) == '&'
					|| str.charAt(i) == '\n') {
				lines.addElement(new String(str.substring(lineStart, i)));
				lineStart = i;

				if (str.charAt(i) == '\n')
					lineStart++;

				if (str.charAt(i) == '&') {
					lineStart++;
					// Marks the line that ends at the '&'. With more than one '&', the last one
					// wins. highlightLine is not reset between calls.
					highlightLine = lineIndex;
				}
				lineIndex++;

				lineWidth = 0;
			}
		}
		String[] tmpStr = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			tmpStr[i] = (String) lines.elementAt(i);
		}
		return tmpStr;
	}

	// ---- 绘制提示 --------------
	public void paintIntro(Graphics g) {
		// mode 4 is the final value startSubscribe can reach. It also clears the images, which
		// makes the null check below reload them.
		if (mode == 4) {
			screenState = 4;
			backImage = null;
			background = null;
			groundImage = null;
		}

		g.setFont(smallFont);
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		animTick++;

		if (backImage == null) {
			backImage = loadImage("/ad0.png");

			background = loadImage("/t2.png");
			groundImage = loadImage("/t1.png");

		}

		if (animTick == 10) {
			animTick = 0;
		}

		// With dataLoaded set, the background pans sideways 3 px a frame between 0 and width-230.
		// Otherwise the ground image pans up and down 1 px a frame between 0 and -(height-150).
		if (dataLoaded) {
			if (frameCount <= 0) {
				paused = true;
			}
			if (frameCount >= background.getWidth() - 230) {
				paused = false;
			}
			if (paused == true) {
				frameCount += 3;
				// The banner slides back up only after it has slid down, which happens while
				// frameCount is below 60.
				if (scrollReturning == true && frameCount < 60) {
					bannerY -= 6;
				}
			} else {
				frameCount -= 3;
				if (frameCount < 60) {
					bannerY += 6;
					scrollReturning = true;
				}
			}
			g.drawImage(background, -210 + frameCount, bannerY,
					Graphics.TOP | Graphics.LEFT);
		} else {
			if (frameCount >= 0) {
				paused = false;
			}
			if (frameCount <= -(groundImage.getHeight() - 150)) {
				paused = true;
			}
			if (paused == true) {
				frameCount += 1;
			} else {
				frameCount -= 1;
			}
			g.drawImage(groundImage, 0, frameCount, Graphics.TOP
					| Graphics.LEFT);
		}
		g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x00FF00);
		g.drawLine(0, 150, screenWidth, 150);
		menuItems = wrapText(messageText, screenWidth - 50);

		// The message is clipped to the area below the divider at y=150. scrollOffset moves the
		// text inside that area.
		g.setClip(0, 150, screenWidth, screenHeight);
		for (int i = 0; i < menuItems.length; i++) {
			if (i == highlightLine && i != 0)
				g.setColor(0xFF0000);

			g.drawString(menuItems[i], (screenWidth >> 1), 3 + 150
					+ (i * smallFont.getHeight()) - scrollOffset, Graphics.TOP
					| Graphics.HCENTER);
		}
		g.setColor(0xFF0000);
		g.drawString("是", 2, screenHeight - smallFont.getHeight() - 5,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("否", screenWidth - smallFont.stringWidth("否"),
				screenHeight - smallFont.getHeight() - 5, Graphics.TOP
						| Graphics.LEFT);
		g.setColor(0xFFFF00);
		// Draws two small yellow triangles at the bottom centre, each 5 rows tall, one pointing
		// down and one up. On a 240 px screen they start at x=112.
		for (int i = 0; i < 5; i++) {
			g.drawLine((screenWidth - 16) / 2 + i, screenHeight - 5 + i,
					(screenWidth - 16) / 2 + 8 - i, screenHeight - 5 + i);
			g.drawLine((screenWidth - 16) / 2 + i, screenHeight - 10 - i,
					(screenWidth - 16) / 2 + 8 - i, screenHeight - 10 - i);
		}

	}

	public Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			System.out.println("加图片出错！");
		}
		return image;
	}

	/**
	 * Runs on its own thread so the calls to the controller do not block painting. Each success
	 * raises mode by one and saves it at once, so progress lasts past a restart. The first failure
	 * ends the thread, and it stops at mode 4.
	 */
	public void startSubscribe() { 
		new Thread(new Runnable() { 
			public void run() {
				if (!active) {
					controller = GameController.create();

					while (mode < 4) {
						controller.init(serviceNumber, productCode);
						active = controller.isReady();
						if (!active)
							return;
						mode += 1;
						saveRoleRecord();
					}
				}

			}
		}).start();
	}

	private void resetState() {
		lastKeys = 0;
		pressedKeys = 0;
		bounceDelay = 0;
		bounceCount = 0;
		courtSide = 0;
		flashState = 0;
	}

	/**
	 * Any failure is swallowed. setRecord only overwrites an id that already exists, so an id
	 * never added leaves the store unchanged.
	 */
	private void saveRecord(int recordID, byte[] data, int data_size) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("hum", true);
			try {
				recordStore.setRecord(recordID, data, 0, data_size);
			} catch (Exception exception) {
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
		recordStore = null;
		System.gc();
	}

	/**
	 * Returns null when the store or the record cannot be read.
	 */
	private byte[] loadRecord(int recordID) {
		byte[] data = null;
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("hum", true);
			try {
				data = recordStore.getRecord(recordID);
			} catch (Exception exception) {
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
		recordStore = null;
		System.gc();
		return data;
	}

	/**
	 * Builds the digits from the glyph strings texts[38] to texts[47], one per digit value.
	 * Leading zeros are skipped, but the last digit is always written, so 0 gives one glyph. The
	 * sign is dropped. Example: 1205 gives texts[39], texts[40], texts[38], texts[43].
	 */
	private String intToDigits(int int_value) { // 将数字变为字符
		String string_buffer = "";
		int zero = 1000000000;
		boolean is_number = false;
		if (int_value < 0) {
			string_buffer = "";
		}
		int_value = int_value >= 0 ? int_value : -int_value;

		for (int i = 0; i < 10; i++) {
			int letter;
			if (i == 9) {
				letter = int_value;
				is_number = true;
			} else {
				letter = int_value / zero;

				if (letter != 0) {
					is_number = true;
				}
			}

			if (is_number) {
				string_buffer += texts[38 + letter];
			}
			int_value = int_value - zero * letter;
			zero = zero / 10;
		}
		return string_buffer;
	}

	/**
	 * Indents the text by the width of one glyph. w is not used.
	 */
	private void drawShadowText(String str, int x, int y, int w) {
		currentFont.stringWidth(str);
		x += currentFont.stringWidth("上");
		y = y * 3 / 2 + 3;

		graphics.setColor(backColor);
		graphics.drawString(str, x + 1, y + 1 + lastKey, Graphics.TOP
				| Graphics.LEFT);
		graphics.drawString(str, x + 1, y + lastKey, Graphics.TOP
				| Graphics.LEFT);

		graphics.setColor(textColor);
		graphics.drawString(str, x, y + lastKey, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Positions are in a 3/2 scale. With w >= 0 the text is centred in a box w wide, as (w*3/2 -
	 * textWidth) >> 1. Example: w=100 with 60 px of text moves x by 45. A negative w keeps x as
	 * given.
	 */
	private void drawTextLine(String str, int x, int y, int w, boolean shadow) {
		int x2 = currentFont.stringWidth(str);
		if (w >= 0) {
			x += w * 3 / 2 - x2 >> 1;
		}
		y = y * 3 / 2 + 3;

		// The shadow is drawn twice, at (+1,+1) and (+1,0), before the main colour. lastKey shifts
		// every line down.
		if (shadow) {
			graphics.setColor(backColor);
			graphics.drawString(str, x + 1, y + 1 + lastKey, Graphics.TOP
					| Graphics.LEFT);
			graphics.drawString(str, x + 1, y + lastKey, Graphics.TOP
					| Graphics.LEFT);
		}

		graphics.setColor(textColor);
		graphics.drawString(str, x, y + lastKey, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Cuts text into fixed runs of charw chars. The text must hold at least (start+lines)*charw
	 * chars, or substring throws.
	 */
	private void drawTextBlock(String text, int x, int y, int w, boolean shadow, int start, int lines, int charw) {
		for (int row_i = 0; row_i < lines; row_i++) {
			int line_start = (start + row_i) * charw;
			drawTextLine(text.substring(line_start, line_start + charw), x * 3 / 2, y + (row_i * lineHeight), w, shadow);
		}
	}

	private void resetSoundState() {
		soundState = 0;
	}

	private void setSoundState(int state) {
		if (state == soundState)
			return;

		// Leaving any state other than 0 or 1 runs a collection first.
		if (soundState != 0 && soundState != 1) {
			System.gc();
		}
		soundState = (byte) state;
	}

	/**
	 * Retries without limit. A path that never loads keeps the caller, and this monitor, blocked.
	 */
	private synchronized Image loadImageRetry(String pathname) {
		Image image;
		for (;;) {
			try {
				image = Image.createImage(new StringBuffer().append("/").append(pathname).toString());
				System.gc();
				break;

			} catch (Exception ex) {
			}
		}
		return image;
	}

	// ---- 打开资源文件 --------------
	private synchronized void openResource(String resourcePath) {
		// getResourceAsStream reports a missing file by returning null, so this loop ends at once
		// and resourceStream can be null.
		for (;;) {
			try {
				resourceStream = getClass().getResourceAsStream(resourcePath);
				break;
			} catch (Exception exception) {
			}
		}
	}

	// ---- 关闭资源文件 --------------
	private void closeResource() {
		try {
			resourceStream.close();
		} catch (Exception exception) {
		}
		resourceStream = null;
	}

	// ---- 读取资源文件 --------------
	private synchronized int readResourceByte() {
		int byte_value;
		for (;;) {
			try {
				byte_value = resourceStream.read();
				break;
			} catch (Exception exception) {
			}
		}
		return byte_value;
	}

	private void onLevelChange(int param_1) {
	}

	private void onFocusChange(boolean param_1) {
	}

	private void onPause() {
	}

	private void onKeyAction(int param_1) {
	}

	private void onResume() {
	}

	/**
	 * Sound effects start at resourceNames[4], so effect 0 plays "se_move1". param_2 is not used.
	 */
	private void playSoundEffect(int param_1, int param_2) {
		playMidi(param_1 + 4);
	}

	private void playMidi(int param_1) {
		// Nothing plays while soundOn is set, or for a negative index.
		if (soundOn || param_1 < 0) {
			return;
		}
		lastMusic = param_1;
		// Only one player exists at a time, so the current one is stopped before the new one is
		// made.
		stopMidi();
		try {
			musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/" + resourceNames[param_1] + ".mid"),
					"audio/midi");
			currentMusic = param_1;
			// Tracks 0 to 2, 13 and 14 loop 255 times. The rest play once.
			if (currentMusic < 3 || currentMusic == 14 || currentMusic == 13) {
				musicPlayer.setLoopCount(255);
			} else {
				musicPlayer.setLoopCount(1);
			}
			musicPlayer.start();
		} catch (Exception exception) {
		}
	}

	private void stopMidi() {
		// currentMusic of -1 means nothing is playing. lastMusic keeps the stopped track's index.
		if (soundOn || currentMusic < 0) {
			return;
		}
		try {
			if (currentMusic != -1) {
				lastMusic = currentMusic;
				currentMusic = -1;
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch (Exception exception) {
		}
	}

	public void onIdle() {
	}

	/**
	 * Square root by integer Newton iteration on coordinates divided by 4, which keeps the squares
	 * small; the result is scaled back by 4, so it is a multiple of 4. Example: (0,0) to (12,16)
	 * gives dx=-3, dy=-4, tmp=25, guesses 13, 7, 5, 5, and the result is 20.
	 */
	private int distance(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2 >> 2;
		int tmp = dx * dx;
		int dy = y1 - y2 >> 2;
		tmp += dy * dy;

		if (tmp == 0) {
			return 0;
		}

		int i = 1;
		do {
			int j = i;
			// Stops once two guesses differ by at most 1, so the root can be one off.
			i = tmp / i + i >> 1;
			if ((i - j >= 0 ? i - j : -(i - j)) <= 1 || i == j) {
				return i << 2;
			}
		} while (true);
	}

	/**
	 * Finds the closest points of lines AB and CD. Returns 2 when they are parallel or a segment
	 * has zero length, 0 when either point lies outside its segment, and 1 after storing the point
	 * on AB in hitX/hitY. For segments that cross, that point is the crossing.
	 */
	private int segmentIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
		int abx = bx - ax;
		int aby = by - ay;
		int cdx = dx - cx;
		int cdy = dy - cy;
		long denom1 = abx * abx + aby * aby;
		long denom2 = cdx * cdx + cdy * cdy;
		long denom3 = abx * cdx + aby * cdy;
		long det = denom1 * denom2 - denom3 * denom3;
		if (det == 0) {
			return 2;
		}
		int acx = ax - cx;
		int acy = ay - cy;
		long s_numer = acx * abx + acy * aby;
		long t_numer = acx * cdx + acy * cdy;
		// s and t are fractions in 8-bit fixed point, where 256 means 1.0. Example: A(0,0) B(10,0)
		// C(5,-5) D(5,5) gives det=10000, s=t=128, and the hit is (5,0).
		int s = (int) ((t_numer * denom3 - s_numer * denom2 << 8) / det);
		if (s < 0 || s > 256) {
			return 0;
		}
		int t = (int) ((t_numer * denom1 - s_numer * denom3 << 8) / det);
		if (t < 0 || t > 256) {
			return 0;
		}
		hitX = (short) (ax + (abx * s >> 8));
		hitY = (short) (ay + (aby * s >> 8));
		return 1;
	}

}
