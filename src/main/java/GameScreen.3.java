import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// This file is one section of a larger class. It covers the reach check against the ball, the pushing
// apart and bounding of paired units, the animation state and frames of each unit and the projection
// of units onto the screen.
// Members used here but declared in other sections:
// private int distance(int x0, int y0, int x1, int y1)
// private int isBallAbove(int posY)
// private void setSpriteFrame(int index, int x, int y, int mode)
public class GameScreen extends GameCanvas implements Runnable {
    private static final int FIELD_HALF_WIDTH = 0x3800;

    public String wapUrl = "http://wap.example";
    public String smsNumber = "10000000000";
    public String serviceCode = "SERVICE_CODE";
    public GameMidlet midlet;
    public Image image;
    private final byte[][] cellRows;
    private final byte[][] hitBoxes;
    private final byte[] animIndex2;
    private final short[] shortData;
    public static Player player = null;
    private int cameraDepth;
    private short baseY;
    private short[][] shortGrid;
    private byte[] buffer;
    private byte[] cosTable;
    private Random rand;
    private int stepCounter;
    private byte actionFlags;
    private byte tourIndex;
    private byte[] aiStates;
    private byte[] bannerBytes;
    private short[] ballFlags;
    private short[] crowdYs;
    private short[] posX;
    private short[] bannerXs;
    private short[] posY;
    private short[] velX;
    private short[] enemyVx;
    private short[] velY;
    private byte[] currentAction;
    private byte[] enemyState;
    private byte[] enemyFrame;
    private short[] flashShorts;
    private byte[] flashIndex;
    private int[] ballStatus;
    private int[] effectTimers;
    private byte[] effectKinds;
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
    private byte[] aiMode;
    private byte[] burnTimer;
    private byte[] flashBlend;
    private short ballX;
    private short ballY;
    private byte actionPart;
    private byte ballFlightTotal;
    private byte ballFlightElapsed;
    private short reachRange;

    // returns 1 when, near the end of the ball's flight, the ball lies outside the area this unit can reach
    private byte isBallOutOfReach(int unit) {
        if ((ballFlags[unit] & 0x80) != 0) {
            return 0;
        }
        int remaining = ballFlightTotal - ballFlightElapsed;
        // Only the last 4 ticks of flight are checked. Before that, and always for units with flag
        // 0x80, the ball never counts as out of reach.
        if (remaining <= 4) {
            int side = unit >> 1;
            if (remaining > 0) {
                remaining--;
            } else {
                remaining = 0;
            }
            // Reach grows with speed over one tick fewer than remain. Example: velX = -100 with 3
            // ticks left gives 100 * 2 + 2816 = 3016 on either side of posX.
            int reachX = (velX[unit] >= 0 ? (int) velX[unit] : -velX[unit]) * remaining + 2816;
            int minX = posX[unit] - reachX;
            int maxX = posX[unit] + reachX;
            int reachY = (velY[unit] >= 0 ? (int) velY[unit] : -velY[unit]) * remaining;
            int frontReach = reachY + reachRange;
            int backReach = reachY + 5120;
            int inRangeY;
            // Side 0 (units 0 and 1) reaches reachRange plus the speed term toward +y and 5120
            // toward -y; side 1 is mirrored. The bounds are strict, so a ball exactly on one is
            // out of reach.
            if (side == 0) {
                int minY = posY[unit] - backReach;
                int maxY = posY[unit] + frontReach;
                inRangeY = ballY > minY && ballY < maxY ? 1 : 0;
            } else {
                int maxY = posY[unit] + backReach;
                int minY = posY[unit] - frontReach;
                inRangeY = ballY < maxY && ballY > minY ? 1 : 0;
            }
            if (ballX <= minX || ballX >= maxX || inRangeY == 0) {
                return 1;
            }
        }
        return 0;
    }

