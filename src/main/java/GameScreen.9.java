import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A single thread runs the whole game. Each frame reads input, applies any pending action, steps
 * the current screen state, repaints and paces itself to 80 ms.
 */
public class GameScreen extends GameCanvas implements Runnable {

	public String phoneString = "http://wap.publisher.example";
	public int nDeviceScreenWidth = 240;
	public int nDeviceScreenHeight = 320;
	public int nTouchPad = -1;
	public String baohao = "10660000000";
	public String pingtai = "YOUR_PLATFORM_ID";

	public int m_nMenuWndKind;

	public GameController gameController;
	public Image bitmapLeftSoftKey;
	public final int NUM_CHI_ITEMS;
	public String[] m_sHelpText;
	public String sMessageText;
	public Image bmBackLogo;
	public static boolean m_bPauseGame = false;
	public static boolean isLoad = false;
	public static int midiChannel = 0;
	private final byte[][] byteTables;
	private final byte[] spriteOrder;
	private final byte[] effectOrder;
	private final byte[] unitOrder;
	private final byte[] speedSteps;
	private final byte[] zoneSteps;
	private final byte[] powerSteps;
	private final short[] offsetTable;
	private final short[] positionTable;
	private final byte[] stateParams;
	private int scaleDivisor;
	private short scaleOffset;
	private short[][] allTags;
	private byte[][] decorator;
	private byte[][] quand;
	private byte[] benTrovata;
	private byte[] stripanforSimulated;
	private final short[] preced;
	private byte difTotDes;
	private byte showEnergyNearPlay;
	private byte alieno;
	private byte miLastOneOf;
	private byte bounceOffset;
	private byte bounceVelocity;
	private short basesOf;
	private short yetOfPochi;
	public boolean m_bUserAction;
	public boolean keyBasedirtyInCurrentFrame;
	private byte police;
	private boolean bSoundOn;
	private Graphics bufferGraphics;
	private Random random;
	private InputStream resourceStream;
	private ByteArrayOutputStream byteBuffer;
	private byte lineTo;
	private int keysHeld;
	private int keysLatched;
	private int keysDown;
	private int timeOutToPlay;
	private int ruotaNel;
	private byte repeatDelay;
	private byte repeatCount;
	private byte cellFinished;
	private int iniziato;
	private byte bCheckSaveFile;
	private byte[] choices;
	private int[] slotValues;
	private byte money;
	private Calendar monaUntille;
	private byte possibilitSceltaTheBoard;
	private byte[] dueAn;
	private Image backgroundImage;
	private Image frameImage;
	/**
	 * Current screen state. Startup goes -3 (splash), -2 (timed splash), 0 (one-time load), then
	 * 1. States 7 and 17 are menus; 8, 9 and 10 are record pages.
	 */
	private byte m_nRightSoftkeyCmd;
	/**
	 * Pending action set by input handling and applied at the top of the next frame, then cleared.
	 * -1 usually opens a menu or goes back.
	 */
	private byte anotherGranmaster;
	private byte last;
	private byte roundState;
	private byte beforesoon;
	private byte servingSide;
	private byte possibilitScuseAsEver;
	private byte hasOv;
	private byte gridY;
	private byte menuOffset;
	private byte certifiedOf;
	private short humSpriteCount;
	private byte maxInra;
	private byte potendo;
	private byte PedrCast;
	private int[] scoreValues;
	private int[] scoreLimits;
	private byte[] depositDetails;
	private byte menuPage;
	private byte menuItem;
	private byte spriteFacing;
	private short BrittleUpColdHaze;
	private short agoNo;
	private byte ashe;
	private byte STUNK;
	private byte[] bestMoves;
	private short[] euStar;
	private byte rangCellTo;
	private byte cellToUnpres;
	private byte cwxfor;
	private byte[] theNecromancers;
	private byte[] hasBigg;
	private byte[] hl;
	private byte[] altstati;
	private byte[] hasInBack;
	private byte[] hasArd;
	private byte[] heroChoice;
	private short[] competing;
	private short[] yetOfTitle;
	private short[] unitPosX;
	private short[] unitPosY;
	private short[] unitPosZ;
	private short[] unitSpeedX;
	private short[] unitSpeedY;
	private short[] unitSpeedZ;
	private short[] unitTargetX;
	private short[] unitTargetY;
	private short[] unitAngle;
	private short[] unitTurn;
	private short[] unitTimer;
	private byte[] unitAction;
	private byte[] unitFrame;
	private byte[] unitFrameDelay;
	private short[] unitAnimTime;
	private byte[] unitDir;
	private int[] unitWorldX;
	private int[] unitWorldY;
	private byte[] unitFlags;
	private int[] unitScreenX;
	private int[] unitScreenY;
	private short[] unitHomeX;
	private short[] unitHomeY;
	private byte[] unitRole;
	private byte[] unitSkill;
	private byte[] unitPower;
	private short[] unitStamina;
	private byte[] unitState;
	private byte[] unitPartner;
	private byte[] unitJump;
	private byte[] unitHit;
	private byte[] unitCooldown;
	private byte[] unitMode;
	private byte[] unitInput;
	private byte[] unitAi;
	private byte[] unitLook;
	private byte[] unitSprite;
	private byte[] unitPalette;
	private byte[] unitShadow;
	private byte scoringFlag;
	private boolean rallyEnded;
	private byte[] effectType;
	private byte[] effectFrame;
	private byte[] effectTime;
	private short[] effectSpriteId;
	private byte[] effectLayer;
	private short[] effectX;
	private short[] effectY;
	private short[] effectZ;
	private short[] effectSpeedX;
	private short[] effectSpeedY;
	private byte[] effectOwner;
	private byte[] effectFlags;
	private byte effectFirst;
	private byte effectLast;
	private boolean[] effectActive;
	public Image[] images;
	private Image carrierLogo;
	private Image splashImage;
	private Image boxLogo;
	private Image loadingLogo;
	public static boolean bMenuActive = true;
	public static byte languageCode = 0;
	public static String man = "菜单";
	public static String child = "选择";
	public static String aiuto = "开始";
	public static String mind = "返回";
	public static String modificare = "确定";
	public static String m_cMenuString = "";
	public static String cancella = "取消";
	public static String modifica = "改变";
	private int splashProgress;
	public int ttvofForC;
	public static int childOfWords = 0;
	public static boolean exitFlag;

