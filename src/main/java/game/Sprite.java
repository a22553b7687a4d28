/*
 * Runs one enemy or pickup per update call as a state machine keyed by type and mode: 0 idle, 1
 * walking, 2 attacking, 3 flinching, 4 dying. Each frame first tests the player's bullet against
 * this sprite, then draws and advances the current mode, then moves this sprite's own bullet,
 * which can hurt the player. Idle and walking alternate through tickBlink and tickTimer, and
 * tickAnim paces the frames; it stands still while dialogState is 1. Player position, phase and
 * energy are read and changed through GameWorld statics.
 */
package game;

/**
 * One enemy or item: type 0 and 2 are enemies, 5 is a pickup. spriteData holds this sprite's own
 * bullet in the same seven-field layout as GameWorld.bulletTable.
 */
public class Sprite {
	// 敵の状態等々
	short[] spriteData;
	int x;
	int y;
	int dir;
	/**
	 * Set when a walk ends, so the next idle period ends with a turn.
	 */
	byte turnFlag; // 反転フラグ
	int scoreValue;
	/**
	 * When false, drawing and AI stop, but update still moves a bullet in flight.
	 */
	boolean active; //敵状態
	int speedValue;
	int hitCount;
	int[] hitBoxes;
	int spawnX;
	/**
	 * Frames since the last attack: type 0 needs more than 5 walk steps, type 2 more than 20
	 * frames.
	 */
	int aiTimer;
	byte[][] sightRanges;
	boolean shotInFlight;

	// 敵のステータス
	short health;
	short damage;
	short type;

	byte subFrame;
	byte waitTicks;
	byte mode;
	/**
	 * Walk steps left before stopping: 7 at first, then 14 or 28.
	 */
	byte ticksLeft;
	/**
	 * Idle frames before walking, reloaded to 8.
	 */
	byte blinkTicks;
	/**
	 * For pickups: 0 waiting, 1 playing the collect animation.
	 */
	byte pickupStage;
	int spawnIndex;
	int pad;
	byte flag;

	public Sprite() {
		mode = 0;
		dir = -1;
		ticksLeft = 7;
		blinkTicks = 8;
		spriteData = new short[42];
		// sightRanges rows, indexed by type, are detection ranges for posX minus x. Facing left, dx
		// must lie between [0] and [1]; facing right, between [3] and [2]. Type 0 sees the player
		// 24-42 px to its left or 36-66 px to its right.
		hitBoxes = new int[] { 0, 20, 0 };
		sightRanges = new byte[][] { { -42, -24, 66, 36 }, { 0, 0, 0, 0 },
				{ -38, -4, 38, 4 } };
		flag = 1;
	}
	
	/**
	 * Only position, type, health and damage are set; mode and the timers keep their current
	 * values.
	 */
	public void init(short startX, short startY, short spriteType,
			short startHealth, short attackDamage) {
		x = startX;
		y = startY;
		type = spriteType;
		health = startHealth;
		damage = attackDamage;
		active = true;
	}

	// Sprite movement
	public void flipDirection() {
		dir = -dir;
	}

	/**
	 * When the walk steps run out, sets turnFlag and returns to idle with a new random length.
	 */
	public void tickTimer() {
		ticksLeft--;
		if (ticksLeft <= 0) {
			turnFlag = 1;
			resetTimer();
		}
	}

	/**
	 * After 8 idle frames starts walking, first reversing if turn is nonzero.
	 */
	public void tickBlink(byte turn) {
		blinkTicks--;
		if (blinkTicks == 0) {
			blinkTicks = 8;
			if (turn == 0) {
				subFrame = 0;
			} else {
				turnFlag = 0;
				subFrame = 0;
				flipDirection();
			}
			mode = 1;
		}
	}

	public void resetTimer() {
		// The masked value is 0 or 1, so each length is chosen about half the time.
		if (Math.abs(GameCanvas.random.nextInt() & 1) == 0) {
			ticksLeft = 14;
		} else {
			ticksLeft = 28;
		}
		subFrame = 0;
		mode = 0;
	}

