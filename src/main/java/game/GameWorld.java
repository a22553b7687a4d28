/*
 * Keeps the player's state in static fields that Sprite and LevelMap also read and write, and runs
 * one frame of player logic per update call. The key bitmask from GameCanvas becomes a phase in
 * handleInput. The phase switch then draws and advances that action, and the HUD, the hit effect
 * and the player's bullet are drawn after it. Every change of position ends in updateScroll, which
 * clamps the camera, picks the tile columns to draw and moves to the next stage at the right edge.
 * All phases share waitCount and step through tickWait and advanceStep, so code that changes phase
 * resets step when the next animation must start at frame 0.
 */
package game;

public class GameWorld {
	/**
	 * Stored healing items, kept in 0..3: one is gained per fifth item and one is spent per heal.
	 */
	static byte potions = 0;
	static byte itemCount;
	/**
	 * Player health in 0..48, and also the HUD bar width in pixels; reaching 0 or below starts
	 * game over.
	 */
	static byte energy;
	/**
	 * Selects the player action run by update: 0 stand, 1 walk, 2 attack, 3 hit, 4 dead, 5 jump.
	 */
	static byte phase;
	/**
	 * Animation frame index shared by every phase and advanced through advanceStep.
	 */
	static int step;
	/**
	 * Left edge of the view in world pixels, kept in 0..1132 by updateScroll.
	 */
	static int scrollX;
	/**
	 * Range of 16 px tile columns drawn by LevelMap.drawTiles; endCol is exclusive.
	 */
	static int startCol;
	static int endCol;
	static int posX;
	static int posY;
	/**
	 * 1 faces right, -1 faces left.
	 */
	static int direction = 1;
	byte stepX;

	/**
	 * Frame counter consumed by tickWait.
	 */
	int waitCount;
	/**
	 * Walk cycle: step 0..3 maps to animation frames 0, 1, 2, 1.
	 */
	byte[] frameTable = { 0, 1, 2, 1 };
	/**
	 * Jump stage used by updateSwing: 0 start, 1 rising, 2 falling.
	 */
	byte subState;
	int count;
	int velocity;
	/**
	 * Horizontal pixels added on each jump frame by moveBy: 0, 3 or -3 from startAction, and
	 * zeroed by LevelMap.checkLanding.
	 */
	static int pendingDelta;

	static int effectX; // 映像位置
	static int effectY;
	static byte effectActive; // 映像狀態
	byte effectFrame; // 映像張數
	byte flagB;
	byte idleFlag;
	byte jumping;
	/**
	 * One seven-short record: [0] active, [1] x, [2] y, [3] direction, [4] 0 flying or 1 spark,
	 * [5] spark frame, [6] flight ticks.
	 */
	static short[] bulletTable = new short[42]; // 弾スプライト

	static byte bulletCount = 1; // 弾の数
	/**
	 * Set when an attack starts; cleared when the bullet's spark ends or the player recovers from
	 * a hit.
	 */
	static boolean fireLock; // 攻撃制限

	// game status
	public void resetState() {
		// 48 is full energy and fills the HUD bar.
		energy = 48;
		step = 0;
		phase = 0;
		subState = 0;
		effectActive = 0;
		jumping = 0;
	}

	//-----------------------------------------------------------------------------
	// ステージスタート
	public void restartLevel() {
		// 状態初期化
		resetState();
		// キーリセット
		GameCanvas.keyState &= 0;
		// The flags are reset before loadLevel so that updateScroll can then compute the view from
		// the start position that the map sets.
		GameCanvas.mode = 0;
		GameCanvas.redrawFooter = true;
		GameCanvas.okRedraw = true;
		GameCanvas.dialogState = 0;
		GameCanvas.screenState = 3;
		loadLevel(GameCanvas.stageIndex);
		updateScroll();
	}

