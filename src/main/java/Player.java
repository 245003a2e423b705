import com.nokia.mid.ui.DirectGraphics;

/**
 * Player state machine: update() dispatches on state, and setState() sets the gravity, collision
 * and input side effects for each state before passing the change on to Sprite.
 */
public class Player extends Sprite {

	// Opponent the player is facing
	Chaser target;

	// Potion being drunk, marked dead in states 24-26
	Sprite potion;

	// Ability flags
	boolean airborne;
	boolean swordDrawn;
	boolean falling;
	boolean sheathePending;
	boolean invincible;

	// Counters
	int fallCounter;

	// Inter-frame state change flag
	boolean animPending;

	// Query: can the player be hit?
	final boolean isActive() {
		// Being hittable here depends only on airborne, which the Fall, Stand and Jump (Up) states
		// set, and states 2 and 4 (Climb with animation 22) change.
		return airborne;
	}

	// Constructor
	public Player(boolean preload) {
		// When preload is false, no sequences are loaded here.
		if(preload) {
			loadSequences("p", false, false);
		}

		// Set initial values
		health = 3;
		facing = 0;
		collidable = true;
		autoFallEnabled = true;
		swordDrawn = false;
		animPending = false;
	}

	// Reset to level spawn point
	final void respawn() {

		// Restore saved position
		if(Game.level.pickups[Game.level.pickupCount-1].kind == 3
		&& Game.level.pickups[Game.level.pickupCount-1].dead
		&& health == 0) {
			x = Game.level.checkpointX;
			y = Game.level.checkpointY;
		} else {
			x = Game.level.spawnX;
			y = Game.level.spawnY;
		}

		// Reset flags
		falling = false;
		// Health is reset after the checkpoint test, because that test reads the health left at
		// death.
		health = 3;
		facing = 0;
		Game.inputEnabled = true;
		Game.level.resetView();

		// Reset state
		setState(0, 0);
		// setState(0, 0) already clears sheathePending, so this line only repeats it.
		sheathePending = false;
	}

	// State change handler
	final void setState(int newState, int anim) {
		switch(newState) {
		case 14: // Begin level
			enableGravity();
			Game.inputEnabled = false;
			swordDrawn = true;
			sheathePending = false;
			break;
		case 0: // Stand
			enableGravity();
			enableCollision();
			Game.inputEnabled = true;
			swordDrawn = false;
			sheathePending = false;
			animPending = false;
			break;
		case 1: // Run
			animPending = true;
			break;
		case 2: // Jump
			airborne = true;
			enableGravity();
			enableCollision();
			animPending = true;
			break;
		case 3: // Land
			animPending = true;
			break;
		case 4: // Climb
			if(anim == 22) airborne = false;
			disableGravity();
			break;
		case 6: // Hang / drop
			disableGravity();
			disableCollision();
			break;
		case 9: // Crawl
			disableGravity();
			disableCollision();
			break;
		case 11: // Die
			disableGravity();
			disableCollision();
			Game.inputEnabled = false;
			break;
		case 15: // Idle
			Game.inputEnabled = false;
			sheathePending = false;
			swordDrawn = false;
			break;
		case 16: // Ready
			Game.inputEnabled = true;
			enableGravity();
			enableCollision();
			break;
		case 19: // Sword attack
			Game.inputEnabled = false;
			break;
		case 20: // Receive attack
			Game.inputEnabled = false;
			break;
		}
		// The player-specific side effects above run first, then the base class records the state
		// and animation.
		super.setState(newState, anim);
	}

	// Custom renderer for Player
	final void draw(int whatLayer) {

		// Special alignment while crawling
		if(state == 9 && facing != 0)
			if(frameIndex >= 4) {
				// While crawling in a nonzero facing, frames 4 and later are drawn 4 pixels
				// further left; x is restored right after, so the shift never touches game logic.
				x -= 4;
				super.draw(whatLayer);
				x += 4;
			} else {
				super.draw(whatLayer);
			}
		else super.draw(whatLayer);
	}

