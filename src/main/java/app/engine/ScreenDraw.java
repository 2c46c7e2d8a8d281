/*
 * Draws images, digit strings and filled boxes onto a fixed 176 by 204 pixel screen through the
 * MIDP Graphics clip. Each helper narrows the clip to the area it paints and draws with anchor 20
 * (Graphics.TOP | Graphics.LEFT). Most helpers then reset the clip so later drawing is not cut
 * off.
 */
package app.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenDraw {

    /**
     * Shows the w by h region of img that starts at (relX, relY), placed at (dstX, dstY). The
     * image is shifted back by the relative offset and the clip hides the rest.
     */
    public static final void drawClippedImage(Graphics g, Image img, int dstX, int dstY, int w, int h, int relX, int relY) {
        g.setClip(dstX, dstY, w, h);
        g.drawImage(img, dstX - relX, dstY - relY, 20);
        clipRows(g, 0, 0, 176, 204);
    }

    public static final void drawImageAt(Graphics g, Image img, int x, int y) {
        g.setClip(x, y, img.getWidth(), img.getHeight());
        g.drawImage(img, x, y, 20);
        clipRows(g, 0, 0, 176, 204);
    }

    public static final void drawNumber(Graphics g, Image img, int value, int x, int y, int digitOffsetX, int digitOffsetY, int align) {
        int number = value;
        // Only 0 to 99,999,999 fit in eight digits; any other value is shown as 0.
        if (number > 0x5F5E0FF || number < 0) {
            number = 0;
        }

        int[] digits = new int[8];
        digits[7] = number / 10000000 % 10;
        digits[6] = number / 1000000 % 10;
        digits[5] = number / 100000 % 10;
        digits[4] = number / 10000 % 10;
        digits[3] = number / 1000 % 10;
        digits[2] = number / 100 % 10;
        digits[1] = number / 10 % 10;
        digits[0] = number % 10;

        int length = 8;
        // Leading zeros are dropped but one digit always remains, so 305 gives length 3 and 0
        // gives length 1.
        while (length > 1 && digits[length - 1] <= 0) {
            length--;
        }

        // Align 1 makes x the right edge and align 2 the centre; 305 right-aligned moves x 21
        // pixels left.
        if (align == 1) {
            x -= length * 7;
        } else if (align == 2) {
            x -= 7 * length / 2;
        }

        // Digits are laid out in one strip of 7x7 cells; shift the strip so the wanted digit falls in the clip
        for (int i = 0; i < length; i++) {
            g.setClip(x + i * 7, y, 7, 7);
            g.drawImage(img, x + (i - digits[length - 1 - i]) * 7, y, 20);
        }

        clipRows(g, 0, 0, 176, 204);
    }

    public static final void fillScreen(Graphics g, int color) {
        g.setClip(0, 0, 176, 204);
        g.setColor(color);
        g.fillRect(0, 0, 176, 204);
    }

    /**
     * Only startY and h are used; the clip always spans the full 176-pixel width.
     */
    public static final void clipRows(Graphics g, int x, int startY, int w, int h) {
        g.setClip(0, startY, 176, h);
    }

    public static final void drawBorderedRect(Graphics g, int screenX, int top, int w, int h, int frameColor, int innerColor) {
        int x = screenX;
        if (screenX == -1) {
            // A screenX of -1 centres the box: width 100 gives x = (176 - 100) >> 1 = 38.
            x = 176 - w >> 1;
        }

        g.setClip(0, 0, 176, 204);
        g.setColor(frameColor);
        g.fillRect(x, top, w, h);
        g.setColor(innerColor);
        g.fillRect(x + 1, top + 1, w - 2, h - 2);
    }
}
