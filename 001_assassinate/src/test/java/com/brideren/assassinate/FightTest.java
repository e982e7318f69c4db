package com.brideren.assassinate;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Screen 20, reached by 读取进度 with its number set as the save, in name order: a door and
 * back, a fight, a dart at the edge, the door and back past the body, the card found with '#',
 * and a new start that brings both back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

	static AssCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		c = Play.start("memory");
		c.rmsValues[0] = 20;
		Play.resume();
	}

	@Test
	public void a_goodsStayOnTheirScreen() throws Exception {
		assertTrue(Play.at(20, 1, 10));
		Play.walk(Play.UP);
		Play.arrive(1);
		assertArrayEquals(new byte[] { 2, 8, 10 }, GameInfo.mapGoods[20]);
		assertEquals(0, GameInfo.mapGoods[1].length);
		Play.walk(Play.UP);
		Play.arrive(20);
	}

	@Test
	public void b_daggerThenDart() throws Exception {
		final Spirit guard = c.enemy[0];
		assertEquals(104, guard.x);
		// The assassin stands 24 px before the guard, who faces him.
		c.assassin.x = 80;
		guard.direct = -1;
		Play.walk(Play.FIRE);
		assertEquals(1, guard.HP);
		assertFalse(guard.isDead);
		Play.menu(AssCanvas.MENU_WEAPON);
		Phone.press(Play.SOFT_R);
		Play.state(AssCanvas.GAME_GAMING);
		assertTrue(AssCanvas.useDart);
		Play.walk(Play.FIRE);
		Play.until("the guard to die", () -> guard.isDead && c.mapEnemy[0] < 0);
		assertEquals(2, c.assassin.dart);
	}

	@Test
	public void b_dartAtTheRightEdge() throws Exception {
		Play.put(10, 10);
		c.assassin.direct = 1;
		Phone.hold(Play.FIRE);
		Play.until("the throw", () -> c.assassin.dart == 1);
		Phone.sleep(500);
		Phone.release(Play.FIRE);
		Play.walk(Play.LEFT);
		Play.walk(Play.LEFT);
		assertTrue(Play.at(20, 9, 10));
	}

	@Test
	public void b_doorByKeyPastTheBody() throws Exception {
		Play.put(1, 10);
		Play.walk(Play.UP);
		Play.arrive(1);
		Play.walk(Play.RIGHT);
		assertTrue(Play.at(1, 2, 10));
		Play.walk(Play.UP);
		Play.arrive(20);
	}

	@Test
	public void c_poundFindsGoods() throws Exception {
		Play.put(8, 10);
		Phone.press(Play.POUND);
		assertEquals("发现物品 磁卡 x1", c.tempString);
		assertEquals(1, c.itemCount[2]);
		// Taken goods are not found again.
		Play.until("the message to fade", () -> c.goodstimecount == 0);
		Phone.press(Play.POUND);
		assertEquals("未发现任何物品!", c.tempString);
		assertEquals(1, c.itemCount[2]);
	}

	@Test
	public void d_newStartRestoresEnemiesAndGoods() throws Exception {
		Play.menu(AssCanvas.MENU_EXIT);
		Play.state(AssCanvas.GAME_MAIN);
		c.rmsValues[0] = 20;
		Play.resume();
		assertArrayEquals(new byte[] { 2, 6, 10, 1 }, GameInfo.mapEnemy[20]);
		assertFalse(c.enemy[0].isDead);
		assertArrayEquals(new byte[] { 2, 8, 10 }, c.mapGoods);
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, c.itemCount);
	}
}
