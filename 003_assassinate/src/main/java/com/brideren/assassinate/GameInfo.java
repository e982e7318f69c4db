package com.brideren.assassinate;

/**
 * World and animation data. The statics mapEnemy, mapGoods and mapLock hold the running game and
 * are filled from a new instance's templates at each new game, so every instance builds its
 * arrays afresh. Rows of screens that no door leads to are null.
 * <p>
 * The world: 0 street (start; spikes to jump) -&gt; 2 yard (checkpoint; the bundle) -&gt; ladder
 * down to 3 cellar -&gt; door to 10 hall (checkpoint; a bar over spikes; the safe) -&gt; 14 lock
 * room (the locked door) -&gt; 26 weapon room (the win).
 */
public class GameInfo extends GameData {

	// starting lock per screen: -5 none, -1 locked safe, >= 0 the locked door record
	static byte[] terMapLock = {-5, -5, -5, -5, -5, -5, -5, -5, -5, -5, -1, -5, -5, -5, 1, -5, -5,
			-5, -5, -5, -5, -5, -5, -5, -5, -5, -5};
	static byte[] mapLock = new byte[terMapLock.length];
	static byte[][] mapEnemy;
	static byte[][] mapGoods;

	// 6 bytes each, enemies (types 1-4) first: type, column, floor row, patrol left, patrol right,
	// facing. Traps (types 5-11) follow with their own fields.
	byte[][] terMapEnemy = {
			new byte[] {}, // 0
			null, // 1
			new byte[] {1, 6, 10, 4, 8, 1}, // 2
			new byte[] {3, 2, 6, 2, 2, -1,  2, 4, 10, 3, 7, -1,  5, 6, 1, 9, 7, 0,  6, 4, 6, 0, 0, 0}, // 3
			null, null, null, null, null, null, // 4-9
			new byte[] {8, 4, 10, -1, 3, 3,  11, 8, 9, 1, 60, 0}, // 10
			null, null, null, // 11-13
			new byte[] {4, 7, 10, 7, 9, 1,  9, 5, 1, 0, 9, 2,  10, 1, 9, 3, 2, 60}, // 14
			null, null, null, null, null, null, null, null, null, null, null, // 15-25
			new byte[] {2, 3, 10, 2, 5, 1,  7, 6, 10, 0, 7, 6}, // 26
	};

	// 3 bytes each: type, column, floor row
	byte[][] terMapGoods = {
			null, null, // 0-1
			new byte[] {5, 2, 10,  0, 7, 10}, // 2
			new byte[] {2, 0, 6,  3, 8, 10}, // 3
			null, null, null, null, null, null, // 4-9
			new byte[] {4, 9, 10,  1, 8, 10}, // 10
			null, null, null, // 11-13
			new byte[] {2, 4, 10}, // 14
			null, null, null, null, null, null, null, null, null, null, null, // 15-25
			new byte[] {1, 9, 10}, // 26
	};

	// 8 bytes each: own index, kind, column, floor row, target screen, target door, column and
	// floor row where she stands at this door
	byte[][] mapDoor = {
			new byte[] {0, 2, 10, 10, 2, 0, 10, 10,  1, 3, 6, 10, 0, 0, 6, 10}, // 0
			null, // 1
			new byte[] {0, 2, 0, 10, 0, 0, 0, 10,  1, 0, 9, 11, 3, 0, 9, 10}, // 2
			new byte[] {0, 0, 9, 0, 2, 1, 9, 1,  1, 1, 0, 10, 10, 0, 0, 10}, // 3
			null, null, null, null, null, null, // 4-9
			new byte[] {0, 1, 0, 10, 3, 1, 0, 10,  1, 2, 10, 10, 14, 0, 10, 10}, // 10
			null, null, null, // 11-13
			new byte[] {0, 2, 0, 10, 10, 1, 0, 10,  1, 1, 8, 10, 26, 0, 8, 10}, // 14
			null, null, null, null, null, null, null, null, null, null, null, // 15-25
			new byte[] {0, 1, 0, 10, 14, 1, 0, 10}, // 26
	};