	//-----------------------------------------------------------------------------
	// スクロール処理
	public static void updateScroll() {
		// Keeps the player 54 px from the view's left edge. Example: posX 200 gives scrollX 146,
		// startCol 146>>4 - 3 = 6, and endCol (274>>4) + 1 = 18.
		scrollX = posX - 54;
		// ステージ移動
		if (scrollX <= 0) {
			scrollX = 0;
			if (posX <= 0)
				posX = 0;
		}

		// Reaching posX 1239 at full scroll ends the stage: stages 0 to 2 advance stageIndex, and
		// stage 3 wraps stageIndex back to 0 with a different screen state.
		if (scrollX > 1132) {
			scrollX = 1132;
			if (posX >= 1239) {
				if (GameCanvas.stageIndex < 3) {
					GameCanvas.stageIndex++;
					GameCanvas.screenState = 4;
				} else {
					GameCanvas.screenState = 11;
					GameCanvas.stageIndex = 0;
				}
			}
		}
		// マップ描画開始
		startCol = (scrollX >> 4) - 3;
		if (startCol < 0)
			startCol = 0;
		// マップ描画終了
		endCol = ((scrollX + 128) >> 4) + 1;
	}

	// get stage resources
	public static boolean loadLevel(int index) {
		// Accepts indices 0..5 only; load errors are swallowed, so a failed load still returns
		// true.
		if (index < 0 || index > 5) {
			return false;
		}
		//前シナリオ
		String mapPath = "/gate/lv" + index + ".dat";
		//後シナリオ
		String scriptPath = "/sc/sc" + index + ".scr";
		try {
			//マップデータ読込み
			LevelMap.loadMap(mapPath);
			GameCanvas.loadScript(scriptPath);
		} catch (Exception e) {
		}
		return true;
	}

	//-----------------------------------------------------------------------------
	// プレイヤー移動方向を設定
	public void setDirection(int dir) {
		// プレイヤー歩行方向
		direction = dir;
		// stepX is the horizontal move per walk step, 6 px in the facing direction.
		stepX = (dir == 1) ? (byte) 6 : (byte) -6;
		// Animation.Frame=1, 足踏み
		phase = 1;

	}

	//-----------------------------------------------------------------------------
	// プレイヤーステータス描く
	public static void drawHud() {
		// Draws a 50x10 outline, then clips the red fill to energy pixels so the bar width tracks
		// energy.
		GameCanvas.graphics.setClip(2, 2, 50, 10);
		GameCanvas.graphics.setColor(0xffffff);
		GameCanvas.graphics.drawRect(2, 2, 49, 9);
		GameCanvas.graphics.setClip(3, 3, energy, 9);
		GameCanvas.graphics.setColor(0xff0000);
		GameCanvas.graphics.fillRect(3, 3, energy, 8);
	}

	//-----------------------------------------------------------------------------
	// キー入力処理
	public void idle() {
	}

