/*
 * Runs one quiz level as a board game. It rolls a dice animation, moves the player across a tile
 * map, asks timed questions in mode 4, offers a card draw in mode 5, and shows an exam result at
 * the end. tick advances timers and state machines, handlePointerPress reads the shared key bits
 * and pointer coordinates, and paint draws the board followed by the overlay for the current mode.
 * phase, mode, rollState, cardState and stateTicks are shared by all three. A pause menu or shop
 * saves phase and mode and sets phase to 0. release drops resources, and the next tick replaces
 * this screen on the canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 答题
 */
public final class QuizScreen extends QuizGame {

	/**
	 * Set by finishSchool and read by tick once released is true, to choose which screen replaces
	 * this one. It is cleared after use, or forced false when schoolIndex is 9 or more.
	 */
	private static boolean loadNextLevel;
	/**
	 * Static, so a released earlier instance leaves it true until the constructor resets it. While
	 * true, tick, paint and input all take their released branches.
	 */
	private static boolean released;

	/**
	 * Updated by tickAll and drawn by drawAll. Elements are cast to Sprite, and the player is
	 * added to floatingSprites in initBoard.
	 */
	private Vector floatingTexts = new Vector();
	private Vector floatingSprites = new Vector();

	/**
	 * 2 shows the dice and waits for a roll, 1 follows a finished roll once player.move has been
	 * called, and 0 is set while a menu or the shop is open.
	 */
	public byte phase = 2;

	public boolean menuOpen;
	/**
	 * Hold phase and mode while the menu or shop is open, so closing can restore them.
	 */
	public byte savedPhase;
	public byte savedMode;

	/**
	 * Lets the static finishSchool reach the live screen. Assigned in the constructor and cleared
	 * in release.
	 */
	public static QuizScreen instance2;
	public static int tilesEntered = 0;

	/** 精灵偏移位置 - 游戏中x */
	private short startX = 0;
	/** 精灵偏移位置 - 游戏中y */
	private short startY = 0;

	/**
	 * Loaded in initBoard from numbered image files. scrollFrames cycle during a roll,
	 * diceFrames[5] is the idle face and diceFrames[diceResult] is the rolled face. tipFrames is
	 * indexed from the map's lastDrawn[2] - 10.
	 */
	private Sprite2[] scrollFrames = new Sprite2[3];
	private Sprite2[] diceFrames = new Sprite2[6];
	private Sprite2[] tipFrames = new Sprite2[7];
	/**
	 * The three exam-result animations, three frames each. failureFrames is used when not passing,
	 * fitnessFrames when passing below 85 percent, and optionFrames when passing at 85 percent or
	 * more.
	 */
	private Sprite2[] failureFrames = new Sprite2[3];
	private Sprite2[] fitnessFrames = new Sprite2[3];
	private Sprite2[] optionFrames = new Sprite2[3];

	/**
	 * Indexes diceFrames, which has six entries.
	 */
	public int diceResult = 0;
	private long lastFrameTime;
	/**
	 * Mirrors pauseTime after every tick, in 40 ms steps. The roll timings compare against it.
	 */
	long currentTime;
	private long frameInterval = 60L;
	private long phaseStartTime;
	/**
	 * 0 is idle, 1 is spinning and 2 is the fixed result.
	 */
	private int rollState = 0;
	private int frameIndex = 0;
	/**
	 * Set to screenWidth / 5 in initBoard, so card i is centred at (i + 1) * columnWidth.
	 */
	private int columnWidth = 2;
	/**
	 * Card draw state: 0 is choosing, 1 is sliding the chosen card to the centre and 2 is
	 * revealed. stateTicks is the slide offset in state 1, a frame counter in state 2 and the
	 * animation counter of the exam result.
	 */
	int cardState = 0;
	int selectedCard = 0;
	int stateTicks = 0;
	/**
	 * The offsets change sign on every exam-result paint. shakeTicks counts the frames that are
	 * still drawn shifted.
	 */
	private int shakeOffsetY = 2;
	private int shakeOffsetX = 2;
	private int shakeTicks;
	boolean passing = true;

	public QuizScreen() {
		// Mode -3 is the board mode. released is reset here because it is static and a previous
		// level's release left it true.
		super((byte) -3);
		gameStarted = true;
		Sprite.game = this;
		instance2 = this;
		mode = -3;

		QuizGame.saveUsed = new boolean[3];
		initBoard();
		released = false;

		changeState(mode);
		setHintText(Sprite2.sprites[67][0], introText, 90, 10);
	}

