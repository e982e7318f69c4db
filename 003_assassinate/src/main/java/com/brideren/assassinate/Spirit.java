/*
 * Runs one game character as a frame-driven state machine on a grid of 16-pixel tiles. The
 * constructor maps type to style, and init copies that style's frame tables out of the GameInfo
 * that AssCanvas supplies; style 0 receives most of them. A caller asks for a state through
 * action, which passes it to changeState to set state and a tick budget in timeCount. actionDo is
 * then called once per tick: it counts that budget down, picks imageIdx from the state's table and
 * moves x and y. Several states read AssCanvas.mapData to fall until they reach a ground or stairs
 * tile, consult meetBlock for walls ahead, read AssCanvas.keyPressed, or write the shared
 * projectile, item and flag arrays on AssCanvas.
 */
package com.brideren.assassinate;

public class Spirit
{

	/**
	 * State codes stored in state and switched on by changeState and actionDo. The two standing
	 * codes are negative and the rest are positive, so each code is distinct.
	 */
	static final byte STANDL=-1;
	static final byte STANDR=-2;
	
	static final byte MOVEL=1;
	static final byte MOVER=2;
	
	static final byte AROUND=3;
	static final byte SQUAT=4;
	static final byte TOSQUAT=5;
	static final byte TOSTAND=6;
	static final byte MOVEDOWN=7;
	static final byte SQUATDOWN=13;
	static final byte SQUATMOVE=8;
	
	static final byte INDOOR=10;
	/**
	 * UPSTAIRS and DOWNSTAIRS sit at 10 minus 1 and 10 plus 1, and actionDo depends on that. It
	 * moves y by (state - 10) * 4 per frame, which gives -4 for UPSTAIRS (9) and +4 for DOWNSTAIRS
	 * (11).
	 */
	static final byte UPSTAIRS=9;
	static final byte DOWNSTAIRS=11;
	static final byte JUMP=12;
	static final byte JUMPDOWN=14;
	
	/**
	 * Climb and claw codes start at 50. changeState times each claw code by one of three tables:
	 * ACTION_CLAW2, ACTION_CLAW1 or ACTION_UPCLAW.
	 */
	static final byte CLIMB=50;
	static final byte CLAW23=51;
	static final byte CLAW03=52;
	static final byte CLAW21=53;
	static final byte CLAW13=54;
	static final byte CLAW12=55;
	static final byte CLAW02=56;
	static final byte CLAW20=57;
	static final byte CLAW24=58;
	static final byte CLAW25=59;
	
	static final byte RUNL=18;
	static final byte RUNR=19;
	static final byte STOPL=20;
	static final byte STOPR=21;
	static final byte RUNDOWN=22;
	
	static final byte STANDATTACK=23;
	static final byte SQUATATTACK=24;
	static final byte STANDTHROW=25;
	static final byte SQUATTHROW=26;
	
	static final byte DAMAGED=27;
	static final byte DEAD=28;
	
	static final byte ROPE=29;
	static final byte FLOORDOWN=30;
	static final byte ONPOLE=31;
	static final byte UPPOLE=32;
	static final byte DOWNPOLE=33;
	
	static final byte STANDTHROWBUN=34;
	static final byte STANDTHROWSMOKE=35;
	static final byte POLEMOVE=36;
	static final byte ACTIONONE=37;
	
	static final byte PULL=38;
	static final byte PULLDOWN=39;



/**
 * Sign multiplier for horizontal motion. Every step is written as x += direct * n, so a turn only
 * needs to negate direct.
 */
static final byte DIR_LEFT = -1;
static final byte DIR_RIGHT = 1;

/**
 * Ticks per animation frame. Each timeCount is TIMESFRAME times the frame count, and speedCount
 * wraps at TIMESFRAME * 1. With the value 1, actionDo advances one frame on every tick.
 */
static final byte TIMESFRAME = 1;

/**
 * Frame tables: each element is an image index that actionDo copies into imageIdx, one element per
 * frame. The length of each table sets the matching state's duration in changeState.
 */
byte[] ACTION_STANDL;
/**
 * Single image indices, used for states that show one fixed picture instead of a frame sequence.
 */
byte ACTION_STANDR;
byte ACTION_AROUND;
byte ACTION_TOSQUAT;

byte ACTION_SQUAT;

byte[] ACTION_MOVEL;
byte[] ACTION_MOVER;
byte[] ACTION_MOVEDOWN;
byte[] ACTION_SQUATDOWN;
byte[] ACTION_SQUATMOVE;
byte[] ACTION_INDOOR;

byte[] ACTION_ONSTAIRS;
byte[] ACTION_JUMP;

byte[] ACTION_CLAW2;
byte[] ACTION_CLAW1;
byte[] ACTION_CLIMB;
byte[] ACTION_UPCLAW;
byte[] ACTION_RUNL;
byte[] ACTION_RUNR;

byte[] ACTION_STOPL;
byte[] ACTION_STOPR;
byte[] ACTION_STANDATTACK;
byte[] ACTION_SQUATATTACK;
byte[] ACTION_STANDTHROW;
byte[] ACTION_SQUATTHROW;

byte[] ACTION_DEAD;

byte[] ACTION_JUMPDOWN;
byte[] ACTION_DAMAGED;

byte[] ACTION_ROPE;

byte ACTION_ONPOLE;
byte[] ACTION_UPPOLE;
byte[] ACTION_DOWNPOLE;

byte[] ACTION_POLEMOVE;
byte ACTION_FLOORDOWN;
byte[] ACTION_STANDTHROWBUN;
byte[] ACTION_ONE;
byte[] ACTION_PULL;

byte[] ACTION_PULLDOWN;


/**
 * Pixel position. x >> 4 and y >> 4 give the column and row of the tile used in every mapData
 * lookup.
 */
int x;
int y;
byte style;
byte type;
byte HP;
int indoorCount = 0;
byte direct;
/**
 * Current state code; it only changes through changeState.
 */
byte state;
byte imageIdx;
/**
 * imageIdx as it was when AROUND, UPSTAIRS, DOWNSTAIRS or DAMAGED began. The ends of those states
 * read it to choose the next image or state.
 */
byte savedImageIdx;

byte speed;
byte indoorDirect;
byte patrolL;
byte patrolR;

byte doorX;

boolean faint = false;
boolean isAttack = false;
boolean canPatrol = false;
boolean foundEnemy = false;
boolean isDead = false;

/**
 * Ticks left in the current state. actionDo lowers it once per call. The falling and repeating
 * branches add one back so that a frame can repeat without the state ending.
 */
int timeCount;
/**
 * Index of the next frame to show. It resets to 0 whenever it reaches the table length, so a state
 * whose time runs on loops its animation.
 */
int frameCount;
/**
 * Counts ticks within one frame. Frame logic runs only while it is 0, and it wraps right after
 * incrementing, so with TIMESFRAME of 1 it is 0 on every call.
 */
int speedCount;