	// Player update handler
	final void update() {

		// World relationship
		super.update();

		// Show the lives of a guard in range
		checkNearbyEnemy();

		// Monitor follower link
		if(swordDrawn && target != null) {
		    // Facing only flips when the target is at least 16 pixels away horizontally, which
		    // stops it flickering when the two overlap.
		    int t = x - target.x;
			if(t < 0) t = -t;
			if(t >= 16) {
				if (facing == 0) {
					if (x > target.x)
						facing = DirectGraphics.FLIP_HORIZONTAL;
				} else {
					if (x <= target.x)
						facing = 0;
				}
			}
		}

		// State-specific behaviour
		switch(state) {

		case -1: // Fall
			airborne = true;

			// Drop up to six pixels
			for (int i = 0; i < 6; i++) {
				// The player drops at most 6 pixels per frame and stops one pixel above the first
				// solid cell; setting i to 10 ends the loop early.
				if (Game.level.probeCell(x, y + 1, true) != -1)
					i = 10;
				else
					y++;
			}
			if (animPending)
				move(2, 0);

			// Grab a ledge while falling?
			if (Game.jumpHeld && prevState != 3 && prevState != 2) {
				short s;
				if (facing != 0) {
					// The ledge row is six tiles above the tile at y+16; one tile on either side
					// is also tried, and x snaps 8 pixels to the tile that matched.
					s = Game.level.tileAt(x >> 3, ((y + 16) >> 3) - 6);
					if (s != 14) {
						s = Game.level.tileAt((x - 8) >> 3, ((y + 16) >> 3) - 6);
						if (s == 14)
							x -= 8;
						else {
							s = Game.level.tileAt((x + 8) >> 3, ((y + 16) >> 3) - 6);
							if (s == 14)
								x += 8;
						}
					}
				} else {
					s = Game.level.tileAt(x >> 3, ((y + 16) >> 3) - 6);
					if (s != 15) {
						s = Game.level.tileAt((x + 8) >> 3, ((y + 16) >> 3) - 6);
						if (s == 15)
							x += 8;
						else {
							s = Game.level.tileAt((x - 8) >> 3, ((y + 16) >> 3) - 6);
							if (s == 15)
								x -= 8;
						}
					}
				}
				// Tile 14 only counts for a nonzero facing and tile 15 only for facing 0, so the
				// edge must face the player.
				if ((s == 14 && facing != 0) || (s == 15 && facing == 0)) {
					if (facing != 0)
						x &= ~7;
					else
						x = (x & ~7) + 4;
					// y snaps to the last pixel row of its 8-pixel tile; for example, y=50 becomes
					// 48+7=55.
					y &= ~7;
					y += 7;
					setState(13, 9);
					return;
				}
			}

			// Landed?
			if (Game.level.probeCell(x, y + 1, true) != -1) {
				animPending = false;
				// Moves the player up out of any solid cell they sank into before landing is
				// resolved.
				while (Game.level.probeCell(x, y, true) != -1)
					y--;
				if (!invincible && hitsTrigger())
					return;

				// Fall damage
				if (fallCounter >= 11) {
					if (fallCounter >= 20)
						damage(5);
					else
						damage(1);
					if (health <= 0) {
						onTouch();
						return;
					}
				}
				setState(8, 8);
				break;
			}
			fallCounter++;
			break;

		case  0: // Stand
			airborne = true;

			// Run backward?
			if(Game.runHeld) {
				if(facing == 0)
					setState(5, 5);
				else {
					if(canMove(4, 0))
						setState(1, 1);
				}
				return;
			}

			// Run forward?
			if (Game.stepHeld) {
				if (facing != 0)
					setState(5, 5);
				else {
					if (canMove(4, 0))
						setState(1, 1);
				}
				return;
			}

			// Climb up?
			if(Game.jumpHeld) tryClimbUp();

			// Crawl forward?
			if(Game.grabHeld) {
				if(tryStep()) {
					// Snaps x into the 8-pixel column, at offset 4 for facing 0 and offset 3
					// otherwise; for example, x=21 becomes 20 or 19.
					if(facing == 0)
						x = (x & ~7) + 4;
					else
						x = (x & ~7) + 3;
					setState(9, 10);
				} else {
					// Facing is flipped briefly to test for a ledge behind the player, then
					// restored on both paths.
					facing ^= DirectGraphics.FLIP_HORIZONTAL;
					if(tryStep()) {
						setState(10, 5);
						facing ^= DirectGraphics.FLIP_HORIZONTAL;
					} else {
						facing ^= DirectGraphics.FLIP_HORIZONTAL;
					}
				}
				return;
			}

			// Profile 5 ignores the block key
			if(Game.phoneProfile == 5)
				Game.blockHeld = false;

			// Attack
			if (Game.blockHeld || Game.selectHeld || Game.digitHeld[7]) {

				// Blocked by wall?
				if (!canMove(8, 0)) {

					// Check for prince in way
					if (facing == 0) {
						int n = Game.level.princeCount;
						for (int i = 0; i < n; i++) {
							Prince prince = Game.level.princes[i];
							// Only princes whose current frame image X is at most 38 can block the
							// player; their y must also lie within -8 to +3 of the player.
							if (prince.sequence.imageX[prince.frameIndex] <= 38)
								if (y > prince.y - 8
								 && y < prince.y + 3) {
									boolean hit = false;
									int t = x - sequence.anchorX[frameIndex];
									// Scans the 10 columns starting at x minus the frame anchor
									// for overlap with the prince span x-4 to x+7.
									for (int j = t; j != t + 10; j++)
										if (j >= prince.x - 4 && j < prince.x + 8)
											hit = true;
									if (hit) {
										x -= 8;
										setState(14, 14);
										return;
									}
								}
						}

						// No prince found; back up
						x -= 5;

					} else {

						// Back up the other way
						x += 5;
					}
				}

				// Start attack
				setState(14, 14);
				return;
			}

			break;

		case 1: // Run

			// Running transition
			if (!isSequenceDone())
				return;

			// Stop running?
			if (facing != 0) {
				if (Game.runHeld) {
					Game.actionQueued = true;
					setState(2, 2);
					return;
				}
			} else if (Game.stepHeld) {
				Game.actionQueued = true;
				setState(2, 2);
				return;
			}

			// Done; back to normal
			setState(3, 13);
			break;

		case 2: // Jump

			// Horizontal jump
			if (Game.jumpHeld && canMove(16, 0)) {
				setState(4, 22);
				return;
			}

			// Check jump action preference
			if (Game.actionQueued) {

				// Somehow wedged in wall?
				if(!canMove(8, 0)) {
					setState(3, 3);
					break;
				}

				// Begin attacking
				if (frameIndex == 3 && frameTimer == 1) {
					// The animation parameter depends on whether the current sequence is sequence
					// 2.
					if(sequence == sequences[2])
						setState(2, 24); // Catch up
					else
						setState(2, 2); // Add matching hit
				}
				break;
			}

			// Fall straight down at bottom frame
			if (frameIndex == 3 && frameTimer == 1) {
				if((facing == 0 && Game.runHeld)
				|| (facing != 0 && Game.stepHeld))
					setState(23, 23);
				else
					setState(3, 3);
			}

			break;

		case 3: // Landing

			// Horizontal jump
			if (Game.jumpHeld && canMove(16, 0)) {
				setState(4, 22);
				return;
			}

			// Reset on completion
			if (!isSequenceDone())
				return;
			else {
				// Snaps x to the column centre (offset 4) before returning to stand.
				x = (x & ~7) + 4;
				setState(0, 0);
			}
			break;

		case 4: // Jump (Up)

			// Horizontal landing => landing
			if(sequence == sequences[22]) {
				if(frameIndex > 7)
					airborne = true;
			} else if(frameIndex >= 1 && frameIndex <= 3)
				airborne = false;
			else
				airborne = true;
			// After frame 4, if no solid cell lies 8 pixels below, gravity comes back on.
			if(frameIndex > 4 && Game.level.probeCell(x, y + 8, false) == -1) {
				enableGravity();
				animPending = true;
			}

			// Allow delay attack
			if (frameIndex >= 7) {
				if (facing != 0) {
					if (Game.runHeld) {
						Game.actionQueued = true;
						setState(2, 2);
					}
				} else if (Game.stepHeld) {
					Game.actionQueued = true;
					setState(2, 2);
				}
			}

			// Reset on completion
			if (!isSequenceDone())
				return;
			else {
				if (!swordDrawn)
					setState(0, 0);
				else
					setState(16, 16);
			}
			break;

		case 5: // Turn

			// Reset on completion
			if (!isSequenceDone())
				return;
			else {
				// The turn animation runs first; facing only flips once it has finished.
				facing ^= DirectGraphics.FLIP_HORIZONTAL;
				setState(0, 0);
			}
			break;

		case 6: // Hang

			// Drop to crawl on completion
			if (!isSequenceDone())
				return;
			else {
				setState(13, 9);
			}
			break;

		case 7: // Crawl

			// Climb up?
			if (Game.jumpHeld) {
				y--;
				setState(13, 9);
				return;
			}

			// Drop off?
			if (Game.grabHeld) {
				// Shifts 1 pixel when facing is nonzero so the drop starts clear of the ledge
				// tile.
				if (facing != 0) x++;
				onFall();
				Game.grabHeld = false;
			}
			break;

		case 8: // Run (Finish)

			// Running transition
			if (!isSequenceDone())
				return;

			// Return to stand
			if (!swordDrawn)
				setState(0, 0);
			else
				setState(16, 16);
			break;

		case 9: // Crawl (Initialize)

			// Distance correction
			if (!isSequenceDone())
				return;
			else {
				// Undoes the 4-pixel draw offset used by the crawl animation for nonzero facing.
				if (facing != 0) x -= 4;
				setState(7, 7);
			}
			break;

		case 10: // Crawl

			// Reverse direction
			if (!isSequenceDone())
				return;
			else {
				facing ^= DirectGraphics.FLIP_HORIZONTAL;
				if (facing == 0)
					x = (x & ~7) + 4;
				else
					x = (x & ~7) + 3;
				setState(9, 10);
			}
			break;

		case 11: // Die

			// Respawn at level start
			if (!isSequenceDone())
				return;
			else {
				respawn();
			}
			break;

		case 13: // Land
			if (!isSequenceDone())
				return;
			else {
				x = (x & ~7) + 4;
				setState(0, 0);
			}

			break;

		case 14: // Run (Attack)

			// Running transition
			if (!isSequenceDone())
				return;

			// Jump out of step sequence
			setState(16, 16);

			break;

		case 15: // Pause

			// Shield animation
			if (!isSequenceDone())
				return;

			// Return to stand
			setState(0, 0);
			break;

		case 16: // Attack

			// Clean up from actions
			if (!isSequenceDone())
				return;

			// Check turnaround preferences
			if (Game.runHeld && !Game.actionQueued) {
				Game.actionQueued = true;
				if(facing == 0)
					setState(18, 18);
				else
					setState(17, 17);
				return;
			} else if (Game.stepHeld && !Game.actionQueued) {
				Game.actionQueued = true;
				if(facing != 0)
					setState(18, 18);
				else
					setState(17, 17);
				return;
			}

			// Strike at range?
			if(Game.phoneProfile != 5) {
				// On a profile other than 5, the block key cancels and the attack key strikes; profile
				// 5 maps these to down and key 7 or jump instead.
				if (Game.blockHeld || sheathePending) {
					setState(15, 15); // Prep cancel
					sheathePending = false;
					return;
				}
				if (Game.attackHeld && !Game.actionQueued) {
					Game.actionQueued = true;
					if(Game.selectHeld && checkNearbyEnemy() == false) {
						setState(15, 15); // Prep cancel
						sheathePending = false;
					} else {
						setState(19, 19);
					}
					return;
				}
			}

			// Strike at range?
			if (Game.phoneProfile == 5) {
				if (Game.grabHeld || sheathePending) {
					setState(15, 15); // Prep cancel
					sheathePending = false;
					return;
				}
				if ((Game.digitHeld[7] || Game.selectHeld) && !Game.actionQueued) {
					Game.actionQueued = true;
					if(Game.selectHeld && checkNearbyEnemy() == false) {
						setState(15, 15); // Prep cancel
						sheathePending = false;
					} else {
						setState(19, 19);
					}
					return;
				}
			}

			// Strike vertically?
			if (Game.jumpHeld && !Game.actionQueued) {
				Game.actionQueued = true;

				// No features?
				if(target != null) {

					// Target in range?
					if(target.state == 6
					&& target.frameIndex < 3) {
						// A counter only starts when the target is in state 6, on one of its first
						// 3 frames, and within 36 pixels on the side the player faces.
						if(((facing != 0) && (x < target.x + 36))
						|| ((facing == 0) && (x > target.x - 36)))
							setState(21, -1);
					} else
						setState(20, 20);

				} else
					setState(20, 20);
				return;
			}

			break;

		case 17: // Turn around (2)

			// Return to stand
			if (!isSequenceDone())
				return;
			else
				setState(16, 16);
			break;

		case 18: // Turn around (1)

			// Return to stand
			if (!isSequenceDone())
				return;
			else
				setState(16, 16);
			break;

		case 19: // Attack

			// Damage enemy
			if (frameIndex == 4 && target != null) {
				if(target.state != 8) {

					// Check range
					int t = x - target.x;
					if (t < 0) t = -t;
					if (t < 20)
						return;

					// Check facing
					if (facing == 0)
						if (target.x <= x + 36 && target.x > x)
							target.takeDamage();
						else;
					else if (target.x >= x - 36 && target.x < x)
						target.takeDamage();
				}
			}

			// Return to stand
			if (!isSequenceDone())
				return;
			else {
				Game.inputEnabled = true;
				setState(17, 17);
			}
			break;

		case 20: // Recovery

			// Walk backwards on enter
			if(prevState == 21 && target != null) {
				if(facing == 0) {
					if(x > target.x - 32) move(-1, 0);
				} else {
					if(x < target.x + 32) move(-1, 0);
				}
			}

			// Begin attacking
			if (frameIndex == 2 && Game.attackHeld && !Game.actionQueued && Game.phoneProfile != 5) {
				Game.actionQueued = true;
				setState(19, 19);
				return;
			}

			// Begin attacking
			if (frameIndex == 2 && (Game.digitHeld[7] || Game.selectHeld) && !Game.actionQueued && Game.phoneProfile == 5) {
				Game.actionQueued = true;
				setState(19, 19);
				return;
			}

			// Return to stand
			if (!isSequenceDone())
				return;
			else
				setState(16, 16);
			break;

		case 21: // Receive attack

			// Wait for target weapon
			if(target.state != 6) {
				setState(16, 16);
				return;
			} else {
				if(target.frameIndex >= 2) {
					// Records the target's step count when the countered attack begins.
					target.setState(7, 8);
					target.stepMark = target.stepCount;
					setState(20, 20);
				}
				break;
			}

		case 22: // Climb

			// Return to stand
			if (!isSequenceDone())
				return;
			else
				setState(16, 16);
			break;

		case 23: // Turn and Pause Falling

			// Finish animation
			if(!isSequenceDone())
				return;

			// Decide whether to resume fall or begin
			facing ^= DirectGraphics.FLIP_HORIZONTAL;
			if((facing != 0 && Game.runHeld)
			|| (facing == 0 && Game.stepHeld)) {
				if(canMove(8, 0)) {
					Game.actionQueued = true;
					setState(2, 2);
				} else
					setState(3, 3);
			} else
				setState(3, 3);
			break;

		case 24: // Gain health

			// Remove linked sprite
			if(frameIndex == 3) {
				potion.dead = true;
				health++;
			}

			// Return to stand
			if (!isSequenceDone())
				return;
			else
				setState(0, 0);

			break;
		case 25: // Restore health

			// Remove linked sprite
			if(frameIndex == 3) {
				potion.dead = true;
				health = 5;
			}

			// Return to stand
			if (!isSequenceDone())
				return;
			else
				setState(0, 0);

			break;
		case 26: // Lose health

			// Remove linked sprite
			if(frameIndex == 3) {
				potion.dead = true;
				damage(1);

				// Check for death
				if(health <= 0)
					return;
			}

			// Return to stand
			if (!isSequenceDone())
				return;
			else {
				if(health > 0)
					setState(0, 0);
			}
			break;
		}
	}