	private void initBoard() {
		// The map name is built from the school index, so schoolIndex 0 loads "1-RLE".
		// getCenterPosition gives y at index 0 and x at index 1.
		boardMap = new TileMap((QuizGame.schoolIndex + 1) + "-RLE");
		startX = (short) boardMap.getCenterPosition()[1];
		startY = (short) boardMap.getCenterPosition()[0];
		System.out.println("firstPosY>>>" + startY);

		System.out.println(boardMap.getCenterPosition()[0] + "///" + boardMap.getCenterPosition()[1]);

		player = new Sprite(QuizGame.difficulty, startX, startY);
		player.addToList(floatingSprites);

		boardMap.player = player;

		for (int i = 0; i < scrollFrames.length; i++) {
			scrollFrames[i] = new Sprite2("scroll" + i + ".png");
		}

		for (int i = 0; i < diceFrames.length; i++) {
			diceFrames[i] = new Sprite2("shaizi" + i + ".png");
		}

		for (int i = 0; i < tipFrames.length; i++) {
			tipFrames[i] = new Sprite2("tip" + i + ".png");
		}

		for (int i = 0; i < fitnessFrames.length; i++) {
			fitnessFrames[i] = new Sprite2("fitness" + i + ".png");
		}

		for (int i = 0; i < failureFrames.length; i++) {
			failureFrames[i] = new Sprite2("failure" + i + ".png");
		}

		for (int i = 0; i < optionFrames.length; i++) {
			optionFrames[i] = new Sprite2("ption" + i + ".png");
		}

		// The prop buttons sit in one row at the bottom edge, 40 px apart. With a sprite width of
		// 50 they land at x = 40, 130 and 220.
		int btnSpacing = 40 + Sprite2.sprites[103][0].width;
		int btnX = 40;
		int btnMarginBottom = Sprite2.sprites[103][0].height;
		for (int i = 0; i < propButtons.length; i++) {
			propButtons[i] = new UiButton(103, i + 3, btnX, screenHeight - btnMarginBottom, 0, true);
			btnX += btnSpacing;
		}

		propItems = new UiButton[6];
		for (int i = 0; i < propItems.length; i++) {
			propItems[i] = new UiButton(103, i, true);
		}

		resetProgress();
		// For example, screenWidth 240 gives a column width of 48.
		columnWidth = screenWidth / 5;

		// A background track index is chosen with randomRange(1, 3) and played from the "bg/"
		// folder.
		int bgIndex = GameUtil.randomRange(1, 3);
		QuizGame.canvas.titleMusic.play("bg/" + bgIndex, "midi", (byte) -1, true, (byte) 0);
	}

