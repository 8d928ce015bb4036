/*
 * Sets image name 1 to "missing", then starts Main directly while capturing System.out. Expects
 * the load error message, then several more frames with state 7, stateTimer 0 and no font bank.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * A missing splash image prints a load error and the game stays in state 7.
 */
public class LoadFailureTest {

	@Test
	public void missingSplashImageKeepsStateSeven() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			ResourceTable.imageNames[1] = "missing";
			GameTest.startMain();
			GameTest.await("the load error", () -> out.toString().contains("Load error: missing (1)"));
			GameTest.frames(5);
		} finally {
			System.setOut(console);
		}
		assertEquals(7, Game.state);
		assertEquals(0, Game.stateTimer);
		assertNull(Game.fontBank);
	}
}