	// Helper: look for a ledge tile to crawl down from
	private final boolean tryStep() {
		int t = x;
		short s;
		if (facing != 0) {
			// With a nonzero facing the ledge is looked for at x+2, then at x+10; with facing 0 it
			// is looked for at x, then at x-8.
			s = Game.level.tileAt((x + 2) >> 3, y >> 3);
			if(s != 14) {
				s = Game.level.tileAt((x + 10) >> 3, y >> 3);
				if(s == 14) {
					x += 10;
				}
			} else {
				short p = Game.level.tileAt(x >> 3, y >> 3);
				if(p != 14) x += 2;
			}
		} else {
			s = Game.level.tileAt(x >> 3, y >> 3);
			if(s != 15) {
				s = Game.level.tileAt((x - 8) >> 3, y >> 3);
				if(s == 15)
					x -= 8;
			}
		}
		if(s != 14 && s != 15)
			return false;
		if(facing == 0 && s == 14)
			return false;
		if(facing != 0 && s == 15)
			return false;

		// Check for traps at step point
		int n = Game.level.crawlerCount;
		for(int i = 0; i < n; i++) {
			int r = 0;
			if(facing == 0) r -= 8;
			else r += 8;
			// A trap 8 pixels ahead, at y+2, cancels the step and puts x back to where it was at
			// entry.
			if(Game.level.crawlers[i].isInRange(x + r, y + 2)) {
				x = t;
				return false;
			}
		}

		return true;
	}