	public final void tick() {
		// While a lead image is shown, nothing advances. The next input dismisses it.
		if (leadImage != null) {
			return;
		}
		// After release, boardMap and player are null. This branch only repaints and swaps the
		// screen, and returns before anything reads them.
		if (released) {
			QuizGame.canvas.repaint();
			QuizGame.canvas.serviceRepaints();
			GameCanvas.keyState = 0;
			System.out.println("tick>>>>>>>doLoadMenu>>>wasEndLoadGame:" + loadNextLevel);

			// 第10关不继续
			if (QuizGame.schoolIndex >= 9) {
				loadNextLevel = false;
			}
			if (loadNextLevel) {
				// Byte 1 starts the next level and byte -2 returns to the other screen.
				QuizGame.canvas.screen = new QuizGame((byte) 1);
				loadNextLevel = false;
			} else {
				QuizGame.canvas.screen = new QuizGame((byte) -2);
			}
			return;
		} else if (phase != 0) {
			tickAll(floatingSprites);
			tickAll(floatingTexts);
		}

		boardMap.updateCamera();
		// With the menu or shop open, the superclass tick drives them, and board timers do not
		// advance.
		if (menuOpen) {
			super.tick();
			return;
		}
		if (phase == 0) {
			return;
		}
		if (phase == 2) {
			switch (rollState) {
				// tick adds 40 ms, so with the 60 ms interval the frame advances every second
				// tick. At 40 ms, 40 is not more than 60. At 80 ms it is. The spin lasts 1000 ms,
				// which is 25 ticks.
				case 1:
					// 60ms更新一帧
					if (currentTime - lastFrameTime > frameInterval) {
						lastFrameTime = currentTime;
						frameIndex++;
						if (frameIndex >= scrollFrames.length) {
							frameIndex = 0;
						}
					}
					// 1s后点数固定
					if (currentTime - phaseStartTime >= 1000L) {
						rollState = 2;
						diceResult = GameUtil.randomRange(0, QuizGame.maxDiceResults[QuizGame.difficulty]);
						phaseStartTime = currentTime;
					}
					break;
				case 2:
					// 0.5s后移动 角色移动
					if (currentTime - phaseStartTime >= 500L) {
						phase = 1;
						player.move();
					}
					break;
			}
		} else {
			if (mode == 4) {
				// correctAnswers holds 1-based option numbers, hence the - 1 when selecting the
				// option.
				if (autoAnswerPending) {
					markCorrect();
					System.out.println(
							"daan1[data0[topicId]][data1[topicId]]>>" + QuizGame.correctAnswers[QuizGame.topicIndices[questionIndex]][QuizGame.subTopicIndices[questionIndex]]);
					answerOptions[QuizGame.correctAnswers[QuizGame.topicIndices[questionIndex]][QuizGame.subTopicIndices[questionIndex]] - 1].select();
					showHint = true;
					autoAnswerPending = false;
				}
				if (removeWrongPending) {
					// With two options or fewer, removing a wrong one would leave only the answer,
					// so the question is answered outright. excludedAnswer is a random index from
					// 0 to optionCount - 1 that is not the correct one.
					byte optionCount = QuizGame.optionCounts[QuizGame.topicIndices[questionIndex]][QuizGame.subTopicIndices[questionIndex]];
					if (optionCount <= 2) {
						markCorrect();
						answerOptions[QuizGame.correctAnswers[QuizGame.topicIndices[questionIndex]][QuizGame.subTopicIndices[questionIndex]] - 1].select();
					}

					excludedAnswer = GameUtil.randomExcluding(QuizGame.correctAnswers[QuizGame.topicIndices[questionIndex]][QuizGame.subTopicIndices[questionIndex]] - 1, 0,
							optionCount - 1);
					removeWrongPending = false;
				}
				boolean isMoment = false;
				long remaining;
				// The warning sound plays when the remaining time is an exact multiple of 1000 ms,
				// from 6000 ms down. If elapsedTime - questionStart starts at 0 with timeLeft
				// 10000, remaining reaches 6000 after 100 ticks and then 5000, 4000 and so on.
				if (questionPhase <= 1 && (remaining = QuizGame.timeLeft - (elapsedTime - questionStart)) <= 6000L) {
					if (remaining == remaining / 1000L * 1000L) {
						isMoment = true;
					}
				}
				if (isMoment) {
					QuizGame.playSound(3);
				}
			} else {
				if (mode == 5) {
					// 按钮位置
					int centerX = screenWidth - lotteryCards[0].width >> 1;
					int colWidth = columnWidth;
					if (cardState == 0) {
						for (int i = 0; i < lotteryCards.length; i++) {
							// The cards lay out at x = colWidth - half width + i * colWidth. With
							// 48 and 40 that is 28, 76, 124 and 172.
							lotteryCards[i].setPosition(colWidth - (lotteryCards[0].width >> 1) + i * colWidth, 30);
						}
					} else if (cardState == 1) {
						// posX is computed before stateTicks changes, so the card reaches the
						// centre one tick after the offset does. From 28 toward 100 the offset
						// grows 5 per tick to 70, gives posX 98, then snaps by 2 to 72. Next tick
						// posX equals 100 and the prize is drawn.
						int posX = colWidth - (lotteryCards[0].width >> 1) + selectedCard * colWidth;
						posX += stateTicks;
						if (posX > centerX) {
							// 相差不足5时直接对齐
							if (Math.abs(posX - centerX) < 5) {
								stateTicks -= Math.abs(posX - centerX);
							} else {
								stateTicks -= 5;
							}
						} else if (posX < centerX) {
							if (Math.abs(posX - centerX) < 5) {
								stateTicks += Math.abs(posX - centerX);
							} else {
								stateTicks += 5;
							}
						} else {
							// setCol stores prop + 1, and paint reads propDescriptions[gridCol -
							// 1], so prop 4 shows description 4.
							int prop = GameUtil.randomRange(3, 5);
							addProp(prop);
							lotteryCards[selectedCard].setCol(prop + 1);
							stateTicks = 0;
							cardState = 2;
						}
						lotteryCards[selectedCard].setPosition(posX, 30);
						if (cardState == 1) {
							for (int i = 0; i < lotteryCards.length; i++) {
								if (i != selectedCard) {
									// Unchosen cards rise 4 px per pixel of slide. At offset 72
									// they sit at 30 - 288.
									lotteryCards[i].setPosition(colWidth - (lotteryCards[0].width >> 1) + i * colWidth, 30 - (Math.abs(stateTicks) << 2));
								}
							}
						}
					} else {
						// The revealed card stays for 40 ticks. The return then skips the time
						// updates below.
						stateTicks++;
						if (stateTicks >= 40) {
							exitToBoard();
							return;
						}
					}
				}
			}
		}
		if (SmsUnlockPage.enabled && !SmsUnlockPage.useSoftKeys && tilesEntered >= 20) {
			GameCanvas.instance.currentStage = GameCanvas.instance.stage;
			if (!GameCanvas.instance.currentStage.isOver) {
				GameCanvas.instance.isBonusMode = !GameCanvas.instance.isBonusMode;
			}
		}
		// elapsedTime advances only in question phases 0 and 1, so the question timer halts once
		// questionPhase reaches 2 or 3. The other clocks advance on every tick.
		if (mode == 4 && questionPhase <= 1) {
			elapsedTime += 40L;
		}
		startTime += 40L;
		currentTime = pauseTime += 40L;
	}

	public final void showBoard(byte phase) {
		// Resetting rollState shows the idle dice face, so the next input starts a fresh roll.
		this.phase = phase;
		changeState((byte) -3);
		rollState = 0;
	}

