import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

	private static void change() {
		Game.press('5');
		Game.waitMenu(6);
	}

	@Test
	public void soundRowCyclesOffEffectsMusicAndMusicPlaysTheMenuTrack() {
		// Yes to the first-run question turns the music on
		Game.toMainMenu(true);
		assertEquals(2, GameEngine.getMode());
		// Down to the sound row.
		Game.press('8');
		// the option row wraps from Music to Off
		change();
		assertEquals(0, GameEngine.getMode());
		assertFalse(GameEngine.isPlaying(6));
		change();
		assertEquals(1, GameEngine.getMode());
		assertFalse(GameEngine.isPlaying(6));
		change();
		assertEquals(2, GameEngine.getMode());
		// The track starts some time after the change, so it is polled.
		Game.waitFor("the menu track", new Game.Condition() {
			public boolean holds() {
				return GameEngine.isPlaying(6);
			}
		});
		assertTrue(GameEngine.isPlaying(6));
	}
}
