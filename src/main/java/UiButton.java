/*
 * Builds on-screen widgets drawn from the Sprite2 sprite grid and keeps a global Vector of
 * registered widgets, which paintAll draws in order while skipping hidden ones. Width and height
 * are copied from the sprite at gridRow/gridCol when the cell is set, so containsPoint tests
 * against that sprite's bounds. badge picks the paint layout: any value other than -2 draws a
 * numbered row with an optional badge icon, while -2 draws the sprite with an optional number and
 * scrolling label. Press and release hit tests set or clear selected, which swaps in the alternate
 * sprite and the number font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI button widget for buttons, labels, and interactive elements
 */
public final class UiButton {
	public static Vector widgets = new Vector();
	int posX;
	int posY;
	int width;
	int height;
	int gridRow;
	int gridCol;
	/**
	 * Sprite row drawn instead of gridRow while selected; it is used only when above 0.
	 */
	private int alternateIndex;
	private Image icon;
	private QuizGame target;
	/**
	 * -2 selects the plain layout, -1 the numbered row with no badge icon, and 0 or more indexes
	 * sprite row 90.
	 */
	private int badge;
	String label;
	/**
	 * Drawn as is in the plain layout and plus one in the badge layout; the plain layout shows the
	 * label only when this is 0 or more.
	 */
	private int labelNumber;
	boolean selected;
	/**
	 * Horizontal marquee shift for the label, lowered by one pixel on each paint while the label
	 * is too wide.
	 */
	private int scrollOffset;
	private boolean visible;

	public UiButton() {
		this.alternateIndex = -1;
		this.icon = null;
		this.target = null;
		this.badge = -2;
		this.label = null;
		this.labelNumber = -1;
		this.selected = false;
		this.scrollOffset = 0;
		this.visible = true;
	}

	/**
	 * Width and height come from sprite [row][col], so that cell must be loaded before
	 * construction.
	 */
	public UiButton(int row, int col, int x, int y, int ignored, boolean flag) {
		this.alternateIndex = -1;
		this.icon = null;
		this.target = null;
		this.badge = -2;
		this.label = null;
		this.labelNumber = -1;
		this.selected = false;
		this.scrollOffset = 0;
		this.visible = true;
		this.posX = x;
		this.posY = y;
		this.gridCol = col;
		this.gridRow = row;
		this.width = Sprite2.sprites[row][col].width;
		this.height = Sprite2.sprites[row][col].height;
	}

	public UiButton(int row, int col, boolean flag) {
		this.alternateIndex = -1;
		this.icon = null;
		this.target = null;
		this.badge = -2;
		this.label = null;
		this.labelNumber = -1;
		this.selected = false;
		this.scrollOffset = 0;
		this.visible = true;
		this.gridCol = col;
		this.gridRow = row;
		this.width = Sprite2.sprites[row][col].width;
		this.height = Sprite2.sprites[row][col].height;
	}

	public final void setBadge(int badge) {
		this.badge = badge;
	}

	/**
	 * Uses sprite row 95, column 0 whatever row and col are passed, and sets the badge layout
	 * unless badge is -2.
	 */
	public UiButton(int row, int col, int x, int y, int labelNum, int badge) {
		this.alternateIndex = -1;
		this.icon = null;
		this.target = null;
		this.badge = -2;
		this.label = null;
		this.labelNumber = -1;
		this.selected = false;
		this.scrollOffset = 0;
		this.visible = true;
		this.gridCol = 0;
		this.gridRow = 95;
		this.labelNumber = labelNum;
		this.badge = badge;
		this.posX = x;
		this.posY = y;
		this.width = Sprite2.sprites[this.gridRow][this.gridCol].width;
		this.height = Sprite2.sprites[this.gridRow][this.gridCol].height;
	}

	public final void setLabel(int number, String label) {
		this.labelNumber = number;
		this.label = label;
	}

	/**
	 * Uses sprite row 65, column 0 whatever row is passed.
	 */
	public UiButton(int row, int labelNum, String label, int ignored,
			boolean flag) {
		this.alternateIndex = -1;
		this.icon = null;
		this.target = null;
		this.badge = -2;
		this.label = null;
		this.labelNumber = -1;
		this.selected = false;
		this.scrollOffset = 0;
		this.visible = true;
		this.gridCol = 0;
		this.gridRow = 65;
		this.width = Sprite2.sprites[this.gridRow][this.gridCol].width;
		this.height = Sprite2.sprites[this.gridRow][this.gridCol].height;
		this.labelNumber = labelNum;
		this.label = label;
	}

