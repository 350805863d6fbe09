import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet headless in this JVM, as the host runs it, and drives it by its own keys.
 */
public class Game {

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;

	static chokeshinMidlet midlet;
	static GameHost host;

	/** Starts the MIDlet once per JVM and waits for its game host to be shown. */
	public static synchronized GameHost start() {
		if (host == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "chokeshinMidlet"});
			waitFor("the game host on the display", new Condition() {
				public boolean holds() {
					midlet = (chokeshinMidlet) MIDletBridge.getCurrentMIDlet();
					return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameHost;
				}
			});
			host = (GameHost) Display.getDisplay(midlet).getCurrent();
		}
		return host;
	}

	/** Holds a key for a few frames, then lets it go. */
	public static void press(int keyCode) {
		host.keyPressed(keyCode);
		hold(80);
		host.keyReleased(keyCode);
		hold(60);
	}

	public static void press(char key) {
		press((int) key);
	}

	static void hold(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				Thread.sleep(5);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a private int, byte or boolean field of a game class. */
	public static Object field(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int hostState() {
		return ((Number) field(GameHost.class, host, "state")).intValue();
	}

	/** The text of a line id as the game holds it, up to its '_'. */
	public static String text(int id) {
		byte[] buffer = (byte[]) field(GameEngine.class, null, "textBuffer");
		int start = ((int[]) field(GameEngine.class, null, "lineOffsets"))[id];
		int end = start;
		while (buffer[end] != '_') {
			end++;
		}
		return new String(buffer, start, end - start);
	}

	public static int menu() {
		return ((Number) field(MenuScreen.class, null, "currentSequence")).intValue();
	}
}
