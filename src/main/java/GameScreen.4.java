import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Match state lives in parallel arrays indexed by player 0..3 or by team 0..1. Player p belongs to
 * team p >> 1, so players 0 and 1 form team 0 and players 2 and 3 form team 1.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public String siteUrl = "http://wap.gamesite.example";
    public String productCode = "YOUR_PRODUCT_CODE";
    public GameController controller;
    public Image backImage;
    private long lastTickTime;
    private long lastTime;
    public final int canvasHeight;
    private final byte[][] levelTables;
    private final byte[][] sceneTables;
    private final byte[] configBytes;
    private final byte[] cpuServeChance;
    private final byte[] cpuPowerChance;
    private final byte[] guardMoveChance;
    private final byte[] guardHoldChance;
    private final byte[] cpuChoiceChance;
    private final byte[] passOffsetRange;
    private final byte[] serveOffsetRange;
    private final byte[] spikeOffsetRange;
    private final byte[] extraOffsetRange;
    private final byte[] powerLevels;
    private final byte[] speedLevels;
    private final byte[] settingBytes;
    private final short[] walkSpeeds;
    private final short[] runSpeeds;
    private final short[] strongShotSpeeds;
    private final short[] strongShotLifts;
    private final short[] shotSpeeds;
    private final short[] shotLifts;
    private byte[][] animChunks;
    private final byte[] aiFrames;
    private Random random;
    private byte actionFlags;
    private byte servingTeam;
    private byte receivingTeam;
    private byte roundIndex;
    private byte comboTimer;
    private short bestScore;
    private byte morale;
    private byte[] flagsA;
    private byte animIndex;
    private byte bonusCount;
    private byte[] animState;
    private byte[] aiStates;
    private byte[] altStates;
    private byte[] nextMoves;
    private byte[] effectFlags;
    private byte[] crowdBytes;
    private byte[] characterIds;
    private short[] bannerBytes;
    private short[] posX;
    private short[] posHeight;
    private short[] posY;
    private short[] velX;
    private short[] enemyVx;
    private short[] velY;
    private short[] enemyHp;
    private short[] bulletX;
    private short[] bulletY;
    private int[] statusData;
    private byte[] effectKinds;
    private int[] moveMasks;
    private int[] actionMasks;
    private byte[] bossDirs;
    private byte[] blockCounts;
    private byte[] hitResults;
    private byte[] aiMode;
    private byte[] hitMarks;
    private byte[] flashBlend;
    private byte[] flashMask;
    private int ballX;
    private short ballHeight;
    private int ballZ;
    private int landingX;
    private int landingZ;
    private short pendingFlag;
    private short pendingMode;
    private short centerX;
    private short centerY;
    private byte ballArrivalTicks;
    private byte aoff;
    private byte powerHitFlag;
    private boolean inputLocked;

    /**
     * Advances one player by one tick. The state-specific step comes first, then airborne, sliding
     * or walking motion, and then the move is clamped to the target point.
     */
    private void updatePlayer(int player) {
        // The teammate is player ^ 1 and the other team is team ^ 1.
        int team = player >> 1;
        int opponentTeam = team ^ 1;
        switch (effectKinds[player]) {
            case 1:
                if ((actionMasks[player] & 0x10020) != 0) {
                    statusData[player] |= 4;
                    updateFlags(player, 3, 65535);
                    setShotVelocity(2560, 384);
                    launchBall(posX[player], posHeight[player], ballZ, 0);
                    setPlayerState(player, 2);
                    setTeamState(team, 1);
                }
                break;
            case 2:
                updateFlags(player, 3, 65535);
                if ((bannerBytes[player] & 8) == 0 && (actionMasks[player] & 0x1f3fe) != 0) {
                    statusData[player] &= ~4;
                    statusData[player] |= 8;
                    hitMarks[player] = 1;
                    if (checkContact(player, 0) != 0) {
                        onBallStruck();
                        setPlayerState(player, 0);
                        if ((actionMasks[player] & 0x100e) != 0) {
                            setShotVelocity(3072, 448);
                        } else if ((actionMasks[player] & 0x8380) != 0) {
                            setShotVelocity(2048, 256);
                        } else {
                            setShotVelocity(2560, 384);
                        }
                        aimShot(team, actionMasks[player], 0, 0);
                        placeMarker(3, ballX, ballHeight, ballZ, 2, false);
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
                if ((bannerBytes[player] & 0x40) == 0 && (bannerBytes[player] & 0x80) == 0 && (actionMasks[player] & 0x10020) != 0
                        && checkContact(player, 1) == 0
                        && isReachable(posX[player], posY[player], centerX, centerY) != 0) {
                    statusData[player] |= 0x100;
                    // Record the facing before moving, so the stored direction reflects the start
                    // point.
                    bossDirs[player] = (byte) directionTo(posX[player], posY[player], centerX, centerY, 192);
                    moveTowards(player, centerX, centerY);
                }
                break;
            case 5:
                if ((bannerBytes[player] & 0x40) == 0 && (bannerBytes[player] & 0x80) == 0
                        && ballArrivalTicks - flagsA[crowdBytes[team]] - aoff <= 0) {
                    statusData[player] |= 0x40;
                    startJump(player, centerX, centerY, crowdBytes[team]);
                    setPlayerState(player, 6);
                    blockCounts[player] = 0;
                    hitResults[player] = 0;
                }
                break;
            case 6:
                // The hit window opens once, when the ball is due and no window is running.
                // comboTimer = 5 keeps this block from running again.
                if (comboTimer == 0 && ballArrivalTicks - aoff <= 0) {
                    // Example: landingX 2000 and posX 1000 give dx 1000, which is over 640, so the
                    // hit point is clamped to 1640.
                    int dx = landingX - posX[player];
                    // the hit point stays within reach of the jumping player
                    if ((dx >= 0 ? dx : -dx) > 640) {
                        if (landingX < posX[player]) {
                            ballX = posX[player] - 640;
                        } else {
                            ballX = posX[player] + 640;
                        }
                    } else {
                        ballX = landingX;
                    }
                    landingX = ballX;
                    // Snaps pendingFlag to one of three values: -200, 0 or 200.
                    if (pendingFlag < -100) {
                        pendingFlag = -200;
                    } else if (pendingFlag > 100) {
                        pendingFlag = 200;
                    } else {
                        pendingFlag = 0;
                    }
                    pendingMode = 0;
                    comboTimer = 5;
                }
                // flashBlend counts airborne ticks. Within 3 ticks of the table value the player
                // hangs: velX is parked in enemyHp and restored when the hit resolves.
                if ((bannerBytes[player] & 0x100) == 0 && flagsA[crowdBytes[team]] - flashBlend[player] <= 3) {
                    enemyHp[player] = velX[player];
                    velX[player] = 0;
                    velY[player] = 0;
                    // Hang gravity is a fifth of the current rise. An enemyVx of 2000 gives 400
                    // per tick instead of 256.
                    bestScore = (short) (enemyVx[player] / 5);
                    updateFlags(player, 256, 65535);
                }
                // The window runs for 5 ticks, at comboTimer 5 down to 1. A press when comboTimer
                // is 3 gives result 4 and any other press gives 3. A press made before the window
                // opened (result 2) becomes 5. If no press comes by the end, the result is 1.
                if (comboTimer > 0) {
                    if ((actionMasks[player] & 0x1f3fe) != 0) {
                        if (comboTimer == 3) {
                            hitResults[player] = 4;
                        } else {
                            hitResults[player] = 3;
                        }
                    }
                    if (hitResults[player] == 2) {
                        hitResults[player] = 5;
                    }
                    comboTimer--;
                    if (hitResults[player] == 0 && comboTimer == 0) {
                        hitResults[player] = 1;
                    }
                } else if ((actionMasks[player] & 0x1f3fe) != 0) {
                    hitResults[player] = 2;
                }
                // Results 0 and 2 are still waiting, so the hit resolves on a later tick.
                if (hitResults[player] != 1 && hitResults[player] != 5 && hitResults[player] != 3 && hitResults[player] != 4) {
                    break;
                }
                velX[player] = enemyHp[player];
                comboTimer = 0;
                // -257 is ~0x100, the bit the airborne branch tests for hang gravity.
                updateFlags(player, 0, -257);
                statusData[player] &= ~0x40;
                statusData[player] |= 0x80;
                switch (hitResults[player]) {
                    case 1:
                        setBallPosition(landingX, ballHeight, landingZ);
                        setShotVelocity(strongShotSpeeds[powerLevels[characterIds[team]]], 0);
                        launchBall(landingX, 0, -posY[player], 0);
                        inputLocked = true;
                        break;
                    case 5:
                        {
                            setShotVelocity(2048, 384);
                            aimShot(team, 65568, 0, 0);
                            break;
                        }
                    default:
                        if (crowdBytes[team] == 0) {
                            if ((actionMasks[player] & 0x8380) != 0) {
                                setShotVelocity(1024, 256);
                                hitResults[player] = 3;
                            } else {
                                short speed = hitResults[player] != 3
                                        ? shotSpeeds[powerLevels[characterIds[team]]]
                                        : strongShotSpeeds[powerLevels[characterIds[team]]];
                                // The speed is scaled in tenths. Example: speed 2000 with both
                                // mask groups set gives scale 13 and 2000 * 13 / 10 = 2600. The
                                // product is an int, so short speeds cannot overflow it.
                                int scale = 10;
                                if ((actionMasks[player] & 0x100e) != 0) {
                                    scale += 2;
                                }
                                if ((actionMasks[player] & 0x6050) != 0) {
                                    scale++;
                                }
                                setShotVelocity(speed * scale / 10, 0);
                            }
                            aimShot(team, actionMasks[player], 0, 0);
                        } else {
                            setShotVelocity(0, hitResults[player] != 3
                                    ? (int) shotLifts[powerLevels[characterIds[team]]]
                                    : (int) strongShotLifts[powerLevels[characterIds[team]]]);
                            aimShot(team, actionMasks[player] | 0x1004, 0, 0);
                        }
                        if (hitResults[player] == 4) {
                            if ((bannerBytes[player] & 0x20) != 0) {
                                animIndex++;
                            }
                            powerHitFlag = 1;
                        }
                        break;
                }
                // Only team 0 counts bonuses, and only when the hit was not the timed-out result
                // 1.
                if (team == 0 && effectFlags[team] != 0 && hitResults[player] != 1) {
                    bonusCount++;
                }
                placeMarker(3, ballX, ballHeight, ballZ, 2, false);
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
                    if ((bannerBytes[player] & 0x20) == 0) {
                        // The check is made before adding, so morale can reach 114 (99 + 15). That
                        // still fits in a byte.
                        if (morale < 100) {
                            morale += 15;
                        }
                    } else {
                        morale = 10;
                    }
                }
                randomizeOffsets(opponentTeam, 3);
                actionFlags &= 0xfe;
                setPlayerState(player, 0);
                setTeamState(team, 2);
                receivingTeam = (byte) opponentTeam;
                break;
            case 7:
                break;
            // After switching to state 9 this case falls through into case 9, which itself can
            // fall through into default.
            case 8:
                if ((bannerBytes[player] & 0x200) == 0) {
                    break;
                }
                setPlayerState(player, 9);
            case 9:
                {
                    if (crowdBytes[opponentTeam] != 0) {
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
                    // Hold off while a player of the other team is jumping and still in the first
                    // 3 airborne ticks.
                    if (effectKinds[first] == 6 && flashBlend[first] < 3 || effectKinds[second] == 6 && flashBlend[second] < 3) {
                        break;
                    }
                    // This forces the action bits so the default branch below acts on the same
                    // tick.
                    actionMasks[player] |= 0x10020;
                }
            default:
                if ((bannerBytes[player] & 0x40) == 0 && (bannerBytes[player] & 0x80) == 0 && (actionMasks[player] & 0x10020) != 0) {
                    switch (aiStates[team]) {
                        case 2:
                        case 3:
                            {
                                int ballOnOwnSide;
                                if (team == 0) {
                                    // Team 0 tests ballZ < 0 and team 1 tests ballZ > 0. The
                                    // player also has to be within 3456 of the centre line in
                                    // posY.
                                    ballOnOwnSide = ballZ < 0 ? 1 : 0;
                                } else {
                                    ballOnOwnSide = ballZ > 0 ? 1 : 0;
                                }
                                if (ballOnOwnSide != 0 && posY[player] <= 3456 && posY[player] >= -3456) {
                                    statusData[player] |= 0x400;
                                    startJump(player, posX[player], 1728, 0);
                                    setPlayerState(player, 7);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                break;
        }
        if ((bannerBytes[player] & 0x40) != 0) {
            // airborne
            posHeight[player] += enemyVx[player];
            if ((statusData[player] & 0x800) != 0) {
                // While bit 0x800 is set, full gravity applies even during a hang.
                enemyVx[player] -= 256;
            } else {
                enemyVx[player] -= (bannerBytes[player] & 0x100) != 0 ? bestScore : (short) 256;
            }
            flashBlend[player]++;
            aiMode[player] = 10;
        } else if ((bannerBytes[player] & 0x80) != 0) {
            // sliding to a halt
            velX[player] = (short) (velX[player] * 7 / 10);
            velY[player] = (short) (velY[player] * 7 / 10);
            if (velX[player] < 256 && velX[player] > -256 && velY[player] < 256 && velY[player] > -256
                    || (statusData[player] & 0x1000) != 0) {
                // -129 is ~0x80, the sliding bit this branch tests.
                updateFlags(player, 0, -129);
                if ((bannerBytes[player] & 0x200) != 0) {
                    setTargetX(player, posX[player]);
                    setTargetY(player, posY[player]);
                }
                // flashMask grows by 3 with each stop, so the offset accumulates.
                flashMask[player] += 3;
                velX[player] = 0;
                velY[player] = 0;
                statusData[player] &= ~0x100;
            }
            aiMode[player] = 10;
            placeMarker(1, posX[player] + velX[player], posHeight[player], posY[player] + velY[player], 0, true);
        } else {
            int pushing = 0;
            if ((bannerBytes[player] & 1) == 0 && (moveMasks[player] & 0x6050) != 0) {
                pushing = 1;
            }
            if ((bannerBytes[player] & 2) == 0 && (moveMasks[player] & 0x9104) != 0) {
                pushing = 1;
            }
            if (pushing != 0) {
                // aiMode counts down from 10 while a direction is held, so running starts on the
                // 11th tick of holding. Releasing resets it.
                if (aiMode[player] > 0) {
                    aiMode[player]--;
                }
            } else {
                aiMode[player] = 10;
            }
            // after holding a direction long enough the player runs
            short speed;
            if (aiMode[player] == 0) {
                speed = runSpeeds[speedLevels[characterIds[team]]];
            } else {
                speed = walkSpeeds[speedLevels[characterIds[team]]];
            }
            // Bits 1 and 2 of bannerBytes lock the X and Y axes. A locked axis gets zero velocity.
            if ((bannerBytes[player] & 1) == 0) {
                if ((moveMasks[player] & 0x2092) != 0) {
                    velX[player] = (short) -speed;
                } else if ((moveMasks[player] & 0x4248) != 0) {
                    velX[player] = (short) speed;
                } else {
                    velX[player] = 0;
                }
            } else {
                velX[player] = 0;
            }
            if ((bannerBytes[player] & 2) == 0) {
                if ((moveMasks[player] & 0x100e) != 0) {
                    velY[player] = (short) -speed;
                } else if ((moveMasks[player] & 0x8380) != 0) {
                    velY[player] = (short) speed;
                } else {
                    velY[player] = 0;
                }
            } else {
                velY[player] = 0;
            }
            if (velX[player] == 0 && velY[player] == 0) {
                statusData[player] &= ~2;
                statusData[player] |= 1;
            } else {
                statusData[player] &= ~1;
                statusData[player] |= 2;
            }
        }
        posX[player] += velX[player];
        posY[player] += velY[player];
        // do not overshoot the target position
        if (((bannerBytes[player] & 0x20) == 0 || blockCounts[player] == 1) && (bannerBytes[player] & 0x40) == 0 && (bannerBytes[player] & 0x80) == 0) {
            if (velX[player] > 0) {
                if (posX[player] > bulletX[player]) {
                    posX[player] = bulletX[player];
                }
            } else if (velX[player] < 0 && posX[player] < bulletX[player]) {
                posX[player] = bulletX[player];
            }
            if (velY[player] > 0) {
                if (posY[player] > bulletY[player]) {
                    posY[player] = bulletY[player];
                }
            } else if (velY[player] < 0 && posY[player] < bulletY[player]) {
                posY[player] = bulletY[player];
            }
        }
    }

    /**
     * Resets team id. The active player index is 0 for team 0 and 3 for team 1, and it is copied
     * into altStates.
     */
    private void reset(int id) {
        animState[id] = 0;
        setTeamState(id, 2);
        nextMoves[id] = (byte) (id != 0 ? 3 : 0);
        altStates[id] = nextMoves[id];
        effectFlags[id] = 0;
        crowdBytes[id] = 0;
        randomizeOffsets(id, 0);
    }

    /**
     * Only the two players of `side` are placed. The server is then taken from
     * altStates[servingTeam], which may belong to the other side, and moved to the service line.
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
        // altStates[team] holds a player index, not a state.
        short serverX = posX[altStates[servingTeam]];
        int serverZ;
        int ballStartZ;
        if (servingTeam == 0) {
            serverZ = 13824;
            // The ball starts 32 units from the server: toward smaller z for team 0 (13792) and
            // larger z for team 1 (51744).
            ballStartZ = serverZ - 32;
        } else {
            serverZ = 51712;
            ballStartZ = serverZ + 32;
        }
        setBallPosition(serverX, 3072, ballStartZ);
        placePlayer(altStates[servingTeam], serverX, 0, serverZ);
        effectFlags[side] = 0;
        crowdBytes[side] = 0;
    }

    /**
     * Only team 1 (players 2 and 3) gets random offsets. Team 0's offsets are always zeroed. Level
     * 0 or any unlisted level gives zero offsets.
     */
    private void randomizeOffsets(int side, int level) {
        if (side == 1) {
            byte range;
            switch (level) {
                case 1:
                    range = passOffsetRange[roundIndex];
                    break;
                case 2:
                    range = serveOffsetRange[roundIndex];
                    break;
                case 3:
                    range = spikeOffsetRange[roundIndex];
                    break;
                case 4:
                    range = extraOffsetRange[roundIndex];
                    break;
                default:
                    range = 0;
                    break;
            }
            if (range != 0) {
                // The >>> 1 clears the sign bit, so each offset lies in 0..range-1 and is drawn
                // separately for each player.
                flashMask[2] = (byte) ((random.nextInt() >>> 1) % range);
                flashMask[3] = (byte) ((random.nextInt() >>> 1) % range);
            } else {
                flashMask[2] = 0;
                flashMask[3] = 0;
            }
        } else {
            flashMask[0] = 0;
            flashMask[1] = 0;
        }
    }

    /**
     * Stores the team state. States 3 and 5 also move players and roll the random action flags.
     */
    private void setTeamState(int side, int state) {
        aiStates[side] = (byte) state;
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
                    // A player with bit 0x40 set, who is airborne in updatePlayer, cannot receive,
                    // so the teammate does. If both are airborne, c1 receives.
                    if ((bannerBytes[c0] & 0x40) != 0) {
                        receiver = c1;
                        other = c0;
                    } else if ((bannerBytes[c1] & 0x40) != 0) {
                        receiver = c0;
                        other = c1;
                    } else {
                        // Distance is Manhattan (|dx| + |dy|) to the centre point.
                        int distC0 = (posX[c0] - centerX >= 0 ? posX[c0] - centerX : -(posX[c0] - centerX))
                                + (posY[c0] - centerY >= 0 ? posY[c0] - centerY : -(posY[c0] - centerY));
                        int distC1 = (posX[c1] - centerX >= 0 ? posX[c1] - centerX : -(posX[c1] - centerX))
                                + (posY[c1] - centerY >= 0 ? posY[c1] - centerY : -(posY[c1] - centerY));
                        // A player without bit 0x20 is treated as 1024 units closer. Example: c0
                        // at 3000 with the bit and c1 at 3500 without it gives 3000 against 2476,
                        // so c1 receives. Ties go to c0.
                        if ((bannerBytes[c0] & 0x20) == 0) {
                            distC0 -= 1024;
                        }
                        if ((bannerBytes[c1] & 0x20) == 0) {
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
                    altStates[side] = (byte) receiver;
                    setTargetX(receiver, centerX);
                    setTargetY(receiver, centerY);
                    // A player in state 7 keeps that state and only gets the new target.
                    if (effectKinds[receiver] != 7) {
                        setPlayerState(receiver, 3);
                    }
                    // the other player backs off towards the back court
                    int depth = (posY[other] >= 0 ? (int) posY[other] : -posY[other]) - 3456;
                    if (depth < 3456) {
                        depth = 3456;
                    }
                    if (side == 1) {
                        depth = -depth;
                    }
                    setTargetX(other, posX[other]);
                    setTargetY(other, depth);
                    if (effectKinds[other] != 7) {
                        setPlayerState(other, 3);
                    }
                    effectFlags[opponentSide] = 0;
                    // The roll is 0..99, so it succeeds with morale percent probability. Only team
                    // 1 can gain the flag, and the other team's flag is always cleared first.
                    if ((random.nextInt() >>> 1) % 100 < morale && side == 1) {
                        effectFlags[side] = 1;
                    }
                    // Team 0 uses a fixed 90% and team 1 a per-round table. Flags 8 and 0x10 are
                    // rolled independently with the same chance.
                    byte chance = side != 1 ? (byte) 90 : cpuChoiceChance[roundIndex];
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
                    // This rolls the receiving team's offsets at level 2, which is a no-op clear
                    // when the receiver is team 0.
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
                        moveChance = guardMoveChance[roundIndex];
                        holdChance = guardHoldChance[roundIndex];
                        first = 2;
                        guard = 3;
                    } else {
                        flagChance = cpuServeChance[roundIndex];
                        powerChance = cpuPowerChance[roundIndex];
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
                    // The power flag is dropped when this team's power level is higher than the
                    // opponent's, so it only survives against an equal or stronger side.
                    if ((actionFlags & 2) != 0 && powerLevels[characterIds[side]] > powerLevels[characterIds[opponentSide]]) {
                        actionFlags &= 0xfd;
                    }
                    // A guard move needs the move roll. It also needs either the hold roll to fail
                    // or the opponent's power to be at least this team's.
                    if ((random.nextInt() >>> 1) % 100 < moveChance
                            && ((random.nextInt() >>> 1) % 100 >= holdChance || powerLevels[characterIds[opponentSide]] >= powerLevels[characterIds[side]])) {
                        // For team 1 as guard, whichever of players 2 and 3 is nearer the centre
                        // in X is chosen, and player 3 wins ties. For team 0 it is always player
                        // 1.
                        if (opponentSide == 1 && (centerX - posX[first] >= 0 ? centerX - posX[first] : -(centerX - posX[first]))
                                < (centerX - posX[guard] >= 0 ? centerX - posX[guard] : -(centerX - posX[guard]))) {
                            guard = first;
                        }
                        // The guard only moves when the centre is within 5312 of it in X and the
                        // guard is within 5312 of the centre line in Y.
                        if (centerX >= posX[guard] - 5312 && centerX <= posX[guard] + 5312 && posY[guard] >= -5312 && posY[guard] <= 5312) {
                            setTargetX(guard, centerX);
                            setTargetY(guard, opponentSide != 0 ? 62080 : 3456);
                            setPlayerState(guard, 8);
                            randomizeOffsets(opponentSide, 0);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }
}