	public void turnAround() {
		flipDirection();
		resetTimer();
	}

	/**
	 * Probes the tile under the front foot (36 px ahead when facing right, 35 px down); with no
	 * floor (kind outside 4..7) the sprite turns back, otherwise x is held inside [min, max] with
	 * a turn.
	 */
	public void clampX(int min, int max) {
		byte probeX = 0;
		if (dir == 1) {
			probeX = 36;
		}
		if (LevelMap.tileKind(x, y, probeX, 35) == 0) {
			turnAround();
		} else if (x < min) {
			x = min;
			turnAround();
		} else if (x > max) {
			x = max;
			turnAround();
		}
	}

	public boolean isPlayerNear(int facing) {
		boolean found = false;
		// Example: type 2 facing right sees the player when dx is 4..38; a player in phase 4 is
		// never seen.
		int dx = GameWorld.posX - x; //距離
		if (GameWorld.phase != 4) { //ゲームオーバー時以外
			if (facing == -1) { //左向き
				if (dx >= sightRanges[type][0] && dx <= sightRanges[type][1]) {
					found = true;
				}
			} else if (dx <= sightRanges[type][2] && dx >= sightRanges[type][3]) {
				found = true;
			}
		}
		return found;
	}

	// Sprite Animation
	public void update() {
		int diff;
		if (active) {
			// Runs before drawing, so a hit this frame already shows the flinch or death.
			checkAttackHit();
			diff = GameWorld.posY - y;
			// Type 2 counts aiTimer only while on the player's exact row and before attacking, and
			// lunges after more than 20 such frames if the player is in range.
			if (diff == 0 && type == 2 && mode < 2) {
				if (aiTimer > 20 && isPlayerNear(dir)) {
					mode = 2;
					aiTimer = 0;
				}
				aiTimer++;
			}
			switch (type) {
				case 0 :
					switch (mode) {
						case 0 : //待機（目ぱち）
							GameCanvas.drawAnimFrame(x, y + 22, dir, 8, 0); //本体
							GameCanvas.drawAnimFrame(x + 7, y + 7, dir, 7, 0); //目
							tickBlink(turnFlag);
							break;
						case 1 : //移動中
							GameCanvas.drawAnimFrame(x, y + 22, dir, 8,
									subFrame);
							GameCanvas.drawAnimFrame(x + 7, y + 7, dir, 7, 0);
							if (tickAnim(3)) {
								advanceFrame(2);
								// dir << 2 moves 4 px per step.
								x += dir << 2;

								clampX(8, 1200); //移動制限
								tickTimer();
								// Type 0 fires only with no bullet out, on the player's row, after
								// more than 5 steps, with the player in sight.
								if (shotInFlight || diff != 0 || aiTimer <= 5
										|| !isPlayerNear(dir)) {
								} else { //攻撃
									mode = 2;
									aiTimer = 0;
								}
								aiTimer++;
							}
							break;
						case 2 : //攻撃
							int offset;
							GameCanvas.drawAnimFrame(x, y + 22, dir, 8, 0);
							GameCanvas.drawAnimFrame(x + 7, y + 7, dir, 7, 0);
							offset = 28;
							if (dir == -1) {
								offset = -15;
							}
							// fireBullet sets mode back to 0, so this attack lasts one frame.
							fireBullet((short) (x + offset),
									(short) (y + 10), (short) dir);

							break;
						case 3 : //被弾
							GameCanvas.drawAnimFrame(x, y + 22, dir, 8, 0);
							GameCanvas.drawAnimFrame(x + 7, y + 7, dir, 9, 0);
							if (tickAnim(2))
								mode = 0;
							break;
						case 4 : //やられ
							drawDeath(15, 9);
							break;
					}
					break;
				case 2 :
					switch (mode) {
						case 0 : //待機
							GameCanvas.drawAnimFrame(x, y + 8, dir, 5, 0);
							tickBlink(turnFlag);
							break;
						case 1 : //移動中
							// Moves 6 px on every second frame.
							GameCanvas.drawAnimFrame(x, y + 8, dir, 11, 0);
							if (!tickAnim(1))
								break;
							advanceFrame(2);
							diff = 6;
							if (dir == -1) {
								diff = -6;
							}
							x += diff;
							clampX(8, 1200);
							tickTimer();
							break;
						case 2 : //襲撃
							// subFrame 0 is the wind-up and 1 the strike; frames change every
							// fourth update, the strike hits a player in range, and subFrame 2
							// ends the attack.
							if (subFrame == 0) {
								GameCanvas.drawAnimFrame(x + 17, y + 11, dir,
										12, 0);
								GameCanvas
										.drawAnimFrame(x, y + 9, dir, 13, 0); //やり
								GameCanvas
										.drawAnimFrame(x - 9, y + 26, dir, 14, 0);
							} else {
								GameCanvas.drawAnimFrame(x + 15, y + 20, dir, 15, 0);
								GameCanvas.drawAnimFrame(x, y + 9, dir, 16, 0); //やり
								GameCanvas.drawAnimFrame(x - 4, y + 26, dir, 17, 0);
							}
							if (tickAnim(3)) {
								advanceFrame(3);
								if (subFrame == 1 && isPlayerNear(dir)) {
									GameWorld.setEffect(5, 7, 1);
									GameWorld.phase = 3; //被弾
									// ~damage equals -(damage+1), so damage 2 removes 3 energy.
									GameWorld.adjustCounter(0, ~damage);
								}
								if (subFrame == 2) {
									mode = 0;
									subFrame = 0;
								}
							}
							break;
						case 3 : //被弾
							GameCanvas.drawAnimFrame(x, y + 8, dir, 10, 0);
							if (tickAnim(2))
								mode = 0;
							break;
						case 4 :
							drawDeath(8, 10);
					}
					break;
				case 5 : //アイテム
					// Collected when dx is in -11..19 and dy in -5..19; the collect frames advance
					// every second update, and at subFrame 2 the item is removed and counted.
					if (pickupStage == 0) {
						GameCanvas.drawAnimFrame(x, y, 1, 13, 0);
						int dx = x - GameWorld.posX;
						int dy = y - GameWorld.posY;
						if (dx < 20 && dx > -12 && dy < 20 && dy > -6) {
							pickupStage = 1;
						}
					} else {
						GameCanvas.drawAnimFrame(x - 7, y - 8, 1, 18,
								subFrame);
						if (!tickAnim(1)) {
							break;
						}
						advanceFrame(3);
						if (subFrame == 2) {
							deactivate(); //敵状態
							GameWorld.adjustCounter(1, 1);
						}
					}
					break;
			}
		}
		// Called even when inactive so a bullet already fired finishes its flight.
		updateBullet(0);
	}

