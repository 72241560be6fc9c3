/*
 * MIDlet entry point that, on start, builds the dice board canvas and shows it on the display; the
 * board calls exit to end the application.
 */
package org.ds.yatch;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.DiceBoard;

public class Yatch extends MIDlet
{
    private Display display;

    public Yatch() {
		this.display = Display.getDisplay(this);
    }

    public final void startApp() throws MIDletStateChangeException {
    	DiceBoard board;
		try {
			board = new DiceBoard(this);
		} catch (IOException e) {
			// If an image fails to load, no screen is shown.
			e.printStackTrace();
			return;
		}
        display.setCurrent(board);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        this.notifyDestroyed();
    }
}
