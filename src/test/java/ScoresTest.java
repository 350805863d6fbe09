/*
 * Wins level 42 slowly and quickly to check that rating and best move count are kept only when
 * better. The next level unlocks only on the key that closes the unlock message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 42 is won in one move, or in three by swapping one tile there and back first; threshold 2. */
public class ScoresTest {

	@BeforeClass
	public static void takeOver() {
		Game.takeOver();
	}

	private static void waitPanel(final int panelState) {
		Game.until("result panel state " + panelState, new Game.Condition() {
			public boolean holds() {
				return Game.panel(panelState);
			}
		});
	}

	/** Steps through the result panel, a key for each message, until it has closed. */
	private static void closePanel() {
		Game.until("the closed panel", new Game.Condition() {
			public boolean holds() {
				int panel = Game.board("panelState");
				// A key is pressed only once the panel has drawn in state 4, 5 or 6, the states
				// that wait for one. Other states close without a key.
				if (Game.panel(4) || Game.panel(5) || Game.panel(6)) {
					Game.key(5);
				}
				return panel == 0;
			}
		});
	}

	private static void win(boolean slow) {
		Game.level(42);
		if (slow) {
			// The slow path swaps twice at one cell, which puts the tile back. It then moves for
			// the winning swap, three moves in all.
			Game.key(9);
			Game.key(8);
			Game.key(8);
			Game.turn();
			Game.swap();
			Game.swap();
			Game.key(4);
		} else {
			Game.key(8);
			Game.key(8);
			Game.key(8);
		}
		Game.turn();
		Game.swap();
		assertEquals(8, Game.board("phase"));
	}

	@Test
	public void ratingAndBestAreStoredOnlyWhenBetterAndUnlocksWaitForAKey() {
		win(true);
		waitPanel(6);
		// Three moves against threshold 2 store state 2 and a best of 3.
		assertEquals(2, GameEngine.getLevelState((byte) 42));
		assertEquals(3, GameEngine.getLevelScore((byte) 42));
		Game.key(5);
		waitPanel(5);
		assertFalse(GameEngine.isLevelUnlocked((byte) 43));
		Game.key(5);
		assertTrue(GameEngine.isLevelUnlocked((byte) 43));
		closePanel();

		win(false);
		closePanel();
		assertEquals(4, GameEngine.getLevelState((byte) 42));
		assertEquals(1, GameEngine.getLevelScore((byte) 42));

		win(true);
		closePanel();
		assertEquals(4, GameEngine.getLevelState((byte) 42));
		assertEquals(1, GameEngine.getLevelScore((byte) 42));
	}
}
