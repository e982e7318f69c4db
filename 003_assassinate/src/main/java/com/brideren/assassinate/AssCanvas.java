/*
 * Runs the whole game on one full-screen canvas: a background thread ticks about once a frame,
 * advances the logic of the current gamestate and then paints it, while keyPressed handles keys
 * under the same lock as the play tick. changeGameState is the one place where states switch. It
 * first frees or saves what the old state used, then loads what the new state needs, and records
 * laststate so help, about and settings can return to it. A room is an 11 by 11 grid of 16-pixel
 * cells: initScreen loads its tiles, per-cell action masks, door records and enemy or trap
 * records, and the play tick moves the assassin, enemies, traps, darts, bombs and doors over that
 * data. A checkpoint room, the opened doors, the taken goods, the bomb count and the sound flag
 * persist as five ints in a record store.
 */
package com.brideren.assassinate;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;


public class AssCanvas extends FullCanvas implements Runnable {
	AssMIDlet assMIDlet;
	Thread assThread;

	/**
	 * The player's sprite. initGame creates it, and it keeps its state across rooms; initScreen
	 * only repositions it at the arrival door.
	 */
	Spirit assassin;
	/**
	 * Enemies of the current room, one slot per leading enemy record in mapEnemy. A slot can be
	 * null, and killed enemies stay in place as corpses.
	 */
	Spirit[] enemy;
	/**
	 * Cleared by hideNotify and exitGame. While it is false the run loop only sleeps, and
	 * keyPressed does not record the key code.
	 */
	boolean RunGame = true;
	boolean canSound = true;
	boolean isLoading = false;
	/**
	 * Set when an enemy spots the assassin and cleared on every room load. It makes the status bar
	 * show the flashing alert icon instead of the calm one.
	 */
	boolean isAlert = false;
	/**
	 * True from a key press until its release. While it is set, the play tick calls keyGameProcess
	 * every tick, so a held key repeats its action. Tutorial messages, item keys, doors and
	 * hideNotify clear it to stop a repeat.
	 */
	static boolean keyPressed = false;
	/**
	 * While true, the gaming screen keeps tempString up in full white, and the next key press only
	 * dismisses it instead of acting.
	 */
	static boolean isIntro = false;
	/**
	 * Current state, one of the GAME_ constants. Apart from the constructor, only changeGameState
	 * assigns it, and it does so as its last step.
	 */
	byte gamestate;
	/**
	 * State before the current one; help, about and settings go back to it with
	 * changeGameState(laststate).
	 */
	byte laststate;
	/**
	 * Per-state tick counter, reset to 0 on every state change. It times the logos, the intro and
	 * win scrolls and the game-over key delay. In play it cycles 0 to 29, and its parity drives
	 * the blinking icons.
	 */
	int timecount;
	/**
	 * Countdown for slides and transitions: the pause menu opening (10 to 0), the status bar
	 * sliding back (5 to 0) and door transitions (5 to 0).
	 */
	int menutimecount;
	/**
	 * Ticks the current message stays up. paintGamingScreen fades the text with it, and a new
	 * search is refused while it is above 0.
	 */
	int goodstimecount;
	/**
	 * The room's single timed trap, or null. [0] is a phase or countdown, [1] and [2] its column
	 * and row, [3] to [5] the raw record parameters, and [6] the trap type (5, 7, 8 or 9) that
	 * selects its rules in logicGameRun and paintGameMapScreen.
	 */
	static int[] stab;
	/**
	 * The room's sweeping laser, or null. [0] is the sweep direction, [1] and [2] its cell, [3]
	 * the sweep half-range in pixels, [4] its length in cells, whose sign picks horizontal
	 * (positive) or vertical (negative). [5] is the off period, [6] the current sweep offset and
	 * [7] the on/off counter.
	 */
	static int[] laser;
	/**
	 * The room's fixed laser, or null. [1] and [2] are its cell, [3] a signed length in cells (the
	 * sign picks the side the beam extends to), [4] the off period and [5] an on/off counter that
	 * works like laser[7].
	 */
	static int[] laser2;
	/**
	 * Ticks a laser fires each cycle. The counters are set to its negative and climb back toward
	 * 0.
	 */
	static final byte LaserTime = 15;
	/**
	 * The room's collapsing floor, or null. [0] is a step count from 0 to 2, [1] and [2] the left
	 * cell of its two-cell span, and [3] its mode from the record.
	 */
	static int[] floorStab;
	/**
	 * Cursor shared by several screens: the main-menu entry, the help or about page, the talk line
	 * pair and the item row in the pause menu. Entering each of those states sets it.
	 */
	int tempIdx;

	/**
	 * First pause-menu entry drawn. The panel shows four of the five entries, so this is 0 or 1.
	 */
	int gameMenuPaintIdx;
	int gameMenuIdx;
	/**
	 * True while the item panel is open beside the pause menu. Up and down then move tempIdx over
	 * the items instead of gameMenuIdx.
	 */
	boolean gameMenuItem;
	/**
	 * Makes the next initScreen place the assassin at the fixed start spot instead of at a door;
	 * initScreen clears it after use.
	 */
	boolean newGame = false;
	static int screenIdx;
	/**
	 * Room being left. The transition screen paints this room, and checkBombAction resolves a
	 * pending bomb in it.
	 */
	static int lastScreenIdx;
	/**
	 * Index of the next tutorial message in strMapIntro. mapIntroPos holds three bytes per
	 * message: the room, column and row where it appears.
	 */
	int introIdx;
	/**
	 * Door record in the room being entered. initScreen places the assassin on this door's arrival
	 * cell.
	 */
	byte doorIdx;
	long timesystem;
	/**
	 * Door record the assassin left through. It indexes the old room's mapDoor, which stays loaded
	 * until initScreen replaces it.
	 */
	byte lastDoorIdx;
	int tempInt;
	/**
	 * Bit set from getDoorState, one bit per lockable room that has been blown open.
	 */
	int doorState;
	/**
	 * Picks between two rope images for trap types 5 and 7; initScreen resets it to false.
	 */
	static boolean ropeDown;

	int keyCode;
	int keyAction;
	/**
	 * Mask of ACT_ bits the current key asks for. keyGameProcess ANDs it with the cell's mapState
	 * mask to choose the action.
	 */
	int keyState;

	/**
	 * Tile index per [row][column] of the current room, with -1 for an empty cell. Tiles
	 * GROUND_MIN to GROUND_MAX, plus STAIRS_IDX, count as solid ground for falls, darts, thrown
	 * items and enemy sight.
	 */
	static byte[][] mapData;
	/**
	 * Per-cell mask of allowed ACT_ bits, indexed [10 - row][column], so its first row is the
	 * bottom row of the room.
	 */
	int[][] mapState;
	// door records, 8 bytes each
	byte[] mapDoor;
	/**
	 * Goods records of the current room, three bytes each: type, column and row. A type of -1
	 * marks a record already taken.
	 */
	byte[] mapGoods = null;
	byte[] mapIntroPos;
	/**
	 * Enemy and trap records of the current room, six bytes each: type, column, row and three
	 * parameters (patrol left, patrol right and facing, for enemies). A negative enemy type marks
	 * one already killed.
	 */
	byte[] mapEnemy;
	String[] strMapIntro;
	/**
	 * Count per item, indexed like nowItem. Counts stop at 9 because each is drawn as the single
	 * digit image menuCellImg[11 + count].
	 */
	static byte[] itemCount = { 0, 0, 0, 0 };
	int nowItem;
	/**
	 * Direction of the door transition, -1 or 1. It picks how the sprite on the transition screen
	 * is flipped and which way she faces on arrival.
	 */
	byte deltaValue;
	/**
	 * When this text is the message on screen and its timer falls to 15, paintGamingScreen
	 * switches to the win state.
	 */
	static final String TG_ITEM_NAME = "摧毁武器系统!";
	/**
	 * Thrown item. [0] is the flight step (0 when none; it rises each tick while the item flies),
	 * [1] the horizontal direction (0 once it has landed), and [2] and [3] its pixel position.
	 */
	static int[] bunData = { 0, 0, 0, 0 };
	/**
	 * Bomb. [0] is nonzero while active. [1] is a fuse counter that falls by one per tick: the
	 * blast comes at -2, and the bomb clears below -10. [2] and [3] are its pixel position.
	 */
	static int[] bombData = { 0, 0, 0, 0 };
	/**
	 * Darts. [0] is the direction of the assassin's dart (0 when none), [1] and [2] its position.
	 * [3] is the direction of an enemy dart, [4] and [5] its position.
	 */
	static int[] dartData = { 0, -1, -1, 0, -1, -1 };
	static int EnemyDartIdx = 3;
	/**
	 * Fixed star positions for the sky behind rooms 0 to 2.
	 */
	int[] xx_X = { 20, 60, 70, 130, 40, 55, 80, 10, 133, 165 };
	int[] xx_Y = { 33, 46, 20, 55, 33, 22, 65, 36, 37, 43 };
	/**
	 * Star brightness phases. paintGameBGScreen adds 15 per frame and wraps past 110 to -110, and
	 * the absolute value sets the grey, so each star goes bright, dim and bright again.
	 */
	byte[] xx_Time = { 20, 10, 50, 80, -30, -20, 70, -60, 0, 100 };
	/**
	 * Saved values, stored as records 1 to 5: [0] checkpoint room (0 when none is saved), [1]
	 * sound flag, [2] count of item 2, the bomb, [3] opened-door bits, [4] taken-goods bits.
	 */
	int[] rmsValues = { 0, 1, 0, 0, 0 };
	int timer = 0;
	boolean seenSoundPlayed = false;
	RecordStore recordStore;
	String rmsName = "Assassinate";

	DirectGraphics dg;

	Player nowMusic;

	Random random;
	Image tempImg;
	Image firstImg, boxImg, logoImg;
	Image splashImg;
	Image[] mapCellImg;
	Image[] menuCellImg;
	Image[] img_SX = null;
	final static int SPIRIT_STYLE_NUM = 3;
	/**
	 * Sprite frames per style. Style 0 holds the assassin's frames and the effect frames drawn
	 * with her, and enemies index it by their style. initGame cuts only the styles that are null,
	 * so frames stay loaded until myGC clears them.
	 */
	static Image[][] spiritImg = new Image[SPIRIT_STYLE_NUM][];
	Image doorImg;
	Image headImg;
	Image smokeImg;
	Image lostImg, winImg;
	Image maintitle1Img, maintitle2Img, maintitle3Img;

	/**
	 * Heart count of the status bar and the ceiling for healing.
	 */
	static final byte maxHP = 5;
	/**
	 * Tile indices 0 to 38 are solid ground. Together with STAIRS_IDX, these are the cells that
	 * stop falls and block darts, thrown items and sight.
	 */
	static final int GROUND_MAX = 38;
	static final int GROUND_MIN = 0;
	static final int STAIRS_IDX = 67;
	/**
	 * Horizontal reach window, in pixels, used by the enemy attack checks.
	 */
	static final int ATTACK_MIN = -7;
	static final int ATTACK_MAX = 20;

	static final byte DC_IMG = 69;
	static final byte Laser_IMG = 65;

	/**
	 * Action bits. Bits 0 to 6 have no side. Right-facing moves use bits 8 to 17, and the
	 * left-facing versions are the same moves shifted up by 12, into bits 20 to 29.
	 */
	static final int ACT_MOVEL = 1 << 20;
	static final int ACT_MOVER = 1 << 8;

	static final int ACT_AROUND = 1 << 0;
	static final int ACT_TOSQUAT = 1 << 1;
	static final int ACT_TOSTAND = 1 << 2;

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
	 * Constants written as plain numbers are unions of single bits. For example, 100663296 is
	 * 0x6000000 (bits 25 and 26) and 24576 is 0x6000 (bits 13 and 14). A cell mask that offers
	 * both bits yields that combined value in the keyGameProcess switch.
	 */
	static final int ACT_CLAW23L = 100663296;
	static final int ACT_CLAW23R = 24576;
	static final int ACT_CLAW03L = 117440512;
	static final int ACT_CLAW13L = 50331648;
	static final int ACT_CLAW03R = 28672;
	static final int ACT_CLAW13R = 12288;
	static final int ACT_CLAW12R = 1 << 13;
	static final int ACT_CLAW02R = 1 << 15;
	static final int ACT_CLAW12L = 1 << 25;
	static final int ACT_CLAW02L = 1 << 27;
	static final int ACT_CLAW20L = 83886080;
	static final int ACT_CLAW20R = 20480;
	static final int ACT_CLAW24R = 36864;
	static final int ACT_CLAW25L = 167772160;

	static final int ACT_JUMPDOWNR = 1 << 16;
	static final int ACT_JUMPDOWNL = 1 << 28;

	static final int ACT_UPPOLE = 1 << 5;
	static final int ACT_DOWNPOLE = 1 << 6;
	static final int ACT_POLEMOVEL = 1 << 29;
	static final int ACT_POLEMOVER = 1 << 17;

	/**
	 * Cell size in pixels. Shifting a pixel coordinate right by 4 gives its cell; shifting a cell
	 * index left by 4 gives the cell's left or top edge.
	 */
	static final int MAPCELLW = 16;

	/**
	 * The canvas is 176 by 208: an 11-by-11-cell play area 176 pixels high, with a 32-pixel status
	 * bar below it.
	 */
	final static int CANVASW = 176;
	final static int CANVASH = 208;
	final static int SCREENW = CANVASW;
	final static int SCREENH = 176;
	/**
	 * Top of the status bar. logicGameMenu and logicGameRun animate it between 0 and SCREENH.
	 */
	static int STATEY = 176;
	static int STATEX = 0;
	static int SCREENY = 0;
	static int SCREENX = 0;
	/**
	 * Top of the pause-menu panel. It starts at -SCREENH, above the canvas, and slides down to 32.
	 */
	static int GAMEMENUY = -176;
	final static int HELP_LINE = 9;
	final static int TIME_PER_FRAME = 50;
	/**
	 * Logo durations in milliseconds. At TIME_PER_FRAME per tick they last 40 and 30 ticks.
	 */
	final static int TIME_LOGO1 = 2000;
	final static int TIME_LOGO2 = 1500;

	/**
	 * Soft key codes as this canvas receives them; they are compared against keyCode directly.
	 */
	final static int keySoftLeft = -6;
	final static int keySoftRight = -7;
	final static int keySoftAction = -5;


	/**
	 * Values of gamestate. paint, run and keyPressed each switch on them.
	 */
	final static byte GAME_BEFORE = -1;
	final static byte GAME_LOGO1 = 0;
	final static byte GAME_LOGO2 = 1;
	final static byte GAME_MAIN = 3;
	final static byte GAME_GAMING = 4;
	final static byte GAME_HELP = 5;
	final static byte GAME_ABOUT = 6;
	final static byte GAME_SET = 7;
	final static byte GAME_CHANGE = 8;
	final static byte GAME_TALK = 9;
	final static byte GAME_MENU = 10;

	final static byte GAME_WIN = 12;
	final static byte GAME_INTRO = 13;
	final static byte GAME_OVER = 14;

	/**
	 * Main-menu entries, in the order of strGameMain. MAIN_COUNT bounds the wrap of the cursor.
	 */
	final static int MAIN_START = 0;
	final static int MAIN_RETURN = 1;
	final static int MAIN_HELP = 2;
	final static int MAIN_SET = 3;
	final static int MAIN_ABOUT = 4;
	final static int MAIN_EXIT = 5;
	final static int MAIN_COUNT = 6;
	/**
	 * Pause-menu entries, in the order of strGameMenu.
	 */
	final static int MENU_HELP = 0;
	final static int MENU_ABOUT = 1;
	final static int MENU_SET = 2;
	final static int MENU_EXIT = 3;
	final static int MENU_RETURN = 4;
	final static int MENU_COUNT = 5;
	/**
	 * Number of items the pause-menu panel lists and that key 1 cycles through.
	 */
	final static int ITEM_COUNT = 3;

	static final Font lowFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	String tempString;
	static String[] strGameSet = {"音 效"};
	String[] strGameMore;
	String[] strGameMain = {"开始游戏", "读取进度", "游戏帮助", "游戏设置", "游戏关于",
			"退出游戏"};
	static String[] strGameMenu = {"游戏帮助", "游戏关于", "游戏设置", "退出游戏",
			"返回游戏"};
	String[] strGameMenuItem = {"加血药", "手枪", "炸弹", ".", ".."};
	String[] strGameAbout = { " ", "示例工作室", "", "客服电话：",
			"(000)12345678", "客服信箱：", "service@studio.example"};
	final String[] strGameHelp = {
			"一个身怀绝技的女特工", "，只身闯入一个神秘组",
			"织的军事基地，这个军", "事基地的深处藏着一个",
			"威力巨大的秘密武器，", "据说这个武器可以毁掉", "整个地球。", "", "",
			"按键操作:", "方向上/数字2：", "   跳跃/上梯子", "   进门/上吊杆",
			"方向左/数字4：", "    向左移动", "方向右/数字6:", "    向右移动",
			"方向下/数字8:", "    下蹲/下梯子", "数字键1：", "    切换当前物品",
			"数字键3：", "    使用当前物品", "数字键5/中间确认键：", "    背后割喉攻击",
			"功能键#：", "调查并获得隐藏物品", "道具说明:", "手枪：", "可以在远处射杀敌人",
			"加血药：", "  恢复体力", "炸弹：", "  能破坏紧锁的门", "", "游戏规则:",
			"穿越各种陷阱和机关", "尽量避免被敌人发现", "你可以选择用匕首从", "背后杀死敌人，或者",
			"选择用手枪杀死敌人", "。游戏中的房间门可",	"以用炸弹炸开，进入", "房间可以找到一些道",
			"具，利用这些道具可", "以让你更顺利的完成", "任务，房间中也会有",	"陷阱机关。是否能顺", "利的完成任务就看你",
			"的表现了。"};
	final String[] strGameIntro = {
			"一个身怀绝技的女特工", "，只身闯入一个神秘组",	"织的军事基地，这个军",
			"事基地的深处藏着一个", "威力巨大的秘密武器，", "据说这个武器可以毁掉",
			"整个地球。"};
	final String[] strGameWin = {
			"一次紧张而刺激的冒险",	"结束了，一个危险的任", "务完成了。人类得到了",
			"拯救，尽管没有人能记", "得她的名字，但是她的", "冒险却挽救了整个人类"};
	final String[][] strGameTalk = {
			{"罗莉，你终于", "来了。",
			"D博士，这次有", "什么指示吗？",
			"上面让我来告", "诉你一些事情。",
			"什么事情？", "",
			"上面让你去一",	"趟M基地。",
			"那个基地，是", "一个秘密组织的。",
			"上面让你摧毁他", "们的秘密武器。",
			"就这些吗？", "",
			"这个任务很危险", "你可以选择放弃。",
			"我可以试试。",	"",
			"我要明确的答复", "。",
			"我一定会成功的", "。",
			"好，收好这些东", "西。"}, {"", ""}};

	static GameInfo gameInfo = null;

	/**
	 * Builds a GameInfo on first use. After delGameInfo, the next call builds a new instance,
	 * while the tables reached statically through GameInfo keep the game's progress.
	 */
	public static GameInfo getGameInfo() {
		if(gameInfo == null) {
			gameInfo = new GameInfo();
		}
		return gameInfo;
	}

	/**
	 * Drops the cached instance so its tables can be reclaimed; the static tables reached through
	 * the class remain.
	 */
	public static void delGameInfo() {
		if(gameInfo != null) {
			gameInfo = null;
			System.gc();
		}
	}

	/**
	 * Loads the saved values first so canSound is known, then starts the game thread. Its first
	 * tick moves from GAME_BEFORE to the first logo.
	 */
	public AssCanvas(AssMIDlet assMIDlet) {
		this.assMIDlet = assMIDlet;

		screenIdx = 0;
		random = new Random();
		rmsLoadData();
		canSound = rmsValues[1] == 1;
		gamestate = GAME_BEFORE;
		laststate = GAME_BEFORE;
		assThread = new Thread(this);
		assThread.start();
	}

