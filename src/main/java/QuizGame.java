/*
 * Runs a quiz board game's menu screens, entrance test and question rounds on the MIDP canvas, and
 * loads and saves its data. The constructor dispatches on mode: loading modes start a thread whose
 * run() loads sprites and question data, then installs a new screen. Mode 2 opens the main menu.
 * setState builds the buttons for each menu state, and paintState and handlePointerPress then
 * branch on the same currentState. changeState switches the in-game mode between board, questions
 * and lottery, and nextQuestion moves a round forward. Question data live in static per-subject
 * arrays filled by loadTopicData and picked and shuffled by loadQuestionSet, while save slots go
 * through RecordStore. Paths guarded by gameStarted cast this to QuizScreen, so they need the
 * object to be one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class QuizGame implements Runnable {
  /**
   * Index into timeLimits, so it must stay 0 or 1. It is written to and read from a slot record as
   * one byte.
   */
  public static byte difficulty = 0;
  /**
   * School items with an index up to this value get frame 0 in setState state 3; the others get
   * the locked frame. It resets to 0 when a new entrance test starts.
   */
  public static int unlockedLevel = 0;
  private static boolean isLoaded = false;
  /**
   * Answer time per difficulty in milliseconds: 23000 for difficulty 0 and 20000 for difficulty 1,
   * so the easy setting gives three extra seconds.
   */
  private static long[] timeLimits = new long[] {23000L, 20000L};
  public static final byte[] maxDiceResults = new byte[] {4, 5};
  /**
   * Limit for the current question in milliseconds. It is reset from timeLimits at each new
   * question and raised by 10000 when prop 0 is used.
   */
  public static long timeLeft = 0L;
  /**
   * States used by setState: 0 menu, 1 difficulty, 2 entrance test, 3 school grid, 6 help, 7 save
   * slots, 8 shop, 12 credits, 15 exit confirm, 20 sound. The back button returns to
   * previousState.
   */
  public static byte currentState = 0;
  private static byte previousState = -1;
  public static byte menuIndex = 0;
  /**
   * Wrap bound for menuIndex. setState resets it to -1 and then sets it to 5 (game menu) or 7
   * (main menu).
   */
  private byte menuCount;
  public int screenWidth;
  public int screenHeight;
  /**
   * Screen mode. The constructor takes -3, -2, -1, 1 or 2, and changeState sets -3 (board), 4
   * (questions) or 5 (lottery). paint draws a loading view for -2, -1 and 1.
   */
  public byte mode = -1;
  public boolean gameStarted;
  public static GameCanvas canvas;
  public TileMap boardMap;
  public Sprite player = null;
  private UiButton[] mainMenuItems;
  private UiButton difficultyEasy;
  private UiButton difficultyHard;
  UiButton[] answerOptions;
  private UiButton startButton;
  private UiButton backButton;
  UiButton menuButton;
  private UiButton[] schoolItems;
  private int selectedIndex;
  UiButton exitButton;
  UiButton[] gameMenuItems;
  UiButton[] lotteryCards;
  private UiButton[] saveSlots;
  private UiButton[] soundItems;
  UiButton[] propItems;
  private boolean paused = false;
  private boolean loading = false;
  /**
   * Set by readRecord. setState state 3 uses it to send the back button to the main menu instead
   * of the difficulty screen.
   */
  private static boolean recordLoaded = false;
  public long startTime;
  public long pauseTime;
  /**
   * Game clock in milliseconds. tick adds 40 only while a question is being answered, so the time
   * used is elapsedTime minus questionStart.
   */
  public long elapsedTime;
  private static boolean soundOn = false;
  public int answerCursor = 0;
  public static QuizGame instance = null;
  float accuracy = 0.0f;
  boolean showHint = false;
  boolean usedAnswerSkill = false;
  boolean starPressed;
  boolean poundPressed;
  boolean zeroPressed;
  public UiButton[] propButtons = new UiButton[3];
  Image leadImage = null;
  public static boolean firstRun = true;
  boolean canRestart = true;
  /**
   * Shared by every sound index, so two sounds played in a row use different clip slots.
   */
  private static int clipSlot = 0;
  private Image bgImage = null;
  private Image menuImage = null;
  private int maxOptions = 5;
  private int minOptions = 1;
  private static int bgOffsetX;
  private String[] wrappedCredits = null;
  /**
   * Takes whatever scrollLimit holds when the object is built. setState resets it to 0.
   */
  private int scrollY = QuizGame.scrollLimit;
  private int maxScroll;
  /**
   * Top edge of the scroll clip, set by the help and credits painters. tick also uses it as the
   * highest value scrollY may reach.
   */
  private static int scrollLimit = 0;
  /**
   * Prices per shop item. The first three are zero, so paintShop draws no price for them and keeps
   * their label offset by 10.
   */
  private int[] propPrices = new int[] {0, 0, 0, 20, 30, 15};
  private String[] menuHelpTexts = new String[] {
      "左软键：确定/菜单；右软键：返回",
      "确定键：摇色子/确定",
      "上/下键：答题时选择答案"
  };
  String[] propDescriptions = new String[] {
      "开启后总成绩增加10分",
      "开启后在答错题后会显示正确答案",
      "开启后在答错的情况下有20%的几率会纠正错",
      "增加10S答题时间",
      "排除一个错误答案",
      "使用后直接显示正确答案，并且默认为答对"
  };
  private int shopSelection = 0;
  private String hintText = null;
  private int panelHeight = 45;
  private int gridRows = 2;
  private int gridCols = 5;
  boolean dialogOpen = false;
  private String dialogText = null;
  boolean dialogHasOk;
  boolean dialogHasCancel;
  int dialogChoice = -1;
  UiButton okButton;
  UiButton cancelButton;
  public boolean examMode = false;
  private int passScore = 0;
  /**
   * Question phase: 0 before start, 1 answering (the clock runs), 2 showing the result, 3 round
   * over.
   */
  int questionPhase = 0;
  private String tipText = "爸爸妈妈带着来参加入学考试 ，三个题答对两个正式入";
  public String introText = "新的学年开始了，同学们一定要努力的学习，认真的答题。\n答题：在规定的时间内没有选择答案默认为错误。\n综合分数：大于0分以上的科目相加/大于0分的科目数\n毕业考试：综合分数大于85分 ，免试升学。\n综合分数65-85分，毕业考试5道题，需答对4道升学成功\n综合分数45-65分，毕业考试10道题，需答对8道升学成功。\n综合分数45分以下，毕业考试12道题，需答对11道升学成功";
  long questionStart = 0L;
  int questionIndex = 0;
  int phaseTimer;
  /**
   * Result of the current question: 0 none yet, 1 correct, 2 wrong or out of time. paintState
   * picks the result sprite from it.
   */
  int answerState = 0;
  public int questionCount = 3;
  UiButton continueButton;
  /**
   * Whole seconds still left on the question. nextQuestion reads it to add to usedSeconds.
   */
  public int secondsLeft = 0;
  /**
   * Pixel scroll of drawTextPanel. tick changes it in steps of 20, and drawTextPanel clamps it at
   * 0 and clears it when the text fits.
   */
  private static int hintScroll;
  private int hintPage = 0;
  private int pageCount = 0;
  private int pageStart = 0;
  private int hintX;
  private int hintY;
  private int hintPad;
  private String[] hintLines;
  public static boolean introShowing = true;
  private int marqueeOffset = 0;
  public static DataInputStream inputStream = null;
  /**
   * One score byte per school item, nine in all, shown on the school grid when above 0 and written
   * to each slot record.
   */
  public static byte[] savedScores = new byte[9];
  /**
   * Per-subject totals of correct answers and questions asked, added to when a practice round
   * ends.
   */
  public int[] scoreTotals = new int[10];
  public int[] questionTotals = new int[10];
  /**
   * Exam score inputs. changeState computes totalCorrect / (totalQuestions * 5) * 100, because
   * each practice round adds 1 to totalQuestions but asks five questions.
   */
  public static int totalCorrect = 0;
  public static int totalQuestions = 0;
  public int correctCount = 0;
  public int usedSeconds = 0;
  public static byte schoolIndex = 0;
  private static byte subjectIndex = 0;
  private static byte loadedGrade = -1;
  /**
   * Counts for six props. Items 0 to 2 are passive: the shop refuses them when already owned, and
   * readRecord sets them to 1 for free stages. Items 3 to 5 are consumed by useProp(id) as id + 3.
   */
  public static short[] propOwned = new short[6];
  /**
   * Props added this session through addProp. resetProgress subtracts them from propOwned again.
   */
  private int[] propBought = new int[6];
  public boolean removeWrongPending = false;
  public int excludedAnswer = -1;
  private boolean removeWrongUsed = false;
  public boolean autoAnswerPending = false;
  /**
   * Parallel arrays: entry i gives the subject and the question index of the round's i-th
   * question. loadQuestionSet sizes them at twice the count and fills only the first count
   * entries.
   */
  public static byte[] topicIndices;
  public static byte[] subTopicIndices;
  private DataInputStream topicStream = null;
  /**
   * Per-subject question data, indexed [subject][question], filled by loadTopicData. The option
   * arrays have four columns, and optionCounts tells how many are used.
   */
  private static String[][] topicQuestions = new String[10][];
  public static byte[][] correctAnswers = new byte[10][];
  private static String[][][] answerTexts = new String[10][][];
  private static byte[][][] answerKeys = new byte[10][][];
  private static int[] questionCounts = new int[10];
  public static byte[][] optionCounts = new byte[10][];
  /**
   * RecordStore names of the three save slots, indexed like playerRecorded and playerGrades.
   */
  private static String[] saveNames = new String[] {
      "wyh_player0", "wyh_player1", "wyh_player2"
  };
  /**
   * Per-slot flag and grade, kept in the "wyh_all" store. A grade is schoolIndex + 1 when saved,
   * and the slot badge shows grade - 1.
   */
  private static boolean[] playerRecorded = new boolean[3];
  private static int[] playerGrades = new int[3];
  /**
   * Starts null. The save path in handlePointerPress indexes it per slot, so it has to be assigned
   * before a save is made.
   */
  public static boolean[] saveUsed = null;

  public QuizGame(byte mode) {
    screenWidth = GameCanvas.screenWidth;
    screenHeight = GameCanvas.screenHeight;
    instance = this;
    SmsUnlockPage.screenManager = this;
    this.mode = mode;
    elapsedTime = 0L;
    gameStarted = false;
    menuIndex = 0;
    // Modes -2 and -1 start the menu loader thread, and mode -3 returns with nothing built. Mode 1
    // runs the collector twice around a 200 ms sleep before starting the in-game loader. Mode 2
    // enters main menu state 0 and then falls through to build propItems and start the title
    // music, as any other mode does.
    switch (mode) {
      case -3:
        return;
      case -2:
      case -1:
        new Thread(this).start();
        return;
      case 1:
        Runtime.getRuntime().gc();
        System.gc();

        try {
          Thread.sleep(200L);
        } catch (Exception e) {
        }

        Runtime.getRuntime().gc();
        System.gc();
        new Thread(this).start();
        return;
      case 2:
        setState((byte) 0, false);
        break;
      default:
        break;
    }

    // Six shop items with column i. The help painter in state 6 and the shop both read them, so
    // the modes that return early above leave them unset.
    propItems = new UiButton[6];

    for (int i = 0; i < propItems.length; i++) {
      propItems[i] = new UiButton(103, i, true);
    }

    // Reuses the existing player when there is one, so the title track restarts instead of opening
    // a second player.
    if (canvas.titleMusic == null) {
      canvas.titleMusic = new MusicPlayer("bg/title", "midi", (byte) -1, true, (byte) 0);
    } else {
      canvas.titleMusic.play("bg/title", "midi", (byte) -1, true, (byte) 0);
    }
  }

  /**
   * Sizes the buttons by the current question's option count; for example, a question with 3
   * options gets three buttons labelled 1 to 3. The text is set later in paintOptions. It reads
   * topicIndices and subTopicIndices at questionIndex, so loadQuestionSet must run first.
   */
  private void buildOptions() {
    answerOptions = new UiButton[optionCounts[topicIndices[questionIndex]][subTopicIndices[questionIndex]]];

    for (int i = 0; i < answerOptions.length; i++) {
      answerOptions[i] = new UiButton(65, i + 1, "", 0, true);
      UiButton.addHidden(answerOptions[i], false);
    }
  }

  /**
   * Ignores count and builds four buttons. In-game rounds use it, and paintOptions walks all four.
   */
  private void buildFourOptions(int count) {
    answerOptions = new UiButton[4];
    System.out.println("num>>>>>>>>>>>>>>>... " + 4);

    for (int i = 0; i < answerOptions.length; i++) {
      answerOptions[i] = new UiButton(65, i + 1, "", 0, true);
      UiButton.addHidden(answerOptions[i], false);
    }
  }

  /**
   * Clears every registered button before building the new state's buttons, so old ones are
   * neither painted nor hit. It saves the old state as previousState, though several cases
   * overwrite that with a fixed target. showBack is only a default, and many cases force it.
   */
  public final void setState(byte state, boolean showBack) {
    scrollY = 0;
    menuCount = -1;
    previousState = currentState;
    currentState = state;
    UiButton.clearAll();
    System.gc();
    switch (state) {
      case 0:
        if (gameStarted) {
          menuIndex = 0;
          menuCount = 5;
          System.out.println("游戏主菜单。。。。");
          gameMenuItems = new UiButton[5];

          for (int i = 0; i < gameMenuItems.length; i++) {
            gameMenuItems[i] = new UiButton(80, 81, i, true);
            UiButton.addHidden(gameMenuItems[i], false);
          }

          showBack = true;
        } else {
          // The main menu cycles seven choices through one centre button whose column shows
          // menuIndex. Two arrow buttons sit one item width plus 10 to its right and left, all
          // raised 10 pixels plus a font height above the bottom.
          menuCount = 7;
          mainMenuItems = new UiButton[3];
          int itemWidth = Sprite2.sprites[1][0].width;
          int itemHeight = Sprite2.sprites[1][0].height;
          int x = screenWidth - itemWidth >> 1;
          int y = screenHeight - itemHeight - 10 - GameUtil.fontHeight;
          mainMenuItems[0] = new UiButton(1, menuIndex, x, y, 0, true);
          // Item 1 sits to the right and item 2 to the left; handlePointerPress treats a tap on
          // them as right and left.
          mainMenuItems[1] = new UiButton(102, 0, x + itemWidth + 10, y, 0, true);
          mainMenuItems[2] = new UiButton(102, 1, x - mainMenuItems[1].width - 10, y, 0, true);
          UiButton.register(mainMenuItems[0]);
          UiButton.register(mainMenuItems[1]);
          UiButton.register(mainMenuItems[2]);
          showBack = false;
        }
        break;
      case 1:
        showBack = true;
        recordLoaded = false;
        previousState = 0;
        // Matches the easy choice, because the easy button starts on its selected row 8 and the
        // hard button on row 14.
        hintText = "每次答题考虑时间比标准时间（20）多3秒，但骰子一次最多走5步。";
        difficultyEasy = new UiButton(8, 0, false);
        difficultyEasy.setPosition((screenWidth >> 1) - difficultyEasy.width - 37 + 25, screenHeight - panelHeight - difficultyEasy.height - 54 + 5);
        UiButton.register(difficultyEasy);
        difficultyHard = new UiButton(14, 0, false);
        difficultyHard.setPosition((screenWidth >> 1) + 47 - 25, screenHeight - panelHeight - difficultyHard.height - 54 + 5);
        UiButton.register(difficultyHard);
        startButton = new UiButton(4, 0, true);
        if (GameCanvas.isLandscape) {
          startButton.setPosition(screenWidth - startButton.width, screenHeight - startButton.height);
        } else {
          startButton.setPosition(0, screenHeight - startButton.height);
        }

        UiButton.register(startButton);
        break;
      case 2:
        showBack = true;
        // A new entrance test: the easy or hard time limit, three random questions from all
        // subjects, and cleared scores and unlock level.
        timeLeft = timeLimits[difficulty];
        previousState = 1;
        startButton = new UiButton(4, 0, true);
        if (GameCanvas.isLandscape) {
          startButton.setPosition(screenWidth - startButton.width, screenHeight - startButton.height);
        } else {
          startButton.setPosition(0, screenHeight - startButton.height);
        }

        UiButton.register(startButton);
        questionPhase = 0;
        questionIndex = 0;
        correctCount = 0;
        loadQuestionSet(-1, 3);
        savedScores = new byte[9];
        unlockedLevel = 0;
        break;
      case 3:
        // A loaded record returns to the main menu; a new game returns to the difficulty screen.
        if (recordLoaded) {
          previousState = 0;
        } else {
          previousState = 1;
        }

        showBack = true;
        selectedIndex = 0;
        schoolItems = new UiButton[9];

        for (int i = 0; i < schoolItems.length; i++) {
          // schools above the unlocked level use the locked frame
          int frame = 1;
          if (i <= unlockedLevel) {
            frame = 0;
          }

          schoolItems[i] = new UiButton(i + 51, frame, true);
          UiButton.addHidden(schoolItems[i], false);
        }

        if (startButton == null) {
          startButton = new UiButton(4, 0, true);
        }

        if (GameCanvas.isLandscape) {
          startButton.setPosition(screenWidth - startButton.width, screenHeight - startButton.height);
        } else {
          startButton.setPosition(0, screenHeight - startButton.height);
        }

        UiButton.register(startButton);
        break;
      case 7: {
        previousState = 0;
        selectedIndex = 0;
        saveSlots = new UiButton[3];
        // Slots stack downward with a step of slot height plus 15, starting near vertical centre.
        // For example, on a 240-high screen with 40-high slots the step is 55 and the first y is
        // (240 - 165 + 40) >> 1 = 57.
        Sprite2 slot = Sprite2.sprites[95][0];
        int step = 15 + slot.height;
        int x = screenWidth - slot.width >> 1;
        int y = screenHeight - saveSlots.length * step + slot.height >> 1;

        for (int i = 0; i < saveSlots.length; i++) {
          saveSlots[i] = new UiButton(95, 0, x, y, i, playerGrades[i] - 1);
          y += step;
          UiButton.addHidden(saveSlots[i], false);
        }
        break;
      }
      case 8:
        // Reuses the buttons built in the constructor, because clearAll dropped them from the
        // registry.
        for (int i = 0; i < propItems.length; i++) {
          UiButton.addHidden(propItems[i], false);
        }
        break;
      case 15:
        if (startButton == null) {
          startButton = new UiButton(4, 0, true);
        }

        if (GameCanvas.isLandscape) {
          startButton.setPosition(screenWidth - startButton.width, screenHeight - startButton.height);
        } else {
          startButton.setPosition(0, screenHeight - startButton.height);
        }

        UiButton.register(startButton);
        break;
      case 20:
        soundItems = new UiButton[1];
        soundItems[0] = new UiButton(99, 1, true);
        // Column 0 shows sound on and column 1 shows sound off, matching the toggle in
        // handlePointerPress.
        if (MusicPlayer.musicLevel > 0) {
          soundItems[0].setCol(0);
        }

        for (int i = 0; i < soundItems.length; i++) {
          UiButton.register(soundItems[i]);
        }

        if (startButton == null) {
          startButton = new UiButton(4, 0, true);
        }

        if (GameCanvas.isLandscape) {
          startButton.setPosition(screenWidth - startButton.width, screenHeight - startButton.height);
        } else {
          startButton.setPosition(0, screenHeight - startButton.height);
        }

        UiButton.register(startButton);
        showBack = false;
        break;
      default:
        break;
    }

    // In landscape the back button goes at the top-right; in portrait it goes at the bottom-right,
    // opposite the start button at the bottom-left.
    if (showBack) {
      backButton = new UiButton(5, 0, true);
      if (GameCanvas.isLandscape) {
        backButton.setPosition(screenWidth - backButton.width, 0);
      } else {
        backButton.setPosition(screenWidth - backButton.width, screenHeight - backButton.height);
      }

      UiButton.register(backButton);
    } else {
      backButton = null;
    }
  }

  /**
   * Loader body for the thread started by the constructor. Mode 1 loads battle sprites and the
   * chosen school's questions, then installs a QuizScreen. Modes -1 and -2 load the sprite tables
   * if absent, then stage sprites and title music, install the main menu and load grade 0
   * questions for the entrance test. loadTopicData skips work when that grade is already loaded.
   */
  public void run() {
    System.out.println("run......mode:" + mode);
    if (mode != -1 && mode != -2) {
      System.out.println("load..............InGame");

      try {
        Sprite2.loadBattleSprites();
      } catch (Exception e) {
      }

      loadTopicData(schoolIndex);
      canvas.screen = new QuizScreen();
      System.out.println("InGame.........<<run");
      return;
    }

    if (Sprite2.sprites == null) {
      try {
        Sprite2.loadSpriteTable();
      } catch (Exception e) {
        e.printStackTrace();
      }

      Sprite2.loadCommonSprites();
    }

    System.out.println("加载菜单...........");
    Sprite2.loadStageSprites();
    if (canvas.titleMusic == null) {
      canvas.titleMusic = new MusicPlayer("bg/title", "midi", (byte) -1, true, (byte) 0);
    } else {
      canvas.titleMusic.play("bg/title", "midi", (byte) -1, true, (byte) 0);
    }

    canvas.screen = new QuizGame((byte) 2);
    loadTopicData((byte) 0);
  }

  /**
   * Called each frame. It advances the question clock, plays the countdown sound and moves the
   * scroll offsets.
   */
  public void tick() {
    if (mode == 2 && currentState == 2) {
      // For example, with timeLeft 23000, after 425 answering ticks elapsedTime - questionStart is
      // 17000, so remaining is 6000. Because steps are 40 ms and limits are whole seconds, each
      // second from 6000 down is hit exactly once.
      long remaining = timeLeft - (elapsedTime - questionStart);
      // countdown tick on every full second of the last six
      if (questionPhase == 1 && remaining <= 6000L && remaining == remaining / 1000L * 1000L) {
        playSound(3);
      }

      int key = GameCanvas.keyState;
      if (key == 8 || key == 1048576) {
        hintScroll += 20;
      } else if (key == 16 || key == 4194304) {
        hintScroll -= 20;
      }
    }

    // The clock advances only in phase 1, so result display and pauses do not use up answer time.
    if (currentState == 2 && questionPhase == 1) {
      elapsedTime += 40L;
    }

    int key = GameCanvas.keyState;
    // Scrolls one line at a time. For example, with maxScroll 9, a 16-pixel font and a 240-high
    // screen, scrollY cannot go below -(144 - 120) = -24.
    if ((key == 2 || key == 131072) && scrollY < scrollLimit) {
      scrollY += GameUtil.fallbackFont.getHeight();
    }

    if ((key == 4 || key == 65536) && scrollY > -(maxScroll * GameUtil.fallbackFont.getHeight() - (GameCanvas.screenHeight >> 1))) {
      scrollY -= GameUtil.fallbackFont.getHeight();
    }
  }

  /**
   * The accuracy percent uses the round's question count; for example, 2 correct of 3 gives about
   * 66.7.
   */
  public final void markCorrect() {
    questionPhase = 2;
    answerState = 1;
    playSound(1);
    ++correctCount;
    accuracy = (float) correctCount / questionCount * 100.0f;
  }

  public final void markWrong() {
    questionPhase = 2;
    answerState = 2;
    playSound(2);
  }

  /**
   * Returns true when prop 2 is owned and randomRange(1, 10) gives 2 or less; the caller can then
   * let the player choose again. Otherwise, owning prop 1 turns on showHint, so paintOptions marks
   * the correct answer.
   */
  public final boolean tryDodgeSkill() {
    System.out.println("propAllCount[1]>>>>>>>>>" + propOwned[1]);
    if (propOwned[2] > 0 && GameUtil.randomRange(1, 10) <= 2) {
      System.out.println("被动技能：20%机率重新选择");
      usedAnswerSkill = true;
      playSound(2);
      return true;
    }

    if (propOwned[1] > 0) {
      showHint = true;
    }

    return false;
  }

  public final void clearSkillFlags() {
    usedAnswerSkill = false;
    showHint = false;
  }

  /**
   * Handles both pointer taps and keys from GameCanvas.keyState. A tap on a button is turned into
   * the matching direction or fire flag. The order matters: an open dialog takes all input, then
   * the back button, then the current state.
   */
  public void handlePointerPress(int pointerX, int pointerY) {
    // each mask combines a game key bit with its keypad bit
    int key = GameCanvas.keyState;
    boolean up = (key & 0x20002) != 0;
    boolean down = (key & 0x10004) != 0;
    boolean left = (key & 0x100008) != 0;
    boolean right = (key & 0x400010) != 0;
    boolean fire = (key & 0x60) != 0;
    boolean back = (key & 0x80) != 0;
    boolean select = (key & 0x20) != 0;
    starPressed = (key & 0x1000) != 0;
    poundPressed = (key & 0x4000) != 0;
    zeroPressed = (key & 0x2000) != 0;
    if (mode == 1) {
      return;
    }

    // While a dialog is open, input never reaches the states below.
    if (dialogOpen) {
      if (dialogHasOk && (okButton.containsPoint(pointerX, pointerY) || fire)) {
        System.out.println("提示确定");
        return;
      }

      if (dialogHasCancel && (cancelButton.containsPoint(pointerX, pointerY) || back)) {
        System.out.println("提示返回");
      }

      return;
    }

    // State 20 ignores back. In game, back from the game menu or shop resumes play, and in the
    // save state at the end of an exam it finishes the school. Otherwise it returns to
    // previousState.
    if (backButton != null && (backButton.containsPoint(pointerX, pointerY) || back)) {
      if (currentState == 20) {
        return;
      }

      if (gameStarted) {
        if (currentState == 0) {
          System.out.println("MENU_INDEX_MAIN继续游戏");
          ((QuizScreen) this).toggleGameMenu();
          return;
        }

        if (currentState == 8) {
          System.out.println("MENU_INDEX_SHOP继续游戏");
          ((QuizScreen) this).toggleShop();
          return;
        }

        if (currentState == 7 && examMode && questionPhase == 3) {
          ((QuizScreen) this).menuOpen = false;
          QuizScreen.finishSchool();
          System.out.println("通关退出");
          return;
        }
      }

      setState(previousState, false);
      return;
    }

    if (mode == 2) {
      switch (currentState) {
        case 0:
          if (gameStarted) {
            // Up and down wrap over the five game menu items. A tap on an item selects it and
            // fires it in the same call.
            if (up) {
              --menuIndex;
              if (menuIndex < 0) {
                menuIndex = (byte) (menuCount - 1);
              }
            } else if (down) {
              ++menuIndex;
              if (menuIndex >= menuCount) {
                menuIndex = 0;
              }
            }

            if (gameMenuItems[0].containsPoint(pointerX, pointerY)) {
              menuIndex = 0;
              fire = true;
            } else if (gameMenuItems[1].containsPoint(pointerX, pointerY)) {
              menuIndex = 1;
              fire = true;
            } else if (gameMenuItems[2].containsPoint(pointerX, pointerY)) {
              menuIndex = 2;
              fire = true;
            } else if (gameMenuItems[3].containsPoint(pointerX, pointerY)) {
              menuIndex = 3;
              fire = true;
            } else if (gameMenuItems[4].containsPoint(pointerX, pointerY)) {
              menuIndex = 4;
              fire = true;
            }

            if (fire) {
              switch (menuIndex) {
                case 0:
                  System.out.println("继续游戏");
                  ((QuizScreen) this).toggleGameMenu();
                  break;
                case 1:
                  setState((byte) 7, true);
                  break;
                case 2:
                  setState((byte) 6, true);
                  break;
                case 3:
                  setState((byte) 20, true);
                  break;
                case 4:
                  setState((byte) 15, true);
                  break;
                default:
                  break;
              }

              return;
            }
            break;
          }

          // Fire or a tap on the centre button runs menuIndex. Right and left step it with wrap,
          // skipping choice 2 when gameId equals "0". For example, from 1 right gives 2, then 3;
          // from 0 left gives -1, then 6.
          if (!mainMenuItems[0].containsPoint(pointerX, pointerY) && !fire) {
            if (!mainMenuItems[1].containsPoint(pointerX, pointerY) && !right) {
              if (!mainMenuItems[2].containsPoint(pointerX, pointerY) && !left) {
                break;
              }

              if (--menuIndex == 2 && SmsUnlockPage.gameId.equals("0")) {
                --menuIndex;
              }

              if (menuIndex < 0) {
                menuIndex = (byte) (menuCount - 1);
              }

              mainMenuItems[0].setCol(menuIndex);
              return;
            }

            if (++menuIndex == 2 && SmsUnlockPage.gameId.equals("0")) {
              ++menuIndex;
            }

            if (menuIndex >= menuCount) {
              menuIndex = 0;
            }

            mainMenuItems[0].setCol(menuIndex);
            return;
          }

          switch (menuIndex) {
            case 0:
              setState((byte) 1, true);
              break;
            case 1:
              setState((byte) 7, true);
              break;
            case 2:
              // Asks the platform to open SmsUnlockPage.appName, then stops and destroys the app
              // whether or not the request succeeded.
              try {
                Main.instance.platformRequest(SmsUnlockPage.appName);
              } catch (Exception e) {
                e.printStackTrace();
              }

              Main.stop();
              Main.instance.notifyDestroyed();
              break;
            case 3:
              setState((byte) 20, true);
              break;
            case 4:
              setState((byte) 12, true);
              break;
            case 5:
              setState((byte) 6, true);
              break;
            case 6:
              setState((byte) 15, true);
              break;
            default:
              break;
          }

          return;
        case 1:
          // The easy button's row shows the choice: row 8 means easy is selected. A tap on the
          // selected button confirms it, and a tap on the other one switches to it.
          if (startButton.containsPoint(pointerX, pointerY) || fire) {
            if (difficultyEasy.gridRow == 8) {
              difficulty = 0;
            } else {
              difficulty = 1;
            }

            setState((byte) 2, true);
            return;
          }

          if (difficultyEasy.containsPoint(pointerX, pointerY)) {
            if (difficultyEasy.gridRow == 8) {
              difficulty = 0;
              fire = true;
            } else {
              left = true;
            }
          } else if (difficultyHard.containsPoint(pointerX, pointerY)) {
            if (difficultyHard.gridRow == 13) {
              difficulty = 1;
              fire = true;
            } else {
              right = true;
            }
          }

          // Swaps rows so the chosen button shows its selected frame: easy 8 and hard 14 for easy,
          // easy 9 and hard 13 for hard. Clearing marqueeOffset restarts the hint text.
          if (right) {
            difficultyEasy.setCell(9, 0);
            difficultyHard.setCell(13, 0);
            difficulty = 1;
            hintText = "答题考虑时间为标准时间（20），骰子一次最多可以走6步。";
            marqueeOffset = 0;
          } else if (left) {
            difficultyEasy.setCell(8, 0);
            difficultyHard.setCell(14, 0);
            difficulty = 0;
            hintText = "每次答题考虑时间比标准时间（20）多3秒，但骰子一次最多走5步。";
            marqueeOffset = 0;
          }

          if (fire) {
            setState((byte) 2, true);
            return;
          }
          break;
        case 2:
          // Up and down wrap over the question's option count. A tap on an option picks and fires
          // it. The answer key is 1-based, so with correctAnswers 3 the cursor must be 2.
          if (questionPhase == 1) {
            if (up) {
              --answerCursor;
              if (answerCursor < 0) {
                answerCursor = optionCounts[topicIndices[questionIndex]][subTopicIndices[questionIndex]] - 1;
              }
            } else if (down) {
              ++answerCursor;
              if (answerCursor >= optionCounts[topicIndices[questionIndex]][subTopicIndices[questionIndex]]) {
                answerCursor = 0;
              }
            } else {
              for (int i = 0; i < answerOptions.length; i++) {
                if (answerOptions[i].containsPoint(pointerX, pointerY)) {
                  answerCursor = i;
                  fire = true;
                }
              }
            }

            if (fire) {
              if (correctAnswers[topicIndices[questionIndex]][subTopicIndices[questionIndex]] == answerCursor + 1) {
                markCorrect();
                System.out.println("正确" + correctCount);
              } else {
                markWrong();
              }

              questionPhase = 2;
            }

            return;
          }

          // Any input in phase 2 skips the result display instead of waiting for phaseTimer.
          if (questionPhase == 2) {
            nextQuestion();
            return;
          }

          if (questionPhase == 3) {
            if (!SmsUnlockPage.useSoftKeys && !SmsUnlockPage.enabled) {
              GameCanvas.instance.currentStage = GameCanvas.instance.stage;
              if (!GameCanvas.instance.currentStage.free) {
                GameCanvas.instance.isBonusMode = !GameCanvas.instance.isBonusMode;
              }
            }

            // Clears the key state so the same press does not act again in the next state. Two
            // correct answers open the school grid; otherwise state 2 starts a new test with new
            // questions.
            GameCanvas.keyState = 0;
            if (correctCount >= 2) {
              setState((byte) 3, false);
              return;
            }

            setState((byte) 2, false);
            System.out.println("失败");
            return;
          }

          // The start button or fire in phase 0 starts answering: the clock origin is taken from
          // elapsedTime and the option buttons are built.
          if (!startButton.containsPoint(pointerX, pointerY) && !fire || questionPhase == 1) {
            break;
          }

          questionPhase = 1;
          questionStart = elapsedTime;
          buildOptions();
          return;
        case 3:
          // Left and right wrap over all nine schools. Up and down move by gridCols and stop at
          // the edges; for example, 7 up gives 2, and 6 down stays because 11 is past the end. The
          // first tap on a school selects it and a second tap fires.
          if (right) {
            ++selectedIndex;
            if (selectedIndex >= schoolItems.length) {
              selectedIndex = 0;
            }
          } else if (left) {
            --selectedIndex;
            if (selectedIndex < 0) {
              selectedIndex = schoolItems.length - 1;
            }
          } else if (up) {
            if (selectedIndex - gridCols >= 0) {
              selectedIndex -= gridCols;
            }
          } else if (!down) {
            for (int i = 0; i < schoolItems.length; i++) {
              if (schoolItems[i].containsPoint(pointerX, pointerY)) {
                if (selectedIndex != i) {
                  selectedIndex = i;
                  break;
                }

                fire = true;
                break;
              }
            }
          } else if (selectedIndex + gridCols < schoolItems.length) {
            selectedIndex += gridCols;
          }

          // Column 1 is the locked frame, so locked schools cannot be entered. Entering one builds
          // a mode 1 screen, which loads that school's questions on a thread.
          if (fire && schoolItems[selectedIndex].gridCol != 1) {
            System.out.println("进入学校" + selectedIndex);
            schoolIndex = (byte) selectedIndex;
            canvas.screen = new QuizGame((byte) 1);
            return;
          }
          break;
        case 7:
          // Up and down wrap over the three slots. A tap on the already selected slot fires.
          if (up) {
            --selectedIndex;
            if (selectedIndex < 0) {
              selectedIndex = saveSlots.length - 1;
            }
          } else if (down) {
            ++selectedIndex;
            if (selectedIndex >= saveSlots.length) {
              selectedIndex = 0;
            }
          }

          for (int i = 0; i < saveSlots.length; i++) {
            if (saveSlots[i].containsPoint(pointerX, pointerY)) {
              if (selectedIndex == i) {
                fire = true;
              }

              selectedIndex = i;
              break;
            }
          }

          // In game, a slot not yet used is saved: the summary store first, then the slot's own
          // store with grade schoolIndex + 1. Outside a game, a recorded slot is read from record
          // 1, and the school grid opens even if reading failed.
          if (fire) {
            if (gameStarted) {
              System.out.println("存档 " + selectedIndex);
              int slot = selectedIndex;
              if (!saveUsed[slot]) {
                playerRecorded[slot] = true;
                playerGrades[slot] = schoolIndex + 1;
                saveAllRecords();
                saveRecord(saveNames[slot]);
                saveUsed[slot] = true;
              }

              saveSlots[selectedIndex].setBadge(playerGrades[selectedIndex] - 1);
              return;
            }

            if (playerRecorded[selectedIndex]) {
              String storeName = saveNames[selectedIndex];
              RecordStore store = null;

              try {
                store = RecordStore.openRecordStore(storeName, false);
                if (store == null) {
                  throw new Exception();
                }

                if (store.getNumRecords() <= 0) {
                  throw new Exception();
                }

                readRecord(store.getRecord(1));
                store.closeRecordStore();
              } catch (Exception e) {
                try {
                  if (store != null) {
                    store.closeRecordStore();
                  }
                } catch (Exception e2) {
                  e2.printStackTrace();
                }

                e.printStackTrace();
              }

              setState((byte) 3, true);
              return;
            }
          }
          break;
        case 8:
          // The six items form two rows of three. Left and right wrap over all six, and up and
          // down jump three with wrap by six; for example, 1 up gives -2, then 4. Taps use the
          // item's column as its index, and the first tap only selects.
          if (right) {
            ++shopSelection;
            if (shopSelection >= propItems.length) {
              shopSelection = 0;
            }
          } else if (left) {
            --shopSelection;
            if (shopSelection < 0) {
              shopSelection = propItems.length - 1;
            }
          } else if (up) {
            shopSelection -= 3;
            if (shopSelection < 0) {
              shopSelection += 6;
            }
          } else if (down) {
            shopSelection += 3;
            if (shopSelection >= propItems.length) {
              shopSelection -= 6;
            }
          } else {
            for (int i = 0; i < propItems.length; i++) {
              if (propItems[i].containsPoint(pointerX, pointerY)) {
                if (shopSelection != propItems[i].gridCol) {
                  shopSelection = propItems[i].gridCol;
                } else {
                  fire = true;
                }
              }
            }
          }

          if (fire) {
            System.out.println("进入道具购买" + shopSelection + "//propAllCount[daojuid]:" + propOwned[shopSelection]);
            // Passive items 0 to 2 that are already owned are not bought again. Otherwise the
            // matching stage is made current, and for a stage that is not free isBonusMode is
            // flipped.
            if (shopSelection < 3 && propOwned[shopSelection] > 0) {
              return;
            }

            GameCanvas.instance.currentStage = GameCanvas.instance.stages[shopSelection];
            if (!GameCanvas.instance.currentStage.free) {
              GameCanvas.instance.isBonusMode = !GameCanvas.instance.isBonusMode;
            }

            GameCanvas.keyState = 0;
          }
          break;
        case 15:
          // Confirm leaves the running game through QuizScreen.release, or stops the app from the
          // main menu.
          if (!startButton.containsPoint(pointerX, pointerY) && !fire) {
            break;
          }

          if (gameStarted) {
            ((QuizScreen) this).release(false);
            return;
          }

          Main.stop();
          return;
        case 20:
          // The toggle sets music and effects together to 0 or 50, shows the matching column and
          // applies the music level to the title player. Fire or the start button returns to the
          // previous state.
          MusicPlayer.soundOn = true;
          if (!soundItems[0].containsPoint(pointerX, pointerY) && !select) {
            if (!fire && !startButton.containsPoint(pointerX, pointerY)) {
              break;
            }

            setState(previousState, false);
            return;
          }

          if (MusicPlayer.musicLevel == 0) {
            MusicPlayer.musicLevel = 50;
            MusicPlayer.effectLevel = 50;
            soundItems[0].setCol(0);
          } else {
            MusicPlayer.musicLevel = 0;
            MusicPlayer.effectLevel = 0;
            soundItems[0].setCol(1);
          }

          GameCanvas.instance.titleMusic.setVolume(MusicPlayer.musicLevel, false);
          return;
        default:
          break;
      }
    }
  }

  /**
   * Opens the lottery mode.
   */
  public final void openLottery() {
    changeState((byte) 5);
  }

  /**
   * Starts a practice round on the subject read from the board.
   */
  public final void startPractice() {
    examMode = false;
    changeState((byte) 4);
  }

  /**
   * Starts the graded exam; its size comes from the overall score in changeState.
   */
  public final void startExam() {
    examMode = true;
    QuizScreen.instance2.stateTicks = 0;
    changeState((byte) 4);
  }

  /**
   * Takes the player out of the question and resets the lottery and tick state of QuizScreen
   * before going back to the board mode.
   */
  public final void exitToBoard() {
    player.exitQuestion();
    QuizScreen.instance2.cardState = 0;
    QuizScreen.instance2.selectedCard = 0;
    QuizScreen.instance2.stateTicks = 0;
    changeState((byte) -3);
  }

  private void registerPropButtons() {
    for (int i = 0; i < propButtons.length; i++) {
      UiButton.addHidden(propButtons[i], false);
    }
  }

  /**
   * Clears every button and builds those of the new mode, then stores the mode and sets canRestart
   * again. For mode 4, a false canRestart keeps the running round's questions and counters and
   * only rebuilds the buttons.
   */
  public final void changeState(byte newMode) {
    UiButton.clearAll();
    switch (newMode) {
      case -3:
        menuButton = new UiButton(6, 0, true);
        if (GameCanvas.isLandscape) {
          menuButton.setPosition(screenWidth - menuButton.width, screenHeight - menuButton.height);
        } else {
          menuButton.setPosition(0, screenHeight - menuButton.height);
        }

        UiButton.register(menuButton);
        if (!SmsUnlockPage.useSoftKeys) {
          exitButton = new UiButton(48, 0, true);
          int x = screenWidth - exitButton.width;
          int y = screenHeight - exitButton.height;
          if (GameCanvas.isLandscape) {
            y = 0;
          }

          exitButton.setPosition(x, y);
          if (!introShowing) {
            UiButton.register(exitButton);
          }
        }
        break;
      case 4:
        System.out.println("again>>>>>>>>>" + canRestart);
        if (canRestart) {
          clearSkillFlags();
          elapsedTime = 0L;
          questionStart = 0L;
          questionIndex = 0;
          phaseTimer = 0;
          questionCount = 5;
          questionPhase = 0;
          correctCount = 0;
          usedSeconds = 0;
          excludedAnswer = -1;
          timeLeft = timeLimits[difficulty];
          removeWrongUsed = false;
          // The board gives a 1-based subject, so subtracting one gives the 0-based index into the
          // per-subject arrays.
          subjectIndex = (byte) (boardMap.lastDrawn[2] - 1);
          if (examMode) {
            // question count and pass mark depend on the overall score
            int[] plan = new int[] {12, 11};
            if (totalCorrect < 0) {
              totalCorrect = 0;
            }

            // For example, totalCorrect 30 and totalQuestions 10 give 30 / 50 * 100 = 60, so the
            // plan is 10 questions with 8 to pass. With prop 0 owned the score becomes 70, so the
            // plan is 6 with 5 to pass. A score of 85 or more needs no questions.
            float score = (float) totalCorrect / (totalQuestions * 5) * 100.0f;
            if (propOwned[0] == 1 && (score += 10.0f) > 100.0f) {
              score = 100.0f;
            }

            if (score >= 85.0f) {
              plan = new int[] {0, 0};
            } else if (score >= 65.0f) {
              plan = new int[] {6, 5};
            } else if (score >= 45.0f) {
              plan = new int[] {10, 8};
            }

            questionCount = plan[0];
            passScore = plan[1];
            // With no exam questions the pass is set at once and the round ends. The mode is set
            // here because the return skips the assignment at the end.
            if (questionCount <= 0) {
              QuizScreen.instance2.passing = true;
              questionPhase = 3;
              mode = 4;
              canRestart = true;
              return;
            }

            loadQuestionSet(-1, questionCount);
          } else {
            loadQuestionSet(subjectIndex, questionCount);
            // Each practice round adds one to totalQuestions, while scoreTotals and totalCorrect
            // grow by up to five.
            ++totalQuestions;
          }

          prepareHint();
        }

        // Loads a guide image chosen by the soft-key flag; a failed load leaves leadImage null.
        if (firstRun) {
          try {
            if (SmsUnlockPage.useSoftKeys) {
              leadImage = Image.createImage("/lead1.png");
            } else {
              leadImage = Image.createImage("/lead0.png");
            }
          } catch (Exception e) {
          }

          GameCanvas.keyState = 0;
        }

        hintPage = 0;
        // In-game rounds use four option buttons whatever the question's option count is.
        buildFourOptions(4);
        if (GameCanvas.isLandscape) {
          menuButton.setPosition(screenWidth - menuButton.width, screenHeight - menuButton.height);
        } else {
          menuButton.setPosition(0, screenHeight - menuButton.height);
        }

        UiButton.register(menuButton);
        registerPropButtons();
        break;
      case 5:
        QuizScreen.instance2.selectedCard = 0;
        // Builds four lottery cards and starts the selection at the first card.
        lotteryCards = new UiButton[4];

        for (int i = 0; i < lotteryCards.length; i++) {
          lotteryCards[i] = new UiButton(87, 0, true);
          UiButton.addHidden(lotteryCards[i], false);
        }

        if (GameCanvas.isLandscape) {
          menuButton.setPosition(screenWidth - menuButton.width, screenHeight - menuButton.height);
        } else {
          menuButton.setPosition(0, screenHeight - menuButton.height);
        }

        UiButton.register(menuButton);
        break;
      default:
        break;
    }

    mode = newMode;
    canRestart = true;
  }

  /**
   * Alternates between the two players of a sound. clipSlot is shared by all sounds and reduced
   * mod 2 before use.
   */
  public static void playSound(int index) {
    // Reducing the slot first keeps the index at 0 or 1 even after many calls.
    clipSlot %= 2;
    canvas.soundClips[index][clipSlot].startPlayback();
    ++clipSlot;
  }

  /**
   * Loading modes draw the scrolling background and sprite 100 near the bottom-right. Mode 3 draws
   * only the background. Other modes draw the current state, with an open dialog painted over it.
   */
  public void paint(Graphics g) {
    g.setFont(GameUtil.defaultFont);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    switch (mode) {
      case -2:
      case -1:
      case 1:
        paintBackground(g);
        g.setColor(16777215);
        Sprite2.sprites[100][0].drawTransformed(g, screenWidth - 20, screenHeight - 20, 40, 0);
        return;
      case 3:
        paintBackground(g);
        return;
      default:
        paintState(currentState, g);
        if (dialogOpen) {
          paintDialog(g);
        }
        return;
    }
  }

  /**
   * Draws the state's background first, then its content, then every registered button. Question
   * phases in state 2 paint the buttons themselves and return early, so buttons are not painted
   * twice.
   */
  public final void paintState(int state, Graphics g) {
    g.setFont(GameUtil.defaultFont);
    paintMenuBackground(g);
    switch (state) {
      case 0:
        if (gameStarted) {
          GameUtil.drawBuffer(g, GameUtil.fullColor, 0, 0, screenWidth, screenHeight);
          Sprite2 title = Sprite2.sprites[79][0];
          int x = screenWidth - title.width >> 1;
          int y = 10;
          title.draw(g, x, 10);
          y += 24;

          for (int i = 0; i < gameMenuItems.length; i++) {
            int itemX = screenWidth - gameMenuItems[i].width >> 1;
            gameMenuItems[i].setPosition(itemX, y);
            if (i == menuIndex) {
              gameMenuItems[i].setRow(81);
            } else {
              gameMenuItems[i].setRow(80);
            }

            gameMenuItems[i].paint(g);
            y += gameMenuItems[i].height + 6;
          }
          break;
        }

        g.setFont(GameUtil.defaultFont);
        break;
      case 1: {
        Sprite2 ground = Sprite2.sprites[3][0];
        ground.drawAtY(g, screenHeight - ground.height - panelHeight);
        Sprite2 top = Sprite2.sprites[7][0];
        top.drawAtY(g, 0);
        drawPanel(g, Sprite2.sprites[21], screenWidth - ground.width + 10 >> 1, screenHeight - panelHeight, ground.width - 10, panelHeight, hintText, 27);
        Sprite2 easyLabel = Sprite2.sprites[12][0];
        easyLabel.draw(g, (screenWidth >> 1) - easyLabel.width - 60, screenHeight - panelHeight - 50);
        Sprite2 hardLabel = Sprite2.sprites[17][0];
        hardLabel.draw(g, (screenWidth >> 1) + 65, screenHeight - panelHeight - 50);
        break;
      }
      case 2: {
        Sprite2 board = Sprite2.sprites[22][0];
        board.draw(g, 0, 0);
        Sprite2 desk = Sprite2.sprites[29][0];
        desk.draw(g, 0, screenHeight - desk.height);
        drawPanelDefault(g, Sprite2.sprites[21], 0, screenHeight - 25, screenWidth, 25, null);
        Sprite2 barBack = Sprite2.sprites[68][0];
        switch (questionPhase) {
          case 0: {
            Sprite2 title = Sprite2.sprites[25][0];
            title.draw(g, screenWidth - title.width - 50, 10);
            Sprite2 note = Sprite2.sprites[26][0];
            int x = screenWidth - note.width - 5;
            int y = screenHeight - backButton.height - note.height - 5;
            note.draw(g, x, y);
            // Adds the limit in whole seconds to the tip; for example, 23000 ms shows 23.
            String[] lines = GameUtil.wrapText(tipText + "，" + timeLimits[difficulty] / 1000L + "秒不选择默认为放弃答题。", note.width - 30, GameUtil.defaultFont, '\n');
            g.setColor(16777215);
            y += 5;

            for (int i = 0; i < lines.length; i++) {
              g.drawString(lines[i], x + 10, y + 10 + i * GameUtil.defaultFont.getHeight(), 0);
            }

            Sprite2 tree = Sprite2.sprites[28][0];
            tree.drawAtY(g, screenHeight - tree.height);
            UiButton.paintAll(g);
            return;
          }
          case 3: {
            Sprite2 panel = Sprite2.sprites[30][0];
            int x = screenWidth - panel.width;
            int y = barBack.height + 5;
            // The three-question entrance test passes with two correct answers, the same rule
            // handlePointerPress uses.
            drawTextPanel(g, 0, panel, correctCount >= 2 ? "恭喜入学" : "失败，继续努力", x, y, 70, 30);
            UiButton.paintAll(g);
            return;
          }
          default: {
            Sprite2 panel = Sprite2.sprites[30][0];
            int x = screenWidth - panel.width - 5;
            int y = barBack.height - 5;
            drawTextPanel(g, 0, panel, topicQuestions[topicIndices[questionIndex]][subTopicIndices[questionIndex]], x, y, 35, 15);
            Sprite2 clock = Sprite2.sprites[24][0];
            clock.draw(g, 0, 0);
            long limit = timeLeft;
            // drawTimeBar returns true once the bar's fill rounds to zero. Because the clock stops
            // in phase 2, it stays true on later frames, and the answerState check keeps the wrong
            // sound from repeating.
            boolean timeUp = drawTimeBar(g, limit - (elapsedTime - questionStart), limit, barBack, Sprite2.sprites[69][0], clock.width, 0);
            int optionsY = screenHeight - answerOptions[0].height * answerOptions.length - 5 - backButton.height;
            x -= 12;
            paintOptions(g, x, optionsY);
            if (timeUp) {
              System.out.println("时间到");
              if (answerState != 2) {
                playSound(2);
              }

              questionPhase = 2;
              answerState = 2;
            }

            // The result sprite tells correct, wrong and out of time apart. phaseTimer counts
            // painted frames, so after 30 paints the next question starts on its own.
            if (questionPhase == 2) {
              ++phaseTimer;
              if (answerState == 1) {
                Sprite2 result = Sprite2.sprites[60][0];
                result.draw(g, desk.width >> 1, screenHeight - desk.height);
              } else if (answerState == 2) {
                if (timeUp) {
                  Sprite2 result = Sprite2.sprites[62][0];
                  result.draw(g, desk.width >> 1, screenHeight - desk.height);
                } else {
                  Sprite2 result = Sprite2.sprites[61][0];
                  result.draw(g, desk.width >> 1, screenHeight - desk.height);
                }
              }

              if (phaseTimer > 30) {
                nextQuestion();
              }
            }

            UiButton.paintAll(g);
            return;
          }
        }
      }
      case 3:
        paintSchool(g);
        break;
      case 6: {
        Sprite2 title = Sprite2.sprites[1][5];
        title.draw(g, screenWidth - title.width >> 1, 10);
        // propItems must exist here. This constructor builds it for every mode but -3, -2, -1 and
        // 1, and QuizScreen's constructor builds it too.
        int rowHeight = propItems[0].height + 20;
        // Help text starts one prop icon width plus 15 from the left and wraps to the width left
        // after the title width and margins. Rows are spaced by the icon height plus 20.
        int textWidth = screenWidth - 10 - title.width - 20;
        // maxScroll 9 and scrollLimit set the bounds tick uses for scrollY. The clip keeps text
        // between the title and the bottom line.
        maxScroll = 9;
        scrollLimit = 20 + title.height;
        g.setClip(0, scrollLimit, screenWidth, screenHeight - GameUtil.fontHeight - 5 - scrollLimit);
        int y = 60 + scrollY;

        for (int i = 0; i < menuHelpTexts.length; i++) {
          String[] lines = DialogText.splitLines(menuHelpTexts[i], textWidth, GameUtil.defaultFont, '\n');
          int lineY = y - 10;

          for (int j = 0; j < lines.length; j++) {
            drawOutlinedText(g, lines[j], 10 + propItems[i].width + 5, lineY, 16776960, 13406003, 0);
            lineY += GameUtil.fontHeight;
          }

          y += rowHeight;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        break;
      }
      case 7:
        paintSaveSlots(g);
        break;
      case 8:
        paintShop(g);
        break;
      case 12: {
        // Wraps the credits text once and keeps the lines for later frames; their count becomes
        // the scroll bound.
        if (wrappedCredits == null) {
          wrappedCredits = DialogText.splitLines(SmsUnlockPage.channelId, screenWidth - 50, GameUtil.defaultFont, '\n');
        }

        Sprite2 title = Sprite2.sprites[1][4];
        title.draw(g, screenWidth - title.width >> 1, 5);
        g.setColor(0);
        int top = 5 + title.height;
        maxScroll = wrappedCredits.length;
        scrollLimit = top;
        g.setClip(0, scrollLimit, screenWidth, screenHeight - top - GameUtil.fallbackFont.getHeight());

        for (int i = 0; i < wrappedCredits.length; i++) {
          g.drawString(wrappedCredits[i], screenWidth >> 1, top + scrollY + i * GameUtil.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        break;
      }
      case 15:
        g.setColor(0);
        g.setFont(GameUtil.largeFont);
        if (gameStarted) {
          g.drawString("是否返回主菜单?", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        } else {
          g.drawString("是否退出游戏?", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        }

        g.setFont(GameUtil.defaultFont);
        break;
      case 20:
        LogoScreen.drawMenu(g, soundItems);
        break;
      default:
        break;
    }

    UiButton.paintAll(g);
  }

  /**
   * Moves the tile offset one pixel left each call and wraps it after one tile width; for example,
   * with a 32-wide tile it runs -1 to -31, then 0. The same offset starts both x and y, so the
   * tiling drifts diagonally.
   */
  public static void paintBackground(Graphics g) {
    Sprite2 tile = Sprite2.sprites[18][0];
    --bgOffsetX;
    if (bgOffsetX <= -tile.width) {
      bgOffsetX = 0;
    }

    int width = GameCanvas.screenWidth;
    int height = GameCanvas.screenHeight;

    for (int x = bgOffsetX; x < width; x += tile.width) {
      for (int y = bgOffsetX; y < height; y += tile.height) {
        tile.draw(g, x, y);
      }
    }
  }

  /**
   * The main menu outside a game draws sprite 0 centred when loaded. The difficulty screen tiles
   * with x from 0 and y from the shared offset without moving it. Other states call
   * paintBackground, which moves it.
   */
  public final void paintMenuBackground(Graphics g) {
    switch (currentState) {
      case 0:
        if (gameStarted) {
          return;
        }

        if (Sprite2.sprites[0] == null) {
          return;
        }

        Sprite2.sprites[0][0].drawCentered(g);
        return;
      case 1: {
        Sprite2 tile = Sprite2.sprites[18][0];

        for (int x = 0; x < screenWidth; x += tile.width) {
          for (int y = bgOffsetX; y < screenHeight; y += tile.height) {
            tile.draw(g, x, y);
          }
        }
        break;
      }
      default:
        paintBackground(g);
        break;
    }
  }

  /**
   * Draws the slot frame centred with its title 10 pixels higher, then each slot and a 2-pixel
   * border around the selected one.
   */
  private void paintSaveSlots(Graphics g) {
    Sprite2 frame = Sprite2.sprites[94][0];
    int x = screenWidth - frame.width >> 1;
    int y = screenHeight - frame.height >> 1;
    frame.draw(g, x, y);
    Sprite2 title = Sprite2.sprites[112][0];
    int titleX = screenWidth - title.width >> 1;
    y -= 10;
    title.draw(g, titleX, y);

    for (int i = 0; i < saveSlots.length; i++) {
      saveSlots[i].paint(g);
      int slotX = saveSlots[i].posX;
      int slotY = saveSlots[i].posY;
      if (i == selectedIndex) {
        drawSelectBorder(g, 16776960, slotX, slotY, saveSlots[i].width, saveSlots[i].height, 2);
      }
    }
  }

  /**
   * Draws the text eight times at one-pixel offsets in colour 13406003 to form an outline, then
   * once on top in color.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
    g.setColor(13406003);
    g.drawString(text, x + 1, y + 1, anchor);
    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x + 1, y - 1, anchor);
    g.drawString(text, x - 1, y + 1, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Pages wrap at both ends. pageCount comes from the last paintHintText, so that method has to
   * run before paging means anything.
   */
  public final void handleScrollKey(int key) {
    if (key == 8 || key == 1048576) {
      --hintPage;
      if (hintPage < 0) {
        hintPage = pageCount - 1;
      }
    }

    if (key == 16 || key == 4194304) {
      ++hintPage;
      if (hintPage >= pageCount) {
        hintPage = 0;
      }
    }
  }

  /**
   * Lays out six items in two rows of three starting 65 pixels into the backdrop; the row breaks
   * at index 3, half the length. Owned passive items are shaded and labelled. The selected item's
   * name and description go below, wrapped to three column widths minus 20.
   */
  private void paintShop(Graphics g) {
    Sprite2 back = Sprite2.sprites[107][0];
    int x = screenWidth - back.width >> 1;
    int y = screenHeight - back.height;
    back.draw(g, x, y);
    Sprite2 leftSide = Sprite2.sprites[108][0];
    leftSide.draw(g, 0, screenHeight - leftSide.height);
    Sprite2 rightSide = Sprite2.sprites[109][0];
    rightSide.draw(g, screenWidth - rightSide.width, screenHeight - rightSide.height);
    x += 65;
    int startX = x;
    y += 42;
    int stepX = 42 + propItems[0].width;
    int stepY = 32 + propItems[0].height;
    Sprite2 priceBack = Sprite2.sprites[106][0];

    for (int i = 0; i < propItems.length; i++) {
      if (i == propItems.length >> 1) {
        y += stepY;
        x = startX;
      }

      if (shopSelection == i) {
        Sprite2 cursor = Sprite2.sprites[41][0];
        cursor.draw(g, x - 1, y);
      }

      propItems[i].setPosition(x, y);
      propItems[i].paint(g);
      if (i < 3 && propOwned[i] > 0) {
        GameUtil.drawBuffer(g, GameUtil.fullColor, x - 1, y, 55, 55);
        drawOutlinedText(g, "已购买", x + 27, y, 16776960, 13406003, Graphics.TOP | Graphics.HCENTER);
      }

      priceBack.draw(g, x, y + propItems[i].height + 2);
      int labelX = x + 10;
      if (propPrices[i] > 0) {
        labelX = x;
        Sprite2.drawString(g, Sprite2.sprites[111], propPrices[i] + "", x + 30, y + propItems[i].height + 10);
      }

      // Items without a price draw their label 10 pixels further right, because no price text sits
      // beside it.
      Sprite2.sprites[104][i].draw(g, labelX, y + propItems[i].height);
      x += stepX;
    }

    int infoX = startX;
    int infoY = y + (stepY - 2);
    Sprite2 coin = Sprite2.sprites[110][0];
    coin.draw(g, infoX, infoY);
    int nameX = infoX + (coin.width + 2);
    Sprite2 name = Sprite2.sprites[105][shopSelection];
    name.draw(g, nameX, infoY);
    int textY = infoY + (name.height + 2);
    g.setColor(0);
    String[] lines = DialogText.splitLines(propDescriptions[shopSelection], stepX * 3 - 20, GameUtil.defaultFont, '\n');

    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], startX, textY, 0);
      textY += GameUtil.fontHeight;
    }
  }

  /**
   * Lays the nine schools into two rows of five, centred; the inner loop stops at index 9. It
   * repositions each button every frame so taps match the drawn grid.
   */
  private void paintSchool(Graphics g) {
    Sprite2 title = Sprite2.sprites[44][0];
    title.drawAtY(g, 10);
    int top = 10 + (title.height + 10);
    int left = screenWidth - 2 - (5 + schoolItems[0].width) * gridCols + 5 >> 1;

    for (int row = 0; row < gridRows; row++) {
      for (int col = 0; col < gridCols && row * gridCols + col < schoolItems.length; col++) {
        int index = row * gridCols + col;
        int x = left + col * (schoolItems[index].width + 5);
        int y = top + row * (schoolItems[index].height + 2);
        schoolItems[index].setPosition(x, y);
        schoolItems[index].paint(g);
        if (selectedIndex == index) {
          drawSelectBorder(g, 16776960, x + 4, y + 4 - 1, schoolItems[index].width - 8, schoolItems[index].height - 8, 2);
        }

        // A saved score is drawn only when above 0, so unplayed schools show none.
        if (savedScores[index] > 0) {
          Sprite2.drawString(g, Sprite2.sprites[77], "" + savedScores[index], x, y);
        }
      }
    }
  }

  /**
   * Draws four 2-pixel bars inside the given rectangle in yellow, 16776960.
   */
  private static void drawSelectBorder(Graphics g, int color, int x, int y, int width, int height, int thickness) {
    g.setColor(16776960);
    g.fillRect(x, y, width, 2);
    g.fillRect(x, y + height - 2, width, 2);
    g.fillRect(x, y, 2, height);
    g.fillRect(x + width - 2, y, 2, height);
  }

  /**
   * Remembers the QuizScreen phase and mode and sets the phase to 0 while the dialog is open;
   * hideDialog restores the phase. dialogHasCancel is set true whatever hasCancel is, so a cancel
   * button is created and later unregistered each time.
   */
  public final void showDialog(String text, boolean hasOk, boolean hasCancel, int choice) {
    dialogOpen = true;
    dialogText = text;
    dialogHasOk = hasOk;
    dialogHasCancel = true;
    dialogChoice = choice;
    if (gameStarted) {
      QuizScreen screen = (QuizScreen) this;
      screen.savedPhase = screen.phase;
      screen.savedMode = mode;
      screen.phase = 0;
    }

    if (hasOk) {
      okButton = new UiButton(4, 0, true);
      okButton.setPosition(2, screenHeight - okButton.height);
      UiButton.addHidden(okButton, false);
    }

    cancelButton = new UiButton(5, 0, true);
    cancelButton.setPosition(2, screenHeight - cancelButton.height);
    UiButton.addHidden(cancelButton, false);
  }

  public final void hideDialog() {
    if (dialogHasOk) {
      UiButton.unregister(okButton);
      okButton = null;
    }

    if (dialogHasCancel) {
      UiButton.unregister(cancelButton);
      cancelButton = null;
    }

    if (gameStarted) {
      QuizScreen screen = (QuizScreen) this;
      screen.phase = screen.savedPhase;
    }

    dialogOpen = false;
    dialogText = null;
    dialogHasOk = false;
    dialogHasCancel = false;
    dialogChoice = -1;
  }

  /**
   * Dims the screen and draws the frame, title and outlined text centred vertically. The OK and
   * cancel buttons are placed against the frame edges, and in landscape the cancel button moves up
   * the frame.
   */
  public final void paintDialog(Graphics g) {
    GameUtil.drawBuffer(g, GameUtil.fullColor, 0, 0, screenWidth, screenHeight);
    Sprite2 frame = Sprite2.sprites[94][0];
    int x = screenWidth - frame.width >> 1;
    int y = screenHeight - frame.height >> 1;
    frame.draw(g, x, y);
    Sprite2 title = Sprite2.sprites[113][0];
    int titleX = screenWidth - title.width >> 1;
    y -= 10;
    title.draw(g, titleX, y);
    if (dialogText != null) {
      String[] lines = DialogText.splitLines(dialogText, frame.width - 8, GameUtil.defaultFont, '\n');
      g.setFont(GameUtil.defaultFont);
      int centerX = screenWidth >> 1;
      int lineY = screenHeight - lines.length * GameUtil.fontHeight >> 1;

      for (int i = 0; i < lines.length; i++) {
        drawOutlinedText(g, lines[i], centerX, lineY, 16776960, 13406003, Graphics.TOP | Graphics.HCENTER);
        lineY += GameUtil.fontHeight;
      }
    }

    int buttonX = screenWidth - frame.width >> 1;
    int buttonY = (screenHeight - frame.height >> 1) + frame.height - 25;
    buttonX += 2;
    if (okButton != null) {
      if (GameCanvas.isLandscape) {
        buttonX += frame.width - 4 - cancelButton.width;
      }

      okButton.setPosition(buttonX, buttonY);
      okButton.paint(g);
    }

    int rightEdge = buttonX + (frame.width - 4);
    if (cancelButton != null) {
      if (SmsUnlockPage.useSoftKeys) {
        rightEdge += frame.width - 4 - cancelButton.width;
      }

      int cancelX;
      if (GameCanvas.isLandscape) {
        cancelX = rightEdge - (frame.width - 4);
        buttonY -= frame.height - cancelButton.height - 8;
      } else {
        cancelX = rightEdge - cancelButton.width;
      }

      cancelButton.setPosition(cancelX, buttonY);
      cancelButton.paint(g);
    }
  }

  /**
   * Stacks the option buttons from y down by each button's height. The excluded answer shows an
   * empty label. With showHint, sprite 115 marks the option whose 1-based number equals the answer
   * key.
   */
  public final void paintOptions(Graphics g, int x, int y) {
    int optionY = y;

    for (int i = 0; i < answerOptions.length; i++) {
      answerOptions[i].setPosition(x, optionY);
      if (excludedAnswer == i) {
        answerOptions[i].setLabel(i + 1, "");
      } else {
        answerOptions[i].setLabel(i + 1, answerTexts[topicIndices[questionIndex]][subTopicIndices[questionIndex]][i]);
      }

      if (i == answerCursor) {
        answerOptions[i].selected = true;
      } else {
        answerOptions[i].selected = false;
      }

      answerOptions[i].paint(g);
      if (showHint && i + 1 == correctAnswers[topicIndices[questionIndex]][subTopicIndices[questionIndex]]) {
        Sprite2 mark = Sprite2.sprites[115][0];
        mark.draw(g, x, optionY);
      }

      optionY += answerOptions[i].height;
    }
  }

  /**
   * Resets per-question state. It ends the entrance test once the result is decided: for example,
   * two wrong of the first two ends it, while two right goes on to the third question. In game it
   * adds the time used. After the last question it records the result; otherwise it moves on.
   */
  public final void nextQuestion() {
    answerState = 0;
    answerCursor = 0;
    phaseTimer = 0;
    hintPage = 0;
    clearSkillFlags();
    if (!gameStarted) {
      // the entrance test ends once the result is decided
      if (correctCount >= 3 || questionIndex + 1 - correctCount >= 2 || questionIndex >= questionCount - 1) {
        questionIndex = 0;
        questionPhase = 3;

        for (int i = 0; i < answerOptions.length; i++) {
          UiButton.unregister(answerOptions[i]);
          answerOptions[i] = null;
        }

        System.out.println("入学答题结束");
        return;
      }
    } else {
      // Adds the seconds spent: the limit in whole seconds minus the whole seconds still left
      // (secondsLeft) minus one. Example: 23000 ms with secondsLeft 5 adds 17.
      usedSeconds += (int) (timeLeft / 1000L - secondsLeft - 1L);
      System.out.println("消耗时间" + usedSeconds + "///t" + secondsLeft);
    }

    // On the last question, the options are unregistered and the round result is recorded.
    // Practice adds to the totals for its subject, and the exam decides passing against passScore.
    if (questionIndex >= questionCount - 1) {
      // Clearing the array entries means a later paintOptions cannot reach buttons left over from
      // the finished round.
      for (int i = 0; i < answerOptions.length; i++) {
        UiButton.unregister(answerOptions[i]);
        answerOptions[i] = null;
      }

      if (gameStarted) {
        UiButton.clearAll();
        if (!examMode) {
          scoreTotals[subjectIndex] += correctCount;
          questionTotals[subjectIndex] += questionCount;
          continueButton = new UiButton(83, 0, true);
          UiButton.register(continueButton);
        }
      }

      questionIndex = 0;
      questionPhase = 3;
      if (examMode) {
        if (correctCount >= passScore) {
          // The exam passes when correctCount reaches passScore; for example, 8 of 10 passes the
          // 10/8 plan.
          QuizScreen.instance2.passing = true;
        } else {
          QuizScreen.instance2.passing = false;
        }
      }

      totalCorrect += correctCount;
      System.out.println("答题结束a");
      return;
    }

    // Clears selection on the kept buttons so the next question starts unselected.
    for (int i = 0; i < answerOptions.length; i++) {
      answerOptions[i].deselect();
    }

    removeWrongUsed = false;
    excludedAnswer = -1;
    ++questionIndex;
    if (!gameStarted) {
      // The entrance test sizes its buttons again for the new question's option count.
      for (int i = 0; i < answerOptions.length; i++) {
        UiButton.unregister(answerOptions[i]);
      }
      buildOptions();
    }
    // The new question's clock starts from the current elapsedTime with a fresh limit, so time
    // added by prop 0 lasts only one question.
    questionStart = elapsedTime;
    questionPhase = 1;
    timeLeft = timeLimits[difficulty];
    prepareHint();
    System.out.println("下一题" + questionStart);
  }

  /**
   * Wraps the text to the panel width minus padX on each side; for example, a 200-wide panel with
   * padX 15 gives 170. The lines are clipped above the paging hint and shifted up by hintScroll,
   * and the offset is cleared when the lines fit.
   */
  public static void drawTextPanel(Graphics g, int color, Sprite2 panel, String text, int x, int y, int padTop, int padX) {
    panel.draw(g, x, y);
    String[] lines = GameUtil.wrapText(text, panel.width - (padX << 1), GameUtil.defaultFont, '\n');
    int areaHeight = panel.height - padTop;
    if (lines.length * GameUtil.fontHeight - 3 < areaHeight - GameUtil.fontHeight - 10) {
      hintScroll = 0;
    }

    if (hintScroll <= 0) {
      hintScroll = 0;
    }

    g.setColor(color);
    int textY = y + padTop;
    g.drawString("左右键翻页", x + padX - 1, textY + areaHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
    g.setClip(x + padX - 4, textY - 4, panel.width, areaHeight - GameUtil.fontHeight - 10);

    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], x + padX - 1, textY + GameUtil.fontHeight * i - hintScroll, 0);
    }

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  private void prepareHint() {
    // Builds the hint lines from the current question. hintPad is set to 15 after setHintText,
    // because setHintText resets it to 0.
    System.out.println(Sprite2.sprites[64] + "//" + topicQuestions[topicIndices[questionIndex]][subTopicIndices[questionIndex]]);
    setHintText(Sprite2.sprites[64][0], topicQuestions[topicIndices[questionIndex]][subTopicIndices[questionIndex]], 10, 10);
    hintPad = 15;
  }

  /**
   * Keeps x as the text indent and wraps to the panel width minus 20 minus x. hintY is fixed at 10
   * whatever y is passed, and the page goes back to the first.
   */
  public final void setHintText(Sprite2 panel, String text, int x, int y) {
    hintX = x;
    hintY = 10;
    hintLines = GameUtil.wrapText(text, panel.width - 20 - x, GameUtil.defaultFont, '\n');
    hintPad = 0;
    hintPage = 0;
  }

  /**
   * Fits whole lines into the panel height left after top, hintY and hintPad. For example, 120 -
   * 20 - 10 - 15 = 75 with a 15-pixel font gives 5 lines, so 12 lines make 3 pages. Only the
   * current page's lines are drawn, and the page counter is drawn only during the intro or in mode
   * 4.
   */
  public final void paintHintText(Graphics g, Sprite2 panel, int x, int y, int top) {
    panel.draw(g, x, y);
    g.setColor(0);
    int linesPerPage = (panel.height - top - hintY - hintPad) / GameUtil.fontHeight;
    pageCount = hintLines.length / linesPerPage;
    if (hintLines.length % linesPerPage != 0) {
      ++pageCount;
    }

    pageStart = hintPage * linesPerPage;
    int textY = y + top;
    if (introShowing) {
      g.drawString("<<" + (hintPage + 1) + "/" + pageCount + ">>", x + (hintY << 1), textY, 0);
    } else if (mode == 4) {
      g.drawString("<<" + (hintPage + 1) + "/" + pageCount + ">>左右键翻页", x + hintX + hintY, textY + panel.height - hintPad - top - hintY - 3, 0);
    }

    for (int i = pageStart; i < linesPerPage + pageStart; i++) {
      if (i < hintLines.length) {
        g.drawString(hintLines[i], x + hintY + hintX, textY + GameUtil.fontHeight * (i - pageStart), 0);
      }
    }
  }

  /**
   * Draws the back bar at x, then clips the front bar to a width that matches the remaining time
   * and reports when nothing is left.
   */
  public final boolean drawTimeBar(Graphics g, long remaining, long total, Sprite2 back, Sprite2 bar, int x, int y) {
    back.draw(g, x, 0);
    int barWidth = bar.width;
    // remaining time scaled to 0..255, then to the bar width
    int level = (int) (remaining * 255L / total);
    if (level < 0) {
      level = 0;
    }

    if (level > 255) {
      level = 255;
    }

    // Rounds to the nearest pixel; for example, 11500 of 23000 gives level 127, and a 100-wide bar
    // fills (12700 + 127) >> 8 = 50. The fill is 0 once barWidth * level + 127 is below 256, so
    // the bar can run out a little before the time does.
    int fill = barWidth * level + 127 >> 8;
    g.setClip(x, 0, fill, bar.height);
    bar.draw(g, x, 0);
    g.setClip(0, 0, screenWidth, screenHeight);
    return fill == 0;
  }

  /**
   * Fills the body and draws border bars, lines and four corner sprites, all sized from
   * corners[0]. Text that fits is drawn in one line. Wider text is wrapped when two lines fit in
   * the height; otherwise it scrolls as a marquee that restarts at textWidth after running fully
   * off.
   */
  public final void drawPanel(Graphics g, Sprite2[] corners, int x, int y, int width, int height, String text, int padding) {
    g.setColor(1611379);
    g.fillRect(x, y, width, height);
    int innerWidth = width - (corners[0].width << 1);
    int innerHeight = height - (corners[0].height << 1);
    g.setColor(13366333);
    g.fillRect(x + corners[0].width, y, innerWidth, corners[0].height >> 1);
    g.fillRect(x + corners[0].width, y + innerHeight + (corners[0].height << 1) - 3, innerWidth, corners[0].height >> 1);
    g.fillRect(x, y + 6, corners[0].width >> 1, innerHeight);
    g.fillRect(x + innerWidth + (corners[0].width << 1) - 3, y + 6, corners[0].width >> 1, innerHeight);
    g.setColor(158, 52, 58);
    g.drawLine(x + corners[0].width, y, x + corners[0].width + innerWidth, y);
    g.drawLine(x + corners[0].width, y + innerHeight + (corners[0].height << 1) - 1, x + innerWidth + corners[0].width, y + innerHeight + (corners[0].height << 1) - 1);
    g.drawLine(x, y + 3, x, y + innerHeight + corners[0].height);
    g.drawLine(x + innerWidth + (corners[0].width << 1) - 1, y + 3, x + innerWidth + (corners[0].width << 1) - 1, y + innerHeight + corners[0].height);
    corners[0].draw(g, x, y);
    corners[1].draw(g, x + innerWidth + corners[0].width, y);
    corners[2].draw(g, x, y + innerHeight + corners[0].height);
    corners[3].draw(g, x + innerWidth + corners[0].width, y + innerHeight + corners[0].height);
    if (text == null) {
      return;
    }

    y -= 5;
    g.setColor(0);
    g.setFont(GameUtil.defaultFont);
    int textWidth = GameUtil.measureText(text);
    g.setClip(x + corners[0].width, y + 2, width - (corners[0].width << 1) - padding, height - 4);
    if (textWidth > width - (corners[0].width << 1)) {
      String[] lines = GameUtil.wrapText(text, width - (corners[0].width << 1) - (padding << 1), GameUtil.defaultFont, '\n');
      if (height - 4 >= GameUtil.defaultFont.getHeight() << 1) {
        for (int i = 0; i < lines.length; i++) {
          g.drawString(lines[i], x + padding + corners[0].width + marqueeOffset, corners[0].height + y + i * GameUtil.defaultFont.getHeight(), 0);
        }
      } else {
        // single line too long: scroll it as a marquee
        g.drawString(text, x + padding + corners[0].width + marqueeOffset, corners[0].height + y, 0);
        --marqueeOffset;
        if (marqueeOffset <= -textWidth) {
          marqueeOffset = textWidth;
        }
      }
    } else {
      g.drawString(text, x + padding + corners[0].width, corners[0].height + y, 0);
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws a text-less panel 25 pixels high at x 0. The x, height and text arguments are not used.
   */
  public final void drawPanelDefault(Graphics g, Sprite2[] corners, int x, int y, int width, int height, String text) {
    drawPanel(g, corners, 0, y, width, 25, null, 0);
  }

  /**
   * Clears the field only after a close that does not throw.
   */
  public static void closeInputStream() {
    if (inputStream != null) {
      try {
        inputStream.close();
        inputStream = null;
      } catch (Exception e) {
      }
    }
  }

  /**
   * Counts the prop both in propOwned and in propBought, so resetProgress can take it back out.
   */
  public final void addProp(int id) {
    System.out.println("添加道具" + id);
    ++propBought[id];
    ++propOwned[id];
  }

  /**
   * Uses consumable id + 3. Prop 0 adds ten seconds, prop 1 asks for one wrong answer to be
   * removed, and prop 2 asks for the answer to be given. Prop 1 can be used once per question and
   * costs nothing when refused. With none left, a dialog offers the shop (choice 8) or points to
   * the lottery when soft keys are used.
   */
  public final void useProp(int id) {
    if (propOwned[id + 3] <= 0) {
      if (!SmsUnlockPage.useSoftKeys) {
        System.out.println("没有道具了");
        showDialog("道具数为0\n是否到商店购买?", true, true, 8);
      } else {
        showDialog("道具数为0\n抽奖可获得道具!", false, true, -1);
      }

    } else {
      switch (id) {
        case 0:
          timeLeft += 10000L;
          break;
        case 1:
          if (removeWrongUsed) {
            return;
          }

          removeWrongPending = true;
          removeWrongUsed = true;
          System.out.println("棒棒糖");
          break;
        case 2:
          autoAnswerPending = true;
          System.out.println("同桌的爱");
          break;
        default:
          break;
      }

      --propOwned[id + 3];
    }
  }

  /**
   * Clears scores, counters and the board's last roll for a new game, and takes this session's
   * bought props back out of propOwned.
   */
  public final void resetProgress() {
    questionTotals = new int[10];
    scoreTotals = new int[10];
    correctCount = 0;
    totalCorrect = 0;
    if (boardMap != null) {
      boardMap.lastDrawn = new int[5];
    }

    totalQuestions = 0;
    usedSeconds = 0;

    for (int i = 0; i < propOwned.length; i++) {
      propOwned[i] -= propBought[i];
    }

    propBought = new int[6];
  }

  /**
   * Fills the first count entries of the pick arrays. A negative topic picks distinct random
   * subjects: ten distinct plus random extras when count is above 10, so count 12 gives ten
   * subjects and two repeats. Each subject gets a random question. A given topic draws count
   * distinct questions from that subject.
   */
  private void loadQuestionSet(int topic, int count) {
    topicIndices = new byte[count << 1];
    subTopicIndices = new byte[count << 1];
    if (topic < 0) {
      int[] topics = new int[count];
      if (count > 10) {
        int[] sample = GameUtil.randomSample(0, 10, 10);

        for (int i = 0; i < count; i++) {
          if (i < 10) {
            topics[i] = sample[i];
          } else {
            topics[i] = GameUtil.randomRange(0, 9);
          }
        }
      } else {
        topics = GameUtil.randomSample(0, 10, count);
      }

      for (int i = 0; i < count; i++) {
        byte subject = (byte) topics[i];
        byte question = (byte) GameUtil.randomRange(0, topicQuestions[subject].length - 1);
        topicIndices[i] = subject;
        subTopicIndices[i] = question;
      }
    } else {
      int[] picks = GameUtil.randomSample(0, topicQuestions[topic].length, count);

      for (int i = 0; i < count; i++) {
        topicIndices[i] = (byte) topic;
        subTopicIndices[i] = (byte) picks[i];
      }
    }

    // shuffle the answers of every question and move the correct index along
    for (int subject = 0; subject < 10; subject++) {
      for (int question = 0; question < questionCounts[subject]; question++) {
        int optionCount = optionCounts[subject][question];
        int[] order = GameUtil.randomSample(0, optionCount, optionCount);
        String[] original = new String[answerTexts[subject][question].length];

        for (int i = 0; i < original.length; i++) {
          original[i] = answerTexts[subject][question][i];
        }

        // The key moves at its first match; for example, order [2, 0, 1] with key 1 finds order[1]
        // = 0, so the key becomes 2. Every loaded question is shuffled on each call, not only the
        // ones picked.
        int unmatched = 1;

        for (int i = 0; i < optionCount; i++) {
          answerTexts[subject][question][i] = original[order[i]];
          if (unmatched != 0 && order[i] + 1 == correctAnswers[subject][question]) {
            correctAnswers[subject][question] = (byte) (i + 1);
            unmatched = 0;
          }
        }
      }
    }
  }

  /**
   * Loads once per grade; asking for the grade already in loadedGrade does nothing. Each subject
   * file holds a short count, then for each question a UTF text, a 1-based correct byte and an
   * option-count byte, followed per option by a key byte and a UTF text.
   */
  private void loadTopicData(byte grade) {
    // An exception while reading one subject ends that subject's read only, leaving it partly
    // filled; the other subjects are still read, and the stream is closed in each case.
    if (loadedGrade != grade) {
      loadedGrade = grade;

      for (int subject = 0; subject < 10; subject++) {
        try {
          topicStream = new DataInputStream(GameHolder.resourceReader.openResource("/topicdata/data" + grade + "_" + subject + ".dat"));
          questionCounts[subject] = topicStream.readShort();
          topicQuestions[subject] = new String[questionCounts[subject]];
          correctAnswers[subject] = new byte[questionCounts[subject]];
          answerTexts[subject] = new String[questionCounts[subject]][4];
          optionCounts[subject] = new byte[questionCounts[subject]];
          answerKeys[subject] = new byte[questionCounts[subject]][4];

          for (int question = 0; question < questionCounts[subject]; question++) {
            topicQuestions[subject][question] = topicStream.readUTF();
            correctAnswers[subject][question] = topicStream.readByte();
            optionCounts[subject][question] = topicStream.readByte();

            for (int option = 0; option < optionCounts[subject][question]; option++) {
              answerKeys[subject][question][option] = topicStream.readByte();
              answerTexts[subject][question][option] = topicStream.readUTF();
              if (answerTexts[subject][question][option].length() > 11) {
                System.out.println("年级：" + grade + "科目:" + subject + "题目：" + question + "答案：" + option + " 答案长度:" + answerTexts[subject][question][option].length());
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          try {
            topicStream.close();
          } catch (Exception e) {
          }
        }
      }
    }
  }

  /**
   * Writes one record of difficulty, unlockedLevel, nine score bytes and six prop shorts (23
   * bytes). It replaces record 1 when the store already has records. Failures only close the
   * store.
   */
  private static void saveRecord(String storeName) {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore(storeName, true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(difficulty);
      out.writeByte(unlockedLevel);

      for (int i = 0; i < savedScores.length; i++) {
        out.writeByte(savedScores[i]);
        System.out.println(i + "<<<写入成绩" + savedScores[i]);
      }

      for (int i = 0; i < propOwned.length; i++) {
        out.writeShort(propOwned[i]);
        System.out.println(i + "<wirte<<propAllCount[i]>>>>>" + propOwned[i]);
      }

      byte[] data = bytes.toByteArray();
      if (store.getNumRecords() <= 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }

      store.closeRecordStore();
    } catch (Exception e) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception e2) {
      }
    }
  }

  /**
   * Reads in the same order saveRecord writes. Passive props whose stage is free are forced to 1
   * whatever was saved.
   */
  private static void readRecord(byte[] data) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    difficulty = in.readByte();
    unlockedLevel = in.readByte();

    for (int i = 0; i < savedScores.length; i++) {
      savedScores[i] = in.readByte();
      System.out.println(i + "<<<读取成绩" + savedScores[i]);
    }

    for (int i = 0; i < propOwned.length; i++) {
      propOwned[i] = in.readShort();
      if (i < 3 && canvas.stages[i].free) {
        propOwned[i] = 1;
      }

      System.out.println(i + "<read<<propAllCount[i]>>>>>" + propOwned[i]);
    }

    recordLoaded = true;
  }

  /**
   * Writes the slot summary. A new record is added unless the store holds exactly one record,
   * which is then overwritten.
   */
  private static void saveAllRecords() {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("wyh_all", true);
      byte[] data;
      if (store.getNumRecords() != 1) {
        data = buildPlayerRecords();
        store.addRecord(data, 0, data.length);
      } else {
        data = buildPlayerRecords();
        store.setRecord(1, data, 0, data.length);
      }

      store.closeRecordStore();
    } catch (Exception e) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception e2) {
      }
    }
  }

  /**
   * On any failure, including an empty store where record 1 cannot be read, the store is closed,
   * deleted and written again from the current slot arrays.
   */
  public static final void loadAllRecords() {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("wyh_all", false);
      if (store == null) {
        throw new Exception();
      }

      if (store.getNumRecords() < 0) {
        throw new Exception();
      }

      readPlayerRecords(store.getRecord(1));
      store.closeRecordStore();
    } catch (Exception e) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception e2) {
      }

      try {
        RecordStore.deleteRecordStore("wyh_all");
      } catch (Exception e3) {
      }

      saveAllRecords();
    }
  }

  /**
   * Reads, for each slot, a boolean and, only when it is true, a grade byte. A slot marked false
   * keeps its old grade in playerGrades.
   */
  private static void readPlayerRecords(byte[] data) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    System.out.println("RMS_PLAYER.length>>>" + playerRecorded.length);

    for (int i = 0; i < playerRecorded.length; i++) {
      playerRecorded[i] = in.readBoolean();
      System.out.println(i + "读取RMS_PLAYER[i]" + playerRecorded[i]);
      if (playerRecorded[i]) {
        playerGrades[i] = in.readByte();
        System.out.println("读取" + i + "//RMS_GRADE[i]:" + playerGrades[i]);
      }
    }
  }

  /**
   * Writes one boolean per slot and a grade byte only for recorded slots, so the record is 3 to 6
   * bytes; for example, true, false, true gives 5 bytes.
   */
  private static byte[] buildPlayerRecords() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    for (int i = 0; i < playerRecorded.length; i++) {
      System.out.println(i + "写入RMS_PLAYER[i]" + playerRecorded[i]);
      out.writeBoolean(playerRecorded[i]);
      if (playerRecorded[i]) {
        System.out.println("写入" + i + "//RMS_GRADE[i]" + playerGrades[i]);
        out.writeByte(playerGrades[i]);
      }
    }

    return bytes.toByteArray();
  }
}
