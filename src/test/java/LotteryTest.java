/*
 * Rolls six to reach the card draw on tile 12 and taps the third card. It then checks that exactly
 * one consumable from 3 to 5 was added, and that the board comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The card draw adds one consumable and names it, then the board comes back. */
public class LotteryTest {
	@Test
	public void aPickedCardAddsOneConsumable() {
		QuizScreen board = Host.startToBoard();
		Host.roll(board, 6);
		assertEquals(12, board.boardMap.lastDrawn[2]);
		Host.waitFor(() -> board.mode == 5);
		Host.tap(board.lotteryCards[2]);
		assertEquals(2, board.selectedCard);
		Host.waitFor(() -> board.cardState == 2);
		// The tapped card's gridCol minus one is the item it gave.
		int prop = board.lotteryCards[2].gridCol - 1;
		assertTrue(prop >= 3 && prop <= 5);
		assertEquals(1, QuizGame.propOwned[prop]);
		assertEquals(1, QuizGame.propOwned[3] + QuizGame.propOwned[4] + QuizGame.propOwned[5]);
		Host.waitFor(() -> board.mode == -3);
	}
}
