import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable {

    /** 产品代码 */
    public String productCode = "DY00000000000";

    public int mode;

    public GameController controller;


    /** 滚动偏移 */
    private int scrollOffset;

    /** 小号比例字体 FACE_PROPORTIONAL(64) STYLE_PLAIN(0) SIZE_SMALL(8) */
    public static final Font smallFont = Font.getFont(64, 0, 8);

    public Image background;


    private final byte[] buffer2;
    /** 文本颜色值 */
    private int textColor;
    /** 背景颜色 */
    private int backColor;

    private final short[] aiTargetX;

    private boolean soundOn;

    public final Font bigFont;

    public final Font defaultFont;

    /** 当前字体 */
    private Font currentFont;

    /** 行高 */
    private byte lineHeight;


    /** 按下的键 */
    private int pressedKeys;
    /** 最近一次按下的键 */
    private int heldKeys;

    /** 屏幕状态 */
    private byte screenState;


    private byte bankFlag;
    /** 字符串数组 */
    private String[] texts;

    private Image bannerImage2;

    private Image bannerImageB;

    /** 左右软键文字 */
    public static String emptyTextB = "";
    public static String emptyTextC = "";

    private int bonusCounter;

    public String contactInfo;

    public int rowY;

    /** 说明页的页码 */
    public static int levelSelect = 0;

    public int introLine;


    /** 将按键码映射为位掩码 */
    private int keyMask(int keyCode) {
        // Digit keys 48 to 57 map to bits 0 to 9, so key 53 gives 1 << 5 = 32. The negative soft
        // and arrow codes take bits 12 to 18, and unknown keys give 0, so they set and clear
        // nothing.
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

    /**
     * States -3 and -2 use any key only to move to the next state and return without recording it.
     * State 75 handles its keys and then still records the mask.
     */
    public synchronized void keyPressed(int keyCode) {
        switch (screenState) {
            case 75:
                switch (keyCode) {

                    case -7:
                        Midlet.instance.destroyApp(false);
                        ((MIDlet) Midlet.instance).notifyDestroyed();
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
            // Each step drops its banner image and asks for garbage collection before moving on:
            // -3 goes to -2, and -2 goes to 0.
            case -3:
                resetStartTime();
                bannerImage2 = null;
                System.gc();
                screenState = -2;
                return;
            case -2:
                bannerImageB = null;
                System.gc();
                screenState = 0;
                return;
        }
        // This replaces rather than ORs the mask, so only the latest key is held.
        pressedKeys = keyMask(keyCode);
        heldKeys = keyMask(keyCode);
    }


    public synchronized void keyReleased(int keyCode) {
        // Only this key's bit is cleared; heldKeys keeps the last key pressed.
        pressedKeys &= ~keyMask(keyCode);
    }

    public void setSoftKeys(String leftText, String rightText) {
        emptyTextB = leftText;
        emptyTextC = rightText;
    }

    public void paintSoftKeys(Graphics g) {
        if (emptyTextB == " " && emptyTextC == " ") {
            return;
        }
        g.setClip(-32, 0, 240, 300);
        g.setFont(this.bigFont);
        g.setColor(12058846);
        if (this.screenState != 75) {
            // In state 75 the bar behind the labels is not filled.
            g.fillRect(-32, 270 - this.lineHeight - 10, 240,
                    this.lineHeight + 10);
        }
        g.setColor(16777215);
        if (emptyTextB != " ") {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit on y 268 at both
            // edges.
            g.drawString(emptyTextB, -30, 268, 36);
        }
        if (emptyTextC != " ") {
            g.drawString(emptyTextC, 190, 268, 40);
        }
    }

    private void paintSplash(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 176);
        // The banner shows only while bonusCounter is 110 to 297. At 298 the counter jumps to 300
        // and this frame skips the text.
        if (bonusCounter >= 110 && bonusCounter <= 298) {
            if (bonusCounter == 298) {
                bonusCounter += 2;
                return;
            }
            graphics.translate(0, 0);
            graphics.setClip(0, 0, 176, 176);
            graphics.drawImage(bannerImage2, 30, 48, 20);
        }

        String splashText = "\u79fb\u52a8\u4e92\u8fde \u65e0\u9650\u53ef\u80fd";
        graphics.setFont(defaultFont);
        graphics.setColor(16711680);
        // The clip widens by 1.5 px per tick, revealing the text from the left; a counter of 40
        // shows 60 px.
        graphics.setClip(0, 147, (bonusCounter * 3) / 2, 30);
        // 将splashText遍历输出两次，第一次x-1
        for (int i = 0; i < 2; ++i) {
            // The passes at x 89 and 90 thicken the glyphs.
            graphics.drawString(splashText, 90 + i - 1, 147, 17);
        }
    }

    private void reset() {
    }
       private void paintHelp(Graphics graphics) {
        drawRoundedPanel(4, 5, 112, lineHeight);
        textColor = 16777215;
        backColor = 0;
        drawTextLine("\u64cd\u4f5c\u8bf4\u660e", 4, 5, 112, true);
        rowY = 28;
        // This centres the first line in 112 px, then shifts it right by one glyph's width.
        introLine = (112 - currentFont.stringWidth(introTextLines[0])) / 2 + currentFont.stringWidth("\u4e0a");
        drawRoundedPanel(4, rowY, 112, lineHeight * 6);
        // Each page shows lines levelSelect*6 to levelSelect*6+5, so page 3 needs 24 entries. The
        // arrows appear only when pages exist on that side.
        int index = levelSelect * 6;
        for (int count = 0; index < levelSelect * 6 + 6; ++index) {
            drawShadowText(introTextLines[index], introLine, rowY + lineHeight * count++, 112);
        }
        if (levelSelect > 0) {
            drawSprite(graphics, 32, -1, rowY + lineHeight * 5);
        }
        if (levelSelect < 3) {
            drawSprite(graphics, 33, 112, rowY + lineHeight * 5);
        }

    }
       private void paintSettings() {
        drawRoundedPanel(4, 5, 112, lineHeight);
        textColor = 16777215;
        backColor = 0;
        drawTextLine("\u8bbe\u7f6e", 4, 5, 112, true);
        if (!soundOn) {
            contactInfo = new StringBuffer().append(texts[8]).append("\uff1a ").append(texts[3]).toString();
        } else {
            contactInfo = new StringBuffer().append(texts[8]).append("\uff1a ").append(texts[4]).toString();
        }
        rowY = 64;
        drawRoundedPanel(4, rowY, 112, lineHeight);
        drawTextLine(contactInfo, 4, rowY, 112, true);
    }
}
