/*
 * Opens Help and About from the main menu and checks that 8 scrolls the text and 2 brings it back
 * to its start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

	private static int slider() {
		return Game.number(GameHost.class, Game.host, "sliderValue");
	}

	/** Opens the text of a main menu row, scrolls it down and up, and leaves it. */
	private static void scroll(int row, final int state) {
		// The cursor starts on row 2, so the loop presses 8 row minus 2 times. For Help, row 5,
		// that is three presses.
		for (int i = 2; i < row; i++) {
			Game.press('8');
		}
		Game.press('5');
		Game.waitFor("the scrolling text", new Game.Condition() {
			public boolean holds() {
				return Game.hostState() == state && Game.number(GameHost.class, Game.host, "step") == 2;
			}
		});
		int top = slider();
		Game.press('8');
		assertTrue(slider() < top);
		Game.press('2');
		assertEquals(top, slider());
		Game.press(Game.SOFT_LEFT);
		Game.waitMenu(6);
	}

	@Test
	public void helpAndAboutScrollWithTwoAndEight() {
		Game.toMainMenu(false);
		scroll(5, 12);
		scroll(6, 13);
	}
}
