/*
 * Wins level 0 with one swap through the host and steps the result panel key by key. It checks
 * that the rating, best, unlocks and saved record follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WinTest {

	private static void waitPanel(final int panelState) {
		Game.waitFor("result panel state " + panelState, new Game.Condition() {
			public boolean holds() {
				return Game.panel(panelState);
			}
		});
	}

	@Test
	public void winStoresRatingAndBestAndUnlocksTheListedLevelsThenShowsTheGrid() throws Exception {
		Game.toMainMenu(false);
		Game.playLevel(0);
		Game.press('5');
		// the rating: one move against a threshold of two
		waitPanel(6);
		assertEquals(4, GameEngine.getLevelState((byte) 0));
		assertEquals(1, GameEngine.getLevelScore((byte) 0));
		Game.press('5');
		waitPanel(5);
		// Level 1 stays locked while the unlock message is shown. The key that closes it unlocks
		// levels 1 and 2.
		assertFalse(GameEngine.isLevelUnlocked((byte) 1));
		Game.press('5');
		// The grid appears only after the third 5, once the rating and unlock panels have closed,
		// and by then the record is saved.
		Game.waitGrid();
		assertTrue(GameEngine.isLevelUnlocked((byte) 1));
		assertTrue(GameEngine.isLevelUnlocked((byte) 2));
		assertFalse(GameEngine.isLevelUnlocked((byte) 3));
		assertEquals(2, GameEngine.getLastUnlocked());
		// the grid saved it: level 0 plays, state and best, level 1 state
		RecordStore store = RecordStore.openRecordStore("nwtchkshndata2", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(1, saved[2]);
		assertEquals(4, saved[3]);
		assertEquals(1, saved[4]);
		assertEquals(-1, saved[6]);
	}
}
