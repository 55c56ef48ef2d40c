import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A game canvas whose paint dispatches on state. Negative states draw full-screen images, state 0
 * the loading screen, and positive states the shifted screens. paint holds the lock on this
 * object.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public String serviceId = "YOUR_SERVICE_ID";
    public int stageCounter;
    public GameController controller;
    public boolean matchActive;
    public final int displayMode;
    public static boolean interrupted = false;
    private int scrollOffset;
    /**
     * The three rating arrays are indexed by team, from 0 to 5.
     */
    private final byte[] topRowRatings;
    private final byte[] middleRowRatings;
    private final byte[] bottomRowRatings;
    private int textColor;
    private int shadowColor;
    private int cameraDistance;
    private short horizonY;
    private byte teamBoxY;
    private byte teamBoxHeight;
    private byte arrowY;
    private byte promptIndex;
    private byte bounceOffset;
    private final byte[] fadeFrames;
    private byte menuY;
    private byte menuHeight;
    private String scrollText;
    private byte textFirstLine;
    private short scrollBarPos;
    private byte scrollThumbHeight;
    private byte panelY;
    private byte panelHeight;
    private byte slotListY;
    private byte textLineCount;
    public boolean refreshed;
    public boolean pendingRefresh;
    private byte textBaselineOffset;
    private Graphics graphics;
    public final Font bigFont;
    private Font currentFont;
    private byte lineHeight;
    private int offsetX;
    private int offsetY;
    private byte fadeStep;
    private int hintCounter;
    private byte cursor;
    private int loadProgress;
    /**
     * Must hold at least drawCount entries. Slots from 6 upward map to objectDepth.
     */
    private int[] drawOrder;
    private byte drawCount;
    private Image imgLogo;
    private Image fieldImage;
    private byte state;
    private byte hintMode;
    private byte subState;
    private byte goalLineY;
    private byte menuIndex;
    private byte menuBackground;
    private byte stageIndex;
    private byte selectedSlot;
    private byte recordMode;
    /**
     * Holds at least 7 bytes. The layout is described where it is read in paint.
     */
    private byte[] recordData;
    private byte[] scores;
    private byte[] carryFlags;
    private byte[] sideFlags;
    private byte[] indicatorFlags;
    private byte[] selectedTeams;
    private short[] animFrames;
    private short[] playerDepth;
    private short[] playerModels;
    private short[] playerScreenX;
    private short[] playerScreenY;
    private byte[] spriteOffsetX;
    private byte[] spriteOffsetY;
    private short[] shadowScreenY;
    private int ballX;
    private short ballHeight;
    private int ballDepth;
    private short ballScreenX;
    private short ballScreenY;
    private short ballShadowY;
    private byte ballAltFrame;
    private byte[] objectActive;
    private short[] objectX;
    private short[] objectHeight;
    private short[] objectDepth;
    private short[] objectScreenX;
    private short[] objectScreenY;
    private byte lastObjectIndex;
    private String[] texts;
    private Image imgWinBanner;
    private Image imgSplash;
    private Image imgMenuBg;
    /**
     * The public int fields below are per-frame scratch values. paint overwrites them freely, so
     * their values are only meaningful within one branch.
     */
    public String textBuffer;
    public int rectWidth;
    public int rectHeight;
    public int tempValue;
    public int teamIndex;
    public int spriteId;
    public int homeFrameBase;
    public int awayFrameBase;
    public int drawX;
    public int drawY;
    public int depth;
    public int sortKey;
    public int drawIndex;
    public int rowHeight;
    public int firstY;
    public int secondY;
    public int perspective;
    public int loopIndex;
    public int innerIndex;

    public synchronized void paint(Graphics g) {
        // Every state draws relative to this inset origin. The early returns below leave it in
        // place.
        g.translate(32, 50);
        switch (state) {
            case -3:
                paintIntro(g);
                return;
            case -2:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                // The banner is loaded on first use. While it is null, every paint retries the
                // load.
                if (imgWinBanner == null) {
                    try {
                        imgWinBanner = Image.createImage("/success_logo.png");
                    } catch (Exception e) {}
                }
                g.drawImage(imgWinBanner, 0, 0, 0);
                return;
            default:
                this.graphics = g;
                // Font metrics are computed once, on the first paint that reaches the main
                // dispatch.
                if (currentFont == null) {
                    currentFont = bigFont;
                    lineHeight = (byte) (currentFont.getHeight() - 6);
                    // Subtraction binds tighter than the shift, so this is (lineHeight - baseline)
                    // / 2, rounded down. It uses lineHeight before the increment below. Example:
                    // height 20 and baseline 16 give lineHeight 14 and an offset of -1, and
                    // lineHeight then becomes 15.
                    textBaselineOffset = (byte) (lineHeight - currentFont.getBaselinePosition() >> 1);
                    lineHeight++;
                }
                // Every positive state clears the whole 176x208 area and is shifted by offsetX.
                // Only state 4 also applies offsetY. The clip is given in the shifted space so
                // that it still covers the screen.
                if (state > 0) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    if (state == 4) {
                        graphics.translate(offsetX, offsetY);
                    } else {
                        graphics.translate(offsetX, offsetY - offsetY);
                    }
                    graphics.setClip(-offsetX, -offsetY, 180 - offsetX, 226);
                }
                graphics.setFont(currentFont);
                if (state == 4 && indicatorFlags[0] != 0) {}
                switch (state) {
                    case 0:
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, 208);
                        if (imgSplash != null) {
                            graphics.drawImage(imgSplash, 0, 0, 20);
                        }
                        if (imgMenuBg != null) {
                            graphics.drawImage(imgMenuBg, 0, 0, 0);
                        }
                        textColor = 16777215;
                        shadowColor = 0;
                        drawText(texts[1], 0, 59 - lineHeight + 40 + 6, 120, true);
                        // loading bar
                        graphics.setColor(0);
                        graphics.drawRect(12, 159, 154, 16);
                        graphics.setColor(16777215);
                        graphics.fillRect(15, 162, 150, 12);
                        graphics.setColor(16711680);
                        // The progress width is scaled by 3/2 to fill the 150-pixel track.
                        // Example: loadProgress 100 gives 150 pixels, the full bar.
                        graphics.fillRect(15, 161, loadProgress * 3 / 2, 13);
                        break;
                    case 1:
                        g.setClip(-32, -50, 242, 330);
                        graphics.drawImage(imgLogo, -offsetX - 32, -50, 20);
                        break;
                    case 2:
                        paintBackground(0);
                        textColor = 16777215;
                        shadowColor = 0;
                        drawPanel(4, 5, 112, lineHeight);
                        drawText(texts[22], 4, 5, 112, true);
                        drawY = teamBoxY - 0;
                        secondY = drawY + teamBoxHeight;
                        drawPanel(4, drawY, 112, teamBoxHeight);
                        drawText(texts[53 + selectedTeams[0]], 4, drawY, 112, true);
                        drawY += lineHeight;
                        // Layout Y values are scaled by 3/2 when drawn straight onto Graphics.
                        // Example: row 20 lands at pixel 30.
                        graphics.drawLine(6, drawY * 3 / 2, 174, drawY * 3 / 2);
                        firstY = drawY;
                        drawY++;
                        drawText(texts[23], 5, drawY, 65, true);
                        drawY += lineHeight;
                        graphics.drawLine(6, drawY * 3 / 2, 174, drawY * 3 / 2);
                        drawY++;
                        drawText(texts[24], 5, drawY, 65, true);
                        drawY += lineHeight;
                        graphics.drawLine(6, drawY * 3 / 2, 174, drawY * 3 / 2);
                        drawY++;
                        drawText(texts[25], 5, drawY, 65, true);
                        graphics.drawLine(94, firstY * 3 / 2, 94, secondY * 3 / 2);
                        break;
                    case 3:
                        paintBackground(0);
                        rowHeight = lineHeight << 1;
                        textColor = 16777215;
                        shadowColor = 0;
                        drawY = 5;
                        drawPanel(4, drawY, 112, rowHeight);
                        drawText(texts[14], 4, drawY, 112, true);
                        drawY += lineHeight;
                        drawText(texts[49 + stageIndex], 4, drawY, 112, true);
                        // The bottom panel is placed so that it ends 5 units above row 120.
                        drawY = 120 - rowHeight - 5 - 0;
                        drawPanel(4, drawY, 112, rowHeight);
                        drawText(texts[15], 4, drawY, 112, true);
                        drawY += lineHeight;
                        drawText(texts[53 + selectedTeams[1]], 4, drawY, 112, true);
                        break;
                    case 4:
                        // Switching to 75 here changes the rest of this frame as well: the overlay
                        // switch below skips the match overlay, and paintSoftKeys is drawn instead
                        // of paintMatchHud.
                        if (stageCounter < 4) {
                            matchActive = false;
                            state = 75;
                        }
                        graphics.drawImage(imgLogo, -offsetX, -offsetY, 20);
                        break;
                    case 5:
                        textColor = 16777215;
                        shadowColor = 0;
                        switch (subState) {
                            case 0:
                                drawY = 4;
                                paintBackground(0);
                                drawPanel(4, drawY, 112, lineHeight * 3);
                                drawText(texts[14], 4, drawY, 112, true);
                                drawText(texts[14], 4, drawY, 112, true);
                                textBuffer = texts[49 + stageIndex];
                                // A tie selects texts[19], the same text as scores[0] being lower.
                                textBuffer = new StringBuffer().append(textBuffer).append(scores[0] <= scores[1] ? texts[19] : texts[18])
                                        .toString();
                                drawY += lineHeight;
                                drawText(textBuffer, 4, drawY, 112, true);
                                textBuffer = new StringBuffer().append(numberText(scores[0])).append(texts[13]).append(numberText(scores[1]))
                                        .toString();
                                drawY += lineHeight;
                                drawText(textBuffer, 4, drawY, 112, true);
                                break;
                            case 1:
                            case 2:
                                paintBackground(0);
                                drawPanel(4, 8, 112, lineHeight);
                                drawText(texts[26 + promptIndex], 4, 8, 112, true);
                                drawY = 60 - lineHeight;
                                drawPanel(30, drawY, 60, lineHeight * 2);
                                drawText(texts[20], 90, drawY, -1, true);
                                drawText(texts[21], 90, drawY + lineHeight, -1, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        paintBackground(0);
                        tempValue = 6 + (lineHeight << 1);
                        tempValue += 59;
                        tempValue = (120 - tempValue >> 1) - 24;
                        graphics.translate(0, tempValue * 3 / 2);
                        graphics.drawImage(imgLogo, 18, 39, 20);
                        graphics.setColor(4594689);
                        graphics.drawRect(18, 39, 142, 82);
                        graphics.drawRect(15, 36, 148, 88);
                        graphics.setColor(9786668);
                        graphics.drawRect(16, 37, 145, 85);
                        drawY = 89;
                        textColor = 16777215;
                        shadowColor = 0;
                        drawPanel(4, drawY, 112, lineHeight << 1);
                        drawText(texts[27], 0, drawY, 120, true);
                        drawY += lineHeight;
                        drawText(texts[53 + selectedTeams[0]], 0, drawY, 120, true);
                        graphics.translate(0, -tempValue * 3 / 2);
                        break;
                    case 7:
                    case 17:
                        paintBackground(menuBackground);
                        drawPanel(4, 5, 112, lineHeight);
                        textColor = 16777215;
                        shadowColor = 0;
                        drawText(texts[7], 4, 5, 112, true);
                        drawY = menuY;
                        drawPanel(4, drawY, 112, menuHeight);
                        if (state == 7) {
                            drawText("\u5f00\u59cb", 4, drawY, 112, true);
                        } else {
                            drawText("\u7ee7\u7eed", 4, drawY, 112, true);
                        }
                        drawY += lineHeight;
                        drawText("\u5e2e\u52a9", 4, drawY, 112, true);
                        drawY += lineHeight;
                        drawText("\u8bbe\u7f6e", 4, drawY, 112, true);
                        drawY += lineHeight;
                        drawText("\u7eaa\u5f55", 4, drawY, 112, true);
                        drawY += lineHeight;
                        drawText("\u5173\u4e8e", 4, drawY, 112, true);
                        drawY += lineHeight;
                        drawText("\u9000\u51fa", 4, drawY, 112, true);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        paintBackground(0);
                        textColor = 16777215;
                        shadowColor = 0;
                        drawPanel(4, 5, 112, lineHeight);
                        drawText("\u7eaa\u5f55\u5b58\u50a8", 4, 5, 112, true);
                        graphics.translate(0, 0);
                        drawPanel(4, panelY, 112, panelHeight);
                        if (recordMode != 2) {
                            graphics.drawLine(24, panelY * 3 / 2, 24, (panelY + panelHeight) * 3 / 2);
                            drawY = slotListY - scrollOffset;
                            loopIndex = 0;
                            // The slot list always shows 5 slots, shifted up by scrollOffset. Only
                            // selectedSlot gets the red highlight.
                            while (loopIndex < 5) {
                                if (loopIndex == selectedSlot) {
                                    graphics.setColor(16711680);
                                    graphics.fillRect(6, (drawY - 1) * 3 / 2, 18, lineHeight * 3 / 2);
                                    textColor = 16777215;
                                    shadowColor = 0;
                                }
                                drawText(numberText(loopIndex + 1), 2, drawY, 16, true);
                                drawY += lineHeight;
                                loopIndex++;
                            }
                            drawY = panelY + 1;
                            // 15 marks an empty record slot
                            if (recordData[0] != 15) {
                                textBuffer = new StringBuffer().append(numberText(recordData[1])).append(texts[33]).append(numberText(recordData[2]))
                                        .append(texts[34]).toString();
                                drawText(textBuffer, 30, drawY, -1, true);
                                drawY += lineHeight;
                                drawText(texts[53 + recordData[0]], 30, drawY, -1, true);
                                drawY += lineHeight;
                                loopIndex = 0;
                                while (true) {
                                    if (loopIndex >= 4) {
                                        break;
                                    }
                                    tempValue = recordData[3 + loopIndex];
                                    if (tempValue == 15) {
                                        break;
                                    }
                                    // each result packs two scores into the high and low nibble
                                    textBuffer = new StringBuffer().append(texts[49 + loopIndex]).append(texts[35]).toString();
                                    // Example: 0x31 shows as 3 and 1. A stored value of 15 ends
                                    // the list early.
                                    textBuffer = new StringBuffer().append(textBuffer).append(numberText(tempValue >> 4 & 0xf)).append(texts[36])
                                            .append(numberText(tempValue & 0xf)).toString();
                                    drawText(textBuffer, 30, drawY, -1, true);
                                    drawY += lineHeight;
                                    loopIndex++;
                                }
                            } else {
                                drawText("\u672a\u8bb0\u5f55", 30, 60 - (lineHeight >> 1), 94, true);
                            }
                        } else {
                            graphics.setColor(16777215);
                            drawX = 108;
                            drawY = panelY;
                            rectWidth = 8;
                            rectHeight = panelHeight;
                            drawX--;
                            drawY--;
                            rectWidth++;
                            rectHeight++;
                            // The outline is one unit larger than the bar on every side.
                            graphics.drawRect(drawX * 3 / 2, drawY * 3 / 2, rectWidth * 3 / 2, rectHeight * 3 / 2);
                            // scroll bar track and thumb
                            graphics.setColor(6404465);
                            graphics.fillRect(162, panelY * 3 / 2, 12, panelHeight * 3 / 2);
                            // scrollBarPos keeps 8 fractional bits, and the shift gives the layout
                            // row. Example: 0x1480 gives row 20. tempValue is the thumb's last
                            // row. The light lines on the top and left and the dark lines on the
                            // bottom and right give the thumb its edges.
                            drawY = scrollBarPos >> 8;
                            tempValue = drawY + scrollThumbHeight - 1;
                            graphics.setColor(11579568);
                            graphics.fillRect(162, drawY * 3 / 2, 12, scrollThumbHeight * 3 / 2);
                            graphics.setColor(14737632);
                            graphics.drawLine(162, drawY * 3 / 2, 172, drawY * 3 / 2);
                            graphics.drawLine(162, drawY * 3 / 2, 162, tempValue * 3 / 2);
                            graphics.setColor(8421504);
                            graphics.drawLine(162, tempValue * 3 / 2, 172, tempValue * 3 / 2);
                            graphics.drawLine(172, drawY * 3 / 2, 172, tempValue * 3 / 2);
                            drawY = panelY + 1;
                            drawTextBlock(scrollText, 6, drawY, -1, true, textFirstLine, 6, textLineCount);
                        }
                        graphics.translate(0, 0);
                        break;
                    case 20:
                        paintBackground(0);
                        paintHelpPage(g);
                        break;
                    case 21:
                        paintBackground(0);
                        paintSettingsPage();
                        break;
                    case 23:
                        paintBackground(0);
                        paintAboutPage();
                        break;
                    case 24:
                        graphics.setColor(0);
                        g.setClip(-32, -50, 250, 320);
                        graphics.fillRect(-32, -50, 250, 320);
                        textColor = 16777215;
                        shadowColor = 0;
                        // This state returns early, so it skips the overlay pass, the offset undo
                        // and the soft keys. The text moves by half of scrollOffset while the bar
                        // moves by the full amount.
                        drawText(texts[1], 0, 59 - lineHeight + 40 + 6 + scrollOffset / 2, 120, true);
                        graphics.setColor(16777215);
                        graphics.drawRect(12, 159 + scrollOffset, 160, 16);
                        graphics.setColor(16777215);
                        graphics.fillRect(15, 162 + scrollOffset, 156, 12);
                        graphics.setColor(16711680);
                        graphics.fillRect(15, 162 + scrollOffset - 1, loadProgress * 3 / 2, 12);
                        return;
                    case 75:
                        // This mostly cancels the initial (32, 50) translate before the ending
                        // screen is drawn.
                        g.translate(-31, -50);
                        paintEnding(g);
                        break;
                    default:
                        break;
                }
                // A pending refresh becomes refreshed for one frame. Any state other than 4 clears
                // it straight away, so refreshed only survives while state is 4.
                if (pendingRefresh) {
                    refreshed = true;
                    pendingRefresh = false;
                }
                if (state != 4) {
                    refreshed = false;
                }
                switch (state) {
                    case 2:
                        drawY = arrowY - 4;
                        teamIndex = selectedTeams[0];
                        // Team indices run from 0 to 5. The left arrow is shown only above 0 and
                        // the right arrow only below 5, and both are hidden once fadeStep reaches
                        // 4.
                        if (fadeStep < 4) {
                            if (teamIndex > 0) {
                                drawSprite(g, 32, 16, drawY);
                            }
                            if (teamIndex < 5) {
                                drawSprite(g, 33, 96, drawY);
                            }
                        }
                        drawY = arrowY - 60 + 4;
                        drawModel(g, playerModels[0], -5120, 0, 0, drawY);
                        drawModel(g, playerModels[1], 5120, 0, 0, drawY);
                        rowHeight = lineHeight + 1;
                        drawY = teamBoxY + rowHeight + (lineHeight - 8 >> 1) - 0;
                        // The +1 means a rating of 0 still draws a bar of length 1.
                        drawRatingBar(g, 64, drawY, topRowRatings[teamIndex] + 1);
                        drawY += rowHeight;
                        drawRatingBar(g, 64, drawY, middleRowRatings[teamIndex] + 1);
                        drawY += rowHeight;
                        drawRatingBar(g, 64, drawY, this.bottomRowRatings[teamIndex] + 1);
                        break;
                    case 3:
                        drawModelCentered(g, playerModels[2], -5120, 0, 1536);
                        drawModelCentered(g, playerModels[3], 5120, 0, 1536);
                        break;
                    case 4:
                        drawX = ballScreenX - 4;
                        drawY = ballScreenY - 8;
                        if (drawX < 0) {
                            drawX = 0;
                        }
                        if (drawY < 0) {
                            drawY = 0;
                        }
                        drawX = ballScreenX - 4;
                        drawY = ballShadowY - 6;
                        if (drawX < 0) {
                            drawX = 0;
                        }
                        if (drawY < 0) {
                            drawY = 0;
                        }
                        // perspective projection of the ball and its shadow
                        perspective = cameraDistance - (ballDepth >> 8);
                        ballScreenX = (short) ((ballX * 500 / perspective >> 8) + 61);
                        ballScreenY = (short) ((ballDepth * 500 / perspective - ballHeight * 500 / perspective >> 8) + horizonY);
                        ballShadowY = (short) ((ballDepth * 500 / perspective - 0 / perspective >> 8) + horizonY);
                        drawPlayerMarker(g, 0);
                        drawPlayerMarker(g, 1);
                        drawPlayerMarker(g, 2);
                        drawPlayerMarker(g, 3);
                        loopIndex = lastObjectIndex;
                        while (loopIndex >= 0) {
                            if (objectActive[loopIndex] != 0) {
                                // The object is animated before it is projected, so its screen
                                // position reflects this frame's movement.
                                animateObject(loopIndex);
                                depth = objectDepth[loopIndex];
                                perspective = cameraDistance - (depth >> 8);
                                objectScreenX[loopIndex] = (short) ((objectX[loopIndex] * 500 / perspective >> 8) + 61);
                                objectScreenY[loopIndex] = (short) ((depth * 500 / perspective - objectHeight[loopIndex] * 500 / perspective >> 8) + horizonY);
                            }
                            loopIndex--;
                        }
                        // the higher the ball, the larger its shadow frame
                        if (ballHeight > 14336) {
                            spriteId = 18;
                        } else if (ballHeight > 10240) {
                            spriteId = 17;
                        } else {
                            spriteId = 15;
                        }
                        drawSprite(g, spriteId, ballScreenX - 4, ballShadowY - 6);
                        drawSprite(g, 16, playerScreenX[0] - 13, shadowScreenY[0] - 6);
                        drawSprite(g, 16, playerScreenX[1] - 13, shadowScreenY[1] - 6);
                        drawSprite(g, 16, playerScreenX[2] - 13, shadowScreenY[2] - 6);
                        drawSprite(g, 16, playerScreenX[3] - 13, shadowScreenY[3] - 6);
                        // sort key: depth in the high bits, drawable index in the low byte
                        loopIndex = drawCount - 1;
                        while (loopIndex >= 0) {
                            switch (loopIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    sortKey = playerDepth[loopIndex];
                                    break;
                                case 4:
                                    sortKey = ballDepth;
                                    break;
                                case 5:
                                    sortKey = 0;
                                    break;
                                default:
                                    sortKey = objectDepth[loopIndex - 6];
                                    break;
                            }
                            // Each key packs the depth above the low byte and the drawable's index
                            // in the low byte, so sorting orders by depth and breaks ties by
                            // index. Indices 0-3 are players, 4 the ball, 5 the goal line at depth
                            // 0, and 6 and up the objects. The index must stay below 256. Example:
                            // depth 300 and index 2 give 300 * 256 + 2 = 76802.
                            drawOrder[loopIndex] = sortKey << 8 | loopIndex;
                            loopIndex--;
                        }
                        g.setClip(-30, -62, 240, 330);
                        g.drawImage(fieldImage, -30, -62, 0);
                        g.setClip(-30, -62, 240, 330);
                        // insertion sort, farthest first
                        loopIndex = 1;
                        while (loopIndex < drawCount) {
                            sortKey = drawOrder[loopIndex];
                            innerIndex = loopIndex - 1;
                            while (innerIndex >= 0 && drawOrder[innerIndex] < sortKey) {
                                drawOrder[innerIndex + 1] = drawOrder[innerIndex];
                                innerIndex--;
                            }
                            drawOrder[innerIndex + 1] = sortKey;
                            loopIndex++;
                        }
                        loopIndex = drawCount - 1;
                        while (loopIndex >= 0) {
                            // Masking with 0xff drops the depth and recovers the index packed into
                            // the key.
                            drawIndex = drawOrder[loopIndex] & 0xff;
                            switch (drawIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    drawSprite(g, playerModels[drawIndex], playerScreenX[drawIndex] - spriteOffsetX[drawIndex], playerScreenY[drawIndex] - spriteOffsetY[drawIndex]);
                                    break;
                                case 4:
                                    spriteId = ballAltFrame != 0 ? 5 : 4;
                                    drawSprite(g, spriteId, ballScreenX - 4, ballScreenY - 8);
                                    break;
                                case 5:
                                    drawX = 4;
                                    // The goal line is tiled in 8-unit steps from x 4 through 108.
                                    while (drawX < 116) {
                                        drawSprite(g, 19, drawX, goalLineY);
                                        drawX += 8;
                                    }
                                    break;
                                default:
                                    drawObject(g, drawIndex - 6);
                                    break;
                            }
                            loopIndex--;
                        }
                        if (indicatorFlags[0] != 0) {
                            drawSprite(g, 31, 4, 108);
                        }
                        // The hint sprites appear only while hintMode is 0 and hintCounter is
                        // non-zero. firstY and secondY choose between a raised position (38) and a
                        // lowered one (-2) for each player's sprite.
                        if (hintMode == 0 && hintCounter != 0 && playerScreenX[0] != 120) {
                            if (carryFlags[0] != 0) {
                                firstY = -2;
                                secondY = -2;
                            } else if (sideFlags[0] == 0) {
                                firstY = 38;
                                secondY = -2;
                            } else {
                                firstY = -2;
                                secondY = 38;
                            }
                            drawSprite(g, 20, playerScreenX[0] - 19, playerScreenY[0] - firstY);
                            drawSprite(g, 21, playerScreenX[1] - 19, playerScreenY[1] - secondY);
                        }
                        // Sprite 34 is drawn last at the origin, over the whole field.
                        drawSprite(g, 34, 0, 0);
                        break;
                    case 5:
                        switch (subState) {
                            case 0:
                                // A tie takes the else branch, so the second side is treated as
                                // the winner. The winner's pair bobs by a quarter of bounceOffset,
                                // and sprite 35 sits above the winner.
                                if (scores[0] > scores[1]) {
                                    homeFrameBase = 16;
                                    awayFrameBase = 31;
                                    drawX = 15;
                                    firstY = 90 - (bounceOffset >> 2);
                                    secondY = 91;
                                } else {
                                    homeFrameBase = 31;
                                    awayFrameBase = 16;
                                    drawX = 70;
                                    firstY = 91;
                                    secondY = 90 - (bounceOffset >> 2);
                                }
                                spriteId = animFrames[0] + homeFrameBase;
                                drawSprite(g, spriteId, 15, firstY);
                                drawSprite(g, spriteId, 35, firstY);
                                spriteId = animFrames[2] + awayFrameBase;
                                drawSprite(g, spriteId, 70, secondY);
                                drawSprite(g, spriteId, 90, secondY);
                                drawSprite(g, 35, drawX, 82 - bounceOffset);
                                break;
                            case 1:
                            case 2:
                                // This follows the option rows drawn at 60 - lineHeight, with
                                // cursor 0 or 1. The (lineHeight - 8) >> 1 term centres the 8-high
                                // arrow in its row. Example: lineHeight 15 gives 3.
                                drawY = 60 - lineHeight + lineHeight * cursor;
                                drawSprite(g, 30, 32, drawY + (lineHeight - 8 >> 1));
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        if (cursor != 0) {
                            // The fade tiles the 120x120 area with frame fadeFrames[fadeStep] only
                            // while fadeStep is below 3, so fadeFrames needs at least three
                            // entries. Resetting cursor means the tiles are drawn once per
                            // request.
                            if (fadeStep <= 3 && fadeStep == 3) {
                                fadeStep++;
                            }
                            if (fadeStep < 3) {
                                drawX = 0;
                                while (drawX < 120) {
                                    drawY = 0;
                                    while (drawY < 120) {
                                        drawSprite(g, fadeFrames[fadeStep], drawX, drawY);
                                        drawY += 8;
                                    }
                                    drawX += 8;
                                }
                            }
                            cursor = 0;
                        }
                        break;
                    case 7:
                    case 17:
                        // The menu arrow moves down one lineHeight per menuIndex, matching the
                        // label rows.
                        drawSprite(g, 30, 30, menuY + (lineHeight - 8 >> 1) + 1 + menuIndex * lineHeight - 3);
                        break;
                    default:
                        break;
                }
                // Only state 4 translates vertically, so a translate Y equal to offsetY means both
                // offsets must be removed. Otherwise only X is removed. When offsetY is 0 both
                // branches do the same thing.
                if (graphics.getTranslateY() == offsetY) {
                    graphics.translate(-offsetX, -offsetY);
                } else {
                    graphics.translate(-offsetX, offsetY - offsetY);
                }
                // Only the match state gets the HUD. State 0 gets neither the HUD nor the soft
                // keys.
                if (state == 4) {
                    paintMatchHud(g);
                } else if (state > 0) {
                    paintSoftKeys(g);
                }
                return;
        }
    }
}
