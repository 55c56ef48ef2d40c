import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏画面
 * 
 */
public class GameScreen extends GameCanvas implements Runnable
{
    // URL
    public String siteUrl = "http://wap.portal.example";

    public String productCode = "YOUR_PRODUCT_ID";

    public int state;

    // 游戏主控
    public GameController controller;

    public Image backImage;

    private long lastTickTime;

    public Image background;

    private final byte[][] cellRows;

    private final byte[] dataBlob;

    private final byte[] buffer2;

    private final short[] baseDamage;

    public static final String[] resourceNames =
                {"Game", "Game_title", "Record", "Result", "se_move1",
                 "se_menu(select)", "se_attack", "se_receive", "se_toss(beep)",
                 "se_serve", "se_bound", "se_gamestart", "se_pass", "select",
                 "Title"};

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

    private final short[] ballSpeed;

    private byte difficulty;

    private final byte[] aiFrames;

    private Graphics graphics;

    private int pressedKeys;

    private int bounceDelay;

    private byte animTick2;

    private byte screenState;

    private byte[] flagsA;

    private byte[] bannerBytes;

    private short[] ballFlags;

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

    private short[] flashShorts;

    private int[] ballStatus;

    private int[] effectTimers;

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

    public Image bannerImage;

    public Image[] frameImages;

    public int chunkLength;

    public static final byte[][] dataTables = new byte[52][];

    public int[] cellValues;

    public byte[] chunkBuffer;

    // Reads the frame table of each animation and works out its size
    private void loadAnimation(String name, int base, int reserved)
    {
        try
        {
            openResource(name);
            int animCount = readByte();
            skipBytes(1);
            for(int n = 0; n < animCount; n++)
            {
                // Each frame record is 8 bytes: four read, then four skipped. Animations are
                // stored from index base onward, and any read failure leaves the rest unloaded
                // with no error.
                int frameCount = readByte();
                skipBytes(1);
                int anim = base + n;
                animFrames[anim] = new short[frameCount];
                cellOwners2[anim] = new byte[frameCount];
                animChunks[anim] = new byte[frameCount];
                int minX = 65535;
                byte maxX = -1;
                int minY = 65535;
                byte maxY = -1;
                for(int k = 0; k < frameCount; k++)
                {
                    animFrames[anim][k] = (short)readByte();
                    cellOwners2[anim][k] = (byte)readByte();
                    animChunks[anim][k] = (byte)readByte();
                    int attr = readByte();
                    int attrBit7 = attr >> 7 & 1;
                    int attrBit6 = attr >> 6 & 1;
                    int attrBits4 = attr >> 4 & 3;
                    int attrBits1 = attr >> 1 & 7;
                    skipBytes(4);
                    byte cellX = cellOwners2[anim][k];
                    byte cellY = animChunks[anim][k];
                    if(cellX < minX)
                        minX = cellX;
                    else
                    if(cellX > maxX)
                        maxX = cellX;
                    if(cellY < minY)
                        minY = cellY;
                    else
                    if(cellY > maxY)
                        maxY = cellY;
                }
                // buffer holds about half the sprite width and cosTable its height below the top
                // cell. For example, cells from 0 to 24 give (24 + 8 - 0 >> 1) + 1 = 17.
                buffer[anim] = (byte)((maxX + 8 - minX >> 1) + 1);
                cosTable[anim] = (byte)(maxY + 8);
            }
            closeResource();
            System.gc();
        }
        catch(Exception e) { }
    }

    private void applyPalette(int from, int to, int palette)
    {
        // Only the screens above state 2 draw from frameImages, so only those need recolouring.
        if(screenState > 2)
            recolorImages(frameImages, from, to, cellMaps[0], cellMaps[palette]);
    }

