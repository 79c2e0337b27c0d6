import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The final exam at the path's end, passed, failed and passed at the last school. */
public class ExamTest {
	/** Walks the whole path to the exam, buying the game on the trial page (paid in tests only). */
	private static void walkToTheExam(QuizScreen board) {
		SmsUnlockPage.paid = true;
		Host.key(Host.FIRE);
		Host.waitFor(() -> board.phase == 1);
		board.diceResult = 24;
		Host.waitFor(() -> board.mode == 4 || GameCanvas.instance.isBonusMode);
		if (GameCanvas.instance.isBonusMode) {
			Host.key(Host.SOFT_LEFT);
			Host.waitFor(() -> board.mode == 4);
		}
		assertEquals(16, board.boardMap.lastDrawn[2]);
		assertTrue(board.examMode);
		if (board.leadImage != null) {
			Host.key(Host.FIRE);
		}
	}

	/** Answers the exam's questions, all right or all but the first wrong, up to its result. */
	private static void sitTheExam(QuizScreen board, int questions, boolean pass) {
		assertEquals(questions, board.questionCount);
		for (int i = 0; i < questions; i++) {
			Host.answer(board, pass || i == 0);
			Host.waitFor(() -> board.questionPhase != 2);
		}
		assertEquals(3, board.questionPhase);
		assertEquals(pass, board.passing);
		Host.waitFor(() -> board.stateTicks >= 20);
	}

	private static QuizScreen nextBoard(QuizScreen old) {
		Host.waitFor(() -> GameCanvas.instance.screen instanceof QuizScreen && GameCanvas.instance.screen != old);
		return QuizScreen.instance2;
	}

	@Test
	public void passMovesOnFailGoesBackToTheStartAndTheLastSchoolAsksToSave() {
		QuizScreen first = Host.startToBoard();
		// without practice rounds there is no score: 12 questions, 11 to be right
		walkToTheExam(first);
		sitTheExam(first, 12, true);
		Host.key(Host.FIRE);
		QuizScreen second = nextBoard(first);
		assertEquals(1, QuizGame.schoolIndex);
		assertEquals(1, QuizGame.unlockedLevel);

		// rounds scoring 80 (4 of 5 right) make it 6 questions, 5 to be right
		QuizGame.totalQuestions = 1;
		QuizGame.totalCorrect = 4;
		walkToTheExam(second);
		sitTheExam(second, 6, false);
		Host.key(Host.FIRE);
		Host.waitFor(() -> second.mode == -3);
		int[] start = second.boardMap.getCenterPosition();
		assertEquals(start[1], second.player.tileX);
		assertEquals(start[0], second.player.tileY);
		assertEquals(0, QuizGame.totalCorrect);
		assertEquals(0, QuizGame.totalQuestions);
		assertEquals(1, QuizGame.schoolIndex);
		// from the start tile the next roll walks the dice's full count again
		Host.key(Host.FIRE);
		Host.waitFor(() -> second.player.finished);
		assertEquals(start[1] + (second.diceResult + 1) * second.boardMap.tileWidth, second.player.tileX);

		// back to the main menu, a new game, and the ninth school (its unlocking stands in for
		// passing the eight before it)
		Host.key(Host.SOFT_LEFT);
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		Host.key(Host.FIRE);
		Host.waitForMainMenu();
		Host.passEntranceTest();
		QuizGame.unlockedLevel = 8;
		Host.key(Host.FIRE);
		Host.key(Host.LEFT);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		QuizScreen last = nextBoard(second);
		assertEquals(8, QuizGame.schoolIndex);
		// rounds scoring 85 or more pass without questions
		QuizGame.totalQuestions = 1;
		QuizGame.totalCorrect = 5;
		walkToTheExam(last);
		sitTheExam(last, 0, true);
		Host.key(Host.FIRE);
		assertTrue(last.dialogOpen);
		assertEquals("恭喜通关！\n是否存档？", Host.field(last, "dialogText"));
		Host.key(Host.SOFT_LEFT);
		assertEquals(7, QuizGame.currentState);
		Host.key(Host.SOFT_RIGHT);
		Host.waitForMainMenu();
		assertFalse(QuizGame.instance.gameStarted);
		assertEquals(9, QuizGame.schoolIndex);
	}
}
