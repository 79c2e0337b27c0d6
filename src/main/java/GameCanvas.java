/*
 * Runs the game on a full-screen canvas driven by one thread that ticks at a fixed 40 ms frame.
 * Pointer and key callbacks only record events into fields: pending coordinates and the keyState
 * bitmask. Once per frame, run() routes these events to the pause button, the bonus-mode edge
 * zones, the intro screen or the current QuizGame, then updates the active screen and paints
 * synchronously. In landscape mode, touch coordinates are rotated into logical landscape space,
 * and frames can be drawn into a back buffer that is rotated onto the portrait screen. hideNotify
 * pauses the game until the pause button is tapped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * The static references are set before SmsUnlockPage.initialize and the resource loading, and
	 * the thread is started last, after the canvas is made current, so run() starts only after
	 * every field it reads has been assigned.
	 */
	public GameCanvas(MIDlet midlet) {
		display = Display.getDisplay(midlet);
		setFullScreenMode(true);
		startTime = System.currentTimeMillis();
		instance = this;
		QuizGame.canvas = this;
		SmsUnlockPage.gameState = this;
		SmsUnlockPage.initialize();
		MusicPlayer.preloadPlayers();
		titleMusic = new MusicPlayer("bg/title", "midi", (byte) 0xff, false, (byte) 0);
		// Each sound gets two separate players, [i][0] and [i][1], built from the same name.
		for (int i = 0; i < soundClips.length; i++) {
			soundClips[i] = new MusicPlayer[2];
			soundClips[i][0] = new MusicPlayer(
					MusicPlayer.soundNames[i], "x-wav", (byte) 1, false, (byte) 1);
			soundClips[i][1] = new MusicPlayer(
					MusicPlayer.soundNames[i], "x-wav", (byte) 1, false, (byte) 1);
		}
		Sprite2.loadSpriteTable();
		Sprite2.loadCommonSprites();
		isIntro = true;
		introScreen = new LogoScreen();
		startTime = System.currentTimeMillis();
		QuizGame.loadAllRecords();
		pauseButton = new UiButton(PAUSE_BTN, 0, true);
		// The pause button sits at the top-right corner in landscape and at the bottom-right
		// corner in portrait.
		if (isLandscape) {
			pauseButton.setPosition(
					screenWidth - pauseButton.width, 0);
		} else {
			pauseButton.setPosition(
					screenWidth - pauseButton.width, screenHeight - pauseButton.height);
		}
		// The back buffer has the logical landscape size; paint() rotates it onto the screen.
		if (isLandscape) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
		}
		display.setCurrent(this);
		new Thread(this).start();
	}

	public final void run() {
		long currentTime;
		// If the game stopped before the thread began, the music is released and the MIDlet ends
		// without running any frame.
		if (!Main.running) {
			titleMusic.release();
			Main.instance.notifyDestroyed();
			return;
		}
		while (Main.running) {
			try {
				currentTime = System.currentTimeMillis();
				// While the rotate hint shows, any key dismisses it, and pointer events stay
				// pending without being routed.
				if (showRotateHint) {
					if (keyState != 0) {
						showRotateHint = false;
						keyState = 0;
					}
				} else {
					// A recorded tap or any set key bit triggers routing; releaseX and releaseY of
					// -1 mean no tap this frame.
					if (releaseX >= 0 || releaseY >= 0 || keyState != 0) {
						if (isPaused) {
							// While paused, only the pause button reacts; hitting it sets bit
							// 0x80, which the resume check below consumes in the same frame.
							if (pauseButton.containsPoint(releaseX, releaseY)) {
								keyState |= 0x80;
							}
							releaseConsumed = false;
						} else if (isBonusMode) {
							// Bonus mode uses two hot zones in the rightmost 20 pixels: the bottom
							// 40 pixels give 64 and the top 40 pixels give 128. On a 320x240
							// screen, a tap at (305, 220) sets keyState to 64.
							if (releaseX >= screenWidth - 20) {
								if (releaseY >= screenHeight - 40) {
									keyState = 64;
								} else if (releaseY <= 40) {
									keyState = 128;
								}
							}
							releaseConsumed = false;
						} else {
							if (isIntro) {
								introScreen.onPointerPressed(releaseX, releaseY);
							} else if (screen != null) {
								screen.handlePointerPress(releaseX, releaseY);
							}
							// Buttons recompute their selection after the screen has handled the
							// tap.
							for (int i = 0; i < UiButton.widgets.size(); i++) {
								((UiButton) UiButton.widgets.elementAt(i)).refreshSelection();
							}
						}
					}
					// Clearing the tap and resetting releaseConsumed lets pointerReleased record
					// one new release for the next frame.
					releaseX = releaseY = -1;
					releaseConsumed = false;
					// This is false only when both coordinates are -1, so it runs whenever a press
					// is pending.
					if (pressX != pressY || pressX != -1) {
						for (int i = 0; i < UiButton.widgets.size(); i++) {
							((UiButton) UiButton.widgets.elementAt(i)).onRelease(pressX, pressY);
						}
						pressX = pressY = -1;
					}
					// Drag coordinates go to every registered button's onPress and are then
					// cleared.
					if (dragX != dragY || dragX != -1) {
						for (int i = 0; i < UiButton.widgets.size(); i++) {
							((UiButton) UiButton.widgets.elementAt(i)).onPress(dragX, dragY);
						}
						dragX = dragY = -1;
					}
					// Bonus mode resumes at once; otherwise the game waits for bit 0x80 from the
					// pause button.
					if (isPaused) {
						if (isBonusMode) {
							keyState = 0;
							isPaused = false;
							titleMusic.resume();
							UiButton.unregister(pauseButton);
						} else if ((keyState & 0x80) != 0) {
							keyState = 0;
							isPaused = false;
							titleMusic.resume();
							UiButton.unregister(pauseButton);
						}
					} else {
						if (isIntro) {
							introScreen.update();
						} else {
							if (isBonusMode) {
								currentStage.update();
							} else if (isFirstRun) {
								introScreen = null;
								screen = new QuizGame((byte) -1);
								isFirstRun = false;
							} else if (screen != null) {
								screen.tick();
							}
						}
						// keyState is cleared after every running frame, so a key press counts for
						// one frame rather than for as long as it is held.
						keyState = 0;
					}
				}

				repaintNow();
				startTime += FRAME_TIME_MS;
				// Work time is measured from the frame start, and the rest of the 40 ms is slept:
				// a 15 ms frame sleeps 25 ms, and a slower frame does not sleep.
				frameDuration = System.currentTimeMillis() - currentTime;
				if (frameDuration < FRAME_TIME_MS) {
					try {
						Thread.sleep(FRAME_TIME_MS - frameDuration);
					} catch (Exception ignored) {
					}
				}
			} catch (Exception e) {
				// An exception ends only the current frame; the loop carries on with the next one.
				e.printStackTrace();
			}
		}
		// Reached when Main.running turns false: the music is released and the MIDlet is
		// destroyed.
		titleMusic.release();
		Main.instance.notifyDestroyed();
	}

	public final void showNotify() {
	}

	/**
	 * Losing visibility, outside bonus mode, releases the music, pauses the game and registers the
	 * pause button; run() resumes the music when that button is tapped.
	 */
	public final void hideNotify() {
		if (isBonusMode) {
			return;
		}
		titleMusic.release();
		isPaused = true;
		UiButton.addHidden(pauseButton, false);
	}

	protected final void paint(Graphics g) {
		// The rotated path runs only when landscape and useBuffer are both set; otherwise the game
		// draws straight to the screen.
		if (isLandscape && useBuffer) {
			if (showRotateHint) {
				// The hint is drawn on the physical portrait screen, so width and height are
				// swapped.
				g.setClip(0, 0, screenHeight, screenWidth);
				g.setColor(0);
				g.fillRect(0, 0, screenHeight, screenWidth);
				g.setColor(-1);
				g.drawString("此游戏需要横屏操作，", screenHeight >> 1,
						(screenWidth >> 1) - 2 * GameUtil.fontHeight, Graphics.TOP | Graphics.HCENTER);
				g.drawString("请将手机旋转90度！", screenHeight >> 1,
						(screenWidth >> 1) - GameUtil.fontHeight, Graphics.TOP | Graphics.HCENTER);
				g.drawString("按任意键继续", screenHeight >> 1,
						(screenWidth >> 1) + GameUtil.fontHeight, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			// The frame is drawn at logical landscape size into the back buffer and then turned
			// onto the screen.
			paintGame(backGraphics);
			g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
					javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			paintGame(g);
		}
	}

	/**
	 * Draws the pause screen, the intro, or the quiz screen with the bonus stage painted over it,
	 * and draws nothing while Main.instance is null.
	 */
	private void paintGame(Graphics g) {
		if (Main.instance == null) {
			return;
		}
		if (isPaused) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(GameUtil.smallBoldFont);
			QuizGame.paintBackground(g);
			g.setColor(0);
			g.drawString("游戏暂停", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			pauseButton.paint(g);
			g.setFont(GameUtil.defaultFont);
		} else if (isIntro) {
			introScreen.paint(g);
		} else {
			if (screen != null) {
				screen.paint(g);
			}
			if (isBonusMode) {
				currentStage.paint(g, null);
			}
		}
	}

	/**
	 * serviceRepaints blocks until paint finishes, so the frame time measured in run() includes
	 * drawing.
	 */
	public static void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * In landscape, logical x is physical y and logical y is screenHeight minus physical x; with
	 * screenHeight 240, a touch at (10, 50) becomes (50, 230).
	 */
	protected final void pointerDragged(int x, int y) {
		if (isLandscape) {
			int tmp = screenHeight - x;
			x = y;
			y = tmp;
		}
		dragX = x;
		dragY = y;
	}

	protected final void pointerPressed(int x, int y) {
		if (isLandscape) {
			int tmp = screenHeight - x;
			x = y;
			y = tmp;
		}
		pressX = x;
		pressY = y;
	}

	protected final void pointerReleased(int x, int y) {
		if (isLandscape) {
			int tmp = screenHeight - x;
			x = y;
			y = tmp;
		}
		// Only the first release per frame is kept, until run() resets releaseConsumed.
		if (releaseConsumed) {
			return;
		}
		releaseConsumed = true;
		releaseX = x;
		releaseY = y;
	}

	/**
	 * Negative codes are made positive first, so -5 and 5 both end as -5. Game actions then become
	 * -1 to -4. Codes 5, 8 and 20 fold into -5, codes 6 and 21 into -6, and codes 7 and 22 into
	 * -7. The last switch tests the original value, so its pairs of raw codes override the earlier
	 * passes and map to KEY_ constants.
	 */
	private int mapKeyCode(int keyCode) {
		mappedKey = Math.abs(keyCode);
		int original = mappedKey;
		try {
			switch (getGameAction(keyCode)) {
				case Canvas.UP: {
					mappedKey = -1;
					break;
				}
				case Canvas.DOWN: {
					mappedKey = -2;
					break;
				}
				case Canvas.LEFT: {
					mappedKey = -3;
					break;
				}
				case Canvas.RIGHT: {
					mappedKey = -4;
					break;
				}
			}
		} catch (Exception ignored) {
			// Ignore invalid key codes from lcdui.Canvas.getGameAction.
		}
		switch (mappedKey) {
			case 5:
			case 8:
			case 20: {
				mappedKey = -5;
				break;
			}
			case 6:
			case 21: {
				mappedKey = -6;
				break;
			}
			case 7:
			case 22: {
				mappedKey = -7;
				break;
			}
		}
		switch (original) {
			case 106:
			case 35: {
				mappedKey = KEY_POUND;
				break;
			}
			case 117:
			case 42: {
				mappedKey = KEY_STAR;
				break;
			}
			case 109:
			case 48: {
				mappedKey = KEY_NUM0;
				break;
			}
			case 114:
			case 49: {
				mappedKey = KEY_NUM1;
				break;
			}
			case 116:
			case 50: {
				mappedKey = KEY_NUM2;
				break;
			}
			case 121:
			case 51: {
				mappedKey = KEY_NUM3;
				break;
			}
			case 102:
			case 52: {
				mappedKey = KEY_NUM4;
				break;
			}
			case 103:
			case 53: {
				mappedKey = KEY_NUM5;
				break;
			}
			case 104:
			case 54: {
				mappedKey = KEY_NUM6;
				break;
			}
			case 118:
			case 55: {
				mappedKey = KEY_NUM7;
				break;
			}
			case 98:
			case 56: {
				mappedKey = KEY_NUM8;
				break;
			}
			case 110:
			case 57: {
				mappedKey = KEY_NUM9;
				break;
			}
		}
		return mappedKey;
	}

	/**
	 * Sets the key's bit in keyState; run() reads and clears it each frame.
	 */
	public final void keyPressed(int keyCode) {
		mappedKey = mapKeyCode(keyCode);
		keyState |= keyMask(mappedKey);
	}

	public final void keyReleased(int keyCode) {
		mappedKey = mapKeyCode(keyCode);
		keyState &= ~keyMask(mappedKey);
	}

	/**
	 * Returns one bit per key: digits, star and pound have fixed bits, and soft keys give 64 or
	 * 128, the same bits bonus-mode taps set. Direction bits follow the rotated screen, so in
	 * landscape UP gives 8, the bit portrait LEFT uses. Unmatched keys give 32768.
	 */
	private int keyMask(int key) {
		switch (key) {
			case KEY_POUND: {
				return 16384;
			}
			case KEY_STAR: {
				return 4096;
			}
			case KEY_NUM0: {
				return 8192;
			}
			case KEY_NUM1: {
				return 524288;
			}
			case KEY_NUM2: {
				return 1048576;
			}
			case KEY_NUM3: {
				return 2097152;
			}
			case KEY_NUM4: {
				return 65536;
			}
			case KEY_NUM5: {
				return 32;
			}
			case KEY_NUM6: {
				return 131072;
			}
			case KEY_NUM7: {
				return 1024;
			}
			case KEY_NUM8: {
				return 4194304;
			}
			case KEY_NUM9: {
				return 2048;
			}
		}
		switch (getGameAction(key)) {
			case Canvas.UP: {
				return isLandscape ? 8 : 2;
			}
			case Canvas.DOWN: {
				return isLandscape ? 16 : 4;
			}
			case Canvas.LEFT: {
				return isLandscape ? 4 : 8;
			}
			case Canvas.RIGHT: {
				return isLandscape ? 2 : 16;
			}
			case Canvas.FIRE: {
				return 32;
			}
		}
		switch (key) {
			case -22:
			case -7:
			case 22: {
				return 128;
			}
			case -21:
			case -6:
			case 21: {
				return 64;
			}
		}
		return 32768;
	}

	public static final int PAUSE_BTN = 5;

	/**
	 * Target frame period, which makes 25 frames per second.
	 */
	private static final int FRAME_TIME_MS = 40;

	public static int screenWidth = 320;
	public static int screenHeight = 240;
	/**
	 * Bitmask of keys seen since the last frame, with bits from keyMask.
	 */
	public static int keyState = 0;

	private LogoScreen introScreen;
	public QuizGame screen;
	private boolean isFirstRun = true;
	public boolean isBonusMode;
	public boolean isIntro;

	private Display display;
	private long frameDuration;
	private static long startTime;

	public static GameCanvas instance;
	public MusicPlayer titleMusic;

	/**
	 * One row per sound name; the constructor fills each row with two players.
	 */
	public MusicPlayer[][] soundClips = new MusicPlayer[MusicPlayer.soundNames.length][];

	private UiButton pauseButton = null;

	public static boolean isLandscape = true;
	public static boolean useBuffer = false;
	public static boolean showRotateHint = false;
	private Image backBuffer = null;
	private Graphics backGraphics = null;

	/**
	 * Whether the game is paused.
	 */
	public static boolean isPaused = false;

	public SmsUnlockPage stage;
	public SmsUnlockPage[] stages = new SmsUnlockPage[6];
	public SmsUnlockPage currentStage;

	/**
	 * Pending pointer events in logical coordinates; -1 means none.
	 */
	private int dragX = -1;
	private int dragY = -1;
	private int pressX = -1;
	private int pressY = -1;
	private int releaseX = -1;
	private int releaseY = -1;
	/**
	 * Set by the first release in a frame, so later releases are dropped until run() resets it.
	 */
	private boolean releaseConsumed = false;
	private int mappedKey;
}
