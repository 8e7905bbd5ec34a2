import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet for the rest of the JVM, so it has a JVM of its own. */
public class ExitTest extends HostDriver {

	@Test
	public void exitEndsTheMidletAndTheHostTakesOver() {
		choose("Exit");
		// Exit counts as done once the MIDlet is no longer current in the host.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
