/*
 * Runs the startup sequence: a timed run of full-screen logo images, then a one-button sound menu,
 * plus a prompt state 0 that can start the title music. The state field steers paint, update and
 * onPointerPressed: -2 shows logos, -1 shows the menu, 0 waits on keys, and 1 to 4 only count
 * ticks. paint stamps now at the end of each frame, and advanceLogo measures time from that stamp,
 * so logo timing moves only as fast as frames are painted. Leaving the logos goes through
 * initMenu, which builds and registers the buttons and drops the logo images, and dismissMenu ends
 * the intro by clearing the canvas's isIntro flag.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen {
	/**
	 * Name, absolute stream offset and size of each entry in /logo.pak, filled by loadLogos.
	 */
	private static String[] logoNames;
	private static int[] logoOffsets;
	private static int[] logoSizes;
	private Image[] logoImages;
	private int logoCount;
	/**
	 * Fill colour behind each logo, indexed by currentLogo; it holds two entries.
	 */
	private static int[] bgColors = { 0xFFFFFFFF, 0xFFFFFFFF };
	/**
	 * -2 is the logo sequence and the starting state; the constructor switches straight to -1 when
	 * there are no logos.
	 */
	private int state = -2;
	private int currentLogo;
	private long now;
	private long tickCount;
	private long lastLogoTime = 0L;
	private int scrollOffset;
	/**
	 * Static so the static drawMenu can read them; the constructor overwrites these defaults from
	 * GameCanvas.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private UiButton[] buttons;
	private UiButton backButton;
	private String bgPath = "bg/CG";
	private int cgIndex = 0;

	public LogoScreen() {
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		// The number of logos to show comes from SmsUnlockPage.version; zero or less skips the
		// logos entirely.
		this.logoCount = SmsUnlockPage.version;
		try {
			// A failure here is printed and the screen still builds; drawMenu later reads
			// Sprite2.sprites entries 101 and 96 from this table.
			Sprite2.loadSpriteTable();
		} catch (Exception error) {
			error.printStackTrace();
		}
		if (this.logoCount > 0) {
			this.loadLogos();
		} else {
			this.state = -1;
			this.initMenu();
			System.out.println("LOGO_NUM " + this.logoCount);
		}

	}

	private void loadLogos() {
		try {
			// In landscape the logos are laid out on swapped axes; initMenu swaps them back.
			if (GameCanvas.isLandscape) {
				screenWidth = GameCanvas.screenHeight;
				screenHeight = GameCanvas.screenWidth;
			}
			QuizGame.closeInputStream();
			QuizGame.inputStream = new DataInputStream(GameHolder.resourceReader.openResource("/logo.pak"));
			// The header is a short base and a short entry count; each entry's int offset is
			// relative to base, so base 40 and offset 100 give 140.
			short base = QuizGame.inputStream.readShort();
			short count = QuizGame.inputStream.readShort();
			logoNames = new String[count];
			logoOffsets = new int[count];
			logoSizes = new int[count];
			for (int index = 0; index < count; index++) {
				logoNames[index] = QuizGame.inputStream.readUTF();
				logoOffsets[index] = QuizGame.inputStream.readInt() + base;
				logoSizes[index] = QuizGame.inputStream.readShort();
			}
			QuizGame.closeInputStream();
		} catch (Exception error) {
			// Any failure reading the pak is printed and image loading goes ahead.
			error.printStackTrace();
		}
		// Images come from separate /logoN.png resources numbered 0 to logoCount - 1, not from the
		// pak; a failed image leaves a null slot.
		this.logoImages = new Image[this.logoCount];
		for (int index = 0; index < this.logoCount; index++) {
			try {
				this.logoImages[index] = Image.createImage("/logo" + index + ".png");
			} catch (Exception error) {
					error.printStackTrace();
			}
		}
		this.currentLogo = 0;
	}

	private void advanceLogo() {
		// Each logo stays on screen for two seconds
		if (this.now - this.lastLogoTime > 2000L) {
			// Restarting the timer from now gives the next logo a full two seconds of its own.
			this.lastLogoTime = this.now;
			this.currentLogo++;
			// Once the index passes the last logo, e.g. reaching 2 when logoCount is 2, the menu
			// takes over before paint can index past the arrays.
			if (this.currentLogo == this.logoCount) {
				this.state = -1;
				this.initMenu();
				System.out.println("LOGO_NUM " + this.logoCount);
			}
		}
	}

	private void initMenu() {
		try {
			GameCanvas.useBuffer = true;
			GameCanvas.showRotateHint = true;
			// Undoes the swap made in loadLogos so the menu uses the canvas axes.
			if (GameCanvas.isLandscape) {
				screenWidth = GameCanvas.screenWidth;
				screenHeight = GameCanvas.screenHeight;
			}
			buttons = new UiButton[1];
			// The single sound button; drawMenu repositions it every frame next to the icon.
			buttons[0] = new UiButton(99, 1, true);
			for (int index = 0; index < buttons.length; index++) {
				UiButton.register(buttons[index]);
			}
			backButton = new UiButton(4, 0, true);
			if (GameCanvas.isLandscape) {
				// The back button sits bottom-right in landscape and bottom-left in portrait.
				backButton.setPosition(screenWidth - backButton.width, screenHeight - backButton.height);
			} else {
				backButton.setPosition(0, screenHeight - backButton.height);
			}
			UiButton.register(backButton);
		} catch (Exception error) {
			error.printStackTrace();
		}
		try {
			// Dropping the references lets the logo images be collected; with no logos loaded the
			// loop does not run.
			for (int index = 0; index < this.logoCount; index++) {
				if (this.logoImages[index] != null) {
					this.logoImages[index] = null;
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	private void dismissMenu() {
		buttons = null;
		backButton = null;
		GameCanvas.instance.isIntro = false;
	}

	public static void drawMenu(Graphics graphics, UiButton[] menu) {
		int w = screenWidth;
		int h = screenHeight;
		Sprite2 bg = Sprite2.sprites[101][0];
		// Additive operators bind tighter than the shift, so this is (w - bg.width) / 2, centring
		// the background.
		bg.draw(graphics, w - bg.width >> 1, h - bg.height >> 1);
		Sprite2 icon = Sprite2.sprites[96][0];
		// Icon and button are centred together as one row with a 5 pixel gap: with w 240, an icon
		// 40 wide and a button 60 wide, iconX is (240 - 105) >> 1 = 67 and the button lands at x
		// 112.
		int iconX = w - (icon.width + menu[0].width + 5) >> 1;
		int iconY = h - icon.height >> 1;
		icon.draw(graphics, iconX, iconY);
		int buttonX = iconX + (icon.width + 5);
		menu[0].setPosition(buttonX, iconY + 2);
		// The hint asks the player to press OK to set the sound, drawn centred about one font
		// height below the button.
		QuizGame.drawOutlinedText(graphics, "按确定键设置声音", w >> 1,
				menu[0].height + iconY + GameUtil.fontHeight, 0xFFFFFFFF, 0xCC8F33, Graphics.TOP | Graphics.HCENTER);
	}

	protected final void paint(Graphics graphics) {
		graphics.setFont(GameUtil.fallbackFont);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		switch (this.state) {
		case -2:
			// Each logo gets its own fill colour from bgColors before it is centred on top.
			graphics.setColor(bgColors[this.currentLogo]);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(this.logoImages[this.currentLogo],
					screenWidth - this.logoImages[this.currentLogo].getWidth() >> 1,
					screenHeight - this.logoImages[this.currentLogo].getHeight() >> 1, 0);
			// The two second timer starts at the first painted logo, not at construction, so a
			// slow startup does not shorten the first logo.
			if (this.lastLogoTime == 0L) {
				this.lastLogoTime = System.currentTimeMillis();
			}
			break;
		case 0:
			graphics.setColor(0xFFFFFFFF);
			// Asks whether to watch the opening animation, with No in the bottom-right corner and
			// Yes in the bottom-left.
			graphics.drawString("是否观看开场动画", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("否", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawString("是", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			break;
		case -1:
			QuizGame.paintBackground(graphics);
			drawMenu(graphics, buttons);
			UiButton.paintAll(graphics);
			break;
		default:
			graphics.setColor(0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setClip(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			break;
		}
		// Stamped after drawing; advanceLogo measures elapsed time from this value, so it lags
		// real time by up to one frame.
		this.now = System.currentTimeMillis();
	}

	public final void onPointerPressed(int x, int y) {
		switch (this.state) {
		// A tap does not skip a logo early; advanceLogo still waits out the two seconds.
		case -2:
			this.advanceLogo();
			break;
		case -1:
			// keyState must equal the code exactly here, so fire pressed together with another key
			// does not count; update uses bit tests instead.
			boolean firePressed = GameCanvas.keyState == 32;
			boolean softKeyPressed = GameCanvas.keyState == 64;
			if (this.buttons[0].containsPoint(x, y) || firePressed) {
				// Toggle sound on or off
				if (MusicPlayer.musicLevel == 0) {
					// Sound is either fully off or both levels at 50; the button column shows
					// which.
					MusicPlayer.musicLevel = 50;
					MusicPlayer.effectLevel = 50;
					this.buttons[0].setCol(0);
				} else {
					MusicPlayer.musicLevel = 0;
					MusicPlayer.effectLevel = 0;
					this.buttons[0].setCol(1);
				}
				GameCanvas.instance.titleMusic.setVolume(MusicPlayer.musicLevel, false);
			} else if (this.backButton.containsPoint(x, y) || softKeyPressed) {
				this.dismissMenu();
			}
			// Clearing keyState stops the same key press from acting again on the next event.
			GameCanvas.keyState = 0;
			break;
		}
	}

	public final void update() {
		switch (this.state) {
		case -2:
			this.advanceLogo();
			break;
		case -1:
			scrollOffset -= 8;
			break;
		case 0: {
			// Bit 64 starts the title music from bgPath and moves to state 1; bit 128 ends the
			// intro, and both can act in the same update.
			if ((GameCanvas.keyState & 64) != 0) {
				GameCanvas.instance.titleMusic.play(this.bgPath, "midi", (byte) -1, true, (byte) 0);
				this.state++;
			}
			if ((GameCanvas.keyState & 128) != 0) {
				this.dismissMenu();
			}
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4: {
			this.tickCount++;
			break;
		}
		}
	}
}
