/*
 * Checks how play ends after one swap on prepared levels, where phase 6 is a loss and phase 8 a
 * win. The MIDlet's own loop is stopped once before the tests, so only the Game helper steps
 * frames.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** After a red line on row 3 vanishes, what is left decides the end of play. */
public class EndOfPlayTest {

	@BeforeClass
	public static void takeOver() {
		Game.takeOver();
	}

	/**
	 * Starts the level and steps to the player's turn, swaps once, then returns the phase once the
	 * move has settled.
	 */
	private static int phaseAfterTheLine(int level) {
		Game.level(level);
		Game.swap();
		return Game.board("phase");
	}

	@Test
	public void twoTilesLeftLose() {
		assertEquals(6, phaseAfterTheLine(37));
	}

	@Test
	public void threeJoinedTilesThatTheHeldColourCannotMatchLose() {
		assertEquals(6, phaseAfterTheLine(38));
	}

	@Test
	public void threeTilesApartLoseEvenOfOneColour() {
		assertEquals(6, phaseAfterTheLine(41));
	}

	@Test
	public void threeThatCanMatchPlayOnAndAnEmptyBoardWins() {
		assertEquals(8, phaseAfterTheLine(39));
		assertEquals(0, Game.board("remainingTiles"));
	}

	@Test
	public void theNinetyNinthMoveLoses() {
		Game.level(40);
		// The loop runs 98 times, so play must still be at phase 1 with 98 moves. The 99th swap is
		// then the one that ends it.
		for (int move = 1; move < 99; move++) {
			Game.swap();
		}
		assertEquals(1, Game.board("phase"));
		assertEquals(98, Game.board("moveCount"));
		Game.swap();
		Game.until("the loss", new Game.Condition() {
			public boolean holds() {
				return Game.board("phase") == 6;
			}
		});
		assertEquals(99, Game.board("moveCount"));
	}
}
