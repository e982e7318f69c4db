/*
 * Plays the game by keys through Play's helpers and checks AssCanvas and GameInfo fields after
 * each step: starting, the kinds of doors, searching, the in-game menu, loading and game over.
 * Every test shares Play's one in-memory game and is put back on the main menu after it. So each
 * test sets the save slots it depends on, either with load, which writes rmsValues before picking
 * 读取进度, or directly. Phone.press runs keyPressed on the test thread, so a check made right after a
 * press already sees that key's effect.
 */
package com.brideren.assassinate;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The jobs of starting, moving between screens, searching and the menus, by keys. */
public class PlayTest extends Play {

	@Test
	public void newGameGoesThroughTheIntroIntoPlay() throws Exception {
		// These are newGame's steps done one by one, so that the intro can be checked while it
		// waits at its prompt.
		mainMenu(AssCanvas.MAIN_START);
		waitState(AssCanvas.GAME_INTRO);
		until("the intro's key prompt", () -> c.timecount == 40);
		// Three ticks are 180 ms. If timecount is still 40 after them, the intro has stopped
		// counting and is holding for a key.
		ticks(3);
		assertEquals("the intro waits for a key", 40, c.timecount);
		Phone.press(FIRE);
		waitState(AssCanvas.GAME_GAMING);
		// She starts at x 40, y 160, which by Play's shift by 4 is column 2, row 10.
		assertEquals(0, AssCanvas.screenIdx);
		assertEquals(40, her().x);
		assertEquals(160, her().y);
		assertEquals(1, her().direct);

		// newGame removes this message through noHints. Here the test waits for it so that it can
		// be checked.
		until("the first tutorial message", () -> AssCanvas.isIntro);
		assertEquals(c.strMapIntro[0], c.tempString);
		Phone.press(RIGHT);
		assertFalse("a key dismisses the message", AssCanvas.isIntro);
		assertEquals("the jump's message is next", 1, c.introIdx);
		// The walk from column 2 to column 3 shows that play takes keys once the message is gone.
		walkTo(3);
	}

	@Test
	public void doorsOfEachKind() throws Exception {
		newGame();
		walkTo(6);
		// walkTo(6) from column 2 ends with HP 0. Her death on the street is what brings her back
		// to the yard, screen 2.
		assertEquals("kind 3, the spikes on the street, kills", 0, her().HP);
		gameOverThenContinue();
		assertEquals(2, AssCanvas.screenIdx);

		door(LEFT);
		assertEquals("kind 2, the yard's left side, leads to the street", 0, AssCanvas.screenIdx);
		assertEquals(10, col());
		door(RIGHT);
		assertEquals(2, AssCanvas.screenIdx);

		// downToTheCellar puts her at column 9, row 10 of the yard, facing right, and presses
		// DOWN.
		downToTheCellar();
		assertEquals("kind 0, the ladder down to the cellar", 3, AssCanvas.screenIdx);
		assertEquals(1, row());
		assertEquals("she arrives on the ladder", 29, her().imageIdx);
		door(UP);
		assertEquals(2, AssCanvas.screenIdx);
		// Going back up brings her to column 9, the ladder she went down.
		assertEquals(9, col());

		// The hall is reached only by a save. load(10) writes rmsValues[0] = 10 before it picks
		// 读取进度.
		toMainMenu();
		load(10);
		door(UP);
		assertEquals("kind 1, the hall's door, leads to the cellar", 3, AssCanvas.screenIdx);
		assertEquals(10, row());
		door(UP);
		assertEquals(10, AssCanvas.screenIdx);
	}

	@Test
	public void searchFindsGoodsNothingTheLockedSafeAndTheBundle() throws Exception {
		// load puts her at the yard's door, column 0, so the search at column 1 finds nothing and
		// the one at column 2 finds the bundle.
		load(2);
		walkTo(1);
		search();
		assertEquals("未发现任何物品!", c.tempString);

		walkTo(2);
		search();
		waitState(AssCanvas.GAME_TALK);
		// The goods are counted as soon as the talk opens, before any of its steps.
		assertArrayEquals("the bundle: a potion, two pistol darts, a bomb, a bun",
				new byte[] {2, 3, 1, 2, 0}, AssCanvas.itemCount);
		// Eleven presses are expected to bring tempIdx to 12, so the talk starts at step 1. The
		// press after that ends it.
		for (int i = 1; i < 12; i++) {
			Phone.press(FIRE);
		}
		assertEquals("the talk has twelve steps", 12, c.tempIdx);
		Phone.press(FIRE);
		waitState(AssCanvas.GAME_GAMING);
		assertEquals("the bundle is taken", -1, GameInfo.mapGoods[2][0]);

		place(7, 10, 1);
		search();
		// The bundle gave two potions, so this find makes three.
		assertEquals("发现物品 加血药 x1", c.tempString);
		assertEquals(3, AssCanvas.itemCount[0]);

		toMainMenu();
		load(10);
		// The safe is at column 9 of the hall. While it is locked, the search gives nothing, and
		// itemCount[4] stays 0.
		place(9, 10, 1);
		search();
		assertEquals("保险箱被锁着！", c.tempString);
		assertEquals(0, AssCanvas.itemCount[4]);
	}