	/**
	 * Outside a dialog, 0x8000 opens one and 0x10000 leaves to screen state 16; other actions are
	 * read only while standing (phase 0). The test order sets priority: jump up, jump right, jump
	 * left, walk, fire, heal, and the first match returns. Handled keys are cleared from keyState
	 * so they do not repeat on the next frame.
	 */
	public void handleInput(int key) {
		if (GameCanvas.dialogState == 0) {
			// 入力処理
			if (key != 0) {
				if ((key & 0x8000) != 0) {
					GameCanvas.dialogState = 1;
					GameCanvas.dialogY = 55;
					// キーリセット
					GameCanvas.keyState &= 0;
					GameCanvas.redrawFooter = true;
					return;
				}
				if ((key & 0x10000) != 0) {
					GameCanvas.screenState = 16;
					// キーリセット
					GameCanvas.keyState &= 0;
					return;
				}

				if (phase == 0) {
					// A new action starts at frame 0 with a fresh wait count.
					step = 0;
					waitCount = 0;
					// jumping marks the player airborne so that recovery from a hit returns to the
					// jump; the startAction argument is the sideways drift per frame.
					if ((key & 0x404) != 0) {
						jumping = 1;
						startAction(0);
						return;
					}
					if ((key & 8) != 0) {
						jumping = 1;
						direction = 1;
						startAction(3);
						return;
					}
					if ((key & 2) != 0) {
						jumping = 1;
						direction = -1;
						startAction(-3);
						return;
					}
					if ((key & 0x1010) != 0) {
						setDirection(-1);
						return;
					}
					if ((key & 0x2040) != 0) {
						setDirection(1);
						return;
					}
					// fireLock blocks a second shot until the current bullet finishes.
					if ((key & 0x20) != 0 && !fireLock) {
						// Animation.Frame=2, 攻撃
						phase = 2;
						fireLock = true;
						// キーリセット
						GameCanvas.keyState &= 0;
						return;
					}
					// Healing needs a stored potion and energy below full.
					if ((key & 0x80000) != 0 && potions > 0 && energy < 48) {
						// 回復
						adjustCounter(2, -1);
						// キーリセット
						GameCanvas.keyState &= 0;
						return;
					}
				}
			}
		} else {
			//会話中
			if ((key & 0x10000) != 0) {
				GameCanvas.dialogState = 0;
				// キーリセット
				GameCanvas.keyState &= 0;
				GameCanvas.redrawFooter = true;
				GameCanvas.okRedraw = true;
				return;
			}

			if ((key & 0x8000) != 0) {
				// dialogY takes only 55 or 85: left selects 55, right selects 85, and 0x8000 at 55
				// moves to screen state 15 while at 85 it closes the dialog.
				if (GameCanvas.dialogY == 55) {
					GameCanvas.screenState = 15;
				} else {
					GameCanvas.dialogState = 0;
					GameCanvas.redrawFooter = true;
					GameCanvas.okRedraw = true;
				}
				if (GameCanvas.ignoreInput) {
					GameCanvas.ignoreInput = false;
				}
				// キーリセット
				GameCanvas.keyState &= 0;
				return;
			}
			if ((key & 0x1010) != 0) {
				if (GameCanvas.dialogY > 55) {
					GameCanvas.dialogY = 55;
					// キーリセット
					GameCanvas.keyState &= 0;
				}
			}
			if ((key & 0x2040) != 0
					&& GameCanvas.dialogY < 85) {
				GameCanvas.dialogY = 85;
				// キーリセット
				GameCanvas.keyState &= 0;
			}
		}
	}

	//-----------------------------------------------------------------------------
	// ゲームロジック処理
	public void update() {
		//入力処理
		handleInput(GameCanvas.keyState);
		//キーリリース時
		if (GameCanvas.keyUp && phase == 1) {
			// Animation.Frame=0, StandByへ遷移
			phase = 0;
		}
		//プレイヤーの向きとステータスを判断表示位置を決定
		switch (phase) {
			//基本姿勢
			case 0 :
				drawPlayerStand();
				break;
			//移動
			case 1 :
				drawPlayerWalk();
				break;
			//攻撃
			case 2 :
				drawPlayerAttack();
				break;
			//被弾
			case 3 :
				drawPlayerHit();
				break;
			//ゲームオーバー
			case 4 :
				drawPlayerDead();
				break;
			case 5 :
				updateSwing();
				break;
			default :
		}

		//プレイヤーステータス描画
		drawHud();
		//効果描かく
		updateEffect();
		//弾描かく
		updateBullet(0);
	}

	public void drawPlayerStand() {
		GameCanvas.drawAnimFrame(posX, posY, direction, 0, 0);
	}

