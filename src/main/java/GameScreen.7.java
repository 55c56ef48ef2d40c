import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
   public String webUrl = "http://wap.example";
   public final int MAX_PLAYERS;
   public int gameMode;
   public GameController gameController;
   public boolean ready;
   private long timerStart;
   private long timerElapsed;
   private int tickCount;
   public final int canvasWidth;
   public final int canvasHeight;
   private int frameIndex;
   public String unlockGameText;
   public String unlockLevelsText;
   public String reviveText;
   public Image currentImage;
   public static boolean globalFlag = false;
   private int spacing;
   private final byte[][] frameSequences;
   private final byte[][] frameTimings;
   private final byte[][] effectFrames;
   private final byte[][] effectTimings;
   private final byte[] startOffsets;
   private final byte[] baseValues;
   private final byte[] stepValues;
   private final byte[] bonusValues;
   private final byte[] spreadValues;
   private final byte[] chanceValues;
   private final byte[] rangeValues;
   private final byte[] delayValues;
   private final byte[] longDelayValues;
   private final byte[] recoverDelays;
   private final byte[] reactionDelays;
   private final byte[] teamPower;
   private final byte[] teamSpeed;
   private final byte[] teamSkill;
   private final short[] velocityLevels;
   private final short[] heightLevels;
   private final short[] distanceLevels;
   private final short[] reachLevels;
   private final short[] jumpLevels;
   private final short[] accelLevels;
   private final short[] serveLevels;
   private final short[] spinLevels;
   private final short[] limitLevels;
   private final short[] gravityLevels;
   private final short[] textOffsets;
   private final short[] textWidths;
   private final byte[] sideFlags;
   private int textColor;
   private int backColor;
   private int selectedIndex;
   private int focusIndex;
   public int targetIndex;
   private short[][] pathTable;
   private byte[][] mapData;
   private byte[][] layerData;
   private byte[] dataBuffer;
   private byte[] tempBuffer;
   public int[][] teamColors;
   private final short[] netBounds;
   private final short[] courtX;
   private final short[] courtY;
   private final byte[] difficultyLevels;
   public boolean selectionChanged;
   public boolean inputLocked;
   private byte stateFlags;
   private boolean optionFlag;
   private Graphics graphics;
   private Random random;
   private ByteArrayOutputStream outputBuffer;
   public final Font font;
   public final Font mediumFont;
   private Font currentFont;
   private int keyStates;
   private int scrollOffset;
   private int lineHeight;
   private byte pressCount;
   private int scoreCounter;
   private byte subState;
   private int loadStep;
   private int checkValue;
   private int loadProgress;
   private byte loadPhase;
   private byte pendingAction;
   private byte gameState;
   private byte confirmResult;
   private byte previousState;
   private Midlet midlet;
   private String[] texts;
   public Image[] images;
   public InputStream resourceStream;
   public int entryLength;
   public static final byte[][] imageData = new byte[52][];
   public int[] imageDataLengths;
   public byte[] entryBytes;
   public byte[] lengthHeader;
   public int loadedCount;
   public long[] timestamps;
   public int timestampCount;
   private Image bufferImage;
   private Image overlayImage;
   private Image panelImage;
   private Image iconImage;
   private Image frameImage;
   public long lastFrameTime;
   private int frameCounter;

   public GameScreen(Midlet midlet) {
      // Passing false keeps key events flowing to the key callbacks instead of suppressing them
      // for the game keys.
      super(false);
      this.MAX_PLAYERS = 4;
      this.ready = false;
      this.timerStart = 0L;
      this.timerElapsed = 0L;
      this.tickCount = 0;
      // The canvas size is fixed at 120x140 here rather than read from the device, so layout math
      // relies on these constants.
      this.canvasWidth = 120;
      this.canvasHeight = 140;
      this.frameIndex = 0;
      this.unlockGameText = "终身享受游戏乐趣,需要开启正版短信验证，点确认发送4条短信，每条1元，合计4元，不含通信费！客服：010-55500000.热情的沙滩正在举办美女排球比赛，参加的妹妹都身穿热火泳装，想要帮她们赢得比赛么？快点加入吧！！！ ";
      this.unlockLevelsText = "精彩游戏只进行了不到10%！继续游戏需要开启全部关卡，此处为本游戏最后一次收费，之后终身免费游戏！点击确认开启关卡激活，共需发送短信2条，每条1元，合计2元，不含通信费！客服：010-55500000.要合理的切换武器才能打败大蛇一族喔！祝您游戏愉快！ ";
      this.reviveText = "点击'确定'复活,开启无敌模式。信息费2元/条（共1条，合计2元），不含通信费。客服：010-55500000，左软键 确定 右软键键退出";
      this.frameSequences = new byte[][]{{36}, {37}, {32}, {34}, {32, 33, 33}, {34, 35, 35}, {48, 49, 0}, {50, 51, 0}, {4, 5, 0}, {6, 7, 0}, {8, 9, 0}, {10, 11, 0}, {4, 5, 0}, {6, 7, 0}, {8, 9, 0}, {10, 11, 0}, {29, 29}, {30, 30}, {17}, {18}, {19}, {20}, {44, 44}, {45, 45}, {46, 46}, {47, 47}, {0}, {2}, {1, 1}, {3, 3}, {38, 39, 0}, {40, 41, 0}, {42, 43, 0}, {16}, {31}, {12, 13}, {14, 15}, {21, 22, 23, 24, 23, 24, 24}, {25, 26, 27, 28, 27, 28, 28}, {23, 24, 23, 24, 24}, {27, 28, 27, 28, 28}, {34, 35, 35}, {30, 45, 2, 3, 3}};
      // Every row of frameTimings and effectTimings ends in 126 or 127.
      this.frameTimings = new byte[][]{{127}, {-1, -2, 127}, {4, 4, 126}, {3, 3, 126}, {-4, 127}, {-2, 127}, {3, 3, 126}, {5, 9, 126}, {3, 3, 126}, {2, 127}, {-7, -4, -1, -1, -2, -2, 127}, {-1, -1, -2, -2, 127}, {-8, -2, 127}, {-6, -6, -2, -2, 127}};
      this.effectFrames = new byte[][]{{8, 9, 10, 10}, {13, 14, 14}, {6, 7, 7}, {11, 12, 12}, {22}, {23, 22, 0}, {24}, {25, 26, 0}, {27}, {28, 29, 0}};
      this.effectTimings = new byte[][]{{-2, -2, -2, 127}, {-2, -2, 127}, {-2, -3, 127}, {-2, -3, 127}, {127}, {5, 5, 126}, {127}, {5, 5, 126}, {127}, {5, 5, 126}};
      // The per-difficulty tables hold 4 entries, the level tables 5, the team tables 6, and
      // teamColors 7 rows. Any index must stay within the matching length.
      this.startOffsets = new byte[]{0, 15, 30, 45};
      this.baseValues = new byte[]{10, 35, 50, 35};
      this.stepValues = new byte[]{5, 10, 15, 20};
      this.bonusValues = new byte[]{10, 20, 40, 60};
      this.spreadValues = new byte[]{15, 20, 20, 15};
      this.chanceValues = new byte[]{30, 50, 80, 90};
      this.rangeValues = new byte[]{10, 20, 40, 70};
      this.delayValues = new byte[]{12, 10, 8, 6};
      this.longDelayValues = new byte[]{20, 18, 14, 12};
      this.recoverDelays = new byte[]{12, 10, 8, 6};
      this.reactionDelays = new byte[]{16, 14, 10, 6};
      this.teamPower = new byte[]{2, 4, 2, 0, 1, 1};
      this.teamSpeed = new byte[]{2, 0, 3, 4, 2, 1};
      this.teamSkill = new byte[]{2, 2, 1, 2, 3, 4};
      this.velocityLevels = new short[]{512, 576, 640, 704, 768};
      this.heightLevels = new short[]{800, 800, 1000, 1000, 1000};
      this.distanceLevels = new short[]{3584, 5376, 7168, 8960, 10752};
      this.reachLevels = new short[]{1152, 1728, 2304, 2880, 3456};
      this.jumpLevels = new short[]{1280, 1408, 1536, 1664, 1792};
      this.accelLevels = new short[]{128, 160, 192, 224, 256};
      this.serveLevels = new short[]{1664, 1830, 1997, 2163, 2330};
      this.spinLevels = new short[]{192, 240, 288, 336, 384};
      this.limitLevels = new short[]{3300, 3400, 3500, 3600, 3700};
      this.gravityLevels = new short[]{450, 475, 500, 525, 550};
      // Each offset is the previous offset plus the previous width. For example, 0+120=120,
      // 120+162=282, 282+296=578, and so on up to 1178+120=1298.
      this.textOffsets = new short[]{0, 120, 282, 578, 698, 818, 938, 1058, 1178, 1298};
      this.textWidths = new short[]{120, 162, 296, 120, 120, 120, 120, 120, 120, 376};
      this.sideFlags = new byte[]{0, 1, 0, 1, 0, 1, 1, 0};
      this.teamColors = new int[][]{{11096357, 8402964, 5448459, 4872827, 44783, 65535, 2611930}, {16098414, 9922374, 6238482, 7209988, 13240842, 16711680, 15663875}, {11096357, 8402964, 5448459, 6750824, 12256189, 16515327, 13185483}, {16098414, 9922374, 6238482, 7808768, 11943170, 16733184, 13125125}, {11096357, 8402964, 5448459, 3564290, 6269701, 9109248, 6996228}, {16098414, 9922374, 6238482, 1114760, 2033118, 2033118, 271595}, {11096357, 8402964, 5448459, 8801030, 16747008, 15793920, 16774656}};
      this.netBounds = new short[]{1408, 1536};
      this.courtX = new short[]{918, 1525, 2113, 2709, 3284, 3885};
      this.courtY = new short[]{607, 588, 596, 575, 601, 601};
      this.difficultyLevels = new byte[]{1, 2, 3};
      // Both fonts are system face and plain style. Size 8 is small and size 0 is medium.
      this.font = Font.getFont(0, 0, 8);
      this.mediumFont = Font.getFont(0, 0, 0);
      // Entries 38 to 47 are the digits "0" to "9", so digit d is texts[38 + d].
      this.texts = new String[]{"", "请稍候", "效果", "开", "关", "纪录存储", "返回标题", "主菜单", "声音", "本场成绩", "赛点", "本方", "对方", "-", "性感女神杯", "对战队伍", "确认中", "开始！", "胜利", "失败", "是", "否", "选择队伍", "力量", "速度", "技巧", "还要玩一局？", "恭喜胜利！", "存储纪录", "信息", "继续游戏", "退出游戏", "web", "月", "日", "", ":", " vs ", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "。", "-第一战-", "-第二战-", "-半决赛-", "-决胜战-", "早安美少女队", "魔力美少女队", "动感美少女队", "梦幻美少女队", "晚安美少女队", "性感美少女队", "今天我们一起去了在海滩举行的沙滩排球大赛。", "可是刚进行了一场比赛我们便稀里糊涂地输了。", "对手尽是一些泛泛之辈，我们自当轻松应战。", "我们一定要勇敢的面对对手的挑战，在气势上要压倒他们。", "击败一切对手向着胜利的方向前进。", "真是非常强大的对手啊，我们简直是被打得找不到北...", "所遇到的对手都要比想象的厉害，一分未得就败下阵来。", "真是强大的对手啊！没得几分就败下阵来了...", "一定要继续努力啊否则下面的比赛一定会输掉的~", "太棒了！这次的胜利十分完美！我们的实力决不容小觑！", "本次的胜利来的真是轻松啊。我们的实力难道真是变强了？", "真不愧是决赛！这次的对手真是非常的强大。尽管比赛的过程十分的惊险但是总算是赢了下来！", "啊、真危险！虽然是赢得了比赛的胜利但是依然感觉到胆颤心惊、要继续加油啊！", "这就是我们华丽的特殊攻击！", "我们真是一对绝佳搭档，我们的实力可以让对手胆寒！", "继续加油，我们已经丢掉很多球了。接下来不管什么样子的来球我们都要努力接住！", "太可惜了，就差一场比赛就可以进入决赛了，继续努力啊！", "真是太厉害了！", "下一次比赛绝对不能再输了！", "嗯，希望在下一次排球大赛当中依然能够获取冠军！"};
      // initData runs before the fields below are assigned, so anything it sets on those fields is
      // overwritten afterwards.
      this.initData();
      this.spacing = 5;
      this.textColor = 16777215;
      this.backColor = 0;
      this.selectedIndex = -1;
      this.focusIndex = -1;
      this.targetIndex = -1;
      this.pathTable = null;
      this.mapData = null;
      this.layerData = null;
      this.dataBuffer = null;
      this.tempBuffer = null;
      this.graphics = null;
      this.currentFont = null;
      this.midlet = null;
      this.images = new Image[140];
      this.resourceStream = null;
      this.entryLength = 0;
      this.imageDataLengths = new int[52];
      this.entryBytes = null;
      this.lengthHeader = new byte[5];
      this.loadedCount = 0;
      this.timestamps = new long[256];
      this.timestampCount = 0;
      this.bufferImage = null;
      this.overlayImage = null;
      this.panelImage = null;
      this.iconImage = null;
      this.frameImage = null;
      this.lastFrameTime = 0L;
      this.frameCounter = 0;
      this.setFullScreenMode(true);
      this.midlet = midlet;
      System.gc();
      this.currentFont = null;
      this.selectionChanged = false;
      this.inputLocked = false;
      this.pressCount = 0;
      this.scoreCounter = 0;
      this.subState = 0;
      this.stateFlags = 0;
      this.pendingAction = 0;
      // initGame runs before outputBuffer and random are created, so both are still null while it
      // runs.
      this.initGame();
      this.outputBuffer = new ByteArrayOutputStream(2048);
      this.random = new Random();

      for (int index = 0; index < 4; ++index) {
      }

      this.optionFlag = false;
      this.applyOption(this.optionFlag);
      this.scrollOffset = -2;
      this.lineHeight = 12;
      System.gc();
      this.checkValue = 20155;
      this.loadProgress = 0;
      this.loadStep = 0;
      this.loadPhase = 0;
      // gameState starts at -3.
      this.gameState = -3;
   }

   public synchronized void handleInput() {
      // Keys are handled only while bit 4 of stateFlags is set.
      if ((this.stateFlags & 4) != 0) {
         // States 5 and 6, and every state above 10 except 17, ignore keys here.
         if (this.gameState != 5 && this.gameState != 6 && (this.gameState <= 10 || this.gameState == 17)) {
            if (this.gameState == 1 || this.gameState == 4) {
               if ((this.gameState == 1 || this.gameState == 4) && (this.keyStates & 131072) != 0) {
                  // Once confirmResult is nonzero, further presses are ignored, so one choice is
                  // recorded per prompt.
                  if (this.confirmResult != 0) {
                     return;
                  }

                  this.previousState = this.gameState;
                  if (this.gameState == 6 && this.pressCount < 3) {
                     return;
                  }

                  this.triggerEvent(1, 1);
                  // -1 records the 131072 key and +1 records the 262144 key. In this branch only
                  // state 1 accepts the second key.
                  this.confirmResult = -1;
               }

               if (this.gameState == 1 && (this.keyStates & 262144) != 0) {
                  this.triggerEvent(1, 1);
                  this.confirmResult = 1;
                  // The count wraps at 16, so 15 + 1 becomes 0.
                  this.pressCount = (byte) (this.pressCount + 1 & 0xf);
                  this.selectionChanged = true;
               }
            } else if ((this.keyStates & 131072) != 0) {
               if (this.confirmResult != 0) {
                  return;
               }

               if (this.gameState == 6 && this.pressCount < 3) {
                  return;
               }

               // State 3 records the choice without calling triggerEvent.
               if (this.gameState != 3) {
                  this.triggerEvent(1, 1);
               }

               this.confirmResult = -1;
               // State 17 also switches to mode 0 after recording the choice.
               if (this.gameState == 17) {
                  this.switchMode(0);
               }
            }
         }
      }
   }

   // Each resource entry is a 5-byte ASCII length followed by that many bytes of image data.
   public void loadImages(String path, Image[] target, int start, int count) {
      try {
         this.resourceStream = this.getClass().getResourceAsStream(path);
         // With count == 1, only the first entry is read. Its raw bytes stay in entryBytes for the
         // caller, no Image is created, and target and start are not used.
         if (count == 1) {
            this.resourceStream.read(this.lengthHeader);
            // The header is five ASCII digits, so "01234" gives 1234. Anything else makes parseInt
            // throw, which stops the batch.
            this.entryLength = Integer.parseInt(new String(this.lengthHeader));
            this.entryBytes = new byte[this.entryLength];
            this.resourceStream.read(this.entryBytes);
            return;
         }

         for (int index = 0; index < count; ++index) {
            this.resourceStream.read(this.lengthHeader);
            this.entryLength = Integer.parseInt(new String(this.lengthHeader));
            this.entryBytes = new byte[this.entryLength];
            this.resourceStream.read(this.entryBytes);
            target[index + start] = Image.createImage(this.entryBytes, 0, this.entryLength);
            // Only the batch loaded at start 36 keeps raw bytes in the static imageData. It is
            // indexed by position within the batch, so that batch may hold at most 52 entries.
            if (start == 36) {
               this.imageDataLengths[index] = this.entryLength;
               imageData[index] = new byte[this.entryLength];
               System.arraycopy(this.entryBytes, 0, imageData[index], 0, this.entryLength);
            }

            // A second, separate Image is built 52 slots later, so target needs at least start +
            // count + 52 slots. The images array has 140.
            target[index + start + 52] = Image.createImage(this.entryBytes, 0, this.entryLength);
            ++this.loadedCount;
            // loadedCount accumulates across calls, so after the 3rd image overall the progress is
            // 15.
            this.loadProgress = 12 + this.loadedCount;
            // serviceRepaints blocks until the paint finishes, so progress is drawn before the
            // next entry is decoded.
            this.repaint();
            this.serviceRepaints();
         }

         // Dropping the buffer and stream references lets the collector reclaim the last entry
         // before gc runs.
         this.entryBytes = null;
         this.resourceStream.close();
         this.resourceStream = null;
         System.gc();
      } catch (Exception e) {
      }

   }
}
