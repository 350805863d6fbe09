/*
 * Walks the level grid from the main menu: back returns to the menu, a locked level keeps the
 * grid, and an unlocked one starts and counts a play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelGridTest {

	@Test
	public void backLeavesALockedLevelOnlySoundsAndAnUnlockedOnePlays() {
		Game.toMainMenu(false);
		GameEngine.unlockLevel((byte) 2);
		Game.press('5');
		Game.waitGrid();
		Game.press(Game.SOFT_LEFT);
		Game.waitMenu(6);
		Game.press('5');
		Game.waitGrid();
		// level 1 is locked
		Game.press('6');
		Game.press('5');
		// Neither 5 nor the right soft key leaves the grid while the cursor is on locked level 1.
		Game.press(Game.SOFT_RIGHT);
		assertEquals(16, Game.hostState());
		assertEquals(4, Game.number(GameHost.class, Game.host, "step"));
		Game.press('6');
		Game.press(Game.SOFT_RIGHT);
		Game.waitTurn();
		assertEquals(2, BoardScreen.getLevel());
		assertEquals(1, GameEngine.getLevelCount((byte) 2));
		assertEquals(0, GameEngine.getLevelCount((byte) 1));
	}
}
