import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Logos, rotate hint, start sound menu, loading, main menu. */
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

	/** An entry of numbered image files whose header is followed by a combined frame. */
	@Test
	public void numberedFilesWithACombinedFrameGiveEveryFrameASlot() throws Exception {
		Sprite2.loadSpriteTable();
		String[] names = (String[]) Host.field(Sprite2.class, "sheetNames");
		int index = java.util.Arrays.asList(names).indexOf("");
		names[index] = "sprite/parts.png";
		((short[]) Host.field(Sprite2.class, "frameInfo"))[index * 3 + 2] = 2;
		((byte[][][]) Host.field(Sprite2.class, "frameData"))[index] = new byte[][] { { 32, 2 }, { 4, 0, 1 } };
		java.lang.reflect.Method load = Sprite2.class.getDeclaredMethod("loadSprite", int.class);
		load.setAccessible(true);
		load.invoke(null, index);
		assertEquals(3, Sprite2.sprites[index].length);
		assertNotNull(Sprite2.sprites[index][2]);
	}
}
