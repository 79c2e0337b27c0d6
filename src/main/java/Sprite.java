/*
 * Drives one board piece: it plays frame-based animations from the shared Animation tables and
 * walks the piece across the board held by the static game. update copies the game clock, moves
 * the piece by dx and dy while probing the player layer for blocked cells, turns aside when
 * blocked, and lands on reaching the target stored in boardMap.lastDrawn. One second after landing
 * it acts on the landed tile's id: practice, a lottery, an exam, or extra steps forward or back
 * through moveExtraSteps. draw renders the current frame part by part and also advances the
 * animation clock, so frames move only while the piece is drawn. game must be set before any
 * instance is updated or drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public short tileX = 0;
	public short tileY = 0;
	private byte animSet;

	/**
	 * Shared by every instance for the clock, screen size, board, dice result and mode.
	 */
	public static QuizScreen game;
	private long lastFrameTime;
	private long currentTime;
	/**
	 * Minimum milliseconds between animation ticks; addToList lowers it to 40.
	 */
	private long frameDelay = 70L;
	/**
	 * Nothing is drawn, and no landing is acted on, until addToList sets this.
	 */
	private boolean active;
	private static byte STATE_IDLE = 0;
	private static byte STATE_WALK = 1;
	private static byte STATE_WALK_DIR8 = 2;
	private static byte STATE_WALK_DIR4 = 3;
	private static byte STATE_ANNOYED = 4;
	private static byte STATE_HAPPY = 5;

	/**
	 * Slot 0 is the frame to draw, 1 the animation id, 2 the step inside it and 3 the ticks spent
	 * on that step.
	 */
	private int[] animState = new int[4];

	/**
	 * Step to return to when a looping animation wraps; -1 means step 0, and setAnimation always
	 * sets -1.
	 */
	private int pendingAnim = animState[0];
	/**
	 * When not -1, draw shows this frame and stops advancing the animation.
	 */
	private int forcedFrame = -1;

	private boolean atEnd;

	private boolean loop = true;
	/**
	 * Index into Animation.animations; -1 until addToList sets it to animSet.
	 */
	private int level = -1;
	private int frameCounter;
	private boolean visible = true;
	/**
	 * 1 right, 2 left, 4 up, 8 down; only 1 has bit 0 set, so only right-facing pieces are drawn
	 * mirrored.
	 */
	public byte dir = 1;
	public int cellRow = 3;
	public int cellCol = 3;

	/**
	 * Pixels moved per update, 4 or -4 on one axis while walking and 0 when stopped.
	 */
	private int dx;
	private int dy;
	/**
	 * True from landing until exitQuestion or moveExtraSteps clears it; it keeps onLanded from
	 * running twice.
	 */
	public boolean finished = false;

	/**
	 * Set when moveExtraSteps walks backwards, so stopMoving can turn dir back once the piece
	 * stops.
	 */
	private boolean pendingReverse = false;
	private long landedTime = 0L;
	public int moveCount = 0;

	public Sprite(byte animSet, short tileX, short tileY) {
		this.animSet = animSet;
		this.tileX = tileX;
		this.tileY = tileY;
	}

	/**
	 * Sets level before setAnimation, because setAnimation reads the animation through
	 * currentAnimation(); the animation is loaded on first use only.
	 */
	public final void addToList(Vector vector) {
		// The animation set is loaded only on first use and then shared through the static
		// Animation.animations table.
		if (Animation.animations[animSet] == null) {
			Animation.loadAnimation(Animation.animNames[animSet]);
		}
		this.level = animSet;
		this.active = true;
		this.frameDelay = 40L;
		this.setAnimation(0, this.dir, true, true, (byte) 0);
		vector.addElement(this);
	}

	public final void draw(Graphics graphics, int x, int y) {
		if (this.visible && this.active) {
			boolean mirrored = (this.dir & 1) != 0;
			Animation anim = this.currentAnimation();
			int frame = this.forcedFrame != -1 ? this.forcedFrame : this.animState[0];
			short frameIndex = (short) frame;

			short[] data = anim.frameData;
			// Each part is four shorts: x, y, transform code and module index; each module in
			// frameData is five shorts: source x, y, width, height and image slot.
			short[] parts = anim.frameParts[frameIndex];
			for (int p = 0; p < parts.length; p += 4) {
				short partOffset = (short) (parts[p + 3] * 5);
				byte partTransform = (byte) parts[p + 2];
				short partX = parts[p];
				short partY = parts[p + 1];

				// Mirrored sprites swap the horizontal flip state of each part
				if (mirrored) {
					if (partTransform == 0) {
						partTransform = 1;
					} else if (partTransform == 1) {
						partTransform = 0;
					} else if (partTransform == 2) {
						partTransform = 3;
					} else if (partTransform == 3) {
						partTransform = 2;
					}
					// Reflects the part about the anchor: a part at x 5 and 10 wide covers 5 to
					// 15, and becomes x -15, covering -15 to -5.
					partX = (short) (-(partX + data[partOffset + 2]));
				}

				Image image = Animation.images[anim.imageIndices[data[partOffset + 4]]];
				short srcX = data[partOffset];
				short srcY = data[partOffset + 1];
				short srcW = data[partOffset + 2];
				short srcH = data[partOffset + 3];
				byte mode = partTransform;
				int py = y + partY;
				int px = x + partX;

				// Map the stored transform code to a drawRegion transform
				if (mode == 0) {
					mode = 0;
				} else if (mode == 1) {
					mode = 2;
				} else if (mode == 2) {
					mode = 1;
				} else if (mode == 3) {
					mode = 3;
				} else if (mode == 4 || mode == 11) {
					mode = 5;
				} else if (mode == 5 || mode == 10) {
					mode = 6;
				} else if (mode == 6 || mode == 9) {
					mode = 7;
				} else if (mode == 7 || mode == 8) {
					mode = 4;
				}

				// Untransformed parts are drawn by clipping the whole image to the module
				// rectangle instead of drawRegion; the clip goes back to the full screen right
				// after.
				if (mode == 0) {
					graphics.setClip(px, py, srcW, srcH);
					graphics.drawImage(image, px - srcX, py - srcY, 0);
					graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
				} else {
					graphics.drawRegion(image, srcX, srcY, srcW, srcH, mode, px, py, 0);
				}
			}

			graphics.setClip(0, 0, game.screenWidth, game.screenHeight);

			// The animation advances here, not in update, and only after more than frameDelay ms
			// since the last tick, measured with the time update copied from game.
			if (this.forcedFrame == -1 && this.currentTime - this.lastFrameTime > this.frameDelay) {
				boolean wrapped = false;
				this.animState[3]++;
				boolean atEndNow;
				// extras[anim] alternates duration and frame per step, so step 2 keeps its tick
				// count at index 4 and its frame at index 5.
				if (this.animState[3] < anim.extras[this.animState[1]][this.animState[2] << 1]) {
					atEndNow = false;
				} else {
					this.frameCounter = 0;
					this.animState[2]++;
					// Past the last step, e.g. step 3 of a 3 step animation, a looping animation
					// restarts at pendingAnim or 0 and a non-looping one stays on its last step;
					// either way atEnd is true for that tick.
					if (this.animState[2] > anim.counts[this.animState[1]] - 1) {
						if (this.loop) {
							this.animState[2] = this.pendingAnim != -1 ? this.pendingAnim : 0;
						} else {
							this.animState[2]--;
						}
						wrapped = true;
					}
					this.animState[0] = getAnimFrame(anim, this.animState[1], this.animState[2]);
					this.animState[3] = 0;
					atEndNow = wrapped;
				}
				this.atEnd = atEndNow;
				this.lastFrameTime = this.currentTime;
			}
		}
	}

	private Animation currentAnimation() {
		return Animation.animations[level];
	}

	private static int getAnimFrame(Animation anim, int animId, int step) {
		return anim.extras[animId][(step << 1) + 1];
	}

	/**
	 * dir 4 moves up the screen, where tileY grows, 8 down, 1 right and 2 left; any other value
	 * leaves the sprite as it is.
	 */
	public final void move() {
		System.out.println("Sprite>>move>>dir" + this.dir);
		if (this.dir == 8) {
			this.walkVertical(false);
		} else if (this.dir == 4) {
			this.walkVertical(true);
		} else if (this.dir == 1) {
			this.walk(true);
		} else if (this.dir == 2) {
			this.walk(false);
		}

	}

	/**
	 * Sets a 4 pixel horizontal step and plays walk animation 1, with dir following the direction.
	 */
	private void walk(boolean right) {
		this.dy = 0;
		if (right) {
			this.dx = 4;
			this.dir = 1;
		} else {
			this.dx = -4;
			this.dir = 2;
		}
		this.setAnimation(STATE_WALK, this.dir, true, true, STATE_WALK);
	}

	/**
	 * Up uses animation 3 with dy 4 and down uses animation 2 with dy -4.
	 */
	private void walkVertical(boolean up) {
		this.dx = 0;
		byte nextState = STATE_WALK_DIR8;
		if (up) {
			this.dy = 4;
			this.dir = 4;
			nextState = STATE_WALK_DIR4;
		} else {
			this.dy = -4;
			this.dir = 8;
		}
		this.setAnimation(nextState, this.dir, true, true, nextState);
	}

	/**
	 * Recursion with onLanded ends because onLanded sets finished before it calls back in
	 * here.
	 */
	private void stopMoving() {
		// A reversal made by moveExtraSteps is undone here, so after walking back the piece faces
		// its earlier way again.
		if (this.pendingReverse) {
			this.pendingReverse = false;
			this.reverseDirection();
		}
		this.dy = 0;
		this.dx = 0;
		this.setAnimation(0, this.dir, true, true, STATE_WALK_DIR8);
		if (!this.finished) {
			this.onLanded();
		}

	}

	/**
	 * Setting finished first makes the nested stopMoving skip calling back; stopMoving's idle
	 * animation is then replaced by happy for tile ids 11, 12 and 14 and annoyed for 13 and 15,
	 * other ids staying idle.
	 */
	private void onLanded() {
		this.finished = true;
		this.stopMoving();
		// Starts the one second wait that update checks before acting on the tile.
		this.landedTime = this.currentTime;
		switch (game.boardMap.lastDrawn[2]) {
		case 11:
		case 12:
		case 14:
			System.out.println("高兴");
			this.setAnimation(STATE_HAPPY, this.dir, true, true, STATE_HAPPY);
			break;
		case 13:
		case 15:
			System.out.println("气恼");
			this.setAnimation(STATE_ANNOYED, this.dir, true, true, STATE_ANNOYED);
			break;
		}
	}

	/**
	 * Returns to the board after a question: clears finished so the piece can land again, resets
	 * the step count and shows board mode 2.
	 */
	public final void exitQuestion() {
		this.finished = false;
		this.setAnimation(0, this.dir, true, true, (byte) 0);
		this.moveCount = 0;
		game.showBoard((byte) 2);
		System.out.println("退出答题界面");
	}

	private void reverseDirection() {
		// Swaps 1 with 2 and 4 with 8; any other dir is left as it is.
		switch (this.dir) {
		case 1:
			this.dir = 2;
			return;
		case 2:
			this.dir = 1;
			break;
		case 4:
			this.dir = 8;
			return;
		case 8:
			this.dir = 4;
			return;
		}
	}

	/**
	 * Negative steps walk backwards by reversing dir and flagging pendingReverse; diceResult
	 * becomes |steps| - 1, e.g. -2 gives 1 and 10 gives 9, which bounds the moveCount <=
	 * diceResult test in update.
	 */
	private void moveExtraSteps(int steps) {
		this.finished = false;
		if (steps < 0) {
			this.pendingReverse = true;
			this.reverseDirection();
		}
		this.move();

		this.moveCount = 0;
		game.diceResult = Math.abs(steps) - 1;
		game.showBoard((byte) 1);
		System.out.println("退出答题界面移动");
	}

	public final void update() {
		// Copies the game clock so draw's frame timing and the landing wait use the same time.
		this.currentTime = game.currentTime;
		// The landed tile acts only on the board, once a full second has passed since the sprite
		// stopped.
		if (this.active && this.finished && game.mode == -3 && this.currentTime - this.landedTime >= 1000L) {
			System.out.println("进入问答 科目ID:" + game.boardMap.lastDrawn[2]);
			System.out.println("前进-2");
			// Tile ids of 10 and below start practice; higher ids are handled one by one below.
			if (game.boardMap.lastDrawn[2] <= 10) {

				game.startPractice();
			} else {
				// Tiles 11 and 14 send the piece forward 10 and 2 steps, 13 and 15 send it back 10
				// and 2, 12 opens the lottery and 16 starts the exam.
				switch (game.boardMap.lastDrawn[2]) {
				case 11:
					this.moveExtraSteps(10);
					break;
				case 12:
					game.openLottery();
					break;
				case 13:
					this.moveExtraSteps(-10);
					break;
				case 14:
					System.out.println("前进2");
					this.moveExtraSteps(2);
					break;
				case 15:
					this.moveExtraSteps(-2);
					break;
				case 16:
					game.startExam();
					System.out.println("结束END");
					break;
				}
			}
		}

		int stepX = this.dx;
		int dyv = this.dy;
		short tx = this.tileX;
		short ty = this.tileY;

		if (stepX != 0 || dyv != 0) {
			// The probe looks half a tile past the next position: with tileWidth 32 and stepX 4,
			// probeX is 12 and the column is read at tx + 16; with stepX -4, probeX becomes -16
			// and the column is read at tx - 20.
			int probeX = (game.boardMap.tileWidth >> 1) - stepX;
			int probeY = -(game.boardMap.tileHeight >> 1);
			if (stepX < 0) {
				probeX = -probeX - stepX;
			}
			// For dir 4 the row probe flips to the positive side: with tileHeight 32 and dy 4 the
			// row is read at ty + 16, while moving with dy -4 it is read at ty - 20.
			if (this.dir == 4) {
				probeY = -probeY - dyv;
			}
			// Rows come from y and columns from x.
			int probeRow = game.boardMap.pixelToRow(ty + dyv + probeY);
			int probeCol = game.boardMap.pixelToColumn(tx + stepX + probeX);
			this.cellRow = game.boardMap.pixelToRow(ty);
			this.cellCol = game.boardMap.pixelToColumn(tx);

			// Each axis is tested with the other held at the current cell, so a blocked axis stops
			// while the free one still moves.
			boolean blockedX = game.boardMap.isBlocked(game.boardMap.playerLayer, this.cellRow, probeCol);
			boolean blockedY = game.boardMap.isBlocked(game.boardMap.playerLayer, probeRow, this.cellCol);
			if (!blockedY) {
				this.tileY += dyv;
			}
			if (!blockedX) {
				this.tileX += stepX;
			}

			// While moves remain, a vertical blockage tries left, then right, and a horizontal one
			// tries up, then down; the sprite stops only when both sides are blocked.
			if (this.moveCount <= game.diceResult) {
				if ((this.dir == 4 || this.dir == 8) && blockedY) {
					System.out.println("不能走Y");
					boolean sideBlocked = game.boardMap.isBlocked(game.boardMap.playerLayer, this.cellRow, this.cellCol - 1);
					boolean otherSideBlocked = game.boardMap.isBlocked(game.boardMap.playerLayer, this.cellRow, this.cellCol + 1);
					if (!sideBlocked) {
						this.walk(false);
					} else if (!otherSideBlocked) {
						this.walk(true);
					} else {
						System.out.println("结束");
						this.stopMoving();
					}
				} else if ((this.dir == 1 || this.dir == 2) && blockedX) {
					System.out.println("不能走X");
					boolean sideBlocked = game.boardMap.isBlocked(game.boardMap.playerLayer, this.cellRow + 1, this.cellCol);
					boolean otherSideBlocked = game.boardMap.isBlocked(game.boardMap.playerLayer, this.cellRow - 1, this.cellCol);
					if (!sideBlocked) {
						this.walkVertical(true);
					} else if (!otherSideBlocked) {
						this.walkVertical(false);
					} else {
						System.out.println("结束");
						this.stopMoving();
					}
				}
			} else {
				// Once moves are used up, landing needs an exact pixel match with the target in
				// lastDrawn[3] and lastDrawn[4]; until then dx and dy stay as they are and the
				// piece keeps moving.
				if (this.tileX == game.boardMap.lastDrawn[3] && this.tileY == game.boardMap.lastDrawn[4]
						&& !this.finished) {
					this.onLanded();
				}

			}
		}
	}

	private void setAnimation(int animId, byte newDir, boolean restart, boolean reset, byte nextState) {
		// Negative ids are ignored and leave the current animation running.
		if (animId < 0) {
			return;
		}
		Animation anim = this.currentAnimation();
		// Every call restarts the animation at step 0 with looping on and pendingAnim at -1.
		this.animState[1] = animId;
		this.animState[2] = 0;
		this.animState[3] = 0;
		this.animState[0] = getAnimFrame(anim, this.animState[1], this.animState[2]);
		this.atEnd = false;
		this.loop = true;
		this.forcedFrame = -1;
		// dir is changed here as well, so every animation change also sets the facing.
		this.dir = newDir;
		this.pendingAnim = -1;
	}
}
