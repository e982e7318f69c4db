package com.brideren.assassinate;

public class Fighter {
   // 行为编码 - 特殊
   static final byte TURN_AROUND = -1;    // 转身动画
   static final byte HOLD_FRAME = -2;     // 保持当前帧
   // 行为编码 - 移动/休眠
   static final byte STEP_FORWARD = 1;   // 前进
   static final byte STEP_BACK = 2;      // 后退
   static final byte FLIP_FACING = 3;     // 翻面
   static final byte WAIT_SHORT = 4;      // 短等待
   static final byte STAND_WAIT = 5;      // 站立等待
   static final byte IDLE = 6;            // 待机(循环)
   static final byte CLIMB = 7;           // 攀爬
   static final byte ROLL = 13;           // 翻滚
   static final byte DASH = 8;            // 冲刺
   // 行为编码 - 战斗
   static final byte MELEE_BASE = 10;     // 近战基准
   static final byte MELEE = 9;           // 近战攻击
   static final byte MELEE_ALT = 11;      // 近战攻击(特殊刃)
   static final byte CHARGE = 12;         // 冲锋
   static final byte COMBO = 14;          // 连击
   // 行为编码
   static final byte KICK = 50;           // 踢击
   static final byte SLASH_A = 51;        // 斩击A
   static final byte SPIN_A = 52;         // 旋转A
   static final byte SLASH_B = 53;        // 斩击B
   static final byte GUARD_A = 54;        // 防御A
   static final byte GUARD_B = 55;        // 防御B
   static final byte SPIN_B = 56;         // 旋转B
   static final byte SLASH_C = 57;        // 斩击C
   static final byte SLASH_D = 58;        // 斩击D
   static final byte SLASH_E = 59;        // 斩击E
   // 行为编码
   static final byte STRIKE = 18;         // 突刺
   static final byte SWEEP = 19;          // 横扫
   static final byte BEND = 20;           // 弯曲
   static final byte LIFT = 21;           // 抬起
   static final byte JUMP_BACK = 22;      // 后跳
   static final byte DRAW = 23;           // 拔出/收回
   static final byte THROW = 24;          // 投掷
   static final byte SWING = 25;          // 摆动
   static final byte STAB = 26;           // 刺击
   static final byte POUNCE = 27;         // 扑击
   static final byte BLOCK = 28;          // 格挡
   // 方向/速度常量
   static final byte REVERSE = -1;
   /**
    * WALK_ONE also serves below as the literal 1 for a frame index, a mode and a menu index.
    */
   static final byte WALK_ONE = 1;
   static final byte WALK_SPEED = 1;
   // 动作表
   byte[] idleFrames;        // 方向切换重置动作
   byte restCode;            // 休息姿态图索引
   byte baseMove;            // 翻面帧
   byte waitDuration;        // 等待帧
   byte endCode;             // 结束动作图
   byte[] walkForward;       // 前进动作表
   byte[] walkBack;          // 后退动作表
   byte[] climbFrames;       // 攀爬动作表
   byte[] rollFrames;        // 翻滚动作表
   byte[] dashFrames;        // 冲刺动作表
   byte[] standFrames;       // 站立防御动作表
   byte[] meleeFrames;       // 近战攻击表
   byte[] chargeFrames;      // 冲锋攻击表
   byte[] attackFrames;      // 攻击动作表
   byte[] guardFrames;       // 防御动作表
   byte[] kickFrames;        // 踢击动作表
   byte[] spinFrames;        // 旋转攻击表
   byte[] strikeFrames;      // 突刺攻击表
   byte[] sweepFrames;       // 横扫攻击表
   byte[] bendFrames;        // 弯曲动作表
   byte[] liftFrames;        // 抬升动作表
   byte[] drawFrames;        // 拔出动作表
   byte[] throwFrames;       // 投掷动作表
   byte[] swingFrames;       // 摆动动作表
   byte[] stabFrames;        // 刺击动作表
   byte[] blockFrames;       // 格挡动作表
   byte[] comboFrames;       // 连击动作表
   byte[] pounceFrames;      // 扑击动作表
   // 状态
   int posX;
   int posY;
   byte mode;               // 角色模式
   byte stance;
   byte usesLeft;            // 飞刀使用次数
   byte facing;              // 面向
   byte currentAction;       // 当前行为ID
   byte currentFrame;        // 当前帧码
   byte savedFrame;          // 保存的帧
   byte speed;               // 移动速度
   boolean armed;            // 是否持刀
   boolean fastStart = false;
   boolean paused = false;
   boolean done = false;
   int remainingTicks;       // 剩余时间
   int frameIndex;           // 当前帧索引
   int subTick;              // 子帧计数
   public Fighter() {}
   /**
    * Mode 3 is stored as mode 2 with fastStart set. Every per-mode table is indexed by mode, so
    * mode must be within each table's range.
    */
   public Fighter(byte mode) {
      this.mode = mode;
      if (mode == 3) {
         this.mode = 2;
         fastStart = true;
      }
      loadTables();
   }
   /** 加载动作表 */
   public void loadTables() {
      // All reads from data happen before releaseData at the end.
      GameData data = GameCanvas.getData();
      // Only mode 0 gets the full action set, usesLeft 3 and facing 1. Other modes leave these
      // fields at their defaults.
      if (mode == 0) {
         stance = 3;
         usesLeft = 3;
         facing = 1;
         walkForward = data.jumpTable[mode];
         climbFrames = data.codeA;
         dashFrames = data.codeC;
         standFrames = data.codeD;
         meleeFrames = data.codeE;
         chargeFrames = data.codeF;
         attackFrames = data.codeH;
         guardFrames = data.codeI;
         kickFrames = data.codeJ;
         spinFrames = data.codeK;
         strikeFrames = data.pathA;
         sweepFrames = data.pathB;
         bendFrames = data.pairA;
         liftFrames = data.pairB;
         throwFrames = data.flagsA;
         swingFrames = data.flagsB;
         stabFrames = data.flagsC;
         rollFrames = data.codeB;
         comboFrames = data.codeG;
         baseMove = 1;
         waitDuration = 8;
         endCode = 40;
      } else {
         stance = 2;
      }
      currentFrame = 0;
      armed = false;
      speed = data.keyHintIndex[mode];
      idleFrames = data.mapLayout[mode];
      restCode = data.startIndex[mode];
      walkBack = data.branchTable[mode];
      pounceFrames = data.pairTable[mode];
      blockFrames = data.tryTable[mode];
      drawFrames = data.groupTable[mode];
      GameCanvas.releaseData();
   }
   /** 设置当前行为 — 中断低优先级行为 */
   public void setAction(byte action) {
      if (remainingTicks == 0) {
         subTick = 0;
         frameIndex = 0;
         beginAction(action);
      } else if (action == BLOCK || action == POUNCE || action == JUMP_BACK
            || action == BEND || action == LIFT
            || ((currentAction == TURN_AROUND || currentAction == HOLD_FRAME || currentAction == WAIT_SHORT) && action != currentAction)) {
         // Zeroing the counter makes the recursive call take the first branch, so it recurses once
         // only.
         remainingTicks = 0;
         setAction(action);
      }
   }
   /** 开始执行行为 — 设置时长 */
   private void beginAction(byte action) {
      currentAction = action;
      switch (action) {
         case MELEE:
         case MELEE_ALT:
            // savedFrame records the pose held before the action; tick reads it to skip or swap
            // the opening frames.
            savedFrame = currentFrame;
            remainingTicks = 1 * meleeFrames.length;
            break;
         case CHARGE:
            remainingTicks = 1 * chargeFrames.length;
            break;
         case WAIT_SHORT:
         case HOLD_FRAME:
            remainingTicks = 1;
            break;
         case DRAW:
            remainingTicks = 1 * drawFrames.length;
            break;
         case KICK:
            remainingTicks = 1 * kickFrames.length;
            break;
         case SLASH_A:
         case SLASH_B:
         case SLASH_C:
         case SLASH_D:
         case SLASH_E:
            remainingTicks = 1 * attackFrames.length;
            break;
         case IDLE:
         case STAND_WAIT:
            remainingTicks = 1;
            break;
         case GUARD_A:
         case GUARD_B:
            remainingTicks = 1 * guardFrames.length;
            break;
         case TURN_AROUND:
            remainingTicks = 1 * idleFrames.length;
            break;
         case SPIN_A:
         case SPIN_B:
            remainingTicks = 1 * spinFrames.length;
            break;
         case FLIP_FACING:
            savedFrame = currentFrame;
            remainingTicks = 1;
            break;
         case THROW:
            remainingTicks = 1 * throwFrames.length;
            break;
         case ROLL:
            remainingTicks = 1 * rollFrames.length;
            break;
         case DASH:
            remainingTicks = 1 * dashFrames.length;
            break;
         case SWING:
            remainingTicks = 1 * swingFrames.length;
            break;
         case CLIMB:
            // One extra tick for the opening step that converts the current pose before
            // climbFrames plays.
            remainingTicks = 1 * (climbFrames.length + 1);
            break;
         case BEND:
            remainingTicks = 1 * bendFrames.length;
            break;
         case LIFT:
            remainingTicks = 1 * liftFrames.length;
            break;
         case STRIKE:
            remainingTicks = 1 * strikeFrames.length;
            break;
         case SWEEP:
            remainingTicks = 1 * sweepFrames.length;
            break;
         case STEP_FORWARD:
            remainingTicks = 1 * walkForward.length;
            break;
         case STEP_BACK:
            remainingTicks = 1 * walkBack.length;
            break;
         case STAB:
            remainingTicks = 1 * stabFrames.length;
            break;
         case POUNCE:
            savedFrame = currentFrame;
            remainingTicks = 1 * pounceFrames.length;
            break;
         case BLOCK:
            remainingTicks = 1 * blockFrames.length;
            break;
         case JUMP_BACK:
            // Two extra ticks for the two lead frames; climbFrames is read as
            // climbFrames[frameIndex - 2] from frameIndex 2 on.
            remainingTicks = 1 * (climbFrames.length + 2);
            break;
         case COMBO:
            remainingTicks = 1 * comboFrames.length;
            break;
      }
   }
   /** 每帧更新 */
   public void tick() {
      // Decremented first, so the last frame sees 0; the end-of-action checks use <= 0.
      remainingTicks--;
      switch (currentAction) {
         case HOLD_FRAME:
            currentFrame = restCode;
            break;
         case TURN_AROUND:
            if (subTick == 0) {
               // Every frame table wraps its index to 0 when frameIndex runs past the end.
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
            // Mode 0 plays the turn animation without flipping; other modes flip facing once the
            // animation ends.
            if (remainingTicks <= 0 && mode != 0) {
               facing = (byte) -facing;
            }
            break;
         case STEP_FORWARD:
            if (subTick == 0) {
               if (frameIndex >= walkForward.length) {
                  frameIndex = 0;
               }
               currentFrame = walkForward[frameIndex];
               posX += facing * speed;
               frameIndex++;
            }
            subTick++;
            if (subTick >= WALK_ONE) {
               subTick = 0;
            }
            // In mode 0, a walk that ends with fire held and hasNoGround false chains into STRIKE.
            // STEP_BACK chains into SWEEP the same way.
            if (mode == 0 && remainingTicks <= 0 && GameCanvas.fireHeld && !hasNoGround()) {
               setAction(STRIKE);
            }
            break;
         case STEP_BACK:
            if (subTick == 0) {
               if (frameIndex >= walkBack.length) {
                  frameIndex = 0;
               }
               currentFrame = walkBack[frameIndex];
               posX += facing * speed;
               frameIndex++;
            }
            subTick++;
            if (subTick >= WALK_ONE) {
               subTick = 0;
            }
            if (mode == 0 && remainingTicks <= 0 && GameCanvas.fireHeld && !hasNoGround()) {
               setAction(SWEEP);
            }
            break;
         case FLIP_FACING:
            if (subTick == 0) {
               currentFrame = baseMove;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            // Facing flips at the end, then the pose saved by beginAction decides the follow-up:
            // 0..2 turns around, 4 holds the rest frame, anything else just ends.
            if (remainingTicks <= 0) {
               facing = (byte) -facing;
               if (savedFrame <= 2) {
                  setAction(TURN_AROUND);
               } else if (savedFrame == 4) {
                  setAction(HOLD_FRAME);
               }
            }
            break;
         case WAIT_SHORT:
            currentFrame = endCode;
            break;
         case STAND_WAIT:
            if (subTick == 0) {
               currentFrame = waitDuration;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               setAction(WAIT_SHORT);
            }
            break;
         case IDLE:
            if (subTick == 0) {
               currentFrame = waitDuration;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               setAction(TURN_AROUND);
            }
            break;
         case CLIMB:
            if (subTick == 0) {
               if (frameIndex >= climbFrames.length + 1) {
                  frameIndex = 0;
               }
               // The first step converts the current pose (0..2 to 3, 4 to 5, 40 to 44) and moves
               // one whole cell forward. Later ticks play climbFrames.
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
                  currentFrame = climbFrames[frameIndex - 1 < 0 ? 0 : frameIndex - 1];
                  // While the cell at the feet is not floor, the fighter drops one cell and gains
                  // a tick without advancing the frame, so the climb lasts until it lands.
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
               setAction(IDLE);
            }
            break;
         // DASH never ends or chains by itself; it moves 4 pixels per frame until another action
         // replaces it.
         case DASH:
            if (subTick == 0) {
               if (frameIndex >= dashFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = dashFrames[frameIndex];
               posX += facing * 4;
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         case MELEE:
         case MELEE_ALT:
            if (subTick == 0) {
               if (frameIndex >= meleeFrames.length) {
                  frameIndex = 0;
               }
               // From saved poses 29, 30 or 31, the first two frames are skipped and the duration
               // is cut by 2 to match.
               if (frameIndex == 0 && (savedFrame == 29 || savedFrame == 30 || savedFrame == 31)) {
                  frameIndex = 2;
                  remainingTicks -= 2;
               }
               currentFrame = meleeFrames[frameIndex];
               if (frameIndex < 2 && savedFrame == 40) {
                  currentFrame = 20;
               }
               if (frameIndex >= 2) {
                  // From frame 2 on, y changes by (action - 10) * 4 per frame: MELEE (9) rises 4
                  // pixels, MELEE_ALT (11) sinks 4.
                  posY += (currentAction - MELEE_BASE) * 4;
               }
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            break;
         case CHARGE:
            if (subTick == 0) {
               if (frameIndex >= chargeFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = chargeFrames[frameIndex];
               // Path per frame: +5, then +8 and up 4, then +6, then +10 and down 4, then +3 each.
               // The height is back at its start after frame 3.
               if (frameIndex == 0) {
                  posX += facing * 5;
               } else if (frameIndex == 1) {
                  posY -= 4;
                  posX += facing * 8;
               } else if (frameIndex == 2) {
                  // Probes with posY 4 lower. If hasNoGround is true, the charge ends here at pose
                  // 0 with a 3 pixel step; otherwise the probe offset is undone.
                  posY += 4;
                  if (hasNoGround()) {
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
         case ROLL:
            if (subTick == 0) {
               if (frameIndex >= rollFrames.length) {
                  frameIndex = 0;
               }
               // Frame 0 moves 8 forward and 6 down. Frame 1 adds 8 forward and 10 down without
               // advancing frameIndex, which puts the roll one cell forward and one cell down.
               if (frameIndex == 0) {
                  posX += facing * 8;
                  posY += 6;
                  frameIndex++;
                  currentFrame = rollFrames[frameIndex - 1];
               } else if (frameIndex == 1 && currentFrame == rollFrames[frameIndex - 1]) {
                  posX += facing * 8;
                  posY += 10;
                  currentFrame = rollFrames[frameIndex];
               } else if (GameCanvas.tileMap[posY >> 4][posX >> 4] > 23 || GameCanvas.tileMap[posY >> 4][posX >> 4] < 0) {
                  if (GameCanvas.tileMap[posY >> 4][posX >> 4] != 29) {
                     posY += 16;
                     remainingTicks++;
                  } else {
                     frameIndex++;
                     currentFrame = rollFrames[frameIndex - 1];
                  }
               } else {
                  frameIndex++;
                  currentFrame = rollFrames[frameIndex - 1];
               }
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               setAction(IDLE);
            }
            break;
         case COMBO:
            if (subTick == 0) {
               if (frameIndex >= comboFrames.length) {
                  frameIndex = 0;
               }
               // Horizontal moves total 32 pixels, two cells: +4, +10, +10, +4, +4 over frames
               // 0..4. Frames 1..3 add a 4 pixel hop.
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
                     // At frame 5 the index is stepped back and a tick is added, so frame 5
                     // repeats while the fighter drops a cell at a time.
                     if ((GameCanvas.tileMap[posY >> 4][posX >> 4] > 23 || GameCanvas.tileMap[posY >> 4][posX >> 4] < 0) && GameCanvas.tileMap[posY >> 4][posX >> 4] != 29) {
                        posY += 16;
                        frameIndex--;
                        remainingTicks++;
                     }
                  }
               } else {
                  posX += facing * 4;
               }
               currentFrame = comboFrames[frameIndex];
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               setAction(IDLE);
            }
            break;
         case STRIKE:
            if (subTick == 0) {
               if (frameIndex >= strikeFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = strikeFrames[frameIndex];
               posX += facing * 6;
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            // Looks at the next column ahead. A non-floor cell there turns the move into
            // JUMP_BACK; otherwise hasNoGround returning true turns it into LIFT. Both are
            // interrupting codes, so setAction accepts them mid-action.
            if ((posX >> 4) + facing >= 0 && (posX >> 4) + facing <= 10
                  && (GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] < 0 || GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] > 23) && GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] != 29) {
               setAction(JUMP_BACK);
            } else if (hasNoGround()) {
               setAction(LIFT);
            }
            // These checks run after any switch made above in the same tick, so they read the new
            // action's counter. With fire held, an expired strike loops from frame 1 for 8 ticks,
            // so frame 0 plays only once. With fire released, it turns into LIFT at 5 ticks left
            // and BEND at 1.
            if (GameCanvas.fireHeld) {
               if (remainingTicks <= 0) {
                  frameIndex = 1;
                  remainingTicks = 8;
               }
            } else if (remainingTicks == 1) {
               setAction(BEND);
            } else if (remainingTicks == 5) {
               setAction(LIFT);
            } else if (remainingTicks <= 0) {
               frameIndex = 1;
               remainingTicks = 8;
            }
            break;
         case SWEEP:
            if (subTick == 0) {
               if (frameIndex >= sweepFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = sweepFrames[frameIndex];
               posX += facing * 6;
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if ((posX >> 4) + facing >= 0 && (posX >> 4) + facing <= 10
                  && (GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] < 0 || GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] > 23) && GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] != 29) {
               setAction(JUMP_BACK);
            } else if (hasNoGround()) {
               setAction(LIFT);
            }
            // Same as STRIKE with the two codes swapped: released, it turns into BEND at 5 ticks
            // left and LIFT at 1.
            if (GameCanvas.fireHeld) {
               if (remainingTicks <= 0) {
                  frameIndex = 1;
                  remainingTicks = 8;
               }
            } else if (remainingTicks == 1) {
               setAction(LIFT);
            } else if (remainingTicks == 5) {
               setAction(BEND);
            } else if (remainingTicks <= 0) {
               frameIndex = 1;
               remainingTicks = 8;
            }
            break;
         case BEND:
            if (subTick == 0) {
               if (frameIndex >= bendFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = bendFrames[frameIndex];
               // Snaps x to a cell centre (x % 16 == 8). For example, 37 becomes 24 facing right
               // and 40 facing left.
               if (frameIndex == 1) {
                  if (facing > 0) {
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
         case LIFT:
            if (subTick == 0) {
               if (frameIndex >= liftFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = liftFrames[frameIndex];
               // Frame 0 moves half the distance to the next centre, and later frames snap to a
               // centre. From 37 facing right the path is 38, 40, 56; facing left it is 31, 24,
               // 24.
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
         case JUMP_BACK:
            if (subTick == 0) {
               if (frameIndex >= climbFrames.length + 2) {
                  frameIndex = 0;
               }
               if (frameIndex == 0) {
                  // The lead pose is 12 when coming from a pose above 7 other than 13 and 14,
                  // otherwise 7. The step lands on the centre of the adjacent column and rises 4
                  // pixels for one frame. For example, 37 goes to 56 facing right or 24 facing
                  // left.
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
               } else if (frameIndex == WALK_ONE) {
                  // A second full cell forward and back down 4. climbFrames then plays with the
                  // same fall-until-floor rule as CLIMB.
                  posX += facing * 16;
                  posY += 4;
                  frameIndex++;
               } else {
                  currentFrame = climbFrames[frameIndex - 2];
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
               setAction(IDLE);
            }
            break;
         case DRAW:
            if (subTick == 0) {
               if (frameIndex >= drawFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = drawFrames[frameIndex];
               if (frameIndex == 0) {
                  // Each mode's shifts cancel out by the end: mode 0 is +2, +5, -5, -2; mode 2 is
                  // -3, +13, -10; mode 1 is +2, -2.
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
                  } else if (mode == WALK_ONE) {
                     posX += facing * 2;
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
               if (mode == 0) {
                  posX -= facing * 2;
               } else if (mode == 2) {
                  posX -= facing * 10;
                  armed = false;
               } else if (mode == WALK_ONE) {
                  posX -= facing * 2;
               }
               currentFrame = 0;
            }
            break;
         case THROW:
            if (subTick == 0) {
               if (frameIndex >= throwFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = throwFrames[frameIndex];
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
               setAction(WAIT_SHORT);
            }
            break;
         case SWING:
            if (subTick == 0) {
               if (frameIndex >= swingFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = swingFrames[frameIndex];
               // Fills projectile slots 0..2 and spends one use. At zero uses, pause menu entry 1
               // is relabelled and axeEquipped is cleared. The 7 pixel lunge is undone when the
               // action ends.
               if (frameIndex == WALK_ONE) {
                  posX += facing * 7;
                  GameCanvas.projectile[0] = facing;
                  GameCanvas.projectile[1] = posX + facing * 16;
                  GameCanvas.projectile[2] = posY - 24;
                  usesLeft--;
                  if (usesLeft <= 0) {
                     GameCanvas.pauseMenu[WALK_ONE] = "使用飞刀";
                     GameCanvas.axeEquipped = false;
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
         case STAB:
            if (subTick == 0) {
               if (frameIndex >= stabFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = stabFrames[frameIndex];
               // Same launch as SWING from a lower point with a 6 pixel lunge, ending on pose 40.
               if (frameIndex == WALK_ONE) {
                  posX += facing * 6;
                  GameCanvas.projectile[0] = facing;
                  GameCanvas.projectile[1] = posX + facing * 11;
                  GameCanvas.projectile[2] = posY - 14;
                  usesLeft--;
                  if (usesLeft <= 0) {
                     GameCanvas.pauseMenu[WALK_ONE] = "使用飞刀";
                     GameCanvas.axeEquipped = false;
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
         case POUNCE:
            if (subTick == 0) {
               if (frameIndex >= pounceFrames.length) {
                  frameIndex = 0;
               }
               // Mode 1 shifts back 5 pixels and mode 2 back 6 on every frame. At the end, one
               // such step is given back, and the pose returns to 40 if the pounce began from 40,
               // otherwise to 0.
               if (mode == WALK_ONE) {
                  posX -= facing * 5;
               } else if (mode == 2) {
                  posX -= facing * 6;
               }
               currentFrame = pounceFrames[frameIndex];
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            if (remainingTicks <= 0) {
               if (mode == WALK_ONE) {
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
         case BLOCK:
            if (subTick == 0) {
               if (frameIndex >= blockFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = blockFrames[frameIndex];
               frameIndex++;
            }
            subTick++;
            if (subTick >= 1) {
               subTick = 0;
            }
            // done is set only here, when BLOCK ends.
            if (remainingTicks <= 0) {
               done = true;
            }
            break;
         case KICK:
            if (subTick == 0) {
               if (frameIndex >= kickFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = kickFrames[frameIndex];
               // Rises 28 pixels over frames 0..2 (14, 11, 3) while moving 13 forward. Frame 5
               // shows pose 40 if hasNoGround is true.
               if (frameIndex == 0) {
                  posX += facing * 4;
                  posY -= 14;
               } else if (frameIndex == WALK_ONE) {
                  posX += facing * 3;
                  posY -= 11;
               } else if (frameIndex == 2) {
                  posY -= 3;
                  posX += facing * 6;
               } else if (frameIndex == 5) {
                  if (hasNoGround()) {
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
         case SLASH_A:
            if (subTick == 0) {
               if (frameIndex >= attackFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = attackFrames[frameIndex];
               // All five slash variants move 35 pixels forward over frames 1..6 and differ only
               // in height. Net change, with down positive: A +44, B +12, C +28, D -4, E +60.
               if (frameIndex == WALK_ONE) {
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
         case SPIN_A:
            if (subTick == 0) {
               if (frameIndex >= spinFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = spinFrames[frameIndex];
               // Frame 1 lifts 20 pixels with a 3 pixel step. SPIN_B uses the same frames with a 2
               // pixel lift.
               if (frameIndex == WALK_ONE) {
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
         case SLASH_B:
            if (subTick == 0) {
               if (frameIndex >= attackFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = attackFrames[frameIndex];
               if (frameIndex == WALK_ONE) {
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
         case GUARD_A:
            if (subTick == 0) {
               if (frameIndex >= guardFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = guardFrames[frameIndex];
               // GUARD_A and GUARD_B both move 19 pixels forward; A ends 20 pixels higher, B 4
               // higher.
               if (frameIndex == WALK_ONE) {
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
         case GUARD_B:
            if (subTick == 0) {
               if (frameIndex >= guardFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = guardFrames[frameIndex];
               if (frameIndex == WALK_ONE) {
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
         case SPIN_B:
            if (subTick == 0) {
               if (frameIndex >= spinFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = spinFrames[frameIndex];
               if (frameIndex == WALK_ONE) {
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
         case SLASH_C:
            if (subTick == 0) {
               if (frameIndex >= attackFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = attackFrames[frameIndex];
               if (frameIndex == WALK_ONE) {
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
         case SLASH_D:
            if (subTick == 0) {
               if (frameIndex >= attackFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = attackFrames[frameIndex];
               if (frameIndex == WALK_ONE) {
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
         case SLASH_E:
            if (subTick == 0) {
               if (frameIndex >= attackFrames.length) {
                  frameIndex = 0;
               }
               currentFrame = attackFrames[frameIndex];
               if (frameIndex == WALK_ONE) {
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
   public boolean hasNoGround() {
      if ((posX >> 4) + facing >= 0 && (posX >> 4) + facing <= 10 && (GameCanvas.tileMap[(posY >> 4) - 1][(posX >> 4) + facing] < 0 || GameCanvas.tileMap[(posY >> 4) - 1][(posX >> 4) + facing] > 23) && GameCanvas.tileMap[(posY >> 4) - 1][(posX >> 4) + facing] >= -1
            && (GameCanvas.tileMap[(posY >> 4) - 2][(posX >> 4) + facing] < 0 || GameCanvas.tileMap[(posY >> 4) - 2][(posX >> 4) + facing] > 23) && GameCanvas.tileMap[(posY >> 4) - 2][(posX >> 4) + facing] >= -1
            && (mode == 0 || GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] == 29 || GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] >= 0 && GameCanvas.tileMap[posY >> 4][(posX >> 4) + facing] <= 23)) {
         return false;
      }
      return true;
   }
}
