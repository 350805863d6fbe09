/*
 * Each test starts a prepared level, moves the cursor, swaps once, and tells what vanished from
 * the tile count and the emptied cells.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Three joined tiles of one colour vanish; walls cut the joins. Each level holds four spare tiles. */
public class MatchingTest {

	@BeforeClass
	public static void takeOver() {
		Game.takeOver();
	}

	/**
	 * Each move is a digit character turned into a key index, so '4' presses key 4. With no moves,
	 * the swap is made where the level puts the cursor.
	 */
	private static void swapAtCursor(int level, char... moves) {
		Game.level(level);
		for (char move : moves) {
			Game.key(move - '0');
		}
		Game.turn();
		Game.swap();
	}

	@Test
	public void threeInARowVanish() {
		swapAtCursor(30);
		assertEquals(4, Game.board("remainingTiles"));
		assertEquals(-1, Game.tile(3, 2));
		assertEquals(-1, Game.tile(3, 3));
		assertEquals(-1, Game.tile(3, 4));
	}

	@Test
	public void threeInAColumnVanish() {
		swapAtCursor(31);
		assertEquals(4, Game.board("remainingTiles"));
		assertEquals(-1, Game.tile(2, 3));
		assertEquals(-1, Game.tile(4, 3));
	}

	@Test
	public void threeInAnLVanish() {
		swapAtCursor(32);
		assertEquals(4, Game.board("remainingTiles"));
		assertEquals(-1, Game.tile(2, 3));
		assertEquals(-1, Game.tile(3, 2));
	}

	@Test
	public void aPairStays() {
		swapAtCursor(33);
		// Six left is the four spare tiles plus the pair, so no tile vanished.
		assertEquals(6, Game.board("remainingTiles"));
		assertEquals(0, Game.tile(3, 2));
		assertEquals(0, Game.tile(3, 3));
	}

	@Test
	public void aWallBetweenTwoCellsCutsTheLine() {
		swapAtCursor(34);
		// Seven left is the four spare tiles and the three the wall keeps apart, so none were
		// removed.
		assertEquals(7, Game.board("remainingTiles"));
		assertEquals(0, Game.tile(3, 4));
	}
}