	public void drawPlayerWalk() {
		// The walk frame is drawn one pixel right and up from the standing position.
		GameCanvas.drawAnimFrame(posX + 1, posY - 1, direction, 1, frameTable[step]);
		// tickWait(1) is true on every second call, so the player moves stepX (6 px) and changes
		// frame every other update.
		if (tickWait(1)) {
			advanceStep(4);
			posX += stepX;
			updateScroll();
			// A result of 2 means neither foot has ground, so a fall starts: subState 2 skips the
			// rise and count 0 starts the slowest descent.
			if (LevelMap.checkLanding() == 2) {
				step = 1;
				subState = 2;
				count = 0;
				startAction(0);
			}
		}
	}

	public void drawPlayerAttack() {
		// Counts frames of the attack and is zeroed when it ends.
		GameCanvas.inputDelay++;
		if (step == 0)
			GameCanvas.drawAnimFrame(posX + 14, posY - 4, direction, 21, 0);
		GameCanvas.drawAnimFrame(posX, posY + 3, direction, 2, step);
		// step advances every third frame; step 1 spawns the bullet 17 px right or 10 px left of
		// posX, and step 2 returns to standing.
		if (tickWait(2)) {
			advanceStep(3);
			if (step == 1) {
				int offset = 17;
				//方向を決定
				if (direction == -1)
					offset = -10;
				fireBullet((short) (posX + offset), (short) (posY + 8), (short) direction);
			}
			if (step == 2) {
				// Animation.Frame=0, Stand...
				phase = 0;
				GameCanvas.inputDelay = 0;
				// キーリセット
				GameCanvas.keyState &= 0;
			}
		}
	}

	public void drawPlayerHit() {
		// 被弾
		GameCanvas.drawAnimFrame(posX, posY + 3, direction, 3, 0);
		// Recovering from a hit releases fireLock and the key latch; a player hit in a jump
		// (jumping 1) resumes the swing.
		if (tickWait(2)) {
			fireLock = false;
			GameCanvas.keyUp = false;
			if (jumping == 1) {
				phase = 5; // Animation.Frame=5, スイング中
			} else {
				phase = 0;
			}
			GameCanvas.keyState &= 0;
		}
	}

	public void drawPlayerDead() {
		// Only cycles step between 0 and 1; nothing is drawn here.
		if (tickWait(1)) {
			advanceStep(2);
		}
	}

	/**
	 * Applies the vertical move plus the stored sideways drift, then rescrolls.
	 */
	public void moveBy(int dy) {
		posY += dy;
		posX += pendingDelta;
		updateScroll();
	}

	public void startAction(int value) {
		pendingDelta = value;
		// phase -> スイング
		phase = 5;
	}

	/**
	 * Stage 0 sets count 5. Rising moves up 10, 8, 6, 4 and 2 px (velocity -(count*2)) and then
	 * switches to falling. Falling raises count to at most 4, so the drops are 2, 4, 6, 8, 8… px
	 * until checkLanding reports ground.
	 */
	public void updateSwing() {
		GameCanvas.drawAnimFrame(posX, posY, direction, 4, step);
		if (subState == 0) {
			count = 5;
			step = 1;
			subState = 1;
		} else if (subState == 1) {
			velocity = -(count << 1);
			moveBy(velocity);
			if (--count == 0)
				subState = 2;
		} else {
			if (count < 4)
				++count;
			velocity = count << 1;
			moveBy(velocity);
			//プレイヤーの位置判定で、降下判定
			if (LevelMap.checkLanding() == 1) {
				// Snaps to the tile row under the feet. Example: posY 100 gives (139>>4)<<4 = 128,
				// minus 31, so posY becomes 97.
				posY = ((posY + 39) >> 4 << 4) - 31;
				count = 5;
				subState = 0;
				phase = 0;
				step = 0;
				jumping = 0;
				GameCanvas.keyState &= 0;
			}
		}
	}

	//-----------------------------------------------------------------------------
	public static void setEffect(int ofsX, int ofsY, int type) {
		// The position is relative to the player; updateEffect draws only type 1.
		effectX = posX + ofsX;
		effectY = posY + ofsY;
		// エフェクト登録
		effectActive = (byte) type;
	}