	/**
	 * Uses sprite row 80 at column grid, and row 81 while selected.
	 */
	public UiButton(int row, int col, int grid, boolean flag) {
		this.alternateIndex = -1;
		this.icon = null;
		this.target = null;
		this.badge = -2;
		this.label = null;
		this.labelNumber = -1;
		this.selected = false;
		this.scrollOffset = 0;
		this.visible = true;
		this.gridCol = grid;
		this.gridRow = 80;
		this.alternateIndex = 81;
		this.width = Sprite2.sprites[this.gridRow][grid].width;
		this.height = Sprite2.sprites[this.gridRow][grid].height;
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Size is not refreshed here; call setRow afterwards so width and height follow the new
	 * column.
	 */
	public final void setCol(int col) {
		this.gridCol = col;
	}

	public final void setRow(int row) {
		this.gridRow = row;
		this.width = Sprite2.sprites[this.gridRow][this.gridCol].width;
		this.height = Sprite2.sprites[this.gridRow][this.gridCol].height;
	}

	/**
	 * Always resets the column to 0 before taking the size from the new row.
	 */
	public final void setCell(int row, int ignored) {
		this.gridCol = 0;
		this.gridRow = row;
		this.width = Sprite2.sprites[this.gridRow][this.gridCol].width;
		this.height = Sprite2.sprites[this.gridRow][this.gridCol].height;
	}

	/**
	 * Both edges are inclusive, so posX 10 with width 20 accepts x from 10 to 30.
	 */
	public final boolean containsPoint(int x, int y) {
		return (x >= this.posX) && (x <= this.posX + this.width)
				&& (y >= this.posY) && (y <= this.posY + this.height);
	}

	public final void select() {
		this.selected = true;
	}

	/**
	 * A hit outside the bounds also drops icon and selection.
	 */
	protected final void onPress(int x, int y) {
		if (this.containsPoint(x, y))
			this.selected = true;
		else {
			this.icon = null;
			this.selected = false;
		}
	}

	protected final void onRelease(int x, int y) {
		if (this.containsPoint(x, y))
			this.selected = true;
		else {
			this.icon = null;
			this.selected = false;
		}
	}

	/**
	 * Clears selection only for buttons with no label, and not while QuizGame.instance has
	 * questionPhase 2.
	 */
	protected final void refreshSelection() {
		if (((this.label == null) || (this.label.equals("")))
				&& ((QuizGame.instance == null) || (QuizGame.instance.questionPhase != 2))) {
			this.icon = null;
			this.selected = false;
		}
	}

	public final void deselect() {
		this.icon = null;
		this.selected = false;
		this.scrollOffset = 0;
	}

	public final void paint(Graphics graphics) {
		if (this.badge != -2) {
			int x = this.posX;
			int y = this.posY;
			Sprite2 sprite = Sprite2.sprites[this.gridRow][this.gridCol];
			sprite.draw(graphics, x, y);
			// Badge layout draws the icon at +35,+5, the number in the sprite row 92 font at +75
			// and the badge at +120.
			Sprite2.sprites[93][0].draw(graphics, x + 35, y + 5);
			Sprite2.drawString(graphics, Sprite2.sprites[92], this.labelNumber + 1 + "", x + 75, y + 2);
			if (this.badge >= 0)
				Sprite2.sprites[90][this.badge].draw(graphics, x + 120, y);
		} else {
			Sprite2 sprite = Sprite2.sprites[this.gridRow][this.gridCol];
			if ((this.alternateIndex > 0) && (this.selected))
				sprite = Sprite2.sprites[this.alternateIndex][this.gridCol];
			sprite.draw(graphics, this.posX, this.posY);
			if ((this.label != null) && (this.labelNumber >= 0)) {
				if (this.selected)
					Sprite2.drawString(graphics, Sprite2.sprites[71],
							this.labelNumber + "",
							this.posX + 5, this.posY + 5);
				else
					Sprite2.drawString(graphics, Sprite2.sprites[72],
							this.labelNumber + "",
							this.posX + 3, this.posY + 5);
				// The text area starts 25 px in and is 30 px narrower than the sprite; the clip
				// keeps scrolled text inside it.
				int textWidth = sprite.width - 30;
				graphics.setClip(this.posX + 25, this.posY, textWidth,
						sprite.height);
				graphics.setColor(0);
				graphics.setFont(GameUtil.defaultFont);
				graphics.drawString(this.label, this.posX + 25
						+ this.scrollOffset, this.posY + 3, 0);
				// Label width is estimated as chars times chineseCharWidth, and only longer labels
				// scroll. For example, 10 chars at 12 px with textWidth 100 scroll from 0 down to
				// -35 (-(120 >> 1) + 25) and then jump to 90.
				if (this.label.length() * GameUtil.chineseCharWidth > textWidth) {
					this.scrollOffset--;
					if (this.scrollOffset <= -(this.label.length()
							* GameUtil.chineseCharWidth >> 1) + 25)
						this.scrollOffset = textWidth - 10;
				}
				// Restores the full-screen clip so later drawing is not cut off.
				graphics.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
			}
		}
	}

	/**
	 * Draws in insertion order, so later-registered widgets appear on top.
	 */
	public static void paintAll(Graphics graphics) {
		for (int index = 0; index < widgets.size(); index++)
			if (((UiButton) widgets.elementAt(index)).visible)
				((UiButton) widgets.elementAt(index)).paint(graphics);
	}

	public static void addHidden(UiButton button, boolean flag) {
		button.visible = false;
		widgets.addElement(button);
	}

	public static void register(UiButton button) {
		widgets.addElement(button);
	}

	/**
	 * Vector.removeElement drops only the first matching entry, so a widget registered twice stays
	 * once.
	 */
	public static void unregister(UiButton button) {
		widgets.removeElement(button);
	}

	public static void clearAll() {
		widgets.removeAllElements();
	}
}
