/*
 * Eight direction offsets paired by index, four orthogonal steps then four diagonals, plus two
 * timing defaults.
 */
package unnamed;

public final class DirectionTables {

   public static int multiTapDelay = 750;
   public static final int[] dx = new int[]{-1, 1, 0, 0, -1, 1, -1, 1};
   public static final int[] dy = new int[]{0, 0, -1, 1, -1, -1, 1, 1};
   public static int defaultSpeed;

   static {
      defaultSpeed = 50;
   }
}
