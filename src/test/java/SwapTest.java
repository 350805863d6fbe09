/*
 * On level 39, first a swap on a red tile while red is held, then one on the empty cell above it.
 * Both are refused, so moves, tiles and the held colour stay unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SwapTest {

	@BeforeClass
	public static void takeOver() {
		Game.takeOver();
	}

	@Test
	public void aSwapOnAnEmptyCellOrOnTheHeldColourIsRefusedAndCountsNoMove() {
		// red, yellow, red on row 3, red held
		Game.level(39);
		Game.key(4);
		Game.turn();
		Game.swap();
		Game.key(2);
		Game.turn();
		Game.swap();
		assertEquals(0, Game.board("moveCount"));
		assertEquals(0, Game.board("selectedTile"));
		assertEquals(0, Game.tile(3, 2));
		assertEquals(-1, Game.tile(2, 2));
		assertEquals(3, Game.board("remainingTiles"));
	}
}
