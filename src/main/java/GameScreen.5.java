import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {

    public String siteUrl = "http://wap.gamesite.example";
    public String productCode = "YOUR_PRODUCT_ID";
    public GameController controller;
    public Image backImage;

    private long lastTickTime;
    private long lastTime;

    public String[] menuItems;

    private final byte[][] cellRows;
    private final byte[] mapData;
    private final byte[] dataBlob;
    private final byte[] attackValues;
    private final byte[] buffer2;
    private final short[] ballZTable;
    private final short[] playerXTable;
    private final short[] baseDamage;
    private final short[] distanceTable;
    private final short[] decayTable;

    public static final String[] resourceNames = {
        "Game", "Game_title", "Record", "Result", "se_move1", "se_menu(select)",
        "se_attack", "se_receive", "se_toss(beep)", "se_serve", "se_bound",
        "se_gamestart", "se_pass", "select", "Title"};

    /**
     * Static, so all instances share one player.
     */
    public static Player musicPlayer = null;

    private byte[][] animChunks;

    public int[][] cellMaps;

    private final byte[] aiFrames;

    private java.util.Random random;

    private int bounceDelay;

    private byte actionFlags;

    private byte animStep;

    private byte roundIndex;

    private byte comboTimer;

    private int[] candidates;
    private int[] candidateScores;

    private short[] bounceTable;

    private byte animLoops;

    private byte[] aiStates;
    private byte[] nextMoves;

    private byte[] effectFlags;

    private byte[] crowdBytes;
    private byte[] bannerBytes;

    private short[] ballFlags;

    private short[] posX;
    private short[] bannerXs;
    private short[] posY;
    private short[] velY;

    private short[] bulletX;
    private short[] bulletY;

    private int[] ballStatus;

    private byte[] effectKinds;

    private byte[] bossDirs;

    private byte[] blockCounts;

    private byte[] burnTimer;
    private byte[] animState;

    private int ballX;
    private short ballHeight;
    private int ballZ;

    private short pendingFlag;
    private short pendingMode;

    private short centerX;
    private short centerY;

    private byte aiMode2;

    private short hitRange;

    private boolean inputLocked;

    /**
     * Scores the corners of the target area for the given shot type by their
     * distance to the two opposing players, and either returns the best score
     * or starts the shot towards the best point.
     *
     * @param probeOnly non-zero: only return the score, do not start the shot
     * @param opponentCovered non-zero: use the fixed reach 5312 instead of the
     *        table value
     */
    private int findBestShot(int dir, int cat, int probeOnly, int opponentCovered) {
        int shotZ = 0;
        short half = playerXTable[buffer2[bannerBytes[dir]]];
        int minZ, maxZ;
        // The masks are tested in this order, so a category with bits in more than one mask takes
        // the first band. For example, half 1000 with cat 0x0002 gives 9368..11368.
        if ((cat & 0x100E) != 0) {
            minZ = 10368 - half;
            maxZ = 10368 + half;
        } else if ((cat & 0x8380) != 0) {
            minZ = 3456 - half;
            maxZ = 3456 + half;
        } else {
            minZ = 6912 - half;
            maxZ = 6912 + half;
        }

        // Z stays within 3456..13824. For example, centre 3456 with half 1000 gives minZ 2456,
        // which is raised to 3456 while maxZ stays 4456.
        if (minZ < 3456)  minZ = 3456;
        if (maxZ > 13824) maxZ = 13824;

        int shotX1 = 0, shotX2 = 0;
        // Left-side shots span from ballX minus the reach to 1792 left of the ball, and right-side
        // shots span from 1792 right of the ball to ballX plus the reach. Both ends are clamped to
        // ±14336. Plan 0 clamps into shotX1..shotX2, so it expects shotX1 <= shotX2.
        if ((cat & 0x2092) != 0) {         // left-side shots
            shotX1 = ballX - (opponentCovered != 0 ? (short) 5312 : ballZTable[buffer2[bannerBytes[dir]]]);
            shotX2 = ballX - 1792;
            if (shotX1 < -14336) shotX1 = -14336;
            if (shotX2 < -14336) shotX2 = -14336;
        } else if ((cat & 0x4248) != 0) {  // right-side shots
            shotX1 = ballX + 1792;
            shotX2 = ballX + (opponentCovered != 0 ? (short) 5312 : ballZTable[buffer2[bannerBytes[dir]]]);
            if (shotX1 > 14336) shotX1 = 14336;
            if (shotX2 > 14336) shotX2 = 14336;
        } else {
            // With neither mask the range has zero width, so the baseline starts at -1 and any
            // corner scoring 0 or more replaces plan 0.
            shotX1 = ballX;
            shotX2 = ballX;
        }

        short sx1, sx2;
        int sy1, sy2;
        // For dir 0 the opponents are players 2 and 3 with Y negated, so their distances are
        // measured on the same positive Z bands. The chosen Z is negated back before the shot
        // starts.
        if (dir == 0) {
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
        // Baseline is half the distance between the two opponents. A corner must beat it strictly,
        // so on a tie the earlier plan is kept.
        int bestScore = (shotX1 == shotX2) ? -1 : distance(sx1, sy1, sx2, sy2) >> 1;

        // Each corner scores its distance to the nearer of the two opponents, and the corner
        // farthest from both wins.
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

        // In probe mode nothing starts. If no corner beats the baseline, the baseline itself (or
        // -1) comes back.
        if (probeOnly != 0) return bestScore;

        switch (plan) {
            // With no winning corner, the shot aims at the opponents' midpoint clamped into the
            // target rectangle.
            case 0: {
                int avgX = (sx1 + sx2) >> 1;
                int avgY = (sy1 + sy2) >> 1;
                if (avgX < shotX1) avgX = shotX1;
                else if (avgX > shotX2) avgX = shotX2;
                if (avgY < minZ) avgY = minZ;
                else if (avgY > maxZ) avgY = maxZ;
                if (dir == 0) avgY = -avgY;
                startShot(avgX, shotZ, avgY, 0);
                break;
            }
            case 1:
                if (dir == 0) minZ = -minZ;
                startShot(shotX1, shotZ, minZ, 0);
                break;
            case 2:
                if (dir == 0) maxZ = -maxZ;
                startShot(shotX1, shotZ, maxZ, 0);
                break;
            case 3:
                if (dir == 0) minZ = -minZ;
                startShot(shotX2, shotZ, minZ, 0);
                break;
            case 4:
                if (dir == 0) maxZ = -maxZ;
                startShot(shotX2, shotZ, maxZ, 0);
                break;
        }
        // A started shot returns 0, not its score.
        return 0;
    }

    /**
     * Scores the candidate shot categories, sorts them and picks one by chance. Style 2 offers 3
     * masks, style 0 offers 9 and any other style offers 6, so candidates and candidateScores need
     * at least 9 slots. Returns the chosen mask.
     */
    private int pickShotCandidate(int dir, int cast, int receive, int style) {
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
            candidateScores[i] = findBestShot(dir, candidates[i], 1, 0);
        // sort candidates by ascending score
        for (int outer = 1; outer < count; outer++) {
            int tmpMove = candidates[outer];
            int tmpScore = candidateScores[outer];
            int inner = outer - 1;
            // The strict comparison keeps equal scores in their fill order, so the sort is stable.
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
        // score. For dir 0 without flag bit 1 this gives 15% best, 30% middle and 55% lowest.
        int threshold = 0;
        if ((actionFlags & 1) != 0)
            threshold += 20;
        // The unsigned shift makes the value non-negative, so the roll is 0..99.
        int choice = (random.nextInt() >>> 1) % 100;
        int upper;
        if (dir == 1) {
            threshold += mapData[roundIndex];
            upper = threshold + dataBlob[roundIndex];
        } else {
            threshold += 15;
            upper = threshold + 30;
        }
        // For style 2 the roll of -1 falls below any threshold of 0 or more, which forces the best
        // candidate.
        if (style == 2) choice = -1;
        int idx;
        if (choice < threshold) {
            idx = count - 1;
        } else if (choice < upper) {
            // keep slot 0, gather the middle candidates scoring well below the best
            int scoreCutoff = candidateScores[count - 1] - 1024;
            int cnt = 1;
            int r;
            int nEff = count - 1;
            for (int i = 1; i < nEff; i++) {
                if (candidateScores[i] <= scoreCutoff)
                    candidates[cnt++] = candidates[i];
            }
            if (cnt > 1) {
                // Picks one of the cnt - 1 gathered entries, at index 1..cnt-1. With none
                // gathered, slot 0 is used.
                r = (random.nextInt() >>> 1) % (cnt - 1);
                idx = 1 + r;
            } else {
                idx = 0;
            }
        } else {
            idx = 0;
        }
        return candidates[idx];
    }

    /**
     * Acts only while this side's state is 2 or lower. It moves cast horizontally around centerX,
     * with fixed spots beyond ±7168, and puts it at Y 5184 for dir 0 or -5184 for dir 1. If the
     * other side is in state 5 and effectKinds[cast] is non-zero, nothing moves.
     */
    private void adjustSpin(int dir, int cast, int receive) {
        if (aiStates[dir] <= 2) {
            int z;
            if (aiStates[dir ^ 1] == 5) {
                if (effectKinds[cast] != 0)
                    return;
                if (centerX < -7168) {
                    z = posX[cast] >= posX[receive] ? 1792 : -8960;
                } else if (centerX > 7168) {
                    z = posX[cast] <= posX[receive] ? -1792 : 8960;
                } else if (centerX < 0) {
                    // For example, centerX -2000 with cast at or right of receive gives z = 8752.
                    z = posX[cast] >= posX[receive] ? centerX + 10752 : centerX - 3584;
                } else {
                    z = posX[cast] >= posX[receive] ? centerX + 3584 : centerX - 10752;
                }
            } else {
                z = posX[receive] < 0 ? 7168 : -7168;
            }
            setPlayerX(cast, z);
            if (dir == 0) {
                // The setter is called only when the Y differs.
                if (posY[cast] != 5184) setPlayerY(cast, 5184);
            } else {
                if (posY[cast] != -5184) setPlayerY(cast, -5184);
            }
        }
    }

    /**
     * Runs one side's turn: reacts to the side's current state, starts the
     * resulting shot and sets the next actions of both players of the side.
     */
    private void playerTurn(int dir) {
        if (dir == 0) {
            switch (aiStates[dir]) {
                case 2: case 3:
                    // Runs only for dir 0 in states 2 and 3. An odd bounceDelay flips
                    // effectFlags[0], which later chooses action 2 over action 1.
                    if ((bounceDelay & 1) != 0) {
                        effectFlags[dir] ^= 1;
                    }
                    break;
            }
        }
        byte ai = nextMoves[dir];
        int oppositeAI = dir ^ 1;
        int ballHit = 0;
        int action = 0;
        switch (aiStates[dir]) {
            case 0: {
                updateFlags(ai, 2, 65535);
                int off = dir != 0 ? 128 : 65408;
                setBallPosition(posX[ai], bannerXs[ai] + 1024, posY[ai] + off);
                setSpeed(0, 0);
                setMode(ai, 1);
                break;
            }
            case 3: {
                // partner of ai
                byte sai;
                switch (ai) {
                    case 0: sai = 1; break;
                    case 1: sai = 0; break;
                    case 2: sai = 3; break;
                    default: sai = 2; break;
                }
                // sai becomes the pair member with the larger Y for dir 0, or the smaller Y for
                // dir 1. The loop flips before each check, so the other member is tried first, and
                // the first check that yields an action ends the loop.
                if (dir == 0) {
                    if (posY[ai] > posY[sai]) sai = ai;
                } else {
                    if (posY[ai] < posY[sai]) sai = ai;
                }
                for (int i = 0; i < 2; i++) {
                    switch (sai) {
                        case 0: sai = 1; break;
                        case 1: sai = 0; break;
                        case 2: sai = 3; break;
                        default: sai = 2; break;
                    }
                    if (effectKinds[sai] == 7) {
                        animState[sai] = 6;
                        int hit = checkHit(sai, 0);
                        if (hit != 0) restoreBallPosition();
                        if (hit == 1) {
                            action = 4;
                            ai = sai;
                            break;
                        }
                        if (hit == 2 || hit == 3 || hit == 4) {
                            // A hit of 2 or 3 wins only when this side's attack value is at least
                            // the opponent's; it then gives action 3 for hit 2 and action 5 for
                            // hit 3. A hit of 4 or a weaker attack knocks sai back: flag 2048,
                            // velY ±96, burnTimer 5, and the partner is sent to the centre.
                            if ((attackValues[bannerBytes[dir]] >= attackValues[bannerBytes[oppositeAI]]) && hit != 4) {
                                action = (byte) (hit != 2 ? 5 : 3);
                                ai = sai;
                                break;
                            }
                            ballStatus[sai] |= 2048;
                            velY[sai] = dir != 0 ? (short) -96 : (short) 96;
                            burnTimer[sai] = 5;
                            setMode(sai, 0);
                            int partner;
                            switch (sai) {
                                case 0: partner = 1; break;
                                case 1: partner = 0; break;
                                case 2: partner = 3; break;
                                default: partner = 2; break;
                            }
                            setPlayerX(partner, centerX);
                            setPlayerY(partner, centerY);
                            spawnSprite(4, ballX, ballHeight, posY[sai] + (byte) (dir != 0 ? 64 : -64), 3, false);
                            action = 7;
                            ai = sai;
                            break;
                        }
                    }
                    if ((ballFlags[sai] & 64) == 0) {
                        animState[sai] = (byte) ((ballFlags[sai] & 128) != 0 ? 3 : 2);
                        int hit = checkHit(sai, 0);
                        if (hit != 0) restoreBallPosition();
                        if (hit >= 1) {
                            if (aiMode2 == 1) {
                                ballStatus[sai] |= 4096;
                                bossDirs[sai] = (byte) isBallAbove(posY[sai]);
                                spawnSprite(4, ballX, ballHeight, posY[sai] + (byte) (dir != 0 ? 64 : -64), 3, false);
                                action = 1;
                                ai = sai;
                                break;
                            }
                            if ((ballFlags[sai] & 128) == 0) {
                                ballStatus[sai] |= (hit != 1 ? 32 : 16);
                            }
                            action = (byte) (effectFlags[dir] != 0 ? 2 : 1);
                            ai = sai;
                            break;
                        }
                        // ballHit is tested only for the current ai, with flag bit 8 set and input
                        // unlocked. It matters only for the next action in states 3 and 4.
                        if ((ai == sai) && ((actionFlags & 8) != 0) && !inputLocked) {
                            ballHit = canHitTarget(sai);
                        }
                    }
                }
                if (action != 0) hitRange = 320;
                break;
            }
            case 4: {
                animState[ai] = (byte) ((ballFlags[ai] & 128) != 0 ? 3 : 4);
                int hit = checkHit(ai, 0);
                if ((actionFlags & 16) != 0) {
                    ballHit = canHitTarget(ai);
                }
                if (hit != 0) {
                    restoreBallPosition();
                    if ((ballFlags[ai] & 128) == 0) {
                        ballStatus[ai] |= (hit != 1 ? 32 : 16);
                    }
                    action = 2;
                }
                break;
            }
            case 6: {
                animState[ai] = (byte) ((ballFlags[ai] & 128) != 0 ? 3 : 4);
                if (checkHit(ai, 0) != 0) {
                    restoreBallPosition();
                    ballStatus[ai] |= 32;
                    action = 6;
                }
                break;
            }
        }

        if (action == 1 || action == 2) {
            if (((ballFlags[ai] & 128) != 0) && ((ballFlags[ai] & 32) != 0))
                animLoops++;
        }

        // The target is the partner of ai, where ai may have been replaced by sai above.
        int target;
        switch (ai) {
            case 0: target = 1; break;
            case 1: target = 0; break;
            case 2: target = 3; break;
            default: target = 2; break;
        }

        // A busy target downgrades the action to 6, except when aiMode2 is 1.
        if (action == 1) {
            if (((ballStatus[target] & 0x800) != 0) || ((ballStatus[target] & 0x1000) != 0) || ((ballStatus[target] & 0x2000) != 0)) {
                if (aiMode2 != 1) action = 6;
            }
        } else if (action == 2) {
            if (!isPlayerIdle(target)) {
                if (aiMode2 != 1) action = 6;
            }
        }
        // Any action hands the next move to the partner.
        if (action != 0) {
            nextMoves[dir] = (byte) target;
        }
        switch (action) {
            case 1: {
                randomizeOffsets(dir, 4);
                int py = posY[ai];
                if (py < 0) py = -py;
                // For example, py 10000 gives ny 3088, which is raised to 3456 and becomes -3456
                // for dir 1.
                int ny = py - 6912;
                if (ny < 3456) ny = 3456;
                if (dir == 1) ny = -ny;
                setPlayerX(ai, posX[ai]);
                setPlayerY(ai, ny);

                int sx, sy;
                short velX, velZ;
                if (aiMode2 == 1) {
                    // The offset lies in -10752..10751 with a magnitude of at least 3584, so r =
                    // 1000 becomes 3584. The Y offset below works the same way with 6912 and 3456.
                    int r = ((random.nextInt() >>> 1) % 21504) - 10752;
                    int ra = r >= 0 ? r : -r;
                    if (ra < 3584) r = (r >= 0 ? 3584 : -3584);
                    sx = posX[target] + r;

                    r = ((random.nextInt() >>> 1) % 13824) - 6912;
                    ra = r >= 0 ? r : -r;
                    if (ra < 3456) r = (r >= 0 ? 3456 : -3456);
                    sy = posY[target] + r;

                    if (sx > 14336) sx = 14336;
                    else if (sx < -14336) sx = -14336;

                    // The target Y stays on this side's half, within 1728..13824 mirrored by dir.
                    if (dir == 0) {
                        if (sy > 13824) sy = 13824;
                        else if (sy < 1728) sy = 1728;
                    } else {
                        if (sy > -1728) sy = -1728;
                        else if (sy < -13824) sy = -13824;
                    }
                    // The shot speed comes from the opponent's attack value.
                    int idx = attackValues[bannerBytes[oppositeAI]];
                    velX = distanceTable[idx];
                    velZ = decayTable[idx];
                } else {
                    sx = posX[target];
                    sy = posY[target];
                    velX = 2560;
                    velZ = 384;
                }

                setPlayerX(target, sx);
                setPlayerY(target, sy);
                setSpeed(velX, velZ);
                startShot(bulletX[target], 0, bulletY[target], 0);
                if ((ballStatus[ai] & 0x20) != 0) {
                    bossDirs[ai] = (byte) isBallAbove(posY[ai]);
                }
                setMode(ai, 0);
                setMode(target, 4);
                setUnitAction(dir, 4);
                break;
            }
            case 2: {
                randomizeOffsets(dir, 0);
                int py = posY[target];
                if (py < 0) py = -py;
                int m;
                // For example, py 10000 gives band 1, m 7168, lo 7168 and hi 7104, while py 5000
                // gives band 0, m 1728, lo 1728 and hi 1664.
                if (py <= 6912) {
                    crowdBytes[dir] = 0;
                    m = 1728;
                } else {
                    crowdBytes[dir] = 1;
                    m = 7168;
                }
                int lo = (py - 7168);
                if (lo < m) lo = m;
                int hi = lo - 64;
                if (dir == 1) {
                    lo = -lo;
                    hi = -hi;
                }
                setPlayerX(target, posX[target]);
                setPlayerY(target, lo);
                setSpeed(896, 112);
                // crowdBytes[dir] is 0 or 1 here, so bounceTable needs two entries.
                startShot(bulletX[target], bounceTable[crowdBytes[dir]] + 5632, hi, 1);
                if ((ballStatus[ai] & 0x20) != 0) {
                    bossDirs[ai] = (byte) classifyDirection(posX[ai], posY[ai], centerX, centerY, 96);
                }
                setMode(ai, 0);
                setMode(target, 5);
                blockCounts[target] = 1;
                setUnitAction(dir, 5);
                break;
            }
            case 3: {
                int style = pickShotCandidate(dir, ai, target, 2);
                setSpeed(896, 384);
                // opponentCovered 1 makes findBestShot use the fixed reach 5312.
                findBestShot(dir, style, 0, 1);
                setMode(ai, 0);
                setMode(target, 0);
                setUnitAction(dir, 2);
                // The turn passes to the opposing side.
                animStep = (byte) oppositeAI;
                break;
            }
            case 4: {
                // The landing point is 7168 from the ball, on the side away from ai, clamped to
                // ±14336.
                int x = (ballX < posX[ai]) ? (ballX - 7168) : (ballX + 7168);
                if (x > 14336) x = 14336;
                else if (x < -14336) x = -14336;
                int y;
                int chooseL;
                // A coin flip. When chooseL is 0 the turn passes to the other side; otherwise the
                // target moves to the landing point. For dir 0, heads gives chooseL 0, and for dir
                // 1 tails does.
                if ((random.nextInt() >>> 1) % 2 == 0) {
                    chooseL = dir != 0 ? 1 : 0;
                    y = 62080;
                } else {
                    chooseL = dir != 1 ? 1 : 0;
                    y = 3456;
                }
                setSpeed(1024, 256);
                startShot(x, 0, y, 0);
                if (chooseL == 0) {
                    setUnitAction(dir, 2);
                    animStep = (byte) oppositeAI;
                } else {
                    setPlayerX(target, x);
                    setPlayerY(target, y);
                    setMode(ai, 0);
                    setMode(target, 4);
                    setUnitAction(dir, 4);
                }
                break;
            }
            case 5: {
                // The direction is scaled to length 256, and a zero length leaves the ball's own
                // position as the target without dividing by zero. For example, pendingFlag 300
                // with dist 500 gives dx 153 and an offset of 4896.
                int dist = distance(pendingFlag, pendingMode, 0, 0);
                int dx, dy;
                if (dist == 0) {
                    dx = 0; dy = 0;
                } else {
                    dx = (pendingFlag << 8) / dist;
                    dy = (pendingMode << 8) / dist;
                }
                int tx = ballX + dx * 32;
                int ty = ballZ + dy * 32;
                if (tx > 14336) tx = 14336;
                else if (tx < -14336) tx = -14336;
                if (ty > 13824) ty = 13824;
                else if (ty < -13824) ty = -13824;
                setSpeed(1024, 384);
                startShot(tx, 0, ty, 0);
                setPlayerX(target, tx);
                setPlayerY(target, ty);
                setMode(ai, 0);
                setMode(target, 4);
                setUnitAction(dir, 4);
                break;
            }
            case 6: {
                setSpeed(2560, 384);
                int endY = dir != 0 ? 5184 : 60352;
                startShot(posX[ai], 0, endY, 0);
                if ((ballFlags[ai] & 128) == 0) {
                    bossDirs[ai] = (byte) (dir != 0 ? 1 : 0);
                }
                setMode(ai, 0);
                setMode(target, 0);
                setUnitAction(dir, 2);
                animStep = (byte) oppositeAI;
                break;
            }
        }

        // Both players of the side are repositioned, each relative to the other.
        adjustSpin(dir, ai, target);
        adjustSpin(dir, target, ai);

        // next action of ai; its partner always gets 0
        switch (aiStates[dir]) {
            case 0: {
                action = 0x10020;
                break;
            }
            case 1: {
                animState[ai] = 1;
                if (((ballFlags[ai] & 32) != 0) || (checkHit(ai, 0)) == 0) {
                    action = 0;
                } else {
                    action = pickShotCandidate(dir, ai, target, 0);
                }
                break;
            }
            case 5: {
                animState[ai] = 5;
                // A combo needs comboTimer exactly 3 with flag bit 1, or exactly 2 without it.
                if (((ballFlags[ai] & 32) != 0) || comboTimer <= 0 || effectKinds[ai] != 6) {
                    action = 0;
                } else {
                    if ((actionFlags & 1) != 0) {
                        if (comboTimer != 3) { action = 0; break; }
                    } else {
                        if (comboTimer != 2) { action = 0; break; }
                        if ((actionFlags & 2) != 0) {
                            int opA, opB;
                            if (dir == 0) { opA = 2; opB = 3; } else { opA = 0; opB = 1; }
                            boolean found = false;
                            // An opponent with effectKinds 7 within 2560 horizontally triggers one
                            // of the three style-2 masks at random. The early return still sets
                            // both players' actions.
                            if (effectKinds[opA] == 7 && posX[opA] >= posX[ai] - 2560 && posX[opA] <= posX[ai] + 2560) found = true;
                            if (effectKinds[opB] == 7 && posX[opB] >= posX[ai] - 2560 && posX[opB] <= posX[ai] + 2560) found = true;
                            if (found) {
                                switch ((random.nextInt() >>> 1) % 3) {
                                    case 0: action = 128; break;
                                    case 1: action = 512; break;
                                    default: action = 33024; break;
                                }
                                setPlayerAction(ai, checkPlayerState(ai), action);
                                setPlayerAction(target, checkPlayerState(target), 0);
                                return;
                            }
                        }
                    }
                    action = pickShotCandidate(dir, ai, target, 1);
                }
                break;
            }
            case 3:
            case 4: {
                // 0x10020 is also the action given in state 0.
                action = (ballHit != 0) ? 0x10020 : 0;
                break;
            }
            default:
                action = 0;
                break;
        }
        setPlayerAction(ai, checkPlayerState(ai), action);
        setPlayerAction(target, checkPlayerState(target), 0);
    }
}
