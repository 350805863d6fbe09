/*
 * Plays level 0 and pauses it through hideNotify. The 5 that resumes play must not count as a
 * move, while the next 5 makes one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemPauseTest {

	@Test
	public void hideNotifyPausesUntilFiveWhichIsNotTakenAsAMove() {
		Game.toMainMenu(false);
		Game.playLevel(0);
		Game.host.hideNotify();
		assertTrue(GameHost.paused);
		Game.press('5');
		Game.waitFor("the game to go on", new Game.Condition() {
			public boolean holds() {
				return !GameHost.paused;
			}
		});
		Game.waitTurn();
		assertEquals(0, Game.board("moveCount"));
		Game.press('5');
		Game.waitFor("the move", new Game.Condition() {
			public boolean holds() {
				return Game.board("moveCount") == 1;
			}
		});
	}
}
