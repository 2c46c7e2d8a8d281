package app.engine;

import javax.microedition.lcdui.Font;

/**
 * The UI font shared by every screen. GameCanvas implements this so the constants read as
 * Drawable.font and Drawable.fontHeight.
 */
public interface Drawable {

    /** The single UI font; TextPager sets it on the Graphics before drawing. */
    Font font = Font.getDefaultFont();

    /** Line height, used as the row pitch and to size text pages. */
    int fontHeight = font.getHeight();
}
