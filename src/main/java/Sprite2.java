/*
 * Loads, caches and draws game images as sprites. Each Sprite2 is either a whole image or a
 * clipped sub-rectangle of a shared image, and it can carry flip flags that are applied through
 * drawRegion. loadSpriteTable must run first. It reads a 116-entry table into static arrays: a
 * sheet name, a slicing mode and divisor, and frame records for each entry. loadSprite later turns
 * one entry into a frame array in sprites by cutting a sheet into tiles or loading numbered files,
 * then appending flipped or combined frames. The load*Sprites methods swap whole groups of entries
 * in and out of that shared cache.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {
    private static byte reloadFlag = 0;
    private static String[] assetNames = new String[]{
            "fox.png", "commonEffects.png", "foxEffects.png", "foxMonster.bin", "frog.png",
            "frogEffects.png", "frogMonster.bin", "player0.png", "fireLight.png", "fireVentose.png",
            "playerSword.bin", "thunderLight.png", "thunderVentose.png", "playerWhip.bin", "mount.png",
            "mountEffects.png", "mount.bin", "NW.png", "NW_EFF.png", "NW.bin",
            "TXS.png", "TXS.bin", "YXR.png", "YXR.bin", "SGB.png",
            "SGB_EFF.png", "SGB.bin", "JZY.png", "JZY_EFF.png", "JZY.bin",
            "JZY_att_eff.png", "JZY_EFF.bin", "Skeleton_throw.png", "Skeleton_weapon.png", "Skeleton_weff.png",
            "Skeleton_throw.bin", "Skeleton.png", "Skeleton.bin", "crab.png", "crab_eff.png",
            "crab.bin", "crossbowLight.png", "playerCrossbow.bin", "king.png", "king_magic1.png",
            "king_magic2.png", "King_Zhou.bin", "JZY_WALK.png", "JZY_walk.bin", "bee.png",
            "bee.bin", "playerCG.png", "playerCG.bin", "thin.png", "fatThinEFF.png",
            "thin.bin", "fat.png", "fat.bin", "taVentose.png", "taVentose.bin",
            "swip.bin", "Crossbow.bin", "player1.png", "player1.png", "playerShadow.bin",
            "playerCBowShadow.bin", "mainMap.png", "mapaction.bin", "daji.png", "daji_EFF_2.png",
            "daji.bin", "daji_EFF.png", "daji_EFF.bin", "dragonKing.png", "dragonKing.bin",
            "dragon_EFF2.png", "dragon_EFF1.png", "dragon_EFF.bin", "King_Zhou_EFF.bin"};
    private Image image;
    private Image overlayImage;
    /**
     * Size of the drawn region: the full image size, or the tile size when cropped. Both stay 0 if
     * the image failed to load.
     */
    public int width;
    public int height;
    /**
     * Top-left corner of this sprite's region inside image. It is only used when cropped is true.
     */
    private int offsetX;
    private int overlayX;
    private int offsetY;
    private int overlayY;
    private boolean cropped = false;
    private boolean overlayCropped = false;
    /**
     * Maps a sprite's flag bits to a MIDP drawRegion transform: 1 gives 2 (TRANS_MIRROR), 2 gives
     * 1, 3 gives 3 (TRANS_ROT180), 8 gives 6 and 16 gives 5. Every other index up to 16 gives 0,
     * meaning no transform.
     */
    private static int[] transformMap = new int[]{0, 2, 1, 3, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 5};
    /**
     * Flip flags taken from a frame record's command byte in loadSprite. A value of 0 means the
     * sprite is drawn unchanged.
     */
    private byte transform = 0;
    /**
     * Cache indexed by table entry. Each slot holds that entry's frame array, or null until
     * loadSprite fills it or unloadGroup clears it.
     */
    public static Sprite2[][] sprites = null;
    private static String[] sheetNames = null;
    /**
     * Frame records for each entry: {command, meta}, or {4, base, part} for command 4.
     */
    private static byte[][][] frameData = null;
    /**
     * Three values per entry, starting at index*3: slicing mode, divisor and record count.
     */
    private static short[] frameInfo = null;

    /**
     * On a load failure the error is printed, image stays null and the size stays 0, so drawing
     * this sprite fails later.
     */
    public Sprite2(String s) {
        try {
            image = Image.createImage("/" + s);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
            System.gc();
        } catch (Exception e) {
            System.out.println("err ----------img :/" + s);
        }
        System.gc();
    }

    /**
     * Shares src's image instead of copying pixels. x and y locate the tile inside that image, and
     * draw clips output to w by h.
     */
    public Sprite2(Sprite2 src, int x, int y, int w, int h) {
        image = src.image;
        width = (short) w;
        height = (short) h;
        offsetX = (short) x;
        offsetY = (short) y;
        cropped = true;
    }

    /**
     * The shift applies to the difference. For example, a 40-wide sprite on a 240-wide screen is
     * drawn at x 100.
     */
    public final void drawCentered(Graphics graphics) {
        draw(graphics, GameCanvas.screenWidth - width >> 1, GameCanvas.screenHeight - height >> 1);
    }

    public final void drawAtY(Graphics graphics, int y) {
        draw(graphics, GameCanvas.screenWidth - width >> 1, y);
    }

    /**
     * The caller's transform is OR-ed with the sprite's own flags before the lookup, so the result
     * must stay within transformMap's 17 slots. For example, flags 1 and 2 combine to 3.
     */
    public final void drawTransformed(Graphics graphics, int x, int y, int anchor, int transform) {
        if (cropped) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Narrows the clip to the tile's box at x, y, so drawing the whole image shifted by
            // the offset shows only the tile. The saved clip is restored afterwards so later draws
            // are not confined.
            graphics.clipRect(x, y, Math.min(x + width, clipX + clipWidth) - x, Math.min(y + height, clipY + clipHeight) - y);
            if (transform == 0 && this.transform == 0) {
                graphics.drawImage(image, x - offsetX, y - offsetY, anchor);
            } else {
                // drawRegion reads only the tile's source rectangle, so the transform flips the
                // tile itself rather than the whole sheet.
                graphics.drawRegion(image, offsetX, offsetY, width, height,
                        transformMap[transform | this.transform], x, y, anchor);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else if (transform == 0 && this.transform == 0) {
            graphics.drawImage(image, x, y, anchor);
        } else {
            graphics.drawRegion(image, 0, 0, width, height, transformMap[transform | this.transform], x, y, anchor);
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        if (cropped) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(x, y, Math.min(x + width, clipX + clipWidth) - x, Math.min(y + height, clipY + clipHeight) - y);
            if (transform == 0) {
                // MIDP treats anchor 0 as top-left. Subtracting the offset puts the tile's corner
                // at x, y.
                graphics.drawImage(image, x - offsetX, y - offsetY, 0);
            } else {
                graphics.drawRegion(image, offsetX, offsetY, width, height, transformMap[transform], x, y, 0);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else if (transform == 0) {
            graphics.drawImage(image, x, y, 0);
        } else {
            graphics.drawRegion(image, 0, 0, width, height, transformMap[transform], x, y, 0);
        }
    }

    /**
     * Flip copy that shares every field with src and ORs flip into its flags, so flipping an
     * already flipped frame accumulates bits.
     */
    private Sprite2(Sprite2 src, int flip) {
        image = src.image;
        width = src.width;
        height = src.height;
        offsetX = src.offsetX;
        offsetY = src.offsetY;
        cropped = src.cropped;
        overlayImage = src.overlayImage;
        overlayX = src.overlayX;
        overlayY = src.overlayY;
        overlayCropped = src.overlayCropped;
        transform = (byte) (src.transform | flip);
    }

    /**
     * Combined frame. Its drawing fields come from parts[partIndex], while the overlay fields
     * record parts[baseIndex]'s image and offset.
     */
    private Sprite2(Sprite2[] parts, byte baseIndex, byte partIndex) {
        transform = parts[partIndex].transform;
        width = parts[partIndex].width;
        height = parts[partIndex].height;
        image = parts[partIndex].image;
        offsetX = parts[partIndex].offsetX;
        offsetY = parts[partIndex].offsetY;
        cropped = parts[partIndex].cropped;
        overlayImage = parts[baseIndex].image;
        overlayX = parts[baseIndex].offsetX;
        overlayY = parts[baseIndex].offsetY;
        overlayCropped = parts[baseIndex].cropped;
    }

    // Builds the frame array for one sprite entry: either separate numbered images or tiles cut from one sheet,
    // followed by derived (flipped or combined) frames.
    private static void loadSprite(int index) {
        // Entries that are already loaded are left untouched, so repeat calls are cheap.
        // loadSpriteTable must have filled the tables first.
        if (sprites[index] == null) {
            int count;
            Sprite2[] parts;
            // When record 0 has command 32 or 64, the frames are separate files named after the
            // sheet; for example, hero.png gives hero_0.png, hero_1.png and so on.
            if (frameInfo[index * 3 + 2] > 0 && (frameData[index][0][0] == 32 || frameData[index][0][0] == 64)) {
                count = frameData[index][0][1];
                // meta is a signed byte, so values above 127 arrive negative. Adding 256 restores
                // them; for example, -56 becomes 200.
                if (count < 0) {
                    count += 256;
                }
                if (frameData[index][0][0] == 64) {
                    count /= 2;
                }
                // Record 0 is the header and needs no slot, hence the minus one. For example, meta
                // 8 under command 64 with 3 records gives 4 files and 6 slots, and slots 4 and 5
                // hold records 1 and 2.
                parts = new Sprite2[count + (frameInfo[index * 3 + 2] - 1)];
                for (int i = 0; i < count; i++) {
                    parts[i] = new Sprite2(sheetNames[index].substring(0, sheetNames[index].lastIndexOf('.')) + "_" + i + ".png");
                }
            } else {
                Sprite2 sheet = new Sprite2(sheetNames[index]);
                int w = sheet.width;
                int h = sheet.height;
                // Mode 1 splits the sheet into equal rows and mode 2 into equal columns. Any other
                // mode keeps the whole sheet as one frame.
                if (frameInfo[index * 3] == 1) {
                    w = sheet.width;
                    h = sheet.height / frameInfo[index * 3 + 1];
                } else if (frameInfo[index * 3] == 2) {
                    w = sheet.width / frameInfo[index * 3 + 1];
                    h = sheet.height;
                }

                if (w < 0) {
                    w += 256;
                }
                if (h < 0) {
                    h += 256;
                }
                // A tile width or height of zero, or equal to the full size, leaves a single
                // column or row.
                int cols = 1;
                if (w < sheet.width && w != 0) {
                    cols = sheet.width / w;
                }
                int rows = 1;
                if (h < sheet.height && h != 0) {
                    rows = sheet.height / h;
                }
                // Worked case: a 64 by 32 sheet in mode 2 with divisor 4 gives 16 by 32 tiles,
                // cols 4, rows 1 and count 4, cut at x 0, 16, 32 and 48.
                count = cols * rows;
                parts = new Sprite2[count + frameInfo[index * 3 + 2]];
                // A single frame reuses the uncropped sheet, so it draws without clipping.
                if (count == 1) {
                    parts[0] = sheet;
                } else {
                    // Tiles fill parts in row-major order, which is the order frame records use
                    // when they refer to a frame by index.
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            parts[row * cols + col] = new Sprite2(sheet, w * col, h * row, w, h);
                        }
                    }
                }
            }
            // With command 32 or 64, record 0 is the header, so shift moves record 1 into slot
            // count. With 32, flip records are never built and their slots stay null.
            int shift = 0;
            for (int i = 0; i < frameInfo[index * 3 + 2]; i++) {
                if (frameData[index][0][0] == 64 || frameData[index][0][0] == 32) {
                    shift = -1;
                }
                // Two-byte records are flip copies of parts[meta] that use command as the flag
                // bits. Three-byte records, with command 4, combine two existing parts.
                if (frameData[index][i].length == 2) {
                    if (frameData[index][0][0] != 32 && (frameData[index][0][0] != 64 || i != 0)) {
                        // If the source index is out of range or its slot is null, the error is
                        // printed and the target slot stays null instead of aborting the load.
                        try {
                            parts[count + i + shift] = new Sprite2(parts[frameData[index][i][1]], frameData[index][i][0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Both indices must point at slots that are already filled, and an error here
                    // is not caught.
                    parts[count + i + shift] = new Sprite2(parts, frameData[index][i][1], frameData[index][i][2]);
                }
            }
            sprites[index] = parts;
        }
    }

    public static final void loadSpriteTable() {
        try {
            // The table is read only once; later calls do nothing because sprites is no longer
            // null.
            if (sprites == null) {
                sprites = new Sprite2[116][];
                sheetNames = new String[116];
                frameData = new byte[116][][];
                frameInfo = new short[348];
                DataInputStream stream = new DataInputStream(GameHolder.resourceReader.openResource("/spr_s60.dat"));
                // The leading byte is skipped and never used.
                stream.readByte();
                for (int index = 0; index < 116; index++) {
                    sheetNames[index] = stream.readUTF();
                    frameInfo[index * 3] = stream.readShort();
                    frameInfo[index * 3 + 1] = stream.readShort();
                    // readByte is signed, so only counts from 1 to 127 allocate records. Zero or a
                    // negative count leaves frameData[index] null.
                    frameInfo[index * 3 + 2] = stream.readByte();
                    if (frameInfo[index * 3 + 2] > 0) {
                        frameData[index] = new byte[frameInfo[index * 3 + 2]][];
                        for (int i = 0; i < frameData[index].length; i++) {
                            int command = stream.readByte();
                            int meta = stream.readByte();
                            // Only command 4 reads a third byte. The resulting record length is
                            // what loadSprite tests to tell combined frames from flips.
                            if (command == 4) {
                                frameData[index][i] = new byte[3];
                                frameData[index][i][2] = stream.readByte();
                            } else {
                                frameData[index][i] = new byte[2];
                            }
                            frameData[index][i][0] = (byte) command;
                            frameData[index][i][1] = (byte) meta;
                        }
                    }
                }
                stream.close();
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns, so this throw only satisfies the compiler and the
            // original throwable reaches the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    public static void drawSprite(Graphics graphics, Sprite2[] sprites, int index, int x, int y) {
        sprites[index].draw(graphics, x, y);
    }

    public static void drawSpacedString(Graphics graphics, Sprite2[] sprites, String text, int x, int y, int spacing) {
        int charIndex = 0;
        int cx = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(charIndex);
            if (c == '/') {
                // Sprite2.sprites names the static cache, not the parameter that shadows it.
                Sprite2.sprites[78][0].draw(graphics, cx, y);
            } else if (c == '%') {
                sprites[11].draw(graphics, cx, y);
            } else if (c == '~') {
                sprites[12].draw(graphics, cx, y);
            } else if (c == '+') {
                sprites[13].draw(graphics, cx, y);
            } else if (c == '\u9898') {
                Sprite2.sprites[78][1].draw(graphics, cx + 2, y);
            } else {
                // Any character not handled above must be a digit, or c - 48 falls outside the
                // glyph array.
                sprites[c - 48].draw(graphics, cx, y);
            }
            cx += spacing;
            charIndex++;
        }
    }

    public static void drawString(Graphics graphics, Sprite2[] sprites, String text, int x, int y) {
        // The first glyph's width serves as a fixed advance for every character.
        drawSpacedString(graphics, sprites, text, x, y, sprites[0].width);
    }

    public static void drawStringCentered(Graphics graphics, Sprite2[] sprites, String text, int x, int y) {
        // Shifts left by half the total width. For example, 3 characters of width 8 at x 100 start
        // at 88.
        drawSpacedString(graphics, sprites, text, x - (text.length() * sprites[0].width >> 1), y, sprites[0].width);
    }

    /**
     * Uses the same centring as drawStringCentered. 'A' to 'D' map to sprites 0 to 3, '+' to 4,
     * and every other character to 5.
     */
    public static void drawLabel(Graphics graphics, Sprite2[] sprites, String text, int x, int y) {
        int w = sprites[0].width;
        int charIndex = 0;
        int cx = x - (w * text.length() >> 1);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(charIndex);
            if (c == 'A') {
                sprites[0].draw(graphics, cx, y);
            } else if (c == 'B') {
                sprites[1].draw(graphics, cx, y);
            } else if (c == 'C') {
                sprites[2].draw(graphics, cx, y);
            } else if (c == 'D') {
                sprites[3].draw(graphics, cx, y);
            } else if (c == '+') {
                sprites[4].draw(graphics, cx, y);
            } else {
                sprites[5].draw(graphics, cx, y);
            }
            cx += w;
            charIndex++;
        }
    }

    /**
     * Entries loaded by loadCommonSprites. None of them appears in the four swap groups below, so
     * the group swaps never clear them.
     */
    private static byte[] preloadIds = new byte[]{
            64, 68, 69, 77, 48, 1, 99, 100, 96, 101, 102,
            90, 92, 93, 94, 95, 112, 113, 18, 71, 72,
            73, 65, 41, 27, 4, 6, 5, 24, 21,
            60, 61, 62, 19, 103, 106, 104, 105, 107,
            108, 109, 110, 111};

    private static short[] stageSprites = new short[]{0, 2, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 3};

    private static short[] enemySprites = new short[]{22, 29, 30, 39, 40, 25, 23, 26, 28};

    private static short[] uiSprites = new short[]{44, 45, 46, 47, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59};

    /**
     * Entries swapped in for battles and out for stages. The group includes entry 78, which
     * drawSpacedString uses.
     */
    private static short[] sessionSprites = new short[]{115, 114, 67, 63, 66, 70, 74, 76, 78, 79,
            80, 81, 82, 83, 84, 85, 75, 86, 87, 88, 89, 91};

    /**
     * Only drops the cache references. The gc call afterwards lets the images be reclaimed if
     * nothing else still holds them.
     */
    private static void unloadGroup(short[] group) {
        for (int i = 0; i < group.length; i++) {
            sprites[group[i]] = null;
        }
        System.gc();
    }

    private static void loadGroup(short[] group) {
        for (int i = 0; i < group.length; i++) {
            loadSprite(group[i]);
        }
    }

    /**
     * The stage and battle sets exclude each other: each loader clears the other's groups before
     * loading its own, so only one set sits beside the common entries.
     */
    public static void loadStageSprites() {
        UiButton.clearAll();
        unloadGroup(sessionSprites);
        loadGroup(stageSprites);
        loadGroup(enemySprites);
        loadGroup(uiSprites);
        System.gc();
    }

    public static void loadBattleSprites() {
        UiButton.clearAll();
        unloadGroup(stageSprites);
        unloadGroup(enemySprites);
        unloadGroup(uiSprites);
        loadGroup(sessionSprites);
        System.gc();
    }

    /**
     * Relies on loadSprite's null check, so repeat calls load nothing new.
     */
    public static void loadCommonSprites() {
        for (int i = 0; i < preloadIds.length; i++) {
            loadSprite(preloadIds[i]);
        }
        System.out.println("loadGenericPictures");
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
