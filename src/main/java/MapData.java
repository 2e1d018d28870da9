/**
 * Plain container of public map values: start, spawn and exit coordinates, tile sizes and a
 * two-dimensional byte tile grid, layer, step and move counts, costs, limits and several flags. It
 * has no methods or constructor, so every field keeps its Java default until assigned elsewhere.
 */
public class MapData {

    public byte startX;
    public byte startY;
    public byte tileType;
    public boolean locked;
    public byte tileWidth;
    public byte tileHeight;
    public byte[][] tiles;
    public byte moveCount;
    public byte moveDir;
    public short flags;
    public short frameReady;
    public short spawnRef;
    public boolean cleared;
    public short seed;
    public byte bgIndex;
    public byte fgIndex;
    public short wrapped;
    public boolean lit;
    public byte difficulty;
    public byte exitX;
    public byte exitY;
    public byte layerCount;
    public byte stepY;
    public short stepCount;
    public boolean visible;
    public boolean blocked;
    public byte spawnX;
    public byte spawnY;
    public short defense;
    public short timeLimit;
    public byte facing;
    public short layerD;
    public short healthCost;
    public short manaCost;
}
