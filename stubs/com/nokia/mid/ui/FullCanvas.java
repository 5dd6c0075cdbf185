/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that turns
 * full-screen mode on, so the canvas covers the whole display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
