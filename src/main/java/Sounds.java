import javax.microedition.lcdui.Font;

/**
 * Shared static resources: the music track count, the map id count, the four direction vectors,
 * the system font with the width of one wide character, and the shop table read at boot.
 */
public class Sounds {
	/**
	 * Music tracks are /sound/0.mid to /sound/14.mid; GameUtil keeps one player slot for each.
	 */
	public static int trackCount = 15;
	/**
	 * Map ids run from 0 to mapCount - 1.
	 */
	public static int mapCount = 22;
	/**
	 * Direction 0 is up, 1 right, 2 down and 3 left.
	 */
	public static int[] dirX = { 0, 1, 0, -1 };
	public static int[] dirY = { -1, 0, 1, 0 };
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int charWidth = font.charWidth('\u4e2d');
	/**
	 * Item ids per shop; row 0 is also the bag a new game starts with.
	 */
	public static short[][] shopItems;
}
