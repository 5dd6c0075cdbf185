/*
 * The MIDlet behind the game. startApp shows a first canvas once, and nextScreen swaps in a new
 * canvas and enters a state. Entering state 4 turns loading on and starts a ResourceLoader, and
 * entering state 1 selects the board screen. The public static fields are the state that the
 * loader, the canvas and the tests all read and write. draw shows one of three things: a progress
 * bar while loading, the board when screen is 208, or else the title. Key presses move a selection
 * cell over the 8x8 board.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet: a timed title screen, then the game canvas, which loads the resources and shows the
 * board.
 */
public class SALight extends MIDlet {
    /** The title, and the name of the record store. */
    static final String NAME = "SALight";

    public static int state;
    public static int screen;
    public static int moveDirection;
    public static int loadProgress;
    public static Image[] images;
    public static boolean[] imageFlags;
    public static boolean imagesChanged;
    /**
     * Holds 14 pairs: draw picks index 2 * sideGrid value + (frame & 1), so each sideGrid value
     * alternates between the two images of its pair on each frame.
     */
    public static Image[] spriteImages = new Image[28];
    /**
     * Indexed [row][column]; finishSetup writes it but does not allocate it, so it and sideGrid
     * must exist before that call.
     */
    public static int[][] grid;
    public static int[][] sideGrid;
    public static Random random;
    public static int recordValue3;
    public static int recordValue4;
    /**
     * Slot pack * 39 + index, for packs 0-2 and indexes 0-38.
     */
    public static byte[][] resourceCache;

    static boolean loading;
    /**
     * A board cell from 0 to 63, at row selection / 8 and column selection % 8; a negative value
     * means nothing is selected.
     */
    static int selection;
    static int[][] mainTable;
    static int[][] auxTable;

    // the canvas shown now, and the frames drawn on it
    private static GameCanvas canvas;
    /**
     * Counted by update; only its lowest bit is read, to alternate the sprite images.
     */
    private static int frame;

    /**
     * startApp runs again after each resume from pauseApp; the null check keeps those calls from
     * building a second canvas.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, 3000, 4);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start(false, false);
        }
    }

    public void pauseApp() {
        // a key released while hidden sends no release
        moveDirection = 0;
    }

    public void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    /**
     * Each call shows a new canvas and enters the state in the low 8 bits of flags; for example,
     * 0x104 enters state 4.
     */
    public void nextScreen(int flags, boolean b) {
        canvas = new GameCanvas(this, 0, 0x1000);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start(true, true);
        enterState(flags & 0xFF);
    }

    /**
     * In state 4, loading is set before the loader starts, so draw shows the bar from the first
     * frame. Any state other than 4 or 1 is only stored.
     */
    public static void enterState(int newState) {
        state = newState;
        if (newState == 4) {
            setLoading(true);
            new ResourceLoader().start();
        } else if (newState == 1) {
            screen = 208;
        }
    }

    public static int getState() {
        return state;
    }

    public static void setLoading(boolean on) {
        loading = on;
    }

    public static void setSelection(int cell) {
        selection = cell;
    }

    public static void setMainTable(int[][] table) {
        mainTable = table;
    }

    public static void setAuxTable(int[][] table) {
        auxTable = table;
    }

    /**
     * The bytes of /pack/index.png, kept in resourceCache until the loader drops it.
     */
    public static byte[] readResource(int pack, int index) {
        // Allocated on first use; a key outside 0 to 116 throws ArrayIndexOutOfBoundsException.
        if (resourceCache == null) {
            resourceCache = new byte[3 * 39][];
        }
        // For example, pack 1 and index 5 give slot 44.
        int key = pack * 39 + index;
        if (resourceCache[key] == null) {
            try {
                InputStream in = SALight.class.getResourceAsStream("/" + pack + "/" + index + ".png");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
                in.close();
                resourceCache[key] = out.toByteArray();
            } catch (IOException e) {
                // Rethrown unchecked, so callers such as initImages need not declare IOException.
                throw new RuntimeException(e.toString());
            }
        }
        return resourceCache[key];
    }

