/*
 * Runs a two-player countdown chess clock on a canvas split into a top half and a bottom half,
 * each showing a six-cell mmm:ss time drawn from glyph images built in memory. A key press in the
 * intro state starts a timer thread through setState. While running, that thread charges elapsed
 * time to the side whose turn it is and repaints. Each key press adds the increment to the mover,
 * plays a sound and passes the turn. Commands switch between the intro, running and pause states,
 * open the options form or show an alert, and the timer thread and the key handler share the time
 * fields, the turn flag and the state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class BoardCanvas extends Canvas implements CommandListener,
		Runnable {
	public MIDlet midlet;
	public Display display;
	public OptionsForm optionsForm;

	/**
	 * Glyphs are indexed 0 to 9 for digits, 11 for the colon and 12 for a highlight-coloured
	 * leading zero, all on the bottom half's colour; buildImages replaces the whole array.
	 */
	public Image bottomDigits[] = null;
	/**
	 * Same indexing as bottomDigits but on the top colour, and with segments swapped for a 180°
	 * turn when blackUpsideDown is set.
	 */
	public Image topDigits[] = null;
	/**
	 * Twelve frames of a clock-hand marker, one per 30° step, picked by animFrame.
	 */
	public Image bottomMarkers[] = null;
	public Image topMarkers[] = null;

	public int defaultMinutes = 4;
	public int incrementSeconds = 0;

	/**
	 * Remaining time in milliseconds; the timer can drive it below zero, which paint shows as
	 * 000:00.
	 */
	public int bottomTimeMs = 0;
	public int topTimeMs = 0;

	/**
	 * True while the bottom side is to move; the timer charges that side and the marker is drawn
	 * in its half.
	 */
	public boolean bottomTurn = true;

	public boolean soundOn = true;
	public boolean blackUpsideDown = true;

	/**
	 * Marker frame index from 0 to 11, advanced once per timer tick.
	 */
	public int animFrame = 0;

	/**
	 * The running loop exits as soon as this no longer refers to its own thread.
	 */
	public Thread timerThread = null;
	/**
	 * Running time summed over ticks; pause and restart leave it as is, and only the alert in run
	 * resets it.
	 */
	public int demoElapsedMs = 0;

	public Player dripPlayer = null;
	public Player movePlayer = null;

	public int marginX = 8;
	public int marginY = 10;
	public int gap = 4;
	public int canvasWidth, canvasHeight;
	public int digitHeight, digitWidth, markerSize;
	public int topColor = 0x50a0a0;
	public int bottomColor = 0x80ffff;
	public int highlightColor = 0x78c0c0;
	public Font font;

	private Command exitCommand = new Command("Exit", Command.EXIT, 5);
	private Command optionsCommand = new Command("Options", Command.SCREEN, 3);
	private Command restartCommand = new Command("Restart", Command.SCREEN, 2);
	private Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
	private Command aboutCommand = new Command("About", Command.SCREEN, 4);
	private Command continueCommand = new Command("Continue", Command.SCREEN, 1);

	public int state;
	private static final int INTRO_STATE = 0;
	private static final int RUNNING_STATE = 1;
	private static final int PAUSE_STATE = 2;

	/**
	 * Hand tip offsets scaled by 100 for twelve 30° steps: index k is about 100·sin(30k°) and
	 * 100·cos(30k°), so 0 points up, 3 points right and the hand turns clockwise.
	 */
	private final int[] xOffsets = { 0, 50, 87, 100, 87, 50, 0, -50, -87, -100, -87, -50 };
	private final int[] yOffsets = { 100, 87, 50, 0, -50, -87, -100, -87, -50,
			0, 50, 87 };

	/**
	 * Adding a command that is already present has no effect, so each state simply lists all of
	 * its commands. Entering RUNNING starts a new timer thread, which ends any older thread's loop.
	 * Any other state ends the thread's loop.
	 */
	private void setState(int state) {
		this.state = state;
		switch (this.state) {
		case INTRO_STATE:
			removeCommand(this.restartCommand);
			removeCommand(this.continueCommand);
			removeCommand(this.pauseCommand);
			addCommand(this.exitCommand);
			addCommand(this.aboutCommand);
			addCommand(this.optionsCommand);
			break;
		case RUNNING_STATE:
			removeCommand(this.continueCommand);
			addCommand(this.pauseCommand);
			addCommand(this.restartCommand);
			addCommand(this.exitCommand);
			addCommand(this.aboutCommand);
			addCommand(this.optionsCommand);
			buildImages();
			timerThread = new Thread(this);
			this.timerThread.start();
			break;
		case PAUSE_STATE:
			removeCommand(this.restartCommand);
			removeCommand(this.pauseCommand);
			addCommand(this.continueCommand);
			addCommand(this.exitCommand);
			addCommand(this.aboutCommand);
			addCommand(this.optionsCommand);
			break;
		}
	}

	public BoardCanvas(MIDlet midlet) {
		log("Board in");
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);

		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE);

		// Both sides start with the same allowance; 4 minutes gives 240000 ms.
		this.bottomTimeMs = defaultMinutes * 60 * 1000;
		this.topTimeMs = this.bottomTimeMs;

		// If a sound fails to load, its player stays null, and the start call in keyPressed then
		// throws and is caught there.
		try {
			this.dripPlayer = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/resource/drip.wav"), "audio/x-wav");
			this.movePlayer = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/resource/move.wav"), "audio/x-wav");
		} catch (IOException ioe) {
			logException(ioe);
		} catch (MediaException me) {
			logException(me);
		} catch (Exception e) {
			logException(e);
		}

		setState(INTRO_STATE);

		setCommandListener(this);

		// Size is read once here, and buildImages derives every glyph and marker size from these
		// two values.
		this.canvasWidth = getWidth();
		this.canvasHeight = getHeight();

		buildImages();

		log("Board out");
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.exitCommand) {
			this.midlet.notifyDestroyed();
		} else if (c == this.optionsCommand) {
			// A fresh form is built each time so it shows the current settings; the timer thread
			// keeps running behind it while the state is RUNNING.
			this.optionsForm = new OptionsForm(this.display, this);
			this.display.setCurrent(this.optionsForm);
		} else if (c == this.aboutCommand) {
			Alert aboutAlert = new Alert(
					"About",
					"Chess Clock for J2ME. Please visit www.chessclock.example for more information.",
					null, AlertType.INFO);
			// After the alert is dismissed the display goes back to this canvas.
			aboutAlert.setTimeout(Alert.FOREVER);
			this.display.setCurrent(aboutAlert);
		} else if (c == this.restartCommand) {
			// Both clocks return to the full allowance and the bottom side moves first; going to
			// INTRO makes the timer loop exit on its next check.
			this.bottomTimeMs = defaultMinutes * 60 * 1000;
			this.topTimeMs = this.bottomTimeMs;
			this.bottomTurn = true;
			setState(INTRO_STATE);
			repaint();
		} else if (c == this.pauseCommand) {
			// Leaving RUNNING ends the timer loop; Continue later starts a new thread.
			setState(PAUSE_STATE);
			repaint();
		} else if (c == this.continueCommand) {
			setState(RUNNING_STATE);
			repaint();
		}
	}

	public final void showNotify() {
	}

	public final void hideNotify() {
	}

	public final void paint(Graphics g) {
		try {
			g.setColor(this.topColor);
			// The top half takes rows 0 to h/2; the bottom fill runs past the canvas edge, which
			// the clip trims.
			g.fillRect(0, 0, this.canvasWidth, this.canvasHeight / 2);
			g.setColor(this.bottomColor);
			g.fillRect(0, this.canvasHeight / 2, this.canvasWidth,
					this.canvasHeight);

			// Zero or negative time is shown as all zeros rather than formatted.
			String bottomTime = "000:00";
			if (this.bottomTimeMs > 0) {
				bottomTime = formatTime(this.bottomTimeMs);
			}
			String topTime = "000:00";
			if (this.topTimeMs > 0) {
				topTime = formatTime(this.topTimeMs);
			}
			drawTime(g, topTime, false);
			drawTime(g, bottomTime, true);

			if (this.state == INTRO_STATE) {
				// The banner is centred vertically, with the font height plus 20 px of padding.
				int height = this.font.getHeight() + 20;
				int rectY = this.canvasHeight / 2 - height / 2;
				g.setColor(0xffffff);
				g.fillRect(0, rectY, this.canvasWidth, height);
				g.setColor(0);
				g.drawRect(0, rectY, this.canvasWidth, height);
				g.setFont(this.font);
				g.drawString("Press any key", 5, rectY + 5, Graphics.TOP
						| Graphics.LEFT);
			}
		} catch (Exception e) {
			logException(e);
		}
	}

	/**
	 * Minutes are padded to at least three digits and seconds to two, and leftover milliseconds
	 * are dropped; 245999 ms gives 4 minutes and 5 seconds, so 004:05.
	 */
	private static String formatTime(int timeMs) {
		int minutes = timeMs / (60 * 1000);
		int seconds = (timeMs % (60 * 1000)) / 1000;
		String minutesText = minutes + "";
		if (minutes < 10) {
			minutesText = "00" + minutesText;
		} else if (minutes < 100) {
			minutesText = "0" + minutesText;
		}
		String secondsText = seconds + "";
		if (seconds < 10) {
			secondsText = "0" + secondsText;
		}
		return minutesText + ":" + secondsText;
	}

	private void drawTime(Graphics g, String text, boolean bottom) {
		int y;
		if (bottom) {
			y = this.canvasHeight / 2 + marginY;
		} else {
			y = marginY;
		}
		// Each character maps to one glyph cell, spaced digitWidth plus gap apart.
		for (int i = 0; i < text.length(); i++) {
			String currentDigit = text.substring(i, i + 1);
			int digitNum;
			if (currentDigit.equals(":")) {
				digitNum = 11;
			} else if (currentDigit.equals("0")
					&& (i == 0 || (i == 1 && text.substring(0, 1).equals("0")))) {
				digitNum = 12;
			} else {
				digitNum = Integer.parseInt(currentDigit);
			}

			Image img = null;
			if (bottom) {
				img = this.bottomDigits[digitNum];
			} else {
				img = this.topDigits[digitNum];
			}

			// The upside-down top clock is laid out right to left, with cell i at column 5−i, so
			// together with the turned segments it reads correctly from the far side.
			if (!bottom && this.blackUpsideDown) {
				g.drawImage(img, this.marginX + (5 - i)
						* (this.digitWidth + this.gap), y, Graphics.TOP
						| Graphics.LEFT);
			} else {
				g.drawImage(img, this.marginX + i
						* (this.digitWidth + this.gap), y, Graphics.TOP
						| Graphics.LEFT);
			}
		}

		// The marker is centred over column 3, the colon cell of mmm:ss.
		if (bottom && this.bottomTurn) {
			Image img = this.bottomMarkers[this.animFrame];
			g.drawImage(img, this.marginX + 3 * (this.digitWidth + this.gap)
					+ this.digitWidth / 2 - markerSize / 2, y + this.digitHeight
					/ 2 - markerSize / 2, Graphics.TOP | Graphics.LEFT);
		}

		if (!bottom && !this.bottomTurn) {
			Image img = this.topMarkers[this.animFrame];
			// The mirrored layout puts the colon at column 5−3 = 2, while the normal layout keeps
			// it at 3.
			int column = 2;
			if (!blackUpsideDown) {
				column = 3;
			}
			g.drawImage(img, this.marginX + column * (this.digitWidth + this.gap)
					+ this.digitWidth / 2 - markerSize / 2, y + this.digitHeight
					/ 2 - markerSize / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void keyPressed(int keyCode) {
		// Any key in intro only starts the clock and does not pass the turn.
		if (this.state == INTRO_STATE) {
			setState(RUNNING_STATE);
			return;
		}

		if (this.state == PAUSE_STATE) {
			return;
		}

		// The side that was moving gets the increment before the turn flips; a 10 s increment adds
		// 10000 ms to the mover.
		if (this.bottomTurn) {
			this.bottomTimeMs += this.incrementSeconds * 1000;
			if (this.soundOn) {
				try {
					this.dripPlayer.start();
				} catch (Exception e) {
					logException(e);
				}
			}
		} else {
			this.topTimeMs += this.incrementSeconds * 1000;
			if (this.soundOn) {
				try {
					this.movePlayer.start();
				} catch (Exception e) {
					logException(e);
				}
			}
		}
		this.bottomTurn = !this.bottomTurn;
	}

	/**
	 * Each tick charges a fixed 300 ms to the side to move. The loop ends once state leaves
	 * RUNNING or a newer timer thread has been started.
	 */
	public final void run() {
		while (this.state == RUNNING_STATE && this.timerThread == Thread.currentThread()) {
			if (this.bottomTurn) {
				// Time is charged before sleeping, so the first 300 ms are taken as soon as the
				// thread starts.
				this.bottomTimeMs -= 300;
			} else {
				this.topTimeMs -= 300;
			}

			try {
				Thread.sleep(300);
			} catch (InterruptedException ex) {
			}

			// Twelve frames at 300 ms make one marker revolution every 3.6 s.
			this.animFrame++;
			if (this.animFrame == 12) {
				this.animFrame = 0;
			}

			repaint();

			this.demoElapsedMs += 300;

            // demo version check
            if (this.demoElapsedMs > 3*60*1000) {
                this.demoElapsedMs = 0;
                Alert demoAlert = new Alert("Demo version", "Please visit www.chessclock.example to get the full version of the chess clock. Setting the time limits is not enabled in this demo version.", null, AlertType.INFO);
                demoAlert.setTimeout(Alert.FOREVER);
                this.display.setCurrent(demoAlert);
            }
        }
    }

    /**
     * Six glyph columns sit between two margins. A width of 240 gives (240-16-24)/6 = 33, a height
     * of 320 gives 320/2-20 = 140 and a marker size of 31. This must be rerun after the orientation
     * changes.
     */
    public final void buildImages() {
        this.digitWidth = (canvasWidth-this.marginX*2-this.gap*6)/6;
        this.digitHeight = this.canvasHeight/2-2*marginY; 

    	this.bottomDigits = new Image[13];
    	this.topDigits = new Image[13];
    	for (int i = 0; i < 13; i++) {
    		this.bottomDigits[i] = Image.createImage(this.digitWidth, this.digitHeight);
                this.topDigits[i] = Image.createImage(this.digitWidth, this.digitHeight);
        }

        // Two pixels smaller than the glyph cell so the marker fits inside it.
        this.markerSize = Math.min(this.digitWidth, this.digitHeight)-2;
        
        this.bottomMarkers = new Image[12];
        this.topMarkers = new Image[12];
        for (int i = 0; i < 12; i++) {
        	this.bottomMarkers[i] = Image.createImage(markerSize, markerSize);
        	this.topMarkers[i] = Image.createImage(markerSize, markerSize);
        }

        //draw digits
        drawSegments(12, "123567", true);
        // Each string lists lit segments: 1 top, 2 upper left, 3 upper right, 4 middle, 5 lower
        // left, 6 lower right and 7 bottom; glyph 12 repeats zero's segments in the highlight
        // colour.
        drawSegments(0, "123567", true);
        drawSegments(1, "36", true);
        drawSegments(2, "13457", true);
        drawSegments(3, "13467", true);
        drawSegments(4, "2346", true);
        drawSegments(5, "12467", true);
        drawSegments(6, "124567", true);
        drawSegments(7, "136", true);
        drawSegments(8, "1234567", true);
        drawSegments(9, "123467", true);
        
        drawSegments(12, "123567", false);
        drawSegments(0, "123567", false);
        drawSegments(1, "36", false);
        drawSegments(2, "13457", false);
        drawSegments(3, "13467", false);
        drawSegments(4, "2346", false);
        drawSegments(5, "12467", false);
        drawSegments(6, "124567", false);
        drawSegments(7, "136", false);
        drawSegments(8, "1234567", false);
        drawSegments(9, "123467", false);
        
        //draw colons
        Graphics g = this.bottomDigits[11].getGraphics();
        g.setColor(this.bottomColor);
        g.fillRect(0, 0, this.digitWidth, this.digitHeight);
        g.setColor(0);
        g.fillRoundRect(this.digitWidth/2, this.digitHeight*3/4, 5, 5, 2, 2);
        g.fillRoundRect(this.digitWidth/2, this.digitHeight*1/4, 5, 5, 2, 2);

        g = this.topDigits[11].getGraphics();
        g.setColor(this.topColor);
        g.fillRect(0, 0, this.digitWidth, this.digitHeight);
        g.setColor(0);
        g.fillRoundRect(this.digitWidth/2, this.digitHeight*3/4, 5, 5, 2, 2);
        g.fillRoundRect(this.digitWidth/2, this.digitHeight*1/4, 5, 5, 2, 2);

        //draw markers
        for (int i = 0; i < this.bottomMarkers.length; i++) {
        	drawHand(i, true);
        	drawHand(i, false);
        }
    }

    private void drawSegments(int digit, String segments, boolean bottom) {
    	Image img;
    	if (bottom) {
    		img = this.bottomDigits[digit];
    	} else {
    		img = this.topDigits[digit];
    	}
        
        Graphics g = img.getGraphics();
        // Segment thickness is 2*dots with dots = 1 + width/10, so a 33 px cell gives dots of 4
        // and bars of 8 px.
        int dots = 1+img.getWidth()/10;
        int w = img.getWidth();
        int h = img.getHeight();
        if (bottom) {
        	g.setColor(bottomColor);
        } else {
        	g.setColor(topColor);
        }
        g.fillRect(0, 0, w, h);
        
        // Swapping 2↔6, 3↔5 and 1↔7 turns the digit by 180°; for example, the 136 for 7 becomes
        // 752, which lights the bottom bar and the left side.
        if (!bottom && this.blackUpsideDown) {
        	String rotatedSegments = "";
            for (int i = 0; i < segments.length(); i++) {
            	String currentNum = segments.substring(i, i+1);
                if (currentNum.equals("2")) {
                	rotatedSegments += "6";
                } else if (currentNum.equals("6")) {
                	rotatedSegments += "2";
                } else if (currentNum.equals("5")) {
                	rotatedSegments += "3";
                } else if (currentNum.equals("3")) {
                	rotatedSegments += "5";
                } else if (currentNum.equals("1")) {
                	rotatedSegments += "7";
                } else if (currentNum.equals("7")) {
                	rotatedSegments += "1";
                } else {
                	rotatedSegments += currentNum;
                }
            }
            segments = rotatedSegments;
        }
        
        g.setColor(0);
        // Glyph 12 is drawn in highlightColor instead of black.
        if (digit == 12) {
        	//leading zero
        	g.setColor(highlightColor);
        }
        
        // Vertical bars each span half the height and horizontal bars span the full width, so they
        // overlap at the corners.
        for (int i = 0; i < segments.length(); i++) {
        	String currentNum = segments.substring(i, i+1);
            int seg = Integer.parseInt(currentNum);

            switch (seg) {
            case 1:
                g.fillRoundRect(0, 0, w, 2*dots, dots, dots);
                break;
            case 2:
                g.fillRoundRect(0, 0, 2*dots, h/2, dots, dots);
                break;
            case 3:
                g.fillRoundRect(w-2*dots, 0, 2*dots, h/2, dots, dots);
                break;
            case 4:
                g.fillRoundRect(0, h/2-dots, w, 2*dots, dots, dots);
                break;
            case 5:
                g.fillRoundRect(0, h/2, 2*dots, h/2, dots, dots);
                break;
            case 6:
                g.fillRoundRect(w-2*dots, h/2, 2*dots, h/2, dots, dots);
                break;
            case 7:
                g.fillRoundRect(0, h-2*dots, w, 2*dots, dots, dots);
                break;
            }
        }
    }

    /**
     * The background matches the half the marker is drawn on: the bottom colour for the bottom
     * marker, the top colour otherwise.
     */
    private void drawHand(int angle, boolean bottom) {
    	Image img;
    	if (bottom) {
    		img = this.bottomMarkers[angle];
    	} else {
    		img = this.topMarkers[angle];
    	}
        
        Graphics g = img.getGraphics();
        if (bottom) {
        	g.setColor(this.bottomColor);
        } else {
        	g.setColor(this.topColor);
        }
        g.fillRect(0, 0, this.markerSize, this.markerSize);
        
        // With markerSize 31, half is 15, and angle 3 puts the tip at (15+14, 15) = (29, 15); y is
        // subtracted so that positive offsets point up.
        int half = this.markerSize/2;
        g.setColor(0xffffff);
        g.fillArc(0, 0, this.markerSize-1, this.markerSize-1, 0, 360);
        g.setColor(0);
        g.drawArc(0, 0, this.markerSize-1, this.markerSize-1, 0, 360);

        g.drawLine(half, half,
            half+(half-1)*this.xOffsets[angle]/100,
            half-(half-1)*this.yOffsets[angle]/100);
    }

    private static void log(String text) {
		System.out.println(text);
	}

	private static void logException(Exception e) {
		e.printStackTrace();
	}
}
