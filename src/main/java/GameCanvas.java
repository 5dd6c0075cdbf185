/*
 * A full-screen canvas whose behaviour depends on bit 0x1000 of flags. With the bit set, key
 * events go to the static SALight handlers, and run drives a loop that updates and repaints,
 * holding each frame to at least 100 ms until running is cleared. Without the bit, the canvas is a
 * timed pause: run waits up to waitTime ms, a key release ends the wait early, and then the midlet
 * is asked for the next screen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    private SALight midlet;
    private int waitTime;
    private int flags;
    public boolean running;
    public boolean repaintEnabled;
    public long elapsed;
    
    /**
     * Static, so frame timing carries over between canvas instances; it starts at 0, so the first
     * frame's elapsed time is huge and that frame does not sleep.
     */
    private static long lastFrameTime;

    public GameCanvas(SALight midlet, int waitTime, int flags) {
        this.midlet = midlet;
        this.waitTime = waitTime;
        this.flags = flags;
    }

    public final void start(boolean running, boolean repaintEnabled) {
        this.running = running;
        this.repaintEnabled = repaintEnabled;
        new Thread(this).start();
    }

    public final void paint(final Graphics graphics) {
        try {
            SALight.draw(graphics);
        } catch (Exception e) {
        }
    }

    public final void keyPressed(final int keyCode) {
        if ((this.flags & 0x1000) != 0) {
            SALight.onKeyPressed(keyCode);
        }
    }

    public void keyRepeated(final int keyCode) {
        if ((this.flags & 0x1000) != 0 && SALight.screen == 208 && (SALight.moveDirection == -1 || SALight.moveDirection == 1)) {
            SALight.onKeyPressed(keyCode);
        }
    }

    public final void keyReleased(final int keyCode) {
        if ((this.flags & 0x1000) != 0) {
            SALight.onKeyReleased(keyCode);
        } else {
            // Replacing flags with 4 also clears 0x1000, so the waiting run thread passes 4 |
            // 0x400 = 0x404 to nextScreen instead of the original flags.
            this.flags = 4;
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    public final void run() {
        if ((this.flags & 0x1000) != 0) {
            // game loop limited to one frame per 100 ms
            do {
                if (this.repaintEnabled) {
                    SALight.update();
                    try {
                        this.repaint();
                        this.serviceRepaints();
                    } catch (Exception e) {
                    }
                }
                // Elapsed includes update and repaint time, since lastFrameTime is stamped after
                // the previous sleep; a 30 ms frame therefore sleeps 70 ms.
                this.elapsed = System.currentTimeMillis() - GameCanvas.lastFrameTime;
                if (this.elapsed < 100L) {
                    try {
                        Thread.sleep(100L - this.elapsed);
                    } catch (Exception e) {}
                }
                GameCanvas.lastFrameTime = System.currentTimeMillis();
            } while (this.running);
            return;
        }
        // wait for a key release or the timeout, then move on
        synchronized (this) {
            try {
                // A waitTime of 0 waits until notified, with no timeout.
                this.wait(this.waitTime);
            } catch (Exception e) {}
        }
        this.midlet.nextScreen(this.flags | 0x400, false);
    }

    public void hideNotify() {
        this.midlet.pauseApp();
    }

    public void showNotify() {
    }
}