	public void run() {
		try {
			this.carrierLogo = Image.createImage("/monternet.png");
			this.boxLogo = Image.createImage("/bbox50.png");
			this.loadingLogo = Image.createImage("/com2usload.png");
		} catch (Exception e) {
		}
		m_nRightSoftkeyCmd = -3;
		setSoftKeys(m_cMenuString, m_cMenuString);
		do {
			long startTick = System.currentTimeMillis();
			// keys that went down since the previous frame
			timeOutToPlay = keysDown & ~keysHeld;
			// Must come after the edge mask above; overwriting keysHeld first would make every
			// press look like a key already held.
			keysHeld = keysDown;
			// Cleared so the next frame sees only keys reported after this point.
			keysDown = 0;
			int held = keysHeld | keysLatched;
			// auto-repeat for held keys
			if (held != 0) {
				// Held keys reach ruotaNel on the first frame of a hold, as 0 on the second, and
				// then every frame after. On alternate frames ruotaNel keeps the value set one
				// frame earlier rather than the current held mask.
				if (repeatDelay < 2) {
					ruotaNel = repeatDelay != 0 ? 0 : held;
					repeatDelay++;
				} else if (repeatCount < 1) {
					ruotaNel = repeatCount != 0 ? 0 : held;
					repeatCount++;
				} else {
					repeatCount = 0;
				}
			} else {
				ruotaNel = 0;
				repeatDelay = 0;
				repeatCount = 0;
			}
			updateInput();
			if (m_nRightSoftkeyCmd == -3) {
				// From 0, it takes 17 steps of 18 to pass 298 (306), so the first splash lasts 18
				// frames.
				if (splashProgress <= 298) {
					splashProgress += 18;
					repaint();
					tryWait(10);
				} else {
					this.carrierLogo = null;
					System.gc();
					resetStartTime();
					m_nRightSoftkeyCmd = -2;
				}
			}
			if (m_nRightSoftkeyCmd == -2) {
				repaint();
				// The second splash stays at least 1500 ms from resetStartTime, however many
				// frames that takes.
				if (elapsedTime() >= 1500L) {
					if (this.splashImage != null) {
						this.splashImage = null;
					}
					System.gc();
					m_nRightSoftkeyCmd = 0;
				}
			}
			// Runs once; it ends by moving to state 1.
			if (m_nRightSoftkeyCmd == 0) {
				loadImages("eff.dat", images, 0, 36);
				repaint();
				serviceRepaints();
				scaleDivisor = 620;
				scaleOffset = 66;
				money = 14;
				slotValues = new int[money];
				choices = new byte[10];
				depositDetails = new byte[10];
				dueAn = new byte[4];
				scoreValues = new int[9];
				scoreLimits = new int[9];
				bestMoves = new byte[2];
				euStar = new short[2];
				theNecromancers = new byte[2];
				hasBigg = new byte[2];
				hl = new byte[2];
				altstati = new byte[2];
				hasInBack = new byte[2];
				hasArd = new byte[2];
				heroChoice = new byte[2];
				competing = new short[4];
				yetOfTitle = new short[4];
				// Integer math gives 0/620 = 0 and 3072000/620 = 4954. Subtraction binds tighter
				// than the shift, so (-4954 >> 8) = -20, and -20 + 66 = 46.
				hasOv = (byte) ((0 / (scaleDivisor - 0) - 3072000 / (scaleDivisor - 0) >> 8) + scaleOffset);
				gridY = 0;
				menuOffset = 0;
				potendo = 0;
				PedrCast = 0;
				maxInra = 0;
				m_bUserAction = true;
				certifiedOf = 36;
				humSpriteCount = 52;
				// Sprite slots 0..35 come from eff.spt. Slots 36..87 and 88..139 get two loads of
				// hum.spt; yetOfTitle holds those start indices, 36 and 88.
				int spriteTotal = certifiedOf + humSpriteCount;
				allTags = new short[spriteTotal + humSpriteCount][];
				decorator = new byte[spriteTotal + humSpriteCount][];
				quand = new byte[spriteTotal + humSpriteCount][];
				benTrovata = new byte[spriteTotal + humSpriteCount];
				stripanforSimulated = new byte[spriteTotal + humSpriteCount];
				yetOfTitle[0] = (short) certifiedOf;
				yetOfTitle[1] = yetOfTitle[0];
				yetOfTitle[2] = (short) (certifiedOf + humSpriteCount);
				yetOfTitle[3] = yetOfTitle[2];
				loadSpriteSheet("eff.spt", 0, -1);
				loadSpriteSheet("hum.spt", yetOfTitle[0], -1);
				loadSpriteSheet("hum.spt", yetOfTitle[2], -1);
				// No sheet is loaded again after this point, so these arrays are dropped to leave
				// memory for the images that follow.
				allTags = null;
				decorator = null;
				quand = null;
				System.gc();
				Object obj = null;
				try {
					RecordStore rs = RecordStore.openRecordStore("hum", true);
					try {
						// first run: create the settings record and five empty save slots
						if (rs.getNumRecords() == 0) {
							depositDetails[0] = 0;
							rs.addRecord(depositDetails, 0, 1);
							// Default slot contents. Byte 0 is 15 so the slot counts as empty;
							// bytes 1 and 2 are left 0 here.
							choices[0] = 15;
							choices[3] = 15;
							choices[4] = 15;
							choices[5] = 15;
							choices[6] = 15;
							choices[7] = 0;
							choices[8] = 0;
							choices[9] = 0;
							for (int i = 0; i < 5; i++)
								rs.addRecord(choices, 0, 10);

						}
					} catch (Exception e1) {
						RecordStore.deleteRecordStore("hum");
					}
					rs.closeRecordStore();
				} catch (Exception e) {
				}
				obj = null;
				System.gc();
				onIdle();
				loadImages("hum.dat", images, 36, 52);
				// Record 1 holds the sound setting in one byte. Records 2..6 are the five save
				// slots of 10 bytes each.
				depositDetails = loadRecord(1);
				if (depositDetails[0] != 0)
					bSoundOn = true;
				onFocusChange(bSoundOn);
				anotherGranmaster = 0;
				last = m_nRightSoftkeyCmd;
				this.boxLogo = null;
				this.loadingLogo = null;
				System.gc();
				checkResource();
				menuPage = 0;
				menuItem = 0;
				mInit();
				System.gc();
				m_nRightSoftkeyCmd = 1;
			}
			// Transitions run here, before the per-state step, so a new state's arrays and images
			// exist before it is stepped.
			if (anotherGranmaster != 0) {
				switch (m_nRightSoftkeyCmd) {
				case 1: {
					if (anotherGranmaster == -1) {
						last = m_nRightSoftkeyCmd;
						m_nRightSoftkeyCmd = 7;
						LoadMenu(0);
						break;
					}
					unload();
					System.gc();
					unitPosX = new short[4];
					unitPosY = new short[4];
					unitPosZ = new short[4];
					unitSpeedX = new short[4];
					unitSpeedY = new short[4];
					unitSpeedZ = new short[4];
					unitTargetX = new short[4];
					unitTargetY = new short[4];
					unitAngle = new short[4];
					unitTurn = new short[4];
					unitTimer = new short[4];
					unitAction = new byte[4];
					unitFrame = new byte[4];
					unitFrameDelay = new byte[4];
					unitAnimTime = new short[4];
					unitDir = new byte[4];
					unitWorldX = new int[4];
					unitWorldY = new int[4];
					unitFlags = new byte[4];
					unitScreenX = new int[4];
					unitScreenY = new int[4];
					unitHomeX = new short[4];
					unitHomeY = new short[4];
					unitRole = new byte[4];
					unitSkill = new byte[4];
					unitPower = new byte[4];
					unitStamina = new short[4];
					unitState = new byte[4];
					unitPartner = new byte[4];
					unitJump = new byte[4];
					unitHit = new byte[4];
					unitCooldown = new byte[4];
					unitMode = new byte[4];
					unitInput = new byte[4];
					unitAi = new byte[4];
					unitLook = new byte[4];
					unitSprite = new byte[4];
					unitPalette = new byte[4];
					unitShadow = new byte[4];
					effectType = new byte[8];
					effectFrame = new byte[8];
					effectTime = new byte[8];
					effectSpriteId = new short[8];
					effectLayer = new byte[8];
					effectX = new short[8];
					effectY = new short[8];
					effectZ = new short[8];
					effectSpeedX = new short[8];
					effectSpeedY = new short[8];
					effectOwner = new byte[8];
					effectFlags = new byte[8];
					effectActive = new boolean[8];
					effectFirst = 0;
					// First and last index cover all 8 effect slots.
					effectLast = 7;
					BrittleUpColdHaze = 0;
					agoNo = 0;
					ashe = 0;
					STUNK = 0;
					m_nRightSoftkeyCmd = 2;
					setSoftKeys(mind, child);
					setSoundState(1);
					heroChoice[0] = 0;
					drawFrameSprite(yetOfTitle[0], humSpriteCount, heroChoice[0] + 0);
					System.gc();
					keyBasedirtyInCurrentFrame = true;
					playMidi(13);
					choices[0] = 15;
					choices[3] = 15;
					choices[4] = 15;
					choices[5] = 15;
					choices[6] = 15;
					choices[7] = 0;
					choices[8] = 0;
					choices[9] = 0;
					monaUntille = Calendar.getInstance();
					// Calendar field 2 is the zero-based month, so +1 gives 1..12. Field 5 is the
					// day of the month.
					choices[1] = (byte) (monaUntille.get(2) + 1);
					choices[2] = (byte) monaUntille.get(5);
					mGameInit();
					possibilitSceltaTheBoard |= 32;
					setSoundState(2);
					cellFinished = 0;
					iniziato = 0;
					monaUntille = null;
					// With lineTo 0 this gives 3 and 112; alieno is then 5 + (107 >> 1) = 58. With
					// lineTo 2 it gives 11 and 104, and alieno is 7 + (97 >> 1) = 55.
					showEnergyNearPlay = (byte) (lineTo * 4 + 3);
					difTotDes = (byte) (120 - showEnergyNearPlay - 5);
					int alienito = 5 + lineTo;
					alieno = (byte) (alienito + (difTotDes - alienito >> 1));
					System.gc();
					break;
				}
				case 2:
					if (anotherGranmaster == -1) {
						last = m_nRightSoftkeyCmd;
						m_nRightSoftkeyCmd = 7;
						LoadMenu(1);
						menuOffset = 0;
						break;
					}
					createGrooveDag();
					police |= 8;
					m_nRightSoftkeyCmd = 3;
					initGame();
					break;
				case 3: {
					if (anotherGranmaster != 1) {
						break;
					}
					unload();
					m_nRightSoftkeyCmd = 4;
					setSoundState(1);
					setSoftKeys(m_cMenuString, m_cMenuString);
					frameImage = loadImageRetry("kuang.png");
					if (ttvofForC == 0) {
						if (backgroundImage != null)
							backgroundImage = null;
						backgroundImage = loadImageRetry("bg.png");
					} else if (ttvofForC == 1) {
						if (backgroundImage != null)
							backgroundImage = null;
						backgroundImage = loadImageRetry("bg.png");
					} else if (ttvofForC == 2) {
						if (backgroundImage != null)
							backgroundImage = null;
						backgroundImage = loadImageRetry("bg.png");
					} else if (ttvofForC == 3) {
						if (backgroundImage != null)
							backgroundImage = null;
						backgroundImage = loadImageRetry("bg.png");
					} else if (ttvofForC == 4) {
						if (backgroundImage != null)
							backgroundImage = null;
						backgroundImage = loadImageRetry("bg.png");
					} else if (ttvofForC == 5) {
						if (backgroundImage != null)
							backgroundImage = null;
						backgroundImage = loadImageRetry("bg.png");
					}
					playMidi(0);
					initSprites(-1);
					// split each side's value into steps of 256
					for (int side = 0; side < 2; side++) {
						int count = 1;
						int total = 0;
						int remaining = preced[side];
						// Adds the value, then each remainder after taking off 256, until nothing
						// positive is left; count is the number of terms. For 600: 600 + 344 + 88
						// gives total 1032 and count 3. Any value up to 256, including 0, gives
						// count 1 and total equal to the value.
						while (true) {
							total += remaining;
							remaining -= 256;
							if (remaining <= 0) {
								break;
							}
							count++;
						}
						bestMoves[side] = (byte) count;
						euStar[side] = (short) total;
					}
					initTeam(0);
					initTeam(1);
					roundState = 0;
					servingSide = 0;
					possibilitSceltaTheBoard &= 0xfb;
					iniziato = 0;
					setSoundState(2);
					System.gc();
					// The unsigned shift makes the value non-negative, so the modulo stays in
					// 0..n-1. X falls in -14336..14335 and z in -13824..13823.
					spriteFacing = (byte) ((random.nextInt() >>> 1) % 2 != 0 ? 6 : 4);
					addSprite(5, (random.nextInt() >>> 1) % 28672 - 14336, 0,
							(random.nextInt() >>> 1) % 27648 - 13824, spriteFacing, false);
					// Steps the first match frame straight after setup, the same way state 4 does
					// every frame.
					if (roundState == 0 && iniziato == 0)
						ship();
					transGetFor();
					moveUnit(0);
					moveUnit(1);
					upDateUnit(0);
					upDateUnit(1);
					upDateUnit(2);
					upDateUnit(3);
					upDateDams();
					makeTerrent(0);
					makeTerrent(2);
					switch (roundState) {
					case 0:
						if (iniziato > 0)
							iniziato--;
						if (iniziato == 0) {
							unitMode[0] = 0;
							unitMode[1] = 0;
							unitMode[2] = 0;
							unitMode[3] = 0;
							roundState = 1;
							m_bUserAction = true;
						}
						break;

					case 1:
						if (possibilitScuseAsEver != 2) {
							changeUnitImage(possibilitScuseAsEver, 3);
							possibilitScuseAsEver = 2;
						}
						break;

					case 2:
						if (iniziato > 0)
							iniziato--;
						if (iniziato == 0) {
							// The end-of-match flag is set when a count reaches 6, but state 4 is
							// entered only once a count goes past 6.
							if (theNecromancers[0] <= 6 && theNecromancers[1] <= 6)
								roundState = 3;
							else
								roundState = 4;
							m_bUserAction = true;
						}
						break;

					case 3:
						if ((timeOutToPlay & 0x10020) == 0 && (timeOutToPlay & 0x40000) == 0)
							break;
						roundState = 0;
						m_bUserAction = true;
						break;

					case 4:
						if ((timeOutToPlay & 0x10020) == 0 && (timeOutToPlay & 0x40000) == 0)
							break;
						playSoundEffect(1, 1);
						anotherGranmaster = 1;
						break;

					default:
						break;
					}
					if (anotherGranmaster == 1)
						break;
					if (roundState == 1 && rallyEnded) {
						unitMode[0] = 2;
						unitMode[1] = 2;
						unitMode[2] = 2;
						unitMode[3] = 2;
						changeUnitImage(0, 2);
						changeUnitImage(1, 2);
						byte previousSide = servingSide;
						// The side for which scoringFlag is zero becomes 1; otherwise 0.
						servingSide = (byte) (scoringFlag != 0 ? 0 : 1);
						if (servingSide != previousSide) {
							// Switching the serving side swaps altstati in pairs, 0 with 1 and 2
							// with 3; any other value becomes 2. Keeping the side reuses the
							// stored value.
							switch (altstati[servingSide]) {
							case 0:
								hl[servingSide] = 1;
								break;
							case 1:
								hl[servingSide] = 0;
								break;
							case 2:
								hl[servingSide] = 3;
								break;
							default:
								hl[servingSide] = 2;
								break;
							}
							altstati[servingSide] = hl[servingSide];
						} else {
							hl[servingSide] = altstati[servingSide];
						}
						// Counts per side; both are compared against 6 below and in round state 2.
						theNecromancers[servingSide]++;
						if (theNecromancers[0] >= 6 || theNecromancers[1] >= 6)
							possibilitSceltaTheBoard |= 4;
						roundState = 2;
						iniziato = 10;
					}
					moveWeapons(0);
					moveWeapons(1);
					moveWeapons(2);
					moveWeapons(3);
					moveSprites();
					break;
				}
				case 4:
					if (anotherGranmaster == -1) {
						bMenuActive = false;
						last = m_nRightSoftkeyCmd;
						m_nRightSoftkeyCmd = 17;
						LoadMenu(2);
						break;
					}
					unload();
					m_nRightSoftkeyCmd = 5;
					showResult(0);
					break;
				case 5:
					switch (anotherGranmaster) {
					case -1:
						// Progress is stored into the slot buffer before the branch, so every
						// outcome can be saved.
						choices[7] = rangCellTo;
						choices[8] = cellToUnpres;
						choices[9] = cwxfor;
						if (theNecromancers[0] > theNecromancers[1]) {
							unload();
							// maxInra runs 0..3, so the fourth win leads to the ending instead of
							// another match.
							if (maxInra == 3) {
								m_nRightSoftkeyCmd = 6;
								setSoundState(1);
								try {
									backgroundImage = Image.createImage("/end.png");
								} catch (Exception e) {
								}
								playMidi(2);
								cellFinished = 0;
								iniziato = 0;
								bCheckSaveFile = 1;
								keyBasedirtyInCurrentFrame = true;
								System.gc();
								break;
							}
							maxInra++;
							police |= 8;
							m_nRightSoftkeyCmd = 3;
							initGame();
							break;
						}
						beforesoon = 1;
						setSoundState(1);
						keyBasedirtyInCurrentFrame = true;
						break;

					case 1:
						unload();
						m_nRightSoftkeyCmd = 3;
						initGame();
						break;

					case 2:
						beforesoon = 2;
						keyBasedirtyInCurrentFrame = true;
						break;

					case 3:
						unload();
						m_nRightSoftkeyCmd = 9;
						setPageLabelStringList(0);
						setSoftKeys(cancella, modificare);
						break;

					case 4:
						unload();
						m_nRightSoftkeyCmd = 1;
						checkResource();
						break;

					default:
						break;
					}
					break;
				case 6:
					unload();
					m_nRightSoftkeyCmd = 5;
					showResult(1);
					break;
				case 7:
				case 17:
					switch (anotherGranmaster) {
					case -1:
						setSoundState(2);
						saveHistory();
						// Coming back from menu 7 returns to the title. From 17, play resumes in
						// the state saved in last.
						if (m_nRightSoftkeyCmd == 2 || m_nRightSoftkeyCmd == 7) {
							createGrooveDag();
							checkResource();
							m_nRightSoftkeyCmd = 1;
							System.gc();
						}
						if (m_nRightSoftkeyCmd == 1)
							setSoftKeys(man, aiuto);
						if (m_nRightSoftkeyCmd == 17) {
							m_nRightSoftkeyCmd = last;
							setSoftKeys(m_cMenuString, m_cMenuString);
						}
						// Indexed by the state just restored, so stateParams needs an entry for
						// every state reachable here.
						applyStateParam(stateParams[m_nRightSoftkeyCmd]);
						bMenuActive = true;
						break;

					case 1: {
						saveHistory();
						unload();
						unitPosX = new short[4];
						unitPosY = new short[4];
						unitPosZ = new short[4];
						unitSpeedX = new short[4];
						unitSpeedY = new short[4];
						unitSpeedZ = new short[4];
						unitTargetX = new short[4];
						unitTargetY = new short[4];
						unitAngle = new short[4];
						unitTurn = new short[4];
						unitTimer = new short[4];
						unitAction = new byte[4];
						unitFrame = new byte[4];
						unitFrameDelay = new byte[4];
						unitAnimTime = new short[4];
						unitDir = new byte[4];
						unitWorldX = new int[4];
						unitWorldY = new int[4];
						unitFlags = new byte[4];
						unitScreenX = new int[4];
						unitScreenY = new int[4];
						unitHomeX = new short[4];
						unitHomeY = new short[4];
						unitRole = new byte[4];
						unitSkill = new byte[4];
						unitPower = new byte[4];
						unitStamina = new short[4];
						unitState = new byte[4];
						unitPartner = new byte[4];
						unitJump = new byte[4];
						unitHit = new byte[4];
						unitCooldown = new byte[4];
						unitMode = new byte[4];
						unitInput = new byte[4];
						unitAi = new byte[4];
						unitLook = new byte[4];
						unitSprite = new byte[4];
						unitPalette = new byte[4];
						unitShadow = new byte[4];
						effectType = new byte[8];
						effectFrame = new byte[8];
						effectTime = new byte[8];
						effectSpriteId = new short[8];
						effectLayer = new byte[8];
						effectX = new short[8];
						effectY = new short[8];
						effectZ = new short[8];
						effectSpeedX = new short[8];
						effectSpeedY = new short[8];
						effectOwner = new byte[8];
						effectFlags = new byte[8];
						effectActive = new boolean[8];
						effectFirst = 0;
						effectLast = 7;
						BrittleUpColdHaze = 0;
						agoNo = 0;
						ashe = 0;
						STUNK = 0;
						m_nRightSoftkeyCmd = 2;
						setSoundState(1);
						heroChoice[0] = 0;
						drawFrameSprite(yetOfTitle[0], humSpriteCount, heroChoice[0] + 0);
						System.gc();
						keyBasedirtyInCurrentFrame = true;
						playMidi(13);
						choices[0] = 15;
						choices[3] = 15;
						choices[4] = 15;
						choices[5] = 15;
						choices[6] = 15;
						choices[7] = 0;
						choices[8] = 0;
						choices[9] = 0;
						monaUntille = Calendar.getInstance();
						choices[1] = (byte) (monaUntille.get(2) + 1);
						choices[2] = (byte) monaUntille.get(5);
						mGameInit();
						possibilitSceltaTheBoard |= 32;
						setSoundState(2);
						cellFinished = 0;
						iniziato = 0;
						monaUntille = null;
						showEnergyNearPlay = (byte) (lineTo * 4 + 3);
						difTotDes = (byte) (120 - showEnergyNearPlay - 5);
						int alienito = 5 + lineTo;
						alieno = (byte) (alienito + (difTotDes - alienito >> 1));
						System.gc();
						break;
					}
					case 2:
						saveHistory();
						switch (last) {
						case 2:
							createGrooveDag();
							System.gc();
							m_nRightSoftkeyCmd = 1;
							checkResource();
							break;

						case 4:
							unload();
							last = m_nRightSoftkeyCmd;
							m_nRightSoftkeyCmd = 7;
							LoadMenu(2);
							bMenuActive = true;
							break;

						default:
							break;
						}
						break;
					case 3:
						saveHistory();
						// Keeps the menu state (7 or 17) to return to when the sub-page closes.
						languageCode = m_nRightSoftkeyCmd;
						m_nRightSoftkeyCmd = 8;
						setPageLabelStringList(1);
						setSoftKeys(mind, modificare);
						break;
					case 6:
						saveHistory();
						m_nRightSoftkeyCmd = last;
						break;
					case 20:
						saveHistory();
						languageCode = m_nRightSoftkeyCmd;
						m_nRightSoftkeyCmd = 20;
						beginTick();
						setSoftKeys(mind, m_cMenuString);
						break;
					case 21:
						saveHistory();
						languageCode = m_nRightSoftkeyCmd;
						m_nRightSoftkeyCmd = 21;
						stopTick();
						setSoftKeys(mind, modifica);
						break;
					case 23:
						saveHistory();
						languageCode = m_nRightSoftkeyCmd;
						m_nRightSoftkeyCmd = 23;
						setSoftKeys(mind, m_cMenuString);
						break;
					default:
						break;
					}
					break;
				case 8:
					if (anotherGranmaster == -1) {
						initRecordPage();
						m_nRightSoftkeyCmd = languageCode;
						LoadMenu(0);
						break;
					}
					m_nRightSoftkeyCmd = 10;
					PedrCast = 2;
					openRecordPage();
					break;
				case 9:
					initRecordPage();
					System.gc();
					unload();
					m_nRightSoftkeyCmd = 1;
					checkResource();
					break;
				case 10:
					m_nRightSoftkeyCmd = 8;
					PedrCast = 1;
					break;
				default:
					break;
				}
				m_bUserAction = true;
				police &= 0xfb;
				anotherGranmaster = 0;
				mInit();
			}
			switch (m_nRightSoftkeyCmd) {
			case 1:
				if ((timeOutToPlay & 0x10020) != 0 || (timeOutToPlay & 0x20000) != 0) {
					playSoundEffect(1, 1);
					anotherGranmaster = 1;
				}
				// Frame counter wrapping through 0..15; in state 2 it wraps through 0..7.
				cellFinished = (byte) (cellFinished + 1 & 0xf);
				m_bUserAction = true;
				break;

			case 2:
				if ((timeOutToPlay & 0x10020) == 0 && (timeOutToPlay & 0x40000) == 0) {
					boolean flag = false;
					// The choice stops at 0 and 5 instead of wrapping.
					if ((ruotaNel & 0x2010) != 0) {
						if (heroChoice[0] > 0) {
							heroChoice[0]--;
							flag = true;
						}
					} else if ((ruotaNel & 0x4040) != 0 && heroChoice[0] < 5) {
						heroChoice[0]++;
						flag = true;
					}
					if (flag) {
						drawFrameSprite(yetOfTitle[0], humSpriteCount, heroChoice[0] + 0);
						mGameInit();
					}
					moveWeapons(0);
					moveWeapons(1);
					cellFinished = (byte) (cellFinished + 1 & 7);
					break;
				}
				playSoundEffect(1, 1);
				choices[0] = heroChoice[0];
				anotherGranmaster = 1;
				break;

			case 3:
				if ((timeOutToPlay & 0x10020) != 0 || (timeOutToPlay & 0x40000) != 0) {
					playSoundEffect(1, 1);
					anotherGranmaster = 1;
				}
				moveWeapons(2);
				moveWeapons(3);
				break;

			case 4:
				if (roundState == 0 && iniziato == 0)
					ship();
				transGetFor();
				moveUnit(0);
				moveUnit(1);
				upDateUnit(0);
				upDateUnit(1);
				upDateUnit(2);
				upDateUnit(3);
				upDateDams();
				makeTerrent(0);
				makeTerrent(2);
				switch (roundState) {
				case 0:
					if (iniziato > 0)
						iniziato--;
					if (iniziato == 0) {
						unitMode[0] = 0;
						unitMode[1] = 0;
						unitMode[2] = 0;
						unitMode[3] = 0;
						roundState = 1;
						m_bUserAction = true;
					}
					break;

				case 1:
					if (possibilitScuseAsEver != 2) {
						changeUnitImage(possibilitScuseAsEver, 3);
						possibilitScuseAsEver = 2;
					}
					break;

				case 2:
					if (iniziato > 0)
						iniziato--;
					if (iniziato == 0) {
						if (theNecromancers[0] <= 6 && theNecromancers[1] <= 6)
							roundState = 3;
						else
							roundState = 4;
						m_bUserAction = true;
					}
					break;

				case 3:
					if ((timeOutToPlay & 0x10020) != 0) {
						playMidi(0);
						roundState = 0;
						m_bUserAction = true;
					}
					break;

				case 4:
					if ((timeOutToPlay & 0x10020) != 0) {
						playSoundEffect(1, 1);
						anotherGranmaster = 1;
					}
					break;

				default:
					break;
				}
				if (anotherGranmaster == 1)
					break;
				if (roundState == 1 && rallyEnded) {
					unitMode[0] = 2;
					unitMode[1] = 2;
					unitMode[2] = 2;
					unitMode[3] = 2;
					changeUnitImage(0, 2);
					changeUnitImage(1, 2);
					byte previousSide = servingSide;
					servingSide = (byte) (scoringFlag != 0 ? 0 : 1);
					if (servingSide != previousSide) {
						switch (altstati[servingSide]) {
						case 0:
							hl[servingSide] = 1;
							break;
						case 1:
							hl[servingSide] = 0;
							break;
						case 2:
							hl[servingSide] = 3;
							break;
						default:
							hl[servingSide] = 2;
							break;
						}
						altstati[servingSide] = hl[servingSide];
					} else {
						hl[servingSide] = altstati[servingSide];
					}
					theNecromancers[servingSide]++;
					if (theNecromancers[0] >= 6 || theNecromancers[1] >= 6)
						possibilitSceltaTheBoard |= 4;
					roundState = 2;
					iniziato = 10;
				}
				moveWeapons(0);
				moveWeapons(1);
				moveWeapons(2);
				moveWeapons(3);
				moveSprites();
				break;

			case 5:
				if (beforesoon == 0) {
					// Starting with velocity 10 from offset 0, the offset runs 10, 18, 24, 28, 30,
					// 30, 28, 24, 18, 10, 0, then dips to -12 and is reset. That is a 12-frame hop
					// peaking at 30.
					bounceOffset += bounceVelocity;
					bounceVelocity -= 2;
					if (bounceOffset < 0) {
						bounceOffset = 0;
						bounceVelocity = 10;
					}
					if ((timeOutToPlay & 0x10020) != 0 || (timeOutToPlay & 0x40000) != 0) {
						playSoundEffect(1, 1);
						m_bUserAction = true;
						anotherGranmaster = -1;
					}
					m_bUserAction = true;
					break;
				}
				if ((timeOutToPlay & 0x10020) == 0 && (timeOutToPlay & 0x40000) == 0) {
					if ((ruotaNel & 0x9104) != 0) {
						bCheckSaveFile ^= 1;
						m_bUserAction = true;
					}
					break;
				}
				playSoundEffect(1, 1);
				m_bUserAction = true;
				if (bCheckSaveFile == 0) {
					// The choice becomes the action for state 5: with miLastOneOf 0 it is 1 or 2,
					// with 2 it is 3 or 4. Taking the second option from stage 0 moves to stage 2,
					// so the next prompt offers 3 and 4.
					anotherGranmaster = (byte) (miLastOneOf + 1);
					break;
				}
				anotherGranmaster = (byte) (miLastOneOf + 2);
				if (miLastOneOf == 0) {
					miLastOneOf = 2;
					bCheckSaveFile = 0;
				}
				break;

			case 6:
				// Every 10 frames the count rises. After 30 frames it reaches 3, the sound
				// changes, and only then is a key accepted.
				if (cellFinished < 3) {
					iniziato++;
					if (iniziato % 10 != 0)
						break;
					cellFinished++;
					if (cellFinished == 3)
						setSoundState(4);
					bCheckSaveFile = 1;
					break;
				}
				if ((timeOutToPlay & 0x10020) == 0 && (timeOutToPlay & 0x40000) == 0)
					break;
				playSoundEffect(1, 1);
				anotherGranmaster = 1;
				break;

			case 7:
			case 17:
				// The cursor wraps through the six items 0..5.
				if ((ruotaNel & 0x1004) != 0) {
					playSoundEffect(0, 1);
					gridY--;
					if (gridY < 0)
						gridY = 5;
					m_bUserAction = true;
				} else if ((ruotaNel & 0x8100) != 0) {
					playSoundEffect(0, 1);
					gridY++;
					if (gridY >= 6)
						gridY = 0;
					m_bUserAction = true;
				}
				// Selection here reads the repeating mask, not the fresh-press mask, so a held key
				// keeps firing.
				if ((ruotaNel & 0x10020) == 0 && (ruotaNel & 0x40000) == 0)
					break;
				switch (gridY) {
				case 0:
					// Opened from a match (last 4), the first item resumes play; otherwise it
					// starts a new game.
					if (last == 4) {
						playSoundEffect(1, 1);
						playMidi(0);
						anotherGranmaster = 6;
						break;
					}
					bMenuActive = true;
					playSoundEffect(1, 1);
					anotherGranmaster = 1;
					break;

				case 1:
					playSoundEffect(1, 1);
					anotherGranmaster = 20;
					break;

				case 2:
					playSoundEffect(1, 1);
					anotherGranmaster = 21;
					break;

				case 3:
					playSoundEffect(1, 1);
					anotherGranmaster = 3;
					break;

				case 4:
					playSoundEffect(1, 1);
					anotherGranmaster = 23;
					break;

				case 5:
					playSoundEffect(1, 1);
					if (m_nRightSoftkeyCmd == 7) {
						exitApp();
						break;
					}
					anotherGranmaster = 2;
					break;

				default:
					break;
				}
				break;

			case 8:
			case 9:
			case 10:
				// PedrCast 2 pages through text with basesOf, 1 loads a slot, 0 saves one. Slots
				// 0..4 map to records 2..6.
				if ((timeOutToPlay & 0x10020) == 0 && (timeOutToPlay & 0x40000) == 0) {
					if (PedrCast == 2) {
						if ((ruotaNel & 0x1004) != 0) {
							if (getNextPage(1) != 0) {
								playSoundEffect(0, 1);
								basesOf -= yetOfPochi;
								m_bUserAction = true;
							}
							break;
						}
						if ((ruotaNel & 0x8100) == 0)
							break;
						byte pageResult = getNextPage(0);
						if (pageResult == 1) {
							playSoundEffect(0, 1);
							basesOf += yetOfPochi;
						}
						if (pageResult != 0)
							m_bUserAction = true;
						break;
					}
					if ((ruotaNel & 0x1004) != 0) {
						playSoundEffect(0, 1);
						potendo--;
						if (potendo < 0)
							potendo = 4;
						m_bUserAction = true;
					} else if ((ruotaNel & 0x8100) != 0) {
						playSoundEffect(0, 1);
						potendo++;
						if (potendo >= 5)
							potendo = 0;
						m_bUserAction = true;
					}
					if (m_bUserAction)
						depositDetails = loadRecord(potendo + 2);
					break;
				}
				if (PedrCast == 1) {
					// A slot whose first byte is still the default 15 was never saved over, since
					// a save puts heroChoice (0..5) there. Confirming on it does nothing.
					if (depositDetails[0] != 15) {
						playSoundEffect(1, 1);
						anotherGranmaster = 1;
					}
					break;
				}
				playSoundEffect(1, 1);
				if (PedrCast == 0)
					writeToFile(potendo + 2, choices, 10);
				anotherGranmaster = 1;
				break;

			case 20:
				// Keeps childOfWords within 0..3.
				if ((timeOutToPlay & 0x4040) != 0 && childOfWords > -1 && childOfWords < 3)
					childOfWords++;
				if ((timeOutToPlay & 0x2010) != 0 && childOfWords < 4 && childOfWords > 0)
					childOfWords--;
				if ((timeOutToPlay & 0x10020) == 0 && (timeOutToPlay & 0x20000) == 0)
					break;
				playSoundEffect(1, 1);
				m_nRightSoftkeyCmd = languageCode;
				anotherGranmaster = 0;
				LoadMenu(0);
				break;

			case 21:
				if ((timeOutToPlay & 0x20000) != 0) {
					playSoundEffect(1, 1);
					m_nRightSoftkeyCmd = languageCode;
					anotherGranmaster = 0;
					setSoftKeys(mind, child);
				}
				if ((timeOutToPlay & 0x10020) == 0 && (timeOutToPlay & 0x40000) == 0)
					break;
				// The new setting is applied and written to record 1 at once, so it holds across
				// restarts.
				bSoundOn = bSoundOn ^ true;
				onFocusChange(bSoundOn);
				depositDetails[0] = (byte) (bSoundOn ? 1 : 0);
				writeToFile(1, depositDetails, 1);
				m_bUserAction = true;
				playSoundEffect(0, 1);
				break;

			case 23:
				if ((timeOutToPlay & 0x10020) == 0 && (timeOutToPlay & 0x20000) == 0)
					break;
				playSoundEffect(1, 1);
				m_nRightSoftkeyCmd = languageCode;
				anotherGranmaster = 0;
				LoadMenu(0);
				break;

			default:
				break;
			}
			police |= 4;
			repaint();
			serviceRepaints();
			// keep a frame at no less than 80 ms
			long endTick = System.currentTimeMillis() - startTick;
			if (endTick < 80L) {
				try {
					Thread.sleep(80L - endTick);
					System.gc();
				} catch (Exception e) {
				}
				if (exitFlag) {
					Midlet.instance.destroyApp(false);
					((MIDlet) Midlet.instance).notifyDestroyed();
					return;
				}
			}
		} while (true);
	}
}
