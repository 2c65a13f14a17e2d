package userapp;

import portinglib.Double;

final class MapView {

    /**
     * Movement direction: East.
     */
    public static final int DIR_RIGHT = 0;

    /**
     * Movement direction: North (decreased Y).
     */
    public static final int DIR_UP = 3;

    /**
     * Movement direction: West.
     */
    public static final int DIR_LEFT = 1;

    /**
     * Movement direction: South (increased Y).
     */
    public static final int DIR_DOWN = 2;

    /**
     * Tile flag: blocks movement in canMove.
     */
    public static final byte FLAG_WALL = (byte) (1 << 0);

    /**
     * Tile flag (bit 1).
     */
    public static final byte FLAG_ROAD = (byte) (1 << 1);

    /**
     * Tile flag: makes a tile unwalkable in isWalkable.
     */
    public static final byte FLAG_SOLID = (byte) (1 << 2);
    /**
     * Tile width in pixels (width of image 0).
     */
    public static final int TILE_WIDTH = Double.getImageWidth(0);

    /**
     * Tile height in pixels (height of image 0).
     */
    public static final int TILE_HEIGHT = Double.getImageHeight(0);

    /**
     * Width of image 14, used by the zoomed conversions.
     */
    public static final int ZOOMED_TILE_WIDTH = Double.getImageWidth(14);

    /**
     * Height of image 14, used by the zoomed conversions.
     */
    public static final int ZOOMED_TILE_HEIGHT = Double.getImageHeight(14);

    public static final int MAX_LAYERS = 15;

    public static final int DEFAULT_LAYER = 14;

    /**
     * Map dimensions in tiles.
     */
    private static int mapWidth = 0;

    /**
     * Map dimensions in tiles.
     */
    private static int mapHeight = 0;

    /**
     * Tile types, packed two per byte (low nibble for even indices,
     * high nibble for odd ones). 0 means no tile.
     */
    private static byte[] tileCosts = null;

    private static byte[] tileLayer = null;

    /**
     * Tile flags (FLAG_*), packed two per byte like tileCosts.
     */
    private static byte[] occupancyBits = null;

    /**
     * Search depth per tile, filled by findPath.
     */
    private static byte[] distanceMap = null;

    /**
     * Point data for scripts (2 bytes each: x, y)
     */
    private static byte[] pointData = null;

    /**
     * Number of points for scripts
     */
    private static int pointCount = 0;

    private static byte[] spriteLayerData = null;

    /**
     * Number of sprite entries
     */
    private static int spriteCount = 0;

    /**
     * Sprite IDs
     */
    private static byte[] spriteIds = null;

    /**
     * Offsets into spriteLayerData for each sprite (2 bytes per layer)
     */
    private static short[] spriteOffsets = null;

    static int getMapWidth() {
        return mapWidth;
    }

    static int getMapHeight() {
        return mapHeight;
    }

    static int getTileCost(int idx) {
        int result;

        // Two tiles share each byte. An odd index reads the high nibble and an even index the low
        // one, so a cost is always 0..15. Example: idx 5 reads the high nibble of byte 2.
        if ((idx & 1) == 1) {
            result = (tileCosts[idx >> 1] & 0xF0) >> 4;
        } else {
            result = tileCosts[idx >> 1] & 0x0F;
        }

        return result;
    }

    static int getTileCostAt(int x, int y) {
        return getTileCost(y * mapWidth + x);
    }

    static int toTileIndex(int x, int y) {
        // Coordinates are fixed point with 4096 per tile, so the bounds are the map size times
        // 4096; anything outside returns -1 instead of an index.
        if (x < 0 || y < 0 || x >= mapWidth * 4096 || y >= mapHeight * 4096) return -1;
        return World.fixedToInt(y) * mapWidth + World.fixedToInt(x);
    }

