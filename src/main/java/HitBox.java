/**
 * Plain holder for a rectangle's edges, an enabled flag, a kind and five more integer values.
 */
public class HitBox {
  public int left;
  public int top;
  public int right;
  public int bottom;
  
  public boolean enabled;
  public int kind;

  public int x;
  public int y;
  public int value;
  public int height;
  public int index;
}