	public final void handlePointerPress(int xpos, int ypos) {
		// The key bits are decoded before any early return, so starPressed, poundPressed and
		// zeroPressed stay current even when input goes to super.
		int keyState = GameCanvas.keyState;
		boolean upDirection = (keyState & 0x20002) != 0;
		boolean downDirection = (keyState & 0x10004) != 0;
		boolean leftSoftPressed = (keyState & 0x40) != 0;
		boolean confirmPressed = (keyState & 0x20) != 0;
		boolean cancelPressed = (keyState & 0x80) != 0;
		starPressed = (keyState & 0x1000) != 0;
		poundPressed = (keyState & 0x4000) != 0;
		zeroPressed = (keyState & 0x2000) != 0;
		// Released, menu-open and lead-image states take all input before anything else here.
		if (released) {
			super.handlePointerPress(xpos, ypos);
			return;
		}
		if (menuOpen) {
			super.handlePointerPress(xpos, ypos);
			return;
		}

		if (leadImage != null) {
			// The key state is zeroed when the lead image is dismissed.
			GameCanvas.keyState = 0;
			leadImage = null;
			QuizGame.firstRun = false;
			return;
		}
		if (dialogOpen) {
			if (dialogHasOk && (okButton.containsPoint(xpos, ypos) || leftSoftPressed)) {
				System.out.println(dialogChoice);
				// Dialog choice 8 leads to the shop. Choice 7 opens the game menu and sets state
				// 7.
				if (dialogChoice == 8) {
					hideDialog();
					toggleShop();
				} else if (dialogChoice == 7) {
					hideDialog();
					toggleGameMenu();
					setState((byte) 7, true);
				}

			} else if (dialogHasCancel && (cancelButton.containsPoint(xpos, ypos) || cancelPressed)) {
				// Cancelling choice 7 in exam mode still finishes the school. Only the dialog is
				// skipped.
				if (dialogChoice == 7 && examMode) {
					finishSchool();
				}
				hideDialog();
			}
		} else {
			if (mode == -3) {
				if (menuButton.containsPoint(xpos, ypos) || leftSoftPressed) {
					toggleGameMenu();
					return;
				} else if (!QuizGame.introShowing && !SmsUnlockPage.useSoftKeys && (exitButton.containsPoint(xpos, ypos) || cancelPressed)) {
					toggleShop();
					return;
				}
			}
			if (mode == 5) {
				if (menuButton.containsPoint(xpos, ypos) || leftSoftPressed) {
					toggleGameMenu();
					return;
				}

				if (cardState == 0) {

					// Four key bits pick cards 0 to 3, otherwise the pointer is hit-tested. -1
					// leaves cardState at 0. In state 1 input is ignored, and in state 2 it
					// returns to the board.
					int cardIndex = -1;
					System.out.println(keyState);
					if ((keyState & 0x80000) != 0) {
						cardIndex = 0;
					} else if ((keyState & 0x100000) != 0) {
						cardIndex = 1;
					} else if ((keyState & 0x200000) != 0) {
						cardIndex = 2;
					} else if ((keyState & 0x10000) != 0) {
						cardIndex = 3;
					} else {
						for (int i = 0; i < lotteryCards.length; i++) {
							if (lotteryCards[i].containsPoint(xpos, ypos)) {
								cardIndex = i;
								break;
							}
						}
					}

					if (cardIndex >= 0) {
						selectedCard = cardIndex;
						cardState = 1;
					}
					return;
				}

				if (cardState == 2) {
					exitToBoard();
				}
				return;
			}
			if (QuizGame.introShowing) {

				if (menuButton.containsPoint(xpos, ypos) || leftSoftPressed) {
					toggleGameMenu();
					return;
				} else {
					// While the intro is showing, keys scroll it and confirm closes it and returns
					// to the board mode.
					handleScrollKey(keyState);
					if (confirmPressed) {
						QuizGame.introShowing = false;
						changeState((byte) -3);
					}
				}
				return;
			}
			if (mode == 4) {
				if (questionPhase <= 1) {

					if (menuButton.containsPoint(xpos, ypos) || leftSoftPressed) {
						toggleGameMenu();
						return;
					} else {
						handleScrollKey(keyState);
						// The zero, star and pound keys use props 0, 1 and 2, the same indexes as
						// the on-screen prop buttons.
						if (zeroPressed) {
							useProp(0);
							return;
						}
						if (starPressed) {
							useProp(1);
							return;
						}
						if (poundPressed) {
							useProp(2);
							return;
						}
						for (int i = 0; i < propButtons.length; i++) {
							if (propButtons[i].containsPoint(xpos, ypos)) {
								useProp(i);
								return;
							}
						}
						for (int i = 0; i < answerOptions.length; i++) {
							// A tap on an option moves the cursor and counts as a confirm.
							if (answerOptions[i].containsPoint(xpos, ypos)) {
								answerCursor = i;
								confirmPressed = true;
								break;
							}
						}
						// The cursor wraps within this question's option count. With 4 options, up
						// from 0 gives 3 and down from 3 gives 0.
						if (upDirection) {
							answerCursor--;
							if (answerCursor < 0) {
								answerCursor = QuizGame.optionCounts[QuizGame.topicIndices[questionIndex]][QuizGame.subTopicIndices[questionIndex]] - 1;
							}
						}
						if (downDirection) {
							answerCursor++;
							if (answerCursor >= QuizGame.optionCounts[QuizGame.topicIndices[questionIndex]][QuizGame.subTopicIndices[questionIndex]]) {
								answerCursor = 0;
							}
						}
						System.out.println(answerCursor + "//////");
						// choice is 1-based to match correctAnswers. Options with an empty or null
						// label are not accepted.
						int choice = answerCursor + 1;
						if (!confirmPressed) {
							return;
						}
						if (choice < 0 || answerOptions[choice - 1].label == null || answerOptions[choice - 1].label.equals("")) {
							return;
						} else if (QuizGame.correctAnswers[QuizGame.topicIndices[questionIndex]][QuizGame.subTopicIndices[questionIndex]] == choice) {
							markCorrect();
							return;
						} else {
							// When tryDodgeSkill returns true, the wrong answer is not recorded.
							if (!tryDodgeSkill()) {
								markWrong();
							}
							System.out.println("错误");
							return;
						}
					}
				} else if (questionPhase == 2) {
					// 下一题
					clearSkillFlags();
					nextQuestion();
					return;
				} else if (questionPhase == 3) {
					if (examMode) {
						// Input is ignored until paintExamResult has counted 20 frames, the point
						// where the second result image appears.
						if (stateTicks < 20) {
							return;
						}
						if (passing) {
							// From schoolIndex 8, a pass first asks to save through dialog 7. The
							// OK and cancel handlers above continue from there.
							if (QuizGame.schoolIndex >= 8) {
								showDialog("恭喜通关！\n是否存档？", true, true, 7);
								return;
							} else {
								finishSchool();
							}
						} else {
							// A failed exam puts the player back on the start tile, facing
							// direction 1, with progress reset.
							player.exitQuestion();
							examMode = false;
							questionPhase = 0;
							player.tileX = startX;
							player.tileY = startY;
							player.cellRow = boardMap.pixelToRow(startY);
							player.cellCol = boardMap.pixelToColumn(startX);
							player.moveCount = 0;
							player.dir = 1;
							exitToBoard();
							resetProgress();
						}
						System.out.println("结业考试 ——是否通过：" + passing);

					} else if (confirmPressed || continueButton.containsPoint(xpos, ypos)) {
						player.exitQuestion();
						System.out.println("答题结束 menu_tick 返回游戏" + correctCount);
					}
					return;
				}
			} else {
				if (phase == 2 && rollState == 0) {
					// 骰子动
					rollState = 1;
					phaseStartTime = currentTime;
					QuizGame.playSound(0);
				}
				if (menuButton.containsPoint(xpos, ypos) || leftSoftPressed) {
					toggleGameMenu();
					return;
				}
			}
		}
	}

