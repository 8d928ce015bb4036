import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts Main in MicroEmulator's headless host as the phone does, once for each test class (each
 * runs in a JVM of its own, since Game keeps its state in static fields), and drives Game as a
 * player does.
 */
public abstract class GameTest {

	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
			FIRE = Canvas.KEY_NUM5, STAR = Canvas.KEY_STAR;

	static Game game;

	@BeforeClass
	public static void startMain() {
		Headless.main(new String[] { "--appclassloader", "system", "Main" });
		await("the Game", () -> Display.getDisplay(Main.midlet).getCurrent() != null);
		game = (Game) Display.getDisplay(Main.midlet).getCurrent();
	}

	/**
	 * Polls the game's state until the condition holds, failing after ten seconds.
	 */
	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Waits until the game thread has run n more frames.
	 */
	static void frames(int n) {
		int target = Game.frameCount + n;
		await(n + " frames", () -> Game.frameCount >= target);
	}

	/**
	 * Holds the key for two frames, then lets it go.
	 */
	static void press(int keyCode) {
		game.keyPressed(keyCode);
		frames(2);
		game.keyReleased(keyCode);
		frames(2);
	}

	/**
	 * Skips the splash if it still runs and waits for the main menu.
	 */
	static void toMainMenu() {
		await("the splash", () -> Game.state != 0);
		if (Game.state == 1) {
			press(FIRE);
		}
		await("the main menu", () -> Game.state == 2 && Game.menuState == 1);
	}

	/**
	 * Moves the cursor down to the entry showing string value and selects it.
	 */
	static void choose(int value) {
		for (int i = 0; i < Game.menuValues.length && Game.menuValues[Game.menuIndex] != value; i++) {
			press(DOWN);
		}
		assertEquals(value, Game.menuValues[Game.menuIndex]);
		press(FIRE);
	}

	/**
	 * Stops the game thread between two frames, so that a test may set fields, until thaw.
	 */
	static void freeze() {
		game.paused = true;
		frames(2);
	}

	static void thaw() {
		game.paused = false;
	}

	/**
	 * Gives each tile of a frozen board the type at its column in the string of its row.
	 */
	static void layout(String... rows) {
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				Game.pieces[Game.board[c][r]].setSequence(rows[r].charAt(c) - '0', false);
			}
		}
	}

	/**
	 * Checkerboard of types 1 and 2, no group anywhere but the three tiles of type 2 at the top
	 * left.
	 */
	static final String[] ONE_GROUP = { "221212121", "212121212", "121212121", "212121212", "121212121",
			"212121212", "121212121", "212121212", "121212121" };
}
