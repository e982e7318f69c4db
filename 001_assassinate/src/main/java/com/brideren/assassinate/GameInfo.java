package com.brideren.assassinate;

/**
 * 001's names for the world and animation tables that GameData holds, plus what GameData lacks:
 * the starting copy of the enemy table and the cuts of 001's menucell.png. The static tables
 * carry progress across the short-lived GameInfo objects.
 */
public class GameInfo extends GameData {
	static byte[][] mapEnemy = stageTable;
	// Deep copy of mapEnemy as it starts. initGame copies it back at each new game or continue.
	static byte[][] mapEnemyTag = new byte[mapEnemy.length][];
	static {
		for (int i = 0; i < mapEnemy.length; i++) {
			mapEnemyTag[i] = new byte[mapEnemy[i].length];
			System.arraycopy(mapEnemy[i], 0, mapEnemyTag[i], 0, mapEnemy[i].length);
		}
	}
	static byte[][] mapGoods = chestTable;
	byte[][] mapDoor = eventTable;
	// Move bits per cell, rows bottom-up: [screen][10 - row][col].
	int[][][] mapState = new LevelData().collisionMaps;
	String[] mapIntroStr = keyHintTexts;
	byte[] mapIntroPos = actionTable;
	// menuCellImg[i] is the cut (menuX[i], menuY[i], menuW[i], menuH[i]) of menucell.png: 0-2 fire,
	// 3-6 status bar, 7 portrait, 8-9 HP, 10 "x", 11-20 digits 0-9, 21 dart, 22 dagger, 23 menu
	// header, 24-32 frame, 33-35 highlight, 36-38 items, 40 scroll arrow.
	int[] menuX = { 128, 138, 148, 64, 0, 16, 32, 80, 128, 139, 150, 0, 6, 12, 18, 24, 30, 36, 42, 48, 54, 64, 88, 0, 0, 16, 32, 48, 80, 96, 112, 128, 144, 160, 0, 16, 32, 48, 128, 144, 160 };
	int[] menuY = { 0, 0, 0, 0, 0, 0, 0, 0, 16, 16, 16, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 84, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 48, 48, 48, 48, 48, 48, 48 };
	int[] menuW = { 10, 10, 10, 16, 16, 16, 32, 34, 11, 11, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 24, 24, 80, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 12 };
	int[] menuH = { 16, 16, 16, 16, 32, 32, 32, 30, 9, 9, 7, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 10, 10, 32, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 7 };
	int[][] spiritX = xOffsetTable;
	int[][] spiritY = yOffsetTable;
	int[][] spiritW = spriteWidthTable;
	int[][] spiritH = spriteHeightTable;
	byte[] SPIRIT_SPEED = speedTable;
	byte[][] ACTION_STANDL = idleFrameTable;
	byte[] ACTION_STANDR = startIndex;
	byte[][] ACTION_MOVEL = jumpTable;
	byte[][] ACTION_MOVER = branchTable;
	byte[][] ACTION_DAMAGED = pairTable;
	byte[][] ACTION_DEAD = tryTable;
	byte[][] ACTION_STANDATTACK = groupTable;
	byte[] ACTION_MOVEDOWN = codeA;
	byte[] ACTION_SQUATDOWN = codeB;
	byte[] ACTION_SQUATMOVE = codeC;
	byte[] ACTION_INDOOR = codeD;
	byte[] ACTION_ONSTAIRS = codeE;
	byte[] ACTION_JUMP = codeF;
	byte[] ACTION_JUMPDOWN = codeG;
	byte[] ACTION_CLAW2 = codeH;
	byte[] ACTION_CLAW1 = codeI;
	byte[] ACTION_CLIMB = codeJ;
	byte[] ACTION_UPCLAW = codeK;
	byte[] ACTION_RUNL = pathA;
	byte[] ACTION_RUNR = pathB;
	byte[] ACTION_STOPL = pairA;
	byte[] ACTION_STOPR = pairB;
	byte[] ACTION_SQUATATTACK = flagsA;
	byte[] ACTION_STANDTHROW = flagsB;
	byte[] ACTION_SQUATTHROW = flagsC;
}