    // 0: heading mostly toward -y, 1: mostly toward +y, otherwise 3 for +x and 2 for -x
    private int classifyDirection(int x, int y, int dx, int dy, int threshold) {
        int dist = distance(dx, dy, x, y);
        int vx;
        int vy;
        if (dist == 0) {
            vx = 0;
            vy = 0;
        } else {
            vx = (dx - x << 8) / dist;
            vy = (dy - y << 8) / dist;
        }
        // dot product with the direction (0, -256)
        int dot = vx * 0 + vy * -256;
        // vx is multiplied by 0, so val is just -vy, and motion toward -y gives a positive val.
        // When dist is 0, val is 0; with threshold >= 0 the x test then decides, and equal x gives
        // 3.
        int val = dot >> 8;
        if (val > threshold) {
            return 0;
        }
        if (val < -threshold) {
            return 1;
        }
        return dx >= x ? 3 : 2;
    }

    // keep only the bits in keepMask, then set setBits on one unit's flags
    private void updateFlags(int unit, int setBits, int keepMask) {
        // keepMask 0xffff keeps all 16 bits of the short. The negative masks clear bits: -8 clears
        // 0x07, -9 clears 0x08 and 0xffffffbf clears 0x40.
        ballFlags[unit] &= keepMask;
        ballFlags[unit] |= setBits;
    }

    private void setMode(int unit, int iStatus) {
        effectKinds[unit] = (byte) iStatus;
    }

    private void setAction(int unit, int newAction, int idx, int newFlag) {
        // A call with the action already playing changes nothing, so the per-tick priority chain
        // does not restart the animation.
        if (currentAction[unit] != newAction) {
            currentAction[unit] = (byte) newAction;
            enemyState[unit] = (byte) idx;
            enemyFrame[unit] = 0;
            if ((ballFlags[unit] & 0x04) != 0)
                updateFlags(unit, 0, -0x08);
            // effectTimers holds the status bit of the action being replaced, so clearing it here
            // ends that action's status before the new one starts.
            ballStatus[unit] &= ~effectTimers[unit];
            int nextState = this.loadFrame(unit, newAction, idx, 0);
            // Only an action whose first frame has a negative (flagged) duration sets flag bits
            // 0x07 and records newFlag. newFlag is the status bit that is cleared again at the 127
            // end marker. Otherwise effectTimers is 0, and this code never clears that status bit
            // on its own.
            if (nextState == 0) {
                effectTimers[unit] = 0;
            } else {
                updateFlags(unit, 0x07, 0xffff);
                effectTimers[unit] = newFlag;
            }
        }
    }

