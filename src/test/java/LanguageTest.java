import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void optionsLanguageLoadsTheChosenFilesTexts() {
		Game.toMainMenu(false);
		// Options
		Game.press('8');
		Game.press('8');
		Game.press('5');
		Game.waitMenu(8);
		Game.press('5');
		Game.waitMenu(9);
		// the second row: the test language, l2.txt, as l1.txt is missing
		Game.press('8');
		Game.press('5');
		Game.waitMenu(8);
		// Id 27 now comes from the test file, while id 0 still holds a language name.
		assertEquals("t27", Game.text(27));
		assertEquals("Test", Game.text(8));
		assertEquals("English", Game.text(0));
		// the choice is saved, and a new start reads it back and keeps it
		GameEngine.saveGame();
		GameEngine.loadGame();
		assertTrue(GameEngine.validateCurrentLanguage());
		GameEngine.loadLanguageTexts();
		assertEquals("Test", Game.text(8));
	}
}
