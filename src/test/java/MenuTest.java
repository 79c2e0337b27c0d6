/*
 * Exercises main-menu navigation and the help, about and sound screens on one game started for the
 * class. After each test the game must be on state 0, and the cursor is stepped back to entry 0,
 * so every test begins there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, help, about and sound settings: each starts and ends on the main menu. */
public class MenuTest {
	@BeforeClass
	public static void start() {
		Host.startToMainMenu();
	}

	@After
	public void backOnTheMainMenu() {
		assertEquals(0, QuizGame.currentState);
		Host.menuTo(0);
	}

	@Test
	public void menuCyclesSevenEntriesSkippingEntryTwoOnlyForGameIdZero() {
		for (int i = 1; i <= 7; i++) {
			Host.key(Host.DOWN);
			// Down adds one and wraps from 6 to 0, so there are seven entries.
			assertEquals(i % 7, QuizGame.menuIndex);
		}
		Host.key(Host.UP);
		assertEquals(6, QuizGame.menuIndex);
		// Widget 1 steps the cursor forward and widget 2 back: from 6 they give 0, then 6 again.
		Host.tap((UiButton) UiButton.widgets.elementAt(1));
		assertEquals(0, QuizGame.menuIndex);
		Host.tap((UiButton) UiButton.widgets.elementAt(2));
		assertEquals(6, QuizGame.menuIndex);

		Host.menuTo(1);
		// With gameId "0", entry 2 is skipped both ways, from 1 to 3 and from 3 to 1. The finally
		// block restores "1" for the later tests.
		SmsUnlockPage.gameId = "0";
		try {
			Host.key(Host.DOWN);
			assertEquals(3, QuizGame.menuIndex);
			Host.key(Host.UP);
			assertEquals(1, QuizGame.menuIndex);
		} finally {
			SmsUnlockPage.gameId = "1";
		}
	}

	@Test
	public void helpScrollsAndGoesBack() {
		Host.menuTo(5);
		Host.key(Host.FIRE);
		assertEquals(6, QuizGame.currentState);
		// Right scrolls help down and Left scrolls it back to the top, 0.
		Host.key(Host.RIGHT);
		assertTrue((Integer) Host.field(QuizGame.instance, "scrollY") > 0);
		Host.key(Host.LEFT);
		assertEquals(0, Host.field(QuizGame.instance, "scrollY"));
		Host.key(Host.SOFT_RIGHT);
	}

	@Test
	public void aboutShowsTheChannelTextAndGoesBack() {
		Host.menuTo(4);
		Host.key(Host.FIRE);
		assertEquals(12, QuizGame.currentState);
		Host.frames(2);
		// The about lines are channelId split at its newlines, read after two frames so they have
		// been wrapped.
		assertArrayEquals(SmsUnlockPage.channelId.split("\n"), (String[]) Host.field(QuizGame.instance, "wrappedCredits"));
		Host.key(Host.RIGHT);
		assertTrue((Integer) Host.field(QuizGame.instance, "scrollY") > 0);
		Host.key(Host.SOFT_RIGHT);
	}

	@Test
	public void soundSettingsToggleMusicAndEffectsThenGoBack() {
		Host.menuTo(3);
		Host.key(Host.FIRE);
		assertEquals(20, QuizGame.currentState);
		// Fire sets music and effects to 50 each, and tapping widget 0 sets both to 0.
		Host.key(Host.FIRE);
		assertEquals(50, MusicPlayer.musicLevel);
		assertEquals(50, MusicPlayer.effectLevel);
		Host.tap((UiButton) UiButton.widgets.elementAt(0));
		assertEquals(0, MusicPlayer.musicLevel);
		assertEquals(0, MusicPlayer.effectLevel);
		Host.key(Host.SOFT_LEFT);
	}
}
