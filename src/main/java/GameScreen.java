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
	/**
	 * siteUrl is shown on the about page. serviceNumber and productCode are handed to
	 * controller.init by startSubscribe on every attempt.
	 */
	public String siteUrl = "http://wap.example";
	public String serviceNumber = "10600000000";
	public String productCode = "PRODUCT_CODE_PLACEHOLDER";

	/**
	 * The intro screen and the soft-key bar use these sizes for clipping and layout. The game
	 * screens draw into a fixed 176x208 area, shifted by the translate at the start of paint.
	 */
	public int screenWidth = 240; // 屏幕宽度 
	public int screenHeight = 320; // 屏幕高度
	
	public int keyLeftCode = -6;
	public int keyRightCode = -7;
	public int keyUpCode = -1;
	public int keyDownCode = -2;
	
	/**
	 * Length of every per-player array. Players 0 and 1 are side 0 and players 2 and 3 are side 1,
	 * so a player's side is player >> 1 throughout.
	 */
	public final int maxPlayers;
	/**
	 * Counts the successful init rounds made by startSubscribe and is saved in the STPQ store.
	 * While it is below 4, painting the match state switches the screen to the intro prompt, state
	 * 75.
	 */
	public int mode;
	/**
	 * Stored and restored as the second int of the STPQ record, after mode.
	 */
	public int roleGold = 0;

	/**
	 * Created by GameController.create on the first subscription attempt; its init and isReady
	 * calls drive the mode counter.
	 */
	public GameController controller;

	/**
	 * Set from controller.isReady after each attempt, and cleared when the match screen diverts to
	 * state 75. startSubscribe does nothing while it is true.
	 */
	public boolean active;
	public boolean finished;
	public Image backImage;
	private long lastTickTime;
	private long lastTime;
	private int animTick;
	/**
	 * Pixel scroll of the intro text; the up and down keys in state 75 move it by one smallFont
	 * line height.
	 */
	private int scrollOffset;
	public final int cellWidth2;
	public final int canvasHeight;

	/**
	 * Result of the latest wrapText call; paintIntro rewraps messageText into it on every paint.
	 */
	public String[] messageLines;
	private int highlightLine;
	private int pointerState;

	/**
	 * Text wrapped and drawn by paintIntro in the area below its divider at y 150.
	 */
	public String messageText;
	public String hintText;
	public String statusText;
	public static final Font smallFont = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public Image background;
	public Image groundImage;
	/**
	 * Pan direction for the intro image: true while panOffset grows and false while it shrinks.
	 * paintIntro flips it at each end of the pan range.
	 */
	public static boolean paused = false;
	/**
	 * Vertical position of the panning image in the dataLoaded branch; it slides by 6 pixels per
	 * paint while panOffset is below 60.
	 */
	public static int backgroundY = -130;
	/**
	 * Chooses paintIntro's branch: true pans background sideways, false scrolls groundImage up and
	 * down.
	 */
	public static boolean dataLoaded = false;
	/**
	 * Pan position shared by both branches of paintIntro; it moves by 3 per paint in the sideways
	 * branch and by 1 in the vertical one.
	 */
	public static int panOffset = 0;
	public static boolean backgroundLowered;
	/**
	 * Layout shift applied to the record box and to the recolouring progress bar; the constructor
	 * sets it to 5.
	 */
	private int layoutShiftY;
	/**
	 * For each action, the frame offset of each animation step, added to the player's spriteBase
	 * to pick an image slot.
	 */
	private final byte[][] actionFrameOffsets;
	/**
	 * For each timing set, the duration of each step in ticks. A negative value marks a flagged
	 * step, 126 loops back to step 0 and 127 ends the action. An action's row and its timing set's
	 * row are read at the same step index.
	 */
	private final byte[][] actionDurations;
	/**
	 * Frames and durations for the effect sprites, read like the player tables but without any
	 * status handling.
	 */
	private final byte[][] spriteAnimFrames;
	private final byte[][] spriteAnimDurations;
	/**
	 * Difficulty tables indexed by roundIndex: percent chances for the opponent's shot choice,
	 * spikes, blocks and dives, and the upper bounds of its random reaction delays.
	 */
	private final byte[] bestShotChances;
	private final byte[] midShotChances;
	private final byte[] perfectSpikeChances;
	private final byte[] blockEvadeChances;
	private final byte[] blockChances;
	private final byte[] blockSkipChances;
	private final byte[] diveChances;
	private final byte[] serveReactDelays;
	private final byte[] tossReactDelays;
	private final byte[] spikeReactDelays;
	private final byte[] passReactDelays;
	/**
	 * Team ratings indexed by team id 0..5. Each rating in turn indexes one of the five-entry
	 * level tables below.
	 */
	private final byte[] teamPower;
	private final byte[] teamSpeed;
	private final byte[] teamTechnique;
	/**
	 * Level tables indexed by a team rating: walk and run speeds, sideways shot reach, depth
	 * spread, spike speeds and gravities, and pass lift and gravity.
	 */
	private final short[] walkSpeeds;
	private final short[] runSpeeds;
	private final short[] shotSideReaches;
	private final short[] shotDepthSpreads;
	private final short[] spikeSpeeds;
	private final short[] backAttackGravities;
	private final short[] perfectSpikeSpeeds;
	private final short[] perfectBackAttackGravities;
	private final short[] passLifts;
	private final short[] passGravities;
	private final short[] startOffsets;
	private final short[] durationTable;
	/**
	 * Indexed by the screen state restored when the pause menu closes; the value is passed to
	 * onKeyAction.
	 */
	private final byte[] resumeCodes;

	/**
	 * Colours used by drawTextLine and drawShadowText; most screens set them to white and black
	 * just before drawing text.
	 */
	private int textColor;
	private int shadowColor;
	/**
	 * Last phase given to setScreenPhase; it only decides when a garbage collection is requested.
	 */
	private byte screenPhase;

	/**
	 * Sound names by index: playMidi(i) plays resourceNames[i] with .mid added, and
	 * playSoundEffect(e) plays index e + 4. Indices 0, 1, 2, 13 and 14 loop.
	 */
	public static final String[] resourceNames = { "Game", "Game_title",
			"Record", "Result", "se_move1", "se_menu(select)", "se_attack",
			"se_receive", "se_toss(beep)", "se_serve", "se_bound",
			"se_gamestart", "se_pass", "select", "Title" };

	private int menuIndex;
	/**
	 * Track to resume in showNotify. stopMidi also writes the track it stops here.
	 */
	private int lastMusic;
	/**
	 * Shared player: playMidi replaces it and stopMidi closes and clears it.
	 */
	public static Player musicPlayer = null;
	/**
	 * Index of the playing track, or -1 when none; stopMidi returns early at -1.
	 */
	public int currentMusic;

	/**
	 * Perspective constant, set to 620 in run. Sizes on screen are scaled by 500 / (viewDistance -
	 * (z >> 8)), so this must stay above every depth >> 8 used.
	 */
	private int viewDistance;
	/**
	 * Layout y of depth 0 at height 0, set to 66 in run.
	 */
	private short screenOriginY;
	/**
	 * Point where segmentIntersect found the two segments meet; written only when it returns 1.
	 */
	private short hitX;
	private short hitY;
	/**
	 * Scratch tables filled by loadAnimation and dropped once loading ends; only frameAnchorX and
	 * frameAnchorY stay in use after that.
	 */
	private short[][] animFrames;
	private byte[][] partOffsetX;
	private byte[][] partOffsetY;
	private byte[] frameAnchorX;
	private byte[] frameAnchorY;
	/**
	 * Row 0 lists the colours stored in the sprite PNGs. Recolouring swaps each of them for the
	 * colour at the same position in the row chosen by team id.
	 */
	public int[][] palettes;
	/**
	 * Holds screenState while startGame borrows state 24 for recolouring.
	 */
	public static byte savedState = -1;
	/**
	 * Initial jump lift for each attack kind. Entering a match turns each into jumpFrames and
	 * jumpHeights.
	 */
	private final short[] jumpSpeeds;
	/**
	 * Layout of the team-select panel, worked out from lineHeight when team select opens.
	 */
	private byte teamPanelY;
	private byte teamPanelHeight;
	private byte teamCenterY;
	/**
	 * 0 for the first results prompt and 2 for the second; the chosen option adds 1 or 2 to it to
	 * form pendingAction.
	 */
	private byte promptStage;
	/**
	 * Bounce of the winners' sprites on the results page; hopSpeed drops by 2 per frame.
	 */
	private byte hopOffset;
	private byte hopSpeed;
	private final short[] aiTargetX;
	private final short[] aiTargetY;
	/**
	 * Frames used for the three steps of the ending fade.
	 */
	private final byte[] fadeFrames;
	/**
	 * Top and height of the menu box in layout units, set by openMenu.
	 */
	private byte menuY;
	private byte menuBoxHeight;
	/**
	 * Diary text padded to whole lines of charsPerLine characters, so line n starts at n *
	 * charsPerLine.
	 */
	private String pageText;
	/**
	 * Number of whole lines in pageText; topLine is the first line shown, moved by one by
	 * scrollPage.
	 */
	private byte pageLines;
	private byte topLine;
	/**
	 * Scroll thumb top in 8.8 fixed point and its move per line, in the same format; barHeight is
	 * its height in layout units.
	 */
	private short thumbY;
	private short thumbStep;
	private byte barHeight;
	/**
	 * Record box top and height, top of the five slot rows, and how many glyphs fit on one text
	 * line. All are set by beginPage.
	 */
	private byte boxY;
	private byte boxHeight;
	private byte listStartY;
	private byte charsPerLine;

	/**
	 * needsRedraw asks screens to redraw their panels; dirty asks paint to raise needsRedraw on
	 * its next call.
	 */
	public boolean needsRedraw;
	public boolean dirty;
	/**
	 * Bit 4 lets handleInput read keys; run sets it after each frame and clears it after a pending
	 * action. Bit 8 asks startGame to recolour both teams once.
	 */
	private byte flags;
	/**
	 * While true, no track is started or stopped. Stored in byte 0 of record 1.
	 */
	private boolean muted;
	/**
	 * Pixels added to every text y so glyphs sit centred in a lineHeight row; worked out with
	 * lineHeight in the first regular paint.
	 */
	private byte textOffsetY;
	/**
	 * Graphics of the current paint call, used by the text and panel helpers. It is null until the
	 * first paint past the splash screens.
	 */
	private Graphics graphics;
	private Random random;
	private InputStream resourceStream;
	private ByteArrayOutputStream outputBuffer;
	/**
	 * textFont is the small plain system font and defaultFont the default-size one. currentFont
	 * becomes textFont on the first regular paint.
	 */
	public final Font textFont;
	public final Font defaultFont;
	private Font currentFont;
	/**
	 * Row height in layout units, the font height minus 5. Most vertical layout positions are
	 * built from multiples of it.
	 */
	private byte lineHeight;
	/**
	 * Key masks from keyMask. latchedKeys collects presses between frames, lastKeys is the
	 * previous frame's latch, pressedKeys is the key held down, newKeys holds keys newly pressed
	 * this frame and repeatKeys the auto-repeat pulses.
	 */
	private int lastKeys;
	private int pressedKeys;
	private int latchedKeys;
	private int newKeys;
	private int repeatKeys;
	/**
	 * Auto-repeat counters for run: repeatDelay counts the first two frames of a hold and
	 * repeatPhase alternates after that.
	 */
	private byte repeatDelay;
	private byte repeatPhase;
	/**
	 * Pixel offset that paint applies to every positive state; only state 4 uses the y part.
	 */
	private int screenOffsetX;
	private int screenOffsetY;
	/**
	 * Multi-use counter: the title blink, the team-select arrow blink and the ending fade step.
	 */
	private byte animTick2;
	/**
	 * Countdown used before a serve and during the pause after a point; in the ending it counts
	 * frames.
	 */
	private int stateTimer;
	/**
	 * On the results prompts, the highlighted option, 0 or 1. In the ending, a non-zero value asks
	 * paint to draw one fade step.
	 */
	private byte ballSpin;

	/**
	 * Ten-byte run record: byte 0 team id (15 when empty), 1 month, 2 day, 3..6 the packed score
	 * of each round (15 when unplayed), 7..9 the power-shot, two-hit and dive counts.
	 */
	private byte[] saveData;
	private int netHeight;

	private int playerHits;
	/**
	 * Progress bar length in layout units, drawn as loadProgress * 3 / 2 pixels.
	 */
	private int loadProgress;
	private byte serveFlag;
	/**
	 * Draw list of drawCount (14) entries: players 0..3, the ball (4), the net (5) and effect
	 * slots 0..7 (6..13).
	 */
	private int[] drawOrder;
	private byte drawCount;
	private Calendar calendar;

	/**
	 * Rally flags: 1 perfect-spike chance, 2 power chance, 4 match point, 8 and 16 allow the
	 * out-of-reach chase in states 3 and 4, 0x20 keeps idle facing fixed.
	 */
	private byte actionFlags;
	/**
	 * Team ids of the four opponents in match order, filled by pickRandomOrder.
	 */
	private byte[] opponentOrder;
	private Image backdropImage;
	private Image frameImage;
	/**
	 * Main state: -3 splash, -2 logo, 0 loading, 1 title, 2 team select, 3 lineup, 4 match, 5
	 * results, 6 ending, 7 and 17 menus, 8..10 records, 20, 21 and 23 menu pages, 24 recolouring,
	 * 75 intro prompt.
	 */
	private byte screenState;
	/**
	 * Action requested this frame: -1 usually comes from the left soft key and positive values
	 * pick options. run handles it at the start of the next frame and resets it to 0.
	 */
	private byte pendingAction;
	/**
	 * State to return to from the menus.
	 */
	private byte prevState;
	/**
	 * Match flow: 0 countdown to a serve, 1 rally, 2 pause after a point, 3 score shown, 4 match
	 * over.
	 */
	private byte matchPhase;
	private byte resultPage;
	/**
	 * Side that serves next. receivingTeam is the side due to enter the receive state, or 2 when
	 * none is pending.
	 */
	private byte servingTeam;
	private byte receivingTeam;
	/**
	 * Layout y of the top of the net, worked out once in run.
	 */
	private byte netTopY;
	/**
	 * Highlighted row of the six-item menu; menuState is passed to drawBackground.
	 */
	private byte choiceIndex;
	private byte menuState;
	/**
	 * First sprite slot of side 0's team images, and how many images each side has: 36 and 52.
	 */
	private byte teamSpriteStart;
	private short teamSpriteCount;
	/**
	 * Current round, 0..3; it indexes the difficulty tables and save bytes 3..6.
	 */
	private byte roundIndex;
	/**
	 * Countdown of the spike timing window, 5 down to 1, or 0 when no window is open.
	 */
	private byte spikeWindow;
	/**
	 * Gravity used while a spiker hangs near the top of the jump.
	 */
	private short hangGravity;
	/**
	 * Selected record slot, 0..4. recordMode is 0 to save, 1 to load and 2 to read the diary.
	 */
	private byte optionIndex;
	private byte recordMode;
	/**
	 * Candidate shot key masks and their probe scores; nine entries cover the largest style.
	 */
	private int[] candidates;
	private int[] candidateScores;
	/**
	 * Bytes of the record on screen. For record 1, byte 0 is the mute setting.
	 */
	private byte[] recordData;
	/**
	 * Percent chance that side 1 plays a two-hit attack on its next reception.
	 */
	private byte twoHitChance;
	/**
	 * Position of the score panel, adjusted after it is drawn.
	 */
	private byte panelY;
	private byte panelHeight;
	/**
	 * State of the wandering spectator sprite: base animation, steps per tick, walk ticks left and
	 * pause ticks left.
	 */
	private byte wanderAnim;
	private short wanderStepX;
	private short wanderStepZ;
	private byte wanderTicks;
	private byte wanderPause;
	/**
	 * Ticks to the top of a jump and the height reached there, for each attack kind; worked out
	 * from jumpSpeeds.
	 */
	private byte[] jumpFrames;
	private short[] jumpHeights;
	/**
	 * Counts of power spikes, two-hit attacks and dives made during the run, saved in bytes 7..9.
	 */
	private byte powerShotCount;
	private byte twoHitCount;
	private byte diveCount;
	/**
	 * Per-side data: score, state, next hitter, last server, two-hit flag, attack kind (0 front, 1
	 * back) and team id.
	 */
	private byte[] teamScores;
	/**
	 * Side state handled by playerTurn: 0 ready to serve, 1 ball tossed, 2 waiting, 3 receiving, 4
	 * setting, 5 attacking, and 6 a reception that sends the ball back.
	 */
	private byte[] teamStates;
	private byte[] nextHitter;
	private byte[] teamServer;
	private byte[] twoHitMode;
	private byte[] attackKind;
	private byte[] teamIds;
	/**
	 * Per-player flags: 1 and 2 lock x and y motion, 4 marks a flagged action, 8 a swing already
	 * made, 0x20 human control, 0x40 in the air, 0x80 diving, 0x100 hanging, 0x200 at target,
	 * 0x400 celebrating.
	 */
	private short[] playerFlags;
	/**
	 * First sprite slot of the player's team images: 36 for side 0 and 88 for side 1.
	 */
	private short[] spriteBase;
	/**
	 * Court position in units with 8 fraction bits: posX sideways, playerHeight above the sand,
	 * posY the depth. Side 0 stands at positive depths.
	 */
	private short[] posX;
	private short[] playerHeight;
	private short[] posY;
	/**
	 * Per-tick motion: velX and velY across the court and jumpLift upward. savedVelX keeps velX
	 * while the player hangs.
	 */
	private short[] velX;
	private short[] jumpLift;
	private short[] velY;
	private short[] savedVelX;
	/**
	 * Point the player walks to; moveKeysToTarget sets flag 0x200 once no key is needed to reach
	 * it.
	 */
	private short[] moveTargetX;
	private short[] moveTargetY;
	private short[] bulletVx;
	private short[] bulletVy;
	/**
	 * Animation state: current action, its timing set, its step, the image frame and the ticks
	 * left on that frame.
	 */
	private byte[] currentAction;
	private byte[] durationSet;
	private byte[] actionStep;
	private short[] playerFrame;
	private byte[] frameTimer;
	/**
	 * Requested-action bits; updateUnitAnimation plays the first set bit in its priority order.
	 * actionStatusBit is the bit cleared when the running action ends.
	 */
	private int[] actionStatus;
	private int[] actionStatusBit;
	/**
	 * Stage of the player's part in the rally; updatePlayer switches on it.
	 */
	private byte[] playerMode;
	/**
	 * Key masks the player acts on this tick: moveInput for held keys, actionInput for presses.
	 */
	private int[] moveInput;
	private int[] actionInput;
	/**
	 * Projected screen point of the feet and the shadow y, written on each paint by
	 * projectToScreen.
	 */
	private short[] playerScreenX;
	private short[] playerScreenY;
	/**
	 * Sprite anchor and horizontal nudge of the current frame.
	 */
	private byte[] spriteOffsetX;
	private byte[] spriteOffsetY;
	private byte[] spriteShiftX;
	private short[] playerShadowY;
	/**
	 * Random idle animation: ticks until it starts, ticks it plays, and its action and timing set.
	 */
	private byte[] idleDelay;
	private byte[] idleAnimTimer;
	private byte[] idleAction;
	private byte[] idleAnimSet;
	/**
	 * Facing or direction index added to a base action number.
	 */
	private byte[] playerFacing;
	/**
	 * 0 uses flag 0x20 to choose between real keys and given masks, 1 takes the given masks, 2
	 * gives no input.
	 */
	private byte[] controlMode;
	/**
	 * Spike result code, from 0 (none yet) up to 5; updatePlayer mode 6 sets and reads it.
	 */
	private byte[] spikeTiming;
	/**
	 * Ticks a direction must still be held before the player runs; reset to 10.
	 */
	private byte[] runDelay;
	/**
	 * Ticks flag 0x40 is held after a knockback lands.
	 */
	private byte[] knockbackTimer;
	/**
	 * Shape of the hit box checkPlayerHit uses for the player.
	 */
	private byte[] hitBoxType;
	/**
	 * Ticks spent in the current jump.
	 */
	private byte[] airTicks;
	/**
	 * Ticks the player waits before moving toward a new target.
	 */
	private byte[] moveDelay;
	/**
	 * Ball position and its position before the latest move; checkPlayerHit tests the path between
	 * them.
	 */
	private int ballX;
	private short ballHeight;
	private int ballZ;
	private int prevBallX;
	private short prevBallHeight;
	private int prevBallZ;
	/**
	 * Per-tick ball motion; ballLift is the vertical speed.
	 */
	private short ballVelX;
	private short ballLift;
	private short ballVelZ;
	/**
	 * Start lift and gravity for the next shot, set by setSpeed. A positive gravity gives an arc,
	 * zero asks for a straight shot, and startShot stores a negative gravity to mark one.
	 */
	private short launchSpeed;
	private short ballGravity;
	/**
	 * Point startShot aims the ball at.
	 */
	private short shotTargetX;
	private short shotTargetHeight;
	private short shotTargetZ;
	/**
	 * Half the ball landed in, 1 for a depth at or below 0 and 0 otherwise, or -1 while in play.
	 */
	private byte landingSide;
	/**
	 * Ticks the shot takes and ticks elapsed since it started.
	 */
	private byte shotDuration;
	private byte shotElapsed;
	/**
	 * Projected ball and shadow positions from the latest paint.
	 */
	private short ballScreenX;
	private short ballScreenY;
	private short ballShadowY;
	/**
	 * Non-zero asks startShot to tune launchSpeed so the apex meets the target height.
	 */
	private byte fitApex;
	/**
	 * Where checkPlayerHit found the ball meets a hit box; moveBallToHit copies it to the ball.
	 */
	private short contactX;
	private short contactHeight;
	private short contactZ;
	/**
	 * 1 for a power spike; the ball then leaves a trail and a reception goes wild.
	 */
	private byte powerShot;
	/**
	 * Reach of the receiving box behind the player and of isBallOutOfReach ahead of it: 1280 until
	 * a side plays a reception, then 320.
	 */
	private short hitRange;
	/**
	 * Set for a mistimed spike; updateBall then stops the ball at the net.
	 */
	private boolean netShot;
	/**
	 * Set once the ball touches the sand; after that it only bounces.
	 */
	private boolean ballLanded;
	/**
	 * Effect sprite slots 0..lastFxSlot: type (0 empty), animation, step, frame, delay, court
	 * position, screen position and anchor.
	 */
	private byte[] fxType;
	private byte[] fxAnim;
	private byte[] fxStep;
	private short[] fxFrame;
	private byte[] fxDelay;
	private short[] fxX;
	private short[] fxHeight;
	private short[] fxZ;
	private short[] fxScreenX;
	private short[] fxScreenY;
	private byte[] fxOffsetX;
	private byte[] fxOffsetY;
	/**
	 * Slot where the next addAnim search starts, and the highest slot index.
	 */
	private byte nextFxSlot;
	private byte lastFxSlot;
	/**
	 * Slots addAnim may fill. A slot added with free true can be overwritten by the next add.
	 */
	private boolean[] spriteSlotFree;
	public Thread gameThread;
	public static boolean inBackground = false;
	private Midlet midlet;
	/**
	 * Text table; entries 38..47 hold the digit strings used by intToDigits.
	 */
	private String[] texts;
	/**
	 * Loading scratch: recoloredImage and chunkBuffer hold one image being decoded, and
	 * frameImages holds all 140 sprite images.
	 */
	public Image recoloredImage;
	public Image[] frameImages;
	public InputStream assetStream;
	public int chunkLength;
	/**
	 * Raw PNG bytes of the 52 team images, kept so they can be recoloured; imageLengths holds
	 * their sizes.
	 */
	public static final byte[][] imageBytes = new byte[52][];
	public int[] imageLengths;
	public byte[] chunkBuffer;
	/**
	 * Five ASCII digits giving the length of the next image in a .dat file.
	 */
	public byte[] lengthBuffer;
	public static byte[] copyBuffer = new byte[10240];
	public int loadedCount;
	/**
	 * CRC-32 lookup table, built on first use while crcTableReady is 0.
	 */
	public long[] crcTable;
	public int crcTableReady;

	private Image monternetLogo;

	private Image successLogo;

	private Image loadingBoxImage;

	private Image loadingLogo; 

	private Image bannerImageE;
	/**
	 * Time base for elapsedTime.
	 */
	public long lastFrameTime;

	/**
	 * Cleared while the pause menu is open during a match and set again when it closes.
	 */
	public static boolean debugOn = true;
	public static boolean warningShown = false;
	/**
	 * State the menu pages return to.
	 */
	public static byte menuReturnState = 0;
	/**
	 * Soft-key labels passed to setSoftKeys; paintSoftKeys draws the left and right texts.
	 */
	public static String menuLabel = "\u83dc\u5355";
	public static String selectLabel = "\u9009\u62e9";
	public static String startLabel = "\u5f00\u59cb";
	public static String backLabel = "\u8fd4\u56de";
	public static String okLabel = "\u786e\u5b9a";
	public static String emptyLabel = "";
	public static String leftSoftKeyText = "";
	public static String rightSoftKeyText = "";
	public static String cancelLabel = "\u53d6\u6d88";
	public static String changeLabel = "\u6539\u53d8";
	private static int maxLevels = 10;

	/**
	 * Splash counter; run adds 18 per frame and leaves the splash once it passes 298.
	 */
	private int splashTimer;

	public String lineText;

	/**
	 * Scratch values for paint, reused across screens.
	 */
	public int outlineWidth;
	public int outlineHeight;
	public int boardX;
	public int selectedTeam;
	public int spriteFrame;
	public int leftPoseOffset;
	public int rightPoseOffset;
	public int drawX;
	public int rowY;
	public int spriteDepth;
	public int sortKey;
	public int drawIndex;
	public int blockHeight;
	public int anchorY;
	public int anchorY2;
	public int projDepth;
	public int loopIndex;
	public int insertPos;
	/**
	 * Help page shown, 0..3.
	 */
	public static int helpPageIndex = 0;
	/**
	 * Four pages of six lines for the help screen, 24 entries in all.
	 */
	public static final String[] helpTextLines = new String[] { "炎热的夏天，在海",
			"边与美女们玩一", "场沙滩排球，感受",
			"运动的魅力和激情", "快来吧！", "", "[基本操作]",
			"移动:方向键/2,8,", "4,6对应上下左右",
			"四个方向，1,3,7,9", "对应四个斜方向。", "功能键：",
			"中间键/5键：发球", "接球、传球、扣球、",
			"拦网。", "1-9号键：发球及",
			"扣球时可将球打", "向相应方向。",
			"0号键：两次击球", "过网。", "左软键呼出菜单。",
			"", "", "" };
	public int helpTextX;
	/**
	 * Checked at the end of frames that finish early; when set, run ends the application.
	 */
	public static boolean exitFlag;

	/**
	 * Writes mode and roleGold as two big-endian ints. The first save adds the record, which takes
	 * id 1, so later saves overwrite id 1. Failures are printed and dropped.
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

	/**
	 * Reads mode and roleGold back from record 1. An empty store or any error leaves both fields
	 * as they were.
	 */
	public void loadRoleRecord() {
		try {
			RecordStore mRS = RecordStore.openRecordStore("STPQ", true);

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
		// Splits str into smallFont lines narrower than maxWidth. A '\n' or '&' also ends a line
		// and is dropped. Example with glyphs 12 wide and maxWidth 100: the ninth glyph brings the
		// sum to 108, so the first line holds eight glyphs and the next starts at width 12.
		int lineStart = 0;
		int lineWidth = 0;
		int lineIndex = 0;
		Vector lines = new Vector();
		// The appended newline flushes the last, unfinished line, so text without a trailing
		// newline still yields it.
		str = new StringBuffer().append(str).append('\n').toString();

		for (int i = 0; i < str.length(); i++) {
			// 取得字符的长
			int cw = smallFont.charWidth(str.charAt(i));

			lineWidth += cw;
			// Reaching maxWidth exactly also breaks, so each line stays narrower than maxWidth as
			// long as single glyphs are narrower than it.
			if (lineWidth >= maxWidth || str.charAt(i) == '&'
					|| str.charAt(i) == '\n') {
				lines.addElement(new String(str.substring(lineStart, i)));
				lineStart = i;

				if (str.charAt(i) == '\n')
					lineStart++;

				// highlightLine takes the index of the line this '&' closed; lineIndex counts the
				// lines added so far.
				if (str.charAt(i) == '&') {
					lineStart++;
					highlightLine = lineIndex;
				}
				lineIndex++;

				// A line broken by width starts with the glyph that broke it, so that glyph counts.
				lineWidth = lineStart == i ? cw : 0;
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
		// Paints the intro prompt, state 75. When mode has reached 4, screenState goes back to 4
		// and the three intro images are dropped; the rest of this paint still runs.
		if (mode == 4) {
			screenState = 4;
			backImage = null;
			background = null;
			groundImage = null;
		}

		// Clears the whole screen black with smallFont selected; the clip is reset first so the
		// fill is not narrowed by an earlier clip.
		g.setFont(smallFont);
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		animTick++;

		// The images are loaded on the first paint, and again whenever they were dropped;
		// loadImage gives null for a missing file.
		if (backImage == null) {
			backImage = loadImage("/ad0.png");

			background = loadImage("/t2.png");
			groundImage = loadImage("/t1.png");

		}

		// animTick only cycles through 0..9.
		if (animTick == 10) {
			animTick = 0;
		}

		if (dataLoaded) {
			// Sideways pan: panOffset bounces between 0 and the background width minus 230 in
			// steps of 3, and the image is drawn at x panOffset - 210.
			if (panOffset <= 0) {
				paused = true;
			}
			if (panOffset >= background.getWidth() - 230) {
				paused = false;
			}
			if (paused == true) {
				panOffset += 3;
				// The banner slides back up only after it has slid down, which happens while
				// panOffset is below 60.
				if (backgroundLowered == true && panOffset < 60) {
					backgroundY -= 6;
				}
			} else {
				panOffset -= 3;
				if (panOffset < 60) {
					backgroundY += 6;
					backgroundLowered = true;
				}
			}
			g.drawImage(background, -210 + panOffset, backgroundY,
					Graphics.TOP | Graphics.LEFT);
		} else {
			// Vertical pan: panOffset bounces between 0 and -(groundImage height - 150) one pixel
			// per paint, scrolling the image up and back down.
			if (panOffset >= 0) {
				paused = false;
			}
			if (panOffset <= -(groundImage.getHeight() - 150)) {
				paused = true;
			}
			if (paused == true) {
				panOffset += 1;
			} else {
				panOffset -= 1;
			}
			g.drawImage(groundImage, 0, panOffset, Graphics.TOP
					| Graphics.LEFT);
		}
		// The overlay is drawn on top of whichever pan was drawn.
		g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x00FF00);
		g.drawLine(0, 150, screenWidth, 150);
		// Rewrapped on every paint, leaving a 25-pixel margin on each side.
		messageLines = wrapText(messageText, screenWidth - 50);

		// Text is clipped to the area below the divider, so lines scrolled above it disappear.
		g.setClip(0, 150, screenWidth, screenHeight);
		for (int i = 0; i < messageLines.length; i++) {
			// Lines are drawn in the green set above until the highlighted line, which switches to
			// red for it and every line after it.
			if (i == highlightLine && i != 0)
				g.setColor(0xFF0000);

			// Each line is centred, 3 pixels below the divider plus one font height per line, and
			// moved up by scrollOffset.
			g.drawString(messageLines[i], (screenWidth >> 1), 3 + 150
					+ (i * smallFont.getHeight()) - scrollOffset, Graphics.TOP
					| Graphics.HCENTER);
		}
		g.setColor(0xFF0000);
		// The two labels sit at the bottom corners, above the left and right soft keys handled in
		// keyPressed for this state.
		g.drawString("是", 2, screenHeight - smallFont.getHeight() - 5,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("否", screenWidth - smallFont.stringWidth("否"),
				screenHeight - smallFont.getHeight() - 5, Graphics.TOP
						| Graphics.LEFT);
		// Two small yellow triangles at the bottom centre, five rows each: the lower one narrows
		// downward and the upper one upward, as scroll hints.
		g.setColor(0xFFFF00);
		for (int i = 0; i < 5; i++) {
			g.drawLine((screenWidth - 16) / 2 + i, screenHeight - 5 + i,
					(screenWidth - 16) / 2 + 8 - i, screenHeight - 5 + i);
			g.drawLine((screenWidth - 16) / 2 + i, screenHeight - 10 - i,
					(screenWidth - 16) / 2 + 8 - i, screenHeight - 10 - i);
		}

	}

	/**
	 * Returns null after printing a message when the image cannot be created, so callers get null
	 * rather than an exception.
	 */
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
	 * Runs the subscription on a new thread so the key handler returns at once. Each successful
	 * init and isReady round adds one to mode and saves it, and the first failure ends the thread
	 * while keeping earlier progress. Once mode reaches 4 no more init calls are made.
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

	/**
	 * Clears key edge and repeat state between screens so a press on the old screen does not also
	 * act on the new one. latchedKeys is left alone, so a press since the last frame still counts.
	 */
	private void resetState() {
		lastKeys = 0;
		pressedKeys = 0;
		newKeys = 0;
		repeatKeys = 0;
		repeatDelay = 0;
		repeatPhase = 0;
	}

	/**
	 * Overwrites record recordID of the hum store with the first data_size bytes. The record must
	 * already exist; any failure is dropped. run creates records 1..6 on the first start.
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
	 * Returns record recordID of the hum store, or null when it is missing or the store cannot be
	 * opened.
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
	 * Builds the decimal text of the absolute value from texts[38 + digit], skipping leading
	 * zeros; the tenth pass always prints, so 0 gives one digit. Example 205: passes 0..6 give
	 * digit 0 and print nothing, then 2, 0 and 5 are printed.
	 */
	private String intToDigits(int int_value) { // 将数字变为字符
		String string_buffer = "";
		int placeValue = 1000000000;
		boolean printing = false;
		if (int_value < 0) {
			string_buffer = "";
		}
		int_value = int_value >= 0 ? int_value : -int_value;

		// placeValue starts at 10^9, so ten passes cover every int; the last pass takes what is
		// left as the units digit.
		for (int i = 0; i < 10; i++) {
			int digit;
			if (i == 9) {
				digit = int_value;
				printing = true;
			} else {
				digit = int_value / placeValue;

				if (digit != 0) {
					printing = true;
				}
			}

			if (printing) {
				string_buffer += texts[38 + digit];
			}
			int_value = int_value - placeValue * digit;
			placeValue = placeValue / 10;
		}
		return string_buffer;
	}

	/**
	 * Like drawTextLine with the shadow on, but it never centres: x moves right by the width of
	 * one sample glyph and y is scaled by 3/2 plus 3. The help page uses it for left-aligned
	 * lines.
	 */
	private void drawShadowText(String str, int x, int y, int w) {
		currentFont.stringWidth(str);
		x += currentFont.stringWidth("上");
		y = y * 3 / 2 + 3;

		graphics.setColor(shadowColor);
		graphics.drawString(str, x + 1, y + 1 + textOffsetY, Graphics.TOP
				| Graphics.LEFT);
		graphics.drawString(str, x + 1, y + textOffsetY, Graphics.TOP
				| Graphics.LEFT);

		graphics.setColor(textColor);
		graphics.drawString(str, x, y + textOffsetY, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Draws one text line. y is in layout units, turned into pixels by 3/2 plus 3, while x is used
	 * as given. A w of 0 or more centres the text in w layout units from x: w 112 is 168 pixels,
	 * so a 60-pixel string moves right by 54. A negative w left-aligns.
	 */
	private void drawTextLine(String str, int x, int y, int w, boolean shadow) {
		int textWidth = currentFont.stringWidth(str);
		if (w >= 0) {
			// Minus binds tighter than the shift, so this is (w * 3 / 2 - textWidth) >> 1.
			x += w * 3 / 2 - textWidth >> 1;
		}
		y = y * 3 / 2 + 3;

		// The shadow is drawn twice, at (+1,+1) and (+1,0), before the main colour. textOffsetY shifts
		// every line down.
		if (shadow) {
			graphics.setColor(shadowColor);
			graphics.drawString(str, x + 1, y + 1 + textOffsetY, Graphics.TOP
					| Graphics.LEFT);
			graphics.drawString(str, x + 1, y + textOffsetY, Graphics.TOP
					| Graphics.LEFT);
		}

		graphics.setColor(textColor);
		graphics.drawString(str, x, y + textOffsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws `lines` rows starting at row start, each row exactly charw characters of text. text
	 * must hold (start + lines) * charw characters, which appendText's padding provides; rows are
	 * lineHeight apart.
	 */
	private void drawTextBlock(String text, int x, int y, int w, boolean shadow, int start, int lines, int charw) {
		for (int row_i = 0; row_i < lines; row_i++) {
			int line_start = (start + row_i) * charw;
			drawTextLine(text.substring(line_start, line_start + charw), x * 3 / 2, y + (row_i * lineHeight), w, shadow);
		}
	}

	/**
	 * Phase 0 is a phase after which setScreenPhase skips the garbage collection on the next
	 * change.
	 */
	private void resetScreenPhase() {
		screenPhase = 0;
	}

	/**
	 * Records the phase and asks for a garbage collection when leaving any phase other than 0 and
	 * 1; repeating the current phase does nothing.
	 */
	private void setScreenPhase(int state) {
		if (state == screenPhase)
			return;

		if (screenPhase != 0 && screenPhase != 1) {
			System.gc();
		}
		screenPhase = (byte) state;
	}

	/**
	 * Loads a resource image, retrying until createImage succeeds, so it returns only a non-null
	 * image. Being synchronized, it never overlaps other synchronized methods of this object.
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
		// Opens resourcePath relative to this class. getResourceAsStream returns null for a
		// missing resource rather than throwing, so the loop ends after one call either way.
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
		// Closes the current stream, ignoring errors, and clears it so the next openResource
		// starts fresh.
		try {
			resourceStream.close();
		} catch (Exception exception) {
		}
		resourceStream = null;
	}

	// ---- 读取资源文件 --------------
	private synchronized int readResourceByte() {
		// Returns the next byte as 0..255, or -1 at the end of the stream; an IOException is
		// retried.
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

	// ---- 跳过资源文件字节 --------------
	private void skipBytes(int count) {
		// Reads and discards count bytes one at a time; bytes past the end read as -1 and are
		// dropped too.
		for (int i = 0; i < count; i++) {
			readResourceByte();
		}
	}

	/**
	 * Empty hooks: the game calls them at level, sound, pause, key and resume points, and they do
	 * nothing.
	 */
	private void onLevelChange(int param_1) {
	}

	private void onSoundToggle(boolean isMuted) {
	}

	private void onPause() {
	}

	private void onKeyAction(int param_1) {
	}

	private void onResume() {
	}

	/**
	 * Maps an effect number to track effect + 4, so effect 0 plays resourceNames[4] and effect 1
	 * resourceNames[5]; param_2 is not read.
	 */
	private void playSoundEffect(int effect, int param_2) {
		playMidi(effect + 4);
	}

	private void playMidi(int trackIndex) {
		// Nothing plays while muted is set, or for a negative index.
		if (muted || trackIndex < 0) {
			return;
		}
		// The request is remembered first; stopMidi below overwrites lastMusic with the track it
		// stops, if one was playing.
		lastMusic = trackIndex;
		stopMidi();
		try {
			// Each call builds a new MIDI player from the resource stream; any exception is
			// dropped and nothing plays.
			musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/" + resourceNames[trackIndex] + ".mid"),
					"audio/midi");
			currentMusic = trackIndex;
			// Tracks 0, 1, 2, 13 and 14 are music and loop 255 times; every other track plays
			// once.
			if (currentMusic < 3 || currentMusic == 14 || currentMusic == 13) {
				musicPlayer.setLoopCount(255);
			} else {
				musicPlayer.setLoopCount(1);
			}
			musicPlayer.start();
		} catch (Exception exception) {
		}
	}

	/**
	 * Stops, closes and drops the shared player and records its track in lastMusic. It does
	 * nothing while muted or when currentMusic is -1.
	 */
	private void stopMidi() {
		if (muted || currentMusic < 0) {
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
	 * gives dx=-3, dy=-4, sumSq=25, guesses 13, 7, 5, 5, and the result is 20.
	 */
	private int distance(int x1, int y1, int x2, int y2) {
		// Minus binds tighter than the shift, so this is (x1 - x2) >> 2. The shift rounds toward
		// minus infinity, so -5 becomes -2; squaring then hides the sign.
		int dx = x1 - x2 >> 2;
		int sumSq = dx * dx;
		int dy = y1 - y2 >> 2;
		sumSq += dy * dy;

		if (sumSq == 0) {
			return 0;
		}

		int guess = 1;
		do {
			int prevGuess = guess;
			// Newton step: the addition binds tighter than the shift, so this is (sumSq / guess +
			// guess) / 2. It stops when two guesses differ by at most 1.
			guess = sumSq / guess + guess >> 1;
			if ((guess - prevGuess >= 0 ? guess - prevGuess : -(guess - prevGuess)) <= 1 || guess == prevGuess) {
				return guess << 2;
			}
		} while (true);
	}

	/**
	 * Finds where segment A-B meets segment C-D. s and t are positions along each segment in 8-bit
	 * fixed point, 0 at the start and 256 at the end, taken from the closest-point formulas on the
	 * dot products. Returns 2 when the segments are parallel or one has zero length, 0 when the
	 * meeting point lies outside either segment, and 1 with hitX and hitY set.
	 */
	private int segmentIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
		int abx = bx - ax;
		int aby = by - ay;
		int cdx = dx - cx;
		int cdy = dy - cy;
		long abLenSq = abx * abx + aby * aby;
		long cdLenSq = cdx * cdx + cdy * cdy;
		long abDotCd = abx * cdx + aby * cdy;
		long det = abLenSq * cdLenSq - abDotCd * abDotCd;
		if (det == 0) {
			return 2;
		}
		int acx = ax - cx;
		int acy = ay - cy;
		long s_numer = acx * abx + acy * aby;
		long t_numer = acx * cdx + acy * cdy;
		// Example: A (0,0) to B (10,0) and C (5,-5) to D (5,5) give det 10000 and s = t = 128, so
		// the hit is (5, 0), halfway along both segments.
		int s = (int) ((t_numer * abDotCd - s_numer * cdLenSq << 8) / det);
		if (s < 0 || s > 256) {
			return 0;
		}
		int t = (int) ((t_numer * abLenSq - s_numer * abDotCd << 8) / det);
		if (t < 0 || t > 256) {
			return 0;
		}
		hitX = (short) (ax + (abx * s >> 8));
		hitY = (short) (ay + (aby * s >> 8));
		return 1;
	}

    // Reads the frame table of each animation and works out its size
    private void loadAnimation(String name, int base, int reserved)
    {
        try
        {
            // Layout of a .spt file: an animation count and one skipped byte, then for each
            // animation a frame count and one skipped byte, then eight bytes per frame: frame id,
            // x offset, y offset, an attribute byte and four skipped bytes. Animation n is stored
            // at slot base + n.
            openResource(name);
            int animCount = readResourceByte();
            skipBytes(1);
            for(int n = 0; n < animCount; n++)
            {
                int frameCount = readResourceByte();
                skipBytes(1);
                int anim = base + n;
                animFrames[anim] = new short[frameCount];
                partOffsetX[anim] = new byte[frameCount];
                partOffsetY[anim] = new byte[frameCount];
                // minX starts above any byte value, so the first cell sets it; maxX starts at -1,
                // so it only rises for cells at 0 or more. The y bounds work the same way.
                int minX = 65535;
                byte maxX = -1;
                int minY = 65535;
                byte maxY = -1;
                for(int k = 0; k < frameCount; k++)
                {
                    animFrames[anim][k] = (short)readResourceByte();
                    partOffsetX[anim][k] = (byte)readResourceByte();
                    partOffsetY[anim][k] = (byte)readResourceByte();
                    int attr = readResourceByte();
                    int attrBit7 = attr >> 7 & 1;
                    int attrBit6 = attr >> 6 & 1;
                    int attrBits4 = attr >> 4 & 3;
                    int attrBits1 = attr >> 1 & 7;
                    skipBytes(4);
                    byte cellX = partOffsetX[anim][k];
                    byte cellY = partOffsetY[anim][k];
                    if(cellX < minX)
                        minX = cellX;
                    if(cellX > maxX)
                        maxX = cellX;
                    if(cellY < minY)
                        minY = cellY;
                    if(cellY > maxY)
                        maxY = cellY;
                }
                // frameAnchorX holds about half the sprite width and frameAnchorY its height below the top
                // cell. For example, cells from 0 to 24 give (24 + 8 - 0 >> 1) + 1 = 17.
                frameAnchorX[anim] = (byte)((maxX + 8 - minX >> 1) + 1);
                frameAnchorY[anim] = (byte)(maxY + 8);
            }
            closeResource();
            System.gc();
        }
        catch(Exception e) { }
    }

    /**
     * Recolours the stored team images into frameImages from slot from onward (to images), mapping
     * palettes[0] onto palettes[palette]. It works only above screenState 2; in lower states
     * drawFrame recolours each image as it is drawn.
     */
    private void applyPalette(int from, int to, int palette)
    {
        if(screenState > 2)
            loadImages(frameImages, from, to, palettes[0], palettes[palette]);
    }

    /**
     * Draws a sprite frame at layout coordinates scaled by 3/2. Frames below 36 are effect images
     * and get 3 extra pixels of y. Any exception, such as a missing image, is dropped and nothing
     * is drawn.
     */
    private void drawFrame(Graphics g, int frame, int x, int y)
    {
        try
        {
            if(frame < 36)
            {
                // Frame 30 is drawn with image 4.
                if(frame == 30)
                    frame = 4;
                g.drawImage(frameImages[frame], x * 3 / 2, y * 3 / 2 + 3, 0);
            } else
            if(screenState < 3)
            {
                // The same 52 stored images serve as frames 36-87 with palette teamIds[0] and
                // as frames 88 onward with teamIds[1]. Each image is copied into chunkBuffer,
                // recoloured and decoded on every draw, then dropped.
                if(frame < 88)
                {
                    chunkLength = imageLengths[frame - 36];
                    chunkBuffer = new byte[chunkLength];
                    System.arraycopy(imageBytes[frame - 36], 0, chunkBuffer, 0, chunkLength);
                    recolorPalette(palettes[0], palettes[teamIds[0]]);
                    recoloredImage = Image.createImage(chunkBuffer, 0, chunkLength);
                    g.drawImage(recoloredImage, x * 3 / 2, y * 3 / 2, 0);
                    recoloredImage = null;
                    chunkBuffer = null;
                } else
                {
                    chunkLength = imageLengths[frame - 36 - 52];
                    chunkBuffer = new byte[chunkLength];
                    System.arraycopy(imageBytes[frame - 36 - 52], 0, chunkBuffer, 0, chunkLength);
                    recolorPalette(palettes[0], palettes[teamIds[1]]);
                    recoloredImage = Image.createImage(chunkBuffer, 0, chunkLength);
                    g.drawImage(recoloredImage, x * 3 / 2, y * 3 / 2, 0);
                    recoloredImage = null;
                    chunkBuffer = null;
                }
            } else
            {
                // From screenState 3 on, team frames come straight from frameImages, recoloured
                // earlier by applyPalette.
                g.drawImage(frameImages[frame], x * 3 / 2, y * 3 / 2, 0);
            }
        }
        catch(Exception e) { }
    }

    // Projects a court position (x, height, depth) onto the screen
    private void drawProjected(Graphics g, int frame, int x, int height, int z)
    {
        // depth is the perspective divisor: z >> 8 whole units taken from viewDistance. Example
        // with viewDistance 620: x 5120 at z 0 gives 5120 * 500 / 620 = 4129, and >> 8 gives 16,
        // so the bottom centre lands at layout x 77.
        int depth = viewDistance - (z >> 8);
        // frameAnchorX and frameAnchorY, filled in loadAnimation, offset the sprite so that the court point
        // is at its bottom centre.
        drawFrame(g, frame, (x * 500 / depth >> 8) + 61 - frameAnchorX[frame],
                (z * 500 / depth - height * 500 / depth >> 8) + screenOriginY - frameAnchorY[frame]);
    }

    /**
     * Same projection as drawProjected with shiftY added to the screen y; team select uses it to
     * place its two players.
     */
    private void drawProjectedShifted(Graphics g, int frame, int x, int height, int z, int shiftY)
    {
        int depth = viewDistance - (z >> 8);
        drawFrame(g, frame, (x * 500 / depth >> 8) + 61 - frameAnchorX[frame],
                (z * 500 / depth - height * 500 / depth >> 8) + screenOriginY - frameAnchorY[frame] + shiftY);
    }

    /**
     * Draws a rounded panel from layout units scaled by 3/2: a white rim one pixel larger, then
     * the fill colour. The clip is reset to 176x208, and the colour is left white for the text
     * that follows.
     */
    public void drawPanel(int x, int y, int width, int height)
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x * 3 / 2 - 1, y * 3 / 2 - 1, width * 3 / 2 + 2, height * 3 / 2 + 2, 12, 12);
        graphics.setColor(12058846);
        graphics.fillRoundRect(x * 3 / 2, y * 3 / 2, width * 3 / 2, height * 3 / 2, 12, 12);
        graphics.setColor(16777215);
    }

    /**
     * Draws count rating markers with frame 30, 9 layout units apart.
     */
    public void drawMarks(Graphics g, int x, int y, int count)
    {
        int n = 0;
        while(n < count)
        {
            drawFrame(g, 30, x, y);
            n++;
            x += 9;
        }
    }

    /**
     * Puts the ball at rest at the origin and clears every shot value. startShot runs with gravity
     * 384, then the velocities and counts it set are zeroed.
     */
    private void resetBall()
    {
        setBallPosition(0, 0, 0);
        prevBallX = ballX;
        prevBallHeight = ballHeight;
        prevBallZ = ballZ;
        setSpeed(2560, 384);
        startShot(0, 0, 0, 0);
        ballVelX = 0;
        ballLift = 0;
        ballVelZ = 0;
        ballLanded = false;
        // -1 means the ball has not landed; updateBall sets 0 or 1 on landing.
        landingSide = -1;
        shotDuration = 0;
        shotElapsed = 0;
        ballScreenX = 0;
        ballScreenY = 0;
        ballShadowY = 0;
        contactX = 0;
        contactHeight = 0;
        contactZ = 0;
        netShot = false;
        powerShot = 0;
        // Full reach until a side plays a reception in the rally.
        hitRange = 1280;
    }

    private void setBallPosition(int ballX, int height, int ballZ)
    {
        this.ballX = ballX;
        ballHeight = (short)height;
        this.ballZ = ballZ;
    }

    // Works out the per-frame velocity that carries the ball to the target;
    // with gravity set, the launch speed may be tuned until the arc peaks at the target height
    private void startShot(int targetX, int targetHeight, int targetZ, int fitHeight)
    {
        shotTargetX = (short)targetX;
        shotTargetHeight = (short)targetHeight;
        shotTargetZ = (short)targetZ;
        shotElapsed = 0;
        fitApex = (byte)fitHeight;
        powerShot = 0;
        int steps;
        if(ballGravity != 0)
        {
            int direction = 0;
            // A zero fitHeight means no tuning: the launch speed in launchSpeed is used as it is,
            // and only the frame count is measured.
            int settled = fitApex == 0 ? 1 : 0;
            search:
            while(true)
            {
                // Each outer pass restarts the flight from ballHeight with the current
                // launchSpeed. Without tuning, counting goes on past the apex until the height is
                // at or below shotTargetHeight; with tuning, the pass that settles stops counting
                // at the apex. Example: height 0, lift 1024, gravity 256 and target 0 take 9
                // ticks.
                this.ballLift = launchSpeed;
                steps = 1;
                int height = this.ballHeight;
                int lift = this.ballLift;
                while(true)
                {
                    height += lift;
                    lift -= ballGravity;
                    step:
                    {
                        if(lift <= 0)
                        {
                            if(settled == 0)
                            {
                                // While tuning, the apex is compared with the target height. An
                                // apex too high lowers launchSpeed by one and an apex too low
                                // raises it, then the simulation reruns. The direction flag stops
                                // the search the first time it would reverse, so it can never loop
                                // between two speeds.
                                if(direction != 2 && height > shotTargetHeight)
                                {
                                    launchSpeed--;
                                    direction = 1;
                                } else
                                if(direction != 1 && height < shotTargetHeight)
                                {
                                    launchSpeed++;
                                    direction = 2;
                                } else
                                {
                                    settled = 1;
                                    fitApex = 0;
                                }
                            } else
                            if(height > shotTargetHeight)
                            {
                                break step;
                            }
                            if(settled != 0)
                                break search;
                            break;
                        }
                    }
                    steps++;
                }
            }
        } else
        {
            // Without gravity the ball flies straight at speed launchSpeed, which must be nonzero
            // here. It takes at least three frames: below 2 the count is raised to 2, then one is
            // added.
            steps = distance(shotTargetX, shotTargetZ, ballX, ballZ) / launchSpeed;
            if(steps < 2)
                steps = 2;
            steps++;
            // A negative ballGravity marks a straight shot; updateBall then keeps ballLift at
            // this fixed descent. For example, a height of 3000 over 3 steps falls 1000 per frame.
            ballGravity = (short)-(this.ballHeight / steps);
            this.ballLift = ballGravity;
        }
        // Integer division truncates toward zero, so the ball can stop up to steps - 1 units short
        // of the target on each axis.
        ballVelX = (short)((shotTargetX - ballX) / steps);
        ballVelZ = (short)((shotTargetZ - ballZ) / steps);
        shotDuration = (byte)steps;
    }

    /**
     * Moves the ball to the contact point found by the last checkPlayerHit, so the next shot
     * starts from there.
     */
    private void moveBallToHit()
    {
        ballX = contactX;
        ballHeight = contactHeight;
        ballZ = contactZ;
    }

    /**
     * Sets the lift and gravity for the next startShot; a gravity of 0 asks for a straight shot.
     */
    private void setSpeed(int lift, int gravity)
    {
        launchSpeed = (short)lift;
        ballGravity = (short)gravity;
    }

    /**
     * Returns 1 when the ball is at depth z or further toward positive depth; callers use it as a
     * facing index.
     */
    private int isBallBeyond(int z)
    {
        return ballZ >= z ? 1 : 0;
    }

    // Checks whether the falling ball meets the given player; returns the kind of contact or 0
    private int checkPlayerHit(int player, int useTarget)
    {
        // Contact is only tested while the ball is level or falling, and not during the net drop
        // or after landing. prevBallX, prevBallHeight and prevBallZ hold the ball's position from
        // before this frame's move, so the test covers the whole path.
        if(ballLift <= 0 && !netShot && !ballLanded)
        {
            int x;
            short height;
            int z;
            // useTarget 1 tests the shot's landing spot on the sand instead of the ball;
            // updatePlayer uses it to skip a dive when the player already stands there.
            if(useTarget == 0)
            {
                x = this.ballX;
                height = this.ballHeight;
                z = this.ballZ;
            } else
            {
                x = shotTargetX;
                height = 0;
                z = shotTargetZ;
            }
            // halfWidth and reach depend on the box: a serve (1) reaches highest, a standing
            // receiver (2) is low but deep, a diver (3) follows its sprite's anchor, and a blocker
            // (6) reaches 6528.
            int halfWidth;
            int reach;
            // The hit box around the player depends on hitBoxType. halfWidth is the sideways reach
            // and reach is the height of the top face above playerHeight.
            switch(hitBoxType[player])
            {
            case 1:
                halfWidth = 2560;
                reach = 6944;
                break;

            case 2:
                halfWidth = 2816;
                reach = 4500;
                break;

            case 3:
                halfWidth = spriteOffsetX[player] * 352;
                reach = frameAnchorY[playerFrame[player]] * 272;
                break;

            case 6:
                halfWidth = 2560;
                reach = 6528;
                break;

            default:
                halfWidth = 2816;
                reach = 6528;
                break;
            }
            // dx and dz give the travel direction, which picks the faces tested below.
            int dx = x - prevBallX;
            int dz = z - prevBallZ;
            int left = posX[player] - halfWidth;
            int right = posX[player] + halfWidth;
            int top = playerHeight[player] + reach;
            int near;
            int far;
            if(hitBoxType[player] == 2)
            {
                int front = -5120;
                int back = this.hitRange;
                // In state 2 the box reaches further forward than back. Players 2 and 3 face the
                // other way, so here and below the box and the travel direction are mirrored.
                if(player >= 2)
                {
                    front = -front;
                    back = -back;
                    dz = -dz;
                }
                near = front + posY[player];
                far = back + posY[player];
            } else
            {
                int depth = 2240;
                if(player >= 2)
                {
                    depth = -depth;
                    dz = -dz;
                }
                near = posY[player] - depth;
                far = posY[player] + depth;
            }
            int hit;
            check:
            {
                // First the top face: in the depth-height plane the path must cross the top edge
                // between near and far, then in the sideways-height plane it must cross it between
                // left and right. The contact is placed 128 above the top.
                if(segmentIntersect(prevBallZ, prevBallHeight, z, height, near, top, far, top) == 1)
                {
                    contactZ = hitX;
                    if(segmentIntersect(prevBallX, prevBallHeight, x, height, left, top, right, top) == 1)
                    {
                        contactHeight = (short)(top + 128);
                        contactX = hitX;
                        hit = 1;
                        break check;
                    }
                }
                // Then the front or back face: a ball travelling toward -z (after mirroring)
                // enters through far, otherwise through near. The contact depth is pushed 128
                // outside that face; 65408 cast to short is -128.
                if(dz < 0)
                {
                    int nudge = player > 1 ? 65408 : 128;
                    if(segmentIntersect(prevBallZ, prevBallHeight, z, height, far, playerHeight[player], far, top) == 1)
                    {
                        contactHeight = hitY;
                        if(segmentIntersect(prevBallX, prevBallZ, x, z, left, far, right, far) == 1)
                        {
                            contactX = hitX;
                            contactZ = (short)(far + nudge);
                            hit = 1;
                            break check;
                        }
                    }
                } else
                {
                    int nudge = player > 1 ? 128 : 65408;
                    if(segmentIntersect(prevBallZ, prevBallHeight, z, height, near, playerHeight[player], near, top) == 1)
                    {
                        contactHeight = hitY;
                        if(segmentIntersect(prevBallX, prevBallZ, x, z, left, near, right, near) == 1)
                        {
                            contactX = hitX;
                            contactZ = (short)(near + nudge);
                            hit = 1;
                            break check;
                        }
                    }
                }
                // Last the left or right face, picked by the sideways direction; the contact is
                // placed 128 outside it.
                if(dx < 0)
                {
                    if(segmentIntersect(prevBallX, prevBallHeight, x, height, right, playerHeight[player], right, top) == 1)
                    {
                        contactHeight = hitY;
                        if(segmentIntersect(prevBallX, prevBallZ, x, z, right, near, right, far) == 1)
                        {
                            contactX = (short)(right + 128);
                            contactZ = hitY;
                            hit = 1;
                        } else
                        {
                            hit = 0;
                        }
                    } else
                    {
                        hit = 0;
                    }
                } else
                if(segmentIntersect(prevBallX, prevBallHeight, x, height, left, playerHeight[player], left, top) == 1)
                {
                    contactHeight = hitY;
                    if(segmentIntersect(prevBallX, prevBallZ, x, z, left, near, left, far) == 1)
                    {
                        contactX = (short)(left - 128);
                        contactZ = hitY;
                        hit = 1;
                    } else
                    {
                        hit = 0;
                    }
                } else
                {
                    hit = 0;
                }
            }
            // Return codes: 4 when powerShot is 1, 3 when airTicks is more than 2 from jumpFrames[0],
            // and 2 when the contact is within half the half-width of the player's centre. States
            // 2 and 4 give 5 for a high contact, for example above 3600 when reach is 4500. Any
            // other contact gives 1.
            if(hit != 0)
            {
                if(hitBoxType[player] != 4 && hitBoxType[player] != 2)
                {
                    if(hitBoxType[player] == 6)
                    {
                        if(powerShot == 1)
                            return 4;
                        if(airTicks[player] < jumpFrames[0] - 2 || airTicks[player] > jumpFrames[0] + 2)
                            return 3;
                        int inner = halfWidth >> 1;
                        if(contactX >= posX[player] - inner && contactX <= posX[player] + inner)
                            return 2;
                    }
                } else
                if(contactHeight > reach * 8 / 10)
                {
                    return 5;
                }
                return 1;
            }
            // No face was crossed: the end point still counts when it lies inside the box. For
            // side 1 near is above far, so the depth test is reversed.
            int inDepth;
            if(player <= 1)
                inDepth = z >= near && z <= far ? 1 : 0;
            else
                inDepth = z <= near && z >= far ? 1 : 0;
            if(x >= left && x <= right && height <= top && height >= playerHeight[player] && inDepth != 0)
            {
                contactX = (short)x;
                contactHeight = (short)height;
                contactZ = (short)z;
                if(hitBoxType[player] != 4 && hitBoxType[player] != 2)
                {
                    if(hitBoxType[player] == 6)
                    {
                        if(powerShot == 1)
                            return 4;
                        if(airTicks[player] < jumpFrames[0] - 2 || airTicks[player] > jumpFrames[0] + 2)
                            return 3;
                        int inner = halfWidth >> 1;
                        if(contactX >= posX[player] - inner && contactX <= posX[player] + inner)
                            return 2;
                    }
                } else
                if(contactHeight > reach * 8 / 10)
                {
                    return 5;
                }
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Moves the ball one tick, then handles bounces after landing, the net drop of a mistimed
     * spike, and the landing itself.
     */
    private void updateBall()
    {
        prevBallX = ballX;
        prevBallHeight = ballHeight;
        prevBallZ = ballZ;
        ballX += ballVelX;
        ballHeight += ballLift;
        ballZ += ballVelZ;
        if(powerShot == 1)
            addAnim(2, ballX, ballHeight, ballZ, 1, true);

        // After landing, each bounce keeps 7/10 of the lift and half the sideways speed, and a
        // lift below 512 becomes 0. From the landing lift 1536 the bounces are 1075, 752 and 526,
        // then the ball rests.
        if(ballLanded)
        {
            if(ballHeight <= 0)
            {
                ballHeight = 0;
                ballVelX = (short)(ballVelX * 5 / 10);
                ballVelZ = (short)(ballVelZ * 5 / 10);
                if(ballScreenX >= -8 && ballScreenX <= 120 && ballScreenY >= -8 && ballScreenY <= 136
                        && launchSpeed == 0) { }
                launchSpeed = (short)(launchSpeed * 7 / 10);
                if(launchSpeed < 512)
                    launchSpeed = 0;
                ballLift = launchSpeed;
            } else
            {
                ballLift -= ballGravity;
            }
            return;
        }
        // netZ is the depth just behind the net on the side the ball came from: moving from z at
        // or above 0 to at or below 0 gives 1472, the other way -1472.
        if(netShot)
        {
            int netZ = 0;
            if(prevBallZ >= 0 && ballZ <= 0)
                netZ = 1472;
            else
            if(prevBallZ <= 0 && ballZ >= 0)
                netZ = -1472;
            // The path must cross the vertical line z = 0 between heights -10 and 16000; the ball
            // then stops at the crossing height, moves back to netZ and falls with gravity 384.
            if(netZ != 0 && segmentIntersect(prevBallZ, prevBallHeight, ballZ, ballHeight, 0, -10, 0, 16000) == 1)
            {
                playSoundEffect(9, 1);
                ballHeight = hitY;
                ballZ = netZ;
                ballVelX = 0;
                ballVelZ = 0;
                ballLift = 0;
                ballGravity = 384;
            }
        }
        if(ballHeight <= 0)
        {
            // A hit box of one of the four players still catches the ball's path this tick, so the
            // landing is not recorded yet.
            if(checkPlayerHit(0, 0) != 0 || checkPlayerHit(1, 0) != 0 || checkPlayerHit(2, 0) != 0
                    || checkPlayerHit(3, 0) != 0)
                return;
            ballHeight = 0;
            // A straight shot, marked by a ballGravity of zero or below, bounces only slightly.
            // An arcing shot, or a ball dropped by the net, bounces with lift 1536.
            if(ballGravity <= 0)
                setSpeed(128, 32);
            else
                setSpeed(1536, 448);
            ballLift = launchSpeed;
            shotElapsed = 0;
            // landingSide records the half where the ball landed: 1 for z at or below zero.
            landingSide = (byte)(ballZ <= 0 ? 1 : 0);
            netShot = false;
            ballLanded = true;
        } else
        {
            if(ballGravity >= 0)
                ballLift -= ballGravity;
            else
                ballLift = ballGravity;
            shotElapsed++;
        }
    }

    /**
     * Resets one player to stand at the origin with no motion or input and to play action 0.
     * Player 0 gets flag 0x20, human control; the others lose it.
     */
    private void initPlayer(int playerIdx)
    {
        updateFlags(playerIdx, 512, 0);
        placePlayer(playerIdx, 0, 0, 0);
        velX[playerIdx] = 0;
        jumpLift[playerIdx] = 0;
        velY[playerIdx] = 0;
        savedVelX[playerIdx] = velX[playerIdx];
        setTargetX(playerIdx, 0);
        setTargetZ(playerIdx, 0);
        bulletVx[playerIdx] = 0;
        bulletVy[playerIdx] = 0;
        currentAction[playerIdx] = 1;
        setAction(playerIdx, 0, 0, 0);
        actionStatus[playerIdx] = 1;
        actionStatusBit[playerIdx] = 0;
        setMode(playerIdx, 0);
        controlMode[playerIdx] = 2;
        setPlayerKeys(playerIdx, 0, 0);
        playerScreenX[playerIdx] = 120;
        playerScreenY[playerIdx] = 120;
        spriteOffsetX[playerIdx] = 0;
        spriteOffsetY[playerIdx] = 0;
        spriteShiftX[playerIdx] = 0;
        playerShadowY[playerIdx] = 0;
        idleDelay[playerIdx] = -1;
        idleAnimTimer[playerIdx] = 30;
        idleAction[playerIdx] = 30;
        idleAnimSet[playerIdx] = 6;
        playerFacing[playerIdx] = 1;
        spikeTiming[playerIdx] = 0;
        runDelay[playerIdx] = 10;
        knockbackTimer[playerIdx] = 5;
        hitBoxType[playerIdx] = 0;
        airTicks[playerIdx] = 0;
        moveDelay[playerIdx] = 0;
        if(playerIdx == 0)
            updateFlags(playerIdx, 32, 65535);
        else
            updateFlags(playerIdx, 0, -33);
    }

    private void placePlayer(int playerIdx, int newX, int newHeight, int newZ)
    {
        posX[playerIdx] = (short)newX;
        playerHeight[playerIdx] = (short)newHeight;
        posY[playerIdx] = (short)newZ;
        setTargetX(playerIdx, newX);
        setTargetZ(playerIdx, newZ);
    }

    private void setTargetX(int playerIdx, int goalX)
    {
        moveTargetX[playerIdx] = (short)goalX;
        updateFlags(playerIdx, 0, -513);
    }

    private void setTargetZ(int playerIdx, int goalZ)
    {
        moveTargetY[playerIdx] = (short)goalZ;
        updateFlags(playerIdx, 0, -513);
    }

    private void moveTowardBall(int playerIdx, int goalX, int goalZ)
    {
        int dist = distance(posX[playerIdx], posY[playerIdx], goalX, goalZ);
        int dirX;
        int dirZ;
        if(dist == 0)
        {
            dirX = 0;
            dirZ = 0;
        } else
        {
            dirX = (goalX - posX[playerIdx] << 8) / dist;
            dirZ = (goalZ - posY[playerIdx] << 8) / dist;
        }
        velX[playerIdx] = (short)(dirX * 10);
        velY[playerIdx] = (short)(dirZ * 10);
        updateFlags(playerIdx, 128, 65535);
    }

    private void setPlayerMove(int playerIdx, int goalX, int goalZ, int jumpKind)
    {
        setTargetX(playerIdx, goalX);
        setTargetZ(playerIdx, goalZ);
        // jumpFrames[jumpKind] is the number of frames the move takes and must be nonzero.
        byte frames = jumpFrames[jumpKind];
        velX[playerIdx] = (short)((goalX - posX[playerIdx]) / frames);
        velY[playerIdx] = (short)((goalZ - posY[playerIdx]) / frames);
        updateFlags(playerIdx, 64, 65535);
        jumpLift[playerIdx] = jumpSpeeds[jumpKind];
        airTicks[playerIdx] = 0;
    }

    private void applyPlayerInput(int playerIdx, int heldMask, int pressedMask)
    {
        // controlMode 1 takes the given aim and 2 clears it. Any other value uses pressedKeys and
        // newKeys when flag 0x20 is set.
        switch(controlMode[playerIdx])
        {
        case 1: 
            setPlayerKeys(playerIdx, heldMask, pressedMask);
            break;

        case 2: 
            setPlayerKeys(playerIdx, 0, 0);
            break;

        default:
            if((playerFlags[playerIdx] & 0x20) != 0)
                setPlayerKeys(playerIdx, pressedKeys, newKeys);
            else
                setPlayerKeys(playerIdx, heldMask, pressedMask);
            break;
        }
    }

    private void setPlayerKeys(int playerIdx, int heldMask, int pressedMask)
    {
        moveInput[playerIdx] = heldMask;
        actionInput[playerIdx] = pressedMask;
    }

    private int moveKeysToTarget(int playerIdx)
    {
        // While moveDelay counts down, the player does not move.
        if(moveDelay[playerIdx] > 0)
        {
            moveDelay[playerIdx]--;
            return 0;
        }
        if((playerFlags[playerIdx] & 0x200) != 0 || (playerFlags[playerIdx] & 0x80) != 0)
            return 0;
        int moveKeys = 0;
        if((playerFlags[playerIdx] & 0x40) == 0)
        {
            if(moveTargetX[playerIdx] < posX[playerIdx])
                moveKeys |= 0x2010;
            else
            if(moveTargetX[playerIdx] > posX[playerIdx])
                moveKeys |= 0x4040;
            if(moveTargetY[playerIdx] < posY[playerIdx])
                moveKeys |= 0x1004;
            else
            if(moveTargetY[playerIdx] > posY[playerIdx])
                moveKeys |= 0x8100;
        }
        if(moveKeys == 0)
            updateFlags(playerIdx, 512, 65535);
        return moveKeys;
    }

    private boolean isPlayerIdle(int playerIdx)
    {
        return (playerFlags[playerIdx] & 0x40) == 0 && (playerFlags[playerIdx] & 0x80) == 0 && (actionStatus[playerIdx] & 0x800) == 0 && (actionStatus[playerIdx] & 0x1000) == 0
                && (actionStatus[playerIdx] & 0x2000) == 0;
    }
    private static final int FIELD_HALF_WIDTH = 0x3800;

    // returns 1 when, near the end of the ball's flight, the ball lies outside the area this unit can reach
    private byte isBallOutOfReach(int unit) {
        if ((playerFlags[unit] & 0x80) != 0) {
            return 0;
        }
        int remaining = shotDuration - shotElapsed;
        if (remaining <= 4) {
            int side = unit >> 1;
            if (remaining > 0) {
                remaining--;
            } else {
                remaining = 0;
            }
            int reachX = (velX[unit] >= 0 ? velX[unit] : -velX[unit]) * remaining + 2816;
            int minX = posX[unit] - reachX;
            int maxX = posX[unit] + reachX;
            int reachY = (velY[unit] >= 0 ? velY[unit] : -velY[unit]) * remaining;
            int frontReach = reachY + hitRange;
            int backReach = reachY + 5120;
            int inRangeY;
            // Side 0 (units 0 and 1) reaches hitRange plus the speed term toward +y and 5120
            // toward -y; side 1 is mirrored. The bounds are strict, so a ball exactly on one is
            // out of reach.
            if (side == 0) {
                int minY = posY[unit] - backReach;
                int maxY = posY[unit] + frontReach;
                inRangeY = shotTargetZ > minY && shotTargetZ < maxY ? 1 : 0;
            } else {
                int maxY = posY[unit] + backReach;
                int minY = posY[unit] - frontReach;
                inRangeY = shotTargetZ < maxY && shotTargetZ > minY ? 1 : 0;
            }
            if (shotTargetX <= minX || shotTargetX >= maxX || inRangeY == 0) {
                return 1;
            }
        }
        return 0;
    }

    // 0: heading mostly toward -y, 1: mostly toward +y, otherwise 3 for +x and 2 for -x
    private int classifyDirection(int x, int y, int toX, int toY, int threshold) {
        int dist = distance(toX, toY, x, y);
        int vx;
        int vy;
        if (dist == 0) {
            vx = 0;
            vy = 0;
        } else {
            vx = (toX - x << 8) / dist;
            vy = (toY - y << 8) / dist;
        }
        // dot product with the direction (0, -256)
        int dot = vx * 0 + vy * -256;
        int val = dot >> 8;
        if (val > threshold) {
            return 0;
        }
        if (val < -threshold) {
            return 1;
        }
        return toX >= x ? 3 : 2;
    }

    // keep only the bits in keepMask, then set setBits on one unit's flags
    private void updateFlags(int unit, int setBits, int keepMask) {
        playerFlags[unit] &= keepMask;
        playerFlags[unit] |= setBits;
    }

    private void setMode(int unit, int newMode) {
        playerMode[unit] = (byte) newMode;
    }

    private void setAction(int unit, int newAction, int timingSet, int statusBit) {
        if (currentAction[unit] != newAction) {
            currentAction[unit] = (byte) newAction;
            durationSet[unit] = (byte) timingSet;
            actionStep[unit] = 0;
            if ((playerFlags[unit] & 0x04) != 0)
                updateFlags(unit, 0, -0x08);
            // actionStatusBit holds the status bit of the action being replaced, so clearing it here
            // ends that action's status before the new one starts.
            actionStatus[unit] &= ~actionStatusBit[unit];
            // Only an action whose first frame has a negative (flagged) duration sets flag bits
            // 0x07 and records statusBit. statusBit is the status bit that is cleared again at the 127
            // end marker. Otherwise actionStatusBit is 0, and this code never clears that status bit
            // on its own.
            if (this.loadFrame(unit, newAction, timingSet, 0) == 0) {
                actionStatusBit[unit] = 0;
            } else {
                updateFlags(unit, 0x07, 0xffff);
                actionStatusBit[unit] = statusBit;
            }
        }
    }

    private void moveUnitPair(int firstUnit) {
        int secondUnit = firstUnit + 1;
        int member = 0;
        while (member < 2) {
            int pairUnit = firstUnit + member;
            // below zero: reset height, motion and state
            if (playerHeight[pairUnit] < 0) {
                playerHeight[pairUnit] = 0;
                velX[pairUnit] = 0;
                jumpLift[pairUnit] = 0;
                velY[pairUnit] = 0;
                updateFlags(pairUnit, 0x00, 0xffffffbf);
                airTicks[pairUnit] = 0;
                actionStatus[pairUnit] &= ~0x440;
                setMode(pairUnit, 0);
            }
            // pairUnit >> 1 ^ 0x01 is the opposing side, since the shift binds tighter than xor. A
            // grounded unit without flag 0x40 or 0x80 gets flag 0x400 when landingSide names that
            // side.
            if (playerHeight[pairUnit] <= 0 && landingSide == (pairUnit >> 1 ^ 0x01) && (playerFlags[pairUnit] & 0x40) == 0) {
                if ((playerFlags[pairUnit] & 0x80) == 0) {
                    this.setPlayerMove(pairUnit, posX[pairUnit], posY[pairUnit], 0);
                    updateFlags(pairUnit, 1 << 10, 0xffff);
                }
            }
            // on the ground with 0x800 set: hold flag 0x40 for knockbackTimer ticks, then switch to 0x2000
            if ((actionStatus[pairUnit] & 0x800) != 0 && playerHeight[pairUnit] == 0) {
                // knockbackTimer is used up one tick per grounded call. A timer already at 0 switches
                // to 0x2000 on the first grounded tick.
                if (knockbackTimer[pairUnit] > 0) {
                    updateFlags(pairUnit, 0x40, 0xffff);
                    knockbackTimer[pairUnit]--;
                } else {
                    actionStatus[pairUnit] &= -0x801;
                    actionStatus[pairUnit] |= 0x2000;
                    updateFlags(pairUnit, 0x00, 0xffffffbf);
                }
            }
            member++;
        }
        int x1 = posX[firstUnit];
        int y1 = posY[firstUnit];
        int x2 = posX[secondUnit];
        int y2 = posY[secondUnit];
        int gapX = x1 - x2;
        int gapY = y1 - y2;
        int absX = (gapX < 0) ? -gapX : gapX;
        if (absX < 4096 && ((gapY < 0) ? -gapY : gapY) < 1280) {
            // if both are standing still, move them apart instead of crossing
            if (velX[firstUnit] == 0 && velY[firstUnit] == 0 && velX[secondUnit] == 0 && velY[secondUnit] == 0) {
                // Example with the first unit on the left: x1 = -500 and x2 = 500 give absX = 1000
                // and overlap = 1548, so x1 = -2048 and x2 = 2048, exactly 4096 apart. With the
                // first unit on the right, the push is mirrored.
                int overlap = 0x1000 - absX >> 1;
                if (gapX > 0)
                    overlap = -overlap;
                x1 -= overlap;
                x2 += overlap + overlap % 2;
            } else {
                // units are touching while moving; only units without flag 0x40 and not in modes 4, 1 or 2
                // are pushed by the other one's motion
                boolean firstMovable = true;
                if ((playerFlags[firstUnit] & 0x40) != 0 || playerMode[firstUnit] == 4 || playerMode[firstUnit] == 1
                        || playerMode[firstUnit] == 2)
                    firstMovable = false;
                boolean secondMovable = true;
                if ((playerFlags[secondUnit] & 0x40) != 0 || playerMode[secondUnit] == 4 || playerMode[secondUnit] == 1
                        || playerMode[secondUnit] == 2)
                    secondMovable = false;
                boolean pushFirst;
                if (secondMovable) {
                    pushFirst = firstMovable;
                } else {
                    x1 -= velX[firstUnit];
                    y1 -= velY[firstUnit];
                    pushFirst = true;
                }
                if (pushFirst) {
                    x1 += velX[secondUnit];
                    y1 += velY[secondUnit];
                    if (velY[secondUnit] != 0)
                        x1 += (gapX >= 0) ? 0x200 : -0x200;
                    if (velX[secondUnit] != 0)
                        y1 += (gapY >= 0) ? 0xa0 : -0xa0;
                }
                boolean pushSecond;
                if (firstMovable) {
                    pushSecond = secondMovable;
                } else {
                    x2 -= velX[secondUnit];
                    y2 -= velY[secondUnit];
                    pushSecond = true;
                }
                if (pushSecond) {
                    x2 += velX[firstUnit];
                    y2 += velY[firstUnit];
                    if (velY[firstUnit] != 0)
                        x2 += (gapX >= 0) ? -0x200 : 0x200;
                    if (velX[firstUnit] != 0)
                        y2 += (gapY >= 0) ? -0xa0 : 0xa0;
                }
            }
        }
        // keep everyone inside the field borders
        int moveX1 = 0;
        int moveX2 = 0;
        int moveY1 = 0;
        int moveY2 = 0;
        if (x1 > FIELD_HALF_WIDTH)
            moveX1 = FIELD_HALF_WIDTH - x1;
        else if (x1 < -FIELD_HALF_WIDTH)
            moveX1 = -((x1 + FIELD_HALF_WIDTH));
        if (x2 > FIELD_HALF_WIDTH)
            moveX2 = FIELD_HALF_WIDTH - x2;
        else if (x2 < -FIELD_HALF_WIDTH)
            moveX2 = -((x2 + FIELD_HALF_WIDTH));
        switch (firstUnit) {
            case 0:
            case 1:
                if (y1 > 0x3600)
                    moveY1 = 0x3600 - y1;
                else if (y1 < 0x6c0)
                    moveY1 = 0x6c0 - y1;
                if (y2 > 0x3600) {
                    moveY2 = 0x3600 - y2;
                    break;
                }
                if (y2 < 0x6c0) {
                    moveY2 = 0x6c0 - y2;
                }
                break;
            default:
                if (y1 > -1728)
                    moveY1 = -((y1 + 1728));
                else if (y1 < -13824)
                    moveY1 = -((y1 + 13824));
                if (y2 > -1728)
                    moveY2 = -((y2 + 1728));
                else if (y2 < -13824)
                    moveY2 = -((y2 + 13824));
                break;
        }
        int nx1 = x1 + moveX1;
        int nx2 = x2 + moveX2;
        int ny1 = y1 + moveY1;
        int ny2 = y2 + moveY2;
        int ncx = nx1 - nx2;
        int ncy = ny1 - ny2;
        if ((ncx < 0 ? -ncx : ncx) < 4096 && (ncy < 0 ? -ncy : ncy) < 1280) {
            nx1 += moveX2;
            nx2 += moveX1;
            ny1 += moveY2;
            ny2 += moveY1;
        }
        posX[firstUnit] = (short) nx1;
        posY[firstUnit] = (short) ny1;
        posX[secondUnit] = (short) nx2;
        posY[secondUnit] = (short) ny2;
    }

    // set the starting frame and animation array for a given action
    private byte loadFrame(int unit, int animAction, int timingSet, int idx) {
        // frame index is the unit's base frame plus the action's frame offset
        this.playerFrame[unit] = (short) (this.spriteBase[unit] + this.actionFrameOffsets[animAction][idx]);
        this.frameTimer[unit] = this.actionDurations[timingSet][idx];
        switch (animAction) {
            case 0x18:
                this.spriteShiftX[unit] = 3;
                break;
            case 0x19:
                this.spriteShiftX[unit] = -3;
                break;
            default:
                this.spriteShiftX[unit] = 0;
        }
        // a negative duration marks a flagged frame: store it as positive and report it
        if (frameTimer[unit] < 0) {
            frameTimer[unit] = (byte) (-frameTimer[unit]);
            return 1;
        }
        return 0;
    }

    private void updateUnitAnimation(int unit) {
        // figure out which way idle animation should face if not doing something else
        if ((actionStatus[unit] & 0x100) == 0
                && (actionStatus[unit] & 0x1000) == 0
                && (actionStatus[unit] & 0x2000) == 0
                && (actionStatus[unit] & 0x20) == 0
                && (actionFlags & 0x20) == 0) {
            // Facing is recomputed only when no directed action is active. When teamStates for the
            // unit's side is above 2, the facing comes from isBallBeyond.
            if (teamStates[unit >> 1] > 2)
                playerFacing[unit] = (byte) this.isBallBeyond(posY[unit]);
            else {
                switch (unit) {
                    case 0:
                    case 1:
                        playerFacing[unit] = 0;
                        break;
                    default:
                        playerFacing[unit] = 1;
                        break;
                }
            }
        }

        boolean busy = true;
        // Earlier tests win, so a unit with both 0x08 and 0x04 plays only the 0x08 action. Actions
        // with (unit >> 1) added come in side pairs, and those with playerFacing added come in facing
        // pairs.
        if ((actionStatus[unit] & 0x08) != 0) {
            setAction(unit, 4 + (unit >> 1), 1, 8);
        } else if ((actionStatus[unit] & 0x04) != 0) {
            setAction(unit, 2 + (unit >> 1), 0, 4);
        } else if ((actionStatus[unit] & 0x800) != 0) {
            this.setAction(unit, 35 + (unit >> 1), 9, 2048);
        } else if ((actionStatus[unit] & 0x400) != 0) {
            setAction(unit, 22 + (unit >> 1), 4, 1024);
        } else if ((actionStatus[unit] & 0x40) != 0) {
            setAction(unit, 26 + (unit >> 1), 0x0, 64);
        } else if ((actionStatus[unit] & 0x80) != 0) {
            setAction(unit, 28 + (unit >> 1), 5, 128);
        } else if ((actionStatus[unit] & 0x100) != 0) {
            this.setAction(unit, 18 + playerFacing[unit], 0, 256);
        } else if ((actionStatus[unit] & 0x10) != 0) {
            this.setAction(unit, 16 + playerFacing[unit], 4, 16);
        } else if ((actionStatus[unit] & 0x2000) != 0) {
            this.setAction(unit, 39 + playerFacing[unit], 11, 8192);
        } else if ((actionStatus[unit] & 0x1000) != 0) {
            this.setAction(unit, 37 + playerFacing[unit], 10, 4096);
        } else if ((actionStatus[unit] & 0x20) != 0) {
            this.setAction(unit, 22 + playerFacing[unit], 4, 32);
        } else if ((actionStatus[unit] & 0x2) != 0) {
            int newAction = 0;
            int newTimingSet = 0;
            if (runDelay[unit] == 0) {
                playerFacing[unit] = (byte) this.classifyDirection(0, 0, velX[unit], velY[unit], 192);
                // the animation set depends on the unit's type and its direction of motion
                switch (teamSpeed[teamIds[unit >> 1]]) {
                    case 1:
                    case 2:
                        newAction = 12 + playerFacing[unit];
                        newTimingSet = 2;
                        break;
                    case 0:
                    default:
                        newAction = 8 + playerFacing[unit];
                        newTimingSet = 3;
                }
            } else {
                switch (unit) {
                    case 0:
                    case 1:
                        playerFacing[unit] = (byte) (velY[unit] > 0 ? 1 : 0);
                        break;
                    default:
                        playerFacing[unit] = (byte) (velY[unit] < 0 ? 0 : 1);
                        break;
                }
                newAction = 6 + playerFacing[unit];
                newTimingSet = 2;
            }
            setAction(unit, newAction, newTimingSet, 2);
        } else if ((actionStatus[unit] & 0x200) != 0) {
            this.setAction(unit, this.idleAction[unit], this.idleAnimSet[unit], 512);
            busy = false;
        } else {
            if ((playerFlags[unit] & 0x08) != 0)
                updateFlags(unit, 0, -9);
            setAction(unit, 0 + playerFacing[unit], 0, 1);
            busy = false;
        }
        // while landingSide is set, free units play animation 33 or 34 depending on their side
        if (landingSide != -1 && ((playerFlags[unit] & 0x40) == 0 || (playerFlags[unit] & 0x400) != 0)
                && (playerFlags[unit] & 0x80) == 0) {
            byte aniIndex;
            switch (unit) {
                case 0:
                case 1:
                    aniIndex = (byte) (landingSide != 0 ? 33 : 34);
                    break;
                default:
                    aniIndex = (byte) (landingSide != 0 ? 34 : 33);
                    break;
            }
            setAction(unit, aniIndex, 0, 1);
            busy = true;
        }
        // count down to the next random animation, or pick a new one with its delay and duration
        if (!busy && idleDelay[unit] >= 0) {
            if (idleDelay[unit] > 0) {
                // idleDelay counts down only on ticks where stateTimer is 0. Reaching 0 raises
                // status 0x200, which plays the chosen animation while idleAnimTimer counts down
                // every tick. At cooldown 0 the value -1 forces a re-roll.
                if (stateTimer == 0)
                    idleDelay[unit]--;
                if (idleDelay[unit] == 0)
                    actionStatus[unit] |= 0x200;
            } else if (idleAnimTimer[unit] > 0) {
                idleAnimTimer[unit]--;
            } else {
                idleDelay[unit] = -1;
            }
        } else {
            actionStatus[unit] &= ~0x200;
            if (screenState == 4)
                idleDelay[unit] = (byte) (20 + (random.nextInt() >>> 1) % 20);
            else
                idleDelay[unit] = (byte) (10 + (random.nextInt() >>> 1) % 5);
            if (screenState == 3) {
                idleAnimTimer[unit] = (byte) (20 + (random.nextInt() >>> 1) % 15);
                int pick = (random.nextInt() >>> 1) % 2;
                idleAction[unit] = (byte) (41 + pick);
                idleAnimSet[unit] = (byte) (12 + pick);
            } else {
                idleAnimTimer[unit] = (byte) (30 + (random.nextInt() >>> 1) % 20);
                int pick = (random.nextInt() >>> 1) % 3;
                idleAction[unit] = (byte) (30 + pick);
                idleAnimSet[unit] = (byte) (6 + pick);
            }
        }
        // play out an action one frame at a time
        if (frameTimer[unit] == 127)
            return;
        if (frameTimer[unit] == 0) {
            // time to advance to the next frame
            actionStep[unit]++;
            int animAction = this.currentAction[unit];
            int timingSet = this.durationSet[unit];
            int frame = this.actionStep[unit];
            // 126 marks a loop back to the first frame
            if (this.actionDurations[timingSet][frame] == 126) {
                this.actionStep[unit] = 0;
                frame = this.actionStep[unit];
            }
            this.loadFrame(unit, animAction, timingSet, frame);
            // 127 marks the end of the action: clear its status bits
            if (this.actionDurations[timingSet][frame] == 127) {
                if ((playerFlags[unit] & 0x04) != 0)
                    this.updateFlags(unit, 0, -8);
                this.actionStatus[unit] &= ~this.actionStatusBit[unit];
                return;
            }
        }
        // decrease duration on current frame
        frameTimer[unit]--;
    }

    private void projectToScreen(Graphics g, int unit) {
        // these bounds values are not used
        int spriteLeft = this.playerScreenX[unit] - this.spriteOffsetX[unit];
        int spriteTop = this.playerScreenY[unit] - this.spriteOffsetY[unit];
        if (spriteLeft < 0) {
            int clipped = 0;
        }
        if (spriteTop < 0) {
            int clipped = 0;
        }
        int shadowLeft = this.playerScreenX[unit] - 13;
        int shadowTop = this.playerShadowY[unit] - 6;
        if (shadowLeft < 0) {
            int clipped = 0;
        }
        if (shadowTop < 0) {
            int clipped = 0;
        }
        // convert a world-space position to screen coordinates
        short worldY = posY[unit];
        // depth must stay positive, so viewDistance has to exceed posY >> 8 for every unit, or the
        // divisions fail or flip sign. For side 0, posY >> 8 reaches 54.
        int depth = this.viewDistance - (worldY >> 8);
        // Example: posX = 2560 at depth 100 gives 2560 * 500 / 100 = 12800, and >> 8 gives 50, so
        // x = 111 plus spriteShiftX.
        this.playerScreenX[unit] = (short) ((posX[unit] * 500 / depth >> 8) + 61 + this.spriteShiftX[unit]);
        // Height is subtracted before the shift, so airborne units get a smaller screen y.
        // playerShadowY uses height 0 and stays on the ground line.
        this.playerScreenY[unit] = (short) ((worldY * 500 / depth - playerHeight[unit] * 500 / depth >> 8) + this.screenOriginY);
        this.playerShadowY[unit] = (short) ((worldY * 500 / depth - 0 / depth >> 8) + this.screenOriginY);
        short frame = this.playerFrame[unit];
        this.spriteOffsetX[unit] = this.frameAnchorX[frame];
        this.spriteOffsetY[unit] = this.frameAnchorY[frame];
    }

    private void updatePlayer(int player) {
        int team = player >> 1;
        int opponentTeam = team ^ 1;
        switch (playerMode[player]) {
            case 1:
                if ((actionInput[player] & 0x10020) != 0) {
                    actionStatus[player] |= 4;
                    updateFlags(player, 3, 65535);
                    setSpeed(2560, 384);
                    startShot(posX[player], playerHeight[player], ballZ, 0);
                    setMode(player, 2);
                    setTeamState(team, 1);
                }
                break;
            case 2:
                updateFlags(player, 3, 65535);
                if ((playerFlags[player] & 8) == 0 && (actionInput[player] & 0x1f3fe) != 0) {
                    actionStatus[player] &= ~4;
                    actionStatus[player] |= 8;
                    hitBoxType[player] = 1;
                    if (checkPlayerHit(player, 0) != 0) {
                        moveBallToHit();
                        setMode(player, 0);
                        if ((actionInput[player] & 0x100e) != 0) {
                            setSpeed(3072, 448);
                        } else if ((actionInput[player] & 0x8380) != 0) {
                            setSpeed(2048, 256);
                        } else {
                            setSpeed(2560, 384);
                        }
                        findBestShot(team, actionInput[player], 0, 0);
                        addAnim(3, ballX, ballHeight, ballZ, 2, false);
                        randomizeOffsets(opponentTeam, 1);
                        setTeamState(team, 2);
                        setTeamState(opponentTeam, 3);
                        break;
                    }
                    updateFlags(player, 8, 65535);
                }
                break;
            case 3:
            case 4:
                if ((playerFlags[player] & 0x40) == 0 && (playerFlags[player] & 0x80) == 0 && (actionInput[player] & 0x10020) != 0
                        && checkPlayerHit(player, 1) == 0
                        && distance(posX[player], posY[player], shotTargetX, shotTargetZ) != 0) {
                    actionStatus[player] |= 0x100;
                    playerFacing[player] = (byte) classifyDirection(posX[player], posY[player], shotTargetX, shotTargetZ, 192);
                    moveTowardBall(player, shotTargetX, shotTargetZ);
                }
                break;
            case 5:
                if ((playerFlags[player] & 0x40) == 0 && (playerFlags[player] & 0x80) == 0
                        && shotDuration - jumpFrames[attackKind[team]] - shotElapsed <= 0) {
                    actionStatus[player] |= 0x40;
                    setPlayerMove(player, shotTargetX, shotTargetZ, attackKind[team]);
                    setMode(player, 6);
                    controlMode[player] = 0;
                    spikeTiming[player] = 0;
                }
                break;
            case 6:
                // The hit window opens once, when the ball is due and no window is running.
                // spikeWindow = 5 keeps this block from running again.
                if (spikeWindow == 0 && shotDuration - shotElapsed <= 0) {
                    // Example: prevBallX 2000 and posX 1000 give dx 1000, which is over 640, so the
                    // hit point is clamped to 1640.
                    int dx = prevBallX - posX[player];
                    // the hit point stays within reach of the jumping player
                    if ((dx >= 0 ? dx : -dx) > 640) {
                        if (prevBallX < posX[player]) {
                            ballX = posX[player] - 640;
                        } else {
                            ballX = posX[player] + 640;
                        }
                    } else {
                        ballX = prevBallX;
                    }
                    prevBallX = ballX;
                    // Snaps ballVelX to one of three values: -200, 0 or 200.
                    if (ballVelX < -100) {
                        ballVelX = -200;
                    } else if (ballVelX > 100) {
                        ballVelX = 200;
                    } else {
                        ballVelX = 0;
                    }
                    ballVelZ = 0;
                    spikeWindow = 5;
                }
                // airTicks counts airborne ticks. Within 3 ticks of the table value the player
                // hangs: velX is parked in savedVelX and restored when the hit resolves.
                if ((playerFlags[player] & 0x100) == 0 && jumpFrames[attackKind[team]] - airTicks[player] <= 3) {
                    savedVelX[player] = velX[player];
                    velX[player] = 0;
                    velY[player] = 0;
                    // Hang gravity is a fifth of the current rise. A jumpLift of 2000 gives 400
                    // per tick instead of 256.
                    hangGravity = (short) (jumpLift[player] / 5);
                    updateFlags(player, 256, 65535);
                }
                // The window runs for 5 ticks, at spikeWindow 5 down to 1. A press when spikeWindow
                // is 3 gives result 4 and any other press gives 3. A press made before the window
                // opened (result 2) becomes 5. If no press comes by the end, the result is 1.
                if (spikeWindow > 0) {
                    if ((actionInput[player] & 0x1f3fe) != 0) {
                        if (spikeWindow == 3) {
                            spikeTiming[player] = 4;
                        } else {
                            spikeTiming[player] = 3;
                        }
                    }
                    if (spikeTiming[player] == 2) {
                        spikeTiming[player] = 5;
                    }
                    spikeWindow--;
                    if (spikeTiming[player] == 0 && spikeWindow == 0) {
                        spikeTiming[player] = 1;
                    }
                } else if ((actionInput[player] & 0x1f3fe) != 0) {
                    spikeTiming[player] = 2;
                }
                if (spikeTiming[player] != 1 && spikeTiming[player] != 5 && spikeTiming[player] != 3 && spikeTiming[player] != 4) {
                    break;
                }
                velX[player] = savedVelX[player];
                spikeWindow = 0;
                updateFlags(player, 0, -257);
                actionStatus[player] &= ~0x40;
                actionStatus[player] |= 0x80;
                switch (spikeTiming[player]) {
                    case 1:
                        setBallPosition(prevBallX, ballHeight, prevBallZ);
                        setSpeed(spikeSpeeds[teamPower[teamIds[team]]], 0);
                        startShot(prevBallX, 0, -posY[player], 0);
                        netShot = true;
                        break;
                    case 5:
                        {
                            setSpeed(2048, 384);
                            findBestShot(team, 65568, 0, 0);
                            break;
                        }
                    default:
                        if (attackKind[team] == 0) {
                            if ((actionInput[player] & 0x8380) != 0) {
                                setSpeed(1024, 256);
                                spikeTiming[player] = 3;
                            } else {
                                short speed = spikeTiming[player] != 3
                                        ? perfectSpikeSpeeds[teamPower[teamIds[team]]]
                                        : spikeSpeeds[teamPower[teamIds[team]]];
                                int scale = 10;
                                if ((actionInput[player] & 0x100e) != 0) {
                                    scale += 2;
                                }
                                if ((actionInput[player] & 0x6050) != 0) {
                                    scale++;
                                }
                                setSpeed(speed * scale / 10, 0);
                            }
                            findBestShot(team, actionInput[player], 0, 0);
                        } else {
                            setSpeed(0, spikeTiming[player] != 3
                                    ? perfectBackAttackGravities[teamPower[teamIds[team]]]
                                    : backAttackGravities[teamPower[teamIds[team]]]);
                            findBestShot(team, actionInput[player] | 0x1004, 0, 0);
                        }
                        if (spikeTiming[player] == 4) {
                            if ((playerFlags[player] & 0x20) != 0) {
                                powerShotCount++;
                            }
                            powerShot = 1;
                        }
                        break;
                }
                if (team == 0 && twoHitMode[team] != 0 && spikeTiming[player] != 1) {
                    twoHitCount++;
                }
                addAnim(3, ballX, ballHeight, ballZ, 2, false);
                switch (player) {
                    case 0:
                        {
                            int partner = 1;
                            break;
                        }
                    case 1:
                        {
                            int partner = 0;
                            break;
                        }
                    case 2:
                        {
                            int partner = 3;
                            break;
                        }
                    default:
                        {
                            int partner = 2;
                            break;
                        }
                }
                if (team == 0) {
                    if ((playerFlags[player] & 0x20) == 0) {
                        // The check is made before adding, so twoHitChance can reach 114 (99 + 15). That
                        // still fits in a byte.
                        if (twoHitChance < 100) {
                            twoHitChance += 15;
                        }
                    } else {
                        twoHitChance = 10;
                    }
                }
                randomizeOffsets(opponentTeam, 3);
                actionFlags &= 0xfe;
                setMode(player, 0);
                setTeamState(team, 2);
                receivingTeam = (byte) opponentTeam;
                break;
            case 7:
                break;
            case 8:
                if ((playerFlags[player] & 0x200) == 0) {
                    break;
                }
                setMode(player, 9);
            case 9:
                {
                    if (attackKind[opponentTeam] != 0) {
                        break;
                    }
                    int first;
                    int second;
                    if (opponentTeam == 0) {
                        first = 0;
                        second = 1;
                    } else {
                        first = 2;
                        second = 3;
                    }
                    if (playerMode[first] == 6 && airTicks[first] < 3 || playerMode[second] == 6 && airTicks[second] < 3) {
                        break;
                    }
                    actionInput[player] |= 0x10020;
                }
            default:
                if ((playerFlags[player] & 0x40) == 0 && (playerFlags[player] & 0x80) == 0 && (actionInput[player] & 0x10020) != 0) {
                    switch (teamStates[team]) {
                        case 2:
                        case 3:
                            {
                                int ballOnOwnSide;
                                if (team == 0) {
                                    ballOnOwnSide = ballZ < 0 ? 1 : 0;
                                } else {
                                    ballOnOwnSide = ballZ > 0 ? 1 : 0;
                                }
                                if (ballOnOwnSide != 0 && posY[player] <= 3456 && posY[player] >= -3456) {
                                    actionStatus[player] |= 0x400;
                                    setPlayerMove(player, posX[player], 1728, 0);
                                    setMode(player, 7);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                break;
        }
        if ((playerFlags[player] & 0x40) != 0) {
            // airborne
            playerHeight[player] += jumpLift[player];
            if ((actionStatus[player] & 0x800) != 0) {
                jumpLift[player] -= 256;
            } else {
                jumpLift[player] -= (playerFlags[player] & 0x100) != 0 ? hangGravity : 256;
            }
            airTicks[player]++;
            runDelay[player] = 10;
        } else if ((playerFlags[player] & 0x80) != 0) {
            // sliding to a halt
            velX[player] = (short) (velX[player] * 7 / 10);
            velY[player] = (short) (velY[player] * 7 / 10);
            if (velX[player] < 256 && velX[player] > -256 && velY[player] < 256 && velY[player] > -256
                    || (actionStatus[player] & 0x1000) != 0) {
                updateFlags(player, 0, -129);
                if ((playerFlags[player] & 0x200) != 0) {
                    setTargetX(player, posX[player]);
                    setTargetZ(player, posY[player]);
                }
                // moveDelay grows by 3 with each stop, so the offset accumulates.
                moveDelay[player] += 3;
                velX[player] = 0;
                velY[player] = 0;
                actionStatus[player] &= ~0x100;
            }
            runDelay[player] = 10;
            addAnim(1, posX[player] + velX[player], playerHeight[player], posY[player] + velY[player], 0, true);
        } else {
            int pushing = 0;
            if ((playerFlags[player] & 1) == 0 && (moveInput[player] & 0x6050) != 0) {
                pushing = 1;
            }
            if ((playerFlags[player] & 2) == 0 && (moveInput[player] & 0x9104) != 0) {
                pushing = 1;
            }
            if (pushing != 0) {
                // runDelay counts down from 10 while a direction is held, so running starts on the
                // 11th tick of holding. Releasing resets it.
                if (runDelay[player] > 0) {
                    runDelay[player]--;
                }
            } else {
                runDelay[player] = 10;
            }
            // after holding a direction long enough the player runs
            short speed;
            if (runDelay[player] == 0) {
                speed = runSpeeds[teamSpeed[teamIds[team]]];
            } else {
                speed = walkSpeeds[teamSpeed[teamIds[team]]];
            }
            // Bits 1 and 2 of playerFlags lock the X and Y axes. A locked axis gets zero velocity.
            if ((playerFlags[player] & 1) == 0) {
                if ((moveInput[player] & 0x2092) != 0) {
                    velX[player] = (short) -speed;
                } else if ((moveInput[player] & 0x4248) != 0) {
                    velX[player] = speed;
                } else {
                    velX[player] = 0;
                }
            } else {
                velX[player] = 0;
            }
            if ((playerFlags[player] & 2) == 0) {
                if ((moveInput[player] & 0x100e) != 0) {
                    velY[player] = (short) -speed;
                } else if ((moveInput[player] & 0x8380) != 0) {
                    velY[player] = speed;
                } else {
                    velY[player] = 0;
                }
            } else {
                velY[player] = 0;
            }
            if (velX[player] == 0 && velY[player] == 0) {
                actionStatus[player] &= ~2;
                actionStatus[player] |= 1;
            } else {
                actionStatus[player] &= ~1;
                actionStatus[player] |= 2;
            }
        }
        posX[player] += velX[player];
        posY[player] += velY[player];
        // do not overshoot the target position
        if (((playerFlags[player] & 0x20) == 0 || controlMode[player] == 1) && (playerFlags[player] & 0x40) == 0 && (playerFlags[player] & 0x80) == 0) {
            if (velX[player] > 0) {
                if (posX[player] > moveTargetX[player]) {
                    posX[player] = moveTargetX[player];
                }
            } else if (velX[player] < 0 && posX[player] < moveTargetX[player]) {
                posX[player] = moveTargetX[player];
            }
            if (velY[player] > 0) {
                if (posY[player] > moveTargetY[player]) {
                    posY[player] = moveTargetY[player];
                }
            } else if (velY[player] < 0 && posY[player] < moveTargetY[player]) {
                posY[player] = moveTargetY[player];
            }
        }
    }

    /**
     * Resets team id. The active player index is 0 for team 0 and 3 for team 1, and it is copied
     * into teamServer.
     */
    private void resetTeam(int id) {
        teamScores[id] = 0;
        setTeamState(id, 2);
        teamServer[id] = (byte) (id != 0 ? 3 : 0);
        nextHitter[id] = teamServer[id];
        twoHitMode[id] = 0;
        attackKind[id] = 0;
        randomizeOffsets(id, 0);
    }

    /**
     * Only the two players of `side` are placed. The server is then taken from
     * teamServer[servingTeam], which may belong to the other side, and moved to the service line.
     */
    private void setupServe(int side) {
        switch (side) {
            case 0:
                placePlayer(0, 7168, 0, 6912);
                placePlayer(1, -7168, 0, 6912);
                break;
            default:
                placePlayer(2, 7168, 0, -6912);
                placePlayer(3, -7168, 0, -6912);
                break;
        }
        // teamServer[team] holds a player index, not a state.
        short serverX = posX[nextHitter[servingTeam]];
        int serverZ;
        int ballStartZ;
        if (servingTeam == 0) {
            serverZ = 13824;
            ballStartZ = serverZ - 32;
        } else {
            serverZ = 51712;
            ballStartZ = serverZ + 32;
        }
        setBallPosition(serverX, 3072, ballStartZ);
        placePlayer(nextHitter[servingTeam], serverX, 0, serverZ);
        twoHitMode[side] = 0;
        attackKind[side] = 0;
    }

    private void randomizeOffsets(int side, int level) {
        if (side == 1) {
            byte range;
            switch (level) {
                case 1:
                    range = serveReactDelays[roundIndex];
                    break;
                case 2:
                    range = tossReactDelays[roundIndex];
                    break;
                case 3:
                    range = spikeReactDelays[roundIndex];
                    break;
                case 4:
                    range = passReactDelays[roundIndex];
                    break;
                default:
                    range = 0;
                    break;
            }
            if (range != 0) {
                moveDelay[2] = (byte) ((random.nextInt() >>> 1) % range);
                moveDelay[3] = (byte) ((random.nextInt() >>> 1) % range);
            } else {
                moveDelay[2] = 0;
                moveDelay[3] = 0;
            }
        } else {
            moveDelay[0] = 0;
            moveDelay[1] = 0;
        }
    }

    private void setTeamState(int side, int state) {
        teamStates[side] = (byte) state;
        int c0;
        int c1;
        if (side == 0) {
            c0 = 0;
            c1 = 1;
        } else {
            c0 = 2;
            c1 = 3;
        }
        int opponentSide = side ^ 1;
        switch (state) {
            case 3:
                {
                    int receiver;
                    int other;
                    if ((playerFlags[c0] & 0x40) != 0) {
                        receiver = c1;
                        other = c0;
                    } else if ((playerFlags[c1] & 0x40) != 0) {
                        receiver = c0;
                        other = c1;
                    } else {
                        int distC0 = (posX[c0] - shotTargetX >= 0 ? posX[c0] - shotTargetX : -(posX[c0] - shotTargetX))
                                + (posY[c0] - shotTargetZ >= 0 ? posY[c0] - shotTargetZ : -(posY[c0] - shotTargetZ));
                        int distC1 = (posX[c1] - shotTargetX >= 0 ? posX[c1] - shotTargetX : -(posX[c1] - shotTargetX))
                                + (posY[c1] - shotTargetZ >= 0 ? posY[c1] - shotTargetZ : -(posY[c1] - shotTargetZ));
                        if ((playerFlags[c0] & 0x20) == 0) {
                            distC0 -= 1024;
                        }
                        if ((playerFlags[c1] & 0x20) == 0) {
                            distC1 -= 1024;
                        }
                        if (distC0 > distC1) {
                            receiver = c1;
                            other = c0;
                        } else {
                            receiver = c0;
                            other = c1;
                        }
                    }
                    nextHitter[side] = (byte) receiver;
                    setTargetX(receiver, shotTargetX);
                    setTargetZ(receiver, shotTargetZ);
                    if (playerMode[receiver] != 7) {
                        setMode(receiver, 3);
                    }
                    // the other player backs off towards the back court
                    int depth = (posY[other] >= 0 ? posY[other] : -posY[other]) - 3456;
                    if (depth < 3456) {
                        depth = 3456;
                    }
                    if (side == 1) {
                        depth = -depth;
                    }
                    setTargetX(other, posX[other]);
                    setTargetZ(other, depth);
                    if (playerMode[other] != 7) {
                        setMode(other, 3);
                    }
                    twoHitMode[opponentSide] = 0;
                    // The roll is 0..99, so it succeeds with twoHitChance percent probability. Only team
                    // 1 can gain the flag, and the other team's flag is always cleared first.
                    if ((random.nextInt() >>> 1) % 100 < twoHitChance && side == 1) {
                        twoHitMode[side] = 1;
                    }
                    byte chance = side != 1 ? 90 : diveChances[roundIndex];
                    if ((random.nextInt() >>> 1) % 100 < chance) {
                        actionFlags |= 8;
                    } else {
                        actionFlags &= 0xf7;
                    }
                    if ((random.nextInt() >>> 1) % 100 < chance) {
                        actionFlags |= 0x10;
                        break;
                    }
                    actionFlags &= 0xef;
                    break;
                }
            case 5:
                {
                    randomizeOffsets(opponentSide, 2);
                    byte flagChance;
                    byte powerChance;
                    byte moveChance;
                    byte holdChance;
                    int first;
                    int guard;
                    if (side == 0) {
                        flagChance = 10;
                        powerChance = 50;
                        moveChance = blockChances[roundIndex];
                        holdChance = blockSkipChances[roundIndex];
                        first = 2;
                        guard = 3;
                    } else {
                        flagChance = perfectSpikeChances[roundIndex];
                        powerChance = blockEvadeChances[roundIndex];
                        moveChance = 10;
                        holdChance = 80;
                        first = 0;
                        guard = 1;
                    }
                    if ((random.nextInt() >>> 1) % 100 < flagChance) {
                        actionFlags |= 1;
                    } else {
                        actionFlags &= 0xfe;
                    }
                    if ((random.nextInt() >>> 1) % 100 < powerChance) {
                        actionFlags |= 2;
                    } else {
                        actionFlags &= 0xfd;
                    }
                    if ((actionFlags & 2) != 0 && teamPower[teamIds[side]] > teamPower[teamIds[opponentSide]]) {
                        actionFlags &= 0xfd;
                    }
                    if ((random.nextInt() >>> 1) % 100 < moveChance
                            && ((random.nextInt() >>> 1) % 100 >= holdChance || teamPower[teamIds[opponentSide]] >= teamPower[teamIds[side]])) {
                        if (opponentSide == 1 && (shotTargetX - posX[first] >= 0 ? shotTargetX - posX[first] : -(shotTargetX - posX[first]))
                                < (shotTargetX - posX[guard] >= 0 ? shotTargetX - posX[guard] : -(shotTargetX - posX[guard]))) {
                            guard = first;
                        }
                        if (shotTargetX >= posX[guard] - 5312 && shotTargetX <= posX[guard] + 5312 && posY[guard] >= -5312 && posY[guard] <= 5312) {
                            setTargetX(guard, shotTargetX);
                            setTargetZ(guard, opponentSide != 0 ? 62080 : 3456);
                            setMode(guard, 8);
                            randomizeOffsets(opponentSide, 0);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Scores the corners of the target area for the given shot type by their
     * distance to the two opposing players, and either returns the best score
     * or starts the shot towards the best point.
     *
     * @param probeOnly non-zero: only return the score, do not start the shot
     * @param opponentCovered non-zero: use the fixed reach 5312 instead of the
     *        table value
     */
    private int findBestShot(int teamSide, int shotMask, int probeOnly, int opponentCovered) {
        int shotHeight = 0;
        short half = shotDepthSpreads[teamTechnique[teamIds[teamSide]]];
        int minZ, maxZ;
        // The masks are tested in this order, so a category with bits in more than one mask takes
        // the first band. For example, half 1000 with shotMask 0x0002 gives 9368..11368.
        if ((shotMask & 0x100E) != 0) {
            minZ = 10368 - half;
            maxZ = 10368 + half;
        } else if ((shotMask & 0x8380) != 0) {
            minZ = 3456 - half;
            maxZ = 3456 + half;
        } else {
            minZ = 6912 - half;
            maxZ = 6912 + half;
        }

        if (minZ < 3456)  minZ = 3456;
        if (maxZ > 13824) maxZ = 13824;

        int shotX1 = 0, shotX2 = 0;
        if ((shotMask & 0x2092) != 0) {         // left-side shots
            shotX1 = ballX - (opponentCovered != 0 ? 5312 : shotSideReaches[teamTechnique[teamIds[teamSide]]]);
            shotX2 = ballX - 1792;
            if (shotX1 < -14336) shotX1 = -14336;
            if (shotX2 < -14336) shotX2 = -14336;
        } else if ((shotMask & 0x4248) != 0) {  // right-side shots
            shotX1 = ballX + 1792;
            shotX2 = ballX + (opponentCovered != 0 ? 5312 : shotSideReaches[teamTechnique[teamIds[teamSide]]]);
            if (shotX1 > 14336) shotX1 = 14336;
            if (shotX2 > 14336) shotX2 = 14336;
        } else {
            shotX1 = ballX;
            shotX2 = ballX;
        }

        short sx1, sx2;
        int sy1, sy2;
        // For teamSide 0 the opponents are players 2 and 3 with Y negated, so their distances are
        // measured on the same positive Z bands. The chosen Z is negated back before the shot
        // starts.
        if (teamSide == 0) {
            sx1 = posX[2];
            sy1 = -posY[2];
            sx2 = posX[3];
            sy2 = -posY[3];
        } else {
            sx1 = posX[0];
            sy1 = posY[0];
            sx2 = posX[1];
            sy2 = posY[1];
        }

        int plan = 0;
        int bestScore = (shotX1 == shotX2) ? -1 : distance(sx1, sy1, sx2, sy2) >> 1;

        int dA = distance(sx1, sy1, shotX1, minZ);
        int dB = distance(sx2, sy2, shotX1, minZ);
        int d = dA < dB ? dA : dB;
        if (d > bestScore) { bestScore = d; plan = 1; }

        dA = distance(sx1, sy1, shotX1, maxZ);
        dB = distance(sx2, sy2, shotX1, maxZ);
        d = dA < dB ? dA : dB;
        if (d > bestScore) { bestScore = d; plan = 2; }

        dA = distance(sx1, sy1, shotX2, minZ);
        dB = distance(sx2, sy2, shotX2, minZ);
        d = dA < dB ? dA : dB;
        if (d > bestScore) { bestScore = d; plan = 3; }

        dA = distance(sx1, sy1, shotX2, maxZ);
        dB = distance(sx2, sy2, shotX2, maxZ);
        d = dA < dB ? dA : dB;
        if (d > bestScore) { bestScore = d; plan = 4; }

        if (probeOnly != 0) return bestScore;

        switch (plan) {
            case 0: {
                int avgX = (sx1 + sx2) >> 1;
                int avgY = (sy1 + sy2) >> 1;
                if (avgX < shotX1) avgX = shotX1;
                else if (avgX > shotX2) avgX = shotX2;
                if (avgY < minZ) avgY = minZ;
                else if (avgY > maxZ) avgY = maxZ;
                if (teamSide == 0) avgY = -avgY;
                startShot(avgX, shotHeight, avgY, 0);
                break;
            }
            case 1:
                if (teamSide == 0) minZ = -minZ;
                startShot(shotX1, shotHeight, minZ, 0);
                break;
            case 2:
                if (teamSide == 0) maxZ = -maxZ;
                startShot(shotX1, shotHeight, maxZ, 0);
                break;
            case 3:
                if (teamSide == 0) minZ = -minZ;
                startShot(shotX2, shotHeight, minZ, 0);
                break;
            case 4:
                if (teamSide == 0) maxZ = -maxZ;
                startShot(shotX2, shotHeight, maxZ, 0);
                break;
        }
        return 0;
    }

    private int pickShotCandidate(int teamSide, int hitter, int mate, int style) {
        int count;
        if (style == 2) {
            candidates[0] = 128;
            candidates[1] = 512;
            candidates[2] = 33024;
            count = 3;
        } else {
            candidates[0] = 8208;
            candidates[1] = 16448;
            candidates[2] = 4100;
            candidates[3] = 2;
            candidates[4] = 8;
            candidates[5] = 65568;
            if (style == 0) {
                candidates[6] = 128;
                candidates[7] = 512;
                candidates[8] = 33024;
                count = 9;
            } else {
                count = 6;
            }
        }
        for (int i = 0; i < count; i++)
            candidateScores[i] = findBestShot(teamSide, candidates[i], 1, 0);
        // sort candidates by ascending score
        for (int outer = 1; outer < count; outer++) {
            int tmpMove = candidates[outer];
            int tmpScore = candidateScores[outer];
            int inner = outer - 1;
            while (inner >= 0 && candidateScores[inner] > tmpScore) {
                candidates[inner + 1] = candidates[inner];
                candidateScores[inner + 1] = candidateScores[inner];
                inner--;
            }
            candidates[inner + 1] = tmpMove;
            candidateScores[inner + 1] = tmpScore;
        }
        // A roll below threshold takes the best candidate (the last slot). A roll from threshold
        // up to upper takes a weaker middle candidate, and anything else takes slot 0, the lowest
        // score. For teamSide 0 without flag bit 1 this gives 15% best, 30% middle and 55% lowest.
        int threshold = 0;
        if ((actionFlags & 1) != 0)
            threshold += 20;
        int choice = (random.nextInt() >>> 1) % 100;
        int upper;
        if (teamSide == 1) {
            threshold += bestShotChances[roundIndex];
            upper = threshold + midShotChances[roundIndex];
        } else {
            threshold += 15;
            upper = threshold + 30;
        }
        if (style == 2) choice = -1;
        int idx;
        if (choice < threshold) {
            idx = count - 1;
        } else if (choice < upper) {
            // keep slot 0, gather the middle candidates scoring well below the best
            int scoreCutoff = candidateScores[count - 1] - 1024;
            int cnt = 1;
            for (int i = 1; i < count - 1; i++) {
                if (candidateScores[i] <= scoreCutoff)
                    candidates[cnt++] = candidates[i];
            }
            if (cnt > 1) {
                idx = 1 + (random.nextInt() >>> 1) % (cnt - 1);
            } else {
                idx = 0;
            }
        } else {
            idx = 0;
        }
        return candidates[idx];
    }

    /**
     * Acts only while this side's state is 2 or lower. It moves mover horizontally around shotTargetX,
     * with fixed spots beyond ±7168, and puts it at Y 5184 for teamSide 0 or -5184 for teamSide 1. If the
     * other side is in state 5 and playerMode[mover] is non-zero, nothing moves.
     */
    private void positionPlayer(int teamSide, int mover, int mate) {
        if (teamStates[teamSide] <= 2) {
            int z;
            if (teamStates[teamSide ^ 1] == 5) {
                if (playerMode[mover] != 0)
                    return;
                if (shotTargetX < -7168) {
                    z = posX[mover] >= posX[mate] ? 1792 : -8960;
                } else if (shotTargetX > 7168) {
                    z = posX[mover] <= posX[mate] ? -1792 : 8960;
                } else if (shotTargetX < 0) {
                    // For example, shotTargetX -2000 with mover at or right of mate gives z = 8752.
                    z = posX[mover] >= posX[mate] ? shotTargetX + 10752 : shotTargetX - 3584;
                } else {
                    z = posX[mover] >= posX[mate] ? shotTargetX + 3584 : shotTargetX - 10752;
                }
            } else {
                z = posX[mate] < 0 ? 7168 : -7168;
            }
            setTargetX(mover, z);
            if (teamSide == 0) {
                if (posY[mover] != 5184) setTargetZ(mover, 5184);
            } else {
                if (posY[mover] != -5184) setTargetZ(mover, -5184);
            }
        }
    }

    /**
     * Runs one side's turn: reacts to the side's current state, starts the
     * resulting shot and sets the next actions of both players of the side.
     */
    private void playerTurn(int teamSide) {
        if (teamSide == 0) {
            switch (teamStates[teamSide]) {
                case 2: case 3:
                    // Runs only for teamSide 0 in states 2 and 3. An odd newKeys flips
                    // twoHitMode[0], which later chooses action 2 over action 1.
                    if ((newKeys & 1) != 0) {
                        twoHitMode[teamSide] ^= 1;
                    }
                    break;
            }
        }
        byte hitter = nextHitter[teamSide];
        int otherSide = teamSide ^ 1;
        int outOfReach = 0;
        int action = 0;
        switch (teamStates[teamSide]) {
            case 0: {
                updateFlags(hitter, 2, 65535);
                int off = teamSide != 0 ? 128 : -128;
                setBallPosition(posX[hitter], playerHeight[hitter] + 1024, posY[hitter] + off);
                setSpeed(0, 0);
                setMode(hitter, 1);
                break;
            }
            case 3: {
                // partner of hitter
                byte checkedPlayer;
                switch (hitter) {
                    case 0: checkedPlayer = 1; break;
                    case 1: checkedPlayer = 0; break;
                    case 2: checkedPlayer = 3; break;
                    default: checkedPlayer = 2; break;
                }
                // checkedPlayer becomes the pair member with the larger Y for teamSide 0, or the smaller Y for
                // teamSide 1. The loop flips before each check, so the other member is tried first, and
                // the first check that yields an action ends the loop.
                if (teamSide == 0) {
                    if (posY[hitter] > posY[checkedPlayer]) checkedPlayer = hitter;
                } else {
                    if (posY[hitter] < posY[checkedPlayer]) checkedPlayer = hitter;
                }
                for (int i = 0; i < 2; i++) {
                    switch (checkedPlayer) {
                        case 0: checkedPlayer = 1; break;
                        case 1: checkedPlayer = 0; break;
                        case 2: checkedPlayer = 3; break;
                        default: checkedPlayer = 2; break;
                    }
                    if (playerMode[checkedPlayer] == 7) {
                        hitBoxType[checkedPlayer] = 6;
                        int hit = checkPlayerHit(checkedPlayer, 0);
                        if (hit != 0) moveBallToHit();
                        if (hit == 1) {
                            action = 4;
                            hitter = checkedPlayer;
                            break;
                        }
                        if (hit == 2 || hit == 3 || hit == 4) {
                            // A hit of 2 or 3 wins only when this side's attack value is at least
                            // the opponent's; it then gives action 3 for hit 2 and action 5 for
                            // hit 3. A hit of 4 or a weaker attack knocks checkedPlayer back: flag 2048,
                            // velY ±96, knockbackTimer 5, and the partner is sent to the centre.
                            if ((teamPower[teamIds[teamSide]] >= teamPower[teamIds[otherSide]]) && hit != 4) {
                                action = hit != 2 ? 5 : 3;
                                hitter = checkedPlayer;
                                break;
                            }
                            actionStatus[checkedPlayer] |= 2048;
                            velY[checkedPlayer] = teamSide != 0 ? (short) -96 : (short) 96;
                            knockbackTimer[checkedPlayer] = 5;
                            setMode(checkedPlayer, 0);
                            int partner;
                            switch (checkedPlayer) {
                                case 0: partner = 1; break;
                                case 1: partner = 0; break;
                                case 2: partner = 3; break;
                                default: partner = 2; break;
                            }
                            setTargetX(partner, shotTargetX);
                            setTargetZ(partner, shotTargetZ);
                            addAnim(4, ballX, ballHeight, posY[checkedPlayer] + (teamSide != 0 ? 64 : -64), 3, false);
                            action = 7;
                            hitter = checkedPlayer;
                            break;
                        }
                    }
                    if ((playerFlags[checkedPlayer] & 64) == 0) {
                        hitBoxType[checkedPlayer] = (byte) ((playerFlags[checkedPlayer] & 128) != 0 ? 3 : 2);
                        int hit = checkPlayerHit(checkedPlayer, 0);
                        if (hit != 0) moveBallToHit();
                        if (hit >= 1) {
                            if (powerShot == 1) {
                                actionStatus[checkedPlayer] |= 4096;
                                playerFacing[checkedPlayer] = (byte) isBallBeyond(posY[checkedPlayer]);
                                addAnim(4, ballX, ballHeight, posY[checkedPlayer] + (teamSide != 0 ? 64 : -64), 3, false);
                                action = 1;
                                hitter = checkedPlayer;
                                break;
                            }
                            if ((playerFlags[checkedPlayer] & 128) == 0) {
                                actionStatus[checkedPlayer] |= (hit != 1 ? 32 : 16);
                            }
                            action = twoHitMode[teamSide] != 0 ? 2 : 1;
                            hitter = checkedPlayer;
                            break;
                        }
                        // outOfReach is tested only for the current hitter, with flag bit 8 set and input
                        // unlocked. It matters only for the next action in states 3 and 4.
                        if ((hitter == checkedPlayer) && ((actionFlags & 8) != 0) && !netShot) {
                            outOfReach = isBallOutOfReach(checkedPlayer);
                        }
                    }
                }
                if (action != 0) hitRange = 320;
                break;
            }
            case 4: {
                hitBoxType[hitter] = (byte) ((playerFlags[hitter] & 128) != 0 ? 3 : 4);
                int hit = checkPlayerHit(hitter, 0);
                if ((actionFlags & 16) != 0) {
                    outOfReach = isBallOutOfReach(hitter);
                }
                if (hit != 0) {
                    moveBallToHit();
                    if ((playerFlags[hitter] & 128) == 0) {
                        actionStatus[hitter] |= (hit != 1 ? 32 : 16);
                    }
                    action = 2;
                }
                break;
            }
            case 6: {
                hitBoxType[hitter] = (byte) ((playerFlags[hitter] & 128) != 0 ? 3 : 4);
                if (checkPlayerHit(hitter, 0) != 0) {
                    moveBallToHit();
                    actionStatus[hitter] |= 32;
                    action = 6;
                }
                break;
            }
        }

        if (action == 1 || action == 2) {
            if (((playerFlags[hitter] & 128) != 0) && ((playerFlags[hitter] & 32) != 0))
                diveCount++;
        }

        // The target is the partner of hitter, where hitter may have been replaced by checkedPlayer above.
        int target;
        switch (hitter) {
            case 0: target = 1; break;
            case 1: target = 0; break;
            case 2: target = 3; break;
            default: target = 2; break;
        }

        // A busy target downgrades the action to 6, except when powerShot is 1.
        if (action == 1) {
            if (((actionStatus[target] & 0x800) != 0) || ((actionStatus[target] & 0x1000) != 0) || ((actionStatus[target] & 0x2000) != 0)) {
                if (powerShot != 1) action = 6;
            }
        } else if (action == 2) {
            if (!isPlayerIdle(target)) {
                if (powerShot != 1) action = 6;
            }
        }
        if (action != 0) {
            nextHitter[teamSide] = (byte) target;
        }
        switch (action) {
            case 1: {
                randomizeOffsets(teamSide, 4);
                int py = posY[hitter];
                if (py < 0) py = -py;
                // For example, py 10000 gives ny 3088, which is raised to 3456 and becomes -3456
                // for teamSide 1.
                int ny = py - 6912;
                if (ny < 3456) ny = 3456;
                if (teamSide == 1) ny = -ny;
                setTargetX(hitter, posX[hitter]);
                setTargetZ(hitter, ny);

                int sx, sy;
                short shotLift, shotGravity;
                if (powerShot == 1) {
                    // The offset lies in -10752..10751 with a magnitude of at least 3584, so spread =
                    // 1000 becomes 3584. The Y offset below works the same way with 6912 and 3456.
                    int spread = ((random.nextInt() >>> 1) % 21504) - 10752;
                    int absSpread = spread >= 0 ? spread : -spread;
                    if (absSpread < 3584) spread = (spread >= 0 ? 3584 : -3584);
                    sx = posX[target] + spread;

                    spread = ((random.nextInt() >>> 1) % 13824) - 6912;
                    absSpread = spread >= 0 ? spread : -spread;
                    if (absSpread < 3456) spread = (spread >= 0 ? 3456 : -3456);
                    sy = posY[target] + spread;

                    if (sx > 14336) sx = 14336;
                    else if (sx < -14336) sx = -14336;

                    // The target Y stays on this side's half, within 1728..13824 mirrored by teamSide.
                    if (teamSide == 0) {
                        if (sy > 13824) sy = 13824;
                        else if (sy < 1728) sy = 1728;
                    } else {
                        if (sy > -1728) sy = -1728;
                        else if (sy < -13824) sy = -13824;
                    }
                    int idx = teamPower[teamIds[otherSide]];
                    shotLift = passLifts[idx];
                    shotGravity = passGravities[idx];
                } else {
                    sx = posX[target];
                    sy = posY[target];
                    shotLift = 2560;
                    shotGravity = 384;
                }

                setTargetX(target, sx);
                setTargetZ(target, sy);
                setSpeed(shotLift, shotGravity);
                startShot(moveTargetX[target], 0, moveTargetY[target], 0);
                if ((actionStatus[hitter] & 0x20) != 0) {
                    playerFacing[hitter] = (byte) isBallBeyond(posY[hitter]);
                }
                setMode(hitter, 0);
                setMode(target, 4);
                setTeamState(teamSide, 4);
                break;
            }
            case 2: {
                randomizeOffsets(teamSide, 0);
                int py = posY[target];
                if (py < 0) py = -py;
                int minDepth;
                // For example, py 10000 gives band 1, minDepth 7168, standZ 7168 and passZ 7104, while py 5000
                // gives band 0, minDepth 1728, standZ 1728 and passZ 1664.
                if (py <= 6912) {
                    attackKind[teamSide] = 0;
                    minDepth = 1728;
                } else {
                    attackKind[teamSide] = 1;
                    minDepth = 7168;
                }
                int standZ = (py - 7168);
                if (standZ < minDepth) standZ = minDepth;
                int passZ = standZ - 64;
                if (teamSide == 1) {
                    standZ = -standZ;
                    passZ = -passZ;
                }
                setTargetX(target, posX[target]);
                setTargetZ(target, standZ);
                setSpeed(896, 112);
                // attackKind[teamSide] is 0 or 1 here, so jumpHeights needs two entries.
                startShot(moveTargetX[target], jumpHeights[attackKind[teamSide]] + 5632, passZ, 1);
                if ((actionStatus[hitter] & 0x20) != 0) {
                    playerFacing[hitter] = (byte) classifyDirection(posX[hitter], posY[hitter], shotTargetX, shotTargetZ, 96);
                }
                setMode(hitter, 0);
                setMode(target, 5);
                controlMode[target] = 1;
                setTeamState(teamSide, 5);
                break;
            }
            case 3: {
                int shotMask = pickShotCandidate(teamSide, hitter, target, 2);
                setSpeed(896, 384);
                findBestShot(teamSide, shotMask, 0, 1);
                setMode(hitter, 0);
                setMode(target, 0);
                setTeamState(teamSide, 2);
                receivingTeam = (byte) otherSide;
                break;
            }
            case 4: {
                // The landing point is 7168 from the ball, on the side away from hitter, clamped to
                // ±14336.
                int x = (ballX < posX[hitter]) ? (ballX - 7168) : (ballX + 7168);
                if (x > 14336) x = 14336;
                else if (x < -14336) x = -14336;
                int y;
                int keepTurn;
                // A coin flip. When keepTurn is 0 the turn passes to the other side; otherwise the
                // target moves to the landing point. For teamSide 0, heads gives keepTurn 0, and for teamSide
                // 1 tails does.
                if ((random.nextInt() >>> 1) % 2 == 0) {
                    keepTurn = teamSide != 0 ? 1 : 0;
                    y = 62080;
                } else {
                    keepTurn = teamSide != 1 ? 1 : 0;
                    y = 3456;
                }
                setSpeed(1024, 256);
                startShot(x, 0, y, 0);
                if (keepTurn == 0) {
                    setTeamState(teamSide, 2);
                    receivingTeam = (byte) otherSide;
                } else {
                    setTargetX(target, x);
                    setTargetZ(target, y);
                    setMode(hitter, 0);
                    setMode(target, 4);
                    setTeamState(teamSide, 4);
                }
                break;
            }
            case 5: {
                // The direction is scaled to length 256, and a zero length leaves the ball's own
                // position as the target without dividing by zero. For example, ballVelX 300
                // with dist 500 gives dx 153 and an offset of 4896.
                int dist = distance(ballVelX, ballVelZ, 0, 0);
                int dx, dy;
                if (dist == 0) {
                    dx = 0; dy = 0;
                } else {
                    dx = (ballVelX << 8) / dist;
                    dy = (ballVelZ << 8) / dist;
                }
                int tx = ballX + dx * 32;
                int ty = ballZ + dy * 32;
                if (tx > 14336) tx = 14336;
                else if (tx < -14336) tx = -14336;
                if (ty > 13824) ty = 13824;
                else if (ty < -13824) ty = -13824;
                setSpeed(1024, 384);
                startShot(tx, 0, ty, 0);
                setTargetX(target, tx);
                setTargetZ(target, ty);
                setMode(hitter, 0);
                setMode(target, 4);
                setTeamState(teamSide, 4);
                break;
            }
            case 6: {
                setSpeed(2560, 384);
                int endY = teamSide != 0 ? 5184 : 60352;
                startShot(posX[hitter], 0, endY, 0);
                if ((playerFlags[hitter] & 128) == 0) {
                    playerFacing[hitter] = (byte) (teamSide != 0 ? 1 : 0);
                }
                setMode(hitter, 0);
                setMode(target, 0);
                setTeamState(teamSide, 2);
                receivingTeam = (byte) otherSide;
                break;
            }
        }

        positionPlayer(teamSide, hitter, target);
        positionPlayer(teamSide, target, hitter);

        // next action of hitter; its partner always gets 0
        switch (teamStates[teamSide]) {
            case 0: {
                action = 0x10020;
                break;
            }
            case 1: {
                hitBoxType[hitter] = 1;
                if (((playerFlags[hitter] & 32) != 0) || (checkPlayerHit(hitter, 0)) == 0) {
                    action = 0;
                } else {
                    action = pickShotCandidate(teamSide, hitter, target, 0);
                }
                break;
            }
            case 5: {
                hitBoxType[hitter] = 5;
                // A combo needs spikeWindow exactly 3 with flag bit 1, or exactly 2 without it.
                if (((playerFlags[hitter] & 32) != 0) || spikeWindow <= 0 || playerMode[hitter] != 6) {
                    action = 0;
                } else {
                    if ((actionFlags & 1) != 0) {
                        if (spikeWindow != 3) { action = 0; break; }
                    } else {
                        if (spikeWindow != 2) { action = 0; break; }
                        if ((actionFlags & 2) != 0) {
                            int opA, opB;
                            if (teamSide == 0) { opA = 2; opB = 3; } else { opA = 0; opB = 1; }
                            boolean found = false;
                            // An opponent with playerMode 7 within 2560 horizontally triggers one
                            // of the three style-2 masks at random. The early return still sets
                            // both players' actions.
                            if (playerMode[opA] == 7 && posX[opA] >= posX[hitter] - 2560 && posX[opA] <= posX[hitter] + 2560) found = true;
                            if (playerMode[opB] == 7 && posX[opB] >= posX[hitter] - 2560 && posX[opB] <= posX[hitter] + 2560) found = true;
                            if (found) {
                                switch ((random.nextInt() >>> 1) % 3) {
                                    case 0: action = 128; break;
                                    case 1: action = 512; break;
                                    default: action = 33024; break;
                                }
                                applyPlayerInput(hitter, moveKeysToTarget(hitter), action);
                                applyPlayerInput(target, moveKeysToTarget(target), 0);
                                return;
                            }
                        }
                    }
                    action = pickShotCandidate(teamSide, hitter, target, 1);
                }
                break;
            }
            case 3:
            case 4: {
                action = (outOfReach != 0) ? 0x10020 : 0;
                break;
            }
            default:
                action = 0;
                break;
        }
        applyPlayerInput(hitter, moveKeysToTarget(hitter), action);
        applyPlayerInput(target, moveKeysToTarget(target), 0);
    }

    // Places a sprite in the next free slot; gives up when every slot is taken.
    private void addAnim(int type, int x, int y, int z, int anim, boolean free) {
        if (x >= -30000 && x <= 30000 && z >= -30000 && z <= 30000) {
            int slot = this.nextFxSlot;
            // The search wraps past lastFxSlot and gives up once it is back at the starting slot.
            while (!spriteSlotFree[slot]) {
                slot++;
                if (slot > lastFxSlot) {
                    slot = 0;
                }
                if (slot == this.nextFxSlot) {
                    return;
                }
            }
            fxX[slot] = (short) x;
            fxHeight[slot] = (short) y;
            fxZ[slot] = (short) z;
            fxType[slot] = (byte) type;
            spriteSlotFree[slot] = free;
            setAnimPhase(slot, anim);
            this.nextFxSlot = (byte) (slot + 1);
            if (this.nextFxSlot > lastFxSlot) {
                this.nextFxSlot = 0;
            }
        }
    }

    // Frees one sprite slot, or all of them for -1.
    private void removeAnim(int slot) {
        if (slot == -1) {
            for (int s = this.lastFxSlot; s >= 0; s--) {
                fxType[s] = 0;
                spriteSlotFree[s] = true;
            }
        } else {
            initAnim(slot);
            fxType[slot] = 0;
            spriteSlotFree[slot] = true;
        }
    }

    private void setAnimPhase(int slot, int anim) {
        fxAnim[slot] = (byte) anim;
        fxStep[slot] = 0;
        applyAnimFrame(slot, anim, 0);
    }

    private void applyAnimFrame(int slot, int anim, int step) {
        byte frame = spriteAnimFrames[anim][step];
        fxFrame[slot] = frame;
        fxDelay[slot] = spriteAnimDurations[anim][step];
        if (fxDelay[slot] < 0) {
            fxDelay[slot] = (byte) -fxDelay[slot];
        }
        fxOffsetX[slot] = frameAnchorX[frame];
        fxOffsetY[slot] = (byte) (frameAnchorY[frame] + 1);
    }

    // A duration of 126 loops the animation, 127 ends it.
    private void updateAnims() {
        for (int s = this.lastFxSlot; s >= 0; s--) {
            if (fxType[s] != 0 && fxDelay[s] != 127) {
                if (fxDelay[s] == 0) {
                    fxStep[s]++;
                    byte anim = fxAnim[s];
                    byte step = fxStep[s];
                    if (spriteAnimDurations[anim][step] == 126) {
                        fxStep[s] = 0;
                        step = 0;
                    }
                    applyAnimFrame(s, anim, step);
                    if (spriteAnimDurations[anim][step] == 127) {
                        removeAnim(s);
                        continue;
                    }
                }
                fxDelay[s]--;
            }
        }
    }

    // Computes the sprite's top-left corner; the result is not used.
    private void initAnim(int slot) {
        int left = fxScreenX[slot] - fxOffsetX[slot];
        int top = fxScreenY[slot] - fxOffsetY[slot];
        if (left < 0) {
            int clipped = 0;
        }
        if (top < 0) {
            int clipped = 0;
        }
    }

    private void drawAnim(Graphics g, int slot) {
        if (fxType[slot] == 0) {
            return;
        }
        drawFrame(g, fxFrame[slot], fxScreenX[slot] - fxOffsetX[slot], fxScreenY[slot] - fxOffsetY[slot]);
    }

    // Sprites of type 5 wander around randomly, pausing between walks.
    private void updateWanderer() {
        for (int s = this.lastFxSlot; s >= 0; s--) {
            if (fxType[s] == 5) {
                if (wanderPause > 0) {
                    wanderPause--;
                    if (wanderPause == 0) {
                        wanderTicks = (byte) (24 + 5 * ((random.nextInt() >>> 1) % 4));
                        wanderStepX = (random.nextInt() >>> 1) % 2 != 0 ? (short) -128 : (short) 128;
                        int targetX = fxX[s] + wanderStepX * wanderTicks;
                        if (targetX > 14336 || targetX < -14336) {
                            wanderStepX = (short) -wanderStepX;
                        }
                        switch ((random.nextInt() >>> 1) % 3) {
                            case 0:
                                wanderStepZ = (short) (16 + (random.nextInt() >>> 1) % 48);
                                break;
                            case 1:
                                wanderStepZ = (short) -(16 + (random.nextInt() >>> 1) % 48);
                                break;
                            default:
                                wanderStepZ = 0;
                                break;
                        }
                        int targetZ = fxZ[s] + wanderStepZ * wanderTicks;
                        if (targetZ > 14848 || targetZ < -15360) {
                            wanderStepZ = (short) -wanderStepZ;
                        }
                        if (wanderAnim >= 6) {
                            wanderAnim = (byte) (wanderStepX >= 0 ? 8 : 6);
                        }
                        setAnimPhase(s, wanderAnim + 1);
                    }
                } else if (wanderTicks > 0) {
                    wanderTicks--;
                } else {
                    wanderStepX = 0;
                    wanderStepZ = 0;
                    setAnimPhase(s, wanderAnim);
                    wanderPause = (byte) (20 + (random.nextInt() >>> 1) % 20);
                }
                fxX[s] += wanderStepX;
                fxZ[s] += wanderStepZ;
            }
        }
    }

    private void enterTitle() {
        fxType = null;
        fxAnim = null;
        fxStep = null;
        fxFrame = null;
        fxDelay = null;
        fxX = null;
        fxHeight = null;
        fxZ = null;
        fxScreenX = null;
        fxScreenY = null;
        fxOffsetX = null;
        fxOffsetY = null;
        spriteSlotFree = null;
        posX = null;
        playerHeight = null;
        posY = null;
        velX = null;
        jumpLift = null;
        velY = null;
        savedVelX = null;
        moveTargetX = null;
        moveTargetY = null;
        bulletVx = null;
        bulletVy = null;
        currentAction = null;
        durationSet = null;
        actionStep = null;
        playerFrame = null;
        frameTimer = null;
        actionStatus = null;
        actionStatusBit = null;
        playerMode = null;
        moveInput = null;
        actionInput = null;
        playerScreenX = null;
        playerScreenY = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        spriteShiftX = null;
        playerShadowY = null;
        idleDelay = null;
        idleAnimTimer = null;
        idleAction = null;
        idleAnimSet = null;
        playerFacing = null;
        controlMode = null;
        spikeTiming = null;
        runDelay = null;
        knockbackTimer = null;
        hitBoxType = null;
        airTicks = null;
        moveDelay = null;
        System.gc();
        setScreenPhase(1);
        setSoftKeys(menuLabel, startLabel);
        backdropImage = loadImageRetry("title.png");
        if (!inBackground) {
            playMidi(14);
            inBackground = false;
        }
        roundIndex = 0;
        setScreenPhase(2);
        animTick2 = 0;
        System.gc();
    }

    // Picks four different opponents, none equal to the player's team.
    private void pickRandomOrder() {
        int count = 0;
        int retries = 0;
        int used = 1 << teamIds[0];
        while (count != 4) {
            int pick = (random.nextInt() >>> 1) % 6;
            if ((used & 1 << pick) != 0) {
                if (++retries < 5) {
                    continue;
                }
                for (pick = 0; pick < 6 && (used & 1 << pick) != 0; pick++) {}
            }
            used |= 1 << pick;
            retries = 0;
            opponentOrder[count] = (byte) pick;
            count++;
        }
        teamIds[1] = opponentOrder[0];
        releaseResources();
    }

    private void startGame() {
        setScreenPhase(1);
        setSoftKeys(emptyLabel, okLabel);
        // opponentOrder must already be filled by pickRandomOrder, and roundIndex must be 0..3.
        teamIds[1] = opponentOrder[roundIndex];
        if ((flags & 8) != 0) {
            if (roundIndex != 0) {}
            loadProgress = 0;
            // screenState is set to 24 only while the two lineup sprites are drawn, then restored.
            // Bit 3 of flags is then cleared, so this runs once.
            savedState = screenState;
            screenState = 24;
            applyPalette(spriteBase[0], teamSpriteCount, teamIds[0]);
            applyPalette(spriteBase[2], teamSpriteCount, teamIds[1]);
            screenState = savedState;
            flags &= 0xf7;
        }
        System.gc();
        dirty = true;
        playMidi(1);
        saveData[3 + roundIndex] = 15;
        powerShotCount = saveData[7];
        twoHitCount = saveData[8];
        diveCount = saveData[9];
        resetBallAndPlayers();
        actionFlags |= 0x20;
        setScreenPhase(4);
        stateTimer = 0;
        System.gc();
        updateUnitAnimation(2);
        updateUnitAnimation(3);
    }

    private void startRally() {
        resetBallAndPlayers();
        int firstAction;
        int secondAction;
        if (servingTeam == 0) {
            firstAction = 0;
            secondAction = 2;
        } else {
            firstAction = 2;
            secondAction = 0;
        }
        setTeamState(0, firstAction);
        setTeamState(1, secondAction);
        setupServe(0);
        setupServe(1);
        receivingTeam = 2;
        stateTimer = 15;
        spikeWindow = 0;
        hangGravity = 0;
        twoHitChance = 10;
        actionFlags &= 0xc4;
    }

    private void drawResultPanel(Graphics g) {
        switch (matchPhase) {
            case 3:
            case 4:
                {
                    if (!needsRedraw) {
                        return;
                    }
                    textColor = 16777215;
                    shadowColor = 0;
                    int dashWidth = currentFont.stringWidth(texts[35]);
                    // E.g. lineHeight 12: height 30 and half 15, so panelY is 45, or 30 once a
                    // title row is added.
                    panelHeight = (byte) ((lineHeight << 1) + 6);
                    int half = panelHeight >> 1;
                    String title;
                    if (matchPhase == 4) {
                        title = texts[9];
                    } else {
                        title = (actionFlags & 4) == 0 ? null : texts[10];
                    }
                    panelY = (byte) (60 - half);
                    int centerX = 60;
                    int right = 110;
                    int dividerY;
                    int bottomLineY;
                    int textY;
                    if (title != null) {
                        panelY -= half;
                        int titleY = panelY + 2;
                        dividerY = panelY + half;
                        bottomLineY = dividerY + half;
                        panelHeight += half;
                        drawPanel(10, titleY, 100, panelHeight - 4);
                        graphics.setColor(16777215);
                        graphics.drawLine(15, dividerY * 3 / 2, right * 3 / 2, dividerY * 3 / 2);
                        drawTextLine(title, 8, titleY, 104, true);
                        textY = titleY + half;
                    } else {
                        textY = panelY + 2;
                        dividerY = textY;
                        bottomLineY = panelY + half;
                        drawPanel(10, textY, 100, panelHeight - 4);
                    }
                    graphics.setColor(16777215);
                    graphics.drawLine(centerX * 3 / 2, dividerY * 3 / 2, centerX * 3 / 2, bottomLineY * 3 / 2);
                    graphics.drawLine(15, bottomLineY * 3 / 2, right * 3 / 2, bottomLineY * 3 / 2);
                    drawTextLine(texts[11], 14, textY, 52, true);
                    drawTextLine(texts[12], centerX + 8 + 8 + 14, textY, 52, true);
                    String leftScore = intToDigits(teamScores[0]);
                    String rightScore = intToDigits(teamScores[1]);
                    int scoreY = textY + (half - 1);
                    drawTextLine(leftScore, 38, scoreY, 52, true);
                    drawTextLine(texts[13], centerX - (dashWidth >> 1) + 8 + 8 + 14, scoreY, dashWidth, true);
                    drawTextLine(rightScore, centerX + 6, scoreY, 52, true);
                    // panelY and panelHeight are left adjusted after drawing.
                    panelY++;
                    panelHeight -= 2;
                    return;
                }
            default:
                return;
        }
    }

    private void enterResults(int afterEnding) {
        dirty = true;
        if (afterEnding == 0) {
            if (teamScores[0] <= teamScores[1]) {}
            // Both scores are packed into one byte, four bits each.
            saveData[3 + roundIndex] = (byte) (teamScores[0] << 4 | teamScores[1]);
            playMidi(3);
            resultPage = 0;
            promptStage = 0;
            setScreenPhase(4);
            setSoftKeys(emptyLabel, okLabel);
        } else {
            resultPage = 2;
            promptStage = 2;
            setScreenPhase(1);
        }
        hopOffset = 0;
        hopSpeed = 10;
        ballSpin = 0;
        dirty = true;
        System.gc();
    }

    private void openMenu(int state) {
        onResume();
        menuState = (byte) state;
        choiceIndex = 0;
        dirty = true;
        menuY = (byte) ((5 + lineHeight) * 3 / 2);
        // Fits a byte only for lineHeight up to 21.
        menuBoxHeight = (byte) (lineHeight * 6);
        // Addition binds tighter than the shift, so this centres the menu in 120 units. E.g.
        // lineHeight 12: menuY 25, height 72, menuY becomes 25 + 11 = 36.
        menuY += 120 - menuY - menuBoxHeight >> 1;
        setScreenPhase(3);
        setSoftKeys(backLabel, selectLabel);
        System.gc();
    }

    private void refreshScreen() {
        dirty = true;
        System.gc();
    }

    private void idleUpdate() {}

    private void idlePaint() {}

    private void beginPage(int mode) {
        pageText = new String("");
        recordMode = (byte) mode;
        optionIndex = 0;
        dirty = true;
        // Room for six rows. The five text lines are centred inside it by listStartY.
        boxHeight = (byte) (lineHeight * 6 + 2);
        boxY = (byte) ((120 - boxHeight >> 1) + 16 - layoutShiftY);
        listStartY = (byte) (boxY + (boxHeight - lineHeight * 5 >> 1));
        charsPerLine = (byte) (150 / currentFont.stringWidth("\u4e00"));
        setScreenPhase(recordMode != 0 ? 3 : 5);
        recordData = loadRecord(2);
        System.gc();
    }

    private void buildPageText() {
        topLine = 0;
        pageLines = 0;
        pageText = "";
        appendText(new StringBuffer().append(intToDigits(recordData[1])).append(texts[33]).append(intToDigits(recordData[2])).append(texts[34]).toString());
        appendText(texts[59]);
        int lastFlags = 0;
        int zeroCount = 0;
        int finalReached = 0;
        int allFlags = 0;
        int match;
        for (match = 0; match < 4; match++) {
            byte result = recordData[3 + match];
            if (result == 15) {
                break;
            }
            lastFlags = 0;
            // Each result byte holds two scores, one per nibble, as packed by enterResults.
            int home = result >> 4 & 0xf;
            int away = result & 0xf;
            if (home == 7) {
                if (match == 3) {
                    finalReached = 1;
                } else if (away == 0) {
                    allFlags |= 1;
                } else if (away != 1 && away != 2) {
                    if (away != 3 && away != 4) {
                        allFlags |= 8;
                    } else {
                        allFlags |= 4;
                    }
                } else {
                    allFlags |= 2;
                }
                if (away == 0) {
                    lastFlags |= 1;
                } else if (away != 1 && away != 2) {
                    if (away != 3 && away != 4) {
                        lastFlags |= 8;
                    } else {
                        lastFlags |= 4;
                    }
                } else {
                    lastFlags |= 2;
                }
                if (away == 0) {
                    zeroCount++;
                }
            } else if (away == 7) {
                if (home == 0) {
                    lastFlags |= 1;
                } else if (home != 1 && home != 2) {
                    if (home != 3 && home != 4) {
                        lastFlags |= 8;
                    } else {
                        lastFlags |= 4;
                    }
                } else {
                    lastFlags |= 2;
                }
            }
        }
        switch (--match) {
            case 0:
                appendText(texts[60]);
                break;
            default:
                {
                    int summaryIndex;
                    if ((allFlags & 8) != 0) {
                        summaryIndex = 62;
                    } else if ((allFlags & 4) != 0) {
                        summaryIndex = 63;
                    } else {
                        summaryIndex = 61;
                    }
                    appendText(texts[summaryIndex]);
                    appendText(texts[49 + match]);
                    if (finalReached == 0) {
                        int resultIndex;
                        if ((lastFlags & 1) != 0) {
                            resultIndex = 64;
                        } else if ((lastFlags & 2) != 0) {
                            resultIndex = 65;
                        } else if ((lastFlags & 4) != 0) {
                            resultIndex = 66;
                        } else {
                            resultIndex = 67;
                        }
                        appendText(texts[resultIndex]);
                        break;
                    }
                    int resultIndex;
                    if ((lastFlags & 1) != 0) {
                        resultIndex = 68;
                    } else if ((lastFlags & 2) != 0) {
                        resultIndex = 69;
                    } else if ((lastFlags & 4) != 0) {
                        resultIndex = 70;
                    } else {
                        resultIndex = 71;
                    }
                    appendText(texts[resultIndex]);
                    if (recordData[7] > recordData[8] && recordData[7] > recordData[9]) {
                        appendText(texts[72]);
                    } else if (recordData[8] > recordData[7] && recordData[8] > recordData[9]) {
                        appendText(texts[73]);
                    } else if (recordData[9] != 0) {
                        appendText(texts[74]);
                    }
                    if (zeroCount != 3 && zeroCount == 4) {
                        appendText(texts[76]);
                    }
                    break;
                }
        }
        appendText(texts[finalReached != 0 ? 78 : 77]);
        int pages = pageLines / 6;
        if (pages == 0) {
            pages = 1;
        }
        int height = (boxHeight << 8) / pages;
        int delta = height / 6;
        barHeight = (byte) (height - delta * (pageLines % 6) + 255 >> 8);
        thumbStep = (short) delta;
        // Kept in 8.8 fixed point like thumbStep, so the bar moves by fractional pixels per
        // line.
        thumbY = (short) (boxY << 8);
    }

    // Pads the text with spaces to whole lines before appending it.
    private void appendText(String s) {
        int padCount = s.length() % charsPerLine;
        if (padCount != 0) {
            padCount = charsPerLine - padCount;
        }
        for (int i = 0; i < padCount; i++) {
            s = new StringBuffer().append(s).append(" ").toString();
        }
        pageLines += s.length() / charsPerLine;
        pageText = new StringBuffer().append(pageText).append(s).toString();
    }

    private void clearText() {
        pageText = null;
        System.gc();
    }

    private byte scrollPage(int dir) {
        if (dir == 0) {
            if (topLine == pageLines - 6) {
                return 0;
            }
            topLine++;
        } else {
            if (topLine <= 0) {
                return 0;
            }
            topLine--;
        }
        return 1;
    }

    public void start2() {
        startThread();
    }

    public void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void hideNotify() {
        pauseGame();
    }

    public void pauseGame() {
        inBackground = true;
        stopMidi();
        newKeys = 0;
        repeatKeys = 0;
        // A match in progress is switched to menu 2 in state 17. prevState records 4 for the way
        // back.
        if (screenState == 4) {
            openMenu(2);
            screenState = 17;
            prevState = 4;
        }
    }

    public void showNotify() {
        inBackground = false;
        if (screenState > 0) {
            if (screenState == 17) {
                lastMusic = -1;
            } else if (screenState == 4) {
                lastMusic = 0;
            } else if (lastMusic < 4 || lastMusic == 14 || lastMusic == 13) {
                playMidi(lastMusic);
            }
        }
    }

    public void exitApp() {
        pause(500);
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
        pause(5000);
    }

   public GameScreen(Midlet midlet) {
      super(false);
      this.maxPlayers = 4;
      this.active = false;
      this.lastTickTime = 0L;
      this.lastTime = 0L;
      this.animTick = 0;
      this.cellWidth2 = 120;
      this.canvasHeight = 140;
      this.highlightLine = 0;
      this.messageText = "终身享受游戏乐趣,需要开启正版短信验证，点确认发送4条短信，每条1元，合计4元，不含通信费！客服：010-55500000.热情的沙滩正在举办美女排球比赛，参加的妹妹都身穿热火泳装，想要帮她们赢得比赛么？快点加入吧！！！ ";
      this.hintText = "精彩游戏只进行了不到10%！继续游戏需要开启全部关卡，此处为本游戏最后一次收费，之后终身免费游戏！点击确认开启关卡激活，共需发送短信2条，每条1元，合计2元，不含通信费！客服：010-55500000.要合理的切换武器才能打败大蛇一族喔！祝您游戏愉快！ ";
      this.statusText = "点击'确定'复活,开启无敌模式。信息费2元/条（共1条，合计2元），不含通信费。客服：010-55500000，左软键 确定 右软键键退出";
      this.actionFrameOffsets = new byte[][]{{36}, {37}, {32}, {34}, {32, 33, 33}, {34, 35, 35}, {48, 49, 0}, {50, 51, 0}, {4, 5, 0}, {6, 7, 0}, {8, 9, 0}, {10, 11, 0}, {4, 5, 0}, {6, 7, 0}, {8, 9, 0}, {10, 11, 0}, {29, 29}, {30, 30}, {17}, {18}, {19}, {20}, {44, 44}, {45, 45}, {46, 46}, {47, 47}, {0}, {2}, {1, 1}, {3, 3}, {38, 39, 0}, {40, 41, 0}, {42, 43, 0}, {16}, {31}, {12, 13}, {14, 15}, {21, 22, 23, 24, 23, 24, 24}, {25, 26, 27, 28, 27, 28, 28}, {23, 24, 23, 24, 24}, {27, 28, 27, 28, 28}, {34, 35, 35}, {30, 45, 2, 3, 3}};
      // Every row of actionDurations and spriteAnimDurations ends in 126 or 127.
      this.actionDurations = new byte[][]{{127}, {-1, -2, 127}, {4, 4, 126}, {3, 3, 126}, {-4, 127}, {-2, 127}, {3, 3, 126}, {5, 9, 126}, {3, 3, 126}, {2, 127}, {-7, -4, -1, -1, -2, -2, 127}, {-1, -1, -2, -2, 127}, {-8, -2, 127}, {-6, -6, -2, -2, 127}};
      this.spriteAnimFrames = new byte[][]{{8, 9, 10, 10}, {13, 14, 14}, {6, 7, 7}, {11, 12, 12}, {22}, {23, 22, 0}, {24}, {25, 26, 0}, {27}, {28, 29, 0}};
      this.spriteAnimDurations = new byte[][]{{-2, -2, -2, 127}, {-2, -2, 127}, {-2, -3, 127}, {-2, -3, 127}, {127}, {5, 5, 126}, {127}, {5, 5, 126}, {127}, {5, 5, 126}};
      // The per-difficulty tables hold 4 entries, the level tables 5, the team tables 6, and
      // palettes 7 rows. Any index must stay within the matching length.
      this.bestShotChances = new byte[]{0, 15, 30, 45};
      this.midShotChances = new byte[]{10, 35, 50, 35};
      this.perfectSpikeChances = new byte[]{5, 10, 15, 20};
      this.blockEvadeChances = new byte[]{10, 20, 40, 60};
      this.blockChances = new byte[]{15, 20, 20, 15};
      this.blockSkipChances = new byte[]{30, 50, 80, 90};
      this.diveChances = new byte[]{10, 20, 40, 70};
      this.serveReactDelays = new byte[]{12, 10, 8, 6};
      this.tossReactDelays = new byte[]{20, 18, 14, 12};
      this.spikeReactDelays = new byte[]{12, 10, 8, 6};
      this.passReactDelays = new byte[]{16, 14, 10, 6};
      this.teamPower = new byte[]{2, 4, 2, 0, 1, 1};
      this.teamSpeed = new byte[]{2, 0, 3, 4, 2, 1};
      this.teamTechnique = new byte[]{2, 2, 1, 2, 3, 4};
      this.walkSpeeds = new short[]{512, 576, 640, 704, 768};
      this.runSpeeds = new short[]{800, 800, 1000, 1000, 1000};
      this.shotSideReaches = new short[]{3584, 5376, 7168, 8960, 10752};
      this.shotDepthSpreads = new short[]{1152, 1728, 2304, 2880, 3456};
      this.spikeSpeeds = new short[]{1280, 1408, 1536, 1664, 1792};
      this.backAttackGravities = new short[]{128, 160, 192, 224, 256};
      this.perfectSpikeSpeeds = new short[]{1664, 1830, 1997, 2163, 2330};
      this.perfectBackAttackGravities = new short[]{192, 240, 288, 336, 384};
      this.passLifts = new short[]{3300, 3400, 3500, 3600, 3700};
      this.passGravities = new short[]{450, 475, 500, 525, 550};
      this.startOffsets = new short[]{0, 120, 282, 578, 698, 818, 938, 1058, 1178, 1298};
      this.durationTable = new short[]{120, 162, 296, 120, 120, 120, 120, 120, 120, 376};
      this.resumeCodes = new byte[]{0, 1, 0, 1, 0, 1, 1, 0};
      this.palettes = new int[][]{{11096357, 8402964, 5448459, 4872827, 44783, 65535, 2611930}, {16098414, 9922374, 6238482, 7209988, 13240842, 16711680, 15663875}, {11096357, 8402964, 5448459, 6750824, 12256189, 16515327, 13185483}, {16098414, 9922374, 6238482, 7808768, 11943170, 16733184, 13125125}, {11096357, 8402964, 5448459, 3564290, 6269701, 9109248, 6996228}, {16098414, 9922374, 6238482, 1114760, 2033118, 2033118, 271595}, {11096357, 8402964, 5448459, 8801030, 16747008, 15793920, 16774656}};
      this.jumpSpeeds = new short[]{1408, 1536};
      this.aiTargetX = new short[]{918, 1525, 2113, 2709, 3284, 3885};
      this.aiTargetY = new short[]{607, 588, 596, 575, 601, 601};
      this.fadeFrames = new byte[]{1, 2, 3};
      this.textFont = Font.getFont(0, 0, 8);
      this.defaultFont = Font.getFont(0, 0, 0);
      this.texts = new String[]{"", "请稍候", "效果", "开", "关", "纪录存储", "返回标题", "主菜单", "声音", "本场成绩", "赛点", "本方", "对方", "-", "性感女神杯", "对战队伍", "确认中", "开始！", "胜利", "失败", "是", "否", "选择队伍", "力量", "速度", "技巧", "还要玩一局？", "恭喜胜利！", "存储纪录", "信息", "继续游戏", "退出游戏", "web", "月", "日", "", ":", " vs ", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "。", "-第一战-", "-第二战-", "-半决赛-", "-决胜战-", "早安美少女队", "魔力美少女队", "动感美少女队", "梦幻美少女队", "晚安美少女队", "性感美少女队", "今天我们一起去了在海滩举行的沙滩排球大赛。", "可是刚进行了一场比赛我们便稀里糊涂地输了。", "对手尽是一些泛泛之辈，我们自当轻松应战。", "我们一定要勇敢的面对对手的挑战，在气势上要压倒他们。", "击败一切对手向着胜利的方向前进。", "真是非常强大的对手啊，我们简直是被打得找不到北...", "所遇到的对手都要比想象的厉害，一分未得就败下阵来。", "真是强大的对手啊！没得几分就败下阵来了...", "一定要继续努力啊否则下面的比赛一定会输掉的~", "太棒了！这次的胜利十分完美！我们的实力决不容小觑！", "本次的胜利来的真是轻松啊。我们的实力难道真是变强了？", "真不愧是决赛！这次的对手真是非常的强大。尽管比赛的过程十分的惊险但是总算是赢了下来！", "啊、真危险！虽然是赢得了比赛的胜利但是依然感觉到胆颤心惊、要继续加油啊！", "这就是我们华丽的特殊攻击！", "我们真是一对绝佳搭档，我们的实力可以让对手胆寒！", "继续加油，我们已经丢掉很多球了。接下来不管什么样子的来球我们都要努力接住！", "太可惜了，就差一场比赛就可以进入决赛了，继续努力啊！", "真是太厉害了！", "下一次比赛绝对不能再输了！", "嗯，希望在下一次排球大赛当中依然能够获取冠军！"};
      // loadRoleRecord runs before the fields below are assigned, so anything it sets on those fields is
      // overwritten afterwards.
      this.loadRoleRecord();
      this.layoutShiftY = 5;
      this.textColor = 16777215;
      this.shadowColor = 0;
      this.menuIndex = -1;
      this.lastMusic = -1;
      this.currentMusic = -1;
      this.animFrames = null;
      this.partOffsetX = null;
      this.partOffsetY = null;
      this.frameAnchorX = null;
      this.frameAnchorY = null;
      this.graphics = null;
      this.currentFont = null;
      this.midlet = null;
      this.frameImages = new Image[140];
      this.assetStream = null;
      this.chunkLength = 0;
      this.imageLengths = new int[52];
      this.chunkBuffer = null;
      this.lengthBuffer = new byte[5];
      this.loadedCount = 0;
      this.crcTable = new long[256];
      this.crcTableReady = 0;
      this.monternetLogo = null;
      this.successLogo = null;
      this.loadingBoxImage = null;
      this.loadingLogo = null;
      this.bannerImageE = null;
      this.lastFrameTime = 0L;
      this.splashTimer = 0;
      this.setFullScreenMode(true);
      this.midlet = midlet;
      System.gc();
      this.currentFont = null;
      this.needsRedraw = false;
      this.dirty = false;
      this.animTick2 = 0;
      this.stateTimer = 0;
      this.ballSpin = 0;
      this.flags = 0;
      this.actionFlags = 0;
      // resetState runs before outputBuffer and random are created, so both are still null while it
      // runs.
      this.resetState();
      this.outputBuffer = new ByteArrayOutputStream(2048);
      this.random = new Random();

      for (int index = 0; index < 4; ++index) {
      }

      this.muted = false;
      this.onSoundToggle(this.muted);
      this.screenOffsetX = -2;
      this.screenOffsetY = 12;
      System.gc();
      this.playerHits = 20155;
      this.loadProgress = 0;
      this.netHeight = 0;
      this.serveFlag = 0;
      // screenState starts at -3.
      this.screenState = -3;
   }

   public synchronized void handleInput() {
      // Keys are handled only while bit 4 of flags is set.
      if ((this.flags & 4) != 0) {
         if (this.screenState != 5 && this.screenState != 6 && (this.screenState <= 10 || this.screenState == 17)) {
            if (this.screenState == 1 || this.screenState == 4) {
               if ((this.screenState == 1 || this.screenState == 4) && (this.newKeys & 131072) != 0) {
                  // Once pendingAction is nonzero, further presses are ignored, so one choice is
                  // recorded per prompt.
                  if (this.pendingAction != 0) {
                     return;
                  }

                  this.prevState = this.screenState;
                  if (this.screenState == 6 && this.animTick2 < 3) {
                     return;
                  }

                  this.playSoundEffect(1, 1);
                  this.pendingAction = -1;
               }

               if (this.screenState == 1 && (this.newKeys & 262144) != 0) {
                  this.playSoundEffect(1, 1);
                  this.pendingAction = 1;
                  this.animTick2 = (byte) (this.animTick2 + 1 & 0xf);
                  this.needsRedraw = true;
               }
            } else if ((this.newKeys & 131072) != 0) {
               if (this.pendingAction != 0) {
                  return;
               }

               if (this.screenState == 6 && this.animTick2 < 3) {
                  return;
               }

               // State 3 records the choice without calling playSoundEffect.
               if (this.screenState != 3) {
                  this.playSoundEffect(1, 1);
               }

               this.pendingAction = -1;
               if (this.screenState == 17) {
                  this.playMidi(0);
               }
            }
         }
      }
   }

   // Each resource entry is a 5-byte ASCII length followed by that many bytes of image data.
   public void loadImages(String path, Image[] target, int start, int count) {
      try {
         this.assetStream = this.getClass().getResourceAsStream(path);
         // With count == 1, only the first entry is read. Its raw bytes stay in chunkBuffer for the
         // caller, no Image is created, and target and start are not used.
         if (count == 1) {
            this.assetStream.read(this.lengthBuffer);
            this.chunkLength = Integer.parseInt(new String(this.lengthBuffer));
            this.chunkBuffer = new byte[this.chunkLength];
            this.assetStream.read(this.chunkBuffer);
            return;
         }

         for (int index = 0; index < count; ++index) {
            this.assetStream.read(this.lengthBuffer);
            this.chunkLength = Integer.parseInt(new String(this.lengthBuffer));
            this.chunkBuffer = new byte[this.chunkLength];
            this.assetStream.read(this.chunkBuffer);
            target[index + start] = Image.createImage(this.chunkBuffer, 0, this.chunkLength);
            // Only the batch loaded at start 36 keeps raw bytes in the static imageBytes. It is
            // indexed by position within the batch, so that batch may hold at most 52 entries.
            if (start == 36) {
               this.imageLengths[index] = this.chunkLength;
               imageBytes[index] = new byte[this.chunkLength];
               System.arraycopy(this.chunkBuffer, 0, imageBytes[index], 0, this.chunkLength);
            }

            target[index + start + 52] = Image.createImage(this.chunkBuffer, 0, this.chunkLength);
            ++this.loadedCount;
            this.loadProgress = 12 + this.loadedCount;
            this.repaint();
            this.serviceRepaints();
         }

         this.chunkBuffer = null;
         this.assetStream.close();
         this.assetStream = null;
         System.gc();
      } catch (Exception e) {
      }

   }

  // CRC-32 of the first length bytes of data
  public long crc32(byte[] data, int length)
  {
    return updateCrc(4294967295L, data, length) ^ 0xFFFFFFFFL;
  }

  public long updateCrc(long crc, byte[] data, int length)
  {
    long crcValue = crc;
    if (this.crcTableReady == 0)
      buildCrcTable();
    for (int i = 0; i < length; i++)
    {
      crcValue = this.crcTable[(int)(crcValue ^ data[i]) & 0xFF] ^ crcValue >> 8;
    }
    return crcValue;
  }

  public void buildCrcTable()
  {
    for (int i = 0; i < 256; i++)
    {
      long crcValue = i;
      for (int j = 0; j < 8; j++)
        if ((crcValue & 1L) != 0L)
          crcValue = 0xEDB88320L ^ crcValue >> 1;
        else
          crcValue >>= 1;
      this.crcTable[i] = crcValue;
    }
    this.crcTableReady = 1;
  }

  // Returns the red (0), green (1) or blue (2) byte of an RGB color
  public byte colorComponent(int color, int component)
  {
    byte componentByte = 0;
    switch (component)
    {
    case 0:
      componentByte = (byte)((color & 0xFF0000) >> 16);
      break;
    case 1:
      componentByte = (byte)((color & 0xFF00) >> 8);
      break;
    case 2:
      componentByte = (byte)(color & 0xFF);
      break;
    default:
      break;
    }
    return componentByte;
  }

  // Replaces palette colors in the PNG held in chunkBuffer and rewrites the PLTE chunk CRC
  public void recolorPalette(int[] fromColors, int[] toColors)
  {
    try
    {
      if (this.chunkBuffer[25] != 3)
        return;
      int plteStart = 0;
      for (int k = 25; k < this.chunkBuffer.length; k++)
      {
        // Looks for the ASCII chunk type "PLTE"; plteStart stays 0 if it is absent.
        if ((this.chunkBuffer[k] != 80) || (this.chunkBuffer[(k + 1)] != 76) || (this.chunkBuffer[(k + 2)] != 84) || (this.chunkBuffer[(k + 3)] != 69))
          continue;
        plteStart = k;
        break;
      }
      // The chunk length is the big-endian count before the type; a palette holds at most 768
      // bytes, so its two low bytes carry it. The 4 covers the type bytes, since the PNG CRC
      // spans type plus data: 16 entries give 48 + 4 = 52.
      int crcLength = 4 + ((this.chunkBuffer[(plteStart - 2)] & 0xFF) << 8 | this.chunkBuffer[(plteStart - 1)] & 0xFF);
      byte[] chunk = new byte[crcLength];
      for (int n = 0; n < chunk.length; n++)
        chunk[n] = this.chunkBuffer[(plteStart + n)];
      for (int n = plteStart + 4; n < plteStart + crcLength; n += 3)
      {
        for (int i1 = 0; i1 < fromColors.length; i1++)
          if ((this.chunkBuffer[n] == colorComponent(fromColors[i1], 0)) && (this.chunkBuffer[(n + 1)] == colorComponent(fromColors[i1], 1)) && (this.chunkBuffer[(n + 2)] == colorComponent(fromColors[i1], 2)))
          {
            int entryOffset = n - plteStart;
            chunk[entryOffset] = colorComponent(toColors[i1], 0);
            this.chunkBuffer[(plteStart + entryOffset)] = colorComponent(toColors[i1], 0);
            chunk[(entryOffset + 1)] = colorComponent(toColors[i1], 1);
            this.chunkBuffer[(plteStart + entryOffset + 1)] = colorComponent(toColors[i1], 1);
            chunk[(entryOffset + 2)] = colorComponent(toColors[i1], 2);
            this.chunkBuffer[(plteStart + entryOffset + 2)] = colorComponent(toColors[i1], 2);
            i1 = fromColors.length + 1;
          }
      }
      int crcPos = plteStart + crcLength;
      long crcValue = crc32(chunk, chunk.length);
      Long.toString(crcValue, 16);
      this.chunkBuffer[crcPos] = (byte)((crcValue & 0xFF000000) >> 24);
      this.chunkBuffer[(crcPos + 1)] = (byte)((crcValue & 0xFF0000) >> 16);
      this.chunkBuffer[(crcPos + 2)] = (byte)((crcValue & 0xFF00) >> 8);
      this.chunkBuffer[(crcPos + 3)] = (byte)(crcValue & 0xFF);
      return;
    }
    catch (Exception e)
    {
    }
  }

  public void loadImages(Image[] images, int offset, int count, int[] fromColors, int[] toColors)
  {
    try
    {
      int i = 0;
      int imageSlot = offset;
      while (i < count)
      {
        this.chunkLength = this.imageLengths[i];
        this.chunkBuffer = new byte[this.chunkLength];
        System.arraycopy(imageBytes[i], 0, this.chunkBuffer, 0, this.chunkLength);
        recolorPalette(fromColors, toColors);
        images[imageSlot] = Image.createImage(this.chunkBuffer, 0, this.chunkLength);
        this.loadProgress += 1;
        repaint();
        serviceRepaints();
        i++;
        imageSlot++;
      }
      this.chunkBuffer = null;
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  public void pause(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
    }
  }

  public void resetStartTime()
  {
    this.lastFrameTime = System.currentTimeMillis();
  }

  public long elapsedTime()
  {
    return System.currentTimeMillis() - this.lastFrameTime;
  }

	public void run() {
		try {
			this.monternetLogo = Image.createImage("/monternet.png");
			this.loadingBoxImage = Image.createImage("/bbox50.png");
			this.loadingLogo = Image.createImage("/com2usload.png");
		} catch (Exception e) {
		}
		screenState = -3;
		setSoftKeys(emptyLabel, emptyLabel);
		do {
			long startTick = System.currentTimeMillis();
			// keys that went down since the previous frame
			newKeys = latchedKeys & ~lastKeys;
			// Must come after the edge mask above; overwriting lastKeys first would make every
			// press look like a key already held.
			lastKeys = latchedKeys;
			latchedKeys = 0;
			int held = lastKeys | pressedKeys;
			// auto-repeat for held keys
			if (held != 0) {
				// Held keys reach repeatKeys on the first frame of a hold, as 0 on the second, and
				// then every frame after. On alternate frames repeatKeys keeps the value set one
				// frame earlier rather than the current held mask.
				if (repeatDelay < 2) {
					repeatKeys = repeatDelay != 0 ? 0 : held;
					repeatDelay++;
				} else if (repeatPhase < 1) {
					repeatKeys = repeatPhase != 0 ? 0 : held;
					repeatPhase++;
				} else {
					repeatPhase = 0;
				}
			} else {
				repeatKeys = 0;
				repeatDelay = 0;
				repeatPhase = 0;
			}
			handleInput();
			if (screenState == -3) {
				if (splashTimer <= 298) {
					splashTimer += 18;
					repaint();
					pause(10);
				} else {
					this.monternetLogo = null;
					System.gc();
					resetStartTime();
					screenState = -2;
				}
			}
			if (screenState == -2) {
				repaint();
				if (elapsedTime() >= 1500L) {
					if (this.successLogo != null) {
						this.successLogo = null;
					}
					System.gc();
					screenState = 0;
				}
			}
			if (screenState == 0) {
				loadImages("eff.dat", frameImages, 0, 36);
				repaint();
				serviceRepaints();
				viewDistance = 620;
				screenOriginY = 66;
				drawCount = 14;
				drawOrder = new int[drawCount];
				saveData = new byte[10];
				recordData = new byte[10];
				opponentOrder = new byte[4];
				candidates = new int[9];
				candidateScores = new int[9];
				jumpFrames = new byte[2];
				jumpHeights = new short[2];
				teamScores = new byte[2];
				teamStates = new byte[2];
				nextHitter = new byte[2];
				teamServer = new byte[2];
				twoHitMode = new byte[2];
				attackKind = new byte[2];
				teamIds = new byte[2];
				playerFlags = new short[maxPlayers];
				spriteBase = new short[maxPlayers];
				netTopY = (byte) ((0 / (viewDistance - 0) - 3072000 / (viewDistance - 0) >> 8) + screenOriginY);
				choiceIndex = 0;
				menuState = 0;
				optionIndex = 0;
				recordMode = 0;
				roundIndex = 0;
				needsRedraw = true;
				teamSpriteStart = 36;
				teamSpriteCount = 52;
				// Sprite slots 0..35 come from eff.spt. Slots 36..87 and 88..139 get two loads of
				// hum.spt; spriteBase holds those start indices, 36 and 88.
				int spriteTotal = teamSpriteStart + teamSpriteCount;
				animFrames = new short[spriteTotal + teamSpriteCount][];
				partOffsetX = new byte[spriteTotal + teamSpriteCount][];
				partOffsetY = new byte[spriteTotal + teamSpriteCount][];
				frameAnchorX = new byte[spriteTotal + teamSpriteCount];
				frameAnchorY = new byte[spriteTotal + teamSpriteCount];
				spriteBase[0] = teamSpriteStart;
				spriteBase[1] = spriteBase[0];
				spriteBase[2] = (short) (teamSpriteStart + teamSpriteCount);
				spriteBase[3] = spriteBase[2];
				loadAnimation("eff.spt", 0, -1);
				loadAnimation("hum.spt", spriteBase[0], -1);
				loadAnimation("hum.spt", spriteBase[2], -1);
				animFrames = null;
				partOffsetX = null;
				partOffsetY = null;
				System.gc();
				try {
					RecordStore rs = RecordStore.openRecordStore("hum", true);
					try {
						// first run: create the settings record and five empty save slots
						if (rs.getNumRecords() == 0) {
							recordData[0] = 0;
							rs.addRecord(recordData, 0, 1);
							saveData[0] = 15;
							saveData[3] = 15;
							saveData[4] = 15;
							saveData[5] = 15;
							saveData[6] = 15;
							saveData[7] = 0;
							saveData[8] = 0;
							saveData[9] = 0;
							for (int i = 0; i < 5; i++)
								rs.addRecord(saveData, 0, 10);

						}
					} catch (Exception e1) {
						RecordStore.deleteRecordStore("hum");
					}
					rs.closeRecordStore();
				} catch (Exception e) {
				}
				System.gc();
				onIdle();
				loadImages("hum.dat", frameImages, 36, 52);
				recordData = loadRecord(1);
				if (recordData[0] != 0)
					muted = true;
				onSoundToggle(muted);
				pendingAction = 0;
				prevState = screenState;
				this.loadingBoxImage = null;
				this.loadingLogo = null;
				System.gc();
				enterTitle();
				panelY = 0;
				panelHeight = 0;
				resetState();
				System.gc();
				screenState = 1;
			}
			if (pendingAction != 0) {
				switch (screenState) {
				case 1: {
					if (pendingAction == -1) {
						prevState = screenState;
						screenState = 7;
						openMenu(0);
						break;
					}
					releaseResources();
					System.gc();
					posX = new short[maxPlayers];
					playerHeight = new short[maxPlayers];
					posY = new short[maxPlayers];
					velX = new short[maxPlayers];
					jumpLift = new short[maxPlayers];
					velY = new short[maxPlayers];
					savedVelX = new short[maxPlayers];
					moveTargetX = new short[maxPlayers];
					moveTargetY = new short[maxPlayers];
					bulletVx = new short[maxPlayers];
					bulletVy = new short[maxPlayers];
					currentAction = new byte[maxPlayers];
					durationSet = new byte[maxPlayers];
					actionStep = new byte[maxPlayers];
					playerFrame = new short[maxPlayers];
					frameTimer = new byte[maxPlayers];
					actionStatus = new int[maxPlayers];
					actionStatusBit = new int[maxPlayers];
					playerMode = new byte[maxPlayers];
					moveInput = new int[maxPlayers];
					actionInput = new int[maxPlayers];
					playerScreenX = new short[maxPlayers];
					playerScreenY = new short[maxPlayers];
					spriteOffsetX = new byte[maxPlayers];
					spriteOffsetY = new byte[maxPlayers];
					spriteShiftX = new byte[maxPlayers];
					playerShadowY = new short[maxPlayers];
					idleDelay = new byte[maxPlayers];
					idleAnimTimer = new byte[maxPlayers];
					idleAction = new byte[maxPlayers];
					idleAnimSet = new byte[maxPlayers];
					playerFacing = new byte[maxPlayers];
					controlMode = new byte[maxPlayers];
					spikeTiming = new byte[maxPlayers];
					runDelay = new byte[maxPlayers];
					knockbackTimer = new byte[maxPlayers];
					hitBoxType = new byte[maxPlayers];
					airTicks = new byte[maxPlayers];
					moveDelay = new byte[maxPlayers];
					fxType = new byte[8];
					fxAnim = new byte[8];
					fxStep = new byte[8];
					fxFrame = new short[8];
					fxDelay = new byte[8];
					fxX = new short[8];
					fxHeight = new short[8];
					fxZ = new short[8];
					fxScreenX = new short[8];
					fxScreenY = new short[8];
					fxOffsetX = new byte[8];
					fxOffsetY = new byte[8];
					spriteSlotFree = new boolean[8];
					nextFxSlot = 0;
					lastFxSlot = 7;
					wanderStepX = 0;
					wanderStepZ = 0;
					wanderTicks = 0;
					wanderPause = 0;
					screenState = 2;
					setSoftKeys(backLabel, selectLabel);
					setScreenPhase(1);
					teamIds[0] = 0;
					applyPalette(spriteBase[0], teamSpriteCount, teamIds[0] + 0);
					System.gc();
					dirty = true;
					playMidi(13);
					saveData[0] = 15;
					saveData[3] = 15;
					saveData[4] = 15;
					saveData[5] = 15;
					saveData[6] = 15;
					saveData[7] = 0;
					saveData[8] = 0;
					saveData[9] = 0;
					calendar = Calendar.getInstance();
					saveData[1] = (byte) (calendar.get(2) + 1);
					saveData[2] = (byte) calendar.get(5);
					resetBallAndPlayers();
					actionFlags |= 32;
					setScreenPhase(2);
					animTick2 = 0;
					stateTimer = 0;
					calendar = null;
					// With lineHeight 0 this gives 3 and 112; teamCenterY is then 5 + (107 >> 1) = 58. With
					// lineHeight 2 it gives 11 and 104, and teamCenterY is 7 + (97 >> 1) = 55.
					teamPanelHeight = (byte) (lineHeight * 4 + 3);
					teamPanelY = (byte) (120 - teamPanelHeight - 5);
					int titleBottom = 5 + lineHeight;
					teamCenterY = (byte) (titleBottom + (teamPanelY - titleBottom >> 1));
					System.gc();
					break;
				}
				case 2:
					if (pendingAction == -1) {
						prevState = screenState;
						screenState = 7;
						openMenu(1);
						menuState = 0;
						break;
					}
					pickRandomOrder();
					flags |= 8;
					screenState = 3;
					startGame();
					break;
				case 3: {
					if (pendingAction != 1) {
						break;
					}
					releaseResources();
					screenState = 4;
					setScreenPhase(1);
					setSoftKeys(emptyLabel, emptyLabel);
					frameImage = loadImageRetry("kuang.png");
					if (selectedTeam == 0) {
						if (backdropImage != null)
							backdropImage = null;
						backdropImage = loadImageRetry("bg.png");
					} else if (selectedTeam == 1) {
						if (backdropImage != null)
							backdropImage = null;
						backdropImage = loadImageRetry("bg.png");
					} else if (selectedTeam == 2) {
						if (backdropImage != null)
							backdropImage = null;
						backdropImage = loadImageRetry("bg.png");
					} else if (selectedTeam == 3) {
						if (backdropImage != null)
							backdropImage = null;
						backdropImage = loadImageRetry("bg.png");
					} else if (selectedTeam == 4) {
						if (backdropImage != null)
							backdropImage = null;
						backdropImage = loadImageRetry("bg.png");
					} else if (selectedTeam == 5) {
						if (backdropImage != null)
							backdropImage = null;
						backdropImage = loadImageRetry("bg.png");
					}
					playMidi(0);
					removeAnim(-1);
					// split each side's value into steps of 256
					for (int side = 0; side < 2; side++) {
						int count = 1;
						int total = 0;
						int remaining = jumpSpeeds[side];
						while (true) {
							total += remaining;
							remaining -= 256;
							if (remaining <= 0) {
								break;
							}
							count++;
						}
						jumpFrames[side] = (byte) count;
						jumpHeights[side] = (short) total;
					}
					resetTeam(0);
					resetTeam(1);
					matchPhase = 0;
					servingTeam = 0;
					actionFlags &= 0xfb;
					stateTimer = 0;
					setScreenPhase(2);
					System.gc();
					wanderAnim = (byte) ((random.nextInt() >>> 1) % 2 != 0 ? 6 : 4);
					addAnim(5, (random.nextInt() >>> 1) % 28672 - 14336, 0,
							(random.nextInt() >>> 1) % 27648 - 13824, wanderAnim, false);
					if (matchPhase == 0 && stateTimer == 0)
						startRally();
					updateBall();
					playerTurn(0);
					playerTurn(1);
					updatePlayer(0);
					updatePlayer(1);
					updatePlayer(2);
					updatePlayer(3);
					updateWanderer();
					moveUnitPair(0);
					moveUnitPair(2);
					switch (matchPhase) {
					case 0:
						if (stateTimer > 0)
							stateTimer--;
						if (stateTimer == 0) {
							controlMode[0] = 0;
							controlMode[1] = 0;
							controlMode[2] = 0;
							controlMode[3] = 0;
							matchPhase = 1;
							needsRedraw = true;
						}
						break;

					case 1:
						if (receivingTeam != 2) {
							setTeamState(receivingTeam, 3);
							receivingTeam = 2;
						}
						break;

					case 2:
						if (stateTimer > 0)
							stateTimer--;
						if (stateTimer == 0) {
							if (teamScores[0] <= 6 && teamScores[1] <= 6)
								matchPhase = 3;
							else
								matchPhase = 4;
							needsRedraw = true;
						}
						break;

					case 3:
						if ((newKeys & 0x10020) == 0 && (newKeys & 0x40000) == 0)
							break;
						matchPhase = 0;
						needsRedraw = true;
						break;

					case 4:
						if ((newKeys & 0x10020) == 0 && (newKeys & 0x40000) == 0)
							break;
						playSoundEffect(1, 1);
						pendingAction = 1;
						break;

					default:
						break;
					}
					if (pendingAction == 1)
						break;
					if (matchPhase == 1 && ballLanded) {
						controlMode[0] = 2;
						controlMode[1] = 2;
						controlMode[2] = 2;
						controlMode[3] = 2;
						setTeamState(0, 2);
						setTeamState(1, 2);
						byte previousSide = servingTeam;
						// The side for which landingSide is zero becomes 1; otherwise 0.
						servingTeam = (byte) (landingSide != 0 ? 0 : 1);
						if (servingTeam != previousSide) {
							// Switching the serving side swaps teamServer in pairs, 0 with 1 and 2
							// with 3; any other value becomes 2. Keeping the side reuses the
							// stored value.
							switch (teamServer[servingTeam]) {
							case 0:
								nextHitter[servingTeam] = 1;
								break;
							case 1:
								nextHitter[servingTeam] = 0;
								break;
							case 2:
								nextHitter[servingTeam] = 3;
								break;
							default:
								nextHitter[servingTeam] = 2;
								break;
							}
							teamServer[servingTeam] = nextHitter[servingTeam];
						} else {
							nextHitter[servingTeam] = teamServer[servingTeam];
						}
						teamScores[servingTeam]++;
						if (teamScores[0] >= 6 || teamScores[1] >= 6)
							actionFlags |= 4;
						matchPhase = 2;
						stateTimer = 10;
					}
					updateUnitAnimation(0);
					updateUnitAnimation(1);
					updateUnitAnimation(2);
					updateUnitAnimation(3);
					updateAnims();
					break;
				}
				case 4:
					if (pendingAction == -1) {
						debugOn = false;
						prevState = screenState;
						screenState = 17;
						openMenu(2);
						break;
					}
					releaseResources();
					screenState = 5;
					enterResults(0);
					break;
				case 5:
					switch (pendingAction) {
					case -1:
						saveData[7] = powerShotCount;
						saveData[8] = twoHitCount;
						saveData[9] = diveCount;
						if (teamScores[0] > teamScores[1]) {
							releaseResources();
							// roundIndex runs 0..3, so the fourth win leads to the ending instead of
							// another match.
							if (roundIndex == 3) {
								screenState = 6;
								setScreenPhase(1);
								try {
									backdropImage = Image.createImage("/end.png");
								} catch (Exception e) {
								}
								playMidi(2);
								animTick2 = 0;
								stateTimer = 0;
								ballSpin = 1;
								dirty = true;
								System.gc();
								break;
							}
							roundIndex++;
							flags |= 8;
							screenState = 3;
							startGame();
							break;
						}
						resultPage = 1;
						setScreenPhase(1);
						dirty = true;
						break;

					case 1:
						releaseResources();
						screenState = 3;
						startGame();
						break;

					case 2:
						resultPage = 2;
						dirty = true;
						break;

					case 3:
						releaseResources();
						screenState = 9;
						beginPage(0);
						setSoftKeys(cancelLabel, okLabel);
						break;

					case 4:
						releaseResources();
						screenState = 1;
						enterTitle();
						break;

					default:
						break;
					}
					break;
				case 6:
					releaseResources();
					screenState = 5;
					enterResults(1);
					break;
				case 7:
				case 17:
					switch (pendingAction) {
					case -1:
						setScreenPhase(2);
						refreshScreen();
						// Coming back from menu 7 returns to the title. From 17, play resumes in
						// the state saved in prevState.
						if (screenState == 2 || screenState == 7) {
							pickRandomOrder();
							enterTitle();
							screenState = 1;
							System.gc();
						}
						if (screenState == 1)
							setSoftKeys(menuLabel, startLabel);
						if (screenState == 17) {
							screenState = prevState;
							setSoftKeys(emptyLabel, emptyLabel);
						}
						// Indexed by the state just restored, so resumeCodes needs an entry for
						// every state reachable here.
						onKeyAction(resumeCodes[screenState]);
						debugOn = true;
						break;

					case 1: {
						refreshScreen();
						releaseResources();
						posX = new short[maxPlayers];
						playerHeight = new short[maxPlayers];
						posY = new short[maxPlayers];
						velX = new short[maxPlayers];
						jumpLift = new short[maxPlayers];
						velY = new short[maxPlayers];
						savedVelX = new short[maxPlayers];
						moveTargetX = new short[maxPlayers];
						moveTargetY = new short[maxPlayers];
						bulletVx = new short[maxPlayers];
						bulletVy = new short[maxPlayers];
						currentAction = new byte[maxPlayers];
						durationSet = new byte[maxPlayers];
						actionStep = new byte[maxPlayers];
						playerFrame = new short[maxPlayers];
						frameTimer = new byte[maxPlayers];
						actionStatus = new int[maxPlayers];
						actionStatusBit = new int[maxPlayers];
						playerMode = new byte[maxPlayers];
						moveInput = new int[maxPlayers];
						actionInput = new int[maxPlayers];
						playerScreenX = new short[maxPlayers];
						playerScreenY = new short[maxPlayers];
						spriteOffsetX = new byte[maxPlayers];
						spriteOffsetY = new byte[maxPlayers];
						spriteShiftX = new byte[maxPlayers];
						playerShadowY = new short[maxPlayers];
						idleDelay = new byte[maxPlayers];
						idleAnimTimer = new byte[maxPlayers];
						idleAction = new byte[maxPlayers];
						idleAnimSet = new byte[maxPlayers];
						playerFacing = new byte[maxPlayers];
						controlMode = new byte[maxPlayers];
						spikeTiming = new byte[maxPlayers];
						runDelay = new byte[maxPlayers];
						knockbackTimer = new byte[maxPlayers];
						hitBoxType = new byte[maxPlayers];
						airTicks = new byte[maxPlayers];
						moveDelay = new byte[maxPlayers];
						fxType = new byte[8];
						fxAnim = new byte[8];
						fxStep = new byte[8];
						fxFrame = new short[8];
						fxDelay = new byte[8];
						fxX = new short[8];
						fxHeight = new short[8];
						fxZ = new short[8];
						fxScreenX = new short[8];
						fxScreenY = new short[8];
						fxOffsetX = new byte[8];
						fxOffsetY = new byte[8];
						spriteSlotFree = new boolean[8];
						nextFxSlot = 0;
						lastFxSlot = 7;
						wanderStepX = 0;
						wanderStepZ = 0;
						wanderTicks = 0;
						wanderPause = 0;
						screenState = 2;
						setScreenPhase(1);
						teamIds[0] = 0;
						applyPalette(spriteBase[0], teamSpriteCount, teamIds[0] + 0);
						System.gc();
						dirty = true;
						playMidi(13);
						saveData[0] = 15;
						saveData[3] = 15;
						saveData[4] = 15;
						saveData[5] = 15;
						saveData[6] = 15;
						saveData[7] = 0;
						saveData[8] = 0;
						saveData[9] = 0;
						calendar = Calendar.getInstance();
						saveData[1] = (byte) (calendar.get(2) + 1);
						saveData[2] = (byte) calendar.get(5);
						resetBallAndPlayers();
						actionFlags |= 32;
						setScreenPhase(2);
						animTick2 = 0;
						stateTimer = 0;
						calendar = null;
						teamPanelHeight = (byte) (lineHeight * 4 + 3);
						teamPanelY = (byte) (120 - teamPanelHeight - 5);
						int titleBottom = 5 + lineHeight;
						teamCenterY = (byte) (titleBottom + (teamPanelY - titleBottom >> 1));
						System.gc();
						break;
					}
					case 2:
						refreshScreen();
						switch (prevState) {
						case 2:
							pickRandomOrder();
							System.gc();
							screenState = 1;
							enterTitle();
							break;

						case 4:
							releaseResources();
							prevState = screenState;
							screenState = 7;
							openMenu(2);
							debugOn = true;
							break;

						default:
							break;
						}
						break;
					case 3:
						refreshScreen();
						menuReturnState = screenState;
						screenState = 8;
						beginPage(1);
						setSoftKeys(backLabel, okLabel);
						break;
					case 6:
						refreshScreen();
						screenState = prevState;
						break;
					case 20:
						refreshScreen();
						menuReturnState = screenState;
						screenState = 20;
						idleUpdate();
						setSoftKeys(backLabel, emptyLabel);
						break;
					case 21:
						refreshScreen();
						menuReturnState = screenState;
						screenState = 21;
						idlePaint();
						setSoftKeys(backLabel, changeLabel);
						break;
					case 23:
						refreshScreen();
						menuReturnState = screenState;
						screenState = 23;
						setSoftKeys(backLabel, emptyLabel);
						break;
					default:
						break;
					}
					break;
				case 8:
					if (pendingAction == -1) {
						clearText();
						screenState = menuReturnState;
						openMenu(0);
						break;
					}
					screenState = 10;
					recordMode = 2;
					buildPageText();
					break;
				case 9:
					clearText();
					System.gc();
					releaseResources();
					screenState = 1;
					enterTitle();
					break;
				case 10:
					screenState = 8;
					recordMode = 1;
					break;
				default:
					break;
				}
				needsRedraw = true;
				flags &= 0xfb;
				pendingAction = 0;
				resetState();
			}
			switch (screenState) {
			case 1:
				if ((newKeys & 0x10020) != 0 || (newKeys & 0x20000) != 0) {
					playSoundEffect(1, 1);
					pendingAction = 1;
				}
				animTick2 = (byte) (animTick2 + 1 & 0xf);
				needsRedraw = true;
				break;

			case 2:
				if ((newKeys & 0x10020) == 0 && (newKeys & 0x40000) == 0) {
					boolean teamChanged = false;
					if ((repeatKeys & 0x2010) != 0) {
						if (teamIds[0] > 0) {
							teamIds[0]--;
							teamChanged = true;
						}
					} else if ((repeatKeys & 0x4040) != 0 && teamIds[0] < 5) {
						teamIds[0]++;
						teamChanged = true;
					}
					if (teamChanged) {
						applyPalette(spriteBase[0], teamSpriteCount, teamIds[0] + 0);
						resetBallAndPlayers();
					}
					updateUnitAnimation(0);
					updateUnitAnimation(1);
					animTick2 = (byte) (animTick2 + 1 & 7);
					break;
				}
				playSoundEffect(1, 1);
				saveData[0] = teamIds[0];
				pendingAction = 1;
				break;

			case 3:
				if ((newKeys & 0x10020) != 0 || (newKeys & 0x40000) != 0) {
					playSoundEffect(1, 1);
					pendingAction = 1;
				}
				updateUnitAnimation(2);
				updateUnitAnimation(3);
				break;

			case 4:
				if (matchPhase == 0 && stateTimer == 0)
					startRally();
				updateBall();
				playerTurn(0);
				playerTurn(1);
				updatePlayer(0);
				updatePlayer(1);
				updatePlayer(2);
				updatePlayer(3);
				updateWanderer();
				moveUnitPair(0);
				moveUnitPair(2);
				switch (matchPhase) {
				case 0:
					if (stateTimer > 0)
						stateTimer--;
					if (stateTimer == 0) {
						controlMode[0] = 0;
						controlMode[1] = 0;
						controlMode[2] = 0;
						controlMode[3] = 0;
						matchPhase = 1;
						needsRedraw = true;
					}
					break;

				case 1:
					if (receivingTeam != 2) {
						setTeamState(receivingTeam, 3);
						receivingTeam = 2;
					}
					break;

				case 2:
					if (stateTimer > 0)
						stateTimer--;
					if (stateTimer == 0) {
						if (teamScores[0] <= 6 && teamScores[1] <= 6)
							matchPhase = 3;
						else
							matchPhase = 4;
						needsRedraw = true;
					}
					break;

				case 3:
					if ((newKeys & 0x10020) != 0) {
						playMidi(0);
						matchPhase = 0;
						needsRedraw = true;
					}
					break;

				case 4:
					if ((newKeys & 0x10020) != 0) {
						playSoundEffect(1, 1);
						pendingAction = 1;
					}
					break;

				default:
					break;
				}
				if (pendingAction == 1)
					break;
				if (matchPhase == 1 && ballLanded) {
					controlMode[0] = 2;
					controlMode[1] = 2;
					controlMode[2] = 2;
					controlMode[3] = 2;
					setTeamState(0, 2);
					setTeamState(1, 2);
					byte previousSide = servingTeam;
					servingTeam = (byte) (landingSide != 0 ? 0 : 1);
					if (servingTeam != previousSide) {
						switch (teamServer[servingTeam]) {
						case 0:
							nextHitter[servingTeam] = 1;
							break;
						case 1:
							nextHitter[servingTeam] = 0;
							break;
						case 2:
							nextHitter[servingTeam] = 3;
							break;
						default:
							nextHitter[servingTeam] = 2;
							break;
						}
						teamServer[servingTeam] = nextHitter[servingTeam];
					} else {
						nextHitter[servingTeam] = teamServer[servingTeam];
					}
					teamScores[servingTeam]++;
					if (teamScores[0] >= 6 || teamScores[1] >= 6)
						actionFlags |= 4;
					matchPhase = 2;
					stateTimer = 10;
				}
				updateUnitAnimation(0);
				updateUnitAnimation(1);
				updateUnitAnimation(2);
				updateUnitAnimation(3);
				updateAnims();
				break;

			case 5:
				if (resultPage == 0) {
					hopOffset += hopSpeed;
					hopSpeed -= 2;
					if (hopOffset < 0) {
						hopOffset = 0;
						hopSpeed = 10;
					}
					if ((newKeys & 0x10020) != 0 || (newKeys & 0x40000) != 0) {
						playSoundEffect(1, 1);
						needsRedraw = true;
						pendingAction = -1;
					}
					needsRedraw = true;
					break;
				}
				if ((newKeys & 0x10020) == 0 && (newKeys & 0x40000) == 0) {
					if ((repeatKeys & 0x9104) != 0) {
						ballSpin ^= 1;
						needsRedraw = true;
					}
					break;
				}
				playSoundEffect(1, 1);
				needsRedraw = true;
				if (ballSpin == 0) {
					// The choice becomes the action for state 5: with promptStage 0 it is 1 or 2,
					// with 2 it is 3 or 4. Taking the second option from stage 0 moves to stage 2,
					// so the next prompt offers 3 and 4.
					pendingAction = (byte) (promptStage + 1);
					break;
				}
				pendingAction = (byte) (promptStage + 2);
				if (promptStage == 0) {
					promptStage = 2;
					ballSpin = 0;
				}
				break;

			case 6:
				if (animTick2 < 3) {
					stateTimer++;
					if (stateTimer % 10 != 0)
						break;
					animTick2++;
					if (animTick2 == 3)
						setScreenPhase(4);
					ballSpin = 1;
					break;
				}
				if ((newKeys & 0x10020) == 0 && (newKeys & 0x40000) == 0)
					break;
				playSoundEffect(1, 1);
				pendingAction = 1;
				break;

			case 7:
			case 17:
				if ((repeatKeys & 0x1004) != 0) {
					playSoundEffect(0, 1);
					choiceIndex--;
					if (choiceIndex < 0)
						choiceIndex = 5;
					needsRedraw = true;
				} else if ((repeatKeys & 0x8100) != 0) {
					playSoundEffect(0, 1);
					choiceIndex++;
					if (choiceIndex >= 6)
						choiceIndex = 0;
					needsRedraw = true;
				}
				if ((repeatKeys & 0x10020) == 0 && (repeatKeys & 0x40000) == 0)
					break;
				switch (choiceIndex) {
				case 0:
					// Opened from a match (prevState 4), the first item resumes play; otherwise it
					// starts a new game.
					if (prevState == 4) {
						playSoundEffect(1, 1);
						playMidi(0);
						pendingAction = 6;
						break;
					}
					debugOn = true;
					playSoundEffect(1, 1);
					pendingAction = 1;
					break;

				case 1:
					playSoundEffect(1, 1);
					pendingAction = 20;
					break;

				case 2:
					playSoundEffect(1, 1);
					pendingAction = 21;
					break;

				case 3:
					playSoundEffect(1, 1);
					pendingAction = 3;
					break;

				case 4:
					playSoundEffect(1, 1);
					pendingAction = 23;
					break;

				case 5:
					playSoundEffect(1, 1);
					if (screenState == 7) {
						exitApp();
						break;
					}
					pendingAction = 2;
					break;

				default:
					break;
				}
				break;

			case 8:
			case 9:
			case 10:
				// recordMode 2 pages through text with thumbY, 1 loads a slot, 0 saves one. Slots
				// 0..4 map to records 2..6.
				if ((newKeys & 0x10020) == 0 && (newKeys & 0x40000) == 0) {
					if (recordMode == 2) {
						if ((repeatKeys & 0x1004) != 0) {
							if (scrollPage(1) != 0) {
								playSoundEffect(0, 1);
								thumbY -= thumbStep;
								needsRedraw = true;
							}
							break;
						}
						if ((repeatKeys & 0x8100) == 0)
							break;
						byte pageResult = scrollPage(0);
						if (pageResult == 1) {
							playSoundEffect(0, 1);
							thumbY += thumbStep;
						}
						if (pageResult != 0)
							needsRedraw = true;
						break;
					}
					if ((repeatKeys & 0x1004) != 0) {
						playSoundEffect(0, 1);
						optionIndex--;
						if (optionIndex < 0)
							optionIndex = 4;
						needsRedraw = true;
					} else if ((repeatKeys & 0x8100) != 0) {
						playSoundEffect(0, 1);
						optionIndex++;
						if (optionIndex >= 5)
							optionIndex = 0;
						needsRedraw = true;
					}
					if (needsRedraw)
						recordData = loadRecord(optionIndex + 2);
					break;
				}
				if (recordMode == 1) {
					// A slot whose first byte is still the default 15 was never saved over, since
					// a save puts teamIds (0..5) there. Confirming on it does nothing.
					if (recordData[0] != 15) {
						playSoundEffect(1, 1);
						pendingAction = 1;
					}
					break;
				}
				playSoundEffect(1, 1);
				if (recordMode == 0)
					saveRecord(optionIndex + 2, saveData, 10);
				pendingAction = 1;
				break;

			case 20:
				// Keeps helpPageIndex within 0..3.
				if ((newKeys & 0x4040) != 0 && helpPageIndex > -1 && helpPageIndex < 3)
					helpPageIndex++;
				if ((newKeys & 0x2010) != 0 && helpPageIndex < 4 && helpPageIndex > 0)
					helpPageIndex--;
				if ((newKeys & 0x10020) == 0 && (newKeys & 0x20000) == 0)
					break;
				playSoundEffect(1, 1);
				screenState = menuReturnState;
				pendingAction = 0;
				openMenu(0);
				break;

			case 21:
				if ((newKeys & 0x20000) != 0) {
					playSoundEffect(1, 1);
					screenState = menuReturnState;
					pendingAction = 0;
					setSoftKeys(backLabel, selectLabel);
				}
				if ((newKeys & 0x10020) == 0 && (newKeys & 0x40000) == 0)
					break;
				muted = muted ^ true;
				onSoundToggle(muted);
				recordData[0] = (byte) (muted ? 1 : 0);
				saveRecord(1, recordData, 1);
				needsRedraw = true;
				playSoundEffect(0, 1);
				break;

			case 23:
				if ((newKeys & 0x10020) == 0 && (newKeys & 0x20000) == 0)
					break;
				playSoundEffect(1, 1);
				screenState = menuReturnState;
				pendingAction = 0;
				openMenu(0);
				break;

			default:
				break;
			}
			flags |= 4;
			repaint();
			serviceRepaints();
			// keep a frame at no less than 80 ms
			long frameTime = System.currentTimeMillis() - startTick;
			if (frameTime < 80L) {
				try {
					Thread.sleep(80L - frameTime);
					System.gc();
				} catch (Exception e) {
				}
				if (exitFlag) {
					Midlet.instance.destroyApp(false);
					Midlet.instance.notifyDestroyed();
					return;
				}
			}
		} while (true);
	}


    /** 将按键码映射为位掩码 */
    private int keyMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -4:
                return 16384;
            case -3:
                return 8192;
            case -2:
                return 32768;
            case -1:
                return 4096;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    public synchronized void keyPressed(int keyCode) {
        switch (screenState) {
            case 75:
                switch (keyCode) {

                    case -7:
                        Midlet.instance.destroyApp(false);
                        Midlet.instance.notifyDestroyed();
                        break;
                    case -6:
                        startSubscribe();
                        break;
                    case -2:
                        scrollOffset += smallFont.getHeight();
                        break;
                    case -1:
                        scrollOffset -= smallFont.getHeight();
                        break;
                }
                break;
            case -3:
                resetStartTime();
                monternetLogo = null;
                System.gc();
                screenState = -2;
                return;
            case -2:
                successLogo = null;
                System.gc();
                screenState = 0;
                return;
        }
        pressedKeys = keyMask(keyCode);
        latchedKeys = keyMask(keyCode);
    }


    public synchronized void keyReleased(int keyCode) {
        // Only this key's bit is cleared; latchedKeys keeps the last key pressed.
        pressedKeys &= ~keyMask(keyCode);
    }

    public void setSoftKeys(String leftText, String rightText) {
        leftSoftKeyText = leftText;
        rightSoftKeyText = rightText;
    }

    public void paintSoftKeys(Graphics g) {
        if (leftSoftKeyText == " " && rightSoftKeyText == " ") {
            return;
        }
        g.setClip(-32, 0, screenWidth, 300);
        g.setFont(this.textFont);
        g.setColor(12058846);
        if (this.screenState != 75) {
            g.fillRect(-32, 270 - this.lineHeight - 10, screenWidth,
                    this.lineHeight + 10);
        }
        g.setColor(16777215);
        if (leftSoftKeyText != " ") {
            g.drawString(leftSoftKeyText, -30, 268, 36);
        }
        if (rightSoftKeyText != " ") {
            g.drawString(rightSoftKeyText, 190, 268, 40);
        }
    }

    private void paintSplash(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 176);
        // The banner shows only while splashTimer is 110 to 297. At 298 the counter jumps to 300
        // and this frame skips the text.
        if (splashTimer >= 110 && splashTimer <= 298) {
            if (splashTimer == 298) {
                splashTimer += 2;
                return;
            }
            graphics.translate(0, 0);
            graphics.setClip(0, 0, 176, 176);
            graphics.drawImage(monternetLogo, 30, 48, 20);
        }

        String splashText = "\u79fb\u52a8\u4e92\u8fde \u65e0\u9650\u53ef\u80fd";
        graphics.setFont(defaultFont);
        graphics.setColor(16711680);
        graphics.setClip(0, 147, (splashTimer * 3) / 2, 30);
        // 将splashText遍历输出两次，第一次x-1
        for (int i = 0; i < 2; ++i) {
            graphics.drawString(splashText, 90 + i - 1, 147, 17);
        }
    }

    private void paintAbout() {
        drawPanel(4, 5, 112, lineHeight);
        textColor = 16777215;
        shadowColor = 0;
        drawTextLine("\u5173\u4e8e", 4, 5, 112, true);
        rowY = 28;
        drawPanel(4, rowY, 112, lineHeight * 2);
        drawTextLine(texts[32], 4, rowY, 112, true);
        drawTextLine(siteUrl, 4, rowY + lineHeight, 112, true);
    }
       private void paintHelp(Graphics graphics) {
        drawPanel(4, 5, 112, lineHeight);
        textColor = 16777215;
        shadowColor = 0;
        drawTextLine("\u64cd\u4f5c\u8bf4\u660e", 4, 5, 112, true);
        rowY = 28;
        helpTextX = (112 - currentFont.stringWidth(helpTextLines[0])) / 2 + currentFont.stringWidth("\u4e0a");
        drawPanel(4, rowY, 112, lineHeight * 6);
        // Each page shows lines helpPageIndex*6 to helpPageIndex*6+5, so page 3 needs 24 entries. The
        // arrows appear only when pages exist on that side.
        int index = helpPageIndex * 6;
        for (int count = 0; index < helpPageIndex * 6 + 6; ++index) {
            drawShadowText(helpTextLines[index], helpTextX, rowY + lineHeight * count++, 112);
        }
        if (helpPageIndex > 0) {
            drawFrame(graphics, 32, -1, rowY + lineHeight * 5);
        }
        if (helpPageIndex < 3) {
            drawFrame(graphics, 33, 112, rowY + lineHeight * 5);
        }

    }
       private void paintSettings() {
        drawPanel(4, 5, 112, lineHeight);
        textColor = 16777215;
        shadowColor = 0;
        drawTextLine("\u8bbe\u7f6e", 4, 5, 112, true);
        if (!muted) {
            lineText = new StringBuffer().append(texts[8]).append("\uff1a ").append(texts[3]).toString();
        } else {
            lineText = new StringBuffer().append(texts[8]).append("\uff1a ").append(texts[4]).toString();
        }
        rowY = 64;
        drawPanel(4, rowY, 112, lineHeight);
        drawTextLine(lineText, 4, rowY, 112, true);
    }

    public synchronized void paint(Graphics g) {
        g.translate(32, 50);
        switch (screenState) {
            case -3:
                paintSplash(g);
                return;
            case -2:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                if (successLogo == null) {
                    try {
                        successLogo = Image.createImage("/success_logo.png");
                    } catch (Exception e) {}
                }
                g.drawImage(successLogo, 0, 0, 0);
                return;
            default:
                this.graphics = g;
                if (currentFont == null) {
                    currentFont = textFont;
                    lineHeight = (byte) (currentFont.getHeight() - 6);
                    textOffsetY = (byte) (lineHeight - currentFont.getBaselinePosition() >> 1);
                    lineHeight++;
                }
                // Every positive state clears the whole 176x208 area and is shifted by screenOffsetX.
                // Only state 4 also applies screenOffsetY. The clip is given in the shifted space so
                // that it still covers the screen.
                if (screenState > 0) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    if (screenState == 4) {
                        graphics.translate(screenOffsetX, screenOffsetY);
                    } else {
                        graphics.translate(screenOffsetX, screenOffsetY - screenOffsetY);
                    }
                    graphics.setClip(-screenOffsetX, -screenOffsetY, 180 - screenOffsetX, 226);
                }
                graphics.setFont(currentFont);
                if (screenState == 4 && twoHitMode[0] != 0) {}
                switch (screenState) {
                    case 0:
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, 208);
                        if (loadingBoxImage != null) {
                            graphics.drawImage(loadingBoxImage, 0, 0, 20);
                        }
                        if (loadingLogo != null) {
                            graphics.drawImage(loadingLogo, 0, 0, 0);
                        }
                        textColor = 16777215;
                        shadowColor = 0;
                        drawTextLine(texts[1], 0, 59 - lineHeight + 40 + 6, 120, true);
                        // loading bar
                        graphics.setColor(0);
                        graphics.drawRect(12, 159, 154, 16);
                        graphics.setColor(16777215);
                        graphics.fillRect(15, 162, 150, 12);
                        graphics.setColor(16711680);
                        graphics.fillRect(15, 161, loadProgress * 3 / 2, 13);
                        break;
                    case 1:
                        g.setClip(-32, -50, 242, 330);
                        graphics.drawImage(backdropImage, -screenOffsetX - 32, -50, 20);
                        break;
                    case 2:
                        drawBackground(0);
                        textColor = 16777215;
                        shadowColor = 0;
                        drawPanel(4, 5, 112, lineHeight);
                        drawTextLine(texts[22], 4, 5, 112, true);
                        rowY = teamPanelY - 0;
                        anchorY2 = rowY + teamPanelHeight;
                        drawPanel(4, rowY, 112, teamPanelHeight);
                        drawTextLine(texts[53 + teamIds[0]], 4, rowY, 112, true);
                        rowY += lineHeight;
                        graphics.drawLine(6, rowY * 3 / 2, 174, rowY * 3 / 2);
                        anchorY = rowY;
                        rowY++;
                        drawTextLine(texts[23], 5, rowY, 65, true);
                        rowY += lineHeight;
                        graphics.drawLine(6, rowY * 3 / 2, 174, rowY * 3 / 2);
                        rowY++;
                        drawTextLine(texts[24], 5, rowY, 65, true);
                        rowY += lineHeight;
                        graphics.drawLine(6, rowY * 3 / 2, 174, rowY * 3 / 2);
                        rowY++;
                        drawTextLine(texts[25], 5, rowY, 65, true);
                        graphics.drawLine(94, anchorY * 3 / 2, 94, anchorY2 * 3 / 2);
                        break;
                    case 3:
                        drawBackground(0);
                        blockHeight = lineHeight << 1;
                        textColor = 16777215;
                        shadowColor = 0;
                        rowY = 5;
                        drawPanel(4, rowY, 112, blockHeight);
                        drawTextLine(texts[14], 4, rowY, 112, true);
                        rowY += lineHeight;
                        drawTextLine(texts[49 + roundIndex], 4, rowY, 112, true);
                        rowY = 120 - blockHeight - 5 - 0;
                        drawPanel(4, rowY, 112, blockHeight);
                        drawTextLine(texts[15], 4, rowY, 112, true);
                        rowY += lineHeight;
                        drawTextLine(texts[53 + teamIds[1]], 4, rowY, 112, true);
                        break;
                    case 4:
                        // Switching to 75 here changes the rest of this frame as well: the overlay
                        // switch below skips the match overlay, and paintSoftKeys is drawn instead
                        // of drawResultPanel.
                        if (mode < 4) {
                            active = false;
                            screenState = 75;
                        }
                        graphics.drawImage(backdropImage, -screenOffsetX, -screenOffsetY, 20);
                        break;
                    case 5:
                        textColor = 16777215;
                        shadowColor = 0;
                        switch (resultPage) {
                            case 0:
                                rowY = 4;
                                drawBackground(0);
                                drawPanel(4, rowY, 112, lineHeight * 3);
                                drawTextLine(texts[14], 4, rowY, 112, true);
                                drawTextLine(texts[14], 4, rowY, 112, true);
                                lineText = texts[49 + roundIndex];
                                // A tie selects texts[19], the same text as teamScores[0] being lower.
                                lineText = new StringBuffer().append(lineText).append(teamScores[0] <= teamScores[1] ? texts[19] : texts[18])
                                        .toString();
                                rowY += lineHeight;
                                drawTextLine(lineText, 4, rowY, 112, true);
                                lineText = new StringBuffer().append(intToDigits(teamScores[0])).append(texts[13]).append(intToDigits(teamScores[1]))
                                        .toString();
                                rowY += lineHeight;
                                drawTextLine(lineText, 4, rowY, 112, true);
                                break;
                            case 1:
                            case 2:
                                drawBackground(0);
                                drawPanel(4, 8, 112, lineHeight);
                                drawTextLine(texts[26 + promptStage], 4, 8, 112, true);
                                rowY = 60 - lineHeight;
                                drawPanel(30, rowY, 60, lineHeight * 2);
                                drawTextLine(texts[20], 90, rowY, -1, true);
                                drawTextLine(texts[21], 90, rowY + lineHeight, -1, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        drawBackground(0);
                        boardX = 6 + (lineHeight << 1);
                        boardX += 59;
                        boardX = (120 - boardX >> 1) - 24;
                        graphics.translate(0, boardX * 3 / 2);
                        graphics.drawImage(backdropImage, 18, 39, 20);
                        graphics.setColor(4594689);
                        graphics.drawRect(18, 39, 142, 82);
                        graphics.drawRect(15, 36, 148, 88);
                        graphics.setColor(9786668);
                        graphics.drawRect(16, 37, 145, 85);
                        rowY = 89;
                        textColor = 16777215;
                        shadowColor = 0;
                        drawPanel(4, rowY, 112, lineHeight << 1);
                        drawTextLine(texts[27], 0, rowY, 120, true);
                        rowY += lineHeight;
                        drawTextLine(texts[53 + teamIds[0]], 0, rowY, 120, true);
                        graphics.translate(0, -boardX * 3 / 2);
                        break;
                    case 7:
                    case 17:
                        drawBackground(menuState);
                        drawPanel(4, 5, 112, lineHeight);
                        textColor = 16777215;
                        shadowColor = 0;
                        drawTextLine(texts[7], 4, 5, 112, true);
                        rowY = menuY;
                        drawPanel(4, rowY, 112, menuBoxHeight);
                        if (screenState == 7) {
                            drawTextLine("\u5f00\u59cb", 4, rowY, 112, true);
                        } else {
                            drawTextLine("\u7ee7\u7eed", 4, rowY, 112, true);
                        }
                        rowY += lineHeight;
                        drawTextLine("\u5e2e\u52a9", 4, rowY, 112, true);
                        rowY += lineHeight;
                        drawTextLine("\u8bbe\u7f6e", 4, rowY, 112, true);
                        rowY += lineHeight;
                        drawTextLine("\u7eaa\u5f55", 4, rowY, 112, true);
                        rowY += lineHeight;
                        drawTextLine("\u5173\u4e8e", 4, rowY, 112, true);
                        rowY += lineHeight;
                        drawTextLine("\u9000\u51fa", 4, rowY, 112, true);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        drawBackground(0);
                        textColor = 16777215;
                        shadowColor = 0;
                        drawPanel(4, 5, 112, lineHeight);
                        drawTextLine("\u7eaa\u5f55\u5b58\u50a8", 4, 5, 112, true);
                        graphics.translate(0, 0);
                        drawPanel(4, boxY, 112, boxHeight);
                        if (recordMode != 2) {
                            graphics.drawLine(24, boxY * 3 / 2, 24, (boxY + boxHeight) * 3 / 2);
                            rowY = listStartY - layoutShiftY;
                            loopIndex = 0;
                            // The slot list always shows 5 slots, shifted up by scrollOffset. Only
                            // optionIndex gets the red highlight.
                            while (loopIndex < 5) {
                                if (loopIndex == optionIndex) {
                                    graphics.setColor(16711680);
                                    graphics.fillRect(6, (rowY - 1) * 3 / 2, 18, lineHeight * 3 / 2);
                                    textColor = 16777215;
                                    shadowColor = 0;
                                }
                                drawTextLine(intToDigits(loopIndex + 1), 2, rowY, 16, true);
                                rowY += lineHeight;
                                loopIndex++;
                            }
                            rowY = boxY + 1;
                            // 15 marks an empty record slot
                            if (recordData[0] != 15) {
                                lineText = new StringBuffer().append(intToDigits(recordData[1])).append(texts[33]).append(intToDigits(recordData[2]))
                                        .append(texts[34]).toString();
                                drawTextLine(lineText, 30, rowY, -1, true);
                                rowY += lineHeight;
                                drawTextLine(texts[53 + recordData[0]], 30, rowY, -1, true);
                                rowY += lineHeight;
                                loopIndex = 0;
                                while (true) {
                                    if (loopIndex >= 4) {
                                        break;
                                    }
                                    boardX = recordData[3 + loopIndex];
                                    if (boardX == 15) {
                                        break;
                                    }
                                    // each result packs two scores into the high and low nibble
                                    lineText = new StringBuffer().append(texts[49 + loopIndex]).append(texts[35]).toString();
                                    lineText = new StringBuffer().append(lineText).append(intToDigits(boardX >> 4 & 0xf)).append(texts[36])
                                            .append(intToDigits(boardX & 0xf)).toString();
                                    drawTextLine(lineText, 30, rowY, -1, true);
                                    rowY += lineHeight;
                                    loopIndex++;
                                }
                            } else {
                                drawTextLine("\u672a\u8bb0\u5f55", 30, 60 - (lineHeight >> 1), 94, true);
                            }
                        } else {
                            graphics.setColor(16777215);
                            drawX = 108;
                            rowY = boxY;
                            outlineWidth = 8;
                            outlineHeight = boxHeight;
                            drawX--;
                            rowY--;
                            outlineWidth++;
                            outlineHeight++;
                            graphics.drawRect(drawX * 3 / 2, rowY * 3 / 2, outlineWidth * 3 / 2, outlineHeight * 3 / 2);
                            // scroll bar track and thumb
                            graphics.setColor(6404465);
                            graphics.fillRect(162, boxY * 3 / 2, 12, boxHeight * 3 / 2);
                            // thumbY keeps 8 fractional bits, and the shift gives the layout
                            // row. Example: 0x1480 gives row 20. boardX is the thumb's last
                            // row. The light lines on the top and left and the dark lines on the
                            // bottom and right give the thumb its edges.
                            rowY = thumbY >> 8;
                            boardX = rowY + barHeight - 1;
                            graphics.setColor(11579568);
                            graphics.fillRect(162, rowY * 3 / 2, 12, barHeight * 3 / 2);
                            graphics.setColor(14737632);
                            graphics.drawLine(162, rowY * 3 / 2, 172, rowY * 3 / 2);
                            graphics.drawLine(162, rowY * 3 / 2, 162, boardX * 3 / 2);
                            graphics.setColor(8421504);
                            graphics.drawLine(162, boardX * 3 / 2, 172, boardX * 3 / 2);
                            graphics.drawLine(172, rowY * 3 / 2, 172, boardX * 3 / 2);
                            rowY = boxY + 1;
                            drawTextBlock(pageText, 6, rowY, -1, true, topLine, 6, charsPerLine);
                        }
                        graphics.translate(0, 0);
                        break;
                    case 20:
                        drawBackground(0);
                        paintHelp(g);
                        break;
                    case 21:
                        drawBackground(0);
                        paintSettings();
                        break;
                    case 23:
                        drawBackground(0);
                        paintAbout();
                        break;
                    case 24:
                        graphics.setColor(0);
                        g.setClip(-32, -50, 250, 320);
                        graphics.fillRect(-32, -50, 250, 320);
                        textColor = 16777215;
                        shadowColor = 0;
                        drawTextLine(texts[1], 0, 59 - lineHeight + 40 + 6 + layoutShiftY / 2, 120, true);
                        graphics.setColor(16777215);
                        graphics.drawRect(12, 159 + layoutShiftY, 160, 16);
                        graphics.setColor(16777215);
                        graphics.fillRect(15, 162 + layoutShiftY, 156, 12);
                        graphics.setColor(16711680);
                        graphics.fillRect(15, 162 + layoutShiftY - 1, loadProgress * 3 / 2, 12);
                        return;
                    case 75:
                        g.translate(-31, -50);
                        paintIntro(g);
                        break;
                    default:
                        break;
                }
                // A pending refresh becomes needsRedraw for one frame. Any state other than 4 clears
                // it straight away, so needsRedraw only survives while state is 4.
                if (dirty) {
                    needsRedraw = true;
                    dirty = false;
                }
                if (screenState != 4) {
                    needsRedraw = false;
                }
                switch (screenState) {
                    case 2:
                        rowY = teamCenterY - 4;
                        selectedTeam = teamIds[0];
                        // Team indices run from 0 to 5. The left arrow is shown only above 0 and
                        // the right arrow only below 5, and both are hidden once animTick2 reaches
                        // 4.
                        if (animTick2 < 4) {
                            if (selectedTeam > 0) {
                                drawFrame(g, 32, 16, rowY);
                            }
                            if (selectedTeam < 5) {
                                drawFrame(g, 33, 96, rowY);
                            }
                        }
                        rowY = teamCenterY - 60 + 4;
                        drawProjectedShifted(g, playerFrame[0], -5120, 0, 0, rowY);
                        drawProjectedShifted(g, playerFrame[1], 5120, 0, 0, rowY);
                        blockHeight = lineHeight + 1;
                        rowY = teamPanelY + blockHeight + (lineHeight - 8 >> 1) - 0;
                        drawMarks(g, 64, rowY, teamPower[selectedTeam] + 1);
                        rowY += blockHeight;
                        drawMarks(g, 64, rowY, teamSpeed[selectedTeam] + 1);
                        rowY += blockHeight;
                        drawMarks(g, 64, rowY, this.teamTechnique[selectedTeam] + 1);
                        break;
                    case 3:
                        drawProjected(g, playerFrame[2], -5120, 0, 1536);
                        drawProjected(g, playerFrame[3], 5120, 0, 1536);
                        break;
                    case 4:
                        drawX = ballScreenX - 4;
                        rowY = ballScreenY - 8;
                        if (drawX < 0) {
                            drawX = 0;
                        }
                        if (rowY < 0) {
                            rowY = 0;
                        }
                        drawX = ballScreenX - 4;
                        rowY = ballShadowY - 6;
                        if (drawX < 0) {
                            drawX = 0;
                        }
                        if (rowY < 0) {
                            rowY = 0;
                        }
                        // perspective projection of the ball and its shadow
                        projDepth = viewDistance - (ballZ >> 8);
                        ballScreenX = (short) ((ballX * 500 / projDepth >> 8) + 61);
                        ballScreenY = (short) ((ballZ * 500 / projDepth - ballHeight * 500 / projDepth >> 8) + screenOriginY);
                        ballShadowY = (short) ((ballZ * 500 / projDepth - 0 / projDepth >> 8) + screenOriginY);
                        projectToScreen(g, 0);
                        projectToScreen(g, 1);
                        projectToScreen(g, 2);
                        projectToScreen(g, 3);
                        loopIndex = lastFxSlot;
                        while (loopIndex >= 0) {
                            if (fxType[loopIndex] != 0) {
                                initAnim(loopIndex);
                                spriteDepth = fxZ[loopIndex];
                                projDepth = viewDistance - (spriteDepth >> 8);
                                fxScreenX[loopIndex] = (short) ((fxX[loopIndex] * 500 / projDepth >> 8) + 61);
                                fxScreenY[loopIndex] = (short) ((spriteDepth * 500 / projDepth - fxHeight[loopIndex] * 500 / projDepth >> 8) + screenOriginY);
                            }
                            loopIndex--;
                        }
                        // the higher the ball, the larger its shadow frame
                        if (ballHeight > 14336) {
                            spriteFrame = 18;
                        } else if (ballHeight > 10240) {
                            spriteFrame = 17;
                        } else {
                            spriteFrame = 15;
                        }
                        drawFrame(g, spriteFrame, ballScreenX - 4, ballShadowY - 6);
                        drawFrame(g, 16, playerScreenX[0] - 13, playerShadowY[0] - 6);
                        drawFrame(g, 16, playerScreenX[1] - 13, playerShadowY[1] - 6);
                        drawFrame(g, 16, playerScreenX[2] - 13, playerShadowY[2] - 6);
                        drawFrame(g, 16, playerScreenX[3] - 13, playerShadowY[3] - 6);
                        // sort key: depth in the high bits, drawable index in the low byte
                        loopIndex = drawCount - 1;
                        while (loopIndex >= 0) {
                            switch (loopIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    sortKey = posY[loopIndex];
                                    break;
                                case 4:
                                    sortKey = ballZ;
                                    break;
                                case 5:
                                    sortKey = 0;
                                    break;
                                default:
                                    sortKey = fxZ[loopIndex - 6];
                                    break;
                            }
                            drawOrder[loopIndex] = sortKey << 8 | loopIndex;
                            loopIndex--;
                        }
                        g.setClip(-30, -62, 240, 330);
                        g.drawImage(frameImage, -30, -62, 0);
                        g.setClip(-30, -62, 240, 330);
                        // insertion sort, farthest first
                        loopIndex = 1;
                        while (loopIndex < drawCount) {
                            sortKey = drawOrder[loopIndex];
                            insertPos = loopIndex - 1;
                            while (insertPos >= 0 && drawOrder[insertPos] < sortKey) {
                                drawOrder[insertPos + 1] = drawOrder[insertPos];
                                insertPos--;
                            }
                            drawOrder[insertPos + 1] = sortKey;
                            loopIndex++;
                        }
                        loopIndex = drawCount - 1;
                        while (loopIndex >= 0) {
                            drawIndex = drawOrder[loopIndex] & 0xff;
                            switch (drawIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    drawFrame(g, playerFrame[drawIndex], playerScreenX[drawIndex] - spriteOffsetX[drawIndex], playerScreenY[drawIndex] - spriteOffsetY[drawIndex]);
                                    break;
                                case 4:
                                    spriteFrame = powerShot != 0 ? 5 : 4;
                                    drawFrame(g, spriteFrame, ballScreenX - 4, ballScreenY - 8);
                                    break;
                                case 5:
                                    drawX = 4;
                                    while (drawX < 116) {
                                        drawFrame(g, 19, drawX, netTopY);
                                        drawX += 8;
                                    }
                                    break;
                                default:
                                    drawAnim(g, drawIndex - 6);
                                    break;
                            }
                            loopIndex--;
                        }
                        if (twoHitMode[0] != 0) {
                            drawFrame(g, 31, 4, 108);
                        }
                        // The hint sprites appear only while matchPhase is 0 and stateTimer is
                        // non-zero. anchorY and anchorY2 choose between a raised position (38) and a
                        // lowered one (-2) for each player's sprite.
                        if (matchPhase == 0 && stateTimer != 0 && playerScreenX[0] != 120) {
                            if (teamStates[0] != 0) {
                                anchorY = -2;
                                anchorY2 = -2;
                            } else if (nextHitter[0] == 0) {
                                anchorY = 38;
                                anchorY2 = -2;
                            } else {
                                anchorY = -2;
                                anchorY2 = 38;
                            }
                            drawFrame(g, 20, playerScreenX[0] - 19, playerScreenY[0] - anchorY);
                            drawFrame(g, 21, playerScreenX[1] - 19, playerScreenY[1] - anchorY2);
                        }
                        drawFrame(g, 34, 0, 0);
                        break;
                    case 5:
                        switch (resultPage) {
                            case 0:
                                // A tie takes the else branch, so the second side is treated as
                                // the winner. The winner's pair bobs by a quarter of hopOffset,
                                // and sprite 35 sits above the winner.
                                if (teamScores[0] > teamScores[1]) {
                                    leftPoseOffset = 16;
                                    rightPoseOffset = 31;
                                    drawX = 15;
                                    anchorY = 90 - (hopOffset >> 2);
                                    anchorY2 = 91;
                                } else {
                                    leftPoseOffset = 31;
                                    rightPoseOffset = 16;
                                    drawX = 70;
                                    anchorY = 91;
                                    anchorY2 = 90 - (hopOffset >> 2);
                                }
                                spriteFrame = spriteBase[0] + leftPoseOffset;
                                drawFrame(g, spriteFrame, 15, anchorY);
                                drawFrame(g, spriteFrame, 35, anchorY);
                                spriteFrame = spriteBase[2] + rightPoseOffset;
                                drawFrame(g, spriteFrame, 70, anchorY2);
                                drawFrame(g, spriteFrame, 90, anchorY2);
                                drawFrame(g, 35, drawX, 82 - hopOffset);
                                break;
                            case 1:
                            case 2:
                                // This follows the option rows drawn at 60 - lineHeight, with
                                // ballSpin 0 or 1. The (lineHeight - 8) >> 1 term centres the 8-high
                                // arrow in its row. Example: lineHeight 15 gives 3.
                                rowY = 60 - lineHeight + lineHeight * ballSpin;
                                drawFrame(g, 30, 32, rowY + (lineHeight - 8 >> 1));
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        if (ballSpin != 0) {
                            // The fade tiles the 120x120 area with frame fadeFrames[animTick2] only
                            // while animTick2 is below 3, so fadeFrames needs at least three
                            // entries. Resetting ballSpin means the tiles are drawn once per
                            // request.
                            if (animTick2 <= 3 && animTick2 == 3) {
                                animTick2++;
                            }
                            if (animTick2 < 3) {
                                drawX = 0;
                                while (drawX < 120) {
                                    rowY = 0;
                                    while (rowY < 120) {
                                        drawFrame(g, fadeFrames[animTick2], drawX, rowY);
                                        rowY += 8;
                                    }
                                    drawX += 8;
                                }
                            }
                            ballSpin = 0;
                        }
                        break;
                    case 7:
                    case 17:
                        drawFrame(g, 30, 30, menuY + (lineHeight - 8 >> 1) + 1 + choiceIndex * lineHeight - 3);
                        break;
                    default:
                        break;
                }
                // Only state 4 translates vertically, so a translate Y equal to screenOffsetY means both
                // offsets must be removed. Otherwise only X is removed. When screenOffsetY is 0 both
                // branches do the same thing.
                if (graphics.getTranslateY() == screenOffsetY) {
                    graphics.translate(-screenOffsetX, -screenOffsetY);
                } else {
                    graphics.translate(-screenOffsetX, screenOffsetY - screenOffsetY);
                }
                if (screenState == 4) {
                    drawResultPanel(g);
                } else if (screenState > 0) {
                    paintSoftKeys(g);
                }
                return;
        }
    }

	private void resetBallAndPlayers() {
		resetBall();
		initPlayer(0);
		initPlayer(1);
		initPlayer(2);
		initPlayer(3);
		needsRedraw = true;
	}

	private void releaseResources() {
		onPause();
		backdropImage = null;
		System.gc();
	}

	// Draws a checkered background of 5x5 cells, rows alternating between two colour pairs
	private void drawBackground(int i) {
		graphics.translate(-screenOffsetX, 0);
		graphics.setClip(-32, -50, screenWidth, screenHeight);
		for (int j = -50; j < 270; j += 5) {
			int oddColor, evenColor;
			if (j % 10 == 0) {
				evenColor = 0xFF51B3;
				oddColor = 0xFF81B3;
			} else {
				evenColor = 0xFF81B3;
				oddColor = 0xFFFFFF;
			}
			for (int j1 = -50; j1 < 220; j1 += 5) {
				graphics.setColor(j1 % 10 != 0 ? oddColor : evenColor);
				graphics.fillRect(j1, j, 5, 5);
			}

		}
		// Translation is cumulative; this undoes the shift above, or later drawing stays offset by
		// screenOffsetX.
		graphics.translate(screenOffsetX, 0);
		graphics.setClip(-32, -50, screenWidth, screenHeight);
	}
}
