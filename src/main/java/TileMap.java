/*
 * Draws a horizontally repeating tile map from a shared tile sheet and answers per-pixel
 * collision-flag queries. readMap loads the cell grid and the per-tile flag tables. initMap sizes
 * the visible window and the scroll limits. scrollTo then keeps a wrap-around offscreen buffer of
 * the visible tiles current, and drawView copies that buffer to the screen. When enabled is false
 * no buffer is used: drawView draws tiles straight to the screen, and scrollTo only lays out more
 * copies of the map as the view nears the right edge.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    public boolean enabled = true;
    /**
     * Tile edge in pixels, shared by map cells and tile-sheet cells.
     */
    public static int tileSize = 26;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Cell tile ids in row-major order, read as unsigned; id 0 draws nothing.
     */
    private byte[] tileIds;
    private int mapWidth;
    public int mapHeight;
    public byte mode;
    /**
     * Indexed by tile id: the top two bits choose the drawing transform and the low six bits are
     * the collision flags returned by getCellFlags.
     */
    private byte[] tileFlags;
    /**
     * Indexed by tile id; a nonzero entry packs 2-bit flags for the tile's four quadrants and
     * overrides tileFlags in getCellFlags.
     */
    private byte[] cornerFlags;
    /**
     * Limits for the origin, in tiles.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * Maps a tile id minus 3 to a sheet slot minus 3, as stored by readMap.
     */
    private int[] tileIndexMap;
    public static Image tilesImage;
    /**
     * Created once by ensureBuffer and shared by every instance.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int tilesPerRow;
    private int viewWidth;
    public int viewHeight;
    /**
     * Map tile shown at the view's top-left; offsetX and offsetY are the buffer column and row
     * that currently hold it.
     */
    private int originX;
    private int originY;
    private int offsetX;
    private int offsetY;
    /**
     * Window size in tiles, with room for partial tiles at both edges.
     */
    private int visibleCols;
    public int visibleRows;
    public int anchorX;
    public int anchorY;
    /**
     * Horizontal scroll factor in 1/256 units: 256 follows x exactly, 128 scrolls at half speed.
     */
    private int zoom;

    /**
     * The buffer is created only while null, so the size from the first enabled call is kept for
     * all later calls and instances.
     */
    public final void ensureBuffer(int maxWidth, int maxHeight) {
        if (this.enabled) {
            // For a 240 px width on a 240 px screen with 26 px tiles: 9 + 1 + 1 - 0 = 11 columns,
            // or 286 px; a width smaller than the screen takes one column off.
            int cols = (maxWidth / tileSize) + 1 + (maxWidth % tileSize != 0 ? 1 : 0) - (maxWidth >= MainCanvas.width ? 0 : 1);
            int rows = (maxHeight / tileSize) + 1 + (maxHeight % tileSize != 0 ? 1 : 0) - (maxHeight >= MainCanvas.height ? 0 : 1);

            if (buffer == null) {
                buffer = Image.createImage(cols * tileSize, rows * tileSize);
                bufferGraphics = buffer.getGraphics();
            }
        }
    }

    // Maps value into [0, modulo)
    private static int wrap(int value, int modulo) {
        // For example, wrap(-3, 10) adds 10 once and returns 7.
        while(value < 0) {
            value += modulo;
        }
        if(value >= modulo) {
            value %= modulo;
        }
        return value;
    }

    public TileMap(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.zoom = 256;
    }

    public final boolean scrollTo(int x, int y) {
        // Only x is scaled by zoom; y is used as given.
        x = x * this.zoom >> 8;
        if(enabled) {
            int oldOriginX = originX, oldOriginY = originY;
            // The origin is converted to tiles and clamped to [minX, maxX] and [minY, maxY], so
            // the window stays inside the laid-out map.
            originX = x / tileSize;
            originY = y / tileSize;
            if(originX < minX) {
                originX = minX;
            }
            if(originY < minY) {
                originY = minY;
            }
            if(originX > maxX) {
                originX = maxX;
            }
            if(originY > maxY) {
                originY = maxY;
            }
            int deltaX = originX - oldOriginX;
            int deltaY = originY - oldOriginY;
            // A false result means the buffer already holds the right tiles.
            if(deltaX == 0 && deltaY == 0) {
                return false;
            }
            int originXEnd = originX + visibleCols, originYEnd = originY + visibleRows;
            // This path also covers the first scroll after initMap, whose far-off origin gives a
            // huge delta.
            if(Math.abs(deltaX) >= 2 || Math.abs(deltaY) >= 2) {
                // Moved more than one tile: redraw the whole buffer
                offsetX = offsetY = 0;
                for(int u = originX; u < originXEnd; ++u) {
                    for(int v = originY; v < originYEnd; ++v) {
                        drawTile(u, v);
                    }
                }
                return true;
            }
            // Shift the wrap-around buffer and redraw only the new edge
            offsetX = wrap(offsetX + deltaX, visibleCols);
            offsetY = wrap(offsetY + deltaY, visibleRows);
            if(deltaY > 0) {
                // Moving down
                for(int u = originX; u < originXEnd; ++u) {
                    drawTile(u, originYEnd - 1);
                }
            }
            if(deltaY < 0) {
                // Moving up
                for(int u = originX; u < originXEnd; ++u) {
                    drawTile(u, originY);
                }
            }
            if(deltaX > 0) {
                // Moving right
                for(int v = originY; v < originYEnd; ++v) {
                    drawTile(originXEnd - 1, v);
                }
            }
            if(deltaX < 0) {
                // Moving left
                for(int v = originY; v < originYEnd; ++v) {
                    drawTile(originX, v);
                }
            }
            return true;
        }
        else {
            // With mapWidth 10, one copy is 260 px; if x plus the screen width is 500, initMap
            // lays out 500 / 260 + 1 = 2 copies.
            if(x+MainCanvas.width > pixelWidth) {
                initMap(0, 0, (x + MainCanvas.width) / (mapWidth * tileSize) + 1, 1);
            }
            return false;
        }
    }

    public final void drawView(int x, int y) {
        Graphics g = MainCanvas.graphics;
        x = (x * this.zoom) >> 8;
        if(!enabled) {
            // Don't use a buffer, redraw tiles instead
            originX = x / tileSize;
            originY = y / tileSize;
            if(originX < minX) {
                originX = minX;
            }
            if(originY < minY) {
                originY = minY;
            }
            if(originX > maxX) {
                originX = maxX;
            }
            if(originY > maxY) {
                originY = maxY;
            }
            int originXEnd = originX + visibleCols, originYEnd = originY + visibleRows;
            // drawTile draws through bufferGraphics, so it is pointed at the screen for this pass
            // and restored afterwards.
            Graphics prevGraphics = bufferGraphics;
            bufferGraphics = MainCanvas.graphics;
            offsetX = offsetY = 0;

            int baseOffX = x - (originX * tileSize), baseOffY = y - (originY * tileSize);
            // Shifting by the pixel offset inside the origin tile lines the tile grid up with the
            // scroll position.
            g.translate(-baseOffX, -baseOffY);
            for(int u = originX; u < originXEnd; ++u) {
                for(int v = originY; v < originYEnd; ++v) {
                    drawTile(u, v);
                }
            }
            g.translate(baseOffX, baseOffY);

            bufferGraphics = prevGraphics;
            return;
        }
        int baseOffX = (x - (originX * tileSize)), baseOffY = (y - (originY * tileSize));
        // regionW is the width from the origin's buffer column to the buffer's right edge, minus
        // the scroll into that tile. For example, with 11 columns, offsetX 8, baseOffX 10 and a
        // 240 px view: min(240, 3 * 26 - 10) = 68, leaving regionW2 = 172.
        int regionW = Math.min(viewWidth, ((visibleCols - offsetX) * tileSize) - baseOffX);
        int regionH = Math.min(viewHeight, ((visibleRows - offsetY) * tileSize) - baseOffY);
        int regionW2 = viewWidth - regionW;
        if(regionW > 0 && regionH > 0) {
            g.setClip(0, -y, regionW, regionH);
            // The image is placed so that buffer column offsetX starts at screen x = -baseOffX.
            g.drawImage(buffer, -(baseOffX + (offsetX * tileSize)), -(baseOffY + (offsetY * tileSize)), Graphics.TOP|Graphics.LEFT);
        }
        if(regionW2 > 0 && regionH > 0) {
            g.setClip(regionW, -y, regionW2, regionH);
            // The rest of the view comes from buffer column 0, which holds the columns that
            // wrapped around past the buffer's right edge.
            g.drawImage(buffer, regionW, -(baseOffY + (offsetY * tileSize)), Graphics.TOP|Graphics.LEFT);
        }
    }

    private void drawTile(int x, int y) {
        // Both coordinates wrap, so cells outside the stored grid repeat it.
        int tileId = tileIds[wrap(x, mapWidth) + wrap(y, mapHeight) * mapWidth] & 0xFF;
        int flag = tileFlags[tileId] & 0xC0;
        // Buffer cell example: originX 5, offsetX 3, 11 columns and map x 14 give 14 - 5 + 3 = 12,
        // which wraps to column 1, so drawX is 26.
        int drawX = wrap(x - originX + offsetX, visibleCols) * tileSize;
        int drawY = wrap(y - originY + offsetY, visibleRows) * tileSize;
        int tileSlot = tileId - 1;

        if(tileId == 0) {
            return;
        }
        // Ids 1 and 2 use sheet slots 0 and 1. Higher ids go through tileIndexMap, which holds the
        // slot minus 3, so a stored slot of 5 becomes 2 + 2 = 4.
        if(tileId > 2) {
            tileSlot = tileIndexMap[tileId - 3] +2;
        }
        int transform = 0;
        // These are the MIDP Sprite transform values: 2 mirrors horizontally, 1 is a mirror plus a
        // 180° rotation (a vertical flip), and 3 rotates by 180°.
        switch(flag) {
            case 0x40:
            transform = 2;
            break;

            case 0x80:
            transform = 1;
            break;

            case 0xC0:
            transform = 3;
            break;
        }

        // The clip keeps the region inside its own buffer cell.
        bufferGraphics.setClip(drawX, drawY, tileSize, tileSize);
        bufferGraphics.drawRegion(
            tilesImage,
            (tileSlot % tilesPerRow) * tileSize,
            (tileSlot / tilesPerRow) * tileSize,
            tileSize,
            tileSize,
            transform,
            drawX,
            drawY,
            Graphics.TOP|Graphics.LEFT
        );
    }

    /**
     * The stream holds a header (enabled, anchor, zoom, mode, two ignored bytes, size), then the
     * cell ids, the slot table, the default flags, the tileFlags and cornerFlags overrides, and a
     * trailing short.
     */
    public final void readMap(DataInputStream in) throws IOException {
        enabled = in.readByte() != 0;
        anchorX = in.readShort();
        anchorY = in.readShort();
        zoom = in.readShort();
        mode = in.readByte();
        in.readByte();
        in.readByte();
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        tileIds = new byte[mapWidth * mapHeight];
        in.readFully(tileIds);
        int i = in.readByte() & 0xFF;
        // The flag tables get slotCount + 3 entries, so tile ids up to slotCount + 2 can index
        // them.
        int slotCount = (in.readByte() & 0xFF) + 1;
        tileIndexMap = new int[slotCount];
        for(; i > 0; --i) {
            int slot = in.readShort() - 3;
            // Each pair is a short slot followed by an unsigned byte tile id; both are stored
            // minus 3.
            tileIndexMap[(in.readByte() & 0xFF) - 3] = slot;
        }
        byte fillFlags = in.readByte();
        tileFlags = new byte[slotCount + 3];
        cornerFlags = new byte[slotCount + 3];
        for(int u = tileFlags.length - 1; u >= 0; u--) {
            tileFlags[u] = fillFlags;
        }
        // Ids 0 to 2 never take the default flags.
        tileFlags[0] = 0;
        tileFlags[1] = 0;
        tileFlags[2] = 0;

        // Counts are signed shorts; zero or a negative count reads no pairs.
        i = in.readShort();
        for(; i > 0; --i) {
            int tileId = (in.readByte() & 0xFF);
            tileFlags[tileId] = in.readByte();
        }
        i = in.readShort();
        for(; i > 0; --i) {
            int tileId = (in.readByte() & 0xFF);
            cornerFlags[tileId] = in.readByte();
        }
        in.readShort();

    }

    public final void initMap(int minX, int minY, int width, int height) {
        // Only one row of map copies starting at 0 is laid out; minX, minY and height are not used
        int totalMapWidth = width * mapWidth;
        int totalMapHeight = mapHeight;
        pixelWidth = totalMapWidth * tileSize;
        pixelHeight = totalMapHeight * tileSize;
        // A 240 px view with 26 px tiles gives 9 + 1 + 1 = 11 columns.
        visibleCols = viewWidth / tileSize + 1 + (viewWidth % tileSize != 0 ? 1 : 0);
        visibleRows = viewHeight / tileSize + 1 + (viewHeight % tileSize != 0 ? 1 : 0);
        if(visibleCols > totalMapWidth) {
            visibleCols = totalMapWidth;
        }
        if(visibleRows > totalMapHeight) {
            visibleRows = totalMapHeight;
        }
        this.minX = 0;
        this.minY = 0;
        // The largest origin for which the window's last column is still the last laid-out column.
        this.maxX = (width * mapWidth) - visibleCols;
        this.maxY = mapHeight - visibleRows;
        // Invalid origin forces a full redraw on the next scroll
        originX = -1073741824;
    }

    public final int getCellFlags(int x, int y) {
        int flags = 0;
        int cellX = x / tileSize;
        int cellY = y / tileSize;

        // Because minX is 0, this range is exactly the laid-out map size in tiles.
        if(!(cellX >= minX && cellX < maxX+visibleCols && cellY >= minY && cellY < maxY+visibleRows)) {
            return 0x01; // Off the map
        }
        cellX = wrap(cellX, mapWidth);
        cellY = wrap(cellY, mapHeight);
        flags = tileIds[cellX + cellY*mapWidth] & 0xFF;
        int cornerFlag;
        if((cornerFlag = cornerFlags[flags]) != 0) {
            // Two bits per quadrant: top-left, top-right, bottom-left, bottom-right
            int cornerX = wrap(x - (cellX * tileSize), tileSize);
            int cornerY = wrap(y - (cellY * tileSize), tileSize);
            flags = 0;
            if(cornerX < tileSize >> 1 && cornerY < tileSize >> 1) {
                flags |= (cornerFlag & 0x03);
            }
            // For example, cornerFlag 0x1B gives top-left 3, top-right 2, bottom-left 1 and
            // bottom-right 0, so a point 20 px right and 5 px down inside the tile returns 2.
            cornerFlag >>= 2;
            if(cornerX >= tileSize >> 1 && cornerY < tileSize >> 1) {
                flags |= (cornerFlag & 0x03);
            }
            cornerFlag >>= 2;
            if(cornerX < tileSize >> 1 && cornerY >= tileSize >> 1) {
                flags |= (cornerFlag & 0x03);
            }
            cornerFlag >>= 2;
            if(cornerX >= tileSize >> 1 && cornerY >= tileSize >> 1) {
                flags |= (cornerFlag & 0x03);
            }
        }
        else {
            // Only the low six bits are returned; the top two bits hold the drawing transform.
            flags = (tileFlags[flags] & 0x3F);
        }
        return flags;
    }
}
