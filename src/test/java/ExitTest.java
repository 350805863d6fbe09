/*
 * Drives the exit question from the main menu: No returns to the main menu, and Yes saves and ends
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void noGoesBackAndYesSavesAndEndsTheMidlet() throws Exception {
		Game.toMainMenu(false);
		Game.press(Game.SOFT_LEFT);
		Game.waitMenu(7);
		// No
		Game.press('5');
		Game.waitMenu(6);
		// Set after the No, this score for level 0 must be in byte 4 of record 1 once Yes saves.
		GameEngine.setLevelScore((byte) 0, (byte) 9);
		Game.press(Game.SOFT_LEFT);
		Game.waitMenu(7);
		// Yes
		Game.press('8');
		Game.press('5');
		Game.waitFor("the MIDlet to end", new Game.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != Game.midlet;
			}
		});
		RecordStore store = RecordStore.openRecordStore("nwtchkshndata2", false);
		assertEquals(9, store.getRecord(1)[4]);
		store.closeRecordStore();
	}
}
