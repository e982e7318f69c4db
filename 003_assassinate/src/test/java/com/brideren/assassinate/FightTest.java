/*
 * Plays 003 through keys using Play's helpers and checks the results in AssCanvas, Spirit and
 * GameInfo's static tables. The tests cover stabs, pulling a guard down, the pistol, alerted
 * guards, the traps, the bombs and the win. diesAndContinues lets a test go on from the checkpoint
 * after each trap kills the heroine.
 */
package com.brideren.assassinate;

import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs of fighting, the traps, the bombs and the win, by keys. */
public class FightTest extends Play {

	/** Dies where she is; game over, then continue at the checkpoint. */
	private static void diesAndContinues(String how) throws Exception {
		// HP is read only once game over is reached, and how names the cause in the failure
		// message.
		waitState(AssCanvas.GAME_OVER);
		assertEquals(how, 0, her().HP);
		gameOverThenContinue();
	}

	@Test
	public void stabPullDownAndThePistol() throws Exception {
		load(2);
		Spirit guard = c.enemy[0];
		walkTo(6);
		assertFalse("the yard's guard walks away unaware", guard.foundEnemy);
		Phone.press(FIRE);
		until("a stab from behind", () -> her().state == Spirit.STANDATTACK);
		// The type byte of screen 2's first enemy record becomes -1, as GameInfo lays out 6 bytes
		// per enemy with the type first.
		until("the guard to be kept dead", () -> GameInfo.mapEnemy[2][0] == -1);

		downToTheCellar();
		keys(DOWN, 9);
		assertEquals("down the ladder to the cellar's floor", 10, row());
		// A turn taken while she still holds the ladder's pose leaves her turned but not standing.
		until("her to stand at the ladder's foot", () -> her().state == Spirit.STANDL);
		Spirit rope = c.enemy[1];
		key(LEFT);
		// ONE chooses item 1 and THREE uses it, after which itemCount[1] falls to 0.
		key(ONE);
		assertEquals("'1' chooses the pistol", 1, c.nowItem);
		key(THREE);
		assertEquals(0, AssCanvas.itemCount[1]);
		until("the dart to kill the rope guard", () -> rope.isDead);
		until("the block to rest", () -> AssCanvas.stab[0] == 0);

		walkTo(2);
		keys(UP, 3);
		// Three UP presses from the floor put her at row 7.
		assertEquals("on the ladder under the guard on the ledge", 7, row());
		// enemy[0] is read again now because the array was refilled for the cellar.
		Spirit ledge = c.enemy[0];
		Phone.press(FIRE);
		until("the guard to be pulled down", () -> ledge.state == Spirit.PULLDOWN);
		until("the pulled guard to die", () -> ledge.isDead);
		// Byte 2 is the first record's floor row, now 10 where GameInfo's template had 6, so the
		// body lies on the cellar floor.
		until("his body on the floor", () -> GameInfo.mapEnemy[3][2] == 10);
	}

	@Test
	public void alertedGuardThrowerTrapsAndTrapdoor() throws Exception {
		load(2);
		Spirit guard = c.enemy[0];
		walkTo(3);
		until("the guard to see her", () -> guard.foundEnemy);
		assertTrue(c.isAlert);
		key(RIGHT);
		until("a blow", () -> her().HP < 3);
		// The blow takes HP from 3 to 2.
		assertEquals("a blow costs one", 2, her().HP);

		downToTheCellar();
		place(3, 6, 1);
		Phone.press(RIGHT);
		until("the trapdoor to drop her", () -> her().state == Spirit.FLOORDOWN);
		until("the floor below", () -> row() == 10 && idle());
		// The trapdoor drops her to row 10 without killing her.
		assertTrue("a fall, not a kill", her().HP > 0);

		toMainMenu();
		load(10);
		place(3, 10, 1);
		walkTo(4);
		diesAndContinues("the hall's spikes");
		place(8, 10, 1);
		AssCanvas.laser2[5] = 1;
		diesAndContinues("the hall's laser");

		intoTheLockRoom();
		assertEquals(14, AssCanvas.screenIdx);
		place(1, 10, 1);
		AssCanvas.laser[7] = 1;
		diesAndContinues("the lock room's swaying laser");
		intoTheLockRoom();
		place(5, 10, 1);
		AssCanvas.stab[3] = 30;
		diesAndContinues("the lock room's falling blocks");
		intoTheLockRoom();
		place(4, 10, -1);
		until("the thrower's dart", () -> AssCanvas.dartData[3] == -1);
		diesAndContinues("the thrower's dart");
	}

	@Test
	public void bombOpensTheSafeAndTheLockedDoor() throws Exception {
		load(10, 2);
		place(9, 10, 1);
		use(2);
		assertEquals("a bomb at the safe", 1, AssCanvas.itemCount[2]);
		walkTo(10);
		// mapLock[10] changes from -1 (locked safe) to -5 (no lock) at the blast.
		until("the blast", () -> GameInfo.mapLock[10] == -5);
		walkTo(9);
		search();
		// The open safe yields item 4.
		assertEquals("the safe is open", 1, AssCanvas.itemCount[4]);

		intoTheLockRoom();
		Spirit thrower = c.enemy[0];
		place(4, 10, 1);
		use(1);
		until("the dart to kill the thrower", () -> thrower.isDead);

		place(8, 10, 1);
		key(UP);
		// UP at a locked door shows the message instead of opening it.
		assertEquals("门是锁着的！", c.tempString);
		Phone.press(FIRE);
		use(2);
		assertEquals("a bomb at the door", 0, AssCanvas.itemCount[2]);
		walkTo(9);
		// The lock room's lock changes from 1, the locked door record, to -5.
		until("the blast", () -> GameInfo.mapLock[14] == -5);
		door(UP);
		assertEquals("through the blown door", 26, AssCanvas.screenIdx);
	}

	@Test
	public void theWinOnScreen26() throws Exception {
		load(10);
		intoTheLockRoom();
		// The lock is cleared directly so the test reaches screen 26 without a bomb.
		GameInfo.mapLock[14] = -5;
		place(8, 10, 1);
		door(UP);
		assertEquals(26, AssCanvas.screenIdx);
		walkTo(3);
		key(FIRE);
		until("the guard to die", () -> c.enemy[0].isDead);
		walkTo(9);
		search();
		assertEquals("摧毁武器系统!", c.tempString);
		waitState(AssCanvas.GAME_WIN);
		Phone.press(SOFT_RIGHT);
		assertEquals("the win screen waits", AssCanvas.GAME_WIN, c.gamestate);
		// The first SOFT_RIGHT is ignored until timecount passes 110.
		until("the win screen to take keys", () -> c.timecount > 110);
		Phone.press(SOFT_RIGHT);
		waitState(AssCanvas.GAME_MAIN);
	}
}
