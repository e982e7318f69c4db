/*
 * Plays, in name order on one shared canvas, the in-game menu, the weapon switch, the save made on
 * exit, a restart that reads that save back from files, the last dart and the win. Each test
 * leaves the game where the next one expects it: b starts at the main menu a ends on, and c plays
 * on from b's continue.
 */
package com.brideren.assassinate;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The in-game menu and the save, on one phone whose RMS lives in files, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemTest {

	static AssCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		// File RMS keeps rmsValues across the restart in b_continueFromSave, which memory RMS
		// would not.
		c = Play.start("file");
	}

	@Test
	public void a_menuItemsWeaponAndExitSaves() throws Exception {
		// Screen 14 belongs to checkpoint 13.
		c.rmsValues[0] = 14;
		Play.resume();
		assertTrue(Play.at(14, 1, 10));
		Play.menu(AssCanvas.MENU_ITEM);
		assertTrue(c.gameMenuItem);
		Player cue = c.nowMusic;
		// The first press uses the item: HP rises to 4 and its count falls to 0. The second press
		// finds none left, so HP stays at 4.
		Phone.press(Play.FIRE);
		assertEquals("the next cue closes the last one's player", Player.CLOSED, cue.getState());
		assertEquals(4, c.assassin.HP);
		assertEquals(0, c.itemCount[0]);
		Phone.press(Play.FIRE);
		assertEquals(4, c.assassin.HP);
		// SOFT_R closes only the item list and leaves the game menu open.
		Phone.press(Play.SOFT_R);
		assertFalse(c.gameMenuItem);
		assertEquals(AssCanvas.GAME_MENU, c.gamestate);
		Phone.press(Play.DOWN);
		// The weapon entry toggles, and its label then names the other weapon.
		Phone.press(Play.FIRE);
		assertTrue(AssCanvas.useDart);
		assertEquals("使用匕首", AssCanvas.strGameMenu[1]);
		Phone.press(Play.FIRE);
		assertFalse(AssCanvas.useDart);
		assertEquals("使用飞镖", AssCanvas.strGameMenu[1]);
		// Help from the game menu returns to it.
		Phone.press(Play.DOWN);
		Phone.press(Play.FIRE);
		Play.state(AssCanvas.GAME_HELP);
		Phone.press(Play.SOFT_R);
		Play.state(AssCanvas.GAME_MENU);
		while (c.gameMenuIdx != AssCanvas.MENU_EXIT) {
			Phone.press(Play.DOWN);
		}
		assertEquals(2, c.gameMenuPaintIdx);
		// Leaving saves the checkpoint of the screen, not the screen itself.
		Phone.press(Play.FIRE);
		Play.state(AssCanvas.GAME_MAIN);
		assertEquals(13, c.rmsValues[0]);
	}

	@Test
	public void b_continueFromSave() throws Exception {
		while (c.tempIdx != AssCanvas.MAIN_EXIT) {
			Phone.press(Play.UP);
		}
		// Exit ends the MIDlet during the press, so FIRE is held and never released.
		Phone.hold(Play.FIRE);
		Play.until("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Play.midlet) == null);
		// The restarted canvas reads the file RMS, so the 13 saved above is still there.
		c = Play.restart();
		assertEquals(13, c.rmsValues[0]);
		Phone.press(Play.DOWN);
		// With a save, 读取进度 paints bright; without one, MenuTest finds it at most 0x99.
		assertTrue(Play.grey(172, 190) > 200);
		Play.resume();
		// Continue starts on the checkpoint screen 13, not on screen 14 where play stopped.
		assertTrue(Play.at(13, 9, 10));
	}

	@Test
	public void c_lastDartNamesTheDartAgain() throws Exception {
		Play.menu(AssCanvas.MENU_WEAPON);
		Phone.press(Play.SOFT_R);
		Play.state(AssCanvas.GAME_GAMING);
		// The assassin holds 3 darts here. Two throws leave the dagger label up while darts
		// remain.
		for (int i = 0; i < 2; i++) {
			Play.walk(Play.FIRE);
		}
		assertEquals("使用匕首", AssCanvas.strGameMenu[1]);
		Play.walk(Play.FIRE);
		assertEquals(0, c.assassin.dart);
		assertFalse(AssCanvas.useDart);
		assertEquals("使用飞镖", AssCanvas.strGameMenu[1]);
		// The same when the last dart is thrown squatting.
		c.assassin.dart = 1;
		Play.menu(AssCanvas.MENU_WEAPON);
		Phone.press(Play.SOFT_R);
		Play.state(AssCanvas.GAME_GAMING);
		Play.walk(Play.DOWN);
		assertEquals(Spirit.SQUAT, c.assassin.state);
		Play.walk(Play.FIRE);
		assertFalse(AssCanvas.useDart);
		assertEquals("使用飞镖", AssCanvas.strGameMenu[1]);
	}

	@Test
	public void d_winThroughTheLastDoor() throws Exception {
		Play.menu(AssCanvas.MENU_EXIT);
		Play.state(AssCanvas.GAME_MAIN);
		// Saving screen 26 makes 读取进度 start beside the last door.
		c.rmsValues[0] = 26;
		Play.resume();
		Play.put(2, 10);
		c.assassin.direct = -1;
		Play.walk(Play.LEFT);
		Play.state(AssCanvas.GAME_WIN);
		// The win writes 18, not 26, into rmsValues[0].
		assertEquals(18, c.rmsValues[0]);
		// The win screen takes the menu key only after its text has come in.
		Phone.press(Play.SOFT_R);
		assertEquals(AssCanvas.GAME_WIN, c.gamestate);
		Play.until("frame 111", () -> c.timecount > 110);
		Phone.press(Play.SOFT_R);
		Play.state(AssCanvas.GAME_MAIN);
	}
}
