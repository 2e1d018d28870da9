/*
 * Holds one stage's tile grid, layers, size, tileset and owner; reset clears only the grid data.
 */
import javax.microedition.lcdui.Image;

public class Stage
{
	public short[][] tiles;
	public int[][][] layers;
	public short width;
	public short height;
	public Image tileset;
	public Unit owner;

	public void reset() {
		tiles = null;
		layers = null;
		width = 0;
		height = 0;
	}
}