	/**
	 * Clears the canvas and draws the current state. Any exception is printed, so one bad frame
	 * does not stop later paints.
	 */
	protected void paint(Graphics g) {
		try {
			// DirectGraphics is taken from this call's Graphics, so the flipped and rotated draws
			// in the helpers share its surface, clip and translation.
			dg = DirectUtils.getDirectGraphics(g);
			g.setClip(0, 0, CANVASW, CANVASH);
			g.setColor(0x000000);
			g.fillRect(0, 0, CANVASW, CANVASH);
			switch (gamestate) {
			case GAME_LOGO1:
				g.setColor(0xffffff);
				g.fillRect(0, 0, CANVASW, CANVASH);
				paintLogo1Screen(g);
				break;
			case GAME_LOGO2:
				g.setColor(0xffffff);
				g.fillRect(0, 0, CANVASW, CANVASH);
				paintLogo2Screen(g);
				break;
			case GAME_MAIN:
				paintMainScreen(g);
				break;
			case GAME_GAMING:
				paintGamingScreen(g);
				break;
			case GAME_HELP:
				paintHelpScreen(g);
				break;
			case GAME_ABOUT:
				paintAboutScreen(g);
				break;
			case GAME_SET:
				paintSetScreen(g);
				break;
			case GAME_CHANGE:
				paintGameChangeScreen(g);
				break;
			case GAME_TALK:
				paintTalkScreen(g);
				break;
			case GAME_MENU:
				paintGameMenuScreen(g);
				break;
			case GAME_WIN:
				paintWinScreen(g);
				break;
			case GAME_INTRO:
				paintGameIntroScreen(g);
				break;
			case GAME_OVER:
				paintGameOverScreen(g);
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the briefing dialogue: two framed boxes built from menu cells, one on rows 2 to 5 and
	 * one on rows 7 to 10, each with a face cut from headImg and two lines of text.
	 */
	private void paintTalkScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		g.drawImage(menuCellImg[24], 0, SCREENY + MAPCELLW * 2, 20);
		g.drawImage(menuCellImg[26], 0 + CANVASW - MAPCELLW * 1, SCREENY
				+ MAPCELLW * 2, 20);
		g.drawImage(menuCellImg[30], 0, SCREENY + MAPCELLW * 5, 20);
		g.drawImage(menuCellImg[32], 0 + CANVASW - MAPCELLW * 1, SCREENY
				+ MAPCELLW * 5, 20);

		g.drawImage(menuCellImg[24], 0, SCREENY + MAPCELLW * 7, 20);
		g.drawImage(menuCellImg[26], 0 + CANVASW - MAPCELLW * 1, SCREENY
				+ MAPCELLW * 7, 20);
		g.drawImage(menuCellImg[30], 0, SCREENY + MAPCELLW * 10, 20);
		g.drawImage(menuCellImg[32], 0 + CANVASW - MAPCELLW * 1, SCREENY
				+ MAPCELLW * 10, 20);

		g.drawImage(menuCellImg[27], 0, SCREENY + MAPCELLW * 3, 20);
		g.drawImage(menuCellImg[27], 0, SCREENY + MAPCELLW * 4, 20);
		g.drawImage(menuCellImg[27], 0, SCREENY + MAPCELLW * 8, 20);
		g.drawImage(menuCellImg[27], 0, SCREENY + MAPCELLW * 9, 20);

		g.drawImage(menuCellImg[29], 0 + CANVASW - MAPCELLW * 1, SCREENY
				+ MAPCELLW * 3, 20);
		g.drawImage(menuCellImg[29], 0 + CANVASW - MAPCELLW * 1, SCREENY
				+ MAPCELLW * 4, 20);
		g.drawImage(menuCellImg[29], 0 + CANVASW - MAPCELLW * 1, SCREENY
				+ MAPCELLW * 8, 20);
		g.drawImage(menuCellImg[29], 0 + CANVASW - MAPCELLW * 1, SCREENY
				+ MAPCELLW * 9, 20);

		for (int i = MAPCELLW; i < CANVASW - MAPCELLW; i += MAPCELLW) {
			g.drawImage(menuCellImg[25], i, SCREENY + MAPCELLW * 2, 20);
			g.drawImage(menuCellImg[31], i, SCREENY + MAPCELLW * 5, 20);

			g.drawImage(menuCellImg[25], i, SCREENY + MAPCELLW * 7, 20);
			g.drawImage(menuCellImg[31], i, SCREENY + MAPCELLW * 10, 20);
		}

		for (int i = MAPCELLW; i < CANVASW - MAPCELLW; i += MAPCELLW) {
			g.drawImage(menuCellImg[28], i, SCREENY + MAPCELLW * 3, 20);
			g.drawImage(menuCellImg[28], i, SCREENY + MAPCELLW * 4, 20);
			g.drawImage(menuCellImg[28], i, SCREENY + MAPCELLW * 8, 20);
			g.drawImage(menuCellImg[28], i, SCREENY + MAPCELLW * 9, 20);
		}

		g.setColor(0xffffff);
		// the head image holds both faces; each clip shows one of them
		g.setClip(CANVASW - MAPCELLW * 3, SCREENY + 38,
				MAPCELLW * 3, MAPCELLW * 3);
		g.drawImage(headImg, MAPCELLW * 5, SCREENY + 86,
				36);

		g.setClip(0, SCREENY + MAPCELLW * 59 / 8, MAPCELLW * 3, MAPCELLW * 3);
		g.drawImage(headImg, MAPCELLW * 6, SCREENY + MAPCELLW * 83 / 8,
				40);
		g.setClip(0, 0, CANVASW, CANVASH);

		// Only the first conversation in strGameTalk is shown.
		int i = 0;
		g.drawString(strGameTalk[i][(tempIdx * 2) - ((tempIdx % 2) * 2)], 5,
				SCREENY + MAPCELLW * 3 + 1, 20);
		g.drawString(strGameTalk[i][(tempIdx * 2) - ((tempIdx % 2) * 2) + 1], 5,
				SCREENY + MAPCELLW * 3 + 19, 20);
		g.drawString(strGameTalk[i][(tempIdx * 2) - (((tempIdx + 1) % 2) * 2)],
				MAPCELLW * 3 + 5, SCREENY + MAPCELLW * 8 + 1, 20);
		g.drawString(strGameTalk[i][(tempIdx * 2) -
				(((tempIdx + 1) % 2) * 2) + 1], MAPCELLW * 3 + 5,
				SCREENY + MAPCELLW * 8 + 19, 20);

		// The marker goes in the box that just received a new pair: the bottom one when tempIdx is
		// odd, the top one otherwise. It shows when menutimecount % 8 is below 4.
		if (tempIdx % 2 == 1) {
			if (menutimecount % 8 < 4) {

				g.drawImage(menuCellImg[41] ,
							CANVASW - MAPCELLW * 1 - 8, SCREENY + MAPCELLW * 10 + 8,
							3);
			}
		} else {
			if (menutimecount % 8 < 4) {

				g.drawImage(menuCellImg[41] ,
							MAPCELLW * 1 + 8, SCREENY + MAPCELLW * 6 - 8,
							3);
			}
		}
	}

	/**
	 * The win screen runs on timecount, which run raises to 180. The lines scroll up for 60 ticks,
	 * then hold and fade out until 180, after which a prompt stays.
	 */
	private void paintWinScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);

		g.drawImage(winImg, 0, 0, 0x14);
		g.setColor(0xffffff);

		// The offset (60 - timecount) * CANVASH / 60 starts a full canvas height below the final
		// position and shrinks to 0; at tick 30 it is 104 pixels.
		if (timecount < 60) {
			for (int i = 0; i < strGameWin.length; i++) {
				g.drawString(strGameWin[i], CANVASW / 2,
							 10 + ( (60 - timecount) * CANVASH / 60) +
							 (lowFont.getHeight() + 3) * i, 0x11);
			}
		} else if (timecount < 180) {
			// fade out during the last frames
			if (timecount > 130)
			{
				// Each colour channel gets (180 - timecount) * 5. At tick 131 that is 245, grey
				// 0xF5F5F5, falling to 5 at tick 179.
				g.setColor( (180 - timecount) * 0x050505);
			}
			for (int i = 0; i < strGameWin.length; i++) {
				g.drawString(strGameWin[i], CANVASW / 2,
							 5 + (lowFont.getHeight() + 3) * i, 0x11);
			}
		} else {
			g.drawString("菜单", CANVASW, CANVASH, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString("任务完成", CANVASW / 2, CANVASH / 2,
			Graphics.BASELINE | Graphics.HCENTER);

		}
	}

	/**
	 * The same idea as the win screen: 40 ticks of upward scroll, then a hold at tick 40 until a
	 * key sets it to 41, then black bars close in from the top and bottom.
	 */
	private void paintGameIntroScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);

		g.setColor(0xffffff);
		if (timecount <= 40) {
			for (int i = 0; i < strGameIntro.length; i++) {
				g.drawString(strGameIntro[i], CANVASW / 2,
							 6 + ( (40 - timecount) * CANVASH / 40) +
							 (lowFont.getHeight() + 3) * i, 0x11);
			}
			if (timecount == 40) {
				g.drawString("按任意键继续", CANVASW / 2, CANVASH - 4,
				Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else if (timecount < 40 * 2) {
			for (int i = 0; i < strGameIntro.length; i++) {
				g.drawString(strGameIntro[i], CANVASW / 2,
							 6 + (lowFont.getHeight() + 3) * i, 0x11);
			}
			g.setColor(0x000000);
			// Bar height is (timecount - 60) * CANVASH / 40, which is negative, so nothing is
			// drawn, until tick 60. At tick 79 both bars are 98 pixels, leaving a 12-pixel strip
			// before run switches to play at 80.
			g.fillRect(0, 0, CANVASW, (timecount - 20 - 40) * CANVASH / 40);
			g.fillRect(0, CANVASH - (timecount - 20 - 40) * CANVASH / 40,
					   CANVASW, (timecount - 20 - 40) * CANVASH / 40);
		}

	}

	private void paintGameOverScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);

		g.drawImage(lostImg, 0, 0, 0x14);
		g.setColor(0xffffff);


		g.drawString("继续", 0, CANVASH, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("菜单", CANVASW, CANVASH, Graphics.BOTTOM | Graphics.RIGHT);

		g.drawString("游戏失败", CANVASW / 2, CANVASH * 3 / 4, 0x11);

	}

	/**
	 * Shows one setting, sound, with its on and off labels; a rectangle frames whichever one
	 * canSound selects.
	 */
	private void paintSetScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);

		g.setFont(lowFont);
		g.setColor(0xffffff);
		g.drawString("游戏设置", CANVASW / 2, 52, 0x11);
		for (int i = 0; i < strGameSet.length; i++) {
			g.drawString(strGameSet[i], CANVASW / 4,
						 52 * (i + 2), 0x14);
			g.drawString("开", CANVASW / 2, 52 * (i + 2), 0x14);
			g.drawString("关", CANVASW - SCREENW / 4,
						 52 * (i + 2), 0x18);
			// The frame's y is fixed at 104, the row of the first line, i = 0.
			if (canSound) {
				g.drawRect(CANVASW / 2 - 1, 52 * 2 - 2,
						   lowFont.stringWidth("开") + 1,
						   lowFont.getHeight() + 1);
			} else {
				g.drawRect(CANVASW - SCREENW / 4 - lowFont.stringWidth("关") - 1,
						   52 * 2 - 2,
						   lowFont.stringWidth("关") + 1,
						   lowFont.getHeight() + 1);
			}
		}

