import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing page, a billing service that is not rebuilt here. It always
 * answers unpaid: buying only shows that the payment failed. Only test code may set paid.
 */
public final class SmsUnlockPage {
	public static GameCanvas gameState;
	public static QuizGame screenManager;
	public static String gameId = "1";
	public static String appName = "http://localhost/games";
	public static String channelId = "校园答题大富翁\n在九所学校里掷骰子答题，\n通过毕业考试升入下一所学校。";
	public static boolean useSoftKeys = false;
	public static boolean enabled = true;
	public static int version = 1;
	/** Set by test code alone; the stand-in never sets it. */
	public static boolean paid = false;

	public boolean free;
	public boolean isOver;
	/** The shop item this page sells, or -1 for the game's activation page. */
	private int index;
	private String message = null;

	private SmsUnlockPage(int index) {
		this.index = index;
	}

	public static void initialize() {
		gameState.stage = new SmsUnlockPage(-1);
		for (int i = 0; i < gameState.stages.length; i++) {
			gameState.stages[i] = new SmsUnlockPage(i);
		}
	}

	public void update() {
		if ((GameCanvas.keyState & 64) != 0) {
			if (!paid) {
				message = "支付失败";
				return;
			}
			free = true;
			isOver = true;
			if (index >= 0) {
				screenManager.addProp(index);
			}
			gameState.isBonusMode = false;
		} else if ((GameCanvas.keyState & 128) != 0) {
			message = null;
			gameState.isBonusMode = false;
		}
	}

	public void paint(Graphics g, Object unused) {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.setFont(GameUtil.defaultFont);
		String item = index < 0 ? "激活正式版游戏" : "购买道具：" + screenManager.propDescriptions[index];
		g.drawString(item, w >> 1, h >> 2, Graphics.TOP | Graphics.HCENTER);
		if (message != null) {
			g.drawString(message, w >> 1, h >> 1, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString("购买", w, h, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString("返回", w, 0, Graphics.TOP | Graphics.RIGHT);
	}
}
