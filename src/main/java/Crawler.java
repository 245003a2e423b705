/**
 * Runs a hazard that waits until a collidable sprite stands within 9 pixels across and 0–6 pixels
 * above its y. It then plays state 1 and falls in state 2 by up to 20 pixels per update. During
 * the fall it calls onTouch() on any live sprite it lands on (skipping index 0 and sprites in
 * state 12) and dies with it. On landing it rests in state 3. levelOffset shifts every sequence
 * index, and isInRange() answers hit tests.
 */
public class Crawler extends Sprite {

	int spawnX;
	int spawnY;
	int levelOffset;
	boolean onLadder;

	public Crawler(boolean fresh) {
		if (fresh) {
			loadSequences("f", false, false);
		} else {
			copyFrom(Game.crawler);
		}

		facing = 0;
		layer = 0;
	}

	final void update() {
		if (dead) {
			return;
		}
		if (state == 3) {
			// Resting on a ladder cell (28) that has since become empty starts a new fall.
			if (onLadder && Game.level.probeCell(x, y - 4, true) == -1) {
				setState(2, -1);
			}
			return;
		}
		if (state == 1) {
			super.update();
			if (isSequenceDone()) {
				setState(2, 2 + levelOffset);
			}
			return;
		}

		int objectCount = Game.level.spriteCount;
		if (state == 2) {
			int index;
			for (index = 0; index < 20; index++) {
				int probe = Game.level.probeCell(x, y - 4, true);
				// A solid cell 4 pixels up stops the fall and records whether it is a ladder.
				if (probe != -1) {
					onLadder = probe == 28;
					break;
				}
				y++;
				for (int objectIndex = 1; objectIndex < objectCount; objectIndex++) {
					int objX = Game.level.sprites[objectIndex].x;
					int objY = Game.level.sprites[objectIndex].y;
					if (Game.level.sprites[objectIndex].state != 12 && !Game.level.sprites[objectIndex].dead && objX >= x - 9 && objX <= x + 9 && objY > y && objY < y + 18) {
						Game.level.sprites[objectIndex].onTouch();
						dead = true;
					}
				}
				if (dead) {
					return;
				}
			}
			// index below 20 means ground was found this update. Otherwise the fall continues next
			// update.
			if (index < 20) {
				setState(3, 3 + levelOffset);
			}
			return;
		}

		if (isOffScreen()) {
			return;
		}

		for (int index = 0; index < objectCount; index++) {
			if (Game.level.sprites[index].collidable) {
				int objX = Game.level.sprites[index].x;
				int objY = Game.level.sprites[index].y;
				if (objX >= x - 9 && objX <= x + 9 && objY <= y && objY >= y - 6) {
					setState(1, 1 + levelOffset);
					return;
				}
			}
		}

	}

	final boolean isInRange(int targetX, int targetY) {
		if (dead) {
			return false;
		}
		if (state == 2 || state == 3) {
			return false;
		}
		if (targetX < x - 9 || targetX > x + 9) {
			return false;
		}
		if (state == 1) {
			// While in state 1, the vertical hit band widens from 5 to 10 pixels.
			return targetY <= y && targetY >= y - 10;
		}
		return targetY <= y && targetY >= y - 5;
	}

	final void reset() {
		dead = false;
		x = spawnX;
		y = spawnY;
		onLadder = false;
		setState(0, levelOffset + 0);
	}

}
