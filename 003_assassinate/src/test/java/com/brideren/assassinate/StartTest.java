/*
 * Tests the main menu with RMS in files under a temporary home folder, so that a restart of the
 * MIDlet reads what the last run saved. It uses Play's helpers through a static import and sets
 * Play.c itself instead of extending Play. A test may end the MIDlet, so before each test the
 * MIDlet is restarted if needed, and the game is brought to the main menu.
 */
package com.brideren.assassinate;

import static com.brideren.assassinate.Play.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the main menu, with RMS kept in files so that a restart reads the saves. */
public class StartTest {

	@BeforeClass
	public static void startThePhone() throws Exception {
		// Unlike Play.start, this does not wait for the main menu. toMainMenu in onTheMainMenu
		// first waits out the logo states.
		Phone.start(176, 208, "file");
		c = (AssCanvas) Phone.current();
	}

	@Before
	public void onTheMainMenu() throws Exception {
		// A null context means an earlier test exited. restart() starts the MIDlet again with the
		// same arguments and home folder, and waits for the main menu.
		if (MIDletBridge.getMIDletContext(c.assMIDlet) == null) {
			restart();
		}
		toMainMenu();
	}

	@Test
	public void logosLeadToTheMainMenu() throws Exception {
		exitByTheMenu();
		// Phone.restart is used instead of Play.restart, which would wait for the main menu and
		// miss the logos.
		Phone.restart();
		c = (AssCanvas) Phone.current();
		waitState(AssCanvas.GAME_LOGO1, 3000);
		// Twenty ticks are 1.2 s, which is still inside the first logo.
		ticks(20);
		assertEquals("the first logo lasts 40 ticks", AssCanvas.GAME_LOGO1, c.gamestate);
		waitState(AssCanvas.GAME_LOGO2);
		assertNotNull(c.logoImg);
		assertNotNull(c.boxImg);
		waitState(AssCanvas.GAME_MAIN);
		assertNull("the logo images are freed", c.logoImg);
		assertNotNull("the main menu's background", c.splashImg);
		assertEquals("开始游戏", c.strGameMain[c.tempIdx]);
	}

	@Test
	public void helpAndAboutFromTheMainMenu() throws Exception {
		mainMenu(AssCanvas.MAIN_HELP);
		waitState(AssCanvas.GAME_HELP);
		// The last page is the number of lines divided by HELP_LINE, rounded down. For example, 25
		// lines at 8 a page give page 3. Two extra DOWNs check that paging stops there.
		int last = c.strGameHelp.length / AssCanvas.HELP_LINE;
		for (int i = 0; i < last + 2; i++) {
			Phone.press(DOWN);
		}
		assertEquals("DOWN pages to the last page and stops", last, c.tempIdx);
		Phone.press(UP);
		assertEquals(last - 1, c.tempIdx);
		Phone.press(SOFT_RIGHT);
		waitState(AssCanvas.GAME_MAIN);

		mainMenu(AssCanvas.MAIN_ABOUT);
		waitState(AssCanvas.GAME_ABOUT);
		Phone.press(DOWN);
		assertEquals("the about text has one page", 0, c.tempIdx);
		Phone.press(SOFT_RIGHT);
		waitState(AssCanvas.GAME_MAIN);
	}

	@Test
	public void soundOffIsKeptAcrossARestart() throws Exception {
		assertTrue("sound is on by default", c.canSound);
		mainMenu(AssCanvas.MAIN_SET);
		waitState(AssCanvas.GAME_SET);
		Phone.press(LEFT);
		assertFalse(c.canSound);
		Phone.press(SOFT_LEFT);
		waitState(AssCanvas.GAME_MAIN);
		assertEquals("the setting is saved", 0, c.rmsValues[1]);

		exitByTheMenu();
		restart();
		// The setting came back from the file store, since this restart makes a new canvas.
		assertFalse("the saved setting holds after a restart", c.canSound);

		mainMenu(AssCanvas.MAIN_SET);
		waitState(AssCanvas.GAME_SET);
		// The sound is turned back on, here leaving with FIRE, so that the saved setting is as
		// this test found it.
		Phone.press(RIGHT);
		Phone.press(FIRE);
		waitState(AssCanvas.GAME_MAIN);
		exitByTheMenu();
		restart();
		assertTrue(c.canSound);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		exitByTheMenu();
		// The canvas object outlives the MIDlet, so its fields can still be read after the exit.
		assertFalse("the tick loop stops", c.RunGame);
		assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(c.assMIDlet));
	}

	private static void exitByTheMenu() throws Exception {
		// Phone.press would fail on its release, because current() has nothing to send it to. The
		// key is only held, and the test then waits for the MIDlet's context to disappear.
		waitState(AssCanvas.GAME_MAIN);
		while (c.tempIdx != AssCanvas.MAIN_EXIT) {
			Phone.press(DOWN);
		}
		// The MIDlet is gone once the key is handled, so there is no canvas to release it on.
		Phone.hold(FIRE);
		until("the MIDlet to end", () -> MIDletBridge.getMIDletContext(c.assMIDlet) == null);
	}
}
