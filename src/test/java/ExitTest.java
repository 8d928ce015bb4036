/*
 * Opens the exit confirmation from the main menu and backs out through the entry showing string 8.
 * It then reopens the confirmation and confirms with the entry above it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The exit confirmation; "no" returns to the menu, "yes" ends the MIDlet.
 */
public class ExitTest extends GameTest {

	@Test
	public void noReturnsAndYesEndsTheMidlet() {
		toMainMenu();
		choose(5);
		assertSame(Game.levelMenuItems, Game.menuValues);
		assertEquals(8, Game.menuValues[Game.menuIndex]);
		press(FIRE);
		assertEquals(1, Game.menuState);
		assertEquals(5, Game.menuValues[Game.menuIndex]);
		press(FIRE);
		press(UP);
		// Pressed without release: press would wait for frames that stop once the loop ends and
		// state becomes -1.
		game.keyPressed(FIRE);
		await("state -1", () -> Game.state == -1);
		await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Main.midlet);
	}
}
