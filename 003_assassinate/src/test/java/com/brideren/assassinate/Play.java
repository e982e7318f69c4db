package com.brideren.assassinate;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Plays 003 for the tests: starts it as the phone does, presses its keys and waits on its own
 * fields. The world is GameInfo's: 0 street, 2 yard, 3 cellar, 10 hall, 14 lock room, 26 weapon
 * room. A test class that extends it shares one game with RMS in memory, and each of its tests
 * starts and ends on the main menu.
 */
public abstract class Play {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, ONE = 49, THREE = 51, POUND = 35;

	static AssCanvas c;

	@BeforeClass
	public static void startInMemory() throws Exception {
		start("memory");
	}

	@After
	public void backToTheMainMenu() throws Exception {
		toMainMenu();
	}

	/** Starts AssMIDlet with RMS in "memory" or "file" and waits for the main menu. */
	static AssCanvas start(String rms) throws Exception {
		Phone.start(176, 208, rms);
		return mainMenu();
	}

	static AssCanvas restart() throws Exception {
		Phone.restart();
		return mainMenu();
	}

	private static AssCanvas mainMenu() throws Exception {
		c = (AssCanvas) Phone.current();
		waitState(AssCanvas.GAME_MAIN, 15000);
		return c;
	}

	static void until(String what, Callable<Boolean> condition) throws Exception {
		Phone.waitUntil(what, 10000, condition);
	}

	static void waitState(byte state, long millis) throws Exception {
		Phone.waitUntil("game state " + state + " (now " + c.gamestate + ")", millis,
				() -> c.gamestate == state);
	}

	static void waitState(byte state) throws Exception {
		waitState(state, 10000);
	}

	/** Ticks pass: the game thread sleeps 60 ms a tick. */
	static void ticks(int n) {
		Phone.sleep(n * 60L);
	}

	/** Picks a main-menu item by keys. */
	static void mainMenu(int item) throws Exception {
		waitState(AssCanvas.GAME_MAIN);
		while (c.tempIdx != item) {
			Phone.press(DOWN);
		}
		Phone.press(FIRE);
	}

	/** 开始游戏, through the intro into play, with the tutorial messages turned off. */
	static void newGame() throws Exception {
		mainMenu(AssCanvas.MAIN_START);
		waitState(AssCanvas.GAME_INTRO);
		until("the intro's key prompt", () -> c.timecount == 40);
		Phone.press(FIRE);
		waitState(AssCanvas.GAME_GAMING);
		noHints();
	}

	/** 读取进度 from a save at the checkpoint screen with the bombs, no door or goods taken. */
	static void load(int screen, int bombs) throws Exception {
		c.rmsValues[0] = screen;
		c.rmsValues[2] = bombs;
		c.rmsValues[3] = 0;
		c.rmsValues[4] = 0;
		mainMenu(AssCanvas.MAIN_RETURN);
		waitState(AssCanvas.GAME_GAMING);
		noHints();
	}

	static void load(int screen) throws Exception {
		load(screen, 0);
	}

	static void noHints() throws Exception {
		until("her to stand", () -> her().state == -1 || AssCanvas.isIntro);
		c.strMapIntro = null;
		AssCanvas.isIntro = false;
	}

	static Spirit her() {
		return c.assassin;
	}

	static int col() {
		return her().x >> 4;
	}

	static int row() {
		return her().y >> 4;
	}

	/** She can take a new action: between actions, or standing or squatting. */
	static boolean idle() {
		Spirit a = her();
		return c.gamestate == AssCanvas.GAME_GAMING
				&& (a.timeCount == 0 || a.state == -1 || a.state == -2 || a.state == 4);
	}

	/** Presses a key once she is idle, then waits until its action is over. */
	static void key(int code) throws Exception {
		until("her to be idle", Play::idle);
		String before = snapshot();
		Phone.press(code);
		long end = System.currentTimeMillis() + 400;
		while (before.equals(snapshot()) && System.currentTimeMillis() < end) {
			Phone.sleep(5);
		}
		Phone.waitUntil("her action to end", 10000,
				() -> idle() || c.gamestate != AssCanvas.GAME_GAMING);
		// the rest of the tick: hazards and doors come after her action
		ticks(1);
	}

