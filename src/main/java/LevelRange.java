/**
 * One quantization range: a slice lower..upper of a pixel array, with its pixel count, level and
 * red/green/blue bounds.
 */
final class LevelRange {
  int lower;	 // The lower boundary of this range in the array
  int upper;	 // The upper boundary of this range in the array
  int count = 0; // The number of pixels in the range
  int level;	 // The quantization level of this range
  int rmin, rmax, gmin, gmax, bmin, bmax;

  /**
   * toString() method - useful for debugging. Returns a string representation
   * of the range.
   */
  public String toString()
  {
    String s = "lower=" + lower + " upper=" + upper;
    s += " count=" + count + " level=" + level;
    s += " rmin=" + rmin + " rmax=" + rmax;
    s += " gmin=" + gmin + " gmax=" + gmax;
    s += " bmin=" + bmin + " bmax=" + bmax;
    return s;
  }
}
