/*
 * Sets up progress, then opens Options from the main menu. It checks the records grid, then
 * confirms Reset progress, after which only level 0 is unlocked and the score and last unlocked
 * level are zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void recordsGridAndConfirmedResetLeaveOnlyLevelZero() {
		Game.toMainMenu(false);
		GameEngine.unlockLevel((byte) 1);
		GameEngine.unlockLevel((byte) 2);
		GameEngine.setLevelScore((byte) 1, (byte) 7);
		Game.press('8');
		Game.press('8');
		Game.press('5');
		Game.waitMenu(8);
		// Records
		Game.press('8');
		Game.press('5');
		Game.waitGrid();
		// The records grid is the level grid of host state 16, shown with variant 1.
		assertEquals(1, Game.number(GameHost.class, Game.host, "variant"));
		assertEquals(7, Game.menu());
		Game.press(Game.SOFT_LEFT);
		Game.waitMenu(8);
		// Reset progress, Yes
		Game.press('8');
		Game.press('8');
		Game.press('5');
		Game.waitMenu(10);
		Game.press('8');
		Game.press('5');
		Game.waitMenu(11);
		assertTrue(GameEngine.isLevelUnlocked((byte) 0));
		assertFalse(GameEngine.isLevelUnlocked((byte) 1));
		assertFalse(GameEngine.isLevelUnlocked((byte) 2));
		assertEquals(0, GameEngine.getLevelScore((byte) 1));
		assertEquals(0, GameEngine.getLastUnlocked());
		Game.press(Game.SOFT_RIGHT);
		Game.waitMenu(8);
	}
}