	/**
	 * Opens or closes the shop. Opening saves phase and mode, and closing restores them,
	 * so calls must alternate. A second open would overwrite the saved pair. toggleGameMenu shares
	 * the same saved fields.
	 */
	public final void toggleShop() {
		if (menuOpen) {
			UiButton.clearAll();
			phase = savedPhase;
			mode = savedMode;
			canRestart = false;
			changeState(mode);

		} else {
			savedPhase = phase;
			savedMode = mode;
			phase = 0;
			mode = 2;
			setState((byte) 8, true);
		}
		menuOpen = !menuOpen;
	}

	public final void toggleGameMenu() {
		// Shares menuOpen, savedPhase and savedMode with toggleShop, so either method closes what
		// the other opened.
		if (menuOpen) {
			UiButton.clearAll();
			phase = savedPhase;
			mode = savedMode;
			canRestart = false;
			changeState(mode);
		} else {
			savedPhase = phase;
			savedMode = mode;
			phase = 0;
			mode = 2;
			setState((byte) 0, false);
		}
		menuOpen = !menuOpen;
	}

	public final void paint(Graphics graphics) {
		if (released) {
			super.paint(graphics);
			return;
		}
		// Drawing order is the layering: board, sprites, HUD, mode overlay, menu, buttons, dialog,
		// and the lead image last so it covers everything.
		paintMenuBackground(graphics);
		if (boardMap != null) {
			boardMap.render(graphics);
		}

		drawAll(graphics, floatingSprites);
		drawAll(graphics, floatingTexts);

		Sprite2 schoolLabel = Sprite2.sprites[90][schoolIndex];
		schoolLabel.draw(graphics, 2, 2);

		if (player.finished) {
			// The index is lastDrawn[2] - 10, raised to 0 when negative.
			int tipIndex = QuizGame.instance.boardMap.lastDrawn[2] - 10;
			if (tipIndex < 0)
				tipIndex = 0;
			tipFrames[tipIndex].drawCentered(graphics);
		}

		if (phase == 2) {
			int relX = player.tileX - boardMap.viewX;
			// Board y grows upward, so the screen y is flipped against viewHeight, as in drawAll.
			int relY = boardMap.viewHeight - (player.tileY - boardMap.viewY);
			int halfW = screenWidth >> 1;

			// 渲染位置放骰子动画
			int y = relY - diceFrames[5].height - 20;
			// The dice goes on the side with more room. With screenWidth 240, a player at relX 150
			// gets the dice at 150 - width - 40.
			int x = relX > halfW ? relX - diceFrames[5].width - 40 : relX + 40;

			switch (rollState) {
				case 0:
					// 待机
					diceFrames[5].draw(graphics, x, y);
					break;
				case 1:
					// 骰子转
					scrollFrames[frameIndex].draw(graphics, x, y);
					break;
				case 2:
					diceFrames[diceResult].draw(graphics, x, y);
					break;
			}
		}
		graphics.setFont(GameUtil.defaultFont);
		// Mode 5 and mode 4 overlays also draw under an open menu when the saved mode matches.
		if (mode == 5 || (savedMode == 5 && menuOpen)) {
			QuizGame.paintBackground(graphics);
			int textPanelY = 30 + (lotteryCards[0].height + 20);
			for (int i = 0; i < lotteryCards.length; i++) {
				lotteryCards[i].paint(graphics);

				if (cardState == 0) {
					Sprite2.drawString(graphics, Sprite2.sprites[77], (i + 1) + "", lotteryCards[i].posX, lotteryCards[i].posY);
				}
			}

			Sprite2 textPanel = Sprite2.sprites[89][0];
			int textPanelX = screenWidth - (textPanel).width >> 1;

			if (cardState == 2) {
				// gridCol 0 or less means no prize was set, so the screen returns to the board.
				if (lotteryCards[selectedCard].gridCol <= 0) {
					exitToBoard();
				} else {
					String desc = propDescriptions[lotteryCards[selectedCard].gridCol - 1];
					QuizGame.drawTextPanel(graphics, -1, (textPanel), desc, textPanelX, textPanelY, 20, 20);
				}
			} else {
				QuizGame.drawTextPanel(graphics, -1, (textPanel), "请从1到4的卡片中选择一张", (textPanelX), textPanelY, 20, 20);
			}

		} else if (mode == 4 || (savedMode == 4 && menuOpen)) {

			if (questionPhase == 3) {
				if (examMode) {
					paintExamResult(graphics);
				} else {
					int textY;

					QuizGame.paintBackground(graphics);
					Sprite2 panel = Sprite2.sprites[82][0];

					int panelX = screenWidth - (panel).width >> 1;

					int panelY = screenHeight - (panel).height >> 1;

					panel.draw(graphics, panelX, panelY);

					// The summary rows step 22 px from panelY + 65: correct, wrong, seconds and
					// grade, followed by the continue button.
					textY = panelY + 65;
					int centerX = screenWidth >> 1;

					Sprite2.drawStringCentered(graphics, Sprite2.sprites[77], correctCount + "", centerX, textY);

					textY = textY + 22;
					Sprite2.drawStringCentered(graphics, Sprite2.sprites[77], (questionCount - correctCount) + "", centerX, textY);

					textY = textY + 22;
					Sprite2.drawStringCentered(graphics, Sprite2.sprites[77], usedSeconds + "", centerX, textY);

					textY = textY + 22;

					// The grades fall at 10-point bands. 85 gives "B+", 100 exactly gives "A+" and
					// under 50 gives "D".
					float percent = accuracy;
					String mark;
					if (percent == 100.0F) {
						mark = "A+";
					} else if (percent >= 90.0F) {
						mark = "A";
					} else if (percent >= 80.0F) {
						mark = "B+";
					} else if (percent >= 70.0F) {
						mark = "B";
					} else if (percent >= 60.0F) {
						mark = "C+";
					} else if (percent >= 50.0F) {
						mark = "C";
					} else {
						mark = "D";
					}

					Sprite2.drawLabel(graphics, Sprite2.sprites[84], mark, centerX, textY);

					textY = textY + 22;
					continueButton.setPosition(screenWidth - continueButton.width >> 1, textY);
				}

			} else {
				paintQuestion(graphics);
			}
		}

		if (introShowing) {
			Sprite2 hintSprite = Sprite2.sprites[67][0];
			int hintWidth = hintSprite.width;
			paintHintText(graphics, (hintSprite), screenWidth - hintWidth - 2, -2, 10);
			hintSprite = Sprite2.sprites[63][0];
			(hintSprite).draw(graphics, -30, screenHeight - (hintSprite).height);
			int panelWidth = screenWidth;
			drawPanel(graphics, Sprite2.sprites[21], 0, screenHeight - 25, panelWidth, 25, "按左右翻页", 50);
		}
		if (menuOpen) {
			paintState(QuizGame.currentState, graphics);
		}
		UiButton.paintAll(graphics);
		if (dialogOpen) {
			paintDialog(graphics);
		}
		if (leadImage != null) {
			graphics.drawImage(leadImage, 0, 0, 0);
			graphics.setColor(0xFFFFFFFF);
			graphics.drawString("任意键继续", screenWidth >> 1, screenHeight - GameUtil.fontHeight, Graphics.TOP | Graphics.HCENTER);
		}

	}

