/*
 * Drives the game from the main menu through the difficulty choice and the three-question entrance
 * test, checking the timer, the pass mark, a timeout, answer shuffling, tapping and per-question
 * option counts. One game is started for the whole class, and after each test the right soft key
 * is pressed until state 0 returns, so every test begins on the main menu. newTest is the common
 * entry: fire opens the difficulty choice (state 1), Down picks hard, and fire opens the test
 * intro (state 2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Difficulty, then the entrance test of three questions from grade 0. */
public class EntranceTestTest {
	@BeforeClass
	public static void start() {
		Host.startToMainMenu();
	}

	@After
	public void backToTheMainMenu() {
		while (QuizGame.currentState != 0) {
			Host.key(Host.SOFT_RIGHT);
		}
	}

	/** New game, then easy (the default) or hard, then the test's intro. */
	private static QuizGame newTest(boolean hard) {
		Host.key(Host.FIRE);
		assertEquals(1, QuizGame.currentState);
		if (hard) {
			Host.key(Host.DOWN);
		}
		Host.key(Host.FIRE);
		assertEquals(2, QuizGame.currentState);
		return QuizGame.instance;
	}

	@Test
	public void easyGivesTwentyThreeSecondsAndHardTwenty() {
		newTest(false);
		assertEquals(0, QuizGame.difficulty);
		// The timer is in milliseconds.
		assertEquals(23000L, QuizGame.timeLeft);
		// Two right soft presses go back from the intro past the difficulty choice, so newTest can
		// start from the main menu again.
		Host.key(Host.SOFT_RIGHT);
		Host.key(Host.SOFT_RIGHT);
		newTest(true);
		assertEquals(1, QuizGame.difficulty);
		assertEquals(20000L, QuizGame.timeLeft);
	}

	@Test
	public void twoRightAnswersOfThreeOpenTheSchoolChoice() {
		QuizGame test = newTest(false);
		Host.key(Host.FIRE);
		// Right, wrong, right: two of three is enough to pass, and fire on the result opens the
		// school choice (state 3).
		Host.answer(test, true);
		Host.answer(test, false);
		Host.answer(test, true);
		Host.waitFor(() -> test.questionPhase == 3);
		assertEquals(2, test.correctCount);
		Host.key(Host.FIRE);
		assertEquals(3, QuizGame.currentState);
	}

	@Test
	public void aWrongAnswerAndATimeoutFailAndANewTestFollowsWithAnswersStillRight() {
		QuizGame test = newTest(true);
		Host.key(Host.FIRE);
		Host.answer(test, false);
		Host.waitFor(() -> test.questionPhase == 1 && test.questionIndex == 1);
		// The second question is left unanswered, so the result can only come once the hard timer
		// of 20000 ms has almost run out.
		long begun = System.currentTimeMillis();
		Host.waitFor(() -> test.questionPhase == 3);
		assertTrue(System.currentTimeMillis() - begun >= 19000);
		assertEquals(0, test.correctCount);

		// The text of every question's correct option is noted before the retry; correctAnswers is
		// 1-based, hence the minus one.
		String[][][] texts = (String[][][]) Host.field(QuizGame.class, "answerTexts");
		String[][] right = new String[10][];
		for (int s = 0; s < 10; s++) {
			right[s] = new String[texts[s].length];
			for (int q = 0; q < right[s].length; q++) {
				right[s][q] = texts[s][q][QuizGame.correctAnswers[s][q] - 1];
			}
		}
		// The old array is kept to show the retry builds a new question order rather than reusing
		// it.
		byte[] firstQuestions = QuizGame.topicIndices;
		Host.key(Host.FIRE);
		assertEquals(2, QuizGame.currentState);
		assertEquals(0, test.questionPhase);
		assertNotSame(firstQuestions, QuizGame.topicIndices);
		// the new test shuffled every question's answers; the correct byte moved with its answer
		for (int s = 0; s < 10; s++) {
			for (int q = 0; q < right[s].length; q++) {
				assertEquals(right[s][q], texts[s][q][QuizGame.correctAnswers[s][q] - 1]);
			}
		}
	}

