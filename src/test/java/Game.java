import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet headless in this JVM, as the host runs it, and drives it by its own keys.
 * GameHost states: 3 language menu, 4 sound question, 5 title, 6 main menu, 7 exit question,
 * 8 options, 9 language list, 10 reset question, 11 progress erased, 12 help, 13 about, 14 play,
 * 15 pause menu, 16 level grid.
 */
public class Game {

	/**
	 * Polled between frames or sleeps; whatever it throws reaches the test as a RuntimeException.
	 */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Key codes the host receives; press maps them to game key indexes 10 and 11.
	 */
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;

	/**
	 * Shared by every test in the JVM, so each test meets whatever state earlier tests left
	 * behind.
	 */
	static chokeshinMidlet midlet;
	static GameHost host;

	/** Starts the MIDlet once per JVM and waits for its game host to be shown. */
	public static synchronized GameHost start() {
		if (host == null) {
			// The tests read and set the game's static fields directly, so the game must run on
			// the JVM's own class loader.
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "chokeshinMidlet"});
			waitFor("the game host on the display", new Condition() {
				public boolean holds() {
					// Read again on each poll, as there may be no current MIDlet until it has
					// started.
					midlet = (chokeshinMidlet) MIDletBridge.getCurrentMIDlet();
					return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameHost;
				}
			});
			host = (GameHost) Display.getDisplay(midlet).getCurrent();
		}
		return host;
	}

	/**
	 * Starts the MIDlet with its texts and fonts loaded, then ends its loop, so that a test
	 * steps the frames itself.
	 */
	public static void takeOver() {
		start();
		// The language menu comes only after the texts and fonts are loaded.
		waitMenu(3);
		host.stopRunning();
		// Once the MIDlet has ended, its loop no longer steps frames alongside the test's own.
		waitFor("the MIDlet to end", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}

	/** One frame of play, as the host's loop runs it. */
	public static void frame() {
		// Keys come first, so that the update sees the presses made before this frame.
		GameEngine.updateKeys();
		GameEngine.resetGraphics();
		BoardScreen.update();
	}

	/** Steps frames until the condition holds. */
	public static void until(String what, Condition condition) {
		try {
			for (int i = 0; !condition.holds(); i++) {
				// 20000 frames at most; a condition that never holds fails the test instead of
				// hanging it.
				if (i == 20000) {
					fail("no frame brought " + what);
				}
				frame();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a game key (0-9, 10 and 11 the soft keys) over two frames. */
	public static void key(int index) {
		// Press and release fall in separate frames, so the game sees exactly one new press.
		GameEngine.pressKey(index);
		frame();
		GameEngine.releaseKey(index);
		frame();
	}

	/** Starts a level and steps to the player's turn. */
	public static void level(int level) {
		BoardScreen.startLevel((byte) level);
		turn();
	}

	public static void turn() {
		until("the player's turn", new Condition() {
			public boolean holds() {
				// Phase 1 with state 1 is the player's turn, the cursor at rest.
				return board("phase") == 1 && board("state") == 1;
			}
		});
	}

	/** Swaps at the cursor and steps until play comes back or ends. */
	public static void swap() {
		key(5);
		until("the end of the move", new Condition() {
			public boolean holds() {
				int phase = board("phase");
				// 6 and 8 end play, as a loss and a win.
				return phase == 6 || phase == 8 || (phase == 1 && board("state") == 1);
			}
		});
	}

	/** True when the result panel is in the state and has drawn its first frame there. */
	public static boolean panel(int state) {
		// panelRow stays 0 until the panel has drawn in that state.
		return board("panelState") == state && board("panelRow") != 0;
	}

	/** The tile type at a cell, or -1 when it is empty. */
	public static int tile(int row, int col) {
		byte[][] states = (byte[][]) field(BoardScreen.class, null, "tileStates");
		// A tileStates value of 0 marks an empty cell; tileTypes is read only when it is not 0.
		return states[row][col] == 0 ? -1 : ((byte[][]) field(BoardScreen.class, null, "tileTypes"))[row][col];
	}

	/** Holds a key until the game's loop has seen it down, then until it has seen it up. */
	public static void press(int keyCode) {
		// '0' to '9' give indexes 0 to 9; any other code besides the soft keys gives an index
		// outside the game's keys.
		int index = keyCode == SOFT_LEFT ? 10 : keyCode == SOFT_RIGHT ? 11 : keyCode - '0';
		host.keyPressed(keyCode);
		// States 0 and 1 mean the loop has seen the key down; 2 and 3 mean it has seen it up.
		hold(index, 0, 1);
		host.keyReleased(keyCode);
		hold(index, 2, 3);
	}

	public static void press(char key) {
		press((int) key);
	}

	/** Waits a frame or more, until the key's state is one of two, for two seconds at most. */
	static void hold(int index, int state, int other) {
		int[] states = (int[]) field(GameEngine.class, null, "keyState");
		// After two seconds it returns without failing, even if the state was never reached.
		long end = System.currentTimeMillis() + 2000;
		try {
			do {
				Thread.sleep(25);
			} while (states[index] != state && states[index] != other && System.currentTimeMillis() < end);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, Condition condition) {
		// Fails after 60 seconds, polling every 5 ms while the MIDlet's own loop runs.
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

	/** Reads a private field of a game class. */
	public static Object field(Class<?> type, Object owner, String name) {
		try {
			// Finds only fields declared on that class itself, not inherited ones.
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			// A null owner reads a static field.
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int number(Class<?> type, Object owner, String name) {
		return ((Number) field(type, owner, name)).intValue();
	}

	public static int hostState() {
		return number(GameHost.class, host, "state");
	}

	public static int board(String name) {
		return number(BoardScreen.class, null, name);
	}

	/** The text of a line id as the game holds it, up to its '_'. */
	public static String text(int id) {
		byte[] buffer = (byte[]) field(GameEngine.class, null, "textBuffer");
		int start = ((int[]) field(GameEngine.class, null, "lineOffsets"))[id];
		int end = start;
		// Every line must end in '_'; without one the scan runs past the buffer and throws.
		while (buffer[end] != '_') {
			end++;
		}
		return new String(buffer, start, end - start);
	}

	public static int menu() {
		return number(MenuScreen.class, null, "currentSequence");
	}

	/** Waits for a menu of the game host state to take keys. */
	public static void waitMenu(final int state) {
		waitFor("the menu of state " + state, new Condition() {
			public boolean holds() {
				// Menu state 2 is the one that takes keys.
				return hostState() == state && number(MenuScreen.class, null, "state") == 2;
			}
		});
	}

	/** Goes through the first-run menus and the title to the main menu. */
	public static void toMainMenu(boolean sound) {
		start();
		waitMenu(3);
		press('5');
		waitMenu(4);
		if (sound) {
			// 8 moves to Yes, which turns the music on.
			press('8');
		}
		press('5');
		waitFor("the title's prompt", new Condition() {
			public boolean holds() {
				return hostState() == 5 && number(GameHost.class, host, "step") == 3;
			}
		});
		press('5');
		waitMenu(6);
	}

	/** Waits for the level grid to take keys. */
	public static void waitGrid() {
		waitFor("the level grid", new Condition() {
			public boolean holds() {
				return hostState() == 16 && number(GameHost.class, host, "step") == 4
						&& number(GameHost.class, host, "counter") != 0;
			}
		});
	}

	/** Waits for the player's turn with the cursor at rest. */
	public static void waitTurn() {
		waitFor("the player's turn", new Condition() {
			public boolean holds() {
				return hostState() == 14 && board("phase") == 1 && board("state") == 1;
			}
		});
	}

	/** From the main menu: Play, the cursor to the level, and 5. */
	public static void playLevel(int level) {
		press('5');
		waitGrid();
		for (int i = 0; i < level; i++) {
			// The grid opens with level 0 under the cursor, so level n takes n presses of 6.
			press('6');
		}
		press('5');
		waitTurn();
	}
}