	public Spirit()
	{
	}
	/**
	 * Maps type to style and sets canPatrol. Types 0 to 2 become that style. Type 4 becomes style
	 * 1, and type 3 or higher otherwise becomes style 2; for example type 3 gives style 2 with
	 * canPatrol false, and type 5 gives style 2 with canPatrol true. init must run last because it
	 * branches on style.
	 */
	public Spirit(byte type)
	{
		this.type = type;
		canPatrol = true;
		if (type >= 3)
		{
			if(type == 4)
			{
				style = 1;
			}
			else
				style = 2;
				
			if (type == 3)
				canPatrol = false;
		}
		else
			style = type;
		init();
		}

	/**
	 * Loads HP, speed and the frame tables for the current style. Style 0 gets HP 3 and the
	 * style-0-only tables. Styles 1 and 2 get HP 2 and leave those tables null, so they may only
	 * be put into states whose tables are set here.
	 */
	public void init()
		{
		// All tables must be read from this GameInfo before the AssCanvas.delGameInfo call at the
		// end of the method.
		GameInfo tempGameInfo = AssCanvas.getGameInfo();
		if(style == 0)
		{
			HP = 3;
			ACTION_MOVEL = tempGameInfo.ACTION_MOVEL[style];
			ACTION_MOVEDOWN = tempGameInfo.ACTION_MOVEDOWN;
			ACTION_SQUATMOVE = tempGameInfo.ACTION_SQUATMOVE;
			ACTION_INDOOR = tempGameInfo.ACTION_INDOOR;
			ACTION_ONSTAIRS = tempGameInfo.ACTION_ONSTAIRS;
			ACTION_JUMP = tempGameInfo.ACTION_JUMP;
			ACTION_CLAW2 = tempGameInfo.ACTION_CLAW2;
			ACTION_CLAW1 = tempGameInfo.ACTION_CLAW1;
			ACTION_CLIMB = tempGameInfo.ACTION_CLIMB;
			ACTION_UPCLAW = tempGameInfo.ACTION_UPCLAW;
			ACTION_RUNL = tempGameInfo.ACTION_RUNL;
			ACTION_RUNR = tempGameInfo.ACTION_RUNR;
			ACTION_STOPL = tempGameInfo.ACTION_STOPL;
			ACTION_STOPR = tempGameInfo.ACTION_STOPR;
			ACTION_SQUATATTACK = tempGameInfo.ACTION_SQUATATTACK;
			ACTION_STANDTHROW = tempGameInfo.ACTION_STANDTHROW;
			ACTION_SQUATTHROW = tempGameInfo.ACTION_SQUATTHROW;
			ACTION_SQUATDOWN = tempGameInfo.ACTION_SQUATDOWN;
			ACTION_JUMPDOWN = tempGameInfo.ACTION_JUMPDOWN;
			// Single image index 30 + 16 = 46.
			ACTION_FLOORDOWN = FLOORDOWN + 16;
			
			ACTION_UPPOLE = tempGameInfo.ACTION_UPPOLE;
			ACTION_DOWNPOLE = tempGameInfo.ACTION_DOWNPOLE;
			ACTION_STANDTHROWBUN = tempGameInfo.ACTION_STANDTHROWBUN;
			ACTION_POLEMOVE = tempGameInfo.ACTION_POLEMOVE;
			
			ACTION_PULL = tempGameInfo.ACTION_PULL;
			ACTION_AROUND = 1;
			ACTION_TOSQUAT = SQUATMOVE;
			ACTION_SQUAT = 40;
			ACTION_ONPOLE = 57;
		}
		else 
		{
			// Only style 2 receives ACTION_PULLDOWN, which the PULLDOWN state needs.
			HP = 2;
			if (style == 2)
				ACTION_PULLDOWN = tempGameInfo.ACTION_PULLDOWN;
		}
		imageIdx = 0;
		isAttack = false;
		// Tables shared by every style, indexed by style.
		speed = tempGameInfo.SPIRIT_SPEED[style];
		ACTION_STANDL = tempGameInfo.ACTION_STANDL[style];
		ACTION_STANDR = tempGameInfo.ACTION_STANDR[style];
		ACTION_MOVER = tempGameInfo.ACTION_MOVER[style];
		ACTION_DAMAGED = tempGameInfo.ACTION_DAMAGED[style];
		ACTION_DEAD = tempGameInfo.ACTION_DEAD[style];
		ACTION_STANDATTACK = tempGameInfo.ACTION_STANDATTACK[style];
		
		ACTION_ROPE = tempGameInfo.ACTION_ROPE[style];

		ACTION_ONE = tempGameInfo.ACTION_ONE[style];
		AssCanvas.delGameInfo();

		}
	/**
	 * Requests a state change. A new state starts only when timeCount is exactly 0. While a state
	 * is running, the request is dropped unless it is ACTIONONE, DEAD, RUNDOWN, STOPL or STOPR, or
	 * unless the character is in STANDL, STANDR or SQUAT and asks for a different state. In those
	 * cases timeCount is forced to 0 and the call recurses. A negative timeCount (ticks past the
	 * end) does not count as 0.
	 */
	public void action(byte newstate)
		{

		if (timeCount == 0)
			{
			// Both frame counters restart, so the new state's animation begins at its first frame.
			speedCount = frameCount = 0;
			changeState(newstate);
			} 
			
		else if (newstate == ACTIONONE || newstate == DEAD ||newstate == RUNDOWN || 
		newstate == STOPL || newstate == STOPR ||
		((state == STANDL || state == STANDR || state == SQUAT) && 
		newstate != state))
			{
			timeCount = 0;
			action(newstate);
			}
		}
	/**
	 * Stores newstate and gives timeCount one tick per frame of the state's table. For example, a
	 * four-frame ACTION_MOVEL gives timeCount 4. A code with no case keeps the old timeCount.
	 */
	private void changeState(byte newstate)
		{
		state = newstate;
		switch (newstate)
			{
			case STANDL  :
				{
				timeCount = TIMESFRAME * ACTION_STANDL.length;
				break;
				}
			case STANDR  :
				{
				timeCount = TIMESFRAME * 1;
				break;
				}
			case MOVEL :
				{
				timeCount = TIMESFRAME * ACTION_MOVEL.length;
				break;
				}
			case MOVER :
				{
				timeCount = TIMESFRAME * ACTION_MOVER.length;
				break;
				}
			case AROUND :
				{
				// The image before the turn, stair move or hit is saved in savedImageIdx to choose the
				// follow-on image or state.
				savedImageIdx = imageIdx;
				timeCount = TIMESFRAME * 1;
				break;
				}
			case TOSQUAT :
				{
				timeCount = TIMESFRAME * 1;
				break;
				}
			case SQUAT :
				{
				timeCount = TIMESFRAME * 1;
				break;
				}
			case TOSTAND :
				{
				timeCount = TIMESFRAME * 1;
				break;
				}
			case MOVEDOWN :
				{
				// One extra tick for the lead-in frame that actionDo's MOVEDOWN case shows before
				// stepping through ACTION_MOVEDOWN.
				timeCount = TIMESFRAME * (ACTION_MOVEDOWN.length + 1);
				break;
				}
			case SQUATMOVE :
				{
				timeCount = TIMESFRAME * ACTION_SQUATMOVE.length;
				break;
				}
			case UPSTAIRS :
				{
				savedImageIdx = imageIdx;
				timeCount = TIMESFRAME * ACTION_ONSTAIRS.length;
				break;
				}
			case DOWNSTAIRS :
				{
				savedImageIdx = imageIdx;
				timeCount = TIMESFRAME * ACTION_ONSTAIRS.length;
				break;
				}
			case JUMP :
				{
				timeCount = TIMESFRAME * ACTION_JUMP.length;
				break;
				}
			case SQUATDOWN :
				{				
				timeCount = TIMESFRAME * ACTION_SQUATDOWN.length;
				break;
				}
			case JUMPDOWN :
				{
				timeCount = TIMESFRAME * ACTION_JUMPDOWN.length;
				break;
				}
				
			// All five two-level claw codes share the length of ACTION_CLAW2 and differ only in
			// the offsets applied in actionDo.
			case CLAW23 :
			case CLAW21 :
			case CLAW20 :
			case CLAW24 :
			case CLAW25 :
				{
				timeCount = TIMESFRAME * ACTION_CLAW2.length;
				break;
				}
			case CLAW13 :
			case CLAW12 :
				{
				timeCount = TIMESFRAME * ACTION_CLAW1.length;
				break;
				}
			case CLAW03 :
			case CLAW02 :
				{
				timeCount = TIMESFRAME * ACTION_UPCLAW.length;
				break;
				}
			case CLIMB :
				{
				timeCount = TIMESFRAME * ACTION_CLIMB.length;
				break;
				}
			case RUNL :
				{
				timeCount = TIMESFRAME * ACTION_RUNL.length;
				break;
				}
			case RUNR :
				{
				timeCount = TIMESFRAME * ACTION_RUNR.length;
				break;
				}
			case STOPL :
				{
				timeCount = TIMESFRAME * ACTION_STOPL.length;
				break;
				}
			case RUNDOWN :
				{
				// Two extra ticks cover the two hop frames that RUNDOWN plays before
				// ACTION_MOVEDOWN.
				timeCount = TIMESFRAME * (ACTION_MOVEDOWN.length + 2);
				break;
				}
			case STOPR :
				{
				timeCount = TIMESFRAME * ACTION_STOPR.length;
				break;
				}
			case SQUATTHROW :
				{
				timeCount = TIMESFRAME * ACTION_SQUATTHROW.length;
				break;
				}
			case STANDATTACK :
				{
				timeCount = TIMESFRAME * ACTION_STANDATTACK.length;
				break;
				}
			case SQUATATTACK :
				{
				timeCount = TIMESFRAME * ACTION_SQUATATTACK.length;
				break;
				}
			case STANDTHROW :
				{
				timeCount = TIMESFRAME * ACTION_STANDTHROW.length;
				break;
				}
			case DEAD :
				{
				timeCount = TIMESFRAME * ACTION_DEAD.length;
				break;
				}
			case DAMAGED :
				{
				savedImageIdx = imageIdx;
				timeCount = TIMESFRAME * ACTION_DAMAGED.length;
				break;
				}
			case ROPE :
				{
				timeCount = TIMESFRAME * ACTION_ROPE.length;
				break;
				}
			case FLOORDOWN :
				{
				// FLOORDOWN has no table: it runs three fixed steps, which actionDo counts itself.
				timeCount = TIMESFRAME * 3;
				break;
				}
			case ONPOLE :
				{
				timeCount = TIMESFRAME * 1;
				break;
				}
			case UPPOLE :
				{
				timeCount = TIMESFRAME * ACTION_UPPOLE.length;
				break;
				}
			case DOWNPOLE :
				{
				timeCount = TIMESFRAME * ACTION_DOWNPOLE.length;
				break;
				}
			case STANDTHROWBUN :
			case STANDTHROWSMOKE :
				{
				timeCount = TIMESFRAME * ACTION_STANDTHROWBUN.length;
				break;
				}
			case POLEMOVE :
				{
				timeCount = TIMESFRAME * ACTION_POLEMOVE.length;
				break;
				}
			case ACTIONONE :
				{
				timeCount = TIMESFRAME * ACTION_ONE.length;
				break;
				}
			case PULL :	
				{
				timeCount = TIMESFRAME * ACTION_PULL.length;
				break;
				}

			case PULLDOWN :
				{
				timeCount = TIMESFRAME * ACTION_PULLDOWN.length;
				break;
				}
			}
		}

