/*
 * Runs a 128-pixel side-scrolling stealth game on a full-screen canvas. run() advances the current
 * screen about every 30 ms and repaints, and paint() draws whatever that screen number selects.
 * setScreen is the only place the screen changes: it first frees or loads what the old screen
 * owned, then prepares the new one, so images and room data load in step with screen changes. In
 * play, keyPressed and the per-tick updateGame feed handleLevelInput, which turns a key into ACT_
 * bits, ANDs them with the current collisionMap cell and starts the matching Fighter action.
 * Progress is a checkpoint room plus a bit set, kept in three integer records of a RecordStore.
 */
package com.brideren.assassinate;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Several fields are static (levelId, prevLevelId, tileMap, projectile, fireHeld, showingMessage,
 * useKnives, pauseMenu, actorSprites, the HUD and shake offsets), so their values belong to the
 * class, not to one canvas, and outlive a canvas that is replaced.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Screen numbers are mostly written as bare literals in paint, run, keyPressed and setScreen:
     * -1 start, 0 title, 1 logo with bar, 3 main menu, 4 play, 5 help, 6 about, 8 room change, 10
     * pause, 12 ending, 13 story, 14 game over.
     */
    static final byte SCREEN_HELP = 5;

    /**
     * Used as a Fighter action value: drawSprites compares it with the player's currentAction, and
     * updateGame and updateEnemyAI pass it to setAction to start an enemy attack.
     */
    static final int STATE_ATTACK = 23;

    // 地图格子的动作标志位
    static final int ACT_NONE = 0;
    /**
     * Right-hand moves use bits 8 to 16 and their left-hand twins the same pattern 12 bits higher
     * (bits 20 to 28); bits 0 to 4 hold moves with no side. For example ACT_MOVER is 256 and
     * ACT_MOVEL is 1048576. handleLevelInput ANDs a collisionMap cell with a mask of these and
     * switches on the result.
     */
    static final int ACT_MOVEL = 1 << 20;
    static final int ACT_MOVER = 1 << 8;
    static final int ACT_AROUND = 1;
    static final int ACT_TOSQUAT = 2;
    static final int ACT_TOSTAND = 4;
    static final int ACT_MOVEDOWNL = 1 << 21;
    static final int ACT_MOVEDOWNR = 1 << 9;
    static final int ACT_SQUATMOVEL = 1 << 22;
    static final int ACT_SQUATMOVER = 1 << 10;
    static final int ACT_UPSTAIRS = 1 << 4;
    static final int ACT_DOWNSTAIRS = 1 << 3;
    static final int ACT_JUMPL = 1 << 23;
    static final int ACT_JUMPR = 1 << 11;
    static final int ACT_CLAW11L = 1 << 24;
    static final int ACT_CLAW21R = 1 << 14;
    static final int ACT_CLAW21L = 1 << 26;
    /**
     * 3 << 25 sets bits 25 and 26, the same bits as ACT_CLAW12L | ACT_CLAW21L; it is the left twin
     * of ACT_CLAW23R.
     */
    static final int ACT_CLAW23L = 3 << 25;
    /**
     * 3 << 13 sets bits 13 and 14, the same bits as ACT_CLAW12R | ACT_CLAW21R (8192 + 16384 =
     * 24576). It matches only when both are present together.
     */
    static final int ACT_CLAW23R = 3 << 13;
    /**
     * 7 << 24 sets bits 24 to 26, so it matches only when ACT_CLAW11L, ACT_CLAW12L and ACT_CLAW21L
     * all survive the AND; a cell with just two of them selects ACT_CLAW13L or ACT_CLAW20L
     * instead.
     */
    static final int ACT_CLAW03L = 7 << 24;
    static final int ACT_CLAW13L = 3 << 24;
    /**
     * On the right side the multi-bit values overlap the single bits: ACT_CLAW13R is bits 12 and
     * 13, ACT_CLAW03R bits 12 to 14, ACT_CLAW20R bits 12 and 14, ACT_CLAW24R bits 12 and 15, so
     * each case fires only for exactly that set.
     */
    static final int ACT_CLAW03R = 7 << 12;
    static final int ACT_CLAW13R = 3 << 12;
    static final int ACT_CLAW12R = 1 << 13;
    static final int ACT_CLAW02R = 1 << 15;
    static final int ACT_CLAW12L = 1 << 25;
    static final int ACT_CLAW02L = 1 << 27;
    /**
     * 5 << 24 sets bits 24 and 26, ACT_CLAW11L together with ACT_CLAW21L.
     */
    static final int ACT_CLAW20L = 5 << 24;
    static final int ACT_CLAW20R = 5 << 12;
    /**
     * 9 << 12 is bits 12 and 15 (36864); the switch in handleLevelInput has no left twin for it.
     */
    static final int ACT_CLAW24R = 9 << 12;
    /**
     * 5 << 25 is bits 25 and 27, ACT_CLAW12L with ACT_CLAW02L; the switch matches it only as a
     * left-hand move.
     */
    static final int ACT_CLAW25L = 5 << 25;
    static final int ACT_JUMPDOWNR = 1 << 16;
    static final int ACT_JUMPDOWNL = 1 << 28;

    static final int FLAG_ARMED = 1 << 5;
    /**
     * Length of animFrames; drawMainMenu shows frame timer % 3, so the menu animation changes
     * frame on every tick.
     */
    static final int COUNT_FRAMES = 3;
    static final int FLAG_SHIELD = 1 << 4;
    /**
     * The view is 128 by 128 pixels; SCREEN_SIZE >> 1 (64) is the centre used for most text and
     * images.
     */
    static final int SCREEN_SIZE = 1 << 7;
    static final int SIZE_FULL = SCREEN_SIZE;
    /**
     * A room is 11 by 11 cells of 16 pixels, so 176 pixels each way; mapdata and collisionMaps
     * hold 11 by 11 entries per room.
     */
    static final int MAP_WIDTH = 176;
    static final int MAP_HEIGHT = 176;

    /**
     * drawHud translates to this point, so the 16-pixel bar covers y 112 to 127 and the map view
     * above it is 112 pixels high; that is why camY may go down to -64 (176 - 112).
     */
    static int hudY = 112;
    static int hudX = 0;
    /**
     * Added to map and sprite drawing through translate in drawMap and drawSprites; setScreen(8)
     * zeroes one of them for the warp types it handles.
     */
    static int shakeY = 0;
    static int shakeX = 0;
    static final int MAX_HEALTH = 8;
    static final int LEVEL_COUNT = 30;
    static final int TIMEOUT_MS = 2000;
    /**
     * 1500; drawLoadingBar multiplies timer by 30, the tick length in ms, and divides by this, so
     * the bar is full when screen 1 ends at timer 50 (50 × 30 ms = 1500 ms).
     */
    static final int WAIT_MS = 75 * 20;

    /**
     * Raw key codes compared directly with keyCode or lastKey, while arrow keys are read through
     * getGameAction.
     */
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_FIRE = -5;

    static final byte STATE_IDLE = -1;
    static final byte STATE_STAND = 0;
    static final byte STATE_WALK = 1;
    static final byte STATE_HURT = 3;
    static final byte STATE_SQUAT = 4;
    static final byte STATE_FALL = 5;
    static final byte STATE_CLIMB = 6;
    static final byte STATE_SQUATMOVE = 8;
    static final byte STATE_THROW = 10;
    static final byte STATE_STAB = 12;
    static final byte STATE_HIDE = 13;
    static final byte STATE_SLIDE = 14;

    /**
     * These index both saveSlots (SLOT_FIRST holds the checkpoint room, SLOT_THIRD the progress
     * bits) and items, where they are the pause sub-menu rows.
     */
    static final int SLOT_FIRST = 0;
    static final int SLOT_SECOND = 1;
    static final int SLOT_THIRD = 2;
    static final int SLOT_FOURTH = 3;
    static final int SLOT_FIFTH = 4;
    static final int SLOT_SIXTH = 5;

    /**
     * Main-menu indexes match mainMenu. The pause menu reuses them as rows of pauseMenu: 0 opens
     * the item sub-menu, 1 toggles knives, 2 help, 3 about, 4 quit to menu, 5 back to play.
     */
    static final int MENU_START = 0;
    static final int MENU_LOAD = 1;
    static final int MENU_HELP = 2;
    static final int ANIM_FRAME_29 = 29;
    static final int MENU_ABOUT = 3;
    static final int MENU_QUIT = 4;
    static final int MENU_BACK = 5;
    /**
     * Length of pauseMenu; handleMenuInput wraps menuIndex modulo this.
     */
    static final int MENU_ITEMS = 6;

    /**
     * Both the number of rows in the item sub-menu and the scroll distance of the pause list,
     * which shows four rows, menuScroll to menuScroll + 3.
     */
    static final int MENU_COUNT = 3;

    DirectGraphics directGraphics;
    AssMIDlet midlet;
    Thread gameThread;

    Fighter player;
    Fighter[] sprites;
    int[] groundStab;
    int[] skyStab;
    /**
     * Cleared by hideNotify and quitGame and set by showNotify; run() does no ticking while it is
     * false, and keyPressed then stops refreshing lastKey and gameAction.
     */
    boolean running = true;
    /**
     * Set by any play key except the left soft key and cleared on release, on hide or show, when a
     * dialog appears and when a door is entered; while set, updateGame calls handleLevelInput
     * again on every tick, so a held key repeats.
     */
    static boolean fireHeld = false;
    /**
     * Marks a dialog line that stays up in white until the next key press in play, which clears it
     * and moves dialogIndex on.
     */
    static boolean showingMessage = false;

    /**
     * Translation applied before drawing the room; both are 0 or negative and change in steps of
     * 8.
     */
    int camX;
    int camY;
    /**
     * Current screen number (see SCREEN_HELP); prevScreen keeps the screen before the last
     * setScreen so help and about can return to the menu they came from.
     */
    byte screen;
    byte prevScreen;
    /**
     * Per-screen tick counter. setScreen zeroes it and may then preset it (112 for the menu, 40
     * for game over); play wraps it at 30 and the room change at 9.
     */
    int timer;
    /**
     * Frames left in a room-change animation, counted down by tickCountdown; drawRoomChange picks
     * poses by its value.
     */
    int animCounter;
    /**
     * Fade counter for search and key messages: set to 25, lowered once per play tick, and
     * drawGame draws the text in grey 10 × messageTimer, from 250 down.
     */
    int messageTimer;
    /**
     * Its meaning depends on the screen: main-menu choice, help or about page, or item sub-menu
     * row.
     */
    int cursor;
    int menuScroll;
    int menuIndex;
    boolean subMenuOpen;
    boolean newGame = false;
    boolean loading = false;

    /**
     * Room being played; prevLevelId is the room being left, which drawRoomChange still draws
     * during the change.
     */
    static int levelId;
    static int prevLevelId;
    /**
     * Next entry of both dialogs and dialogTriggers to wait for, so dialog cells are met strictly
     * in order.
     */
    int dialogIndex;
    /**
     * spawnIndex picks the record in the next room's warps that gives the arrival cell; doorIndex
     * picks the record in the current room's warps that was used to leave.
     */
    byte spawnIndex;
    byte doorIndex;
    /**
     * Holds the tick's start time and is then reused for its elapsed milliseconds.
     */
    long frameStart;

    /**
     * Last key code and its game action; handleLevelInput and handleMenuInput read these fields
     * rather than parameters, so the repeat in updateGame reuses the last key.
     */
    int lastKey;
    int gameAction;
    /**
     * ACT_ bits that the current key asks for. Only keyReleased and entering screen 4 clear it, so
     * a key branch that sets no mask leaves the previous mask in use.
     */
    int moveMask;

    /**
     * Tile index per cell of the current room, [row][column]; -1 is empty and drawn as nothing,
     * and several checks treat indexes 0 to 23 as blocking.
     */
    static byte[][] tileMap;
    /**
     * ACT_ bits per cell. Rows are stored bottom first, so callers read [10 - row]; a player at
     * posY 160 (row 10) reads index 0.
     */
    int[][] collisionMap;
    /**
     * 8-byte records: [1] type, [2] column, [3] row, [4] target room, [5] spawn record in that
     * room, [6] and [7] a column and row used for arrival and door drawing. Lookups through
     * doorIndex = warps[i] assume [0] equals the record's own position.
     */
    byte[] warps;
    /**
     * 3-byte records: type, column, row. A taken pickup has its type negated, so the type > 0
     * tests skip it.
     */
    byte[] pickups;
    byte[] chestData;
    /**
     * 3-byte records of room, column and row, one for each entry of dialogs.
     */
    byte[] dialogTriggers;
    /**
     * 4-byte spawn records of the current room. It is the same array as
     * GameData.stageTable[level], so negating a type here changes the shared table.
     */
    byte[] spawnData;

    /**
     * Frame tables indexed [sprite mode][frame]; drawActor uses them to cut one frame out of
     * actorSprites[mode].
     */
    int[][] frameOffX;
    int[][] frameOffY;
    int[][] frameW;
    int[][] frameH;
    String[] dialogs;

    /**
     * Bit type - 3 (bits 0 to 8) records a key door already opened; bit type + 13 chooses which of
     * the two key counts such a door spends. Saved in saveSlots[SLOT_THIRD].
     */
    int progress = 0;
    /**
     * Count per item row; slots 0 and 1 heal in the sub-menu, and 2 and 3 are spent by key doors.
     */
    byte[] items = new byte[] { 0, 0, 0, 0 };
    /**
     * Side of the current room change, -1 or 1, set in setScreen(8) and read by drawRoomChange.
     */
    byte doorDir;
    static int[] projectile = {
        0, // [0] 飞刀方向 -1=向左 0=未发射 1=向右
        -1, // [1] 飞刀 X坐标
        -1, // [2] 飞刀 Y坐标
        0, // [3] 敌人飞行物方向 -1=向左 0=未激活 1=向右
        -1, // [4] 敌人飞行物 X坐标
        -1 // [5] 敌人飞行物 Y坐标
    };

    /**
     * Three ints, each stored as its own 4-byte record, with ids 1 to 3, in the store named
     * storeName.
     */
    int[] saveSlots = new int[] { 0, 0, 0 };
    /**
     * When set, fire throws knives instead of stabbing. It is reset on menu entry, by unloadLevel
     * and by loadAssets, and handleMenuInput turns it on only while usesLeft is above 0.
     */
    static boolean useKnives = false;

    RecordStore recordStore;
    String storeName = "Assassinate";
    Image titleImage;
    Image logoImage;
    Image splashImage;
    Image[] mapTiles;
    Image[] uiTiles;
    /**
     * One sheet per fighter mode, 0 being the player; loadAssets and loadLevel load them lazily
     * and unloadLevel drops them, so a mode must be 0 to 2.
     */
    static Image[] actorSprites = new Image[3];
    Image[] animFrames;
    Image doorImage;
    Image iconLeft;
    Image iconRight;
    Image iconUp;
    Image iconMid;
    Image iconDown;

    /**
     * All text uses this one font; the text screens derive line spacing from its height.
     */
    static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    String message;
    String[] itemList;

    /**
     * Indexed by cursor on screen 3; the order must match the MENU_ constants.
     */
    String[] mainMenu = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
    /**
     * Static and partly rewritten by handleMenuInput; the order must match the MENU_ constants.
     */
    static String[] pauseMenu = new String[] { "\u7269\u54c1\u680f", "\u4f7f\u7528\u98de\u5200", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f", "\u8fd4\u56de\u6e38\u620f" };
    /**
     * Used for the search message and the three sub-menu rows, indexed by item type.
     */
    String[] itemNames = new String[] { "\u6b62\u8840\u8349", "\u91d1\u521b\u836f", "\u91d1\u94a5\u5319", "\u94f6\u94a5\u5319" };
    /**
     * Exactly eight lines, so drawAbout has a single page.
     */
    String[] aboutLines = new String[] { "\u5ba2\u6237\u670d\u52a1", "000-00000000", "service@mail.example", "\u5236\u4f5c\u4eba\u5458", "\u7b56\u5212\uff1a\u738b\u660e", "\u7f8e\u5de5\uff1a\u9648\u9759", "\u97f3\u4e50\uff1a\u8d75\u5f3a", "\u7a0b\u5e8f\uff1a\u5b59\u4f1f" };

    /**
     * 27 lines: drawHelp shows pages 0 to 3 of eight lines, the last holding three.
     */
    final String[] helpLines = new String[] {
		"\u9752\u5e74\u4e3a\u4e86\u7406\u60f3\u6df1\u5165\u5730\u7a74",
		"\u53bb\u63a2\u7d22\u5b9d\u85cf\uff0c\u800c\u8fd9\u4e00\u5207",
		"\u7684\u4ee3\u4ef7\u5374\u662f\u4ed6\u7684\u751f\u547d\u3002",
		"\u4e3a\u4e86\u5192\u9669\u800c\u6d3b\u7740\u7684\u9752\u5e74",
		"\u80fd\u5934\u8111\u51b7\u9759\u7684\u53bb\u9762\u5bf9\u4e00",
        "\u5207\u7a81\u53d1\u4e8b\u4ef6",
        "\u6309\u952e\u64cd\u4f5c:",
        "\u65b9\u5411\u4e0a/\u6570\u5b572\uff1a",
        "    \u8df3\u8dc3/\u4e0a\u68af\u5b50/\u8fdb\u95e8",
        "\u65b9\u5411\u5de6/\u6570\u5b574\uff1a",
        "    \u5411\u5de6\u79fb\u52a8",
        "\u65b9\u5411\u53f3/\u6570\u5b576:",
        "    \u5411\u53f3\u79fb\u52a8",
        "\u65b9\u5411\u4e0b/\u6570\u5b578:",
        "    \u4e0b\u8e72/\u4e0b\u68af\u5b50",
        "\u6570\u5b575:\u653b\u51fb",
        "\u529f\u80fd\u952e*\uff1a\u6253\u5f00\u673a\u5173\u95e8",
        "\u529f\u80fd\u952e#\uff1a\u8c03\u67e5\u5e76\u83b7\u5f97",
        "    \u9690\u85cf\u7269\u54c1",
        "\u6e38\u620f\u89c4\u5219:",
        "\u6e38\u620f\u4e2d\u6709\u9690\u85cf\u7684\u7269\u54c1\u85cf",
        "\u9700\u8981\u8c03\u67e5\u624d\u53ef\u4ee5\u83b7\u5f97\uff0c",
        "\u5c3d\u91cf\u4e0d\u8981\u88ab\u654c\u4eba\u53d1\u73b0\uff0c",
        "\u7528\u5315\u9996\u4ece\u80cc\u540e\u6740\u6b7b\u654c\u4eba",
        "\u6216\u8005\u7528\u98de\u5200\u4ece\u8fdc\u5904\u6740\u6b7b",
        "\u654c\u4eba\u3002\u6e38\u620f\u6bcf\u8fc7\u4e00\u4e2a\u9636",
        "\u6bb5\u4f1a\u81ea\u52a8\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6"};
    /**
     * Eight lines, drawn all at once by drawStory.
     */
    final String[] storyLines = new String[] {
		"\u963f\u91cc\u5df4\u5df4\u7684\u5192\u9669\u4ece\u8fd9\u4e00",
		"\u523b\u5f00\u59cb\u4e86\uff0c\u8fd9\u5df2\u7ecf\u4e0d\u662f",
		"\u4ed6\u7684\u7b2c\u4e00\u6b21\u5192\u9669\u4e86\uff0c\u4ed6",
		"\u662f\u4e2a\u559c\u6b22\u6311\u6218\u7684\u9752\u5e74\uff0c",
		"\u4ed6\u5bf9\u4e8e\u5192\u9669\u7684\u6001\u5ea6\u662f\u4e50",
        "\u89c2\u7684\uff0c\u4ed6\u559c\u6b22\u523a\u6fc0\u7684\u5177",
        "\u6709\u6311\u6218\u6027\u7684\u5192\u9669\uff0c\u5192\u9669",
        "\u624d\u662f\u4ed6\u751f\u6d3b\u7684\u552f\u4e00\u76ee\u7684"};
    /**
     * Eight lines, drawn all at once by drawEnding.
     */
    final String[] endingLines = new String[] {
		"\u5192\u9669\u7ec8\u4e8e\u7ed3\u675f\u4e86\uff0c\u4e00\u5207",
		"\u90fd\u5f52\u4e8e\u4e86\u5e73\u9759\uff0c\u5269\u4e0b\u7684",
		"\u7684\u53ea\u662f\u4e00\u5ea7\u7a7a\u8361\u8361\u7684\u5730",
		"\u7a74\u548c\u5730\u7a74\u4e2d\u7684\u5b9d\u85cf\u3002\u9752",
		"\u5e74\u6ca1\u6709\u5e26\u8d70\u5730\u7a74\u4e2d\u7684\u5b9d",
        "\u85cf\uff0c\u56e0\u4e3a\u4ed6\u5192\u9669\u7684\u76ee\u7684",
        "\u4e0d\u662f\u4e3a\u4e86\u5b9d\u85cf\uff0c\u662f\u8ffd\u6c42",
        "\u5192\u9669\u7ed9\u4ed6\u5e26\u6765\u7684\u4e50\u8da3.."};

    /**
     * Lazily built GameData; releaseData drops it, so the next getData builds a new one.
     */
    static GameData dataCache;

    /**
     * Builds the data on first use after each release; loadAssets and loadLevel both call getData
     * and later releaseData, so each of them works with a fresh instance.
     */
    public static GameData getData() {
        if (dataCache == null) {
            dataCache = new GameData();
        }
        return dataCache;
    }

    /**
     * Drops only the cache reference. Arrays already copied into fields such as warps, dialogs and
     * the frame tables stay reachable through those fields, and static GameData tables are not
     * affected.
     */
    public static void releaseData() {
        if (dataCache != null) {
            dataCache = null;
            System.gc();
        }
    }

    /**
     * Saves are read before anything is drawn. screen -1 makes the first run() tick call
     * setScreen(0), so the title image is loaded on the game thread.
     */
    public GameCanvas(AssMIDlet midlet) {
        this.midlet = midlet;
        levelId = 0;
        loadProgress();
        screen = -1;
        prevScreen = -1;
    }

    /**
     * DirectGraphics is fetched on every paint because the draw helpers use it for flips and
     * rotations. Exceptions are printed and swallowed, so a failed draw leaves a partly drawn
     * frame but does not stop painting.
     */
    protected void paint(Graphics graphics) {
        try {
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
            // Screen numbers without a case here, such as -1, are painted plain white.
            switch (screen) {
                case 0:
                    drawTitle(graphics);
                    break;
                case 1:
                    drawLoadingBar(graphics);
                    break;
                case 3:
                    drawMainMenu(graphics);
                    break;
                case 4:
                    drawGame(graphics);
                    break;
                case SCREEN_HELP:
                    drawHelp(graphics);
                    break;
                case 6:
                    drawAbout(graphics);
                    break;
                case 8:
                    // The room change is drawn in camera coordinates; the HUD is drawn after
                    // translating back, at its fixed position.
                    graphics.translate(camX, camY);
                    drawRoomChange(graphics);
                    graphics.translate(-camX, -camY);
                    drawHud(graphics);
                    break;
                case 10:
                    drawPauseMenu(graphics);
                    break;
                case 12:
                    drawEnding(graphics);
                    break;
                case 13:
                    drawStory(graphics);
                    break;
                case 14:
                    drawGameOver(graphics);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Three phases by timer: scroll in, fade out, then the final screen. run() stops timer at 120,
     * and keyPressed leaves only once timer is above 110.
     */
    private void drawEnding(Graphics graphics) {
        int offset;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        graphics.setFont(font);
        if (timer < 60) {
            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < endingLines.length; i++) {
                // The block slides up from below: timer 0 gives offset 128 (off screen), 30 gives
                // 64 and 59 gives 2.
                offset = ((60 - timer) * SCREEN_SIZE / 60);

                graphics.drawString(endingLines[i], SCREEN_SIZE >> 1, 10 + offset + (font.getHeight() + 1) * i, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (timer < 110) {
            // The grey falls from 250 at timer 60 to 5 at timer 109.
            graphics.setColor((110 - timer) * 5, (110 - timer) * 5, (110 - timer) * 5);
            for (int i = 0; i < endingLines.length; i++) {
                graphics.drawString(endingLines[i], SCREEN_SIZE >> 1, 5 + font.getHeight() * i, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("\u786e\u5b9a", 0, SCREEN_SIZE - 1, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("\u4efb\u52a1\u5b8c\u6210", SCREEN_SIZE >> 1, SCREEN_SIZE >> 1, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /**
     * cursor counts pages of eight lines; the up mark shows past the first page and the down mark
     * while cursor < itemList.length / 8.
     */
    private void drawItemList(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 8; i++) {
            if (cursor * 8 + i < itemList.length) {
                graphics.drawString(itemList[cursor * 8 + i], 4, 4 + font.getHeight() * i, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (cursor > 0) {
            graphics.drawLine((SCREEN_SIZE >> 1) - 2, 3, SCREEN_SIZE >> 1, 0);
            graphics.drawLine((SCREEN_SIZE >> 1) + 2, 3, SCREEN_SIZE >> 1, 0);
        }
        if (cursor < itemList.length / 8) {
            graphics.drawLine((SCREEN_SIZE >> 1) - 2, SCREEN_SIZE - 4, SCREEN_SIZE >> 1, SCREEN_SIZE - 1);
            graphics.drawLine((SCREEN_SIZE >> 1) + 2, SCREEN_SIZE - 4, SCREEN_SIZE >> 1, SCREEN_SIZE - 1);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u786e\u5b9a", 0, SCREEN_SIZE, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u8fd4\u56de", SCREEN_SIZE, SCREEN_SIZE, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Lines slide in for timer 0 to 39, then stand still while black bars close from top and
     * bottom; run() switches to play at timer 80.
     */
    private void drawStory(Graphics graphics) {
        int offset;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(font);

        if (timer < 40) {
            for (int i = 0; i < storyLines.length; i++) {
                offset = ((40 - timer) * SCREEN_SIZE / 40);
                graphics.drawString(storyLines[i], SCREEN_SIZE >> 1, 10 + offset + (font.getHeight() + 1) * i, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (timer < 80) {
            for (int i = 0; i < storyLines.length; i++) {
                graphics.drawString(storyLines[i], SCREEN_SIZE >> 1, 10 + (font.getHeight() + 1) * i, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setColor(0x000000);
            // The bar height is negative before timer 60, so fillRect draws nothing; at 79 it is
            // 19 × 128 / 40 = 60 pixels from each edge.
            graphics.fillRect(0, 0, SCREEN_SIZE, (timer - 60) * SCREEN_SIZE / 40);
            graphics.fillRect(0, SCREEN_SIZE - (timer - 60) * SCREEN_SIZE / 40, SCREEN_SIZE, (timer - 60) * SCREEN_SIZE / 40);
        }
    }

    /**
     * setScreen(14) presets timer to 40 and run() counts it down to 0 and holds it there, so the
     * cone flashes at 26, 16 and 13 and stays from 0, when the soft-key labels appear.
     */
    private void drawGameOver(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        if (timer == 0 || timer == 26 || timer == 16 || timer == 13) {
            directGraphics.fillTriangle(
                    SCREEN_SIZE >> 1, -10, 
                    4, 80, 
                    SCREEN_SIZE - 4, 80, 
                    0xE6E6E6);
            graphics.setColor(0xFFFFFF);
            graphics.fillArc(4, 64, SCREEN_SIZE - 8, 32, 0, 360);
            if (timer == 0) {
                graphics.drawString("\u83dc\u5355", 0, SCREEN_SIZE - 1, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString("\u7ee7\u7eed", SCREEN_SIZE, SCREEN_SIZE - 1, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString("\u6e38\u620f\u5931\u8d25", SCREEN_SIZE >> 1, SCREEN_SIZE * 3 >> 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Drawn last because drawActor leaves the clip set to the frame rectangle.
        drawActor(graphics, 0, 17, SCREEN_SIZE >> 1, 84);
    }

    /**
     * The down mark uses (length - 1) / 8, so the eight lines give 0 and no second page is
     * offered.
     */
    private void drawAbout(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 8; i++) {
            if (cursor * 8 + i < aboutLines.length) {
                graphics.drawString(aboutLines[cursor * 8 + i], SCREEN_SIZE >> 1, 4 + (font.getHeight() + 1) * i, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (cursor > 0) {
            graphics.drawLine((SCREEN_SIZE >> 1) - 2, 3, SCREEN_SIZE >> 1, 0);
            graphics.drawLine((SCREEN_SIZE >> 1) + 2, 3, SCREEN_SIZE >> 1, 0);
        }
        if (cursor < (aboutLines.length - 1) / 8) {
            graphics.drawLine((SCREEN_SIZE >> 1) - 2, SCREEN_SIZE - 4, SCREEN_SIZE >> 1, SCREEN_SIZE - 1);
            graphics.drawLine((SCREEN_SIZE >> 1) + 2, SCREEN_SIZE - 4, SCREEN_SIZE >> 1, SCREEN_SIZE - 1);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u8fd4\u56de", SCREEN_SIZE, SCREEN_SIZE - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Paging matches keyPressed on screen 5: 27 lines give 27 / 8 = 3, so pages 0 to 3.
     */
    private void drawHelp(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 8; i++) {
            if (cursor * 8 + i < helpLines.length) {
                graphics.drawString(helpLines[cursor * 8 + i], 5, 4 + (font.getHeight() + 1) * i, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (cursor > 0) {
            graphics.drawLine((SCREEN_SIZE >> 1) - 2, 3, SCREEN_SIZE >> 1, 0);
            graphics.drawLine((SCREEN_SIZE >> 1) + 2, 3, SCREEN_SIZE >> 1, 0);
        }
        if (cursor < helpLines.length / 8) {
            graphics.drawLine((SCREEN_SIZE >> 1) - 2, SCREEN_SIZE - 4, SCREEN_SIZE >> 1, SCREEN_SIZE - 1);
            graphics.drawLine((SCREEN_SIZE >> 1) + 2, SCREEN_SIZE - 4, SCREEN_SIZE >> 1, SCREEN_SIZE - 1);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u8fd4\u56de", SCREEN_SIZE, SCREEN_SIZE - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * The bottom bar is built from iconUp, iconDown and three iconMid pieces at x 40, 56 and 72,
     * with the two small animations at each side.
     */
    private void drawMainMenu(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        graphics.drawImage(splashImage, SCREEN_SIZE >> 1, SCREEN_SIZE >> 1, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(iconLeft, 40 - 12, SCREEN_SIZE - 10, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(iconRight, 38 + (SCREEN_SIZE >> 1), SCREEN_SIZE - 10, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(iconUp, 40, SCREEN_SIZE - 10, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(iconDown, 88, SCREEN_SIZE - 10, Graphics.LEFT | Graphics.BOTTOM);
        for (int i = 40; i < SCREEN_SIZE - 40; i += 16) {
            graphics.drawImage(iconMid, i, SCREEN_SIZE - 10, Graphics.LEFT | Graphics.BOTTOM);
        }
        graphics.drawImage(animFrames[timer % COUNT_FRAMES], 19, SCREEN_SIZE - 24, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawImage(animFrames[timer % COUNT_FRAMES], SCREEN_SIZE - 19, SCREEN_SIZE - 24, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(font);
        // paint clears loading itself, so the loading label appears on one forced repaint only.
        if (loading) {
            graphics.setColor(0xFFFF00);
            loading = false;
            graphics.drawString("\u8f7d\u5165\u4e2d...", SCREEN_SIZE >> 1, SCREEN_SIZE - 27, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.setColor(0xFFFFFF);
            // Greyed while the checkpoint slot is 0; handleMainMenu refuses MENU_LOAD in the same
            // case, so a checkpoint of room 0 counts as no save.
            if (cursor == MENU_LOAD && saveSlots[SLOT_FIRST] == 0) {
                graphics.setColor(0x999999);
            }
            graphics.drawString(mainMenu[cursor], SCREEN_SIZE >> 1, SCREEN_SIZE - 27, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * screenX is the frame's horizontal centre and screenY its bottom edge. Example: a 20 × 30
     * frame at offset (40, 0) drawn at (50, 160) clips to x 40 to 59, y 130 to 159 and draws the
     * sheet at (0, 130), so only that frame shows. The clip is left set, so later drawing must set
     * its own.
     */
    private void drawActor(Graphics graphics, int sprite, int frame, int screenX, int screenY) {
        graphics.setClip(screenX - (frameW[sprite][frame] >> 1), screenY - frameH[sprite][frame], frameW[sprite][frame], frameH[sprite][frame]);
        graphics.drawImage(actorSprites[sprite], screenX - (frameW[sprite][frame] >> 1) - frameOffX[sprite][frame], screenY - frameH[sprite][frame] - frameOffY[sprite][frame], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same anchoring with the sheet flipped horizontally.
     * The right anchor and the added offset mirror the placement.
     */
    private void drawActorMirrored(Graphics graphics, DirectGraphics dg, int sprite, int frame, int screenX, int screenY) {
        graphics.setClip(screenX - (frameW[sprite][frame] >> 1), screenY - frameH[sprite][frame], frameW[sprite][frame], frameH[sprite][frame]);
        dg.drawImage(actorSprites[sprite], screenX + (frameW[sprite][frame] >> 1) + frameOffX[sprite][frame], screenY - frameH[sprite][frame] - frameOffY[sprite][frame], Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Reads the record at doorIndex of the room being left; warps and tileMap are still that
     * room's data here because setScreen loads the new room only when screen 8 ends. Poses are
     * chosen by animCounter, which counts down from 5 or 15.
     */
    private void drawRoomChange(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        //过场方法
        if (warps[doorIndex * 8 + 1] == 1) {
            drawMap(graphics, tileMap, prevLevelId);
            if (doorDir > 0) {
                if (animCounter > 2) {
                    drawActor(graphics, 0, 20, (warps[doorIndex * 8 + 6] << 4) + 12, (warps[doorIndex * 8 + 7] << 4) + shakeY);
                } else if (animCounter > 1) {
                    drawActor(graphics, 0, 21, (warps[doorIndex * 8 + 6] << 4) + 16, (warps[doorIndex * 8 + 7] << 4) + shakeY);
                }
            } else if (doorDir < 0) {
                if (animCounter > 2) {
                    drawActorMirrored(graphics, directGraphics, 0, 20, (warps[doorIndex * 8 + 6] << 4) + 20, (warps[doorIndex * 8 + 7] << 4) + shakeY);
                } else if (animCounter > 1) {
                    drawActorMirrored(graphics, directGraphics, 0, 21, (warps[doorIndex * 8 + 6] << 4) + 16, (warps[doorIndex * 8 + 7] << 4) + shakeY);
                }
            }
        } else {
            if (doorDir < 0) {
                drawMap(graphics, tileMap, prevLevelId);
            } else {
                drawMap(graphics, tileMap, prevLevelId);
            }
            // Types 12 and 13 use the player's own position with the same two frames.
            if (warps[doorIndex * 8 + 1] == 12) {
                if (animCounter > 2) {
                    drawActor(graphics, 0, 20, player.posX + 4, player.posY);
                } else if (animCounter > 1) {
                    drawActor(graphics, 0, 21, player.posX + 8, player.posY);
                }
            } else if (warps[doorIndex * 8 + 1] == 13) {
                if (animCounter > 2) {
                    drawActor(graphics, 0, 20, player.posX + 4, player.posY);
                } else if (animCounter > 1) {
                    drawActor(graphics, 0, 21, player.posX + 8, player.posY);
                }
            } else if (warps[doorIndex * 8 + 1] >= 3 && player.posX >> 4 == 9) {
                if (animCounter > 0) {
                    graphics.setClip(160, (warps[doorIndex * 8 + 3] - 4 << 4) + shakeY, 32, 64);
                    graphics.setColor(0x000000);
                    graphics.fillRect(160, (warps[doorIndex * 8 + 3] - 4 << 4) + shakeY, 32, 64);
                    // (15 - animCounter) << 2 is the rise: 0 at counter 15 and 40 pixels at
                    // counter 5.
                    graphics.drawImage(doorImage, 160, (warps[doorIndex * 8 + 3] - 4 << 4) - (15 - animCounter << 2) + shakeY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
                    if (animCounter > 4) {
                        drawActor(graphics, 0, 0, 152, player.posY + shakeY);
                    } else if (animCounter > 3) {
                        drawActor(graphics, 0, 1, 160, player.posY + shakeY);
                    } else if (animCounter > 2) {
                        drawActor(graphics, 0, 2, 168, player.posY + shakeY);
                    } else if (animCounter > 1) {
                        drawActor(graphics, 0, 3, 176, player.posY + shakeY);
                    }
                }
            } else if (warps[doorIndex * 8 + 1] >= 3 && player.posX >> 4 == 1) {
                if (animCounter > 0) {
                    graphics.setClip(-16, (warps[doorIndex * 8 + 3] - 4 << 4) + shakeY, 32, 64);
                    graphics.setColor(0x000000);
                    graphics.fillRect(-16, (warps[doorIndex * 8 + 3] - 4 << 4) + shakeY, 32, 64);
                    graphics.drawImage(doorImage, -16, (warps[doorIndex * 8 + 3] - 4 << 4) - (15 - animCounter << 2) + shakeY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
                    if (animCounter > 4) {
                        drawActorMirrored(graphics, directGraphics, 0, 0, 24, player.posY + shakeY);
                    } else if (animCounter > 3) {
                        drawActorMirrored(graphics, directGraphics, 0, 1, 16, player.posY + shakeY);
                    } else if (animCounter > 2) {
                        drawActorMirrored(graphics, directGraphics, 0, 2, 8, player.posY + shakeY);
                    } else if (animCounter > 1) {
                        drawActorMirrored(graphics, directGraphics, 0, 3, 0, player.posY + shakeY);
                    }
                }
            } else if (warps[doorIndex * 8 + 1] == 2 && warps[doorIndex * 8 + 2] == 10) {
                player.posX = 8;
                if (animCounter > 2) {
                    if (player.currentFrame != 40 && player.currentAction != STATE_SQUATMOVE) {
                        drawActor(graphics, 0, 4, 168, player.posY + shakeY);
                    } else {
                        drawActor(graphics, 0, 39, 170, player.posY + shakeY);
                    }
                } else if (animCounter > 1) {
                    if (player.currentFrame != 40 && player.currentAction != STATE_SQUATMOVE) {
                        drawActor(graphics, 0, 3, 176, player.posY + shakeY);
                    } else {
                        drawActor(graphics, 0, 41, 178, player.posY + shakeY);
                    }
                }
            } else if (warps[doorIndex * 8 + 1] == 2 && warps[doorIndex * 8 + 2] == 0) {
                if (animCounter > 2) {
                    if (player.currentFrame != 40 && player.currentAction != STATE_SQUATMOVE) {
                        drawActorMirrored(graphics, directGraphics, 0, 4, 8, player.posY + shakeY);
                    } else {
                        drawActorMirrored(graphics, directGraphics, 0, 39, 6, player.posY + shakeY);
                    }
                } else if (animCounter > 1) {
                    if (player.currentFrame != 40 && player.currentAction != STATE_SQUATMOVE) {
                        drawActorMirrored(graphics, directGraphics, 0, 3, 0, player.posY + shakeY);
                    } else {
                        drawActorMirrored(graphics, directGraphics, 0, 41, -2, player.posY + shakeY);
                    }
                }
            }
        }
    }

    /**
     * The room is drawn first, then a framed list of four rows and, when open, the item box over
     * it.
     */
    private void drawPauseMenu(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        graphics.translate(camX, camY);
        drawFloor(graphics, levelId);
        drawMap(graphics, tileMap, levelId);
        drawSprites(graphics);
        graphics.translate(-camX, -camY);
        graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        graphics.drawImage(uiTiles[19], 0, 16, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[20], 16, 16, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[20], 32, 16, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[20], 48, 16, Graphics.TOP | Graphics.LEFT);
        directGraphics.drawImage(uiTiles[19], 64, 16, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        for (int i = 32; i < 112; i += 16) {
            directGraphics.drawImage(uiTiles[20], 0, i, Graphics.TOP | Graphics.LEFT, 90);
            graphics.drawImage(uiTiles[21], 16, i, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[21], 32, i, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[21], 48, i, Graphics.TOP | Graphics.LEFT);
            directGraphics.drawImage(uiTiles[20], 64, i, Graphics.TOP | Graphics.LEFT, 270);
        }
        directGraphics.drawImage(uiTiles[20], 2, 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        directGraphics.drawImage(uiTiles[20], 16, 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        directGraphics.drawImage(uiTiles[20], 32, 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        directGraphics.drawImage(uiTiles[20], 48, 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        directGraphics.drawImage(uiTiles[20], 62, 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        // Highlight bar at 27 + 20 × the visible row; the labels sit on baselines 42 + 20 × row.
        graphics.drawImage(uiTiles[28], 0, 27 + (menuIndex - menuScroll) * 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[29], 16, 27 + (menuIndex - menuScroll) * 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[29], 32, 27 + (menuIndex - menuScroll) * 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[29], 48, 27 + (menuIndex - menuScroll) * 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[30], 64, 27 + (menuIndex - menuScroll) * 20, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(font);
        for (int i = 0; i < 4; i++) {
            // The knife row is greyed when it cannot be switched on, the same test handleMenuInput
            // applies.
            if (i + menuScroll == 1 && !useKnives && player.usesLeft <= 0) {
                graphics.setColor(0x999999);
            } else {
                graphics.setColor(0xFFFFFF);
            }
            graphics.drawString(pauseMenu[i + menuScroll], 40, 42 + i * 20, Graphics.HCENTER | Graphics.BASELINE);
        }
        // Item box: three rows, each with icon 22 + row, a separator tile and the count drawn as
        // tile 7 + count, so a count must stay small enough to name a tile of the 31.
        if (subMenuOpen) {
            graphics.drawImage(uiTiles[19], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[20], 16, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[20], 32, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[20], 48, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[20], 64, 0, Graphics.TOP | Graphics.LEFT);
            directGraphics.drawImage(uiTiles[19], 80, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            for (int i = 16; i < 112; i += 16) {
                directGraphics.drawImage(uiTiles[20], 0, i, Graphics.TOP | Graphics.LEFT, 90);
                graphics.drawImage(uiTiles[21], 16, i, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(uiTiles[21], 32, i, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(uiTiles[21], 48, i, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(uiTiles[21], 64, i, Graphics.TOP | Graphics.LEFT);
                directGraphics.drawImage(uiTiles[20], 80, i, Graphics.TOP | Graphics.LEFT, 270);
            }
            directGraphics.drawImage(uiTiles[19], 0, 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            directGraphics.drawImage(uiTiles[20], 16, 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            directGraphics.drawImage(uiTiles[20], 32, 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            directGraphics.drawImage(uiTiles[20], 48, 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            directGraphics.drawImage(uiTiles[20], 64, 96, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            directGraphics.drawImage(uiTiles[19], 80, 96, Graphics.TOP | Graphics.LEFT, 180);
            graphics.drawImage(uiTiles[28], 0, 16 + cursor * 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[29], 16, 16 + cursor * 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[29], 32, 16 + cursor * 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[29], 48, 16 + cursor * 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[29], 64, 16 + cursor * 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[30], 80, 16 + cursor * 20, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 3; i++) {
                graphics.drawString(itemNames[i], 90, 32 + i * 20, Graphics.RIGHT | Graphics.BASELINE);
                graphics.drawImage(uiTiles[22 + i], 12, 27 + i * 20, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(uiTiles[6], 22, 27 + i * 20, Graphics.VCENTER | Graphics.LEFT);
                graphics.drawImage(uiTiles[7 + items[i]], 30, 27 + i * 20, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        drawHud(graphics);
        if (loading) {
            loading = false;
            graphics.drawImage(uiTiles[28], 24, 88, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[29], 40, 88, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[29], 56, 88, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[29], 72, 88, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiTiles[30], 88, 88, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xFFFF00);
            graphics.drawString("\u8bf7\u7a0d\u5019", SCREEN_SIZE >> 1, 105, Graphics.HCENTER | Graphics.BASELINE);
        }
        // The up mark shows once the list is scrolled, the down mark while rows remain below the
        // four shown.
        if (menuScroll > 0) {
            directGraphics.drawImage(uiTiles[26], 40, 26, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_VERTICAL);
        }
        if (menuScroll + 4 < MENU_ITEMS) {
            graphics.drawImage(uiTiles[26], 40, 114, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            if (menuScroll > 0) {
                directGraphics.drawImage(uiTiles[26], 40, 26, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_VERTICAL);
            }
            if (menuScroll + 4 < MENU_ITEMS) {
                graphics.drawImage(uiTiles[26], 40, 114, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Room and sprites are drawn in camera coordinates, then the HUD and any message in screen
     * coordinates.
     */
    private void drawGame(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        graphics.translate(camX, camY);
        // In the translated space this clip is exactly the screen.
        graphics.setClip(-camX, -camY, SCREEN_SIZE, SCREEN_SIZE);
        drawMap(graphics, tileMap, levelId);
        drawSprites(graphics);
        graphics.translate(-camX, -camY);
        graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        drawHud(graphics);
        // A dialog line (showingMessage) is drawn white and stays; a search message fades with
        // messageTimer.
        if (messageTimer > 0 || showingMessage) {
            graphics.setColor(10 * messageTimer, 10 * messageTimer, 10 * messageTimer);
            graphics.setFont(font);
            if (showingMessage) {
                graphics.setColor(0xFFFFFF);
            }
            graphics.drawString(message, SCREEN_SIZE >> 1, SCREEN_SIZE >> 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Enemies facing -1 are drawn as stored and facing 1 mirrored, while the player is the other
     * way round; a facing other than -1 or 1 draws nothing.
     */
    private void drawSprites(Graphics graphics) {
        graphics.translate(shakeX, shakeY);
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                if (sprites[i].facing == -1) {
                    drawActor(graphics, sprites[i].mode, sprites[i].currentFrame, sprites[i].posX, sprites[i].posY);
                } else if (sprites[i].facing == 1) {
                    drawActorMirrored(graphics, directGraphics, sprites[i].mode, sprites[i].currentFrame, sprites[i].posX, sprites[i].posY);
                }
            }
        }
        if (player.facing == 1) {
            drawActor(graphics, 0, player.currentFrame, player.posX, player.posY);
            if (player.currentAction == STATE_ATTACK) {
                // Frame 49 is an overlay placed beside the player on frameIndex 3 and 4 of an
                // attack, at a different offset on the other frames.
                if (player.frameIndex == 3 || player.frameIndex == 4) {
                    drawActor(graphics, 0, 49, player.posX + 12 + (frameW[0][49] >> 1), player.posY - 18 + frameH[0][49]);
                } else {
                    drawActor(graphics, 0, 49, player.posX - 2 + (frameW[0][49] >> 1), player.posY - 13 + frameH[0][49]);
                }
            } else if (player.currentAction == Fighter.SQUATATTACK) {
                if (player.frameIndex == 3 || player.frameIndex == 4) {
                    drawActor(graphics, 0, 49, player.posX + 11 + (frameW[0][49] >> 1), player.posY - 13 + frameH[0][49]);
                }
            } else if (player.currentAction == Fighter.DEAD) {
                // During death, frames 15, 36 and 17 each get their own overlay, placed further
                // back for the later frames.
                if (player.currentFrame == 15) {
                    drawActor(graphics, 0, 23, player.posX, player.posY - 13);
                } else if (player.currentFrame == 36) {
                    drawActor(graphics, 0, 24, player.posX - 9, player.posY - 18);
                } else if (player.currentFrame == 17) {
                    drawActor(graphics, 0, 25, player.posX - 24, player.posY - 20);
                }
            }
            // The knife is drawn inside this facing branch, so it shows only while its direction
            // equals the player's facing.
            if (projectile[0] == player.facing) {
                drawActor(graphics, 0, 49, projectile[1] + (frameW[0][49] >> 1), projectile[2] + frameH[0][49]);
            }
        } else if (player.facing == -1) {
            drawActorMirrored(graphics, directGraphics, 0, player.currentFrame, player.posX, player.posY);
            if (player.currentAction == STATE_ATTACK) {
                if (player.frameIndex == 3 || player.frameIndex == 4) {
                    drawActorMirrored(graphics, directGraphics, 0, 49, player.posX - 12 - (frameW[0][49] >> 1), player.posY - 18 + frameH[0][49]);
                } else {
                    drawActorMirrored(graphics, directGraphics, 0, 49, player.posX + 2 - (frameW[0][49] >> 1), player.posY - 13 + frameH[0][49]);
                }
            } else if (player.currentAction == Fighter.SQUATATTACK) {
                if (player.frameIndex == 3 || player.frameIndex == 4) {
                    drawActorMirrored(graphics, directGraphics, 0, 49, player.posX - 11 - (frameW[0][49] >> 1), player.posY - 13 + frameH[0][49]);
                }
            } else if (player.currentAction == Fighter.DEAD) {
                if (player.currentFrame == 15) {
                    drawActorMirrored(graphics, directGraphics, 0, 23, player.posX, player.posY - 13);
                } else if (player.currentFrame == 36) {
                    drawActorMirrored(graphics, directGraphics, 0, 24, player.posX + 9, player.posY - 18);
                } else if (player.currentFrame == 17) {
                    drawActorMirrored(graphics, directGraphics, 0, 25, player.posX + 24, player.posY - 20);
                }
            }
            if (projectile[0] == player.facing) {
                drawActorMirrored(graphics, directGraphics, 0, 49, projectile[1] - (frameW[0][49] >> 1), projectile[2] + frameH[0][49]);
            }
        }
        // The enemy missile uses sheet 1, frame 7, mirrored when moving left, 5 pixels higher than
        // its y.
        if (projectile[3] > 0) {
            drawActor(graphics, 1, 7, projectile[4] + (frameW[1][7] >> 1), projectile[5] + frameH[1][7] - 5);
        } else if (projectile[3] < 0) {
            drawActorMirrored(graphics, directGraphics, 1, 7, projectile[4] - (frameW[1][7] >> 1), projectile[5] + frameH[1][7] - 5);
        }
        graphics.translate(-shakeX, -shakeY);
    }

    /**
     * The bar is drawn at (hudX, hudY). The health row always shows five pips, lit for each point
     * of health.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        graphics.translate(hudX, hudY);
        graphics.drawImage(uiTiles[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 16; i < 64; i += 16) {
            graphics.drawImage(uiTiles[1], i, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(uiTiles[2], 64, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[1], 80, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[1], 96, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[27], 112, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(uiTiles[3], 4, 8, Graphics.VCENTER | Graphics.LEFT);
        for (int i = 0; i < 5; i++) {
            // health is shown as 5 pips.
            if (i < player.health) {
                graphics.drawImage(uiTiles[4], 14 + i * 13, 8, Graphics.VCENTER | Graphics.LEFT);
            } else {
                graphics.drawImage(uiTiles[5], 14 + i * 13, 8, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        // With knives on, the knife icon and the count drawn as tile 7 + usesLeft are shown;
        // otherwise the single tile 18.
        if (useKnives) {
            graphics.drawImage(uiTiles[17], 81, 8, Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(uiTiles[6], 107, 8, Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(uiTiles[7 + player.usesLeft], 116, 8, Graphics.VCENTER | Graphics.LEFT);
        } else {
            graphics.drawImage(uiTiles[18], 102, 8, Graphics.VCENTER | Graphics.HCENTER);
        }
        graphics.translate(-hudX, -hudY);
    }

    /**
     * Fills the whole 176-pixel room, then floor, spike rows, tiles and room extras, so tiles
     * cover the spikes.
     */
    private void drawMap(Graphics graphics, byte[][] map, int stage) {
        graphics.translate(shakeX, shakeY);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
        drawFloor(graphics, stage);
        if (groundStab != null) {
            for (int k = 0; k < groundStab[2]; k++) {
                // + binds tighter than <<, so x is (column + k) × 16.
                graphics.drawImage(mapTiles[41], groundStab[0] + k << 4, (groundStab[1] << 4) + (1 - groundStab[3] << 3), Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (skyStab != null) {
            for (int k = 0; k < skyStab[2]; k++) {
                graphics.drawImage(mapTiles[53], skyStab[0] + k << 4, skyStab[1] << 4, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Only cells in view are drawn: camX -8 gives startCol 0 and columns 0 to 8, camY -64
        // gives startRow 4 and rows 4 to 10; nine cells cover 128 pixels plus the one partly
        // shown.
        int startRow = (-camY >> 4);
        int startCol = (-camX >> 4);
        for (int row = startRow; row < 11 && row < startRow + 9; row++) {
            for (int col = startCol; col < 11 && col < startCol + 9; col++) {
                switch (map[row][col]) {
                    case -1:
                        break;
                    default:
                        graphics.drawImage(mapTiles[map[row][col]], col * 16, row * 16, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
        }
        drawMapExtras(graphics, stage);
        graphics.translate(-shakeX, -shakeY);
    }

    /**
     * Only room 26 has extra tiles, drawn on top of its map.
     */
    private void drawMapExtras(Graphics graphics, int index) {
        switch (index) {
            case 26:
                graphics.drawImage(mapTiles[0], 16, 128, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(mapTiles[6], 16, 144, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Rooms 21 to 25 get a floor band starting at y 96; every other room fills from y 16 down.
     */
    private void drawFloor(Graphics graphics, int stage) {
        int py;
        switch (stage) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                for (int px = 0; px < MAP_WIDTH; px += 16) {
                    graphics.drawImage(mapTiles[27], px, 96, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(mapTiles[33], px, 112, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(mapTiles[28], px, 128, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(mapTiles[34], px, 144, Graphics.TOP | Graphics.LEFT);
                }
                break;
            default:
                for (int px = 0; px < MAP_WIDTH; px += 16) {
                    graphics.drawImage(mapTiles[26], px, 16, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(mapTiles[27], px, 32, Graphics.TOP | Graphics.LEFT);
                    for (py = 48; py < 128; py += 16) {
                        graphics.drawImage(mapTiles[33], px, py, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawImage(mapTiles[28], px, 128, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(mapTiles[34], px, 144, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }

    /**
     * The bar length is timer × 1920 / 1500: 32 pixels at timer 25, 64 at timer 50, when run()
     * leaves this screen.
     */
    private void drawLoadingBar(Graphics graphics) {
        graphics.drawImage(logoImage, SCREEN_SIZE >> 1, SCREEN_SIZE >> 1, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(0x626466);
        graphics.drawRect(31, SCREEN_SIZE - 10, 65, 2);
        graphics.setColor(0x0000AB9D);
        graphics.drawRect(32, SCREEN_SIZE - 9, (timer * 64 * 30) / WAIT_MS, 0);
    }

    private void drawTitle(Graphics graphics) {
        graphics.drawImage(titleImage, SCREEN_SIZE >> 1, SCREEN_SIZE >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Each tick runs one step of the current screen, repaints synchronously, then sleeps for the
     * rest of 30 ms; an exception ends the loop and so the game thread.
     */
    public void run() {
        try {
            while (true) {
                // While running is false the loop does no ticking and no repaint.
                if (running) {
                    frameStart = System.currentTimeMillis();
                    switch (screen) {
                        case -1:
                            setScreen((byte) 0);
                            break;
                        case 0:
                            // 66 ticks of at least 30 ms keep the title up for about two seconds.
                            if (timer < 66) {
                                timer++;
                            } else {
                                setScreen((byte) 1);
                            }
                            break;
                        case 1:
                            // 50 ticks, which drawLoadingBar shows filling.
                            if (timer < 50) {
                                timer++;
                            } else {
                                setScreen((byte) 3);
                            }
                            break;
                        case 3:
                            // The menu timer cycles from 0 to 399 and only drives the frame of the
                            // small menu animation.
                            timer++;
                            timer %= 400;
                            break;
                        case 4:
                            updateGame();
                            break;
                        case 8:
                            tickCountdown();
                            break;
                        case 12:
                            // The ending stops counting at 120; keyPressed leaves the screen.
                            if (timer < 120) {
                                timer++;
                            }
                            break;
                        case 13:
                            // The story lasts 80 ticks and then play starts, and leaving screen 13
                            // loads the room.
                            if (timer < 80) {
                                timer++;
                            } else {
                                setScreen((byte) 4);
                            }
                            break;
                        case 14:
                            // Game over counts down from 40 to 0 and holds; drawGameOver flashes
                            // on fixed values of timer.
                            if (timer > 0) {
                                timer--;
                            }
                            if (timer == 1) {
                            }
                            break;
                    }
                    this.repaint();
                    this.serviceRepaints();
                    System.gc();
                    // frameStart is reused for the elapsed time; a tick longer than 30 ms is not
                    // made up.
                    frameStart = System.currentTimeMillis() - frameStart;
                    if (frameStart < 30) {
                        try {
                            Thread.sleep(30L - frameStart);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts animCounter down once per tick and then enters play; setScreen loads the new room
     * when it leaves screen 8. The length is whatever setScreen(8) set, 5 or 15 for most types,
     * while type 0 edge exits leave animCounter as it was.
     */
    private void tickCountdown() {
        timer++;
        timer %= 9;
        if (warps[doorIndex * 8 + 1] == 1) {
            if (animCounter > 0) {
                animCounter--;
            } else {
                setScreen((byte) 4);
            }
        } else {
            if (animCounter > 0) {
                animCounter--;
            } else {
                setScreen((byte) 4);
            }
        }
    }

    /**
     * The camera moves 8 pixels per tick toward the player. x stays between 0 and -48 (a 176-pixel
     * map in a 128-pixel view), and y between 0 and -64. keyPressed holds the same lock, so a
     * key's work never runs half way through a tick.
     */
    private synchronized void updateGame() {
        // Each axis is pushed toward one end by which half of the room the player is in, not to
        // the exact position: at posX 100 camX goes 0, -8 … -48 over six ticks and the view shows
        // x 48 to 175; at posX 88 exactly it does not move.
        if (player.posX > 88 && camX > -48) {
            camX -= 8;
        }
        if (player.posX < 88 && camX < 0) {
            camX += 8;
        }
        if (player.posY > 96 && camY > -64) {
            camY -= 8;
        }
        if (player.posY <= 96 && camY < 0) {
            camY += 8;
        }
        if (messageTimer > 0) {
            messageTimer--;
        }
        // Play wraps timer at 30, which paces the spike rows below.
        timer++;
        timer %= 30;
        // Only the next dialog in order is checked, on its room and cell; fireHeld is cleared so a
        // held key does not keep moving the player under the message.
        if (dialogs != null && levelId == dialogTriggers[dialogIndex * 3]) {
            if (player.posX >> 4 == dialogTriggers[dialogIndex * 3 + 1] && player.posY >> 4 == dialogTriggers[dialogIndex * 3 + 2]) {
                message = dialogs[dialogIndex];
                fireHeld = false;
                showingMessage = true;
            }
        }
        if (skyStab != null) {
            if (timer % 2 == 1) {
                // This spike row steps one row every second tick and cycles over 22 rows. Rows 11 to
                // 21 lie below the 11-row map, so it is off the map for half of its 44-tick cycle.
                // It kills on the player's row or the row above.
                skyStab[1] = (skyStab[1] + 1) % 22;
            }
            if (player.posX >> 4 >= skyStab[0] && player.posX >> 4 < skyStab[0] + skyStab[2]) {
                if ((player.posY >> 4) - 1 == skyStab[1] || player.posY >> 4 == skyStab[1]) {
                    player.health = 0;
                    player.remainingTicks = 0;
                    player.setAction(Fighter.DEAD);
                }
            }
        }
        if (groundStab != null) {
            if (timer == 0) {
                // This spike row flips every 30 ticks and harms only in state 1; drawMap draws it 8
                // pixels lower in state 0.
                groundStab[3] = 1 - groundStab[3];
            }
            if (groundStab[3] == 1 && player.posX >> 4 >= groundStab[0] && player.posX >> 4 < groundStab[0] + groundStab[2]) {
                if (player.posY >> 4 == groundStab[1]) {
                    player.health = 0;
                    player.remainingTicks = 0;
                    player.setAction(Fighter.DEAD);
                }
            }
        }
        // The knife moves 16 pixels a tick. Near a wall or a room edge it snaps to 6 pixels past
        // the centre of its cell and stops on the following tick.
        if (projectile[0] != 0) {
            // The x < 32 and x >= 144 guards keep the next column looked at within 1 to 9, so the
            // tileMap read stays in range.
            if ((projectile[1] < 32 && projectile[0] < 0) || (projectile[1] >= 144 && projectile[0] > 0) || (tileMap[projectile[2] >> 4][(projectile[1] >> 4) + projectile[0]] >= 0 && tileMap[projectile[2] >> 4][(projectile[1] >> 4) + projectile[0]] <= 23)) {
                // Example: a knife at x 100 moving right into a blocking column 7 snaps to 96 + 8
                // + 6 = 110, and on the next tick it is already there, so it is removed.
                if (projectile[1] == (projectile[1] >> 4 << 4) + 8 + 6 * projectile[0]) {
                    projectile[0] = 0;
                } else {
                    projectile[1] = (projectile[1] >> 4 << 4) + 8 + 6 * projectile[0];
                }
            } else {
                projectile[1] += projectile[0] << 4;
            }
        }
        // The enemy missile moves 16 pixels a tick while x stays within -300 to 400 and is cleared
        // outside it; loadLevel starts x at 500, so it starts cleared.
        if (Math.abs(projectile[4] - 50) <= 350) {
            projectile[4] += projectile[3] << 4;
        } else {
            projectile[3] = 0;
        }
        if (projectile[3] != 0) {
            if (player.currentAction != Fighter.DEAD && player.currentAction != Fighter.SQUATMOVE && player.currentAction != Fighter.SQUAT) {
                // A throw hits when it is within 7 pixels horizontally and lies between 25 pixels
                // above the player's feet and the feet. It empties health, so every hit is lethal.
                // Players in actions 28, 8 or 4 are not hit.
                if (Math.abs(projectile[4] - player.posX) <= 7 && (projectile[5] > player.posY - 25) && (projectile[5] < player.posY)) {
                    projectile[3] = 0;
                    player.health = 0;
                    player.setAction(Fighter.DEAD);
                }
            }
        }
        // With no action running, a held key is applied again; otherwise frames 0, 4 and 40 settle
        // into their idle actions.
        if (player.remainingTicks <= 0) {
            if (fireHeld) {
                handleLevelInput();
            } else if (player.currentFrame == 0) {
                player.setAction(STATE_IDLE);
            } else if (player.currentFrame == 4) {
                player.setAction(Fighter.STANDR);
            } else if (player.currentFrame == 40) {
                player.setAction(STATE_SQUAT);
            } else if (player.currentAction == Fighter.UPSTAIRS || player.currentAction == Fighter.DOWNSTAIRS) {
                // On stairs the frame stays only where the cell has both stair bits and no bit
                // from 8 up; otherwise the frame returns to 0.
                if ((collisionMap[10 - (player.posY >> 4)][player.posX >> 4] & 0x10) == 0 || (collisionMap[10 - (player.posY >> 4)][player.posX >> 4] & 8) == 0 || (collisionMap[10 - (player.posY >> 4)][player.posX >> 4] & (~0xFF)) != 0) {
                    player.currentFrame = 0;
                }
            }
        } else if (player.remainingTicks > 0) {
            if (fireHeld) {
                handleLevelInput();
            }
            player.tick();
        }
        // A finished player, which Fighter reports through done, ends in the game-over screen.
        if (player.done) {
            setScreen((byte) 14);
        }
        // Only enemies strictly inside the room's width are updated; others stay where they are.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].posX > 0 && sprites[i].posX < MAP_WIDTH) {
                if (sprites[i].done) {
                    // A dead fighter whose record is still live drops to the first blocking cell
                    // below it, and its record type is negated so loadLevel later brings it back
                    // as a corpse; the negation also makes this run once.
                    if (spawnData[i << 2] > 0) {
                        while (sprites[i].posY < MAP_HEIGHT) {
                            if (sprites[i].posX >= MAP_WIDTH || sprites[i].posX <= 0) {
                                continue;
                            }
                            if (tileMap[sprites[i].posY >> 4][sprites[i].posX >> 4] >= 0 && tileMap[sprites[i].posY >> 4][sprites[i].posX >> 4] <= 23) {
                                break;
                            }
                            sprites[i].posY += 16;
                        }
                        spawnData[i << 2] = (byte) -spawnData[i << 2];
                    }
                } else {
                    // Mode 1 fighters only throw: whenever the missile is out of range they start
                    // an attack again, and they never walk.
                    if (sprites[i].mode == 1) {
                        if (Math.abs(projectile[4] - 50) > 350) {
                            sprites[i].setAction((byte) STATE_ATTACK);
                        }
                        if (sprites[i].remainingTicks > 0) {
                            sprites[i].tick();
                        }
                    } else {
                        updateEnemyAI(i);
                    }
                    resolveEnemyHit(i);
                    if (!(sprites[i].posX <= 0 || sprites[i].posX >= MAP_WIDTH)) {
                        // Keeps enemies at least 24 pixels from an edge column whose cell above
                        // their feet holds tile 0 to 18.
                        if (sprites[i].posX < 24 && tileMap[(sprites[i].posY >> 4) - 1][sprites[i].posX >> 4] >= 0 && tileMap[(sprites[i].posY >> 4) - 1][sprites[i].posX >> 4] <= 18) {
                            sprites[i].posX = 24;
                        }
                        if (sprites[i].posX > 152 && tileMap[(sprites[i].posY >> 4) - 1][sprites[i].posX >> 4] >= 0 && tileMap[(sprites[i].posY >> 4) - 1][sprites[i].posX >> 4] <= 18) {
                            sprites[i].posX = 152;
                        }
                    }
                }
            }
        }
        // Warp records on the player's cell are applied in order; an exit returns at once so no
        // later record is applied this tick.
        for (int i = 0; i < warps.length; i += 8) {
            if (player.posX >> 4 == warps[i + 2] && player.posY >> 4 == warps[i + 3]) {
                if (warps[i + 1] == 0) {
                    prevLevelId = levelId;
                    doorIndex = warps[i];
                    levelId = warps[i + 4];
                    spawnIndex = warps[i + 5];
                    setScreen((byte) 8);
                    return;
                }
                if (warps[i + 1] == 14) {
                    // Only a living player is killed here; with health already 0 the cell has no
                    // effect.
                    if (player.health > 0) {
                        player.health = 0;
                        player.remainingTicks = 0;
                        player.setAction(Fighter.DEAD);
                        return;
                    }
                } else if (warps[i + 1] == 15) {
                    // The checkpoint is the first room of the player's section: rooms 0 to 2 and
                    // 20 give 0, 3 to 12 and 21 to 23 give 3, 13 to 17, 24 and 25 give 13, 18, 19
                    // and 26 give 18. For example room 22 saves 3; a room matching none keeps the
                    // old value.
                    saveSlots[SLOT_THIRD] = progress;
                    if (levelId < 3 || levelId == 20) {
                        saveSlots[SLOT_FIRST] = 0;
                    } else if (levelId < 13 || levelId == 21 || levelId == 22 || levelId == 23) {
                        saveSlots[SLOT_FIRST] = 3;
                    } else if (levelId < 18 || levelId == 24 || levelId == 25) {
                        saveSlots[SLOT_FIRST] = 13;
                    } else if (levelId < 20 || levelId == 26) {
                        saveSlots[SLOT_FIRST] = 18;
                    }
                    updateSaveRecords();
                    if (recordStore != null) {
                        closeStore();
                    }
                    setScreen((byte) 12);
                }
            }
        }
    }

    /**
     * Applies three kinds of hit: the knife on this enemy, the player's stab on it, and its strike
     * on the player.
     */
    private void resolveEnemyHit(int i) {
        if (projectile[0] != 0) {
            // The knife hits an enemy within 7 pixels horizontally, provided the knife row lies
            // from 2 rows above the enemy's feet row down to that row.
            if ((projectile[2] >> 4) - (sprites[i].posY >> 4) + 2 >= 0 && (projectile[2] >> 4) <= (sprites[i].posY >> 4)) {
                if (Math.abs(projectile[1] - sprites[i].posX) <= 7) {
                    projectile[0] = 0;
                    sprites[i].health = 0;
                    sprites[i].setAction(Fighter.DEAD);
                }
            }
        }
        if (player.armed && sprites[i].currentAction != Fighter.DAMAGED && sprites[i].currentAction != Fighter.DEAD) {
            // Reach in front of the player: facing 1 at x 40 hits enemies from x 43 to 66, and from
            // x 29 an enemy that faces him.
            if (player.facing * (sprites[i].posX - player.facing * 6 - player.posX) <= 20 && player.facing * (sprites[i].posX - sprites[i].facing * 7 - (player.posX - player.facing * 4)) >= 0) {
                // The stab also needs the player's feet within 2 × mode pixels above the enemy's,
                // so 4 pixels for mode 2.
                if (player.posY <= sprites[i].posY && player.posY >= sprites[i].posY - (sprites[i].mode << 1)) {
                    // A stab from behind (same facing) costs 2 health, from the front 1.
                    if (sprites[i].facing == player.facing) {
                        sprites[i].health -= 2;
                    } else {
                        sprites[i].health--;
                    }
                    if (sprites[i].health > 0) {
                        sprites[i].foundEnemy = true;
                        sprites[i].canPatrol = true;
                        sprites[i].setAction(Fighter.DAMAGED);
                    } else {
                        sprites[i].setAction(Fighter.DEAD);
                    }
                    // armed is cleared on the first enemy hit, so one swing damages at most one
                    // enemy, the first in sprites order.
                    player.armed = false;
                }
            }
        }
        if (sprites[i].armed && player.currentAction != Fighter.DAMAGED && player.currentAction != Fighter.DEAD) {
            // Enemy reach: facing 1 at x 100 hits a player from x 87 to 127 when the player faces
            // left, or from 101 to 127 when the player faces right.
            if (sprites[i].facing * (player.posX - sprites[i].facing * 7 - sprites[i].posX) <= 20 && sprites[i].facing * (player.posX - player.facing * 7 - (sprites[i].posX - sprites[i].facing * 6)) >= 0) {
                player.health--;
                if (player.health > 0) {
                    // In jumps, stairs, climbing actions and the listed moving actions the player
                    // loses health but keeps the current action.
                    if (player.currentAction != Fighter.JUMP && player.currentAction != Fighter.UPSTAIRS && player.currentAction != Fighter.DOWNSTAIRS && !(player.currentAction >= Fighter.CLIMB || player.currentAction == Fighter.MOVEDOWN || player.currentAction == Fighter.JUMPDOWN || player.currentAction == Fighter.RUNL || player.currentAction == Fighter.RUNR || player.currentAction == Fighter.RUNDOWN)) {
                        player.setAction(Fighter.DAMAGED);
                    }
                } else {
                    player.setAction(Fighter.DEAD);
                }
                sprites[i].armed = false;
            }
        }
    }

    /**
     * Spots the player, dies to a drop from above, chases and attacks, and otherwise patrols right
     * until blocked.
     */
    private void updateEnemyAI(int i) {
        int col;
        if (!sprites[i].foundEnemy) {
            // Spotting needs the player strictly ahead on the same posY, and a row two cells above
            // the feet with no blocking tile from the enemy's column up to the player's; for
            // example from column 3 to 6 it checks columns 3, 4 and 5.
            if (sprites[i].facing * (player.posX - sprites[i].posX) > 0) {
                if (sprites[i].posY == player.posY) {
                    col = sprites[i].posX >> 4;
                    while (col != player.posX >> 4) {
                        if (tileMap[(sprites[i].posY >> 4) - 2][col] > 23 || tileMap[(sprites[i].posY >> 4) - 2][col] < 0) {
                            col += sprites[i].facing;
                        } else {
                            break;
                        }
                    }
                    if (col == player.posX >> 4) {
                        sprites[i].foundEnemy = true;
                        sprites[i].canPatrol = true;
                    }
                }
            }
        }
        // A player dropping onto the enemy's column within 16 × mode pixels above its feet kills
        // it at once, 32 pixels for mode 2.
        if (player.currentAction == Fighter.MOVEDOWN || player.currentAction == Fighter.JUMPDOWN || player.currentAction == Fighter.SQUATDOWN || player.currentAction == Fighter.RUNDOWN) {
            if (player.posX >> 4 == sprites[i].posX >> 4 && player.posY >= sprites[i].posY - (sprites[i].mode << 4) && player.posY <= sprites[i].posY) {
                sprites[i].setAction(Fighter.DEAD);
            }
        }
        if (sprites[i].foundEnemy && sprites[i].currentAction != STATE_ATTACK && player.currentAction != Fighter.DEAD) {
            // The chase ends when the player leaves the enemy's posY, though the enemy still turns
            // to face this tick.
            if (player.posY != sprites[i].posY) {
                sprites[i].foundEnemy = false;
            }
            if (player.posX > sprites[i].posX) {
                sprites[i].facing = 1;
            } else if (player.posX < sprites[i].posX) {
                sprites[i].facing = -1;
            }
            // The attack starts when the player is 7 to 31 pixels ahead: facing 1 at x 100 means
            // player x 107 to 131.
            if (sprites[i].currentAction != Fighter.DAMAGED && sprites[i].facing * (player.posX - sprites[i].facing * 7 - sprites[i].posX) <= 24 && sprites[i].facing * (player.posX - sprites[i].facing * 7 - sprites[i].posX) >= 0) {
                sprites[i].setAction((byte) STATE_ATTACK);
            }
        }
        // A running action is stepped first; only when it ends does an alerted enemy walk again,
        // snapping to the cell centre and idling when blocked.
        if (sprites[i].remainingTicks > 0) {
            sprites[i].tick();
        } else if (sprites[i].canPatrol) {
            sprites[i].setAction(Fighter.MOVER);
            if (sprites[i].meetBlock()) {
                sprites[i].remainingTicks = 0;
                sprites[i].posX = (sprites[i].posX >> 4 << 4) + 8;
                sprites[i].setAction(STATE_IDLE);
            }
        }
    }

    /**
     * First releases or loads what the current screen owned, then zeroes timer, then prepares the
     * target; prevScreen records the screen being left.
     */
    private void setScreen(byte target) {
        switch (screen) {
            case 0:
                titleImage = null;
                break;
            case 1:
                timer = 0;
                logoImage = null;
                break;
            case 3:
                // Continue: menu art is dropped, loadAssets resets the run, and the checkpoint
                // room and progress are then taken from the save.
                if (target == 4) {
                    iconLeft = null;
                    iconRight = null;
                    iconUp = null;
                    iconMid = null;
                    iconDown = null;
                    animFrames = null;
                    splashImage = null;
                    loadAssets();
                    levelId = saveSlots[SLOT_FIRST];
                    prevLevelId = levelId;
                    progress = saveSlots[SLOT_THIRD];
                    loadLevel(levelId);
                    animCounter = 0;
                } else if (target == 13) {
                    splashImage = null;
                    iconLeft = null;
                    iconRight = null;
                    iconUp = null;
                    iconMid = null;
                    iconDown = null;
                    animFrames = null;
                    loadAssets();
                }
                break;
            // The next room is loaded here, after the change animation, which needed the old
            // room's data.
            case 8:
                doorImage = null;
                loadLevel(levelId);
                break;
            // Quitting to the menu unloads the run; going back to play also ends here, and
            // animCounter is set to 15 either way.
            case 10:
                if (target == 3) {
                    unloadLevel();
                }
                animCounter = 15;
                break;
            case 12:
                unloadLevel();
                break;
            case 13:
                loadLevel(levelId);
                break;
            // Leaving game over saves the checkpoint first, then either unloads or restarts at the
            // checkpoint with 3 health and 3 knives.
            case 14:
                saveSlots[SLOT_THIRD] = progress;
                if (levelId < 3 || levelId == 20) {
                    saveSlots[SLOT_FIRST] = 0;
                } else if (levelId < 13 || levelId == 21 || levelId == 22 || levelId == 23) {
                    saveSlots[SLOT_FIRST] = 3;
                } else if (levelId < 18 || levelId == 24 || levelId == 25) {
                    saveSlots[SLOT_FIRST] = 13;
                } else if (levelId < 20 || levelId == 26) {
                    saveSlots[SLOT_FIRST] = 18;
                }
                updateSaveRecords();
                if (recordStore != null) {
                    closeStore();
                }
                if (target == 3) {
                    unloadLevel();
                } else if (target == 4) {
                    spawnIndex = 0;
                    levelId = saveSlots[SLOT_FIRST];
                    prevLevelId = levelId;
                    progress = saveSlots[SLOT_THIRD];
                    player.done = false;
                    player.health = 3;
                    player.usesLeft = 3;
                    // Room 0 is treated as a new game so loadLevel uses the fixed starting spot.
                    if (levelId == 0) {
                        newGame = true;
                    }
                    loadLevel(levelId);
                }
                break;
        }
        // Zeroed for every target before the target's own setup presets it.
        timer = 0;
        switch (target) {
            case 0:
                titleImage = ImageUtil.loadImage("first");
                break;
            case 1:
                logoImage = ImageUtil.loadImage("logo");
                break;
            case 3:
                // The menu timer starts at 112, so the first animation frame is 112 % 3 = 1.
                timer = 112;
                useKnives = false;
                cursor = 0;
                splashImage = ImageUtil.loadImage("splash");
                Image image = ImageUtil.loadImage("menucell");
                iconLeft = cropImage(image, 84, 50, 15, 15);
                iconRight = cropImage(image, 67, 51, 15, 15);
                iconUp = cropImage(image, 98, 48, 16, 21);
                iconMid = cropImage(image, 105, 48, 16, 21);
                iconDown = cropImage(image, 112, 48, 16, 21);
                animFrames = new Image[COUNT_FRAMES];
                animFrames[0] = cropImage(image, 28, 49, 10, 16);
                animFrames[1] = cropImage(image, 38, 49, 10, 16);
                animFrames[2] = cropImage(image, 48, 49, 10, 16);
                image = null;
                System.gc();
                break;
            case 4:
                moveMask = 0;
                gameAction = 0;
                lastKey = 0;
                break;
            case SCREEN_HELP:
            case 6:
                cursor = 0;
                break;
            case 8:
                // A player who enters a room change with health 0 arrives with 1.
                if (player.health == 0) {
                    player.health = 1;
                }
                // The edge of the room left decides doorDir for type 0 exits: a row above 10 gives
                // -1, a row below 1 gives 1.
                if (warps[doorIndex * 8 + 1] == 0 && warps[doorIndex * 8 + 3] > 10) {
                    shakeY = 0;
                    doorDir = -1;
                } else if (warps[doorIndex * 8 + 1] == 0 && warps[doorIndex * 8 + 3] < 1) {
                    shakeY = 0;
                    doorDir = 1;
                } else if (warps[doorIndex * 8 + 1] == 12) {
                    shakeY = 0;
                    doorDir = -1;
                    animCounter = 5;
                } else if (warps[doorIndex * 8 + 1] == 13) {
                    shakeY = 0;
                    doorDir = 1;
                    animCounter = 5;
                } else if (warps[doorIndex * 8 + 1] >= 3 && warps[doorIndex * 8 + 2] == 9) {
                    doorImage = ImageUtil.loadImage("door");
                    shakeX = 0;
                    doorDir = -1;
                    animCounter = 15;
                    player.facing = 1;
                } else if (warps[doorIndex * 8 + 1] >= 3 && warps[doorIndex * 8 + 2] == 1) {
                    doorImage = ImageUtil.loadImage("door");
                    shakeX = 0;
                    doorDir = 1;
                    animCounter = 15;
                    player.facing = -1;
                } else if (warps[doorIndex * 8 + 1] == 2 && warps[doorIndex * 8 + 2] == 10) {
                    shakeX = 0;
                    doorDir = -1;
                    animCounter = 5;
                    player.facing = 1;
                } else if (warps[doorIndex * 8 + 1] == 2 && warps[doorIndex * 8 + 2] == 0) {
                    shakeX = 0;
                    doorDir = 1;
                    animCounter = 5;
                    player.facing = -1;
                } else if (warps[doorIndex * 8 + 1] == 1) {
                    if (player.posX >> 4 == warps[doorIndex * 8 + 2]) {
                        doorDir = 1;
                        player.facing = 1;
                    } else if ((player.posX >> 4) - 1 == warps[doorIndex * 8 + 2]) {
                        doorDir = -1;
                        player.facing = -1;
                    }
                    animCounter = 5;
                }
                break;
            case 10:
                resetMenu();
                break;
            case 13:
                animCounter = 0;
                cursor = 1;
                break;
            case 14:
                timer = 40;
                break;
        }
        prevScreen = screen;
        screen = target;
    }

    /**
     * The new image starts as fully transparent ARGB 0, and drawing the source at (-x, -y) puts
     * the chosen area at its origin: iconLeft is the 15 × 15 area from (84, 50).
     */
    private Image cropImage(final Image source, final int x, final int y, final int width, final int height) {
        Image cropped = DirectUtils.createImage(width, height, 0);
        cropped.getGraphics().drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
        return cropped;
    }

    /**
     * Drops the run's images and room data and clears progress, items and the room numbers, so the
     * next start begins from nothing.
     */
    private void unloadLevel() {
        sprites = null;
        actorSprites[0] = null;
        actorSprites[1] = null;
        actorSprites[2] = null;
        uiTiles = null;
        tileMap = null;
        warps = null;
        collisionMap = null;
        pickups = null;
        chestData = null;
        progress = 0;
        items[0] = 0;
        items[1] = 0;
        items[2] = 0;
        items[3] = 0;
        System.gc();
        levelId = 0;
        prevLevelId = levelId;
        useKnives = false;
    }

    /**
     * The pause menu always opens on its first row, scrolled to the top, with the item box closed.
     */
    private void resetMenu() {
        menuScroll = 0;
        cursor = 0;
        menuIndex = 0;
        subMenuOpen = false;
    }

    /**
     * Sets up a run: resets room, dialog and item state, cuts the 31 UI tiles, creates the player,
     * copies tables out of GameData and restores enemies and pickups taken earlier.
     */
    private void loadAssets() {
        levelId = 0;
        prevLevelId = levelId;
        spawnIndex = 0;
        useKnives = false;
        dialogIndex = 0;
        // Keeps bits 0 to 15, the opened-door bits, and drops the key-choice bits from 16 up.
        progress &= 0xFFFF;
        items = new byte[] { 0, 0, 0, 0 };
        // Every run starts with one item in slot 0.
        items[0] = 1;
        System.gc();
        mapTiles = ImageUtil.splitImage("mapcell", 16, 16);
        uiTiles = new Image[31];
        GameData data = getData();
        System.gc();
        Image image = ImageUtil.loadImage("menucell");
        for (int i = 0; i < uiTiles.length; i++) {
            // Each tile is the uiTileW × uiTileH crop at (uiTileX, uiTileY) of the menucell sheet.
            uiTiles[i] = DirectUtils.createImage(data.uiTileW[i], data.uiTileH[i], 0);
            uiTiles[i].getGraphics().drawImage(image, -data.uiTileX[i], -data.uiTileY[i], Graphics.TOP | Graphics.LEFT);
        }
        image = null;
        System.gc();
        player = new Fighter((byte) 0);
        // These arrays stay reachable through the fields after releaseData drops the cache.
        dialogs = data.keyHintTexts;
        dialogTriggers = data.actionTable;
        frameOffX = data.xOffsetTable;
        frameOffY = data.yOffsetTable;
        frameW = data.spriteWidthTable;
        frameH = data.spriteHeightTable;
        // 恢复被取反的敌人类型
        for (int i = 0; i < GameData.stageTable.length; i++) {
            if (GameData.stageTable[i] != null) {
                for (int k = 0; k < GameData.stageTable[i].length; k = k + 4) {
                    // Only every fourth byte, the type, is made positive again, which revives
                    // fighters negated when they died.
                    GameData.stageTable[i][k] = (byte) Math.abs(GameData.stageTable[i][k]);
                }
            }
        }
        // 恢复被取反的物品类型
        for (int i = 0; i < GameData.chestTable.length; i++) {
            if (GameData.chestTable[i] != null) {
                for (int k = 0; k < GameData.chestTable[i].length; k = k + 3) {
                    // Every third byte, the pickup type, is made positive again, so pickups taken
                    // earlier can be found once more.
                    GameData.chestTable[i][k] = (byte) Math.abs(GameData.chestTable[i][k]);
                }
            }
        }
        // 释放数据缓冲区
        releaseData();
        System.gc();
        // The player sheet is loaded once and kept until unloadLevel.
        if (actorSprites[0] == null) {
            actorSprites[0] = ImageUtil.loadImage(String.valueOf(0));
        }
    }

    /**
     * Loads room level: clears hazards and missiles, reads its collision and tile rows, places the
     * player and builds the enemy and spike lists from spawnData.
     */
    private void loadLevel(int level) {
        groundStab = null;
        skyStab = null;
        // The enemy missile starts at x 500, outside its 400 limit, so it starts inactive and mode
        // 1 enemies throw at once.
        projectile = new int[] { 0, -1, -1, 0, 500, -1 };
        // A new LevelData is made on every call and only this room's row is kept.
        collisionMap = new LevelData().collisionMaps[level];
        System.gc();
        // Each room is 121 bytes in mapdata: room 3 starts at 363, and row r at 363 + 11r.
        tileMap = readMapRows("/mapdata.png", level * 11 * 11, (byte) 11, (byte) 11);
        GameData data = getData();
        if (pickups != null) {
            if (screen == 4) {
                GameData.chestTable[prevLevelId] = pickups;
            }
        }
        if (spawnData != null) {
            if (screen == 4) {
                GameData.stageTable[prevLevelId] = spawnData;
            }
        }
        //初始化敌人
        spawnData = GameData.stageTable[level];
        sprites = null;
        // warps now becomes the new room's table; drawRoomChange has already finished with the old
        // one.
        warps = data.eventTable[level];
        pickups = GameData.chestTable[level];
        // 新游戏
        if (newGame) {
            newGame = false;            
            // A new game always starts at x 40, feet at y 112, standing.
            player.posX = 40;
            player.posY = SCREEN_SIZE - 16;
            player.currentFrame = 0;
            // 载入游戏
        } else {
            // Arrival is the centre of the cell in the spawn record: column 2 and row 9 give x 40,
            // y 144.
            player.posX = (warps[spawnIndex * 8 + 6] << 4) + 8;
            player.posY = warps[spawnIndex * 8 + 7] << 4;
            // Arriving through an edge exit uses frame 40 on row 10 (y 160) and 29 otherwise;
            // other arrivals keep a crouch if the frame was 39 to 41.
            if (warps[spawnIndex * 8 + 1] == 0) {
                if (player.posY == 160) {
                    player.currentFrame = 40;
                } else {
                    player.currentFrame = 29;
                }
            } else if (player.currentFrame == 40 || player.currentFrame == 41 || player.currentFrame == 39) {
                player.currentFrame = 40;
            } else {
                player.currentFrame = 0;
            }
        }

        player.remainingTicks = 0;
        releaseData();
        if (spawnData.length > 0) {
            for (int idx = 0; idx < spawnData.length >> 2; idx++) {
                // Spawn records are 4 bytes: type, column, row, facing. Types 4 and 5 are spikes
                // and end the fighter list, because sprites is sized to the index of the first of
                // them. Every fighter record must therefore precede any spikes record, or
                // sprites[idx] below is out of range. Records fighter, fighter, spikes give length
                // 2. With no spikes, every record gets a slot.
                if (spawnData[idx << 2] > 3) {
                    sprites = new Fighter[idx];
                    break;
                } else if (idx == (spawnData.length >> 2) - 1) {
                    sprites = new Fighter[idx + 1];
                }
            }
        } else {
            sprites = new Fighter[0];
        }
        // Types 4 and 5 become spike rows whose fourth byte is their width, not a facing.
        for (int idx = 0; idx < spawnData.length >> 2; idx++) {
            if (spawnData[idx << 2] == 5) {
                skyStab = new int[3];
                skyStab[0] = spawnData[(idx << 2) + 1];
                skyStab[1] = spawnData[(idx << 2) + 2];
                skyStab[2] = spawnData[(idx << 2) + 3];
            } else if (spawnData[idx << 2] == 4) {
                groundStab = new int[4];
                groundStab[0] = spawnData[(idx << 2) + 1];
                groundStab[1] = spawnData[(idx << 2) + 2];
                groundStab[2] = spawnData[(idx << 2) + 3];
                groundStab[3] = 0;
            } else if (spawnData[idx << 2] > 0) {
                sprites[idx] = new Fighter(spawnData[idx << 2]);
                sprites[idx].facing = spawnData[(idx << 2) + 3];
                sprites[idx].posX = (spawnData[(idx << 2) + 1] << 4) + 8;
                sprites[idx].posY = spawnData[(idx << 2) + 2] << 4;
                if (actorSprites[sprites[idx].mode] == null) {
                    System.gc();
                    actorSprites[sprites[idx].mode] = ImageUtil.loadImage(String.valueOf(sprites[idx].mode));
                }
            } else {
                // A dead fighter is rebuilt from the negated type, lying in its corpse frame, 6
                // for mode 1 and 10 otherwise.
                sprites[idx] = new Fighter((byte) -spawnData[idx << 2]);
                sprites[idx].done = true;
                if (sprites[idx].mode == 1) {
                    sprites[idx].currentFrame = 6;
                } else {
                    sprites[idx].currentFrame = 10;
                }
                sprites[idx].facing = spawnData[(idx << 2) + 3];
                sprites[idx].posX = (spawnData[(idx << 2) + 1] << 4) + 8;
                sprites[idx].posY = spawnData[(idx << 2) + 2] << 4;
                if (actorSprites[sprites[idx].mode] == null) {
                    System.gc();
                    actorSprites[sprites[idx].mode] = ImageUtil.loadImage(String.valueOf(sprites[idx].mode));
                }
            }
        }
    }

    /**
     * Any release stops the repeat of a held key and clears the move mask.
     */
    public void keyReleased(final int keyCode) {
        fireHeld = false;
        moveMask = 0;
        gameAction = 0;
    }

    /**
     * Synchronized with updateGame, so a key's work never interleaves with a game tick.
     */
    public synchronized void keyPressed(final int keyCode) {
        try {
            if (running) {
                lastKey = keyCode;
                gameAction = this.getGameAction(keyCode);
            }
            switch (screen) {
                case 3:
                    if (gameAction == Canvas.UP) {
                        // Wraps over the five main-menu items: up from 0 gives 4.
                        cursor = ((cursor - 1) + MENU_QUIT + 1) % (MENU_QUIT + 1);
                    } else if (gameAction == Canvas.DOWN) {
                        cursor = (cursor + 1) % (MENU_QUIT + 1);
                    } else if (gameAction == Canvas.FIRE || keyCode == KEY_SOFT_LEFT) {
                        handleMainMenu(cursor);
                    }
                    break;
                case 4:
                    // Any other key first clears a dialog line; otherwise it is applied at once
                    // and, through fireHeld, repeated by updateGame while held.
                    if (keyCode == KEY_SOFT_LEFT) {
                        // 进入游戏暂停菜单
                        setScreen((byte) 10);
                    } else {
                        fireHeld = true;
                        if (showingMessage) {
                            message = "";
                            showingMessage = false;
                            dialogIndex++;
                            // After the last dialog both lists are dropped, which switches off the
                            // trigger check in updateGame.
                            if (dialogIndex >= dialogs.length) {
                                dialogs = null;
                                dialogTriggers = null;
                            }
                        } else {
                            handleLevelInput();
                        }
                    }
                    break;
                case SCREEN_HELP:
                    if (gameAction == Canvas.DOWN) {
                        if (cursor < helpLines.length / 8) {
                            cursor++;
                        }
                    } else if (gameAction == Canvas.UP) {
                        if (cursor > 0) {
                            cursor--;
                        }
                    }
                    // Returns to the screen that opened help, the main menu or the pause menu,
                    // each of which is set up again.
                    if (keyCode == KEY_SOFT_RIGHT) {
                        setScreen(prevScreen);
                    }
                    break;
                case 6:
                    if (gameAction == Canvas.DOWN) {
                        if (cursor < (aboutLines.length - 1) / 8) {
                            cursor++;
                        }
                    } else if (gameAction == Canvas.UP) {
                        if (cursor > 0) {
                            cursor--;
                        }
                    }
                    if (keyCode == KEY_SOFT_RIGHT) {
                        setScreen(prevScreen);
                    }
                    break;
                // The pause menu is repainted at once after each key.
                case 10:
                    handleMenuInput();
                    this.repaint();
                    this.serviceRepaints();
                    break;
                case 12:
                    // The ending can be left only after timer passes 110, once the final frame is
                    // shown.
                    if (keyCode == KEY_SOFT_LEFT || gameAction == Canvas.DOWN) {
                        if (timer > 110) {
                            setScreen((byte) 3);
                        }
                    }
                    break;
                case 14:
                    // On game over, right continues from the checkpoint and left goes to the menu;
                    // both save first in setScreen.
                    if (keyCode == KEY_SOFT_RIGHT) {
                        setScreen((byte) 4);
                    } else if (keyCode == KEY_SOFT_LEFT) {
                        setScreen((byte) 3);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works on lastKey and gameAction from keyPressed: the right soft key backs out, fire or the
     * left soft key chooses, up and down move, left and right close or open the item box.
     */
    private void handleMenuInput() {
        if (lastKey == KEY_SOFT_RIGHT) {
            if (subMenuOpen) {
                subMenuOpen = false;
            } else {
                setScreen((byte) 4);
            }
        } else if (gameAction == Canvas.FIRE || lastKey == KEY_SOFT_LEFT) {
            if (subMenuOpen) {
                // Slot 0 heals 1 and slot 1 heals 2, both capped at 5; health 3 with slot 1 gives
                // 5, health 4 gives 5. The item is used up whether or not health rose. Other slots
                // do nothing here.
                if (items[cursor] > 0) {
                    switch (cursor) {
                        case SLOT_FIRST:
                            if (player.health < 5) {
                                player.health++;
                            }
                            items[cursor]--;
                            break;
                        case SLOT_SECOND:
                            if (player.health < 4) {
                                player.health += 2;
                            } else if (player.health < 5) {
                                player.health++;
                            }
                            items[cursor]--;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                if (menuIndex == MENU_START) {
                    subMenuOpen = true;
                    cursor = SLOT_FIRST;
                } else if (menuIndex == MENU_HELP) {
                    setScreen(SCREEN_HELP);
                } else if (menuIndex == MENU_BACK) {
                    setScreen((byte) 4);
                } else if (menuIndex == MENU_ABOUT) {
                    setScreen((byte) 6);
                } else if (menuIndex == MENU_QUIT) {
                    // loading is shown on one forced repaint before the slow save and unload;
                    // drawPauseMenu clears it after that frame.
                    loading = true;
                    this.repaint();
                    this.serviceRepaints();
                    saveSlots[SLOT_THIRD] = progress;
                    if (levelId < 3 || levelId == 20) {
                        saveSlots[SLOT_FIRST] = 0;
                    } else if (levelId < 13 || levelId == 21 || levelId == 22 || levelId == 23) {
                        saveSlots[SLOT_FIRST] = 3;
                    } else if (levelId < 18 || levelId == 24 || levelId == 25) {
                        saveSlots[SLOT_FIRST] = 13;
                    } else if (levelId < 20 || levelId == 26) {
                        saveSlots[SLOT_FIRST] = 18;
                    }
                    updateSaveRecords();
                    if (recordStore != null) {
                        closeStore();
                    }
                    setScreen((byte) 3);
                } else if (menuIndex == MENU_LOAD) {
                    // Toggles useKnives and swaps the label at pauseMenu[1]. pauseMenu is
                    // static, so the label carries over to later canvases. It can be switched on
                    // only while usesLeft is above 0.
                    if (useKnives) {
                        pauseMenu[1] = "\u4f7f\u7528\u98de\u5200";
                        useKnives = false;
                    } else if (player.usesLeft > 0) {
                        pauseMenu[1] = "\u4f7f\u7528\u5315\u9996";
                        useKnives = true;
                    }
                }
            }
        } else if (gameAction == Canvas.DOWN) {
            if (subMenuOpen) {
                cursor = (cursor + 1) % MENU_COUNT;
            } else {
                // Down from row 3 with scroll 0 gives scroll 1, showing rows 1 to 4; wrapping to
                // row 0 scrolls back to 0.
                menuIndex = (menuIndex + 1) % MENU_ITEMS;
                if (menuIndex < menuScroll) {
                    menuScroll = menuIndex;
                } else if (menuIndex > menuScroll + MENU_COUNT) {
                    menuScroll = menuIndex - MENU_COUNT;
                }
            }
        } else if (gameAction == Canvas.UP) {
            if (subMenuOpen) {
                cursor = ((cursor - 1) + MENU_COUNT) % MENU_COUNT;
            } else {
                // Up from row 0 wraps to 5 and scrolls to 2, showing rows 2 to 5.
                menuIndex = ((menuIndex - 1) + MENU_ITEMS) % MENU_ITEMS;
                if (menuIndex < menuScroll) {
                    menuScroll = menuIndex;
                } else if (menuIndex > menuScroll + MENU_COUNT) {
                    menuScroll = menuIndex - MENU_COUNT;
                }
            }
        } else if (gameAction == Canvas.LEFT) {
            if (subMenuOpen) {
                subMenuOpen = false;
            }
        } else if (gameAction == Canvas.RIGHT) {
            // Right opens the item box only from the first row.
            if (menuIndex == 0) {
                subMenuOpen = true;
                cursor = SLOT_FIRST;
            }
        }
    }

    /**
     * Turns the current key into moveMask, or acts on it directly, and then starts whichever
     * action the cell under the player allows for that mask.
     */
    private void handleLevelInput() {
        int i;
        if (gameAction == Canvas.LEFT) {
            // Standing: left walks or drops when already facing left and turns otherwise.
            // Crouched: left crawls when facing left, or flips facing with no animation.
            if (player.currentAction != Fighter.SQUAT && player.currentAction != Fighter.SQUATMOVE) {
                if (player.currentAction != Fighter.CLIMB && player.currentFrame != 47) {
                    if (player.facing == -1) {
                        moveMask = ACT_MOVEDOWNL | ACT_MOVEL;
                    } else if (player.facing == 1) {
                        moveMask = ACT_AROUND;
                    }
                }
            } else if (player.facing == -1) {
                moveMask = ACT_SQUATMOVEL | ACT_MOVEDOWNL;
            } else if (player.facing == 1) {
                player.facing = -1;
            }
            // A type 2 exit is taken by pressing left while in column 0 on the exit's cell.
            for (i = 0; i < warps.length; i += 8) {
                if (warps[i + 1] == 2 && player.posX >> 4 == 0) {
                    if (player.posX >> 4 == warps[i + 2] && player.posY >> 4 == warps[i + 3]) {
                        prevLevelId = levelId;
                        doorIndex = warps[i];
                        levelId = warps[i + 4];
                        spawnIndex = warps[i + 5];
                        setScreen((byte) 8);
                        break;
                    }
                }
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (player.currentAction != Fighter.SQUAT && player.currentAction != Fighter.SQUATMOVE) {
                if (player.currentAction != Fighter.CLIMB && player.currentFrame != 47) {
                    if (player.facing == 1) {
                        moveMask = ACT_MOVEDOWNR | ACT_MOVER;
                    } else if (player.facing == -1) {
                        moveMask = ACT_AROUND;
                    }
                }
            } else if (player.facing == 1) {
                moveMask = ACT_SQUATMOVER | ACT_MOVEDOWNR;
            } else if (player.facing == -1) {
                player.facing = 1;
            }
            // A type 2 exit is taken by pressing right while in column 10 on the exit's cell.
            for (i = 0; i < warps.length; i += 8) {
                if (warps[i + 1] == 2 && player.posX >> 4 == 10) {
                    if (player.posX >> 4 == warps[i + 2] && player.posY >> 4 == warps[i + 3]) {
                        prevLevelId = levelId;
                        doorIndex = warps[i];
                        levelId = warps[i + 4];
                        spawnIndex = warps[i + 5];
                        setScreen((byte) 8);
                        break;
                    }
                }
            }
        } else if (gameAction == Canvas.DOWN) {
            // From actions above CLIMB, down lets go: the player is centred in the cell and put on
            // the first blocking tile at or below; from posY 64 with rows 4 and 5 open and row 6
            // blocking, posY becomes 96.
            if (player.currentAction > Fighter.CLIMB) {
                player.currentFrame = 0;
                player.posX = (player.posX >> 4 << 4) + 8;
                for (i = player.posY >> 4; i <= 10; i++) {
                    if (tileMap[i][player.posX >> 4] < 0 || tileMap[i][player.posX >> 4] > 23) {
                        continue;
                    }
                    player.posY = i << 4;
                    break;
                }
            } else if (player.currentAction != Fighter.SQUAT) {
                moveMask = ACT_DOWNSTAIRS | ACT_TOSQUAT;
            } else {
                moveMask = ACT_DOWNSTAIRS;
            }
        } else if (gameAction == Canvas.UP) {
            // From actions above CLIMB, up returns to CLIMB; a crouch stands up, and otherwise a
            // fixed mask per facing is tried.
            if (player.currentAction > Fighter.CLIMB) {
                player.setAction(Fighter.CLIMB);
            }
            if (player.currentAction == Fighter.SQUAT) {
                moveMask = ACT_TOSTAND;
            } else if (player.facing == -1) {
                moveMask = 528482320;
            } else if (player.facing == 1) {
                moveMask = 129040;
            }
            // Door types 1, 12 and 13 span two columns, the door column and the one to its right;
            // fireHeld is cleared so the held key does not repeat in the new room.
            for (i = 0; i < warps.length; i += 8) {
                if (player.currentAction != Fighter.SQUAT) {
                    if (warps[i + 1] == 1 || warps[i + 1] == 12 || warps[i + 1] == 13) {
                        if (player.posX >> 4 == warps[i + 2] || (player.posX >> 4) - 1 == warps[i + 2]) {
                            if (player.posY >> 4 == warps[i + 3]) {
                                fireHeld = false;
                                prevLevelId = levelId;
                                doorIndex = warps[i];
                                levelId = warps[i + 4];
                                spawnIndex = warps[i + 5];
                                setScreen((byte) 8);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (gameAction == Canvas.FIRE) {
            // Attacks start only from actions up to 50 other than 9 and 11, and not during 24 or
            // 26. With useKnives the action is 25, otherwise 23; crouched or crawling (4, 8) it
            // is 26, otherwise 24.
            if (player.currentAction <= Fighter.CLIMB && player.currentAction != Fighter.UPSTAIRS && player.currentAction != Fighter.DOWNSTAIRS) {
                if (useKnives) {
                    if (player.currentAction != Fighter.SQUAT && player.currentAction != Fighter.SQUATMOVE && player.currentAction != Fighter.SQUATTHROW && player.currentAction != Fighter.SQUATATTACK) {
                        player.setAction(Fighter.STANDTHROW);
                    } else if (player.currentAction == Fighter.SQUAT || player.currentAction == Fighter.SQUATMOVE) {
                        player.setAction(Fighter.SQUATTHROW);
                    }
                } else if (player.currentAction != Fighter.SQUAT && player.currentAction != Fighter.SQUATMOVE && player.currentAction != Fighter.SQUATATTACK
                        && player.currentAction != Fighter.SQUATTHROW) {
                    player.setAction(Fighter.STANDATTACK);
                } else if (player.currentAction == Fighter.SQUAT || player.currentAction == Fighter.SQUATMOVE) {
                    player.setAction(Fighter.SQUATATTACK);
                }
            }
        } else if (lastKey == Canvas.KEY_POUND) {
            // Searching waits until the last message has faded. The player's cell or the one to
            // its left must match a pickup, and the search message stays the default when none is
            // found.
            if (messageTimer <= 0) {
                messageTimer = 0x19;
                message = "\u672a\u53d1\u73b0\u4efb\u4f55\u7269\u54c1!";
                if (pickups != null) {
                    for (i = 0; i < pickups.length; i += 3) {
                        if (player.posX >> 4 == pickups[i + 1] || (player.posX >> 4) - 1 == pickups[i + 1]) {
                            if (player.posY >> 4 == pickups[i + 2]) {
                                // Type 4 adds a knife and type 5 starts the ending; types 1 to 3
                                // add to items[type]. Taken records are negated.
                                if (pickups[i] == 4) {
                                    player.usesLeft++;
                                    message = "\u53d1\u73b0\u7269\u54c1 \u98de\u5200 x1";
                                    pickups[i] = (byte) -pickups[i];
                                    break;
                                } else if (pickups[i] == 5) {
                                    setScreen((byte) 12);
                                } else if (pickups[i] > 0) {
                                    items[pickups[i]]++;
                                    message = new StringBuffer().append("\u53d1\u73b0\u7269\u54c1 ").append(itemNames[pickups[i]]).append(" x1").toString();
                                    pickups[i] = (byte) -pickups[i];
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (lastKey == Canvas.KEY_STAR) {
            // 用钥匙开门
            fireHeld = false;
            // Key doors, types 3 to 11, open on the player's exact cell: already opened, or by
            // spending one of the key kind that progress chooses.
            for (i = 0; i < warps.length; i += 8) {
                if (warps[i + 1] >= 3 && warps[i + 1] <= 11) {
                    if (player.posX >> 4 == warps[i + 2] && player.posY >> 4 == warps[i + 3]) {
                        // Type 5 uses bit 2 (value 4): once set, the door opens free. Its key kind
                        // is bit 18: 0 spends items[2] and 1 spends items[3].
                        if ((progress & 1 << warps[i + 1] - 3) > 0) {
                            prevLevelId = levelId;
                            doorIndex = warps[i];
                            levelId = warps[i + 4];
                            spawnIndex = warps[i + 5];
                            setScreen((byte) 8);
                            break;
                        } else if (items[2 + ((progress & 1 << warps[i + 1] - 3 + 16) >> warps[i + 1] - 3 + 16)] > 0) {
                            items[2 + ((progress & 1 << warps[i + 1] - 3 + 16) >> warps[i + 1] - 3 + 16)]--;
                            progress |= 1 << warps[i + 1] - 3;
                            prevLevelId = levelId;
                            doorIndex = warps[i];
                            levelId = warps[i + 4];
                            spawnIndex = warps[i + 5];
                            setScreen((byte) 8);
                            break;
                        } else {
                            messageTimer = 0x19;
                            message = "\u6ca1\u6709\u5f00\u6b64\u95e8\u7684\u94a5\u5319!";
                        }
                    }
                }
            }
        }
        // The AND must equal one case exactly. Facing right, right asks for ACT_MOVEDOWNR |
        // ACT_MOVER: a cell holding only ACT_MOVER walks, only ACT_MOVEDOWNR drops, and a cell
        // holding both matches no case, so nothing starts.
        switch (collisionMap[10 - (player.posY >> 4)][player.posX >> 4] & moveMask) {
            case ACT_AROUND:
                player.setAction(Fighter.AROUND);
                break;
            case ACT_TOSQUAT:
                player.setAction(Fighter.TOSQUAT);
                break;
            case ACT_TOSTAND:
                if (player.currentAction == Fighter.SQUAT) {
                    player.setAction(Fighter.TOSTAND);
                }
                break;
            case ACT_DOWNSTAIRS:
                player.setAction(Fighter.DOWNSTAIRS);
                break;
            case ACT_UPSTAIRS:
                player.setAction(Fighter.UPSTAIRS);
                break;
            // Walking starts only from a standing action, with the walk chosen by the side faced.
            case ACT_MOVER:
                if (player.currentAction == Fighter.STANDL) {
                    player.setAction(STATE_WALK);
                } else if (player.currentAction == Fighter.STANDR) {
                    player.setAction(Fighter.MOVER);
                }
                break;
            case ACT_MOVEDOWNR:
            case ACT_MOVEDOWNL:
                if (player.currentAction == Fighter.SQUAT || player.currentAction == Fighter.SQUATMOVE) {
                    player.setAction(Fighter.SQUATDOWN);
                } else {
                    player.setAction(Fighter.MOVEDOWN);
                }
                break;
            case ACT_SQUATMOVER:
            case ACT_SQUATMOVEL:
                player.setAction(Fighter.SQUATMOVE);
                break;
            case ACT_JUMPR:
            case ACT_JUMPL:
                player.setAction(Fighter.JUMP);
                break;
            case ACT_CLAW12R:
            case ACT_CLAW12L:
                player.setAction(Fighter.CLAW12);
                break;
            case ACT_CLAW13R:
            case ACT_CLAW13L:
                player.setAction(Fighter.CLAW13);
                break;
            case ACT_CLAW21R:
            case ACT_CLAW21L:
                player.setAction(Fighter.CLAW21);
                break;
            case ACT_CLAW20R:
            case ACT_CLAW20L:
                player.setAction(Fighter.CLAW20);
                break;
            case ACT_CLAW23R:
            case ACT_CLAW23L:
                player.setAction(Fighter.CLAW23);
                break;
            case ACT_CLAW03R:
            case ACT_CLAW03L:
                player.setAction(Fighter.CLAW03);
                break;
            case ACT_CLAW02R:
            case ACT_CLAW02L:
                player.setAction(Fighter.CLAW02);
                break;
            case ACT_CLAW24R:
                player.setAction(Fighter.CLAW24);
                break;
            case ACT_JUMPDOWNR:
            case ACT_JUMPDOWNL:
                player.setAction(Fighter.JUMPDOWN);
                break;
            case ACT_MOVEL:
                if (player.currentAction == Fighter.STANDL) {
                    player.setAction(STATE_WALK);
                } else if (player.currentAction == Fighter.STANDR) {
                    player.setAction(Fighter.MOVER);
                }
                break;
            case ACT_CLAW25L:
                player.setAction(Fighter.CLAW25);
                break;
            default:
                break;
        }
    }

    /**
     * Starting forces one repaint with the loading label before the slow loadAssets in
     * setScreen(13). Continue needs a nonzero checkpoint.
     */
    private void handleMainMenu(final int index) {
        switch (index) {
            case MENU_START:
                newGame = true;
                loading = true;
                this.repaint();
                this.serviceRepaints();
                setScreen((byte) 13);
                break;
            case MENU_LOAD:
                if (saveSlots[SLOT_FIRST] != 0) {
                    newGame = false;
                    setScreen((byte) 4);
                }
                break;
            case MENU_HELP:
                setScreen(SCREEN_HELP);
                break;
            case MENU_ABOUT:
                setScreen((byte) 6);
                break;
            case MENU_QUIT:
                quitGame();
                break;
            default:
                break;
        }
    }

    /**
     * Stops ticking and hands shutdown to the MIDlet; clearing gameThread lets a later showNotify
     * start a new thread.
     */
    private void quitGame() {
        running = false;
        gameThread = null;
        midlet.quit();
    }

    /**
     * Opens the store, creating it if needed, and writes the three starting records when it is
     * empty, so records 1 to 3 exist for later reads. Failures are ignored.
     */
    private void openStore() {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() <= 0) {
                createSaveRecords();
            }
        } catch (Exception ex) {
        }
    }

    private void closeStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Each slot becomes its own record holding a 4-byte big-endian int, added in slot order so the
     * ids are 1 to 3.
     */
    private void createSaveRecords() {
        try {
            for (int i = 0; i < saveSlots.length; i++) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream(12);
                DataOutputStream dataOut = new DataOutputStream(stream);
                dataOut.writeInt(saveSlots[i]);
                dataOut.flush();
                dataOut.close();
                byte[] bytes = stream.toByteArray();
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads records 1 to 3 into the slots; on any failure the slots not yet read keep their
     * values, 0 at start.
     */
    private void loadProgress() {
        try {
            openStore();
            for (int i = 0; i < saveSlots.length; i++) {
                byte[] record = recordStore.getRecord(i + 1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream dataIn = new DataInputStream(stream);
                saveSlots[i] = dataIn.readInt();
            }
            closeStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Rewrites records 1 to 3 in place with the current slots, opening and closing the store
     * around the writes; failures are ignored.
     */
    private void updateSaveRecords() {
        try {
            openStore();
            for (int i = 0; i < saveSlots.length; i++) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream(12);
                DataOutputStream dataOut = new DataOutputStream(stream);
                dataOut.writeInt(saveSlots[i]);
                dataOut.flush();
                dataOut.close();
                byte[] bytes = stream.toByteArray();
                recordStore.setRecord(i + 1, bytes, 0, bytes.length);
            }
            closeStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the resource again on every call, skips to offset and reads into a new array; on an
     * exception the bytes not read stay 0.
     */
    public byte[] readResourceBytes(final String path, final int offset, final int length) {
        byte[] data = new byte[length];
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            resourceAsStream.skip(offset);
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Row r is read from offset + rowLength × r, so room 1 row 2 of an 11-wide map starts at byte
     * 121 + 22 = 143.
     */
    public byte[][] readMapRows(final String path, final int offset, byte rowLength, byte rowCount) {
        byte[][] rows = new byte[rowCount][rowLength];
        for (byte row = 0; row < rowCount; row++) {
            rows[row] = readResourceBytes(path, offset + rowLength * row, rowLength);
        }
        return rows;
    }

    /**
     * Pauses the loop and drops any held key, so nothing repeats when the canvas comes back.
     */
    protected void hideNotify() {
        running = false;
        fireHeld = false;
        gameAction = 0;
        lastKey = 0;
    }

    /**
     * Starts the game thread only once; later calls just resume the loop.
     */
    protected void showNotify() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        running = true;
        fireHeld = false;
    }
}
