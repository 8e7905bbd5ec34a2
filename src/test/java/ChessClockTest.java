/*
 * Drives the one running ChessClock MIDlet through HostDriver's emulator, one test per behaviour:
 * starting and passing the move, Pause and Continue, Restart, the Options form, the About alert
 * and the demo notice. All tests share one MIDlet in one JVM, so the before-each step first brings
 * the board back to its intro state. Timing is checked by reading the board's millisecond fields
 * after fixed sleeps, or through waitFor, which polls every 20 ms and fails after five seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** One test a job of the running MIDlet; Exit and the sounds have classes of their own. */
public class ChessClockTest extends HostDriver {

	/** Each test starts from the intro with the clocks set, as Restart leaves them. */
	@Before
	public void backToIntro() {
		// Continue is tried first so that a test that ended paused resumes before Restart resets
		// both clocks. If neither command is offered, nothing is chosen.
		if (labels().contains("Continue")) {
			choose("Continue");
		}
		if (labels().contains("Restart")) {
			choose("Restart");
		}
	}

	@Test
	public void launchShowsBothClocksAndTheIntroCommands() {
		assertSame(board(), display.getCurrent());
		// 240000 ms is four minutes, matching the "4" that the options test reads from the length
		// field.
		assertEquals(240000, board().bottomTimeMs);
		assertEquals(240000, board().topTimeMs);
		assertTrue(board().blackUpsideDown);
		assertTrue(labels().containsAll(Arrays.asList("Options", "About", "Exit")));
		assertFalse(labels().contains("Pause"));
	}

	@Test
	public void firstKeyStartsTheBottomClock() {
		startClock();
		// Only the bottom clock runs before the first move, so after 400 ms the top clock must
		// still be full.
		sleep(400);
		assertEquals(240000, board().topTimeMs);
		assertTrue(labels().containsAll(Arrays.asList("Pause", "Restart")));
	}

	@Test
	public void keyWhileRunningPassesTheMove() {
		startClock();
		pressKey();
		// The second key passes the move, so the top clock falls and the bottom one must then stay
		// frozen.
		waitFor(() -> board().topTimeMs < 240000);
		assertFalse(board().bottomTurn);
		int bottom = board().bottomTimeMs;
		sleep(400);
		assertEquals(bottom, board().bottomTimeMs);
	}

	@Test
	public void pauseStopsBothClocksAndKeysUntilContinue() {
		startClock();
		choose("Pause");
		sleep(400);
		int bottom = board().bottomTimeMs;
		// A key while paused must neither move the clocks nor hand over the turn.
		pressKey();
		sleep(700);
		assertEquals(bottom, board().bottomTimeMs);
		assertEquals(240000, board().topTimeMs);
		assertTrue(board().bottomTurn);
		choose("Continue");
		waitFor(() -> board().bottomTimeMs < bottom);
		// Pause and Continue within one tick leave one timer thread.
		Thread timer = board().timerThread;
		choose("Pause");
		choose("Continue");
		waitFor(() -> !timer.isAlive());
	}

	@Test
	public void restartSetsBothClocksBackAndReturnsToTheIntro() {
		startClock();
		// Restart and a key within one tick leave one timer thread.
		Thread timer = board().timerThread;
		choose("Restart");
		pressKey();
		waitFor(() -> !timer.isAlive());
		// The key after Restart started the bottom clock again, so this one passes the move and
		// the top clock begins to fall.
		pressKey();
		waitFor(() -> board().topTimeMs < 240000);
		choose("Restart");
		sleep(400);
		assertEquals(240000, board().bottomTimeMs);
		assertEquals(240000, board().topTimeMs);
		assertTrue(board().bottomTurn);
		assertFalse(labels().contains("Pause"));
		assertFalse(labels().contains("Restart"));
	}

	/** OK applies sound and orientation; an unparsable length leaves the times alone. */
	@Test
	public void optionsApplySoundAndOrientationAndKeepTheTimes() {
		startClock();
		choose("Pause");
		sleep(400);
		int bottom = board().bottomTimeMs;

		OptionsForm form = openOptions();
		assertEquals("4", form.lengthField.getString());
		assertEquals("0", form.incrementField.getString());
		assertTrue((form.lengthField.getConstraints() & TextField.UNEDITABLE) != 0);
		assertTrue((form.incrementField.getConstraints() & TextField.UNEDITABLE) != 0);
		form.soundGroup.setSelectedIndex(1, true);
		form.blackGroup.setSelectedIndex(1, true);
		// Changing the orientation must rebuild the top digit images, so the old array is kept to
		// compare identity.
		Image[] topDigits = board().topDigits;
		chooseOk();
		assertFalse(board().soundOn);
		assertFalse(board().blackUpsideDown);
		assertNotSame(topDigits, board().topDigits);
		assertEquals(bottom, board().bottomTimeMs);
		assertEquals(240000, board().topTimeMs);

		form = openOptions();
		form.lengthField.setString("");
		form.soundGroup.setSelectedIndex(0, true);
		form.blackGroup.setSelectedIndex(0, true);
		chooseOk();
		assertTrue(board().soundOn);
		assertTrue(board().blackUpsideDown);
		assertEquals(bottom, board().bottomTimeMs);
		assertEquals(240000, board().topTimeMs);
	}

	@Test
	public void aboutStaysUntilDismissed() {
		choose("About");
		Alert about = waitForAlert();
		assertEquals("About", about.getTitle());
		assertTrue(about.getString().startsWith("Chess Clock"));
		assertEquals(Alert.FOREVER, about.getTimeout());
		// With a FOREVER timeout the alert must still be current after half a second.
		sleep(500);
		assertSame(about, display.getCurrent());
		chooseOk();
	}

	@Test
	public void demoNoticeShowsAfterThreeMinutesOfRunning() {
		pressKey();
		// Setting the counter 300 ms short of 180000 ms, which is three minutes, shows the notice
		// almost at once instead of after three real minutes.
		board().demoElapsedMs = 179700;
		assertEquals("Demo version", waitForAlert().getTitle());
		chooseOk();
	}

	private static Alert waitForAlert() {
		// Fails after five seconds if no alert becomes current.
		waitFor(() -> display.getCurrent() instanceof Alert);
		return (Alert) display.getCurrent();
	}
}
