import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The dice, the walk along the path and what each landing does. */
public class BoardTest {
	@Test
	public void rollsWalkThePathAndLandingsActOnTheirTiles() {
		QuizScreen board = Host.startToBoard();
		TileMap map = board.boardMap;

		// +2 on the fourth tile moves on to the card draw two tiles further
		Host.roll(board, 4);
		assertEquals(14, map.lastDrawn[2]);
		Host.waitFor(() -> board.mode == 5);
		assertEquals(12, map.lastDrawn[2]);
		assertEquals(2, board.player.moveCount);
		Host.key('1');
		Host.waitFor(() -> board.mode == -3);

		// -2 three tiles on goes back to a subject, whose practice round follows
		Host.roll(board, 3);
		assertEquals(15, map.lastDrawn[2]);
		Host.waitFor(() -> board.mode == 4);
		assertEquals(5, map.lastDrawn[2]);
		for (int i = 0; i < 5; i++) {
			assertEquals(5 - 1, QuizGame.topicIndices[i]);
		}
		Host.key(Host.FIRE);
		for (int i = 0; i < 5; i++) {
			Host.answer(board, true);
			Host.waitFor(() -> board.questionPhase != 2);
		}
		Host.key(Host.FIRE);
		Host.waitFor(() -> board.mode == -3 && !board.player.finished);

		// an ordinary roll walks as many tiles as the dice shows and stops on a tile's centre
		Host.key(Host.FIRE);
		Host.waitFor(() -> board.player.finished);
		assertTrue(board.diceResult >= 0 && board.diceResult <= QuizGame.maxDiceResults[QuizGame.difficulty]);
		assertEquals(board.diceResult + 1, board.player.moveCount);
		assertEquals(map.lastDrawn[3], board.player.tileX);
		assertEquals(map.lastDrawn[4], board.player.tileY);

		// tilesets ground, ground, path, ground: each layer's entry points at its own sheet
		TileMap repeated = new TileMap("repeat");
		assertArrayEquals(new byte[] { 0, 0, 1, 0 }, (byte[]) Host.field(repeated, "tileImageIndex"));
	}
}
