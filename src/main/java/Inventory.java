/*
 * Holds public state only: two Vector references, size and capacity counters, cursor, grid and
 * scroll values, and flags and counters. With no constructor, both Vectors stay null until
 * assigned elsewhere.
 */
import java.util.Vector;

public class Inventory {

    public int total;
    public short capacity;
    public Vector items;
    public Vector pending;
    public boolean dirty;
    public int width;
    public int height;
    public int cursor;
    public int cols;
    public boolean visible;
    public boolean selected;
    public boolean enabled;
    public boolean locked;
    public boolean active;
    public int rows;
    public int scroll;
    public int[] slots;
    public boolean loop;
    public boolean paused;
    public int frame;
    public int count;
    public boolean done;
    public int delay;
    public int index;
}