    static int loadMapHeader(byte[] data) {
        byte[] tmp = new byte[256];
        int off = 0;

        // Check for "AVMP" magic
        tmp[0] = data[off];
        off++;
        tmp[1] = data[off];
        off++;
        tmp[2] = data[off];
        off++;
        tmp[3] = data[off];
        off++;
        if (tmp[0] != 65 || tmp[1] != 86 || tmp[2] != 77 || tmp[3] != 80) return -1;

        // Skip four header bytes
        off += 4;

        // Map size in tiles
        mapWidth = data[off] & 255;
        off++;
        mapHeight = data[off] & 255;
        off++;
        // The tile count also sizes occupancyBits and distanceMap below, so every per-tile array
        // agrees with this product.
        int n = mapWidth * mapHeight;
        // Two tiles per byte, rounded up so an odd count still has a byte for its last tile.
        // Example: a 3x3 map has 9 tiles and needs 5 bytes.
        tileCosts = new byte[((n + 1) >> 1)];
        int idx = 0;
        int i = 0;

        // Unpack run-length encoded tile types (high nibble: run length, low nibble: type)
        for (; ; ) {
            // Masking with 255 keeps a high run nibble from sign-extending the byte.
            int b = data[off++] & 255;

            int cnt = (b & 240) >> 4;
            int m = b & 15;

            for (i = 0; i < cnt; i++) {
                // Bits are ORed into a freshly zeroed array, so each nibble must be written only
                // once. A run that overshoots n writes past the last tile, or past the array end
                // when n is even.
                tileCosts[idx >> 1] |= (m << ((idx & 1) == 1 ? 4 : 0));
                idx++;
            }

            // Check if finished
            if (idx >= n) break;
        }

        occupancyBits = new byte[((mapWidth * mapHeight + 1) >> 1)];
        distanceMap = new byte[(mapWidth * mapHeight)];


        return off;
    }

    static void releaseDistanceMap() {
        distanceMap = null;
    }

    static void allocDistanceMap() {
        distanceMap = new byte[mapWidth * mapHeight];
    }

    static void clearCache() {
    }

    static int loadPoints(byte[] data, int off) {
        // This is a little-endian 16-bit byte length of the point block, not a point count.
        int p = (data[off] & 255) + ((data[off + 1] & 255) << 8);

        // Three bytes per point; the last two hold x and y
        pointCount = p / 3;
        pointData = new byte[pointCount * 2];

        p = off + 2;

        int idx = 0;

        for (; idx < pointCount * 2; ) {
            // The first byte of each record is skipped; only x and y are kept.
            pointData[idx++] = data[p + 1];
            pointData[idx++] = data[p + 2];
            p += 3;
        }

        // This returns the offset just past the last whole record, which is where the next block
        // starts.
        return p;
    }

    static int loadSprites(byte[] data, int off) {
        int p = off;

        // Read entry count (1 byte)
        spriteCount = data[p++] & 255;

        // Check for empty list
        if (spriteCount == 0) return p;

        // Read sprite IDs
        spriteIds = new byte[spriteCount];
        System.arraycopy(data, p, spriteIds, 0, spriteCount);
        p += spriteCount;

        // Read layer counts and calculate offsets
        spriteOffsets = new short[spriteCount];

        short totalLayers = 0;
        int idx = 0;

        for (; idx < spriteCount; ) {
            // Each offset is a byte position in spriteLayerData, at two bytes (x, y) per layer.
            // Example: layer counts 3,1 give offsets 0 and 6.
            spriteOffsets[idx] = (short) (totalLayers * 2);
            // The count is masked before it is added, so per-sprite counts run 0..255. The short
            // total wraps above 32767.
            totalLayers += data[p] & 255;

            p++;

            idx++;
        }


        // Read all layer data at once
        spriteLayerData = new byte[totalLayers * 2];
        // All layer bytes follow the count bytes in one block, in sprite order.
        System.arraycopy(data, p, spriteLayerData, 0, totalLayers * 2);

        p += totalLayers * 2;
        return p;
    }

    static void setFlag(int x, int y, byte flag) {
        int idx = y * mapWidth + x;

        if ((idx & 1) == 1) {
            // flag is shifted into the high nibble for odd indices, matching the packing of
            // tileCosts. Flags must fit in 4 bits.
            occupancyBits[idx >> 1] |= (flag << 4);
        } else {
            occupancyBits[idx >> 1] |= flag;
        }
    }

    static void clearFlag(int x, int y, byte flag) {
        int idx = y * mapWidth + x;

        if ((idx & 1) == 1) {
            // Only the given bits of the chosen nibble are cleared; the neighbouring tile's nibble
            // is untouched.
            occupancyBits[idx >> 1] &= ~(flag << 4);
        } else {
            occupancyBits[idx >> 1] &= ~flag;
        }
    }

