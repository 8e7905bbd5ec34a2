import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The emulator's player closes after playing once, so Sound Off is tried first, in a JVM of its own. */
public class SoundTest extends HostDriver {

	@Test
	public void aMovePlaysTheMoversSoundOnlyWithSoundOn() {
		Vector<String> played = new Vector<String>();
		PlayerListener listener = (player, event, data) -> {
			if (PlayerListener.END_OF_MEDIA.equals(event)) {
				// Any player other than the drip player counts as the move sound.
				played.add(player == board().dripPlayer ? "drip" : "move");
			}
		};
		board().dripPlayer.addPlayerListener(listener);
		board().movePlayer.addPlayerListener(listener);

		chooseSound(1);
		startClock();
		pressKey();
		waitFor(() -> !board().bottomTurn);
		pressKey();
		waitFor(() -> board().bottomTurn);
		// Gives a wrongly started sound time to reach its end and be recorded.
		sleep(500);
		assertTrue(played.isEmpty());

		chooseSound(0);
		pressKey();
		waitFor(() -> played.size() == 1);
		pressKey();
		waitFor(() -> played.size() == 2);
		// The bottom player's pass plays drip, and the top player's plays move.
		assertEquals(Arrays.asList("drip", "move"), played);
	}

	/** Index 0 is On and 1 is Off. */
	private static void chooseSound(int index) {
		openOptions().soundGroup.setSelectedIndex(index, true);
		chooseOk();
	}
}
