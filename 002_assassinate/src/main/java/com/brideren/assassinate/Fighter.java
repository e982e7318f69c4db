/*
 * Drives one fighter as a frame-by-frame action state machine. The constructor loads the frame
 * tables and stats for the fighter's mode through loadTables. setAction then starts or interrupts
 * an action, and beginAction sets remainingTicks to one tick per entry of that action's table.
 * Each call to tick plays one frame: it lowers the count, picks currentFrame, moves posX and posY,
 * and may chain into a follow-up action through setAction. Terrain comes from the static
 * GameCanvas.tileMap in 16-pixel cells, read both in tick and in meetBlock, and attacks and throws
 * write into GameCanvas.projectile.
 */
package com.brideren.assassinate;

public class Fighter {
   // 行为编码 - 站立
   static final byte STANDL = -1;         // 站立(循环)
   static final byte STANDR = -2;         // 迈步间的站姿
   // 行为编码 - 行走/下蹲
   static final byte MOVEL = 1;           // 行走(前半步)
   static final byte MOVER = 2;           // 行走(后半步)
   static final byte AROUND = 3;          // 转身
   static final byte SQUAT = 4;           // 蹲着
   static final byte TOSQUAT = 5;         // 蹲下
   static final byte TOSTAND = 6;         // 站起
   static final byte MOVEDOWN = 7;        // 走下边缘
   static final byte SQUATDOWN = 13;      // 蹲着落下
   static final byte SQUATMOVE = 8;       // 爬行
   // 行为编码 - 梯子/跳跃
   static final byte STAIRS_BASE = 10;    // 上下梯子的基准
   static final byte UPSTAIRS = 9;        // 上梯子
   static final byte DOWNSTAIRS = 11;     // 下梯子
   static final byte JUMP = 12;           // 跳跃
   static final byte JUMPDOWN = 14;       // 跳下
   // 行为编码 - 攀上/抓住边缘
   static final byte CLIMB = 50;          // 攀上
   static final byte CLAW23 = 51;         // 抓住边缘
   static final byte CLAW03 = 52;
   static final byte CLAW21 = 53;
   static final byte CLAW13 = 54;
   static final byte CLAW12 = 55;
   static final byte CLAW02 = 56;
   static final byte CLAW20 = 57;
   static final byte CLAW24 = 58;
   static final byte CLAW25 = 59;
   // 行为编码 - 奔跑/攻击/受伤
   static final byte RUNL = 18;           // 奔跑
   static final byte RUNR = 19;           // 奔跑
   static final byte STOPL = 20;          // 停步
   static final byte STOPR = 21;          // 停步
   static final byte RUNDOWN = 22;        // 跑下边缘
   static final byte STANDATTACK = 23;    // 站着刺
   static final byte SQUATATTACK = 24;    // 蹲着刺
   static final byte STANDTHROW = 25;     // 站着投飞刀
   static final byte SQUATTHROW = 26;     // 蹲着投飞刀
   static final byte DAMAGED = 27;        // 受伤
   static final byte DEAD = 28;           // 死亡
   // 方向/速度常量
   static final byte REVERSE = -1;
   static final byte WALK_ONE = 1;
   static final byte WALK_SPEED = 1;
   // 动作表
   byte[] idleFrames;         // 站立动作表
   byte restCode;             // 迈步间站姿图索引
   byte turnFrame;            // 转身帧
   byte halfSquatFrame;       // 半蹲帧
   byte squatFrame;           // 蹲姿帧
   byte[] walkForward;        // 行走动作表(前半步)
   byte[] walkBack;           // 行走动作表(后半步)
   byte[] moveDownFrames;     // 走下边缘动作表
   byte[] squatDownFrames;    // 蹲着落下动作表
   byte[] squatMoveFrames;    // 爬行动作表
   byte[] indoorFrames;       // 进门动作表
   byte[] onStairsFrames;     // 梯子动作表
   byte[] jumpFrames;         // 跳跃动作表
   byte[] claw2Frames;        // 抓住边缘动作表
   byte[] claw1Frames;        // 抓住边缘动作表
   byte[] climbFrames;        // 攀上动作表
   byte[] upClawFrames;       // 向上抓住边缘动作表
   byte[] runLFrames;         // 奔跑动作表
   byte[] runRFrames;         // 奔跑动作表
   byte[] stopLFrames;        // 停步动作表
   byte[] stopRFrames;        // 停步动作表
   byte[] standAttackFrames;  // 站着刺动作表
   byte[] squatAttackFrames;  // 蹲着刺动作表
   byte[] standThrowFrames;   // 站着投飞刀动作表
   byte[] squatThrowFrames;   // 蹲着投飞刀动作表
   byte[] deadFrames;         // 死亡动作表
   byte[] jumpDownFrames;     // 跳下动作表
   byte[] damagedFrames;      // 受伤动作表
   // 状态
   int posX;
   int posY;
   /**
    * Index into the per-mode tables of GameData. Only mode 0 gets the full set of movement tables,
    * 3 health and 3 knife uses.
    */
   byte mode;               // 角色模式
   byte health;
   byte usesLeft;            // 飞刀使用次数
   /**
    * Used as a +1 or -1 multiplier on horizontal steps and as the column offset in the terrain
    * checks.
    */
   byte facing;              // 面向
   byte currentAction;       // 当前行为ID
   byte currentFrame;        // 当前帧码
   /**
    * Pose captured when a ladder, turn or knockback begins. tick reads it to choose frame skips
    * and the pose to return to.
    */
   byte savedFrame;          // 保存的帧
   byte speed;               // 移动速度
   boolean armed;            // 是否持刀
   boolean canPatrol = false;
   boolean foundEnemy = false;
   boolean done = false;
   /**
    * Counts down once per tick. setAction starts a new action outright only when this is exactly
    * 0. At any other value, only the interrupting codes, or a change away from a resting action,
    * get through.
    */
   int remainingTicks;       // 剩余时间
   /**
    * Position in the current table. setAction clears it, and tick wraps it to 0 when it reaches
    * the table's end.
    */
   int frameIndex;           // 当前帧索引
   /**
    * Incremented and reset to 0 within the same tick, so every case guarded by subTick == 0 plays
    * one frame on every tick.
    */
   int subTick;              // 子帧计数
   /**
    * Leaves every table null and mode at 0, so loadTables must run before any action is started.
    */
   public Fighter() {}
   /**
    * Mode 3 is stored as mode 2 with canPatrol set. Every per-mode table is indexed by mode, so
    * mode must be within each table's range.
    */
   public Fighter(byte mode) {
      this.mode = mode;
      if (mode == 3) {
         this.mode = 2;
         canPatrol = true;
      }
      // loadTables reads mode, so the mode 3 rewrite above must happen first.
      loadTables();
   }
   /** 加载动作表 */
   public void loadTables() {
      // Every read of data sits between getData and releaseData.
      GameData data = GameCanvas.getData();
      // Mode 0 gets health 3, three knife uses, facing 1 and all the movement tables; its
      // walkForward comes from jumpTable[0]. Other modes keep only the tables loaded after this
      // branch.
      if (mode == 0) {
         health = 3;
         usesLeft = 3;
         facing = 1;
         walkForward = data.jumpTable[mode];
         moveDownFrames = data.codeA;
         squatMoveFrames = data.codeC;
         indoorFrames = data.codeD;
         onStairsFrames = data.codeE;
         jumpFrames = data.codeF;
         claw2Frames = data.codeH;
         claw1Frames = data.codeI;
         climbFrames = data.codeJ;
         upClawFrames = data.codeK;
         runLFrames = data.pathA;
         runRFrames = data.pathB;
         stopLFrames = data.pairA;
         stopRFrames = data.pairB;
         squatAttackFrames = data.flagsA;
         standThrowFrames = data.flagsB;
         squatThrowFrames = data.flagsC;
         squatDownFrames = data.codeB;
         jumpDownFrames = data.codeG;
         // Fixed pose codes for mode 0. The squat pose 40 is the value that MOVEDOWN, the ladder
         // step, DAMAGED and the throws test for or return to.
         turnFrame = 1;
         halfSquatFrame = 8;
         squatFrame = 40;
      } else {
         health = 2;
      }
      // Shared by every mode: the fighter starts on pose 0, unarmed. Speed, idle, rest, walk-back,
      // knockback, death and stand-attack data come from the mode-indexed arrays.
      currentFrame = 0;
      armed = false;
      speed = data.speedTable[mode];
      idleFrames = data.idleFrameTable[mode];
      restCode = data.startIndex[mode];
      walkBack = data.branchTable[mode];
      damagedFrames = data.pairTable[mode];
      deadFrames = data.tryTable[mode];
      standAttackFrames = data.groupTable[mode];
      GameCanvas.releaseData();
   }
   /** 设置当前行为 — 中断低优先级行为 */
   public void setAction(byte action) {
      // A finished action, with the count at exactly 0, is replaced at once and its frame position
      // is reset.
      if (remainingTicks == 0) {
         subTick = 0;
         frameIndex = 0;
         beginAction(action);
      } else if (action == DEAD || action == DAMAGED || action == RUNDOWN
            || action == STOPL || action == STOPR
            || ((currentAction == STANDL || currentAction == STANDR || currentAction == SQUAT) && action != currentAction)) {
         // Reached when the new action may cut in. Clearing the count and recursing reuses the
         // first branch. Example: MOVEL with 3 ticks left ignores JUMP, while STANDL with 5 left
         // accepts it. STANDL asking for STANDL again is ignored.
         remainingTicks = 0;
         setAction(action);
      }
   }
   /** 开始执行行为 — 设置时长 */
   private void beginAction(byte action) {
      // Sets the count to one tick per table entry. Ladders, turns and knockback first save the
      // current pose for tick to read. A code with no case leaves the count at 0, as setAction
      // cleared it.
      currentAction = action;
      switch (action) {
         case UPSTAIRS:
         case DOWNSTAIRS:
            savedFrame = currentFrame;
            remainingTicks = 1 * onStairsFrames.length;
            break;
         case JUMP:
            remainingTicks = 1 * jumpFrames.length;
            break;
         case SQUAT:
         case STANDR:
            remainingTicks = 1;
            break;
         case STANDATTACK:
            remainingTicks = 1 * standAttackFrames.length;
            break;
         case CLIMB:
            remainingTicks = 1 * climbFrames.length;
            break;
         case CLAW23:
         case CLAW21:
         case CLAW20:
         case CLAW24:
         case CLAW25:
            remainingTicks = 1 * claw2Frames.length;
            break;
         case TOSTAND:
         case TOSQUAT:
            remainingTicks = 1;
            break;
         case CLAW13:
         case CLAW12:
            remainingTicks = 1 * claw1Frames.length;
            break;
         case STANDL:
            remainingTicks = 1 * idleFrames.length;
            break;
         case CLAW03:
         case CLAW02:
            remainingTicks = 1 * upClawFrames.length;
            break;
         case AROUND:
            savedFrame = currentFrame;
            remainingTicks = 1;
            break;
         case SQUATATTACK:
            remainingTicks = 1 * squatAttackFrames.length;
            break;
         case SQUATDOWN:
            remainingTicks = 1 * squatDownFrames.length;
            break;
         case SQUATMOVE:
            remainingTicks = 1 * squatMoveFrames.length;
            break;
         case STANDTHROW:
            remainingTicks = 1 * standThrowFrames.length;
            break;
         case MOVEDOWN:
            // One extra tick for the opening step that converts the current pose before
            // moveDownFrames plays.
            remainingTicks = 1 * (moveDownFrames.length + 1);
            break;
         case STOPL:
            remainingTicks = 1 * stopLFrames.length;
            break;
         case STOPR:
            remainingTicks = 1 * stopRFrames.length;
            break;
         case RUNL:
            remainingTicks = 1 * runLFrames.length;
            break;
         case RUNR:
            remainingTicks = 1 * runRFrames.length;
            break;
         case MOVEL:
            remainingTicks = 1 * walkForward.length;
            break;
         case MOVER:
            remainingTicks = 1 * walkBack.length;
            break;
         case SQUATTHROW:
            remainingTicks = 1 * squatThrowFrames.length;
            break;
         case DAMAGED:
            savedFrame = currentFrame;
            remainingTicks = 1 * damagedFrames.length;
            break;
         case DEAD:
            remainingTicks = 1 * deadFrames.length;
            break;
         case RUNDOWN:
            // Two extra ticks for the two lead frames; moveDownFrames is read as
            // moveDownFrames[frameIndex - 2] from frameIndex 2 on.
            remainingTicks = 1 * (moveDownFrames.length + 2);
            break;
         case JUMPDOWN:
            remainingTicks = 1 * jumpDownFrames.length;
            break;
      }
   }
   /** 每帧更新 */
   public void tick() {
      // Lowering the count first means an action of N ticks reaches 0 on its Nth tick, so the end
      // checks below run on the same tick as its last frame.
      remainingTicks--;
      switch (currentAction) {
         case STANDR:
            // Shows the rest pose for the single tick this action lasts.
            currentFrame = restCode;
            break;
         case STANDL:
            if (subTick == 0) {
               // The wrap lets the idle loop keep cycling after its count has run out.
               if (frameIndex >= idleFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = idleFrames[frameIndex];
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            // In modes other than 0, each tick with the count at or below 0 reverses facing, so
            // the fighter turns round at the end of its idle cycle.
            if (remainingTicks <= 0 && mode != 0) {
               facing = (byte) -facing;
            }
            break;
         case MOVEL:
            if (subTick == 0) {
               if (frameIndex >= walkForward.length) {
                  frameIndex = 0;
               }
               currentFrame = walkForward[frameIndex];
               // Walking steps by the mode's speed once per frame. For example, speed 2 with
               // facing -1 moves 2 pixels left each tick.
               posX += facing * speed;
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            // In mode 0, a walk that ends with fire held and meetBlock false chains into RUNL.
            // MOVER chains into RUNR the same way.
            if (mode == 0 && remainingTicks <= 0 && GameCanvas.fireHeld && !meetBlock()) {
               // RUNL is not an interrupting code, so this takes hold only when the count is
               // exactly 0. At a negative count the request is ignored. RUNR below behaves the
               // same.
               setAction(RUNL);
            }
            break;
         case MOVER:
            if (subTick == 0) {
               if (frameIndex >= walkBack.length) {
                  frameIndex = 0;
               }
               currentFrame = walkBack[frameIndex];
               posX += facing * speed;
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (mode == 0 && remainingTicks <= 0 && GameCanvas.fireHeld && !meetBlock()) {
               setAction(RUNR);
            }
            break;
         case AROUND:
            if (subTick == 0) {
               currentFrame = turnFrame;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            // The turn pose shows for one tick, and facing flips on the tick the count runs out.
            // The saved pose picks the resting code: 0..2 returns to STANDL, 4 to STANDR, and any
            // other pose starts nothing.
            if (remainingTicks <= 0) {
               facing = (byte) -facing;
               if (savedFrame <= 2) {
                  setAction(STANDL);
               } else if (savedFrame == 4) {
                  setAction(STANDR);
               }
            }
            break;
         case SQUAT:
            // Shows the squat pose. Being one tick long and a resting code, it gives way to any
            // different action.
            currentFrame = squatFrame;
            break;
         case TOSQUAT:
            // One tick on the half-squat pose, then SQUAT takes over.
            if (subTick == 0) {
               currentFrame = halfSquatFrame;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               setAction(SQUAT);
            }
            break;
         case TOSTAND:
            // One tick on the half-squat pose, then STANDL takes over.
            if (subTick == 0) {
               currentFrame = halfSquatFrame;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               setAction(STANDL);
            }
            break;
         case MOVEDOWN:
            if (subTick == 0) {
               // Wraps at length + 1 because frameIndex 0 is the opening step, and entry k of
               // moveDownFrames plays at frameIndex k + 1.
               if (frameIndex >= moveDownFrames.length + 1) {
                  frameIndex = 0;
               }
               // The first step converts the current pose (0..2 to 3, 4 to 5, 40 to 44) and moves
               // one whole cell forward. Later ticks play moveDownFrames.
               if (currentFrame <= 2) {
                  currentFrame = 3;
                  posX += facing * 16;
                  frameIndex++;
               } else if (currentFrame == 4) {
                  currentFrame = 5;
                  posX += facing * 16;
                  frameIndex++;
               } else if (currentFrame == 40) {
                  currentFrame = 44;
                  posX += facing * 16;
                  frameIndex++;
               } else {
                  // frameIndex - 1 skips past the opening step. If the start pose was none of the
                  // converted ones, frameIndex is still 0 here, and the clamp shows entry 0.
                  currentFrame = moveDownFrames[frameIndex - 1 < 0 ? 0 : frameIndex - 1];
                  // While the cell at the feet is not floor, the fighter drops one cell and gains
                  // a tick without advancing the frame, so the step lasts until it lands.
                  if (GameCanvas.tileMap[posY >> 4][posX >> 4] > 23 || GameCanvas.tileMap[posY >> 4][posX >> 4] < 0) {
                     // The fall rule treats 0..23 and 29 as ground and every other value as open
                     // air, so 29 stops a fall even though it is above 23.
                     if (GameCanvas.tileMap[posY >> 4][posX >> 4] != 29) {
                        posY += 16;
                        remainingTicks++;
                     } else {
                        frameIndex++;
                     }
                  } else {
                     frameIndex++;
                  }
               }
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               // Each fall added a tick, so the count runs out only after the step and every drop
               // have played; the fighter then stands up.
               setAction(TOSTAND);
            }
            break;
         // SQUATMOVE never ends or chains by itself; it moves 4 pixels per frame until another action
         // replaces it.
         case SQUATMOVE:
            if (subTick == 0) {
               if (frameIndex >= squatMoveFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = squatMoveFrames[frameIndex];
               posX += facing * 4;
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         case UPSTAIRS:
         case DOWNSTAIRS:
            if (subTick == 0) {
               if (frameIndex >= onStairsFrames.length) {
                  frameIndex = 0;
               }
               // Starting from pose 29, 30 or 31 skips frames 0 and 1 and their two ticks. With a
               // 6-entry table, a normal start plays 6 ticks and moves 16 pixels over frames 2..5,
               // while a start from pose 30 plays 4 ticks for the same 16 pixels. No follow-up
               // action is started.
               if (frameIndex == 0 && (savedFrame == 29 || savedFrame == 30 || savedFrame == 31)) {
                  frameIndex = 2;
                  remainingTicks -= 2;
               }
               currentFrame = onStairsFrames[frameIndex];
               // A ladder begun from the squat pose 40 shows pose 20 on frames 0 and 1 instead of
               // their table entries.
               if (frameIndex < 2 && savedFrame == 40) {
                  currentFrame = 20;
               }
               if (frameIndex >= 2) {
                  // From frame 2 on, y changes by (action - 10) * 4 per frame: UPSTAIRS (9) rises 4
                  // pixels, DOWNSTAIRS (11) sinks 4.
                  posY += (currentAction - STAIRS_BASE) * 4;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         case JUMP:
            if (subTick == 0) {
               if (frameIndex >= jumpFrames.length) {
                  frameIndex = 0;
               }
               // Without a block, the jump moves 5, 8, 6 and 10 pixels over frames 0..3 and 3 on
               // each later frame. It rises 4 at frame 1 and comes back down at frame 3, so with a
               // 6-entry table it ends 35 pixels forward at its starting height. When frame 2
               // meets a block, the jump stops 16 forward at its starting height. JUMP starts no
               // follow-up action.
               currentFrame = jumpFrames[frameIndex];
               if (frameIndex == 0) {
                  posX += facing * 5;
               } else if (frameIndex == 1) {
                  posY -= 4;
                  posX += facing * 8;
               } else if (frameIndex == 2) {
                  // Probes with posY 4 lower. If meetBlock is true, the jump ends here at pose
                  // 0 with a 3 pixel step; otherwise the probe offset is undone.
                  posY += 4;
                  if (meetBlock()) {
                     posX += facing * 3;
                     currentFrame = 0;
                     remainingTicks = 0;
                  } else {
                     posY -= 4;
                     posX += facing * 6;
                  }
               } else if (frameIndex == 3) {
                  posY += 4;
                  posX += facing * 10;
               } else {
                  posX += facing * 3;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         case SQUATDOWN:
            if (subTick == 0) {
               if (frameIndex >= squatDownFrames.length) {
                  frameIndex = 0;
               }
               // Frame 0 moves 8 forward and 6 down. Frame 1 adds 8 forward and 10 down without
               // advancing frameIndex, which puts the drop one cell forward and one cell down.
               if (frameIndex == 0) {
                  posX += facing * 8;
                  posY += 6;
                  frameIndex++;
                  currentFrame = squatDownFrames[frameIndex - 1];
               } else if (frameIndex == 1 && currentFrame == squatDownFrames[frameIndex - 1]) {
                  posX += facing * 8;
                  posY += 10;
                  currentFrame = squatDownFrames[frameIndex];
               } else if (GameCanvas.tileMap[posY >> 4][posX >> 4] > 23 || GameCanvas.tileMap[posY >> 4][posX >> 4] < 0) {
                  if (GameCanvas.tileMap[posY >> 4][posX >> 4] != 29) {
                     posY += 16;
                     remainingTicks++;
                  } else {
                     frameIndex++;
                     currentFrame = squatDownFrames[frameIndex - 1];
                  }
               } else {
                  frameIndex++;
                  currentFrame = squatDownFrames[frameIndex - 1];
               }
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               setAction(TOSTAND);
            }
            break;
         case JUMPDOWN:
            if (subTick == 0) {
               if (frameIndex >= jumpDownFrames.length) {
                  frameIndex = 0;
               }
               // Frames 0..4 move 4, 10, 10, 4 and 4 pixels forward, 32 in all or two cells,
               // rising 4 at frame 1 and dropping back at frame 3. Frame 5 repeats while the cell
               // at the feet is open air, falling 16 with an extra tick each time and showing
               // entry 4. Once the fighter is on floor, entry 5 plays and any later entries play
               // in place.
               if (frameIndex == 1) {
                  posY -= 4;
                  posX += facing * 10;
               } else if (frameIndex == 2) {
                  posX += facing * 10;
               } else if (frameIndex == 3) {
                  posY += 4;
                  posX += facing * 4;
               } else if (frameIndex != 4 && frameIndex != 0) {
                  if (frameIndex == 5) {
                     if ((GameCanvas.tileMap[posY >> 4][posX >> 4] > 23 || GameCanvas.tileMap[posY >> 4][posX >> 4] < 0) && GameCanvas.tileMap[posY >> 4][posX >> 4] != 29) {
                        posY += 16;
                        frameIndex--;
                        remainingTicks++;
                     }
                  }
               } else {
                  posX += facing * 4;
               }
               currentFrame = jumpDownFrames[frameIndex];
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               setAction(TOSTAND);
            }
            break;
         case RUNL:
            if (subTick == 0) {
               if (frameIndex >= runLFrames.length) {
                  frameIndex = 0;
               }
               // The run steps 6 pixels per frame, whatever the mode's speed.
               currentFrame = runLFrames[frameIndex];
               posX += facing * 6;
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            // Looks at the next column ahead. A non-floor cell there turns the move into
            // RUNDOWN; otherwise meetBlock returning true turns it into STOPR. Both are
            // interrupting codes, so setAction accepts them mid-action.
            if ((posX >> 4) + facing >= 0 && (posX >> 4) + facing <= 10
                  && (GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] < 0 || GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] > 23) && GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] != 29) {
               setAction(RUNDOWN);
            } else if (meetBlock()) {
               setAction(STOPR);
            }
            // These checks run after any switch made above in the same tick, so they read the new
            // action's counter. With fire held, an expired run loops from frame 1 for 8 ticks,
            // so frame 0 plays only once. With fire released, it turns into STOPR at 5 ticks left
            // and STOPL at 1.
            if (GameCanvas.fireHeld) {
               if (remainingTicks <= 0) {
                  frameIndex = 1;
                  remainingTicks = 8;
               }
            } else if (remainingTicks == 1) {
               setAction(STOPL);
            } else if (remainingTicks == 5) {
               setAction(STOPR);
            } else if (remainingTicks <= 0) {
               frameIndex = 1;
               remainingTicks = 8;
            }
            break;
         case RUNR:
            if (subTick == 0) {
               if (frameIndex >= runRFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = runRFrames[frameIndex];
               posX += facing * 6;
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if ((posX >> 4) + facing >= 0 && (posX >> 4) + facing <= 10
                  && (GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] < 0 || GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] > 23) && GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] != 29) {
               setAction(RUNDOWN);
            } else if (meetBlock()) {
               setAction(STOPR);
            }
            // Same as RUNL with the two codes swapped: released, it turns into STOPL at 5 ticks
            // left and STOPR at 1.
            if (GameCanvas.fireHeld) {
               if (remainingTicks <= 0) {
                  frameIndex = 1;
                  remainingTicks = 8;
               }
            } else if (remainingTicks == 1) {
               setAction(STOPR);
            } else if (remainingTicks == 5) {
               setAction(STOPL);
            } else if (remainingTicks <= 0) {
               frameIndex = 1;
               remainingTicks = 8;
            }
            break;
         case STOPL:
            if (subTick == 0) {
               if (frameIndex >= stopLFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = stopLFrames[frameIndex];
               if (frameIndex == 1) {
                  if (facing > 0) {
                     // Frame 1 pulls the fighter back onto a point 8 pixels into a cell. Facing
                     // right from 70 it goes to 56; facing left from 70 it goes to 72; facing left
                     // from 72 it moves a full cell to 88.
                     posX -= (posX + 8) % 16;
                  } else {
                     posX += 16 - (posX - 8) % 16;
                  }
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         case STOPR:
            if (subTick == 0) {
               if (frameIndex >= stopRFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = stopRFrames[frameIndex];
               // Frame 0 covers half the gap ahead to the next point 8 pixels into a cell, and
               // frame 1 covers the rest. Facing right from 70 the fighter goes to 71 and then 72;
               // facing left from 70 it goes to 63 and then 56. A later frame that starts aligned
               // moves a full 16 when facing right and stays put when facing left.
               if (frameIndex == 0) {
                  if (facing > 0) {
                     posX += (16 - (posX + 8) % 16) >> 1;
                  } else {
                     posX -= (posX - 8) % 16 >> 1;
                  }
               } else if (facing > 0) {
                  posX += 16 - (posX + 8) % 16;
               } else {
                  posX -= (posX - 8) % 16;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         case RUNDOWN:
            if (subTick == 0) {
               if (frameIndex >= moveDownFrames.length + 2) {
                  frameIndex = 0;
               }
               // Frame 0 moves to 8 pixels into the next column ahead and rises 4. It takes pose
               // 12 from poses above 7 other than 13 and 14, and pose 7 otherwise. Facing right
               // from 70: 70 + (24 - 6) = 88. Facing left from 70: 70 - (8 + 6) = 56.
               if (frameIndex == 0) {
                  if (currentFrame > 7 && currentFrame != 14 && currentFrame != 13) {
                     currentFrame = 12;
                     if (facing < 0) {
                        posX += facing * (8 + posX % 16);
                     } else {
                        posX += facing * (24 - posX % 16);
                     }
                     frameIndex++;
                  } else {
                     currentFrame = 7;
                     if (facing < 0) {
                        posX += facing * (8 + posX % 16);
                     } else {
                        posX += facing * (24 - posX % 16);
                     }
                     frameIndex++;
                  }
                  posY -= 4;
               } else if (frameIndex == 1) {
                  // A second full cell forward and back down 4. moveDownFrames then plays with the
                  // same fall-until-floor rule as MOVEDOWN.
                  posX += facing * 16;
                  posY += 4;
                  frameIndex++;
               } else {
                  currentFrame = moveDownFrames[frameIndex - 2];
                  if (GameCanvas.tileMap[posY >> 4][posX >> 4] > 23 || GameCanvas.tileMap[posY >> 4][posX >> 4] < 0) {
                     if (GameCanvas.tileMap[posY >> 4][posX >> 4] != 29) {
                        posY += 16;
                        remainingTicks++;
                     } else {
                        frameIndex++;
                     }
                  } else {
                     frameIndex++;
                  }
               }
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               setAction(TOSTAND);
            }
            break;
         case STANDATTACK:
            if (subTick == 0) {
               if (frameIndex >= standAttackFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = standAttackFrames[frameIndex];
               // Each mode's lunges cancel out by the end. Mode 0 moves +2, +5, -5 and then -2;
               // mode 2 moves -3, +13 and then -10; mode 1 moves +2 at frame 4 and -2 at the end.
               // armed is true over frames 2 and 3 in mode 0, and from frame 4 to the end in mode
               // 2.
               if (frameIndex == 0) {
                  if (mode == 0) {
                     posX += facing * 2;
                  }
               } else if (frameIndex == 2) {
                  if (mode == 0) {
                     armed = true;
                     posX += facing * 5;
                  } else if (mode == 2) {
                     posX -= facing * 3;
                  }
               } else if (frameIndex == 4) {
                  if (mode == 0) {
                     armed = false;
                     posX -= facing * 5;
                  } else if (mode == 2) {
                     armed = true;
                     posX += facing * 13;
                  } else if (mode == 1) {
                     posX += facing * 2;
                     // Mode 1 fills projectile slots 3..5 with direction, x and y. For example,
                     // facing 1 at posX 52 after the 2 pixel step gives x 66 and y posY - 20.
                     GameCanvas.projectile[3] = facing;
                     GameCanvas.projectile[4] = posX + facing * 14;
                     GameCanvas.projectile[5] = posY - 20;
                  }
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               // The end step undoes what is left of the lunge and shows pose 0. No follow-up
               // action is started here.
               if (mode == 0) {
                  posX -= facing * 2;
               } else if (mode == 2) {
                  posX -= facing * 10;
                  armed = false;
               } else if (mode == 1) {
                  posX -= facing * 2;
               }
               currentFrame = 0;
            }
            break;
         case SQUATATTACK:
            if (subTick == 0) {
               if (frameIndex >= squatAttackFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = squatAttackFrames[frameIndex];
               // armed covers frames 2 and 3, while the fighter sits 3 pixels forward. The action
               // then hands back to SQUAT.
               if (frameIndex == 2) {
                  armed = true;
                  posX += facing * 3;
               } else if (frameIndex == 4) {
                  armed = false;
                  posX -= facing * 3;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               setAction(SQUAT);
            }
            break;
         case STANDTHROW:
            if (subTick == 0) {
               if (frameIndex >= standThrowFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = standThrowFrames[frameIndex];
               // Fills projectile slots 0..2 and spends one use. At zero uses, pause menu entry 1
               // is relabelled and useKnives is cleared. The 7 pixel lunge is undone when the
               // action ends.
               if (frameIndex == 1) {
                  posX += facing * 7;
                  GameCanvas.projectile[0] = facing;
                  // Example: facing 1 at posX 56, the lunge takes posX to 63, and the knife starts
                  // at x 79, 24 pixels above posY. The test uses <= 0, so the menu change also
                  // happens if usesLeft was already at 0 or below.
                  GameCanvas.projectile[1] = posX + facing * 16;
                  GameCanvas.projectile[2] = posY - 24;
                  usesLeft--;
                  if (usesLeft <= 0) {
                     GameCanvas.pauseMenu[1] = "使用飞刀";
                     GameCanvas.useKnives = false;
                  }
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               posX -= facing * 7;
               currentFrame = 0;
            }
            break;
         case SQUATTHROW:
            if (subTick == 0) {
               if (frameIndex >= squatThrowFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = squatThrowFrames[frameIndex];
               // Same launch as STANDTHROW from a lower point with a 6 pixel lunge, ending on pose 40.
               if (frameIndex == 1) {
                  posX += facing * 6;
                  GameCanvas.projectile[0] = facing;
                  GameCanvas.projectile[1] = posX + facing * 11;
                  GameCanvas.projectile[2] = posY - 14;
                  usesLeft--;
                  if (usesLeft <= 0) {
                     GameCanvas.pauseMenu[1] = "使用飞刀";
                     GameCanvas.useKnives = false;
                  }
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               posX -= facing * 6;
               currentFrame = 40;
            }
            break;
         case DAMAGED:
            if (subTick == 0) {
               if (frameIndex >= damagedFrames.length) {
                  frameIndex = 0;
               }
               // Mode 1 shifts back 5 pixels and mode 2 back 6 on every frame. At the end, one
               // such step is given back, and the pose returns to 40 if the knockback began from 40,
               // otherwise to 0.
               if (mode == 1) {
                  posX -= facing * 5;
               } else if (mode == 2) {
                  posX -= facing * 6;
               }
               currentFrame = damagedFrames[frameIndex];
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            // Example with a 3-entry table in mode 2: the fighter moves back 18 pixels and gets 6
            // back, ending 12 behind where it was hit.
            if (remainingTicks <= 0) {
               if (mode == 1) {
                  posX += facing * 5;
               } else if (mode == 2) {
                  posX += facing * 6;
               }
               if (savedFrame == 40) {
                  currentFrame = 40;
               } else {
                  currentFrame = 0;
               }
            }
            break;
         case DEAD:
            if (subTick == 0) {
               if (frameIndex >= deadFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = deadFrames[frameIndex];
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            // done is set only here, when DEAD ends.
            if (remainingTicks <= 0) {
               done = true;
            }
            break;
         case CLIMB:
            if (subTick == 0) {
               if (frameIndex >= climbFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = climbFrames[frameIndex];
               // Rises 28 pixels over frames 0..2 (14, 11, 3) while moving 13 forward. Frame 5
               // shows pose 40 if meetBlock is true.
               if (frameIndex == 0) {
                  posX += facing * 4;
                  posY -= 14;
               } else if (frameIndex == 1) {
                  posX += facing * 3;
                  posY -= 11;
               } else if (frameIndex == 2) {
                  posY -= 3;
                  posX += facing * 6;
               } else if (frameIndex == 5) {
                  if (meetBlock()) {
                     currentFrame = 40;
                  }
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         // None of the grab actions start a follow-up action; each plays its table and leaves the
         // count to run out.
         case CLAW23:
            if (subTick == 0) {
               if (frameIndex >= claw2Frames.length) {
                  frameIndex = 0;
               }
               currentFrame = claw2Frames[frameIndex];
               // All five of these grabs move 35 pixels forward over frames 1..6 and differ only
               // in height. Net change, with down positive: CLAW23 +44, CLAW21 +12, CLAW20 +28,
               // CLAW24 -4, CLAW25 +60.
               if (frameIndex == 1) {
                  posX += facing * 3;
               } else if (frameIndex == 2 || frameIndex == 3) {
                  posX += facing * 6;
                  posY -= 3;
               } else if (frameIndex == 4) {
                  posY += 12;
                  posX += facing * 6;
               } else if (frameIndex == 5) {
                  posY += 16;
                  posX += facing * 7;
               } else if (frameIndex == 6) {
                  posX += facing * 7;
                  posY += 22;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         case CLAW03:
            if (subTick == 0) {
               if (frameIndex >= upClawFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = upClawFrames[frameIndex];
               // Frame 1 lifts 20 pixels with a 3 pixel step. CLAW02 uses the same frames with a 2
               // pixel lift.
               if (frameIndex == 1) {
                  posX += facing * 3;
                  posY -= 20;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         // Same steps as CLAW23, but it rises 14 over frames 2 and 3 and sinks 26 over frames
         // 4..6.
         case CLAW21:
            if (subTick == 0) {
               if (frameIndex >= claw2Frames.length) {
                  frameIndex = 0;
               }
               currentFrame = claw2Frames[frameIndex];
               if (frameIndex == 1) {
                  posX += facing * 3;
               } else if (frameIndex == 2 || frameIndex == 3) {
                  posX += facing * 6;
                  posY -= 7;
               } else if (frameIndex == 4) {
                  posY += 3;
                  posX += facing * 6;
               } else if (frameIndex == 5) {
                  posY += 6;
                  posX += facing * 7;
               } else if (frameIndex == 6) {
                  posX += facing * 7;
                  posY += 17;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         case CLAW13:
            if (subTick == 0) {
               if (frameIndex >= claw1Frames.length) {
                  frameIndex = 0;
               }
               currentFrame = claw1Frames[frameIndex];
               // CLAW13 and CLAW12 both move 19 pixels forward; CLAW13 ends 20 pixels higher,
               // CLAW12 4 higher.
               if (frameIndex == 1) {
                  posX += facing * 3;
               } else if (frameIndex == 2) {
                  posX += facing * 5;
                  posY -= 14;
               } else if (frameIndex == 3) {
                  posY -= 12;
                  posX += facing * 6;
               } else if (frameIndex == 4) {
                  posY += 6;
                  posX += facing * 5;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         // Same forward steps as CLAW13, but it rises 12 over frames 2 and 3 and sinks 8 at frame
         // 4.
         case CLAW12:
            if (subTick == 0) {
               if (frameIndex >= claw1Frames.length) {
                  frameIndex = 0;
               }
               currentFrame = claw1Frames[frameIndex];
               if (frameIndex == 1) {
                  posX += facing * 3;
               } else if (frameIndex == 2) {
                  posX += facing * 5;
                  posY -= 6;
               } else if (frameIndex == 3) {
                  posY -= 6;
                  posX += facing * 6;
               } else if (frameIndex == 4) {
                  posY += 8;
                  posX += facing * 5;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         case CLAW02:
            if (subTick == 0) {
               if (frameIndex >= upClawFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = upClawFrames[frameIndex];
               if (frameIndex == 1) {
                  posX += facing * 3;
                  posY -= 2;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         // Rises 4 over frames 2 and 3, then sinks 32 over frames 4..6.
         case CLAW20:
            if (subTick == 0) {
               if (frameIndex >= claw2Frames.length) {
                  frameIndex = 0;
               }
               currentFrame = claw2Frames[frameIndex];
               if (frameIndex == 1) {
                  posX += facing * 3;
               } else if (frameIndex == 2 || frameIndex == 3) {
                  posX += facing * 6;
                  posY -= 2;
               } else if (frameIndex == 4) {
                  posY += 7;
                  posX += facing * 6;
               } else if (frameIndex == 5) {
                  posY += 9;
                  posX += facing * 7;
               } else if (frameIndex == 6) {
                  posX += facing * 7;
                  posY += 16;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         // Rises 21 over frames 2..4, then sinks 17 over frames 5 and 6.
         case CLAW24:
            if (subTick == 0) {
               if (frameIndex >= claw2Frames.length) {
                  frameIndex = 0;
               }
               currentFrame = claw2Frames[frameIndex];
               if (frameIndex == 1) {
                  posX += facing * 3;
               } else if (frameIndex == 2 || frameIndex == 3) {
                  posX += facing * 6;
                  posY -= 10;
               } else if (frameIndex == 4) {
                  posY--;
                  posX += facing * 6;
               } else if (frameIndex == 5) {
                  posY += 3;
                  posX += facing * 7;
               } else if (frameIndex == 6) {
                  posX += facing * 7;
                  posY += 14;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         // Stays level over frames 2 and 3, then sinks 60 over frames 4..6.
         case CLAW25:
            if (subTick == 0) {
               if (frameIndex >= claw2Frames.length) {
                  frameIndex = 0;
               }
               currentFrame = claw2Frames[frameIndex];
               if (frameIndex == 1) {
                  posX += facing * 3;
               } else if (frameIndex == 2 || frameIndex == 3) {
                  posX += facing * 6;
                  posY -= 0;
               } else if (frameIndex == 4) {
                  posY += 16;
                  posX += facing * 6;
               } else if (frameIndex == 5) {
                  posY += 19;
                  posX += facing * 7;
               } else if (frameIndex == 6) {
                  posX += facing * 7;
                  posY += 25;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
      }
   }
   /** 检查面向方向相邻一列的地形 */
   public boolean meetBlock() {
      // Returns false, meaning open, only when three things hold. The column ahead must lie in
      // 0..10. Both body cells above the feet row in that column must hold -1 or a value above 23.
      // Outside mode 0, the feet cell there must also be floor (0..23 or 29). Anything else,
      // including a column outside the 11-column range, counts as blocked. Example: facing 1 at
      // posX 70 checks column 5. Rows (posY >> 4) - 1 and - 2 are read, so posY must be at least
      // 32.
      if ((posX >> 4) + facing >= 0 && (posX >> 4) + facing <= 10 && (GameCanvas.tileMap[(posY >> 4) - 1][(posX >> 4) + facing] < 0 || GameCanvas.tileMap[(posY >> 4) - 1][(posX >> 4) + facing] > 23) && GameCanvas.tileMap[(posY >> 4) - 1][(posX >> 4) + facing] >= -1
            && (GameCanvas.tileMap[(posY >> 4) - 2][(posX >> 4) + facing] < 0 || GameCanvas.tileMap[(posY >> 4) - 2][(posX >> 4) + facing] > 23) && GameCanvas.tileMap[(posY >> 4) - 2][(posX >> 4) + facing] >= -1
            && (mode == 0 || GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] == 29 || GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] >= 0 && GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] <= 23)) {
         return false;
      }
      return true;
   }
}
