package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Motorola full-screen canvas, which the handset firmware supplies. It is a plain
 * MIDP Canvas that hands each key press and release on to KEYPRESSED / KEYRELEASED.
 */
public abstract class FullCn extends Canvas {

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    protected void KEYPRESSED(int keyCode) {
    }

    protected void KEYRELEASED(int keyCode) {
    }
}
