/*
 * Drives one melee enemy through a numbered state machine. Each live update measures the
 * horizontal distance to Game.player, may turn to face it, advances the animation through
 * super.update(), and then runs the case for the current state. setState() pairs each state with
 * an animation sequence. The enemy shares state with the player: it sets and clears
 * Game.player.target, makes the player start an attack, and stuns it. reset() restores the spawn
 * values. startDelay() and updateDelay() draw its remaining health as an overlay through
 * Game.livesOverlay.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

public class Chaser extends Sprite {

	/**
	 * reset() copies these three values back into position and facing.
	 */
	int spawnX;
	int spawnY;
	int spawnFacing;

	/**
	 * stepCount counts live updates. State 4 only hops or attacks once stepCount is more than 6
	 * past stepMark.
	 */
	int stepCount;
	int stepMark;
	/**
	 * frameTime is this update's clock reading. Each cooldown check subtracts lastAttackTime or
	 * lastHopTime from it.
	 */
	long frameTime;
	long lastAttackTime;
	long lastHopTime;
	int playerDistance;
	long longCooldown;
	long shortCooldown;
	long hopDelay;
	/**
	 * When set, onTouch() stays silent and, from state 9, shifts the body 12 pixels.
	 */
	boolean chased;
	/**
	 * Counts state-11 updates that ended without finding ground. At 2, the fall ends in death.
	 */
	int failCount;
	int startLives;
	/**
	 * 0 means no overlay yet, 1 means blinking for the first second, and 2 means steady.
	 */
	int waitState;
	long waitStart;

	public Chaser(boolean fresh) {
		if (fresh) {
			loadSequences("e", false, false);
		} else {
			copyFrom(Game.chaser);
		}

		stepCount = 0;
		stepMark = 0;
		collidable = true;
		autoFallEnabled = true;
		dead = false;
		// All three timers start at creation, so the cooldowns count from spawn.
		frameTime = System.currentTimeMillis();
		lastAttackTime = frameTime;
		lastHopTime = frameTime;
	}

	final void update() {
		if (dead) {
			return;
		}

		frameTime = System.currentTimeMillis();
		// Absolute distance: for x=100 and a player at 130, this gives -30, then 30.
		playerDistance = x - Game.player.x;
		if (playerDistance < 0) {
			playerDistance = -playerDistance;
		}

		// During states 10 and 12 the current facing is kept.
		if (state != 10 && state != 12) {
			updateFacing(false);
		}

		super.update();
		stepCount++;

		switch (state) {
			default:
				break;
			case 0:
				if (isPlayerInReach()) {
					if (isPlayerNearby()) {
						setState(4, 5);
					} else {
						setState(1, 0);
					}
				}
				break;
			case 1:
				if (!isPlayerInReach()) {
					setState(3, 2);
				} else if (isPlayerNearby() && playerDistance >= 24) {
					setState(3, 2);
				} else {
					setState(2, 1);
				}
				break;
			case 2:
				if (moved) {
					setState(13, 12);
					return;
				}
				if (!isPlayerInReach()) {
					setState(3, 2);
					return;
				}
				if (isPlayerNearby() && playerDistance >= 24) {
					setState(3, 2);
				}
				break;
			case 3:
				if (!isPlayerNearby()) {
					setState(0, 5);
				} else {
					setState(4, 5);
				}
				break;
			case 4:
				if (!isPlayerInReach()) {
					return;
				}
				if (!isPlayerNearby() && Game.player.state != 19) {
					setState(5, 6);
					return;
				}

				// While the player is in state 19 and close, the enemy reacts only on every fourth
				// update.
				if (Game.player.state == 19 && isPlayerNearby() && stepCount % 4 == 0) {
					setState(13, 12);
				}

				// At distance 10 it tries to step 4 pixels back (state 13), else 8 forward (state
				// 1). At distance 4 or less it only tries 4 forward.
				if (playerDistance < 20) {
					if (playerDistance > 4) {
						if (canMove(-4, 0)) {
							setState(13, 12);
						} else if (canMove(8, 0)) {
							setState(1, 0);
						}
					} else if (canMove(4, 0)) {
						setState(1, 0);
					}
				}

				// If the player is outside state 19 or the long cooldown hasn't passed, the enemy
				// takes the hop path. Otherwise it attacks.
				if (Game.player.state != 19 || frameTime - lastAttackTime <= longCooldown) {
					if (Game.player.state != 20 && frameTime - lastHopTime > hopDelay && frameTime - lastAttackTime > shortCooldown) {
						if (playerDistance >= 16) {
							updateFacing(true);
							if (stepCount > stepMark + 6) {
								setState(6, 7);
								lastHopTime = frameTime;
							}
						}
					}
				} else {
					if (playerDistance < 17) {
						return;
					}
					updateFacing(true);
					// lastAttackTime restarts even when the player is beyond 38 pixels and no
					// attack begins.
					if (stepCount > stepMark + 6) {
						if (facing == 0) {
							if (Game.player.x < x + 38) {
								setState(8, -1);
							}
						} else if (Game.player.x > x - 38) {
							setState(8, -1);
						}
						lastAttackTime = frameTime;
					}
					return;
				}
				break;
			case 5:
				if (!isSequenceDone()) {
					return;
				}
				setState(4, 5);
				break;
			case 6:
				// On frame 4, a player within 36 pixels in the facing direction is made to start
				// an attack, unless its state is 22, 11 or 21.
				if (frameIndex == 4 && Game.player.state != 22 && Game.player.state != 11 && Game.player.state != 21) {
					if (facing == 0) {
						if (Game.player.x <= x + 36) {
							Game.player.startAttack();
						}
					} else if (Game.player.x >= x - 36) {
						Game.player.startAttack();
					}
				}
				if (!isSequenceDone()) {
					return;
				}
				setState(4, 5);
				break;
			case 7:
				// After a state-8 clash, the enemy moves with move(-1, 0) each update while still
				// within 32 pixels.
				if (prevState == 8) {
					if (facing == 0) {
						if (x < Game.player.x + 32) {
							move(-1, 0);
						}
					} else if (x > Game.player.x - 32) {
						move(-1, 0);
					}
				}
				if (!isSequenceDone()) {
					return;
				}
				setState(4, 5);
				break;
			case 8:
				if (Game.player.state != 19) {
					setState(4, 5);
					return;
				}
				// Once the player's state-19 animation passes frame 3, the enemy switches to 7 and
				// stuns the player.
				if (Game.player.frameIndex > 3) {
					setState(7, 8);
					Game.player.stun();
				}
				break;
			case 9:
				// A health of 0 at frame 0 ends the state early.
				if (!isSequenceDone() && (health != 0 || frameIndex != 0)) {
					return;
				}
				setState(4, 5);
				break;
			case 10:
				facing = Game.player.facing;
				if (!isSequenceDone()) {
					return;
				}
				dead = true;
				break;
			case 11:
				// Searches downward up to 6 pixels per update. Setting attempt to 10 leaves the
				// loop once a solid cell is below.
				for (int attempt = 0; attempt < 6; attempt++) {
					if (hitsTrigger()) {
						return;
					}
					if (Game.level.probeCell(x, y + 1, true) != -1) {
						attempt = 10;
					} else {
						y++;
					}
				}
				if (Game.level.probeCell(x, y + 1, true) != -1) {
					// Lifts the body until its own cell is empty, so it rests on the ground it
					// found.
					while (Game.level.probeCell(x, y, true) != -1) {
						y--;
					}
					if (failCount >= 2) {
						chased = true;
						// The state is set directly, skipping setState, so onTouch() goes to its
						// state-9 branch.
						frameTimer = -1;
						state = 9;
						onTouch();
						return;
					}
					setState(0, 5);
				} else {
					failCount++;
				}
				break;
			case 12:
				if (!isSequenceDone()) {
					return;
				}

				// Sinks 10 pixels per update until y is more than 228 below mapHeight, then stops
				// drawing.
				if (y - Game.level.mapHeight <= 228) {
					y += 10;
				} else {
					dead = true;
				}
				break;
			case 13:
				if (!isSequenceDone()) {
					return;
				}
				setState(4, 5);
				break;
		}
	}

	final void reset() {
		setState(0, 5);
		x = spawnX;
		y = spawnY;
		facing = spawnFacing;
		health = startLives;
		dead = false;
		layer = 0;
		chased = false;
		waitState = 0;
	}

	private final boolean isPlayerInReach() {
		// Reach is 72 pixels across and under 3 pixels in height. A match makes this enemy the
		// player's target, and a miss clears the target only if it pointed here.
		if (Game.player.x < x + 72 && Game.player.x > x - 72 && Game.player.y < y + 3 && Game.player.y > y - 3) {
			Game.player.target = this;
			return true;
		}
		if (Game.player.target == this) {
			Game.player.target = null;
		}
		return false;
	}

	private final boolean isPlayerNearby() {
		return Game.player.x <= x + 36 && Game.player.x >= x - 36 && Game.player.y < y + 3 && Game.player.y > y - 3;
	}

	final void onTouch() {
		if (!chased) {
			Game.playSound(3);
		}
		disableGravity();
		disableCollision();
		health = 0;
		// A kill outside state 9 plays state 10, which faces the player's way. A kill from state 9
		// plays state 12 on layer 1.
		if (state != 9) {
			facing = Game.player.facing;
			setState(10, 11);
		} else {
			setState(12, 10);
			if (chased) {
				move(12, 0);
			}
			layer = 1;
		}

		// Clears the player's target and the livesOverlay so neither still points at a dead enemy.
		if (Game.player.swordDrawn) {
			Game.player.sheathePending = true;
		}
		Game.player.target = null;
		Game.livesOverlay = null;
	}

	final void setState(int newState, int newSequence) {
		switch (newState) {
			case 0:
				// State 0 turns gravity and collision back on. State 9 at zero health turns them
				// off.
				enableGravity();
				enableCollision();
				break;
			case 7:
				Game.playSound(5);
				break;
			case 9:
				if (health == 0) {
					disableGravity();
					disableCollision();
				}
				break;
		}
		super.setState(newState, newSequence);
	}

	final void draw(int whatLayer) {
		if (dead) {
			return;
		}
		if (state == 10) {
			// State 10 draws from the player's image with flipWidth 365, then restores both
			// values.
			Image savedImage = image;
			image = Game.player.image;
			flipWidth = 365;
			super.draw(whatLayer);
			image = savedImage;
			flipWidth = 290;
		} else {
			super.draw(whatLayer);
		}
	}

	private final void updateFacing(boolean force) {
		if (!isPlayerInReach()) {
			return;
		}
		// Unless forced, a distance of 26 pixels or less keeps the current facing.
		if (!force && playerDistance <= 26) {
			return;
		}
		if (facing == 0) {
			if (Game.player.x < x) {
				// facing holds either 0 or FLIP_HORIZONTAL.
				facing = DirectGraphics.FLIP_HORIZONTAL;
			}
		} else if (Game.player.x >= x) {
			facing = 0;
		}
	}

	final void takeDamage() {
		// Hits during states 9, 10 and 12 are ignored.
		if (state == 9 || state == 10 || state == 12) {
			return;
		}
		health--;
		if (health > 0) {
			Game.playSound(4);
			setState(9, 9);
			frameTimer = -1;
			return;
		}
		// The final hit sets state 9 directly, so onTouch() plays state 12.
		state = 9;
		onTouch();
	}

	final void drawLives() {
		for (int i = 0; i < health; i++) {
			Game.graphics.setClip(0, 0, 176, 208);
			// Each point of health shows a 42×6 slice at x=116+9i. For i=2, the clip starts at
			// x=134 and the image is drawn at x=19.
			Game.graphics.clipRect(116 + 9 * i, 8, 42, 6);
			Game.graphics.drawImage(Game.images[0], -115 + 9 * i + 116, -147, 20);
		}
	}

	final void onFall() {
		chased = true;
		Game.playSound(3);
		// Starts the state-11 ground search with no failures counted.
		setState(11, 4);
		failCount = 0;
		disableGravity();
	}

	final void startDelay() {
		// Runs once per reset, which returns waitState to 0.
		if (waitState != 0) {
			return;
		}
		waitState = 1;
		Game.livesOverlay = this;
		waitStart = System.currentTimeMillis();
	}

	final void updateDelay() {
		if (waitState == 1) {
			if (System.currentTimeMillis() - waitStart >= 1000L) {
				waitState = 2;
			} else if (Game.frameCounter % 2 == 0) {
				drawLives();
			}
		}
		if (waitState == 2) {
			drawLives();
		}
	}
}
