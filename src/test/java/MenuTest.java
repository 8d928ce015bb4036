/*
 * Checks cursor movement in the main menu and in menus set up by hand, scrolling of the help text,
 * and the about box; each test starts from the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Moving in menus, the help text and the about box.
 */
public class MenuTest extends GameTest {

	@Before
	public void mainMenu() {
		toMainMenu();
	}

	@Test
	public void cursorWrapsSkipsSeparatorsAndKeepsOffTheFirstTwoRows() {
		// The main menu has four entries, so UP from the first wraps to the last.
		int first = Game.menuIndex;
		press(UP);
		assertEquals((first + 3) % 4, Game.menuIndex);
		press(DOWN);
		assertEquals(first, Game.menuIndex);
		freeze();
		// Value 15 is the '#' separator string; the cursor skips row 1 going down and going back
		// up.
		Game.setMenu(new int[] { 2, 15, 3, 4 }, 2);
		thaw();
		press(DOWN);
		assertEquals(2, Game.menuIndex);
		press(UP);
		assertEquals(0, Game.menuIndex);
		freeze();
		// With menuState forced to 5, FIRE opens a menu at row 3 whose cursor moves between rows 3
		// and 2 without reaching rows 0 and 1.
		Game.setMenu(Game.mainMenuItems, 5);
		thaw();
		press(FIRE);
		assertEquals(5, Game.menuState);
		assertEquals(3, Game.menuIndex);
		press(DOWN);
		assertEquals(2, Game.menuIndex);
		press(UP);
		assertEquals(3, Game.menuIndex);
		press(FIRE);
		assertEquals(1, Game.menuState);
	}

	@Test
	public void helpScrollsWhileLinesAreHiddenAndFireReturns() {
		choose(3);
		assertEquals(3, Game.menuState);
		// The test takes 14 lines as the visible page; the offset must stay within 0..hidden.
		int hidden = Game.textLines.length - 14;
		assertTrue(hidden > 0);
		press(UP);
		assertEquals(0, Game.scrollOffset);
		press(DOWN);
		assertEquals(1, Game.scrollOffset);
		Game.scrollOffset = hidden;
		press(DOWN);
		assertEquals(hidden, Game.scrollOffset);
		press(UP);
		assertEquals(hidden - 1, Game.scrollOffset);
		press(FIRE);
		assertEquals(1, Game.menuState);
	}

	@Test
	public void aboutShowsStringZeroAndFireReturns() {
		choose(4);
		assertEquals(4, Game.menuState);
		assertEquals("ИГРА-ГОЛОВОЛОМКА", Game.textLines[0]);
		press(FIRE);
		assertEquals(1, Game.menuState);
	}
}