	private void paintExamResult(Graphics graphics) {
		QuizGame.paintBackground(graphics);

		// The sign flips on every paint, so a shifted frame alternates between +2 and -2 on each
		// axis.
		shakeOffsetX = -shakeOffsetX;
		shakeOffsetY = -shakeOffsetY;
		if (shakeTicks > 0) {
			graphics.translate(shakeOffsetX, shakeOffsetY);
		}

		Sprite2 slot = Sprite2.sprites[91][0];

		int slotX = screenWidth - (slot).width >> 1;

		int slotY = screenHeight - (slot).height >> 1;

		slotY -= 20;
		slot.draw(graphics, slotX, slotY);

		slotX += 110;
		slotY = slotY + 55;

		int baseY = slotY;

		// Topic scores fill two columns 19 px apart. After index 6 the column moves 135 px right
		// and back to the top. 3 of 4 gives 75, owning propOwned[0] adds 10, and the cap is 100.
		for (int i = 0; i < questionTotals.length; i++) {
			int percent = (int) (((float) scoreTotals[i] / questionTotals[i]) * 100.0F);
			if (percent > 0) {
				if (QuizGame.propOwned[0] == 1) {
					percent += 10;
					if (percent > 100) {
						percent = 100;
					}
				}
				Sprite2.drawStringCentered(graphics, Sprite2.sprites[77], "" + percent, slotX, slotY);
			} else {
				Sprite2.drawLabel(graphics, Sprite2.sprites[84], "-", slotX, slotY);
			}
			slotY = slotY + 19;

			if (i == 6) {
				slotX += 135;
				slotY = baseY;
			}
		}

		if (totalCorrect < 0)
			totalCorrect = 0;

		float totalPercent = 0;
		// The total is totalCorrect out of five points per question. 40 of 10 questions gives 80.
		// It stays 0 with no questions or when totalCorrect exceeds the maximum.
		if (totalQuestions > 0) {
			if (totalCorrect <= totalQuestions * 5) {
				totalPercent = (float) totalCorrect / (totalQuestions * 5) * 100.0F;
			}
		}
		if (totalPercent > 0) {
			int pct = (int) totalPercent;
			// The saved school score comes from the total only when accuracy is not positive.
			// Otherwise the accuracy below overwrites it.
			if (accuracy <= 0) {
				// 本次关卡分数根据题目计算
				savedScores[schoolIndex] = (byte) pct;
			}
			Sprite2.drawString(graphics, Sprite2.sprites[77], "" + pct, slotX, slotY);
		} else {
			Sprite2.drawLabel(graphics, Sprite2.sprites[84], "-", slotX, slotY);
		}
		slotY = slotY + 19;

		if (accuracy > 0) {
			int pct = (int) accuracy;
			savedScores[schoolIndex] = (byte) pct;
			Sprite2.drawString(graphics, Sprite2.sprites[77], "" + pct, slotX, slotY);
		} else {
			Sprite2.drawLabel(graphics, Sprite2.sprites[84], "-", slotX, slotY);
		}
		slotY = slotY + 19;

		// stateTicks counts up to 30 while not paused. Frames 0 to 10 show image 0, 11 to 20 show
		// image 1, and later frames show image 2. Reaching 20 starts a 4-frame shake.
		if (stateTicks < 30 && phase != 0) {
			stateTicks++;
		}

		Sprite2[] result = failureFrames;
		if (passing) {
			if (totalPercent >= 85) {
				result = optionFrames;
			} else {
				result = fitnessFrames;
			}
		}

		if (stateTicks <= 10) {
			result[0].drawTransformed(graphics, slotX, slotY, Graphics.TOP | Graphics.HCENTER, 0);
		} else if (stateTicks <= 20) {
			result[1].drawTransformed(graphics, slotX, slotY, Graphics.TOP | Graphics.HCENTER, 0);
			if (stateTicks == 20) {
				shakeTicks = 4;
				return;
			}
		} else {
			result[2].drawTransformed(graphics, slotX, slotY, Graphics.TOP | Graphics.HCENTER, 0);
		}

		if (shakeTicks > 0) {
			graphics.translate(-shakeOffsetX, -shakeOffsetY);
			shakeTicks--;
		}
		QuizGame.drawOutlinedText(graphics, "按任意键继续", screenWidth >> 1, screenHeight - ((GameUtil.fontHeight << 1)), 0xFFFF00, 0xCC8F33, Graphics.TOP | Graphics.HCENTER);
	}

