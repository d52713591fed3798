package unnamed;

/**
 * Set from the server settings (opcode 123): when true, ClipRect cuts every clip to the screen.
 */
public final class ClipSettings {

   /**
    * Static: one value shared by every ClipRect.
    */
   public static boolean clampToScreen;
}