    private void drawFrame(Graphics g, int frame, int x, int y)
    {
        try
        {
            if(frame < 36)
            {
                if(frame == 30)
                    frame = 4;
                // Game coordinates are scaled by 3/2 onto the 176x208 screen. Frame 30, drawn by
                // drawMarks, shows image 4.
                g.drawImage(frameImages[frame], x * 3 / 2, y * 3 / 2 + 3, 0);
            } else
            if(screenState < 3)
            {
                // The same 52 stored images serve as frames 36-87 with palette bannerBytes[0] and
                // as frames 88 onward with bannerBytes[1]. Each image is copied into chunkBuffer,
                // recoloured and decoded on every draw, then dropped.
                if(frame < 88)
                {
                    chunkLength = cellValues[frame - 36];
                    chunkBuffer = new byte[chunkLength];
                    System.arraycopy(dataTables[frame - 36], 0, chunkBuffer, 0, chunkLength);
                    replacePaletteColors(cellMaps[0], cellMaps[bannerBytes[0]]);
                    bannerImage = Image.createImage(chunkBuffer, 0, chunkLength);
                    g.drawImage(bannerImage, x * 3 / 2, y * 3 / 2, 0);
                    bannerImage = null;
                    chunkBuffer = null;
                } else
                {
                    chunkLength = cellValues[frame - 36 - 52];
                    chunkBuffer = new byte[chunkLength];
                    System.arraycopy(dataTables[frame - 36 - 52], 0, chunkBuffer, 0, chunkLength);
                    replacePaletteColors(cellMaps[0], cellMaps[bannerBytes[1]]);
                    bannerImage = Image.createImage(chunkBuffer, 0, chunkLength);
                    g.drawImage(bannerImage, x * 3 / 2, y * 3 / 2, 0);
                    bannerImage = null;
                    chunkBuffer = null;
                }
            } else
            {
                g.drawImage(frameImages[frame], x * 3 / 2, y * 3 / 2, 0);
            }
        }
        catch(Exception e) { }
    }

    // Projects a court position (x, height, depth) onto the screen
    private void drawProjected(Graphics g, int frame, int x, int height, int z)
    {
        // Simple perspective: the further back z is, the smaller depth is and the larger the
        // scale. depth must stay nonzero. At depth 500 the scale is 1:1, so x 2560 maps 10 pixels
        // from the centre line at 61.
        int depth = bottomLimit - (z >> 8);
        // buffer and cosTable, filled in loadAnimation, offset the sprite so that the court point
        // is at its bottom centre.
        drawFrame(g, frame, (x * 500 / depth >> 8) + 61 - buffer[frame],
                (z * 500 / depth - height * 500 / depth >> 8) + baseOffset - cosTable[frame]);
    }

    private void drawProjectedShifted(Graphics g, int frame, int x, int height, int z, int shiftY)
    {
        int depth = bottomLimit - (z >> 8);
        drawFrame(g, frame, (x * 500 / depth >> 8) + 61 - buffer[frame],
                (z * 500 / depth - height * 500 / depth >> 8) + baseOffset - cosTable[frame] + shiftY);
    }

    public void drawPanel(int x, int y, int width, int height)
    {
        // The clip is reset to the full screen first so that an earlier clip cannot cut the panel.
        // The white fill is one pixel larger on each side and forms the border. The colour is left
        // as white for what is drawn next.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x * 3 / 2 - 1, y * 3 / 2 - 1, width * 3 / 2 + 2, height * 3 / 2 + 2, 12, 12);
        graphics.setColor(12058846);
        graphics.fillRoundRect(x * 3 / 2, y * 3 / 2, width * 3 / 2, height * 3 / 2, 12, 12);
        graphics.setColor(16777215);
    }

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