	private void paintQuestion(Graphics graphics) {

		graphics.setClip(0, 0, screenWidth, screenHeight);

		Sprite2 keyHintSprite = Sprite2.sprites[67][0];
		keyHintSprite.draw(graphics, screenWidth - keyHintSprite.width - 2, 2);

		Sprite2 questionPanel = Sprite2.sprites[64][0];

		int timerX = screenWidth - questionPanel.width - 2;

		paintHintText(graphics, questionPanel, timerX, 10, 12);

		long examTime = timeLeft;
		long timeRemaining = examTime - (elapsedTime - questionStart);

		// Integer division truncates, so the display adds 1 while time is positive. 4500 ms shows
		// 5.
		secondsLeft = (int) (timeRemaining / 1000L);

		timerX += 20;

		Sprite2.drawStringCentered(graphics, Sprite2.sprites[76], ((secondsLeft > 0) ? (secondsLeft + 1) : secondsLeft) + "", timerX, 0);

		timerX += 30;
		boolean timeUp = drawTimeBar(graphics, timeRemaining, examTime, Sprite2.sprites[68][0], Sprite2.sprites[69][0], timerX, 0);

		int tabX = screenWidth - Sprite2.sprites[67][0].width - 2;
		Sprite2 tabSprite = Sprite2.sprites[70][topicIndices[questionIndex]];
		tabX += 10;
		tabSprite.draw(graphics, tabX + 10, 10);

		int countY = 10 + (tabSprite).height;

		// Past 9 questions, the counter shifts left by half a glyph to fit two-digit numbers.
		Sprite2.drawSpacedString(graphics, Sprite2.sprites[73], (questionIndex + 1) + "/" + questionCount + "题", tabX + 2 + (questionCount > 9 ? -(Sprite2.sprites[73][0].width >> 1) : 0), countY + 2,
				Sprite2.sprites[73][0].width - 5);

		Sprite2 controlHint = Sprite2.sprites[63][0];
		(controlHint).draw(graphics, -30, screenHeight - (controlHint).height);
		int optionsY = screenHeight - answerOptions[0].height * answerOptions.length - 3 - menuButton.height;
		paintOptions(graphics, screenWidth - (answerOptions[0]).width + 2, optionsY);

		int panelWidth = screenWidth;
		drawPanelDefault(graphics, Sprite2.sprites[21], 0, screenHeight - 25, panelWidth, 25, null);

		int itemIndex;
		for (itemIndex = 0; itemIndex < propButtons.length; ++itemIndex) {
			propButtons[itemIndex].paint(graphics);
			Sprite2.drawSprite(graphics, Sprite2.sprites[74], itemIndex, propButtons[itemIndex].posX - 10, propButtons[itemIndex].posY);
			// Each prop button shows its count from propOwned at index + 3.
			Sprite2.drawString(graphics, Sprite2.sprites[77], propOwned[itemIndex + 3] + "", propButtons[itemIndex].posX + propButtons[itemIndex].width - 10, propButtons[itemIndex].posY + 10);
		}

		// The skill overlay stays for 20 frames counted by phaseTimer, after which clearSkillFlags
		// runs.
		if (usedAnswerSkill) {
			++phaseTimer;
			int hintX = controlHint.width >> 1;
			int hintY = screenHeight - controlHint.height;

			Sprite2 inputHint = Sprite2.sprites[114][0];
			inputHint.draw(graphics, hintX, hintY);

			Sprite2 cueBall = Sprite2.sprites[104][1];
			cueBall.draw(graphics, hintX, hintY);

			if (phaseTimer > 20) {
				phaseTimer = 0;

				clearSkillFlags();
			}
		}

		if (timeUp) {

			System.out.println("时间到");
			// The sound and the phaseTimer reset happen only on the first timed-out frame. After
			// that answerState is already 2.
			if (answerState != 2) {
				playSound(2);
				phaseTimer = 0;
			}

			questionPhase = 2;
			answerState = 2;
		}

		if (questionPhase == 2) {

			++phaseTimer;

			// answerState 1 shows image 60. answerState 2 shows 62 on a timeout and 61 otherwise.
			if (answerState == 1) {
				Sprite2.sprites[60][0].draw(graphics, controlHint.width >> 1, screenHeight - controlHint.height);
			} else if (answerState == 2) {
				System.out.println(timeUp + "///时间到");
				if (timeUp) {
					Sprite2.sprites[62][0].draw(graphics, controlHint.width >> 1, screenHeight - controlHint.height);
				} else {
					Sprite2.sprites[61][0].draw(graphics, controlHint.width >> 1, screenHeight - controlHint.height);
				}
			}

			// The result stays 30 frames before nextQuestion runs.
			if (phaseTimer > 30) {
				nextQuestion();
			}

		}

	}