    /**
     * images and imageFlags must be set first, and imageFlags must be at least as long as images.
     * Only flagged entries are built, each from pack 0 at its own index.
     */
    public static void initImages() {
        for (int i = 0; i < images.length; ++i) {
            if (imageFlags[i]) {
                byte[] data = readResource(0, i);
                images[i] = Image.createImage(data, 0, data.length);
            }
        }
    }

    /**
     * True also for a record stored with no data, which readRecord returns as an empty array.
     */
    public static boolean hasRecord(int id) {
        return readRecord(id) != null;
    }

    /**
     * Record id of the store; a record with no data reads as an empty array, a missing record or
     * store as null.
     */
    public static byte[] readRecord(int id) {
        try {
            // With false the store is not created; a missing store or record id raises a
            // RecordStoreException, which ends as null.
            RecordStore store = RecordStore.openRecordStore(NAME, false);
            try {
                byte[] data = store.getRecord(id);
                return data == null ? new byte[0] : data;
            } finally {
                // The finally closes the store before the record is returned, and also when
                // getRecord throws.
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Board image numbers 0-24 in grid, sprite pair numbers 0-13 in sideGrid.
     */
    public static void finishSetup() {
        for (int r = 0; r < 8; ++r) {
            for (int c = 0; c < 8; ++c) {
                grid[r][c] = random.nextInt(25);
            }
        }
        for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < 8; ++c) {
                sideGrid[r][c] = random.nextInt(14);
            }
        }
    }

    public static void update() {
        ++frame;
    }

    public static void draw(Graphics g) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        if (loading) {
            g.drawRect(10, height / 2 - 5, width - 21, 10);
            // The fill grows with loadProgress out of 33. With width 240, the outline spans 220
            // pixels, and loadProgress 16 fills 220 * 16 / 33 = 106.
            g.fillRect(10, height / 2 - 5, (width - 20) * loadProgress / 33, 10);
        } else if (screen == 208) {
            // a row of sprites, the 8x8 board, a row of sprites
            int cell = Math.min(width / 8, height / 10);
            // The cell size makes 8 columns and 10 rows fit; 240x320 gives min(30, 32) = 30.
            for (int c = 0; c < 8; ++c) {
                for (int r = 0; r < 10; ++r) {
                    // r / 9 maps row 0 to sideGrid row 0 and row 9 to row 1; rows 1-8 show grid
                    // rows 0-7.
                    Image image = r == 0 || r == 9
                            ? spriteImages[2 * sideGrid[r / 9][c] + (frame & 1)]
                            : images[grid[r - 1][c]];
                    g.drawImage(image, c * cell, r * cell, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (selection >= 0) {
                g.setColor(0xFFFF00);
                // One row down because of the sprite row at the top: selection 10 at cell 30
                // outlines column 2, row 2, at x 60, y 60.
                g.drawRect(selection % 8 * cell, (selection / 8 + 1) * cell, cell - 1, cell - 1);
            }
        } else {
            g.drawString(NAME, width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Keys are ignored unless the board is shown.
     */
    public static void onKeyPressed(int key) {
        if (screen != 208) {
            return;
        }
        switch (canvas.getGameAction(key)) {
            case Canvas.LEFT:
                moveDirection = -1;
                break;
            case Canvas.RIGHT:
                moveDirection = 1;
                break;
            case Canvas.UP:
                moveDirection = -8;
                break;
            case Canvas.DOWN:
                moveDirection = 8;
                break;
            default:
                moveDirection = 0;
        }
        if (moveDirection == 0) {
            return;
        }
        // With nothing selected, any direction selects cell 0. A move that leaves 0-63 is dropped,
        // while left and right pass between rows: from 7, right gives 8.
        int cell = selection < 0 ? 0 : selection + moveDirection;
        if (cell >= 0 && cell < 64) {
            selection = cell;
        }
    }

    public static void onKeyReleased(int key) {
        moveDirection = 0;
    }
}