	/** Through a door by a key, into play on the other screen. */
	static void door(int code) throws Exception {
		key(code);
		waitState(AssCanvas.GAME_GAMING);
	}

	/** From the yard's ladder top down to the cellar. */
	static void downToTheCellar() throws Exception {
		place(9, 10, 1);
		door(DOWN);
	}

	/** From the hall's right side into the lock room. */
	static void intoTheLockRoom() throws Exception {
		place(10, 10, 1);
		door(RIGHT);
	}

	/** Game over, then 继续 once it takes keys. */
	static void gameOverThenContinue() throws Exception {
		waitState(AssCanvas.GAME_OVER);
		until("game over to take keys", () -> c.timecount > 2);
		Phone.press(SOFT_LEFT);
		waitState(AssCanvas.GAME_GAMING);
	}

	/** '1' until the item is chosen, then '3' uses it. */
	static void use(int item) throws Exception {
		while (c.nowItem != item) {
			key(ONE);
		}
		key(THREE);
	}

	/** '#', once the last message has run out. */
	static void search() throws Exception {
		until("the last message to run out", () -> c.goodstimecount == 0);
		key(POUND);
	}

	static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	private static String snapshot() {
		Spirit a = her();
		return c.gamestate + " " + AssCanvas.screenIdx + " " + a.x + " " + a.y + " " + a.state + " "
				+ a.direct + " " + a.imageIdx + " " + a.timeCount;
	}

	/** Turns and walks to the column with LEFT or RIGHT. */
	static void walkTo(int column) throws Exception {
		while (col() != column) {
			key(column < col() ? LEFT : RIGHT);
		}
	}

	/** Puts her on a cell of this screen, standing, with the game paused meanwhile. */
	static void place(int column, int floorRow, int direct) {
		c.RunGame = false;
		ticks(3);
		Spirit a = her();
		a.x = (column << 4) + 8;
		a.y = floorRow << 4;
		a.direct = (byte) direct;
		a.imageIdx = 0;
		a.timeCount = 0;
		a.action((byte) -1);
		c.RunGame = true;
	}

	/** Puts a guard on a cell of his floor, facing that way, with the game paused meanwhile. */
	static void place(Spirit guard, int column, int direct) {
		c.RunGame = false;
		ticks(3);
		guard.x = (column << 4) + 8;
		guard.direct = (byte) direct;
		c.RunGame = true;
	}

	/** Back to the main menu by keys from wherever the game is. */
	static void toMainMenu() throws Exception {
		Phone.waitUntil("a state that takes keys", 10000, () -> c.gamestate != AssCanvas.GAME_CHANGE
				&& c.gamestate != AssCanvas.GAME_INTRO && c.gamestate != AssCanvas.GAME_LOGO1
				&& c.gamestate != AssCanvas.GAME_LOGO2);
		switch (c.gamestate) {
		case AssCanvas.GAME_TALK:
			while (c.gamestate == AssCanvas.GAME_TALK) {
				Phone.press(FIRE);
			}
			waitState(AssCanvas.GAME_GAMING);
			// fall through
		case AssCanvas.GAME_GAMING:
			AssCanvas.isIntro = false;
			Phone.press(SOFT_RIGHT);
			// fall through
		case AssCanvas.GAME_MENU:
			waitState(AssCanvas.GAME_MENU);
			while (c.gameMenuIdx != AssCanvas.MENU_EXIT) {
				Phone.press(DOWN);
			}
			Phone.press(FIRE);
			break;
		case AssCanvas.GAME_OVER:
			until("game over to take keys", () -> c.timecount > 2);
			Phone.press(SOFT_RIGHT);
			break;
		case AssCanvas.GAME_WIN:
			until("the win screen to take keys", () -> c.timecount > 110);
			Phone.press(SOFT_RIGHT);
			break;
		case AssCanvas.GAME_HELP:
		case AssCanvas.GAME_ABOUT:
			Phone.press(SOFT_RIGHT);
			toMainMenu();
			return;
		case AssCanvas.GAME_SET:
			Phone.press(SOFT_LEFT);
			toMainMenu();
			return;
		default:
			break;
		}
		waitState(AssCanvas.GAME_MAIN);
	}
}
