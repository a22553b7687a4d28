/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    /**
     * A DirectGraphics that draws through the given Graphics, mirrored with MIDP 2.0's drawRegion.
     */
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Only FLIP_HORIZONTAL is honoured here; Nokia's DirectGraphics also applies
                // vertical flips and rotations.
                if ((manipulation & FLIP_HORIZONTAL) == 0) {
                    graphics.drawImage(image, x, y, anchor);
                } else {
                    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                            Sprite.TRANS_MIRROR, x, y, anchor);
                }
            }
        };
    }
}