	// [screen][10 - floor row][column]: the actions allowed in each cell
	int[][][] mapState = {
			{ // 0
				{0x507, 0x500507, 0x500507, 0x500507, 0x500507, 0x500d07, 0x500507, 0xd00507,
				 0x500507, 0x500507, 0x500007}, // floor row 10
				new int[11], // floor row 9
				new int[11], // floor row 8
				new int[11], // floor row 7
				new int[11], // floor row 6
				new int[11], // floor row 5
				new int[11], // floor row 4
				new int[11], // floor row 3
				new int[11], // floor row 2
				new int[11], // floor row 1
				new int[11], // floor row 0
			},
			null, // 1
			{ // 2
				{0x507, 0x500507, 0x500507, 0x500507, 0x500507, 0x500507, 0x500507, 0x500507,
				 0x500507, 0x50050d, 0x500007}, // floor row 10
				new int[11], // floor row 9
				new int[11], // floor row 8
				new int[11], // floor row 7
				new int[11], // floor row 6
				new int[11], // floor row 5
				new int[11], // floor row 4
				new int[11], // floor row 3
				new int[11], // floor row 2
				new int[11], // floor row 1
				new int[11], // floor row 0
			},
			{ // 3
				{0x507, 0x500507, 0x500517, 0x500507, 0x500507, 0x500507, 0x500507, 0x500507,
				 0x500507, 0x500517, 0x500007}, // floor row 10
				{0, 0, 0x18, 0, 0, 0, 0, 0, 0, 0x18, 0}, // floor row 9
				{0, 0, 0x18, 0, 0, 0, 0, 0, 0, 0x18, 0}, // floor row 8
				{0, 0, 0x18, 0, 0, 0, 0, 0, 0, 0x18, 0}, // floor row 7
				{0x507, 0x500507, 0x50050d, 0x500507, 0x500507, 0x500207, 0, 0, 0, 0x18, 0},
				 // floor row 6
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0x18, 0}, // floor row 5
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0x18, 0}, // floor row 4
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0x18, 0}, // floor row 3
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0x18, 0}, // floor row 2
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0x18, 0}, // floor row 1
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0x18, 0}, // floor row 0
			},
			null, null, null, null, null, null, // 4-9
			{ // 10
				{0x507, 0x500507, 0x500507, 0x500527, 0x500527, 0x500527, 0x500527, 0x500527,
				 0x500507, 0x500507, 0x500007}, // floor row 10
				{0, 0, 0, 0x20040, 0x20020040, 0x20020040, 0x20020040, 0x20000040, 0, 0, 0},
				 // floor row 9
				new int[11], // floor row 8
				new int[11], // floor row 7
				new int[11], // floor row 6
				new int[11], // floor row 5
				new int[11], // floor row 4
				new int[11], // floor row 3
				new int[11], // floor row 2
				new int[11], // floor row 1
				new int[11], // floor row 0
			},
			null, null, null, // 11-13
			{ // 14
				{0x507, 0x500507, 0x508007, 0, 0x8000507, 0x500507, 0x500507, 0x500507, 0x500507,
				 0x500507, 0x500007}, // floor row 10
				new int[11], // floor row 9
				{0, 0, 0, 0x200207, 0, 0, 0, 0, 0, 0, 0}, // floor row 8
				new int[11], // floor row 7
				new int[11], // floor row 6
				new int[11], // floor row 5
				new int[11], // floor row 4
				new int[11], // floor row 3
				new int[11], // floor row 2
				new int[11], // floor row 1
				new int[11], // floor row 0
			},
			null, null, null, null, null, null, null, null, null, null, null, // 15-25
			{ // 26
				{0x507, 0x500507, 0x500507, 0x500507, 0x500507, 0x500507, 0x500507, 0x500507,
				 0x500507, 0x500507, 0x500007}, // floor row 10
				new int[11], // floor row 9
				new int[11], // floor row 8
				new int[11], // floor row 7
				new int[11], // floor row 6
				new int[11], // floor row 5
				new int[11], // floor row 4
				new int[11], // floor row 3
				new int[11], // floor row 2
				new int[11], // floor row 1
				new int[11], // floor row 0
			},
	};

	String[] mapIntroStr = {"按左右键行走", "按上键跳过陷坑", "按#键调查"};
	// screen, column, floor row of each message
	byte[] mapIntroPos = {0, 2, 10,  0, 5, 10,  2, 2, 10};

	// source rectangles in menucell.png of menuCellImg[0..44]
	int[] menuX = {150, 156, 162, 168, 0, 16, 32, 48, 0, 10, 20, 0, 6, 12, 18, 24, 30, 36, 42, 48,
			54, 174, 26, 96, 0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 60, 72, 84, 96,
			180, 108, 116, 126, 136};
	int[] menuY = {72, 72, 72, 72, 0, 0, 0, 0, 48, 48, 48, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
			72, 48, 0, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 72, 72, 72, 72, 72, 72, 72,
			72, 72};
	int[] menuW = {4, 4, 4, 4, 16, 16, 16, 41, 10, 10, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 20, 80,
			16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 12, 12, 12, 12, 4, 8, 10, 10, 10};
	int[] menuH = {4, 4, 4, 4, 32, 32, 32, 30, 9, 9, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 14, 32, 16,
			16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 12, 12, 12, 12, 4, 5, 10, 10, 10};

	// [style][frame] source rectangles in 0.png (heroine), 1.png and 2.png (enemies)
	int[][] spiritX = {
			{0, 24, 48, 72, 96, 120, 144, 168, 192, 216, 240, 264, 288, 312, 336, 360, 0, 24, 48,
			 72, 96, 120, 144, 168, 192, 216, 240, 264, 288, 312, 336, 360, 0, 24, 48, 72, 96, 120,
			 144, 168, 192, 216, 240, 264, 288, 312, 336, 360, 0, 24, 48, 72, 96, 120, 144, 168,
			 192, 216, 240, 264, 288, 312, 336, 360, 0, 24, 48, 72, 96, 120, 144, 168, 192, 216,
			 240, 264},
			{0, 24, 48, 72, 96, 120, 144, 168, 192, 0, 24, 48, 72, 96, 120, 144, 168, 192},
			{0, 24, 48, 72, 96, 120, 144, 168, 192, 0, 24, 48, 72, 96, 120, 144, 168, 192}};
	int[][] spiritY = {
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
			 32, 32, 32, 32, 32, 32, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
			 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 128, 128, 128, 128,
			 128, 128, 128, 128, 128, 128, 128, 128},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 32, 32, 32, 32, 32, 32, 32, 32},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 32, 32, 32, 32, 32, 32, 32, 32}};
	int[][] spiritW = {
			{14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 20, 14, 14, 14, 14,
			 14, 8, 8, 8, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 18, 18, 16, 16, 16, 16, 16,
			 16, 16, 14, 12, 24, 8, 14, 14, 14, 14, 14, 14, 14, 12, 12, 12, 12, 12, 14, 14, 14, 14,
			 14, 14, 14, 14, 14, 2, 2, 6, 14, 12},
			{16, 16, 16, 16, 16, 16, 18, 18, 18, 20, 20, 20, 20, 16, 16, 16, 16, 24},
			{16, 16, 16, 16, 16, 16, 18, 18, 18, 20, 20, 20, 20, 16, 16, 16, 16, 24}};
	int[][] spiritH = {
			{26, 26, 26, 26, 26, 26, 26, 26, 20, 26, 26, 26, 26, 26, 26, 26, 26, 14, 22, 26, 20, 26,
			 26, 8, 8, 8, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 16, 16, 16, 16, 16, 16, 16,
			 16, 16, 20, 30, 8, 2, 26, 26, 26, 26, 26, 26, 26, 30, 30, 30, 30, 30, 26, 26, 26, 26,
			 26, 26, 26, 26, 26, 12, 20, 6, 26, 12},
			{28, 28, 28, 28, 28, 28, 20, 20, 20, 28, 28, 28, 28, 28, 28, 28, 28, 8},
			{28, 28, 28, 28, 28, 28, 20, 20, 20, 28, 28, 28, 28, 28, 28, 28, 28, 8}};

	// px per walk frame: the heroine, then the two enemy styles
	byte[] SPIRIT_SPEED = {8, 2, 4};

	// Frame sequences by style: [0] the heroine (frames face right), [1] and [2] the enemies
	// (frames face left; 17 is the body).
	byte[][] ACTION_STANDL = {
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 1, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
	byte[] ACTION_STANDR = startIndex;
	byte[][] ACTION_MOVEL = jumpTable;
	byte[][] ACTION_MOVER = {{5, 0}, {1, 2, 3, 4}, {1, 2, 3, 4}};
	byte[][] ACTION_DAMAGED = {{15, 15}, {5}, {5}};
	byte[][] ACTION_DEAD = {{15, 15, 36, 17, 17, 48, 48, 48, 48}, {5, 6, 7, 8, 17}, {5, 6, 7, 8,
			17}};
	byte[][] ACTION_STANDATTACK = {{21, 21, 33, 33, 21}, {9, 10, 11, 11, 12, 12}, {9, 10, 11, 12,
			12, 10}};
	byte[][] ACTION_ROPE = {{0}, {14}, {14, 15, 15, 14}};
	byte[][] ACTION_ONE = {{0}, {16, 16, 16, 16}, {16}};

	// the heroine only: her basic moves are GameData's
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
	byte[] ACTION_UPPOLE = {58, 59, 57};
	byte[] ACTION_DOWNPOLE = {59, 58};
	byte[] ACTION_STANDTHROWBUN = {62, 63, 63, 62};
	byte[] ACTION_POLEMOVE = {60, 61, 60, 61, 60, 61, 60, 57};
	byte[] ACTION_PULL = {64, 64, 29};

	// enemy style 2 only
	byte[] ACTION_PULLDOWN = {5, 6, 7, 8, 17};
}
