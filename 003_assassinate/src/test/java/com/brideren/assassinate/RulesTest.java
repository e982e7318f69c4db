/*
 * Checks the world state that outlasts a screen: guards, locks and goods in GameInfo's static
 * maps, and bombs, spikes and items in AssCanvas's static arrays. It checks how a new game, a
 * continue, a bomb and a screen change keep or reset that state. Tests set some of these fields
 * directly to reach a case quickly, then play on by keys and read the same fields back. Like every
 * Play subclass, they share one in-memory game and end on the main menu.
 */
package com.brideren.assassinate;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the jobs rest on, and the slips mended in AssCanvas. */
public class RulesTest extends Play {

	/** Shoots the yard's guard from the yard's door once he stands at the end of his walk. */
	private static void shootTheYardsGuard() throws Exception {
		// She starts at the yard's door. RIGHT steps her in, and '1' changes the chosen item. '3'
		// waits until the guard stands still and has not seen her. A negative mapEnemy[2][0] is
		// taken as his death being recorded.
		Spirit guard = c.enemy[0];
		key(RIGHT);
		key(ONE);
		until("the guard to stand", () -> guard.state == -1 && !guard.foundEnemy);
		key(THREE);
		until("the guard to be kept dead", () -> GameInfo.mapEnemy[2][0] < 0);
	}

	@Test
	public void aNewGameBringsEveryGuardLockAndGoodsBack() throws Exception {
		load(2);
		shootTheYardsGuard();
		// The lock and goods are spoiled by hand, so that newGame has to put back 1 and 5.
		GameInfo.mapLock[14] = -5;
		GameInfo.mapGoods[2][0] = -1;
		toMainMenu();
		newGame();
		assertEquals("the guard is alive", 1, GameInfo.mapEnemy[2][0]);
		assertEquals("the lock room is locked", 1, GameInfo.mapLock[14]);
		assertEquals("the bundle is back", 5, GameInfo.mapGoods[2][0]);
	}

	@Test
	public void aKilledGuardStaysDeadInHisRoom() throws Exception {
		load(2);
		shootTheYardsGuard();
		// Going down and back up reloads screen 2 from GameInfo. The body has to lie at the column
		// stored in mapEnemy[2][1].
		downToTheCellar();
		door(UP);
		assertEquals(2, AssCanvas.screenIdx);
		Spirit body = c.enemy[0];
		assertTrue(body.isDead);
		assertEquals("drawn as a body", 17, body.imageIdx);
		assertEquals(GameInfo.mapEnemy[2][1], body.x >> 4);
	}

	@Test
	public void continueKeepsTheCheckpointsSave() throws Exception {
		load(10, 1);
		place(9, 10, 1);
		// use(2) lays the one bomb at the safe, and the walk to column 10 takes her out of its
		// cell before the blast.
		use(2);
		walkTo(10);
		until("the blast", () -> GameInfo.mapLock[10] == -5);
		until("the smoke to clear", () -> AssCanvas.bombData[0] == 0);
		walkTo(9);
		search();
		assertEquals(-1, GameInfo.mapGoods[10][0]);

		intoTheLockRoom();
		// Nine potions and a hazard set by hand. gameOverThenContinue then waits for the death
		// this causes.
		AssCanvas.itemCount[0] = 9;
		place(1, 10, 1);
		AssCanvas.laser[7] = 1;
		gameOverThenContinue();
		assertEquals("the lock room saves the hall", 10, AssCanvas.screenIdx);
		assertEquals(0, col());
		assertEquals(3, her().HP);
		// A continue adds a potion and a dart, as gameOverThenContinue shows in PlayTest, but
		// potions already at 9 stay 9. The bomb spent after the checkpoint is not given back.
		assertArrayEquals("potions capped at 9, a dart more, no bomb", new byte[] {9, 2, 0, 1, 1},
				AssCanvas.itemCount);
		assertEquals("the safe stays open", -5, GameInfo.mapLock[10]);
		assertEquals("its goods stay taken", -1, GameInfo.mapGoods[10][0]);
		assertEquals("the lock room stays locked", 1, GameInfo.mapLock[14]);
	}

