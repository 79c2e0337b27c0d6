/*
 * Loads a tiled map from a binary resource and draws the visible part of it through a camera that
 * follows the player. The constructor reads the file through loadMap, which slices each distinct
 * tile sheet into tile-sized cells and fills each layer through loadLayer. Each frame,
 * updateCamera turns the player's position into a clamped view and tile ranges, and render relies
 * on the ranges and start positions it leaves. loadLayer stores the stream's first row as the last
 * array row, and render draws array row 0 lowest on screen. Each cell packs a tile index with
 * three flag bits, or holds -1 when empty.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    private static boolean debugMode = false;
    /**
     * Layer on which render looks for the player's cell and records entered tiles.
     */
    public byte playerLayer = 1;
    /**
     * Shake offsets; render negates both every frame, so the picture jumps between +2 and -2
     * vertically while shakeTimer is positive.
     */
    private int shakeY = 2;
    private int shakeX = 0;
    private int shakeTimer;
    private int savedLayers;
    public int tileWidth;
    public int tileHeight;
    private int mapCols;
    private int mapRows;
    private int mapPixelWidth;
    private int layers;
    /**
     * Indexed [layer][row][col]; each cell holds the tile index shifted left by 3 plus three flag
     * bits, or -1 for an empty cell.
     */
    private short[][][] tiles;
    /**
     * For each tileset entry, the position of its sheet in sprites after duplicate names are
     * merged.
     */
    private byte[] tileImageIndex;
    public int viewX;
    public int viewY;
    /**
     * For each unique sheet, its tile-sized cells in row-major order.
     */
    private Sprite2[][] sprites;
    /**
     * Passed to Graphics.setColor, which uses the low 24 bits, so -1 clears the background to
     * white.
     */
    private int bgColor = -1;
    public Sprite player;
    private int focusX;
    private int focusY;
    private int zoom = 1;
    private int maxSpeed;
    private int startX;
    /**
     * Right limit of the view in pixels, set to the map's pixel width.
     */
    private int maxViewX;
    private int tileLeft;
    private int tileTop;
    private int prevLeft;
    private int tileRight;
    private int tileBottom;
    private int prevRight;
    /**
     * Screen position of the first tile drawn, set by updateCamera; render walks from it and
     * restores it afterwards.
     */
    private int drawX;
    private int drawY;
    public int viewHeight;
    private int viewWidth;
    private int repeatCount = 0;
    private static int instances = 0;
    /**
     * Layer whose tile-0 cells set tileCoord.
     */
    private int spawnLayer = 1;
    private int pad = 0;
    /**
     * Array row and column of the last tile-0 cell found on spawnLayer.
     */
    private int[] tileCoord = new int[2];
    /**
     * Column, row, tile index, pixel x and pixel y of the last nonzero tile the player was drawn
     * on.
     */
    public int[] lastDrawn = new int[5];

    public TileMap(String name) {
        this.viewWidth = GameCanvas.screenWidth;
        this.viewHeight = GameCanvas.screenHeight;
        this.loadMap(name);
        this.startX = 0;
        this.maxViewX = this.mapPixelWidth;
        this.maxSpeed = 1000;
        this.savedLayers = this.layers;
        // One more copy than fits whole, so the strip spans the screen even when it starts left of
        // 0; for example, a 240-pixel screen and a 64-pixel sprite give 4.
        this.repeatCount = this.viewWidth / Sprite2.sprites[18][0].width;
        ++this.repeatCount;
    }

    private boolean loadMap(String name) {
        try {
            // Header order: tile width and height as bytes, column and row counts as shorts, then
            // a UTF string that is only printed.
            DataInputStream stream = new DataInputStream(GameHolder.resourceReader.openResource("/Map/" + name + ".map"));
            this.tileWidth = stream.readByte();
            this.tileHeight = stream.readByte();
            this.mapCols = stream.readShort();
            this.mapRows = stream.readShort();
            this.mapPixelWidth = this.mapCols * this.tileWidth;
            System.out.println("====" + stream.readUTF());
            // The tileset names follow, one UTF string per entry.
            byte tileCount = stream.readByte();
            this.tileImageIndex = new byte[tileCount];
            String[] names = new String[tileCount];

            for(int k = 0; k < names.length; ++k) {
                names[k] = stream.readUTF();
            }

            // A repeated name first records in tileImageIndex the entry where it first stands.
            int uniqueCount = tileCount;
            boolean[] duplicate = new boolean[tileCount];

            for(int first = 0; first < names.length - 1; ++first) {
                for(int second = first + 1; second < names.length; ++second) {
                    if (!duplicate[second] && names[first].equals(names[second])) {
                        --uniqueCount;
                        duplicate[second] = true;
                        this.tileImageIndex[second] = (byte)first;
                    }
                }
            }

            String[] uniqueNames = new String[uniqueCount];
            int uniqueIndex = 0;

            // Each entry then takes its sheet's position among the unique names; a repeat takes
            // the position its first entry was given. For example, names A, A, B give uniqueNames
            // A, B and tileImageIndex 0, 0, 1.
            for(int k = 0; k < tileCount; ++k) {
                if (duplicate[k]) {
                    // first is lower than k and was handled earlier in this loop, so its slot
                    // already holds its unique position.
                    this.tileImageIndex[k] = this.tileImageIndex[this.tileImageIndex[k]];
                } else {
                    this.tileImageIndex[k] = (byte)uniqueIndex;
                    uniqueNames[uniqueIndex] = names[k];
                    ++uniqueIndex;
                }
            }

            this.sprites = new Sprite2[uniqueCount][];

            // For example, a 64x32 sheet with 16x16 tiles gives 4 columns and 2 rows, and cell (r,
            // c) lands at index r*4+c.
            for(int t = 0; t < uniqueCount; ++t) {
                Sprite2 tileSheet = new Sprite2("Map/" + uniqueNames[t] + ".png");
                int cols = tileSheet.width / this.tileWidth;
                int rows = tileSheet.height / this.tileHeight;
                this.sprites[t] = new Sprite2[cols * rows];

                for(int r = 0; r < rows; ++r) {
                    for(int c = 0; c < cols; ++c) {
                        this.sprites[t][r * cols + c] = new Sprite2(tileSheet, c * this.tileWidth, r * this.tileHeight, this.tileWidth, this.tileHeight);
                    }
                }
            }

            // The layers follow the tilesets, and loadLayer reads each one in full before the
            // next.
            this.layers = stream.readByte();
            this.tiles = new short[this.layers][this.mapRows][this.mapCols];

            for(int layer = 0; layer < this.layers; ++layer) {
                this.loadLayer(layer, stream);
            }

            stream.close();
            System.gc();
            return true;
        } catch (IOException e) {
            System.out.println("Load Map:" + name + "  Err");
            return false;
        }
    }

    public final int[] getCenterPosition() {
        int[] pos = new int[2];
        pos[0] = this.tileCoord[0] * this.tileHeight + (this.tileWidth >> 1);
        pos[1] = this.tileCoord[1] * this.tileWidth + (this.tileWidth >> 1);
        return pos;
    }

    private void loadLayer(int layer, DataInputStream stream) {
        try {
            // Number of run-length entries in this layer.
            short count = stream.readShort();
            int row = 0;
            int col = 0;

            for(int k = 0; k < count; ++k) {
                // Run-length entry: top bits hold the run length, bits 3-10 the tile index
                // (255 marks an empty cell) and the low three bits the flags.
                short bits = stream.readShort();
                short type = (short)(bits >> 3 & 255);
                // Shifting a bit into bit 15 and testing the sign extracts it: << 15 gives bit 0,
                // << 14 gives bit 1 and << 13 gives bit 2.
                short bit15 = (short)(bits << 15);
                short bit14 = (short)(bits << 14);
                short bit13 = (short)(bits << 13);
                // The shift keeps the sign, so an entry with its top bit set gives a negative run
                // and writes no cells in the loop.
                short run = (short)(bits >> 11);
                int flag13;
                if (bit13 < 0) {
                    flag13 = 1;
                } else {
                    flag13 = 0;
                }

                int flag14;
                if (bit14 < 0) {
                    flag14 = 1;
                } else {
                    flag14 = 0;
                }

                int flag15;
                if (bit15 < 0) {
                    flag15 = 1;
                } else {
                    flag15 = 0;
                }

                // Rebuilds the low 11 bits of the entry; for example, 0x0819 gives run 1 and value
                // 0x19, which is tile 3 with flag bit 0 set.
                short value = (short)(type << 3 | flag13 << 2 | flag14 << 1 | flag15);
                if (type == 255) {
                    value = -1;
                }

                while(run > 0) {
                    if (value < 0) {
                        value = -1;
                    }

                    // Cells fill left to right, and reaching mapCols moves on to the next row; the
                    // stream's first row lands in the last array row.
                    if (col < this.mapCols) {
                        this.tiles[layer][this.mapRows - row - 1][col] = value;
                        ++col;
                    } else if (col == this.mapCols) {
                        ++row;
                        col = 0;
                        this.tiles[layer][this.mapRows - row - 1][0] = value;
                        ++col;
                    }

                    --run;
                }

                // The final entry also writes the last column of its current row.
                if (k == count - 1) {
                    this.tiles[layer][this.mapRows - row - 1][this.mapCols - 1] = value;
                }

                // tileCoord takes the array row and the column of the run's last cell.
                if (layer == this.spawnLayer && type == 0) {
                    this.tileCoord[0] = this.mapRows - row - 1;
                    this.tileCoord[1] = col - 1;
                    System.out.println(this.mapRows + "//" + this.mapCols + "x:" + this.tileCoord[1] + "///y:" + this.tileCoord[0]);
                }
            }
        } catch (IOException e) {
            // After a read error, the cells not yet written keep the 0 they were allocated with.
            e.printStackTrace();
        }
    }

    /**
     * Cells in a column outside the map or in a negative row count as blocked, and so do empty
     * cells. Otherwise bit 2 decides: << 13 moves it into the short's sign bit, and when that bit
     * is clear the shifted value is a multiple of 8192, so it can never equal 1.
     */
    public final boolean isBlocked(int layer, int row, int col) {
        if (col >= 0 && col < this.mapCols && row >= 0) {
            if (this.tiles[layer][row][col] == -1) {
                return true;
            } else {
                short bit = (short)(this.tiles[layer][row][col] << 13);
                if (bit < 0) {
                    bit = 1;
                }

                return bit == 1;
            }
        } else {
            return true;
        }
    }

    /**
     * Integer division rounds toward zero, so -5 / 16 would give row 0; any negative pixel is
     * forced to -1 instead.
     */
    public final int pixelToRow(int pixel) {
        int row = pixel / this.tileHeight;
        if (pixel < 0) {
            row = -1;
        }

        return row;
    }

    public final int pixelToColumn(int pixel) {
        int col = pixel / this.tileWidth;
        if (pixel < 0) {
            col = -1;
        }

        return col;
    }

    public final void updateCamera() {
        if (this.player != null) {
            this.focusX = this.player.tileX;
            this.focusY = this.player.tileY;
        }

        // Centres the view on the focus; for example, a 240-wide view with focusX 100 gives viewX
        // -20, which is then clamped to 0.
        this.viewX = this.focusX - (this.viewWidth >> 1);
        this.viewY = this.focusY - (this.viewHeight >> 1);
        // Vertically only the top is clamped; horizontally the view stays between 0 and maxViewX
        // minus the view width.
        if (this.viewY < 0) {
            this.viewY = 0;
        }

        if (this.viewX < 0) {
            this.viewX = 0;
        } else if (this.viewX > this.maxViewX - this.viewWidth) {
            this.viewX = this.maxViewX - this.viewWidth;
        }

        // The focus is recomputed from the clamped view, so it stops following the player at the
        // edges; in the example above it becomes 120.
        this.focusX = this.viewX + (this.viewWidth >> 1);
        this.focusY = this.viewY + (this.viewHeight >> 1);
        this.tileLeft = this.viewX / this.tileWidth;
        this.tileTop = this.viewY / this.tileHeight;
        this.tileRight = (this.viewX + this.viewWidth) / this.tileWidth;
        this.tileBottom = (this.viewY + this.viewHeight) / this.tileHeight;
        // The right and bottom tile ranges are cut to the map, so render never indexes past the
        // last column or row.
        if (this.tileRight >= this.mapCols) {
            this.tileRight = this.mapCols - 1;
        }

        if (this.tileBottom >= this.mapRows) {
            this.tileBottom = this.mapRows - 1;
        }

        // The negative remainder moves the first column left by the part already scrolled past;
        // for example, viewX 20 with 16-pixel tiles gives -4.
        this.drawX = -this.viewX % this.tileWidth;
        // Row tileTop is drawn lowest; for example, view height 320, tile height 16 and viewY 20
        // give tileTop 1 and drawY 320 + 4 - 16 = 308.
        this.drawY = this.viewHeight + this.viewY % this.tileHeight - this.tileHeight;
        this.prevLeft = this.tileLeft;
        this.prevRight = this.tileRight;
    }

    public final void render(Graphics graphics) {
        // The signs flip every frame, so the translation alternates and produces the shake.
        this.shakeX = -this.shakeX;
        this.shakeY = -this.shakeY;
        if (this.shakeTimer > 0) {
            graphics.translate(this.shakeX, this.shakeY);
        }

        graphics.setColor(this.bgColor);
        graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        int savedX = this.drawX;
        int savedY = this.drawY;

        for(int layer = 0; layer < this.layers; ++layer) {
            for(int row = this.tileTop; row <= this.tileBottom; ++row) {
                this.drawX = savedX;

                for(int col = this.tileLeft; col <= this.tileRight; ++col) {
                    short cell = this.tiles[layer][row][col];
                    if (cell >= 0) {
                        // Cell bits 1 and 0 become flip values 1 and 2 for drawTransformed.
                        int tileIndex = cell >> 3;
                        short bitA = (short)(cell << 14);
                        short bitB = (short)(cell << 15);
                        int flip = 0;
                        if (bitA < 0) {
                            flip = 1;
                        }

                        if (bitB < 0) {
                            flip |= 2;
                        }

                        // player must be non-null whenever a cell on playerLayer is drawn.
                        if (layer == this.playerLayer && this.player.cellCol == col && this.player.cellRow == row) {
                            // The marker is drawn before the tile, so the tile is painted over it.
                            Sprite2.sprites[85][0].draw(graphics, this.drawX, this.drawY);
                            // A tile is counted only when the player enters a new cell with a
                            // nonzero tile index, so standing still or redrawing the same cell
                            // adds nothing.
                            if (tileIndex != 0 && (this.lastDrawn[0] != col || this.lastDrawn[1] != row)) {
                                this.lastDrawn[0] = col;
                                this.lastDrawn[1] = row;
                                this.lastDrawn[2] = tileIndex;
                                this.lastDrawn[3] = col * this.tileWidth + (this.tileWidth >> 1);
                                this.lastDrawn[4] = row * this.tileHeight + (this.tileWidth >> 1);
                                ++this.player.moveCount;
                                ++QuizScreen.tilesEntered;
                            }
                        }

                        // The sheet is chosen by layer number through tileImageIndex, so layer n
                        // draws from the sheet of tileset entry n.
                        this.sprites[this.tileImageIndex[layer]][tileIndex].drawTransformed(graphics, this.drawX, this.drawY, 0, flip);
                    }

                    this.drawX += this.tileWidth;
                }

                // Each row is drawn one tile height above the previous one, so higher array rows
                // appear higher on screen.
                this.drawY -= this.tileHeight;
            }

            // Each layer starts again from the saved start position.
            this.drawY = savedY;
        }

        this.drawX = savedX;
        Sprite2 sprite = Sprite2.sprites[18][0];
        // baseY is the y of the topmost drawn row, and each copy of the strip sits directly above
        // it.
        int baseY = savedY - (this.tileBottom - this.tileTop) * this.tileHeight;
        int baseX = savedX;
        // When tileLeft is odd, the strip shifts left by tileHeight.
        if (this.tileLeft % 2 != 0) {
            baseX = savedX - this.tileHeight;
        }

        for(int k = 0; k < this.repeatCount; ++k) {
            sprite.draw(graphics, baseX + k * sprite.width, baseY - sprite.height);
        }

        // Undoes the shake translation and counts the frame down.
        if (this.shakeTimer > 0) {
            graphics.translate(-this.shakeX, -this.shakeY);
            --this.shakeTimer;
        }

        // Resets the clip to the full screen for any drawing that follows.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