	/**
	 * Flame frames 0 to 2 each last three updates; when subFrame reaches 3 the sprite is
	 * deactivated before that frame is drawn.
	 */
	public void drawDeath(int bodyY, int bodyIndex) {
		if (subFrame == 0 && type == 2) {
			GameCanvas.drawAnimFrame(x, y + bodyY, dir, bodyIndex, 0); //本体
		}
		GameCanvas.drawAnimFrame(x + 2, y + 15, dir, 20, subFrame); //炎
		if (tickAnim(2)) {
			advanceFrame(4);
			if (subFrame == 3) {
				deactivate(); //敵状態
				subFrame = 0;
			}
		}
	}

	public void advanceFrame(int count) {
		subFrame++;
		if (subFrame == count)
			subFrame = 0;
	}

	/**
	 * True on count limit+1, then restarts; the count is frozen while dialogState is 1.
	 */
	public boolean tickAnim(int limit) {
		if (GameCanvas.dialogState != 1) {
			waitTicks++;
		}
		if (waitTicks > limit) {
			waitTicks = 0;
			return true;
		}
		return false;
	}

	public void deactivate() {
		active = false; //敵状態
	}

	// Bullet
	public void fireBullet(short bulletX, short bulletY, short bulletDir) {
		for (int j = 0; j < 1; j += 6) {
			spriteData[0 + j] = 1;
			spriteData[0 + j + 1] = bulletX;
			spriteData[0 + j + 2] = bulletY;
			spriteData[0 + j + 3] = bulletDir;
			spriteData[0 + j + 4] = 0;
			spriteData[0 + j + 5] = 0;
			spriteData[0 + j + 6] = 0;
		}
		// shotInFlight blocks another attack until this bullet's spark ends.
		shotInFlight = true;
		mode = 0;
	}

