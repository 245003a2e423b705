public class Minion extends Sprite {

	// Reset index
	int offset;

	// Constructor
	public Minion(boolean preload) {
		// A preloaded instance loads its own sequences; otherwise it copies them from
		// Game.minion.
		if(preload)
			loadSequences("s", false, false);
		else
			copyFrom(Game.minion);
		collidable = false;
		autoFallEnabled = false;
	}

	// State update
	final void update() {
		if(isOffScreen()) return;
		super.update();

		// Unflinch
		if(state == 2 && isSequenceDone()) {
			// offset shifts every animation index so several minion variants can share the state
			// numbers.
			setState(0, 0 + offset);
			return;
		}

		// Check enemy collisions
		int n = Game.level.spriteCount;
		boolean wait = false;
		for(int i = 0; i < n; i++) {

			// Check sprite region
			Sprite sprite = Game.level.sprites[i];
			int tx = sprite.x;
			int ty = sprite.y;

			// Perform collision check
			if(sprite.health > 0) {
				// Sprite 0 is left out of hit tests while it is in states 0, 1 or 5, or playing
				// sequence 13.
				if(i != 0 || (sprite.state != 1 && sprite.sequence != sprite.sequences[13]
						&& sprite.state != 0 && sprite.state != 5))
					if(!Game.player.invincible)
						tryHit(sprite);
				// The trigger zone is 28 pixels either side and from 64 to 2 pixels above the
				// minion.
				if(tx > x - 28 && tx < x + 28
				&& ty > y - 64 && ty < y - 2) {
					if(state == 0) {
						setState(1, 1 + offset);
						return;
					} else {
						wait = true;
					}
				}
			}
		}

		// Reset to stance
		if(state == 1 && isSequenceDone() && wait == false) {
			setState(2, 2 + offset);
			return;
		}
	}

	// Helper: reset to stance
	final void resetState() {
		setState(0, 0 + offset);
	}

	// Collision response
	final boolean tryHit(Sprite sprite) {

		// Check sprite region
		int tx = sprite.x;
		int ty = sprite.y;

		// Perform collision check
		if(sprite.isActive()
		&& tx > x - 12 && tx < x + 8
		&& ty > y - 8 && ty < y - 2) {
			sprite.onTouch();
			return true;
		}

		// No collision
		return false;
	}
}
