/*
 * Runs the whole game on one canvas: a background thread ticks every 50 ms, advances the logic of
 * the current screen state (gamestate) while holding the canvas lock, then repaints and sleeps for
 * the rest of the frame. paint switches on the same gamestate to pick one paint method per screen.
 * Key events go through keyPressed, which takes the same lock and either switches screens or sets
 * key fields that the gaming logic reads on the next tick. changeGameState is the only place
 * screens switch: it frees what the old state loaded, resets timecount, loads what the new state
 * needs, then records laststate. Map screens are built by initScreen from the MapInfo and GameInfo
 * tables, and progress plus the sound flag are kept as three ints in a record store.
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
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class AssCanvas extends FullCanvas implements Runnable {
	/**
	 * Ceiling for the assassin's HP; the status bar draws this many heart slots and the healing
	 * items never raise HP above it.
	 */
	static final byte maxHP = 5;
	/**
	 * Map cell values from GROUND_MIN to GROUND_MAX count as solid. Darts stop on them, dead
	 * bodies land on them, enemies are pushed off them and DOWN from a ladder searches for them.
	 */
	static final int GROUND_MAX = 23;
	static final int GROUND_MIN = 0;
	/**
	 * Action bits are ANDed with the assassin's mapState cell in keyGameProcess. The switch there
	 * matches only when exactly one named code survives the mask. Each left-facing code is its
	 * right-facing twin shifted 12 bits left: ACT_MOVER 0x100 becomes ACT_MOVEL 0x100000. The
	 * climb codes are 4-bit values in bits 12–15 on the right and bits 24–27 on the left.
	 */
	static final int ACT_MOVEL = 1048576;
	static final int ACT_MOVER = 256;
	/**
	 * Direction-free actions use the low bits 1, 2, 4, 8 and 16, so they never collide with the
	 * shifted movement codes.
	 */
	static final int ACT_AROUND = 1;
	static final int ACT_TOSQUAT = 2;
	static final int ACT_TOSTAND = 4;

	static final int ACT_MOVEDOWNL = 2097152;
	static final int ACT_MOVEDOWNR = 512;
	static final int ACT_SQUATMOVEL = 4194304;
	static final int ACT_SQUATMOVER = 1024;
	static final int ACT_UPSTAIRS = 16;
	static final int ACT_DOWNSTAIRS = 8;
	static final int ACT_JUMPL = 8388608;
	static final int ACT_JUMPR = 2048;
	static final int ACT_CLAW11L = 16777216;
	static final int ACT_CLAW21R = 16384;
	static final int ACT_CLAW21L = 67108864;
	static final int ACT_CLAW23L = 100663296;
	static final int ACT_CLAW23R = 24576;
	static final int ACT_CLAW03L = 117440512;
	static final int ACT_CLAW13L = 50331648;
	static final int ACT_CLAW03R = 28672;
	static final int ACT_CLAW13R = 12288;
	static final int ACT_CLAW12R = 8192;
	static final int ACT_CLAW02R = 32768;
	static final int ACT_CLAW12L = 33554432;
	static final int ACT_CLAW02L = 134217728;
	static final int ACT_CLAW20L = 83886080;
	static final int ACT_CLAW20R = 20480;
	static final int ACT_CLAW24R = 36864;
	static final int ACT_CLAW25L = 167772160;
	static final int ACT_JUMPDOWNR = 65536;
	static final int ACT_JUMPDOWNL = 268435456;
	static final int ACT_GAMEWIN = 32;
	/**
	 * Number of sprite sheets. Each style has one spiritImg row, loaded from an image named after
	 * the style number.
	 */
	static final int SPIRIT_STYLE_NUM = 3;
	/**
	 * Cell size in pixels. Much of the code writes >> 4 and << 4 for divide and multiply by this
	 * value.
	 */
	static final int MAPCELLW = 16;
	static final int CANVASW = 176;
	static final int CANVASH = 204;
	static final int SCREENW = 176;
	static final int SCREENH = 176;
	/**
	 * Top of the status bar. Both the menu slide and the return from the menu animate it. SCREENY
	 * is derived from it once at class load: 172 - 176 = -4, which is the resting map offset that
	 * logicGameChange clamps to.
	 */
	static int STATEY = 172;
	static int STATEX = 0;
	static int SCREENY = STATEY - SCREENH;
	static int SCREENX = 0;
	/**
	 * The pause menu panel starts one screen height above the view; logicGameMenu slides it down
	 * to y 32.
	 */
	static int GAMEMENUY = -SCREENH;
	static final int HELP_LINE = 10;
	/**
	 * Length of a frame in ms. The logo durations divided by it give tick counts: 1500 / 50 = 30
	 * ticks per logo.
	 */
	static final int TIME_PER_FRAME = 50;
	static final int TIME_LOGO1 = 1500;
	static final int TIME_LOGO2 = 1500;
	static final int TIME_SPLASH = 300;
	static final int keySoftLeft = -6;
	static final int keySoftRight = -7;
	static final int keySoftAction = -5;
	/**
	 * Screen states switched by changeGameState. GAME_BEFORE only exists until the first tick
	 * moves on to GAME_LOGO1.
	 */
	static final byte GAME_BEFORE = -1;
	static final byte GAME_LOGO1 = 0;
	static final byte GAME_LOGO2 = 1;
	static final byte GAME_MAIN = 3;
	static final byte GAME_GAMING = 4;
	static final byte GAME_HELP = 5;
	static final byte GAME_ABOUT = 6;
	static final byte GAME_SET = 7;
	static final byte GAME_CHANGE = 8;
	static final byte GAME_MENU = 10;
	static final byte GAME_WIN = 12;
	static final byte GAME_TALK = 13;
	static final byte GAME_OVER = 14;
	/**
	 * Indexes into strGameMain; MAIN_COUNT wraps the selection on the title screen.
	 */
	static final int MAIN_START = 0;
	static final int MAIN_RETURN = 1;
	static final int MAIN_HELP = 2;
	static final int MAIN_SET = 3;
	static final int MAIN_ABOUT = 4;
	static final int MAIN_EXIT = 5;
	static final int MAIN_COUNT = 6;
	/**
	 * Indexes into strGameMenu. The panel shows four rows at once (MENU_COUNT - 3).
	 */
	static final int MENU_ITEM = 0;
	static final int MENU_WEAPON = 1;
	static final int MENU_HELP = 2;
	static final int MENU_ABOUT = 3;
	static final int MENU_SET = 4;
	static final int MENU_EXIT = 5;
	static final int MENU_RETURN = 6;
	static final int MENU_COUNT = 7;
	/**
	 * The item box lists only the first three of itemCount's four slots.
	 */
	static final int ITEM_COUNT = 3;
	AssMIDlet assMIDlet;
	Thread assThread;
	Spirit assassin;
	Spirit[] enemy;
	boolean RunGame = true;
	boolean canSound = true;
	boolean isLoading = false;
	/**
	 * Set by key presses and cleared by key release, by intro triggers and by hideNotify.
	 * logicGameRun reads it each tick to decide whether to call keyGameProcess again.
	 */
	static boolean keyPressed = false;
	static boolean isIntro = false;
	/**
	 * laststate lets help, about and settings return to the screen they were opened from.
	 */
	byte gamestate;
	byte laststate;
	/**
	 * Tick counter for the current state. Its meaning differs per state, and changeGameState
	 * zeroes it before setting up the new state.
	 */
	int timecount;
	/**
	 * Countdown for transitions: 60 or 40 for a door change, 10 for the menu sliding in, 5 for the
	 * status bar sliding back.
	 */
	int menutimecount;
	/**
	 * Ticks left on the item-search message. It is set to 25, and paintGamingScreen fades the text
	 * with it.
	 */
	int goodstimecount;
	/**
	 * groundStab holds {column, row, width in cells, raised flag}. skyStab holds {column, row,
	 * width}, and its row advances as it falls.
	 */
	int[] groundStab;
	int[] skyStab;
	/**
	 * Shared cursor: the title-menu choice, the help or about page, or the item-box row, depending
	 * on the state.
	 */
	int tempIdx;
	/**
	 * First menu row visible in the four-row window; gameMenuIdx is the selected row.
	 */
	int gameMenuPaintIdx;
	int gameMenuIdx;
	boolean gameMenuItem;
	boolean newGame = false;
	/**
	 * lastScreenIdx names the screen being left. initScreen uses it to store that screen's goods
	 * and enemy arrays back into GameInfo.
	 */
	static int screenIdx;
	static int lastScreenIdx;
	int introIdx;
	/**
	 * Index of the 8-byte record in the arriving screen's mapDoor table that the assassin comes
	 * through.
	 */
	byte doorIdx;
	long timesystem;
	int tempInt;
	int keyCode;
	int keyAction;
	int keyState;
	/**
	 * Rows of 11 cell indices into mapCellImg: -1 is empty and 48 is animated.
	 */
	static byte[][] mapData;
	/**
	 * tempData and tempDoor keep the outgoing screen's cells and door table during GAME_CHANGE, so
	 * the old screen can still be painted.
	 */
	byte[][] tempData;
	/**
	 * Per-cell mask of allowed actions, indexed by row counted from the bottom: mapState[10 - y /
	 * 16][x / 16].
	 */
	int[][] mapState;
	/**
	 * Eight bytes per door. Byte 1 is the type, bytes 2 and 3 the door's column and row, byte 4
	 * the target screen, byte 5 the record index in the target's table, and bytes 6 and 7 the
	 * column and row where the assassin stands after arriving through this record.
	 */
	byte[] mapDoor;
	/**
	 * Triples {kind, column, row}. A kind is negated once its goods are taken.
	 */
	byte[] mapGoods;
	byte[] tempDoor;
	/**
	 * Triples {screen, column, row}, one per intro string, triggered in order.
	 */
	byte[] mapIntroPos;
	/**
	 * Quads {style, column, row, direction}. The style is negated once the enemy is dead, and
	 * styles 4 and 5 describe spike traps.
	 */
	byte[] mapEnemy;
	String[] strMapIntro;
	/**
	 * Bits 0–8 mark slide doors of type 3–11 as opened. Bit (type - 3 + 16) picks which keycard
	 * slot opens that door. The value is saved as rmsValues[2].
	 */
	int doorState = 0;
	byte[] itemCount = new byte[] { 0, 0, 0, 0 };
	/**
	 * Scroll direction of a screen change, +1 or -1.
	 */
	byte deltaValue;
	// assassin's dart: direction, x, y; enemy dart: direction, x, y
	static int[] dartData = new int[] { 0, -1, -1, 0, -1, -1 };
	/**
	 * Start of the enemy dart triple: 6 / 2 = 3.
	 */
	static int EnemyDartIdx = dartData.length / 2;
	/**
	 * Saved as records 1 to 3: the checkpoint screen, the sound flag (1 = on) and doorState.
	 */
	int[] rmsValues = new int[] { 0, 1, 0 };
	static boolean useDart = false;
	RecordStore recordStore;
	String rmsName = "Assassinate";
	int timer = 0;
	/**
	 * Limits the spotted cue to once per screen; initScreen resets it.
	 */
	boolean seenSoundPlayed = false;
	/**
	 * Refreshed from the current Graphics at the start of every paint.
	 */
	DirectGraphics dg;
	Player nowMusic;
	Random random;
	Image firstImg;
	Image boxImg;
	Image logoImg;
	Image splashImg;
	Image endImg;
	Image[] mapCellImg;
	Image[] menuCellImg;
	/**
	 * Static so loaded sheets survive between games. initGame loads only the styles that are still
	 * null, and myGC clears them.
	 */
	static Image[][] spiritImg = new Image[SPIRIT_STYLE_NUM][];
	Image[] mainfireImg;
	Image doorImg;
	Image headImg;
	Image selectImg;
	Image mainfirelImg;
	Image mainfirerImg;
	Image maintitle1Img;
	Image maintitle2Img;
	Image maintitle3Img;
	static final Font lowFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	String tempString;
	static String[] strGameSet = { "音 效" };
	String[] strGameMore;
	String[] strGameMain = { "开始游戏", "读取进度", "游戏帮助", "游戏设置", "游戏关于", "退出游戏" };
	static String[] strGameMenu = { "道具箱", "使用飞镖", "游戏帮助", "游戏关于", "游戏设置", "退出游戏", "返回游戏" };
	String[] strGameMenuItem = { "止血剂", "恢复剂", "磁卡", "身份卡" };
	String[] strGameAbout = { "客户服务", "000-00000000", "service@game.example" };
	final String[] strGameHelp = { "一封绝密的文件，蕴藏", "着天大的机密。一个神", "秘的女人，背负着沉重", "的命运。是坚持还是背", "叛，是生还是死，是将", "使命完成，还是中途放", "弃接受命运的安排。致", "命茱莉叶，将一个女人", "的命运交到你的手中，", "也许只是一念之差，都", "会将她送入地狱……", "按键操作:", "方向上/数字2：", "    跳跃/上梯子/进门", "方向左/数字4：", "    向左移动", "方向右/数字6:", "    向右移动", "方向下/数字8:", "    下蹲/下梯子", "中间键或数字5:", "    攻击", "功能键*：打开机关门",
			"功能键#：调查并获得", "    隐藏物品", "游戏规则:", "游戏中有隐藏的物品藏", "在保险箱里，需要调查", "才可以获得，有陷阱的", "地方，需要跳过去，尽", "量不要被敌人发现，可", "以用匕首杀死敌人或者", "用飞镖从远处杀死敌人", "。游戏每过一个阶段会", "自动保存游戏进度，任", "务能否顺利完成，就看", "你的表现了!" };
	final String[] strGameIntro = { "一封绝密的文件，蕴藏", "着天大的机密。一个神", "秘的女人，背负着沉重", "的命运。是坚持还是背", "叛，是生还是死，是将", "使命完成，还是中途放", "弃接受命运的安排。", "也许只是一念之差，都", "会将她送入地狱……" };
	final String[] strGameWin = { "经历了生死一线，闯过", "重重关卡，茱莉叶终于", "完成了任务，同时也摆", "脱了神秘组织的控制，", "但是宿命注定了茱莉叶", "的未来将是更加不平凡", "她的旅程并没有结束，", "她还将面临新的挑战" };
	/**
	 * Lazily built holder of the menu and sprite rectangles and the per-screen tables. Its static
	 * enemy and goods arrays keep per-screen progress even after the instance is dropped.
	 */
	static GameInfo gameInfo;

	/**
	 * Builds a new GameInfo on demand. Because delGameInfo drops the instance after each use,
	 * every call after that builds a fresh one.
	 */
	public static GameInfo getGameInfo() {
		if (gameInfo == null) {
			gameInfo = new GameInfo();
		}
		return gameInfo;
	}

	public static void delGameInfo() {
		if (gameInfo != null) {
			gameInfo = null;
			System.gc();
		}
	}

	/**
	 * Loads the saved values before reading the sound flag from them. The thread starts last, so
	 * its first tick sees GAME_BEFORE and moves to the first logo.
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
	 * Wipes a 176x208 area black and then paints only the current state's screen. An exception is
	 * printed and swallowed, so one bad frame does not stop later frames.
	 */
	protected void paint(Graphics g) {
		try {
			dg = DirectUtils.getDirectGraphics(g);
			g.setClip(0, 0, CANVASW, 208);
			g.setColor(0x000000);
			g.fillRect(0, 0, CANVASW, 208);
			switch (gamestate) {
			case GAME_LOGO1:
				g.setColor(0xffffff);
				g.fillRect(0, 0, CANVASW, 208);
				paintLogo1Screen(g);
				break;
			case GAME_LOGO2:
				g.setColor(0xffffff);
				g.fillRect(0, 0, CANVASW, 208);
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
			case GAME_MENU:
				paintGameMenuScreen(g);
				break;
			case GAME_WIN:
				paintWinScreen(g);
				break;
			case GAME_TALK:
				paintGameTalkScreen(g);
				break;
			case GAME_OVER:
				paintGameOverScreen(g);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For the first 60 ticks the text scrolls up from below by (60 - t) * 204 / 60 pixels: 204 at
	 * t = 0 and 102 at t = 30. From t = 351 to 399 the grey level (400 - t) * 5 fades from 245 to
	 * 5. At 400, where run stops counting, only the prompt and the title remain.
	 */
	private void paintWinScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		g.drawImage(endImg, 0, 0, 20);
		g.setColor(0xffffff);
		if (timecount < 60) {
			for (int i = 0; i < strGameWin.length; i++) {
				g.drawString(strGameWin[i], CANVASW / 2, 10 + (60 - timecount) * CANVASH / 60 + (lowFont.getHeight() + 3) * i, 17);
			}
		} else if (timecount < 400) {
			if (timecount > 350) {
				g.setColor((400 - timecount) * 5, (400 - timecount) * 5, (400 - timecount) * 5);
			}
			for (int i = 0; i < strGameWin.length; i++) {
				g.drawString(strGameWin[i], CANVASW / 2, 5 + (lowFont.getHeight() + 3) * i, 17);
			}
		} else {
			g.drawString("菜单", CANVASW, CANVASH, 40);
			g.drawString("任务完成", CANVASW / 2, CANVASH / 2, 65);
		}
	}

	/**
	 * The text slides up over 40 ticks, and at exactly 40 a prompt waits for a key (run holds
	 * timecount there until keyPressed bumps it to 41). From t = 60, two black bars grow from the
	 * top and bottom by (t - 60) * 204 / 40 pixels each: 51 px at t = 70. Before 60 their height
	 * is negative, so nothing is filled.
	 */
	private void paintGameTalkScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		g.setColor(0xffffff);
		if (timecount <= 40) {
			for (int i = 0; i < strGameIntro.length; i++) {
				g.drawString(strGameIntro[i], CANVASW / 2, 10 + (40 - timecount) * CANVASH / 40 + (lowFont.getHeight()) * i, 17);
			}
			if (timecount == 40) {
				g.drawString("按任意键继续", CANVASW / 2, 200, 1 | 32);
			}
		} else if (timecount < 80) {
			for (int i = 0; i < strGameIntro.length; i++) {
				g.drawString(strGameIntro[i], CANVASW / 2, 10 + (lowFont.getHeight()) * i, 17);
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, CANVASW, (timecount - 60) * CANVASH / 40);
			g.fillRect(0, CANVASH - (timecount - 60) * CANVASH / 40, CANVASW, (timecount - 60) * CANVASH / 40);
		}
	}

	/**
	 * timecount counts down from 40. Light flashes at 26, 16 and 13, and the labels appear once it
	 * drops below 10.
	 */
	private void paintGameOverScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		g.drawImage(endImg, 0, 0, 20);
		if (timecount == 26 || timecount == 16 || timecount == 13) {
			g.setColor(0xE6E6E6);
			g.fillRect(0, 0, CANVASW, CANVASH);
		}
		if (timecount < 10) {
			g.setColor(0xffffff);
			g.drawString("继续", 0, CANVASH, 36);
			g.drawString("菜单", CANVASW, CANVASH, 40);
			g.drawString("游戏失败", CANVASW / 2, 153, 17);
		}
	}

	/**
	 * A box marks the current sound choice around either the on or the off label, at a fixed y of
	 * 100, just above the row at 204 / 4 * 2 = 102.
	 */
	private void paintSetScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		g.setFont(lowFont);
		g.setColor(0xffffff);
		g.drawString("游戏设置", CANVASW / 2, CANVASH / 4, 17);
		for (int i = 0; i < strGameSet.length; i++) {
			g.drawString(strGameSet[i], CANVASW / 4, CANVASH / 4 * (i + 2), 20);
			g.drawString("开", CANVASW / 2, CANVASH / 4 * (i + 2), 20);
			g.drawString("关", CANVASW / 4 * 3, CANVASH / 4 * (i + 2), 24);
			if (canSound) {
				g.drawRect(CANVASW / 2 - 1, 100, lowFont.stringWidth("开") + 1, lowFont.getHeight() + 1);
			} else {
				g.drawRect(CANVASW / 4 * 3 - lowFont.stringWidth("关") - 1, 100, lowFont.stringWidth("关") + 1, lowFont.getHeight() + 1);
			}
		}
		g.drawString("确定", 0, CANVASH, 36);
	}

	/**
	 * Shows HELP_LINE strings per page, with page tempIdx. The arrows show whether scrolling up
	 * (tempIdx > 0) or down (more pages by integer division) is possible; with three lines, 3 / 10
	 * = 0, so there is no down arrow.
	 */
	private void paintAboutScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		g.setFont(lowFont);
		g.setColor(0xffffff);
		for (int i = 0; i < HELP_LINE; i++) {
			if (tempIdx * HELP_LINE + i < strGameAbout.length) {
				g.drawString(strGameAbout[tempIdx * HELP_LINE + i], CANVASW / 2, 4 + (lowFont.getHeight()) * i, 17);
			}
		}
		if (tempIdx > 0) {
			g.drawLine(CANVASW / 2 - 2, 3, CANVASW / 2, 0);
			g.drawLine(CANVASW / 2 + 2, 3, CANVASW / 2, 0);
		}
		if (tempIdx < strGameAbout.length / HELP_LINE) {
			g.drawLine(CANVASW / 2 - 2, CANVASH - 4, CANVASW / 2, CANVASH - 1);
			g.drawLine(CANVASW / 2 + 2, CANVASH - 4, CANVASW / 2, CANVASH - 1);
		}
		g.setColor(0xffffff);
		g.drawString("返回", CANVASW, CANVASH, 40);
	}

	private void paintHelpScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		g.setFont(lowFont);
		g.setColor(0xffffff);
		for (int i = 0; i < HELP_LINE; i++) {
			if (tempIdx * HELP_LINE + i < strGameHelp.length) {
				g.drawString(strGameHelp[tempIdx * HELP_LINE + i], 5, 4 + (lowFont.getHeight()) * i, 20);
			}
		}
		if (tempIdx > 0) {
			g.drawLine(CANVASW / 2 - 2, 3, CANVASW / 2, 0);
			g.drawLine(CANVASW / 2 + 2, 3, CANVASW / 2, 0);
		}
		if (tempIdx < strGameHelp.length / HELP_LINE) {
			g.drawLine(CANVASW / 2 - 2, CANVASH - 4, CANVASW / 2, CANVASH - 1);
			g.drawLine(CANVASW / 2 + 2, CANVASH - 4, CANVASW / 2, CANVASH - 1);
		}
		g.setColor(0xffffff);
		g.drawString("返回", CANVASW, CANVASH, 40);
	}

	/**
	 * Only the selected title-menu entry is drawn. The continue entry is greyed when the saved
	 * checkpoint is 0, and keyActionMain ignores it then.
	 */
	private void paintMainScreen(Graphics g) {
		g.drawImage(splashImg, 0, 0, 20);
		g.setClip(0, 0, CANVASW, CANVASH);
		g.drawImage(mainfirelImg, 34, 194, 40);
		g.drawImage(mainfirerImg, 142, 194, 36);
		g.drawImage(maintitle1Img, 32, 194, 36);
		g.drawImage(maintitle3Img, 144, 194, 40);
		for (int i = 48; i < 128; i = i + 16) {
			g.drawImage(maintitle2Img, i, 194, 36);
		}
		g.drawImage(mainfireImg[timecount % 3], 27, 180, 33);
		g.drawImage(mainfireImg[timecount % 3], 149, 180, 33);
		g.setFont(lowFont);
		// isLoading is set just before a forced repaint, so the loading text shows for exactly one
		// frame while the slow state change runs.
		if (isLoading) {
			g.setColor(0xffff00);
			isLoading = false;
			g.drawString("载入中...", CANVASW / 2, 175, 17);
		} else {
			g.setColor(0xffffff);
			if (tempIdx == MAIN_RETURN && rmsValues[0] == 0) {
				g.setColor(0x999999);
			}
			g.drawString(strGameMain[tempIdx], CANVASW / 2, 175, 17);
		}
	}

	/**
	 * Animates a screen change. Type 1 doors fade through a black shutter while menutimecount runs
	 * from 60 to 0. Every other type scrolls the old and new maps side by side and plays the door
	 * or edge animation. screenIdx is switched back and forth around each map paint because the
	 * background and foreground tiles depend on it.
	 */
	private void paintGameChangeScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		// mapDoor is already the new screen's table, so mapDoor[doorIdx * 8 + 4] is the screen
		// being left, and tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 4] is the screen being entered.
		if (mapDoor[doorIdx * 8 + 1] == 1) {
			if (menutimecount >= 30) {
				screenIdx = mapDoor[doorIdx * 8 + 4];
				paintGameMapScreen(g, tempData);
				paintGameStateScreen(g);
			} else {
				screenIdx = tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 4];
				paintGameMapScreen(g, mapData);
				paintGameStateScreen(g);
			}
			g.setColor(0x000000);
			// fadeStep rises as the countdown goes from 60 to 30 and falls back with it from 30 to
			// 0: 45 gives 15, 30 gives 30, 15 gives 15.
			int fadeStep = 0;
			if (menutimecount > 30) {
				fadeStep = 60 - menutimecount;
			} else {
				fadeStep = menutimecount;
			}
			// Black shutter starting at y -86. fadeStep rises from 0 to 30 and falls back. At 30 its
			// height is 30 * 258 / 30 = 258, reaching y 172, the top of the status bar.
			g.fillRect(0, -86, CANVASW, fadeStep * 258 / 30);
			// Counting down, frames 27 and 28 play at the outgoing door's stored position first.
			// Painting also shortens the wait: a value from 30 to 49 is set to 30, and one from 10
			// to 29 is set to 10. The last ten ticks then step through frame 26, a flipped frame
			// 27 and the normal sprites.
			if (deltaValue > 0) {
				if (menutimecount >= 60 - 3) {
					g.drawImage(spiritImg[0][27], tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 6] * MAPCELLW + 12, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 7] * MAPCELLW + SCREENY, 33);
				} else if (menutimecount >= 60 - 6) {
					g.drawImage(spiritImg[0][28], tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 6] * MAPCELLW + MAPCELLW, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 7] * MAPCELLW + SCREENY, 33);
				} else {
					if (menutimecount < 50) {

						if (menutimecount >= 30) {
							menutimecount = 30;
						} else {
							if (menutimecount >= 10) {
								menutimecount = 10;
							} else if (menutimecount >= 7) {
								g.drawImage(spiritImg[0][26], assassin.x + MAPCELLW / 2, assassin.y + SCREENY, 33);
							} else if (menutimecount >= 4) {
								dg.drawImage(spiritImg[0][27], assassin.x + MAPCELLW / 4, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
							} else {
								paintGameSptScreen(g);
							}
						}
					}
				}
			} else if (deltaValue < 0) {
				if (menutimecount >= 60 - 3) {
					dg.drawImage(spiritImg[0][27], tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 6] * MAPCELLW + 20, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 7] * MAPCELLW + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
				} else if (menutimecount >= 60 - 6) {
					dg.drawImage(spiritImg[0][28], tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 6] * MAPCELLW + MAPCELLW, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 7] * MAPCELLW + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
				} else {
					if (menutimecount < 50) {

						if (menutimecount >= 30) {
							menutimecount = 30;
						} else {
							if (menutimecount >= 10) {
								menutimecount = 10;
							} else if (menutimecount >= 7) {
								g.drawImage(spiritImg[0][26], assassin.x + MAPCELLW / 2, assassin.y + SCREENY, 33);
							} else if (menutimecount >= 4) {
								dg.drawImage(spiritImg[0][27], assassin.x + MAPCELLW / 4, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
							} else {
								paintGameSptScreen(g);
							}
						}
					}
				}
			}
		} else {
			// For a scroll, each map is drawn with SCREENX or SCREENY shifted by a full screen,
			// and the shift is undone before the next map. This places the old screen next to the
			// new one. Types 0 and 13 scroll vertically upward, types 0 and 12 vertically
			// downward, and all other types sideways.
			if (deltaValue < 0) {
				screenIdx = mapDoor[doorIdx * 8 + 4];
				if (mapDoor[doorIdx * 8 + 1] == 0 || mapDoor[doorIdx * 8 + 1] == 13) {
					SCREENY -= SCREENH;
				} else {
					SCREENX -= CANVASW;
				}
				paintGameMapScreen(g, tempData);
				screenIdx = tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 4];
				if (mapDoor[doorIdx * 8 + 1] == 0 || mapDoor[doorIdx * 8 + 1] == 13) {
					SCREENY += SCREENH;
				} else {
					SCREENX += CANVASW;
				}
				paintGameMapScreen(g, mapData);
				paintGameStateScreen(g);
			} else {

				screenIdx = mapDoor[doorIdx * 8 + 4];
				if (mapDoor[doorIdx * 8 + 1] == 0 || mapDoor[doorIdx * 8 + 1] == 12) {
					SCREENY += SCREENH;
				} else {
					SCREENX += CANVASW;
				}
				paintGameMapScreen(g, tempData);
				screenIdx = tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 4];
				if (mapDoor[doorIdx * 8 + 1] == 0 || mapDoor[doorIdx * 8 + 1] == 12) {
					SCREENY -= SCREENH;
				} else {
					SCREENX -= CANVASW;
				}
				paintGameMapScreen(g, mapData);
				paintGameStateScreen(g);
			}
			// Types 12 and 13 draw their own frames below instead of the live sprites.
			if (mapDoor[doorIdx * 8 + 1] != 12 && mapDoor[doorIdx * 8 + 1] != 13) {
				paintGameSptScreen(g);
			}

			if (mapDoor[doorIdx * 8 + 1] == 12) {
				if (menutimecount >= 60 - 3) {
					g.drawImage(spiritImg[0][27], assassin.x + 4, assassin.y - 4, 33);
				} else if (menutimecount >= 60 - 6) {
					g.drawImage(spiritImg[0][28], assassin.x + 8, assassin.y - 4, 33);
				} else if (menutimecount < 10) {
					if (menutimecount >= 7) {
						g.drawImage(spiritImg[0][26], assassin.x + MAPCELLW / 2, assassin.y + SCREENY, 33);
					} else if (menutimecount >= 4) {
						dg.drawImage(spiritImg[0][27], assassin.x + MAPCELLW / 4, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
					}
				}
			} else if (mapDoor[doorIdx * 8 + 1] == 13) {
				if (menutimecount >= 60 - 3) {
					g.drawImage(spiritImg[0][27], assassin.x + 4, assassin.y - 4, 33);
				} else if (menutimecount >= 60 - 6) {
					g.drawImage(spiritImg[0][28], assassin.x + 8, assassin.y - 4, 33);
				} else if (menutimecount < 10) {
					if (menutimecount >= 7) {
						g.drawImage(spiritImg[0][26], assassin.x + MAPCELLW / 2, assassin.y + SCREENY, 33);
					} else if (menutimecount >= 4) {
						dg.drawImage(spiritImg[0][27], assassin.x + MAPCELLW / 4, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
					}
				}
			} else if (mapDoor[doorIdx * 8 + 1] >= 3 && assassin.x >> 4 == 1) {
				if (menutimecount > 30) {
					g.setClip(CANVASW - 16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);

					g.setColor(0x000000);
					g.fillRect(CANVASW - 16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);

					g.drawImage(doorImg, CANVASW - 16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW - (60 - menutimecount) * 2 + SCREENY, 20);

					g.setClip(0, 0, CANVASW, CANVASH);
					if (menutimecount >= 60 - 20) {
						g.drawImage(spiritImg[0][0], CANVASW - 24, assassin.y + SCREENY, 33);
					} else if (menutimecount >= 60 - 23) {
						g.drawImage(spiritImg[0][3], CANVASW - 16, assassin.y + SCREENY, 33);
					} else if (menutimecount >= 60 - 26) {
						g.drawImage(spiritImg[0][4], CANVASW - 8, assassin.y + SCREENY, 33);
					} else if (menutimecount >= 30) {
						g.drawImage(spiritImg[0][5], CANVASW, assassin.y + SCREENY, 33);
					}

				} else if (menutimecount > 0 && menutimecount < 30) {
					g.setClip(-16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);
					g.setColor(0x000000);
					g.fillRect(-16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);

					g.drawImage(doorImg, -16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW - (menutimecount) * 2 + SCREENY, 20);
				} else if (menutimecount == 30) {
					g.setClip(SCREENX - 16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);
					g.setColor(0x000000);
					g.fillRect(SCREENX - 16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);
				}

			} else if (mapDoor[doorIdx * 8 + 1] >= 3 && assassin.x >> 4 == 9) {

				if (menutimecount > 30) {
					g.setClip(-16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);
					g.setColor(0x000000);
					g.fillRect(-16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);

					g.drawImage(doorImg, -16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW - (60 - menutimecount) * 2 + SCREENY, 20);

					g.setClip(0, 0, CANVASW, CANVASH);
					if (menutimecount >= 60 - 20) {
						dg.drawImage(spiritImg[0][0], 1 * MAPCELLW + MAPCELLW / 2, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
					} else if (menutimecount >= 60 - 23) {
						dg.drawImage(spiritImg[0][3], 1 * MAPCELLW, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
					} else if (menutimecount >= 60 - 26) {
						dg.drawImage(spiritImg[0][4], 1 * MAPCELLW - MAPCELLW / 2, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
					} else if (menutimecount >= 30) {
						dg.drawImage(spiritImg[0][5], 1 * MAPCELLW - MAPCELLW, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
					}
				} else if (menutimecount > 0 && menutimecount < 30) {
					g.setClip(CANVASW - 16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);
					g.setColor(0x000000);
					g.fillRect(CANVASW - 16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);
					g.drawImage(doorImg, CANVASW - 16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW - menutimecount * 2 + SCREENY, 20);
				} else if (menutimecount == 30) {
					g.setClip(SCREENX + SCREENW - 16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);
					g.setColor(0x000000);
					g.fillRect(SCREENX + SCREENW - 16, tempDoor[mapDoor[doorIdx * 8 + 5] * 8 + 3] * MAPCELLW - 4 * MAPCELLW + SCREENY, 2 * MAPCELLW, 4 * MAPCELLW);
				}
			} else if (mapDoor[doorIdx * 8 + 1] == 2 && mapDoor[doorIdx * 8 + 2] == 0) {
				assassin.x = MAPCELLW / 2;
				if (menutimecount == 30 || menutimecount == 0) {
					menutimecount = 0;
				} else if (menutimecount <= 35) {
					if (assassin.imageIdx != 40 && assassin.state != Spirit.SQUATMOVE) {
						g.drawImage(spiritImg[0][4], CANVASW, assassin.y + SCREENY, 33);
					} else {
						g.drawImage(spiritImg[0][39], CANVASW + MAPCELLW / 8, assassin.y + SCREENY, 33);
					}
				} else if (menutimecount <= 40) {
					if (assassin.imageIdx != 40 && assassin.state != Spirit.SQUATMOVE) {
						g.drawImage(spiritImg[0][3], CANVASW - MAPCELLW / 2, assassin.y + SCREENY, 33);
					} else {
						g.drawImage(spiritImg[0][41], CANVASW - MAPCELLW / 2 + MAPCELLW / 8, assassin.y + SCREENY, 33);
					}
				}
			} else if (mapDoor[doorIdx * 8 + 1] == 2 && mapDoor[doorIdx * 8 + 2] == 10) {

				if (menutimecount == 30 || menutimecount == 0) {
					menutimecount = 0;
				} else if (menutimecount <= 35) {
					if (assassin.imageIdx != 40 && assassin.state != Spirit.SQUATMOVE) {
						dg.drawImage(spiritImg[0][4], 0, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
					} else {
						dg.drawImage(spiritImg[0][39], 0 - MAPCELLW / 8, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
					}
				} else if (menutimecount <= 40) {
					if (assassin.imageIdx != 40 && assassin.state != Spirit.SQUATMOVE) {
						dg.drawImage(spiritImg[0][3], 0 + MAPCELLW / 2, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
					} else {
						dg.drawImage(spiritImg[0][41], 0 + MAPCELLW / 2 - MAPCELLW / 8, assassin.y + SCREENY, 33, DirectGraphics.FLIP_HORIZONTAL);
					}
				}
			}
		}

	}

	/**
	 * Builds the pause panel from 16-pixel tiles, translated to (SCREENX, GAMEMENUY) so the whole
	 * panel slides with GAMEMENUY. The highlight is two tiles tall at row 2 + 2 * (gameMenuIdx -
	 * gameMenuPaintIdx), made of a top tile row and its vertical flip.
	 */
	private void paintGameMenuScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		paintGameBGScreen(g);
		paintGameMapScreen(g, mapData);
		paintGameSptScreen(g);
		g.translate(SCREENX, GAMEMENUY);
		g.drawImage(menuCellImg[23], 0, 0, 20);
		for (int i = MAPCELLW * 2; i < SCREENH - MAPCELLW; i = i + MAPCELLW) {
			g.drawImage(menuCellImg[27], 0, i, 20);
			g.drawImage(menuCellImg[28], MAPCELLW, i, 20);
			g.drawImage(menuCellImg[28], MAPCELLW * 2, i, 20);
			g.drawImage(menuCellImg[28], MAPCELLW * 3, i, 20);
			g.drawImage(menuCellImg[29], MAPCELLW * 4, i, 20);
		}
		g.drawImage(menuCellImg[30], 0, SCREENH - MAPCELLW, 20);
		g.drawImage(menuCellImg[31], MAPCELLW, SCREENH - MAPCELLW, 20);
		g.drawImage(menuCellImg[31], MAPCELLW * 2, SCREENH - MAPCELLW, 20);
		g.drawImage(menuCellImg[31], MAPCELLW * 3, SCREENH - MAPCELLW, 20);
		g.drawImage(menuCellImg[32], MAPCELLW * 4, SCREENH - MAPCELLW, 20);
		g.drawImage(menuCellImg[33], 0, MAPCELLW * 2 + (gameMenuIdx - gameMenuPaintIdx) * 2 * MAPCELLW, 20);
		g.drawImage(menuCellImg[34], MAPCELLW, MAPCELLW * 2 + (gameMenuIdx - gameMenuPaintIdx) * 2 * MAPCELLW, 20);
		g.drawImage(menuCellImg[34], MAPCELLW * 2, MAPCELLW * 2 + (gameMenuIdx - gameMenuPaintIdx) * 2 * MAPCELLW, 20);
		g.drawImage(menuCellImg[34], MAPCELLW * 3, MAPCELLW * 2 + (gameMenuIdx - gameMenuPaintIdx) * 2 * MAPCELLW, 20);
		g.drawImage(menuCellImg[35], MAPCELLW * 4, MAPCELLW * 2 + (gameMenuIdx - gameMenuPaintIdx) * 2 * MAPCELLW, 20);
		dg.drawImage(menuCellImg[33], 0, MAPCELLW * 3 + (gameMenuIdx - gameMenuPaintIdx) * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(menuCellImg[34], MAPCELLW, MAPCELLW * 3 + (gameMenuIdx - gameMenuPaintIdx) * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(menuCellImg[34], MAPCELLW * 2, MAPCELLW * 3 + (gameMenuIdx - gameMenuPaintIdx) * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(menuCellImg[34], MAPCELLW * 3, MAPCELLW * 3 + (gameMenuIdx - gameMenuPaintIdx) * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(menuCellImg[35], MAPCELLW * 4, MAPCELLW * 3 + (gameMenuIdx - gameMenuPaintIdx) * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
		g.setFont(lowFont);
		for (int i = 0; i < MENU_COUNT - 3; i++) {
			// The weapon entry is greyed when no switch is possible: the dagger is in use and no
			// darts are left.
			if (i + gameMenuPaintIdx == MENU_WEAPON && !useDart && assassin.dart <= 0) {
				g.setColor(0x999999);
			} else {
				g.setColor(0xffffff);
			}
			g.drawString(strGameMenu[i + gameMenuPaintIdx], MAPCELLW * 2 + MAPCELLW / 2, MAPCELLW * 3 + MAPCELLW / 2 + i * 2 * MAPCELLW, 65);
		}
		if (gameMenuPaintIdx > 0) {
			dg.drawImage(menuCellImg[40], MAPCELLW * 2 + 8, 28, 3, DirectGraphics.FLIP_VERTICAL);
		}
		// The down arrow shows while the four-row window has not reached the last entry (first
		// visible row below 3).
		if (gameMenuPaintIdx + MENU_COUNT - 3 < MENU_COUNT) {
			g.drawImage(menuCellImg[40], MAPCELLW * 2 + 8, 164, 3);
		}
		// The item box sits in columns 5 to 10. Each count is drawn with tile 11 + count, so a
		// count above 9 would reach tile 21, which the status bar uses as a weapon icon.
		if (gameMenuItem) {
			g.drawImage(menuCellImg[24], MAPCELLW * 5, 0, 20);
			g.drawImage(menuCellImg[25], MAPCELLW * 6, 0, 20);
			g.drawImage(menuCellImg[25], MAPCELLW * 7, 0, 20);
			g.drawImage(menuCellImg[25], MAPCELLW * 8, 0, 20);
			g.drawImage(menuCellImg[25], MAPCELLW * 9, 0, 20);
			g.drawImage(menuCellImg[26], MAPCELLW * 10, 0, 20);
			for (int i = MAPCELLW; i < MAPCELLW * 9; i += MAPCELLW) {
				g.drawImage(menuCellImg[27], MAPCELLW * 5, i, 20);
				g.drawImage(menuCellImg[28], MAPCELLW * 6, i, 20);
				g.drawImage(menuCellImg[28], MAPCELLW * 7, i, 20);
				g.drawImage(menuCellImg[28], MAPCELLW * 8, i, 20);
				g.drawImage(menuCellImg[28], MAPCELLW * 9, i, 20);
				g.drawImage(menuCellImg[29], MAPCELLW * 10, i, 20);
			}
			g.drawImage(menuCellImg[30], MAPCELLW * 5, MAPCELLW * 9, 20);
			g.drawImage(menuCellImg[31], MAPCELLW * 6, MAPCELLW * 9, 20);
			g.drawImage(menuCellImg[31], MAPCELLW * 7, MAPCELLW * 9, 20);
			g.drawImage(menuCellImg[31], MAPCELLW * 8, MAPCELLW * 9, 20);
			g.drawImage(menuCellImg[31], MAPCELLW * 9, MAPCELLW * 9, 20);
			g.drawImage(menuCellImg[32], MAPCELLW * 10, MAPCELLW * 9, 20);

			g.drawImage(menuCellImg[33], MAPCELLW * 5, MAPCELLW + tempIdx * 2 * MAPCELLW, 20);
			g.drawImage(menuCellImg[34], MAPCELLW * 6, MAPCELLW + tempIdx * 2 * MAPCELLW, 20);
			g.drawImage(menuCellImg[34], MAPCELLW * 7, MAPCELLW + tempIdx * 2 * MAPCELLW, 20);
			g.drawImage(menuCellImg[34], MAPCELLW * 8, MAPCELLW + tempIdx * 2 * MAPCELLW, 20);
			g.drawImage(menuCellImg[34], MAPCELLW * 9, MAPCELLW + tempIdx * 2 * MAPCELLW, 20);
			g.drawImage(menuCellImg[35], MAPCELLW * 10, MAPCELLW + tempIdx * 2 * MAPCELLW, 20);
			dg.drawImage(menuCellImg[33], MAPCELLW * 5, MAPCELLW * 2 + tempIdx * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 6, MAPCELLW * 2 + tempIdx * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 7, MAPCELLW * 2 + tempIdx * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 8, MAPCELLW * 2 + tempIdx * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 9, MAPCELLW * 2 + tempIdx * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[35], MAPCELLW * 10, MAPCELLW * 2 + tempIdx * 2 * MAPCELLW, 20, DirectGraphics.FLIP_VERTICAL);
			for (int i = 0; i < ITEM_COUNT; i++) {
				g.drawString(strGameMenuItem[i], 172, MAPCELLW * 2 + MAPCELLW / 2 + i * 2 * MAPCELLW, 72);
				g.drawImage(menuCellImg[36 + i], 92, MAPCELLW * 2 + i * 2 * MAPCELLW, 3);
				g.drawImage(menuCellImg[10], 102, MAPCELLW * 2 + i * 2 * MAPCELLW, 6);
				g.drawImage(menuCellImg[11 + itemCount[i]], 110, MAPCELLW * 2 + i * 2 * MAPCELLW, 6);
			}
		}
		g.translate(-SCREENX, -GAMEMENUY);
		g.setClip(0, 0, CANVASW, CANVASH);
		paintGameStateScreen(g);
		// keyActionMenu sets isLoading before its forced repaint on exit, so this wait box appears
		// once while the progress is saved.
		if (isLoading) {
			isLoading = false;
			g.drawImage(menuCellImg[33], MAPCELLW * 3, 164, 20);
			g.drawImage(menuCellImg[34], MAPCELLW * 4, 164, 20);
			g.drawImage(menuCellImg[34], MAPCELLW * 5, 164, 20);
			g.drawImage(menuCellImg[34], MAPCELLW * 6, 164, 20);
			g.drawImage(menuCellImg[35], MAPCELLW * 7, 164, 20);
			dg.drawImage(menuCellImg[33], MAPCELLW * 3, 180, 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 4, 180, 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 5, 180, 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[34], MAPCELLW * 6, 180, 20, DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(menuCellImg[35], MAPCELLW * 7, 180, 20, DirectGraphics.FLIP_VERTICAL);
			g.setColor(0xffff00);
			g.drawString("请稍候", CANVASW / 2, 188, 65);
		}
	}

	/**
	 * Paints map, sprites and status bar, then any message. Item messages fade with goodstimecount
	 * as grey level 10 * count (250 down to 10), and intros stay white until dismissed. The last
	 * fill blanks rows 204 to 207 under the status bar.
	 */
	private void paintGamingScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, CANVASW, CANVASH);
		paintGameMapScreen(g, mapData);
		paintGameSptScreen(g);
		paintGameStateScreen(g);
		if (goodstimecount > 0 || isIntro) {
			g.setColor(10 * goodstimecount, 10 * goodstimecount, 10 * goodstimecount);
			g.setFont(lowFont);
			if (isIntro) {
				g.setColor(0xffffff);
			}
			g.drawString(tempString, CANVASW / 2, CANVASH / 4, 17);
		}
		g.setColor(0);
		g.fillRect(0, CANVASH, CANVASW, 4);
	}

	/**
	 * Draws in map coordinates by translating to (SCREENX, SCREENY). Sprites use anchor 33 (bottom
	 * and horizontal centre), so x, y is the feet point. Enemy sheets face left unflipped while
	 * the assassin's sheet faces right unflipped, and an enemy whose direction is neither value is
	 * not drawn.
	 */
	private void paintGameSptScreen(Graphics g) {
		g.translate(SCREENX, SCREENY);
		// paint enemy
		for (int i = 0; i < enemy.length; i++) {
			if (enemy[i] != null) {
				if (enemy[i].direct == Spirit.DIR_LEFT) {
					g.drawImage(spiritImg[enemy[i].style][enemy[i].imageIdx], enemy[i].x, enemy[i].y, 33);
				} else if (enemy[i].direct == Spirit.DIR_RIGHT) {
					dg.drawImage(spiritImg[enemy[i].style][enemy[i].imageIdx], enemy[i].x, enemy[i].y, 33, DirectGraphics.FLIP_HORIZONTAL);
				}
			}
		}

		if (assassin.direct == Spirit.DIR_RIGHT) {
			g.drawImage(spiritImg[0][assassin.imageIdx], assassin.x, assassin.y, 33);
			// The blade overlay, tile 49, is drawn forward on attack frames 3 and 4 and drawn back
			// on the other frames.
			if (assassin.state == Spirit.STANDATTACK) {
				if (assassin.frameCount == 3 || assassin.frameCount == 4) {
					g.drawImage(spiritImg[0][49], assassin.x + 12, assassin.y - 20, 20);
				} else {
					g.drawImage(spiritImg[0][49], assassin.x - 2, assassin.y - 15, 20);
				}
			} else if (assassin.state == Spirit.SQUATATTACK) {
				if (assassin.frameCount == 3 || assassin.frameCount == 4) {
					g.drawImage(spiritImg[0][49], assassin.x + 11, assassin.y - 13, 20);
				}
			} else if (assassin.state == Spirit.DEAD) {
				if (assassin.imageIdx == 15) {
					g.drawImage(spiritImg[0][23], assassin.x, assassin.y - 13, 33);
				} else if (assassin.imageIdx == 36) {
					g.drawImage(spiritImg[0][24], assassin.x - 9, assassin.y - 18, 33);
				} else if (assassin.imageIdx == 17) {
					g.drawImage(spiritImg[0][25], assassin.x - 24, assassin.y - 20, 33);
				}
			}
			// The assassin's dart shares tile 49 and is drawn only while its flight direction
			// matches the assassin's facing.
			if (dartData[0] == assassin.direct) {
				g.drawImage(spiritImg[0][49], dartData[1], dartData[2], 20);
			}
		} else if (assassin.direct == Spirit.DIR_LEFT) {

			dg.drawImage(spiritImg[0][assassin.imageIdx], assassin.x, assassin.y, 33, DirectGraphics.FLIP_HORIZONTAL);
			if (assassin.state == Spirit.STANDATTACK) {
				if (assassin.frameCount == 3 || assassin.frameCount == 4) {
					dg.drawImage(spiritImg[0][49], assassin.x - 12, assassin.y - 20, 24, DirectGraphics.FLIP_HORIZONTAL);
				} else {
					dg.drawImage(spiritImg[0][49], assassin.x + 2, assassin.y - 15, 24, DirectGraphics.FLIP_HORIZONTAL);
				}
			} else if (assassin.state == Spirit.SQUATATTACK) {
				if (assassin.frameCount == 3 || assassin.frameCount == 4) {
					dg.drawImage(spiritImg[0][49], assassin.x - 11, assassin.y - 13, 24, DirectGraphics.FLIP_HORIZONTAL);
				}
			} else if (assassin.state == Spirit.DEAD) {
				if (assassin.imageIdx == 15) {
					dg.drawImage(spiritImg[0][23], assassin.x, assassin.y - 13, 33, DirectGraphics.FLIP_HORIZONTAL);
				} else if (assassin.imageIdx == 36) {
					dg.drawImage(spiritImg[0][24], assassin.x + 9, assassin.y - 18, 33, DirectGraphics.FLIP_HORIZONTAL);
				} else if (assassin.imageIdx == 17) {
					dg.drawImage(spiritImg[0][25], assassin.x + 24, assassin.y - 20, 33, DirectGraphics.FLIP_HORIZONTAL);
				}
			}
			if (dartData[0] == assassin.direct) {
				dg.drawImage(spiritImg[0][49], dartData[1], dartData[2], 24, DirectGraphics.FLIP_HORIZONTAL);
			}
		}
		// paint enemy dart
		if (dartData[3] > 0) {
			dg.drawImage(spiritImg[1][7], dartData[4], dartData[5], 20, DirectGraphics.FLIP_HORIZONTAL);
		} else if (dartData[3] < 0) {
			g.drawImage(spiritImg[1][7], dartData[4], dartData[5], 24);
		}
		g.translate(-SCREENX, -SCREENY);
	}

	/**
	 * Drawn at (STATEX, STATEY) so the menu code can slide it. Heart slots are 13 px apart from x
	 * 71, filled for indices below HP, and a frame marks the active weapon: x 102 for darts, 70
	 * for the dagger.
	 */
	private void paintGameStateScreen(Graphics g) {
		g.translate(STATEX, STATEY);
		g.drawImage(menuCellImg[3], 0, MAPCELLW, 20);
		g.drawImage(menuCellImg[timecount % 3], MAPCELLW / 2, MAPCELLW, 33);
		g.drawImage(menuCellImg[4], MAPCELLW, 0, 20);
		for (int i = MAPCELLW * 2; i <= MAPCELLW * 8; i = i + MAPCELLW) {
			g.drawImage(menuCellImg[5], i, 0, 20);
		}
		g.drawImage(menuCellImg[6], MAPCELLW * 9, 0, 20);
		g.drawImage(menuCellImg[7], 35, 30, 36);
		for (int i = 0; i < maxHP; i++) {
			if (i < assassin.HP) {
				g.drawImage(menuCellImg[8], 71 + i * 13, 10, 6);
			} else {
				g.drawImage(menuCellImg[9], 71 + i * 13, 10, 6);
			}

		}
		g.setColor(0xa0baba);
		if (useDart) {
			g.drawRect(102, MAPCELLW, 26, 12);
		} else {
			g.drawRect(70, MAPCELLW, 26, 12);
		}
		g.drawImage(menuCellImg[22], 71, 22, 6);
		g.drawImage(menuCellImg[21], 103, 22, 6);
		g.drawImage(menuCellImg[10], 135, 22, 3);
		g.drawImage(menuCellImg[11 + assassin.dart], 143, 22, 6);
		g.translate(-STATEX, -STATEY);
	}

	/**
	 * Takes the map as a parameter, which hides the static field, so GAME_CHANGE can draw the old
	 * screen's cells. Layers go backdrop, traps (only while gaming), cells, then foreground tiles.
	 */
	private void paintGameMapScreen(Graphics g, byte[][] mapData) {
		g.translate(SCREENX, SCREENY);
		paintGameBGScreen(g);
		if (groundStab != null && gamestate == GAME_GAMING) {
			for (int i = 0; i < groundStab[2]; i++) {
				// '+' binds before '<<', so tile i sits at (column + i) * 16. While lowered (flag
				// 0), the spikes are drawn 8 px lower.
				g.drawImage(mapCellImg[41], groundStab[0] + i << 4, (groundStab[1] << 4) + ((1 - groundStab[3]) << 3), 36);
			}
		}
		if (skyStab != null && gamestate == GAME_GAMING) {
			for (int i = 0; i < skyStab[2]; i++) {
				g.drawImage(mapCellImg[53], skyStab[0] + i << 4, skyStab[1] << 4, 36);
			}
		}
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 11; j++) {
				switch (mapData[i][j]) {
				case -1:
					break;
				case 48:
					// Cell 48 animates: (timer / 3 + row) % 4 maps 0, 1, 2, 3 to tiles 48, 49, 50,
					// 49. The frame changes every 3 ticks, and each row is one phase apart.
					g.drawImage(mapCellImg[48 + ((timer / 3 + i) % 4 == 3 ? 1 : (timer / 3 + i) % 4)], j * MAPCELLW, i * MAPCELLW, 20);
					break;
				default:
					g.drawImage(mapCellImg[mapData[i][j]], j * MAPCELLW, i * MAPCELLW, 20);
					break;
				}
			}
		}
		paintGameFSScreen(g);
		g.translate(-SCREENX, -SCREENY);
	}

	/**
	 * Only screen 26 gets tiles drawn over the cells, at column 1, rows 8 and 9.
	 */
	private void paintGameFSScreen(Graphics g) {
		switch (screenIdx) {
		case 26:
			g.drawImage(mapCellImg[0], MAPCELLW, MAPCELLW * 8, 20);
			g.drawImage(mapCellImg[6], MAPCELLW, MAPCELLW * 9, 20);
			break;
		default:
			break;
		}

	}

	/**
	 * Screens 20 to 26 get a backdrop on rows 6 to 9 only. Every other screen fills rows 1 to 9.
	 * Eleven columns, 0 to 160, are covered.
	 */
	private void paintGameBGScreen(Graphics g) {
		switch (screenIdx) {
		case 26:
		case 25:
		case 24:
		case 23:
		case 22:
		case 21:
		case 20:
			for (int i = 0; i < CANVASW; i = i + MAPCELLW) {
				g.drawImage(mapCellImg[27], i, MAPCELLW * 6, 20);
				g.drawImage(mapCellImg[33], i, MAPCELLW * 7, 20);
				g.drawImage(mapCellImg[28], i, MAPCELLW * 8, 20);
				g.drawImage(mapCellImg[34], i, MAPCELLW * 9, 20);
			}
			break;
		default:
			for (int i = 0; i < CANVASW; i = i + MAPCELLW) {
				g.drawImage(mapCellImg[26], i, MAPCELLW, 20);
				g.drawImage(mapCellImg[27], i, MAPCELLW * 2, 20);
				for (int j = MAPCELLW * 3; j < MAPCELLW * 7; j = j + MAPCELLW) {
					g.drawImage(mapCellImg[33], i, j, 20);
				}
				g.drawImage(mapCellImg[27], i, MAPCELLW * 7, 20);
				g.drawImage(mapCellImg[28], i, MAPCELLW * 8, 20);
				g.drawImage(mapCellImg[34], i, MAPCELLW * 9, 20);
			}
			break;
		}
	}

	/**
	 * The bar fill is timecount * 50 * 88 / 1500 pixels wide, from 0 at tick 0 to 88 at tick 30,
	 * the inside width of the 89-pixel frame.
	 */
	private void paintLogo2Screen(Graphics g) {
		g.drawImage(logoImg, CANVASW / 2, CANVASH / 2, 3);
		g.drawImage(boxImg, 0, 0, 20);
		g.setColor(0x626466);
		g.drawRect(43, 194, 89, 2);
		g.setColor(0x00ab9d);
		g.drawRect(44, 195, (timecount * TIME_PER_FRAME) * (SCREENW / 2) / TIME_LOGO2, 0);
	}

	private void paintLogo1Screen(Graphics g) {
		g.drawImage(firstImg, CANVASW / 2, CANVASH / 2, 3);
	}

	/**
	 * Each pass measures logic plus paint and sleeps only the rest of the 50 ms; a frame that ran
	 * long gets no sleep. While RunGame is false the loop idles at one frame per sleep. The try
	 * wraps the whole loop, so an exception that escapes a tick ends the thread.
	 */
	public void run() {
		try {
			while (true) {
				if (RunGame) {
					timer++;
					// Wrapping keeps timer small; only its value divided by 3 is used for tile
					// animation.
					timer = timer > 100000 ? 0 : timer;
					timesystem = System.currentTimeMillis();
					// keyPressed holds the same lock, so a screen change made from a key never runs
					// half way through a tick. The paint stays outside it: the thread that paints also
					// delivers the keys.
					synchronized (this) {
						switch (gamestate) {
						case GAME_BEFORE:
							changeGameState(GAME_LOGO1);
							break;
						case GAME_LOGO1:
							if (timecount < (TIME_LOGO1 / TIME_PER_FRAME)) {
								timecount++;
							} else {
								changeGameState(GAME_LOGO2);
							}
							break;
						case GAME_LOGO2:
							if (timecount < (TIME_LOGO2 / TIME_PER_FRAME)) {
								timecount++;
							} else {
								changeGameState(GAME_MAIN);
							}
							break;
						case GAME_MAIN:
							// Cycles 0 to 399; the title only uses it modulo 3 for the flame
							// frames.
							timecount = ++timecount % 400;
							break;
						case GAME_GAMING:
							logicGameRun();
							break;
						case GAME_CHANGE:
							logicGameChange();
							break;
						case GAME_MENU:
							logicGameMenu();
							break;
						case GAME_WIN:
							if (timecount < 400) {
								timecount++;
							}
							break;
						// Counts to 40 and then holds, because neither branch matches 40, until
						// keyPressed moves it to 41. It then runs to 80 and enters the game.
						case GAME_TALK:
							if (timecount < 40) {
								timecount++;
							} else if (timecount < 80 && timecount > 40) {
								timecount++;
							} else if (timecount >= 80) {
								changeGameState(GAME_GAMING);
							}

							break;
						// Counts down from the 40 set on entry. The lost tune starts at 1, the
						// only tick with that value, since the counter stops at 0.
						case GAME_OVER:
							if (timecount > 0) {
								timecount--;
							}
							if (timecount == 1) {
								playMusic("lost", 1);
							}

							break;
						default:
							break;
						}
					}
					repaint();
					serviceRepaints();
					timesystem = System.currentTimeMillis() - timesystem;
					if (timesystem < TIME_PER_FRAME) {
						try {
							Thread.sleep(TIME_PER_FRAME - timesystem);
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
		}
	}

	/**
	 * Type 1 doors simply count down to 0. Other types first wait for the countdown to reach 30
	 * (door or edge frames), then scroll 16 px per tick. The scroll runs first along y until
	 * SCREENY rests at -4, then along x until SCREENX reaches 0. Whatever countdown is left then
	 * runs out before play resumes.
	 */
	private void logicGameChange() {
		timecount = ++timecount % 9;
		if (mapDoor[doorIdx * 8 + 1] == 1) {
			if (menutimecount > 0) {
				menutimecount--;
			} else {
				changeGameState(GAME_GAMING);
			}
		} else {
			if (menutimecount > 30) {
				menutimecount--;
			} else {
				if (deltaValue < 0) {
					// From below, SCREENY starts at 172 and drops 16 per tick; 172 - 11 * 16 = -4,
					// so it takes 11 ticks. From above it starts at -180 and rises the same 11
					// steps. The clamp covers any start that is not a multiple of 16 away.
					if (SCREENY > -4) {
						SCREENY += MAPCELLW * deltaValue;
						if (SCREENY < -4) {
							SCREENY = -4;
						}
					} else {
						if (SCREENX > 0) {
							SCREENX += MAPCELLW * deltaValue;
						} else {
							if (menutimecount > 0) {
								menutimecount--;
							} else {
								assassin.direct = Spirit.DIR_RIGHT;
								changeGameState(GAME_GAMING);
							}
						}
					}
				} else {
					if (SCREENY < -4) {
						SCREENY += MAPCELLW * deltaValue;
						if (SCREENY > -4) {
							SCREENY = -4;
						}
					} else {
						if (SCREENX < 0) {
							SCREENX += MAPCELLW * deltaValue;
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
			}
		}

	}

	/**
	 * The countdown starts at 10. At 9 to 5 the status bar rises: 172 * (m - 5) / 5 gives 137 at 9
	 * and 0 at 5. Below 5 the panel drops: 32 - 128 * m / 5 gives -70 at 4 and 32 at 0, then stays
	 * there.
	 */
	private void logicGameMenu() {
		if (menutimecount > 0) {
			menutimecount--;
		}
		if (menutimecount >= 5) {
			STATEY = 172 * (menutimecount - 5) / 5;
		} else {
			if (menutimecount >= 0) {
				GAMEMENUY = 32 - 128 * menutimecount / 5;
			}
		}
	}

	/**
	 * One gameplay tick: counters, intros, traps, darts, player input and animation, death check,
	 * enemies, then doors. The door check returns right after a change so nothing later runs on
	 * the old screen.
	 */
	private void logicGameRun() {
		if (goodstimecount > 0) {
			goodstimecount--;
		}
		if (menutimecount > 0) {
			menutimecount--;
			// After leaving the menu (countdown 5), this brings the status bar back down: 34 at 4
			// and 172 at 0.
			STATEY = 172 * (5 - menutimecount) / 5;
		}
		timecount = ++timecount % 30;

		// show new intro
		if (strMapIntro != null) {
			if (screenIdx == mapIntroPos[introIdx * 3]) {
				if (assassin.x / MAPCELLW == mapIntroPos[introIdx * 3 + 1] && assassin.y / MAPCELLW == mapIntroPos[introIdx * 3 + 2]) {
					tempString = strMapIntro[introIdx];
					keyPressed = false;
					isIntro = true;
				}
			}
		}

		// The falling spikes advance one row on every odd tick and wrap after row 21. They kill
		// when their row is the assassin's feet row or the row above it, within their column span.
		if (skyStab != null) {
			if (timecount % 2 == 1) {
				skyStab[1] = (skyStab[1] + 1) % 22;
			}

			if (assassin.x / MAPCELLW >= skyStab[0] && assassin.x / MAPCELLW < skyStab[0] + skyStab[2]) {
				if (assassin.y / MAPCELLW - 1 == skyStab[1] || assassin.y / MAPCELLW == skyStab[1]) {
					assassin.HP = 0;
					assassin.timeCount = 0;
					assassin.action(Spirit.DEAD);
				}
			}
		}
		if (groundStab != null) {
			// timecount cycles every 30 ticks, so the ground spikes toggle every 1.5 s and kill
			// only while raised.
			if (timecount == 0) {
				groundStab[3] = 1 - groundStab[3];
			}
			if (groundStab[3] == 1) {
				if (assassin.x / MAPCELLW >= groundStab[0] && assassin.x / MAPCELLW < groundStab[0] + groundStab[2]) {
					if (assassin.y / MAPCELLW == groundStab[1]) {
						assassin.HP = 0;
						assassin.timeCount = 0;
						assassin.action(Spirit.DEAD);
					}
				}
			}
		}

		// assassin's dart stops at walls and screen edges
		if (dartData[0] != 0) {
			// When the next cell in flight is solid, or the dart is at an outer column moving
			// outward, it first snaps to the cell centre plus 6 px in its direction and stops on
			// the following tick. Example: x 75 moving right snaps to 64 + 8 + 6 = 78, and the
			// next tick sees 78 and stops.
			if ((dartData[1] < MAPCELLW * 2 && dartData[0] < 0) || (dartData[1] >= MAPCELLW * 9 && dartData[0] > 0) || (mapData[dartData[2] >> 4][(dartData[1] >> 4) + dartData[0]] >= GROUND_MIN && mapData[dartData[2] >> 4][(dartData[1] >> 4) + dartData[0]] <= GROUND_MAX)) {
				if (dartData[1] == (dartData[1] >> 4 << 4) + MAPCELLW / 2 + dartData[0] * 6) {
					dartData[0] = 0;
				} else {
					dartData[1] = (dartData[1] >> 4 << 4) + MAPCELLW / 2 + dartData[0] * 6;
				}
			} else {
				dartData[1] += MAPCELLW * dartData[0];
			}
		}
		// The enemy dart flies while its x is within -300 to 400. initScreen parks it at 500, so
		// it stays still until a thrower fires.
		if (Math.abs(dartData[4] - 50) <= 350) {
			dartData[4] += MAPCELLW * dartData[3];
		} else {
			dartData[3] = 0;
		}
		if (dartData[3] != 0) {
			// The dart hits only a standing assassin: within 7 px horizontally and between 25 px
			// above the feet and the feet. All crouching states dodge it.
			if (assassin.state != Spirit.DEAD && assassin.state != Spirit.SQUATATTACK && assassin.state != Spirit.SQUATMOVE && assassin.state != Spirit.SQUAT) {
				if (Math.abs(dartData[4] - assassin.x) <= 7) {
					if (dartData[5] > assassin.y - 25) {
						if (dartData[5] < assassin.y) {
							dartData[3] = 0;
							assassin.HP = 0;
							assassin.action(Spirit.DEAD);
						}
					}
				}
			}
		}

		// timeCount > 0 means an action is still playing. When idle, a held key asks
		// keyGameProcess for a new action; otherwise some key frames are turned into their
		// matching rest state.
		if (assassin.timeCount <= 0) {
			if (keyPressed) {
				keyGameProcess();
			} else if (assassin.imageIdx == 0) {
				assassin.action(Spirit.STANDL);
			} else if (assassin.imageIdx == 4) {
				assassin.action(Spirit.STANDR);
			} else if (assassin.imageIdx == 40) {
				// A stair state is dropped back to frame 0 when the cell lacks either stair bit or
				// allows any of the action bits above 0xff.
				assassin.action(Spirit.SQUAT);
			} else if ((assassin.state == Spirit.UPSTAIRS || assassin.state == Spirit.DOWNSTAIRS) && ((mapState[10 - assassin.y / MAPCELLW][assassin.x / MAPCELLW] & ACT_UPSTAIRS) == 0 || (mapState[10 - assassin.y / MAPCELLW][assassin.x / MAPCELLW] & ACT_DOWNSTAIRS) == 0 || (mapState[10 - assassin.y / MAPCELLW][assassin.x
					/ MAPCELLW] & ~0xff) != 0)) {
				assassin.imageIdx = 0;
			}
		} else if (assassin.timeCount > 0) {
			if (keyPressed) {
				keyGameProcess();
			}
			assassin.actionDo();
		}

		if (assassin.isDead) {
			changeGameState(GAME_OVER);
		}

		// enemy
		for (int i = 0; i < enemy.length; i++) {
			// Only enemies whose x is strictly inside the canvas width get a tick.
			if (enemy[i] != null && enemy[i].x > 0 && enemy[i].x < CANVASW) {
				if (!enemy[i].isDead) {
					if (enemy[i].style == 1) {
						// dart enemy
						if (Math.abs(dartData[4] - 50) > 350) {
							enemy[i].action(Spirit.STANDATTACK);
						}
						if (enemy[i].timeCount > 0) {
							enemy[i].actionDo();
						}
					} else {

						logicEnemyAI(i);
					}

					logicAttack(i);

					if (enemy[i].x > 0 && enemy[i].x < CANVASW) {
						// Keeps a live enemy off the outer columns when the cell above its feet is
						// solid: x is clamped to 24 or 152.
						if (enemy[i].x < MAPCELLW + MAPCELLW / 2 && mapData[(enemy[i].y / MAPCELLW) - 1][enemy[i].x / MAPCELLW] >= GROUND_MIN && mapData[(enemy[i].y / MAPCELLW) - 1][enemy[i].x / MAPCELLW] <= GROUND_MAX) {
							enemy[i].x = MAPCELLW + MAPCELLW / 2;
						}
						if (enemy[i].x > CANVASW - MAPCELLW - MAPCELLW / 2 && mapData[(enemy[i].y / MAPCELLW) - 1][enemy[i].x / MAPCELLW] >= GROUND_MIN && mapData[(enemy[i].y / MAPCELLW) - 1][enemy[i].x / MAPCELLW] <= GROUND_MAX) {
							enemy[i].x = CANVASW - MAPCELLW - MAPCELLW / 2;
						}
					}
				} else {
					// A positive stored style means the death is not yet recorded. The body drops
					// whole cells until it rests on a solid cell or passes the screen height. The
					// style is then negated and the cell position stored, so initScreen rebuilds a
					// corpse on the next visit.
					if (mapEnemy[i << 2] > 0) {
						// let the dead body fall to the ground
						while (enemy[i].y < SCREENH) {
							if (enemy[i].x < CANVASW && enemy[i].x > 0) {
								if (!(mapData[enemy[i].y / MAPCELLW][enemy[i].x / MAPCELLW] >= GROUND_MIN && mapData[enemy[i].y / MAPCELLW][enemy[i].x / MAPCELLW] <= GROUND_MAX)) {
									enemy[i].y += MAPCELLW;
								} else {
									break;
								}
							}

						}
						mapEnemy[i << 2] = (byte) -mapEnemy[i << 2];
						mapEnemy[(i << 2) + 1] = (byte) (enemy[i].x / MAPCELLW - enemy[i].direct);
						mapEnemy[(i << 2) + 2] = (byte) (enemy[i].y / MAPCELLW);
					}
				}
			}
		}

		// Type 0 doors fire just by standing on them, type 14 kills, and type 15 saves and ends
		// the game. Other types need a key in keyGameProcess.
		for (int i = 0; i < mapDoor.length; i += 8) {
			if (assassin.x / MAPCELLW == mapDoor[i + 2] && assassin.y / MAPCELLW == mapDoor[i + 3]) {
				if (mapDoor[i + 1] == 0) {
					lastScreenIdx = screenIdx;
					screenIdx = mapDoor[i + 4];
					doorIdx = mapDoor[i + 5];
					changeGameState(GAME_CHANGE);
					return;
				} else if (mapDoor[i + 1] == 14 && assassin.HP > 0) {
					assassin.HP = 0;
					assassin.timeCount = 0;
					assassin.action(Spirit.DEAD);
					return;
				} else if (mapDoor[i + 1] == 15) {
					rmsValues[2] = doorState;
					// Maps the current screen to the first screen of its section as the
					// checkpoint: 0–2 and 20 give 0; 3–12 and 21–23 give 3; 13–17, 24 and 25 give
					// 13; 18, 19 and 26 give 18. Screen 22, for example, saves 3.
					if (screenIdx < 3 || screenIdx == 20) {
						rmsValues[0] = 0;
					} else if (screenIdx < 13 || screenIdx == 21 || screenIdx == 22 || screenIdx == 23) {
						rmsValues[0] = 3;
					} else if (screenIdx < 18 || screenIdx == 24 || screenIdx == 25) {
						rmsValues[0] = 13;
					} else if (screenIdx < 20 || screenIdx == 26) {
						rmsValues[0] = 18;
					}
					rmsUpdateData();
					if (recordStore != null) {
						rmsClose();
					}
					changeGameState(GAME_WIN);

				}
			}
		}

	}

	/**
	 * Resolves the hits for enemy i this tick, from the assassin's dart, the assassin's blade and
	 * the enemy's blade. Clearing isAttack after a hit makes one swing land at most once.
	 */
	private void logicAttack(int i) {
		// assassin's dart
		if (dartData[0] != 0) {
			// The dart's row must be the enemy's feet row or up to two rows above it. For an enemy
			// at y 160 (row 10), rows 8 to 10 count.
			if ((dartData[2] / MAPCELLW - enemy[i].y / MAPCELLW) + 2 >= 0) {
				if (dartData[2] / MAPCELLW <= enemy[i].y / MAPCELLW) {
					if (Math.abs(dartData[1] - enemy[i].x) <= 7) {
						// enemy is dead
						dartData[0] = 0;
						enemy[i].HP = 0;
						enemy[i].action(Spirit.DEAD);
					}
				}
			}
		}

		// assassin's sword
		if (assassin.isAttack && enemy[i].state != Spirit.DAMAGED && enemy[i].state != Spirit.DEAD) {
			// Reach check for the assassin facing right at x 100 against an enemy facing left: the
			// first test needs enemy x <= 126, the second needs enemy x + 7 >= 96. Any enemy x
			// from 89 to 126 is hit. Vertically the feet must match within style * 2 px.
			if (assassin.direct * (enemy[i].x - assassin.direct * 6 - assassin.x) <= 20) {
				if (assassin.direct * (enemy[i].x - enemy[i].direct * 7 - (assassin.x - assassin.direct * 4)) >= 0) {
					if (assassin.y <= enemy[i].y && assassin.y >= enemy[i].y - (enemy[i].style << 1)) {
						// enemy is attacked, twice as hard from behind
						if (enemy[i].direct == assassin.direct) {
							playMusic("back", 1);
							enemy[i].HP--;
						}
						enemy[i].HP--;
						if (enemy[i].HP > 0) {
							if (!enemy[i].foundEnemy) {
								playMusic("seen", 1);
							}
							enemy[i].foundEnemy = true;
							enemy[i].canPatrol = true;
							enemy[i].action(Spirit.DAMAGED);
						} else {
							// dead
							enemy[i].action(Spirit.DEAD);
						}
						assassin.isAttack = false;
					}
				}
			}
		}
		// enemy's sword
		if (enemy[i].isAttack && assassin.state != Spirit.DAMAGED && assassin.state != Spirit.DEAD) {
			// The same reach test mirrored. Each hit costs one HP, and the hurt pose is skipped
			// while jumping, climbing, on stairs or running, so those moves are not interrupted.
			if (enemy[i].direct * (assassin.x - enemy[i].direct * 7 - enemy[i].x) <= 20) {
				if (enemy[i].direct * (assassin.x - assassin.direct * 7 - (enemy[i].x - enemy[i].direct * 6)) >= 0) {
					// assassin is attacked
					assassin.HP--;

					if (assassin.HP > 0) {
						if (assassin.state != Spirit.JUMP && assassin.state != Spirit.UPSTAIRS && assassin.state != Spirit.DOWNSTAIRS && assassin.state < Spirit.CLIMB && assassin.state != Spirit.MOVEDOWN && assassin.state != Spirit.JUMPDOWN && assassin.state != Spirit.RUNL && assassin.state != Spirit.RUNR && assassin.state != Spirit.RUNDOWN) {
							assassin.action(Spirit.DAMAGED);
						}
					} else {
						// dead
						assassin.action(Spirit.DEAD);
					}
					enemy[i].isAttack = false;
				}
			}
		}
	}

	/**
	 * Drives a melee enemy: spotting, chasing, attacking, then patrolling.
	 */
	private void logicEnemyAI(int i) {
		// found assassin
		if (!enemy[i].foundEnemy) {
			// Spotting needs the assassin in front and on the same feet row. The walk from the
			// enemy's column to the assassin's column must find no cell valued 0 to 26 on the row
			// two above the feet.
			if (enemy[i].direct * (assassin.x - enemy[i].x) > 0) {
				if (enemy[i].y == assassin.y) {
					int j = enemy[i].x / MAPCELLW;
					while (!(j == assassin.x / MAPCELLW)) {
						if (mapData[enemy[i].y / MAPCELLW - 2][j] >= 0 && mapData[enemy[i].y / MAPCELLW - 2][j] <= 26) {
							break;
						}
						j += enemy[i].direct;
					}
					if (j == assassin.x / MAPCELLW) {
						if (!seenSoundPlayed) {
							playMusic("seen", 1);
							seenSoundPlayed = true;
						}
						enemy[i].foundEnemy = true;
						enemy[i].canPatrol = true;
					}
				}
			}
		}
		if (enemy[i].foundEnemy) {
			if (enemy[i].state != Spirit.STANDATTACK && assassin.state != Spirit.DEAD) {
				// The chase is dropped once the assassin leaves the enemy's row, but the enemy
				// still turns to face him this tick.
				if (assassin.y != enemy[i].y) {
					enemy[i].foundEnemy = false;
				}
				if (assassin.x > enemy[i].x) {
					enemy[i].direct = Spirit.DIR_RIGHT;

				} else if (assassin.x < enemy[i].x) {
					enemy[i].direct = Spirit.DIR_LEFT;

				}
				// attack assassin
				if (enemy[i].state != Spirit.DAMAGED) {
					// Attacks when the gap, less 7 px, is between 0 and 24 px in the facing
					// direction.
					if (enemy[i].direct * (assassin.x - enemy[i].direct * 7 - enemy[i].x) <= 24) {
						if (enemy[i].direct * (assassin.x - enemy[i].direct * 7 - enemy[i].x) >= 0) {
							enemy[i].action(Spirit.STANDATTACK);
						}
					}
				}

			}
		}

		// With no action running, a patrolling enemy starts another move. On hitting a block it
		// snaps to its cell centre and stands.
		if (enemy[i].timeCount > 0) {
			enemy[i].actionDo();
		} else {
			if (enemy[i].canPatrol) {
				enemy[i].action(Spirit.MOVER);

				if (enemy[i].meetBlock()) {
					enemy[i].timeCount = 0;
					enemy[i].x = (enemy[i].x >> 4 << 4) + MAPCELLW / 2;
					enemy[i].action(Spirit.STANDL);

				}
			}
		}
	}

	/**
	 * The first switch frees or saves what the old state owns, and the second loads what the new
	 * state needs. gamestate still holds the old state during both, and initScreen relies on that
	 * to store the departing screen's goods and enemies.
	 */
	private void changeGameState(byte newgamestate) {

		switch (gamestate) {
		case GAME_LOGO1:
			firstImg = null;
			break;
		case GAME_LOGO2:
			timecount = 0;
			boxImg = null;
			logoImg = null;
			break;
		// Continue from the title: game data is built here and the saved checkpoint screen is
		// loaded directly. A new game (GAME_TALK) builds the data now and loads the screen when
		// the talk ends.
		case GAME_MAIN:
			if (newgamestate == GAME_GAMING) {
				splashImg = null;
				mainfirelImg = null;
				mainfirerImg = null;
				maintitle1Img = null;
				maintitle2Img = null;
				maintitle3Img = null;
				mainfireImg = null;
				initGame();
				screenIdx = rmsValues[0];
				lastScreenIdx = screenIdx;
				doorState = rmsValues[2];
				initScreen(screenIdx);
				try {
					if (nowMusic != null) {
						nowMusic.stop();
					}
				} catch (MediaException e1) {
				}
				menutimecount = 0;
				STATEY = 172;

			} else if (newgamestate == GAME_TALK) {
				splashImg = null;
				mainfirelImg = null;
				mainfirerImg = null;
				maintitle1Img = null;
				maintitle2Img = null;
				maintitle3Img = null;
				mainfireImg = null;
				initGame();
			}
			break;
		// Leaving a change rebuilds the arrived screen through initScreen. gamestate is then
		// GAME_CHANGE, so nothing is stored back a second time.
		case GAME_CHANGE:
			doorImg = null;
			initScreen(screenIdx);
			STATEY = 172;
			break;
		// Starts the 5-tick status-bar return that logicGameRun animates.
		case GAME_MENU:
			menutimecount = 5;
			break;
		case GAME_WIN:
			endImg = null;
			try {
				if (nowMusic != null) {
					nowMusic.stop();
				}
			} catch (MediaException e1) {
			}
			myGC();
			break;
		case GAME_TALK:
			try {
				if (nowMusic != null) {
					nowMusic.stop();
				}
			} catch (MediaException e1) {
			}
			selectImg = null;
			headImg = null;
			menutimecount = 0;
			STATEY = 172;
			initScreen(screenIdx);
			break;
		// Leaving the game-over screen always saves the checkpoint. Continue resets the assassin
		// to 3 HP and 3 darts at that checkpoint. A checkpoint of 0 sets newGame so initScreen
		// uses the start position.
		case GAME_OVER:
			endImg = null;
			try {
				if (nowMusic != null) {
					nowMusic.stop();
				}
			} catch (MediaException e1) {
			}
			rmsValues[2] = doorState;
			if (screenIdx < 3 || screenIdx == 20) {
				rmsValues[0] = 0;
			} else if (screenIdx < 13 || screenIdx == 21 || screenIdx == 22 || screenIdx == 23) {
				rmsValues[0] = 3;
			} else if (screenIdx < 18 || screenIdx == 24 || screenIdx == 25) {
				rmsValues[0] = 13;
			} else if (screenIdx < 20 || screenIdx == 26) {
				rmsValues[0] = 18;
			}
			rmsUpdateData();
			if (recordStore != null) {
				rmsClose();
			}
			if (newgamestate == GAME_MAIN) {
				myGC();
			} else if (newgamestate == GAME_GAMING) {
				doorIdx = 0;
				screenIdx = rmsValues[0];
				lastScreenIdx = screenIdx;
				doorState = rmsValues[2];
				assassin.isDead = false;
				assassin.HP = 3;
				assassin.dart = 3;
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
			if (gamestate == GAME_MENU || gamestate == GAME_WIN || gamestate == GAME_OVER || gamestate == GAME_LOGO2) {
				initMain();
			}
			// Starting at 112 only offsets the flame animation; the title's loaded images are kept
			// when returning from help, about or settings.
			timecount = 112;
			tempIdx = 0;
			playMusic("main", -1);
			break;
		case GAME_GAMING:
			keyState = 0;
			keyAction = 0;
			keyCode = 0;
			break;
		case GAME_HELP:
		case GAME_ABOUT:
			tempIdx = 0;
			break;
		case GAME_CHANGE:
			// The old map and doors move to tempData and tempDoor before initScreen replaces them.
			// The outgoing door's record (tempInt) then decides where the new screen starts and
			// which way it scrolls. A type 0 door past row 10 starts the new screen below, one at
			// row 0 starts it above, and slide doors and edges start it a screen to the side.
			if (assassin.HP == 0) {
				assassin.HP = 1;
			}
			tempData = mapData;
			tempDoor = mapDoor;
			initScreen(screenIdx);
			tempInt = mapDoor[doorIdx * 8 + 5] * 8;
			if (tempDoor[tempInt + 1] == 0 && tempDoor[tempInt + 3] > 10) {
				SCREENY = STATEY;
				deltaValue = -1;
			} else if (tempDoor[tempInt + 1] == 0 && tempDoor[tempInt + 3] < 1) {
				SCREENY = STATEY - SCREENH * 2;
				deltaValue = 1;
			} else if (tempDoor[tempInt + 1] == 12) {
				SCREENY = STATEY;
				deltaValue = -1;
				menutimecount = 60;
			} else if (tempDoor[tempInt + 1] == 13) {
				SCREENY = STATEY - SCREENH * 2;
				deltaValue = 1;
				menutimecount = 60;
			} else if (tempDoor[tempInt + 1] >= 3 && tempDoor[tempInt + 2] == 9) {
				doorImg = Util.myCreateImage("door");
				SCREENX = SCREENW;
				deltaValue = -1;
				menutimecount = 60;
				assassin.direct = Spirit.DIR_RIGHT;
			} else if (tempDoor[tempInt + 1] >= 3 && tempDoor[tempInt + 2] == 1) {
				doorImg = Util.myCreateImage("door");
				SCREENX = -SCREENW;
				deltaValue = 1;
				menutimecount = 60;
				assassin.direct = Spirit.DIR_LEFT;
			} else if (tempDoor[tempInt + 1] == 2 && tempDoor[tempInt + 2] == 10) {
				SCREENX = SCREENW;
				deltaValue = -1;
				menutimecount = 40;
				assassin.direct = Spirit.DIR_RIGHT;
			} else if (tempDoor[tempInt + 1] == 2 && tempDoor[tempInt + 2] == 0) {
				SCREENX = -SCREENW;
				deltaValue = 1;
				menutimecount = 40;
				assassin.direct = Spirit.DIR_LEFT;
			} else if (tempDoor[tempInt + 1] == 1) {
				if (assassin.x / MAPCELLW == tempDoor[tempInt + 2]) {
					deltaValue = 1;
					assassin.direct = Spirit.DIR_RIGHT;
				} else if (assassin.x / MAPCELLW - 1 == tempDoor[tempInt + 2]) {
					deltaValue = -1;
					assassin.direct = Spirit.DIR_LEFT;
				}
				menutimecount = 60;
			}
			tempInt = 0;
			break;
		case GAME_MENU:
			initGameMenu();
			break;
		case GAME_WIN:
			endImg = Util.myCreateImage("win");
			playMusic("win", 1);
			break;

		case GAME_TALK:
			menutimecount = 0;
			tempIdx = MAIN_RETURN;
			headImg = Util.myCreateImage("head");
			selectImg = Image.createImage(Util.myCreateImage("menucell"), 16 * 5, 24 * 2, 48, 21, 0);
			break;
		case GAME_OVER:
			endImg = Util.myCreateImage("lost");
			try {
				if (nowMusic != null) {
					nowMusic.stop();
				}
			} catch (MediaException e1) {
			}

			timecount = 40;
			break;
		default:
			break;
		}
		// laststate is recorded last, so help, about and settings can go back with
		// changeGameState(laststate).
		laststate = gamestate;
		gamestate = newgamestate;
	}

	/**
	 * Cuts the title-screen pieces out of the shared menucell sheet, then drops the sheet.
	 */
	private void initMain() {
		splashImg = Util.myCreateImage("splash");
		Image tempImg = Util.myCreateImage("menucell");
		mainfirelImg = Image.createImage(tempImg, 16 * 4, 16 * 2, 16, 16, 0);
		mainfirerImg = Image.createImage(tempImg, 16 * 4, 16 * 3, 16, 16, 0);
		maintitle1Img = Image.createImage(tempImg, 16 * 5, 24 * 2, 16, 21, 0);
		maintitle2Img = Image.createImage(tempImg, 16 * 6, 24 * 2, 16, 21, 0);
		maintitle3Img = Image.createImage(tempImg, 16 * 7, 24 * 2, 16, 21, 0);
		mainfireImg = new Image[3];
		mainfireImg[0] = Image.createImage(tempImg, 16 * 8, 0, 10, 16, 0);
		mainfireImg[1] = Image.createImage(tempImg, 16 * 8 + 10, 0, 10, 16, 0);
		mainfireImg[2] = Image.createImage(tempImg, 16 * 8 + 10 * 2, 0, 10, 16, 0);
		tempImg = null;
		System.gc();
	}

	/**
	 * Releases the game data so the next initGame reloads it. Darts stay loaded because dartData
	 * is static.
	 */
	private void myGC() {
		enemy = null;
		spiritImg[0] = null;
		spiritImg[1] = null;
		spiritImg[2] = null;
		menuCellImg = null;
		mapData = null;
		mapDoor = null;
		mapState = null;
		mapGoods = null;
		tempData = null;
		tempDoor = null;
		doorState = 0;
		itemCount[0] = 0;
		itemCount[1] = 0;
		itemCount[2] = 0;
		itemCount[3] = 0;
		System.gc();
		screenIdx = 0;
		lastScreenIdx = 0;
	}

	/**
	 * A 10-tick slide in; the panel starts above the view with the first entry selected.
	 */
	private void initGameMenu() {
		menutimecount = 10;
		gameMenuPaintIdx = 0;
		STATEY = 172;
		GAMEMENUY = -SCREENH;
		tempIdx = 0;
		gameMenuIdx = 0;
		gameMenuItem = false;
	}

	/**
	 * Resets per-game state. GameInfo.mapEnemy is refilled from mapEnemyTag, and all enemy and
	 * goods kinds are made positive again, so every enemy is alive and all goods can be found.
	 * Only slot 0 starts with one item.
	 */
	private void initGame() {
		screenIdx = 0;
		lastScreenIdx = 0;
		doorIdx = 0;
		introIdx = 0;
		doorState &= 0x00;
		for (int i = 0; i < GameInfo.mapEnemy.length; i++) {
			for (int j = 0; j < GameInfo.mapEnemy[i].length; j++) {
				GameInfo.mapEnemy[i][j] = GameInfo.mapEnemyTag[i][j];
			}
		}
		endImg = null;
		itemCount = new byte[4];
		itemCount[0] = 1;
		mapCellImg = Util.myCreateImage("mapcell", MAPCELLW, MAPCELLW);
		menuCellImg = new Image[41];
		GameInfo tempGameInfo = getGameInfo();
		Image tempImg = Util.myCreateImage("menucell");
		for (int i = 0; i < menuCellImg.length; i++) {
			menuCellImg[i] = Image.createImage(tempImg, tempGameInfo.menuX[i], tempGameInfo.menuY[i], tempGameInfo.menuW[i], tempGameInfo.menuH[i], 0);
		}
		tempImg = null;
		System.gc();
		// Sheets still loaded from an earlier game are reused.
		for (int style = 0; style < SPIRIT_STYLE_NUM; style++) {
			if (spiritImg[style] == null) {
				Image srcImage = Util.myCreateImage(String.valueOf(style));
				spiritImg[style] = new Image[tempGameInfo.spiritX[style].length];
				for (int i = 0; i < tempGameInfo.spiritX[style].length; i++) {
					spiritImg[style][i] = Image.createImage(srcImage, tempGameInfo.spiritX[style][i], tempGameInfo.spiritY[style][i], tempGameInfo.spiritW[style][i], tempGameInfo.spiritH[style][i], 0);
				}
				srcImage = null;
				System.gc();
			}
		}
		assassin = new Spirit((byte) 0);
		strMapIntro = tempGameInfo.mapIntroStr;
		mapIntroPos = tempGameInfo.mapIntroPos;

		for (int i = 0; i < GameInfo.mapEnemy.length; i++) {
			if (GameInfo.mapEnemy[i] != null) {
				for (int j = 0; j < GameInfo.mapEnemy[i].length; j += 4) {
					GameInfo.mapEnemy[i][j] = (byte) Math.abs(GameInfo.mapEnemy[i][j]);
				}
			}
		}

		for (int i = 0; i < GameInfo.mapGoods.length; i++) {
			if (GameInfo.mapGoods[i] != null) {
				for (int j = 0; j < GameInfo.mapGoods[i].length; j += 3) {
					GameInfo.mapGoods[i][j] = (byte) Math.abs(GameInfo.mapGoods[i][j]);
				}
			}
		}
		// Only the GameInfo instance is dropped; the static per-screen tables stay.
		delGameInfo();
	}

	/**
	 * Loads one screen. The parameter hides the static screenIdx. Darts are reset, with the enemy
	 * dart parked at x 500 outside its flight range.
	 */
	private void initScreen(int screenIdx) {
		seenSoundPlayed = false;
		groundStab = null;
		skyStab = null;
		dartData = new int[] { 0, -1, -1, 0, 500, -1 };
		mapData = new MapInfo().mapData[screenIdx];
		GameInfo tempGameInfo = getGameInfo();
		// Only while gaming, the departing screen's goods and enemies are written back to the
		// static tables under lastScreenIdx, so taken goods and dead enemies persist.
		if (mapGoods != null && gamestate == GAME_GAMING) {
			GameInfo.mapGoods[lastScreenIdx] = mapGoods;
		}
		if (mapEnemy != null && gamestate == GAME_GAMING) {
			GameInfo.mapEnemy[lastScreenIdx] = mapEnemy;
		}
		mapEnemy = GameInfo.mapEnemy[screenIdx];
		mapState = tempGameInfo.mapState[screenIdx];
		mapDoor = tempGameInfo.mapDoor[screenIdx];
		mapGoods = GameInfo.mapGoods[screenIdx];
		// A new game starts at (40, 112). Otherwise the assassin is placed by the arriving door
		// record: x at the cell centre, y at the row top, and crouching is kept.
		if (newGame) {
			newGame = false;
			assassin.x = 40;
			assassin.y = 112;
			assassin.imageIdx = 0;
		} else {
			assassin.x = mapDoor[doorIdx * 8 + 6] * MAPCELLW + MAPCELLW / 2;
			assassin.y = mapDoor[doorIdx * 8 + 7] * MAPCELLW;
			if (mapDoor[doorIdx * 8 + 1] == 0) {

				if (assassin.y == MAPCELLW * 10) {
					assassin.imageIdx = 40;
				} else {
					assassin.imageIdx = 29;
				}
			} else if (assassin.imageIdx == 40 || assassin.imageIdx == 41 || assassin.imageIdx == 39) {
				assassin.imageIdx = 40;
			} else {
				assassin.imageIdx = 0;
			}
		}
		assassin.timeCount = 0;
		delGameInfo();

		// Traps (style 4 or 5) must follow all enemies, because the first style above 3 sets the
		// enemy array's length. Example: styles {2, 1, 4} give an array of 2, and entry 2 becomes
		// groundStab. With no trap the array holds every entry.
		if (mapEnemy.length > 0) {
			for (int i = 0; i < mapEnemy.length >> 2; i++) {
				if (mapEnemy[i << 2] > 3) {
					enemy = new Spirit[i];
					break;
				} else if (i == (mapEnemy.length >> 2) - 1) {
					enemy = new Spirit[i + 1];
				}
			}

		} else {
			enemy = new Spirit[0];
		}
		for (int i = 0; i < (mapEnemy.length >> 2); i++) {
			if (mapEnemy[i << 2] == 5) {
				skyStab = new int[3];
				skyStab[0] = mapEnemy[(i << 2) + 1];
				skyStab[1] = mapEnemy[(i << 2) + 2];
				skyStab[2] = mapEnemy[(i << 2) + 3];
			} else if (mapEnemy[i << 2] == 4) {
				groundStab = new int[4];
				groundStab[0] = mapEnemy[(i << 2) + 1];
				groundStab[1] = mapEnemy[(i << 2) + 2];
				groundStab[2] = mapEnemy[(i << 2) + 3];
				groundStab[3] = 0;
			} else {
				if (mapEnemy[i << 2] > 0) {
					enemy[i] = new Spirit(mapEnemy[i << 2]);
					enemy[i].direct = mapEnemy[(i << 2) + 3];
					enemy[i].x = mapEnemy[(i << 2) + 1] * MAPCELLW + MAPCELLW / 2;
					enemy[i].y = mapEnemy[(i << 2) + 2] * MAPCELLW;
				} else {
					enemy[i] = new Spirit((byte) -mapEnemy[i << 2]);
					enemy[i].isDead = true;
					if (enemy[i].style == 1) {
						enemy[i].imageIdx = 6;
					} else {
						enemy[i].imageIdx = 10;
					}
					enemy[i].direct = mapEnemy[(i << 2) + 3];
					enemy[i].x = mapEnemy[(i << 2) + 1] * MAPCELLW + MAPCELLW / 2;
					enemy[i].y = mapEnemy[(i << 2) + 2] * MAPCELLW;
				}
			}

		}

	}

	/**
	 * Clears all key state, so the next tick finds the assassin idle and picks a rest pose.
	 */
	public void keyReleased(int keyCode) {
		keyPressed = false;
		keyState = 0;
		keyAction = 0;
		keyCode = 0;
	}

	/**
	 * Same lock as the tick in run. The key is recorded only while running, then handled by the
	 * current state.
	 */
	public synchronized void keyPressed(int keyCode) {
		try {
			if (RunGame) {
				this.keyCode = keyCode;
				keyAction = getGameAction(keyCode);
			}
			switch (gamestate) {
			case GAME_MAIN:
				if (keyAction == Canvas.UP) {
					tempIdx = (tempIdx - 1 + MAIN_COUNT) % MAIN_COUNT;
				} else if (keyAction == Canvas.DOWN) {
					tempIdx = (tempIdx + 1) % MAIN_COUNT;
				} else if (keyAction == Canvas.FIRE || keyCode == keySoftLeft) {
					keyActionMain(tempIdx);
				}
				break;
			case GAME_GAMING:
				if (keyCode == keySoftRight) {
					playMusic("menuok", 1);
					changeGameState(GAME_MENU);
				} else {
					// While an intro is shown, the first key only dismisses it and moves to the
					// next one. After the last intro the list is dropped, so no further checks
					// run.
					keyPressed = true;
					if (isIntro) {
						tempString = "";
						isIntro = false;
						introIdx++;
						if (introIdx >= strMapIntro.length) {
							strMapIntro = null;
							mapIntroPos = null;
						}
					} else {
						keyGameProcess();
					}

				}
				break;
			case GAME_HELP:
				if (keyAction == Canvas.DOWN) {
					if (tempIdx < strGameHelp.length / HELP_LINE) {
						tempIdx++;
					}
				} else if (keyAction == Canvas.UP) {

					if (tempIdx > 0) {
						tempIdx--;
					}
				}
				if (keyCode == keySoftRight) {
					changeGameState(laststate);
				}
				break;
			case GAME_ABOUT:
				if (keyAction == Canvas.DOWN) {
					if (tempIdx < strGameAbout.length / HELP_LINE) {
						tempIdx++;
					}
				} else if (keyAction == Canvas.UP) {
					if (tempIdx > 0) {
						tempIdx--;
					}
				}
				if (keyCode == keySoftRight) {
					changeGameState(laststate);
				}
				break;
			case GAME_SET:
				keyActionSet();
				break;

			case GAME_MENU:
				keyActionMenu();
				repaint();
				serviceRepaints();
				break;
			case GAME_WIN:
				// The win screen ignores exit keys until tick 111, so the text is not skipped at
				// once.
				if (keyCode == keySoftRight || keyCode == 7) {
					if (timecount > 110) {
						changeGameState(GAME_MAIN);
					}
				}
				break;
			case GAME_OVER:
				if (keyCode == keySoftLeft) {
					changeGameState(GAME_GAMING);
				} else if (keyCode == keySoftRight) {
					changeGameState(GAME_MAIN);
				}
				break;
			case GAME_TALK:
				// Releases the hold at tick 40 so the closing bars start.
				if (timecount == 40) {
					timecount++;
				}
				menutimecount = 0;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handles keys on the pause menu and its item box.
	 */
	private void keyActionMenu() {
		if (keyCode == keySoftRight) {
			playMusic("menuok", 1);
			if (gameMenuItem) {
				gameMenuItem = false;
			} else {
				changeGameState(GAME_GAMING);
			}
		} else if (keyAction == Canvas.FIRE || keyCode == keySoftLeft) {
			playMusic("menuok", 1);
			if (gameMenuItem) {
				// Item 0 heals 1 and item 1 heals 2, both capped at maxHP: at HP 4, item 1 gives
				// 5. An item is used up even at full HP. The other slots do nothing here, since
				// keycards are spent by the star key.
				if (itemCount[tempIdx] > 0) {
					switch (tempIdx) {
					case 0:
						if (assassin.HP < maxHP) {
							assassin.HP++;
						}
						itemCount[tempIdx]--;
						break;
					case 1:
						if (assassin.HP < maxHP - 1) {
							assassin.HP += 2;
						} else if (assassin.HP < maxHP) {
							assassin.HP += 1;
						}
						itemCount[tempIdx]--;
						break;
					default:
						break;
					}
				}
			} else if (gameMenuIdx == MENU_ITEM) {
				gameMenuItem = true;
				tempIdx = 0;
			} else if (gameMenuIdx == MENU_HELP) {
				changeGameState(GAME_HELP);
			} else if (gameMenuIdx == MENU_RETURN) {
				changeGameState(GAME_GAMING);
			} else if (gameMenuIdx == MENU_ABOUT) {
				changeGameState(GAME_ABOUT);
			} else if (gameMenuIdx == MENU_SET) {
				changeGameState(GAME_SET);
			} else if (gameMenuIdx == MENU_EXIT) {
				// The wait box is painted before the slow save.
				isLoading = true;
				repaint();
				serviceRepaints();
				try {
					if (nowMusic != null) {
						nowMusic.stop();
					}
				} catch (MediaException e1) {
				}
				rmsValues[2] = doorState;
				if (screenIdx < 3 || screenIdx == 20) {
					rmsValues[0] = 0;
				} else if (screenIdx < 13 || screenIdx == 21 || screenIdx == 22 || screenIdx == 23) {
					rmsValues[0] = 3;
				} else if (screenIdx < 18 || screenIdx == 24 || screenIdx == 25) {
					rmsValues[0] = 13;
				} else if (screenIdx < 20 || screenIdx == 26) {
					rmsValues[0] = 18;
				}
				rmsUpdateData();
				if (recordStore != null) {
					rmsClose();
				}
				changeGameState(GAME_MAIN);
			} else if (gameMenuIdx == MENU_WEAPON) {
				// Switching to darts needs at least one dart, and the label names the weapon the
				// entry would switch to.
				if (useDart) {
					strGameMenu[MENU_WEAPON] = "使用飞镖";
					useDart = false;
				} else {
					if (assassin.dart > 0) {
						strGameMenu[MENU_WEAPON] = "使用匕首";
						useDart = true;
					}
				}
			}
		} else if (keyAction == Canvas.DOWN) {
			if (gameMenuItem) {
				tempIdx = (tempIdx + 1) % ITEM_COUNT;
			} else {
				// Keeps the selection inside the four visible rows. Moving down from 3 to 4 with
				// the window at 0 moves the window to 1. Wrapping from 6 to 0 pulls it back to 0.
				gameMenuIdx = (gameMenuIdx + 1) % MENU_COUNT;
				if (gameMenuIdx < gameMenuPaintIdx) {
					gameMenuPaintIdx = gameMenuIdx;
				} else if (gameMenuIdx > gameMenuPaintIdx + 3) {
					gameMenuPaintIdx = gameMenuIdx - 3;
				}
			}
		} else if (keyAction == Canvas.UP) {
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
		} else if (keyAction == Canvas.LEFT) {
			playMusic("menuok", 1);
			if (gameMenuItem) {
				gameMenuItem = false;
			}
		} else if (keyAction == Canvas.RIGHT) {
			playMusic("menuok", 1);
			if (gameMenuIdx == MENU_ITEM) {
				gameMenuItem = true;
				tempIdx = 0;
			}
		}
	}

	/**
	 * Collects in keyState the action bits the key could start, masks them with the assassin's
	 * mapState cell, and runs the single action the cell allows. Door keys may first switch to
	 * GAME_CHANGE, and the mask then uses the new screen's table.
	 */
	private void keyGameProcess() {
		if (keyAction == Canvas.LEFT) {
			// Pressing against the facing only turns around. While crouched, the turn happens at
			// once and moving stays crouched.
			if (assassin.state != Spirit.SQUAT && assassin.state != Spirit.SQUATMOVE) {
				if (assassin.state != Spirit.CLIMB && assassin.imageIdx != 47) {
					if (assassin.direct == Spirit.DIR_LEFT) {
						keyState = ACT_MOVEL | ACT_MOVEDOWNL;
					} else if (assassin.direct == Spirit.DIR_RIGHT) {
						keyState = ACT_AROUND;
					}
				}
			} else if (assassin.direct == Spirit.DIR_LEFT) {
				keyState = ACT_MOVEDOWNL | ACT_SQUATMOVEL;
			} else if (assassin.direct == Spirit.DIR_RIGHT) {
				assassin.direct = Spirit.DIR_LEFT;
			}
			for (int i = 0; i < mapDoor.length; i += 8) {
				// Type 2 doors are screen edges, taken only when pressing outward at column 0
				// (here) or column 10.
				if (mapDoor[i + 1] == 2 && assassin.x / MAPCELLW == 0 && assassin.x / MAPCELLW == mapDoor[i + 2] && assassin.y / MAPCELLW == mapDoor[i + 3]) {
					lastScreenIdx = screenIdx;
					screenIdx = mapDoor[i + 4];
					doorIdx = mapDoor[i + 5];
					changeGameState(GAME_CHANGE);
					break;
				}
			}

		} else if (keyAction == Canvas.RIGHT) {
			if (assassin.state != Spirit.SQUAT && assassin.state != Spirit.SQUATMOVE) {
				if (assassin.state != Spirit.CLIMB && assassin.imageIdx != 47) {

					if (assassin.direct == Spirit.DIR_RIGHT) {
						keyState = ACT_MOVER | ACT_MOVEDOWNR;
					} else if (assassin.direct == Spirit.DIR_LEFT) {
						keyState = ACT_AROUND;
					}
				}
			} else if (assassin.direct == Spirit.DIR_RIGHT) {
				keyState = ACT_MOVEDOWNR | ACT_SQUATMOVER;
			} else if (assassin.direct == Spirit.DIR_LEFT) {
				assassin.direct = Spirit.DIR_RIGHT;
			}
			int i = 0;
			while (i < mapDoor.length) {
				if (mapDoor[i + 1] == 2 && assassin.x / MAPCELLW == 10 && assassin.x / MAPCELLW == mapDoor[i + 2] && assassin.y / MAPCELLW == mapDoor[i + 3]) {
					lastScreenIdx = screenIdx;
					screenIdx = mapDoor[i + 4];
					doorIdx = mapDoor[i + 5];
					changeGameState(GAME_CHANGE);
					break;
				}
				i += 8;
			}

		} else if (keyAction == Canvas.DOWN) {
			// States above CLIMB hang from a ledge. DOWN lets go: x snaps to the cell centre and y
			// drops to the first solid row at or below the current one.
			if (assassin.state > Spirit.CLIMB) {
				assassin.imageIdx = 0;
				assassin.x = assassin.x / MAPCELLW * MAPCELLW + MAPCELLW / 2;
				int j = assassin.y / MAPCELLW;
				while (j <= 10) {
					if (mapData[j][assassin.x / MAPCELLW] >= GROUND_MIN && mapData[j][assassin.x / MAPCELLW] <= GROUND_MAX) {
						assassin.y = j * MAPCELLW;
						break;
					}
					j++;
				}
			} else if (assassin.state != Spirit.SQUAT) {
				keyState = ACT_DOWNSTAIRS | ACT_TOSQUAT;
			} else {
				keyState = ACT_DOWNSTAIRS;
			}
		} else if (keyAction == Canvas.UP) {
			if (assassin.state > Spirit.CLIMB) {
				assassin.action(Spirit.CLIMB);
			}
			if (assassin.state == Spirit.SQUAT) {
				keyState = ACT_TOSTAND;
			} else if (assassin.direct == Spirit.DIR_LEFT) {
				// Direction-specific masks of what UP may start from this cell.
				keyState = 528482320;
			} else if (assassin.direct == Spirit.DIR_RIGHT) {
				keyState = 129040;
			}
			int i = 0;
			while (i < mapDoor.length) {
				// Types 1, 12 and 13 are entered with UP from the door's column or the one to its
				// right, and never while crouched.
				if (assassin.state != Spirit.SQUAT && (mapDoor[i + 1] == 1 || (mapDoor[i + 1] == 12 || mapDoor[i + 1] == 13))
						&& (assassin.x / MAPCELLW == mapDoor[i + 2] || assassin.x / MAPCELLW - 1 == mapDoor[i + 2]) && assassin.y / MAPCELLW == mapDoor[i + 3]) {
					keyPressed = false;
					lastScreenIdx = screenIdx;
					screenIdx = mapDoor[i + 4];
					doorIdx = mapDoor[i + 5];
					changeGameState(GAME_CHANGE);
					break;
				}
				i += 8;
			}
		} else if (keyAction == Canvas.FIRE) {
			// No attack or throw while hanging or on stairs. Crouch states pick the crouching
			// version.
			if (!(assassin.state > Spirit.CLIMB || assassin.state == Spirit.UPSTAIRS || assassin.state == Spirit.DOWNSTAIRS)) {
				if (useDart) {
					if (assassin.state != Spirit.SQUAT && assassin.state != Spirit.SQUATMOVE && assassin.state != Spirit.SQUATTHROW && assassin.state != Spirit.SQUATATTACK) {
						assassin.action(Spirit.STANDTHROW);
					} else {
						assassin.action(Spirit.SQUATTHROW);
					}
				} else {
					if (assassin.state != Spirit.SQUAT && assassin.state != Spirit.SQUATMOVE && assassin.state != Spirit.SQUATATTACK && assassin.state != Spirit.SQUATTHROW) {
						assassin.action(Spirit.STANDATTACK);
					} else {
						assassin.action(Spirit.SQUATATTACK);
					}
				}
			}
		} else if (keyCode == Canvas.KEY_POUND) {
			// Searching is blocked while the last message is still showing. The goods' column or
			// the one to its left counts, on the same row. Kind 4 adds a dart, kind 5 wins, other
			// kinds add to itemCount, and taken kinds are negated.
			if (goodstimecount <= 0) {
				goodstimecount = 25;
				tempString = "未发现任何物品!";
				if (mapGoods != null) {
					for (int i = 0; i < mapGoods.length; i = i + 3) {
						if (assassin.x / MAPCELLW == mapGoods[i + 1] || assassin.x / MAPCELLW - 1 == mapGoods[i + 1]) {
							if (assassin.y / MAPCELLW == mapGoods[i + 2]) {
								playMusic("goods", 1);
								if (mapGoods[i] == 4) {
									assassin.dart++;
									tempString = "发现物品 飞镖 x1";
									mapGoods[i] = (byte) -mapGoods[i];
									break;
								} else if (mapGoods[i] == 5) {
									changeGameState(GAME_WIN);
								} else if (mapGoods[i] > 0) {
									itemCount[mapGoods[i]]++;
									tempString = "发现物品 " + strGameMenuItem[mapGoods[i]] + " x1";
									mapGoods[i] = (byte) -mapGoods[i];
									break;
								}
							}
						}
					}
				}
			}
		} else if (keyCode == Canvas.KEY_STAR) {
			keyPressed = false;
			for (int i = 0; i < mapDoor.length; i += 8) {
				// Slide doors, types 3 to 11. An opened door (bit type - 3) passes freely.
				// Otherwise bit type - 3 + 16 picks keycard slot 2 or 3; for type 5, bit 2 means
				// open and bit 18 chooses the slot. The card is spent and the door marked open.
				if (mapDoor[i + 1] >= 3 && mapDoor[i + 1] <= 11) {
					if (assassin.x / MAPCELLW == mapDoor[i + 2] && assassin.y / MAPCELLW == mapDoor[i + 3]) {
						if ((doorState & (1 << (mapDoor[i + 1] - 3))) > 0) {
							lastScreenIdx = screenIdx;
							screenIdx = mapDoor[i + 4];
							doorIdx = mapDoor[i + 5];
							changeGameState(GAME_CHANGE);
							break;
						} else if (itemCount[2 + (((doorState & (1 << (mapDoor[i + 1] - 3 + 16))) >> (mapDoor[i + 1] - 3 + 16)))] > 0) {
							itemCount[2 + (((doorState & (1 << (mapDoor[i + 1] - 3 + 16))) >> (mapDoor[i + 1] - 3 + 16)))]--;
							doorState |= (1 << (mapDoor[i + 1] - 3));
							lastScreenIdx = screenIdx;
							screenIdx = mapDoor[i + 4];
							doorIdx = mapDoor[i + 5];
							changeGameState(GAME_CHANGE);

							break;
						} else {
							goodstimecount = 25;

							tempString = "没有开此门的磁卡!";
						}
					}
				}
			}
		}
		// Rows in mapState count from the bottom, hence 10 - y / 16.
		switch (mapState[10 - assassin.y / MAPCELLW][assassin.x / MAPCELLW] & keyState) {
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
	 * Stops and closes the current tune even when sound is off, so turning sound off silences the
	 * next cue.
	 */
	private void playMusic(String file, int loopCount) {
		try {
			if (nowMusic != null) {
				nowMusic.stop();
				nowMusic.close();
				nowMusic = null;
			}
			// Creation fails to null on an IO or media error, so start is guarded.
			if (canSound) {
				nowMusic = createMusic(file, loopCount);
				if (nowMusic != null) {
					nowMusic.start();
				}
			}
		} catch (MediaException e1) {
		}
	}

	/**
	 * Runs the chosen title-menu entry. Start sets newGame and goes through the talk screen.
	 * Continue needs a nonzero checkpoint, because checkpoint 0 counts as no save. Both force a
	 * paint of the loading text before the slow load.
	 */
	private void keyActionMain(int tempIdx) {
		switch (tempIdx) {
		case MAIN_START:
			newGame = true;
			isLoading = true;
			repaint();
			serviceRepaints();
			changeGameState(GAME_TALK);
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
		case MAIN_SET:
			changeGameState(GAME_SET);
			break;
		case MAIN_ABOUT:
			changeGameState(GAME_ABOUT);
			break;
		case MAIN_EXIT:
			exitGame();
			break;
		default:
			break;
		}
	}

	/**
	 * Clearing RunGame stops the ticks before the MIDlet is told to exit.
	 */
	private void exitGame() {
		RunGame = false;
		assThread = null;
		assMIDlet.exitGame();
	}

	/**
	 * Either arrow flips the sound flag. Confirming saves it as rmsValues[1] and returns to the
	 * opening screen.
	 */
	private void keyActionSet() {
		if (keyAction == Canvas.LEFT) {
			canSound = !canSound;
		} else if (keyAction == Canvas.RIGHT) {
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
	 * Creates the store if needed and seeds the three default records when it is empty, so record
	 * ids 1 to 3 exist for the readers and writers. Failures are swallowed.
	 */
	private void rmsOpen() {
		try {
			recordStore = RecordStore.openRecordStore(rmsName, true);
			if (recordStore.getNumRecords() <= 0) {
				rmsCreateDefaultData();
			}
		} catch (Exception e) {
		}
	}

	private void rmsClose() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each value becomes its own 4-byte big-endian record. On an empty store the adds get ids 1, 2
	 * and 3 in order.
	 */
	private void rmsCreateDefaultData() {
		try {
			for (int i = 0; i < rmsValues.length; i++) {
				ByteArrayOutputStream bstream = new ByteArrayOutputStream(12);
				DataOutputStream ostream = new DataOutputStream(bstream);
				ostream.writeInt(rmsValues[i]);
				ostream.flush();
				ostream.close();
				byte[] record = bstream.toByteArray();
				recordStore.addRecord(record, 0, record.length);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads records 1 to 3 into rmsValues. On a failure, values read before it are kept and the
	 * rest keep their initial {0, 1, 0}.
	 */
	private void rmsLoadData() {
		try {
			rmsOpen();
			for (int i = 0; i < rmsValues.length; i++) {
				byte[] record = recordStore.getRecord(i + 1);
				ByteArrayInputStream bstream = new ByteArrayInputStream(record, 0, record.length);
				DataInputStream istream = new DataInputStream(bstream);
				rmsValues[i] = istream.readInt();
			}
			rmsClose();
		} catch (Exception e) {
		}
	}

	/**
	 * Overwrites records 1 to 3 in place with the current rmsValues.
	 */
	private void rmsUpdateData() {
		try {
			rmsOpen();
			for (int i = 0; i < rmsValues.length; i++) {
				ByteArrayOutputStream bstream = new ByteArrayOutputStream(12);
				DataOutputStream ostream = new DataOutputStream(bstream);
				ostream.writeInt(rmsValues[i]);
				ostream.flush();
				ostream.close();
				byte[] record = bstream.toByteArray();
				recordStore.setRecord(i + 1, record, 0, record.length);
			}
			rmsClose();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads /<name>.mid from the jar. A loopCount of -1 loops until stopped.
	 */
	private Player createMusic(String fileName, int loopCount) {
		Player tempPlayer = null;
		try {
			InputStream in = this.getClass().getResourceAsStream("/" + fileName + ".mid");
			while (tempPlayer == null) {
				tempPlayer = Manager.createPlayer(in, "audio/midi");
			}
			// The player is realized and given its loop count here; playMusic starts it.
			tempPlayer.realize();
			tempPlayer.setLoopCount(loopCount);
		} catch (IOException e) {
			tempPlayer = null;
		} catch (MediaException e) {
			tempPlayer = null;
		}
		return tempPlayer;
	}

	/**
	 * Pauses ticking, clears keys so none stay held on return, and closes the current tune.
	 */
	protected void hideNotify() {
		RunGame = false;
		keyPressed = false;
		keyAction = 0;
		keyCode = 0;
		try {
			if (nowMusic != null) {
				nowMusic.stop();
				nowMusic.close();
				nowMusic = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resumes ticking. Only the title and win screens restart their tunes.
	 */
	protected void showNotify() {
		RunGame = true;
		keyPressed = false;
		switch (gamestate) {
		case GAME_MAIN:
			playMusic("main", -1);
			break;

		case GAME_WIN:
			playMusic("win", 1);
			break;
		default:
			break;
		}
	}
}
