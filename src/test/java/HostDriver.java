import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts ChessClock in headless MicroEmulator, once per JVM, and drives it through the host's
 * display as the emulator's keys and menus do.
 */
public abstract class HostDriver {
	protected static ChessClock midlet;
	protected static DisplayAccess display;

	@BeforeClass
	public static void startMidlet() {
		// The system class loader loads the MIDlet with the tests' own classes, so the cast to
		// ChessClock below succeeds. Headless runs on its own thread so this one can poll.
		new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "ChessClock" })).start();
		// The display access is attached only after the MIDlet is current, so both are waited for.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ChessClock
				&& MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null);
		midlet = (ChessClock) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// Tests start from the board, which appears only after startApp.
		waitFor(() -> display.getCurrent() == midlet.board);
	}

	protected static BoardCanvas board() {
		return midlet.board;
	}

	protected static void pressKey() {
		// Any key passes the move; 5 stands for all of them.
		display.keyPressed(Canvas.KEY_NUM5);
	}

	/** The labels of the commands that the current screen offers. */
	protected static Vector<String> labels() {
		Vector<String> labels = new Vector<String>();
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			labels.add(((CommandUI) ui).getCommand().getLabel());
		}
		return labels;
	}

	/** Chooses the current screen's command with this label, as its menu does. */
	protected static void choose(String label) {
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				// Calls the listener as the menu would, with the current screen as source.
				display.commandAction(command, display.getCurrent());
				return;
			}
		}
		Assert.fail("no command " + label + " in " + labels());
	}

	/** The first key: the bottom clock starts to fall. */
	protected static void startClock() {
		pressKey();
		waitFor(() -> board().bottomTimeMs < 240000);
	}

	/** OK on the form or alert shown, which returns to the board. */
	protected static void chooseOk() {
		choose("OK");
		waitFor(() -> display.getCurrent() == board());
	}

	protected static OptionsForm openOptions() {
		choose("Options");
		waitFor(() -> display.getCurrent() instanceof OptionsForm);
		return (OptionsForm) display.getCurrent();
	}

	protected static void waitFor(BooleanSupplier condition) {
		// Every wait fails after 5 seconds, polling every 20 ms.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
