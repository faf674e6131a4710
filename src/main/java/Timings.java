/**
 * Two public two-element int arrays of bounds, primary and secondary.
 */
public interface Timings {
  public static final int[] primaryBounds = {
	6, 11
  };

  public static final int[] secondaryBounds = {
	1, 3
  };
}
