package com.brideren.assassinate;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played by keys on one phone, in name order: the story, a ledge, a leap and a door, a
 * card door, game over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	static AssCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		c = Play.start("memory");
	}

	@Test
	public void a_newGameThroughStory() throws Exception {
		Play.mainItem(AssCanvas.MAIN_START);
		Play.state(AssCanvas.GAME_TALK);
		// The story stops on its last line until a key.
		Play.until("the last line", () -> c.timecount == 40);
		Phone.sleep(200);
		assertEquals(40, c.timecount);
		Phone.press(Play.FIRE);
		Play.state(AssCanvas.GAME_GAMING);
		assertEquals(0, AssCanvas.screenIdx);
		assertEquals(40, c.assassin.x);
		assertEquals(112, c.assassin.y);
		assertEquals(3, c.assassin.HP);
		assertEquals(3, c.assassin.dart);
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, c.itemCount);
	}

	@Test
	public void b_walkThroughDoor() throws Exception {
		Play.walk(Play.RIGHT);
		// The first hint shows at the ledge's end, and the next key only dismisses it.
		assertTrue(AssCanvas.isIntro);
		assertEquals("按上或2键跳跃", c.tempString);
		Play.walk(Play.UP);
		assertFalse(AssCanvas.isIntro);
		assertTrue(Play.at(0, 5, 7));
		Play.walk(Play.RIGHT);
		Play.walk(Play.RIGHT);
		assertTrue(Play.at(0, 7, 10));
		// Under the ledge UP grabs it, DOWN drops back and UP climbs; from its edge UP leaps down.
		Play.until("the standing pose", () -> c.assassin.imageIdx == 0);
		Play.walk(Play.LEFT);
		Play.hang();
		assertTrue(Play.at(0, 7, 8));
		Phone.press(Play.DOWN);
		assertTrue(Play.at(0, 7, 10));
		Play.hang();
		Phone.press(Play.UP);
		Play.walk(Play.RIGHT);
		assertTrue(Play.at(0, 6, 7));
		Play.walk(Play.UP);
		assertTrue(Play.at(0, 8, 10));
		for (int i = 0; i < 2; i++) {
			Play.walk(Play.RIGHT);
		}
		assertTrue(Play.at(0, 10, 10));
		Phone.press(Play.RIGHT);
		Play.state(AssCanvas.GAME_CHANGE);
		Play.arrive(2);
		assertTrue(Play.at(2, 0, 10));
	}

	@Test
	public void c_cardDoor() throws Exception {
		Play.put(9, 10);
		Phone.press(Play.STAR);
		assertEquals("没有开此门的磁卡!", c.tempString);
		assertEquals(AssCanvas.GAME_GAMING, c.gamestate);
		c.itemCount[2] = 1;
		Phone.press(Play.STAR);
		Play.arrive(3);
		assertTrue(Play.at(3, 1, 10));
		assertEquals(0, c.itemCount[2]);
		assertEquals(1, c.doorState);
	}

	@Test
	public void d_gameOverRetryAndMenu() throws Exception {
		// A type-14 cell of screen 3 kills; retry goes back to its checkpoint, screen 3.
		Play.put(5, 10);
		Play.state(AssCanvas.GAME_OVER);
		Play.until("the choice", () -> c.timecount < 10);
		Phone.press(Play.SOFT_L);
		Play.arrive(3);
		assertTrue(Play.at(3, 1, 10));
		assertEquals(3, c.assassin.HP);
		assertEquals(3, c.rmsValues[0]);
		assertEquals(1, c.rmsValues[2]);
		// The door once opened lets the assassin through without a card.
		Play.walk(Play.STAR);
		Play.arrive(2);
		assertTrue(Play.at(2, 9, 10));
		// Screen 2's falling spikes kill in the end; its checkpoint is 0.
		Play.put(5, 10);
		Play.state(AssCanvas.GAME_OVER);
		Phone.press(Play.SOFT_R);
		Play.state(AssCanvas.GAME_MAIN);
		assertEquals(0, c.rmsValues[0]);
	}
}
