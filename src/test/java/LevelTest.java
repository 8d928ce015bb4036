/*
 * Wins a level by freezing the game on a board whose only group is three tiles, with goalCount set
 * to 3, and clearing that group. Checks the level-won box and the portrait and its overlays on the
 * back buffer. Checks the next level's intro and, after jumping to the ninth level, the final text
 * and the return to the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A won level shows its portrait, then the next level; after the ninth, the final text.
 */
public class LevelTest extends GameTest {

	/**
	 * Expects the level intro; the first FIRE dismisses it, and the second clears the top-left
	 * group under the cursor.
	 */
	static void winLevel() {
		press(FIRE);
		freeze();
		layout(ONE_GROUP);
		Game.goalCount = 3;
		thaw();
		press(FIRE);
		await("the level won box", () -> Game.stateTimer == 3);
		assertArrayEquals(new String[] { "УРОВЕНЬ ПРОЙДЕН!", "НАЖМИТЕ 5" }, Game.textLines);
		press(FIRE);
		await("the portrait", () -> Game.state == 5 && Game.stateTimer == 2);
		assertEquals(7, Game.portraitImages.length);
		await("30 portrait frames", () -> Game.animTimer == 30);
	}

	/**
	 * Masks off the alpha byte so image and back-buffer colours compare as plain RGB.
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void portraitThenNextLevelAndAfterTheNinthTheFinalText() {
		toMainMenu();
		choose(2);
		await("the level intro", () -> Game.state == 4);
		winLevel();
		// After 30 frames levelIndex 0 keeps overlays 4 and 5 and hides 6; each is 12 pixels.
		int[] at = ResourceTable.overlayOffsets;
		// Samples inside each 12-pixel overlay square; at the hidden overlay 6 the colour of base
		// image 0 is expected instead.
		assertEquals(pixel(Game.portraitImages[4], 0, 0), pixel(Game.backBuffer, 2 + at[0] + 11, 2 + at[1] + 11));
		assertEquals(pixel(Game.portraitImages[5], 0, 0), pixel(Game.backBuffer, 2 + at[2] + 11, 2 + at[3] + 11));
		assertEquals(pixel(Game.portraitImages[0], 0, 0), pixel(Game.backBuffer, 2 + at[4] + 11, 2 + at[5] + 11));
		press(FIRE);
		await("the next level", () -> Game.state == 4 && Game.phase == 2);
		assertEquals(1, Game.levelIndex);
		assertEquals("УРОВЕНЬ 1-2", Game.textLines[0]);
		freeze();
		Game.levelIndex = 8;
		Game.level = 2;
		thaw();
		winLevel();
		press(FIRE);
		// The final text is stateTimer 4, one past the level-won box at 3.
		assertEquals(4, Game.stateTimer);
		assertArrayEquals(new String[] { "ПОЗДРАВЛЯЕМ!", "ВСЕ УРОВНИ ПРОЙДЕНЫ." }, Game.textLines);
		press(FIRE);
		await("the main menu", () -> Game.state == 2);
	}
}