	@Test
	public void inGameMenuHelpAboutItemsSettingsReturnAndExit() throws Exception {
		load(10);
		// This clears the checkpoint that load just wrote. The final 10 can then come only from
		// the exit's save.
		c.rmsValues[0] = 0;
		Phone.press(SOFT_RIGHT);
		waitState(AssCanvas.GAME_MENU);
		// The player is taken before FIRE so that its state can be read after the next cue has
		// started.
		Player cue = c.nowMusic;
		// FIRE on the menu as it first opens picks help, and one DOWN then picks about.
		Phone.press(FIRE);
		assertEquals("the next cue closes the last one's player", Player.CLOSED, cue.getState());
		waitState(AssCanvas.GAME_HELP);
		Phone.press(SOFT_RIGHT);
		waitState(AssCanvas.GAME_MENU);

		Phone.press(DOWN);
		Phone.press(FIRE);
		waitState(AssCanvas.GAME_ABOUT);
		Phone.press(SOFT_RIGHT);
		waitState(AssCanvas.GAME_MENU);

		// RIGHT turns the menu to the items. DOWN then FIRE chooses item 1 and goes straight back
		// to play, so SOFT_RIGHT is needed to reopen the menu.
		Phone.press(RIGHT);
		assertTrue(c.gameMenuItem);
		Phone.press(DOWN);
		Phone.press(FIRE);
		waitState(AssCanvas.GAME_GAMING);
		assertEquals(1, c.nowItem);
		Phone.press(SOFT_RIGHT);

		keysInMenu(AssCanvas.MENU_SET);
		waitState(AssCanvas.GAME_SET);
		// LEFT turns the sound off, and SOFT_LEFT leaves the settings and saves them, which gives
		// rmsValues[1] = 0.
		Phone.press(LEFT);
		Phone.press(SOFT_LEFT);
		waitState(AssCanvas.GAME_MENU);
		assertFalse(c.canSound);
		assertEquals(0, c.rmsValues[1]);
		keysInMenu(AssCanvas.MENU_SET);
		Phone.press(RIGHT);
		Phone.press(SOFT_LEFT);
		waitState(AssCanvas.GAME_MENU);
		assertTrue(c.canSound);

		keysInMenu(AssCanvas.MENU_RETURN);
		waitState(AssCanvas.GAME_GAMING);
		walkTo(1);

		Phone.press(SOFT_RIGHT);
		keysInMenu(AssCanvas.MENU_EXIT);
		waitState(AssCanvas.GAME_MAIN);
		assertEquals("exit saved the hall's checkpoint", 10, c.rmsValues[0]);
	}

	/**
	 * Works like Play.mainMenu, but for the in-game menu. Each DOWN has taken effect by the time
	 * gameMenuIdx is read again. The loop has no timeout, so an item that the menu never reaches
	 * keeps it pressing for ever.
	 */
	private static void keysInMenu(int item) throws Exception {
		waitState(AssCanvas.GAME_MENU);
		while (c.gameMenuIdx != item) {
			Phone.press(DOWN);
		}
		Phone.press(FIRE);
	}

	@Test
	public void loadStartsAtTheSavedCheckpoint() throws Exception {
		// With slot 0 cleared there is no save, so after five ticks 读取进度 has left the game on the
		// main menu.
		c.rmsValues[0] = 0;
		mainMenu(AssCanvas.MAIN_RETURN);
		ticks(5);
		assertEquals("nothing to load", AssCanvas.GAME_MAIN, c.gamestate);

		newGame();
		walkTo(6);
		waitState(AssCanvas.GAME_OVER);
		// From game over, toMainMenu takes SOFT_RIGHT, so the yard's checkpoint that was saved on
		// her death is what is read back below.
		toMainMenu();
		assertEquals("dying on the street saves the yard", 2, c.rmsValues[0]);

		mainMenu(AssCanvas.MAIN_RETURN);
		waitState(AssCanvas.GAME_GAMING);
		assertEquals(2, AssCanvas.screenIdx);
		assertEquals("at the yard's door record 0", 0, col());
		assertEquals(10, row());
		assertEquals(1, c.introIdx);
		assertArrayEquals(new byte[] {1, 1, 0, 1, 0}, AssCanvas.itemCount);
	}

	@Test
	public void gameOverThenContinueOrMenu() throws Exception {
		newGame();
		walkTo(6);
		waitState(AssCanvas.GAME_OVER);
		// This press comes straight after GAME_OVER, while timecount is still 2 or less, so it is
		// ignored.
		Phone.press(SOFT_LEFT);
		assertEquals("keys wait three ticks", AssCanvas.GAME_OVER, c.gamestate);
		until("game over to take keys", () -> c.timecount > 2);
		Phone.press(SOFT_LEFT);
		waitState(AssCanvas.GAME_GAMING);
		assertEquals(2, AssCanvas.screenIdx);
		assertEquals(3, her().HP);
		// A potion and a dart more than the load test's {1, 1, 0, 1, 0}, with the bomb gone.
		assertArrayEquals("a potion and a dart more", new byte[] {1, 2, 0, 0, 0}, AssCanvas.itemCount);

		door(LEFT);
		walkTo(6);
		waitState(AssCanvas.GAME_OVER);
		until("game over to take keys", () -> c.timecount > 2);
		// SOFT_RIGHT on the second game over goes to the main menu instead of continuing.
		Phone.press(SOFT_RIGHT);
		waitState(AssCanvas.GAME_MAIN);
	}
}
