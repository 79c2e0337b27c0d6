import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound on: the title music and the effect of a right answer play, and the answer counts. */
public class SoundTest {
	@Test
	public void withSoundOnARightAnswerPlaysItsEffectAndCounts() {
		Host.startToMainMenu(true);
		assertTrue((Boolean) Host.field(GameCanvas.instance.titleMusic, "playing"));
		Host.key(Host.FIRE);
		Host.key(Host.FIRE);
		QuizGame test = QuizGame.instance;
		Host.key(Host.FIRE);
		Host.answer(test, true);
		assertEquals(1, test.correctCount);
		MusicPlayer[] effect = GameCanvas.instance.soundClips[1];
		assertTrue((Boolean) Host.field(effect[0], "playing") || (Boolean) Host.field(effect[1], "playing"));
	}
}
