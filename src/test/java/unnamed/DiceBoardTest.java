/*
 * Starts the Yatch MIDlet in MicroEmulator's headless host and drives its DiceBoard screen with
 * key codes, then checks the board's state by reading and writing its fields through reflection.
 * Each test first waits for the board to become the current screen, and every key helper call
 * waits until the board has handled the keys before any field is read. setDice writes faces
 * straight into the board's dice array, so a test fixes the roll it scores. A positive face is
 * held and a negative one is marked for the next roll. The game statistics also go to the "scores"
 * record store, and the tests read them back from it after a restart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs Yatch in MicroEmulator's headless host, with a fresh memory record store for each test,
 * and plays it with key codes sent through the host.
 */
public class DiceBoardTest
{
	/**
	 * The screen under test; restart replaces it with the new MIDlet's board.
	 */
	private DiceBoard board;

	@Before
	public void start() throws Exception {
		// awaitBoard's instanceof check only matches when the board's class is the DiceBoard this
		// test loads, so the MIDlet is started with the system class loader.
		Headless.main(new String[]{"--appclassloader", "system", "org.ds.yatch.Yatch"});
		board = awaitBoard();
	}

	private static DiceBoard awaitBoard() throws InterruptedException {
		// Polls every 10 ms, 500 times, so it gives up after about five seconds.
		for (int i = 0; i < 500; i++) {
			Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
			if (current instanceof DiceBoard) return (DiceBoard) current;
			Thread.sleep(10);
		}
		throw new AssertionError("Yatch set no DiceBoard as the current screen");
	}

