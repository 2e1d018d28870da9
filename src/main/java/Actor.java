/**
 * Holds an actor's id, position, size, facing, animation frame and state flags as public fields.
 * The constructor sets only id, x, y and owner; every other field keeps its Java default of 0,
 * false or null.
 */
public class Actor {

    public int id;
    public int x;
    public int y;
    public int z;
    public Inventory owner;
    public int width;
    public int height;
    public boolean visible;
    public Unit target;
    public short direction;
    public short animFrame;
    public boolean dead;
    public byte state;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------
    public Actor(int id, int x, int y, Inventory owner) {
        this.id = id;
        this.x   = x;
        this.y   = y;
       this.owner = owner;
    }
}
