/*
 * Holds per-actor drawing data and the state of one floating damage number. applyImage resolves
 * imageId to one of the static images in GameCanvas. getStepFrame reads frame ids from the paired
 * per-row tileData entries, bounded by rowCounts. showDamage restarts the damage number, and
 * setOffset stores the horizontal offset together with the facing.
 */
package main;

import javax.microedition.lcdui.Image;

public final class Sprite {
    // Shared image selected by applyImage()
    Image image;

    // Id choosing which shared image to use
    int imageId;

    byte[] pixels;

    byte[] palette;

    byte[][] tileRows;

    // Per-row entries, read in pairs
    byte[][] tileData;

    // Number of entries per row
    byte[] rowCounts;

    byte[] extra;

    short[] offsets;

    // Kind whose name tag is drawn over the actor, or -1 for none
    int nameTagKind;

    // Floating damage number: x in the world
    int damageX = 0;

    // Floating damage number: y in the world
    int damageY = 0;

    // Frames the damage number has shown
    int damageFrame = 0;

    // Damage shown after the minus sign
    int damageAmount;

    // Whether the damage number is showing
    boolean damageShown = false;

    // Whether the hit was critical (the number is drawn in red)
    boolean critical = false;

    // X offset, shifted by 75 when not flipped
    private int offsetX = 0;

    /**
     * Facing set by setOffset. A value of false means offsetX already has the 75 subtracted.
     */
    private boolean flipped = false;

    /**
     * Both ids start at -1. That matches no case in applyImage, so image stays null until a real
     * imageId is set, and no name tag is drawn by default.
     */
    public Sprite() {
        this.imageId = -1;
        this.nameTagKind = -1;
        this.damageShown = false;
    }

    /**
     * Several ids can share an image, for example 51 and 17 both select npcImages[0]. An id with
     * no case leaves image unchanged, and the result is always true. The fixed slots require
     * GameCanvas to hold at least 7 boss, 14 NPC and 10 enemy images.
     */
    final boolean applyImage() {
        switch (this.imageId) {
            case 42: {
                this.image = GameCanvas.spikeImage;
                break;
            }
            case 43: {
                this.image = GameCanvas.savePointImage;
                break;
            }
            case 32: {
                this.image = GameCanvas.heroImage;
                break;
            }
            case 44: {
                this.image = GameCanvas.bossImages[0];
                break;
            }
            case 45: {
                this.image = GameCanvas.bossImages[1];
                break;
            }
            case 46: {
                this.image = GameCanvas.bossImages[2];
                break;
            }
            case 47: {
                this.image = GameCanvas.bossImages[3];
                break;
            }
            case 48: {
                this.image = GameCanvas.bossImages[4];
                break;
            }
            case 49: {
                this.image = GameCanvas.bossImages[5];
                break;
            }
            case 50: {
                this.image = GameCanvas.bossImages[6];
                break;
            }
            case 24: {
                this.image = GameCanvas.magicDoorImage;
                break;
            }
            case 27: {
                this.image = GameCanvas.bgImage;
                break;
            }
            case 52: {
                this.image = GameCanvas.doorImage;
                break;
            }
            case 51:
            case 17: {
                this.image = GameCanvas.npcImages[0];
                break;
            }
            case 23: {
                this.image = GameCanvas.npcImages[1];
                break;
            }
            case 22: {
                this.image = GameCanvas.npcImages[2];
                break;
            }
            case 21: {
                this.image = GameCanvas.npcImages[3];
                break;
            }
            case 20: {
                this.image = GameCanvas.npcImages[4];
                break;
            }
            case 25: {
                this.image = GameCanvas.npcImages[5];
                break;
            }
            case 19: {
                this.image = GameCanvas.npcImages[6];
                break;
            }
            case 18: {
                this.image = GameCanvas.npcImages[7];
                break;
            }
            case 16: {
                this.image = GameCanvas.npcImages[8];
                break;
            }
            case 15: {
                this.image = GameCanvas.npcImages[9];
                break;
            }
            case 14: {
                this.image = GameCanvas.npcImages[10];
                break;
            }
            case 13: {
                this.image = GameCanvas.npcImages[11];
                break;
            }
            case 12: {
                this.image = GameCanvas.npcImages[12];
                break;
            }
            case 11: {
                this.image = GameCanvas.npcImages[13];
                break;
            }
            case 26: {
                this.image = GameCanvas.enemyImages[0];
                break;
            }
            case 33: {
                this.image = GameCanvas.enemyImages[1];
                break;
            }
            case 34: {
                this.image = GameCanvas.enemyImages[2];
                break;
            }
            case 35: {
                this.image = GameCanvas.enemyImages[3];
                break;
            }
            case 36: {
                this.image = GameCanvas.enemyImages[4];
                break;
            }
            case 37: {
                this.image = GameCanvas.enemyImages[5];
                break;
            }
            case 38: {
                this.image = GameCanvas.enemyImages[6];
                break;
            }
            case 39: {
                this.image = GameCanvas.enemyImages[7];
                break;
            }
            case 40: {
                this.image = GameCanvas.enemyImages[8];
                break;
            }
            case 41: {
                this.image = GameCanvas.enemyImages[9];
                break;
            }
        }
        return true;
    }

    /**
     * Returns -1 when the row or column lies outside rowCounts. Otherwise it returns the first
     * byte of that column's pair: column 3 reads tileData[row][6], and the partner byte at index 7
     * is not read here. Because rowCounts[row] counts pairs, tileData[row] must hold twice that
     * many bytes.
     */
    public final int getStepFrame(final int row, final int column) {
        if (row < 0 || row >= this.rowCounts.length) {
            return -1;
        }
        if (column < 0 || column >= this.rowCounts[row]) {
            return -1;
        }
        return this.tileData[row][column << 1];
    }

    /**
     * Overwrites any damage number already showing and restarts its frame count at 0. Each sprite
     * holds only one damage number at a time.
     */
    public final void showDamage(final int damageX, final int damageY, final int damageAmount, final boolean critical) {
        this.damageShown = true;
        this.damageFrame = 0;
        this.damageX = damageX;
        this.damageY = damageY;
        this.damageAmount = damageAmount;
        this.critical = critical;
    }

    /**
     * Stores the facing and sets offsetX, subtracting 75 when not flipped. An offsetX of 100 stays
     * 100 when flipped and becomes 25 otherwise.
     */
    public final void setOffset(final int offsetX, final int y, final boolean flipped) {
        this.offsetX = offsetX;
        if (!(this.flipped = flipped)) {
            this.offsetX -= 75;
        }
    }
}