    static boolean isFlagSet(int idx, byte flag) {
        boolean result = false;

        if ((idx & 1) == 1) {
            // This is true only if every bit in flag is set, so a multi-bit flag needs all of its
            // bits.
            result = ((occupancyBits[idx >> 1] >> 4) & flag) == flag;
        } else {
            result = ((occupancyBits[idx >> 1] & 0x0F) & flag) == flag;
        }

        return result;
    }

    static int toZeroBased(int idx) {
        // Tile and overlay numbers are 1-based because 0 means none; this turns them into 0-based
        // image indices.
        return Defaults.BASE_INDEX + idx - 1;
    }

    static int getSpriteCount() {
        return spriteCount;
    }

    static int getSpriteLayerCount(int idx) {
        // A sprite's layers run up to the next sprite's offset, or to the end of the layer data.
        int end = idx + 1 < spriteCount ? spriteOffsets[idx + 1] : spriteLayerData.length;
        return (end - spriteOffsets[idx]) / 2;
    }

    static int getSpriteId(int idx) {
        return spriteIds[idx];
    }

    static int getSpriteOffsetX(int idx, int li) {
        return spriteLayerData[spriteOffsets[idx] + (li * 2)] & 255;
    }

    static int getSpriteOffsetY(int idx, int li) {
        return spriteLayerData[spriteOffsets[idx] + (li * 2) + 1] & 255;
    }

    static boolean loadPoint(int idx) {
        if (idx < 0 || idx >= pointCount) return false;
        // This writes tile coordinates into the shared probeCoords, overwriting any earlier
        // conversion result.
        probeCoords[0] = pointData[2 * idx] & 255;
        probeCoords[1] = pointData[2 * idx + 1] & 255;
        return true;
    }

    static boolean canMove(int start, int end) {
        boolean res = false;
        // Out-of-range indices are rejected before the packed arrays are read.
        if (start < 0 || end < 0 || start >= mapWidth * mapHeight || end >= mapWidth * mapHeight) {
            return res;
        }
        if (start == end) {
            return true;
        }
        // Tiles with the wall flag block movement
        if (isFlagSet(end, FLAG_WALL)) {
            return res;
        }
        if (isFlagSet(start, FLAG_WALL)) {
            return res;
        }
        // A cost of 0 marks an empty tile, which can be neither left nor entered.
        return getTileCost(start) != 0 && getTileCost(end) != 0;
    }

    private static int maxSearchDepth = 24;
    /**
     * Each frontier holds up to four entries per allowed depth. A wider ring of open tiles than
     * this overflows the array.
     */
    private static int frontierSize = maxSearchDepth * 4;
    private static short[] frontierA = new short[frontierSize];
    private static short[] frontierB = new short[frontierSize];
    private static int searchTarget = 0;
    private static boolean targetFound = false;

    /**
     * Breadth-first search from the end tile back to the start tile.
     *
     * @return the direction of the first step from the start, or -1
     */
    static int findPath(int sx, int sy, int ex, int ey) {
        if (sx == ex && sy == ey) {
            return -1;
        }
        // The search runs from the end back to the start. The start tile is the target, so the
        // answer is the first step taken from the start.
        searchTarget = sx + sy * mapWidth;
        int frontierCount, readIndex;
        int depth;
        int start = ex + ey * mapWidth;
        int len = distanceMap.length;

        // Depth 0 marks a tile as unvisited, so the whole map is cleared before each search.
        for (int i = 0; i < len; i++) {
            distanceMap[i] = 0;
        }
        targetFound = false;
        depth = 1;
        frontierB[0] = (short) start;
        frontierCount = 1;
        // Depths are stored as bytes. maxSearchDepth of 24 keeps them well below the byte range.
        distanceMap[frontierB[0] & 0xffff] = (byte) depth;
        do {
            // Reaching the depth limit returns -1 as if there were no path. The same happens when
            // the frontier empties, because no new tile can then be found.
            if (++depth > maxSearchDepth) {
                return -1;
            }
            short[] swap = frontierA;
            frontierA = frontierB;
            frontierB = swap;
            readIndex = frontierCount;
            frontierCount = 0;

            // Expansion stops as soon as the target is reached, leaving the rest of this ring
            // unexpanded.
            while (--readIndex >= 0 && !targetFound) {
                int ii = frontierA[readIndex] & 0xffff;
                frontierCount = expandFrontier(ii, 3, depth, frontierB, frontierCount);
                frontierCount = expandFrontier(ii, 0, depth, frontierB, frontierCount);
                frontierCount = expandFrontier(ii, 2, depth, frontierB, frontierCount);
                frontierCount = expandFrontier(ii, 1, depth, frontierB, frontierCount);
            }
        } while (!targetFound);
        for (int d = 0; d < 4; d++) {
            int f = neighborIndex(searchTarget, d);
            // The first neighbour of the start that lies one ring nearer the end gives the
            // direction, checked in the DIR_ order 0..3.
            if (f != -1 && distanceMap[f] == depth - 1) {
                return d;
            }
        }
        return -1;
    }