	// Helpers: Injury, death, respawn
	private final void damage(int n) {
		if(!invincible)
			health -= n;
		// Runs even when invincible, but onTouch() itself does nothing while invincible.
		if(health <= 0)
			onTouch();
	}
	final void onTouch() {
		if(!invincible) {
			health = 0;
			Game.playSound(0);
			setState(11, 12);
		}
	}
	final void onFall() {
		Game.inputEnabled = true;
		setState(-1, 11);
		fallCounter = 0;
		// Gravity is turned off because the Fall state moves the player down by hand.
		disableGravity();
	}

	// Helper: take a hit and enter state 22
	final void startAttack() {
		damage(1);
		if(health <= 0)
			return;
		else {
			Game.playSound(4);
			swordDrawn = true;
			enableGravity();
			setState(22, 21);
		}
	}

	// Helper: Rendering
	final void drawLives() {
		for(int i = 0; i < health; i++) {
			// The clip is reset on every pass because clipRect narrows the clip cumulatively; each
			// heart uses a 9-pixel horizontal step.
			Game.graphics.setClip(0, 0, 176, 208);
			Game.graphics.clipRect(15 + 9 * i, 8, 42, 6);
			Game.graphics.drawImage(Game.images[0],
				-115 + 9 * i + 15, -141, Game.defaultAnchor);
		}
	}

