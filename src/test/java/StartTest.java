/*
 * Follows a fresh start: the splash with its three images, then FIRE to the main menu, which frees
 * splash image 1 and loads the clock image and the font and basic banks. It then checks the main
 * menu and exit confirmation texts read from ru.lng.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start through the splash to the main menu, in the strings of ru.lng.
 */
public class StartTest extends GameTest {

	@Test
	public void splashThenFireReachesTheMainMenu() {
		await("the splash", () -> Game.state == 1);
		assertEquals(1, Game.splashIndex);
		for (int i = 0; i < 3; i++) {
			assertNotNull(ResourceTable.imageNames[i], Game.splashImages[i]);
		}
		press(FIRE);
		await("the main menu", () -> Game.state == 2);
		assertNull(Game.splashImages[1]);
		assertNotNull(Game.clockImage);
		assertEquals(128, Game.fontBank.images.length);
		assertEquals(10, Game.basicBank.images.length);
		assertEquals(1, Game.menuState);
		assertSame(Game.mainMenuItems, Game.menuValues);
		assertEquals(0, Game.menuIndex);
	}

	@Test
	public void menusShowTheLanguageFile() {
		toMainMenu();
		assertArrayEquals(new String[] { "НОВАЯ ИГРА", "ПОМОЩЬ", "ОБ ИГРЕ", "ВЫХОД" }, Game.menuItems);
		// Value 5 opens the exit confirmation, whose second row is the '#' separator.
		choose(5);
		assertArrayEquals(new String[] { "ВЫЙТИ?", "#", "ДА", "НЕТ" }, Game.menuItems);
	}
}
