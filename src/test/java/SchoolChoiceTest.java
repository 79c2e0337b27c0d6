/*
 * With only level 0 unlocked, fire on the second school keeps the same screen in state 3. The
 * first school opens a board in mode -3 with lastDrawn[2] at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Schools above the unlocked level stay shut; an unlocked one opens its board. */
public class SchoolChoiceTest {
	@Test
	public void lockedSchoolStaysShutAndTheFirstOpensItsBoard() {
		Host.startToSchoolChoice();
		QuizGame choice = QuizGame.instance;
		assertEquals(0, QuizGame.unlockedLevel);
		// Down moves to the second school, which is above the unlocked level.
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		Host.frames(5);
		assertSame(choice, GameCanvas.instance.screen);
		assertEquals(3, QuizGame.currentState);
		Host.key(Host.UP);
		Host.key(Host.FIRE);
		Host.waitFor(() -> GameCanvas.instance.screen instanceof QuizScreen);
		assertEquals(0, QuizGame.schoolIndex);
		assertEquals(-3, QuizScreen.instance2.mode);
		assertEquals(0, QuizScreen.instance2.boardMap.lastDrawn[2]);
	}
}