	// Show the lives of the first guard in range
	private final boolean checkNearbyEnemy() {
		int n = Game.level.chaserCount;
		for(int i = 0; i < n; i++) {

			// Enemy within range?
			if(x < Game.level.chasers[i].x + 120 && x > Game.level.chasers[i].x - 120
			&& y < Game.level.chasers[i].y + 3 && y > Game.level.chasers[i].y - 3) {
				Game.level.chasers[i].startDelay();
				return true;
			}

			// Out of range: its lives are no longer shown
			else if(Game.livesOverlay == Game.level.chasers[i]) {
				Game.level.chasers[i].waitState = 0;
				Game.livesOverlay = null;
			}
		}
		return false;
	}

	// Receive damage
	final void stun() {
		enableGravity();
		setState(20, 20);
	}

	// Enable climbing
	private final void tryClimbUp() {

		// Check the wall
		short s;
		if(facing != 0) {
			s = Game.level.tileAt(x >> 3, (y >> 3) - 6);

			// Check for contact
			if(s != 14) {
				s = Game.level.tileAt((x - 8) >> 3, (y >> 3) - 6);
				if(s == 14)
					x -= 8;
				else {
					s = Game.level.tileAt((x + 8) >> 3, (y >> 3) - 6);
					if(s == 14)
						x += 8;
				}
			}
		} else {
			s = Game.level.tileAt(x >> 3, (y >> 3) - 6);

			// Check for contact
			if(s != 15) {
				s = Game.level.tileAt((x + 8) >> 3, (y >> 3) - 6);
				if(s == 15)
					x += 8;
				else {
					s = Game.level.tileAt((x - 8) >> 3, (y >> 3) - 6);
					if(s == 15)
						x -= 8;
				}
			}
		}

		// Ensure contact
		if (s != 14
		&& s != 15) {
			// If the wall tile is missing or faces the wrong way, the player falls back to an
			// upward jump when 16 pixels ahead are clear.
			if (canMove(16, 0))
				setState(4, 4);
			return;
		}
		if ((facing != 0 && s == 15)
		|| (facing == 0 && s == 14)) {
			if (canMove(16, 0))
				setState(4, 4);
			return;
		}

		// Check for traps at grab point
		int n = Game.level.crawlerCount;
		for(int i = 0; i < n; i++) {
			int t = 0;
			if(facing == 0) t -= 8;
			else t += 8;
			// The grab point is 44 pixels above the player's feet, 8 pixels in the facing
			// direction.
			if(Game.level.crawlers[i].isInRange(x + t, y - 44)) {
				setState(4, 4);
				return;
			}
		}

		// Align to wall
		if(facing != 0) {
			x &= ~7;
		} else {
			x = (x & ~7) + 4;
		}
		setState(6, 6);
	}

	// Place at the level goal
	final void teleport() {
		Game.level.bufferReady = false;
		x = Game.level.goalX;
		y = Game.level.goalY;
	}
}
