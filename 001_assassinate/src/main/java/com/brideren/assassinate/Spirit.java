/*
 * Drives one animated character on a 16-pixel tile map, one tick at a time. The constructor and
 * init take per-style frame tables from AssCanvas's GameInfo. action requests a state, changeState
 * arms timeCount for it, and actionDo, called once per tick, steps frameCount through that state's
 * table every TIMESFRAME ticks while moving x and y. When timeCount runs out, several states chain
 * into the next one by calling action. meetBlock and direct reads of AssCanvas.mapData decide
 * falls, stops and how a jump ends, and the attack and throw states write AssCanvas.dartData.
 */
package com.brideren.assassinate;

public class Spirit {
	
	
	//主要状态
	static final byte STANDL = -1;
	static final byte STANDR = -2;
	static final byte MOVEL = 1;
	static final byte MOVER = 2;
	static final byte AROUND = 3;
	static final byte SQUAT = 4;
	static final byte TOSQUAT = 5;
	static final byte TOSTAND = 6;
	static final byte MOVEDOWN = 7;
	static final byte SQUATDOWN = 13;
	static final byte SQUATMOVE = 8;
	static final byte INDOOR = 10;
	static final byte UPSTAIRS = 9;
	static final byte DOWNSTAIRS = 11;
	static final byte JUMP = 12;
	static final byte JUMPDOWN = 14;
	static final byte CLIMB = 50;
	static final byte CLAW23 = 51;
	static final byte CLAW03 = 52;
	static final byte CLAW21 = 53;
	static final byte CLAW13 = 54;
	static final byte CLAW12 = 55;
	static final byte CLAW02 = 56;
	static final byte CLAW20 = 57;
	static final byte CLAW24 = 58;
	static final byte CLAW25 = 59;
	static final byte RUNL = 18;
	static final byte RUNR = 19;
	static final byte STOPL = 20;
	static final byte STOPR = 21;
	static final byte RUNDOWN = 22;
	static final byte STANDATTACK = 23;
	static final byte SQUATATTACK = 24;
	static final byte STANDTHROW = 25;
	static final byte SQUATTHROW = 26;
	static final byte DAMAGED = 27;
	static final byte DEAD = 28;
	
	/**
	 * Signs multiplied into every horizontal step, so x += direct * n moves forward in the facing
	 * direction. A value of 0 would freeze all horizontal motion.
	 */
	static final byte DIR_LEFT = -1;
	static final byte DIR_RIGHT = 1;
	
	/**
	 * Number of ticks each animation frame is held. changeState sets timeCount to TIMESFRAME times
	 * the table length, so a 4-entry table runs for 8 ticks.
	 */
	static final byte TIMESFRAME = 2;
	
	/**
	 * Frame tables of image indices, filled by init. Style 0 gets the full set. Other styles get
	 * only STANDL, STANDR, MOVER, DAMAGED, DEAD and STANDATTACK, so any state whose changeState or
	 * actionDo code reads another table would hit a null array for them.
	 */
	byte ACTION_STANDL[];
	/**
	 * ACTION_STANDR, ACTION_AROUND, ACTION_TOSQUAT and ACTION_SQUAT hold one image index each
	 * instead of a table. init sets the last three only for style 0.
	 */
	byte ACTION_STANDR;
	byte ACTION_AROUND;
	byte ACTION_TOSQUAT;
	byte ACTION_SQUAT;
	byte ACTION_MOVEL[];
	byte ACTION_MOVER[];
	byte ACTION_MOVEDOWN[];
	byte ACTION_SQUATDOWN[];
	byte ACTION_SQUATMOVE[];
	byte ACTION_INDOOR[];
	byte ACTION_ONSTAIRS[];
	byte ACTION_JUMP[];
	byte ACTION_CLAW2[];
	byte ACTION_CLAW1[];
	byte ACTION_CLIMB[];
	byte ACTION_UPCLAW[];
	byte ACTION_RUNL[];
	byte ACTION_RUNR[];
	byte ACTION_STOPL[];
	byte ACTION_STOPR[];
	byte ACTION_STANDATTACK[];
	byte ACTION_SQUATATTACK[];
	byte ACTION_STANDTHROW[];
	byte ACTION_SQUATTHROW[];
	byte ACTION_DEAD[];
	byte ACTION_JUMPDOWN[];
	byte ACTION_DAMAGED[];
	
	
	/**
	 * Position in pixels. x >> 4 and y >> 4 give the mapData column and row, so one tile is 16
	 * pixels.
	 */
	int x;	
	int y;
	
	/**
	 * After the constructor this is 0, 1 or 2. It indexes the per-style GameInfo tables and
	 * selects the style-specific moves in actionDo.
	 */
	byte style;
	byte HP;		
	/**
	 * Darts left. The throw states decrement it and, once it reaches 0, clear AssCanvas.useDart.
	 */
	byte dart;	
	byte direct;
	byte state;
	/**
	 * Image currently shown. Several transitions test its value before overwriting it, so the pose
	 * on entry shapes the first frame.
	 */
	byte imageIdx;
	byte savedImageIdx;
	byte speed;
	/**
	 * True only between the frames of STANDATTACK and SQUATATTACK that set it and clear it.
	 */
	boolean isAttack;
	boolean canPatrol = false;
	boolean foundEnemy = false;
	/**
	 * Set once the DEAD animation's timer runs out; no shown code clears it.
	 */
	boolean isDead = false;
	
