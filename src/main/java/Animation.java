/*
 * Loads binary animation descriptions and their PNG sheets into static tables shared across the
 * game. loadAnimation parses a .dat resource into a new Animation and stores it in animations at
 * the slot matching its name in animNames. It then resolves the sheet named at the same slot of
 * imageNames through findImage, which loads it once through loadImage into the images cache. The
 * static initializer sizes both tables from the name arrays when the class is first used, so the
 * two name arrays must keep the same length and matching order.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Animation {
    /**
     * Five slots per frame record: two shorts, two values whose width depends on frameFormat, and
     * a trailing byte.
     */
    public short[] frameData = null;
    /**
     * One array per part, with four slots per entry as read in loadAnimation.
     */
    public short[][] frameParts = null;
    private short[][] partOffsets = null;
    private short[][] partIndices = null;
    public short[][] extras = null;
    /**
     * 1 means variable fields are read as bytes and 2 as shorts; any other value reads nothing for
     * them and leaves those slots 0.
     */
    private byte frameFormat = 0;
    /**
     * Chooses which per-part four-value arrays exist: 1 gives offsets, 2 gives indices, 3 gives
     * both, and any other value gives neither.
     */
    private byte layout = 0;
    public int[] imageIndices;
    private static String[] imageNames = new String[]{"02", "01"};
    public static String[] animNames = new String[]{"huhu", "dodo"};
    public static Animation[] animations;
    public static Image[] images;
    /**
     * Pair count of each extras entry, kept as the signed byte read from the file.
     */
    byte[] counts;

    public Animation() {
    }

    public static void loadAnimation(String name) {
        Animation anim = new Animation();

        try {
            // Every later read depends on frameFormat and layout, so the two header bytes must be
            // read first and the fields must be read in exactly this order.
            DataInputStream stream = new DataInputStream(GameHolder.resourceReader.openResource("/" + name + ".dat"));
            anim.frameFormat = stream.readByte();
            anim.layout = stream.readByte();
            // The third header byte is read and discarded so the stream stays aligned.
            stream.readByte();
            // The frame count is a short; for example, 3 frames give 15 slots.
            anim.frameData = new short[stream.readShort() * 5];

            for(int i = 0; i < anim.frameData.length; i += 5) {
                anim.frameData[i] = stream.readShort();
                anim.frameData[i + 1] = stream.readShort();
                if (anim.frameFormat == 1) {
                    anim.frameData[i + 2] = stream.readByte();
                    anim.frameData[i + 3] = stream.readByte();
                } else if (anim.frameFormat == 2) {
                    anim.frameData[i + 2] = stream.readShort();
                    anim.frameData[i + 3] = stream.readShort();
                }

                anim.frameData[i + 4] = stream.readByte();
            }

            // Counts read with readByte are signed, so a stored value above 127 comes back
            // negative and the array allocation throws.
            short partTotal = stream.readByte();
            anim.frameParts = new short[partTotal][];
            switch(anim.layout) {
                case 1:
                    anim.partOffsets = new short[partTotal][];
                    break;
                case 2:
                    anim.partIndices = new short[partTotal][];
                    break;
                case 3:
                    anim.partOffsets = new short[partTotal][];
                    anim.partIndices = new short[partTotal][];
            }

            for(int i = 0; i < partTotal; ++i) {
                int j;
                switch(anim.layout) {
                    case 1:
                        anim.partOffsets[i] = new short[4];

                        for(j = 0; j < 4; ++j) {
                            if (anim.frameFormat == 1) {
                                anim.partOffsets[i][j] = stream.readByte();
                            } else if (anim.frameFormat == 2) {
                                anim.partOffsets[i][j] = stream.readShort();
                            }
                        }
                        break;
                    case 2:
                        anim.partIndices[i] = new short[4];

                        for(j = 0; j < 4; ++j) {
                            if (anim.frameFormat == 1) {
                                anim.partIndices[i][j] = stream.readByte();
                            } else if (anim.frameFormat == 2) {
                                anim.partIndices[i][j] = stream.readShort();
                            }
                        }
                        break;
                    case 3:
                        anim.partOffsets[i] = new short[4];

                        for(j = 0; j < 4; ++j) {
                            if (anim.frameFormat == 1) {
                                anim.partOffsets[i][j] = stream.readByte();
                            } else if (anim.frameFormat == 2) {
                                anim.partOffsets[i][j] = stream.readShort();
                            }
                        }

                        anim.partIndices[i] = new short[4];

                        for(j = 0; j < 4; ++j) {
                            if (anim.frameFormat == 1) {
                                anim.partIndices[i][j] = stream.readByte();
                            } else if (anim.frameFormat == 2) {
                                anim.partIndices[i][j] = stream.readShort();
                            }
                        }
                }

                short frameCount = stream.readByte();
                // Four slots per entry; for example, 3 entries give 12 slots.
                anim.frameParts[i] = new short[frameCount << 2];

                for(j = 0; j < anim.frameParts[i].length; j += 4) {
                    if (anim.frameFormat == 1) {
                        anim.frameParts[i][j] = stream.readByte();
                        anim.frameParts[i][j + 1] = stream.readByte();
                    } else if (anim.frameFormat == 2) {
                        anim.frameParts[i][j] = stream.readShort();
                        anim.frameParts[i][j + 1] = stream.readShort();
                    }

                    // Slot 2 is always a byte and slot 3 always a short, whatever frameFormat is.
                    anim.frameParts[i][j + 2] = stream.readByte();
                    anim.frameParts[i][j + 3] = stream.readShort();
                }
            }

            short animCount = stream.readByte();
            anim.counts = new byte[animCount];
            anim.extras = new short[animCount][];

            for(int i = 0; i < animCount; ++i) {
                short extraLength = stream.readByte();
                anim.counts[i] = (byte)extraLength;
                // Two bytes per pair; for example, a count of 5 gives 10 slots.
                anim.extras[i] = new short[extraLength << 1];

                for(int j = 0; j < anim.extras[i].length; j += 2) {
                    anim.extras[i][j] = stream.readByte();
                    anim.extras[i][j + 1] = stream.readByte();
                }
            }

            stream.close();
            // indexOf compares references, so name must be the same String object as the animNames
            // entry, which a matching literal is because literals are interned; a -1 result makes
            // the store below throw ArrayIndexOutOfBoundsException, which this method does not
            // catch.
            int index = indexOf(animNames, name);
            animations[index] = anim;
            // The image shares the animation's slot: huhu maps to sheet 02 and dodo to sheet 01.
            String[] imgs = new String[]{imageNames[index]};
            int count = imgs.length;
            anim.imageIndices = new int[count];

            for(int i = 0; i < count; ++i) {
                anim.imageIndices[i] = findImage(imgs[i]);
            }
        } catch (IOException e) {
            // After a read failure the partly filled Animation is dropped, and animations keeps
            // its previous entry for this name.
            System.out.println("Load Animation:" + name + "  Err");
        }

    }

    private static int indexOf(String[] arr, String val) {
        for(int i = 0; i < arr.length; ++i) {
            if (val == arr[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Loads a sheet once and caches it; if loading fails, the slot stays null and the next call
     * tries again.
     */
    private static Image loadImage(int index) {
        String imgName = imageNames[index];
        if (Animation.images[index] == null) {
            try {
                Animation.images[index] = Image.createImage("/" + imgName + ".png");
            } catch (IOException e) {
                System.out.println("Load Image:" + imgName + "  ERR");
            }
        }

        return Animation.images[index];
    }

    /**
     * Matches by content, loads the sheet as a side effect and returns its slot, or returns -1
     * without loading anything when no name matches.
     */
    private static int findImage(String name) {
        for(int i = 0; i < imageNames.length; ++i) {
            if (imageNames[i].compareTo(name) == 0) {
                loadImage(i);
                return i;
            }
        }

        return -1;
    }

    static {
        animations = new Animation[animNames.length];
        images = new Image[imageNames.length];
    }
}
