import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: logos, rotate hint, start sound menu, loading, main menu. */
public class StartTest {
	@Test
	public void startShowsLogoHintAndSoundMenuThenTheMainMenu() {
		long begun = System.currentTimeMillis();
		Host.start();
		// the rotate hint comes once the one logo has stood for two seconds
		assertTrue(System.currentTimeMillis() - begun >= 2000 * SmsUnlockPage.version);
		Host.key(Host.UP);
		assertFalse(GameCanvas.showRotateHint);
		assertTrue(GameCanvas.instance.isIntro);
		Host.key(Host.FIRE);
		assertEquals(50, MusicPlayer.musicLevel);
		assertEquals(50, MusicPlayer.effectLevel);
		Host.key(Host.FIRE);
		assertEquals(0, MusicPlayer.musicLevel);
		Host.key(Host.SOFT_LEFT);
		assertFalse(GameCanvas.instance.isIntro);
		Host.waitForMainMenu();
	}
}
