/*
 * Defines four sets of small integer ids. In each set the first id is fixed at 2 and the others
 * come from a per-set counter that starts at 3.
 */
package unnamed;

public final class IdConstantsA {

   private static int counterA;
   public static final int SET_A_0;
   public static final int SET_A_1;
   public static final int SET_A_2;
   private static int counterB;
   public static final int SET_B_0;
   public static final int SET_B_1;
   public static final int SET_B_2;
   private static int counterC;
   public static final int SET_C_0;
   public static final int SET_C_1;
   public static final int SET_C_2;
   public static final int SET_C_3;
   private static int counterD;
   public static final int HELP_TEXTS;
   public static final int SET_D_1;
   public static final int SET_D_2;
   public static final int SET_D_3;
   public static final int SET_D_4;


   static {
      // In each set, index 0 is fixed at 2 and the counter starts at 3. Set A yields 2, 4, 5.
      counterA = 2 + 1;
      SET_A_0 = 2;
      // This pre-increment skips 3, which is why set A has no id 3.
      ++counterA;
      SET_A_1 = counterA++;
      SET_A_2 = counterA++;
      // Set B yields 2, 3, 4 and set C yields 2, 3, 4, 5.
      counterB = 2 + 1;
      SET_B_0 = 2;
      SET_B_1 = counterB++;
      SET_B_2 = counterB++;
      counterC = 2 + 1;
      SET_C_0 = 2;
      SET_C_1 = counterC++;
      SET_C_2 = counterC++;
      SET_C_3 = counterC++;
      counterD = 2 + 1;
      HELP_TEXTS = 2;
      SET_D_1 = counterD++;
      SET_D_2 = counterD++;
      SET_D_3 = counterD++;
      // No post-increment here, so the last set reads 2, 3, 4, 5, 6.
      SET_D_4 = counterD;
   }
}
