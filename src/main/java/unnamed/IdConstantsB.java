package unnamed;

public final class IdConstantsB {

   private static int counterA;
   public static final int GROUP_A_0;
   public static final int GROUP_A_1;
   public static final int GROUP_A_2;
   public static final int GROUP_A_3;
   public static final int GROUP_A_4;
   public static final int GROUP_A_5;
   public static final int GROUP_A_6;
   private static int counterB;
   public static final int GROUP_B_0;
   public static final int GROUP_B_1;
   public static final int GROUP_B_2;
   private static int counterC;
   public static final int GROUP_C_0;
   private static int counterD;
   public static final int GROUP_D_0;
   public static final int GROUP_D_1;
   public static final int GROUP_D_2;
   public static final int GROUP_D_3;
   private static int counterE;
   public static final int GROUP_E_0;


   static {
      // Every group starts at 2 and then counts up from 3.
      counterA = 2 + 1;
      // Group A yields 2 through 8 in order.
      GROUP_A_0 = 2;
      GROUP_A_1 = counterA++;
      GROUP_A_2 = counterA++;
      GROUP_A_3 = counterA++;
      GROUP_A_4 = counterA++;
      GROUP_A_5 = counterA++;
      GROUP_A_6 = counterA++;
      counterB = 2 + 1;
      // Group B yields 2, 3, 4.
      GROUP_B_0 = 2;
      GROUP_B_1 = counterB++;
      GROUP_B_2 = counterB++;
      counterC = 2 + 1;
      GROUP_C_0 = 2;
      // Advances the counter without storing it, so C has only the value 2.
      counterC++;
      counterD = 2 + 1;
      // Group D yields 2, 3, 4, 5 and group E only 2.
      GROUP_D_0 = 2;
      GROUP_D_1 = counterD++;
      GROUP_D_2 = counterD++;
      GROUP_D_3 = counterD++;
      counterE = 2 + 1;
      GROUP_E_0 = 2;
   }
}
