import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet Main in MicroEmulator's window (an X display is needed, Xvfb will do)
 * and drives it through GameCanvas's own key and pointer callbacks. Each test class gets a JVM
 * of its own, so every class starts the game from its logos.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** What MicroEmulator logs, among it "notifyDestroyed" when the MIDlet ends. */
	static final StringBuffer log = new StringBuffer();

	static void start() {
		org.microemu.log.Logger.addAppender(event -> log.append(event.getMessage()).append('\n'));
		org.microemu.app.Main.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "Main" });
		waitFor(() -> GameCanvas.instance != null && GameCanvas.showRotateHint);
	}

	/** Logos, rotate hint, sound menu, loading: ends on the main menu. */
	static void startToMainMenu() {
		startToMainMenu(false);
	}

	/** The same, turning the sound on in the start sound menu when asked. */
	static void startToMainMenu(boolean soundOn) {
		start();
		key(FIRE);
		if (soundOn) {
			key(FIRE);
		}
		key(SOFT_LEFT);
		waitForMainMenu();
	}

	/** Waits for the main menu and for its loader, which goes on to read the entrance test's questions. */
	static void waitForMainMenu() {
		waitFor(() -> QuizGame.instance != null && QuizGame.instance.mode == 2 && QuizGame.currentState == 0);
		waitFor(() -> runnerOf("QuizGame") == null);
	}

	/** New game on easy, the entrance test passed: ends on the school choice. */
	static void startToSchoolChoice() {
		startToMainMenu();
		passEntranceTest();
		key(FIRE);
		waitFor(() -> QuizGame.currentState == 3);
	}

	/** From the main menu: new game on easy, the entrance test answered right, its result shown. */
	static void passEntranceTest() {
		key(FIRE);
		key(FIRE);
		QuizGame test = QuizGame.instance;
		key(FIRE);
		while (test.questionPhase != 3) {
			answer(test, true);
			waitFor(() -> test.questionPhase != 2);
		}
	}

	/** Enters the first school and leaves its intro pages: ends on the board, ready to roll. */
	static QuizScreen startToBoard() {
		startToSchoolChoice();
		key(FIRE);
		waitFor(() -> GameCanvas.instance.screen instanceof QuizScreen);
		key(FIRE);
		return QuizScreen.instance2;
	}

	static int rightAnswer(QuizGame game) {
		return QuizGame.correctAnswers[QuizGame.topicIndices[game.questionIndex]][QuizGame.subTopicIndices[game.questionIndex]];
	}

	/** Waits for the question, moves the cursor onto the right (or a wrong) answer and confirms. */
	static void answer(QuizGame game, boolean right) {
		waitForQuestion(game);
		choose(game, right ? rightAnswer(game) : rightAnswer(game) % 4 + 1);
	}

	/** Waits for the question, moves the cursor onto option 1 to 4 and confirms. */
	static void choose(QuizGame game, int option) {
		waitForQuestion(game);
		while (game.answerCursor + 1 != option) {
			key(LEFT);
		}
		key(FIRE);
	}

	private static void waitForQuestion(QuizGame game) {
		waitFor(() -> game.questionPhase == 1 || game.gameStarted && game.questionPhase == 0);
		frames(2);
	}

	/** Rolls the dice and makes the piece walk the given number of path tiles. */
	static void roll(QuizScreen board, int steps) {
		key(FIRE);
		waitFor(() -> board.phase == 1);
		board.diceResult = steps - 1;
		waitFor(() -> board.player.finished);
	}

	/** Steps the main menu to an entry with the right key (the Down arrow in landscape). */
	static void menuTo(int entry) {
		for (int presses = 0; QuizGame.menuIndex != entry; presses++) {
			if (presses == 7) {
				throw new AssertionError("menu entry " + entry + " not reached");
			}
			key(DOWN);
		}
	}

	/** Reads a private field; a Class reads a static one. */
	static Object field(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			while (true) {
				try {
					java.lang.reflect.Field f = type.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(owner instanceof Class ? null : owner);
				} catch (NoSuchFieldException e) {
					type = type.getSuperclass();
					if (type == null) {
						throw e;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep(5);
		}
	}

	private static Thread loop;

	/** The thread running the run() of the named class, or null. */
	private static Thread runnerOf(String className) {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : thread.getValue()) {
				if (e.getClassName().equals(className) && e.getMethodName().equals("run")) {
					return thread.getKey();
				}
			}
		}
		return null;
	}

	/** Waits until the game loop sleeps between two frames, so input is not lost mid-frame. */
	static void betweenFrames() {
		if (loop == null) {
			loop = runnerOf("GameCanvas");
		}
		waitFor(() -> loop.getState() == Thread.State.TIMED_WAITING);
	}

	/** Presses a key until the game loop has read it, then releases it. */
	static void key(int keyCode) {
		betweenFrames();
		GameCanvas.instance.keyPressed(keyCode);
		waitFor(() -> GameCanvas.keyState == 0);
		GameCanvas.instance.keyReleased(keyCode);
		frames(2);
	}

	/** Taps a point of the logical 320x240 landscape screen. */
	static void tap(int x, int y) {
		betweenFrames();
		GameCanvas.instance.pointerPressed(GameCanvas.screenHeight - y, x);
		GameCanvas.instance.pointerReleased(GameCanvas.screenHeight - y, x);
		frames(3);
	}

	static void tap(UiButton button) {
		tap(button.posX + button.width / 2, button.posY + button.height / 2);
	}

	static void frames(int count) {
		sleep(40 * count + 20);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
