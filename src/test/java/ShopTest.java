import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The trial page after 20 tiles and the shop's billing page answer unpaid until paid. */
public class ShopTest {
	@Test
	public void trialPageAndShopStayUnpaidUntilPaid() {
		QuizScreen board = Host.startToBoard();
		GameCanvas canvas = GameCanvas.instance;

		// a walk of 22 tiles stops at the 20th on the trial page, which comes back until paid
		Host.key(Host.FIRE);
		Host.waitFor(() -> board.phase == 1);
		board.diceResult = 21;
		Host.waitFor(() -> canvas.isBonusMode);
		assertSame(canvas.stage, canvas.currentStage);
		assertEquals(20, QuizScreen.tilesEntered);
		Host.key(Host.SOFT_LEFT);
		assertTrue(canvas.isBonusMode);
		Host.key(Host.SOFT_RIGHT);
		Host.waitFor(() -> canvas.isBonusMode);
		assertEquals(20, QuizScreen.tilesEntered);
		SmsUnlockPage.paid = true;
		Host.key(Host.SOFT_LEFT);
		assertTrue(canvas.stage.isOver);
		Host.waitFor(() -> board.mode == 4);
		assertFalse(canvas.isBonusMode);
		SmsUnlockPage.paid = false;

		// an item held 0 times offers the shop: two rows of three
		Host.key(Host.FIRE);
		Host.key('#');
		Host.key(Host.SOFT_LEFT);
		assertEquals(8, QuizGame.currentState);
		int[] moves = { Host.DOWN, Host.LEFT, Host.RIGHT, Host.UP, Host.UP };
		int[] selections = { 1, 4, 1, 0, 5 };
		for (int i = 0; i < moves.length; i++) {
			Host.key(moves[i]);
			assertEquals(selections[i], Host.field(board, "shopSelection"));
		}
		Host.key(Host.DOWN);

		// buying answers unpaid, and back leaves the billing page
		Host.key(Host.FIRE);
		assertSame(canvas.stages[0], canvas.currentStage);
		assertTrue(canvas.isBonusMode);
		Host.key(Host.SOFT_LEFT);
		assertTrue(canvas.isBonusMode);
		assertEquals("支付失败", Host.field(canvas.currentStage, "message"));
		assertEquals(0, QuizGame.propOwned[0]);
		Host.key(Host.SOFT_RIGHT);
		assertFalse(canvas.isBonusMode);

		// paid (in tests only) the item is delivered, and a one-time item is not sold twice
		SmsUnlockPage.paid = true;
		Host.key(Host.FIRE);
		Host.key(Host.SOFT_LEFT);
		assertEquals(1, QuizGame.propOwned[0]);
		assertTrue(canvas.stages[0].free);
		assertFalse(canvas.isBonusMode);
		Host.key(Host.FIRE);
		assertFalse(canvas.isBonusMode);

		// back returns to the question
		Host.key(Host.SOFT_RIGHT);
		assertEquals(4, board.mode);
		assertFalse(board.menuOpen);
	}
}
