import static org.junit.Assert.assertEquals;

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
		// the second row: the test language, l1.txt
		Game.press('8');
		Game.press('5');
		Game.waitMenu(8);
		assertEquals("t27", Game.text(27));
		assertEquals("Test", Game.text(8));
		assertEquals("English", Game.text(0));
	}
}