	/**
	 * Ticks left in the current state. actionDo decrements it before acting, and every one-tile
	 * fall adds TIMESFRAME back.
	 */
	int timeCount;
	/**
	 * frameCount is the next table index. speedCount cycles from 0 to TIMESFRAME - 1, and a frame
	 * advances only on ticks where it is 0.
	 */
	int frameCount;
	int speedCount;
	
	/**
	 * Leaves every field at its default and does not call init, so no tables are loaded.
	 */
	public Spirit() {
		
	}
		
	/**
	 * Style 3 is folded into style 2 with canPatrol set, so the per-style tables only need entries
	 * 0 to 2. init runs last, after style is final.
	 */
	public Spirit(byte spiritStyle) {
		style = spiritStyle;

		if( style == 3){
			style = 2;
			canPatrol = true;
		}		

		init();	
	}

	public void init() {
		// Every table reference must be taken before the delGameInfo call at the end. The
		// per-style lookups need style to be within the bounds of those arrays.
		GameInfo tempGameInfo = AssCanvas.getGameInfo();
		
		//初始化HP,飞镖和方向
		if ( style == 0 ) {
			HP = 3;
			dart = 3;
			direct = DIR_RIGHT;
			
			ACTION_MOVEL = tempGameInfo.ACTION_MOVEL[0];			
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
			
			ACTION_AROUND = 1;
			ACTION_TOSQUAT = 8;
			ACTION_SQUAT = 40;
		}		
		else { 		
			HP = 2;
		}
		
		// Applies to every style; each lookup below is indexed by style.
		imageIdx = 0;
		isAttack = false;
		speed = tempGameInfo.SPIRIT_SPEED[style];
		ACTION_STANDL = tempGameInfo.ACTION_STANDL[style];
		ACTION_STANDR = tempGameInfo.ACTION_STANDR[style];
		ACTION_MOVER = tempGameInfo.ACTION_MOVER[style];
		ACTION_DAMAGED = tempGameInfo.ACTION_DAMAGED[style];
		ACTION_DEAD = tempGameInfo.ACTION_DEAD[style];
		ACTION_STANDATTACK = tempGameInfo.ACTION_STANDATTACK[style];
		
		AssCanvas.delGameInfo();
	}

	/**
	 * Switches state only when allowed. When timeCount is exactly 0, the counters reset and the
	 * switch happens. Otherwise DEAD, DAMAGED, RUNDOWN, STOPL and STOPR interrupt anything, and
	 * any different state may replace STANDL, STANDR or SQUAT; these branches zero timeCount and
	 * recurse so they pass through the first branch. Every other request made while timeCount is
	 * not 0 is ignored.
	 */
	public void action(byte newstate) { 		
		if ( timeCount == 0 ) {
			speedCount = 0;
			frameCount = 0;
			
			changeState( newstate );
		}
		else if ( newstate == DEAD 
				|| newstate == DAMAGED
				|| newstate == RUNDOWN
				|| newstate == STOPL
				|| newstate == STOPR ) {
			timeCount = 0;
			action( newstate );
		}
		else if (( state == STANDL 
				|| state == STANDR 
				|| state == SQUAT  ) 
				&& newstate != state ) {
			timeCount = 0;
			action( newstate );
		}
	}