    static int expandFrontier(int ii, int d, int depth, short[] nextFrontier, int nextFrontierWrite) {
        int f = neighborIndex(ii, d);
        // The target is accepted even when it is not walkable, so a unit standing on a blocked
        // tile can still leave it.
        if (f != -1 && distanceMap[f] == 0 && (f == searchTarget || isWalkable(ii, d))) {
            distanceMap[f] = (byte) depth;
            nextFrontier[nextFrontierWrite++] = (short) f;
            if (f == searchTarget) {
                targetFound = true;
            }
        }
        return nextFrontierWrite;
    }

    static int neighborIndex(int ii, int d) {
        switch (d) {
            case DIR_UP:
                // Each direction returns -1 at the map edge, so the search and movement never wrap
                // between rows.
                return ii >= mapWidth ? ii - mapWidth : -1;
            case DIR_RIGHT:
                return ii % mapWidth != mapWidth - 1 ? ii + 1 : -1;
            case DIR_DOWN:
                return ii < mapWidth * (mapHeight - 1) ? ii + mapWidth : -1;
            case DIR_LEFT:
                return ii % mapWidth != 0 ? ii - 1 : -1;
        }
        return -1;
    }

    static boolean isWalkable(int i1, int dir) {
        boolean res = false;
        // Get other tile
        int i2 = neighborIndex(i1, dir);
        // Walkability depends only on the tile being entered. The solid flag and an empty tile
        // both block.
        if (i2 != -1 && !isFlagSet(i2, FLAG_SOLID)) {
            res |= getTileCost(i2) != 0;
        }
        return res;
    }

