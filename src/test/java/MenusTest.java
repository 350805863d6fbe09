/*
 * Runs the language menu directly through MenuScreen, driven by a local key helper, to check its
 * row count and that the cursor stops at the last row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

	@BeforeClass
	public static void takeOver() {
		Game.takeOver();
	}

	private static void key(int index) {
		GameEngine.pressKey(index);
		GameEngine.updateKeys();
		MenuScreen.update();
		MenuScreen.render();
		GameEngine.releaseKey(index);
	}

	@Test
	public void languageRowsFollowTheFilesAndTheCursorStopsAtTheEnds() {
		MenuScreen.startSequence((byte) 0, 5, 110, 166, 109);
		// Frames are stepped until the menu reaches state 2, the state Game.waitMenu treats as
		// taking keys.
		while (Game.number(MenuScreen.class, null, "state") != 2) {
			MenuScreen.update();
			MenuScreen.render();
		}
		// English and the test language; the six missing files drop their rows
		assertEquals(10, ((byte[]) Game.field(MenuScreen.class, null, "slotOps"))[4]);
		key(2);
		assertEquals(2, MenuScreen.selectedSlot);
		key(8);
		assertEquals(3, MenuScreen.selectedSlot);
		key(8);
		assertEquals(3, MenuScreen.selectedSlot);
	}
}