	@Test
	public void blowingTheLockRoomsDoorDisarmsTheHallsSpikes() throws Exception {
		load(10);
		assertEquals("armed", 1, AssCanvas.stab[0]);
		// The lock room is marked blown by hand. Entering it and coming back reloads the hall with
		// its spikes off.
		GameInfo.mapLock[14] = -5;
		intoTheLockRoom();
		door(LEFT);
		assertEquals(10, AssCanvas.screenIdx);
		assertEquals("disarmed", 0, AssCanvas.stab[0]);
		place(3, 10, 1);
		walkTo(4);
		// Forty ticks are 2.4 s on the spikes with her HP unchanged.
		ticks(40);
		assertEquals("alive on the spikes", 3, her().HP);
	}

	@Test
	public void bombsGoOnlyAtALock() throws Exception {
		load(10, 2);
		// load leaves her at column 0, away from any lock, so the bomb is refused and the count
		// stays 2.
		use(2);
		assertEquals("不能使用炸药", c.tempString);
		assertEquals(2, AssCanvas.itemCount[2]);
		Phone.press(FIRE);

		place(9, 10, 1);
		// use left nowItem at 2, so '3' alone lays the bomb at the safe. She stays in its cell.
		key(THREE);
		assertEquals(1, AssCanvas.bombData[0]);
		until("the blast to kill her in its cell", () -> her().HP == 0);
		assertEquals(-5, GameInfo.mapLock[10]);
	}

	@Test
	public void aBombAtTheSafeOpensItWhenTheGameEnds() throws Exception {
		load(10, 1);
		place(9, 10, 1);
		use(2);
		walkTo(8);
		// The hazard is set by hand so that she dies before the blast, while bombData[1] still
		// counts.
		AssCanvas.laser2[5] = 1;
		until("the laser to kill her", () -> her().HP == 0);
		assertTrue("the bomb has not gone off", AssCanvas.bombData[1] > 0);
		assertEquals(-1, GameInfo.mapLock[10]);
		gameOverThenContinue();
		assertEquals("the pending blast opened the safe", -5, GameInfo.mapLock[10]);
	}

	@Test
	public void aBombLeftBehindBlowsItsOwnRoom() throws Exception {
		load(10, 1);
		place(9, 10, 1);
		use(2);
		assertTrue("the bomb is still ticking", AssCanvas.bombData[1] > 5);
		// She leaves at once while the fuse is above 5. The blast still opens the hall's safe and
		// not the lock room she walks into.
		intoTheLockRoom();
		assertEquals("the safe it lay at is open", -5, GameInfo.mapLock[10]);
		assertEquals("the lock room stays locked", 1, GameInfo.mapLock[14]);
	}

	@Test
	public void theSafesScreenIsDrawnWhole() throws Exception {
		load(10);
		ticks(2);
		Image screen = Image.createImage(176, 208);
		// The screen is painted into a 176×208 image. The one pixel read is at x 8, y 190, and its
		// alpha is masked off before comparing.
		c.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 8, 190, 1, 1);
		assertEquals("the status bar", 0x303040, pixel[0] & 0xffffff);
	}

	@Test
	public void thePotion() throws Exception {
		load(2);
		// After load her HP is 3. The first use gives 5 and the second changes nothing, and both
		// spend a potion, which leaves 1. The third use then tops her up from 4 to 5.
		AssCanvas.itemCount[0] = 3;
		key(THREE);
		assertEquals("+2 below 4", 5, her().HP);
		key(THREE);
		assertEquals("none above 5", 5, her().HP);
		assertEquals("but the potion is used", 1, AssCanvas.itemCount[0]);
		her().HP = 4;
		key(THREE);
		assertEquals("+1 at 4", 5, her().HP);
	}

	@Test
	public void guardsDropTheRopeTrapsOnHer() throws Exception {
		load(2);
		downToTheCellar();
		Spirit rope = c.enemy[1];
		// She faces left at column 6 while the rope guard is put at column 3 facing right, so that
		// he sees her and pulls.
		place(6, 10, -1);
		place(rope, 3, 1);
		until("the guard to pull the rope", () -> rope.state == Spirit.ROPE);
		until("the block to fall", () -> AssCanvas.stab[0] == 1);
		waitState(AssCanvas.GAME_OVER);

		toMainMenu();
		load(10);
		intoTheLockRoom();
		// The lock is marked blown after she has entered, so the screen that UP leads to loads
		// with that mark.
		GameInfo.mapLock[14] = -5;
		place(8, 10, 1);
		door(UP);
		place(7, 10, -1);
		until("the spike bar to rise", () -> AssCanvas.stab[0] > 1);
		waitState(AssCanvas.GAME_OVER);
	}
}
