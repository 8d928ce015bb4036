/*
 * Freezes the game once on a level's board and rebuilds the board before each test. Then it calls
 * the rules directly: clearRows, floodFill, hasMatch, wrapText and formatNumber. It also drives
 * AnimationPlayer and loads the language file and the font and general banks. With the thread
 * frozen, these calls do not run alongside frames.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called on a game frozen on a fresh board.
 */
public class RulesTest extends GameTest {

	@BeforeClass
	public static void freezeOnABoard() {
		toMainMenu();
		choose(2);
		await("the level intro", () -> Game.state == 4);
		freeze();
	}

	@Before
	public void newBoard() {
		// Gives every test a fresh board, so one test's layout or clearing does not carry over.
		game.initBoard();
	}

	@Test
	public void clearRowsDropsTilesRestartsTheScanAndClosesEmptyColumns() {
		int[][] before = new int[9][];
		for (int c = 0; c < 9; c++) {
			before[c] = Game.board[c].clone();
		}
		// Columns 0 and 1 are emptied, and column 3 loses rows 5, 7 and 8.
		for (int r = 0; r < 9; r++) {
			Game.board[0][r] = -1;
			Game.board[1][r] = -1;
		}
		Game.board[3][8] = -1;
		Game.board[3][7] = -1;
		Game.board[3][5] = -1;
		// Column 2 moves to column 0. Column 3's six remaining tiles fall into rows 3 to 8 of
		// column 1, with -2 above them, and the two freed right columns become -3.
		Game.clearRows();
		assertArrayEquals(before[2], Game.board[0]);
		assertArrayEquals(new int[] { -2, -2, -2, before[3][0], before[3][1], before[3][2], before[3][3], before[3][4],
				before[3][6] }, Game.board[1]);
		assertArrayEquals(new int[] { -3, -3, -3, -3, -3, -3, -3, -3, -3 }, Game.board[8]);
		assertArrayEquals(Game.board[8], Game.board[7]);
		assertEquals(32 + 8 * 12, Game.pieces[before[3][6]].targetY);
		assertEquals(32 + 3 * 12, Game.pieces[before[3][0]].targetY);
		assertEquals(10 + 12, Game.pieces[before[3][0]].targetX);
	}

	@Test
	public void floodFillTakesOnlyTheOrthogonalGroupAndHasMatchFindsGroups() {
		layout(ONE_GROUP);
		assertTrue(game.hasMatch());
		Game.currentType = 1;
		// (1, 1) is type 1 with type 2 on all four sides, so it has no neighbour of type 1.
		assertFalse(game.hasNeighborOfType(1, 1));
		Game.currentType = 2;
		// From (0, 0) only the orthogonal type-2 tiles (1, 0) and (0, 1) join; the diagonal (1, 2)
		// and (2, 1) stay.
		game.floodFill(0, 0);
		assertEquals(-1, Game.board[0][0]);
		assertEquals(-1, Game.board[1][0]);
		assertEquals(-1, Game.board[0][1]);
		assertEquals(8, Game.pieces[0].sequenceId);
		assertEquals(2, Game.pieceTypeAt(1, 2));
		assertEquals(78, Game.countPieces());
		assertFalse(game.hasMatch());
	}

	@Test
	public void wrapTextFitsBreaksLongWordsAndNewlines() {
		// Each width is measured with textWidth. A line breaks at the space before a word that
		// would overflow, and a word wider than the width still takes a line of its own. '\n'
		// always breaks.
		game.wrapText("АА ББ ВВ", game.textWidth("АА ББ"));
		assertArrayEquals(new String[] { "АА ББ", "ВВ" }, Game.textLines);
		game.wrapText("АААА ББ", game.textWidth("АА"));
		assertArrayEquals(new String[] { "АААА", "ББ" }, Game.textLines);
		game.wrapText("АА ББ ВВ\nГГ", game.textWidth("АА ББ"));
		assertArrayEquals(new String[] { "АА ББ", "ВВ", "ГГ" }, Game.textLines);
		// String 27 begins with the '\n' that Text.load made from '|', so it starts a second line.
		game.wrapText(Text.strings[14] + Text.strings[27], 128);
		assertArrayEquals(new String[] { "ПРОЙДЕН!", "НАЖМИТЕ 5" }, Game.textLines);
	}

	@Test
	public void formatNumberPadsOrDropsLeadingZeros() {
		// With the flag, zeros pad to the digit count; without it, leading zeros go, so 0 gives
		// "".
		assertEquals("05", Game.formatNumber(5, 2, true));
		assertEquals("80", Game.formatNumber(80, 3, false));
		assertEquals("100", Game.formatNumber(100, 3, false));
		assertEquals("", Game.formatNumber(0, 1, false));
	}

	@Test
	public void animationSkipsToItsSequenceLoopsOrFinishesEmpty() {
		AnimationPlayer clear = new AnimationPlayer();
		// Zeroing nextFrameTime before each update makes every call advance one frame.
		clear.start(Game.generalBank, 7, false);
		assertEquals(5, clear.frameCount);
		assertEquals(24, Game.generalBank.frameData[clear.dataPos]);
		for (int i = 0; i < 5; i++) {
			clear.nextFrameTime = 0;
			clear.update();
		}
		// Five updates over five frames stop on index 4 with finished set.
		assertEquals(4, clear.frameIndex);
		assertTrue(clear.finished);
		assertEquals(0, Game.generalBank.frameData[clear.dataPos - 1]);
		AnimationPlayer loop = new AnimationPlayer();
		loop.start(Game.generalBank, 8, true);
		for (int i = 0; i < 5; i++) {
			loop.nextFrameTime = 0;
			loop.update();
		}
		// The looping sequence is back at frame 0 and dataPos at loopStart after five updates.
		assertEquals(0, loop.frameIndex);
		assertEquals(loop.loopStart, loop.dataPos);
		assertFalse(loop.finished);
	}

	@Test
	public void textAndFrameSetLoadTheShippedFiles() throws Exception {
		Text.load("/ru.lng");
		assertEquals("#", Text.strings[15]);
		assertEquals("\nНАЖМИТЕ 5", Text.strings[27]);
		assertEquals("", Text.strings[32]);
		FrameSet font = new FrameSet();
		font.load("font", true, false);
		assertEquals(128, font.images.length);
		// The font has 128 images and no bytes after them; reverse false leaves reverseImages
		// null.
		assertEquals(0, font.frameData.length);
		assertNull(font.reverseImages);
		FrameSet general = new FrameSet();
		general.load("general", true, true);
		// forward shares the images array itself; the mirrored copies keep each image's width.
		assertSame(general.images, general.forwardImages);
		assertEquals(26, general.images.length);
		assertEquals(general.images[25].getWidth(), general.reverseImages[25].getWidth());
		assertEquals(6 * 6 + 6 * 23, general.frameData.length);
	}
}