    MapView() {
        viewY = 0;
        viewX = 0;
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_ALONG_X = 1;
    public static final int STATE_ALONG_Y = 2;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_FOUR = 4;
    public static final int KIND_FIVE = 5;
    public static final int KIND_SIX = 6;
    public static final int PHASE_0 = 0;
    public static final int PHASE_1 = 1;
    public static final int PHASE_2 = 2;
    public static final int PHASE_3 = 3;
    public static final int PHASE_4 = 4;
    public static final int PHASE_5 = 5;
    public static final int PHASE_6 = 6;

    /**
     * Two-element int array used to return coordinates (x,y).
     *
     */
    public static int[] probeCoords = new int[2];

    /**
     * X position in screen coordinates.
     *
     */
    private static int viewX;

    /**
     * Y position in screen coordinates.
     *
     */
    private static int viewY;

    /**
     * Width in screen pixels.
     *
     */
    private static int viewWidth;

    /**
     * Height in screen pixels.
     *
     */
    private static int viewHeight;

    private static int marginLeft = -30;

    private static int marginTop = -30;

    private static int marginRight = 30;

    private static int marginBottom = 30;

    /**
     * Current scroll position in world fixed-point coordinates.
     *
     */
    private static int scrollX = 0, scrollY = 0;

    private static int pendingScrollX = 0, pendingScrollY = 0;

    /**
     * Array of active sprites.
     *
     */
    private static Sprite[] sprites = null;

    /**
     * Array of active effects.
     *
     */
    private static Effect[] effects = null;
    private static int zoomLevel = 2;

    /**
     * Sets the drawing viewport.
     *
     * @param x Screen X position
     * @param y Screen Y position
     * @param w        Width in pixels
     * @param h       Height in pixels
     */
    static void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Sets the sprite and effect arrays for rendering.
     *
     * @param newSprites The array of active sprites.
     * @param newEffects The array of active effects.
     */
    static void setSpriteArrays(Sprite[] newSprites, Effect[] newEffects) {
        sprites = newSprites;
        effects = newEffects;
    }

    /**
     * Gets the total map width in pixels.
     *
     *
     * @return Map width in pixels.
     */
    static int getPixelWidth() {
        return getMapWidth() * TILE_WIDTH;
    }

    /**
     * Gets the total map height in pixels.
     *
     *
     * @return Map height in pixels.
     */
    static int getPixelHeight() {
        return getMapHeight() * TILE_HEIGHT;
    }

    static void setZoomLevel(int newZoomLevel) {
        zoomLevel = newZoomLevel;
    }

    static int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Master render function - draws the entire view.
     *
     * @param g Graphics context
     */
    static void render(Double g) {
        drawTerrain(g);
        drawOverlays(g);

        // Draw sprites back-to-front (higher index = drawn first/behind)
        for (int i = 63; i >= 0; i--) {
            if (sprites[i] == null) continue;

            boolean visible = isVisible(sprites[i].getX(), sprites[i].getY(), World.spriteSizes[sprites[i].getType()]);
            // Sprite types 14 always draw, and type 25 uses a fixed bounding size of 4 tiles
            // instead of its table size.
            if (visible || sprites[i].getType() == 14 || (sprites[i].getType() == 25 && isVisible(sprites[i].getX(), sprites[i].getY(), 4 * 4096))) {
                sprites[i].draw(g);
            } else {
                sprites[i].drawHidden(g);
            }
        }

        // Draw effects
        for (int i = 0; i < 15; i++) {
            if (effects[i] != null) {
                effects[i].render(g);
            }
        }
        drawDoors(g);

        Sprite spr = World.getSelectedSprite();
        if (spr != null) {
            spr = spr.getChild(0);
        }
        if (spr != null) {
            spr.drawOverlay(g);
        }

        spr = World.getSelectedSprite();
        if (spr != null) {
            // The selected sprite's overlay also shows when it is damaged, or when it is kind 30
            // and active.
            if (spr.health < World.maxHealth[spr.kind] || (spr.kind == 30 && spr.isActive())) {
                spr.drawOverlay(g);
            }
        }
    }

    private static void drawTerrain(Double g) {
        int cost, i, j, x, y;
        int sx, sy, ex, ey;
        int fw = TILE_WIDTH;
        int fh = TILE_HEIGHT;

        // Fill the view background
        g.setDrawMode(1);
        g.setColor(0);
        g.fillRect(viewX, viewY, viewWidth, viewHeight);

        // Calculate first sample point
        toWorld(viewX, viewY);
        int x1 = probeCoords[0];
        int y1 = probeCoords[1];

        // Calculate last sample point
        toWorld(viewX + viewWidth, viewY + viewHeight);
        int x2 = probeCoords[0];
        int y2 = probeCoords[1];

        // Extract range information from samples
        // Clamp to actual map boundaries
        sx = Math.max(World.fixedToInt(World.fixedFloor(x1)), 0);
        sy = Math.max(World.fixedToInt(World.fixedFloor(y1)), 0);
        ex = Math.min(World.fixedToInt(World.fixedFloor(x2)), getMapWidth() - 1);
        ey = Math.min(World.fixedToInt(World.fixedFloor(y2)), getMapHeight() - 1);

        // Calculate first sample point onscreen (use clamped values)
        toScreen(sx * 4096, sy * 4096);
        x1 = probeCoords[0];
        y1 = probeCoords[1];

        y = y1;
        for (j = sy; j <= ey; j++) {
            x = x1;
            for (i = sx; i <= ex; i++) {
                // Draw terrain cell
                cost = getTileCostAt(i, j);
                if (cost != 0) {
                    g.drawImage(toZeroBased(cost), x, y, 20, 0);
                }
                x += fw;
            }
            y += fh;
        }
    }

    private static void drawDoors(Double g) {
        int fw = TILE_WIDTH;
        int fh = TILE_HEIGHT;


        // Calculate first sample point
        toWorld(viewX, viewY);
        int x1 = probeCoords[0];
        int y1 = probeCoords[1];

        // Calculate last sample point
        toWorld(viewX + viewWidth, viewY + viewHeight);
        int x2 = probeCoords[0];
        int y2 = probeCoords[1];

        // Extract range information from samples
        // Clamp to actual map boundaries
        int sx = Math.max(World.fixedToInt(World.fixedFloor(x1)), 0);
        int sy = Math.max(World.fixedToInt(World.fixedFloor(y1)), 0);
        int ex = Math.min(World.fixedToInt(World.fixedFloor(x2)), getMapWidth() - 1);
        int ey = Math.min(World.fixedToInt(World.fixedFloor(y2)), getMapHeight() - 1);

        // Calculate first sample point onscreen (use clamped values)
        toScreen(sx * 4096, sy * 4096);
        x1 = probeCoords[0];
        y1 = probeCoords[1];

        int x;
        int y = y1;

        for (int j = sy; j <= ey; j++) {
            x = x1;
            for (int i = sx; i <= ex; i++) {
                int curOverlay = getTileOverlay(i, j);
                // -1 means the tile has no overlay sprite, which is treated as state 0 and draws
                // nothing.
                int overlayState = curOverlay == -1 ? 0 : getSpriteState(curOverlay);
                // Image 16 is the default overlay, and state 2 switches to image 15 before falling
                // through to draw.
                int overlayIndex = 16;
                switch (overlayState) {
                    case STATE_IDLE:
                        break;
                    case STATE_ALONG_Y:
                        overlayIndex = 15;
                        // fall through
                    default:
                        int ox = x;
                        int oy = y;
                        // Sprite anchor point on screen
                        toScreen(getSpriteX(curOverlay), getSpriteY(curOverlay));
                        int tex = probeCoords[0];
                        int tey = probeCoords[1];
                        int progress = getSpriteProgress(curOverlay);
                        int cnt = 0;
                        switch (overlayState) {
                            case MapView.STATE_ALONG_X:
                                // Blend the cell position towards the sprite anchor on the horizontal axis
                                ox = World.fixedMul(ox, 4096 - progress) + World.fixedMul(tex - fw / 2, progress);
                                // Count how many neighbors there are in one axis
                                do {
                                    cnt++;
                                } while (i + cnt <= ex && getTileOverlay(i + cnt, j) != -1);
                                g.clipRect(x, 0, fw * cnt, viewHeight);
                                break;
                            case MapView.STATE_ALONG_Y:
                                // Blend the cell position towards the sprite anchor on the vertical axis
                                oy = World.fixedMul(oy, 4096 - progress) + World.fixedMul(tey - fh / 2, progress);
                                // Count how many neighbors there are in one axis
                                do {
                                    cnt++;
                                } while (j + cnt <= ey && getTileOverlay(i, j + cnt) != -1);
                                g.clipRect(0, y, viewWidth, fh * cnt);
                                break;
                            default:
                                break;
                        }
                        g.drawImage(toZeroBased(overlayIndex), ox, oy, 20, 0);
                        // The clip is reset to the full screen after every overlay so later
                        // drawing is not cut off.
                        g.setClip(0, 0, World.getScreenWidth(), World.getScreenHeight());
                }

                // Next cell
                x += fw;
            }

            // Next line
            y += fh;
        }
    }

    static void drawOverlays(Double g) {
        int id = -1, clipX, clipY, clipWidth, clipHeight;
        int cx, cy;
        // The current clip is saved here and restored at the end of the method.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.clipRect(viewX, viewY, viewWidth, viewHeight);
        int[] ov = World.getMarkers();
        if (ov == null) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        int len = ov.length;
        // Four ints per entry: type, x, y, count
        for (int i = 0; i < len; i += 4) {
            // A type of -1 marks an unused marker slot.
            if (ov[i] == -1) {
                continue;
            }

            id = -1;
            // isOnScreen leaves the marker's screen position in probeCoords, which is read next.
            if (!isOnScreen(ov[i + 1], ov[i + 2], 1024 * 2)) {
                continue;
            }
            // Screen position
            cx = probeCoords[0];
            cy = probeCoords[1];

            // Choose icon according to request type
            switch (ov[i]) {
                case 0:
                    id = 522;
                    break;
                case 7:
                    id = 525;
                    break;
                case 1:
                    // Only if the count is positive
                    if (ov[i + 3] > 0) {
                        id = 526;
                    }
                    break;
                case 3:
                    id = 524;
                    break;
                case 5:
                case 0x80:
                    id = 527;
                    break;
                case 6:
                    id = 523;
                    break;
                case 2:
                    id = 520;
                    break;
                case 4:
                    // Only if the count is positive
                    if (ov[i + 3] > 0) {
                        id = 521;
                    }
                    break;
            }
            if (id != -1) {
                // Draw bubble
                g.drawSprite(id, cx, cy, 3);
            }
        }
        // Reset old clip rect
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static int clampX(int worldX) {
        int px = worldX;
        int fw = TILE_WIDTH;
        // This is half the view width in fixed-point tiles. Example: a 240 px view with 16 px
        // tiles gives 120*4096/16 = 30720, or 7.5 tiles.
        int sw = viewWidth * 4096 / (2 * fw);
        if (px < sw) {
            px = sw;
        } else if (px >= (getMapWidth() * 4096) - sw) {
            px = (getMapWidth() * 4096) - sw - 1;
        }
        return px;
    }

    static int clampY(int worldY) {
        int py = worldY;
        int fh = TILE_HEIGHT;
        int sh = viewHeight * 4096 / (2 * fh);
        if (py < sh) {
            py = sh;
        } else if (py >= (getMapHeight() * 4096) - sh) {
            py = (getMapHeight() * 4096) - sh - 1;
        }
        return py;
    }

    static void setPendingScroll(int worldX, int worldY) {
        pendingScrollX = worldX;
        pendingScrollY = worldY;
    }

    static void applyPendingScroll(int ms) {
        scrollTowards(pendingScrollX, pendingScrollY, ms);
    }

    static void scrollTowards(int worldX, int worldY, int ms) {
        int endX = clampX(worldX);
        int endY = clampY(worldY);
        // Difference in absolute axes
        int dx = endX - scrollX;
        int dy = endY - scrollY;
        // Maximum step for the elapsed milliseconds
        int t = World.scrollFollowSpeed * 4096 * ms / 1000;

        // Clamp deltas
        // Squared distance to the end coordinates
        int dist = (World.fixedSquare(dx) + World.fixedSquare(dy));
        // The step is scaled down only when the target is farther than t, so the scroll never
        // overshoots; otherwise it jumps straight to the target.
        if (World.fixedSquare(t) < dist) {
            dist = World.fixedSqrt(dist);
            dx = dx * t / dist;
            dy = dy * t / dist;
        }
        scrollX += dx;
        scrollY += dy;
    }

    static void nudgeScroll(int dir, int ms) {
        int t = World.scrollNudgeSpeed * 4096 * ms / 1000;
        // Up
        if ((dir & 1) != 0) {
            scrollY -= t;
        }

        // Down
        if ((dir & 2) != 0) {
            scrollY += t;
        }

        // Left
        if ((dir & 4) != 0) {
            scrollX -= t;
        }

        // Right
        if ((dir & 8) != 0) {
            scrollX += t;
        }
        // Clamping after the move keeps manual scrolling inside the map.
        scrollX = clampX(scrollX);
        scrollY = clampY(scrollY);
    }

    static int getTileOverlay(int i, int j) {
        int ret = World.getTileContent(i, j);
        // Content type 5 holds a sprite index in the second byte
        if ((ret & 0x00FF) == 5) {
            // The high byte holds the sprite index, kept to 0..255 by the mask.
            return ret >> 8 & 0x00FF;
        }
        return -1;
    }

    static int getTileWidth() {
        return TILE_WIDTH;
    }

    static int getTileHeight() {
        return TILE_HEIGHT;
    }

    static int getSpriteProgress(int id) {
        // The sprite's progress serves as the blend weight in drawDoors.
        return sprites[id].getProgress();
    }

    static int getSpriteState(int id) {
        switch (sprites[id].getAnimType()) {
            case 0:
                return STATE_ALONG_Y;
            case 2:
                return STATE_ALONG_X;
        }
        return STATE_IDLE;
    }

    static int getSpriteX(int id) {
        return sprites[id].getX();
    }

    static int getSpriteY(int id) {
        return sprites[id].getY();
    }

    static boolean isVisible(int x0, int y0, int boundingWidth) {
        boolean res = false;
        toScreen(x0, y0);
        x0 = probeCoords[0];
        y0 = probeCoords[1];
        int fw = World.fixedMul(boundingWidth, getTileWidth());
        int fh = World.fixedMul(boundingWidth, getTileHeight());
        // The box extends boundingWidth tiles each way from the centre. Touching an edge counts as
        // not visible.
        res = (x0 + fw <= viewX || x0 - fw >= viewX + viewWidth
                || y0 + fh <= viewY || y0 - fh >= viewY + viewHeight) ? (false) : (true);
        return res;
    }

    static boolean isNearView(int x0, int y0, int boundingWidth) {
        toScreen(x0, y0);
        x0 = probeCoords[0];
        y0 = probeCoords[1];
        int fw = World.fixedMul(boundingWidth, getTileWidth());
        int fh = World.fixedMul(boundingWidth, getTileHeight());
        boolean res = (x0 + fw <= viewX + marginLeft || x0 - fw >= viewX + viewWidth + marginRight
                || y0 + fh <= viewY + marginTop || y0 - fh >= viewY + viewHeight + marginBottom) ? false : true;
        return res;
    }

    static void drawPointer(Double g, int worldX, int worldY) {
        int cx = viewX + viewWidth / 2;
        int left = viewX + 2;
        int right = viewX + viewWidth - 3;
        int cy = viewY + viewHeight / 2;
        int top = viewY + 2;
        int bottom = viewY + viewHeight - 3;
        // Screen position
        toScreen(worldX, worldY);
        int tx = probeCoords[0];
        int ty = probeCoords[1];
        int px = 0;
        int py = 0;
        boolean clipped = true;
        // Intersect the line from the view centre to the target with the left or right border
        if (tx != cx) {
            px = (tx > cx) ? right : left;
            py = cy + (ty - cy) * (px - cx) / (tx - cx);
            if (py >= top && py <= bottom) {
                clipped = false;
            }
        }
        // Otherwise intersect it with the top or bottom border
        if (clipped && ty != cy) {
            py = (ty > cy) ? bottom : top;
            px = cx + (tx - cx) * (py - cy) / (ty - cy);
        }
        // Direction from the centre
        int dx = px - cx;
        int dy = py - cy;
        // Roughly calculate slope
        int arrow = 2;
        if (dy != 0) {
            // |dx|*5/|dy| sorts the direction into near-vertical (below 2), diagonal (below 12) or
            // near-horizontal, which gives 8 arrow images.
            int slope = Math.abs(dx) * 5 / Math.abs(dy);
            if (slope < 2) {
                arrow = 0;
            } else if (slope < 12) {
                arrow = 1;
            }
        }
        if (dy > 0) {
            arrow = 4 - arrow;
        }
        if (dx < 0) {
            arrow = 8 - arrow;
        }
        // Draw pointer arrow
        g.drawSprite(544 + arrow % 8, px, py, 3);
    }

    static void setScroll(int worldX, int worldY) {
        scrollX = worldX;
        scrollY = worldY;
    }

    static void toScreen(int x, int y) {
        // One world unit of 4096 maps to one tile of pixels, measured from the view centre at the
        // scroll position.
        probeCoords[0] = World.fixedToInt((x - scrollX) * TILE_WIDTH) + viewX + viewWidth / 2;
        probeCoords[1] = World.fixedToInt((y - scrollY) * TILE_HEIGHT) + viewY + viewHeight / 2;
    }

    static void toWorld(int x, int y) {
        // This is the inverse of toScreen. Integer division rounds toward zero, so a round trip
        // can be off by a few fixed-point units.
        probeCoords[0] = scrollX + (x - viewX - viewWidth / 2) * 4096 / TILE_WIDTH;
        probeCoords[1] = scrollY + (y - viewY - viewHeight / 2) * 4096 / TILE_HEIGHT;
    }

    static void toScreenZoomed(int x, int y) {
        probeCoords[0] = World.fixedToInt((x - scrollX) * ZOOMED_TILE_WIDTH) + viewX + viewWidth / 2;
        probeCoords[1] = World.fixedToInt((y - scrollY) * ZOOMED_TILE_HEIGHT) + viewY + viewHeight / 2;
    }

    static void toWorldZoomed(int x, int y) {
        probeCoords[0] = scrollX + (x - viewX - viewWidth / 2) * 4096 / ZOOMED_TILE_WIDTH;
        probeCoords[1] = scrollY + (y - viewY - viewHeight / 2) * 4096 / ZOOMED_TILE_HEIGHT;
    }

    static boolean isOnScreen(int x0, int y0, int boundingWidth) {
        toScreen(x0, y0);
        int fw = World.fixedMul(boundingWidth, getTileWidth());
        int fh = World.fixedMul(boundingWidth, getTileHeight());
        return probeCoords[0] + fw <= viewX || probeCoords[0] - fw >= viewX + viewWidth
                || probeCoords[1] + fh <= viewY || probeCoords[1] - fh >= viewY + viewHeight ? false : true;
    }
}
