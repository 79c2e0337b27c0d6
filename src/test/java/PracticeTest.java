import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A practice round of five questions, its items and its result screen. */
public class PracticeTest {
	@Test
	public void practiceRoundWithItemsEndsOnItsResult() {
		QuizScreen board = Host.startToBoard();
		Host.roll(board, 1);
		Host.waitFor(() -> board.mode == 4);
		assertEquals(0, QuizGame.topicIndices[0]);
		Host.key(Host.FIRE);

		// no item yet: the dialog offers the shop, where (paid, in this test) items are bought
		Host.key('0');
		assertTrue(board.dialogOpen);
		assertEquals("道具数为0\n是否到商店购买?", Host.field(board, "dialogText"));
		Host.key(Host.SOFT_LEFT);
		assertEquals(8, QuizGame.currentState);
		SmsUnlockPage.paid = true;
		int[] moves = { Host.DOWN, Host.LEFT, Host.DOWN, Host.UP, Host.UP };
		int[] items = { 1, 4, 5, 4, 3 };
		for (int i = 0; i < moves.length; i++) {
			Host.key(moves[i]);
			assertEquals(items[i], Host.field(board, "shopSelection"));
			if (i != 3) {
				Host.key(Host.FIRE);
				Host.key(Host.SOFT_LEFT);
				assertEquals(1, QuizGame.propOwned[items[i]]);
			}
		}
		Host.key(Host.SOFT_RIGHT);
		assertEquals(4, board.mode);

		// 0: ten more seconds; *: one wrong answer taken away
		Host.key('0');
		assertEquals(23000L + 10000L, QuizGame.timeLeft);
		Host.key('*');
		int right = Host.rightAnswer(board);
		assertTrue(board.excludedAnswer >= 0 && board.excludedAnswer != right - 1);
		assertEquals("", board.answerOptions[board.excludedAnswer].label);
		assertEquals(0, QuizGame.propOwned[3] + QuizGame.propOwned[4]);
		// a wrong answer; the passive item shows the right one
		int wrong = 1;
		while (wrong == right || wrong - 1 == board.excludedAnswer) {
			wrong++;
		}
		Host.choose(board, wrong);
		assertEquals(0, board.correctCount);
		assertTrue(board.showHint);
		Host.waitFor(() -> board.questionPhase != 2);

		// #: the right answer is shown and counted
		Host.key('#');
		assertEquals(1, board.correctCount);
		assertTrue(board.showHint);
		assertEquals(0, QuizGame.propOwned[5]);
		Host.waitFor(() -> board.questionPhase != 2);
		for (int i = 0; i < 3; i++) {
			Host.answer(board, true);
			Host.waitFor(() -> board.questionPhase != 2);
		}

		assertEquals(3, board.questionPhase);
		assertEquals(4, board.correctCount);
		assertEquals(80.0f, board.accuracy, 0.01f);
		assertEquals(4, board.scoreTotals[0]);
		assertEquals(5, board.questionTotals[0]);
		assertTrue(UiButton.widgets.contains(board.continueButton));
		assertNotEquals(-3, board.mode);
		Host.key(Host.FIRE);
		Host.waitFor(() -> board.mode == -3);
	}
}
