/*
 * Creates the board canvas along with the MIDlet, shows it on each start and drops the reference
 * on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChessClock extends MIDlet {
	public BoardCanvas board = new BoardCanvas(this);

	public void startApp() {
		Display.getDisplay(this).setCurrent(board);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		board = null;
	}
}
