import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save and load, and the record layouts they rest on. */
public class SaveLoadTest {
	private static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void aSavedSlotLoadsBackFromTheMainMenu() throws Exception {
		QuizScreen board = Host.startToBoard();
		Host.roll(board, 6);
		Host.waitFor(() -> board.mode == 5);
		Host.key('1');
		Host.waitFor(() -> board.mode == -3);
		short[] items = QuizGame.propOwned.clone();

		// save into the second slot
		Host.key(Host.SOFT_LEFT);
		Host.key(Host.LEFT);
		Host.key(Host.FIRE);
		assertEquals(7, QuizGame.currentState);
		Host.key(Host.LEFT);
		Host.key(Host.FIRE);
		UiButton[] slots = (UiButton[]) Host.field(board, "saveSlots");
		assertEquals(0, Host.field(slots[1], "badge"));
		// wyh_all: a flag per slot, a grade byte only behind a recorded one
		assertArrayEquals(new byte[] { 0, 1, 1, 0 }, record("wyh_all"));
		// the slot: difficulty, unlocked level, nine scores, six item counts
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.write(new byte[11]);
		for (short count : items) {
			out.writeShort(count);
		}
		byte[] saved = record("wyh_player1");
		assertArrayEquals(expected.toByteArray(), saved);
		// a used slot is not written again in the same game
		QuizGame.savedScores[0] = 77;
		Host.key(Host.FIRE);
		assertArrayEquals(saved, record("wyh_player1"));

		// back to the main menu; what a later game changed is replaced by the load
		Host.key(Host.SOFT_RIGHT);
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		Host.key(Host.FIRE);
		Host.waitForMainMenu();
		QuizGame.difficulty = 1;
		QuizGame.unlockedLevel = 5;
		QuizGame.propOwned = new short[6];
		Host.menuTo(1);
		Host.key(Host.FIRE);
		assertEquals(7, QuizGame.currentState);
		Host.key(Host.LEFT);
		Host.key(Host.LEFT);
		Host.key(Host.FIRE);
		assertEquals(7, QuizGame.currentState);
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertEquals(3, QuizGame.currentState);
		assertEquals(0, QuizGame.difficulty);
		assertEquals(0, QuizGame.unlockedLevel);
		assertEquals(0, QuizGame.savedScores[0]);
		assertArrayEquals(items, QuizGame.propOwned);
		Host.key(Host.SOFT_RIGHT);
		assertEquals(0, QuizGame.currentState);
	}
}
