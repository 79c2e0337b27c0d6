import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "More games" hands the billing settings' URL to the platform, then the MIDlet ends. */
public class MoreGamesTest {
	@Test
	public void moreGamesRequestsTheUrlAndEnds() {
		Host.startToMainMenu();
		Host.menuTo(2);
		// the frame that ends the MIDlet never finishes, so the key is not waited on
		Host.betweenFrames();
		GameCanvas.instance.keyPressed(Host.FIRE);
		Host.waitFor(() -> !Main.running && Host.log.indexOf("notifyDestroyed") >= 0);
		Host.waitFor(() -> Host.log.indexOf("handle the following URL: " + SmsUnlockPage.appName) >= 0);
		assertTrue(SmsUnlockPage.appName.startsWith("http://localhost"));
	}
}