	/**
	 * Records the new state and arms timeCount with its duration. STANDR and SQUAT get 1 tick
	 * because each shows a single image. MOVEDOWN reserves one extra frame and RUNDOWN two, for
	 * the lead-in steps actionDo takes before reading ACTION_MOVEDOWN. A code with no case here
	 * leaves timeCount at 0.
	 */
	private void changeState( byte newstate ) {
		state = newstate;
		
		switch ( newstate ) {
		case STANDL:
			timeCount = TIMESFRAME * ACTION_STANDL.length;			
			break;
		case STANDR:
			timeCount = 1;						
			break;
		case MOVEL:			
			timeCount = TIMESFRAME * ACTION_MOVEL.length;
			break;			
		case MOVER:			
			timeCount = TIMESFRAME * ACTION_MOVER.length;
			break;
		case AROUND:
			// savedImageIdx keeps the image on entry. AROUND, the stairs states and DAMAGED read it
			// later.
			savedImageIdx = imageIdx;
			timeCount = TIMESFRAME ;
			break;
		case SQUAT:
			timeCount = 1;			
			break;
		case SQUATMOVE :
			timeCount = TIMESFRAME * ACTION_SQUATMOVE.length;
			break;
		case TOSQUAT:
		case TOSTAND:			
			timeCount = TIMESFRAME ;
			break;
		case MOVEDOWN:
			// Example: a 4-entry ACTION_MOVEDOWN gives 2 * 5 = 10 ticks, with frame 0 being the
			// step off the edge.
			timeCount = TIMESFRAME * ( ACTION_MOVEDOWN.length + 1 );
			break;
		case UPSTAIRS:
		case DOWNSTAIRS:
			savedImageIdx = imageIdx;
			timeCount = TIMESFRAME * ACTION_ONSTAIRS.length;
			break;
		case JUMP :
			timeCount = TIMESFRAME * ACTION_JUMP.length;
			break;
		case SQUATDOWN :
			timeCount = TIMESFRAME * ACTION_SQUATDOWN.length;
			break;
		case JUMPDOWN :
			timeCount = TIMESFRAME * ACTION_JUMPDOWN.length;
			break;
		case RUNL :
			timeCount = TIMESFRAME * ACTION_RUNL.length;
			break;
		case RUNR :
			timeCount = TIMESFRAME * ACTION_RUNR.length;
			break;	
		case STOPR:
			timeCount = TIMESFRAME * ACTION_STOPR.length;
			break;
		case STOPL:
			timeCount = TIMESFRAME * ACTION_STOPL.length;
			break;
		case RUNDOWN:
			timeCount = TIMESFRAME * ( ACTION_MOVEDOWN.length + 2 );
			break;
		case STANDATTACK:
			timeCount = TIMESFRAME * ACTION_STANDATTACK.length;
			break;
		case SQUATATTACK:
			timeCount = TIMESFRAME * ACTION_SQUATATTACK.length;
			break;
		case STANDTHROW:
			timeCount = TIMESFRAME * ACTION_STANDTHROW.length;
			break;
		case SQUATTHROW:
			timeCount = TIMESFRAME * ACTION_SQUATTHROW.length;
			break;
		case DAMAGED:
			savedImageIdx = imageIdx;
			timeCount = TIMESFRAME * ACTION_DAMAGED.length;
			break;
		case DEAD:			
			timeCount = TIMESFRAME * ACTION_DEAD.length;
			break;
		case CLIMB:			
			timeCount = TIMESFRAME * ACTION_CLIMB.length;
			break;
		case CLAW23:
		case CLAW20:
		case CLAW21:		
		case CLAW24:	
		case CLAW25:
			timeCount = TIMESFRAME * ACTION_CLAW2.length;
			break;			
		case CLAW13:
		case CLAW12:
			timeCount = TIMESFRAME * ACTION_CLAW1.length;
			break;
		case CLAW03:
		case CLAW02:
			timeCount = TIMESFRAME * ACTION_UPCLAW.length;
			break;
		}		
	}

	/**
	 * Called once per tick. Each case shows its table entry on ticks where speedCount is 0, wraps
	 * frameCount at the table length and applies that frame's x and y offset. Cases that end on
	 * their own call action when timeCount reaches 0 or less; the others leave the next state to
	 * the caller.
	 */
	public void actionDo() {
		timeCount--;
		switch ( state ) {
		case MOVEL:
			// With TIMESFRAME at 2, frames advance on the 1st, 3rd, 5th and later odd ticks of the
			// state, and x moves by direct * speed on each of them.
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_MOVEL.length )
					frameCount = 0;

				imageIdx = ACTION_MOVEL[frameCount];
				x += direct * speed;
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME )
				speedCount = 0;

			// Style 0 goes on into a run when the walk cycle ends while a key is still held and
			// meetBlock reports an open way.
			if( style == 0 ) {
				if ( timeCount <= 0 && AssCanvas.keyPressed && !meetBlock() ) {
					action( RUNL );
				}				
			}
			break;

