/*
 * Runs the game as one canvas. A thread in run() requests a repaint about every 45 ms until
 * screenState becomes 13, and paint dispatches on the static screenState to the drawing method for
 * that screen. Keys are not handled where they arrive: keyPressed and keyRepeated turn the key
 * code into one bit with keyToMask and store it in keyState, and each screen method tests that
 * bit, acts, clears it and may set a new screenState. Static helpers draw through the graphics and
 * directGraphics saved by paint, cutting regions out of images[] as described by spriteTable and
 * animTable. loadScript reads a level resource of shorts into scriptData, buildEntities turns it
 * into enemies, and drawGame then updates those sprites with GameWorld and LevelMap each frame.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static so that the static helpers drawSprite, drawAnimFrame, buildEntities and
 * loadScript can reach it without an instance.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    static Font font;                       //游戏中的字体
    static Random random = new Random();    //随机数
    /**
     * Replaced at the start of every paint, so the static drawing helpers only draw into the
     * current frame when called from inside paint.
     */
    static Graphics graphics;               //画笔
    static DirectGraphics directGraphics;   //画笔
    static short fontHeight;                //字体的高度
    /**
     * Values used here: 0 first load, 1 main menu, 2 logo, 3 game, 4 level load, 8 help, 9 about,
     * 10 sound option, 11 ending, 12 resource load, 14 exit credits, 15 image release, 16 profile;
     * 13 ends the run loop.
     */
    static byte screenState;                //游戏当前状态,每个状态都会进对应方法绘图
    /**
     * hideNotify sets 1 and showNotify sets 0; while it is 1 run() only yields, so no frames are
     * painted and inputDelay is not counted down.
     */
    byte paused;                            //游戏是否暂停的标志
    boolean ready = true;                   //游戏是否准备就绪的标志
    /**
     * Set just before each repaint request, so waitFrame measures the 45 ms frame period from that
     * moment and painting time is part of it.
     */
    long lastFrameTime;                     //上一帧的时间

    long elapsed;
    /**
     * Holds one bit from keyToMask; a press overwrites it rather than adding to it, and screens
     * clear it with &= 0 after acting so one press triggers one action.
     */
    static int keyState;                           //当前按键状态
    /**
     * While above zero, presses and repeats are dropped; run() lowers it by one per frame, so
     * drawLogoSplash setting 6 blocks keys for six frames.
     */
    static int inputDelay;                         //按键输入的延迟帧数

    /**
     * Per-screen frame step shared by drawLogoSplash, drawLoading and drawLoadingScreen; each
     * resets it to 0 when it hands over, so the next screen starts at step 0.
     */
    byte stepCounter;           //流程控制用的,控制每帧
    /**
     * In drawGame, 0 lets GameWorld update and 1 shows two sprites and waits for the right soft
     * key before loading a level.
     */
    static byte mode;                //游戏模式
    /**
     * Value 1 makes drawOverlay show the exit question and drawGame swap the footer labels;
     * hideNotify sets it.
     */
    static byte dialogState;                    //对话框的状态标志
    private byte[] scrollValue = new byte[10];

    private String[] helpText;
    private String[] aboutText;
    private String[] endingText;

    /**
     * Used as the x position of the dialog cursor sprite.
     */
    static short dialogY = 55;
    /**
     * Size of enemies, read from the first short of the level resource.
     */
    static short entityCount;
    /**
     * Number of shorts in scriptData, six per sprite record.
     */
    static short scriptLength;
    static short[] scriptData;  //关卡中各精灵的属性数据
    static byte stageIndex = 0;   //关卡

    static boolean ignoreInput = false;
    static boolean pauseRequested = false;
    /**
     * Frames elapsed in the ending scroll; drawOverlay resets it after 120.
     */
    static int endingTick = 0;

    InputStream resourceStream;

    static GameWorld world = new GameWorld();                 //数据
    static LevelMap levelMap = new LevelMap();                         //地图数据
    static Sprite enemies[];                                  //精灵
    /**
     * Slots are filled per screen: the main menu loads 0 and 1, resource loading loads 0, 1, 2 and
     * 4, and screen 15 clears 0 to 4; byte 5 of spriteTable and byte 9 of animTable choose the
     * slot.
     */
    static Image images[] = new Image[6];                     //图片
    /**
     * Loaded at the first logo step and set to null when the logo screen ends.
     */
    static Image logoImage;                                   //公司名图片
    static Image secondLogo;

    static Image spareImage;

    /**
     * Frames shown on the exit credits screen; past 20 the screen switches to 13.
     */
    int exitTick;
    /**
     * Ranges 0 to 3 and wraps at both ends; it indexes menuItems and chooses the target screen.
     */
    int menuIndex;                                              //主菜单的项目编号

    /**
     * Toggled between "On" and "Off" by drawSoundOption, with soundText changed in the same step.
     */
    String soundState = "On";                                   //声音开关
    String soundText = "\u5f00\u542f";

    String[] menuItems = {"开始游戏", "游戏帮助", "游戏关于", "退出游戏"};
    /**
     * drawGame fills only the top 112 rows each frame, so the 16-row footer is redrawn only when
     * this is set; it is cleared after drawing.
     */
    static boolean redrawFooter;
    /**
     * Like redrawFooter, but for the single label drawn at the right of the footer while mode is
     * 1.
     */
    static boolean okRedraw;
    boolean showCursor = true;
    /**
     * Set true by keyReleased and false by keyPressed.
     */
    static boolean keyUp = false;

    /**
     * Six bytes per sprite index: x offset, mirrored x offset, y offset, width, height, image
     * slot; the first five are read with & 0xff, so a negative byte such as -128 means 128.
     */
    public static byte spriteTable[] = {    /*精灵的帧切割数据*/
            0, 0, 0, -128, -128, 1, 0, 0, 0, -128, 54,
            0, 0, 0, 54, 9, 9, 0, 9, 0, 54, 9, 9, 0, 18, 0,
            54, 7, 9, 0, 25, 0, 54, 7, 9, 0, 0, 0, 80, 32,
            16, 1, 0, 0, 96, 32, 16, 1, 32, 0, 64, 32, 43, 1,
            32, 0, 107, 15, 4, 1, 0, 0, 0, 68, 67, 4, 99, 0,
            71, 15, 10, 0, 0, 0, 0, 95, 80, 2
    };
    /**
     * Ten bytes per animation index: x offset, y offset, mirrored x offset, width, height, last
     * frame number, layout flag, x shift, mirrored x shift, image slot.
     */
    public static byte animTable[] = { /*动画的帧切割数据*/
            50, 36, 81, 25, 35, 0, 1, 0, -1, 0,
            0, 0, 81, 25, 36, 2, 2, 0, -3, 0, 26, 71, 82,
            24, 32, 1, 2, 0, 0, 0, 0, 71, -125, 25, 35,
            0, 1, 0, -1, 0, 0, 36, 106, 25, 35, 1, 2,
            0, 0, 0, 75, 44, 59, 22, 27, 1, 1, 0,
            0, 0, 97, 44, 29, 30, 27, 1, 1, 0, 0, 0,
            75, 0, 53, 28, 18, 1, 1, 0, -6, 0, 75, 18,
            45, 36, 13, 2, 1, 0, 0, 0, 111, 15, 17,
            28, 18, 1, 1, 0, -6, 0, 127, 44, 7,
            22, 27, 1, 1, 0, 0, 0, 97, 44, 29,
            30, 27, 1, 1, 0, -8, 0, -125, 0, 8,
            17, 14, 0, 0, 9, -38, 0, -117, 14, 0,
            17, 17, 0, 0, 9, -4, 0, 111, 35, 21,
            24, 9, 0, 0, 9, 7, 0, -115, 71, 0, 15,
            13, 0, 0, 4, -27, 0, 113, 71, 18, 25, 17,
            0, 0, 4, -7, 0, -121, 35, 0, 21, 9, 0,
            0, 4, 5, 0, 80, 71, 57, 19, 13, 0, 1, 0,
            0, 0, 74, 88, 54, 14, 15, 1, 2, 0, 0, 0,
            102, 88, 0, 18, 15, 2, 2, 0, 0, 0, 74,
            71, 76, 6, 15, 0, 1, 0, -10, 0, 103, 0,
            29, 24, 5, 0, 0, 0, 0, 0, 103, 5, 29,
            24, 5, 0, 0, 0, 0, 0
    };
    /**
     * First line shown by drawScrollList; it moves in steps of pageSize and is set back to 0 when
     * the list screen is left.
     */
    int scrollOffset;

    public GameCanvas() {
        helpText = new String[]{"            故事描述   ",
                "头好疼,E从黑暗中睁开", "眼,看着眼前模糊的一", "切,慢慢的逐渐变得清晰",
                ".这是哪里?E感觉身体", "像灌了铅一样,特别沉.", "并发现自己的身体被绑",
                "着,她慢慢回想起刚才在", "草地上发生的事情.难", "道我被他们绑来了?E环",
                "视了一下周围发现她上", "方有一大块铁板,上面还", "布满了巨大的铁钉,正缓",
                "缓下降,她努力让自己坐", "起来,吃力地在衣服中抽",
                "出小刀,将绑绳割开.一", "切都很顺利,他摆脱绳索", "站了起来,四周查看又没", "有能够逃生的出口最后,",
                "发现有一个地上一块地", "板是松动的.于是她又用", "小刀将地板翘开,地板下",
                "面是一通向什么地方的", "通道.这时,铁板很快就", "要落下来了,E也顾不得", "想那么多,爬了下去,接",
                "着便是一声巨响,铁板砸", "了下来.好险,E心中暗", "想.她顺着隧道爬到外面",
                ",来到一个宽敞的通道E", "发现这好像是个太空舱,", "因为从两边的窗户中可", "看到蓝色的天空和星星",
                ",突然前面闪出一群机器", "人,拦住了E的去路.E", "发现他们是被控制的机", "器人,前方是不是危险重", "重?E是否能逃过一劫,",
                "挽救这些被控制的机器", "人回到反斗城呢?", "            操作指南   ",
                "方向键上/数字键2:跳跃", "数字键1:向左跳跃",
                "数字键3:向右跳跃", "方向键左/数字键4:左移",
                "方向键右/数字键6:右移", "普通攻击:数字键5",
                "补充体力:数字键#", "右软键:取消/暂停/状态",
                "", "示例游戏客服电话:", "000-00000000", "客服E-mail：",
                " help@studio.example."
        };
        aboutText = new String[]{"发行:", "示例游戏移动娱乐  ", "网址:", "www.studio.example"};
        endingText = new String[]{"通过E的不懈努力,终", "于击败机器塞弗斯,挽",
                "救拉被控制的玩具,救", "出尼齐回到拉反抗城."
        };

        // fontHeight is cached because drawScrollList uses it for line spacing.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (short) font.getHeight();
        world = new GameWorld();
        levelMap = new LevelMap();
        // From here on hideNotify, which acts only while this is false, pauses the game and opens
        // the exit dialog.
        ready = false;
    }

    /**
     * The clip is reset to the full 128 by 128 screen first, because clipRect only narrows the
     * current clip; without the reset a smaller clip left by an earlier draw would cut the new
     * region.
     */
    public static void setClipRegion(int x, int y, int width, int height) {
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(x, y, width, height);
    }

    /**
     * Leaves the clip at the filled band, so later draws must set their own clip.
     */
    public static void fillBackground(int color, int height) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 128, height);
        graphics.fillRect(0, 0, 128, height);
    }

    /**
     * Has two jobs: on screen 11 it draws the scrolling ending text and ignores its arguments;
     * otherwise, when dialogState is nonzero, it draws a framed box and the dialog content.
     */
    public void drawOverlay(int left, int top, int width, int height, int color) {
        if (screenState == 11) {
            graphics.setFont(font);
            graphics.setColor(0xFFFFFF);
            drawSprite(16, 24, 0, 12);
            graphics.setClip(0, 0, 128, 128);
            for (int i = 0; i < endingText.length; i++) {
                // y = 130 + i * 18 - endingTick * 2, so at tick 0 the first line starts at 130,
                // just below the 128-pixel screen, and every line rises 2 pixels per frame.
                graphics.drawString(endingText[i], 8, 130 + i * 18 - endingTick * 2, 20);   //向上滚动显示
            }
            endingTick++; //主循环中的帧计数
            inputDelay++;
            // The check follows the increment, so the switch happens on the frame where endingTick
            // reaches 121; screen 15 then frees the images and returns to the menu.
            if (endingTick > 120) {
                endingTick = 0;
                screenState = 15;
                inputDelay = 0;
            }
        } else if (dialogState != 0) {
            // The clip is one pixel wider and taller because drawRect of width w covers w + 1
            // pixels.
            setClipRegion(left, top, width + 1, height + 1);
            graphics.setColor(color);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(left, top, width, height);
            // Together with the white rectangle below, three nested outlines form the box frame.
            graphics.drawRect(left + 2, top + 2, width - 4, height - 4);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(left + 1, top + 1, width - 2, height - 2);

            switch (dialogState) {
                case 1:  //是否退出游戏?
                    // The clip is widened to the whole screen so the question text and choices are
                    // not cut by the box clip.
                    setClipRegion(0, 0, 128, 128);
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(font);
                    graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f?", 15, 46, 20);
                    graphics.drawString("\u662f", 72, 67, 20);
                    graphics.drawString("\u5426 ", 102, 67, 20);

                    // A flip of 1 is not -1, so the cursor sprite is drawn unmirrored.
                    drawSprite(dialogY, 68, 1, 11);
                    break;
                default:
                    break;
            }
        }
    }

    protected void paint(Graphics g) {
        System.gc();
            // Saving g in static fields lets the static helpers draw into this frame, and the
            // DirectGraphics wrapper is needed for mirrored drawing.
            graphics = g;
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            switch (screenState) {
                case 0:
                    drawLoadingScreen(g);
                    break;
                case 1:
                    drawMainMenu();  //主画面
                    break;
                case 2:
                    drawLogoSplash(); //公司名画面
                    break;
                case 3:
                    drawGame();           //主游戏画面
                    break;
                case 4:

                    drawLoading();       //读资源,载入情景
                    break;
                case 8:
                    drawScrollList(helpText, 4, 4, 128, 120, 0xFFFFFF, 7);
                    break;
                case 9:
                    drawScrollList(aboutText, 4, 4, 128, 128, 0xFFFFFF, 4);
                    break;
                case 10:
                    drawSoundOption(); //选项界面
                    break;
                case 11:
                    drawEnding();  //结局画面
                    break;
                case 12:
                    // The message is drawn first and the image loading runs in the same paint
                    // call, so the device is busy inside paint until the loads finish.
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.setColor(0xFF, 0, 0);
                    graphics.setFont(font);
                    graphics.drawString("\u8bfb\u53d6\u8d44\u6e90,\u8bf7\u7a0d\u7b49...", 10, 50, 20);
                    try {
                        // Slots 0 and 1 still hold the menu images; they are dropped and collected
                        // before the game images are created so both sets are not in memory at
                        // once.
                        images[0] = null;
                        images[1] = null;
                        System.gc();
                        images[0] = Image.createImage("/Sprite.png");
                        images[1] = Image.createImage("/stage.png");
                        images[2] = Image.createImage("/effect2.png");
                        images[4] = Image.createImage("/effect1.png");
                        // Starts each new game with the item count at 0 and 3 potions.
                        world.restartLevel();
                        GameWorld.itemCount = 0;
                        GameWorld.potions = 3;
                    } catch (Exception e) {
                    }
                    break;
                case 14:
                    // The credits stay for 20 frames; screen 13 then ends the loop in run(), which
                    // destroys the application.
                    if (exitTick < 20) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                        graphics.setColor(0xFFFFFF);
                        graphics.setFont(font);
                        graphics.drawString("\u611f\u8c22\u4f7f\u7528\u793a\u4f8b\u6e38\u620f\u4ea7\u54c1", 64, 20, 17);
                        graphics.drawString("\u8bf7\u8bbf\u95eewww.studio.example", 64, 35, 17);
                        graphics.drawString("\u83b7\u5f97\u66f4\u591a\u5a31\u4e50\uff01", 64, 50, 17);
                    } else {
                        screenState = 13;
                    }
                    ++exitTick;
                    break;
                case 15:
                    // Setting images[0] to null is what makes drawMainMenu load its images again
                    // on the next frame.
                    for (int i = 0; i < 5; i++) {  //销毁内存中的图片
                        images[i] = null;
                    }
                    System.gc();
                    screenState = 1;
                    break;
                case 16: //角色简介
                    drawProfile();
                    break;
                default:
                    break;
            }
    }

    /**
     * Shows the player profile and potion count; the right soft key returns to the game screen.
     */
    public void drawProfile() {
        fillBackground(0, 128);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(34, 1, 91, 43);  //边框
        graphics.drawRect(1, 45, 124, 20);
        graphics.drawRect(1, 70, 124, 42);

        graphics.setFont(font);
        graphics.drawString("\u59d3\u540d:Exx", 37, 4, 20);
        graphics.drawString("\u8eab\u9ad8:166\u5398\u7c73", 37, 17, 20);
        graphics.drawString("\u4f53\u91cd:45\u516c\u65a4", 37, 30, 20);
        graphics.drawString("\u8fd4\u56de", 104, 114, 20);
        graphics.drawString("\u795e\u79d8\u6db2\u4f53,\u7528\u6765\u8865\u5145\u4f53\u529b", 3, 83, 20);
        graphics.drawString(",#\u952e\u4f7f\u7528", 3, 96, 20);

        drawSprite(8, 75, 0, 9); //药水

        // One potion icon is drawn per GameWorld.potions, 20 pixels apart.
        for (int i = 0; i < GameWorld.potions; i++) {
            // With the starting three potions the icons land at x 6, 26 and 46.
            drawSprite(6 + i * 20, 51, 0, 9);
        }
        drawSprite(0, 0, 0, 8); //绘制形象
        // 65536 is the right soft key bit from keyToMask; redrawFooter is set because this screen
        // painted over the game footer.
        if ((keyState & 65536) != 0) {
            screenState = 3;
            redrawFooter = true;
            keyState &= 0;
        }
    }

    /**
     * Step 0 loads both logos and blocks keys for six frames, steps 1 to 24 show the first logo,
     * steps 25 to 49 the second, and step 50 frees them and opens the menu.
     */
    public void drawLogoSplash() {
        if (stepCounter == 0) {
            inputDelay = 6;
            try {
                logoImage = Image.createImage("/logo0.png");
                secondLogo = Image.createImage("/2a.png");
            } catch (Exception e) {
            }
            ++stepCounter;
        } else if (stepCounter < 25) {  //显示第一张标志
            fillBackground(0xffffff, 128);
            graphics.drawImage(logoImage, 18, 28, 20);
            ++stepCounter;
        } else if (stepCounter < 50) {  //显示第二张标志
            fillBackground(0xffffff, 128);
            graphics.drawImage(secondLogo, 0, 0, 20);
            ++stepCounter;
        } else {
            stepCounter = 0;
            screenState = 1;
            logoImage = null;   //将内存中的图片清空
            secondLogo = null;
            System.gc();
        }
    }

    public void drawEnding() {
        fillBackground(0, 128);
        drawOverlay(0, 0, 0, 0, 0);
    }

    /**
     * Each shift gives a row at 8 times the index, since + binds tighter than <<; with limit 16
     * the first loop fills 4-pixel stripes at y 0, 8, ..., 120, and the second loop, bounded by
     * limit - 8, draws columns at x 0 to 56.
     */
    public void drawGridBackground(int limit) {
        graphics.setColor(0xf8c8d8); //条纹颜色
        for (int i = 0; i < limit; i += 8) {
            graphics.fillRect(0, i << 3, 128, 4);
            graphics.fillRect(0, i + 1 << 3, 128, 4);
            graphics.fillRect(0, i + 2 << 3, 128, 4);
            graphics.fillRect(0, i + 3 << 3, 128, 4);
            graphics.fillRect(0, i + 4 << 3, 128, 4);
            graphics.fillRect(0, i + 5 << 3, 128, 4);
            graphics.fillRect(0, i + 6 << 3, 128, 4);
            graphics.fillRect(0, i + 7 << 3, 128, 4);
        }

        graphics.setColor(0xf8a0c0);
        for (int i = 0; i < limit - 8; i += 8) {
            graphics.fillRect(i << 3, 0, 4, 128);
            graphics.fillRect(i + 1 << 3, 0, 4, 128);
            graphics.fillRect(i + 2 << 3, 0, 4, 128);
            graphics.fillRect(i + 3 << 3, 0, 4, 128);
            graphics.fillRect(i + 4 << 3, 0, 4, 128);
            graphics.fillRect(i + 5 << 3, 0, 4, 128);
            graphics.fillRect(i + 6 << 3, 0, 4, 128);
            graphics.fillRect(i + 7 << 3, 0, 4, 128);
        }
    }

    /**
     * 4112 is left arrow or key 4 and 8256 is right arrow or key 6; either one toggles the
     * setting, and the new label appears on the next frame because the text is drawn before the
     * toggle.
     */
    public void drawSoundOption() {
        fillBackground(0, 128);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u58f0\u97f3:", 8, 8, 20);
        graphics.drawString(soundText, 48, 8, 20);

        if (keyState != 0 && ((keyState & 4112) != 0 || (keyState & 8256) != 0)) { //左右键切换
            if (soundState.equals("On")) {
                soundState = "Off";
                soundText = "\u5173\u95ed";
            } else {
                soundState = "On";
                soundText = "\u5f00\u542f";
            }
            keyState &= 0;
        }
    }

    /**
     * images[0] being null marks that the menu images are not loaded, as after screen 15 freed
     * them.
     */
    public void drawMainMenu() {
        if (images[0] == null) {
            try {
                images[0] = Image.createImage("/menu.png");
                images[1] = Image.createImage("/story.png");
            } catch (Exception e) {
            }
        }
        drawSprite(0, 0, 0, 0);
        drawSprite(0, 25, 0, 1);
        drawSprite(27, 106, 0, 5);
        drawSprite(94, 106, 0, 4);
        graphics.setClip(0, 0, 128, 128);
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        // Anchor 17 is HCENTER | TOP, so the item name is centred on x 64.
        graphics.drawString(menuItems[menuIndex], 64, 104, 17);
        if (keyState != 0) {
            // 4112 is left arrow or key 4; stepping left from 0 wraps to 3.
            if ((keyState & 4112) != 0) {
                --menuIndex;  //向左切换菜单选项
                if (menuIndex < 0) {
                    menuIndex = 3;
                }
                keyState &= 0;
                return;
            }

            if ((keyState & 8256) != 0) {
                ++menuIndex; //向右切换菜单选项
                if (menuIndex > 3) {
                    menuIndex = 0;
                }
                keyState &= 0;
                return;
            }

            // 16416 is the select key or key 5, and 0x8000 is the left soft key; either one opens
            // the screen chosen by menuIndex.
            if ((keyState & 16416) != 0 || (keyState & 0x8000) != 0) {
                switch (menuIndex) {
                    case 0:
                        screenState = 12;
                        break;
                    case 1:
                        screenState = 8;
                        break;
                    case 2:
                        screenState = 9;
                        break;
                    case 3:
                        screenState = 14;
                        break;
                }
                keyState &= 0;
            }
        }
    }

    public void drawStars() {
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(16, 24, 1, 1);
        graphics.drawRect(34, 29, 1, 1);
        graphics.drawRect(67, 41, 1, 1);
        graphics.drawRect(92, 9, 1, 1);
        graphics.drawRect(67, 15, 1, 1);
    }

    /**
     * Paints one game frame: background, tiles, nearby enemies, world update, footer and the mode
     * 1 prompt, then the dialog overlay.
     */
    public void drawGame() {
        fillBackground(0, 112);
        drawStars();
        if (showCursor) {
            drawSprite(63, 32, 0, 10);
        }
        levelMap.drawTiles();
        // Only sprites whose x is within 127 pixels of GameWorld.posX are updated; with posX 300 a
        // sprite at 200 (dx 100) updates and one at 150 (dx 150) does not.
        for (int index = 0; index < entityCount; index++) {
            int dx = GameWorld.posX - enemies[index].x;
            if (dx > -128 && dx < 128) { //只更新屏幕附近的精灵
                enemies[index].update();
            }
        }
        if (mode == 0) {
            world.update();
        }
        if (redrawFooter) {
            graphics.setColor(0);
            graphics.setClip(0, 112, 128, 16);
            graphics.fillRect(0, 112, 128, 16);
            graphics.setFont(font);
            graphics.setColor(0xFFFFFF);
            String left = "\u83dc\u5355";
            String right = "\u72b6\u6001";
            // While the exit dialog is open, the soft key labels change to the dialog's two
            // choices.
            if (dialogState == 1) {
                left = "\u786e\u5b9a";
                right = "\u8fd4\u56de";
            }

            graphics.drawString(left, 0, 114, 20);
            graphics.drawString(right, 104, 114, 20);
            redrawFooter = false;
        }

        if (mode == 1) {
            drawSprite(32, 50, 0, 6);
            drawSprite(64, 50, 0, 7);
            if (dialogState == 0) {
                if (okRedraw) {
                    graphics.setFont(font);
                    graphics.setClip(104, 114, 50, 50);
                    graphics.setColor(0);
                    graphics.fillRect(104, 114, 50, 50);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("\u786e\u5b9a", 104, 114, 20);
                    okRedraw = false;
                }
            }
            // The right soft key leaves mode 1 for the level load screen and returns before the
            // overlay is drawn.
            if ((keyState & 65536) != 0) {
                screenState = 4; //载入关卡
                mode = 0;
                keyState &= 0;
                return;
            }
        }
        drawOverlay(0, 38, 127, 45, 0);
    }

    /**
     * Digit keys 48 to 57 map to 1 << n for digit n, so key 5 (53) gives 32; the negative codes
     * give the arrow, select and soft key bits, and any other code gives 0.
     */
    private static final int keyToMask(int keyCode) {
        switch (keyCode) {
            case -11:
                return 2097152;
            case -10:
                return 1048576;
            case 48:
                return 1;   //0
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
                return 512; //9
            case -1:
                return 1024;//up
            case -2:
                return 2048;//down
            case -3:
                return 4096;//left
            case -4:
                return 8192;//right
            case -5:
                return 16384;//select fire
            case -6:
                return 0x8000;//左软键
            case -7:
                return 65536;//右软键
            case 42:
                return 262144; //*
            case 35:
                return 524288; //#
        }
        return 0;
    }

    /**
     * A press overwrites keyState, so only the most recent key is held; a press during inputDelay
     * is dropped entirely.
     */
    protected void keyPressed(int keyCode) {
        keyUp = false;
        if (inputDelay > 0) {
            return;
        }
        keyState = keyToMask(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        keyState = keyToMask(keyCode);
    }

    /**
     * keyState stays set after release unless GameWorld.phase is 1; otherwise it is kept until a
     * screen clears it.
     */
    protected void keyReleased(int keyCode) {
        keyUp = true;
        if (GameWorld.phase == 1) {
            GameWorld.phase = 0;
            keyState &= 0;
        }
    }

    protected void showNotify() {  //回到前台
        paused = 0;                 //当paused=1时,run()中有Thread.yield();语句, 不刷新帧
    }

    /**
     * Going to the background opens the exit dialog and stops frame updates until showNotify runs.
     */
    protected void hideNotify() {   //进入后台
        if (!ready) {
            dialogState = 1;
            paused = 1;
            if (GameWorld.phase == 1) {
                GameWorld.phase = 0;
            }
            keyState &= 0;
        }
    }

    /**
     * scriptData holds records of 6 shorts, and the last short is the enemies slot. The slot must
     * be below entityCount and scriptLength a multiple of 6; otherwise the exception ends the load
     * in loadScript.
     */
    public static void buildEntities() {
        for (int i = 0; i < scriptLength; i += 6) {
            short spriteX = scriptData[i];
            short spriteY = scriptData[i + 1];
            short type = scriptData[i + 2];
            short health = scriptData[i + 3];
            short damage = scriptData[i + 4];
            short slot = scriptData[i + 5];

            // A later record naming the same slot replaces the earlier sprite.
            enemies[slot] = new Sprite();
            enemies[slot].init(spriteX, spriteY, type, health, damage);
        }
    }

    /**
     * The resource holds a short for entityCount, a short for scriptLength, then scriptLength
     * big-endian shorts; any exception is swallowed and leaves whatever was assigned before the
     * failure.
     */
    public static void loadScript(final String name) {
        DataInputStream stream;
        try {
            stream = new DataInputStream(name.getClass().getResourceAsStream(name));
            entityCount = stream.readShort();
            scriptLength = stream.readShort();
            // The old array is released and collected before the new one is allocated, so the two
            // levels' data need not fit in memory together.
            scriptData = null; //清空掉了内存中stage数组
            System.gc();

            scriptData = new short[scriptLength];
            enemies = new Sprite[entityCount];
            for (int i = 0; i < scriptLength; i += 6) {
                scriptData[i] = stream.readShort();
                scriptData[i + 1] = stream.readShort();
                scriptData[i + 2] = stream.readShort();
                scriptData[i + 3] = stream.readShort();
                scriptData[i + 4] = stream.readShort();
                scriptData[i + 5] = stream.readShort();
            }
            stream.close();
            buildEntities();
        } catch (Exception e) {
        }
    }

    /**
     * Takes two frames: the first paints the loading message and returns so it is shown, the
     * second does the blocking level load and opens the game screen.
     */
    public void drawLoading() {
        if (stepCounter == 0) {
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 128);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xFFFFFF);
            // Anchor 40 is BOTTOM | RIGHT, placing the text's lower right corner at (120, 122).
            graphics.drawString("\u88c5\u8f7d\u4e2d......", 120, 122, 40);
            ++stepCounter;
        } else {
            GameWorld.loadLevel(stageIndex);
            world.resetState();
            GameWorld.updateScroll();
            stepCounter = 0;
            screenState = 3;
            okRedraw = true;
            // Both flags are set so the first game frame paints the footer labels.
            redrawFooter = true;
        }
    }

    /**
     * Same two-step load as drawLoading, but it skips world.resetState and moves on to the logo
     * screen.
     */
    public void drawLoadingScreen(Graphics graphics) {
        if (stepCounter == 0) {
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 128);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("\u88c5\u8f7d\u4e2d......", 120, 122, 40);
            ++stepCounter;
        } else {
            GameWorld.loadLevel(stageIndex);
            GameWorld.updateScroll();
            stepCounter = 0;
            screenState = 2;
        }
    }

    public void run() { 
        screenState = 0;
        stepCounter = 0;
        while (screenState != 13) {
            if (paused == 1) {
                Thread.yield();
            } else {
                if (inputDelay > 0) {
                    --inputDelay;
                }
                lastFrameTime = System.currentTimeMillis();
                repaint();
                // 45 ms per frame gives about 22 frames per second when painting is faster than
                // that.
                waitFrame(45L);
            }
        }
        cMIDlet.instance.destroyApp(true);
    }

    //控制刷新率
    private void waitFrame(long millis) {
        while (System.currentTimeMillis() - lastFrameTime < millis) {
            Thread.yield();
        }
    }

    /**
     * The clip is set to the target rectangle and the whole image is drawn shifted, so only the
     * chosen region shows; with offsets 10 and 20, size 8 by 8, drawn at (50, 60), the image goes
     * to (40, 40) and its pixels 10 to 17 and 20 to 27 fill the clip.
     */
    public static void drawSprite(int x, int y, int flip, int index) {
        int base = index * 6;

        //基本都用于定位,可以不与声明为byte类型, 自动转成int进行运算
        int offX = spriteTable[base] & 0xff;        //偏移X
        int offY = spriteTable[base + 2] & 0xff;    //偏移Y
        int width = spriteTable[base + 3] & 0xff;   //裁剪宽度
        int height = spriteTable[base + 4] & 0xff;  //裁剪高度
        byte imageIndex = spriteTable[base + 5];

        int mirror = 0;
        // Only -1 mirrors; it swaps in the mirrored x offset, and the flip needs DirectGraphics
        // because Graphics.drawImage cannot mirror.
        if (flip == -1) {
            offX = spriteTable[base + 1] & 0xff;
            mirror |= DirectGraphics.FLIP_HORIZONTAL;
        }
        graphics.setClip(x, y, width, height);
        if (mirror == 0) {
            graphics.drawImage(images[imageIndex], x - offX, y - offY,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            directGraphics.drawImage(images[imageIndex], x - offX, y - offY,
                    Graphics.TOP | Graphics.LEFT, mirror);
        }
    }

    /**
     * Frames of one animation sit side by side or stacked; the layout flag picks vertical
     * stacking, and horizontal frames are counted from the other end unless flip is 1.
     */
    public static void drawAnimFrame(int x, int y, int flip, int index, int frame) {
        int base = index * 10;
        int offX = animTable[base] & 0xff;
        int offY = animTable[base + 1] & 0xff;
        int width = animTable[base + 3] & 0xff;
        int height = animTable[base + 4] & 0xff;
        int extraX = animTable[base + 7] & 0xff;

        int mirror = 0;
        int shiftX = 0;
        int shiftY = 0;
        int scrollX = GameWorld.scrollX;
        if (animTable[base + 6] == 1) {
            shiftY = frame * height;
        } else {
            // With width 25, last frame 1 and frame 0, flip 1 gives shiftX 0 and any other flip
            // gives 25, the second cell.
            shiftX = flip == 1 ? frame * width : (animTable[base + 5] - frame) * width;
        }
        if (flip == -1) {
            offX = animTable[base + 2] & 0xff;
            // The mirrored shift is read signed, unlike the unmirrored one, which is masked to 0
            // to 255.
            extraX = animTable[base + 8];
            mirror |= DirectGraphics.FLIP_HORIZONTAL;
        }
        // Index 6 is drawn in screen coordinates, so the world scroll is not subtracted.
        if (index == 6) {
            scrollX = 0;
        }
        int drawX = x + extraX - scrollX;
        graphics.setClip(drawX, y, width, height);
        if (mirror == 0) {
            graphics.drawImage(images[animTable[base + 9]],
                    drawX - offX - shiftX, y - offY - shiftY, Graphics.TOP | Graphics.LEFT);
        } else {
            directGraphics.drawImage(images[animTable[base + 9]],
                    drawX - offX - shiftX, y - offY - shiftY,
                    Graphics.TOP | Graphics.LEFT, mirror);
        }
    }

    /**
     * Shows up to pageSize lines from scrollOffset, spaced fontHeight + 5 apart, and handles back,
     * page up and page down.
     */
    public void drawScrollList(String[] items, int left, int top, int width, int height, int color, int pageSize) {
        fillBackground(0, 128);
        graphics.setFont(font);
        graphics.setClip(left, top, width, height);
        int visible = pageSize;
        int length = items.length;
        int lineOffset = 0;
        if (visible > length) {
            visible = length;
        }
        int end = visible + scrollOffset;
        if (end > length) {
            end = length;
        }
        graphics.setColor(color);
        for (int idx = scrollOffset; idx < end; ++idx) {
            graphics.drawString(items[idx], left, top + lineOffset, 20);
            lineOffset += fontHeight + 5;
        }
        // The right soft key is handled only on the help and about screens and returns to the main
        // menu.
        if ((keyState & 65536) != 0 && (screenState == 8 || screenState == 9)) { // 右软键
            scrollOffset = 0;
            screenState = 1;
            return;
        }
        // With pageSize 7, Up moves the offset from 14 to 7 to 0 and stops at 0.
        if ((keyState & 1024) != 0 && screenState == 8) {                        // Up
            scrollOffset -= pageSize;
            if (scrollOffset <= 0) {
                scrollOffset = 0;
            }
            keyState &= 0;
            return;
        }
        if ((keyState & 2048) != 0 && screenState == 8) {                        // Down
            // Down moves only while another step still starts before the last page, so with length
            // 54 and pageSize 7 it stops once the offset passes 47.
            if (scrollOffset < length - pageSize) {
                scrollOffset += pageSize;
                keyState &= 0;
                return;
            }
        }
        // The corner sprite is drawn only on frames where no key branch returned early.
        drawSprite(119, 119, 0, 2);
    }
}
