/*
 * Puts an empty Form over the canvas, which pauses the game, then shows the canvas again. It
 * checks that the pause lasts until the pause button is tapped or the right soft key is pressed.
 * After each resume, Down moves the menu cursor one step, so input works again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** When the host hides the canvas the game pauses; the pause button or right soft key resumes. */
public class PauseTest {
	private static void hideAndShow() {
		Display display = Display.getDisplay(Main.instance);
		display.setCurrent(new Form(""));
		Host.waitFor(() -> GameCanvas.isPaused);
		display.setCurrent(GameCanvas.instance);
		Host.frames(5);
		// Five frames after the canvas is shown again it is still paused, so showing it alone does
		// not resume the game.
		assertTrue(GameCanvas.isPaused);
	}

	@Test
	public void hiddenCanvasPausesUntilThePauseButtonOrRightSoftKey() {
		Host.startToMainMenu();
		hideAndShow();
		Host.tap((UiButton) Host.field(GameCanvas.instance, "pauseButton"));
		Host.waitFor(() -> !GameCanvas.isPaused);
		Host.key(Host.DOWN);
		assertEquals(1, QuizGame.menuIndex);

		hideAndShow();
		Host.key(Host.SOFT_RIGHT);
		Host.waitFor(() -> !GameCanvas.isPaused);
		Host.key(Host.DOWN);
		assertEquals(2, QuizGame.menuIndex);
	}
}