    private void moveUnitPair(int iBanner) {
        int bantag = iBanner + 1;
        int banStair = 0;
        while (banStair < 2) {
            int sector = iBanner + banStair;
            // below zero: reset height, motion and state
            if (bannerXs[sector] < 0) {
                bannerXs[sector] = (short) (0);
                velX[sector] = (short) 0;
                enemyVx[sector] = (short) 0;
                velY[sector] = (short) 0;
                updateFlags(sector, 0x00, 0xffffffbf);
                flashBlend[sector] = (byte) 0;
                ballStatus[sector] &= ~0x440;
                setMode(sector, 0);
            }
            // sector >> 1 ^ 0x01 is the opposing side, since the shift binds tighter than xor. A
            // grounded unit without flag 0x40 or 0x80 gets flag 0x400 when actionPart names that
            // side.
            if (bannerXs[sector] <= 0 && actionPart == (sector >> 1 ^ 0x01) && (ballFlags[sector] & 0x40) == 0) {
                if ((ballFlags[sector] & 0x80) == 0) {
                    this.setSpriteFrame(sector, posX[sector], posY[sector], 0);
                    updateFlags(sector, 1 << 10, 0xffff);
                }
            }
            // on the ground with 0x800 set: hold flag 0x40 for burnTimer ticks, then switch to 0x2000
            if ((ballStatus[sector] & 0x800) != 0 && bannerXs[sector] == 0) {
                // burnTimer is used up one tick per grounded call. A timer already at 0 switches
                // to 0x2000 on the first grounded tick.
                if (burnTimer[sector] > 0) {
                    updateFlags(sector, 0x40, 0xffff);
                    burnTimer[sector]--;
                } else {
                    ballStatus[sector] &= -0x801;
                    ballStatus[sector] |= 0x2000;
                    updateFlags(sector, 0x00, 0xffffffbf);
                }
            }
            banStair++;
        }
        int x1 = posX[iBanner];
        int y1 = posY[iBanner];
        int x2 = posX[bantag];
        int y2 = posY[bantag];
        int convX = x1 - x2;
        int convY = y1 - y2;
        int absX = (convX < 0) ? -convX : convX;
        if (absX < 4096 && ((convY < 0) ? -convY : convY) < 1280) {
            // if both are standing still, move them apart instead of crossing
            if (velX[iBanner] == 0 && velY[iBanner] == 0 && velX[bantag] == 0 && velY[bantag] == 0) {
                // Example with the first unit on the left: x1 = -500 and x2 = 500 give absX = 1000
                // and overlap = 1548, so x1 = -2048 and x2 = 2048, exactly 4096 apart.
                int overlap = 0x1000 - absX >> 1;
                x1 -= overlap;
                x2 += overlap + overlap % 2;
            } else {
                // units are touching while moving; only units without flag 0x40 and not in modes 4, 1 or 2
                // are pushed by the other one's motion
                boolean firstMovable = true;
                if ((ballFlags[iBanner] & 0x40) != 0 || effectKinds[iBanner] == 4 || effectKinds[iBanner] == 1
                        || effectKinds[iBanner] == 2)
                    firstMovable = false;
                boolean secondMovable = true;
                if ((ballFlags[bantag] & 0x40) != 0 || effectKinds[bantag] == 4 || effectKinds[bantag] == 1
                        || effectKinds[bantag] == 2)
                    secondMovable = false;
                boolean pushFirst;
                // pushFirst is true when both units are movable, or whenever the second is not. In
                // that case the first unit's own velocity step is undone and only the other unit's
                // motion applies to it.
                if (secondMovable) {
                    pushFirst = firstMovable;
                } else {
                    x1 -= velX[iBanner];
                    y1 -= velY[iBanner];
                    pushFirst = true;
                }
                if (pushFirst) {
                    x1 += velX[bantag];
                    y1 += velY[bantag];
                    if (velY[bantag] != 0)
                        x1 += (convX >= 0) ? 0x200 : -0x200;
                    if (velX[bantag] != 0)
                        y1 += (convY >= 0) ? 0xa0 : -0xa0;
                }
                boolean pushSecond;
                if (firstMovable) {
                    pushSecond = secondMovable;
                } else {
                    x2 -= velX[bantag];
                    y2 -= velY[bantag];
                    pushSecond = true;
                }
                if (pushSecond) {
                    x2 += velX[iBanner];
                    y2 += velY[iBanner];
                    if (velY[iBanner] != 0)
                        x2 += (convX >= 0) ? -0x200 : 0x200;
                    if (velX[iBanner] != 0)
                        y2 += (convY >= 0) ? -0xa0 : 0xa0;
                }
            }
        }
        // keep everyone inside the field borders
        int moveX1 = 0;
        int moveX2 = 0;
        int moveY1 = 0;
        int moveY2 = 0;
        // x is held within ±FIELD_HALF_WIDTH (±14336) on both sides.
        if (x1 > FIELD_HALF_WIDTH)
            moveX1 = FIELD_HALF_WIDTH - x1;
        else if (x1 < -FIELD_HALF_WIDTH)
            moveX1 = -((x1 + FIELD_HALF_WIDTH));
        if (x2 > FIELD_HALF_WIDTH)
            moveX2 = FIELD_HALF_WIDTH - x2;
        else if (x2 < -FIELD_HALF_WIDTH)
            moveX2 = -((x2 + FIELD_HALF_WIDTH));
        // Pairs starting at 0 or 1 are side 0 and kept in y 1728..13824. Other pairs are kept in
        // -13824..-1728.
        switch (iBanner) {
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
        // If the clamped pair would still overlap, each unit also takes the other's border
        // correction, so they slide together. Example: x1 = 14500 and x2 = 14000 give moveX1 =
        // -164, then nx1 = 14336 and nx2 = 14000 - 164 = 13836, keeping their 500 gap.
        if ((ncx < 0 ? -ncx : ncx) < 4096 && (ncy < 0 ? -ncy : ncy) < 1280) {
            nx1 += moveX2;
            nx2 += moveX1;
            ny1 += moveY2;
            ny2 += moveY1;
        }
        posX[iBanner] = (short) nx1;
        posY[iBanner] = (short) ny1;
        posX[bantag] = (short) nx2;
        posY[bantag] = (short) ny2;
    }

    // set the starting frame and animation array for a given action
    private byte loadFrame(int unit, int iAction, int sets, int idx) {
        // frame index is the unit's base frame plus the action's frame offset
        this.flashShorts[unit] = (short) ((int) this.crowdYs[unit] + (int) this.cellRows[iAction][idx]);
        this.flashIndex[unit] = (byte) this.hitBoxes[sets][idx];
        // Actions 0x18 and 0x19 shift the drawn sprite 3 pixels right or left; every other action
        // resets the shift.
        switch (iAction) {
            case 0x18:
                this.bobOffset[unit] = 3;
                break;
            case 0x19:
                this.bobOffset[unit] = -3;
                break;
            default:
                this.bobOffset[unit] = 0;
        }
        // a negative duration marks a flagged frame: store it as positive and report it
        if (flashIndex[unit] < 0) {
            flashIndex[unit] = (byte) (-flashIndex[unit]);
            return 1;
        }
        return 0;
    }

    private void updateUnitAnimation(int unit) {
        // figure out which way idle animation should face if not doing something else
        if ((ballStatus[unit] & 0x100) == 0
                && (ballStatus[unit] & 0x1000) == 0
                && (ballStatus[unit] & 0x2000) == 0
                && (ballStatus[unit] & 0x20) == 0
                && (actionFlags & 0x20) == 0) {
            // Facing is recomputed only when no directed action is active. When aiStates for the
            // unit's side is above 2, the facing comes from isBallAbove.
            if (aiStates[unit >> 1] > 2)
                bossDirs[unit] = (byte) this.isBallAbove(posY[unit]);
            else {
                switch (unit) {
                    case 0:
                    case 1:
                        bossDirs[unit] = 0;
                        break;
                    default:
                        bossDirs[unit] = 1;
                        break;
                }
            }
        }

        boolean busy = true;
        // Earlier tests win, so a unit with both 0x08 and 0x04 plays only the 0x08 action. Actions
        // with (unit >> 1) added come in side pairs, and those with bossDirs added come in facing
        // pairs.
        if ((ballStatus[unit] & 0x08) != 0) {
            setAction(unit, 4 + (unit >> 1), 1, 8);
        } else if ((ballStatus[unit] & 0x04) != 0) {
            setAction(unit, 2 + (unit >> 1), 0, 4);
        } else if ((ballStatus[unit] & 0x800) != 0) {
            this.setAction(unit, 35 + (unit >> 1), 9, 2048);
        } else if ((ballStatus[unit] & 0x400) != 0) {
            setAction(unit, 22 + (unit >> 1), 4, 1024);
        } else if ((ballStatus[unit] & 0x40) != 0) {
            setAction(unit, 26 + (unit >> 1), 0x0, 64);
        } else if ((ballStatus[unit] & 0x80) != 0) {
            setAction(unit, 28 + (unit >> 1), 5, 128);
        } else if ((ballStatus[unit] & 0x100) != 0) {
            this.setAction(unit, 18 + bossDirs[unit], 0, 256);
        } else if ((ballStatus[unit] & 0x10) != 0) {
            this.setAction(unit, 16 + bossDirs[unit], 4, 16);
        } else if ((ballStatus[unit] & 0x2000) != 0) {
            this.setAction(unit, 39 + bossDirs[unit], 11, 8192);
        } else if ((ballStatus[unit] & 0x1000) != 0) {
            this.setAction(unit, 37 + bossDirs[unit], 10, 4096);
        } else if ((ballStatus[unit] & 0x20) != 0) {
            this.setAction(unit, 22 + bossDirs[unit], 4, 32);
        } else if ((ballStatus[unit] & 0x2) != 0) {
            int newAction = 0;
            int newSides = 0;
            if (aiMode[unit] == 0) {
                // Directions are on a 256 scale, so 0 or 1 is chosen only when the y part passes
                // 192. Otherwise the x sign picks 2 or 3, which selects action 8..11 or 12..15.
                bossDirs[unit] = (byte) this.classifyDirection(0, 0, (int) velX[unit], (int) velY[unit], 192);
                // the animation set depends on the unit's type and its direction of motion
                switch (animIndex2[bannerBytes[unit >> 1]]) {
                    case 1:
                    case 2:
                        newAction = 12 + bossDirs[unit];
                        newSides = 2;
                        break;
                    case 0:
                    default:
                        newAction = 8 + bossDirs[unit];
                        newSides = 3;
                }
            } else {
                switch (unit) {
                    case 0:
                    case 1:
                        // Side 0 faces 1 only when moving +y, and side 1 faces 0 only when moving
                        // -y. At velY 0, each side keeps its idle facing.
                        bossDirs[unit] = (byte) (velY[unit] > 0 ? 1 : 0);
                        break;
                    default:
                        bossDirs[unit] = (byte) (velY[unit] < 0 ? 0 : 1);
                        break;
                }
                newAction = 6 + bossDirs[unit];
                newSides = 2;
            }
            setAction(unit, newAction, newSides, 2);
        } else if ((ballStatus[unit] & 0x200) != 0) {
            this.setAction(unit, this.bossFrames[unit], this.bossTypes[unit], 512);
            busy = false;
        } else {
            if ((ballFlags[unit] & 0x08) != 0)
                updateFlags(unit, 0, -9);
            setAction(unit, 0 + bossDirs[unit], 0, 1);
            busy = false;
        }
        // while actionPart is set, free units play animation 33 or 34 depending on their side
        if (actionPart != -1 && ((ballFlags[unit] & 0x40) == 0 || (ballFlags[unit] & 0x400) != 0)
                && (ballFlags[unit] & 0x80) == 0) {
            byte aniIndex;
            switch (unit) {
                case 0:
                case 1:
                    aniIndex = (byte) (actionPart != 0 ? 33 : 34);
                    break;
                default:
                    aniIndex = (byte) (actionPart != 0 ? 34 : 33);
                    break;
            }
            setAction(unit, aniIndex, 0, 1);
            busy = true;
        }
        // count down to the next random animation, or pick a new one with its delay and duration
        if (!busy && bossStates[unit] >= 0) {
            if (bossStates[unit] > 0) {
                // bossStates counts down only on ticks where stepCounter is 0. Reaching 0 raises
                // status 0x200, which plays the chosen animation while attackCooldown counts down
                // every tick. At cooldown 0 the value -1 forces a re-roll.
                if (stepCounter == 0)
                    bossStates[unit]--;
                if (bossStates[unit] == 0)
                    ballStatus[unit] |= 0x200;
            } else if (attackCooldown[unit] > 0) {
                attackCooldown[unit]--;
            } else {
                bossStates[unit] = -1;
            }
        } else {
            ballStatus[unit] &= ~0x200;
            if (tourIndex == 4)
                bossStates[unit] = (byte) (20 + (rand.nextInt() >>> 1) % 20);
            else
                bossStates[unit] = (byte) (10 + (rand.nextInt() >>> 1) % 5);
            if (tourIndex == 3) {
                // Tour 3 picks animation 41 or 42 with frame set 12 or 13 and a cooldown of
                // 20..34. Other tours pick 30..32 with set 6..8 and a cooldown of 30..49.
                attackCooldown[unit] = (byte) (20 + (rand.nextInt() >>> 1) % 15);
                int pick = (rand.nextInt() >>> 1) % 2;
                bossFrames[unit] = (byte) (41 + pick);
                bossTypes[unit] = (byte) (12 + pick);
            } else {
                attackCooldown[unit] = (byte) (30 + (rand.nextInt() >>> 1) % 20);
                int pick = (rand.nextInt() >>> 1) % 3;
                bossFrames[unit] = (byte) (30 + pick);
                bossTypes[unit] = (byte) (6 + pick);
            }
        }
        // play out an action one frame at a time
        if (flashIndex[unit] == 127)
            return;
        // A frame with duration d is shown for d ticks. It is decremented in the same call that
        // loads it, and it advances on the tick it is found at 0.
        if (flashIndex[unit] == 0) {
            // time to advance to the next frame
            enemyFrame[unit]++;
            int iAction = this.currentAction[unit];
            int side = this.enemyState[unit];
            int frame = this.enemyFrame[unit];
            // 126 marks a loop back to the first frame
            if (this.hitBoxes[side][frame] == 126) {
                this.enemyFrame[unit] = 0;
                frame = this.enemyFrame[unit];
            }
            this.loadFrame(unit, iAction, side, frame);
            // 127 marks the end of the action: clear its status bits
            if (this.hitBoxes[side][frame] == 127) {
                if ((ballFlags[unit] & 0x04) != 0)
                    this.updateFlags(unit, 0, -8);
                this.ballStatus[unit] &= ~this.effectTimers[unit];
                return;
            }
        }
        // decrease duration on current frame
        flashIndex[unit]--;
    }

    private void projectToScreen(Graphics g, int unit) {
        // these bounds values are not used
        int spriteLeft = this.flashXsB[unit] - this.spriteOffsetX[unit];
        int spriteTop = this.flashYsB[unit] - this.spriteOffsetY[unit];
        if (spriteLeft < 0) {
            int clipped = 0;
        }
        if (spriteTop < 0) {
            int clipped = 0;
        }
        int shadowLeft = this.flashXsB[unit] - 13;
        int shadowTop = this.bossPositions[unit] - 6;
        if (shadowLeft < 0) {
            int clipped = 0;
        }
        if (shadowTop < 0) {
            int clipped = 0;
        }
        // convert a world-space position to screen coordinates
        short worldY = posY[unit];
        // depth must stay positive, so cameraDepth has to exceed posY >> 8 for every unit, or the
        // divisions fail or flip sign. For side 0, posY >> 8 reaches 54.
        int depth = this.cameraDepth - (worldY >> 8);
        // Example: posX = 2560 at depth 100 gives 2560 * 500 / 100 = 12800, and >> 8 gives 50, so
        // x = 111 plus bobOffset.
        this.flashXsB[unit] = (short) ((posX[unit] * 500 / depth >> 8) + 61 + this.bobOffset[unit]);
        // Height is subtracted before the shift, so airborne units get a smaller screen y.
        // bossPositions uses height 0 and stays on the ground line.
        this.flashYsB[unit] = (short) ((worldY * 500 / depth - bannerXs[unit] * 500 / depth >> 8) + this.baseY);
        this.bossPositions[unit] = (short) ((worldY * 500 / depth - 0 / depth >> 8) + this.baseY);
        short frame = this.flashShorts[unit];
        this.spriteOffsetX[unit] = this.buffer[frame];
        this.spriteOffsetY[unit] = this.cosTable[frame];
    }
}