	//-----------------------------------------------------------------------------
	// エフェクト表示
	public void updateEffect() {
		// Shows frames 0 and 1 over two updates, then clears itself.
		if (effectActive == 1) {
			GameCanvas.drawAnimFrame(effectX, effectY, 1, 19, effectFrame);
			effectFrame++;
			if (effectFrame == 2) {
				// エフェクト解除
				effectFrame = 0;
				effectActive = 0;
			}
		}
	}

	//-----------------------------------------------------------------------------
	// プレイヤーのステータスを変更
	public static void adjustCounter(int stat, int amount) {
		// stat selects what changes: 0 energy, 1 item count, 2 heal.
		switch (stat) {
			case 0 : // energy
				// amount may be negative; energy is clamped at 48 above, and 0 or below switches
				// to phase 4 with step 0.
				energy += amount;
				if (energy > 48) {
					energy = 48;
				} else {
					if (energy <= 0) {
						// GameOver
						phase = 4;
						step = 0;
						GameCanvas.mode = 1;
					}
				}
				break;
			case 1 : // item counter
				// Every fifth item grants one potion, up to 3.
				itemCount += amount;
				// At five items the counter resets and a potion is added, with potions capped at
				// 3; at 3 potions the fifth item is lost (3+1 is clamped back to 3).
				if (itemCount >= 5) {
					itemCount = 0;
					potions += 1;
					if (potions >= 3)
						potions = 3;
				}
				break;
			case 2 : // 回復
				// A heal spends one potion (amount -1) and refills energy to 48 through the clamp
				// in case 0.
				if (potions > 0) {
					potions += amount;
					adjustCounter(0, 48);
				}
				break;
			default :
		}
	}

	// 汎用
	public void advanceStep(int count) {
		// Keeps step in 0..count-1 as long as it starts below count.
		step++;
		if (step == count)
			step = 0;
	}

	public boolean tickWait(int limit) {
		// Returns true on call limit+1 and then restarts, so limit 2 fires once every three calls.
		if (++waitCount > limit) {
			waitCount = 0;
			return true;
		}
		return false;
	}

	//-----------------------------------------------------------------------------
	// 弾の発砲処理
	public void fireBullet(short x, short y, short dir) {
		// Runs once, for n 0, filling all seven fields of the single record: active, position,
		// direction, flying state, and zeroed spark and flight counters.
		for (int n = 0; n < 1; n += 6) {
			bulletTable[n] = 1;
			bulletTable[n + 1] = x;
			bulletTable[n + 2] = y;
			bulletTable[n + 3] = dir;
			bulletTable[n + 4] = 0;
			bulletTable[n + 5] = 0;
			bulletTable[n + 6] = 0;
		}
	}

	//-----------------------------------------------------------------------------
	// 弾の処理（飛翔/火花）
	public void updateBullet(int base) {
		// Active, bullet table index use start=0      
		if (bulletTable[base] == 1) {
			if (bulletTable[base + 4] == 0) {
				// 弾
				GameCanvas.drawAnimFrame(bulletTable[base + 1], bulletTable[base + 2], bulletTable[base + 3], 18, 0);
				if (bulletTable[base + 3] == 1) {
					bulletTable[base + 1] += 0x5;
				} else {
					bulletTable[base + 1] -= 0x5;
				}
				bulletTable[base + 6]++;
				// 射程
				if (bulletTable[base + 6] >= 7)
					bulletTable[base + 4] = 1; // light on
			} else {
				// 火花
				GameCanvas.drawAnimFrame(bulletTable[base + 1], bulletTable[base + 2], bulletTable[base + 3], 19, bulletTable[base + 5]);
				bulletTable[base + 5]++;
				if (bulletTable[base + 5] == 0x2) {
					bulletTable[base] = 0; // Deactive
					fireLock = false; // Release Lock
				}
			}
		}
	}
}
