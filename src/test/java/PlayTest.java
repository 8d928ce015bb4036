/*
 * Each test starts a new game from the main menu and checks one of these: the fresh board and
 * intro, clearing a group, running out of time or moves, or pausing. A test still in play is first
 * sent back to the main menu through the pause menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * A new game, play on the board, time up and no moves, and the pause menu.
 */
public class PlayTest extends GameTest {

	@Before
	public void newGame() {
		// Resetting phase and stateTimer makes STAR open the pause menu from plain play, whatever
		// box the last test left; value 11 leaves to the main menu.
		if (Game.state == 4) {
			freeze();
			Game.phase = 0;
			Game.stateTimer = 0;
			thaw();
			press(STAR);
			choose(11);
		}
		toMainMenu();
		choose(2);
		await("the level intro", () -> Game.state == 4);
	}

	@Test
	public void newGameBuildsTheBoardAndItsIntro() {
		assertEquals(2, Game.phase);
		assertNotNull(Game.topImage);
		for (int c = 0; c < 9; c++) {
			for (int r = 0; r < 9; r++) {
				// Each tile starts with its own piece, numbered c + 9r, and a type from 0 to 2.
				assertEquals(c + r * 9, Game.board[c][r]);
				int type = Game.pieceTypeAt(c, r);
				assertTrue(type >= 0 && type <= 2);
			}
		}
		assertArrayEquals(new String[] { "УРОВЕНЬ 1-1", "ЦЕЛЬ: 80%", "ВРЕМЯ: 4 МИН.", "НАЖМИТЕ 5" }, Game.textLines);
		press(FIRE);
		assertEquals(0, Game.phase);
	}

	@Test
	public void fireClearsAGroupButNotALoneTileAndTheTimerRuns() {
		press(FIRE);
		freeze();
		// Type 0 fills column 0 plus column 1 of the last two rows, a group of eleven. RIGHT then
		// FIRE hits a lone type-2 tile at (1, 0), which stays.
		layout("021212122", "012121212", "021212121", "012121212", "021212121", "012121212", "021212121",
				"002121212", "001212121");
		int timeLeft = Game.timeLeft;
		thaw();
		press(RIGHT);
		press(FIRE);
		assertEquals(81, Game.countPieces());
		press(LEFT);
		press(FIRE);
		freeze();
		assertEquals(70, Game.countPieces());
		assertEquals(0, Game.stateTimer);
		assertTrue(Game.timeLeft < timeLeft);
		// Column 1 slides into column 0, and its seven tiles drop two rows, so piece 55 moves from
		// row 6 to row 8. -2 fills above them, and -3 fills the freed column 8.
		assertEquals(-2, Game.board[0][1]);
		assertEquals(55, Game.board[0][8]);
		assertEquals(32 + 8 * 12, Game.pieces[55].targetY);
		assertEquals(10, Game.pieces[55].targetX);
		for (int r = 0; r < 9; r++) {
			assertEquals(-3, Game.board[8][r]);
		}
		// 29 * 11 / 64 is 4 in integer division for the eleven cleared tiles.
		assertEquals(29 * 11 / 64, Game.progress);
		thaw();
		// targetX/targetY are set at once; originX/originY reach them over later frames.
		await("the tiles to settle", () -> Game.pieces[55].originY == 32 + 8 * 12 && Game.pieces[55].originX == 10);
	}

	@Test
	public void timeUpAndNoMovesReplayTheLevel() {
		press(FIRE);
		freeze();
		Game.timeLeft = 1;
		thaw();
		await("time up", () -> Game.stateTimer == 1);
		assertArrayEquals(new String[] { "ВРЕМЯ ВЫШЛО!", "НАЖМИТЕ 5" }, Game.textLines);
		press(FIRE);
		assertEquals(2, Game.phase);
		// The replay restores the full time: 4 * 60 * 28 + 14 = 6734.
		assertEquals(4 * 60 * 28 + 14, Game.timeLeft);
		assertEquals("УРОВЕНЬ 1-1", Game.textLines[0]);
		press(FIRE);
		freeze();
		// ONE_GROUP has one group, so clearing it leaves no moves and gives stateTimer 2.
		layout(ONE_GROUP);
		thaw();
		press(FIRE);
		assertEquals(2, Game.stateTimer);
		assertArrayEquals(new String[] { "ХОДОВ БОЛЬШЕ НЕТ!", "НАЖМИТЕ 5" }, Game.textLines);
		press(FIRE);
		assertEquals(2, Game.phase);
		assertEquals(81, Game.countPieces());
	}

	@Test
	public void pauseByStarOrHidingThenContinueOrMainMenu() {
		press(FIRE);
		press(STAR);
		assertEquals(1, Game.phase);
		assertEquals(10, Game.menuValues[Game.menuIndex]);
		press(FIRE);
		assertEquals(0, Game.phase);
		// hideNotify sets paused and opens the pause menu, as STAR does.
		game.hideNotify();
		assertTrue(game.paused);
		assertEquals(1, Game.phase);
		game.showNotify();
		press(DOWN);
		press(FIRE);
		await("the main menu", () -> Game.state == 2 && Game.menuState == 1);
	}
}
