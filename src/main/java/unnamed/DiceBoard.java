/*
 * Runs a five-dice game on a canvas where key presses mark dice, reroll them, move a cursor over
 * the score sheet and commit a score. The dice array, categories array, cursor, pendingScore and
 * rollsLeft are shared state that the key handlers change and paint reads. A turn rolls up to
 * three times, then the score previewed at the cursor is written into its slot and updateTotals
 * recomputes the sums. When every slot is filled, the statistics are updated and saved to a record
 * store, and the result screen waits for a key to start again.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.ds.yatch.Yatch;

public final class DiceBoard extends Canvas
{
	private Image background;
	private Image[] numberImages;
	private Image scoreImage;
	private Image[] diceImages;
	private String[] diceImagePaths = new String[]{"/void.png", "/d1.png", "/d2.png", "/d3.png", "/d4.png", "/d5.png", "/d6.png"};
	/**
	 * A positive value is a kept face; zero or negative means the die is rolled on the next
	 * reroll, and a negative value is drawn as the empty die.
	 */
	private int[] dice = new int[5]; // si es negativo => se vuelve a tirar
	private int rollsLeft = 0;
	private int cursor = 0;
	/**
	 * Score the cursor's slot would get with the current dice, or -1 when nothing is previewed.
	 */
	private int pendingScore = -1;
	private int maxRolls = 3;

	/**
	 * Scores by slot, -1 while unfilled; slots 6, 7 and 15 hold derived sums and are set to 0 on
	 * reset, so the cursor skips them.
	 */
	private int[] categories = new int[]{
		-1, -1, -1, -1, -1, -1, /* 0-5 */
		-1,                     /* subtotal */
		 -1,                     /* bonus */
		-1,-1,-1,-1,-1,-1,-1,   /* 8-14 */
		-1,                    /* total */
	};

	private Random random = new Random();
	private int gamesPlayed, totalScore, bestScore, lastScore;
	private boolean showingResults;


	private Yatch midlet;

	private void toggleHold(int idx) {
		// Marking is allowed only between rolls, not before the first roll and not after the last;
		// a previewed score is recomputed because the dice changed.
		if ((rollsLeft > 0) && (rollsLeft < maxRolls)) {
			dice[idx] = -dice[idx];
			if (pendingScore >= 0) pendingScore = scoreCategory(cursor);

			repaint();
		}

	}

	private boolean hasRerollableDice() {
		for (int i = 0; i < 5; i++) {
			if (dice[i] <= 0) return true;
		}

		return false;
	}

	private int rollDie() {
		int result = random.nextInt();
		if (result < 0) {
			// Using -(result + 1) keeps Integer.MIN_VALUE from overflowing, and -1 becomes 0.
			result = -(result + 1);
		}

		// Splits the nonnegative range into six bands with divisor 357913942, so 0 gives 1 and
		// Integer.MAX_VALUE gives 1 + 5 = 6.
		return 1 + result / (Integer.MAX_VALUE / 6 + 1);
	}

	private void rerollDice() {
		if ((rollsLeft > 0) && hasRerollableDice()) {
			rollsLeft--;

			for(int i = 0; i < 5; i++) {
				if (dice[i] <= 0) {
					dice[i] = rollDie();
				}
			}

			// The dice changed, so the preview is dropped and the cursor must be moved again to
			// pick a slot.
			pendingScore = -1;
			cursor = -1;

			repaint();
		}
	}

	private int countDice(int n) {
		int count = 0;
		if ((n < 1) || (n > 6)) return count;

		for (int i = 0; i < 5; i++) {
			if (dice[i] == n) count++;
		}

		return count;
	}

	private int sumDice() {
		int sum = 0;
		for( int i = 0; i < 5; i++) {
			// Skips dice that are marked or not yet rolled.
			if (dice[i] > 0) {
				sum += dice[i];
			}
		}

		return sum;
	}

	private int scoreCategory(int cat) {
		switch(cat) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return countDice(cat+1)*(cat+1);
		case 8:
			for (int i = 1; i < 7; i++) {
				if (countDice(i) >= 3) {
					return sumDice();
				}
			}

			return 0;
		case 9:
			for (int i = 1; i < 7; i++) {
				if (countDice(i) >= 4) {
					return sumDice();
				}
			}

			return 0;
		case 10:
			// Five of a kind also scores 25; a triple with a different pair scores 25, and a
			// triple without a pair returns 0 at once, since five dice cannot hold a second
			// triple.
			for (int i = 1; i < 7; i++) {
				if (countDice(i) == 5) {
					return 25;
				} else if (countDice(i) == 3) {
					for (int j = 1; j < 7; j++) {
						if (j != i && countDice(j) == 2) {
							return 25;
						}
					}
					return 0;
				}
			}

			return 0;
		case 11: {
			// Needs 2, 3, 4 and 5 exactly once and the fifth die to be 1 or 6, so 1-2-3-4-5 and
			// 2-3-4-5-6 both score 40.
			if (countDice(2) != 1 ||
				countDice(3) != 1 ||
				countDice(4) != 1 ||
				countDice(5) != 1)
				return 0;

			return (countDice(1) == 1 || countDice(6) == 1) ? 40 : 0;
		}
		case 12:
			// Any of the runs 1-4, 2-5 or 3-6 scores 30, whatever the fifth die shows.
			if (countDice(1) >= 1 &&
				countDice(2) >= 1 &&
				countDice(3) >= 1 &&
				countDice(4) >= 1) return 30;

			if (countDice(2) >= 1 &&
				countDice(3) >= 1 &&
				countDice(4) >= 1 &&
				countDice(5) >= 1) return 30;

			if (countDice(3) >= 1 &&
				countDice(4) >= 1 &&
				countDice(5) >= 1 &&
				countDice(6) >= 1) return 30;

			return 0;
		case 13:
			// If dice[0] is not a rolled face, countDice returns 0 and this scores 0.
			if (countDice(dice[0]) == 5) return 50;
			return 0;
		case 14:
			return sumDice();
		}

		return 0;
	}

	private void updateTotals() {
		int sum = 0;
		for (int i = 0; i < 6; i++) {
			if (categories[i] >= 0)
				sum += categories[i];
		}

		categories[6] = sum;

		// The bonus needs an upper subtotal of at least 63.
		if (sum > 62) {
			categories[7] = 35;
		} else {
			categories[7] = 0;
		}

		// Starting at 7 adds the bonus on top of the subtotal already in sum; a subtotal of 63
		// plus 35 plus 100 from the lower slots gives 198.
		for (int i = 7; i < 15; i++) {
			if (categories[i] >= 0)
				sum += categories[i];
		}

		categories[15] = sum;
	}

	private void commitScore() {
		// Committing needs a previewed score and every die kept, so marked dice block it.
		if (pendingScore < 0 || hasRerollableDice()) return;

		// hay puntaje pendiente y no hay dados para tirar...

		categories[cursor] = pendingScore;

		updateTotals();

		pendingScore = -1;
		cursor = -1;
		// Setting every die to -1 makes all five roll on the next reroll and draws them empty.
		for(int i = 0; i < 5; i++){ dice[i] = -1; }

		if (isGameFinished()) {
			int score = categories[15];

			if (bestScore < score) bestScore = score;
			lastScore = score;
			totalScore += score;
			gamesPlayed++;

			showingResults = true;

			saveScores();
		}

		rollsLeft = maxRolls;
		repaint();
	}

	private boolean isGameFinished() {
		for (int i = 0; i < 16; i++) {
			if (categories[i] < 0) return false;
		}
		return true;
	}

	private void moveCursor(int dir) {
		// Returns early on a full sheet, since the skip loop below would never stop.
		if (isGameFinished()) return;

		while (dir < 0) dir += 16;

		// With cursor -1 and dir 1 this yields slot 0.
		int newpos = (cursor + dir)%16;

		// el paso debe ser impar para recorrer todas las casillas
		if ((dir%2) == 0) {
			dir++;
		}

		// Steps over filled slots: from cursor -1 with dir 8, slot 7 holds the bonus, so with step
		// 9 the search moves to (7 + 9) % 16 = 0.
		while (categories[newpos] >= 0) {
			newpos = (newpos + dir)%16;
		}

		if (newpos != cursor) {
			cursor = newpos;

			if (categories[cursor] >= 0) {
				pendingScore = -1;
			} else {
				pendingScore = scoreCategory(cursor);
			}

			updateTotals();

			repaint();
		}
	}

	public final void keyPressed(int code) {
		// On the result screen code -12 exits and any other key starts a new game.
		if (showingResults) {
			if (code == -12) {
				midlet.exit();
			} else {
				showingResults = false;
				resetGame();
				repaint();
			}
			return;
		}

		// Each case pairs a raw device key code with a standard key.
		switch(code) {
		case -62:
		case 62:
			moveCursor(8);
			break;
		case -61:
		case 60:
			moveCursor(-8);
			break;
		case -60:
		case KEY_NUM9:
			moveCursor(1);
			break;
		case -59:
		case KEY_NUM7:
			moveCursor(-1);
			break;
		case -4:
		case KEY_POUND:
			commitScore();
			break;
		case -1:
		case KEY_NUM8:
			rerollDice();
			break;
		case KEY_NUM1:
			toggleHold(1);
			break;
		case KEY_NUM2:
			toggleHold(2);
			break;
		case KEY_NUM3:
			toggleHold(3);
			break;
		// Keys 4, 1, 2, 3 and 6 mark dice 0 to 4 in that order.
		case KEY_NUM4:
			toggleHold(0);
			break;
		case KEY_NUM6:
			toggleHold(4);
			break;
		}
	}

	public DiceBoard(Yatch midlet) throws IOException {
		this.midlet = midlet;
		this.background = Image.createImage("/tablero2.png");
		this.diceImages = new Image[7];
		this.numberImages = new Image[20];

		Image allNumbers = Image.createImage("/numeros.png");
		for(int i = 0; i < 20; i++) {
			// Cuts the strip into twenty 4x6 glyphs spaced 5 pixels apart; glyphs 0-9 and 10-19
			// are two digit sets chosen by the pal offset.
			numberImages[i] = Image.createImage(4, 6);
			numberImages[i].getGraphics().drawImage(allNumbers, -5*i, 0, 0);
		}

		for(int i = 0; i < 7; i++) {
			diceImages[i] = Image.createImage(diceImagePaths[i]);
		}

		this.scoreImage = Image.createImage("/scores.png");

		loadScores();

		resetGame();
		// The stored statistics show first, and the next key press starts a game.
		showingResults = true;
	}

	private void resetGame() {
		for (int i = 0; i < 16; i++) {
			categories[i] = -1;
		}

		categories[6] = 0;
		categories[7] = 0;
		categories[15] = 0;

		rollsLeft = maxRolls;
		cursor=-1;
		pendingScore = -1;

		for(int i = 0; i < 5; i++) {
			dice[i] = 0;
		}
	}

	private void drawNumber(Graphics g, int num, int x, int y, int digits, int pal) {
		// Draws right to left from the ones digit and stops when no digits remain, so 42 with
		// three digits puts 2 at x + 10 and 4 at x + 5, while 0 draws a single digit.
		for(int i = digits - 1; i >= 0; i--) {
			int digit = num%10;
			num/=10;

			g.drawImage(numberImages[pal + digit], x + 5*i, y, 0);


			if (num == 0) break;
		}
	}

    public final void paint(Graphics g) {
		g.drawImage(background, 0, 0, 0);

		for(int i = 0; i < 5; i++) {
			int drawNum = dice[i]; // Si es negativo se dibuja vacío.
			if (drawNum < 0) { drawNum = 0; }


		    g.drawImage(diceImages[drawNum], 2 + 19*i, 0, 0);
		}

		for(int i = 0; i < 16; i++) {
			// Even slots use the glyph set at 10 and odd slots the set at 0, alternating by row.
			int pal = 10*((i+1)%2);

			// Slots 0-7 fill the left column and slots 8-15 the right.
			int posY = 17 + 8*(i%8);
			int posX = 35+ 50 * (i/8);

			int value = categories[i];

			if (cursor == i) {
				g.setColor(0xFFFF00);
				g.drawRect(posX + 4, posY - 1, 9, 7);


				if (pendingScore >= 0) value = pendingScore;
			}

			if (value >=0) {
				this.drawNumber(g, value, posX, posY, 3, pal);
			}
		}

		if (rollsLeft > 0) {
			// Here rollsLeft is 1 to 3, so it indexes a digit glyph of set 0.
			g.drawImage(numberImages[rollsLeft], 96, 4, 0);
		}


		if(showingResults) {
			int avgScore = 0;

			if (gamesPlayed > 0) {
				// Rounds the mean to the nearest whole number: a total of 250 over 3 games gives
				// 503 / 6 = 83.
				avgScore = (2*totalScore + gamesPlayed)/(2*gamesPlayed);
			}

			g.drawImage(scoreImage, 24, 16, 0);

			drawNumber(g, lastScore, 64, 24, 3, 0);
			drawNumber(g, bestScore, 64, 36, 3, 0);
			drawNumber(g, avgScore, 64, 48, 3, 0);
		}
    }

    //***************************************************************************
    // Persistencia


    static private int ub(byte b) {
    	// Turns a signed byte into 0-255, so -1 becomes 255.
    	int res = b;
		if (res < 0) res = 256 + res;

		return res;
    }

	static private int multibyte(byte a, byte b) {
		// Joins two bytes, high byte first, into 0-65535.
		return (ub(a)<<8) | ub(b);
	}

    private void loadScores() {
		RecordStore recordStore = null;
		try {
	    	recordStore = RecordStore.openRecordStore("scores", true);

	    	byte[] data = recordStore.getRecord(1);

	    	// A missing or short record throws, and the catch then zeroes all statistics.
	    	gamesPlayed = multibyte(data.length > 9 ? data[9] : 0, data[0]);
	    	totalScore = (multibyte(data[1], data[2]) << 16) | multibyte(data[3], data[4]);
	    	bestScore = multibyte(data[5], data[6]);
	    	lastScore = multibyte(data[7], data[8]);

		} catch (Exception e) {
			gamesPlayed = totalScore = bestScore = lastScore = 0;
		} finally {
			closeScores(recordStore);
		}
    }

    static private void closeScores(RecordStore recordStore) {
		try {
			if (recordStore != null) recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
    }

    private void saveScores() {
		RecordStore recordStore = null;
    	try {
    		recordStore = RecordStore.openRecordStore("scores", true);
			// The layout is: byte 0 for games, bytes 1-4 for the total (big-endian), 5-6 for the
			// best score, 7-8 for the last score and 9 for the high byte of games. A record of 9
			// bytes, from before byte 9, is read with that byte as 0.
			byte[] data = new byte[10];

	    	data[0] = (byte)gamesPlayed;

	    	// Splits the total into four bytes, most significant first.
	    	data[1] = (byte)(totalScore/0x1000000);
	    	data[2] = (byte)((totalScore/0x10000) & 0xFF);
	    	data[3] = (byte)((totalScore/0x100) & 0xFF);
	    	data[4] = (byte)(totalScore & 0xFF);

	    	data[5] = (byte)(bestScore/0x100);
	    	data[6] = (byte)(bestScore & 0xFF);

	    	data[7] = (byte)(lastScore/0x100);
	    	data[8] = (byte)(lastScore & 0xFF);
	    	data[9] = (byte)(gamesPlayed/0x100);


	    	// The first save adds the record, which gets id 1 in a new store, and later saves
	    	// overwrite it.
	    	if (recordStore.getNumRecords() < 1) {
	    		recordStore.addRecord(data, 0, 10);
	    	} else {
	    		recordStore.setRecord(1, data, 0, 10);
	    	}

		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreNotOpenException e) {
		} catch (InvalidRecordIDException e) {
		} catch (RecordStoreException e) {
		} finally {
			// Failed writes are ignored, and the store is closed in every case.
			closeScores(recordStore);
		}
    }
}
