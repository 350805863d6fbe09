/*
 * Plays level 1 and makes one swap that clears nothing, then uses the pause menu. Continue keeps
 * the move count, and Restart sets it to 0 and counts a second play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseMenuContinuesAndRestarts() {
		Game.toMainMenu(false);
		GameEngine.unlockLevel((byte) 1);
		Game.playLevel(1);
		// a swap at row 3, column 5 that makes no line
		Game.press('6');
		Game.press('6');
		Game.waitTurn();
		Game.press('5');
		// The test also waits for phase 1, not just the count, so that the swap has finished
		// before pause is pressed.
		Game.waitFor("the move", new Game.Condition() {
			public boolean holds() {
				return Game.board("moveCount") == 1 && Game.board("phase") == 1;
			}
		});
		Game.press(Game.SOFT_RIGHT);
		Game.waitMenu(15);
		assertEquals(12, Game.menu());
		// Continue
		Game.press('5');
		Game.waitTurn();
		assertEquals(1, Game.board("moveCount"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitMenu(15);
		// Restart
		Game.press('8');
		Game.press('5');
		Game.waitTurn();
		assertEquals(0, Game.board("moveCount"));
		assertEquals(2, GameEngine.getLevelCount((byte) 1));
	}
}