	private static void tickAll(Vector vector) {
		for (int i = 0; i < vector.size(); i++) {
			((Sprite) vector.elementAt(i)).update();
		}
	}

	private void drawAll(Graphics graphics, Vector vector) {
		for (int i = 0; i < vector.size(); i++) {
			Sprite sprite = (Sprite) vector.elementAt(i);
			// Without a map, positions are drawn as given. Otherwise they are offset by the view
			// and flipped in y.
			if (boardMap == null) {
				sprite.draw(graphics, sprite.tileX, sprite.tileY);
			} else {
				sprite.draw(graphics, sprite.tileX - boardMap.viewX, boardMap.viewHeight - (sprite.tileY - boardMap.viewY));
			}
		}
	}

	/**
	 * Uses instance2, so it must run before release clears it. loadNextLevel tells tick to start the
	 * next level.
	 */
	public static void finishSchool() {
		QuizGame.schoolIndex++;
		QuizGame.unlockedLevel++;
		loadNextLevel = true;
		instance2.release(true);
		System.out.println("setToEnd>>>>>>>>>>>>>>>>>");
	}

	public final void release(boolean go) {

		instance2 = null;

		// released is set before the first repaint, so paint already takes the superclass branch
		// while the fields below are cleared.
		QuizGame.canvas.screen.mode = 1;

		released = true;
		gameStarted = false;
		UiButton.clearAll();

		QuizGame.canvas.repaint();
		QuizGame.canvas.serviceRepaints();
		boardMap = null;
		player = null;
		scrollFrames = null;
		diceFrames = null;
		gameMenuItems = null;
		tipFrames = null;
		failureFrames = null;
		fitnessFrames = null;
		optionFrames = null;
		System.gc();
		Runtime.getRuntime().gc();
		QuizGame.canvas.repaint();
		QuizGame.canvas.serviceRepaints();

	}

}
