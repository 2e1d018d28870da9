/**
 * A list of glyph strings with the entry on show: the pages of a dialog or the entries of the
 * in-game menu.
 */
public class Menu {
	public int[][] items;
	public int index;

	public void reset() {
		items = null;
		index = 0;
	}
}
