/*
 * Holds one map's layout as read by MapLoader and turns its packed short arrays into live objects.
 * The constructor copies the loaded data into the public fields. loadTilesetImages fills the
 * tileset images, and each create method builds one of mapSprites, gatherPoints or tileLayers from
 * the packed arrays. Those arrays use fixed-size groups: three shorts per sprite, per gather point
 * and per layer cell, and five shorts per gather-point kind. When createBgLayers builds any layer
 * it clears every tileset image at the end, so images loaded earlier are gone afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameMap {

    /**
     * Map size, in the same unit as tileWidth and tileHeight; createBgLayers divides one by the
     * other to count tile columns and rows.
     */
    public short mapWidth;
    public short mapHeight;
    public byte tileWidth;
    public byte tileHeight;
    public MapEntry[] tilesets;
    public EntryData[] frames;
    public TileInfo[] spriteInfos;
    /**
     * Five shorts per gather-point kind: id, level, width, height and a flag that is 1 for orange
     * points. gatherPointData picks a group by its index.
     */
    public short[] gatherPointInfos;
    /**
     * One array per background layer, each a run of three-short cells handed to TileGrid.setCell.
     */
    public short[][] bgLayers;
    /**
     * Three shorts per placed sprite: x, y and an index into spriteInfos.
     */
    public short[] mapSpriteData;
    public Rect[] walls;
    /**
     * Three shorts per gather point: centre x, centre y and the index of its five-short group in
     * gatherPointInfos.
     */
    public short[] gatherPointData;
    public byte[] layerOrder;
    /**
     * These three arrays stay null until the matching create method runs; load does not fill them.
     */
    public TileGrid[] tileLayers;
    public NpcController[] mapSprites;
    public ParticleEffect[] gatherPoints;

    public GameMap(String mapPath) {
        load(mapPath);
    }

    /**
     * Reads the map file through MapLoader and copies each field. The arrays are shared with the
     * loader by reference, not copied.
     */
    private void load(String mapPath) {
        MapLoader loader = new MapLoader(mapPath);
        loader.load();
        this.mapWidth = loader.mapWidth;
        this.mapHeight = loader.mapHeight;
        this.tileWidth = loader.tileWidth;
        this.tileHeight = loader.tileHeight;
        this.tilesets = loader.tilesets;
        this.frames = loader.frames;
        this.spriteInfos = loader.spriteInfos;
        this.gatherPointInfos = loader.gatherPointInfos;
        this.walls = loader.walls;
        this.layerOrder = loader.layerOrder;
        this.bgLayers = loader.bgLayers;
        this.gatherPointData = loader.gatherPointData;
        this.mapSpriteData = loader.mapSpriteData;
    }

    public final void loadTilesetImages() {
        // Each image path is "/map/" followed by the tileset's file name.
        for (int i = 0; i < tilesets.length; i++) {
            this.tilesets[i].image = GameUtil.loadImage("/map/" + this.tilesets[i].fileName);
        }
    }

    public final void createMapSprites() {
        // Without sprite data, mapSprites is left as it was.
        if (this.mapSpriteData != null) {
            GameUtil.log("init mapSprite");
            // Integer division drops any trailing one or two shorts; for example, 7 shorts give 2
            // sprites.
            mapSprites = new NpcController[this.mapSpriteData.length / 3];
            for (int i = 0; i < this.mapSprites.length; i++) {
                NpcController sprite = new NpcController();
                sprite.setPosition(mapSpriteData[i * 3 + 0], mapSpriteData[i * 3 + 1]);
                // The third short of each group picks the spriteInfos entry whose id, timing and
                // frozen settings are copied onto the sprite before its load call.
                sprite.id = this.spriteInfos[this.mapSpriteData[i * 3 + 2]].id;
                sprite.animDelay = this.spriteInfos[this.mapSpriteData[i * 3 + 2]].animDelay;
                sprite.moveInterval = this.spriteInfos[this.mapSpriteData[i * 3 + 2]].moveInterval;
                sprite.frozen = this.spriteInfos[this.mapSpriteData[i * 3 + 2]].frozen;
                sprite.pauseBase = this.spriteInfos[this.mapSpriteData[i * 3 + 2]].pauseBase;
                sprite.load();
                mapSprites[i] = sprite;
            }
        }
    }

    public final void createGatherPoints() {
        if (gatherPointData != null) {
            this.gatherPoints = new ParticleEffect[this.gatherPointData.length / 3];
            GameUtil.log("colLen = " + this.gatherPoints.length);
            for (int i = 0; i < this.gatherPoints.length; i++) {
                ParticleEffect item = new ParticleEffect();
                // The stored x and y are the top-left corner: the point's centre minus half the
                // kind's width or height. For example, centre x 100 with width 20 gives x 90.
                item.x = this.gatherPointData[i * 3 + 0] - this.gatherPointInfos[this.gatherPointData[i * 3 + 2] * 5 + 2] / 2;
                item.y = this.gatherPointData[i * 3 + 1] - this.gatherPointInfos[this.gatherPointData[i * 3 + 2] * 5 + 3] / 2;
                item.id = this.gatherPointInfos[this.gatherPointData[i * 3 + 2] * 5 + 0];
                item.level = (byte) this.gatherPointInfos[this.gatherPointData[i * 3 + 2] * 5 + 1];
                GameUtil.log("item level = " + item.level);
                item.width = (byte) this.gatherPointInfos[this.gatherPointData[i * 3 + 2] * 5 + 2];
                item.height = (byte) this.gatherPointInfos[this.gatherPointData[i * 3 + 2] * 5 + 3];
                item.orange = this.gatherPointInfos[this.gatherPointData[i * 3 + 2] * 5 + 4] == 1;
                // A point can only be active when the scene allows gathering and the point is not
                // orange. The roll passes when GameUtil.randomInt returns below 1, with a bound
                // that grows with the level: level 0 gives 2, level 2 gives 6.
                if (SaveData.hasGatherPoints) {
                    if (!item.orange) {
                        item.active = GameUtil.randomInt((item.level + 1) * 2) < 1;
                    } else {
                        item.active = false;
                    }
                } else {
                    item.active = false;
                }
                // Orange points are still initialised even though they are never active.
                if (item.active || item.orange) {
                    item.init();
                }
                this.gatherPoints[i] = item;
            }
        }
    }

    public final void createBgLayers() {
        GameUtil.log("in createBgTileedLayers");
        Image[] tempImages = null;
        short[] tempIndex = null;
        GameUtil.log("bgArr == null ? " + (this.bgLayers == null));
        // When there are no layers, nothing is built and the tileset images are kept.
        if (this.bgLayers != null && this.bgLayers.length > 0) {
            this.tileLayers = new TileGrid[this.bgLayers.length];
            int cols = 0;
            int rows = 0;
            // Columns and rows round up so that a partial tile at the edge still gets a cell.
            // Width 250 with tile width 16 leaves a remainder of 10, so cols = 15 + 1 = 16; width
            // 256 gives exactly 16.
            if ((cols = this.mapWidth % this.tileWidth) > 0) {
                cols = this.mapWidth / this.tileWidth + 1;
            } else {
                cols = this.mapWidth / this.tileWidth;
            }
            if ((rows = this.mapHeight % this.tileHeight) > 0) {
                rows = this.mapHeight / this.tileHeight + 1;
            } else {
                rows = this.mapHeight / this.tileHeight;
            }
            for (int i = 0; this.bgLayers != null && i < this.bgLayers.length; i++) {
                // Each grid is sized for the number of three-short cells in its layer.
                this.tileLayers[i] = new TileGrid(this.frames, this.tilesets,
                        cols, rows, this.tileWidth, this.tileHeight,
                        this.bgLayers[i].length / 3);
                for (int j = 0; this.bgLayers[i] != null && j < this.bgLayers[i].length / 3; j++) {
                    this.tileLayers[i].setCell(this.bgLayers[i][j * 3 + 0], this.bgLayers[i][j * 3 + 1], this.bgLayers[i][j * 3 + 2]);
                }
                // the first layer cuts the tile images, the others reuse them
                if (tempImages == null) {
                    this.tileLayers[i].cutResImg();
                    tempImages = this.tileLayers[i].cutImages;
                    tempIndex = this.tileLayers[i].indexById;
                    GameUtil.log("\u7b2c\u4e00\u6b21\u5207\u5272,\u53d6\u5f97\u5207\u5272\u56fe");
                } else {
                    this.tileLayers[i].cutImages = tempImages;
                    this.tileLayers[i].indexById = tempIndex;
                    this.tileLayers[i].cutResImg();
                    GameUtil.log("\u6cbf\u7528\u7b2c\u4e00\u6b21\u5207\u5272\u7684\u56fe");
                }
            }
            // Releases every tileset image once all layers are built.
            for (int i = 0; i < tilesets.length; i++) {
                this.tilesets[i].image = null;
            }
        }
    }
}
