import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class FallingTest {

	@BeforeClass
	public static void takeOver() {
		Game.takeOver();
	}

	@Test
	public void tilesFallToTheLowestFreeCellAboveAWall() {
		// a red line on row 2, walls below it, blue and green above the middle
		Game.level(36);
		// Key 2 moves the cursor up one row, from the start at row 3 to row 2.
		Game.key(2);
		Game.turn();
		Game.swap();
		// Row 0 has emptied: its tiles rest on rows 1 and 2, over the walls, and row 6 stays
		// empty.
		assertEquals(-1, Game.tile(0, 3));
		assertEquals(3, Game.tile(1, 3));
		assertEquals(2, Game.tile(2, 3));
		assertEquals(-1, Game.tile(6, 3));
		assertEquals(4, Game.board("remainingTiles"));
	}

	@Test
	public void aFallThatMakesALineClearsItInTheSameTurn() {
		// a red column under a green tile, green on both sides of its foot
		Game.level(35);
		Game.key(8);
		Game.turn();
		Game.swap();
		// The fall's second line is cleared within the same single move.
		assertEquals(1, Game.board("moveCount"));
		assertEquals(4, Game.board("remainingTiles"));
		for (int col = 2; col <= 4; col++) {
			assertEquals(-1, Game.tile(6, col));
		}
	}
}
