/*
 * Numbers five groups of index constants the same way as IdConstantsA. Each group's first constant
 * is fixed at 2, and the rest take a counter that starts at 3 and rises by one.
 */
package unnamed;

/**
 * Indexes into the arrays of a map's object type (ClickListener.loadState): the per-object byte
 * columns, the type ids in byteArrays[0], the y column, the settings in shortArrays[0] and the
 * third label column.
 */
public final class IdConstantsB {

   private static int counterA;
   public static final int OBJECT_FLAGS;
   public static final int OBJECT_FRAME;
   public static final int OBJECT_HOVER_CURSOR;
   public static final int OBJECT_CELL_X;
   public static final int OBJECT_CELL_Y;
   public static final int OBJECT_EFFECT;
   public static final int OBJECT_EXTRA;
   private static int counterB;
   public static final int CURSOR_TYPE;
   public static final int EFFECT_TYPE;
   public static final int BASE_TYPE;
   private static int counterC;
   public static final int OBJECT_Y;
   private static int counterD;
   public static final int MAP_VISIBLE;
   public static final int LABEL_ANCHOR;
   public static final int LABEL_ALIGN;
   public static final int LABEL_FONT;
   private static int counterE;
   public static final int OBJECT_LABEL_C;


   static {
      counterA = 2 + 1;
      OBJECT_FLAGS = 2;
      // The object columns run from 2 to 8, OBJECT_FLAGS through OBJECT_EXTRA.
      OBJECT_FRAME = counterA++;
      OBJECT_HOVER_CURSOR = counterA++;
      OBJECT_CELL_X = counterA++;
      OBJECT_CELL_Y = counterA++;
      OBJECT_EFFECT = counterA++;
      OBJECT_EXTRA = counterA++;
      counterB = 2 + 1;
      // Type ids: CURSOR_TYPE 2, EFFECT_TYPE 3, BASE_TYPE 4.
      CURSOR_TYPE = 2;
      EFFECT_TYPE = counterB++;
      BASE_TYPE = counterB++;
      counterC = 2 + 1;
      OBJECT_Y = 2;
      // Advances the counter without assigning a constant, so OBJECT_Y (2) is the only constant
      // from this group.
      counterC++;
      counterD = 2 + 1;
      MAP_VISIBLE = 2;
      // Map settings: MAP_VISIBLE 2, LABEL_ANCHOR 3, LABEL_ALIGN 4, LABEL_FONT 5.
      LABEL_ANCHOR = counterD++;
      LABEL_ALIGN = counterD++;
      LABEL_FONT = counterD++;
      counterE = 2 + 1;
      OBJECT_LABEL_C = 2;
   }
}
