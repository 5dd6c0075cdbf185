/*
 * Starts the MIDlet once in an in-process headless emulator and drives it through its canvases.
 * Tests run in name order because b needs the board that a reaches; timedScreen holds the first
 * canvas for a.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet run in-process by the headless emulator: the timed screen, loading, then the board. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SALightTest {
    private static GameCanvas timedScreen;

    private static GameCanvas currentCanvas() {
        return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /**
     * Polls every 10 ms and fails with the given name once the deadline passes.
     */
    private static void await(String what, long millis, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "SALight"});
        // Done once a MIDlet is current and a GameCanvas is displayed.
        await("the timed screen", 2000, () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        timedScreen = currentCanvas();
    }

    @Test
    public void a_keyReleaseOnTimedScreenLoadsIntoBoard() throws Exception {
        // In a new store, ids start at 1. Two empty records take ids 1 and 2, so the asserts
        // confirm the data records got ids 3 and 4.
        RecordStore store = RecordStore.openRecordStore(SALight.NAME, true);
        store.addRecord(null, 0, 0);
        store.addRecord(null, 0, 0);
        assertEquals(3, store.addRecord(new byte[] {1, 0, 0, 0}, 0, 4));
        assertEquals(4, store.addRecord(new byte[] {5, 6}, 0, 2));
        store.closeRecordStore();
        // Null images show that no loading has happened yet.
        assertNull(SALight.images);

        timedScreen.keyReleased(timedScreen.getKeyCode(Canvas.FIRE));
        // before the screen's 3 s timeout would have moved on by itself
        await("the loader to end", 2500, () -> SALight.selection == -1 && currentCanvas() != timedScreen);
        assertEquals(1, SALight.state);
        assertEquals(208, SALight.screen);
        assertFalse(SALight.loading);
        assertEquals(33, SALight.loadProgress);
        assertEquals(1, SALight.recordValue3);
        assertEquals(0, SALight.recordValue4);
        assertEquals(39, SALight.images.length);
        for (int i = 0; i < 39; ++i) {
            assertTrue(SALight.images[i] != null);
        }
        for (int i = 0; i < 28; ++i) {
            assertTrue(SALight.spriteImages[i] != null);
        }
        // The byte cache is dropped once loading ends.
        assertNull(SALight.resourceCache);
    }

    @Test
    public void b_heldLeftRightRepeatsButNotAfterReleaseHideOrUpDown() throws Exception {
        GameCanvas game = currentCanvas();
        int right = game.getKeyCode(Canvas.RIGHT);
        int up = game.getKeyCode(Canvas.UP);
        int down = game.getKeyCode(Canvas.DOWN);
        // Pressing right with no selection picks cell 0, a repeat moves to 1, and a repeat after
        // the release does nothing.
        game.keyPressed(right);
        assertEquals(0, SALight.selection);
        game.keyRepeated(right);
        assertEquals(1, SALight.selection);
        game.keyReleased(right);
        game.keyRepeated(right);
        assertEquals(1, SALight.selection);

        // The press moves to 2; after hideNotify, a repeat no longer moves.
        game.keyPressed(right);
        game.hideNotify();
        game.keyRepeated(right);
        assertEquals(2, SALight.selection);

        // Down goes to 10 and up goes back to 2. Neither the repeat nor a second up changes it: up
        // from row 0 would leave the board and is dropped.
        game.keyPressed(down);
        game.keyPressed(up);
        game.keyRepeated(up);
        assertEquals(2, SALight.selection);
        game.keyPressed(up);
        assertEquals(2, SALight.selection);
    }
}
