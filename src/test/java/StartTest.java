/*
 * Starts the MIDlet and checks that a first run opens the language menu with the English texts
 * loaded, read by line id from the game's text buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesTheFirstRunLanguageMenuWithTheTextsLoaded() {
		Game.start();
		Game.waitFor("the language menu", new Game.Condition() {
			public boolean holds() {
				return Game.hostState() == 3 && Game.menu() == 0 && !MenuScreen.isStopped();
			}
		});
		assertTrue(GameEngine.isFirstRun());
		assertTrue(GameEngine.isLoaded());
		assertEquals("English", Game.text(0));
		assertEquals("Language", Game.text(27));
		assertEquals("Change", Game.text(70));
	}
}