	public void updateBullet(int j) {
		if (spriteData[0 + j] == 1) {
			// Flies like the player's bullet (5 px a tick for 7 ticks) but tests the player on
			// every tick.
			if (spriteData[0 + j + 4] == 0) {
				GameCanvas.drawAnimFrame(spriteData[0 + j + 1],
						spriteData[0 + j + 2], spriteData[0 + j + 3], 22, 0);
				if (spriteData[0 + j + 3] == 1) {
					spriteData[0 + j + 1] += 5;
				} else {
					spriteData[0 + j + 1] -= 5;
				}
				spriteData[0 + j + 6]++;
				checkPlayerHit();
				if (spriteData[0 + j + 6] >= 7)
					spriteData[0 + j + 4] = 1;
			} else {
				GameCanvas.drawAnimFrame(spriteData[0 + j + 1],
						spriteData[0 + j + 2], spriteData[0 + j + 3], 19,
						spriteData[0 + j + 5]);
				spriteData[0 + j + 5]++;
				if (spriteData[0 + j + 5] == 2) {
					spriteData[0 + j] = 0;
					shotInFlight = false;
				}
			}
		}
	}

	/**
	 * Hits when the bullet is 1..15 px below posY and -14..19 px across; it switches to a spark at
	 * once, so each bullet hits only once.
	 */
	public void checkPlayerHit() {
		short bulletX = spriteData[0 + 1];
		short bulletY = spriteData[0 + 2];
		int dy = bulletY - GameWorld.posY;
		if (dy > 0 && dy < 16) {
			int dx = bulletX - GameWorld.posX;
			if (dx < 20 && dx > -15) {
				spriteData[0 + 4] = 1;
				GameWorld.phase = 3;
				GameWorld.adjustCounter(0, ~damage);
			}
		}
	}

	/**
	 * The bullet x is shifted by the player's current facing before testing; each type has its own
	 * horizontal window.
	 */
	public void checkAttackHit() {
		// With bulletCount 1 only the first record is tested.
		for (int n = 0; n < GameWorld.bulletCount; n += 6) {
			// Only a flying bullet hits; setting field 4 turns it into a spark so it cannot hit
			// again.
			if (GameWorld.bulletTable[0 + n] == 1
					&& GameWorld.bulletTable[0 + n + 4] == 0) {
				int bulletX = GameWorld.bulletTable[0 + n + 1]
						+ GameWorld.direction;
				int bulletY = GameWorld.bulletTable[0 + n + 2];
				int dy = bulletY - y;
				if (dy > 0 && dy < 16) {
					switch (type) {
						case 0 :
							int dx = bulletX - x;
							if (dx < 20 && dx > -15) {
								GameWorld.bulletTable[0 + n + 4] = 1;
								applyDamage(1);
							}
							break;
						case 1 :
							dx = bulletX - x;
							if (dx < 14 && dx > -6) {
								GameWorld.bulletTable[0 + n + 4] = 1;
								applyDamage(1);
							}
							break;
						case 2 :
							dx = bulletX - x;
							if (dx < 16 && dx > -11) {
								GameWorld.bulletTable[0 + n + 4] = 1;
								applyDamage(1);
							}
							break;
					}
				}
			}
		}
	}

	public void applyDamage(int amount) {
		// health += ~amount removes amount + 1, so one bullet (amount 1) takes 2. Zero or below
		// starts death (mode 4), otherwise a flinch (mode 3).
		health += ~amount;
		if (health <= 0) {
			mode = 4;
		} else {
			mode = 3;
		}
	}
}
