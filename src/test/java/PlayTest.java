/*
 * Plays level 0 from the main menu: eight cursor moves, each checked by cell, end back at row 3,
 * column 3, where one swap empties the board.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

	private static void move(char key, int row, int col) {
		Game.press(key);
		assertEquals(row, Game.board("cursorRow"));
		assertEquals(col, Game.board("cursorCol"));
	}

	@Test
	public void cursorMovesEightWaysAndASwapClearsALine() {
		Game.toMainMenu(false);
		Game.playLevel(0);
		// The cursor starts at row 3, column 3. Key 1 moves up and left to row 2, column 2, 3
		// moves up and right, 7 down and left, and 9 down and right.
		move('1', 2, 2);
		move('6', 2, 3);
		move('3', 1, 4);
		move('8', 2, 4);
		move('7', 3, 3);
		move('4', 3, 2);
		move('9', 4, 3);
		move('2', 3, 3);
		Game.waitTurn();
		Game.press('5');
		Game.waitFor("the board to empty", new Game.Condition() {
			public boolean holds() {
				return Game.board("remainingTiles") == 0;
			}
		});
		assertEquals(1, Game.board("moveCount"));
		// the held colour is the yellow that was swapped out
		assertEquals(1, Game.board("selectedTile"));
	}
}
