/*
 * Checks the loaded texts line by line against l0.txt, and checks that wrapped text height grows
 * with the length of the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextsTest {

	@BeforeClass
	public static void takeOver() {
		Game.takeOver();
	}

	@Test
	public void lineIdsFollowTheFileAfterTheLanguageNames() throws Exception {
		InputStream in = TextsTest.class.getResourceAsStream("/l0.txt");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		// Each line in the file ends with '_' and CRLF, so the split gives one entry per line. The
		// 65 lines take ids 8 to 72, after the language names from id 0.
		String[] lines = new String(out.toByteArray(), "ISO-8859-1").split("_\r\n");
		assertEquals(65, lines.length);
		for (int k = 0; k < lines.length; k++) {
			assertEquals("line " + k, lines[k], Game.text(8 + k));
		}
		assertEquals("English", Game.text(0));
		assertEquals("", Game.text(1));
		assertEquals("Test", Game.text(2));
	}

	@Test
	public void wrappedHeightGrowsWithTheText() {
		GameEngine.setFont(1);
		GameEngine.setWrapRect(3, 30, 160, 200);
		// Each call measures one line id with the same font and rectangle, so a longer text must
		// give a larger height.
		int word = GameEngine.wrapText(false, 30, 0);
		int about = GameEngine.wrapText(false, 72, 0);
		int help = GameEngine.wrapText(false, 71, 0);
		assertTrue(word < about);
		assertTrue(about < help);
	}
}
