package app.engine;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The chapter's tile map: one tile-set image, a graphic index and a collision type per cell.
 *
 * Map file "/p&lt;id&gt;.DAT", big-endian: u8 tileWidth, u8 tileHeight, u16 columns, u16 rows, then
 * columns*rows graphic indexes and columns*rows collision types, both row by row. Graphic n is
 * cut from the tile set at ((n % tilesPerRow) * tileWidth, (n / tilesPerRow) * tileHeight).
 * Collision types: 0..2 passable, 3 solid, 4 one-way platform, 5 "/" slope, 6 "\" slope,
 * 7 ladder.
 */
public final class TileMap {

    /** Map size in tiles. */
    public static int mapWidth;
    public static int mapHeight;

    /** Cell size in pixels; non-zero from the start because Actor divides by them. */
    public static int tileWidth = 16;
    public static int tileHeight = 16;

    /** While true the map is drawn as a black screen (the scene is being left). */
    public static boolean hidden;

    private static Image tileImage;
    private static byte[] tiles;
    private static byte[] types;

    /**
     * Loads the tile-set image. A missing image is ignored; the map then draws black.
     */
    public static void loadTileImage(String path) {
        try {
            tileImage = Image.createImage(path);
        } catch (Exception e) {
            tileImage = null;
            e.printStackTrace();
        }
    }

    /**
     * Reads one map file. On a read error the previous map is kept.
     */
    public static void loadMap(String path) {
        try {
            InputStream in = TileMap.class.getResourceAsStream(path);
            DataInputStream data = new DataInputStream(in);
            int tw = data.readUnsignedByte();
            int th = data.readUnsignedByte();
            int cols = data.readUnsignedShort();
            int rows = data.readUnsignedShort();
            // Both arrays are read in full before any field changes, so a short or failed file
            // leaves the previous map whole.
            byte[] g = new byte[cols * rows];
            byte[] t = new byte[cols * rows];
            data.readFully(g);
            data.readFully(t);
            data.close();
            tileWidth = tw;
            tileHeight = th;
            mapWidth = cols;
            mapHeight = rows;
            tiles = g;
            types = t;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the 176x204 view whose top-left is world pixel (camX, camY). Parts outside the map
     * stay black. The clip is full-screen afterwards.
     */
    public static void draw(int camX, int camY, Graphics g) {
        ScreenDraw.fillScreen(g, 0);
        if (hidden || tileImage == null || types == null) {
            return;
        }
        // Tiles per row of the tile-set image. A 128 px wide image with 16 px tiles gives 8, so
        // graphic 10 is cut from column 2, row 1.
        int perRow = tileImage.getWidth() / tileWidth;
        // Negative camera values start at cell 0; the cells left of or above the map stay black.
        int firstCol = Math.max(0, camX / tileWidth);
        int firstRow = Math.max(0, camY / tileHeight);
        // 175 and 203 are the last pixel column and row of the view. Cells that are only partly
        // visible at the right and bottom are drawn.
        int lastCol = (camX + 175) / tileWidth;
        int lastRow = (camY + 203) / tileHeight;
        if (lastCol >= mapWidth) {
            lastCol = mapWidth - 1;
        }
        if (lastRow >= mapHeight) {
            lastRow = mapHeight - 1;
        }
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                // & 0xFF reads the stored byte as a graphic index of 0..255.
                int n = tiles[row * mapWidth + col] & 0xFF;
                g.drawRegion(tileImage, (n % perRow) * tileWidth, (n / perRow) * tileHeight, tileWidth, tileHeight,
                        0, col * tileWidth - camX, row * tileHeight - camY, 20);
            }
        }
    }

    /**
     * Collision type of cell (col, row); any cell outside the map is solid (3).
     */
    public static byte getTileType(int col, int row) {
        // Out-of-range cells read as solid instead of throwing. Before any map is loaded, mapWidth
        // and mapHeight are 0, so every cell is solid.
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return 3;
        }
        return types[row * mapWidth + col];
    }

    /** Drops the tile-set image; the map data stays for the next draw. */
    public static void releaseImages() {
        tileImage = null;
    }
}
