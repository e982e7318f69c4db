package com.brideren.assassinate;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of the main menu, on one phone whose RMS lives in files, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static AssCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		c = Play.start("file");
	}

	@Test
	public void a_logosToMainMenu() throws Exception {
		// The menu came after the second logo, which has let its images go.
		assertEquals(AssCanvas.GAME_LOGO2, c.laststate);
		assertNull(c.logoImg);
		assertNotNull(c.splashImg);
		final int t = c.timecount;
		Play.until("the menu's fire to burn on", () -> c.timecount != t);
	}

	@Test
	public void b_continueGreyedWithoutSave() throws Exception {
		assertEquals(0, c.rmsValues[0]);
		assertTrue(Play.grey(172, 190) > 200);
		Phone.press(Play.DOWN);
		assertEquals(AssCanvas.MAIN_RETURN, c.tempIdx);
		int g = Play.grey(172, 190);
		assertTrue(g > 100 && g <= 0x99);
		Phone.press(Play.FIRE);
		Phone.sleep(300);
		assertEquals(AssCanvas.GAME_MAIN, c.gamestate);
	}

	@Test
	public void c_helpAndAbout() throws Exception {
		Play.mainItem(AssCanvas.MAIN_HELP);
		Play.state(AssCanvas.GAME_HELP);
		for (int i = 0; i < 5; i++) {
			Phone.press(Play.DOWN);
		}
		// 37 lines, 10 a page: the last page is 3.
		assertEquals(3, c.tempIdx);
		Phone.press(Play.UP);
		assertEquals(2, c.tempIdx);
		Phone.press(Play.SOFT_R);
		Play.state(AssCanvas.GAME_MAIN);
		Play.mainItem(AssCanvas.MAIN_ABOUT);
		Play.state(AssCanvas.GAME_ABOUT);
		Phone.press(Play.DOWN);
		assertEquals(0, c.tempIdx);
		Phone.press(Play.SOFT_R);
		Play.state(AssCanvas.GAME_MAIN);
	}

	@Test
	public void d_settingsSoundOff() throws Exception {
		assertTrue(c.canSound);
		assertNotNull(c.nowMusic);
		Play.mainItem(AssCanvas.MAIN_SET);
		Play.state(AssCanvas.GAME_SET);
		Phone.press(Play.LEFT);
		assertFalse(c.canSound);
		Phone.press(Play.RIGHT);
		Phone.press(Play.RIGHT);
		Phone.press(Play.SOFT_L);
		Play.state(AssCanvas.GAME_MAIN);
		assertFalse(c.canSound);
		assertEquals(0, c.rmsValues[1]);
	}

	@Test
	public void e_exitThenRestartKeepsSoundOff() throws Exception {
		// The menu wraps: UP from the first item reaches 退出游戏.
		while (c.tempIdx != 0) {
			Phone.press(Play.DOWN);
		}
		Phone.press(Play.UP);
		assertEquals(AssCanvas.MAIN_EXIT, c.tempIdx);
		// Exit ends the MIDlet inside the key press, so the key is not released.
		Phone.hold(Play.FIRE);
		Play.until("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Play.midlet) == null);
		assertFalse(c.RunGame);
		c = Play.restart();
		assertFalse(c.canSound);
		assertNull(c.nowMusic);
	}
}