		case MOVER:
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_MOVER.length )
					frameCount = 0;
				imageIdx = ACTION_MOVER[frameCount];
				x += direct * speed;
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME )
				speedCount = 0;

			if( style == 0 ) {
				if ( timeCount <= 0 && AssCanvas.keyPressed && !meetBlock() ) {
					action( RUNR );
				}				
			}
			break;

		case STANDL:			

			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_STANDL.length )
					frameCount = 0;

				imageIdx = ACTION_STANDL[frameCount];				
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}

			// Styles other than 0 turn round by negating direct once the timer has run out.
			if ( timeCount <= 0 ) {
				if( style != 0 )
					direct = (byte) -direct;
			}			
			break;

		case STANDR:
			imageIdx = ACTION_STANDR;			
			break;

		case AROUND:
			if ( speedCount == 0 ) {				
				imageIdx = ACTION_AROUND;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) 
				speedCount = 0;			

			// After the turn, savedImageIdx picks the next state. A value of 2 or less leads to
			// STANDL, 4 leads to STANDR, and any other value stays in AROUND.
			if ( timeCount <= 0 ) {
				direct = (byte) (-direct);
				if( savedImageIdx <= 2 )
					action(STANDL);
				else if( savedImageIdx == 4 )
					action(STANDR);
			}			
			break;

		// Holds its single image for TIMESFRAME ticks and then settles in SQUAT.
		case TOSQUAT:			
			if ( speedCount == 0 ) {				
				imageIdx = ACTION_TOSQUAT;
			}

			speedCount++;
			if ( speedCount >= TIMESFRAME ) 
				speedCount = 0;			

			if ( timeCount <= 0 ) {
				action( SQUAT );
			}
			break;

		case SQUAT:
			imageIdx = ACTION_SQUAT;
			break;		

		// Reuses the TOSQUAT image for the transition and then returns to STANDL.
		case TOSTAND:			
			if ( speedCount == 0 ) {				
				imageIdx = ACTION_TOSQUAT;
			}

			speedCount++;
			if ( speedCount >= TIMESFRAME ) 
				speedCount = 0;			

			if ( timeCount <= 0 ) {
				action( STANDL );
			}
			break;

			
		case MOVEDOWN:			
			if ( speedCount == 0 ) {

				if( frameCount >= ACTION_MOVEDOWN.length + 1 )
					frameCount = 0;

				// The first frame is a 16-pixel step whose image depends on the current pose: 2 or
				// less becomes 3, 4 becomes 5, and 40 becomes 44. Later frames show
				// ACTION_MOVEDOWN[frameCount - 1], clamped to index 0.
				if ( imageIdx <= 2 ) {

					imageIdx = 3;
					x += direct * 16;
					frameCount++;
				}
				else if ( imageIdx == 4 ) {

					imageIdx = 5; 
					x += direct * 16;
					frameCount++;
				}
				else if ( imageIdx == 40 ) {

					imageIdx = 44; 
					x += direct * 16;
					frameCount++;
				}
				else {
					imageIdx = ACTION_MOVEDOWN[(frameCount - 1) < 0 ? 0 : (frameCount - 1)];
	
					// Tests the tile at the feet. A value from GROUND_MIN to GROUND_MAX, or 29 or
					// 35, counts as ground and lets the animation go on. Otherwise y drops one
					// tile and the same frame repeats with TIMESFRAME ticks added, so a fall of
					// two tiles adds 32 to y and 4 ticks.
					if ( ( AssCanvas.mapData[y >> 4][x >> 4] <= AssCanvas.GROUND_MAX && AssCanvas.mapData[y >> 4][x >> 4] >= AssCanvas.GROUND_MIN )
							|| AssCanvas.mapData[y >> 4][x >> 4] == 29 
							|| AssCanvas.mapData[y >> 4][x >> 4] == 35 ) {
						frameCount++;
					}
					else {						
						y += 16;
						timeCount += TIMESFRAME;
	
					}
				}
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) 
				speedCount = 0;			

			if ( timeCount <= 0 ) {
				action( TOSTAND );
			}
			break;

		// Creeps 4 pixels per frame with no timer check, and loops until a later action call is
		// accepted.
		case SQUATMOVE:			
			if ( speedCount == 0 ) {

				if( frameCount >= ACTION_SQUATMOVE.length )
					frameCount = 0;

				imageIdx = ACTION_SQUATMOVE[frameCount];
				x += direct * 4;
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;

		// When the entry image was 29, 30 or 31, frames 0 and 1 are skipped and timeCount loses
		// the 4 ticks they would have used. From frame 2 on, each frame moves y by (state - 10) *
		// 4: -4 for UPSTAIRS and +4 for DOWNSTAIRS.
		case DOWNSTAIRS:
		case UPSTAIRS:
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_ONSTAIRS.length )
					frameCount = 0;

				if( frameCount == 0 &&
						(savedImageIdx == 29 || savedImageIdx == 30 || savedImageIdx == 31 )) {					
					frameCount = 2;
					timeCount -= 4;
				}

				imageIdx = ACTION_ONSTAIRS[frameCount];


				// During the first two frames, an entry image of 40 shows image 20 instead of the
				// table entry.
				if( frameCount < 2 )
					if( savedImageIdx == 40 )
						imageIdx = 20;


				if( frameCount >= 2 ) 
					y += ( state - 10) * 4; 
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;

		case JUMP:
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_JUMP.length )
					frameCount = 0;

				imageIdx = ACTION_JUMP[frameCount];

				// The x steps per frame are 5, 8, 6 and 10, then 3 on each later frame. y rises 4
				// at frame 1 and falls back at frame 3, so a full jump lands on its starting row.
				// Frame 2 probes 4 pixels lower with meetBlock. If that is blocked, the jump ends
				// there with a 3-pixel nudge, image 0 and timeCount 0; otherwise y is restored.
				if( frameCount == 0 ) x += direct * 5;
				else if( frameCount == 1 ) { y -= 4; x += direct * 8; }
				else if( frameCount == 2 ) { 
					y += 4;
					if( meetBlock() ) {
						x += direct * 3; imageIdx = 0;
						timeCount = 0;
					}
					else {
						y -= 4;
						x += direct * 6;
					}
				}
				else if( frameCount == 3 ) { y += 4; x += direct * 10; }
				else x += direct * 3;

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;

		case SQUATDOWN:
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_SQUATDOWN.length )
					frameCount = 0;

				// Frame 0 moves 8 across and 6 down and shows entry 0. Frame 1 moves 8 across and
				// 10 down and shows entry 1 without advancing frameCount. The imageIdx test stops
				// that step from running again, provided entries 0 and 1 differ. After it, the
				// ground test below either advances the frame or drops a tile.
				if( frameCount == 0 ) {
					x += direct * 8;
					y += 6;					
					frameCount++;
					imageIdx = ACTION_SQUATDOWN[ frameCount-1 ];
				}
				else if( frameCount == 1 &&
						imageIdx == ACTION_SQUATDOWN[ frameCount-1 ] ) {
					x += direct * 8;
					y += 10;					
					imageIdx = ACTION_SQUATDOWN[ frameCount ];
				}
				else {
					if ( ( AssCanvas.mapData[y >> 4][x >> 4] <= AssCanvas.GROUND_MAX && AssCanvas.mapData[y >> 4][x >> 4] >= AssCanvas.GROUND_MIN )
							|| AssCanvas.mapData[y >> 4][x >> 4] == 29 
							|| AssCanvas.mapData[y >> 4][x >> 4] == 35 ) {
						frameCount++;
						imageIdx = ACTION_SQUATDOWN[ frameCount-1 ];
					}
					else { 
						y += 16;
						// Each extra drop keeps the timer from expiring.
						timeCount += TIMESFRAME;
					}

				}
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}

			if ( timeCount <= 0 ) {
				action( TOSTAND );
			}
			break;

		case JUMPDOWN:
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_JUMPDOWN.length )
					frameCount = 0;

				// Frames 0 to 4 carry x forward by 4, 10, 10, 4 and 4 times direct, with a 4-pixel
				// hop over frames 1 to 3. At frame 5, a non-ground tile drops y by 16, steps
				// frameCount back so frame 5 is tried again, and adds TIMESFRAME. The image shown
				// on that tick is entry 4.
				if( frameCount == 1 ){
					y -= 4; 
					x += direct * 10;
				}
				else if( frameCount == 2 )
					x += direct * 10;
				else if( frameCount == 3 ) {
					y += 4;
					x += direct * 4; 
				}
				else if( frameCount == 4 || frameCount == 0 ) 
					x += direct * 4;
				else if( frameCount == 5 ) {

					if( (  AssCanvas.mapData[y >> 4][x >> 4] > AssCanvas.GROUND_MAX 
							|| AssCanvas.mapData[y >> 4][x >> 4] < AssCanvas.GROUND_MIN ) && 
							AssCanvas.mapData[y >> 4][x >> 4] != 29 &&
							AssCanvas.mapData[y >> 4][x >> 4] != 35 ) {
						y += 16;
						frameCount--;
						timeCount += TIMESFRAME;
					}
				}

				imageIdx = ACTION_JUMPDOWN[frameCount];							

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}

			if ( timeCount <= 0 ) {
				action( TOSTAND );
			}
			break;

		case RUNL:
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_RUNL.length )
					frameCount = 0;

				imageIdx = ACTION_RUNL[frameCount];
				// Each run frame moves 6 pixels regardless of speed.
				x += direct * 6;
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}

			// If the next column lies within 0 to 10 and the tile beside the feet there is neither
			// ground nor 29, the run becomes RUNDOWN. Otherwise a block ahead stops it through
			// STOPR.
			if( (x >> 4) + direct >= 0 && (x >> 4) + direct <= 10
					&&
					( AssCanvas.mapData[y >> 4][(x >> 4) + direct] < AssCanvas.GROUND_MIN  || 
							AssCanvas.mapData[y >> 4][(x >> 4) + direct] > AssCanvas.GROUND_MAX )
							&& AssCanvas.mapData[y >> 4][(x >> 4) + direct] != 29 )
				action( RUNDOWN );
			else if( meetBlock() ) {
				action( STOPR );
			}

			// A released key is acted on only when timeCount is 2 or 10; on any other tick the run
			// goes on. When the timer expires, the cycle restarts at frame 1 with 16 ticks, so
			// frame 0 is not replayed.
			if( !AssCanvas.keyPressed && timeCount == 2 )
				action( STOPL );
			else if( !AssCanvas.keyPressed && timeCount == 10 )
				action( STOPR );
			else if( timeCount <= 0 ) {
				frameCount = 1;
				timeCount = 16;
			}
			break;
		case RUNR:
			if ( speedCount == 0 ) {

				if( frameCount >= ACTION_RUNR.length )
					frameCount = 0;

				imageIdx = ACTION_RUNR[frameCount];
				x += direct * 6;
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}

			if( (x >> 4) + direct >= 0 && (x >> 4) + direct <= 10
					&&
					( AssCanvas.mapData[y >> 4][(x >> 4) + direct] < AssCanvas.GROUND_MIN  ||
							AssCanvas.mapData[y >> 4][(x >> 4) + direct] > AssCanvas.GROUND_MAX ) 
							&& AssCanvas.mapData[y >> 4][(x >> 4) + direct] != 29 )
				action( RUNDOWN );
			else if( meetBlock() ) {
				action( STOPR );
			}

			if( !AssCanvas.keyPressed && timeCount == 2 )
				action( STOPR );
			else if( !AssCanvas.keyPressed && timeCount == 10 )
				action( STOPL );
			else if( timeCount <= 0 ) {
				frameCount = 1;
				timeCount = 16;
			}
			break;
		case STOPL:
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_STOPL.length )
					frameCount = 0;

				imageIdx = ACTION_STOPL[frameCount];
				// On frame 1, x snaps to a tile centre, where x mod 16 is 8. Moving right from x =
				// 37: (37 + 8) % 16 = 13, so x becomes 24. Moving left from 37: (37 - 8) % 16 =
				// 13, so x becomes 40.
				if( frameCount == 1 ) {
					if( direct > 0 )
						x -= (x + 8) % 16;
					else x += 16 - (x - 8) % 16; 
				}
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;
		case STOPR	:
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_STOPR.length )
					frameCount = 0;

				imageIdx = ACTION_STOPR[frameCount];
				// Frame 0 covers half the gap to a tile centre and the next frame covers the rest.
				// Moving right from 37: 45 % 16 = 13 leaves a gap of 3, half of it is 1, so x =
				// 38; then 46 % 16 = 14 adds 2, so x = 40. Moving right from an x that is already
				// centred, the full step adds 16.
				if( frameCount == 0 ) {
					if( direct > 0 )
						x += ( 16 - (x + 8) % 16 ) >> 1;
					else x -= ((x - 8) % 16) >> 1; 
				}
				else
					if( direct > 0 )
						x += 16 - (x + 8) % 16;
					else x -= (x - 8) % 16;
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;
		case RUNDOWN :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_MOVEDOWN.length + 2 )
					frameCount = 0;

				// Frame 0 jumps to the next tile's centre. Moving right from x = 40 adds 24 - 8 =
				// 16, giving 56; moving left from 40 subtracts 8 + 8 = 16, giving 24. y rises 4
				// here and comes back at frame 1, which moves a further 16. From frame 2 on,
				// ACTION_MOVEDOWN[frameCount - 2] is shown with the same ground test and one-tile
				// drops as MOVEDOWN.
				if( frameCount == 0 ) {


					if( imageIdx > 7 && imageIdx != 14 && imageIdx != 13 ) {

						imageIdx = 12;

						if( direct < 0 )
							x += direct * (8 + x % 16);
						else
							x += direct * (24 - x % 16);							

						frameCount++;
					}
					else {
						imageIdx = 7;

						if( direct < 0 )
							x += direct * (8 + x % 16);
						else
							x += direct * (24 - x % 16);
						frameCount++;
					}

					y -= 4;

				}
				else if( frameCount == 1 ) {
					x += direct * 16;
					y += 4;
					frameCount++;
				}
				else {
					imageIdx = ACTION_MOVEDOWN[frameCount - 2];

					if ( ( AssCanvas.mapData[y >> 4][x >> 4] <= AssCanvas.GROUND_MAX && AssCanvas.mapData[y >> 4][x >> 4] >= AssCanvas.GROUND_MIN )
							|| AssCanvas.mapData[y >> 4][x >> 4] == 29 
							|| AssCanvas.mapData[y >> 4][x >> 4] == 35 ) {
						frameCount++;
					}
					else {
						y += 16;
						timeCount += TIMESFRAME;

					}
				}

			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			if ( timeCount <= 0 ){
				action( TOSTAND );
			}
			break;


		case STANDATTACK :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_STANDATTACK.length )
					frameCount = 0;

				imageIdx = ACTION_STANDATTACK[frameCount];

				// Each style's offsets are undone when the timer ends. Style 0 steps 2 then 5
				// forward and back 5 at frame 4, and the last 2 are returned at the end. Style 2
				// steps back 3 then forward 13, and 10 is returned. Style 1 steps 2 and returns 2.
				// isAttack is true from frame 2 to frame 4 for style 0, and from frame 4 to the
				// end for style 2.
				if( frameCount == 0 ) {
					if( style == 0 )
						x += direct * 2;
				}
				else if( frameCount == 2 ) {
					if( style == 0 ) {
						isAttack = true;
						x += direct * 5;
					}
					else if( style == 2 ) {
						x -= direct * 3;
					}
				}
				else if( frameCount == 4 ) {
					if( style == 0 ) {
						isAttack = false;
						x -= direct * 5;
					}
					else if( style == 2 ) {
						isAttack = true;
						x += direct * 13;
					}
					else if( style == 1 ) {
						x += direct * 2;
						// Style 1 writes dartData[3..5]: its direction, an x 14 pixels ahead and a
						// y 20 pixels up.
						AssCanvas.dartData[3] = direct;
						AssCanvas.dartData[4] = x + direct * 14;
						AssCanvas.dartData[5] = y - 20;
					}					
				}

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			// Resets the image to 0 but leaves state as STANDATTACK; the next state comes from the
			// caller.
			if( timeCount <= 0 ) {
				if( style == 0 )
					x -= direct * 2;
				else if( style == 2 ) {
					x -= direct * 10;
					isAttack = false;	
				}
				else if( style == 1 ) {
					x -= direct * 2;
				}
				imageIdx = 0;
			}
			break;

		case SQUATATTACK :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_SQUATATTACK.length )
					frameCount = 0;

				imageIdx = ACTION_SQUATATTACK[frameCount];

				// isAttack covers frames 2 and 3, and the 3-pixel lunge is taken back at frame 4.
				// When the timer ends, the state returns to SQUAT.
				if( frameCount == 2 ) {
					isAttack = true;
					x += direct * 3;
				}
				else if ( frameCount == 4 ) {
					isAttack = false;
					x -= direct * 3;
				}

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			if( timeCount <= 0 ) {
				action( SQUAT );
			}
			break;

		case STANDTHROW :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_STANDTHROW.length )
					frameCount = 0;

				imageIdx = ACTION_STANDTHROW[frameCount];
				if( frameCount == 1 ) {
					x += direct * 7;
					// dartData[0..2] holds the throw direction, start x and start y. The x shift
					// of 7 is taken back when the timer runs out.
					AssCanvas.dartData[0] = direct;
					AssCanvas.dartData[1] = x + direct * 16;
					AssCanvas.dartData[2] = y - 24;

					// Each throw spends one dart. At 0, the weapon menu entry is reset and
					// AssCanvas.useDart is cleared.
					if( --dart <= 0 ) {
						AssCanvas.strGameMenu[AssCanvas.MENU_WEAPON] = "使用飞镖";
						AssCanvas.useDart = false;
					}
				}

				frameCount++;

			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			if( timeCount <= 0 ) {
				x -= direct * 7;
				imageIdx = 0;

			}
			break;

		case SQUATTHROW :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_SQUATTHROW.length )
					frameCount = 0;

				imageIdx = ACTION_SQUATTHROW[frameCount];
				if( frameCount == 1 ) {
					x += direct * 6;
					AssCanvas.dartData[0] = direct;
					AssCanvas.dartData[1] = x + direct * 11;
					AssCanvas.dartData[2] = y - 14;

					if( --dart <= 0 ) {
						AssCanvas.strGameMenu[AssCanvas.MENU_WEAPON] = "使用飞镖";
						AssCanvas.useDart = false;
					}
				}


				frameCount++;

			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			// The 6-pixel shift is taken back and image 40, the value init gives ACTION_SQUAT for
			// style 0, is shown.
			if( timeCount <= 0 ) {
				x -= direct * 6;
				imageIdx = 40;

			}
			break;

		case DAMAGED :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_DAMAGED.length )
					frameCount = 0;

				// Each frame pushes x back by 5 for style 1 or by 6 for style 2, and only one push
				// is returned at the end. With a 3-entry table, style 1 ends 10 pixels back. HP is
				// not changed here.
				if( style == 1 )
					x -= direct * 5;
				else if( style == 2 )
					x -= direct * 6;

				imageIdx = ACTION_DAMAGED[frameCount];
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			if( timeCount <= 0 ) {
				if( style == 1 )
					x += direct * 5;
				else if( style == 2 )
					x += direct * 6;

				// Restores image 40 if that was the image on entry, otherwise image 0.
				if( savedImageIdx == 40 ) 
					imageIdx = 40;
				else imageIdx = 0;

			}
			break;

		case DEAD :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_DEAD.length )
					frameCount = 0;

				imageIdx = ACTION_DEAD[frameCount];
				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			if( timeCount <= 0 ) {
				isDead = true;
			}
			break;

		case CLIMB :
			if ( speedCount == 0 ) {				

				if( frameCount >= ACTION_CLIMB.length )
					frameCount = 0;

				imageIdx = ACTION_CLIMB[frameCount];

				// Frames 0 to 2 lift y by 28 pixels (14, 11 and 3) while moving 13 forward. At
				// frame 5, a blocked way ahead switches to image 40.
				if( frameCount == 0 ) {
					x += direct * 4;
					y -= 14;					
				}
				else if( frameCount == 1 ) {
					x += direct * 3; 
					y -= 11;					
				}
				else if( frameCount == 2 ) {
					y -= 3; 
					x += direct * 6;
				}
				else if( frameCount == 5 ) {
					if( meetBlock() )
						imageIdx = 40;
				}

				frameCount++;

			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}			
			break;

		case CLAW23 :
			if ( speedCount == 0 ) {			
				if( frameCount >= ACTION_CLAW2.length )
					frameCount = 0;

				imageIdx = ACTION_CLAW2[frameCount];

				// The ACTION_CLAW2 states share one pattern: a 3-pixel step at frame 1, two rising
				// steps, then three landing steps. Over frames 1 to 6, x moves 35 in each, and y
				// changes by +44 for CLAW23, +12 for CLAW21, +28 for CLAW20, +60 for CLAW25 and -4
				// for CLAW24.
				if( frameCount == 1 ) {
					x += direct * 3;					
				}
				else if( frameCount == 2 || frameCount == 3 ) {
					x += direct * 6; 
					y -= 3;					
				}
				else if( frameCount == 4 ) {
					y += 12; 
					x += direct * 6;
				}
				else if( frameCount == 5 ) {
					y += 16; 
					x += direct * 7;
				}
				else if( frameCount == 6 ) {
					x += direct * 7;
					y += 22; 
				}

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;

		case CLAW21 :
			if ( speedCount == 0 ) {			
				if( frameCount >= ACTION_CLAW2.length )
					frameCount = 0;

				imageIdx = ACTION_CLAW2[frameCount];

				if( frameCount == 1 ) {
					x += direct * 3;					
				}
				else if( frameCount == 2 || frameCount == 3 ) {
					x += direct * 6; 
					y -= 7;					
				}
				else if( frameCount == 4 ) {
					y += 3; 
					x += direct * 6;
				}
				else if( frameCount == 5 ) {
					y += 6; 
					x += direct * 7;
				}
				else if( frameCount == 6 ) {
					x += direct * 7;
					y += 17; 
				}

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;

		case CLAW20 :
			if ( speedCount == 0 ) {			
				if( frameCount >= ACTION_CLAW2.length )
					frameCount = 0;

				imageIdx = ACTION_CLAW2[frameCount];

				if( frameCount == 1 ) {
					x += direct * 3;					
				}
				else if( frameCount == 2 || frameCount == 3 ) {
					x += direct * 6; 
					y -= 2;					
				}
				else if( frameCount == 4 ) {
					y += 7; 
					x += direct * 6;
				}
				else if( frameCount == 5 ) {
					y += 9; 
					x += direct * 7;
				}
				else if( frameCount == 6 ) {
					x += direct * 7;
					y += 16; 
				}

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}			
			break;

		case CLAW25 :
			if ( speedCount == 0 ) {			
				if( frameCount >= ACTION_CLAW2.length )
					frameCount = 0;

				imageIdx = ACTION_CLAW2[frameCount];

				if( frameCount == 1 ) {
					x += direct * 3;					
				}
				else if( frameCount == 2 || frameCount == 3 ) {
					x += direct * 6; 
					y -= 0;					
				}
				else if( frameCount == 4 ) {
					y += 16; 
					x += direct * 6;
				}
				else if( frameCount == 5 ) {
					y += 19; 
					x += direct * 7;
				}
				else if( frameCount == 6 ) {
					x += direct * 7;
					y += 25; 
				}

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;

		case CLAW24 :
			if ( speedCount == 0 ) {			
				if( frameCount >= ACTION_CLAW2.length )
					frameCount = 0;

				imageIdx = ACTION_CLAW2[frameCount];

				if( frameCount == 1 ) {
					x += direct * 3;					
				}
				else if( frameCount == 2 || frameCount == 3 ) {
					x += direct * 6; 
					y -= 10;					
				}
				else if( frameCount == 4 ) {
					y--; 
					x += direct * 6;
				}
				else if( frameCount == 5 ) {
					y += 3; 
					x += direct * 7;
				}
				else if( frameCount == 6 ) {
					x += direct * 7;
					y += 14; 
				}

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;

		case CLAW13 :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_CLAW1.length )
					frameCount = 0;

				imageIdx = ACTION_CLAW1[frameCount];

				// Over frames 1 to 4, CLAW13 and CLAW12 both move x by 19 and move y by -20 and -4
				// respectively.
				if( frameCount == 1 ) {
					x += direct * 3;					
				}
				else if( frameCount == 2 ) {
					x += direct * 5; 
					y -= 14;					
				}
				else if( frameCount == 3 ) {
					y -= 12; 
					x += direct * 6;
				}
				else if( frameCount == 4 ) {
					y += 6; 
					x += direct * 5;
				}

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;

		case CLAW12 :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_CLAW1.length )
					frameCount = 0;

				imageIdx = ACTION_CLAW1[frameCount];

				if( frameCount == 1 ) {
					x += direct * 3;					
				}
				else if( frameCount == 2 ) {
					x += direct * 5; 
					y -= 6;					
				}
				else if( frameCount == 3 ) {
					y -= 6; 
					x += direct * 6;
				}
				else if( frameCount == 4 ) {
					y += 8; 
					x += direct * 5;
				}

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;

		case CLAW03 :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_UPCLAW.length )
					frameCount = 0;

				imageIdx = ACTION_UPCLAW[frameCount];

				// CLAW03 and CLAW02 make a single move at frame 1: 3 forward, and up 20 or 2.
				if( frameCount == 1 ) {
					x += direct * 3;		
					y -= 20;
				}				

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}
			break;

		case CLAW02 :
			if ( speedCount == 0 ) {
				if( frameCount >= ACTION_UPCLAW.length )
					frameCount = 0;

				imageIdx = ACTION_UPCLAW[frameCount];

				if( frameCount == 1 ) {
					x += direct * 3;		
					y -= 2;
				}				

				frameCount++;
			}
			speedCount++;
			if ( speedCount >= TIMESFRAME ) {
				speedCount = 0;
			}			
			break;
		}
	}

	/**
	 * Returns false when the way ahead is open. That requires the next column to be within 0 to
	 * 10, and in that column the two tiles above the feet row must be non-ground and not below -1.
	 * The tile at the feet row must also be ground, or 29 for style 0 (&& binds before ||). Every
	 * other case returns true, including a column outside 0 to 10. Rows (y >> 4) - 1 and - 2 are
	 * read, so y must be at least 32.
	 */
	public boolean meetBlock() {
		if( (x >> 4) + direct >= 0 && (x >> 4) + direct <= 10
				&& ( AssCanvas.mapData[(y >> 4) - 1][(x >> 4) + direct] < AssCanvas.GROUND_MIN  ||
						AssCanvas.mapData[(y >> 4) - 1][(x >> 4) + direct] > AssCanvas.GROUND_MAX )
						&& AssCanvas.mapData[(y >> 4) - 1][(x >> 4) + direct] >= -1
						&& ( AssCanvas.mapData[(y >> 4) - 2][(x >> 4) + direct] < AssCanvas.GROUND_MIN  || 
								AssCanvas.mapData[(y >> 4) - 2][(x >> 4) + direct] > AssCanvas.GROUND_MAX )
								&& AssCanvas.mapData[(y >> 4) - 2][(x >> 4) + direct] >= -1 &&
								( style == 0 &&
										AssCanvas.mapData[y >> 4][(x >> 4) + direct] == 29 
										|| AssCanvas.mapData[y >> 4][(x >> 4) + direct] >= AssCanvas.GROUND_MIN
										&& AssCanvas.mapData[y >> 4][(x >> 4) + direct] <= AssCanvas.GROUND_MAX 
								) )
			return false;
		else return true;
	}
}
