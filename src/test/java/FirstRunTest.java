import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstRunTest {

	@Test
	public void languageMenuThenSoundQuestionThenTitle() {
		Game.start();
		Game.waitMenu(3);
		// one row per language file: English and the test language
		assertEquals(3, Game.number(MenuScreen.class, null, "lastSlot"));
		Game.press('5');
		Game.waitMenu(4);
		assertEquals(1, Game.menu());
		// No
		Game.press('5');
		Game.waitFor("the title", new Game.Condition() {
			public boolean holds() {
				return Game.hostState() == 5;
			}
		});
		// No to the sound question leaves mode 0, which is Off.
		assertEquals(0, GameEngine.getMode());
	}
}
