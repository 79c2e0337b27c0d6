/*
 * From the main menu, Up wraps the cursor to the exit entry. Its confirm screen (state 15) keeps
 * the MIDlet running until a second fire makes MicroEmulator log notifyDestroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit asks first, then the MIDlet ends. */
public class ExitTest {
	@Test
	public void exitConfirmedEndsTheMidlet() {
		Host.startToMainMenu();
		Host.key(Host.UP);
		Host.key(Host.FIRE);
		assertEquals(15, QuizGame.currentState);
		Host.frames(5);
		assertTrue(Main.running && Host.log.indexOf("notifyDestroyed") < 0);
		Host.key(Host.FIRE);
		Host.waitFor(() -> !Main.running && Host.log.indexOf("notifyDestroyed") >= 0);
	}
}
