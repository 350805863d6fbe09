/*
 * Saves a set of progress values, clears them in memory and loads them back, checking each one. It
 * then deletes the record store, after which a load falls back to a first run with level 2 locked
 * and mode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {

	@Test
	public void savedProgressLoadsBackAndANewStoreIsAFirstRun() throws Exception {
		Game.toMainMenu(false);
		GameEngine.unlockLevel((byte) 2);
		GameEngine.incrementLevelCount((byte) 2);
		GameEngine.setLevelScore((byte) 2, (byte) 12);
		GameEngine.setLevelState((byte) 0, (byte) 3);
		GameEngine.setMode((byte) 1);
		GameEngine.saveGame();
		// Clearing and setting mode 0 before the load means each later assert can pass only from
		// what loadGame read.
		GameEngine.clearProgress();
		GameEngine.setMode((byte) 0);
		GameEngine.loadGame();
		assertTrue(GameEngine.isLevelUnlocked((byte) 2));
		assertFalse(GameEngine.isLevelUnlocked((byte) 1));
		assertEquals(2, GameEngine.getLastUnlocked());
		assertEquals(1, GameEngine.getLevelCount((byte) 2));
		assertEquals(12, GameEngine.getLevelScore((byte) 2));
		assertEquals(3, GameEngine.getLevelState((byte) 0));
		assertEquals(1, GameEngine.getMode());
		assertFalse(GameEngine.isFirstRun());

		RecordStore.deleteRecordStore("nwtchkshndata2");
		GameEngine.loadGame();
		assertTrue(GameEngine.isFirstRun());
		assertFalse(GameEngine.isLevelUnlocked((byte) 2));
		assertEquals(0, GameEngine.getMode());
	}
}