	/** Sends the keys through the host, which queues them, and waits until the board has taken them. */
	private void key(int... codes) throws InterruptedException {
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int code : codes) {
			access.keyPressed(code);
		}
		CountDownLatch taken = new CountDownLatch(1);
		// callSerially runs the latch after the key events already queued, so a count-down means
		// the board has handled them.
		access.getDisplay().callSerially(taken::countDown);
		assertTrue(taken.await(5, TimeUnit.SECONDS));
	}

	private Field field(String name) throws Exception {
		// getDeclaredField with setAccessible reads and writes fields of any access, which the
		// board does not expose otherwise.
		Field field = DiceBoard.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private Object get(String name) throws Exception {
		return field(name).get(board);
	}

	private int num(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	private int[] ints(String name) throws Exception {
		return (int[]) get(name);
	}

	private void setDice(int... faces) throws Exception {
		// Writes into the board's own array, so the new faces take effect without a roll; exactly
		// five values are copied.
		System.arraycopy(faces, 0, ints("dice"), 0, 5);
	}

	/** Sets the dice, steps the cursor with 9 onto the category and returns the score it shows. */
	private int scoreAt(int category, int... faces) throws Exception {
		setDice(faces);
		// With all thirteen open, coming back to the category the cursor is on takes thirteen
		// presses, which stays within the sixteen allowed.
		for (int i = 0; i < 16; i++) {
			key('9');
			if (num("cursor") == category) return num("pendingScore");
		}
		throw new AssertionError("cursor never reached category " + category);
	}

	private void commit(int category, int... faces) throws Exception {
		scoreAt(category, faces);
		key('#');
	}

	/** Starts a game and fills all thirteen categories with five dice of one face. */
	private void playGame(int face) throws Exception {
		key('5');
		// The other three slots, 6, 7 and 15, are derived and start at 0, as the new-game check
		// shows.
		int[] open = {0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 14};
		for (int i = 0; i < open.length; i++) {
			commit(open[i], face, face, face, face, face);
		}
	}

	private void assertStats(int games, int total, int best, int last) throws Exception {
		assertEquals(games, num("gamesPlayed"));
		assertEquals(total, num("totalScore"));
		assertEquals(best, num("bestScore"));
		assertEquals(last, num("lastScore"));
	}

	@Test
	public void startShowsResultsScreenWithEmptyStats() throws Exception {
		assertTrue(((Boolean) get("showingResults")).booleanValue());
		assertStats(0, 0, 0, 0);
	}

	@Test
	public void anyKeyOnResultsScreenStartsNewGame() throws Exception {
		key('5');
		assertFalse(((Boolean) get("showingResults")).booleanValue());
		// -1 marks an open category; slots 6, 7 and 15 hold computed values and start at 0.
		assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1, 0}, ints("categories"));
		assertEquals(3, num("rollsLeft"));
		assertArrayEquals(new int[5], ints("dice"));
	}

	@Test
	public void redKeyOnResultsScreenEndsMidlet() throws Exception {
		MIDlet yatch = MIDletBridge.getCurrentMIDlet();
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-12);
		for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(yatch) != null; i++) {
			Thread.sleep(10);
		}
		assertNull(MIDletBridge.getMIDletContext(yatch));
	}

	@Test
	public void rollRollsUnheldDiceAtMostThreeTimes() throws Exception {
		// The first roll draws Integer.MAX_VALUE, then MIN_VALUE, MIN_VALUE + 1 and so on.
		field("random").set(board, new Random() {
			// Overriding nextInt makes each roll draw a known sequence, including extreme and
			// negative values, and the faces must still land in 1 to 6.
			int next = Integer.MAX_VALUE;
			public int nextInt() { return next++; }
		});
		// 5 leaves the results screen and 8 makes the first roll.
		key('5', '8');
		assertEquals(2, num("rollsLeft"));
		for (int i = 0; i < 5; i++) assertTrue(ints("dice")[i] >= 1 && ints("dice")[i] <= 6);

		// After a roll every die is held, so nothing is left to roll.
		key(-1);
		assertEquals(2, num("rollsLeft"));

		// Only dice 0 and 2 are negative, so only they are rolled, and the other three keep their
		// faces.
		setDice(-1, 2, -1, 4, 5);
		key(-1);
		int[] dice = ints("dice");
		assertEquals(1, num("rollsLeft"));
		assertTrue(dice[0] >= 1 && dice[2] >= 1);
		assertArrayEquals(new int[]{2, 4, 5}, new int[]{dice[1], dice[3], dice[4]});

		setDice(-1, 2, 3, 4, 5);
		// This roll takes rollsLeft from 1 to 0, and the next press of 8 has no roll left, so die
		// 0 stays -1.
		key('8');
		setDice(-1, 2, 3, 4, 5);
		key('8');
		assertEquals(0, num("rollsLeft"));
		assertEquals(-1, ints("dice")[0]);
	}

	@Test
	public void holdKeysMarkDiceOnlyBetweenFirstAndLastRoll() throws Exception {
		key('5');
		setDice(-1, -1, -1, -1, -1);
		key('4');
		assertEquals("no hold before the first roll, as after a commit", -1, ints("dice")[0]);

		key('8');
		assertEquals(2, num("rollsLeft"));
		setDice(1, 2, 3, 4, 5);
		// Keys 4, 1, 2, 3 and 6 toggle dice 0 to 4 in that order, each without touching its
		// neighbour.
		int[] keys = {'4', '1', '2', '3', '6'};
		for (int i = 0; i < 5; i++) {
			key(keys[i]);
			assertEquals(-(i + 1), ints("dice")[i]);
			if (i < 4) assertEquals(i + 2, ints("dice")[i + 1]);
		}
		key('4');
		assertEquals("pressed again, the die is held", 1, ints("dice")[0]);

		// The roll leaves every die held, so 6 has to mark die 4 before the second roll can use up
		// the last one.
		key('8', '6', '8');
		assertEquals(0, num("rollsLeft"));
		int[] last = ints("dice").clone();
		key('1');
		assertArrayEquals("no hold after the last roll", last, ints("dice"));
	}

	@Test
	public void cursorStepsOneOrEightOntoOpenCategories() throws Exception {
		key('5', '8');
		setDice(3, 3, 3, 2, 2);
		// From cursor -1: 9 and -60 step forward one, 7 and -59 back one, 62 and -62 forward
		// eight, and 60 and -61 back eight. Going back from 0 wraps past the derived slot 15 to
		// 14.
		int[] codes = {'9', 62, 60, -62, -61, '7', -60, -59};
		int[] lands = {0, 8, 0, 8, 0, 14, 0, 14};
		for (int i = 0; i < codes.length; i++) {
			key(codes[i]);
			assertEquals("key " + codes[i], lands[i], num("cursor"));
		}
		assertEquals("chance shows the sum of the dice", 13, num("pendingScore"));
	}

	@Test
	public void cursorSkipsFilledCategories() throws Exception {
		key('5', '8');
		int[] categories = ints("categories");
		// Filling slots 1 and 2 makes two presses of 9 go from 0 to 3.
		categories[1] = categories[2] = categories[8] = 0;
		key('9', '9');
		assertEquals(3, num("cursor"));
		key('7');
		assertEquals(0, num("cursor"));
		key(62);
		assertEquals("8 and 1 are taken, so steps of 9 go on to 10", 10, num("cursor"));
	}

	@Test
	public void commitWritesScoreOnlyWhenNoDieIsMarked() throws Exception {
		key('5', '8');
		// Category 4 counts the held 5s only, so two 5s give 10 while the marked -5 does not
		// count.
		assertEquals(10, scoreAt(4, 5, 5, 2, 2, -5));
		key('#');
		assertEquals("a marked die blocks the commit", -1, ints("categories")[4]);

		// 6 holds the fifth die again, and -4 then commits as # does.
		key('6', -4);
		int[] categories = ints("categories");
		assertEquals("the die held again counts", 15, categories[4]);
		assertEquals("subtotal", 15, categories[6]);
		assertEquals("total", 15, categories[15]);
		// After a commit every die is marked and the cursor is reset, as before the first roll.
		assertArrayEquals(new int[]{-1, -1, -1, -1, -1}, ints("dice"));
		assertEquals(3, num("rollsLeft"));
		assertEquals(-1, num("cursor"));
	}

	@Test
	public void bonusNeedsSixtyThreeInUpperSection() throws Exception {
		key('5');
		int[] categories = ints("categories");
		// Slots 1 to 5 sum to 60 and chance holds 20, and the same array reference sees every
		// later commit.
		categories[1] = 6; categories[2] = 9; categories[3] = 12; categories[4] = 15; categories[5] = 18;
		categories[14] = 20;
		// Two 1s make the upper section 62, one short of the bonus, so the total is 62 + 20.
		commit(0, 1, 1, 2, 2, 2);
		assertEquals(62, categories[6]);
		assertEquals(0, categories[7]);
		assertEquals(82, categories[15]);

		// Reopening slot 0 lets three 1s raise the upper section to 63, which earns 35.
		categories[0] = -1;
		commit(0, 1, 1, 1, 2, 2);
		assertEquals(63, categories[6]);
		assertEquals(35, categories[7]);
		assertEquals(63 + 35 + 20, categories[15]);
	}

	@Test
	public void lastCategoryEndsGameAndSavesStats() throws Exception {
		// Five 6s: 30 in sixes, 30 + 30 in the kinds, 25 full house, 50 yacht, 30 chance.
		playGame(6);
		assertTrue(((Boolean) get("showingResults")).booleanValue());
		assertStats(1, 195, 195, 195);

		// The open count is shared with the board's handle, so this handle stays open if the board
		// leaves the store open after saving.
		RecordStore store = RecordStore.openRecordStore("scores", false);
		store.closeRecordStore();
		// Five 1s: 5 in ones, 5 + 5 in the kinds, 25 full house, 50 yacht, 5 chance.
		playGame(1);
		// 290 is 195 + 95; best keeps the first game's 195, and last is the second game's 95.
		assertStats(2, 290, 195, 95);
		assertClosed(store);
		byte[] record = RecordStore.openRecordStore("scores", false).getRecord(1);
		// Record 1 must hold exactly these ten bytes for the stats asserted above.
		assertArrayEquals(new byte[]{2, 0, 0, 1, 34, 0, (byte) 195, 0, 95, 0}, record);
	}

	private static void assertClosed(RecordStore store) throws Exception {
		try {
			// getNumRecords on a closed store throws RecordStoreNotOpenException, so reaching the
			// catch means the store was closed.
			store.getNumRecords();
			throw new AssertionError("the record store was left open");
		} catch (RecordStoreNotOpenException e) {
		}
	}

	private void restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// The old board may still be current for a moment, so the new one must differ from it.
		DiceBoard first = board;
		board = awaitBoard();
		assertTrue(board != first);
	}

	@Test
	public void laterStartReadsStatsBack() throws Exception {
		// With 255 games before this one, the saved count of 256 no longer fits in one byte.
		field("gamesPlayed").setInt(board, 255);
		playGame(6);
		RecordStore store = RecordStore.openRecordStore("scores", false);
		store.closeRecordStore();
		restart();
		assertStats(256, 195, 195, 195);
		assertClosed(store);

		// A record of 9 bytes, without the high byte of games.
		byte[] old = {2, 0, 0, 1, 34, 0, (byte) 195, 0, 95};
		// The record store lasts across restart within a test, so the new MIDlet reads this
		// shorter record.
		RecordStore.openRecordStore("scores", false).setRecord(1, old, 0, 9);
		restart();
		assertStats(2, 290, 195, 95);
	}

	@Test
	public void kindsAndChanceScoreSumOfAllDice() throws Exception {
		key('5', '8');
		// Three of a kind scores the sum of all five dice, here 2+2+2+5+6 = 17, and 0 without
		// three alike.
		assertEquals(17, scoreAt(8, 2, 2, 2, 5, 6));
		assertEquals(0, scoreAt(8, 2, 2, 5, 5, 6));
		assertEquals(18, scoreAt(9, 3, 3, 3, 3, 6));
		assertEquals(0, scoreAt(9, 3, 3, 3, 6, 6));
		assertEquals(50, scoreAt(13, 5, 5, 5, 5, 5));
		assertEquals(0, scoreAt(13, 5, 5, 5, 5, 4));
		assertEquals(16, scoreAt(14, 1, 2, 3, 4, 6));
	}

	@Test
	public void fullHouseTakesThreeAndTwoOrFiveOfAKind() throws Exception {
		key('5', '8');
		// Five of a kind counts as a full house, while four and one does not.
		assertEquals(25, scoreAt(10, 2, 3, 2, 3, 3));
		assertEquals(25, scoreAt(10, 4, 4, 4, 4, 4));
		assertEquals(0, scoreAt(10, 2, 2, 3, 3, 4));
		assertEquals(0, scoreAt(10, 3, 3, 3, 3, 2));
	}

	@Test
	public void straightsScoreFortyAndThirty() throws Exception {
		key('5', '8');
		// Large straight needs five in a row, and small straight needs four in a row among the
		// five, in any order.
		assertEquals(40, scoreAt(11, 5, 4, 3, 2, 1));
		assertEquals(40, scoreAt(11, 2, 3, 4, 5, 6));
		assertEquals(0, scoreAt(11, 1, 2, 3, 4, 6));
		assertEquals(30, scoreAt(12, 1, 2, 3, 4, 6));
		assertEquals(30, scoreAt(12, 6, 3, 4, 5, 5));
		assertEquals(30, scoreAt(12, 2, 3, 4, 5, 6));
		assertEquals(0, scoreAt(12, 1, 2, 4, 5, 6));
	}
}
