/*
 * Shows the board's settings in a form and, on OK, writes them back to the board canvas, then
 * rebuilds its glyphs and returns to it. The two time fields are set uneditable, so parsing them
 * yields the board's own values. For both choice groups, index 0 maps to true.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class OptionsForm extends Form implements CommandListener {
	public Command okCommand;
	public TextField lengthField, incrementField;
	public ChoiceGroup soundGroup, blackGroup;
	public Display display;
	public Displayable previousScreen;
	public BoardCanvas board;

	public OptionsForm(Display display, Displayable previousScreen) {
		super("Options");
		this.display = display;
		this.previousScreen = previousScreen;
		// previousScreen must be a BoardCanvas, or this cast fails.
		this.board = (BoardCanvas) previousScreen;
		this.lengthField = new TextField("Length (min)", board.defaultMinutes
				+ "", 5, TextField.ANY);
		// time limits are read-only in the demo version
		lengthField.setConstraints(TextField.UNEDITABLE);
		append(this.lengthField);
		this.incrementField = new TextField("Increment (sec)",
				this.board.incrementSeconds + "", 5, TextField.ANY);
		this.incrementField.setConstraints(TextField.UNEDITABLE);
		append(this.incrementField);
		this.soundGroup = new ChoiceGroup("Sound", Choice.EXCLUSIVE);
		this.soundGroup.append("On", null);
		this.soundGroup.append("Off", null);
		if (this.board.soundOn) {
			this.soundGroup.setSelectedIndex(0, true);
		} else {
			this.soundGroup.setSelectedIndex(1, true);
		}
		append(this.soundGroup);
		this.blackGroup = new ChoiceGroup("Black clock", Choice.EXCLUSIVE);
		this.blackGroup.append("Upside down", null);
		this.blackGroup.append("Normal", null);
		if (this.board.blackUpsideDown) {
			this.blackGroup.setSelectedIndex(0, true);
		} else {
			this.blackGroup.setSelectedIndex(1, true);
		}
		append(this.blackGroup);

		okCommand = new Command("OK", Command.OK, 0);
		addCommand(okCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			try {
				// If either number fails to parse, the catch skips the rest of this block, because
				// the minutes change is applied only after the increment parses.
				int minutes = Integer.parseInt(this.lengthField.getString().trim());
				this.board.incrementSeconds = Integer.parseInt(this.incrementField
						.getString().trim());
				// A new length resets both clocks to the full allowance, while an unchanged length
				// leaves the current times alone.
				if (minutes != this.board.defaultMinutes) {
					this.board.defaultMinutes = minutes;
					this.board.bottomTimeMs = this.board.defaultMinutes * 60
							* 1000;
					this.board.topTimeMs = this.board.bottomTimeMs;
				}
			} catch (Exception e) {
			}
			// The choices are applied even when the numbers failed to parse.
			this.board.soundOn = this.soundGroup.isSelected(0);
			this.board.blackUpsideDown = this.blackGroup.isSelected(0);
		}
		// This runs for any command, so a changed upside-down choice shows in the redrawn glyphs
		// before the board returns.
		this.board.buildImages();
		this.display.setCurrent(this.previousScreen);
	}
}
