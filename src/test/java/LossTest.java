/*
 * Plays level 2 to a losing swap and waits for the loss menu. Retry must then restart the level
 * with its six tiles, no moves and a second play counted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LossTest {

	@Test
	public void wrongMoveLosesAndRetryRestartsTheLevel() {
		Game.toMainMenu(false);
		GameEngine.unlockLevel((byte) 2);
		Game.playLevel(2);
		// to row 6, column 2: a red L that leaves three tiles apart
		Game.press('7');
		Game.press('8');
		Game.press('8');
		Game.waitTurn();
		Game.press('5');
		Game.waitFor("the loss menu", new Game.Condition() {
			public boolean holds() {
				return Game.board("phase") == 6 && Game.board("panelState") == 8
						&& Game.number(MenuScreen.class, null, "state") == 2;
			}
		});
		assertEquals(3, Game.board("remainingTiles"));
		// Retry
		Game.press('5');
		Game.waitTurn();
		assertEquals(2, BoardScreen.getLevel());
		assertEquals(6, Game.board("remainingTiles"));
		assertEquals(0, Game.board("moveCount"));
		// The first play and the retry make a count of 2.
		assertEquals(2, GameEngine.getLevelCount((byte) 2));
	}
}