	@Test
	public void tappingTheThirdOrFourthOptionAnswers() {
		QuizGame test = newTest(false);
		Host.key(Host.FIRE);
		Host.waitFor(() -> test.questionPhase == 1);
		Host.frames(2);
		Host.tap(test.answerOptions[3]);
		assertEquals(3, test.answerCursor);
		assertEquals(2, test.questionPhase);
	}

	@Test
	public void aTestLeftOnItsSecondQuestionStartsAgainAtItsFirstQuestion() {
		QuizGame test = newTest(false);
		Host.key(Host.FIRE);
		Host.answer(test, true);
		Host.waitFor(() -> test.questionPhase == 1 && test.questionIndex == 1);
		// The @After step is called directly, so the test is left while its second question is
		// showing.
		backToTheMainMenu();
		newTest(false);
		// The same instance is reused, and its question index has gone back to 0.
		assertEquals(0, test.questionIndex);
	}

	/**
	 * Subject 0 keeps four options and every other question has two: each question gets as many
	 * buttons as it has options, and the shuffle keeps both answers in the first two.
	 */
	@Test
	public void questionsOfTwoOptionsGetTwoButtonsAndKeepTheirAnswers() {
		String[][][] texts = (String[][][]) Host.field(QuizGame.class, "answerTexts");
		// Subjects 1 to 9 are saved so that the finally block can put them back even when an
		// assertion fails. A shallow clone is enough because the loop assigns new arrays to
		// texts[s][q] rather than writing into the old ones.
		String[][][] savedTexts = new String[10][][];
		byte[][] savedCorrect = new byte[10][];
		byte[][] savedCounts = new byte[10][];
		String[][] right = new String[10][];
		try {
			for (int s = 1; s < 10; s++) {
				savedTexts[s] = texts[s].clone();
				savedCorrect[s] = QuizGame.correctAnswers[s].clone();
				savedCounts[s] = QuizGame.optionCounts[s].clone();
				right[s] = new String[texts[s].length];
				for (int q = 0; q < texts[s].length; q++) {
					int correct = QuizGame.correctAnswers[s][q];
					right[s][q] = texts[s][q][correct - 1];
					// The second option is the one after the correct one, wrapping around: with
					// correct 4, correct % 4 is 0, so option 1 is taken.
					texts[s][q] = new String[] { right[s][q], texts[s][q][correct % 4], null, null };
					QuizGame.correctAnswers[s][q] = 1;
					QuizGame.optionCounts[s][q] = 2;
				}
			}
			// Starting the test shuffles the answers, so the asserts show that both answers stayed
			// in the first two slots and correctAnswers followed the right one.
			QuizGame test = newTest(false);
			for (int s = 1; s < 10; s++) {
				for (int q = 0; q < texts[s].length; q++) {
					assertEquals(right[s][q], texts[s][q][QuizGame.correctAnswers[s][q] - 1]);
					assertNotNull(texts[s][q][0]);
					assertNotNull(texts[s][q][1]);
					assertNull(texts[s][q][2]);
					assertNull(texts[s][q][3]);
				}
			}
			// The questions are forced to subjects 1, 0 and 2, so the button counts must be 2, 4
			// and 2.
			QuizGame.topicIndices[0] = 1;
			QuizGame.topicIndices[1] = 0;
			QuizGame.topicIndices[2] = 2;
			Host.key(Host.FIRE);
			int[] buttons = { 2, 4, 2 };
			for (int i = 0; i < 3; i++) {
				Host.waitFor(() -> test.questionPhase == 1);
				assertEquals(buttons[i], test.answerOptions.length);
				Host.answer(test, true);
			}
		} finally {
			for (int s = 1; s < 10; s++) {
				texts[s] = savedTexts[s];
				QuizGame.correctAnswers[s] = savedCorrect[s];
				QuizGame.optionCounts[s] = savedCounts[s];
			}
		}
	}
}
