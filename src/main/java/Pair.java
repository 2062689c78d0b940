/**
 * Pair - Created from two integer values, which it does not keep.
 */
public final class Pair
{
  public Pair()
  {
  }

  /**
   * Private constructor - use static factory method create() instead.
   *
   * @param newx The x value (unused)
   * @param newy The y value (unused)
   */
  private Pair(int newx, int newy)
  {
 
  }

  /**
   * Create a new Pair instance with the given x and y values.
   *
   * @param x The x value
   * @param y The y value
   * @return A new Pair instance
   */
  public static final Pair create(int x, int y)
  {
    // Both arguments are discarded, so every Pair made here is the same as one from new Pair().
    return new Pair(x, y);
  }
}
