/*
 * Runs a 128x160 tile-clearing puzzle on a MIDP Canvas, driven by one thread that steps a state
 * machine in static fields about every 35 ms. Each state's update method draws into a shared back
 * buffer that paint later copies to the screen. The constructor starts the thread, whose first
 * state builds the buffer, then passes through a splash, font loading and the main menu. Play
 * fills a 9x9 board, clears connected same-type groups, collapses columns, and checks the clear
 * goal and the timer. A cleared level shows a portrait. Key callbacks only set flags, and the
 * frame loop and handlers clear them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field below is static and shared by all update methods, so only one instance is expected
 * to run the loop.
 */
public class Game extends Canvas implements Runnable {

	/**
	 * Minutes allowed per level, indexed by levelIndex 0..8; initBoard turns 4 minutes into
	 * 4*60*28+14 = 6734 ticks.
	 */
	public static int[] levelMinutes = { 4, 4, 4, 3, 3, 3, 3, 2, 2 };
	/**
	 * Share of the 81 tiles that must be cleared; 80 gives goalCount 81*80/100 = 64.
	 */
	public static int[] levelGoalPercents = { 80, 90, 100, 80, 90, 100, 80, 90, 100 };

	/**
	 * Set by hideNotify; while true, run neither updates nor repaints.
	 */
	public boolean paused;
	/**
	 * Set on any key release; after the next frame, run calls clearInput, so a press stays visible
	 * for at least one update.
	 */
	public boolean keyReleased = false;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean firePressed;

	public static int frameCount;
	/**
	 * Values: 0 init, 1 splash, 2 main menu, 3 level start, 4 play, 5 portrait, 6 load, -1 exit. 7
	 * marks a load failure, which setState keeps and updateState does not handle.
	 */
	public static int state;
	/**
	 * Sub-state of play: 2 intro box, 0 active board, 1 pause menu, 3 level won.
	 */
	public static int phase;
	public static int stateTimer;
	/**
	 * Which splashImages entry the splash is revealing, stepping 1 then 2 then 3, which ends the
	 * splash.
	 */
	public static int splashIndex;
	public static int level;
	public static int levelIndex;
	public static int timeLeft;
	public static int goalCount;

	public static int[] menuValues;
	/**
	 * Entries are Text.strings indexes, and updateMenu also reports the chosen entry as menuValue.
	 */
	public static final int[] mainMenuItems = { 2, 3, 4, 5 };
	/**
	 * The pause and level menus are run with startFromTwo, so their first two entries cannot be
	 * selected.
	 */
	public static final int[] pauseMenuItems = { 9, 15, 10, 11 };
	public static final int[] levelMenuItems = { 6, 15, 7, 8 };

	public static final String[] DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	/**
	 * Random.nextInt may be negative and Java's % keeps the dividend's sign, so a negative
	 * remainder is shifted up: -7 % 3 = -1, giving 2. The bound must be positive.
	 */
	public static int randomInt(int bound) {
		int result;
		if ((result = random.nextInt() % bound) < 0) {
			result += bound;
		}
		return result;
	}

	public final int maxWidth(String[] items) {
		int max = 0;
		for (int index = 0; index < items.length; index++) {
			int w;
			if ((w = textWidth(items[index])) > max) {
				max = w;
			}
		}
		return max;
	}

