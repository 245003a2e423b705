/**
 * Waits in state 0 until the player comes within 8 pixels of the level goal on both axes (unless
 * the player is in state 11). It then puts the player in state 40, stores the elapsed level time,
 * and plays its own state 1 sequence.
 */
public class Trap extends Sprite {

	public Trap(boolean fresh) {
		if (fresh) {
			loadSequences("d", false, false);
		} else {
			copyFrom(Game.trap);
		}
		setState(2, 0);
	}

	final void update() {
		if (state == 0 && Game.player.state != 11 && Game.player.x > Game.level.goalX - 8 && Game.player.x < Game.level.goalX + 8 && Game.player.y > Game.level.goalY - 8 && Game.player.y < Game.level.goalY + 8) {
			Game.player.setState(40, -1);
			setState(1, 1);
			long currentTimeMillis = System.currentTimeMillis();
			Game.levelTime = (currentTimeMillis - TileMapView.startTime);
			return;
		} else if (state == 1) {
			super.update();
			if (!isSequenceDone()) {
				return;
			}
			// Once the closing animation ends, state moves to 5.
			Game.state = 5;
		}
	}
}