    private void resetBall()
    {
        // The previous position is set equal to the current one so that the first hit test covers
        // a zero-length path.
        setBallPosition(0, 0, 0);
        pendingZ = ballX;
        pendingSpeed = ballHeight;
        pendingCount = ballZ;
        setSpeed(2560, 384);
        startShot(0, 0, 0, 0);
        pendingFlag = 0;
        pendingLayer = 0;
        pendingMode = 0;
        canMove = false;
        activeSide = -1;
        currentTurn = 0;
        globalOffset = 0;
        pendingShort = 0;
        pendingShortB = 0;
        pendingShortC = 0;
        pendingEndX = 0;
        pendingEndY = 0;
        pendingEndZ = 0;
        inputLocked = false;
        aiMode2 = 0;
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
        centerX = (short)targetX;
        pendingCol = (short)targetHeight;
        centerY = (short)targetZ;
        globalOffset = 0;
        pendingEnd = (byte)fitHeight;
        aiMode2 = 0;
        int steps;
        // With gravity set, the shot is simulated frame by frame from the current height. Each
        // frame adds lift to height, then lift loses gravity. Lift at or below zero marks the apex
        // of the arc.
        if(pendingSide != 0)
        {
            int direction = 0;
            // A zero fitHeight means no tuning: the launch speed in pendingKind is used as it is,
            // and only the frame count is measured.
            int settled = pendingEnd == 0 ? 1 : 0;
            search:
            while(true)
            {
                this.pendingLayer = pendingKind;
                steps = 1;
                int height = this.ballHeight;
                int lift = this.pendingLayer;
                while(true)
                {
                    height += lift;
                    lift -= pendingSide;
                    step:
                    {
                        if(lift <= 0)
                        {
                            if(settled == 0)
                            {
                                // While tuning, the apex is compared with the target height. An
                                // apex too high lowers pendingKind by one and an apex too low
                                // raises it, then the simulation reruns. The direction flag stops
                                // the search the first time it would reverse, so it can never loop
                                // between two speeds.
                                if(direction != 2 && height > pendingCol)
                                {
                                    pendingKind--;
                                    direction = 1;
                                } else
                                if(direction != 1 && height < pendingCol)
                                {
                                    pendingKind++;
                                    direction = 2;
                                } else
                                {
                                    settled = 1;
                                    pendingEnd = 0;
                                }
                            } else
                            if(height > pendingCol)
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
            // Without gravity the ball flies straight at speed pendingKind, which must be nonzero
            // here. It takes at least three frames: below 2 the count is raised to 2, then one is
            // added.
            steps = distance(centerX, centerY, ballX, ballZ) / pendingKind;
            if(steps < 2)
                steps = 2;
            steps++;
            // A negative pendingSide marks a straight shot; updateBall then keeps pendingLayer at
            // this fixed descent. For example, a height of 3000 over 3 steps falls 1000 per frame.
            pendingSide = (short)-(this.ballHeight / steps);
            this.pendingLayer = pendingSide;
        }
        // Integer division truncates, so the ball can stop a little short of the target. For
        // example, 1000 over 3 steps moves 333 per frame and ends at 999.
        pendingFlag = (short)((centerX - ballX) / steps);
        pendingMode = (short)((centerY - ballZ) / steps);
        currentTurn = (byte)steps;
    }

    private void moveBallToHit()
    {
        ballX = pendingEndX;
        ballHeight = pendingEndY;
        ballZ = pendingEndZ;
    }

    private void setSpeed(int lift, int gravity)
    {
        pendingKind = (short)lift;
        pendingSide = (short)gravity;
    }

    private int isBallBeyond(int z)
    {
        return ballZ >= z ? 1 : 0;
    }

    // Checks whether the falling ball meets the given player; returns the kind of contact or 0
    private int checkPlayerHit(int player, int useTarget)
    {
        // Contact is only tested while the ball is level or falling, and not during the net drop
        // or after landing. pendingZ, pendingSpeed and pendingCount hold the ball's position from
        // before this frame's move, so the test covers the whole path.
        if(pendingLayer <= 0 && !inputLocked && !canMove)
        {
            int x;
            short height;
            int z;
            if(useTarget == 0)
            {
                x = this.ballX;
                height = this.ballHeight;
                z = this.ballZ;
            } else
            {
                x = centerX;
                height = 0;
                z = centerY;
            }
            int halfWidth;
            int reach;
            // The hit box around the player depends on animState. halfWidth is the sideways reach
            // and reach is the height of the top face above bannerXs.
            switch(animState[player])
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
                reach = cosTable[flashShorts[player]] * 272;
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
            int dx = x - pendingZ;
            int dz = z - pendingCount;
            int left = posX[player] - halfWidth;
            int right = posX[player] + halfWidth;
            int top = bannerXs[player] + reach;
            int near;
            int far;
            if(animState[player] == 2)
            {
                int front = -5120;
                int back = this.hitRange;
                // In state 2 the box reaches further forward than back. Players 2 and 3 face the
                // other way, so the box and the travel direction are mirrored.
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
                near = posY[player] - depth;
                far = posY[player] + depth;
            }
            int hit;
            check:
            {
                // The path is tested against the top face first. It is then tested against the
                // front or back face the ball travels toward, and last against the side face. The
                // first face crossed decides the contact point.
                if(segmentIntersect(pendingCount, pendingSpeed, z, height, near, top, far, top) == 1)
                {
                    pendingEndZ = hitX;
                    if(segmentIntersect(pendingZ, pendingSpeed, x, height, left, top, right, top) == 1)
                    {
                        pendingEndY = (short)(top + 128);
                        pendingEndX = hitX;
                        hit = 1;
                        break check;
                    }
                }
                if(dz < 0)
                {
                    // 65408 is -128 in 16 bits, so after the short cast the contact point sits 128
                    // outside the face, on the side the ball came from.
                    int nudge = player > 1 ? 65408 : 128;
                    if(segmentIntersect(pendingCount, pendingSpeed, z, height, far, bannerXs[player], far, top) == 1)
                    {
                        pendingEndY = hitY;
                        if(segmentIntersect(pendingZ, pendingCount, x, z, left, far, right, far) == 1)
                        {
                            pendingEndX = hitX;
                            pendingEndZ = (short)(far + nudge);
                            hit = 1;
                            break check;
                        }
                    }
                } else
                {
                    int nudge = player > 1 ? 128 : 65408;
                    if(segmentIntersect(pendingCount, pendingSpeed, z, height, near, bannerXs[player], near, top) == 1)
                    {
                        pendingEndY = hitY;
                        if(segmentIntersect(pendingZ, pendingCount, x, z, left, near, right, near) == 1)
                        {
                            pendingEndX = hitX;
                            pendingEndZ = (short)(near + nudge);
                            hit = 1;
                            break check;
                        }
                    }
                }
                if(dx < 0)
                {
                    if(segmentIntersect(pendingZ, pendingSpeed, x, height, right, bannerXs[player], right, top) == 1)
                    {
                        pendingEndY = hitY;
                        if(segmentIntersect(pendingZ, pendingCount, x, z, right, near, right, far) == 1)
                        {
                            pendingEndX = (short)(right + 128);
                            pendingEndZ = hitY;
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
                if(segmentIntersect(pendingZ, pendingSpeed, x, height, left, bannerXs[player], left, top) == 1)
                {
                    pendingEndY = hitY;
                    if(segmentIntersect(pendingZ, pendingCount, x, z, left, near, left, far) == 1)
                    {
                        pendingEndX = (short)(left - 128);
                        pendingEndZ = hitY;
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
            // Return codes: 4 when aiMode2 is 1, 3 when flashBlend is more than 2 from flagsA[0],
            // and 2 when the contact is within half the half-width of the player's centre. States
            // 2 and 4 give 5 for a high contact, for example above 3600 when reach is 4500. Any
            // other contact gives 1.
            if(hit != 0)
            {
                if(animState[player] != 4 && animState[player] != 2)
                {
                    if(animState[player] == 6)
                    {
                        if(aiMode2 == 1)
                            return 4;
                        if(flashBlend[player] < flagsA[0] - 2 || flashBlend[player] > flagsA[0] + 2)
                            return 3;
                        int inner = halfWidth >> 1;
                        if(pendingEndX >= posX[player] - inner && pendingEndX <= posX[player] + inner)
                            return 2;
                    }
                } else
                if(pendingEndY > reach * 8 / 10)
                {
                    return 5;
                }
                return 1;
            }
            // If no face was crossed but the ball already lies inside the box, contact is taken at
            // its current position. Depth runs the other way for players 2 and 3.
            int inDepth;
            if(player <= 1)
                inDepth = z >= near && z <= far ? 1 : 0;
            else
                inDepth = z <= near && z >= far ? 1 : 0;
            if(x >= left && x <= right && height <= top && height >= bannerXs[player] && inDepth != 0)
            {
                pendingEndX = (short)x;
                pendingEndY = (short)height;
                pendingEndZ = (short)z;
                if(animState[player] != 4 && animState[player] != 2)
                {
                    if(animState[player] == 6)
                    {
                        if(aiMode2 == 1)
                            return 4;
                        if(flashBlend[player] < flagsA[0] - 2 || flashBlend[player] > flagsA[0] + 2)
                            return 3;
                        int inner = halfWidth >> 1;
                        if(pendingEndX >= posX[player] - inner && pendingEndX <= posX[player] + inner)
                            return 2;
                    }
                } else
                if(pendingEndY > reach * 8 / 10)
                {
                    return 5;
                }
                return 1;
            }
            return 0;
        }
        return 0;
    }

    private void updateBall()
    {
        // The position before the move is kept so that checkPlayerHit and the net test can use the
        // segment travelled this frame.
        pendingZ = ballX;
        pendingSpeed = ballHeight;
        pendingCount = ballZ;
        ballX += pendingFlag;
        ballHeight += pendingLayer;
        ballZ += pendingMode;
        if(aiMode2 == 1)
            spawnSprite(2, ballX, ballHeight, ballZ, 1, true);

        // After landing, each ground contact halves the horizontal speed and keeps 7/10 of the
        // lift, and lift below 512 stops the bounce. From 1536 the lifts are 1075, 752, 526, then
        // 368, which drops to 0.
        if(canMove)
        {
            if(ballHeight <= 0)
            {
                ballHeight = 0;
                pendingFlag = (short)(pendingFlag * 5 / 10);
                pendingMode = (short)(pendingMode * 5 / 10);
                if(pendingShort >= -8 && pendingShort <= 120 && pendingShortB >= -8 && pendingShortB <= 136
                        && pendingKind == 0) { }
                pendingKind = (short)(pendingKind * 7 / 10);
                if(pendingKind < 512)
                    pendingKind = 0;
                pendingLayer = pendingKind;
            } else
            {
                pendingLayer -= pendingSide;
            }
            return;
        }
        if(inputLocked)
        {
            int netZ = 0;
            // Only a change in the sign of z counts as crossing the net. The ball is put back 1472
            // on the side it came from, with no horizontal speed, and drops with gravity 384.
            if(pendingCount >= 0 && ballZ <= 0)
                netZ = 1472;
            else
            if(pendingCount <= 0 && ballZ >= 0)
                netZ = -1472;
            if(netZ != 0 && segmentIntersect(pendingCount, pendingSpeed, ballZ, ballHeight, 0, -10, 0, 16000) == 1)
            {
                playSoundEffect(9, 1);
                ballHeight = hitY;
                ballZ = netZ;
                pendingFlag = 0;
                pendingMode = 0;
                pendingLayer = 0;
                pendingSide = 384;
            }
        }
        if(ballHeight <= 0)
        {
            // A player touching the ball at ground level takes precedence over the landing.
            if(checkPlayerHit(0, 0) != 0 || checkPlayerHit(1, 0) != 0 || checkPlayerHit(2, 0) != 0
                    || checkPlayerHit(3, 0) != 0)
                return;
            ballHeight = 0;
            // A straight shot, with pendingSide reset to 0 by the net drop, bounces only slightly.
            // An arcing shot bounces with lift 1536.
            if(pendingSide == 0)
                setSpeed(128, 32);
            else
                setSpeed(1536, 448);
            pendingLayer = pendingKind;
            globalOffset = 0;
            // activeSide records the half where the ball landed: 1 for z at or below zero.
            activeSide = (byte)(ballZ <= 0 ? 1 : 0);
            inputLocked = false;
            canMove = true;
        } else
        {
            if(pendingSide >= 0)
                pendingLayer -= pendingSide;
            else
                pendingLayer = pendingSide;
            globalOffset++;
        }
    }

    private void initPlayer(int i)
    {
        updateFlags(i, 512, 0);
        setPlayerTarget(i, 0, 0, 0);
        velX[i] = 0;
        enemyVx[i] = 0;
        velY[i] = 0;
        enemyHp[i] = velX[i];
        setPlayerX(i, 0);
        setPlayerY(i, 0);
        bulletVx[i] = 0;
        bulletVy[i] = 0;
        currentAction[i] = 1;
        setAction(i, 0, 0, 0);
        ballStatus[i] = 1;
        effectTimers[i] = 0;
        setMode(i, 0);
        blockCounts[i] = 2;
        setPlayerAim(i, 0, 0);
        flashXsB[i] = 120;
        flashYsB[i] = 120;
        spriteOffsetX[i] = 0;
        spriteOffsetY[i] = 0;
        bobOffset[i] = 0;
        bossPositions[i] = 0;
        bossStates[i] = -1;
        attackCooldown[i] = 30;
        bossFrames[i] = 30;
        bossTypes[i] = 6;
        bossDirs[i] = 1;
        attackPhases[i] = 0;
        aiMode[i] = 10;
        burnTimer[i] = 5;
        animState[i] = 0;
        flashBlend[i] = 0;
        flashMask[i] = 0;
        if(i == 0)
            updateFlags(i, 32, 65535);
        else
            updateFlags(i, 0, -33);
    }

    private void setPlayerTarget(int i, int j, int k, int l)
    {
        posX[i] = (short)j;
        bannerXs[i] = (short)k;
        posY[i] = (short)l;
        setPlayerX(i, j);
        setPlayerY(i, l);
    }

    private void setPlayerX(int i, int j)
    {
        bulletX[i] = (short)j;
        updateFlags(i, 0, -513);
    }

    private void setPlayerY(int i, int j)
    {
        bulletY[i] = (short)j;
        updateFlags(i, 0, -513);
    }

    private void moveTowardBall(int i, int j, int k)
    {
        int dist = distance(posX[i], posY[i], j, k);
        int dirX;
        int dirZ;
        // A zero distance is handled separately to avoid dividing by zero. Otherwise the direction
        // is a unit vector with 8 fractional bits, scaled by 10.
        if(dist == 0)
        {
            dirX = 0;
            dirZ = 0;
        } else
        {
            dirX = (j - posX[i] << 8) / dist;
            dirZ = (k - posY[i] << 8) / dist;
        }
        velX[i] = (short)(dirX * 10);
        velY[i] = (short)(dirZ * 10);
        updateFlags(i, 128, 65535);
    }

    private void setPlayerMove(int i, int j, int k, int l)
    {
        setPlayerX(i, j);
        setPlayerY(i, k);
        // flagsA[l] is the number of frames the move takes and must be nonzero.
        byte frames = flagsA[l];
        velX[i] = (short)((j - posX[i]) / frames);
        velY[i] = (short)((k - posY[i]) / frames);
        updateFlags(i, 64, 65535);
        enemyVx[i] = ballSpeed[l];
        flashBlend[i] = 0;
    }

    private void setPlayerAction(int i, int j, int k)
    {
        // blockCounts 1 takes the given aim and 2 clears it. Any other value uses pressedKeys and
        // bounceDelay when flag 0x20 is set.
        switch(blockCounts[i])
        {
        case 1: 
            setPlayerAim(i, j, k);
            break;

        case 2: 
            setPlayerAim(i, 0, 0);
            break;

        default:
            if((ballFlags[i] & 0x20) != 0)
                setPlayerAim(i, pressedKeys, bounceDelay);
            else
                setPlayerAim(i, j, k);
            break;
        }
    }

    private void setPlayerAim(int i, int j, int k)
    {
        blockFlags[i] = j;
        actionMasks[i] = k;
    }

    private int checkPlayerState(int i)
    {
        // While flashMask counts down, the player does not move.
        if(flashMask[i] > 0)
        {
            flashMask[i]--;
            return 0;
        }
        if((ballFlags[i] & 0x200) != 0 || (ballFlags[i] & 0x80) != 0)
            return 0;
        int moveKeys = 0;
        if((ballFlags[i] & 0x40) == 0)
        {
            if(bulletX[i] < posX[i])
                moveKeys |= 0x2010;
            else
            if(bulletX[i] > posX[i])
                moveKeys |= 0x4040;
            if(bulletY[i] < posY[i])
                moveKeys |= 0x1004;
            else
            if(bulletY[i] > posY[i])
                moveKeys |= 0x8100;
        }
        // Reaching the target gives no move bits and sets flag 512.
        if(moveKeys == 0)
            updateFlags(i, 512, 65535);
        return moveKeys;
    }

    private boolean isPlayerIdle(int i)
    {
        return (ballFlags[i] & 0x40) == 0 && (ballFlags[i] & 0x80) == 0 && (ballStatus[i] & 0x800) == 0 && (ballStatus[i] & 0x1000) == 0
                && (ballStatus[i] & 0x2000) == 0;
    }
}
