import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable
{
    public String portalUrl = "http://wap.portal.example";
    public String smsNumber = "10600000000";
    public String smsCode = "YOUR_SMS_CODE";
    public int screenWidth = 240;
    public int screenHeight = 320;
    public int selectedItem = -1;
    public int frameCounter;
    public Player activePlayer;
    public Image bufferImage;
    public final int originX;
    public final int originY;
    public String statusText;
    public Image backgroundImage;
    public static boolean paused = false;
    public static boolean resumed = false;
    public static int startCount = 0;
    private int topMargin;
    private final byte[][] animFrames;
    private final byte[][] animDurations;
    private final byte[] constTable;
    private final byte[] lookupTable;
    private final byte[] stepTable;
    private final byte[] rateTable;
    private final byte[] sizeTable;
    private final byte[] limitTable;
    private final byte[] costTable;
    private final short[] shortTable;
    private final short[] pointTable;
    private int textColor;
    private int backColor;
    private int lastMusic;
    private byte[][] levelData;
    private byte[] frameOffsetX;
    private byte[] frameOffsetY;
    public static byte savedState = -1;
    private byte blinkPhase;
    private byte angle;
    private byte actionCode;
    private final byte[] keyTable;
    private byte menuY;
    private byte menuHeight;
    private String pageText;
    private byte pageLines;
    private byte pageIndex;
    private short scrollBarY;
    private short scrollBarStep;
    private byte scrollBarHeight;
    private byte boxY;
    private byte boxHeight;
    private byte textY;
    private byte charsPerLine;
    public boolean dataLoaded;
    public boolean dirty;
    private byte pendingFlags;
    private Graphics graphics;
    private Random random;
    private InputStream resourceStream;
    private Font currentFont;
    private byte fontHeight;
    private int bounceDelay;
    private int bounceCount;
    private byte animTick;
    private int roundTimer;
    private byte ballSpin;
    private byte[] gamedata;
    private int stepCounter;
    private byte flags;
    private byte[] opponentOrder;
    private Image logoImage;
    private byte gameState;
    private byte returnState;
    private byte dialogMode;
    private byte helpPage;
    private byte kickoffTeam;
    private byte animStep;
    private byte menuCursor;
    private byte menuType;
    private short lineupY;
    private byte matchIndex;
    private byte roundState;
    private short roundClock;
    private byte pageCursor;
    private byte pageMode;
    private byte[] pageData;
    private byte roundDelay;
    private byte dialogY;
    private byte dialogHeight;
    private byte wanderAnim;
    private short wanderDx;
    private short wanderDz;
    private byte wanderSteps;
    private byte wanderPause;
    private byte attackStat;
    private byte defenseStat;
    private byte skillStat;
    private byte[] scores;
    private byte[] teams;
    private short[] lineupX;
    private short[] unitPosX;
    private short[] unitPosY;
    private short[] unitPosZ;
    private short[] unitTargetX;
    private short[] unitTargetY;
    private short[] unitSpeedX;
    private short[] unitSpeedY;
    private short[] unitHomeX;
    private short[] unitHomeY;
    private short[] unitDistance;
    private short[] unitTimer;
    private byte[] unitState;
    private byte[] unitDir;
    private byte[] unitAnim;
    private short[] unitStamina;
    private byte[] unitRole;
    private int[] ballPathX;
    private int[] ballPathY;
    private byte[] ballPathFlags;
    private int[] ballTrackX;
    private int[] ballTrackY;
    private short[] shadowX;
    private short[] shadowY;
    private byte[] effectType;
    private byte[] effectTimer;
    private byte[] effectFrame;
    private short[] effectValue;
    private byte[] teamSkills;
    private byte[] teamPower;
    private byte[] teamSpeed;
    private byte[] teamTechnique;
    private byte[] teamStamina;
    private byte[] teamMorale;
    private byte[] lineupSlots;
    private byte[] lineupRoles;
    private byte[] cardCounts;
    private byte[] foulCounts;
    private byte[] goalCounts;
    private byte[] shotCounts;
    private byte[] spriteType;
    private byte[] spriteAnim;
    private byte[] spriteStep;
    private short[] spriteFrame;
    private byte[] spriteDelay;
    private short[] spriteX;
    private short[] spriteY;
    private short[] spriteZ;
    private short[] spriteScreenX;
    private short[] spriteScreenY;
    private byte[] spriteOffsetX;
    private byte[] spriteOffsetY;
    private byte nextSprite;
    private byte lastSprite;
    private boolean[] spriteFree;
    public Thread gameThread;
    public static boolean inBackground = false;
    private Midlet midlet;
    private String[] texts;
    public static String menuLabel = "\u83dc\u5355";
    public static String selectLabel = "\u9009\u62e9";
    public static String startLabel = "\u5f00\u59cb";
    public static String backLabel = "\u8fd4\u56de";
    public static String okLabel = "\u786e\u5b9a";
    public static String emptyLabel = "";

    // Places a sprite in the next free slot; gives up when every slot is taken.
    private void applyAnim(int type, int x, int y, int z, int anim, boolean free) {
        // The bounds keep the values within short range before they are narrowed.
        if (x >= -30000 && x <= 30000 && z >= -30000 && z <= 30000) {
            int slot = this.nextSprite;
            // The search wraps past lastSprite and gives up once it is back at the starting slot.
            while (!spriteFree[slot]) {
                slot++;
                if (slot > lastSprite) {
                    slot = 0;
                }
                if (slot == this.nextSprite) {
                    return;
                }
            }
            spriteX[slot] = (short) x;
            spriteY[slot] = (short) y;
            spriteZ[slot] = (short) z;
            spriteType[slot] = (byte) type;
            // A sprite placed with free set to true keeps its slot open, so a later placement may
            // overwrite it.
            spriteFree[slot] = free;
            setAnimPhase(slot, anim);
            this.nextSprite = (byte) (slot + 1);
            if (this.nextSprite > lastSprite) {
                this.nextSprite = 0;
            }
        }
    }

    // Frees one sprite slot, or all of them for -1.
    private void removeAnim(int slot) {
        if (slot == -1) {
            for (int s = this.lastSprite; s >= 0; s--) {
                spriteType[s] = 0;
                spriteFree[s] = true;
            }
        } else {
            initAnim(slot);
            spriteType[slot] = 0;
            spriteFree[slot] = true;
        }
    }

    private void setAnimPhase(int slot, int anim) {
        spriteAnim[slot] = (byte) anim;
        spriteStep[slot] = 0;
        applyAnimFrame(slot, anim, 0);
    }

    private void applyAnimFrame(int slot, int anim, int step) {
        byte frame = animFrames[anim][step];
        spriteFrame[slot] = (short) frame;
        spriteDelay[slot] = animDurations[anim][step];
        if (spriteDelay[slot] < 0) {
            // Negative durations are stored as their magnitude.
            spriteDelay[slot] = (byte) -spriteDelay[slot];
        }
        spriteOffsetX[slot] = frameOffsetX[frame];
        // The vertical offset is one more than the table value.
        spriteOffsetY[slot] = (byte) (frameOffsetY[frame] + 1);
    }

    // A duration of 126 loops the animation, 127 ends it.
    private void updateAnims() {
        // Walks downwards, so freeing a slot with removeAnim mid-loop does not skip a sprite.
        for (int s = this.lastSprite; s >= 0; s--) {
            // A delay of 127 means the sprite holds its frame and is never advanced.
            if (spriteType[s] != 0 && spriteDelay[s] != 127) {
                // A duration of d keeps a frame for d updates, because the delay is decremented on
                // the same tick the frame is applied.
                if (spriteDelay[s] == 0) {
                    spriteStep[s]++;
                    byte anim = spriteAnim[s];
                    byte step = spriteStep[s];
                    // Every animation row must end in 126 or 127, or the step index runs past the
                    // end of the row.
                    if (animDurations[anim][step] == 126) {
                        spriteStep[s] = 0;
                        step = 0;
                    }
                    applyAnimFrame(s, anim, step);
                    // The closing frame is applied first, then the slot is freed at once.
                    if (animDurations[anim][step] == 127) {
                        removeAnim(s);
                        continue;
                    }
                }
                spriteDelay[s]--;
            }
        }
    }

    // Computes the sprite's top-left corner; the result is not used.
    private void initAnim(int slot) {
        int left = spriteScreenX[slot] - spriteOffsetX[slot];
        int top = spriteScreenY[slot] - spriteOffsetY[slot];
        if (left < 0) {
            int clipped = 0;
        }
        if (top < 0) {
            int clipped = 0;
        }
    }

    private void drawAnim(Graphics g, int slot) {
        if (spriteType[slot] == 0) {
            return;
        }
        drawFrame(g, spriteFrame[slot], spriteScreenX[slot] - spriteOffsetX[slot], spriteScreenY[slot] - spriteOffsetY[slot]);
    }

    // Sprites of type 5 wander around randomly, pausing between walks.
    private void updateWanderer() {
        // All type-5 sprites share one set of wander fields.
        for (int s = this.lastSprite; s >= 0; s--) {
            if (spriteType[s] == 5) {
                if (wanderPause > 0) {
                    wanderPause--;
                    if (wanderPause == 0) {
                        // A walk lasts 24, 29, 34 or 39 ticks. The unsigned shift keeps nextInt
                        // non-negative, so the remainder is never negative.
                        wanderSteps = (byte) (24 + 5 * ((random.nextInt() >>> 1) % 4));
                        wanderDx = (random.nextInt() >>> 1) % 2 != 0 ? (short) -128 : (short) 128;
                        // E.g. 39 steps at 128 per tick travel 4992 units. The direction flips if
                        // that would cross ±14336.
                        int targetX = spriteX[s] + wanderDx * wanderSteps;
                        if (targetX > 14336 || targetX < -14336) {
                            wanderDx = (short) -wanderDx;
                        }
                        switch ((random.nextInt() >>> 1) % 3) {
                            case 0:
                                wanderDz = (short) (16 + (random.nextInt() >>> 1) % 48);
                                break;
                            case 1:
                                wanderDz = (short) -(16 + (random.nextInt() >>> 1) % 48);
                                break;
                            default:
                                wanderDz = 0;
                                break;
                        }
                        int targetZ = spriteZ[s] + wanderDz * wanderSteps;
                        // The z limits are not symmetric: 14848 ahead, -15360 behind.
                        if (targetZ > 14848 || targetZ < -15360) {
                            wanderDz = (short) -wanderDz;
                        }
                        // Walking anim is wanderAnim + 1 and idle is wanderAnim. Values of 6 or
                        // more are re-picked as 8 for rightward and 6 for leftward moves.
                        if (wanderAnim >= 6) {
                            wanderAnim = (byte) (wanderDx >= 0 ? 8 : 6);
                        }
                        setAnimPhase(s, wanderAnim + 1);
                    }
                } else if (wanderSteps > 0) {
                    wanderSteps--;
                } else {
                    wanderDx = 0;
                    wanderDz = 0;
                    setAnimPhase(s, wanderAnim);
                    // Idle lasts 20 to 39 ticks. The walk then starts on the tick the pause
                    // reaches zero, and the sprite moves on that same tick.
                    wanderPause = (byte) (20 + (random.nextInt() >>> 1) % 20);
                }
                spriteX[s] += wanderDx;
                spriteZ[s] += wanderDz;
            }
        }
    }

    private void releaseResources2() {
        spriteType = null;
        spriteAnim = null;
        spriteStep = null;
        spriteFrame = null;
        spriteDelay = null;
        spriteX = null;
        spriteY = null;
        spriteZ = null;
        spriteScreenX = null;
        spriteScreenY = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        spriteFree = null;
        unitPosX = null;
        unitPosY = null;
        unitPosZ = null;
        unitTargetX = null;
        unitTargetY = null;
        unitSpeedX = null;
        unitSpeedY = null;
        unitHomeX = null;
        unitHomeY = null;
        unitDistance = null;
        unitTimer = null;
        unitState = null;
        unitDir = null;
        unitAnim = null;
        unitStamina = null;
        unitRole = null;
        ballPathX = null;
        ballPathY = null;
        ballPathFlags = null;
        ballTrackX = null;
        ballTrackY = null;
        shadowX = null;
        shadowY = null;
        effectType = null;
        effectTimer = null;
        effectFrame = null;
        effectValue = null;
        teamSkills = null;
        teamPower = null;
        teamSpeed = null;
        teamTechnique = null;
        teamStamina = null;
        teamMorale = null;
        lineupSlots = null;
        lineupRoles = null;
        cardCounts = null;
        foulCounts = null;
        goalCounts = null;
        shotCounts = null;
        // The match arrays are dropped and collected before the title image is loaded, so the load
        // has the freed heap.
        System.gc();
        setSoundState(1);
        setSoftKeys(menuLabel, startLabel);
        logoImage = loadImageRetry("title.png");
        // Title music starts only while the canvas is visible.
        if (!inBackground) {
            playMidi(14);
            inBackground = false;
        }
        matchIndex = 0;
        setSoundState(2);
        animTick = 0;
        System.gc();
    }

    // Picks four different opponents, none equal to the player's team.
    private void pickRandomOrder() {
        int count = 0;
        int retries = 0;
        // Bit mask of used teams, seeded with the player's team so it is never picked.
        int used = 1 << teams[0];
        while (count != 4) {
            int pick = (byte) ((random.nextInt() >>> 1) % 6);
            if ((used & 1 << pick) != 0) {
                // After five clashing random picks, the lowest unused team is taken instead. With
                // six teams and one excluded, five remain, so four picks always succeed.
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
        teams[1] = opponentOrder[0];
        releaseResources();
    }

    private void startGame() {
        setSoundState(1);
        setSoftKeys(emptyLabel, okLabel);
        // opponentOrder must already be filled by pickRandomOrder, and matchIndex must be 0..3.
        teams[1] = opponentOrder[matchIndex];
        if ((pendingFlags & 8) != 0) {
            if (matchIndex != 0) {}
            stepCounter = 0;
            // gameState is set to 24 only while the two lineup sprites are drawn, then restored.
            // Bit 3 of pendingFlags is then cleared, so this runs once.
            savedState = gameState;
            gameState = 24;
            drawFrameSprite(lineupX[0], lineupY, teams[0]);
            drawFrameSprite(lineupX[2], lineupY, teams[1]);
            gameState = savedState;
            pendingFlags &= 0xf7;
        }
        System.gc();
        dirty = true;
        playMidi(1);
        // Marks this match as started but unfinished; buildPageText stops reading results at a 15.
        gamedata[3 + matchIndex] = 15;
        attackStat = gamedata[7];
        defenseStat = gamedata[8];
        skillStat = gamedata[9];
        loadResources();
        flags |= 0x20;
        setSoundState(4);
        roundTimer = 0;
        System.gc();
        updateUnit2(2);
        updateUnit2(3);
    }

    private void resetGame() {
        loadResources();
        int firstAction;
        int secondAction;
        // The kicking-off side gets action 0 and the other side gets action 2.
        if (kickoffTeam == 0) {
            firstAction = 0;
            secondAction = 2;
        } else {
            firstAction = 2;
            secondAction = 0;
        }
        setUnitAction(0, firstAction);
        setUnitAction(1, secondAction);
        setupFormation(0);
        setupFormation(1);
        animStep = 2;
        roundTimer = 15;
        roundState = 0;
        roundClock = 0;
        roundDelay = 10;
        // 0xc4 keeps only bits 2, 6 and 7. This clears bit 5, which startGame sets, but keeps bit
        // 2, which drawResultPanel reads.
        flags &= 0xc4;
    }

    private void drawResultPanel(Graphics g) {
        switch (dialogMode) {
            case 3:
            case 4:
                {
                    if (!dataLoaded) {
                        return;
                    }
                    textColor = 16777215;
                    backColor = 0;
                    int dashWidth = currentFont.stringWidth(texts[35]);
                    // E.g. fontHeight 12: height 30 and half 15, so dialogY is 45, or 30 once a
                    // title row is added.
                    dialogHeight = (byte) ((fontHeight << 1) + 6);
                    int half = dialogHeight >> 1;
                    String title;
                    if (dialogMode == 4) {
                        title = texts[9];
                    } else {
                        title = (flags & 4) == 0 ? null : texts[10];
                    }
                    dialogY = (byte) (60 - half);
                    int centerX = 60;
                    int right = 110;
                    int dividerY;
                    int bottomY;
                    int rowY;
                    if (title != null) {
                        dialogY -= half;
                        int titleY = dialogY + 2;
                        dividerY = dialogY + half;
                        bottomY = dividerY + half;
                        dialogHeight += half;
                        drawRoundedPanel(10, titleY, 100, dialogHeight - 4);
                        graphics.setColor(16777215);
                        // Line coordinates are scaled by 3/2 here. E.g. right edge 110 becomes
                        // 165.
                        graphics.drawLine(15, dividerY * 3 / 2, right * 3 / 2, dividerY * 3 / 2);
                        drawTextLine(title, 8, titleY, 104, true);
                        rowY = titleY + half;
                    } else {
                        rowY = dialogY + 2;
                        dividerY = rowY;
                        bottomY = dialogY + half;
                        drawRoundedPanel(10, rowY, 100, dialogHeight - 4);
                    }
                    graphics.setColor(16777215);
                    graphics.drawLine(centerX * 3 / 2, dividerY * 3 / 2, centerX * 3 / 2, bottomY * 3 / 2);
                    graphics.drawLine(15, bottomY * 3 / 2, right * 3 / 2, bottomY * 3 / 2);
                    drawTextLine(texts[11], 14, rowY, 52, true);
                    drawTextLine(texts[12], centerX + 8 + 8 + 14, rowY, 52, true);
                    String leftScore = intToDigits(scores[0]);
                    String rightScore = intToDigits(scores[1]);
                    int scoreY = rowY + (half - 1);
                    drawTextLine(leftScore, 38, scoreY, 52, true);
                    drawTextLine(texts[13], centerX - (dashWidth >> 1) + 8 + 8 + 14, scoreY, dashWidth, true);
                    drawTextLine(rightScore, centerX + 6, scoreY, 52, true);
                    // dialogY and dialogHeight are left adjusted after drawing.
                    dialogY++;
                    dialogHeight -= 2;
                    return;
                }
            default:
                return;
        }
    }

    private void finishChoice(int select) {
        dirty = true;
        if (select == 0) {
            if (scores[0] <= scores[1]) {}
            // Both scores are packed into one byte, four bits each.
            gamedata[3 + matchIndex] = (byte) (scores[0] << 4 | scores[1]);
            playMidi(3);
            helpPage = 0;
            blinkPhase = 0;
            setSoundState(4);
            setSoftKeys(emptyLabel, okLabel);
        } else {
            helpPage = 2;
            blinkPhase = 2;
            setSoundState(1);
        }
        angle = 0;
        actionCode = 10;
        ballSpin = 0;
        dirty = true;
        System.gc();
    }

    private void enterState(int state) {
        onResume();
        menuType = (byte) state;
        menuCursor = 0;
        dirty = true;
        menuY = (byte) ((5 + fontHeight) * 3 / 2);
        // Fits a byte only for fontHeight up to 21.
        menuHeight = (byte) (fontHeight * 6);
        // Addition binds tighter than the shift, so this centres the menu in 120 units. E.g.
        // fontHeight 12: menuY 25, height 72, menuY becomes 25 + 11 = 36.
        menuY += 120 - menuY - menuHeight >> 1;
        setSoundState(3);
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
        pageMode = (byte) mode;
        pageCursor = 0;
        dirty = true;
        // Room for six rows. The five text lines are centred inside it by textY.
        boxHeight = (byte) (fontHeight * 6 + 2);
        boxY = (byte) ((120 - boxHeight >> 1) + 16 - topMargin);
        textY = (byte) (boxY + (boxHeight - fontHeight * 5 >> 1));
        // Line width is how many of the sample character fit in 150 pixels.
        charsPerLine = (byte) (150 / currentFont.stringWidth("\u4e00"));
        setSoundState((byte) (pageMode != 0 ? 3 : 5));
        pageData = readRecord(2);
        System.gc();
    }

    private void buildPageText() {
        pageIndex = 0;
        pageLines = 0;
        pageText = "";
        appendText(new StringBuffer().append(intToDigits(pageData[1])).append(texts[33]).append(intToDigits(pageData[2])).append(texts[34]).toString());
        appendText(texts[59]);
        int lastFlags = 0;
        int zeroCount = 0;
        int finalReached = 0;
        int allFlags = 0;
        int match;
        // A stored 15 marks a match that has started but not finished, so the loop stops at the
        // first unfinished match.
        for (match = 0; match < 4; match++) {
            byte result = pageData[3 + match];
            if (result == 15) {
                break;
            }
            // lastFlags is reset per match, so after the loop it describes only the last finished
            // match.
            lastFlags = 0;
            // Each result byte holds two scores, one per nibble, as packed by finishChoice.
            int home = result >> 4 & 0xf;
            int away = result & 0xf;
            // The other score is bucketed into bit 1 for 0, bit 2 for 1-2, bit 4 for 3-4 and bit 8
            // above that. allFlags collects this for every match except the fourth.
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
        // After the decrement, match is the index of the last finished match, so case 0 means only
        // the first one was played.
        switch (--match) {
            case 0:
                appendText(texts[60]);
                break;
            default:
                {
                    int m;
                    if ((allFlags & 8) != 0) {
                        m = 62;
                    } else if ((allFlags & 4) != 0) {
                        m = 63;
                    } else {
                        m = 61;
                    }
                    appendText(texts[m]);
                    appendText(texts[49 + match]);
                    if (finalReached == 0) {
                        int j;
                        if ((lastFlags & 1) != 0) {
                            j = 64;
                        } else if ((lastFlags & 2) != 0) {
                            j = 65;
                        } else if ((lastFlags & 4) != 0) {
                            j = 66;
                        } else {
                            j = 67;
                        }
                        appendText(texts[j]);
                        break;
                    }
                    int j;
                    if ((lastFlags & 1) != 0) {
                        j = 68;
                    } else if ((lastFlags & 2) != 0) {
                        j = 69;
                    } else if ((lastFlags & 4) != 0) {
                        j = 70;
                    } else {
                        j = 71;
                    }
                    appendText(texts[j]);
                    if (pageData[7] > pageData[8] && pageData[7] > pageData[9]) {
                        appendText(texts[72]);
                    } else if (pageData[8] > pageData[7] && pageData[8] > pageData[9]) {
                        appendText(texts[73]);
                    } else if (pageData[9] != 0) {
                        appendText(texts[74]);
                    }
                    if (zeroCount != 3 && zeroCount == 4) {
                        appendText(texts[76]);
                    }
                    break;
                }
        }
        int s = finalReached != 0 ? 78 : 77;
        appendText(texts[s]);
        int pages = pageLines / 6;
        if (pages == 0) {
            pages = 1;
        }
        // The bar is sized in 8.8 fixed point, one sixth of a page per line. E.g. boxHeight 74 and
        // pageLines 14: pages 2, height 9472, delta 1578, so 9472 - 2*1578 = 6316, rounded up to
        // 25 pixels.
        int height = (boxHeight << 8) / pages;
        int delta = height / 6;
        scrollBarHeight = (byte) (height - delta * (pageLines % 6) + 255 >> 8);
        scrollBarStep = (short) delta;
        // Kept in 8.8 fixed point like scrollBarStep, so the bar moves by fractional pixels per
        // line.
        scrollBarY = (short) (boxY << 8);
    }

    // Pads the text with spaces to whole lines before appending it.
    private void appendText(String s) {
        // charsPerLine must already be set by beginPage, or this divides by zero. E.g. 12 per line
        // and 14 chars: 10 spaces are added, 24 chars, 2 lines.
        int d = s.length() % charsPerLine;
        if (d != 0) {
            d = charsPerLine - d;
        }
        for (int i = 0; i < d; i++) {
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
            if (pageIndex == pageLines - 6) {
                return 0;
            }
            pageIndex++;
        } else {
            if (pageIndex <= 0) {
                return 0;
            }
            pageIndex--;
        }
        return 1;
    }

    public void start2() {
        startThread();
    }

    public void startThread() {
        // Only one game thread is started. Later calls do nothing while the field is set.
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
        bounceDelay = 0;
        bounceCount = 0;
        // A match in progress is switched to menu 2 in state 17. returnState records 4 for the way
        // back.
        if (gameState == 4) {
            enterState(2);
            gameState = 17;
            returnState = 4;
        }
    }

    public void showNotify() {
        inBackground = false;
        // Resuming in state 17 keeps music off. Other states replay only tracks below 4, or 13 and
        // 14.
        if (gameState > 0) {
            if (gameState == 17) {
                lastMusic = -1;
            } else if (gameState == 4) {
                lastMusic = 0;
            } else if (lastMusic < 4 || lastMusic == 14 || lastMusic == 13) {
                playMidi(lastMusic);
            }
        }
    }

    public void exitApp() {
        // destroyApp runs before notifyDestroyed, as MIDP requires when a MIDlet ends itself.
        pause(500);
        midlet.destroyApp(false);
        ((MIDlet) midlet).notifyDestroyed();
        pause(5000);
    }
}
