/*
 * Checks the engine's key edges directly, with no host loop: a held key reports once, and a press
 * released before the next update still counts as a key down.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeysTest {

	@Test
	public void aHeldKeyIsReportedOnce() {
		// Starts each test from no keys down.
		GameEngine.resetKeys();
		GameEngine.updateKeys();
		GameEngine.pressKey(5);
		GameEngine.updateKeys();
		assertTrue(GameEngine.isKeyPressed(5));
		GameEngine.updateKeys();
		assertFalse(GameEngine.isKeyPressed(5));
		GameEngine.releaseKey(5);
		GameEngine.updateKeys();
		assertFalse(GameEngine.isKeyPressed(5));
	}

	@Test
	public void aPressShorterThanAFrameIsStillSeenByWasAnyKeyDown() {
		GameEngine.resetKeys();
		GameEngine.updateKeys();
		GameEngine.pressKey(8);
		GameEngine.releaseKey(8);
		GameEngine.updateKeys();
		assertTrue(GameEngine.wasAnyKeyDown());
		GameEngine.updateKeys();
		assertFalse(GameEngine.wasAnyKeyDown());
	}
}