	/**
	 * Rebuilds the labels only when a different array is passed, so repeated calls each frame keep
	 * the cursor. If selected is not among the values, menuIndex keeps its old value.
	 */
	public static void setMenu(int[] menuValues, int selected) {
		if (Game.menuValues != menuValues) {
			scrollOffset = 0;
			menuItems = new String[menuValues.length];
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = Text.strings[menuValues[i]];
			}
			Game.menuValues = menuValues;
			for (int i = 0; i < Game.menuValues.length; i++) {
				if (Game.menuValues[i] == selected) {
					menuIndex = i;
				}
			}
		}
	}

	/**
	 * Reads menuValue before handleMenu moves the cursor, so a fire press checked by the caller
	 * acts on the entry that was highlighted at the start of the frame.
	 */
	public final void updateMenu(boolean startFromTwo) {
		menuValue = menuValues[menuIndex];
		handleMenu(-1, -1, startFromTwo);
	}

	/**
	 * Passing -1 for x and y lets drawMenu center the box. Cursor movement wraps between first and
	 * the last entry.
	 */
	public final void handleMenu(int x, int y, boolean startFromTwo) {
		int first = startFromTwo ? 2 : 0;
		drawMenu(menuItems, x, y, -1, -1, true, true);
		// "#" entries are separators and are skipped
		if (upPressed) {
			// Example: 4 entries with first 2 and index 2; up gives 1, which is below 2, so it
			// wraps to 3.
			do {
				if (--menuIndex < first) {
					menuIndex = menuItems.length - 1;
				}
			} while (menuItems[menuIndex].equals("#"));
			clearInput();
		}
		if (downPressed) {
			do {
				if (++menuIndex > menuItems.length - 1) {
					menuIndex = first;
				}
			} while (menuItems[menuIndex].equals("#"));
			clearInput();
		}
	}

	/**
	 * Fits as many 10-pixel lines as the screen height minus margins and 16 pixels allows (14 with
	 * zero margins). When not all lines fit, the box gains 8 pixels above and 18 below for the
	 * scroll markers.
	 */
	public final void drawScrollingText(String[] lines) {
		int avail = 160 - topMargin - bottomMargin - 12 - 4;
		int maxLines = avail / 10;
		int count;
		int boxHeight;
		if (lines.length > maxLines) {
			count = maxLines;
			boxHeight = 8 + (count - 1) * 10 + 18;
		} else {
			count = lines.length;
			boxHeight = 10 * count;
		}
		int y = topMargin + (160 - topMargin - bottomMargin - boxHeight) / 2;
		if (scrollOffset != 0) {
			// Image 9 marks lines hidden above the window.
			graphics.drawImage(basicBank.images[9], 59, y, 20);
		}
		if (lines.length > maxLines) {
			y += 8;
		}
		// A line starting with "[" sets a shared left edge that centers that line. Following lines
		// keep that edge until a "]" line, which draws blank and returns to centering each line on
		// its own.
		textX = 0;
		for (int l = 0; l < scrollOffset + count; l++) {
			String s;
			if ((s = lines[l]).startsWith("[")) {
				s = lines[l].substring(1);
				textX = (128 - textWidth(s)) / 2;
			}
			if (s.startsWith("]")) {
				s = "";
				textX = 0;
			}
			if (l >= scrollOffset) {
				if (textX != 0) {
					drawText(textX, y, s, 0);
				} else {
					drawText(0, y, s, 1);
				}
				y += 10;
			}
		}
		if (scrollOffset + maxLines < lines.length) {
			y += 2;
			// Image 8 marks lines hidden below the window.
			graphics.drawImage(basicBank.images[8], 59, y, 20);
		}
		if (upPressed && scrollOffset > 0) {
			scrollOffset--;
			clearInput();
		}
		// Scrolling stops once the last line is in the window, at offset lines.length - maxLines.
		if (downPressed && scrollOffset < lines.length - maxLines) {
			scrollOffset++;
			clearInput();
		}
	}

	/**
	 * Any of width, height, x or y given as -1 is computed. Example for 4 framed entries: height =
	 * 3*10 + 2*5 + 11 = 51.
	 */
	public final void drawMenu(String[] items, int x, int y, int width, int height, boolean selectable, boolean framed) {
		int pad = framed ? 5 : 0;
		int arrowW = fontBank.images[27].getWidth() - 3;
		if (width == -1) {
			width = maxWidth(items) + pad;
			if (selectable) {
				// Leaves room for the selection markers; glyphIndex maps '<' to 27 and '>' to 29,
				// the images drawn beside the chosen entry.
				width += arrowW * 4;
			}
		}
		if (height == -1) {
			height = (items.length - 1) * 10 + pad * 2 + 11;
		}
		if (x == -1) {
			x = (128 - width - pad * 2) / 2;
		}
		if (y == -1) {
			y = (160 - height - pad * 2 - topMargin - bottomMargin) / 2 + topMargin;
		}
		if (framed) {
			drawFrame(x, y, width, height, 0);
		}
		int itemX = x + pad;
		int itemY = y + pad * 2;
		for (int index = 0; index < items.length; index++) {
			// A "#" entry draws nothing but still takes a 10-pixel row.
			if (!items[index].equals("#")) {
				int itemWidth = textWidth(items[index]);
				int tx = itemX + (width - itemWidth) / 2;
				if (selectable && index == menuIndex) {
					graphics.drawImage(fontBank.images[27], tx - 4 - arrowW, itemY, 20);
					graphics.drawImage(fontBank.images[29], tx + itemWidth + 4 - 1, itemY, 20);
				}
				drawText(tx, itemY, items[index], 0);
			}
			itemY += 10;
		}
	}

	/**
	 * Fills the interior offset by 5, then rings it with border tiles: 0, 2, 5 and 7 at the
	 * corners, 1 and 6 along top and bottom, 3 and 4 along the sides. Flag bit 1 centers
	 * horizontally and bit 2 vertically, counting the 10 pixels of border.
	 */
	public static void drawFrame(int x, int y, int width, int height, int flags) {
		graphics.setColor(0x808294);
		if ((flags & 1) == 1) {
			x = (128 - width - 10) / 2;
		}
		if ((flags & 2) == 2) {
			y = (160 - height - 10) / 2;
		}
		Image[] tiles = basicBank.images;
		graphics.fillRect(x + 5, y + 5, width, height);
		width += 5;
		height += 5;
		for (int k = 1; k < width / 5; k++) {
			graphics.drawImage(tiles[1], x + k * 5, y, 20);
			graphics.drawImage(tiles[6], x + k * 5, y + height, 20);
		}
		graphics.drawImage(tiles[1], x + width - 5, y, 20);
		graphics.drawImage(tiles[6], x + width - 5, y + height, 20);
		for (int k = 1; k < height / 5; k++) {
			graphics.drawImage(tiles[3], x, y + k * 5, 20);
			graphics.drawImage(tiles[4], x + width, y + k * 5, 20);
		}
		graphics.drawImage(tiles[3], x, y + height - 5, 20);
		graphics.drawImage(tiles[4], x + width, y + height - 5, 20);
		graphics.drawImage(tiles[0], x, y, 20);
		graphics.drawImage(tiles[5], x, y + height, 20);
		graphics.drawImage(tiles[2], x + width, y, 20);
		graphics.drawImage(tiles[7], x + width, y + height, 20);
	}

	// Maps a character code to its glyph index in the font bank
	public static int glyphIndex(int code) {
		// Codes below 256 count from '!' (33), so 'A' (65) gives 32. Higher codes use their own
		// offset into the same bank. Spaces never reach here.
		if (code >= 256) {
			code -= 976;
		} else {
			code -= 33;
		}
		return code;
	}

	/**
	 * Each glyph advances its width minus 2 and a space advances 4. This must match drawText's
	 * advance, or centering goes wrong.
	 */
	public final int textWidth(String s) {
		int total = 0;
		for (int index = 0; index < s.length(); index++) {
			char ch;
			total += (ch = s.charAt(index)) != ' ' ? fontBank.images[glyphIndex(ch)].getWidth() - 2 : 4;
		}
		return total;
	}

	private int drawGlyph(int x, int y, int code) {
		int glyph = glyphIndex(code);
		graphics.drawImage(fontBank.images[glyph], x, y, 20);
		return fontBank.images[glyph].getWidth();
	}

	/**
	 * Flag bit 1 centers horizontally, bit 2 fixes y at 74, and bit 4 treats x as a right margin.
	 * Exactly 3 also draws a centered frame behind the text. Returns the text width.
	 */
	public final int drawText(int x, int y, String s, int flags) {
		int width = textWidth(s);
		if ((flags & 1) == 1) {
			x = (128 - width) / 2;
		}
		if ((flags & 2) == 2) {
			y = 74;
		}
		if ((flags & 4) == 4) {
			x = 128 - width - x;
		}
		if (flags == 3) {
			drawFrame(0, 0, width + 8, 22, 3);
			y++;
		}
		for (int index = 0; index < s.length(); index++) {
			char ch;
			x += (ch = s.charAt(index)) != ' ' ? drawGlyph(x, y, ch) - 2 : 4;
		}
		return width;
	}

	/**
	 * Emits digits from the most significant down and drops leading zeros unless pad is set.
	 * formatNumber(5, 2, true) gives "05", and formatNumber(0, 1, false) gives "". The value must
	 * lie in 0..10^digits-1 for the DIGITS lookup.
	 */
	public static String formatNumber(int value, int digits, boolean pad) {
		int started = 0;
		String s = "";
		int divisor = 1;
		for (int k = 0; k < digits - 1; k++) {
			divisor *= 10;
		}
		for (int k = 0; k < digits; k++) {
			int digit = value / divisor;
			value -= digit * divisor;
			divisor /= 10;
			if (digit != 0 || started != 0 || pad) {
				started = 1;
				s = new StringBuffer().append(s).append(DIGITS[digit]).toString();
			}
		}
		return s;
	}

	/**
	 * Splits str into textLines. start marks the current line's start and breakPos the last space
	 * at which the line still fits lineWidth. A '\n' forces a break, and at most 150 lines are
	 * held. The result is read by drawMenu and drawScrollingText.
	 */
	public final void wrapText(String str, int lineWidth) {
		int lines;
		int start;
		int cursor;
		int breakPos;
		String[] temp;
		temp = new String[150];
		lines = 0;
		breakPos = start = cursor = 0;
		while (cursor < str.length()) {
			if (str.charAt(cursor) == ' ') {
				if (textWidth(str.substring(start, cursor)) <= lineWidth) {
					breakPos = cursor;
				} else {
					// A single word wider than the line has no earlier space, so it is broken at
					// the current space instead.
					if (start == breakPos) {
						breakPos = cursor;
					}
					temp[lines++] = str.substring(start, breakPos);
					start = breakPos + 1;
					breakPos = cursor;
				}
			} else if (str.charAt(cursor) == '\n') {
				if (textWidth(str.substring(start, cursor)) <= lineWidth) {
					temp[lines++] = str.substring(start, cursor);
				} else {
					// When the text before a newline is too wide, it is split once, at the last
					// fitting space.
					temp[lines++] = str.substring(start, breakPos);
					temp[lines++] = str.substring(breakPos + 1, cursor);
				}
				start = cursor + 1;
				breakPos = cursor + 1;
			}
			cursor++;
		}
		// Text that does not end in a newline still has its last segment pending, and it is flushed
		// here.
		if (str.charAt(cursor - 1) != '\n') {
			if (textWidth(str.substring(start, cursor)) <= lineWidth) {
				temp[lines++] = str.substring(start, cursor);
			} else {
				temp[lines++] = str.substring(start, breakPos);
				temp[lines++] = str.substring(breakPos + 1, cursor);
			}
		}
		textLines = new String[lines];
		for (int k = 0; k < lines; k++) {
			textLines[k] = temp[k];
		}
		scrollOffset = 0;
		System.gc();
	}

	/**
	 * Reads "/name.bin": a one-byte count, then count int sizes, then each image's bytes in order,
	 * each decoded by Image.createImage. On an IOException the array returned may be partly
	 * filled, or null.
	 */
	public final Image[] loadImages(String name) {
		Image[] images = null;
		try {
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + name + ".bin"));
			byte count = stream.readByte();
			int[] sizes = new int[count];
			images = new Image[count];
			for (int i = 0; i < count; i++) {
				sizes[i] = stream.readInt();
			}
			for (int i = 0; i < count; i++) {
				byte[] data = new byte[sizes[i]];
				readFully(stream, data, 0);
				images[i] = Image.createImage(data, 0, sizes[i]);
			}
			stream.close();
		} catch (IOException e) {
		}
		return images;
	}

	/**
	 * Loops because one read may return fewer bytes than asked.
	 */
	public static void readFully(DataInputStream stream, byte[] data, int offset) {
		try {
			int read;
			do {
				read = stream.read(data, offset, data.length - offset);
				offset += read;
			} while (read != -1 && offset < data.length);
		} catch (IOException e) {
		}
	}

	public static void unloadImage(int index) {
		splashImages[index] = null;
	}

	/**
	 * A failed load sets state 7, which setState then keeps, so the loop stops updating.
	 */
	public final void loadSplashImage(int index) {
		try {
			splashImages[index] = Image.createImage("/" + ResourceTable.imageNames[index] + ".png");
		} catch (Exception e) {
			setState(7);
			System.out.println("Load error: " + ResourceTable.imageNames[index] + " (" + index + ")");
		}
	}

	/**
	 * Once state is 7, only -1 (exit) replaces it.
	 */
	public static void setState(int newState) {
		if (Game.state != 7 || newState == -1) {
			Game.state = newState;
		}
	}

	/**
	 * Each frame updates, paints and waits out the rest of 35 ms. The continue after wait skips
	 * Thread.yield. State -1 or any exception ends the loop and destroys the MIDlet.
	 */
	public void run() {
		for (frameCount = 0, setState(0);; frameCount++) {
			long startTime;
			try {
				if (state == -1) {
					break;
				}
				startTime = System.currentTimeMillis();
				if (!paused) {
					updateState();
					repaint();
					serviceRepaints();
					if (keyReleased) {
						clearInput();
					}
				}
				long elapsed;
				if ((elapsed = System.currentTimeMillis() - startTime) < 35) {
					// wait requires holding this object's monitor.
					synchronized (this) {
						wait(35 - elapsed);
						continue;
					}
				}
			} catch (Exception e) {
				break;
			}
			Thread.yield();
		}
		Main.midlet.destroyApp(true);
	}

	private void updateState() {
		switch (state) {
		case 0:
			initLoading();
			break;
		case 1:
			updateSplash();
			break;
		case 2:
			updateMainMenu();
			break;
		case 3:
			updateLevelStart();
			break;
		case 4:
			updatePlay();
			break;
		case 5:
			updateGirl();
			break;
		case 6:
			updateLoad();
		}
	}

	/**
	 * Loads the language file, ignoring failure, before starting the thread, since menus read
	 * Text.strings.
	 */
	public Game() {
		Display.getDisplay(Main.midlet).setCurrent(this);
		random = new Random();
		try {
			Text.load("/ru.lng");
		} catch (Exception e) {}
		this.setFullScreenMode(true);
		new Thread(this).start();
	}

	/**
	 * Every drawing call targets this 128x160 image through the shared graphics, which
	 * AnimationPlayer also uses; paint only copies it. The three splash images are loaded into
	 * slots 0..2.
	 */
	public final void initLoading() {
		backBuffer = Image.createImage(128, 160);
		graphics = backBuffer.getGraphics();
		AnimationPlayer.graphics = graphics;
		splashImages = new Image[3];
		for (int i = 0; i < 3; i++) {
			loadSplashImage(i);
		}
		splashIndex = 1;
		stateTimer = 0;
		setState(1);
	}

	/**
	 * Band i of 8 rows is revealed at ticks i..i+3, drawing rows 3-d and 4+d, where d = stateTimer
	 * - i, outward from the band's middle. The buffer is not cleared, so rows accumulate; the
	 * bottom band (152..159) completes at tick 22. Fire jumps past both images.
	 */
	public final void updateSplash() {
		if (stateTimer < 30) {
			for (int i = 0; i < stateTimer + 1; i++) {
				int y;
				if ((y = 3 - stateTimer + i) >= 0) {
					graphics.setClip(0, i * 8 + y, 128, 1);
					graphics.drawImage(splashImages[splashIndex], 0, 0, 20);
					graphics.setClip(0, i * 8 + 4 + stateTimer - i, 128, 1);
					graphics.drawImage(splashImages[splashIndex], 0, 0, 20);
				}
			}
		}
		if (firePressed) {
			stateTimer = 80;
			splashIndex = 2;
		}
		if (++stateTimer > 80) {
			clearInput();
			// splashIndex 3 means both splash images are shown, so they are freed before the menu
			// art loads.
			if (++splashIndex == 3) {
				for (int i = 0; i < 3; i++) {
					unloadImage(i);
				}
				System.gc();
				try {
					clockImage = Image.createImage("/clock.png");
					generalImage = Image.createImage("/general.png");
				} catch (Exception e) {
				}
				setState(6);
			}
			stateTimer = 0;
		}
	}

	/**
	 * menuState 1 is the main menu, 3 scrolling text, 4 a framed text box, and 5 the menu where 7
	 * exits and 8 returns.
	 */
	public final void updateMainMenu() {
		graphics.drawImage(generalImage, 0, 0, 20);
		if (menuState == 1) {
			updateMenu(false);
			if (!firePressed) {
				return;
			}
			if (menuValue == 2) {
				levelIndex = 0;
				stateTimer = 0;
				setState(3);
			} else if (menuValue == 3) {
				wrapText(Text.strings[1], 108);
				menuState = 3;
			} else if (menuValue == 4) {
				wrapText(Text.strings[0], 128);
				menuState = 4;
			} else if (menuValue == 5) {
				setMenu(levelMenuItems, 8);
				menuState = 5;
			}
		} else if (menuState == 3) {
			drawScrollingText(textLines);
			if (!firePressed)
				return;
			clearInput();
			menuState = 1;
			return;
		} else if (menuState == 4) {
			drawMenu(textLines, -1, -1, -1, -1, false, true);
			if (!firePressed)
				return;
			clearInput();
			menuState = 1;
			return;
		} else {
			if (menuState != 5) {
				return;
			}
			updateMenu(true);
			if (!firePressed) {
				return;
			}
			if (menuValue == 7) {
				setState(-1);
			} else if (menuValue == 8) {
				menuState = 1;
				setMenu(mainMenuItems, 5);
			}
		}
		clearInput();
	}

	/**
	 * The first tick only draws the title screen, so it appears before the next tick's loading
	 * work.
	 */
	public final void updateLevelStart() {
		if (stateTimer == 0) {
			drawTitle();
			stateTimer = 1;
			return;
		}
		level = levelIndex / 3;
		(generalBank = new FrameSet()).load("general", true, false);
		try {
			topImage = Image.createImage("/top.png");
		} catch (Exception e) {
		}
		board = new int[9][9];
		pieces = new AnimationPlayer[81];
		initBoard();
		phase = 2;
		setState(4);
	}

	/**
	 * First pass: in each column, from the bottom, a -1 cell pulls everything above it down one
	 * row, raises their target y by 12 and puts -2 on top. The scan then restarts at the bottom,
	 * stopping at -2 since all above is empty. Second pass: a column with an empty bottom is
	 * removed by shifting later columns left 12 pixels, and the last becomes -3.
	 */
	public static void clearRows() {
		for (int i = 0; i < 9; i++) {
			for (int j = 8; j != 0 && board[i][j] != -2; j--) {
				if (board[i][j] == -1) {
					for (int k = j; k >= 0; k--) {
						if (k != 0) {
							board[i][k] = board[i][k - 1];
							if (board[i][k] >= 0) {
								pieces[board[i][k]].targetY += 12;
							}
						} else {
							board[i][k] = -2;
						}
					}
					// Set to 9 so the loop's decrement restarts the scan at row 8.
					j = 9;
				}
			}
		}
		for (int i = 0; i != 8; i++) {
			if (board[i][8] == -3) {
				break;
			}
			if (board[i][8] < 0) {
				for (int j = 0; j < 9; j++) {
					for (int k = i; k < 9; k++) {
						if (k != 8) {
							board[k][j] = board[k + 1][j];
							if (board[k][j] >= 0) {
								pieces[board[k][j]].targetX -= 12;
							}
						} else {
							board[k][j] = -3;
						}
					}
				}
				// -1 makes the increment restart the scan at column 0, since the shifted-in column
				// may be empty too.
				i = -1;
			}
		}
	}

	/**
	 * Looks for any tile with a same-type orthogonal neighbour. It overwrites currentType as it
	 * goes.
	 */
	public final boolean hasMatch() {
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if (board[j][i] >= 0) {
					currentType = pieces[board[j][i]].sequenceId;
					if (hasNeighborOfType(j, i)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static int countPieces() {
		int count = 0;
		for (int j = 0; j < 9; j++) {
			for (int k = 0; k < 9; k++) {
				if (board[k][j] >= 0) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Compares against the shared currentType, which the caller must set first.
	 */
	public final boolean hasNeighborOfType(int x, int y) {
		if ((pieceTypeAt(x + 1, y) == currentType) || pieceTypeAt(x - 1, y) == currentType
				|| pieceTypeAt(x, y + 1) == currentType || pieceTypeAt(x, y - 1) == currentType) {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 outside the 9x9 grid and for cleared (-1), emptied (-2) or removed (-3) cells;
	 * otherwise the tile's sequenceId is its type.
	 */
	public static int pieceTypeAt(int x, int y) {
		if (x < 0 || y < 0 || x >= 9 || y >= 9 || board[x][y] < 0) {
			return -1;
		}
		return pieces[board[x][y]].sequenceId;
	}

	/**
	 * Switching the tile to sequence type+6 and marking the cell -1 stops the recursion from
	 * revisiting it. The recursion can be up to 81 deep.
	 */
	public final void floodFill(int x, int y) {
		if (pieceTypeAt(x, y) == currentType) {
			int index = board[x][y];
			pieces[index].setSequence(pieces[index].sequenceId + 6, false);
			board[x][y] = -1;
			floodFill(x, y - 1);
			floodFill(x, y + 1);
			floodFill(x - 1, y);
			floodFill(x + 1, y);
		}
	}

	/**
	 * Piece j+i*9 sits at column j, row i. Its target is (10+j*12, 32+i*12) and it starts there,
	 * with a random type in 0..level+2.
	 */
	public final void initBoard() {
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				int index = j + i * 9;
				pieces[index] = new AnimationPlayer();
				pieces[index].start(generalBank, randomInt(level + 3), false);
				pieces[index].targetX = 10 + j * 12;
				pieces[index].targetY = 32 + i * 12;
				pieces[index].originX = pieces[index].targetX;
				pieces[index].originY = pieces[index].targetY;
				board[j][i] = index;
			}
		}
		boardX = pieces[0].targetX;
		boardY = pieces[0].targetY;
		cursorX = 0;
		cursorY = 0;
		cursorCol = 0;
		cursorRow = 0;
		savedX = 0;
		savedY = 0;
		timeLeft = levelMinutes[levelIndex] * 60 * 28 + 14;
		goalCount = 81 * levelGoalPercents[levelIndex] / 100;
		progressWidth = 0;
		wrapText(new StringBuffer().append(Text.strings[13]).append(formatNumber(level + 1, 1, false)).append("-")
				.append(formatNumber((levelIndex % 3) + 1, 1, false)).append(Text.strings[29])
				.append(formatNumber(levelGoalPercents[levelIndex], 3, false)).append("%").append(Text.strings[30])
				.append(formatNumber(levelMinutes[levelIndex], 1, false)).append(Text.strings[31])
				.append(Text.strings[27]).toString(), 128);
	}

	/**
	 * Phase 0 animates and runs the board; stateTimer 0 is live play, 1 time up, 2 no moves, 3
	 * level won.
	 */
	public final void updatePlay() {
		graphics.drawImage(generalImage, 0, 0, 20);
		if (phase == 2) {
			drawMenu(textLines, -1, -1, -1, -1, false, true);
			if (firePressed) {
				clearInput();
				phase = 0;
				stateTimer = 0;
				progress = 0;
			}
		} else if (phase == 0) {
			for (int i = 0; i < 81; i++) {
				pieces[i].update();
				if (pieces[i].originY < pieces[i].targetY) {
					// dropSpeed grows 2 each frame and is reset to 1 after each clear, so falling
					// tiles speed up. Sliding left moves 6 pixels a frame.
					pieces[i].originY += dropSpeed;
					if (pieces[i].originY > pieces[i].targetY) {
						pieces[i].originY = pieces[i].targetY;
					}
				}
				if (pieces[i].originX > pieces[i].targetX) {
					pieces[i].originX -= 6;
					if (pieces[i].originX < pieces[i].targetX) {
						pieces[i].originX = pieces[i].targetX;
					}
				}
			}
			dropSpeed += 2;
			// cursorX and cursorY carry 8 fractional bits, hence the shift.
			graphics.drawImage(generalBank.images[25], boardX + (cursorX >> 8) + 3, boardY + (cursorY >> 8) + 6, 20);
			input: {
				if (stateTimer == 0) {
					if (leftPressed) {
						cursorCol--;
						if (cursorCol < 0) {
							cursorCol = 0;
						}
						clearInput();
					} else if (rightPressed) {
						cursorCol++;
						if (cursorCol >= 9) {
							cursorCol = 8;
						}
						clearInput();
					} else if (upPressed) {
						cursorRow--;
						if (cursorRow < 0) {
							cursorRow = 0;
						}
						clearInput();
					} else if (downPressed) {
						cursorRow++;
						if (cursorRow >= 9) {
							cursorRow = 8;
						}
						clearInput();
					} else if (firePressed && board[cursorCol][cursorRow] >= 0) {
						currentType = pieces[board[cursorCol][cursorRow]].sequenceId;
						// Types 6 and above are tiles already cleared.
						if (currentType < 6) {
							if (hasNeighborOfType(cursorCol, cursorRow)) {
								clearInput();
								floodFill(cursorCol, cursorRow);
								clearRows();
								dropSpeed = 1;
								// With no group left, the board cannot progress, and the level
								// restarts through stateTimer 2.
								if (!hasMatch()) {
									wrapText(new StringBuffer().append(Text.strings[33]).append(Text.strings[27])
											.toString(), 128);
									stateTimer = 2;
								}
							}
						}
					}
					timeLeft--;
					if (timeLeft == 0) {
						wrapText(new StringBuffer().append(Text.strings[26]).append(Text.strings[27]).toString(), 128);
						stateTimer = 1;
					}
					int remaining = 81 - countPieces();
					// progress bar target width (29 pixels at the goal), 16.16 fixed point
					progress = 1900544 / goalCount * remaining >> 16;
					// The shown bar grows one pixel per frame.
					if (progress != progressWidth) {
						progressWidth++;
					}
					if (remaining >= goalCount) {
						wrapText(new StringBuffer().append(Text.strings[13]).append(Text.strings[14])
								.append(Text.strings[27]).toString(), 128);
						progressWidth = 29;
						stateTimer = 3;
					}
				} else if (stateTimer == 3) {
					drawMenu(textLines, -1, -1, -1, -1, false, true);
					if (firePressed) {
						clearInput();
						phase = 3;
					}
				} else if (stateTimer == 1) {
					// Time up and no moves both rebuild the board with initBoard, replaying the
					// same level from its intro.
					drawMenu(textLines, -1, -1, -1, -1, false, true);
					if (!firePressed) {
						break input;
					}
					clearInput();
					initBoard();
					phase = 2;
				} else if (stateTimer == 2) {
					drawMenu(textLines, -1, -1, -1, -1, false, true);
					if (!firePressed) {
						break input;
					}
					clearInput();
					initBoard();
					phase = 2;
				}
			}
			graphics.drawImage(topImage, (128 - topImage.getWidth()) / 2, 0, 20);
			if (progress != 0 && phase != 2) {
				graphics.setColor(0xA6A4AB);
				graphics.drawLine(91, 4, 91 + progressWidth, 4);
				graphics.drawLine(91, 6, 91 + progressWidth, 6);
				graphics.setColor(0xECEAED);
				graphics.drawLine(91, 5, 91 + progressWidth, 5);
			}
			// Example: 6734 ticks is 240 seconds, shown as 04:00.
			int totalSeconds = timeLeft / 28;
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds % 60;
			drawText(19, 0, new StringBuffer().append(formatNumber(minutes, 2, true)).append(":").toString(), 0);
			drawText(34, 0, formatNumber(seconds, 2, true), 0);
		}
		// Eases a third of the remaining distance each frame. Integer division leaves it up to
		// 2/256 pixel short, where the step becomes 0.
		if (cursorX != cursorCol * 12 << 8) {
			cursorX += ((cursorCol * 12 << 8) - cursorX) / 3;
		}
		if (cursorY != cursorRow * 12 << 8) {
			cursorY += ((cursorRow * 12 << 8) - cursorY) / 3;
		}
		if (phase == 3) {
			stateTimer = 0;
			setState(5);
		}
		if (phase == 1) {
			// Pause menu: 11 goes to state 6 and on to the main menu, and 10 resumes.
			updateMenu(true);
			if (firePressed) {
				if (menuValue == 11) {
					stateTimer = 0;
					setState(6);
				} else if (menuValue == 10) {
					phase = 0;
				}
				clearInput();
			}
		}
	}

	/**
	 * Resets the clip, which the splash left as a one-pixel row.
	 */
	public static void drawTitle() {
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(generalImage, 0, 0, 20);
		graphics.drawImage(clockImage, (128 - clockImage.getWidth()) / 2, (160 - clockImage.getHeight()) / 2, 20);
	}

	/**
	 * Step 0 draws the title, step 1 frees the menu art and loads "girl" plus level+1, and step 2
	 * shows the portrait. Step 4 shows the final text after level 9.
	 */
	public final void updateGirl() {
		if (stateTimer == 0) {
			animTimer = 0;
			drawTitle();
			stateTimer = 1;
			return;
		} else if (stateTimer == 1) {
			generalImage = null;
			System.gc();
			portraitImages = loadImages(new StringBuffer().append("girl").append(level + 1).toString());
			stateTimer = 2;
			return;
		} else if (stateTimer == 2) {
			int width = portraitImages[1].getWidth();
			int height = portraitImages[1].getHeight();
			int x = (128 - width * 2) / 2;
			int y = (160 - height * 2) / 2;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(x - 2, y - 2, width * 2 + 3, height * 2 + 3);
			graphics.drawImage(portraitImages[0], x, y, 20);
			graphics.drawImage(portraitImages[1], x + width, y, 20);
			graphics.drawImage(portraitImages[2], x, y + height, 20);
			graphics.drawImage(portraitImages[3], x + width, y + height, 20);
			// levelIndex 4 gives 2 overlays. Bit 2 of animTimer hides one every other 4 frames,
			// and once animTimer stops at 30 that bit stays 1.
			int count = 3 - (levelIndex % 3) - (animTimer >> 2 & 1);
			for (int k = 0; k < count; k++) {
				// overlayOffsets holds six entries per level: x,y pairs for overlays 4, 5 and 6.
				graphics.drawImage(portraitImages[4 + k], x + ResourceTable.overlayOffsets[k * 2 + level * 6],
						y + ResourceTable.overlayOffsets[k * 2 + 1 + level * 6], 20);
			}
			if (animTimer >= 30) {
				if (firePressed) {
					clearInput();
					levelIndex++;
					for (int k = 0; k < 7; k++) {
						portraitImages[k] = null;
					}
					try {
						generalImage = Image.createImage("/general.png");
					} catch (Exception e) {
					}
					if (levelIndex == 9) {
						wrapText(Text.strings[17], 108);
						stateTimer = 4;
						return;
					}
					stateTimer = 0;
					setState(3);
				}
				return;
			}
			animTimer++;
		} else {
			if (stateTimer != 4)
				return;
			graphics.drawImage(generalImage, 0, 0, 20);
			drawMenu(textLines, -1, -1, -1, -1, false, true);
			if (firePressed) {
				clearInput();
				stateTimer = 0;
				setState(6);
			}
		}
	}

	/**
	 * The font and frame banks load only once, since fontBank stays set. The menu then opens on
	 * entry 2.
	 */
	public final void updateLoad() {
		if (stateTimer == 0) {
			drawTitle();
			stateTimer = 2;
			return;
		}
		System.gc();
		if (fontBank == null) {
			(fontBank = new FrameSet()).load("font", true, false);
			(basicBank = new FrameSet()).load("basic", true, false);
		}
		stateTimer = 0;
		setState(2);
		setMenu(mainMenuItems, 2);
		menuState = 1;
	}

	/**
	 * Nothing is drawn until initLoading creates the buffer. The screen is cleared black and the
	 * 128x160 buffer centered.
	 */
	public void paint(Graphics graphics) {
		if (backBuffer != null) {
			int width = this.getWidth();
			int height = this.getHeight();
			graphics.setClip(0, 0, width, height);
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, height);
			graphics.drawImage(backBuffer, (width - 128) / 2, (height - 160) / 2, 20);
		}
	}

	private void clearInput() {
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
		keyReleased = false;
	}

	/**
	 * Both the numeric keys 2, 8, 4, 6 and 5 and the matching game actions set the same flags; '*'
	 * opens the pause menu.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			upPressed = true;
			break;
		case KEY_NUM8:
			downPressed = true;
			break;
		case KEY_NUM4:
			leftPressed = true;
			break;
		case KEY_NUM6:
			rightPressed = true;
			break;
		case KEY_NUM5:
			firePressed = true;
			break;
		}
		switch (this.getGameAction(keyCode)) {
		case UP:
			upPressed = true;
			break;
		case DOWN:
			downPressed = true;
			break;
		case LEFT:
			leftPressed = true;
			break;
		case RIGHT:
			rightPressed = true;
			break;
		case FIRE:
			firePressed = true;
			break;
		}
		if (keyCode == KEY_STAR) {
			openPauseMenu();
		}
	}

	public final void openPauseMenu() {
		// Only during active play (state 4, phase 0); the menu opens on entry 10.
		if (state == 4 && phase == 0) {
			clearInput();
			setMenu(pauseMenuItems, 10);
			phase = 1;
		}
	}

	public void keyReleased(int keyCode) {
		keyReleased = true;
	}

	/**
	 * Opening the pause menu here means play does not silently resume when the canvas is shown
	 * again.
	 */
	public void hideNotify() {
		paused = true;
		openPauseMenu();
	}

	public void showNotify() {
		paused = false;
	}

	public static int animTimer;

	public static Image[] portraitImages;
	public static Image[] splashImages;
	/**
	 * Indexed by board cells. originX and originY hold the drawn position, which moves toward
	 * targetX and targetY.
	 */
	public static AnimationPlayer[] pieces;
	public static FrameSet generalBank;
	public static FrameSet fontBank;
	public static FrameSet basicBank;
	public static Image generalImage;
	public static Image topImage;
	public static Image clockImage;
	public static int currentType;
	public static int progress;
	public static int progressWidth;
	public static int boardX;
	public static int boardY;
	public static int cursorX;
	public static int cursorY;
	public static int cursorCol;
	public static int cursorRow;
	public static int textX;
	public static String[] textLines;
	/**
	 * Indexed [column][row]: 0 and up is a piece index, -1 cleared awaiting collapse, -2 empty
	 * above a column, -3 removed column.
	 */
	public static int[][] board;
	public static String[] menuItems;
	public static int menuIndex;
	public static int scrollOffset;
	public static int menuValue;
	public static int menuState;
	public static Image backBuffer;
	public static Graphics graphics;
	public static Random random;
	public static int dropSpeed;
	public static int topMargin;
	public static int bottomMargin;
	public static int savedX;
	public static int savedY;
	/**
	 * Camera offset that AnimationPlayer subtracts, x in 8.8 fixed point; nothing scrolls, so both
	 * stay 0.
	 */
	public static int cameraX;
	public static int cameraY;
}
