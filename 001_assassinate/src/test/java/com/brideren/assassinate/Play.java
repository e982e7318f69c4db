package com.brideren.assassinate;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

/**
 * Plays 001 by keys through Phone and waits on the game's own fields.
 */
class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7, POUND = 35, STAR = 42;

	static AssMIDlet midlet;
	static AssCanvas c;

	/** Starts 001 as the phone does, RMS in "memory" or "file", and waits for the main menu. */
	static AssCanvas start(String rms) throws Exception {
		midlet = (AssMIDlet) Phone.start(176, 208, rms);
		c = midlet.assCanvas;
		state(AssCanvas.GAME_MAIN);
		return c;
	}

	static AssCanvas restart() throws Exception {
		midlet = (AssMIDlet) Phone.restart();
		c = midlet.assCanvas;
		state(AssCanvas.GAME_MAIN);
		return c;
	}

	static void until(String what, Callable<Boolean> condition) throws Exception {
		Phone.waitUntil(what, 10000, condition);
	}

	static void state(final byte s) throws Exception {
		until("state " + s, () -> c.gamestate == s);
	}

	/** Moves the main menu to item i and picks it. */
	static void mainItem(int i) throws Exception {
		while (c.tempIdx != i) {
			Phone.press(DOWN);
		}
		Phone.press(FIRE);
	}

	/** 读取进度 from the main menu, into play on the screen rmsValues[0] names. */
	static void resume() throws Exception {
		mainItem(AssCanvas.MAIN_RETURN);
		state(AssCanvas.GAME_GAMING);
	}

	/** Sets the assassin down standing at (col, row) of the screen shown. */
	static void put(int col, int row) {
		c.assassin.x = col * 16 + 8;
		c.assassin.y = row * 16;
	}

	static boolean at(int screen, int col, int row) {
		return AssCanvas.screenIdx == screen && c.assassin.x / 16 == col && c.assassin.y / 16 == row;
	}

	/** Whether the assassin stands, or squats, and takes a new move. */
	static boolean idle() {
		byte s = c.assassin.state;
		return c.gamestate != AssCanvas.GAME_GAMING || s == Spirit.STANDL || s == Spirit.STANDR || s == Spirit.SQUAT;
	}

	/** Waits until the assassin stands, dismisses a hint with 0, presses the key, waits again. */
	static void walk(int key) throws Exception {
		until("the assassin to stand", Play::idle);
		if (AssCanvas.isIntro) {
			Phone.press('0');
		}
		Phone.press(key);
		until("the move to end", Play::idle);
	}

	/** Waits until the assassin stands, presses UP and waits until he hangs from a ledge. */
	static void hang() throws Exception {
		until("the assassin to stand", Play::idle);
		Phone.press(UP);
		until("the hang", () -> c.assassin.imageIdx == 47 && c.assassin.timeCount <= 0);
	}

	/** Waits for play on the screen after a door. */
	static void arrive(final int screen) throws Exception {
		until("screen " + screen, () -> AssCanvas.screenIdx == screen && c.gamestate == AssCanvas.GAME_GAMING);
	}

	/** Opens the in-game menu and picks entry i. */
	static void menu(int i) throws Exception {
		Phone.press(SOFT_R);
		state(AssCanvas.GAME_MENU);
		while (c.gameMenuIdx != i) {
			Phone.press(DOWN);
		}
		Phone.press(FIRE);
	}

	/**
	 * The brightest grey the game paints now in rows y0..y1: the largest min(r, g, b) of a pixel:
	 * near 255 under white text, at most 153 under text in 0x999999.
	 */
	static int grey(int y0, int y1) {
		Image img = Image.createImage(176, 208);
		c.paint(img.getGraphics());
		int[] px = new int[176 * (y1 - y0)];
		img.getRGB(px, 0, 176, 0, y0, 176, y1 - y0);
		int max = 0;
		for (int p : px) {
			max = Math.max(max, Math.min(p >> 16 & 255, Math.min(p >> 8 & 255, p & 255)));
		}
		return max;
	}
}