	/**
	 * Advances the current state by one tick. Each case chooses imageIdx, applies that frame's x/y
	 * offsets and, for some states, calls action to move on when timeCount reaches 0. It is meant
	 * to be called once per game tick after action has set up a state.
	 */
	public void actionDo()
		{
		// The decrement comes first, so on the last frame of a state timeCount is already 0 when
		// the case checks timeCount <= 0.
		timeCount--;	
		switch (state)
			{
			case STANDL  :
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_STANDL.length)
						frameCount = 0;
					
					imageIdx = ACTION_STANDL[frameCount];

					frameCount++;
					
					}
				speedCount++;
				if (speedCount >= 1* 1)
					speedCount = 0;

				// Each time the standing loop finishes, characters of style other than 0 reverse
				// their facing.
				if(timeCount <= 0 && style != 0)
					direct = (byte)-direct;
				
				break;
				}
			case STANDR  :
				{
				imageIdx = ACTION_STANDR;

				break;
				}
			case MOVEL :
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_MOVEL.length)
						frameCount = 0;
					
					imageIdx = ACTION_MOVEL[frameCount];
					// The walk moves speed pixels per frame. For example, speed 2 with direct -1
					// moves x from 40 to 38.
					x += direct * speed;
					
					frameCount++;

					}

				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					speedCount = 0;
				
				// When style 0 finishes a walk cycle with the key still held and the way ahead
				// clear, the walk becomes a run.
				if(style == 0 && timeCount <= 0 && AssCanvas.keyPressed)
					{
					if(!meetBlock())
						action(RUNL);		
					}

				break;
				}
			case MOVER :
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_MOVER.length)
						frameCount = 0;
					
					imageIdx = ACTION_MOVER[frameCount];
					x += direct * speed;
					frameCount++;
					
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					speedCount = 0;
				
				if(style == 0 && timeCount <= 0 && AssCanvas.keyPressed)
					{
					if(!meetBlock())
						action(RUNR);		
					}

				break;
				}
			case AROUND :
				{
				if (speedCount == 0)
					{
					imageIdx = ACTION_AROUND;
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					speedCount = 0;
				
				
				// The turn flips direct, then resumes standing. It chooses STANDL if the saved
				// image was 0 to 2 and STANDR if it was 4.
				if(timeCount <= 0)
					{
					direct = (byte)-direct;	
					if(savedImageIdx <= 2)
						action(STANDL);
					else if(savedImageIdx == 4)
						action(STANDR);
						
					}
				
				break;
				}
			case SQUAT :
				{
				imageIdx = ACTION_SQUAT;
				break;
				}
			case TOSQUAT :
				{
				if (speedCount == 0)
					{
					imageIdx = ACTION_TOSQUAT;
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					speedCount = 0;
				// The transition lasts one tick, then the character holds the squat image.
				if(timeCount <= 0)	
					action(SQUAT);
				
				break;
				}
			case TOSTAND :
				{
				if (speedCount == 0)
					{
					imageIdx = ACTION_TOSQUAT;
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					speedCount = 0;
				// Standing up shows the same transition image as squatting down, then returns to
				// STANDL.
				if(timeCount <= 0)	
					action(STANDL);
				
				break;
				}
			case MOVEDOWN:
				{
				
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_MOVEDOWN.length + 1)
						frameCount = 0;
					
					// The first frame replaces the starting image (up to 2, 4 or 40) with a paired
					// image and steps one tile forward. Later frames fall into the table branch.
					if(imageIdx <= 2)
						{
						imageIdx = 3;
						x += direct * 16;
						frameCount++;

						}
					else if(imageIdx == 4)
						{
						imageIdx = 5;
						x += direct * 16;
						frameCount++;
						}
					else if(imageIdx == 40)
						{
						imageIdx = 44;
						x += direct * 16;
						frameCount++;
						}
					else
						{	
						// frameCount - 1 indexes the table because frame 0 was used by the
						// lead-in. The frame only advances once the tile at the current row and
						// column is ground or stairs. Until then the character drops 16 px a tick,
						// and timeCount++ keeps the state from ending mid-fall.
						imageIdx = ACTION_MOVEDOWN[frameCount-1 < 0? 0:frameCount-1];
						if((AssCanvas.mapData[y >> 4][(x >> 4)] <= AssCanvas.GROUND_MAX && AssCanvas.mapData[y >> 4][(x >> 4)] >= AssCanvas.GROUND_MIN) || AssCanvas.mapData[y >> 4][x >> 4] == AssCanvas.STAIRS_IDX)
							frameCount++;
						else
							{
							y += 16;
							timeCount++;
							}
						}

					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					speedCount = 0;
				
				if(timeCount <= 0)	
					action(TOSTAND);
				
				break;
				}

			case SQUATMOVE :
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_SQUATMOVE.length)
						frameCount = 0;
					imageIdx = ACTION_SQUATMOVE[frameCount];
					x += direct * 4;
					frameCount++;
					
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					speedCount = 0;	
				break;
				}
			case UPSTAIRS :
			case DOWNSTAIRS :
				
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_ONSTAIRS.length)
						frameCount = 0;
					// If the saved image is 29, 30 or 31, the first two frames are skipped.
					// timeCount is cut by the same 2 so the state still ends after the last frame.
					if (frameCount == 0 && (savedImageIdx == 29 || savedImageIdx == 30 || savedImageIdx == 31 ))
						{
						frameCount = 2;
						timeCount -= 2;
						}
					imageIdx = ACTION_ONSTAIRS[frameCount];
					// A character that started from image 40 shows image 20 for the first two
					// frames.
					if(frameCount < 2 && savedImageIdx == 40)
						imageIdx = 20;
					if (frameCount >= 2)
						{
						// Vertical motion begins only at frame 2. For example, six frames of
						// UPSTAIRS raise y by 4 × 4 = 16 px, one tile.
						y += (state - 10) * 4;
						}
						
					frameCount++;
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					speedCount = 0;				
				break;
				}
			case JUMP :
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_JUMP.length)
						frameCount = 0;
					
					imageIdx = ACTION_JUMP[frameCount];
					// Jump offsets per frame: +5, +8 with 4 up, +6, +10 with 4 down, then +3 for
					// each further frame. Unblocked, this is 32 px forward over five frames, with
					// y back where it started.
					if (frameCount == 0)
						x += direct * 5;
					else if (frameCount == 1)
						{
						y -= 4;
						x += direct * 8;
		
						}	
					else if (frameCount == 2)
						{
						// y is put back to floor level before calling meetBlock, so its row
						// lookups are measured from the standing row. If a wall is ahead, the jump
						// stops there: 3 px more, image 0, and timeCount 0 to end the state on
						// this tick.
						y += 4;
						if(meetBlock())
							{
							x += direct * 3;
							imageIdx = 0;
							timeCount = 0;
							}
						else
							{
							y -= 4;
							x += direct * 6;		
							}
						}
					else if (frameCount == 3)
						{
						y += 4;
						x += direct * 10;		
						}
					else
						x += direct * 3;
					frameCount++;
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				break;
				
				}
			case SQUATDOWN:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_SQUATDOWN.length)
						frameCount = 0;
					
					// Frames 0 and 1 together move 8 + 8 = 16 px forward and 6 + 10 = 16 px down,
					// exactly one tile diagonally.
					if(frameCount == 0)
						{
						x += direct * 8;
						y += 6;
						frameCount++;
						imageIdx = ACTION_SQUATDOWN[frameCount - 1];

						}
					else if (frameCount == 1 && imageIdx == ACTION_SQUATDOWN[frameCount - 1])
						{
						// frameCount is not incremented here, but imageIdx changes away from
						// ACTION_SQUATDOWN[0], so this step runs once. On the next tick the code
						// takes the landing branch instead.
						x += direct * 8;
						y += 10;
						imageIdx = ACTION_SQUATDOWN[frameCount];

						}
					else
						{
						// The character lands when the tile at the current row is ground or
						// stairs. Otherwise it drops a tile per tick, and timeCount++ keeps the
						// state alive.
						if((AssCanvas.mapData[y >> 4][(x >> 4)] <= AssCanvas.GROUND_MAX && AssCanvas.mapData[y >> 4][(x >> 4)] >= AssCanvas.GROUND_MIN) || AssCanvas.mapData[y >> 4][x >> 4] == AssCanvas.STAIRS_IDX)
							{
							imageIdx = ACTION_SQUATDOWN[frameCount];
							frameCount++;
							}
						else
							{
							y += 16;
							timeCount++;
							}
						}
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					speedCount = 0;
				
				if(timeCount <= 0)	
					action(TOSTAND);
				
				break;
				}
			case JUMPDOWN :
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_JUMPDOWN.length)
						frameCount = 0;
					// The horizontal steps of frames 0 to 4 add up to 4 + 10 + 10 + 4 + 4 = 32 px,
					// two tiles. A 4 px rise and a 4 px drop cancel out.
					if (frameCount == 1)
						{
						y -= 4;
						x += direct * 10;
						}
					else if (frameCount == 2)
						{
						x += direct * 10;
						}
					else if (frameCount == 3)
						{
						y += 4;
						x += direct * 4;		
						}
					else if (frameCount == 4 || frameCount == 0)
						{
						x += direct * 4;
						}
					else if (frameCount == 5)
						{
						// At frame 5 a missing floor makes the character drop 16 px and decrements
						// frameCount. That redisplays frame 4's image and retries frame 5 on the
						// next tick.
						if((AssCanvas.mapData[y >> 4][(x >> 4)] <= AssCanvas.GROUND_MAX && AssCanvas.mapData[y >> 4][(x >> 4)] >= AssCanvas.GROUND_MIN) || AssCanvas.mapData[y >> 4][x >> 4] == AssCanvas.STAIRS_IDX)
							{
							;
							}
						else
							{
							y += 16;
							frameCount--;
							timeCount++;
							}
						}

					imageIdx = ACTION_JUMPDOWN[frameCount];
					frameCount++;
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					action(TOSTAND);
				
				break;				
				}
			case RUNL :
				{							
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_RUNL.length)
						frameCount = 0;
					
					imageIdx = ACTION_RUNL[frameCount];
					// A run always moves 6 px per frame, whatever speed is set to.
					x += direct * 6;
					frameCount++;
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				// If the tile ahead on the current row (column kept within 0 to 10) is neither
				// ground nor stairs, the run turns into RUNDOWN. Otherwise the run ends in STOPR
				// when meetBlock reports a wall.
				if(((x >> 4) + direct >= 0) && ((x >> 4) + direct <= 10) && (AssCanvas.mapData[y >> 4][(x >> 4) + direct] < AssCanvas.GROUND_MIN || AssCanvas.mapData[y >> 4][(x >> 4) + direct] >AssCanvas.GROUND_MAX) 
					&& AssCanvas.mapData[y >> 4][(x >> 4) + direct] != AssCanvas.STAIRS_IDX)
					{
					action(RUNDOWN);
					}
				else
					{
					if(meetBlock())
						action(STOPR);
					}
				
				// With the key held, the run loops forever: when its time runs out it restarts at
				// frame 1 with 8 ticks, instead of ending.
				if(AssCanvas.keyPressed)
					{
					if (timeCount <= 0)
						{
						frameCount = 1;
						timeCount = 8;
						}
					}
				else
					{
					// After the key is released, the run stops at the next tick where 1 or 5 ticks
					// are left. It picks STOPL or STOPR depending on which tick that is. Both stop
					// states are in action's interrupt list, so they start at once.
					if (timeCount == 1)
						action(STOPL);
					else if (timeCount == 5)
						action(STOPR);
					else if (timeCount <= 0)
						{
						frameCount = 1;
						timeCount = 8;
						}
					}
					

				break;	
				}
			case RUNR :
				{	
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_RUNR.length)
						frameCount = 0;
					
					imageIdx = ACTION_RUNR[frameCount];
					x += direct * 6;
					frameCount++;
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if((((x >> 4) + direct >= 0) && ((x >> 4) + direct <= 10)) && (AssCanvas.mapData[y >> 4][(x >> 4) + direct] < AssCanvas.GROUND_MIN || AssCanvas.mapData[y >> 4][(x >> 4) + direct] >AssCanvas.GROUND_MAX) 
					&& AssCanvas.mapData[y >> 4][(x >> 4) + direct] != AssCanvas.STAIRS_IDX)
					{
					action(RUNDOWN);
					}
				else
					{
					if(meetBlock())
						action(STOPR);
					}
				if(AssCanvas.keyPressed)
					{
					if (timeCount <= 0)
						{
						frameCount = 1;
						timeCount = 8;
						}
					}
				else
					{
					if (timeCount == 1)
						action(STOPR);
					else if (timeCount == 5)
						action(STOPL);
					else if (timeCount <= 0)
						{
						frameCount = 1;
						timeCount = 8;
						}
					}

				break;	
				}
			case STOPL :
				{	
				if (speedCount == 0)
					{

					if (frameCount >= ACTION_STOPL.length)
						frameCount = 0;
					
					imageIdx = ACTION_STOPL[frameCount];
					
					System.out.println("1-----");
					System.out.println(x);
					// On frame 1, x snaps to the nearest tile centre (x % 16 == 8) behind the
					// direction of travel. For example, direct 1 with x = 37 gives (37 + 8) % 16 =
					// 13, so x becomes 24. Direct -1 with x = 37 gives (37 - 8) % 16 = 13, so x
					// becomes 40.
					if(frameCount == 1 && x % 16 != 8)
						{
						if(direct > 0)
							x -= (x + 8) % 16;
						else
							x += 16 - (x - 8) % 16;
						
						
						}
					System.out.println(":" + x);

					frameCount++;
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				break;	

				}
			case STOPR :
				{	
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_STOPR.length)
						frameCount = 0;
					
					imageIdx = ACTION_STOPR[frameCount];
					
					System.out.println("2-----");
					System.out.println(x);
					// x moves to the next tile centre ahead. Frame 0 covers half the distance and
					// the next frame finishes it. For example, direct 1 with x = 37 goes to 38 and
					// then 40. Direct -1 with x = 37 goes to 31 and then 24. Once x % 16 == 8,
					// nothing changes.
					if(x % 16 != 8)
						{
						if(frameCount == 0)
							{
							if(direct > 0)
								x += (16 - (x + 8) % 16) >> 1;
							else
								x -= ((x - 8) % 16) >> 1;
								
							}
						else
							{	
							if(direct > 0)
								x += 16 - (x + 8) % 16;
							else
								x -= (x - 8) % 16;
								
							}								
						
						}


					frameCount++;
					}

				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				break;	
				}
			case RUNDOWN:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_MOVEDOWN.length + 2)
						frameCount = 0;
					
					// The first hop picks image 12 or 7 according to the current image. It lifts
					// the character 4 px and moves x to the centre of the next tile ahead.
					if(frameCount == 0)
						{
						if(imageIdx > 7 && imageIdx != 14 && imageIdx != 13)
							{
							imageIdx = 12;
							// From a centre, this moves exactly one tile. For example, x = 40
							// becomes 24 for direct -1 or 56 for direct 1. From x = 37 with direct
							// 1, x becomes 37 + 24 - 5 = 56.
							if(direct < 0)
								x += direct * (8 + x % 16);
							else
								x += direct * (24 - x % 16);

							frameCount++;
								
							}
						else
							{
							imageIdx = 7;

							if(direct < 0)
								x += direct * (8 + x % 16);
							else
								x += direct * (24 - x % 16);
											
							frameCount++;
							}
								
						y -= 4;
						
						}
					
					else if (frameCount == 1)
						{
						// The second hop moves another full tile and undoes the 4 px lift.
						x += direct * 16;
						y += 4;
						frameCount++;
						}
					else
						{
						// The remaining frames use ACTION_MOVEDOWN offset by the two hop frames.
						// As in MOVEDOWN, the frame advances only on ground or stairs; otherwise
						// the character falls a tile per tick.
						imageIdx = ACTION_MOVEDOWN[frameCount-2];

						if((AssCanvas.mapData[y >> 4][(x >> 4)] <= AssCanvas.GROUND_MAX && AssCanvas.mapData[y >> 4][(x >> 4)] >= AssCanvas.GROUND_MIN) || AssCanvas.mapData[y >> 4][x >> 4] == AssCanvas.STAIRS_IDX)
							frameCount++;
						else
							{
							y += 16;
							timeCount++;
							}					
						}
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					action(TOSTAND);				
				break;	

				}
		
			case STANDATTACK :
				{
				if (speedCount == 0)
					{

					if (frameCount >= ACTION_STANDATTACK.length)
						frameCount = 0;
					
					imageIdx = ACTION_STANDATTACK[frameCount];
					// Per-style lunge: style 0 steps 2 px on frame 0. Style 1 sets isAttack and
					// steps 2 px on frame 2. Style 2 steps back 3 px on frame 2, then sets
					// isAttack and lunges 13 px on frame 4.
					if (frameCount == 0)
						{
						if (style == 0)
							x += direct * 2;
						}
					else if (frameCount == 2)
						{
						if(style != 0)
							{
							if(style == 2)
								x -= direct * 3;
								
							else if(style == 1)
								{
								isAttack = true;
								x += direct * 2;
								
								
								}
							}
						}
					else if (frameCount == 4)
						{
						if(style != 0)
							{
							if(style == 2)
								{
								isAttack = true;
								x += direct * 13;
								}
							}
						}
					else if (frameCount == 5)
						{
						// Type 4 fills dartData slots 3 to 5 with direction and a start point 14
						// px ahead and 22 px above its position.
						if (type == 4)
							{
							AssCanvas.dartData[3] = direct;
							AssCanvas.dartData[4] = x + direct * 14;
							AssCanvas.dartData[5] = y - 22;
							
							}
						}

					frameCount++;				
					}
				
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)
					{	
					// When the state ends, the lunge offset is undone. For style 2 this is -3 + 13
					// = 10 px, and for style 1 it is 2 px. isAttack is then cleared.
					if(style != 0)
						{
						if(style == 2)
							{
							x -= direct * 10;

							isAttack = false;
							}
							
						else if(style == 1)
							{
							x -= direct * 2;
								
							isAttack = false;
							}
						}
					imageIdx = 0;					
					}
				break;	

				}
			case SQUATATTACK:
				{
				if (speedCount == 0)
					{

					if (frameCount >= ACTION_SQUATATTACK.length)
						frameCount = 0;
				
					imageIdx = ACTION_SQUATATTACK[frameCount];
					
					// Frame 2 lunges 3 px and sets isAttack. Frame 4 pulls back the same 3 px and
					// clears it, so the attack leaves x unchanged.
					if (frameCount == 2)
						{
						isAttack = true;
						x += direct * 3;
						}
					else if (frameCount == 4)
						{
						isAttack = false;
						x -= direct * 3;
						}

					frameCount++;
					}
				 
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					action(SQUAT);
				break;	
				}
			case STANDTHROW:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_STANDTHROW.length)
						frameCount = 0;

					imageIdx = ACTION_STANDTHROW[frameCount];
					
					// Frame 1 fills dartData slots 0 to 2: direction, x + 14 × direct and y - 16.
					// It also takes one from itemCount[1].
					if(frameCount == 1)
						{
						AssCanvas.dartData[0] = direct;
						AssCanvas.dartData[1] = x + direct * 14;
						AssCanvas.dartData[2] = y - 24 + 8;
						AssCanvas.itemCount[1]--;
						}

					frameCount++;
					}

				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					imageIdx = 0;
				
				break;	
				}
			case SQUATTHROW:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_SQUATTHROW.length)
						frameCount = 0;

					imageIdx = ACTION_SQUATTHROW[frameCount];
					// Frame 1 leans 6 px forward, then places the dart 11 px further ahead and 11
					// px up, using itemCount[1]. The end of the state takes the 6 px back and
					// shows image 40.
					if(frameCount == 1)
						{
						x += direct * 6;
							
						AssCanvas.dartData[0] = direct;
						AssCanvas.dartData[1] = x + direct * 11;
						AssCanvas.dartData[2] = y - 14 + 3;
						AssCanvas.itemCount[1]--;
						}
					
					frameCount++;
					}

				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					{
					x -= direct * 6;
					imageIdx = 40;
					}
				
				break;	
				}
			case DAMAGED :
				{
				if (speedCount == 0)
					{

					if (frameCount >= ACTION_DAMAGED.length)
						frameCount = 0;
					// Each frame pushes style 1 back 5 px and style 2 back 6 px against its
					// facing. When the state ends, one step's worth is added back.
					if(style == 1)
						x -= direct*5;
					else if (style == 2)
						x -= direct * 6;

					imageIdx = ACTION_DAMAGED[frameCount];
					frameCount++;
				
					}
				 
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					{
					if(style == 1)
						x += direct*5;
					else if (style == 2)
						x += direct * 6;
						
					// The image shown after the hit depends on the image saved when the hit began:
					// 40 is kept as 40, and anything else becomes 0.
					if(savedImageIdx == 40)
						imageIdx = 40;
					else
						imageIdx = 0;
					}
				break;	
				}	
			case DEAD :
				{
				if (speedCount == 0)
					{

					if (frameCount >= ACTION_DEAD.length)
						frameCount = 0;
				
					imageIdx = ACTION_DEAD[frameCount];
					frameCount++;
				
					}
				 
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					{
					
					
					// isDead is set once the death animation has played.
					isDead = true;
					}
				break;	
				}
			case ROPE :
				{
				if (speedCount == 0)
					{

					if (frameCount >= ACTION_ROPE.length)
						frameCount = 0;
				
					imageIdx = ACTION_ROPE[frameCount];
					frameCount++;
					// From the third frame onward, stab[0] is set from stab[6] (5 gives 1, 7 gives
					// 8) and ropeDown is raised. ropeDown is cleared again when the state ends.
					if(frameCount > 2)
						{
						if (AssCanvas.stab[6] == 5)
							AssCanvas.stab[0] = 1;
						else if (AssCanvas.stab[6] == 7)
							AssCanvas.stab[0] = 8;
						AssCanvas.ropeDown = true;
						}
				
					}
				 
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					{	
					AssCanvas.ropeDown = false;
					imageIdx = 0;
					}
				break;	
				}
			case FLOORDOWN :
				{
				if (speedCount == 0)
					{
					// Three fixed steps: floorStab[0] is set to 1, then to 2 with a 16 px drop.
					// Step 3 repeats, dropping a tile per tick, until the tile at the current row
					// is ground or stairs.
					if (frameCount >= 3)
						frameCount = 0;
					
					frameCount++;
					if (frameCount == 1)
						AssCanvas.floorStab[0] = frameCount;
					else if (frameCount == 2)
						{
						AssCanvas.floorStab[0] = frameCount;
						y += 16;
						}					
					else if (frameCount == 3)
						{
						if((AssCanvas.mapData[y >> 4][(x >> 4)] <= AssCanvas.GROUND_MAX && AssCanvas.mapData[y >> 4][(x >> 4)] >= AssCanvas.GROUND_MIN) || AssCanvas.mapData[y >> 4][x >> 4] == AssCanvas.STAIRS_IDX)
							;
						else
							{
							y += 16;
							frameCount--;
							timeCount++;
							}					
						}
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)		
					imageIdx = 0;
				break;	
				}	
			case ONPOLE:
				{
				imageIdx = ACTION_ONPOLE;
				break;
				}
			case UPPOLE :
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_UPPOLE.length)
						frameCount = 0;
					imageIdx = ACTION_UPPOLE[frameCount];
					frameCount++;
					if (frameCount == 2)
						{
						// At frame 2 the climb repeats and rises a tile per tick until the tile
						// three rows above holds a value from 71 to 73. Then frame 3 adds a final
						// 10 px rise.
						if(!(AssCanvas.mapData[(y >> 4) - 3][(x >> 4)] <= 73 && AssCanvas.mapData[(y >> 4) - 3][(x >> 4)] >= 71))
							{
							y -= 16;
							frameCount--;
							timeCount++;
							}
						}
					else if (frameCount == 3)
						{
						y -= 10;
						}
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)
						{
						}
				
				break;
				}	
			case DOWNPOLE:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_DOWNPOLE.length)
						frameCount = 0;
					imageIdx = ACTION_DOWNPOLE[frameCount];
					frameCount++;
					if (frameCount == 1)
						{
						// At frame 1 the character slides down a tile per tick while the tile
						// below is neither ground nor stairs.
						if((AssCanvas.mapData[(y >> 4) + 1][(x >> 4)] > AssCanvas.GROUND_MAX || AssCanvas.mapData[(y >> 4) + 1][(x >> 4)] < AssCanvas.GROUND_MIN) && AssCanvas.mapData[(y >> 4) + 1][x >> 4] != AssCanvas.STAIRS_IDX)
							{
							y += 16;
							frameCount--;
							timeCount++;
							}	
						}
					else if (frameCount == 2)
						{
						// y snaps to the top of the next row. For example, y = 100 gives row 6, so
						// y becomes 7 × 16 = 112.
						y = ((y >> 4) + 1) << 4; 
						}
					}
				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)
					imageIdx = 0;
				break;
				}			
			case STANDTHROWBUN:
			case STANDTHROWSMOKE:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_STANDTHROWBUN.length)
						frameCount = 0;

					imageIdx = ACTION_STANDTHROWBUN[frameCount];
					
					frameCount++;
					// At the third frame the character steps 2 px forward and launches its item. A
					// bun fills bunData 13 px ahead and 24 px up, and uses itemCount[3]. Smoke
					// fills bombData at the character's position and uses itemCount[2]. The step
					// is undone when the state ends.
					if(frameCount == 3)
						{
						x += direct * 2;
						
						if(state == STANDTHROWBUN)
							{
							AssCanvas.bunData[0] = 1;
							AssCanvas.bunData[1] = direct;
							AssCanvas.bunData[2] = x + direct * 13;
							AssCanvas.bunData[3] = y - 24;
							AssCanvas.itemCount[3]--;
							}
						else if(state == STANDTHROWSMOKE)
							{
							AssCanvas.bombData[0] = 1;
							AssCanvas.bombData[1] = 30;
							AssCanvas.bombData[2] = x;
							AssCanvas.bombData[3] = y;
							AssCanvas.itemCount[2]--;							
							}
						
						}
					}

				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					{
					x -= direct * 2;
					imageIdx = 0;
					}
				break;	
				}
			case POLEMOVE:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_POLEMOVE.length)
						frameCount = 0;

					imageIdx = ACTION_POLEMOVE[frameCount];
					
					frameCount++;
					// x moves 4 px only on odd frame counts, so a table of at least seven frames
					// moves 4 × 4 = 16 px, one tile.
					if(frameCount == 1 || frameCount == 3 || frameCount == 5 || frameCount == 7)
						{
						x += direct * 4;
						}
					}

				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				
				break;	
				}
			case ACTIONONE:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_ONE.length)
						frameCount = 0;

					imageIdx = ACTION_ONE[frameCount];									
					frameCount++;
					
					}

				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					{
					// When this action ends, a style 1 character is marked dead.
					if(style == 1)
						{
						isDead = true;
						}					
					else if(type == 4)
						{
						indoorCount = 60;
						direct = (byte)-indoorDirect;
						}
					}
				break;	
				}
			case PULL:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_PULL.length)
						frameCount = 0;

					imageIdx = ACTION_PULL[frameCount];									
					frameCount++;
					}

				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					{

					}
				
				break;	
				}
			case PULLDOWN:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_PULLDOWN.length)
						frameCount = 0;

					imageIdx = ACTION_PULLDOWN[frameCount];									
					frameCount++;
					
					// At frame 2, x snaps to its tile's centre plus one tile ahead and drops a
					// row. At frame 3 it goes one tile back. For example, x = 37 with direct 1
					// becomes 56, then 40: the original column's centre, one row lower.
					if (frameCount == 2)
						{
						x = ((x >> 4) << 4) + 8 + direct * 16;
						y += 16;
						
						}
					else if (frameCount == 3)
						{
						x = ((x >> 4) << 4) + 8 - direct * 16;
						}
					else if (frameCount == 4)
						{
						// At frame 4 the character keeps dropping a tile per tick until the tile
						// below is ground or stairs. It is marked dead when the state ends.
						if((AssCanvas.mapData[(y >> 4) + 1][(x >> 4)] <= AssCanvas.GROUND_MAX && AssCanvas.mapData[(y >> 4) + 1][(x >> 4)] >= AssCanvas.GROUND_MIN) || AssCanvas.mapData[(y >> 4) + 1][x >> 4] == AssCanvas.STAIRS_IDX)
							{
							;
							}
						else
							{
							y += 16;
							frameCount--;
							timeCount++;
							}	
						}
					}

				speedCount++;
				if (speedCount >= TIMESFRAME * 1)
					{
					speedCount = 0;	
					}
				if(timeCount <= 0)	
					{
					isDead = true;
					}
				
				break;	
				}

			case CLIMB :
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_CLIMB.length)
						frameCount = 0;
					
					imageIdx = ACTION_CLIMB[frameCount];
					
				// The first three frames lift the character 14 + 11 + 3 = 28 px and move it 4 + 3
				// + 6 = 13 px forward. At frame 5, if meetBlock reports a wall ahead, image 40 is
				// shown instead.
				if (frameCount == 0)
					{
					x += direct * 4;
					y -= 14;

					}
				else if (frameCount == 1)
					{
					x += direct * 3;
					y -= 11;

					}
				else if (frameCount == 2)
					{
					y -= 3;
					x += direct * 6;
					
					
					}
				else if (frameCount == 5)
					{
					if(meetBlock())
						{
						imageIdx = 40;
						}
					}
					
					frameCount++;
					
					}
				speedCount++;
				if (speedCount >= 1)
					speedCount = 0;

				
				break;
				}
			case CLAW23:						
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_CLAW2.length)
						frameCount = 0;
					imageIdx = ACTION_CLAW2[frameCount];
					// Shared ACTION_CLAW2 pattern: frame 1 moves +3, frames 2 and 3 each move +6
					// while rising, and frames 4 to 6 move +6, +7, +7 while dropping, for 35 px
					// forward in total. For CLAW23 the net drop is -3 - 3 + 12 + 16 + 22 = 44 px.
					if (frameCount == 1)
					x += direct * 3;
					else if (frameCount != 2 && frameCount != 3)
						{
						if (frameCount == 4)
							{
							y += 12;
							x += direct * 6;						
							}
						else if (frameCount == 5)
							{
							y += 16;
							x += direct * 7;						
							}
						else if (frameCount == 6)
							{
							x += direct * 7;						
							y += 22;
							}

						}
					else
						{
						x += direct * 6;
						y -= 3;					
						}

					frameCount++;
					}
				speedCount++;					
				if (speedCount >= 1 * 1)
					speedCount = 0;
				break;
				}
			case CLAW03:					
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_UPCLAW.length)
						frameCount = 0;
					
					imageIdx = ACTION_UPCLAW[frameCount];
					if (frameCount == 1)
						{
						x += direct*3;
						y -= 20;						
						}
					frameCount++;				
					}
				speedCount++;					
				if (speedCount >= 1)
					speedCount = 0;
				
				
				
				break;
				}
			case CLAW21:						
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_CLAW2.length)
						frameCount = 0;
					imageIdx = ACTION_CLAW2[frameCount];
					// Same path as CLAW23 but shallower: -7 - 7 + 3 + 6 + 17 = 12 px net drop.
					if (frameCount == 1)
					x += direct * 3;
					else if (frameCount != 2 && frameCount != 3)
						{
						if (frameCount == 4)
							{
							y += 3;
							x += direct * 6;						
							}
						else if (frameCount == 5)
							{
							y += 6;
							x += direct * 7;						
							}
						else if (frameCount == 6)
							{
							x += direct * 7;						
							y += 17;
							}

						}
					else
						{
						x += direct * 6;
						y -= 7;					
						}


					frameCount++;
					}
				speedCount++;					
				if (speedCount >= 1 * 1)
					speedCount = 0;
				break;
				}

			case CLAW13:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_CLAW1.length)
						frameCount = 0;
					imageIdx = ACTION_CLAW1[frameCount];
					// Frames 1 to 4 move 3 + 5 + 6 + 5 = 19 px forward. y changes by -14 - 12 + 6,
					// for a net rise of 20 px.
					if (frameCount == 1)
						x += direct * 3;
					else if (frameCount == 2)
						{
						x += direct*5;
						y -= 14;						
						}
					else if (frameCount == 3)
						{
						y-= 12;
						x+=direct*6;
						}
					else if(frameCount == 4)
						{
						y += 6;
						x += direct*5;
					
						}
					frameCount++;
					}
				speedCount++;					
				if (speedCount >= 1 * 1)
					speedCount = 0;
				
				break;
				}	
			case CLAW12:	
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_CLAW1.length)
						frameCount = 0;
					imageIdx = ACTION_CLAW1[frameCount];
					// Same forward path as CLAW13 with a smaller rise: -6 - 6 + 8 = 4 px net.
					if (frameCount == 1)
						x += direct * 3;
					else if (frameCount == 2)
						{
						x += direct*5;
						y -= 6;						
						}
					else if (frameCount == 3)
						{
						y-= 6;
						x+=direct*6;
						}
					else if(frameCount == 4)
						{
						y += 8;
						x += direct*5;
					
						}
					frameCount++;
					}
				speedCount++;					
				if (speedCount >= 1 * 1)
					speedCount = 0;
				
				break;
				}	
			case CLAW02: 
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_UPCLAW.length)
						frameCount = 0;
					
					imageIdx = ACTION_UPCLAW[frameCount];
					// Only frame 1 moves: 3 px forward and 4 px up. CLAW03 uses the same frame for
					// a 20 px rise.
					if (frameCount == 1)
						{
						x += direct*3;
						y -= 4;						
						}
					frameCount++;				
					}
				speedCount++;					
				if (speedCount >= 1)
					speedCount = 0;
				
				break;
				}

			case CLAW20:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_CLAW2.length)
						frameCount = 0;
					
					imageIdx = ACTION_CLAW2[frameCount];
					// Net drop of -2 - 2 + 7 + 9 + 16 = 28 px over the shared 35 px forward path.
					if (frameCount == 1)
						x += direct * 3;
					else if (frameCount != 2 && frameCount != 3)
						{
						if (frameCount == 4)
							{
							y += 7;
							x += direct * 6;						
							}
						else if (frameCount == 5)
							{
							y += 9;
							x += direct * 7;						
							}
						else if (frameCount == 6)
							{
							x += direct * 7;						
							y += 16;
							}
						}
					else
						{
						x += direct * 6;
						y -= 2;					
						}
					frameCount++;				
					}

				speedCount++;					
				if (speedCount >= 1)
					speedCount = 0;
				
				
				
				break;
				}
			case CLAW24:
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_CLAW2.length)
						frameCount = 0;
					
					imageIdx = ACTION_CLAW2[frameCount];
					// Net rise of -10 - 10 - 1 + 3 + 14 = -4 px over the shared 35 px forward
					// path.
					if (frameCount == 1)
						x += direct * 3;
					else if (frameCount != 2 && frameCount != 3)
						{
						if (frameCount == 4)
							{
							y--;
							x += direct * 6;						
							}
						else if (frameCount == 5)
							{
							y += 3;
							x += direct * 7;						
							}
						else if (frameCount == 6)
							{
							x += direct * 7;						
							y += 14;
							}
						}
					else
						{
						x += direct * 6;
						y -= 10;					
						}
					frameCount++;				
					}

				speedCount++;					
				if (speedCount >= 1)
					speedCount = 0;
				
				
				
				break;
				}

			case CLAW25 :
				{
				if (speedCount == 0)
					{
					if (frameCount >= ACTION_CLAW2.length)
						frameCount = 0;
					imageIdx = ACTION_CLAW2[frameCount];
					// Frames 2 and 3 stay level, so the net drop is 16 + 19 + 25 = 60 px over the
					// shared 35 px forward path.
					if (frameCount == 1)
						x += direct * 3;
					else if (frameCount != 2 && frameCount != 3)
						{
						if (frameCount == 4)
							{
							y += 16;
							x += direct * 6;						
							}
						else if (frameCount == 5)
							{
							y += 19;
							x += direct * 7;						
							}
						else if (frameCount == 6)
							{
							x += direct * 7;						
							y += 25;
							}

						}
					else
						{
						x += direct * 6;
						y -= 0;					
						}
					frameCount++;
					}

				speedCount++;					
				if (speedCount >= 1 * 1)
					speedCount = 0;
				
				break;
				}
			}		
		}
	/**
	 * Returns false (way clear) only when all of these hold. The next column is within 0 to 10.
	 * The tiles one and two rows above the current row in that column are both outside the ground
	 * range. Either the character is style 0, or the tile on its own row ahead is ground or
	 * stairs. For example, x = 168 looks at column 11 and is always blocked.
	 */
	public boolean meetBlock()
		{
		if((((x >> 4) + direct >= 0) && ((x >> 4) + direct <= 10)) 
			&& (AssCanvas.mapData[(y >> 4) - 1][(x >> 4) + direct] < AssCanvas.GROUND_MIN 
			|| AssCanvas.mapData[(y >> 4) - 1][(x >> 4) + direct] > AssCanvas.GROUND_MAX)
			&& (AssCanvas.mapData[(y >> 4) - 2][(x >> 4) + direct] < AssCanvas.GROUND_MIN 
			|| AssCanvas.mapData[(y >> 4) - 2][(x >> 4) + direct] > AssCanvas.GROUND_MAX)
			&& (style == 0 || AssCanvas.mapData[y >> 4][(x >> 4) + direct] == AssCanvas.STAIRS_IDX || 
			(AssCanvas.mapData[y >> 4][(x >> 4) + direct] >= AssCanvas.GROUND_MIN && AssCanvas.mapData[y >> 4][(x >> 4) + direct] <= AssCanvas.GROUND_MAX))
			)
			return false;
		else
			return true;
		}	
}
