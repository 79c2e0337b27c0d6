/*
 * Opens the in-game menu on the first board by tap and by left soft key and walks its entries with
 * Left. Save, help and sound open states 7, 6 and 20, and one soft key returns each to state 0.
 * The last entry's confirm ends the game and frees the board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The in-game menu: continue, save, help, sound, back to the main menu. */
public class GameMenuTest {
	@Test
	public void gameMenuEntriesOpenAndTheLastLeadsBackToTheMainMenu() {
		QuizScreen board = Host.startToBoard();
		Host.tap(board.menuButton);
		assertTrue(board.menuOpen);
		assertEquals(0, QuizGame.currentState);
		// the menu dims the board with the pixel buffer: every pixel it hands over is dimmed
		GameUtil.drawBuffer(new Graphics() {
			@Override
			public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
				for (int i = 0; i < width * height; i++) {
					assertEquals(GameUtil.fullColor, rgb[offset + i]);
				}
			}
		}, GameUtil.fullColor, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		Host.key(Host.FIRE);
		assertFalse(board.menuOpen);
		assertEquals(-3, board.mode);

		Host.key(Host.SOFT_LEFT);
		assertTrue(board.menuOpen);
		int[] states = { 7, 6, 20 };
		for (int entry = 1; entry <= 3; entry++) {
			for (int i = 0; i < entry; i++) {
				// After each screen closes the cursor is back on 0, so entry presses of Left reach
				// that entry.
				Host.key(Host.LEFT);
			}
			assertEquals(entry, QuizGame.menuIndex);
			Host.key(Host.FIRE);
			assertEquals(states[entry - 1], QuizGame.currentState);
			// Sound settings close with the left soft key, the others with the right one.
			Host.key(entry == 3 ? Host.SOFT_LEFT : Host.SOFT_RIGHT);
			assertEquals(0, QuizGame.currentState);
		}

		// Right from entry 0 wraps to entry 4, the last.
		Host.key(Host.RIGHT);
		assertEquals(4, QuizGame.menuIndex);
		Host.key(Host.FIRE);
		assertEquals(15, QuizGame.currentState);
		Host.key(Host.FIRE);
		Host.waitForMainMenu();
		assertFalse(QuizGame.instance.gameStarted);
		assertNull(board.boardMap);
		assertNull(board.player);
		// Sprite 0 stays loaded while sprite 70 is cleared.
		assertNotNull(Sprite2.sprites[0]);
		assertNull(Sprite2.sprites[70]);
	}
}