		g.drawString("确定", 0, CANVASH, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Pages through strGameAbout, HELP_LINE lines per page, with the page number in tempIdx. Small
	 * arrows show that earlier or later pages exist.
	 */
	private void paintAboutScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		g.setFont(lowFont);
		g.setColor(0xffffff);
		for (int i = 0; i < HELP_LINE; i++) {
			if (tempIdx * HELP_LINE + i < strGameAbout.length) {
				g.drawString(strGameAbout[tempIdx * HELP_LINE + i], CANVASW / 2,
							 HELP_LINE / 2 + (lowFont.getHeight() + 3) * i, 0x11);
			}
		}
		if (tempIdx > 0) {
			g.drawLine(CANVASW / 2 - 2, HELP_LINE / 2 - 1, CANVASW / 2, 0);
			g.drawLine(CANVASW / 2 + 2, HELP_LINE / 2 - 1, CANVASW / 2, 0);
		}
		// The last page index is length / HELP_LINE, the same bound keyPressed uses when paging
		// down.
		if (tempIdx < strGameAbout.length / HELP_LINE) {
			g.drawLine(CANVASW / 2 - 2, CANVASH - 4,
					   CANVASW / 2, CANVASH - 1);
			g.drawLine(CANVASW / 2 + 2, CANVASH - 4,
					   CANVASW / 2, CANVASH - 1);
		}
		g.setColor(0xffffff);
		g.drawString("返回", CANVASW, CANVASH, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * The same paging as the about screen, applied to strGameHelp and left-aligned.
	 */
	private void paintHelpScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		g.setFont(lowFont);
		g.setColor(0xffffff);
		for (int i = 0; i < HELP_LINE; i++) {
			if (tempIdx * HELP_LINE + i < strGameHelp.length) {
				g.drawString(strGameHelp[tempIdx * HELP_LINE + i], 5,
							 HELP_LINE / 2 + (lowFont.getHeight() + 3) * i, 0x14);
			}
		}
		if (tempIdx > 0) {
			g.drawLine(CANVASW / 2 - 2, HELP_LINE / 2 - 1, CANVASW / 2, 0);
			g.drawLine(CANVASW / 2 + 2, HELP_LINE / 2 - 1, CANVASW / 2, 0);
		}
		if (tempIdx < strGameHelp.length / HELP_LINE) {
			g.drawLine(CANVASW / 2 - 2, CANVASH - 4,
					   CANVASW / 2, CANVASH - 1);
			g.drawLine(CANVASW / 2 + 2, CANVASH - 4,
					   CANVASW / 2, CANVASH - 1);
		}
		g.setColor(0xffffff);
		g.drawString("返回", CANVASW, CANVASH, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Title screen: the splash image, a menu bar built from three title slices, and the selected
	 * main-menu entry in its middle.
	 */
	private void paintMainScreen(Graphics g) {

		g.drawImage(splashImg, 0, 0, 0x14);

		g.setClip(0, 0, CANVASW, CANVASH);

		g.drawImage(maintitle1Img, MAPCELLW * 5 + 8, CANVASH - 5, 36);
		g.drawImage(maintitle3Img,
					MAPCELLW * 9 + 8, CANVASH - 5, 36);
		// The middle slices cover x 104 to 151, between the left cap at 88 and the right cap at
		// 152. Anchor 36 is BOTTOM|LEFT, so all of them sit on y 203.
		for (int i = MAPCELLW * 7 - 8; i < MAPCELLW * 9 + 8; i += MAPCELLW) {
			g.drawImage(maintitle2Img, i, CANVASH - 5, 36);
		}

		g.setFont(lowFont);
		// isLoading shows the loading text for one paint only. keyActionMain sets it and forces a
		// paint before the slow load.
		if (isLoading) {
			g.setColor(0xffff00);
			isLoading = false;
			g.drawString("载入中...", MAPCELLW * 8, CANVASH - 25, 0x11);
		} else {
			g.setColor(0xffffff);
			// "load game" is greyed out when there is no saved progress
			if (tempIdx == MAIN_RETURN && rmsValues[0] == 0) {
				g.setColor(0x999999);
			}
			g.drawString(strGameMain[tempIdx], MAPCELLW * 8, CANVASH - 25,
						 0x11);
		}
	}

	/**
	 * Transition through a door: paints the room being left, then the assassin stepping through
	 * the door for a few frames, then the status bar. menutimecount, counted down by
	 * logicGameChange, picks the frame.
	 */
	private void paintGameChangeScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);

		// For kind-1 doors, entered with UP, the sprite is clipped to the door opening, 18 by 48
		// pixels above the door's [6],[7] cell, so she vanishes into it.
		if (mapDoor[lastDoorIdx * 8 + 1] == 1) {
			paintGameMapScreen(g, mapData, lastScreenIdx);
			g.setClip(mapDoor[lastDoorIdx * 8 + 6] * MAPCELLW + 7,
					  mapDoor[lastDoorIdx * 8 + 7] * MAPCELLW - MAPCELLW * 3,
					  MAPCELLW + 2, MAPCELLW * 3);
			// Frame choice as menutimecount falls from 5 to 0: at 5 it draws frame 0, at 4 and 3
			// frame 0x32, and at 2 or less nothing.
			if (deltaValue > 0) {
				if (menutimecount > 4) {
					g.drawImage(spiritImg[0][0],
								mapDoor[lastDoorIdx * 8 + 6] * MAPCELLW +
								MAPCELLW, mapDoor[lastDoorIdx * 8 + 7] * MAPCELLW,
								0x21);
				} else if (menutimecount > 3) {
					g.drawImage(spiritImg[0][0x32],
								mapDoor[lastDoorIdx * 8 + 6] * MAPCELLW +
								MAPCELLW, mapDoor[lastDoorIdx * 8 + 7] * MAPCELLW,
								0x21);
				} else if (menutimecount > 2) {
					g.drawImage(spiritImg[0][0x32],
								mapDoor[lastDoorIdx * 8 + 6] * MAPCELLW +
								MAPCELLW, mapDoor[lastDoorIdx * 8 + 7] * MAPCELLW,
								0x21);
				}
			} else if (deltaValue < 0) {
				if (menutimecount > 4) {
					dg.drawImage(spiritImg[0][0],
								 mapDoor[lastDoorIdx * 8 + 6] * MAPCELLW +
								 MAPCELLW, mapDoor[lastDoorIdx * 8 + 7] * MAPCELLW,
								 0x21,
								 DirectGraphics.FLIP_HORIZONTAL);
				} else if (menutimecount > 3) {
					dg.drawImage(spiritImg[0][0x32],
								 mapDoor[lastDoorIdx * 8 + 6] * MAPCELLW +
								 MAPCELLW, mapDoor[lastDoorIdx * 8 + 7] * MAPCELLW,
								 0x21,
								 DirectGraphics.FLIP_HORIZONTAL);
				} else if (menutimecount > 2) {
					dg.drawImage(spiritImg[0][0x32],
								 mapDoor[lastDoorIdx * 8 + 6] * MAPCELLW +
								 MAPCELLW, mapDoor[lastDoorIdx * 8 + 7] * MAPCELLW,
								 0x21,
								 DirectGraphics.FLIP_HORIZONTAL);
				}
			}
			g.setClip(0, 0, CANVASW, CANVASH);
		} else {
			// Side exits are kind 2. A door at column 10 leaves to the right and one at column 0
			// to the left; she is drawn walking off the edge, still squatting if she was
			// squatting.
			paintGameMapScreen(g, mapData, lastScreenIdx);

			if (mapDoor[lastDoorIdx * 8 + 1] == 2 &&
				mapDoor[lastDoorIdx * 8 + 2] == 10) {
				assassin.x = MAPCELLW / 2;
				if (menutimecount > 2) {
					if (assassin.imageIdx == 40 || assassin.state == Spirit.SQUATMOVE) {
						g.drawImage(spiritImg[0][41], MAPCELLW * 10 +
									MAPCELLW / 2 + 0x02, SCREENY + assassin.y,
									0x21);
					} else {
						g.drawImage(spiritImg[0][3], MAPCELLW * 10 +
									MAPCELLW / 2, SCREENY + assassin.y,
									0x21);
					}
				} else if (menutimecount > 1) {
					if (assassin.imageIdx == 40 || assassin.state == Spirit.SQUATMOVE) {
						g.drawImage(spiritImg[0][39], MAPCELLW * 11 +
									0x02, SCREENY + assassin.y,
									0x21);
					} else {
						g.drawImage(spiritImg[0][4], MAPCELLW * 11,
									SCREENY + assassin.y,
									0x21);
					}
				}
			} else if (mapDoor[lastDoorIdx * 8 + 1] == 2 &&
					   mapDoor[lastDoorIdx * 8 + 2] == 0) {
				if (menutimecount > 2) {
					if (assassin.imageIdx == 40 || assassin.state == Spirit.SQUATMOVE) {
						dg.drawImage(spiritImg[0][41], MAPCELLW / 2 - 0x02,
									 SCREENY + assassin.y, 0x21,
									 DirectGraphics.FLIP_HORIZONTAL);
					} else {
						dg.drawImage(spiritImg[0][3], MAPCELLW / 2,
									 SCREENY + assassin.y, 0x21,
									 DirectGraphics.FLIP_HORIZONTAL);
					}
				} else if (menutimecount > 1) {
					if (assassin.imageIdx == 40 || assassin.state == Spirit.SQUATMOVE) {
						dg.drawImage(spiritImg[0][39], -0x02,
									 SCREENY + assassin.y,
									 0x21,
									 DirectGraphics.FLIP_HORIZONTAL);
					} else {
						dg.drawImage(spiritImg[0][4], 0,
									 SCREENY + assassin.y,
									 0x21,
									 DirectGraphics.FLIP_HORIZONTAL);
					}
				}
			}
		}

		paintGameStateScreen(g);
	}

	/**
	 * Pause menu drawn over the room, which does not advance while the menu is open. The room and
	 * sprites come first, then a panel translated by GAMEMENUY, so the slide in logicGameMenu
	 * moves every part of the panel together.
	 */
	private void paintGameMenuScreen(Graphics g) {

		paintGameBGScreen(g, screenIdx);
		paintGameMapScreen(g, mapData, screenIdx);
		paintGameSptScreen(g);

		g.translate(SCREENX, GAMEMENUY);

		g.drawImage(menuCellImg[23], 0, 0, 20);
		for (int i = 32; i < SCREENH - 16; i += 16) {
			g.drawImage(menuCellImg[27], 0, i, 20);
			g.drawImage(menuCellImg[28], MAPCELLW * 1, i, 20);
			g.drawImage(menuCellImg[28], MAPCELLW * 2, i, 20);
			g.drawImage(menuCellImg[28], MAPCELLW * 3, i, 20);
			g.drawImage(menuCellImg[29], MAPCELLW * 4, i, 20);
		}
		g.drawImage(menuCellImg[30], 0, SCREENH - 16, 20);
		g.drawImage(menuCellImg[31], MAPCELLW * 1, SCREENH - 16, 20);
		g.drawImage(menuCellImg[31], MAPCELLW * 2, SCREENH - 16, 20);
		g.drawImage(menuCellImg[31], MAPCELLW * 3, SCREENH - 16, 20);
		g.drawImage(menuCellImg[32], MAPCELLW * 4, SCREENH - 16, 20);

		// The highlight bar is two halves, the lower one a vertical flip of the upper, on the row
		// of gameMenuIdx within the visible window. Entry 2 with window start 0 sits at y 96.
		g.drawImage(menuCellImg[33], 0, (gameMenuIdx - gameMenuPaintIdx) * 32 + 32,
					20);
		g.drawImage(menuCellImg[34], 0 + MAPCELLW * 1, (gameMenuIdx - gameMenuPaintIdx) * 32 + 32,
					20);
		g.drawImage(menuCellImg[34], 0 + MAPCELLW * 2, (gameMenuIdx - gameMenuPaintIdx) * 32 + 32,
					20);
		g.drawImage(menuCellImg[34], 0 + MAPCELLW * 3, (gameMenuIdx - gameMenuPaintIdx) * 32 + 32,
					20);
		g.drawImage(menuCellImg[35], 0 + MAPCELLW * 4, (gameMenuIdx - gameMenuPaintIdx) * 32 + 32,
					20);

		dg.drawImage(menuCellImg[33], 0, (gameMenuIdx - gameMenuPaintIdx) * 32 + 48,
					 20, DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(menuCellImg[34], 0 + MAPCELLW * 1, (gameMenuIdx - gameMenuPaintIdx) * 32 + 48,
					 20,
					 DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(menuCellImg[34], 0 + MAPCELLW * 2, (gameMenuIdx - gameMenuPaintIdx) * 32 + 48,
					 20,
					 DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(menuCellImg[34], 0 + MAPCELLW * 3, (gameMenuIdx - gameMenuPaintIdx) * 32 + 48,
					 20,
					 DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(menuCellImg[35], 0 + MAPCELLW * 4, (gameMenuIdx - gameMenuPaintIdx) * 32 + 48,
					 20,
					 DirectGraphics.FLIP_VERTICAL);

		g.setFont(lowFont);
		// Four of the five entries are listed, starting at gameMenuPaintIdx, 32 pixels apart from
		// a first baseline at y 56.
		for (int i = 0; i < MENU_COUNT - 1; i++) {
            g.setColor(0xffffff);
			g.drawString(strGameMenu[i + gameMenuPaintIdx], MAPCELLW * 5 / 2,
						 MAPCELLW / 2 * 7 +
						 i * MAPCELLW * 2, Graphics.BASELINE | Graphics.HCENTER);
		}
		// The arrow at the top shows when entries are scrolled off above.
		if (gameMenuPaintIdx > 0) {
			dg.drawImage(menuCellImg[41],
						 MAPCELLW * 5 / 2, 28, 3,
						 DirectGraphics.FLIP_VERTICAL);
		}
		if (gameMenuPaintIdx + MENU_COUNT - 1 < MENU_COUNT) {
			g.drawImage(menuCellImg[41],
						MAPCELLW * 5 / 2, SCREENH - 12, 3);
		}

		// Item panel, 96 pixels wide, to the right of the menu: its frame, the highlight at
		// tempIdx, and one row per item with its icon, cell 10 and the digit for its count.
		if (gameMenuItem) {
			g.drawImage(menuCellImg[24], MAPCELLW * 5, 0, 20);
			g.drawImage(menuCellImg[25], MAPCELLW * 6, 0, 20);
			g.drawImage(menuCellImg[25], MAPCELLW * 7, 0, 20);
			g.drawImage(menuCellImg[25], MAPCELLW * 8, 0, 20);
			g.drawImage(menuCellImg[25], MAPCELLW * 9, 0, 20);
			g.drawImage(menuCellImg[26], MAPCELLW * 10, 0, 20);
			for (int i = MAPCELLW; i < SCREENH - 16; i += MAPCELLW) {
				g.drawImage(menuCellImg[27], MAPCELLW * 5, i, 20);
				g.drawImage(menuCellImg[28], MAPCELLW * 6, i, 20);
				g.drawImage(menuCellImg[28], MAPCELLW * 7, i, 20);
				g.drawImage(menuCellImg[28], MAPCELLW * 8, i, 20);
				g.drawImage(menuCellImg[28], MAPCELLW * 9, i, 20);
				g.drawImage(menuCellImg[29], MAPCELLW * 10, i, 20);
			}
			g.drawImage(menuCellImg[30], MAPCELLW * 5, SCREENH - 16, 20);
			g.drawImage(menuCellImg[31], MAPCELLW * 6, SCREENH - 16, 20);
			g.drawImage(menuCellImg[31], MAPCELLW * 7, SCREENH - 16, 20);
			g.drawImage(menuCellImg[31], MAPCELLW * 8, SCREENH - 16, 20);
			g.drawImage(menuCellImg[31], MAPCELLW * 9, SCREENH - 16, 20);
			g.drawImage(menuCellImg[32], MAPCELLW * 10, SCREENH - 16, 20);

			// tempIdx << 5 is tempIdx * 32, so the bar for row n starts at 32n + 16.
			g.drawImage(menuCellImg[33], MAPCELLW * 5, (tempIdx << 5) + 16,
						20);
			g.drawImage(menuCellImg[34], MAPCELLW * 6, (tempIdx << 5) + 16,
						20);
			g.drawImage(menuCellImg[34], MAPCELLW * 7, (tempIdx << 5) + 16,
						20);
			g.drawImage(menuCellImg[34], MAPCELLW * 8, (tempIdx << 5) + 16,
						20);
			g.drawImage(menuCellImg[34], MAPCELLW * 9, (tempIdx << 5) + 16,
						20);
			g.drawImage(menuCellImg[35], MAPCELLW * 10, (tempIdx << 5) + 16,
						20);

			dg.drawImage(menuCellImg[33], MAPCELLW * 5, (tempIdx << 5) + 32,
						 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 6, (tempIdx << 5) + 32,
						 20,
						 DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 7, (tempIdx << 5) + 32,
						 20,
						 DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 8, (tempIdx << 5) + 32,
						 20,
						 DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 9, (tempIdx << 5) + 32,
						 20,
						 DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[35], MAPCELLW * 10, (tempIdx << 5) + 32,
						 20,
						 DirectGraphics.FLIP_VERTICAL);

			for (int i = 0; i < ITEM_COUNT; i++) {
				g.drawString(strGameMenuItem[i], CANVASW - 6,
							 0x28 + (i << 5), 72);
				g.drawImage(menuCellImg[36 + i],
							MAPCELLW * 6 + 0x01, 32 +
							(i << 5), 0x03);
				g.drawImage(menuCellImg[10],
							MAPCELLW * 6 + 0x0b, 32 +
							(i << 5), 0x06);
				g.drawImage(menuCellImg[11 + itemCount[i]],
							MAPCELLW * 6 + 0x13, 32 +
							(i << 5), 0x06);
			}
		}


		// Undoes the panel translation so the status bar and the overlay use canvas coordinates.
		g.translate(-SCREENX, -GAMEMENUY);

		g.setClip(0, 0, CANVASW, CANVASH);
		paintGameStateScreen(g);


		// A "please wait" box shown for one frame when the exit entry is chosen, painted before
		// the save runs.
		if (isLoading) {
			isLoading = false;
			g.drawImage(menuCellImg[33], MAPCELLW * 3, CANVASH - 40,
						20);
			g.drawImage(menuCellImg[34], MAPCELLW * 4, CANVASH - 40,
						20);
			g.drawImage(menuCellImg[34], MAPCELLW * 5, CANVASH - 40,
						20);
			g.drawImage(menuCellImg[34], MAPCELLW * 6, CANVASH - 40,
						20);
			g.drawImage(menuCellImg[35], MAPCELLW * 7, CANVASH - 40,
						20);

			dg.drawImage(menuCellImg[33], MAPCELLW * 3, CANVASH - 24,
						 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 4, CANVASH - 24,
						 20,
						 DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 5, CANVASH - 24,
						 20,
						 DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 6, CANVASH - 24,
						 20,
						 DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[35], MAPCELLW * 7, CANVASH - 24,
						 20,
						 DirectGraphics.FLIP_VERTICAL);
			g.setColor(0xffff00);
			g.drawString("请稍候", CANVASW / 2, CANVASH - MAPCELLW,
						 Graphics.HCENTER | Graphics.BASELINE);
		}

	}

	/**
	 * Play screen: the room, the sprites, the status bar, then the current message.
	 */
	private void paintGamingScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		paintGameMapScreen(g, mapData, screenIdx);
		paintGameSptScreen(g);

		paintGameStateScreen(g);

		if (goodstimecount > 0 || isIntro) {
			// The grey level is 10 times the ticks left, so 25 ticks gives 250 per channel and the
			// text fades to black as the count falls. A message waiting for a key (isIntro) is
			// forced to white.
			g.setColor(0x010101 * 10 * goodstimecount);
			g.setFont(lowFont);
			if (isIntro) {
				g.setColor(0xffffff);
			}
			g.drawString(tempString, CANVASW / 2, 72, 0x11);
			// The target item's message starts at 25 ticks, so the win comes 10 ticks after the
			// item is found.
			if (goodstimecount <= 15) {
				if (tempString.equals(TG_ITEM_NAME)) {
					changeGameState(GAME_WIN);
					goodstimecount = 0;
				}
			}
		}
	}

	/**
	 * Shows a message that waits for a key. It stays full white until dismissed, and for 25 ticks
	 * it also blocks a new search.
	 */
	private void setMessage(String tempString) {
		this.tempString = tempString;
		goodstimecount = 25;
		isIntro = true;
	}

	/**
	 * Draws the enemies, the assassin, her death overlay and both darts in play-area coordinates.
	 * Anchor 0x21 is BOTTOM|HCENTER, so each sprite's x,y is the middle of its feet.
	 */
	private void paintGameSptScreen(Graphics g) {
		g.translate(SCREENX, SCREENY);

		for (int i = 0; i < enemy.length; i++) {
			if (enemy[i] == null) {
				continue;
			}
			// A nonzero indoorCount means the enemy is inside a door, so it is not drawn.
			if (enemy[i].indoorCount != 0) {
				continue;
			}
			// Enemy frames face left as stored and are flipped for right. The assassin's frames
			// are the other way round: drawn as stored when she faces right.
			if (enemy[i].direct == Spirit.DIR_LEFT) {
				g.drawImage(spiritImg[enemy[i].style][enemy[i].imageIdx],
					enemy[i].x, enemy[i].y, 0x21);
			} else if (enemy[i].direct == Spirit.DIR_RIGHT) {
				dg.drawImage(spiritImg[enemy[i].style][enemy[i].imageIdx],
					enemy[i].x, enemy[i].y, 0x21, DirectGraphics.FLIP_HORIZONTAL);
			}

		}

		if (assassin.direct == Spirit.DIR_RIGHT) {
			g.drawImage(spiritImg[0][assassin.imageIdx], assassin.x, assassin.y,
						0x21);
			// Extra death frames 23, 24 and 25 go with body frames 15, 36 and 17, offset to fit
			// each pose. The offsets are mirrored when she faces left.
			if (assassin.state == Spirit.DEAD) {
				if (assassin.imageIdx == 15) {
					g.drawImage(spiritImg[0][23], assassin.x, assassin.y - 13, 0x21);
				} else if (assassin.imageIdx == 36) {
					g.drawImage(spiritImg[0][24], assassin.x - 9, assassin.y - 18, 0x21);
				} else if (assassin.imageIdx == 17) {
					g.drawImage(spiritImg[0][25], assassin.x - 24, assassin.y - 20,
							0x21);
				}
			}
			// Her dart is drawn only while its direction matches the way she faces.
			if (dartData[0] == assassin.direct) {
				g.drawImage(spiritImg[0][49], dartData[1], dartData[2], 0x14);
			}
		} else if (assassin.direct == Spirit.DIR_LEFT) {
			dg.drawImage(spiritImg[0][assassin.imageIdx], assassin.x, assassin.y,
						 0x21, DirectGraphics.FLIP_HORIZONTAL);
			if (assassin.state == Spirit.DEAD) {
				if (assassin.imageIdx == 15) {
					dg.drawImage(spiritImg[0][23], assassin.x, assassin.y - 13, 0x21,
								 DirectGraphics.FLIP_HORIZONTAL);
				} else if (assassin.imageIdx == 36) {
					dg.drawImage(spiritImg[0][24], assassin.x + 9, assassin.y - 18,
								 0x21,
								 DirectGraphics.FLIP_HORIZONTAL);
				} else if (assassin.imageIdx == 17) {
					dg.drawImage(spiritImg[0][25], assassin.x + 24, assassin.y - 20,
								 0x21,
								 DirectGraphics.FLIP_HORIZONTAL);
				}
			}
			if (dartData[0] == assassin.direct) {
				dg.drawImage(spiritImg[0][49], dartData[1], dartData[2], 0x18,
							 DirectGraphics.FLIP_HORIZONTAL);
			}
		}

		// An enemy dart is drawn flipped when flying right and as stored when flying left.
		if (dartData[3] > 0) {
			dg.drawImage(spiritImg[0][49], dartData[4], dartData[5], 0x14,
						 DirectGraphics.FLIP_HORIZONTAL);
		} else if (dartData[3] < 0) {
			g.drawImage(spiritImg[0][49], dartData[4], dartData[5], 0x18);
		}

		g.translate( -SCREENX, -SCREENY);
	}

	/**
	 * Status bar in its own coordinates at STATEX, STATEY: the frame, the hearts, the current item
	 * with its count, and the alert icon.
	 */
	private void paintGameStateScreen(Graphics g) {

		g.translate(STATEX, STATEY);

		g.drawImage(menuCellImg[4], 0, 0, 20);
		g.drawImage(menuCellImg[5], MAPCELLW * 1, 0, 20);
		for (int i = 32; i <= 32 + MAPCELLW * 6; i += 16) {
			g.drawImage(menuCellImg[6], i, 0, 20);
		}
		g.drawImage(menuCellImg[6], 32 + MAPCELLW * 7, 0, 20);

		dg.drawImage(menuCellImg[7], CANVASW - 41, 30, 36, DirectGraphics.FLIP_HORIZONTAL);

		// Heart i sits at x 32 + 13i and is full when i is below HP. With HP 3, the hearts at 32,
		// 45 and 58 are full and those at 71 and 84 are empty.
		for (int i = 0; i < maxHP; i++) {
			if (i < assassin.HP) {
				g.drawImage(menuCellImg[8], 71 + i * 13 - 23 -
							MAPCELLW * 1, 10, 6);
			} else {
				g.drawImage(menuCellImg[9] , 71 + i * 13 - 23 -
							MAPCELLW * 1, 10, 6);
			}
		}

		g.drawImage(menuCellImg[22], 32, 22, 0x06);
		g.drawImage(menuCellImg[36 + nowItem] , 71, 22, 0x03);
		g.drawImage(menuCellImg[10], 85, 22, 0x03);
		g.drawImage(menuCellImg[11 + itemCount[nowItem]], 93, 22, 0x06);

		// While alerted, the icon alternates between cells 43 and 44 with the parity of timecount.
		if (isAlert) {
			g.drawImage(menuCellImg[43 + (timecount % 2)] ,
						CANVASW - MAPCELLW * 5 + 15, 0x0a, 0x03);
		} else {
			g.drawImage(menuCellImg[42] , CANVASW - MAPCELLW * 5 + 15,
						0x0a, 0x03);
		}

		g.translate( -STATEX, -STATEY);
	}

	/**
	 * Draws a room in play-area coordinates. Layers go from back to front: background, the trap,
	 * the tiles, a locked door, the lasers, the bomb, the thrown item, then the room's foreground.
	 */
	private void paintGameMapScreen(Graphics g, byte[][] nowMapData, int
									nowScreenIdx) {
		g.translate(SCREENX, SCREENY);

		paintGameBGScreen(g, nowScreenIdx);

		// Traps are drawn before the tiles, so tiles cover them, and they show only during play,
		// not in the menu or during transitions.
		if (stab != null && gamestate == GAME_GAMING) {
			// Type 5 draws the fixed part at stab[4], stab[5] with a rope image. While stab[0] is
			// 1 it also draws two cells of the moving part at column stab[1], row stab[2], which
			// logicGameRun advances.
			switch (stab[6]) {
			case 5: {
				g.drawImage(spiritImg[0][75], stab[4] << 4, stab[5] << 4, 0x11);
				if (ropeDown) {
					g.drawImage(spiritImg[0][72], stab[4] << 4,
								11 + (stab[5] << 4), 0x11);
				} else {
					g.drawImage(spiritImg[0][71], stab[4] << 4,
								11 + (stab[5] << 4), 0x11);
				}
				if (stab[0] == 1) {
					g.drawImage(mapCellImg[46], stab[1] << 4, stab[2] << 4, 36);
					g.drawImage(mapCellImg[46], (1 + stab[1]) << 4, stab[2] <<
								4,
								36);
				}
			}
				break;
			case 7: {
				g.drawImage(spiritImg[0][75], stab[4] << 4, stab[5] << 4, 0x11);
				if (ropeDown) {
					g.drawImage(spiritImg[0][72], stab[4] << 4,
								11 + (stab[5] << 4), 0x11);
				} else {
					g.drawImage(spiritImg[0][71], stab[4] << 4,
								11 + (stab[5] << 4), 0x11);
				}
				// Type 7: while the countdown stab[0] is above 1, its three cells sit in their
				// row; otherwise they are drawn 10 pixels lower.
				if (stab[0] > 1) {
					g.drawImage(mapCellImg[DC_IMG], stab[1] << 4, stab[2] << 4, 36);
					g.drawImage(mapCellImg[DC_IMG], (1 + stab[1]) << 4, stab[2] <<
								4,
								36);
					g.drawImage(mapCellImg[DC_IMG], (2 + stab[1]) << 4, stab[2] <<
								4,
								36);
				} else {
					g.drawImage(mapCellImg[DC_IMG], stab[1] << 4,
								8 + (stab[2] << 4) + 2, 36);
					g.drawImage(mapCellImg[DC_IMG], (1 + stab[1]) << 4,
								8 + (stab[2] << 4) + 2,
								36);
					g.drawImage(mapCellImg[DC_IMG], (2 + stab[1]) << 4,
								8 + (stab[2] << 4) + 2,
								36);
				}
			}
				break;
			case 8: {
				int tempY = 0;
				if (stab[0] == 1) {
					tempY = 0;
				} else {
					tempY = 10;
				}
				// Type 8 draws a row of stab[4] cells from column stab[1], skipping column stab[1]
				// + stab[5], which is the column logicGameRun leaves harmless. The row is drawn 10
				// pixels lower when stab[0] is not 1.
				for (int tempX = stab[1]; tempX < stab[1] + stab[4]; tempX++) {
					if (tempX == stab[1] + stab[5]) {
						continue;
					} else {
						g.drawImage(mapCellImg[DC_IMG], tempX << 4, (stab[2] << 4) +
									tempY, 0x24);
					}
				}
			}
				break;
			case 9: {
				// Type 9 draws stab[5] cells from column stab[1] at the moving row stab[2], while
				// stab[0] is 1.
				if (stab[0] == 1) {
					for (int i = 0; i < stab[5]; i++) {
						g.drawImage(mapCellImg[46], (stab[1] + i) << 4, stab[2] <<
									4,
									0x24);
					}
				}
			}
			}
		}

		// Tiles are drawn top-left at (column * 16, row * 16); -1 leaves the cell empty.
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 11; x++) {
				switch (nowMapData[y][x]) {
				case -1:
					break;
				default:
					g.drawImage(mapCellImg[nowMapData[y][x]], x << 4, y << 4,
								20);
					break;
				}
			}
		}

		// A locked door is covered by a 2-by-3-cell overlay in the room being shown. During a
		// transition that is lastScreenIdx, whose door records are still loaded.
		if (gamestate != GAME_CHANGE) {
		if (GameInfo.mapLock[screenIdx] >= 0) {
			int x = mapDoor[GameInfo.mapLock[screenIdx] * 8 + 2] << 4;
			// The shift binds last, so this is (row - 2) * 16. For a door on row 9 the overlay
			// covers rows 6 to 8 and ends at y 144, where the assassin's feet stand.
			int y = mapDoor[GameInfo.mapLock[screenIdx] * 8 + 3] - 2 << 4;
			g.drawImage(mapCellImg[43], x, y + MAPCELLW, 20);
			g.drawImage(mapCellImg[41], x, y, 20);
			g.drawImage(mapCellImg[39], x, y - MAPCELLW, 20);
			g.drawImage(mapCellImg[44], x + MAPCELLW, y + MAPCELLW, 20);
			g.drawImage(mapCellImg[42], x + MAPCELLW, y, 20);
			g.drawImage(mapCellImg[40], x + MAPCELLW, y - MAPCELLW, 20);
		}
		} else {
			if (GameInfo.mapLock[lastScreenIdx] >= 0) {
				int x = mapDoor[GameInfo.mapLock[lastScreenIdx] * 8 + 2] << 4;
				int y = mapDoor[GameInfo.mapLock[lastScreenIdx] * 8 + 3] - 2 << 4;
				g.drawImage(mapCellImg[43], x, y + MAPCELLW, 20);
				g.drawImage(mapCellImg[41], x, y, 20);
				g.drawImage(mapCellImg[39], x, y - MAPCELLW, 20);
				g.drawImage(mapCellImg[44], x + MAPCELLW, y + MAPCELLW, 20);
				g.drawImage(mapCellImg[42], x + MAPCELLW, y, 20);
				g.drawImage(mapCellImg[40], x + MAPCELLW, y - MAPCELLW, 20);
            }
		}

		// The beam is drawn thick while firing (laser[7] negative) and as one thin line on the
		// tick when the counter is 2, and not at all otherwise. Both emitters are drawn every
		// frame.
		if (laser != null && gamestate == GAME_GAMING) {
			if (laser[4] > 0) {
				if (laser[7] < 0 || laser[7] == 2) {
					drawLaser(g, laser[1] << 4, (laser[2] << 4) + laser[6],
							  (laser[1] << 4) +
							  Math.abs(laser[4]) * MAPCELLW,
							  (laser[2] << 4) + laser[6], true);
				}
				// The last argument is a DirectGraphics manipulation, here a rotation of 90 or 270
				// degrees, so one emitter image serves both ends.
				dg.drawImage(mapCellImg[Laser_IMG], laser[1] << 4,
							 (laser[2] << 4) + laser[6] - 8,
							 0, 90);
				dg.drawImage(mapCellImg[Laser_IMG],
							 (laser[1] << 4) +
							 Math.abs(laser[4]) * MAPCELLW - MAPCELLW + 2,
							 (laser[2] << 4) + laser[6] - 8 + 1,
							 0, 270);
			} else if (laser[4] < 0) {
				if (laser[7] < 0 || laser[7] == 2) {
					drawLaser(g, (laser[1] << 4) + laser[6] + 8, laser[2] << 4,
							  (laser[1] << 4) +
							  laser[6] + 8,
							  (laser[2] << 4) +
							  Math.abs(laser[4]) * MAPCELLW, false);
				}
				dg.drawImage(mapCellImg[Laser_IMG],
							 (laser[1] << 4) + laser[6] + 8 - 8 + 1,
							 (laser[2] << 4) - 8 + 6,
							 0, 0);
				dg.drawImage(mapCellImg[Laser_IMG],
							 (laser[1] << 4) + laser[6] + 8 - 8 + 1,
							 (laser[2] << 4) +
							 Math.abs(laser[4]) * MAPCELLW - MAPCELLW + 1,
							 0, DirectGraphics.FLIP_VERTICAL);
			}
		}

		// The fixed laser mirrors its emitter image when the beam goes right. The emitter frame
		// changes as laser2[5] crosses 5 when facing right, or 3 when facing left.
		if (laser2 != null && gamestate == GAME_GAMING) {
			if (laser2[3] > 0) {
				if (laser2[5] < 5) {
					g.drawRegion(img_SX[1], 0, 0, img_SX[1].getWidth(),
								 img_SX[1].
								 getHeight(), Sprite.TRANS_MIRROR,
								 (laser2[1] << 4),
								 (laser2[2] - 1 << 4) + 6, 0);
				} else {
					g.drawRegion(img_SX[0], 0, 0, img_SX[1].getWidth(),
								 img_SX[1].
								 getHeight(), Sprite.TRANS_MIRROR,
								 (laser2[1] << 4),
								 (laser2[2] - 1 << 4) + 6, 0);
				}

				if (laser2[5] < 0 || laser2[5] == 2) {
					drawLaser2(g, (laser2[1] << 4) + 8, laser2[2] << 4,
							   (laser2[1] << 4) + laser2[3] * MAPCELLW,
							   laser2[2] << 4, true);
				}
			} else {
				if (laser2[5] < 3) {
					g.drawImage(img_SX[1], laser2[1] << 4,
								(laser2[2] - 1 << 4) + 6, 0);
				} else {
					g.drawImage(img_SX[0], laser2[1] << 4,
								(laser2[2] - 1 << 4) + 6, 0);
				}
				if (laser2[5] < 0 || laser2[5] == 2) {
					drawLaser2(g, (laser2[1] << 4) + laser2[3] * MAPCELLW,
							   laser2[2] << 4, (laser2[1] << 4) + 8,
							   laser2[2] << 4, true);
				}

			}
		}

		if (floorStab != null && gamestate == GAME_GAMING) {
			g.setClip(floorStab[1] << 4, (floorStab[2] << 4) - 6, 32, 16);
			g.setClip(0, 0, CANVASW, CANVASH);
		}

		// Before the blast, it draws the bomb, a red light on every other tick and the remaining
		// fuse divided by 10. After the blast, the smoke strip shows one 32-pixel frame per tick
		// through a 32-by-48 window; at fuse -1 the window shows the strip's second frame.
		if (bombData[0] > 0) {
			if (bombData[1] > 0) {
				g.drawImage(menuCellImg[38], bombData[2] + 3, bombData[3] - 8,
							0x21);
				g.setColor(0xff0000);
				if (timecount % 2 == 0) {
					g.fillRect(bombData[2] + 1, bombData[3] - 18, 4, 3);
				}
				g.drawString( (bombData[1] / 10) + "", bombData[2], bombData[3] -
							 35, 0);
			} else {
				g.setClip(bombData[2] - 16, bombData[3] - 48, 32, 48);
				g.drawImage(smokeImg, bombData[2] + (bombData[1] * 32) - 16,
							bombData[3], 36);
				g.setClip(0, 0, CANVASW, CANVASH);
			}
		}
		// The thrown item is drawn while its flight step is positive, both while flying and after
		// landing.
		if (bunData[0] > 0) {
			g.drawImage(spiritImg[0][73], bunData[2], bunData[3], 0x21);
		}

		paintGameFSScreen(g, nowScreenIdx);

		g.translate( -SCREENX, -SCREENY);
	}

	/**
	 * A red centre line, with darker lines on either side while firing; horizontal picks whether
	 * those lines sit above and below or left and right.
	 */
	private void drawLaser(Graphics g, int xStart, int yStart, int xEnd, int yEnd,
						   boolean horizontal) {
		if (horizontal) {
			g.setColor(0xff0000);
			g.drawLine(xStart, yStart, xEnd, yEnd);
			if (laser[7] < 0) {
				g.setColor(0x880000);
				g.drawLine(xStart, yStart - 1, xEnd, yEnd - 1);
				g.drawLine(xStart, yStart + 1, xEnd, yEnd + 1);
			}
		} else {
			g.setColor(0xff0000);
			g.drawLine(xStart, yStart, xEnd, yEnd);
			if (laser[7] < 0) {
				g.setColor(0x880000);
				g.drawLine(xStart - 1, yStart, xEnd - 1, yEnd);
				g.drawLine(xStart + 1, yStart, xEnd + 1, yEnd);
			}
		}
	}

	/**
	 * The fixed laser's beam, drawn like drawLaser and thickened while laser2[5] is negative.
	 */
	private void drawLaser2(Graphics g, int xStart, int yStart, int xEnd, int yEnd,
							boolean horizontal) {

		g.setColor(0xff0000);
		g.drawLine(xStart, yStart, xEnd, yEnd);
		if (laser2[5] < 0) {
			g.setColor(0x880000);
			g.drawLine(xStart, yStart - 1, xEnd, yEnd - 1);
			g.drawLine(xStart, yStart + 1, xEnd, yEnd + 1);
		}
	}

	/**
	 * Foreground drawn over room 0 only, using tempImg, which initScreen loads when room 0 is
	 * entered.
	 */
	private void paintGameFSScreen(Graphics g, int nowScreenIdx) {

		switch (nowScreenIdx) {
		case 0:
			g.drawImage(tempImg, 122, 160, 0x21);
			break;
		default:
			break;
		}
	}

	/**
	 * Rooms 0 to 2 get a night sky. Rooms 15, 16 and 26 to 28 get one backdrop cell and the other
	 * rooms another, placed behind tiles whose index is below 14, is 24 or 25, or is above 31,
	 * which includes empty cells.
	 */
	private void paintGameBGScreen(Graphics g, int nowScreenIdx) {
		if (nowScreenIdx <= 2) {
			// night sky gradient with twinkling stars
			for (int i = 0; i < 16; i++) {
				g.setColor(0, 0, i * 10);
				g.fillRect(0, i * 16, SCREENW, 16);
			}
			for (int i = 0; i < xx_X.length; i++) {
				// Grey from the phase: 0x20202 times 110 is 0xDCDCDC, and times 0 is black. The
				// phase advances here, so the stars twinkle at the paint rate.
				g.setColor(0x20202 * Math.abs(xx_Time[i]));
				if (xx_Time[i] < 110) {
					xx_Time[i] += MAPCELLW - 1;
				} else {
					xx_Time[i] = -110;
				}
				g.drawLine(xx_X[i], xx_Y[i], xx_X[i], xx_Y[i]);
			}

		} else if (nowScreenIdx == 15 || nowScreenIdx == 16 ||
				   nowScreenIdx == 26 || nowScreenIdx == 27 ||
				   nowScreenIdx == 28) {
			for (int y = 0; y < 11; y++) {
				for (int x = 0; x < 11; x++) {
					if (mapData[y][x] < 14 ||
						(mapData[y][x] > 23 && mapData[y][x] < 26) ||
						mapData[y][x] > 31) {
						g.drawImage(mapCellImg[77], x << 4, y << 4, 20);
					}
				}
			}

		} else {
			for (int y = 0; y < 11; y++) {
				for (int x = 0; x < 11; x++) {
					if (mapData[y][x] < 14 ||
						(mapData[y][x] > 23 && mapData[y][x] < 26) ||
						mapData[y][x] > 31) {
						g.drawImage(mapCellImg[66], x << 4, y << 4, 20);
					}
				}
			}
		}
	}

	/**
	 * Second logo with a progress bar that fills over TIME_LOGO2.
	 */
	private void paintLogo2Screen(Graphics g) {
		g.drawImage(logoImg, CANVASW / 2, CANVASH / 2, 3);
		g.drawImage(boxImg, 0, 0, 0x14);
		g.setColor(0x626466);
		g.drawRect(43, CANVASH - 10, 89, 2);
		g.setColor(0xab9d);
		// Width is timecount * 88 * 50 / 1500: 44 pixels at tick 15 and the full 88 at tick 30,
		// when run moves on.
		g.drawRect(44, CANVASH - 10 + 1, timecount *
				   88 * TIME_PER_FRAME / TIME_LOGO2, 0);
	}

	private void paintLogo1Screen(Graphics g) {
		g.drawImage(firstImg, CANVASW / 2, CANVASH / 2, 3);
	}

	/**
	 * Game loop on the thread started in the constructor. Each pass advances the current state,
	 * paints synchronously with repaint and serviceRepaints, then sleeps 60 ms if the pass took
	 * less than TIME_PER_FRAME. While RunGame is false it only sleeps.
	 */
	public void run() {
		try {
			while (true) {
				if (RunGame) {
					timer++;
					// The counter wraps to 0 after 100000.
					timer = timer > 100000 ? 0 : timer;
					timesystem = System.currentTimeMillis();

					switch (gamestate) {
					case GAME_BEFORE:
						changeGameState(GAME_LOGO1);
						break;
					case GAME_LOGO1:
						// Logo 1 runs for 40 ticks (2000 / 50) and logo 2 for 30.
						if (timecount < TIME_LOGO1 / TIME_PER_FRAME) {
							timecount++;
						} else {
							changeGameState(GAME_LOGO2);
						}
						break;
					case GAME_LOGO2:
						if (timecount < TIME_LOGO2 / TIME_PER_FRAME) {
							timecount++;
						} else {
							changeGameState(GAME_MAIN);
						}
						break;
					case GAME_MAIN:
						break;
					case GAME_GAMING:
						logicGameRun();
						break;
					case GAME_HELP:
						break;
					case GAME_CHANGE:
						logicGameChange();
						break;
					case GAME_MENU:
						logicGameMenu();
						break;
					case GAME_WIN:
						if (timecount < 180) {
							timecount++;
						}
						break;
					case GAME_INTRO:
						if (timecount < 40) {
							timecount++;
						} else if (timecount < 40 * 2 && timecount > 40) {
							timecount++;
						} else if (timecount >= 40 * 2) {
							changeGameState(GAME_GAMING);
						}
						break;
					case GAME_OVER:
						if (timecount < 180) {
							timecount++;
						}
						break;
					default:
						break;
					}
					repaint();
					serviceRepaints();
					timesystem = System.currentTimeMillis() - timesystem;
					if (timesystem < TIME_PER_FRAME) {
						try {
							Thread.sleep(60);
                        } catch (InterruptedException e) {
                        }
                    }
				} else {
					try {
						Thread.sleep(TIME_PER_FRAME);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
	}

	/**
	 * Finishes a door transition by counting menutimecount down and then returning to play, at
	 * which point changeGameState loads the new room. Kind-1 doors keep the facing set on entry;
	 * side exits turn her toward the way she was going. Kind-0 doors get no countdown on entry, so
	 * they end as soon as menutimecount is 0.
	 */
	private void logicGameChange() {
		timecount = (timecount + 1) % 9;

		if (mapDoor[lastDoorIdx * 8 + 1] == 1) {
			if (menutimecount > 0) {
				menutimecount--;
			} else {
				changeGameState(GAME_GAMING);
			}
		} else {
			if (deltaValue < 0) {
				if (menutimecount > 0) {
					menutimecount--;
				} else {
					assassin.direct = Spirit.DIR_RIGHT;
					changeGameState(GAME_GAMING);
				}
			} else {
				if (menutimecount > 0) {
					menutimecount--;
				} else {
					assassin.direct = Spirit.DIR_LEFT;
					changeGameState(GAME_GAMING);
				}
			}
		}
	}

	/**
	 * Opens the pause menu over ten ticks: the status bar moves for counts 9 to 5, then the panel
	 * slides down for counts 4 to 0.
	 */
	private void logicGameMenu() {
		if (menutimecount > 0) {
			menutimecount--;
		}

		// first the status bar slides away, then the menu slides in
		if (menutimecount >= 5) {
			// STATEY = 176 * (count - 5) / 5, which is 140 at 9 and 0 at 5. GAMEMENUY = 32 - 128 *
			// count / 5, which is -70 at 4 and 32 at 0, where it stays.
			STATEY = SCREENH * (menutimecount - 5) / 5;
		} else if (menutimecount >= 0) {
			GAMEMENUY = MAPCELLW * 2 -
					   MAPCELLW * 8 * menutimecount / 5;
		}
	}

	/**
	 * One play tick: counters, traps, thrown item, bomb and darts, then her input and action, then
	 * enemies, then door triggers. It returns at once when input or a door changes state.
	 * keyPressed holds the same lock, so a key's action never lands half way through a tick.
	 */
	private synchronized void logicGameRun() {
		if (goodstimecount > 0) {
			goodstimecount--;
		}
		// After the menu closes, menutimecount is 5 and the status bar slides back: STATEY is 35
		// at 4 and 176 at 0.
		if (menutimecount > 0) {
			menutimecount--;
			STATEY = SCREENH * (5 - menutimecount) / 5;
		}

		// Cycles 0 to 29 during play; the blinking effects read its parity.
		timecount = (timecount + 1) % 30;

		// A tutorial message shows when she stands on the room, column and row stored for message
		// introIdx. Clearing keyPressed stops a held key from walking her past it.
		if (strMapIntro != null) {
			if (screenIdx == mapIntroPos[introIdx * 3] &&
				assassin.x >> 4 == mapIntroPos[introIdx * 3 + 1] &&
				assassin.y >> 4 == mapIntroPos[introIdx * 3 + 2]) {

				tempString = strMapIntro[introIdx];

				keyPressed = false;
				isIntro = true;
			}
		}

		// Timed traps. Cell matches use x >> 4 for the column and y >> 4, the row of the ground
		// cell under her feet. A hit sets HP to 0 and starts the death action, and is skipped
		// while she is already dead or taking damage.
		if (stab != null) {
			switch (stab[6]) {
			// Type 5: while stab[0] is 1, the moving part goes down one row per tick until it
			// passes row stab[3], then resets to row 1 and stops. It kills in columns stab[1] and
			// stab[1] + 1 when it is on her body row or on the row she stands on.
			case 5:
				if(stab[0] == 1) {
                if(stab[2] > stab[3]) {
					stab[2] = 1;
					stab[0] = 0;
				} else {
					stab[2]++;

					if (assassin.state != Spirit.DEAD && assassin.state != Spirit.DAMAGED) {
						if (assassin.x >> 4 >= stab[1] && assassin.x >> 4 < stab[1] + 2 &&
							((assassin.y >> 4) - 1 == stab[2] || assassin.y >> 4 == stab[2])) {
							assassin.HP = 0;
							assassin.timeCount = 0;
							assassin.action(Spirit.DEAD);
						}
					}
                }
                }
                break;
			// Type 7: stab[0] is a countdown that nothing in this tick raises. While it runs,
			// standing in the three columns from stab[1] on row stab[2] kills her.
			case 7:

				if(stab[0] > 0) {
					stab[0]--;

					if (assassin.state != Spirit.DEAD && assassin.state != Spirit.DAMAGED) {
						if (assassin.x >> 4 >= stab[1] && assassin.x >> 4 <= stab[1] + 2 &&
							assassin.y >> 4 == stab[2]) {
							assassin.HP = 0;
							assassin.timeCount = 0;
							assassin.action(Spirit.DEAD);
						}
					}
				}

				break;
			// Type 8: stab[3] counts to 30 and then toggles stab[0]; a record with stab[3] = -1
			// keeps whatever setting initScreen chose. While stab[0] is 1, the row of stab[4]
			// cells kills, except at the gap column stab[1] + stab[5].
			case 8:
                if(stab[3] >= 0) {
                    stab[3]++;
                }
                if(stab[3] > 30) {
                    stab[0] = 1 - stab[0];
					stab[3] = 0;
                }

				if (assassin.state != Spirit.DEAD && assassin.state != Spirit.DAMAGED) {
					if (stab[0] == 1) {
						if (assassin.x >> 4 >= stab[1] && assassin.x >> 4 < stab[1] + stab[4] &&
							assassin.y >> 4 == stab[2]) {
							if (assassin.x >> 4 != stab[1] + stab[5]) {
								assassin.HP = 0;
								assassin.timeCount = 0;
								assassin.action(Spirit.DEAD);
							}
						}
					}
				}
				break;
			// Type 9: after 31 idle ticks it switches on, and its row stab[2] grows by one per
			// tick until it passes stab[4]. It then goes back to row 1 and idles again. While
			// moving it kills across stab[5] columns, the same way as type 5.
			case 9:
				if(stab[0] == 0) {
                    stab[3]++;
                    if(stab[3] > 30) {
                        stab[0] = 1 - stab[0];
                        stab[3] = 0;
                    }
                }else {
					if(stab[2] <= stab[4]) {
						stab[2]++;

						if (assassin.state != Spirit.DEAD && assassin.state != Spirit.DAMAGED) {
							if (assassin.x >> 4 >= stab[1] && assassin.x >> 4 < stab[1] + stab[5] &&
								((assassin.y >> 4) - 1 == stab[2] || assassin.y >> 4 == stab[2])) {
								assassin.HP = 0;
								assassin.timeCount = 0;
								assassin.action(Spirit.DEAD);
							}
						}
					} else {
						stab[0] = 0;
						stab[2] = 1;
					}
				}


				break;
			}
		}


		// A firing laser kills inside a box around the beam. The check uses the counter value from
		// before this tick's update.
		if (laser != null) {
			if (laser[7] < 0) {
				if (laser[4] > 0) {
					if (assassin.state != Spirit.DEAD && assassin.state != Spirit.DAMAGED) {
						// For a horizontal beam, x must lie along the beam and her feet between 8
						// above the beam and 20 below it. For a vertical beam, x must be within 5
						// of the beam and y along it.
						if (assassin.x >= laser[1] << 4 && assassin.x <= (laser[1] << 4) + Math.abs(laser[4]) * MAPCELLW &&
							assassin.y >= (laser[2] << 4) + laser[6] - 8 &&
							assassin.y <= (laser[2] << 4) + laser[6] + 8 * 2 + 4) {
							assassin.HP = 0;
							assassin.timeCount = 0;
							assassin.action(Spirit.DEAD);
                       }
                    }
                } else if (laser[4] < 0) {
					if (assassin.state != Spirit.DEAD && assassin.state != Spirit.DAMAGED) {
						if (assassin.x >= (laser[1] << 4) + laser[6] - 5 + 8 &&
							assassin.x <= (laser[1] << 4) + laser[6] + 5 + 8 &&
							assassin.y >= laser[2] << 4 &&
							assassin.y <= (laser[2] << 4) + Math.abs(laser[4]) * MAPCELLW) {
							assassin.HP = 0;
							assassin.timeCount = 0;
							assassin.action(Spirit.DEAD);
	                    }
                    }
                }
			}
			// positive counter: laser off; negative counter: laser firing
			if (laser[7] > 0) {
				// With laser[5] = 30 the counter runs from 30 down to 1 (off), jumps to -15 and
				// climbs to -14 in the same tick, then runs to -1 (firing): 30 ticks off and 14
				// on.
				laser[7]--;
				if (laser[7] == 0) {
					laser[7] = -LaserTime;
				}
			}
			if (laser[7] < 0) {
				laser[7]++;
				if (laser[7] == 0) {
					laser[7] = laser[5];
				}
			}
			// The beam sweeps one pixel per tick between -laser[3] and +laser[3], spending one
			// tick at each end to turn.
			if (laser[0] == 0) {
				if (laser[6] < laser[3]) {
					laser[6]++;
				} else {
					laser[0] = 1;
				}
			} else {
				if (laser[6] > -laser[3]) {
					laser[6]--;
				} else {
					laser[0] = 0;
				}
			}
		}

		// Fixed laser, with the same timing as laser. Its hit box runs from 8 pixels inside the
		// emitter to laser2[3] cells away, on the side its sign gives.
		if (laser2 != null) {
			if (laser2[5] < 0) {

				if (laser2[3] > 0) {
					if (assassin.state != Spirit.DEAD && assassin.state != Spirit.DAMAGED) {
						if (assassin.x >= (laser2[1] << 4) + 8 &&
							assassin.x <= (laser2[1] << 4) + laser2[3] * MAPCELLW &&
							assassin.y >= (laser2[2] << 4) - 8 &&
							assassin.y <= (laser2[2] << 4) + 8 * 2 + 4) {
							assassin.HP = 0;
							assassin.timeCount = 0;
							assassin.action(Spirit.DEAD);
	                    }
                    }
                } else {
					if (assassin.state != Spirit.DEAD && assassin.state != Spirit.DAMAGED) {
						if (assassin.x <= (laser2[1] << 4) + 8 &&
							assassin.x >= (laser2[1] << 4) + laser2[3] * MAPCELLW &&
							assassin.y >= (laser2[2] << 4) - 8 &&
							assassin.y <= (laser2[2] << 4) + 8 * 2 + 4) {
							assassin.HP = 0;
							assassin.timeCount = 0;
							assassin.action(Spirit.DEAD);
	                    }
                    }
                }
			}
			if (laser2[5] > 0) {
				laser2[5]--;
				if (laser2[5] == 0) {
					laser2[5] = -LaserTime;
				}
			}
			if (laser2[5] < 0) {
				laser2[5]++;
				if (laser2[5] == 0) {
					laser2[5] = laser2[4];
				}
			}
		}

		// Collapsing floor over two cells. In mode 0, standing on it in a state up to 6 drops her
		// through at once. Running on its left cell facing left, or its right cell facing right,
		// steps [0] through 0, 1 and 2, and stepping off resets it. Mode 1 starts at 2 and drops
		// her at once.
		if (floorStab != null) {
			if ( (assassin.x >> 4 == floorStab[1] ||
				  assassin.x >> 4 == floorStab[1] + 1) &&
				assassin.y >> 4 == floorStab[2]) {
				if (floorStab[3] == 0) {
					if (assassin.state <= 6) {
						assassin.action(Spirit.FLOORDOWN);
					} else if ((assassin.state == Spirit.RUNL ||
								assassin.state == Spirit.RUNR) &&
							   ( (assassin.x >> 4 == floorStab[1] &&
								  assassin.direct == Spirit.DIR_LEFT) ||
								(assassin.x >> 4 == floorStab[1] + 1 &&
								 assassin.direct == Spirit.DIR_RIGHT))) {
						floorStab[0] = (floorStab[0] + 1) % 3;
					}
				} else if (floorStab[3] == 1 && floorStab[0] == 2) {
					assassin.timeCount = 0;
					assassin.action(Spirit.FLOORDOWN);
				}
			} else {
				if (floorStab[3] == 0) {
					floorStab[0] = 0;
				}
			}
		}
		// Thrown-item flight, one step per tick. Step 2 climbs 5 pixels while moving 14 across.
		// Steps 3 to 5 fall 7, 10 and 12 pixels while moving 11, 7 and 4 across, so an item thrown
		// right from x 80 reaches 94, 105, 112 and 116. From step 6 it drops a cell per tick until
		// it reaches a ground cell, where [1] becomes 0.
		if (bunData[0] != 0) {
			if (bunData[1] != 0) {
				// thrown item flies along an arc, then drops to the ground
				if (bunData[0] == 2) {
					bunData[2] += bunData[1] * 14;
					bunData[3] -= 5;
				} else if (bunData[0] == 3) {
					bunData[2] += bunData[1] * 11;
					bunData[3] += 7;
                } else if (bunData[0] == 4) {
					bunData[2] += bunData[1] * 7;
					bunData[3] += 10;
                } else if (bunData[0] == 5) {
					bunData[2] += bunData[1] * 4;
					bunData[3] += 12;
                } else if (bunData[0] > 5) {
					if ( (mapData[bunData[3] >> 4][bunData[2] >> 4] <=
						  GROUND_MAX &&
						  mapData[bunData[3] >> 4][bunData[2] >> 4] >=
						  GROUND_MIN) ||
						mapData[bunData[3] >> 4][bunData[2] >> 4] == STAIRS_IDX) {
						bunData[1] = 0;
					} else {
						bunData[3] += MAPCELLW;
					}
				}
				// Leaving the canvas sideways ends the throw.
				if (bunData[2] < 0 || bunData[2] > CANVASW) {
					bunData[0] = 0;
					bunData[1] = 0;
                }
				// If it has entered a solid cell while still moving, x is pulled back into the
				// previous column, 14 pixels in when going right or 2 when going left. For
				// example, x 118 moving right into a solid column 7 becomes 110.
				if (bunData[1] != 0 &&
					 ( (mapData[bunData[3] >> 4][bunData[2] >> 4] <=
						GROUND_MAX &&
						mapData[bunData[3] >> 4][bunData[2] >> 4] >=
						GROUND_MIN) ||
					  mapData[bunData[3] >> 4][bunData[2] >> 4] ==
					  STAIRS_IDX)) {
					bunData[2] = ( ( (bunData[2] >> 4) - bunData[1]) << 4) +
								  (bunData[1] > 0 ? 14 : 2);
				}
				bunData[0]++;
			}
		}

		// Bomb fuse, one step per tick. At 0 the sound plays. At -2 the blast kills anything
		// standing in the bomb's cell, her included, and opens the room's lock. The active flag
		// clears once the fuse drops below -10.
		if (bombData[0] != 0 && bombData[1] >= -10) {
			bombData[1]--;
			if (bombData[1] == -2) {
				if (assassin.x >> 4 == bombData[2] >> 4 &&
					assassin.y >> 4 == bombData[3] >> 4) {
					assassin.HP = 0;
					assassin.timeCount = 0;
					assassin.action(Spirit.DEAD);
                }
				for (int i = 0; i < enemy.length; i++) {
					if (enemy[i] != null && !enemy[i].isDead) {
						if (enemy[i].x >> 4 == bombData[2] >> 4 &&
							enemy[i].y >> 4 == bombData[3] >> 4) {
							enemy[i].HP = 0;
							enemy[i].action(Spirit.DEAD);
                        }
                    }
                }
				// A blast on a screen whose mapLock holds a door index or the safe's -1 sets it to
				// -5 (opened), which getDoorState saves as a bit.
				if (GameInfo.mapLock[screenIdx] >= -1) {
					GameInfo.mapLock[screenIdx] = -5;
				}
			} else if (bombData[1] == 0) {
				playMusic("bomb", 1);
            }

			if (bombData[1] < -10) {
				bombData[0] = 0;
			}
		}

		// Her dart moves one cell per tick. At the edge (x below 32 going left, or 144 or more
		// going right), or with a solid cell next, it first snaps to 6 pixels past the cell centre
		// and disappears on the next tick: x 72 going right snaps to 78, then ends.
		if (dartData[0] != 0) {
			if ( (dartData[1] < 0x20 && dartData[0] < 0) ||
				(dartData[1] >= 9 * MAPCELLW &&
				 dartData[0] > 0) || ( (mapData[dartData[2] >>
									   4][ (dartData[1] >> 4) + dartData[0]] >=
										  GROUND_MIN && mapData[dartData[2] >>
										 4][ (dartData[1] >> 4) + dartData[0]] <=
										 GROUND_MAX))) {
				if (dartData[1] == ( (dartData[1] >> 4) << 4) + 8 +
					6 * dartData[0]) {
					dartData[0] = 0;
				} else {
					dartData[1] = ( (dartData[1] >> 4) << 4) + 8 + 6 * dartData[0];
				}
			} else {
				dartData[1] += MAPCELLW * dartData[0];
			}
		}

		// The enemy dart moves 16 pixels per tick while x stays within -300 to 400. Outside that
		// range its direction is zeroed, so from the x of 500 that initScreen sets, it flies only
		// after something places it in range and sets [3].
		if (Math.abs(dartData[4] - 50) <= 350) {
			dartData[4] += MAPCELLW * dartData[3];
		} else {
			dartData[3] = 0;
		}
		if (dartData[3] != 0) {
			if (assassin.state != Spirit.DEAD) {
				// It hits when within 20 pixels of her x and between her feet and 25 pixels above
				// them.
				if (Math.abs(dartData[4] - assassin.x) <= 20 &&
					dartData[5] > assassin.y - 25 && dartData[5] < assassin.y) {
					dartData[3] = 0;
					assassin.HP = 0;
					assassin.action(Spirit.DEAD);
				}
			}
		}

		// With no action running (timeCount 0), a held key acts again. With no key held, she
		// settles from her last frame into the matching idle pose.
		if (assassin.timeCount <= 0) {
			if (keyPressed) {
				keyGameProcess();
				if (gamestate != GAME_GAMING) {
					return;
				}
			} else if (assassin.imageIdx == 0) {
				assassin.action(Spirit.STANDL);
			} else if (assassin.imageIdx == 4) {
				assassin.action(Spirit.STANDR);
			} else if (assassin.imageIdx == 40) {
				assassin.action(Spirit.SQUAT);
			} else if (assassin.imageIdx == 57) {
				assassin.action(Spirit.ONPOLE);
			} else if (assassin.state == Spirit.UPSTAIRS ||
					   assassin.state == Spirit.DOWNSTAIRS) {
				// ~0xff covers every directional bit. The stair pose is dropped unless the cell
				// allows both stair moves and no left or right action.
				if ( (mapState[10 - (assassin.y >> 4)][assassin.x >> 4] &
					  ACT_UPSTAIRS) == 0 ||
					(mapState[10 - (assassin.y >> 4)][assassin.x >> 4] &
					 ACT_DOWNSTAIRS) == 0 ||
					(mapState[10 - (assassin.y >> 4)][assassin.x >> 4] &
					 (~0xff)) != 0) {
					assassin.imageIdx = 0;
				}
			}
		} else if (assassin.timeCount > 0) {
			// Mid-action, keys are still read, and then actionDo advances the running action by
			// one step.
			if (keyPressed) {
				keyGameProcess();
				if (gamestate != GAME_GAMING) {
					return;
				}
			}
			assassin.actionDo();
		}

		// Her death moves to the game-over state, but the rest of this tick still runs.
		if (assassin.isDead) {
			changeGameState(GAME_OVER);
		}

		// Enemies outside the canvas edges are skipped.
		for (int i = 0; i < enemy.length; i++) {
			if (enemy[i] == null || enemy[i].x <= 0 ||
				enemy[i].x >= CANVASW) {
				continue;
			}

			if (enemy[i].isDead) {
				// A killed enemy whose record still marks it alive falls cell by cell to the
				// ground. Its record is then negated and given its final cell and facing, so
				// initScreen rebuilds it as a corpse.
				if (mapEnemy[i * 6] > 0) {
					// drop the body to the ground and store it as dead
					while ( (enemy[i].y) < SCREENH) {
						if (enemy[i].x >= CANVASW || enemy[i].x <= 0) {
							continue;
						}
						if (mapData[enemy[i].y >> 4][enemy[i].x >> 4] >=
							GROUND_MIN &&
							mapData[enemy[i].y >> 4][enemy[i].x >> 4] <=
							GROUND_MAX ||
							mapData[enemy[i].y >> 4][enemy[i].x >> 4] ==
							STAIRS_IDX) {
							break;
						} else {
							enemy[i].y += MAPCELLW;
						}
					}
					mapEnemy[i * 6] = ( byte) -mapEnemy[i * 6];
					mapEnemy[i * 6 + 1] = ( byte) (enemy[i].x >> 4);
					mapEnemy[i * 6 + 2] = ( byte) (enemy[i].y >> 4);
					mapEnemy[i * 6 + 5] = enemy[i].direct;
				}
			} else if (enemy[i].indoorCount > 0) {
				// Counts down an enemy inside a door and shows frame 13 when it comes out.
				if ( -- enemy[i].indoorCount == 0) {
					enemy[i].imageIdx = 13;
				}
			} else {
				logicEnemyAI(i);
				logicAttack(i);
			}
		}
		// Her attack flag lasts one tick: every enemy's logicAttack reads it before it is cleared
		// here.
		assassin.isAttack = false;
		// Door records are 8 bytes: [0] door index, [1] kind, [2] and [3] the trigger cell, [4]
		// the target room, [5] the door index in the target room, and [6] and [7] the cell a
		// traveller through it stands on. Kind 0 triggers on stepping into the cell, kind 1 on UP
		// (in keyGameProcess), kind 2 on a side key at the edge, and kind 3 kills.
		for (int i = 0; i < mapDoor.length; i += 8) {
			if (assassin.x >> 4 == mapDoor[i + 2] &&
				assassin.y >> 4 == mapDoor[i + 3]) {
				if (mapDoor[i + 1] == 0) {
					lastScreenIdx = screenIdx;
					lastDoorIdx = mapDoor[i + 0];
					screenIdx = mapDoor[i + 4];
					doorIdx = mapDoor[i + 5];
					changeGameState(GAME_CHANGE);
					return;
				} else if (mapDoor[i + 1] == 3 && assassin.HP > 0) {
					assassin.HP = 0;
					assassin.timeCount = 0;
					assassin.action(Spirit.DEAD);
                    return;
                }
            }
        }
	}

	/**
	 * Resolves hits between the assassin and enemy i: her dart, a thrown item in front of a type-1
	 * enemy, her pull or stab, and the enemy's own strike.
	 */
	private void logicAttack(int i) {
		// The dart hits within 7 pixels if its row is at most style rows above the enemy's row, so
		// taller styles are hit higher up.
		if (dartData[0] != 0 &&
			( (dartData[2] >> 4) - (enemy[i].y >> 4) +
			 enemy[i].style >= 0)) {
			if (Math.abs(dartData[1] - enemy[i].x) <= 7) {
				dartData[0] = 0;
				enemy[i].HP = 0;
				enemy[i].action(Spirit.DEAD);
			}
		}
		// A landed thrown item in the cell just in front of a type-1 enemy is used up and starts
		// that enemy's ACTIONONE.
		if (enemy[i].type == 1) {
			if (bunData[0] > 0 && bunData[1] == 0) {
				if (bunData[2] >> 4 ==
					(enemy[i].x >> 4) + enemy[i].direct &&
					bunData[3] >> 4 == enemy[i].y >> 4) {
					bunData[0] = 0;
					enemy[i].action(Spirit.ACTIONONE);
				}
			}
		}

		if (assassin.isAttack) {
			// Pull: in frame 29, in the same column and 16 pixels below a style-2 enemy, she pulls
			// it down, and it is turned to face opposite to her.
			if (enemy[i].state != Spirit.PULLDOWN &&
				assassin.imageIdx == 29 &&
				assassin.x >> 4 == enemy[i].x >> 4 &&
				assassin.y == enemy[i].y + 16 && enemy[i].style == 2) {
				enemy[i].direct = ( byte) -assassin.direct;
				assassin.action(Spirit.PULL);
				enemy[i].action(Spirit.PULLDOWN);
				assassin.isAttack = false;
			} else {
				// stab from behind
				if (!enemy[i].foundEnemy &&
					enemy[i].state != Spirit.DEAD) {
					if (Math.abs(assassin.x - enemy[i].x) <= 2 * MAPCELLW) {
						if (assassin.y == enemy[i].y) {
							// Otherwise, a stab from behind: an enemy that has not seen her, is
							// alive, is on her y, within 32 pixels and ahead of her, dies and is
							// moved 8 pixels in front of her. With her at 100 facing right and the
							// enemy at 120, (120 - 100) * 1 > 0, and the enemy is set to 108.
							if ( (enemy[i].x - assassin.x) * assassin.direct >
								0) {
								enemy[i].x = assassin.x + assassin.direct *
											 (MAPCELLW / 2);
								assassin.action(Spirit.STANDATTACK);
								enemy[i].action(Spirit.DEAD);
								assassin.isAttack = false;
							}
						}
					}
				}
			}
		}
		if (enemy[i].isAttack) {
			if (assassin.state != Spirit.DAMAGED && assassin.state != Spirit.DEAD) {
				// The strike lands when dir * (her x - enemy x) is between -14 and 13 on the same
				// row, so an enemy at 100 facing right reaches x 86 to 113. Each strike costs one
				// HP, and the flag is cleared so a strike hits only once.
				if (enemy[i].direct *
					(assassin.x + enemy[i].direct * 7 - enemy[i].x) <=
					ATTACK_MAX &&
					enemy[i].direct *
					(assassin.x - (enemy[i].x -
								   enemy[i].direct * 7)) >=
					ATTACK_MIN &&
					enemy[i].y >> 4 == assassin.y >> 4) {
					// She is knocked into DAMAGED only from poses not in this list; at 0 HP she
					// dies instead.
					if ( --assassin.HP > 0) {
						if (assassin.state != Spirit.JUMP &&
							assassin.state != Spirit.UPSTAIRS &&
							assassin.state != Spirit.DOWNSTAIRS &&
							assassin.state < Spirit.CLIMB &&
							assassin.state != Spirit.MOVEDOWN &&
							assassin.state != Spirit.JUMPDOWN &&
							assassin.state != Spirit.RUNL &&
							assassin.state != Spirit.RUNR &&
							assassin.state != Spirit.RUNDOWN) {
							assassin.action(Spirit.DAMAGED);
                        }
                    } else {
						assassin.action(Spirit.DEAD);
                    }
                    enemy[i].isAttack = false;
                }
            }
        }
	}

	/**
	 * One enemy's decisions: spotting her, dying if she drops onto it, turning and striking once
	 * it has seen her, then either advancing its running action or patrolling.
	 */
	private void logicEnemyAI(int i) {
		if (enemy[i].state != Spirit.DEAD) {

			if (!enemy[i].foundEnemy) {
				// Sight needs her ahead in its facing and on the same y.
				if ( (assassin.x - enemy[i].x) * enemy[i].direct > 0) {
					if (enemy[i].y == assassin.y) {
						// line of sight: no wall cell between enemy and assassin
						int sightCol = enemy[i].x >> 4;
						// Scans from the enemy's column toward hers along the row two above the
						// floor row, stepping while cells are not ground; she is seen only if the
						// scan reaches her column.
						while (sightCol != assassin.x >> 4 &&
								(mapData[ (enemy[i].y >> 4) - 2][sightCol] >
								GROUND_MAX ||
								mapData[ (enemy[i].y >> 4) - 2][sightCol] <
								GROUND_MIN)) {
							sightCol += enemy[i].direct;
						}
						if (sightCol == assassin.x >> 4) {
							// seenSoundPlayed lets the alert sound play once per room;
							// initScreen clears it.
							if (!seenSoundPlayed) {
								playMusic("seen", 1);
								seenSoundPlayed = true;
                            }
                            enemy[i].foundEnemy = true;
                            isAlert = true;
							enemy[i].canPatrol = true;
						}
					}
				}
			}
			if (enemy[i].state != Spirit.DEAD) {
				// Dropping onto an enemy kills it: she must be in a downward move, in its column,
				// and within style * 16 pixels above its feet.
				if (assassin.state == Spirit.DOWNPOLE ||
					assassin.state == Spirit.MOVEDOWN ||
					assassin.state == Spirit.JUMPDOWN ||
					assassin.state == Spirit.SQUATDOWN ||
					assassin.state == Spirit.RUNDOWN) {
					if (assassin.x >> 4 == enemy[i].x >> 4) {
						if (assassin.y >= enemy[i].y - (enemy[i].style << 4) &&
							assassin.y < enemy[i].y) {
							playMusic("attack", 1);
							enemy[i].action(Spirit.DEAD);
						}
					}

				}
			}


			// Once it has seen her, it turns toward her each tick. If she leaves its y, it forgets
			// her after this tick.
			if (enemy[i].foundEnemy) {
				if (enemy[i].state != Spirit.STANDATTACK && assassin.state != Spirit.DEAD) {
					if (assassin.y != enemy[i].y) {
						enemy[i].foundEnemy = false;
					}
						if (assassin.x > enemy[i].x) {
							enemy[i].direct = Spirit.DIR_RIGHT;
						} else if (assassin.x < enemy[i].x) {
							enemy[i].direct = Spirit.DIR_LEFT;
						}

						if (enemy[i].state != Spirit.DAMAGED) {
							if (enemy[i].type != 4) {
								// It strikes when dir * (her x - enemy x) is 0 to 27, so an enemy
								// at 100 facing right strikes her anywhere from 100 to 127. Type 4
								// strikes whatever the distance.
								if (enemy[i].direct *
									(assassin.x - enemy[i].direct * 7 -
									 enemy[i].x) <=
									ATTACK_MAX &&
									enemy[i].direct *
									(assassin.x - enemy[i].direct * 7 -
									 enemy[i].x) >=
									ATTACK_MIN) {

									enemy[i].action(Spirit.STANDATTACK);
								} else {
									if (enemy[i].type == 2) {
										if (stab[0] == 0) {
											enemy[i].action(Spirit.ROPE);
										}
									}
								}
							} else {
								enemy[i].action(Spirit.STANDATTACK);
							}
						}
				}
			}
		}

		// With no action running, a patrolling enemy walks until both patrol bounds are at or
		// behind its column in its facing, then snaps to the cell centre and stands. Facing right
		// at column 7 with bounds 2 and 7, it stops.
		if (enemy[i].timeCount > 0) {
			enemy[i].actionDo();
		} else {
			if (enemy[i].canPatrol) {
				if ( ( (enemy[i].patrolR - (enemy[i].x >> 4)) * enemy[i].direct) <=
					0 &&
					( (enemy[i].patrolL - (enemy[i].x >> 4)) * enemy[i].direct) <=
					0) {
					enemy[i].timeCount = 0;
					enemy[i].x = ( (enemy[i].x >> 4) << 4) + MAPCELLW / 2;
					enemy[i].action(Spirit.STANDL);
				} else {
					// For type 4 the condition reduces to foundEnemy: once it has seen her it
					// stops while no enemy dart is flying, and otherwise it walks.
					if (enemy[i].type == 4) {
						if (enemy[i].type != 4 ||
							enemy[i].foundEnemy) {
							if (dartData[3] == 0) {
								enemy[i].timeCount = 0;
								enemy[i].x = ( (enemy[i].x >> 4) << 4) + MAPCELLW / 2;
								enemy[i].action(Spirit.STANDL);
							}
						} else {
							enemy[i].action(Spirit.MOVER);
						}

					} else {
						enemy[i].action(Spirit.MOVER);
					}
				}
			} else {
				enemy[i].action(Spirit.STANDL);
			}
		}
	}

	// packs the "blown open" flag of every lockable door into one bit each
	private int getDoorState() {

		// Bit i goes to the i-th room whose template lock is not -5, so rooms open from the start
		// take no bit. Template locks {-5, 3, -1} put room 1 on bit 0 and room 2 on bit 1. An int
		// holds bits for 32 such rooms.
		int tempI = 0;
		int tempState = 0;

		for (int i = 0; i < GameInfo.terMapLock.length; i++) {
			if (GameInfo.terMapLock[i] == -5) {
				continue;
			}
			if (GameInfo.mapLock[i] == -5) {
				tempState |= 1 << tempI;
			}
			tempI++;
		}

		return tempState;
	}

	/**
	 * Inverse of getDoorState over the same room order: a set bit marks the room -5 (opened), and
	 * a clear bit restores its template lock.
	 */
	private void setDoorState(int tempState) {
		int tempI = 0;
		for(int i = 0;i < GameInfo.terMapLock.length;i++) {
			if(GameInfo.terMapLock[i] == -5) {
				GameInfo.mapLock[i] = GameInfo.terMapLock[i];
				continue;
			}
			if((tempState & (1 << tempI)) ==
			   (1 << tempI)) {
				GameInfo.mapLock[i] = -5;
			}else {
				GameInfo.mapLock[i] = GameInfo.terMapLock[i];
			}
			tempI++;
		}
	}

	// packs the "already taken" flag of every room's goods into one bit each
	private int getGoodsState() {

		// The same packing for goods: rooms without goods take no bit, and a bit is set when the
		// room's first goods record is marked taken (-1).
		int tempI = 0;
		int tempState = 0;


		for(int i = 0;i < GameInfo.mapGoods.length;i++) {
			if(GameInfo.mapGoods[i] == null ||
			   GameInfo.mapGoods[i] == null ||
			   GameInfo.mapGoods[i].length <= 0) {
				continue;
			}
			if(GameInfo.mapGoods[i][0] == -1){
					tempState |= 1 << tempI;
			}
			tempI++;
		}

		return tempState;
	}

	/**
	 * Reloads the goods template from a GameInfo instance, then marks the first record of each
	 * room whose bit is set as taken.
	 */
	private void setGoodsState(int tempState) {
		int tempI = 0;
		GameInfo.mapGoods = getGameInfo().terMapGoods;
		for(int i = 0;i < GameInfo.mapGoods.length;i++) {
			if(GameInfo.mapGoods[i] == null ||
			   GameInfo.mapGoods[i].length <= 0) {
				continue;
			}
			if((tempState & (1 << tempI)) ==
			   (1 << tempI)) {
				GameInfo.mapGoods[i][0] = -1;
			}
			tempI++;
		}
	}

	/**
	 * The single state switch, which does nothing when asked for the current state. First the
	 * state being left frees or saves its data, then timecount is reset, then the new state loads.
	 * gamestate changes last, so the entry code still sees the old state.
	 */
	private void changeGameState(byte newgamestate) {
		if (newgamestate == gamestate) {
			return;
		}
		switch (gamestate) {
		case GAME_BEFORE:
			break;
		case GAME_LOGO1:
			firstImg = null;
			break;
		case GAME_LOGO2:
			timecount = 0;
			boxImg = null;
			logoImg = null;
			break;
		case GAME_MAIN:
			// Loading a saved game: builds everything, then restores the room, doors, goods and
			// bomb count from rmsValues. Items 0, 1 and 3 restart at one each.
			if (newgamestate == GAME_GAMING) {
				splashImg = null;

				maintitle1Img = null;
				maintitle2Img = null;
				maintitle3Img = null;
				initGame();
				timecount = 0;
				menutimecount = 0;
				screenIdx = rmsValues[0];
				doorState = rmsValues[3];
				setDoorState(doorState);
				setGoodsState(rmsValues[4]);
				itemCount[2] = ( byte) rmsValues[2];
				// introIdx 1 skips the first tutorial message when resuming. Room 0 means a fresh
				// start, so she is placed at the start spot.
				introIdx = 1;
				if (screenIdx == 0) {
					introIdx = 0;
					newGame = true;
				}
				itemCount[0] = 1;
				itemCount[1] = 1;
				itemCount[3] = 1;
				lastScreenIdx = screenIdx;
				initScreen(screenIdx);
				try {
					if (nowMusic != null) {

						nowMusic.stop();
					}
				} catch (MediaException ex) {
				}

				menutimecount = 0;
				STATEY = SCREENH;
			} else if (newgamestate == GAME_INTRO) {
				splashImg = null;

				maintitle1Img = null;
				maintitle2Img = null;
				maintitle3Img = null;

				initGame();
			}
			break;
		case GAME_GAMING:

			break;
		case GAME_HELP:
			break;
		case GAME_ABOUT:
			break;
		case GAME_SET:
			break;
		case GAME_CHANGE:
			// Leaving a transition loads the room being entered and puts the status bar back in
			// place.
			initScreen(screenIdx);
			STATEY = SCREENH;
			break;
		case GAME_TALK:
			headImg = null;
			break;
		case GAME_MENU:
			// Leaving the menu sets up the status bar's slide back in logicGameRun.
			menutimecount = 5;
			if (newgamestate == GAME_MAIN) {
				myGC();
			}
			break;
		case GAME_WIN:
			winImg = null;
			try {
				if (nowMusic != null) {
					nowMusic.stop();
				}
			} catch (MediaException ex) {
			}
			myGC();
			break;
		case GAME_INTRO:
			try {
				if (nowMusic != null) {
					nowMusic.stop();
				}
			} catch (MediaException ex) {
			}
			menutimecount = 0;
			STATEY = SCREENH;
			initScreen(screenIdx);
			break;
		// Leaving game over saves a checkpoint of doors, goods and bombs. The saved room is 2 from
		// rooms below 10, and 10 from the other rooms below 35.
		case GAME_OVER:
			lostImg = null;
			try {
				if (nowMusic != null) {
					nowMusic.stop();
				}
			} catch (MediaException ex) {
			}

			// save a checkpoint
			if (screenIdx < 35) {
				doorState = getDoorState();
				rmsValues[4] = getGoodsState();

				rmsValues[3] = doorState;
				rmsValues[2] = itemCount[2];
				if (screenIdx < 10) {
					rmsValues[0] = 2;
				} else if (screenIdx < 39) {
					rmsValues[0] = 2 * 5;
				}

				rmsUpdateData();

				if(recordStore != null) {
					rmsClose();
				}
			}

			if (newgamestate == GAME_MAIN) {
				myGC();
			} else if (newgamestate == GAME_GAMING) {
				doorIdx = 0;
				screenIdx = rmsValues[0];
				doorState = rmsValues[3];
				setDoorState(doorState);
				setGoodsState(rmsValues[4]);
				itemCount[2] = ( byte) rmsValues[2];
				lastScreenIdx = screenIdx;

				assassin.isDead = false;
				assassin.HP = 3;
				if (itemCount[0] < 9) {
					itemCount[0]++;
				}
				if (itemCount[1] < 9) {
					itemCount[1]++;
				}
				if (screenIdx == 0) {
					newGame = true;
				}
				initScreen(screenIdx);
			}

			break;
		default:
			break;
		}
		timecount = 0;
		switch (newgamestate) {
		case GAME_LOGO1:
			firstImg = Util.myCreateImage("first");
			break;
		case GAME_LOGO2:
			boxImg = Util.myCreateImage("box");
			logoImg = Util.myCreateImage("logo");
			break;
		case GAME_MAIN:
			// The title images are rebuilt only when coming from a state that freed them or never
			// had them.
			if (gamestate == GAME_MENU || gamestate == GAME_WIN ||
				gamestate == GAME_OVER || gamestate == GAME_LOGO2) {
				initMain();
			}

			tempIdx = MAIN_START;
			playMusic("main", -1);
			break;
		case GAME_GAMING:
			keyState = 0;
			keyAction = 0;
			keyCode = 0;
			break;
		case GAME_HELP:
			tempIdx = 0;
			break;
		case GAME_ABOUT:
			tempIdx = 0;
			break;
		case GAME_SET:
			break;
		case GAME_CHANGE:
			// A bomb still ticking is resolved in the room being left.
			checkBombAction(lastScreenIdx);
			// An HP of 0 is raised to 1 on the way through the door.
			if (assassin.HP == 0) {
				assassin.HP = 1;
			}


			// Kind-0 doors below row 10 lead down and those above row 1 lead up; deltaValue
			// records which.
			if (mapDoor[lastDoorIdx * 8 + 1] == 0 &&
				mapDoor[lastDoorIdx * 8 + 3] > 10) {
				SCREENY = 0;
				deltaValue = -1;
			} else if (mapDoor[lastDoorIdx * 8 + 1] == 0 &&
					   mapDoor[lastDoorIdx * 8 + 3] < 1) {
				SCREENY = 0;
				deltaValue = 1;
			} else if (mapDoor[lastDoorIdx * 8 + 1] == 2 &&
					   mapDoor[lastDoorIdx * 8 + 2] == 10) {
				SCREENX = 0;
				deltaValue = -1;
				menutimecount = 5;
				assassin.direct = Spirit.DIR_RIGHT;
			} else if (mapDoor[lastDoorIdx * 8 + 1] == 2 &&
					   mapDoor[lastDoorIdx * 8 + 2] == 0) {
				SCREENX = 0;
				deltaValue = 1;
				menutimecount = 5;
				assassin.direct = Spirit.DIR_LEFT;
			} else if (mapDoor[lastDoorIdx * 8 + 1] == 1) {
				if (assassin.x >> 4 == mapDoor[lastDoorIdx * 8 + 2]) {
					deltaValue = 1;
					assassin.direct = Spirit.DIR_RIGHT;
				} else if ((assassin.x >> 4) - 1 ==
						   mapDoor[lastDoorIdx * 8 + 2]) {
					deltaValue = -1;
					assassin.direct = Spirit.DIR_LEFT;
				}
				menutimecount = 5;

			}
			break;
		case GAME_TALK:
			tempIdx = 1;
			headImg = Util.myCreateImage("head");
			break;
		case GAME_MENU:
			initGameMenu();
			break;
		case GAME_WIN:
			winImg = Util.myCreateImage("win");
			playMusic("win", 1);
			break;
		case GAME_INTRO:
			timecount = 0;
			menutimecount = 0;
			break;
		case GAME_OVER:
			checkBombAction(screenIdx);
			lostImg = Util.myCreateImage("lost");
			try {
				if (nowMusic != null) {
					nowMusic.stop();
				}
			} catch (MediaException ex) {
			}
			playMusic("lost", 1);
			break;
		default:
			break;
		}

		// laststate takes the old state, which is where help, about and settings go back to.
		laststate = gamestate;
		gamestate = newgamestate;
	}

	/**
	 * Applies a pending bomb's blast at once, in the room it lies in, when the room changes or the
	 * game ends.
	 */
	private void checkBombAction(int screenIdx) {
				// The parameter screenIdx hides the field, and enemy still holds the room the bomb
				// was placed in. The lock opens, and the bomb is cleared, only when that room's
				// lock is a door index or -1.
				if (bombData[0] != 0 && bombData[1] >= -10) {
					for (int i = 0; i < enemy.length; i++) {
						if (enemy[i] == null || enemy[i].isDead) {
							continue;
						}
						if (enemy[i].x >> 4 == bombData[2] >> 4 &&
							enemy[i].y >> 4 == bombData[3] >> 4) {
							enemy[i].HP = 0;
							enemy[i].action(Spirit.DEAD);
						}
					}
					if (GameInfo.mapLock[screenIdx] >= -1) {
						GameInfo.mapLock[screenIdx] = -5;
						bombData[0] = 0;
					}
				}
			}

	/**
	 * Cuts three 16-by-21 title slices from the menu sheet at x 80, 96 and 112, row 48, then drops
	 * the sheet.
	 */
	private void initMain() {
		splashImg = Util.myCreateImage("splash");

		Image tempImg = Util.myCreateImage("menucell");
		maintitle1Img = Image.createImage(tempImg, 16 * 5,
				MAPCELLW * 3, MAPCELLW,
										  21, Sprite.TRANS_NONE);
		maintitle2Img = Image.createImage(tempImg, MAPCELLW * 6,
				MAPCELLW * 3, MAPCELLW,
										  21, Sprite.TRANS_NONE);
		maintitle3Img = Image.createImage(tempImg, MAPCELLW * 7,
				MAPCELLW * 3, MAPCELLW,
										  21, Sprite.TRANS_NONE);
		tempImg = null;
		System.gc();
	}

	/**
	 * Frees the sprites, room data and per-room arrays and returns to room 0, so the next game
	 * rebuilds them through initGame. Item counts 0, 1 and 3 are zeroed, while the bomb count in
	 * itemCount[2] is kept.
	 */
	private void myGC() {
		enemy = null;
		spiritImg[0] = null;
		spiritImg[1] = null;
		spiritImg[2] = null;
		img_SX = null;
		smokeImg = null;
		doorImg = null;
		menuCellImg = null;
		mapData = null;
		mapDoor = null;
		mapState = null;

		mapGoods = null;
		itemCount[0] = 0;
		itemCount[1] = 0;
		itemCount[3] = 0;

		System.gc();
		screenIdx = 0;
		lastScreenIdx = 0;
	}

	/**
	 * Starts the menu-open animation from 10, with the status bar in place and the panel above the
	 * canvas.
	 */
	private void initGameMenu() {
		menutimecount = 10;
		gameMenuPaintIdx = 0;
		STATEY = SCREENH;
		GAMEMENUY = -SCREENH;
		tempIdx = 0;
		gameMenuIdx = 0;
		gameMenuItem = false;
	}

	/**
	 * Builds a game: fresh bomb and thrown-item state, items, every image sheet cut up by the
	 * GameInfo tables, a new assassin, and the lock table copied from its template. GameInfo is
	 * dropped afterwards.
	 */
	private void initGame() {
		bombData = new int[4];
		bunData = new int[4];

		screenIdx = 0;
		lastScreenIdx = 0;
		doorIdx = 0;
		nowItem = 0;
		introIdx = 0;
		isAlert = false;
		doorState = 0;
		// Five counts, of which only item 1 starts at one here; callers set the others afterwards.
		itemCount = new byte[5];
		itemCount[1] = 1;
		itemCount[2] = 0;
		itemCount[3] = 0;
		itemCount[0] = 0;
		try {
			Image temImg = Util.myCreateImage("ss");
			img_SX = new Image[2];
			img_SX[0] = Image.createImage(temImg, 0, 0, MAPCELLW, temImg.getHeight(),
										 Sprite.TRANS_NONE);
			img_SX[1] = Image.createImage(temImg, MAPCELLW, 0, MAPCELLW, temImg.getHeight(),
										 Sprite.TRANS_NONE);
			temImg = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
		doorImg = Util.myCreateImage("door");
		smokeImg = Util.myCreateImage("smoke");
		// Here the helper returns an array of 16-by-16 cells, indexed by the tile numbers stored
		// in mapData.
		mapCellImg = Util.myCreateImage("mapcell", MAPCELLW, MAPCELLW);
		menuCellImg = new Image[45];

		GameInfo tempGameInfo = AssCanvas.getGameInfo();

		Image tempImg = Util.myCreateImage("menucell");
		for (int i = 0; i < menuCellImg.length; i++) {
			menuCellImg[i] = Image.createImage(tempImg, tempGameInfo.menuX[i],
											   tempGameInfo.menuY[i],
											   tempGameInfo.menuW[i],
											   tempGameInfo.menuH[i],
											   Sprite.TRANS_NONE);
		}
		tempImg = null;
		System.gc();
		Image srcImage;
		// One sheet per style, named by the style number and cut into frames by the spiritX,
		// spiritY, spiritW and spiritH tables. Styles still loaded are kept.
		for (int i = 0; i < SPIRIT_STYLE_NUM; i++) {
			if (spiritImg[i] == null) {
				srcImage = Util.myCreateImage(String.valueOf(i));
				spiritImg[i] = new Image[tempGameInfo.spiritX[i].length];
				for (int j = 0; j < tempGameInfo.spiritX[i].length; j++) {
					spiritImg[i][j] = Image.createImage(srcImage,
														tempGameInfo.spiritX[i][j],
														tempGameInfo.spiritY[i][j],
														tempGameInfo.spiritW[i][j],
														tempGameInfo.spiritH[i][j],
														Sprite.TRANS_NONE);
				}
				srcImage = null;
				System.gc();
			}
		}

		assassin = new Spirit( ( byte) 0);
		assassin.direct = Spirit.DIR_LEFT;

		strMapIntro = tempGameInfo.mapIntroStr;
		mapIntroPos = tempGameInfo.mapIntroPos;

		GameInfo.mapEnemy = tempGameInfo.terMapEnemy;
		GameInfo.mapGoods = tempGameInfo.terMapGoods;

		// Locks restart from the template for every new game; when resuming, setDoorState then
		// applies the saved openings.
		for(int i = 0;i < GameInfo.mapLock.length;i++) {
			GameInfo.mapLock[i] = GameInfo.terMapLock[i];
		}

		delGameInfo();

	}

	/**
	 * Loads room screenIdx: clears every trap and projectile, takes the room's tiles, masks,
	 * doors, goods and enemy records, places the assassin, then builds enemies and traps from the
	 * records.
	 */
	private void initScreen(int screenIdx) {

		seenSoundPlayed = false;
		laser = null;
		laser2 = null;
		stab = null;
		floorStab = null;
		isAlert = false;
		ropeDown = false;
		bunData = new int[4];
		bombData = new int[4];
		// The enemy dart starts at x 500, outside the flight range checked in logicGameRun, so
		// none flies until one is set.
		dartData = new int[] {0, -1, -1, 0, 500, -1};

		// Tiles come from a new MapInfo on each load.
		mapData = new MapInfo().mapData[screenIdx];
		GameInfo tempGameInfo = AssCanvas.getGameInfo();
		// keep the state of the room being left
		if (mapGoods != null && gamestate == GAME_GAMING) {
			GameInfo.mapGoods[lastScreenIdx] = mapGoods;
		}
		if (mapEnemy != null && gamestate == GAME_GAMING) {
			GameInfo.mapEnemy[lastScreenIdx] = mapEnemy;
		}

		mapEnemy = GameInfo.mapEnemy[screenIdx];

		mapGoods = GameInfo.mapGoods[screenIdx];

		mapState = tempGameInfo.mapState[screenIdx];
		mapDoor = tempGameInfo.mapDoor[screenIdx];
		if (screenIdx == 0) {
			tempImg = Util.myCreateImage("mm");
		}

		// A new game starts her at x 40 on row 10, facing right. Otherwise she stands on the
		// arrival door's [6],[7] cell, centred in its column.
		if (newGame) {
			newGame = false;
			assassin.x = 40;
			assassin.y = 10 * MAPCELLW;
			assassin.imageIdx = 0;
			assassin.direct = Spirit.DIR_RIGHT;
		} else {
			assassin.x = (mapDoor [doorIdx * 8 + 6] << 4) + MAPCELLW / 2;
			assassin.y = (mapDoor [doorIdx * 8 + 7] << 4);
			if(mapDoor[doorIdx * 8 + 1] == 0) {
				// Through a kind-0 door she lands in frame 29 when the cell above her row is a
				// stair tile (67 or 68). Otherwise she lands in frame 40, which the idle step
				// turns into SQUAT.
				if(mapData[(assassin.y >> 4) - 1][assassin.x >> 4] == STAIRS_IDX ||
					 mapData[(assassin.y >> 4) - 1][assassin.x >> 4] == 68) {
					assassin.imageIdx = 29;
				}else {
					assassin.imageIdx = 40;
				}
			}else {
				// Through other doors she keeps a squat if her frame was one of the squatting
				// ones.
				if(assassin.imageIdx == 40 || assassin.imageIdx == 41 ||
				   assassin.imageIdx == 39){
					assassin.imageIdx = 40;
				}else {
					assassin.imageIdx = 0;
				}
			}

		}
		assassin.timeCount = 0;

		delGameInfo();
		// enemies come first in mapEnemy; trap records (type > 4) follow them
		if (mapEnemy.length > 0) {
			// The first record with a type above 4 ends the enemy part. Types {1, 2, 7, 10} give
			// an array of 2, and if every type is 4 or below there is one slot per record. Killed
			// enemies, whose types are negative, count as enemies.
			for (int i = 0; i < mapEnemy.length / 6; i++) {
				if (mapEnemy[i * 6] > 4) {
					enemy = new Spirit[i];
					break;
				} else if (i == mapEnemy.length / 6 - 1) {
					enemy = new Spirit[i + 1];
				}
			}
		} else {
			enemy = new Spirit[0];
		}

		// Types 5, 7, 8 and 9 become stab, 6 the floor, 10 the sweeping laser and 11 the fixed
		// one. Each trap kind has a single field, so a later record of the same kind replaces an
		// earlier one.
		for (int i = 0; i < mapEnemy.length / 6; i++) {
			if (mapEnemy[i * 6] == 5 ||
				mapEnemy[i * 6] == 7 ||
				mapEnemy[i * 6] == 8 ||
				mapEnemy[i * 6] == 9) {
				stab = new int[7];
				stab[0] = 0;
				stab[1] = mapEnemy[i * 6 + 1];
				stab[2] = mapEnemy[i * 6 + 2];
				stab[3] = mapEnemy[i * 6 + 3];
				stab[4] = mapEnemy[i * 6 + 4];
				stab[5] = mapEnemy[i * 6 + 5];
				stab[6] = mapEnemy[i * 6];
				// A type-8 trap with -1 in its third parameter never toggles; it starts active
				// unless room 14's lock has been opened.
				if (mapEnemy[i * 6] == 8 && stab[3] == -1) {
					if (GameInfo.mapLock[14] != -5) {
						stab[0] = 1;
					}
				}
			} else {
				if (mapEnemy[i * 6] == 6) {
					floorStab = new int[4];

					if (mapEnemy[i * 6 + 3] == 0) {
						floorStab[0] = 0;
					} else if (mapEnemy[i * 6 + 3] == 1) {
						floorStab[0] = 2;
					} else if (mapEnemy[i * 6 + 3] == 2) {
						floorStab[0] = 0;
					}
					floorStab[1] = mapEnemy[i * 6 + 1];
					floorStab[2] = mapEnemy[i * 6 + 2];
					floorStab[3] = mapEnemy[i * 6 + 3];
				} else if (mapEnemy[i * 6] == 10) {
					laser = new int[8];
					laser[0] = 1;
					laser[1] = mapEnemy[i * 6 + 1];
					laser[2] = mapEnemy[i * 6 + 2];
					laser[3] = mapEnemy[i * 6 + 3];
					laser[4] = mapEnemy[i * 6 + 4];
					laser[5] = mapEnemy[i * 6 + 5];
					laser[6] = 0;
					laser[7] = laser[5];
				} else if (mapEnemy[i * 6] == 11) {
					// The fixed laser likewise starts at the top of its off period.
					laser2 = new int[6];
					laser2[0] = 1;
					laser2[1] = mapEnemy[i * 6 + 1];
					laser2[2] = mapEnemy[i * 6 + 2];
					laser2[3] = mapEnemy[i * 6 + 3];
					laser2[4] = mapEnemy[i * 6 + 4];
					laser2[5] = laser2[4];
				} else {
					// Live enemies are centred in their column, with their patrol bounds and
					// facing. Type 4 also keeps its door column and the opposite facing for its
					// door.
					if (mapEnemy[i * 6] > 0) {
						enemy[i] = new Spirit(mapEnemy[i * 6]);

						enemy[i].x = (mapEnemy[i * 6 + 1] << 4) + MAPCELLW / 2;
						enemy[i].y = mapEnemy[i * 6 + 2] << 4;

						enemy[i].patrolL = mapEnemy[i * 6 + 3];
						enemy[i].patrolR = mapEnemy[i * 6 + 4];
						enemy[i].direct = mapEnemy[i * 6 + 5];

						if (enemy[i].type == 4) {
							enemy[i].doorX = mapEnemy[i * 6 + 1];
							enemy[i].indoorDirect = ( byte) -mapEnemy[i * 6 + 5];
						}
					} else {
						// a negative type marks an enemy already killed
						enemy[i] = new Spirit( (byte) -mapEnemy[i * 6]);
						enemy[i].isDead = true;
						if (enemy[i].style == 1)
                            enemy[i].imageIdx = 17;
                        else
                            enemy[i].imageIdx = 17;

						enemy[i].patrolL = mapEnemy[i * 6 + 3];
						enemy[i].patrolR = mapEnemy[i * 6 + 4];

						enemy[i].direct = mapEnemy[i * 6 + 5];
						enemy[i].x = (mapEnemy[i * 6 + 1] << 4) + MAPCELLW / 2;
						enemy[i].y = mapEnemy[i * 6 + 2] << 4;

						if (enemy[i].type == 4) {
							enemy[i].doorX = mapEnemy[i * 6 + 1];
							enemy[i].indoorDirect = ( byte) -mapEnemy[i * 6 + 5];
						}
					}
				}
			}

		}

	}

	/**
	 * Ends the key hold: the tick stops repeating the key, and keyState and keyAction are cleared.
	 */
	public void keyReleased(int keyCode) {
		keyPressed = false;

		this.keyState = 0;
		keyAction = 0;
		keyCode = 0;

	}

	/**
	 * Synchronized with logicGameRun, so a key is applied between ticks. The key is recorded and
	 * then handled by the current state.
	 */
	public synchronized void keyPressed(int keyCode) {
		try {
			if (RunGame) {
				this.keyCode = keyCode;
				keyAction = getGameAction(keyCode);
			}
			switch (gamestate) {
			case GAME_SET:
				keyActionSet();
				break;
			case GAME_MENU:
				keyActionMenu();
				repaint();
				serviceRepaints();
				break;
			case GAME_MAIN:
				if (keyAction == UP) {
					tempIdx = (tempIdx - 1 + MAIN_COUNT) % MAIN_COUNT;
				} else if (keyAction == DOWN) {
					tempIdx = (tempIdx + 1) % MAIN_COUNT;
				} else if (keyAction == FIRE || keyCode == keySoftLeft) {
					keyActionMain(tempIdx);
				}
				break;
			case GAME_GAMING:
				// The right soft key opens the pause menu. Any other key is held in keyPressed and
				// also acted on once right away.
				if (keyCode == keySoftRight) {
					playMusic("menuok", 1);
					changeGameState(GAME_MENU);
				} else {
					keyPressed = true;
					// A waiting message consumes the key instead of it acting. tempString is
					// cleared afterwards so it no longer matches a tutorial message.
					if (isIntro) {
						isIntro = false;
						// Only the tutorial message shown moves on to the next one; the other
						// messages that wait for a key leave it in place.
						if (strMapIntro != null && strMapIntro[introIdx].equals(tempString)) {
							introIdx++;
							if (introIdx >= strMapIntro.length) {
								strMapIntro = null;
								mapIntroPos = null;
							}
						}
						tempString = "";
					} else {
						keyGameProcess();
					}

				}
				break;
			case GAME_HELP:
				if (keyAction == DOWN) {
					// Pages down as far as length / HELP_LINE and up to 0; the right soft key
					// returns to laststate.
					if (tempIdx < strGameHelp.length / HELP_LINE) {
						tempIdx++;
					}
				} else if (keyAction == UP) {
					if (tempIdx > 0) {
						tempIdx--;
					}
				}
				if (keyCode == keySoftRight) {
					changeGameState(laststate);
				}
				break;
			case GAME_ABOUT:
				if (keyAction == DOWN) {
					if (tempIdx < strGameAbout.length / HELP_LINE) {
						tempIdx++;
					}
				} else if (keyAction == UP) {
					if (tempIdx > 0) {
						tempIdx--;
					}
				}
				if (keyCode == keySoftRight) {
					changeGameState(laststate);
				}
				break;
			case GAME_LOGO1:
				break;
			case GAME_LOGO2:
				break;
			case GAME_CHANGE:
				break;
			case GAME_TALK: {
				// Advances through the 13 line pairs of the conversation; after the last one, play
				// resumes.
				if (tempIdx < (strGameTalk[0].length >> 1) - 1) {
					tempIdx++;
				} else {
					changeGameState(GAME_GAMING);
				}
				break;
			}
			case GAME_WIN:
				// Leaving the win screen is refused until timecount passes 110.
				if (keyCode == keySoftRight || keyCode == 7) {
					if (timecount > 110) {
						changeGameState(GAME_MAIN);
					}
				}
				break;
			case GAME_INTRO:
				// A key at the hold point lets the intro close, and menutimecount is zeroed.
				if (timecount == 40) {
					timecount = 41;
				}

				menutimecount = 0;

				break;
			case GAME_OVER:
				// Keys are ignored for the first ticks of game over. Then the left soft key
				// continues from the checkpoint and the right one returns to the title.
				if(timecount > 2) {
				if (keyCode == keySoftLeft) {
					changeGameState(GAME_GAMING);
				} else if (keyCode == keySoftRight) {
					changeGameState(GAME_MAIN);
				}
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
	 * Pause-menu keys: the right soft key closes the item panel or the menu, fire or the left soft
	 * key selects, up and down move, and right or left open or close the item panel.
	 */
	private void keyActionMenu() {
		if (keyCode == keySoftRight) {
			playMusic("menuok", 1);
			if (gameMenuItem) {
				gameMenuItem = false;
			} else {
				changeGameState(GAME_GAMING);
			}
		} else if (keyAction == FIRE || keyCode == keySoftLeft) {
			playMusic("menuok", 1);
			if (gameMenuItem) {
				if (tempIdx < 4) {
					nowItem = tempIdx;
				}
				gameMenuItem = false;
				changeGameState(GAME_GAMING);
			} else {
				if (gameMenuIdx == MENU_HELP) {
					changeGameState(GAME_HELP);
				} else if (gameMenuIdx == MENU_RETURN) {
					changeGameState(GAME_GAMING);
				} else if (gameMenuIdx == MENU_ABOUT) {
					changeGameState(GAME_ABOUT);
				} else if (gameMenuIdx == MENU_SET) {
					changeGameState(GAME_SET);
				} else if (gameMenuIdx == MENU_EXIT) {

					// Exit shows the wait box first, stops the music, saves the same checkpoint as
					// game over, then goes to the title.
					isLoading = true;
					repaint();
					serviceRepaints();

					try {
						if (nowMusic != null) {
							nowMusic.stop();
						}
					} catch (MediaException ex) {
					}

					if (screenIdx < 35) {
						doorState = getDoorState();
						rmsValues[4] = getGoodsState();
						rmsValues[3] = doorState;
						rmsValues[2] = itemCount[2];
						if (screenIdx < 10) {
							rmsValues[0] = 2;
						} else if (screenIdx < 39) {
							rmsValues[0] = 2 * 5;
						}

						rmsUpdateData();

						if (recordStore != null) {
							rmsClose();
						}

					}

					changeGameState(GAME_MAIN);
				}
			}

		} else if (keyAction == DOWN) {
			if (gameMenuItem) {
				tempIdx = (tempIdx + 1) % ITEM_COUNT;
			} else {
				// The four-row window keeps the highlight visible: moving down to entry 4 sets the
				// window start to 1, and wrapping to entry 0 sets it back to 0.
				gameMenuIdx = (gameMenuIdx + 1) % MENU_COUNT;
				if (gameMenuIdx < gameMenuPaintIdx) {
					gameMenuPaintIdx = gameMenuIdx;
				} else if (gameMenuIdx > gameMenuPaintIdx + 3) {
					gameMenuPaintIdx = gameMenuIdx - 3;
				}
			}
		} else if (keyAction == UP) {
			if (gameMenuItem) {
				tempIdx = (tempIdx - 1 + ITEM_COUNT) % ITEM_COUNT;
			} else {
				gameMenuIdx = (gameMenuIdx - 1 + MENU_COUNT) % MENU_COUNT;
				if (gameMenuIdx < gameMenuPaintIdx) {
					gameMenuPaintIdx = gameMenuIdx;
				} else if (gameMenuIdx > gameMenuPaintIdx + 3) {
					gameMenuPaintIdx = gameMenuIdx - 3;
				}
			}
		} else if (keyAction == LEFT) {
			playMusic("menuok", 1);
			if (gameMenuItem) {
				gameMenuItem = false;
			}
		} else if (keyAction == RIGHT) {
			playMusic("menuok", 1);
			gameMenuItem = true;
			tempIdx = 0;
		}
	}

	/**
	 * Turns the held key into a requested action mask, with side effects for some keys (doors,
	 * items, search), then starts the action that the current cell's mapState allows.
	 */
	private void keyGameProcess() {
		if (keyAction == LEFT) {
			// When squatting or on a pole, a key against her facing only turns her; when standing,
			// it asks for ACT_AROUND.
			if (assassin.state == Spirit.SQUAT || assassin.state == Spirit.SQUATMOVE) {
				if (assassin.direct == Spirit.DIR_LEFT) {
					keyState = ACT_MOVEDOWNL | ACT_SQUATMOVEL;
				} else if (assassin.direct == Spirit.DIR_RIGHT) {
					assassin.direct = Spirit.DIR_LEFT;
				}
			} else if (assassin.state == Spirit.ONPOLE ||
					   assassin.state == Spirit.POLEMOVE) {
				if (assassin.direct == Spirit.DIR_LEFT) {
					keyState = ACT_POLEMOVEL;
				} else if (assassin.direct == Spirit.DIR_RIGHT) {
					assassin.direct = Spirit.DIR_LEFT;
				}
			} else if (assassin.state != Spirit.CLIMB &&
					   assassin.imageIdx != 47) {
				if (assassin.direct == Spirit.DIR_LEFT) {
					keyState = ACT_MOVEL | ACT_MOVEDOWNL;
				} else if (assassin.direct == Spirit.DIR_RIGHT) {
					keyState = ACT_AROUND;
				}
			}
			// Pressing left on column 0, on a kind-2 door cell, leaves the room.
			for (int i = 0; i < mapDoor.length; i += 8) {
				if (mapDoor[i + 1] == 2 && assassin.x >> 4 == 0
					&& assassin.x >> 4 == mapDoor[i + 2] &&
					assassin.y >> 4 == mapDoor[i + 3]) {
					lastScreenIdx = screenIdx;
					lastDoorIdx = mapDoor[i + 0];
					screenIdx = mapDoor[i + 4];
					doorIdx = mapDoor[i + 5];
					changeGameState(GAME_CHANGE);
					break;
				}
			}
		} else if (keyAction == RIGHT) {
			if (assassin.state == Spirit.SQUAT || assassin.state == Spirit.SQUATMOVE) {
				if (assassin.direct == Spirit.DIR_RIGHT) {
					keyState = ACT_MOVEDOWNR | ACT_SQUATMOVER;
				} else if (assassin.direct == Spirit.DIR_LEFT) {
					assassin.direct = Spirit.DIR_RIGHT;
				}
			} else if (assassin.state == Spirit.ONPOLE ||
					   assassin.state == Spirit.POLEMOVE) {
				if (assassin.direct == Spirit.DIR_RIGHT) {
					keyState = ACT_POLEMOVER;
				} else if (assassin.direct == Spirit.DIR_LEFT) {
					assassin.direct = Spirit.DIR_RIGHT;
				}
			} else if (assassin.state != Spirit.CLIMB &&
					   assassin.imageIdx != 47) {
				if (assassin.direct == Spirit.DIR_RIGHT) {
					keyState = ACT_MOVER | ACT_MOVEDOWNR;
				} else if (assassin.direct == Spirit.DIR_LEFT) {
					keyState = ACT_AROUND;
				}
			}
			for (int i = 0; i < mapDoor.length; i += 8) {
				if (mapDoor[i + 1] == 2 && assassin.x >> 4 == 10
					&& assassin.x >> 4 == mapDoor[i + 2]
					&& assassin.y >> 4 == mapDoor[i + 3]) {
					lastScreenIdx = screenIdx;
					lastDoorIdx = mapDoor[i + 0];
					screenIdx = mapDoor[i + 4];
					doorIdx = mapDoor[i + 5];
					changeGameState(GAME_CHANGE);
					break;
				}
			}
		} else if (keyAction == DOWN) {
			// From a hanging state (above CLIMB) she lets go: she is centred in her column and set
			// on the first ground cell at or below her row.
			if (assassin.state > Spirit.CLIMB) {
				// let go and fall to the ground below
				assassin.imageIdx = 0;
				assassin.x = ((assassin.x >> 4) << 4) + 8;
				for (int j = assassin.y >> 4; j <= 10; j++) {
					if (mapData[j][assassin.x >> 4] >= GROUND_MIN &&
						mapData[j][assassin.x >> 4] <= GROUND_MAX ||
						mapData[j][assassin.x >> 4] == STAIRS_IDX) {
						assassin.y = j << 4;
						break;
					}
				}
			} else if (assassin.state != Spirit.SQUAT) {
				// Down asks to squat, climb down stairs or slide down a pole, whichever the cell
				// allows. When already squatting, it no longer asks to squat.
				keyState = ACT_TOSQUAT | ACT_DOWNSTAIRS | ACT_DOWNPOLE;
			} else {
				keyState = ACT_DOWNSTAIRS | ACT_DOWNPOLE;
			}
		} else if (keyAction == UP) {
			// Up from a hanging state starts CLIMB; otherwise it asks for every upward move on her
			// side.
			if (assassin.state > Spirit.CLIMB) {
				assassin.action(Spirit.CLIMB);
			}
			if (assassin.state == Spirit.SQUAT) {
				keyState = ACT_TOSTAND;
			} else if (assassin.direct == Spirit.DIR_LEFT) {
				// 528482352 is 0x1F800030, which is ACT_UPSTAIRS, ACT_UPPOLE and left bits 23 to
				// 28. 129072 is 0x1F830, the same two plus right bits 11 to 16.
				keyState = 528482352;
			} else if (assassin.direct == Spirit.DIR_RIGHT) {
				keyState = 129072;
			}
			// Up at a door, on either of its two columns and not squatting: a locked door shows a
			// message, and a kind-1 door leaves the room and ends the key hold.
			for (int i = 0; i < mapDoor.length; i += 8) {
				if (assassin.state != Spirit.SQUAT &&
					(assassin.x >> 4 == mapDoor[i + 2] ||
					 (assassin.x >> 4) - 1 == mapDoor[i + 2]) &&
					assassin.y >> 4 == mapDoor[i + 3]) {
					if (GameInfo.mapLock[screenIdx] == mapDoor[i]) {
						setMessage("门是锁着的！");
						break;
					}
					if (mapDoor[i + 1] == 1) {
						keyPressed = false;
						lastScreenIdx = screenIdx;
						lastDoorIdx = mapDoor[i + 0];
						screenIdx = mapDoor[i + 4];
						doorIdx = mapDoor[i + 5];
						changeGameState(GAME_CHANGE);
					}
					break;
				}
			}
		} else if (keyAction == FIRE) {
            assassin.isAttack = true;

        } else if (keyCode == Canvas.KEY_NUM1) {
			// The cycle covers items 0 to 2.
			nowItem = (nowItem + 1) % ITEM_COUNT;
			// The key hold ends so that holding 1 does not cycle every tick.
			keyPressed = false;
        } else if (keyCode == Canvas.KEY_NUM3) {
			// Items are used only while standing or squatting, and only with a count above 0.
			if (itemCount[nowItem] > 0) {
				if (assassin.state == Spirit.STANDL || assassin.state == Spirit.STANDR ||
					assassin.state == Spirit.SQUAT) {
					keyPressed = false;
					if (nowItem == 0) {
						// Item 0 heals: HP 3 goes to 5 and HP 4 to 5. At full HP the item is still
						// used up.
						if (assassin.HP < maxHP - 1) {
							assassin.HP += 2;
						} else if (assassin.HP < maxHP) {
							assassin.HP += 1;
						}
						itemCount[nowItem] --;
					} else if (nowItem == 1) {
						if (assassin.state <= Spirit.CLIMB &&
							assassin.state != Spirit.UPSTAIRS &&
							assassin.state != Spirit.DOWNSTAIRS) {
							if (assassin.state != Spirit.SQUAT &&
								assassin.state != Spirit.SQUATMOVE &&
								assassin.state != Spirit.SQUATTHROW &&
								assassin.state != Spirit.SQUATATTACK) {
								assassin.action(Spirit.STANDTHROW);
							} else {
								assassin.action(Spirit.SQUATTHROW);
							}
						}
					} else if (nowItem == 2) {
						// A bomb needs no other bomb active, and either the room's locked door (on
						// either column, at its row) or, when the lock is -1, the first goods
						// cell.
						if (assassin.state <= Spirit.CLIMB &&
							assassin.state != Spirit.UPSTAIRS &&
							assassin.state != Spirit.DOWNSTAIRS &&
							bombData[0] == 0) {
							if(GameInfo.mapLock[screenIdx] >= 0) {

								if ( (assassin.x >> 4 == mapDoor[GameInfo.mapLock[screenIdx] *
									 8 + 2] ||
									 (assassin.x >> 4) - 1 == mapDoor[GameInfo.mapLock[screenIdx] *
									 8 + 2]) &&
									assassin.y >> 4 == mapDoor[GameInfo.mapLock[screenIdx] * 8 + 3]) {
									assassin.action(Spirit.STANDTHROWSMOKE);
								}
							} else if (mapGoods != null &&
									   GameInfo.mapLock[screenIdx] == -1 &&
									   assassin.x >> 4 == mapGoods[1] &&
									   assassin.y >> 4 == mapGoods[2]) {
								assassin.action(Spirit.STANDTHROWSMOKE);
							} else {
								setMessage("不能使用炸药");
							}
						}
					} else if (nowItem == 3) {
						if (assassin.state <= Spirit.CLIMB &&
							assassin.state != Spirit.UPSTAIRS &&
							assassin.state != Spirit.DOWNSTAIRS &&
							bunData[1] == 0 &&
							assassin.state != Spirit.SQUAT &&
							assassin.state != Spirit.SQUATMOVE &&
							assassin.state != Spirit.SQUATTHROW &&
							assassin.state != Spirit.SQUATATTACK) {
							assassin.action(Spirit.STANDTHROWBUN);
						}
					}
				}
			}
        } else if (keyCode == Canvas.KEY_POUND) {
			// A search runs only after the previous message has expired, and
			// its result lasts 25 ticks.
			if (goodstimecount <= 0) {
				goodstimecount = 25;
				tempString = "未发现任何物品!";
				// Search checks every goods record on her cell. Type 5 is the briefing: it raises
				// every count, clamped at 9, opens the talk screen and is marked taken.
				if (mapGoods != null) {
					// goods records are 3 bytes each: type, x, y
					for (int i = 0; i < mapGoods.length; i += 3) {
						if (assassin.x >> 4 == mapGoods[i + 1] &&
							assassin.y >> 4 == mapGoods[i + 2]) {
							playMusic("goods", 1);
							if (mapGoods[i] == 5) {
								tempString = "";
								itemCount[0] ++;
								itemCount[1] += 2;
								itemCount[2] ++;
								itemCount[3] ++;
								if (itemCount[0] > 9) {
									itemCount[0] = 9;
								}
								if (itemCount[1] > 9) {
									itemCount[1] = 9;
								}
								if (itemCount[2] >	9) {
									itemCount[2] = 9;
								}
								if (itemCount[3] > 9) {
									itemCount[3] = 9;
								}
								changeGameState(GAME_TALK);
								mapGoods[i] = -1;
								break;
							}
							if (mapGoods[i] >= 0) {
								// Type 1 in room 26 is the target item, whose message leads to the
								// win; it is not marked taken.
								if (screenIdx == 26 &&
									mapGoods[i] == 1) {
									tempString = TG_ITEM_NAME;
								} else {
									// A lock of -1 means a locked safe, so nothing is taken.
									// Otherwise the count of that item rises by one, up to 9, and
									// the record is marked taken.
									if(GameInfo.mapLock[screenIdx] == -1) {
										setMessage("保险箱被锁着！");
									}else {
										if (itemCount[mapGoods[i]] < 9) {
											itemCount[mapGoods[i]] ++;
										}
										tempString = "发现物品 " +
												 strGameMenuItem[mapGoods[i]] +
												 " x" +
												 1;
										mapGoods[i] = -1;
									}

								}
							}
						}
					}
				}
			}
		}

		// actions allowed in the current cell, filtered by the requested ones
		switch (mapState[10 - (assassin.y >> 4)][assassin.x >> 4] &
				keyState) {
		// The cell's mask ANDed with keyState must equal one case value exactly; a result with
		// bits that no case lists starts nothing. For example, left while facing left asks for
		// ACT_MOVEL | ACT_MOVEDOWNL, and a cell allowing only ACT_MOVEDOWNL gives MOVEDOWN.
		case ACT_AROUND:
			assassin.action(Spirit.AROUND);
			break;
		case ACT_TOSQUAT:
			assassin.action(Spirit.TOSQUAT);
			break;
		case ACT_TOSTAND:
			if (assassin.state == Spirit.SQUAT) {
				assassin.action(Spirit.TOSTAND);
			}
			break;
		case ACT_DOWNSTAIRS:
			assassin.action(Spirit.DOWNSTAIRS);
			break;
		case ACT_UPSTAIRS:
			assassin.action(Spirit.UPSTAIRS);
			break;
		case ACT_UPPOLE:
			assassin.action(Spirit.UPPOLE);
			break;
		case ACT_DOWNPOLE:
			assassin.action(Spirit.DOWNPOLE);
			break;
		case ACT_MOVER:
			if (assassin.state == Spirit.STANDL) {
				assassin.action(Spirit.MOVEL);
			} else if (assassin.state == Spirit.STANDR) {
				assassin.action(Spirit.MOVER);
			}
			break;
		case ACT_MOVEDOWNR:
		case ACT_MOVEDOWNL:
			if (assassin.state != Spirit.SQUAT && assassin.state != Spirit.SQUATMOVE) {
				assassin.action(Spirit.MOVEDOWN);
			} else {
				assassin.action(Spirit.SQUATDOWN);
			}
			break;
		case ACT_SQUATMOVER:
		case ACT_SQUATMOVEL:
			assassin.action(Spirit.SQUATMOVE);
			break;
		case ACT_JUMPR:
		case ACT_JUMPL:
			assassin.action(Spirit.JUMP);
			break;
		case ACT_CLAW12R:
		case ACT_CLAW12L:
			assassin.action(Spirit.CLAW12);
			break;
		case ACT_CLAW13R:
		case ACT_CLAW13L:
			assassin.action(Spirit.CLAW13);
			break;
		case ACT_CLAW21R:
		case ACT_CLAW21L:
			assassin.action(Spirit.CLAW21);
			break;
		case ACT_CLAW20R:
		case ACT_CLAW20L:
			assassin.action(Spirit.CLAW20);
			break;
		case ACT_CLAW23R:
		case ACT_CLAW23L:
			assassin.action(Spirit.CLAW23);
			break;
		case ACT_CLAW03R:
		case ACT_CLAW03L:
			assassin.action(Spirit.CLAW03);
			break;
		case ACT_CLAW02R:
		case ACT_CLAW02L:
			assassin.action(Spirit.CLAW02);
			break;
		case ACT_CLAW24R:
			assassin.action(Spirit.CLAW24);
			break;
		case ACT_JUMPDOWNR:
		case ACT_JUMPDOWNL:
			assassin.action(Spirit.JUMPDOWN);
			break;
		case ACT_POLEMOVER:
		case ACT_POLEMOVEL:
			assassin.action(Spirit.POLEMOVE);
			break;
		case ACT_MOVEL:
			if (assassin.state == Spirit.STANDL) {
				assassin.action(Spirit.MOVEL);
			} else if (assassin.state == Spirit.STANDR) {
				assassin.action(Spirit.MOVER);
			}
			break;
		case ACT_CLAW25L:
			assassin.action(Spirit.CLAW25);
			break;
		default:
			break;
		}
	}

	/**
	 * Any playing music stops and is closed first. With sound off nothing new plays, and errors are
	 * swallowed.
	 */
	private void playMusic(String musicName, int loopCount) {
		try {
			if (nowMusic != null) {

				nowMusic.stop();
				nowMusic.close();
				nowMusic = null;
			}
			if (canSound) {
				// A loop count of -1 repeats the tune until it is stopped, as MMAPI defines it.
				nowMusic = createMusic(musicName, loopCount);
				nowMusic.start();
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Runs the chosen title entry: start goes through the intro, and load works only when a
	 * checkpoint exists.
	 */
	private void keyActionMain(int tempIdx) {
		switch (tempIdx) {
		case MAIN_START:
			newGame = true;
			// The loading text is painted now, because the state change that follows builds all
			// the game data first.
			isLoading = true;
			repaint();
			serviceRepaints();
			changeGameState(GAME_INTRO);
			break;
		case MAIN_RETURN:
			if (rmsValues[0] != 0) {
				newGame = false;
				isLoading = true;
				repaint();
				serviceRepaints();
				changeGameState(GAME_GAMING);
			}
			break;
		case MAIN_HELP:
			changeGameState(GAME_HELP);
			break;
		case MAIN_ABOUT:
			changeGameState(GAME_ABOUT);
			break;
		case MAIN_SET:
			changeGameState(GAME_SET);
			break;
		case MAIN_EXIT:
			exitGame();
			break;
		}
	}

	/**
	 * Stops the music, halts the loop and hands the exit to the MIDlet.
	 */
	private void exitGame() {
		try {
			if (nowMusic != null) {
				nowMusic.stop();
			}
		} catch (MediaException ex) {
		}
		try {
			RunGame = false;
			assThread = null;
			assMIDlet.exitGame();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Left and right both toggle sound. The left soft key or select key saves the flag as record 2
	 * and returns.
	 */
	private void keyActionSet() {
		if (keyAction == LEFT) {
			canSound = !canSound;

		} else if (keyAction == RIGHT) {
			canSound = !canSound;
		}
		if (keyCode == keySoftLeft || keyCode == keySoftAction) {

			rmsOpen();
			rmsValues[1] = canSound ? 1 : 0;
			rmsUpdateData();
			if (recordStore != null) {
				rmsClose();
			}
			changeGameState(laststate);
		}
	}

	/**
	 * Opens the store, creating it if needed; an empty store gets the current rmsValues as its
	 * five records. Errors are ignored, and recordStore keeps its last value.
	 */
	private void rmsOpen() {
		try {
			recordStore = RecordStore.openRecordStore(rmsName, true);

			if (recordStore.getNumRecords() <= 0) {
				rmsCreateDefaultData();
			}
		} catch (Exception ex) {}
	}

	private void rmsClose() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * One record per value, each holding the 4 bytes of writeInt, added in order so that value i
	 * gets record ID i + 1.
	 */
	private void rmsCreateDefaultData() {
		byte[] record;
		try {
			for (int i = 0; i < rmsValues.length; i++) {
				ByteArrayOutputStream bstream = new ByteArrayOutputStream(12);
				DataOutputStream ostream = new DataOutputStream(bstream);
				ostream.writeInt(rmsValues[i]);
				ostream.flush();
				ostream.close();
				record = bstream.toByteArray();
				recordStore.addRecord(record, 0, record.length);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Reads record i + 1 into rmsValues[i]; on any failure the remaining values keep their
	 * defaults.
	 */
	private void rmsLoadData() {
		byte[] record;
		try {
			rmsOpen();
			for (int i = 0; i < rmsValues.length; i++) {
				record = recordStore.getRecord(i + 1);
				ByteArrayInputStream bstream = new ByteArrayInputStream(record,
						0,
						record.length);
				DataInputStream istream = new DataInputStream(bstream);
				rmsValues[i] = istream.readInt();
			}

			rmsClose();
		} catch (Exception ex) {}
	}

	/**
	 * Rewrites all five records from rmsValues, opening and closing the store around the writes.
	 */
	private void rmsUpdateData() {
		byte[] record;
		try {
			rmsOpen();
			for (int i = 0; i < rmsValues.length; i++) {
				ByteArrayOutputStream bstream = new ByteArrayOutputStream(12);
				DataOutputStream ostream = new DataOutputStream(bstream);
				ostream.writeInt(rmsValues[i]);
				ostream.flush();
				ostream.close();
				record = bstream.toByteArray();
				recordStore.setRecord(i + 1, record, 0, record.length);
			}
			rmsClose();
		} catch (Exception ex) {}
	}

	/**
	 * Builds a realized MIDI player for /name.mid with the given loop count; returns null on I/O
	 * or media errors.
	 */
	private Player createMusic(String fileName, int loopCount) {
		Player tempPlayer = null;
		try {
			InputStream in = getClass().getResourceAsStream("/" + fileName + ".mid");
			while (tempPlayer == null) {
				tempPlayer = Manager.createPlayer(in, "audio/midi");
			}
			tempPlayer.realize();
			tempPlayer.setLoopCount(loopCount);
		} catch (IOException ex1) {
			tempPlayer = null;
		} catch (MediaException ex1) {
			tempPlayer = null;
		}
		return tempPlayer;
	}

	/**
	 * Pauses the loop while the canvas is hidden and drops any held key.
	 */
	protected void hideNotify() {
		RunGame = false;
		keyPressed = false;
		keyAction = 0;
		keyCode = 0;
	}

	/**
	 * Resumes the loop; a key held across the pause does not repeat.
	 */
	protected void showNotify() {
		RunGame = true;
		keyPressed = false;

	}

}
